/*
 * Login dialog for account-and-password sign-in. It also routes to phone, account and quick
 * registration, password recovery, agreement pages and an area-code picker. showCentered inflates
 * the layout, wires the listeners, prefills the last saved account and styles the links; clicks
 * then funnel through onClick, which checks the protocol checkbox before any registration path.
 * Each child dialog hides this page when it appears and shows it again on dismiss or cancel, and
 * each show clears SdkData's login result. The saved-account dropdown and the area-code tooltip
 * are views laid over the content frame, built lazily, reused, and closed by the focus, touch and
 * back-key handlers.
 */
package com.welvolor.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.AreaCode;
import com.welvolor.android.utils.AccountStore;
import com.welvolor.android.utils.AccountStore.SavedAccount;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPage extends BaseLoginDialog implements View.OnFocusChangeListener, View.OnLongClickListener {
    private ImageView logoView;
    private TextView libraryText;
    private EditText accountInput;
    private EditText passwordInput;
    private ImageView recordView;
    /**
     * Dropdown of saved accounts. It is null until toggleAccountList first opens it; after that it
     * is only detached and re-added.
     */
    private ListView accountListView;
    /**
     * Created together with accountListView; deleteAccount is only reached from this adapter's
     * rows, so it is set by then.
     */
    private AccountAdapter accountAdapter;
    private TextView regPhoneView;
    private TextView regAccountView;
    private TextView regQuickView;
    private TextView proAdultView;
    private CheckBox protocolCheckBox;
    /**
     * Area-code hint overlay, inflated on the first showTooltip and afterwards only switched
     * between visible and gone.
     */
    private LinearLayout tooltipView;

    /**
     * The constructors are private, so pages are made through these two factories; the flag or
     * open ID is handed to the superclass constructor.
     */
    public static LoginPage createWithFlag(boolean autoLogin) {
        return new LoginPage(autoLogin);
    }

    public static LoginPage loginByOpenId(String openID) {
        return new LoginPage(openID);
    }

    /**
     * The login result is cleared before the base class creates and shows the dialog; show() below
     * does the same on every later reappearance.
     */
    @Override
    public void createAndShow() {
        // 清理用户信息
        SdkData.getInstance().clearLoginResult();

        super.createAndShow();
    }

    @Override
    void showCentered() {
        super.showCentered();

        setContentView(R.layout.welvolor_login);

        logoView = findViewById(R.id.brLogo);
        libraryText = findViewById(R.id.brLibrary);
        accountInput = findViewById(R.id.brAccount);
        passwordInput = findViewById(R.id.brPassword);
        recordView = findViewById(R.id.brRecord);
        View forgotView = findViewById(R.id.brForgot);
        View submitView = findViewById(R.id.brSubmit);
        regPhoneView = findViewById(R.id.brRegPhone);
        regAccountView = findViewById(R.id.brRegAccount);
        regQuickView = findViewById(R.id.brRegQuick);
        proAdultView = findViewById(R.id.brProAdult);
        protocolCheckBox = findViewById(R.id.brProtocol);

        // The account field's focus listener and text watcher drive the dropdown, the tooltip and
        // the area-code picker; a long press on the logo copies the channel code.
        accountInput.setOnFocusChangeListener(this);
        accountInput.addTextChangedListener(this.createAccountWatcher());
        logoView.setOnLongClickListener(this);
        recordView.setOnClickListener(this);
        // The record toggle uses a plain click listener while the other actions go through
        // BRUtils.setSafeClickListener; all of them end in onClick.
        BRUtils.setSafeClickListener(forgotView, this);
        BRUtils.setSafeClickListener(submitView, this);
        BRUtils.setSafeClickListener(regPhoneView, this);
        BRUtils.setSafeClickListener(regAccountView, this);
        BRUtils.setSafeClickListener(regQuickView, this);

        SavedAccount last = AccountStore.loadLast();
        // The account is set before the password because setting the account text fires the
        // watcher, which empties the password field; the reverse order would leave the password
        // blank. The stored password goes through BRNative.d before it is shown.
        accountInput.setText(BRUtils.isEmpty(last) ? "" : last.account);
        passwordInput.setText(BRUtils.isEmpty(last) ? "" : BRNative.d(last.password));

        // Title, logo, link styling and the quick-login lookup read SdkData's init result and the
        // app package, and they need every view above already bound.
        setupTitle();
        setupLogo();
        styleProtocolLinks();
        checkQuickLoginApp();
    }

    private LoginPage(String openID) {
        super(openID);
    }

    private LoginPage(boolean autoLogin) {
        super(autoLogin);
    }

    /**
     * Shows a web page in a child dialog. The anonymous subclass hides this page while it is up
     * and shows it again once it is dismissed, the same pairing the other child dialogs use.
     */
    private void showWebPage(String title, String url) {
        WebViewDialog webDialog = new WebViewDialog(title) {
            @Override
            public void onShow(DialogInterface dialog) {
                LoginPage.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginPage.this.show();
            }
        };
        webDialog.setUrl(url).createAndShow();
    }

    /**
     * Opens the authorization dialog for the external app package held in regQuickView's tag; a
     * successful authorization goes on to authWithToken.
     */
    private void showQuickRegister(String targetPackage) {
        AuthorizeDialog authDialog = new AuthorizeDialog(getResString(R.string.welvolor_login_hint)) {
            @Override
            void onAuthorized(String account, String token) {
                super.onAuthorized(account, token);
                // Once the external app authorizes, its account and token are passed on to the
                // token login.
                LoginPage.this.authWithToken(account, token);
            }

            @Override
            public void onShow(DialogInterface dialog) {
                LoginPage.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginPage.this.show();
            }
        };
        authDialog.setTargetPackage(targetPackage).createAndShow();
    }

    /**
     * Account registration dialog. Its login result is marked with registerKey before being passed
     * to this page's onLoginResult. This page is brought back only from onCancel, not from
     * onDismiss. The dialog is returned so the quick-register path can call quickRegister on it.
     */
    private RegAccountDialog showAccountRegister() {
        RegAccountDialog regDialog = new RegAccountDialog() {
            @Override
            void onLoginResult(JSONObject json, String account, String password) throws JSONException {
                super.onLoginResult(json, account, password);
                json.put(registerKey, true);
                LoginPage.this.onLoginResult(json, account, password);
            }

            @Override
            public void onShow(DialogInterface dialog) {
                LoginPage.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                LoginPage.this.show();
            }
        };
        regDialog.createAndShow();
        return regDialog;
    }

    /**
     * Password-recovery page loaded from the init result's pwd URL.
     */
    private void showForgotPassword() {
        WebViewDialog webView = new WebViewDialog(getResString(R.string.welvolor_find_password)) {
            @Override
            public void onShow(DialogInterface dialog) {
                LoginPage.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginPage.this.show();
            }
        };
        webView.setUrl(SdkData.getInitResult().getPwdUrl()).createAndShow();
    }

    /**
     * The title comes from the caller, but the URL is always the init result's fcm URL.
     */
    private void showUserAgreement(String title) {
        WebViewDialog userAgreement = new WebViewDialog(title) {
            @Override
            public void onShow(DialogInterface dialog) {
                LoginPage.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginPage.this.show();
            }
        };
        userAgreement.setUrl(SdkData.getInitResult().getFcmUrl()).createAndShow();
    }

    /**
     * Floating hint under the account field about area codes; it is skipped entirely when
     * SdkData.isChinese() is true.
     */
    private void showTooltip() {
        if (SdkData.isChinese())
            return;

        if (BRUtils.isEmpty(tooltipView)) {
            tooltipView = (LinearLayout) View.inflate(getAppContext(), R.layout.welvolor_login_tooltip, null);
            TextView tooltip = tooltipView.findViewById(R.id.brTooltip);
            tooltip.setText(R.string.welvolor_areacode_hint);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // The tooltip lives in the content frame, so its position adds the frame child's
            // padding to the account row's own offsets. The top sits one row height below the
            // row's bottom, pulled up by 14dp. For example, row left 20 with padding 16 gives
            // leftMargin 36, and bottom 200, height 50, top padding 16 and 14dp = 42px at density
            // 3 give topMargin 224.
            View frameView = getContentFrame().getChildAt(0);
            View accountView = ((View) accountInput.getParent());
            params.leftMargin = accountView.getLeft() + frameView.getPaddingLeft();
            params.topMargin = accountView.getBottom() + accountView.getHeight() + frameView.getPaddingTop() -
                    BRUtils.dpToPx(14.0F);
            tooltipView.setLayoutParams(params);
            getContentFrame().addView(tooltipView);
        }
        tooltipView.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides a tooltip that already exists; nothing is created here.
     */
    private void hideTooltip() {
        if (SdkData.isChinese())
            return;

        if (BRUtils.isNotEmpty(tooltipView)) {
            tooltipView.setVisibility(View.GONE);
        }
    }

    /**
     * getIdentifier returns 0 when the app has no "welvolor_logo_" drawable. In that case the app's
     * own name is shown.
     */
    private void setupTitle() {
        String packageName = getAppContext().getPackageName();
        int logoID = getAppContext().getResources().getIdentifier("welvolor_logo_", "drawable", packageName);
        if (logoID != 0) {
            // With a custom logo present, the SDK title from the init result is shown beside it.
            libraryText.setText(SdkData.getInitResult().getSdkTitle());
        } else {
            libraryText.setText(BRUtils.getAppName());
        }
    }

    /**
     * Uses the app's welvolor_logo_ drawable when one exists; otherwise it draws the app icon
     * clipped to a circle. If the icon is not a BitmapDrawable the cast throws, and any exception
     * here hides the logo view.
     */
    private void setupLogo() {
        String packageName = getAppContext().getPackageName();
        int logoID = getAppContext().getResources().getIdentifier("welvolor_logo_", "drawable", packageName);
        if (logoID != 0) {
            logoView.setImageResource(logoID);
        } else {
            try {
                Bitmap bitmap = ((BitmapDrawable) BRUtils.getAppIcon()).getBitmap();
                CircleDrawable circleDrawable = new CircleDrawable(getAppContext(), bitmap);
                logoView.setImageDrawable(circleDrawable);
            } catch (Exception e) {
                logoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the quick-login app named by the init result's auth box. The tag is reset first so
     * a failed lookup leaves no old package behind. The app's label and 16dp icon, placed as the
     * top compound drawable, replace the link's look, and the package is stored as the tag only
     * after all of that succeeds. When the package is not installed, getApplicationInfo throws and
     * the link keeps its default look with a null tag.
     */
    private void checkQuickLoginApp() {
        String packageName = SdkData.getInitResult().getAuthBox();
        try {
            regQuickView.setTag(null);
            PackageManager manager = getAppContext().getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            regQuickView.setText(manager.getApplicationLabel(appInfo).toString());

            int size = BRUtils.dpToPx(16.0F);
            Drawable[] drawables = regQuickView.getCompoundDrawables();
            drawables[1] = manager.getApplicationIcon(appInfo);
            drawables[1].setBounds(0, 0, size, size);
            regQuickView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            regQuickView.setTag(packageName);
        } catch (Throwable e) {
            BRLogger.w(e, "Query [%s] failed.", packageName);
        }
    }

    /**
     * Every '+' is removed from the account, so "+44 7000" is sent as "44 7000". Checks run in
     * order: protocol accepted, then account non-empty, then password non-empty. Only the first
     * one that fails shows a toast.
     */
    private void submitLogin() {
        String account = String.valueOf(accountInput.getText());
        String password = String.valueOf(passwordInput.getText());
        account = account.replace("+", "");

        // 没有勾选协议
        if (!protocolCheckBox.isChecked()) {
            BRUtils.shortToast(getResString(R.string.welvolor_protocol_notify));
        }
        // 没有输入账号
        else if (BRUtils.isEmpty(account)) {
            BRUtils.shortToast(getResString(R.string.welvolor_account_hint));
        }
        // 没有输入密码
        else if (BRUtils.isEmpty(password)) {
            BRUtils.shortToast(getResString(R.string.welvolor_password_hint));
        }
        // 使用账号密码登录
        else {
            loginWithUsername(account, password);
        }
    }

    /**
     * Picking a non-empty code replaces the account field with "+" and the code and moves the
     * cursor to the end. That setText also fires the account watcher, which clears the password.
     * On dismiss the account field takes focus again.
     */
    private void showAreaCodePicker() {
        AreaCodeDialog picker = new AreaCodeDialog() {
            @Override
            protected void onAreaSelected(AreaCode areaCode) {
                super.onAreaSelected(areaCode);
                if (BRUtils.isNotEmpty(areaCode.getCode())) {
                    accountInput.setText(String.format("+%s", areaCode.getCode()));
                    accountInput.setSelection(accountInput.getText().length());
                }
            }

            @Override
            public void onShow(DialogInterface dialog) {
                LoginPage.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginPage.this.show();

                // 高亮
                accountInput.requestFocus();
            }
        };
        picker.show();
    }

    /**
     * Phone registration needs the protocol accepted. As with account registration, results are
     * flagged with registerKey and this page returns only on cancel.
     */
    private void showPhoneRegister() {
        // 没有勾选协议
        if (!protocolCheckBox.isChecked()) {
            BRUtils.shortToast(getResString(R.string.welvolor_protocol_notify));
            return;
        }

        // 使用手机注册
        new PhoneRegisterDialog() {
            @Override
            void onLoginResult(JSONObject json, String account, String password) throws JSONException {
                super.onLoginResult(json, account, password);
                json.put(registerKey, true);
                LoginPage.this.onLoginResult(json, account, password);
            }

            @Override
            public void onShow(DialogInterface dialog) {
                LoginPage.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                LoginPage.this.show();
            }
        }.createAndShow();
    }

    /**
     * Fills the form from a dropdown row and closes the list. The account goes first because its
     * watcher clears the password field.
     */
    private void fillAccount(SavedAccount account) {
        accountInput.setText(account.account);
        passwordInput.setText(BRNative.d(account.password));
        toggleAccountList(false);
    }

    /**
     * Removes the entry from AccountStore and reloads the whole stored list into the adapter
     * instead of dropping the row locally.
     */
    private void deleteAccount(SavedAccount account) {
        AccountStore.remove(account);
        accountAdapter.setAccounts(AccountStore.loadAll());
    }

    /**
     * Opens or closes the saved-account dropdown, using recordView's selected state as the open
     * flag. It does nothing before the views are bound.
     */
    private void toggleAccountList(boolean selected) {
        if (BRUtils.isEmpty(recordView))
            return;

        recordView.setSelected(selected);
        if (recordView.isSelected()) {
            if (BRUtils.isEmpty(accountListView)) {
                // Built once, sized to the account row's width and placed in content-frame
                // coordinates 1dp below a point one row height under the row. Its height runs down
                // to 4dp above the checkbox bottom. For example, at density 3, row bottom 200,
                // height 50, padding 16 give topMargin 269, and a checkbox bottom of 700 gives a
                // list height of 700 - 12 - 269 = 419px.
                View frameView = getContentFrame().getChildAt(0);
                View accountView = ((View) accountInput.getParent());

                int topMargin = accountView.getBottom() + accountView.getHeight() + frameView.getPaddingTop() +
                        BRUtils.dpToPx(1.0F);
                int height = protocolCheckBox.getBottom() - BRUtils.dpToPx(4.0F);

                accountListView = new ListView(getAppContext());
                accountListView.setBackgroundColor(Color.WHITE);
                accountListView.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
                accountListView.setDividerHeight(BRUtils.dpToPx(0.5F));
                accountAdapter = new AccountAdapter();
                accountListView.setAdapter(accountAdapter);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(accountView.getWidth(),
                        height - topMargin);
                params.leftMargin = accountView.getLeft() + frameView.getPaddingLeft();
                params.topMargin = topMargin;
                accountListView.setLayoutParams(params);
            }

            // A view can have only one parent, so the list is detached before being added again.
            // Adding it last also draws it above the frame's other children, and the accounts are
            // reloaded on each open.
            if (BRUtils.isNotEmpty(accountListView.getParent())) {
                ((ViewGroup) accountListView.getParent()).removeView(accountListView);
            }
            getContentFrame().addView(accountListView);

            List<SavedAccount> accounts = AccountStore.loadAll();
            accountAdapter.setAccounts(accounts);
        } else {
            // Closing only detaches the list; the instance is kept for the next open.
            if (BRUtils.isNotEmpty(accountListView) && BRUtils.isNotEmpty(accountListView.getParent())) {
                ((ViewGroup) accountListView.getParent()).removeView(accountListView);
            }
        }
    }

    /**
     * Sizes and tints the register links' icons, then turns the bracketed parts of the login and
     * registration protocol strings into clickable, theme-coloured spans.
     */
    private void styleProtocolLinks() {
        // 修改注册链接的样式
        int size = BRUtils.dpToPx(16.0F);
        int theme = getAppContext().getResources().getColor(R.color.welvolor_theme);
        TextView[] links = {regPhoneView, regAccountView, regQuickView};
        for (TextView link : links) {
            // setCompoundDrawables uses each drawable's bounds as given, so the bounds are set to
            // 16dp before the drawables are put back.
            Drawable[] drawables = link.getCompoundDrawables();
            for (Drawable drawable : drawables)
                if (BRUtils.isNotEmpty(drawable)) {
                    drawable.setBounds(0, 0, size, size);
                    drawable.setTint(theme);
                }
            link.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }

        // 处理登录协议
        String proAdultText = getResString(R.string.welvolor_login_protocol);
        // Only the first 《…》 pair is linked here. For "Read 《Terms》 now", startIndex is 5 and
        // endIndex is 12, so the span covers both brackets and the tag set on click is "Terms".
        if (proAdultText.contains("《") && proAdultText.contains("》")) {
            final int startIndex = proAdultText.indexOf("《");
            final int endIndex = proAdultText.indexOf("》") + 1;

            SpannableString link = new SpannableString(proAdultText);
            link.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The click is re-routed to onClick with proAdultView, whose id opens the
                    // user-agreement page titled by the tag.
                    view.cancelPendingInputEvents();
                    view.setTag(proAdultText.substring(startIndex + 1, endIndex - 1));
                    LoginPage.this.onClick(view);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setUnderlineText(false);
                    paint.setAntiAlias(true);
                }
            }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            link.setSpan(new ForegroundColorSpan(theme), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod lets the spans receive taps; the transparent highlight hides the
            // pressed-link background.
            proAdultView.setMovementMethod(LinkMovementMethod.getInstance());
            proAdultView.setHighlightColor(Color.TRANSPARENT);
            proAdultView.setText(link);
        }

        // 处理用户注册协议
        size = BRUtils.dpToPx(12.0F);
        String regPRPText = getResString(R.string.welvolor_reg_protocol);
        // Every 《…》 pair is linked in turn. The first gets the xy URL, the second the ys URL and
        // any further pair an empty URL. The loop stops when no later 《 exists (startIndex -1) or
        // no 》 follows it (endIndex becomes 0).
        if (regPRPText.contains("《") && regPRPText.contains("》")) {
            SpannableString link = new SpannableString(regPRPText);
            int startIndex = regPRPText.indexOf("《");
            int endIndex = regPRPText.indexOf("》", startIndex) + 1;
            Iterator<String> iterator = Arrays.asList(SdkData.getInitResult().getXyUrl(),
                    SdkData.getInitResult().getYsUrl()).iterator();
            while (startIndex >= 0 && endIndex > startIndex) {
                String linkTitle = regPRPText.substring(startIndex + 1, endIndex - 1);
                String linkUrl = iterator.hasNext() ? iterator.next() : "";
                link.setSpan(new AgreementSpan(linkTitle, linkUrl), startIndex, endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                link.setSpan(new ForegroundColorSpan(theme), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                startIndex = regPRPText.indexOf("《", startIndex + 1);
                endIndex = regPRPText.indexOf("》", startIndex) + 1;
            }

            protocolCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            protocolCheckBox.setHighlightColor(Color.TRANSPARENT);
            protocolCheckBox.setText(link);

            // Any compound drawables on the checkbox get 12dp bounds before being set back.
            Drawable[] drawables = protocolCheckBox.getCompoundDrawablesRelative();
            for (Drawable drawable : drawables)
                if (BRUtils.isNotEmpty(drawable)) {
                    drawable.setBounds(0, 0, size, size);
                }
            protocolCheckBox.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    // 实时检测用户输入
    private TextWatcher createAccountWatcher() {
        // onTextChanged empties the password field on every account edit, including setText calls
        // made by this class.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence source, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence source, int start, int before, int count) {
                passwordInput.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field that still has focus keeps the tooltip that onFocusChange showed;
                // any other change hides it. Outside SdkData.isChinese(), only a field holding
                // exactly "+" opens the area-code picker, so a "+" typed after other text does
                // not.
                boolean focused = accountInput.hasFocus();
                if (BRUtils.isEmpty(editable) && focused)
                    return;
                hideTooltip();

                // 不是国内版
                if (SdkData.isChinese())
                    return;

                // 检测是否输入了国别码
                String account = String.valueOf(editable);
                if (TextUtils.equals(account, "+")) {
                    showAreaCodePicker();
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Every click hides the keyboard first, then the click is dispatched on the view's id.
        BRUtils.hideKeyboard(view);

        if (view.getId() == R.id.brRecord) {
            // Clears focus on the account field and flips the dropdown from its current selected
            // state.
            accountInput.clearFocus();
            toggleAccountList(!view.isSelected());
        } else if (view.getId() == R.id.brForgot) {
            showForgotPassword();
        } else if (view.getId() == R.id.brSubmit) {
            submitLogin();
        } else if (view.getId() == R.id.brRegPhone) {
            showPhoneRegister();
        } else if (view.getId() == R.id.brRegAccount) {
            // 没有勾选协议
            if (!protocolCheckBox.isChecked()) {
                BRUtils.shortToast(getResString(R.string.welvolor_protocol_notify));
                return;
            }

            showAccountRegister();
        } else if (view.getId() == R.id.brRegQuick) {
            // 没有勾选协议
            if (!protocolCheckBox.isChecked()) {
                BRUtils.shortToast(getResString(R.string.welvolor_protocol_notify));
                return;
            }

            // The tag is non-empty only when checkQuickLoginApp found the quick-login app installed.
            if (!BRUtils.isEmpty(view.getTag())) {
                showQuickRegister(String.valueOf(view.getTag()));
            } else {
                // Without an installed quick-login app, the account registration dialog is opened
                // and asked to register quickly instead.
                RegAccountDialog regDialog = showAccountRegister();
                regDialog.quickRegister();
            }
        } else if (view.getId() == R.id.brProAdult) {
            // Both agreement branches pass the view's tag as the page title.
            showUserAgreement(String.valueOf(view.getTag()));
        } else if (view.getId() == R.id.brProtocol) {
            showUserAgreement(String.valueOf(view.getTag()));
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus matters: it closes the dropdown and shows the area-code tooltip while
        // the account is empty.
        if (!hasFocus)
            return;

        toggleAccountList(false);

        if (BRUtils.isEmpty(accountInput.getText())) showTooltip(); else hideTooltip();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the dialog itself closes the dropdown before normal handling.
        toggleAccountList(false);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open dropdown. Otherwise it opens the exit confirmation, which
        // hides this page once shown and shows it again when dismissed. The event still goes to
        // the base class in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (BRUtils.isNotEmpty(accountListView) && BRUtils.isNotEmpty(accountListView.getParent())) {
                toggleAccountList(false);
            } else {
                new ExitDialog() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        super.onDismiss(dialog);
                        LoginPage.this.show();
                    }

                    @Override
                    public void onShow(DialogInterface dialog) {
                        super.onShow(dialog);
                        LoginPage.this.hide();
                    }
                }.createAndShow();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onLongClick(View view) {
        // Long-pressing the logo copies the channel code to the clipboard; returning false leaves
        // the event unconsumed.
        if (view.getId() == R.id.brLogo) {
            BRUtils.copyToClipboard(SdkData.getChannelCode());
        }
        return false;
    }

    @Override
    public void show() {
        // 清理用户信息
        SdkData.getInstance().clearLoginResult();

        super.show();
    }

    /**
     * One agreement link in the registration text; a tap opens its URL in a web page titled with
     * the bracketed text.
     */
    public class AgreementSpan extends ClickableSpan {
        private final String linkUrl;
        private final String linkTitle;

        AgreementSpan(String linkTitle, String linkUrl) {
            this.linkTitle = linkTitle;
            this.linkUrl = linkUrl;
        }

        @Override
        public void onClick(View view) {
            // Cancelling the view's pending input events keeps the tap on the link from also going
            // through as a click on the checkbox.
            view.cancelPendingInputEvents();
            LoginPage.this.showWebPage(linkTitle, linkUrl);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // The link is drawn without an underline; its colour comes from the separate
            // ForegroundColorSpan.
            paint.setUnderlineText(false);
            paint.setAntiAlias(true);
        }
    }

    /**
     * Keeps its own copy of the saved accounts; setAccounts replaces the contents and refreshes
     * the list.
     */
    private final class AccountAdapter extends BaseAdapter {
        final List<SavedAccount> accounts = new ArrayList<>();

        public void setAccounts(List<SavedAccount> accounts) {
            this.accounts.clear();
            this.accounts.addAll(accounts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (BRUtils.isEmpty(convertView)) {
                convertView = LayoutInflater.from(BaseDialog.getAppContext()).
                        inflate(R.layout.welvolor_item_account, parent, false);
            }

            // Rows are recycled, but the click listener is rebuilt on every bind, so it captures
            // the account now at this position. Tapping the account text fills the form, and the
            // delete view removes the entry.
            final SavedAccount account = (SavedAccount) getItem(position);
            TextView accountText = convertView.findViewById(R.id.brAccount);
            accountText.setText(account.account);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.brAccount) {
                        fillAccount(account);
                    } else if (view.getId() == R.id.brDelete) {
                        deleteAccount(account);
                    }
                }
            };

            BRUtils.setSafeClickListener(convertView.findViewById(R.id.brAccount), listener);
            BRUtils.setSafeClickListener(convertView.findViewById(R.id.brDelete), listener);
            return convertView;
        }
    }

    /**
     * Draws the bitmap as a circle through a clamped BitmapShader. The circle is centred on the
     * bitmap with a radius of half the shorter side less 4px, so a 100x80 bitmap gives centre (50,
     * 40) and radius 36. Drawing uses bitmap pixel coordinates, not the drawable's bounds.
     */
    private static class CircleDrawable extends BitmapDrawable {
        private Paint paint = new Paint();

        CircleDrawable(Context context, Bitmap bitmap) {
            super(context.getResources(), bitmap);
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            paint.setShader(bitmapShader);
        }

        @Override
        public void draw(Canvas canvas) {
            int width = getBitmap().getWidth();
            int height = getBitmap().getHeight();

            int radius = Math.min(width, height) / 2 - 4;
            canvas.drawCircle(width / 2, height / 2, radius, paint);
        }
    }
}
