/*
 * Lets the logged-in user pick one of their trumpets, each an entry with a remark and a token. The
 * list is loaded from the server and shown in a ListView. The first row counts down MAX_SECONDS
 * and then selects itself by clicking its enter button. Rows can be renamed in place, and new
 * entries are added through the editor. A selection is checked by the server, stored in the login
 * user data, and the dialog is dismissed. countdownItem tracks the counting row so that hide,
 * dismiss, stop and every dialog click halt it. selectedItem keeps only one row in edit mode.
 */
package com.welvolor.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.SdkConstants;
import com.welvolor.android.data.TrumpetData;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trumpet dialog.
 */
class TrumpetDialog extends BaseDialog {
    private TextView accountText; // 玩家账号
    private TextView switchText; // 切换账号
    private TextView loadingText; // 加载数据
    private TrumpetAdapter trumpetAdapter; // 神器列表
    private ListView trumpetList; // 神器列表
    private View describeView; // 神器列表说明
    private TextView subjoinText; // 新加神器
    private View editorView; // 神器编辑器
    private EditText trumpetInput;
    private TextView submitButton;
    private TrumpetItemView selectedItem; // 选中的Item
    private TrumpetItemView countdownItem; // 正在倒数的Item

    /**
     * Back can close the dialog, but a touch outside it cannot.
     */
    TrumpetDialog() {
        setContentView(R.layout.welvolor_trumpets);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        accountText = findViewById(R.id.brAccount);
        switchText = findViewById(R.id.brSwitch);
        loadingText = findViewById(R.id.brLoading);
        describeView = findViewById(R.id.brDescribe);
        subjoinText = findViewById(R.id.brSubjoin);
        editorView = findViewById(R.id.brEditor);
        trumpetInput = findViewById(R.id.brTrumpet);
        submitButton = findViewById(R.id.brSubmit);
        trumpetList = findViewById(R.id.brTrumpets);

        BRUtils.setSafeClickListener(switchText, this);
        BRUtils.setSafeClickListener(loadingText, this);
        BRUtils.setSafeClickListener(subjoinText, this);
        BRUtils.setSafeClickListener(submitButton, this);

        // Reads the account from the login result, so the user must already be logged in when this
        // dialog is built.
        accountText.setText(SdkData.getLoginResult().getUserData().getAccount());

        trumpetAdapter = new TrumpetAdapter(getAppContext());
        trumpetList.setAdapter(trumpetAdapter);
    }

    /**
     * Locks the add input while an add request runs and switches the button label between add and
     * submitting.
     */
    private void setInputEnabled(boolean enabled) {
        trumpetInput.setEnabled(enabled);

        submitButton.setEnabled(enabled);
        submitButton.setText(
                enabled
                ? R.string.welvolor_trumpet_add
                : R.string.welvolor_submitting
        );
    }

    /**
     * Picking a different row closes the edit panel of the previously selected row. Picking the
     * same row again changes nothing.
     */
    private void setSelectedItem(TrumpetItemView item) {
        if (BRUtils.isNotEmpty(selectedItem) && selectedItem != item)
            selectedItem.cancelEdit();

        selectedItem = item; // 切换当前选中
    }

    /**
     * 客户端文案验证
     */
    private boolean isValidRemark(String remark) {
        // Only ASCII letters, digits and CJK characters in U+4E00–U+9FA5 are accepted. "abc123"
        // passes, while "a b", "a_b" and an empty string show the invalid-remark toast.
        if (TextUtils.isEmpty(remark) ||
                !remark.matches("^[0-9A-Za-z\u4E00-\u9FA5]+$")) {
            BRUtils.shortToast(getResString(R.string.welvolor_trumpet_valid));
            return false;
        }

        return true;
    }

    /**
     * Closing the editor clears its input and shows the description again. Opening it is gated by
     * isAddLocked.
     */
    private void toggleEditor() {
        if (editorView.getVisibility() == View.VISIBLE) {
            editorView.setVisibility(View.GONE);
            describeView.setVisibility(View.VISIBLE);

            trumpetInput.setText("");
        } else {
            if (!isAddLocked()) {
                describeView.setVisibility(View.GONE);
                editorView.setVisibility(View.VISIBLE);
                trumpetInput.requestFocus();
            }
        }
    }

    /**
     * 新建神器是否被锁定？
     */
    private boolean isAddLocked() {
        return false;
    }

    /**
     * On failure the loading text becomes a retry button. The brLoading branch of onClick removes
     * that listener again and reloads.
     */
    private void loadTrumpets() {
        BRHttpListener listener = new BRHttpListener() {
            @Override
            protected void onFailure(Throwable e, String errorMessage) {
                super.onFailure(e, errorMessage);
                loadingText.setOnClickListener(TrumpetDialog.this);
                loadingText.setText(R.string.welvolor_error_retry);
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                // A response without "trumpetList" would make trumpets null and fail in the loop
                // below, which is then reported through the listener's failure path. An empty list
                // arrives as null, since BRHttpListener turns "[]" into null, and stays empty.
                JSONObject data = checkSuccess(response).getData();
                JSONArray trumpets = data.has("trumpetList") && data.isNull("trumpetList")
                        ? new JSONArray() : data.optJSONArray("trumpetList");

                List<TrumpetData> trumpetList = new ArrayList<>();

                // Each array element is mapped into a new TrumpetData by BRJson.toBean.
                for (int i = 0; i < trumpets.length(); ++i) {
                    trumpetList.add(
                            BRJson.toBean(trumpets.optJSONObject(i), new TrumpetData())
                    );
                }

                trumpetAdapter.replaceTrumpets(trumpetList);
            }
        };

        BRUtils.httpPost(SdkData.getUserPhoneUrl(SdkConstants.ApiPaths.PATH_TRUMPET_LIST), null, listener);
    }

    /**
     * With no trumpets, only the loading text is shown, with the empty message. Otherwise the
     * description and the list are shown, and the loading text is hidden with a success message.
     */
    private void updateEmptyState() {
        boolean hasTrumpet = !trumpetAdapter.trumpets.isEmpty();
        loadingText.setVisibility(hasTrumpet ? View.GONE : View.VISIBLE);
        View[] hideViews = {describeView, trumpetList};
        for (View hideView : hideViews) {
            hideView.setVisibility(hasTrumpet ? View.VISIBLE : View.GONE);
        }
        loadingText.setText(hasTrumpet
                ? R.string.welvolor_request_success
                : R.string.welvolor_trumpets_empty
        );
    }

    /**
     * 自动选择前的倒数秒数
     */
    private static final int MAX_SECONDS = 15;

    /**
     * View holder for one list row, and also the once-a-second countdown task for that row. One
     * holder is created per inflated row view and is rebound as the view is recycled.
     */
    private class TrumpetItemView extends BRUtils.Worker
            implements View.OnClickListener {
        private View itemView;
        private View editorPanel;
        private TextView nameText;
        private View writeButton;
        private TextView enterButton;
        private EditText inputText;
        private TextView cancelButton;
        private TextView submitButton;
        private ProgressBar delayBar; // 从神器列表选择的倒数计时器
        /**
         * A restarted countdown resumes from where it stopped; once it has run out, a restart
         * begins again from zero.
         */
        private int elapsed = 0; // 倒数已经过的秒数
        private TrumpetData trumpet; // 当前Item绑定的神器

        TrumpetItemView(View contentView) {
            itemView = contentView.findViewById(R.id.brTptView);
            editorPanel = contentView.findViewById(R.id.brTptEditor);
            nameText = contentView.findViewById(R.id.brTptName);
            writeButton = contentView.findViewById(R.id.brTptWrite);
            enterButton = contentView.findViewById(R.id.brTptEnter);
            inputText = contentView.findViewById(R.id.brTptInput);
            cancelButton = contentView.findViewById(R.id.brTptCancel);
            submitButton = contentView.findViewById(R.id.brTptSubmit);
            delayBar = contentView.findViewById(R.id.brTptDelay);

            // Each tick sets the progress to elapsed+1, so the bar is full after 15 ticks.
            delayBar.setMax(MAX_SECONDS); // 15秒自动选择神器

            BRUtils.setSafeClickListener(nameText, this);
            BRUtils.setSafeClickListener(writeButton, this);
            BRUtils.setSafeClickListener(enterButton, this);
            BRUtils.setSafeClickListener(cancelButton, this);
            BRUtils.setSafeClickListener(submitButton, this);
        }

        void resetSubmitButton() {
            cancelButton.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.welvolor_button_submit);
            submitButton.setEnabled(true);
        }

        void switchPanels(View toVisiable, View toGone) {
            toVisiable.setVisibility(View.VISIBLE);
            toGone.setVisibility(View.GONE);

            if (toVisiable == editorPanel) { // 显示神器编辑器激活输入
                inputText.requestFocus();
                BRUtils.toggleKeyboard();
            } else { // 收起虚拟键盘
                BRUtils.hideKeyboard(toVisiable);
            }
        }

        /**
         * Rebinding also resets the edit text and returns to the display panel, so an unsaved edit
         * is dropped when the row is reused.
         */
        void bindTrumpet(TrumpetData trumpet) {
            this.trumpet = trumpet;
            nameText.setText(trumpet.getRemark());
            inputText.setText(trumpet.getRemark());
            switchPanels(itemView, editorPanel);
        }

        void cancelEdit() {
            switchPanels(itemView, editorPanel);
            resetSubmitButton();
        }

        /**
         * Stopping first leaves at most one pending tick. Example: the first tick runs at once,
         * and ticks continue each second. At about 15 s, elapsed reaches 16, which is past
         * MAX_SECONDS, so the enter button is clicked and the trumpet is checked.
         */
        void startCountdown() {
            stopCountdown(); // Refresh countdown task.
            if (elapsed > MAX_SECONDS) elapsed = 0;
            delayBar.setVisibility(View.VISIBLE);
            enterButton.post(this);
        }

        void stopCountdown() {
            enterButton.removeCallbacks(this);
            delayBar.setVisibility(View.GONE);
        }

        /**
         * Any button on the row ends with stopCountdown, so touching the counting row cancels the
         * automatic selection.
         */
        @Override
        public void onClick(View button) {
            if (button.getId() == R.id.brTptName
                    || button.getId() == R.id.brTptWrite) { // 切换编辑
                switchPanels(editorPanel, itemView); // 切换为编辑面板
                setSelectedItem(TrumpetItemView.this); // 保存选中状态
            }
            else if (button.getId() == R.id.brTptEnter) { // 选中神器
                checkTrumpet(trumpet);
            }
            else if (button.getId() == R.id.brTptCancel) { // 取消编辑
                // The text is restored from the bound trumpet, so a cancelled edit leaves the
                // remark unchanged.
                inputText.setText(trumpet.getRemark()); // 恢复文本
                switchPanels(itemView, editorPanel); // 切换为显示面板
            }
            else if (button.getId() == R.id.brTptSubmit) { // 设置神器
                // Cancel stays hidden and submit stays disabled until submitRemark resets them,
                // whether the remark is invalid, the request fails, or it succeeds.
                cancelButton.setVisibility(View.GONE);
                submitButton.setText(R.string.welvolor_submitting);
                submitButton.setEnabled(false);

                String remark = String.valueOf(inputText.getText());

                submitRemark(
                        TrumpetItemView.this,
                        trumpet, remark
                );
            }

            stopCountdown(); // 取消倒数动画
        }

        /**
         * Runs once at start and then every 1000 ms until elapsed passes MAX_SECONDS.
         */
        @Override // 每秒运行一次
        protected void onRunning() throws Throwable {
            delayBar.setProgress(elapsed + 1);

            ++elapsed;

            if (elapsed <= MAX_SECONDS) {
                enterButton.postDelayed(this, 1000);
            }
            else
                enterButton.performClick();
        }
    }

    /**
     * Keeps its own list and overrides the count and item lookups instead of using ArrayAdapter's
     * storage. The base is built with resource 0 because getView inflates the layout itself.
     */
    private class TrumpetAdapter extends ArrayAdapter {
        List<TrumpetData> trumpets = new ArrayList<>();
        final LayoutInflater inflater;
        final int layoutId = R.layout.welvolor_item_trumpet;

        TrumpetAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        /**
         * The new entry goes to index 0, so it becomes the first row and is the one getView gives
         * the countdown to.
         */
        private void prependTrumpet(TrumpetData trumpet) {
            trumpets.add(0, trumpet);
            notifyDataSetChanged(); // 提示数据刷新
            updateEmptyState(); // 刷新UI展示
        }

        /**
         * Both replaceTrumpets and prependTrumpet refresh the empty or loaded views.
         */
        private void replaceTrumpets(List<TrumpetData> trumpetList) {
            trumpets = trumpetList;
            notifyDataSetChanged(); // 提示数据刷新
            updateEmptyState(); // 刷新UI展示
        }

        public TrumpetData getTrumpet(int position) {
            return trumpets.get(position);
        }

        @Override
        public int getCount() {
            return trumpets.size();
        }

        @Override
        public Object getItem(int position) {
            return getTrumpet(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Row 0's holder gets the countdown on every getView call for position 0 and resumes from
         * its elapsed count. A recycled view shown at any other position has its countdown
         * stopped.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (BRUtils.isEmpty(convertView)) {
                convertView = inflater.inflate(layoutId, parent, false);

                TrumpetItemView proxy = new TrumpetItemView(convertView);

                convertView.setTag(proxy); // 绑定View代理
            }

            TrumpetItemView proxy = (TrumpetItemView) convertView.getTag();

            if (position == 0) {
                startCountdownOn(proxy);
            }
            else
                proxy.stopCountdown();

            proxy.bindTrumpet(trumpets.get(position));

            return convertView;
        }
    }

    private void startCountdownOn(TrumpetItemView proxy) {
        this.countdownItem = proxy;
        proxy.startCountdown();
    }

    /**
     * 提交修改后的名称
     */
    private void submitRemark(final TrumpetItemView itemView, final TrumpetData trumpet, final String remark) {
        if (!isValidRemark(remark)) {
            itemView.resetSubmitButton();
            return;
        }

        String url = SdkData.getUserPhoneUrl(SdkConstants.ApiPaths.PATH_TRUMPET_SET_REMARK);

        BRHttpListener listener = new BRHttpListener() {
            @Override
            protected void onFailure(Throwable e, String errorMessage) {
                super.onFailure(e, errorMessage);
                itemView.resetSubmitButton();
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                checkSuccess(response);

                trumpet.setRemark(remark);
                itemView.bindTrumpet(trumpet); // 更新显示
                itemView.resetSubmitButton();
            }

        };

        BRUtils.httpPost(url,
                new BRHashMap("remark", remark)
                        .put("mTrumpetToken", trumpet.getTrumpetToken()),
                listener
        );
    }

    /**
     * Saves the choice on the login user data. The dismiss then reaches onDismiss, which stops any
     * countdown.
     */
    void selectTrumpet(TrumpetData trumpet) {
        SdkData.getLoginResult().getUserData().setTrumpetData(trumpet);
        dismiss();
    }

    /**
     * 后台检测选择的神器是否正确
     */
    private void checkTrumpet(final TrumpetData trumpet) {
        hide();

        String url = SdkData.getUserPhoneUrl(SdkConstants.ApiPaths.PATH_TRUMPET_CHECK);

        BRHttpListener listener = new BRHttpListener() {
            @Override
            protected void onFailure(Throwable e, String errorMessage) {
                super.onFailure(e, errorMessage);
                show();
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                ApiResponse ret = checkSuccess(response);

                selectTrumpet(BRJson.toBean(ret.getData(), trumpet));
            }
        };

        BRUtils.httpPost(url,
                new BRHashMap("mTrumpetToken", trumpet.getTrumpetToken()),
                listener
        );
    }

    /**
     * 增加神器，设置神器名称
     */
    private void submitNewTrumpet() {
        setInputEnabled(false);

        String url = SdkData.getUserPhoneUrl(SdkConstants.ApiPaths.PATH_TRUMPET_ADD);

        BRHttpListener listener = new BRHttpListener() {
            @Override
            protected void onFailure(Throwable e, String errorMessage) {
                super.onFailure(e, errorMessage);
                setInputEnabled(true);
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                ApiResponse ret = checkSuccess(response);

                setInputEnabled(true);

                TrumpetData trumpet = BRJson.toBean(ret.getData(), new TrumpetData());

                trumpetAdapter.prependTrumpet(trumpet);

                toggleEditor();
            }
        };

        BRUtils.httpPost(url,
                new BRHashMap("remark", trumpetInput.getText().toString()),
                listener
        );
    }

    @Override
    public void createAndShow() {
        // If the trumpet list is not visible, the current trumpet is stored directly and the list is
        // never shown.
        if (!SdkData.getLoginResult().isTrumpetVisible()) {
            selectTrumpet(SdkData.getLoginResult().getUserData().getTrumpetData());
        }
        else {
            // When the list is visible, the dialog is shown first and the trumpets are loaded
            // after that.
            super.createAndShow();

            loadTrumpets();
        }
    }

    /**
     * Uses the dialog width for both sides, giving a square window that slides in from the bottom.
     */
    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);
        params.windowAnimations = R.style.welvolor_bottom_in_out; // 底部滑入滑出
        params.height = getDialogWidth();
        params.width = getDialogWidth();
    }

    @Override
    public void hide() {
        super.hide();

        if (BRUtils.isNotEmpty(countdownItem))
            countdownItem.stopCountdown();
    }

    /**
     * An empty input shows the hint toast. An invalid remark gets its toast from isValidRemark.
     * Whichever button was pressed, the countdown is stopped at the end.
     */
    @Override
    public void onClick(View button) {
        super.onClick(button);

        if (button.getId() == R.id.brSwitch) { // 切换登录
            cancel(); // 回调dismiss()
        }
        else if (button.getId() == R.id.brLoading) { // 重新加载
            loadingText.setOnClickListener(null);
            loadingText.setText(R.string.welvolor_loading_text);

            loadTrumpets();
        }
        else if (button.getId() == R.id.brSubjoin) { // 显示或隐藏编辑器
            toggleEditor();
        }
        else if (button.getId() == R.id.brSubmit) { // 提交神器
            if (BRUtils.isEmpty(trumpetInput.getText())) {
                BRUtils.shortToast(
                        getResString(R.string.welvolor_trumpet_hint)
                );
                return;
            }
            if (isAddLocked() || !isValidRemark(trumpetInput.getText().toString())) {
                return;
            }
            submitNewTrumpet();
        }

        if (BRUtils.isNotEmpty(countdownItem))
            countdownItem.stopCountdown();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (BRUtils.isNotEmpty(countdownItem))
            countdownItem.stopCountdown();
    }

    /**
     * Stops the countdown here too, so a row task does not keep ticking or auto-select after the
     * dialog stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (BRUtils.isNotEmpty(countdownItem))
            countdownItem.stopCountdown();
    }
}
