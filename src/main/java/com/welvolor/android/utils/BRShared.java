/*
 * Stores SDK state in one private SharedPreferences file, through a singleton created when the
 * class loads. The static get overloads and put read and write any key. The instance methods wrap
 * them for the fixed keys in PrefKeys: token, device id, protocol acceptance, ids of notices
 * already shown, a phone-binding timestamp, and a time 60 seconds ahead for phone codes.
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BRShared {

    /**
     * Created eagerly when the class loads, so SdkCore.getApplication() must already return the
     * application when BRShared is first touched.
     */
    private static BRShared instance = new BRShared();

    private final SharedPreferences preferences;

    /**
     * The file name is BRUtils.getLongMd5 of SdkData.getUserPhoneUrl(""), worked out once; later
     * changes to that value do not switch files.
     */
    private BRShared() {
        preferences = SdkCore.getApplication().getSharedPreferences(
                BRUtils.getLongMd5(SdkData.getUserPhoneUrl(""))
                , Context.MODE_PRIVATE);
    }

    /**
     * The typed getters return defaultValue when the key is absent; a key stored under another
     * type makes SharedPreferences throw ClassCastException.
     */
    public static float get(String key, float defaultValue) {
        return BRShared.getInstance().preferences.getFloat(key, defaultValue);
    }

    public static int get(String key, int defaultValue) {
        return BRShared.getInstance().preferences.getInt(key, defaultValue);
    }

    public static long get(String key, long defaultValue) {
        return BRShared.getInstance().preferences.getLong(key, defaultValue);
    }

    public static String get(String key, String defaultValue) {
        return BRShared.getInstance().preferences.getString(key, defaultValue);
    }

    public static Set<String> get(String key, Set<String> defaultValue) {
        return BRShared.getInstance().preferences.getStringSet(key, defaultValue);
    }

    public static boolean get(String key, boolean defaultValue) {
        return BRShared.getInstance().preferences.getBoolean(key, defaultValue);
    }

    public static BRShared getInstance() {
        return instance;
    }

    /**
     * Chooses the setter by runtime type. Values of any other type, such as Double or null, are
     * dropped without a write. Each call opens its own editor, and apply() writes asynchronously.
     */
    @SuppressWarnings("unchecked")
    public static void put(String key, Object value) {
        if (value instanceof String) {
            BRShared.getInstance().preferences.edit().putString(key, (String) value).apply();
            return;
        }
        if (value instanceof Boolean) {
            BRShared.getInstance().preferences.edit().putBoolean(key, (Boolean) value).apply();
            return;
        }
        if (value instanceof Float) {
            BRShared.getInstance().preferences.edit().putFloat(key, (Float) value).apply();
            return;
        }
        if (value instanceof Long) {
            BRShared.getInstance().preferences.edit().putLong(key, (Long) value).apply();
            return;
        }
        if (value instanceof Integer) {
            BRShared.getInstance().preferences.edit().putInt(key, (Integer) value).apply();
            return;
        }
        // The cast is unchecked, so the elements are assumed to be Strings.
        if (value instanceof Set) {
            BRShared.getInstance().preferences.edit().putStringSet(key, (Set<String>) value).apply();
        }
    }

    public String getToken() {
        return preferences.getString(PrefKeys.TOKEN, "");
    }

    public void setToken(String token) {
        put(PrefKeys.TOKEN, token);
    }

    public void setProtocol(boolean hasRead) {
        put(PrefKeys.PROTOCOL, hasRead);
    }

    public void setDeviceId(String deviceId) {
        put(PrefKeys.DEVICE_ID, deviceId);
    }

    /**
     * Reads the previous timestamp (0 if never set, which formats as the epoch day in local time)
     * and overwrites it with now. It then returns whether the local calendar day differs, so the
     * first call returns true and a second call on the same day returns false.
     */
    public boolean bindPhoneDayChanged() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = sdf.format(preferences.getLong(PrefKeys.BIND_PHONE, 0));
        put(PrefKeys.BIND_PHONE, System.currentTimeMillis());
        return !TextUtils.equals(sdf.format(System.currentTimeMillis()), date);
    }

    /**
     * Stores whole seconds since the epoch plus 60, e.g. 1,000,000 ms gives 1,060.
     */
    public void setPhoneCodeUtc() {
        put(PrefKeys.PHONE_CODE_UTC, System.currentTimeMillis() / 1000 + 60);
    }

    /**
     * Adds to a copy, so the set returned by getStringSet is never changed in place; a duplicate
     * id leaves the stored set as it was.
     */
    public void addShownNotice(String noticeId) {
        Set<String> noticeSet = new HashSet<>(getShownNotices());
        noticeSet.add(noticeId);
        put(PrefKeys.SHOWN_NOTICES, noticeSet);
    }

    public long getPhoneCodeUtc() {
        return preferences.getLong(PrefKeys.PHONE_CODE_UTC, 0);
    }

    public String getDeviceId() {
        return preferences.getString(PrefKeys.DEVICE_ID, "");
    }

    public boolean getProtocol() { return preferences.getBoolean(PrefKeys.PROTOCOL, false); }

    /**
     * Returns a new empty set when nothing is stored.
     */
    public Set<String> getShownNotices() {
        return preferences.getStringSet(PrefKeys.SHOWN_NOTICES, new HashSet<>());
    }

    /**
     * Renaming a key here orphans any value already stored under the old name.
     */
    private interface PrefKeys {

        String
                TOKEN = "token",
                PROTOCOL = "protocol",
                DEVICE_ID = "device.id",
                BIND_PHONE = "bind.phone",
                PHONE_CODE_UTC = "phone.code.utc",
                SHOWN_NOTICES = "shown.notices";

    }

}
