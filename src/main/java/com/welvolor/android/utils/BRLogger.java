/*
 * Writes SDK log lines to Android's Log, each tagged with the source location that called the
 * logger. Debug output from d and track appears only when SdkData reports debug mode. The e and w
 * methods log their message in every mode, but print the throwable's stack trace only in debug
 * mode. Each entry point first takes a caller tag from getCallerInfo at a fixed stack index.
 * emitChunked then rewrites the args, formats the message and passes pieces of at most LIMIT
 * characters to a printer for that log level.
 */
package com.welvolor.android.utils;

import android.text.TextUtils;
import android.util.Log;

import com.welvolor.android.core.SdkData;
import com.welvolor.android.event.BRValueListener;

import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public final class BRLogger {

    /**
     * Maximum characters per Log call; emitChunked splits longer output into pieces of this size.
     */
    private static final int LIMIT = 4000;

    /**
     * Keeps the class name up to and including "android" (7 characters), e.g. "com.welvolor.android".
     * Frames outside that prefix are skipped.
     */
    private static String pkg = BRLogger.class.getName().substring(0, BRLogger.class.getName().indexOf("android") + 7);

    /**
     * The caller tag is captured before any formatting; nothing is formatted or logged outside
     * debug mode.
     */
    public static void d(String message, Object... args) {
        if (!SdkData.isDebugMode()) {
            return;
        }
        String callInfo = getCallerInfo(4);
        emitChunked(arg -> logDebug(callInfo, arg), message, args);
    }

    public static void e(Throwable throwable) {
        errorWithTrace(getCallerInfo(4), throwable, "");
    }

    public static void e(Throwable throwable, String message, Object... args) {
        errorWithTrace(getCallerInfo(4), throwable, message, args);
    }

    /**
     * Logs the call chain as one debug line, nearest frame first, with frames joined by "<", e.g.
     * "(A.java:10)[a,p]<(B.java:20)[b,p]<". Frames whose class lies outside pkg are left out.
     */
    public static void track() {
        if (!SdkData.isDebugMode()) {
            return;
        }
        int iniPos = 4;
        int length = Thread.currentThread().getStackTrace().length;
        StringBuilder trackBuilder = new StringBuilder();
        for (int i = iniPos; i < length; i++) {
            String callerInfo = getCallerInfo(i);
            // A skipped frame raises the loop bound by one, so the walk continues past it; the
            // loop ends when getCallerInfo reports outOfRange or the bound is reached.
            if (TextUtils.equals(callerInfo, "continue")) {
                length += 1;
                continue;
            }
            if (TextUtils.equals(callerInfo, "outOfRange")) {
                break;
            }
            trackBuilder.append(callerInfo).append("<");
        }
        Log.d(getCallerInfo(4), trackBuilder.toString());
    }

    public static void w(Throwable throwable) {
        warnWithTrace(getCallerInfo(4), throwable, "");
    }

    public static void w(Throwable throwable, String message, Object... args) {
        warnWithTrace(getCallerInfo(4), throwable, message, args);
    }

    /**
     * Returns markers instead of throwing: "outOfRange" when depth is past the stack, and
     * "continue" for a frame whose class is outside pkg. Otherwise it returns a tag like
     * "(Foo.java:42)[run,<platform>]", or "(Null:NaN)[null,<platform>]" when the frame has no file
     * name.
     */
    private static String getCallerInfo(int depth) {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        if (depth >= ste.length) {
            return "outOfRange";
        }
        StackTraceElement element = ste[depth];
        String className = BRUtils.fmtNull(element.getClassName());
        if (!className.startsWith(pkg)) {
            return "continue";
        }
        String fileName = element.getFileName();
        return BRUtils.isEmpty(fileName) ?
                String.format("(Null:NaN)[null,%s]", SdkData.getPlatformName()) :
                String.format(Locale.getDefault(), "(%s:%d)[%s,%s]", fileName, element.getLineNumber(), element.getMethodName(), SdkData.getPlatformName());
    }

    /**
     * stringifyArgs leaves values matched here unchanged, so format specifiers such as %d still
     * receive numbers.
     */
    private static boolean isPrimitive(Object object) {
        return object instanceof String ||
                object instanceof Integer ||
                object instanceof Boolean ||
                object instanceof Double ||
                object instanceof Float ||
                object instanceof Byte ||
                object instanceof Long ||
                object instanceof Short ||
                object instanceof Character;
    }

    /**
     * 处理参数中的null和对象，统一字符串
     */
    private static void stringifyArgs(Object... args) {
        // Rewrites the varargs array in place, so the String.format call in emitChunked that
        // follows sees the new values.
        if (BRUtils.isNotEmpty(args)) {
            for (int i = 0; i < args.length; i++) {
                if (BRUtils.isEmpty(args[i])) {
                    args[i] = "";  // 用""代替null
                    continue;
                }
                // An array becomes its element list, e.g. new Object[]{1, "a"} gives "[1, a]".
                if (args[i] instanceof Object[]) {
                    args[i] = Arrays.toString((Object[]) args[i]);
                    continue;
                }
                if (isPrimitive(args[i])) { // 基本类型略过
                    continue;
                }
                // Objects whose class has a superclass that BRUtils.isNotEmpty accepts use
                // String.valueOf. Only the rest go through BRJson, and if it throws they fall back
                // to String.valueOf.
                if (BRUtils.isNotEmpty(args[i].getClass().getSuperclass())) {
                    args[i] = String.valueOf(args[i]);
                    continue;
                }
                try {
                    args[i] = BRJson.toJson(args[i]);
                } catch (Throwable throwable) {
                    args[i] = String.valueOf(args[i]);
                }
            }
        }
    }

    /**
     * Formats the message and hands it to the printer in pieces of at most LIMIT characters.
     */
    private static void emitChunked(BRValueListener<String> printer,
                                    String format, Object... args)
    {
        // An empty format prints "..." and ignores args entirely.
        if (BRUtils.isEmpty(format)) {
            printer.onValue("...");
            return;
        }
        stringifyArgs(args);
        String out = String.format(BRUtils.fmtNull(format), args);
        if (out.length() <= LIMIT) {
            printer.onValue(out);
            return;
        }
        // A 9,500-character message gives pieces 0–4000, 4000–8000 and 8000–9500; the last piece
        // takes whatever remains.
        int pos = 0;
        while (pos < out.length()) {
            int end = pos + LIMIT;
            if (end < out.length()) {
                printer.onValue(out.substring(pos, end));
            } else {
                printer.onValue(out.substring(pos));
            }
            pos = end;
        }
    }

    private static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The message is logged at warning level in every mode; the stack trace goes to standard error
     * only in debug mode.
     */
    private static void warnWithTrace(String caller, Throwable throwable, String msg, Object... args) {
        BRValueListener<String> printer = arg -> logWarn(caller, arg);
        emitChunked(printer, msg, args);
        if (BRUtils.isNotEmpty(throwable)) {
            if (SdkData.isDebugMode()) {
                throwable.printStackTrace();
            }
        }
    }

    private static void logDebug(String callerInfo, String arg) {
        Log.d(callerInfo, arg);
    }

    private static void logWarn(String caller, String arg) {
        Log.w(caller, arg);
    }

    /**
     * Same flow as warnWithTrace, but at error level.
     */
    private static void errorWithTrace(String caller, Throwable throwable, String msg, Object... args) {
        BRValueListener<String> printer = arg -> logError(caller, arg);
        emitChunked(printer, msg, args);
        if (BRUtils.isNotEmpty(throwable)) {
            if (SdkData.isDebugMode()) {
                throwable.printStackTrace();
            }
        }
    }

}
