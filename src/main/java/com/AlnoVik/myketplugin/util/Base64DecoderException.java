package com.AlnoVik.myketplugin.util;

/** Thrown by Base64.decode on text that is not base64. */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
