/*
 * Holds one region's display name and code string, matches it against search keywords and formats
 * it for lists; createOtherArea builds the entry with an empty code.
 */
package com.welvolor.android.data;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.utils.BRUtils;

/**
 * 地区编码
 */
public class AreaCode {

    private String code;
    private String name;

    public static AreaCode createOtherArea() {
        AreaCode area = new AreaCode();
        area.name = SdkCore.getApplication().getString(R.string.welvolor_area_other);
        area.code = "";
        return area;
    }

    public String getCode() {
        return code;
    }

    public boolean matches(String keyword) {
        return BRUtils.fmtNull(name).toLowerCase().contains(keyword) ||
                BRUtils.fmtNull(code).contains(keyword);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Example: name "Region" with code "44" gives "Region(+44)"; an empty code, as in the
        // other-area entry, gives only the name.
        return BRUtils.isNotEmpty(code) ? String.format("%s(+%s)", name, getCode()) : name;
    }
}
