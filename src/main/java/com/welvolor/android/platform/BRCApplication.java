package com.welvolor.android.platform;

import android.app.Application;

/**
 * Platform application base that BRApplication extends.
 */
public class BRCApplication extends Application {

    /**
     * The int argument carries no meaning here; subclasses pass 0.
     */
    public BRCApplication(int unused) {
        // The argument is not passed on; only the plain Application constructor runs.
        super();
    }
}
