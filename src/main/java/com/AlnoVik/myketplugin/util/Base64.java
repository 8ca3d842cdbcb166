package com.AlnoVik.myketplugin.util;

/** Base64 decoding for keys and signatures; bad input is a Base64DecoderException. */
public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
