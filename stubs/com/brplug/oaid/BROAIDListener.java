// Stand-in for the device id (OAID) service library's listener, com.brplug.oaid.BROAIDListener.
package com.brplug.oaid;

public interface BROAIDListener {

    /**
     * @param supplier name of the id supplier
     * @param oaid     the id, empty when none
     */
    void onOAIDResult(String supplier, String oaid);
}
