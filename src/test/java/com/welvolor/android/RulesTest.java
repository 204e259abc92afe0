/*
 * Pins the parsing and storage rules that the SDK's flows depend on, each test feeding literal
 * JSON or stored values and asserting the outcome. Login and init answers are parsed into the
 * SdkData singleton and read back to check their derived flags. BRJson is checked for bean and map
 * conversion, BRHttpListener for how server answers are judged, AreaCode for matching and display,
 * and BRShared and AccountStore for day-based prompts and the saved-account order.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.AreaCode;
import com.welvolor.android.data.BRInitResult;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.AccountStore;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRShared;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Rules the SDK's jobs rest on: JSON mapping, server answers, result flags, area codes and stored state. */
public class RulesTest extends SdkTestCase {

    /**
     * Both helpers parse into the singleton and then read back its getter, so each call replaces
     * the previous result.
     */
    private static BRLoginResult login(String json) throws Exception {
        SdkData.getInstance().parseLoginResult(new JSONObject(json));
        return SdkData.getLoginResult();
    }

    private static BRInitResult init(String json) throws Exception {
        SdkData.getInstance().parseInitResult(new JSONObject(json));
        return SdkData.getInitResult();
    }

    @Test
    public void loginResultIsMappedAndFlagged() throws Exception {
        // openId maps to the trumpet uid, unknown keys are ignored, and missing notices and game
        // data give an empty list and an object with a null name. isShowIdentify "1" makes
        // identification visible and required. isShowPhone "3" makes the phone bindable but not
        // visible.
        BRLoginResult r = login("{\"userData\":{\"userId\":\"7\",\"isShowIdentify\":\"1\",\"isShowPhone\":\"3\",\"closeTrumpet\":\"1\","
                + "\"trumpetData\":{\"openId\":\"o1\",\"remark\":\"r\"}},\"floatItemData\":[{\"name\":\"n\",\"url\":\"u\"}],"
                + "\"kfPicData\":{\"picUrl\":\"p\"},\"unknown\":1}");
        assertEquals("7", r.getUserData().getUserId());
        assertEquals("o1", r.getUserData().getTrumpetData().getUid());
        assertEquals("r", r.getUserData().getTrumpetData().getRemark());
        assertEquals("u", r.getFloatItems().get(0).getUrl());
        assertTrue(r.getNotices().isEmpty());
        assertNull(r.getGameData().getGameName());
        assertTrue(r.isIdentifyVisible() && r.isIdentifyRequired() && r.isPhoneBindable() && r.hasCoverData());
        assertFalse(r.isPhoneVisible() || r.isTrumpetVisible());

        // isShowIdentify "2" is visible but not required, and isShowPhone "1" is visible but not
        // bindable. An empty picUrl counts as no cover data. With the same closeTrumpet "1", the
        // trumpet is hidden in the first answer but shown here.
        r = login("{\"userData\":{\"isShowIdentify\":\"2\",\"isShowPhone\":\"1\",\"closeTrumpet\":\"1\"},\"kfPicData\":{\"picUrl\":\"\"}}");
        assertTrue(r.isIdentifyVisible() && r.isPhoneVisible() && r.isTrumpetVisible());
        assertFalse(r.isIdentifyRequired() || r.isPhoneBindable() || r.hasCoverData());

        // With an empty answer nothing is visible except the trumpet.
        r = login("{}");
        assertFalse(r.isIdentifyVisible() || r.isPhoneVisible() || r.hasCoverData());
        assertTrue(r.isTrumpetVisible());
    }

    @Test
    public void initResultFlags() throws Exception {
        // isUp "1" sets both isUpGame and isUpdateAvailable. Without authBox the default
        // "com.brgame.store.debug" is returned.
        BRInitResult r = init("{\"loginMode\":\"1\",\"upGame\":{\"isUp\":\"1\",\"dUrl\":\"d\"}}");
        assertTrue(r.isLoginModeOne() && r.isUpGame() && r.isUpdateAvailable());
        assertEquals("com.brgame.store.debug", r.getAuthBox());
        r = init("{\"loginMode\":\"2\",\"upGame\":{\"isUp\":\"2\",\"dUrl\":\"d\"},\"authBox\":\"b\"}");
        // isUp "2" offers an update without isUpGame. Below, isUp "3" and a missing dUrl both mean
        // no update, and an empty answer gives an empty download URL.
        assertTrue(r.isUpdateAvailable());
        assertFalse(r.isLoginModeOne() || r.isUpGame());
        assertEquals("b", r.getAuthBox());
        assertFalse(init("{\"upGame\":{\"isUp\":\"3\",\"dUrl\":\"d\"}}").isUpdateAvailable());
        assertFalse(init("{\"upGame\":{\"isUp\":\"1\"}}").isUpdateAvailable());
        r = init("{}");
        assertFalse(r.isUpGame() || r.isUpdateAvailable() || r.isLoginModeOne());
        assertEquals("", r.getDownloadUrl());
    }

    @Test
    public void jsonRoundTripAndMap() throws Exception {
        BRSdkPay pay = new BRSdkPay().setRoleName("hero").setGender(BRSdkRole.Gender.female)
                .setRoleEvent(BRSdkRole.Event.create).setProductPrice("6");
        JSONObject json = new JSONObject(BRJson.toJson(pay));
        // An unset field is written as JSON null.
        assertTrue(json.isNull("exchangeRate"));
        // toBean fills the bean it is given, and the null exchangeRate leaves its "keep" in place,
        // while the set fields, the enums included, come back equal.
        BRSdkPay copy = BRJson.toBean(json, new BRSdkPay().setExchangeRate("keep"));
        assertEquals("hero", copy.getRoleName());
        assertEquals(BRSdkRole.Gender.female, copy.getGender());
        assertEquals(BRSdkRole.Event.create, copy.getRoleEvent());
        assertEquals("6", copy.getProductPrice());
        assertEquals("keep", copy.getExchangeRate());

        // toBRMap adds to the map it is given: a null value stays as a key with null, a nested
        // object stays a JSONObject, and the earlier "z" entry survives.
        BRHashMap map = BRJson.toBRMap("{\"a\":1,\"b\":null,\"c\":{\"d\":2}}", new BRHashMap("z", 0));
        assertEquals(1, map.get("a"));
        assertTrue(map.containsKey("b") && map.get("b") == null);
        assertEquals(2, ((JSONObject) map.get("c")).getInt("d"));
        assertEquals(0, map.get("z"));
    }

    @Test
    public void serverAnswerIsCheckedForSuccess() {
        // An anonymous subclass reaches checkSuccess and turns either its data or its error into
        // one string, so each case is a single comparison.
        var listener = new BRHttpListener() {
            String check(String body) {
                try {
                    return checkSuccess(body).getData().toString();
                } catch (Throwable th) {
                    return th.getClass().getSimpleName() + " " + th.getMessage();
                }
            }
        };
        // Code 200 yields the data, another code raises BRResponseException with msg, a missing
        // code fails with the empty msg, and non-JSON fails with the analyze-failed text.
        assertEquals("{\"x\":1}", listener.check("{\"code\":200,\"msg\":\"ok\",\"data\":{\"x\":1}}"));
        assertEquals("BRResponseException 密码错误", listener.check("{\"code\":500,\"msg\":\"密码错误\"}"));
        assertEquals("BRResponseException ", listener.check("{\"msg\":\"\"}"));
        assertEquals("Throwable " + activity.getString(R.string.welvolor_analyze_failed), listener.check("<html>"));
    }

    @Test
    public void areaCodesMatchNameOrCode() throws Exception {
        SdkData.getInstance().parseAreaCodes(new JSONArray("[{\"code\":\"86\",\"name\":\"China\"},{\"code\":\"852\",\"name\":\"Hong Kong\"}]"));
        List<AreaCode> codes = SdkData.getAreaCodes();
        AreaCode china = codes.get(0), hk = codes.get(1);
        // Matching accepts part of the name, ignoring case ("chin", "kong"), or the code, but
        // never the other area's code or name.
        assertTrue(china.matches("chin") && china.matches("86") && hk.matches("852") && hk.matches("kong"));
        assertFalse(china.matches("852") || hk.matches("86") || china.matches("hong"));
        assertEquals("China(+86)", china.toString());
        // The catch-all area has an empty code and shows the area_other string.
        AreaCode other = AreaCode.createOtherArea();
        assertEquals("", other.getCode());
        assertEquals(activity.getString(R.string.welvolor_area_other), other.toString());
    }

    @Test
    public void bindPhonePromptOncePerDay() {
        BRShared shared = BRShared.getInstance();
        // The first call reports a new day and remembers it, so a second call the same day is
        // false. Backdating "bind.phone" by 24 hours makes it true once more.
        assertTrue(shared.bindPhoneDayChanged());
        assertFalse(shared.bindPhoneDayChanged());
        BRShared.put("bind.phone", System.currentTimeMillis() - 24 * 3600_000L);
        assertTrue(shared.bindPhoneDayChanged());
        assertFalse(shared.bindPhoneDayChanged());
    }

    @Test
    public void accountsNewestFirst() {
        // Saving userId "1" again replaces its entry and moves it to the front. savePassword
        // changes only the password of a known id, and the unknown id "9" adds nothing.
        AccountStore.saveAccount("1", "a", "p1");
        AccountStore.saveAccount("2", "b", "p2");
        AccountStore.saveAccount("1", "a2", "p3");
        AccountStore.savePassword("2", "x");
        AccountStore.savePassword("9", "y");
        List<AccountStore.SavedAccount> all = AccountStore.loadAll();
        assertEquals(2, all.size());
        assertEquals("1 a2 p3", all.get(0).userId + " " + all.get(0).account + " " + all.get(0).password);
        assertEquals("2 b x", all.get(1).userId + " " + all.get(1).account + " " + all.get(1).password);
        // After each removal loadLast gives the newest remaining entry, and null once none is
        // left.
        AccountStore.remove(all.get(0));
        assertEquals("2", AccountStore.loadLast().userId);
        AccountStore.remove(all.get(1));
        assertNull(AccountStore.loadLast());
    }
}
