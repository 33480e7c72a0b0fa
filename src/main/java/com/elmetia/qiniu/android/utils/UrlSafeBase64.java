package com.elmetia.qiniu.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class UrlSafeBase64 {

    /**
     * 将明文内容编码
     *
     * @param str 明文
     * @return base64字符串。null为编码失败
     */
    public static String encodeToString(String str) {
        try {
            return encodeToString(str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 编码
     *
     * @param data 数据
     * @return base64字符串
     */
    public static String encodeToString(byte[] data) {
        // URL_SAFE with NO_WRAP is set, so android.util.Base64 keeps '=' padding and emits no
        // line breaks in the output.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * 解码
     *
     * @param str base64编码字符串
     * @return 解码后的数据
     */
    public static byte[] decode(String str) {
        // android.util.Base64 throws IllegalArgumentException on malformed input.
        return Base64.decode(str, Base64.URL_SAFE);
    }
}
