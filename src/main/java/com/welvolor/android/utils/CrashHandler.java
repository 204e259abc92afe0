package com.welvolor.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.welvolor.android.R;
import com.welvolor.android.core.LifecycleDispatcher;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.SdkConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 *
 * 全局崩溃处理器
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * 实例
     */
    private static CrashHandler instance = new CrashHandler();
    /**
     * 默认的异常处理器
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * 崩溃来源
     */
    private String crashSource;
    /**
     * 是否已经记录崩溃信息
     */
    private boolean crashSaved = false;

    /**
     * 私有化构造方法
     */
    private CrashHandler() {
        // The previous default handler is captured when the singleton is built, before install
        // replaces it, so it can still be chained to when saving fails.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 记录崩溃日志文件
     *
     * @param crashFile 崩溃文件
     * @throws Exception 异常
     */
    private void logCrashFile(File crashFile) throws Exception {
        FileInputStream fileInputStream = new FileInputStream(crashFile); // 文件读取流
        String logText = BRUtils.toString(fileInputStream); // 流转成字符串
        BRUtils.copyToClipboard(logText); // 复制崩溃信息到系统的剪贴板
        BRUtils.shortToast(SdkCore.getApplication().getString(R.string.welvolor_crash_collected)); // 显示非常短的 Toast
    }

    /**
     * 写入崩溃报告
     *
     * @param crashWriter 崩溃文件
     * @param throwable   异常
     * @throws Throwable 异常
     */
    private void writeCrashReport(PrintWriter crashWriter, Throwable throwable) throws Throwable {
        Context context = SdkCore.getApplication();
        String packageName = context.getPackageName();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); // 日期格式化
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES); // 包信息
        crashWriter.println(String.format("DATETIME : %s", dateFormat.format(new Date())));
        // The same SDK version code and name as sent in the request parameters.
        crashWriter.println(String.format("SDK_VERSION_CODE : %s", SdkConstants.SDK_VERSION_CODE));
        crashWriter.println(String.format("SDK_VERSION_NAME : %s", SdkConstants.SDK_VERSION_NAME));
        crashWriter.println(String.format("SDK_CHANNEL : %s", SdkData.getSdkPlatform()));
        crashWriter.println(String.format("PACKAGE : %s", packageInfo.packageName));
        crashWriter.println(String.format("GAME_NAME : %s", BRUtils.getAppName()));
        crashWriter.println(String.format("VERSION_CODE : %s", packageInfo.versionCode));
        crashWriter.println(String.format("VERSION_NAME : %s", packageInfo.versionName));
        // 写入 Build 类中声明的设备信息字段
        try {
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                crashWriter.print(field.getName() + " : ");
                // Static fields are read with a null receiver; a null value is printed as "null".
                Object value = field.get(null);
                // Array fields are printed element by element instead of as an array identity
                // string.
                if (value instanceof Object[]) {
                    crashWriter.println(Arrays.toString((Object[]) value));
                } else {
                    crashWriter.println(String.valueOf(value));
                }
            }
        } catch (Throwable reportError) {
            BRLogger.e(reportError, "Device information acquisition error");
        }
        // The stack trace is written after the device fields, so a failure while reading those
        // fields still leaves the trace in the file.
        throwable.printStackTrace(crashWriter); // 写入异常堆栈轨迹信息
        crashWriter.close(); // 关闭
    }

    /**
     * 保存崩溃文件
     *
     * @param throwable 异常
     * @return 是否成功
     */
    private boolean saveCrashLog(Throwable throwable) {
        // An empty throwable, or a report that could not be saved, returns false, so the caller
        // falls through to the default handler.
        if (BRUtils.isEmpty(throwable)) {
            return false;
        }
        BRUtils.shortToast(SdkCore.getApplication().getString(R.string.welvolor_game_crashed));
        PrintWriter crashWriter = null;
        try {
            File crashFile = createCrashFile(); // 创建崩溃文件
            crashWriter = new PrintWriter(crashFile); // 崩溃写入流
            writeCrashReport(crashWriter, throwable); // 写入崩溃报告
            logCrashFile(crashFile); // 记录崩溃日志文件
            // Set only after the report was written and copied, so a failed save leaves later
            // crashes free to try again.
            crashSaved = true; // 已经记录崩溃信息
        } catch (Throwable saveError) {
            BRLogger.e(saveError, "Failed to save crash info");
        } finally {
            // Runs even when writeCrashReport already closed the writer, so the close happens on
            // both the success and failure paths.
            BRUtils.closeQuietly(crashWriter);
        }
        // Reports whether the file was written and copied.
        return crashSaved;
    }

    /**
     * 构造日志文件名
     *
     * @return 日志文件名
     */
    private String buildLogFileName() {
        // Names have minute resolution, for example 2024_03_05_14_07.log, so two crashes in the
        // same minute map to one file.
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault()).format(new Date()) + ".log";
    }

    /**
     * 安装崩溃处理器
     *
     * @param crashSource 崩溃来源
     */
    public void install(String crashSource) {
        // Installing again keeps the default handler captured at construction, so the handler
        // never chains to itself.
        Thread.setDefaultUncaughtExceptionHandler(this); // 全局设置崩溃处理器
        this.crashSource = crashSource; // 崩溃来源
    }

    /**
     * 创建崩溃文件
     *
     * @return 崩溃文件
     * @throws IOException 输入/输出异常
     */
    public File createCrashFile() throws IOException {
        File crashDir = new File(BRUtils.getStorageDir(), "brcrash");
        // Fails with the directory path as the message when it is missing and cannot be created.
        if ((!crashDir.exists()) && (!crashDir.mkdirs())) {
            throw new IOException(crashDir.getAbsolutePath());
        }
        File crashFile = new File(crashDir, buildLogFileName());
        // An existing file with the same name is deleted and recreated, so the newer crash
        // replaces the older one rather than appending to it.
        if (((crashFile.exists()) && (!crashFile.delete())) || ((!crashFile.exists()) && (!crashFile.createNewFile()))) {
            throw new IOException(crashFile.getAbsolutePath());
        }
        return crashFile;
    }

    /**
     * 未捕获的异常
     *
     * @param thread 线程
     * @param throwable    异常
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Only one crash is recorded per process; once a report was saved, later uncaught
        // exceptions return here without logging or killing anything.
        if (crashSaved){
            return;
        }
        throwable.printStackTrace(); // 打印异常堆栈轨迹
        // saveCrashLog returns false when the throwable is empty or the report was not saved; then
        // the default handler, if any, gets the crash.
        if (saveCrashLog(throwable)) {
            // Activities are finished before the process is killed so no screen is left over the
            // dead process.
            LifecycleDispatcher.getInstance().finishAll();
            Process.killProcess(Process.myPid()); // 杀死进程
            System.exit(1);
        } else if (BRUtils.isNotEmpty(defaultHandler)) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            LifecycleDispatcher.getInstance().finishAll();
            Process.killProcess(Process.myPid()); // 杀死进程
            System.exit(1);
        }
    }
}
