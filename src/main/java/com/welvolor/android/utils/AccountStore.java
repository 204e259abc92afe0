package com.welvolor.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts that logged in on this device, kept as one JSON array in the SDK preferences (BRShared),
 * newest first and at most one entry per user id. Passwords are stored exactly as given, which is
 * the BRNative-encoded text.
 */
public class AccountStore {

    /**
     * Holds the whole JSON array; every change rewrites it.
     */
    private static final String KEY_ACCOUNTS = "saved.accounts";

    private AccountStore() {
    }

    /**
     * The most recently saved account, or null when none is stored.
     */
    public static synchronized SavedAccount loadLast() {
        // Index 0 is the newest, since saveAccount inserts at the front.
        List<SavedAccount> accounts = loadAll();
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * A new list on every call, newest first; unreadable stored text gives an empty list.
     */
    public static synchronized List<SavedAccount> loadAll() {
        List<SavedAccount> accounts = new ArrayList<>();
        try {
            // No stored value parses as an empty array.
            JSONArray array = new JSONArray(BRShared.get(KEY_ACCOUNTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // A bad item throws here, dropping it and every later item but keeping those read
                // before it.
                JSONObject item = array.getJSONObject(i);
                accounts.add(new SavedAccount(item.optString("userId"), item.optString("account"),
                        item.optString("password")));
            }
        } catch (JSONException e) {
            BRLogger.w(e, "Saved accounts unreadable");
        }
        return accounts;
    }

    /**
     * Removes the entry with the account's user id.
     */
    public static synchronized void remove(SavedAccount account) {
        List<SavedAccount> accounts = loadAll();
        // Backwards so a removal does not skip the next entry; every entry with that id goes.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).userId.equals(account.userId)) {
                accounts.remove(i);
            }
        }
        store(accounts);
    }

    /**
     * Puts the account first; an older entry with the same user id is replaced.
     */
    public static synchronized void saveAccount(String userId, String account, String password) {
        List<SavedAccount> accounts = loadAll();
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).userId.equals(userId)) {
                accounts.remove(i);
            }
        }
        // Newest first, e.g. saving B into [A, B] gives [B, A].
        accounts.add(0, new SavedAccount(userId, account, password));
        store(accounts);
    }

    /**
     * Replaces the password of the entry with this user id, keeping its place; without such an
     * entry nothing is stored.
     */
    public static synchronized void savePassword(String userId, String password) {
        List<SavedAccount> accounts = loadAll();
        for (SavedAccount saved : accounts) {
            if (saved.userId.equals(userId)) {
                saved.password = password;
            }
        }
        // Written back even when no entry matched.
        store(accounts);
    }

    /**
     * Callers rewrite from loadAll, so stored text that was partly unreadable is replaced by the
     * part that was read.
     */
    private static void store(List<SavedAccount> accounts) {
        JSONArray array = new JSONArray();
        try {
            for (SavedAccount saved : accounts) {
                // A null account or password is dropped by put and reads back as empty text.
                array.put(new JSONObject()
                        .put("userId", saved.userId)
                        .put("account", saved.account)
                        .put("password", saved.password));
            }
        } catch (JSONException e) {
            BRLogger.w(e, "Saving accounts failed");
            return;
        }
        // Reached only when every entry was built, so a failure leaves the old text.
        BRShared.put(KEY_ACCOUNTS, array.toString());
    }

    /**
     * 已保存的账号
     */
    public static class SavedAccount {

        /**
         * 用户id
         */
        public final String userId;
        /**
         * 账号名
         */
        public final String account;
        /**
         * 密码 (BRNative 编码)
         */
        public String password;

        SavedAccount(String userId, String account, String password) {
            this.userId = BRUtils.fmtNull(userId);
            this.account = account;
            this.password = password;
        }
    }
}
