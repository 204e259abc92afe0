/*
 * Plays a whole session as a user would. It starts SdkServer on PORT and builds GameActivity,
 * whose callbacks chain protocol to init to login. play() then taps through each dialog, found by
 * class name, and calls the game's role, pay, logout and exit methods. Every wait pumps the main
 * looper in 100 ms steps for up to 20 seconds. Along the way it prints each dialog's visible text
 * when it appears or changes, and each callback as GameActivity hears it.
 */
package com.welvolor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.event.BREventListener;
import com.welvolor.stub.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The example game: Robolectric hosts BRApplication as the manifest names it, GameActivity does the
 * game's part, and play() is the user in front of the screen. It prints each dialog the SDK shows and
 * each callback the game gets. Run it with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /** welvolor_config.json names port 18721; -Dsdk.port=... runs it beside another build. */
    private static final int PORT = Integer.getInteger("sdk.port", 18721);
    /**
     * The text last printed for each shown dialog, so that waitUntil prints only changes; a hidden
     * dialog is removed, so showing it again prints it again.
     */
    private final Map<Dialog, String> onScreen = new HashMap<>();

    /** The game's activity: it listens to the SDK and calls it as a game does. */
    public static class GameActivity extends Activity implements BREventListener {
        /**
         * Every callback line in arrival order; heard() searches it by prefix.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listener is set before onProtocol because the protocol's answer comes back
            // through onProtocolEnd.
            BRSdkApi.getInstance().setEventListener(this);
            BRSdkApi.getInstance().onProtocol();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Results from other activities are forwarded so that the SDK can finish flows it
            // started.
            BRSdkApi.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            BRSdkApi.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        public void upRole() {
            BRSdkApi.getInstance().onUpRole(new BRSdkRole().setServerId("1").setServerName("一区")
                    .setRoleId("1001").setRoleName("勇者").setRoleLevel("1").setRoleEvent(BRSdkRole.Event.create));
        }

        public void pay() {
            BRSdkApi.getInstance().onPay(new BRSdkPay().setServerId("1").setRoleId("1001").setRoleName("勇者")
                    .setProductId("gem60").setProductName("60钻石").setProductPrice("600"));
        }

        public void logout() {
            BRSdkApi.getInstance().onLogout();
        }

        public void exit() {
            BRSdkApi.getInstance().onExit();
        }

        private void print(String callback, BRSdkState state, Object data) {
            // Gives for example "[callback] onRoleFinished" followed by the state code and, when
            // present, the data such as "uid=...".
            String line = "[callback] " + callback + " " + state.getCode() + (data == null ? "" : " " + data);
            heard.add(line);
            System.out.println(line);
        }

        @Override
        public void onProtocolEnd(BRSdkState state) {
            print("onProtocolEnd", state, null);
            // Each success starts the next step: protocol leads to init, and init leads to login.
            if (state.isSuccess()) BRSdkApi.getInstance().onInit();
        }

        @Override
        public void onInitFinished(BRSdkState state) {
            print("onInitFinished", state, null);
            if (state.isSuccess()) BRSdkApi.getInstance().onLogin();
        }

        @Override
        public void onLoginFinished(BRSdkState state, BRSdkUser user) {
            print("onLoginFinished", state, user == null ? null : "uid=" + user.getUid());
        }

        @Override
        public void onUpRoleFinished(BRSdkState state, BRSdkRole role) {
            print("onUpRoleFinished", state, role.getRoleName());
        }

        @Override
        public void onPayFinished(BRSdkState state, BRSdkPay pay) {
            // Shows the order number the SDK assigned together with the price set in pay(), "600".
            print("onPayFinished", state, "order=" + pay.getOrderNum() + " price=" + pay.getProductPrice());
        }

        @Override
        public void onLogoutFinished(BRSdkState state) {
            print("onLogoutFinished", state, null);
        }

        @Override
        public void onExitFinished(BRSdkState state) {
            print("onExitFinished", state, null);
        }
    }

    @Test
    public void play() throws Exception {
        SdkServer.start(PORT);
        // The config already names 18721, so the server URLs are rewritten only when another port
        // was chosen.
        if (PORT != 18721) {
            SdkData.getInstance().parseConfig(String.format("{\"UserPhone\":\"http://127.0.0.1:%1$d/user.phone\","
                    + "\"UserApi\":\"http://127.0.0.1:%1$d/user.api\",\"PayPhone\":\"http://127.0.0.1:%1$d/pay.phone\"}", PORT));
        }
        // setup() runs create, start and resume, so onCreate has already asked for the protocol
        // when play() continues.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        click(await("ProtocolDialog"), R.id.brPositive);
        Dialog login = await("LoginPage");
        click(login, R.id.brProtocol);
        click(login, R.id.brRegAccount);
        Dialog register = await("RegAccountDialog");
        type(register, R.id.brAccount, "player01");
        type(register, R.id.brPassword, "secret01");
        type(register, R.id.brPassword2, "secret01");
        click(register, R.id.brProtocol);
        click(register, R.id.brRegister);
        Dialog identify = await("IdentifyDialog");
        type(identify, R.id.brFullName, "张三");
        type(identify, R.id.brIDCode, "110101199003071234");
        click(identify, R.id.brSubmit);
        click(await("BindPhoneDialog"), R.id.brClose);
        // The enter button is added only once the dialog has its data, so findViewById returns
        // null until then; clicking earlier would throw.
        Dialog trumpets = await("TrumpetDialog");
        waitUntil(() -> trumpets.findViewById(R.id.brTptEnter) != null);
        click(trumpets, R.id.brTptEnter);
        heard(game, "onLoginFinished");

        game.upRole();
        heard(game, "onUpRoleFinished");

        game.pay();
        // The stand-in takes no payment: its page's "取消支付" calls appAndroidJS.gamePayFinishJS(orderNum, 2).
        WebView page = await("WebViewDialog").findViewById(R.id.brWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        Object bridge = shadowOf(page).getJavascriptInterface("appAndroidJS");
        // getMethod needs the exact parameter types (String, int).
        Method finish = bridge.getClass().getMethod("gamePayFinishJS", String.class, int.class);
        // Lets invoke pass even when the bridge's class is not accessible from this package.
        finish.setAccessible(true);
        finish.invoke(bridge, Uri.parse(url).getQueryParameter("orderNum"), 2);
        heard(game, "onPayFinished");

        game.logout();
        heard(game, "onLogoutFinished");

        game.exit();
        // The exit flow must show ExitDialog, and its negative button must still lead to
        // onExitFinished.
        click(await("ExitDialog"), R.id.brNegative);
        heard(game, "onExitFinished");
    }

    private void heard(GameActivity game, String callback) throws InterruptedException {
        // A prefix match, so each callback's state code and data may be anything.
        waitUntil(() -> game.heard.stream().anyMatch(line -> line.startsWith("[callback] " + callback)));
    }

    /** Waits until a dialog of that class is on screen. */
    private Dialog await(String name) throws InterruptedException {
        // If several matching dialogs are showing, the last one in Robolectric's list of shown
        // dialogs wins; after 20 seconds without a match, waitUntil throws AssertionError.
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && name(dialog).equals(name)) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void click(Dialog dialog, int id) throws InterruptedException {
        dialog.findViewById(id).performClick();
        // A condition that is already true makes exactly one 100 ms looper step, which runs the
        // click's effects and prints any changed dialog.
        waitUntil(() -> true);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the condition holds (HTTP answers come from other threads), printing each dialog as it appears or changes. */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is measured in wall-clock time, while idleFor advances the looper's own
        // clock by 100 ms each round.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                String text = dialog.isShowing() ? screen(dialog) : null;
                if (text == null) onScreen.remove(dialog);
                else if (!text.equals(onScreen.put(dialog, text))) System.out.println(text);
            }
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short real sleep gives HTTP threads time to post their answers before the next
            // idle.
            Thread.sleep(20);
        }
    }

    /** The dialog's class (an anonymous subclass by its SDK class) and its visible texts. */
    private static String name(Dialog dialog) {
        // For example, an anonymous subclass of LoginPage has an empty simple name, so the loop
        // climbs to the superclass and returns "LoginPage".
        Class<?> type = dialog.getClass();
        while (type.getSimpleName().isEmpty()) type = type.getSuperclass();
        return type.getSimpleName();
    }

    private static String screen(Dialog dialog) {
        // The result reads like "[dialog] LoginPage | text | text". It is compared against
        // onScreen to detect changes.
        StringBuilder text = new StringBuilder("[dialog] " + name(dialog));
        texts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            TextView textView = (TextView) view; // as drawn: a password as dots
            CharSequence shown = textView.getTransformationMethod() == null ? textView.getText()
                    : textView.getTransformationMethod().getTransformation(textView.getText(), textView);
            out.append(" | ").append(shown.toString().replace('\n', ' '));
        }
        // Only images without an id are printed. A drawable not created from a resource id gives 0
        // and prints as "image".
        if (view instanceof ImageView && view.getId() == View.NO_ID && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId(); // the splash image, as drawn
            out.append(" | ").append(image == 0 ? "image" : view.getResources().getResourceEntryName(image));
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in layout order, so the printed texts follow the
            // view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
