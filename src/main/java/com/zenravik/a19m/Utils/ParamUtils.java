package com.zenravik.a19m.Utils;

import androidx.annotation.NonNull;

public final class ParamUtils {
    private ParamUtils() {
    }

    /**
     * 安全地处理数字参数
     */
    @NonNull
    public static String safeNumberParam(Object value) {
        if (value == null) {
            return "0";
        }
        try {
            // A number passes as its text. Text that is not a number, e.g. "abc", throws here and
            // gives "0".
            new java.math.BigDecimal(String.valueOf(value));
            return String.valueOf(value);
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * 安全地处理字符串参数
     */
    @NonNull
    public static String safeStringParam(String value) {
        return value == null ? "" : value;
    }

}
