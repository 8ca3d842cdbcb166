package com.dallero.sdk.ADView;

/**
 * The SDK's ad helpers: the listener that an ad screen's views are given for the ad's result.
 */
public class ADUtils {
    public interface ADResultListener {
    }
}
