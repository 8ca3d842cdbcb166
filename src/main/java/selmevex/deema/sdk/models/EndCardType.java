package selmevex.deema.sdk.models;

/**
 * How the end card shown after the video is given: an iframe URL, an image URL or HTML.
 */
public enum EndCardType {
    IFRAME, IMAGE, HTML
}
