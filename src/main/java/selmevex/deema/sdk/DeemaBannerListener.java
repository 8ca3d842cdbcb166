package selmevex.deema.sdk;

/**
 * Callback handed to the banner ad's builder. Results go to Unity through "DeemaMessage" instead,
 * so it declares nothing.
 */
public interface DeemaBannerListener {
}
