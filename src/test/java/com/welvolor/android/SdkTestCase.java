package com.welvolor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.event.BREventListener;
import com.welvolor.stub.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the SDK's tests: Robolectric starts BRApplication as the manifest names it, a game
 * activity is running, the server stand-in answers on 127.0.0.1, and every SDK callback is recorded.
 * The SDK keeps its state in singletons; they are made anew after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase implements BREventListener {
    /** welvolor_config.json names port 18721; -Dsdk.port=... lets two test runs share a machine. */
    protected static final int PORT = Integer.getInteger("sdk.port", 18721);
    /**
     * Started once when the class loads and shared by every test.
     */
    protected static final SdkServer server = SdkServer.start(PORT);
    /**
     * Filled by record in callback order, for example "login success 123".
     */
    protected final List<String> events = new ArrayList<>();
    protected Activity activity;

    static {
        // The static block runs once, so Robolectric's log goes to standard output for the whole
        // run.
        if (Boolean.getBoolean("sdk.log")) ShadowLog.stream = System.out;
    }

    @Before
    public void startGame() {
        // -Dsdk.log=true prints the SDK's log, with stack traces, to the test output.
        if (Boolean.getBoolean("sdk.log")) SdkData.getInstance().parseConfig("{\"ddd\":true}");
        if (PORT != 18721) {
            SdkData.getInstance().parseConfig(String.format("{\"UserPhone\":\"http://127.0.0.1:%1$d/user.phone\","
                    + "\"UserApi\":\"http://127.0.0.1:%1$d/user.api\",\"PayPhone\":\"http://127.0.0.1:%1$d/pay.phone\"}", PORT));
        }
        // setup takes the activity through create, start and resume, so it is the running game
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers this test so that every SDK callback lands in events.
        BRSdkApi.getInstance().setEventListener(this);
    }

    @After
    public void resetSdk() throws Exception {
        // Each renew builds a new instance through the class's private no-argument constructor and
        // stores it in its static field.
        renew("com.welvolor.android.core.LifecycleDispatcher", "instance");
        renew("com.welvolor.android.core.SdkCore", "instance");
        renew("com.welvolor.android.core.SdkData", "instance");
        renew("com.welvolor.android.utils.CrashHandler", "instance");
        renew("com.welvolor.android.ui.BRUIFloating", "instance");
        // These static fields are cleared instead: the name is split at its last dot, for example
        // "ui.SplashDialog.instance" becomes class com.welvolor.android.ui.SplashDialog and field
        // instance.
        for (String name : new String[]{"ui.SplashDialog.instance", "ui.ProtocolDialog.current", "ui.BaseDialog.showingDialog"}) {
            int dot = name.lastIndexOf('.');
            set(Class.forName("com.welvolor.android." + name.substring(0, dot)), name.substring(dot + 1), null, null);
        }
        // BRSdkApi keeps its instance, but its firstLogin field is set back to true.
        Object api = BRSdkApi.getInstance();
        set(api.getClass(), "firstLogin", api, true);
    }

    /** BRShared reads the new application's preferences once SdkCore has it. */
    @Before
    public void renewShared() throws Exception {
        renew("com.welvolor.android.utils.BRShared", "instance");
    }

    private static void renew(String className, String field) throws Exception {
        Class<?> type = Class.forName(className);
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        set(type, field, null, constructor.newInstance());
    }

    private static void set(Class<?> type, String name, Object target, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper, with its delayed tasks, until the condition holds (HTTP answers come from other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is 10 seconds. Each round advances the main looper's clock by 100 ms before
        // checking, so delayed tasks due within that time run first.
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        // Reached only when the condition never held before the deadline.
        throw new AssertionError("timed out");
    }

    protected void waitForEvent(String prefix) {
        // Matches by prefix, so "role" finds "role success".
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    protected static Dialog dialog() {
        // The most recent dialog Robolectric saw, which may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.performClick();
        // Idling after the click runs whatever the click posted before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private void record(String name, BRSdkState state, Object data) {
        // Produces the name, the state code and, only when data is not null, a space and the data.
        events.add(name + " " + state.getCode() + (data == null ? "" : " " + data));
    }

    @Override
    public void onExitFinished(BRSdkState state) {
        record("exit", state, null);
    }

    @Override
    public void onInitFinished(BRSdkState state) {
        record("init", state, null);
    }

    @Override
    public void onLoginFinished(BRSdkState state, BRSdkUser user) {
        // Records the user's uid, or nothing when user is null.
        record("login", state, user == null ? null : user.getUid());
    }

    @Override
    public void onLogoutFinished(BRSdkState state) {
        record("logout", state, null);
    }

    @Override
    public void onPayFinished(BRSdkState state, BRSdkPay pay) {
        // Pay and role data are not recorded, only the name and state code.
        record("pay", state, null);
    }

    @Override
    public void onProtocolEnd(BRSdkState state) {
        record("protocol", state, null);
    }

    @Override
    public void onUpRoleFinished(BRSdkState state, BRSdkRole role) {
        record("role", state, null);
    }
}
