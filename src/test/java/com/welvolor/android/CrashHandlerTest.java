/*
 * Checks that the SDK's crash handler is the JVM's default uncaught-exception handler. It then
 * checks that its private saveCrashLog writes one timestamped log into the brcrash folder of the
 * storage directory, containing the SDK version, the package and the stack trace, and puts the
 * same text on the clipboard.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.CrashHandler;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

public class CrashHandlerTest extends SdkTestCase {

    @Test
    public void uncaughtExceptionIsWrittenToACrashLog() throws Exception {
        // The SDK installs the handler when it starts.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // uncaughtException ends with System.exit, which would end the test JVM; its saving step runs alone.
        Method save = CrashHandler.class.getDeclaredMethod("saveCrashLog", Throwable.class);
        // saveCrashLog is private, so it is reached through reflection.
        save.setAccessible(true);
        save.invoke(CrashHandler.getInstance(), new IllegalStateException("boom"));

        File[] logs = new File(BRUtils.getStorageDir(), "brcrash").listFiles();
        // Exactly one file is expected, which holds only when no earlier log is left in the
        // folder.
        assertEquals(1, logs.length);
        // The name is four digits, then four underscore-separated two-digit groups, then .log.
        assertTrue(logs[0].getName().matches("\\d{4}(_\\d\\d){4}\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("SDK_VERSION_NAME : 9.5.0"));
        assertTrue(log.contains("PACKAGE : " + activity.getPackageName()));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
