package selmevex.deema.sdk.vast.processor;

import org.w3c.dom.Element;

import java.util.List;

/**
 * Picks the media file to play from the VAST ad's MediaFile elements (their type, size and
 * delivery attributes, the URL as text); null when none can be played.
 */
public interface VastMediaPicker {
    Element pickVideo(List<Element> mediaFiles);
}
