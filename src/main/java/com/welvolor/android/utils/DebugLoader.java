/*
 * Keeps one static DebugLoader, created by init, whose fields stay at their starting values. The
 * constructor and every other method have empty bodies, so calls to invokeMethod or debugLog have
 * no effect and the debug constants are not read here.
 */
package com.welvolor.android.utils;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Method;

/**
 *
 * 调试库加载器（当前为空实现）
 *
 */
public class DebugLoader {
    private Object debugInstance;
    private Method[] cachedMethods = null;

    static final String DEBUG_PACKAGE = "com.welvolor.android.debug";
    static final String DEBUG_CLASS_NAME = "com.brplug.debug.BRDebug";
    static final String DEBUG_DEX_NAME = "brplug-debug-core.dex";
    static final String EMPTY_STRING = "";

    private static DebugLoader instance;

    private DebugLoader(Application application) {
    }

    /**
     * Each call replaces the stored instance with a new one. The application argument goes to a
     * constructor that does nothing with it.
     */
    public static void init(Application application) {
        instance = new DebugLoader(application);
    }

    private void loadDebugDex(Application application, File debugDex) throws Throwable {
    }

    public static void invokeMethod(String methodName, Object... arguments) {
    }

    public static void debugLog(Object... arguments) {
    }

    private void attach(Application application) {
    }

    private void loadDebugClasses(Application application, File debugDex) throws Throwable {
    }
}
