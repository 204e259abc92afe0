/*
 * Covers onInit in three cases. Default parameters reach the stub and store an init result. An
 * empty app id and key show the params-empty confirm dialog and report no event. With English as
 * the language, init also loads the area codes.
 */
package com.welvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.AreaCode;
import com.welvolor.android.ui.ConfirmDialog;

import org.junit.Test;

import java.util.List;

public class InitTest extends SdkTestCase {

    @Test
    public void initAsksTheServerAndReportsSuccess() {
        BRSdkApi.getInstance().onInit();
        waitForEvent("init");
        assertEquals("init success", events.get(0));
        assertTrue(SdkData.getInitResult() != null);
    }

    @Test
    public void missingAppIdShowsTheErrorInsteadOfInit() {
        // Empty parameters are refused before any init event, as the empty events list below
        // confirms.
        BRSdkApi.getInstance().onInit("", "");
        waitUntil(() -> dialog() instanceof ConfirmDialog && dialog().isShowing());
        assertEquals(SdkCore.getApplication().getString(R.string.welvolor_params_empty),
                ((TextView) dialog().findViewById(R.id.brMessage)).getText().toString());
        assertTrue(events.isEmpty());
    }

    @Test
    public void initOutsideChinaLoadsTheAreaCodes() {
        SdkData.getInstance().setLanguage("en");
        BRSdkApi.getInstance().onInit();
        waitForEvent("init");
        assertEquals("init success", events.get(0));
        List<AreaCode> areas = SdkData.getAreaCodes();
        // Six entries arrive: 86 first, 1 at index 4, and a last entry with an empty code and the
        // localized area-other name.
        assertEquals(6, areas.size());
        assertEquals("86", areas.get(0).getCode());
        assertEquals("1", areas.get(4).getCode());
        assertEquals("", areas.get(5).getCode());
        assertEquals(SdkCore.getApplication().getString(R.string.welvolor_area_other), areas.get(5).getName());
    }
}
