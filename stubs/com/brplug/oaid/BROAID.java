// Stand-in for the device id (OAID) service library, com.brplug.oaid.BROAID: no supplier, so every
// request is answered at once with an empty id.
package com.brplug.oaid;

import android.content.Context;

public class BROAID {

    private static final BROAID INSTANCE = new BROAID();

    public static BROAID getInstance() {
        return INSTANCE;
    }

    public void onAttach(Context base) {
    }

    public void getOAID(Context context, BROAIDListener listener) {
        listener.onOAIDResult("", "");
    }
}
