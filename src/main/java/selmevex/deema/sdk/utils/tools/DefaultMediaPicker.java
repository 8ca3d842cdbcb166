/*
 * Chooses one VAST MediaFile element. Files whose type is not in PLAYABLE, whose delivery is
 * streaming or whose URL text is empty are skipped, and of the rest the one whose width times
 * height is nearest the screen's pixel area wins. The screen area is read once, in the
 * constructor, and null comes back when no file passes.
 */
package selmevex.deema.sdk.utils.tools;

import android.content.Context;
import android.util.DisplayMetrics;

import selmevex.deema.sdk.vast.processor.VastMediaPicker;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks, of the media files this device plays (a container type Android's media player plays,
 * delivered as a file to download rather than a stream), the one whose size is nearest the
 * screen's.
 */
public class DefaultMediaPicker implements VastMediaPicker {

    private static final List<String> PLAYABLE = Arrays.asList("video/mp4", "video/3gpp", "video/webm", "video/x-matroska");
    private final long screenArea;

    public DefaultMediaPicker(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenArea = (long) metrics.widthPixels * metrics.heightPixels;
    }

    @Override
    public Element pickVideo(List<Element> mediaFiles) {
        Element best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Element file : mediaFiles) {
            if (!PLAYABLE.contains(file.getAttribute("type").trim().toLowerCase(Locale.US))
                    || file.getAttribute("delivery").trim().equals("streaming")
                    || file.getTextContent().trim().isEmpty()) continue;
            // A missing or non-numeric size counts as 0, so that file's distance is the whole
            // screen area. On a 1080×1920 screen (2,073,600) a 1280×720 file is 1,152,000 away and
            // a 1920×1080 one is 0 away; on a tie the strict < keeps the earlier file.
            long distance = Math.abs(number(file, "width") * number(file, "height") - screenArea);
            if (distance < bestDistance) {
                best = file;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static long number(Element file, String attribute) {
        try {
            return Long.parseLong(file.getAttribute(attribute).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
