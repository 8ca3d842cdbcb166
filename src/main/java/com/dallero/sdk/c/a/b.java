package com.dallero.sdk.c.a;

/**
 * Listener of an ad screen: the states its views report.
 */
public interface b {
    enum a { VideoView }

    void a(a action);
}
