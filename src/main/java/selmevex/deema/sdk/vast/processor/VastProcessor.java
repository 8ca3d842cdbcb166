/*
 * Turns VAST XML into the VastModel this processor holds. When the root has a Wrapper and no
 * InLine, its VASTAdTagURI is downloaded and processed again with the wrapper count raised by one.
 * For an InLine ad, the click-through, the picker's MediaFile URL and the first companion end card
 * are written into the model. The model is filled in place, so a click-through set before a later
 * 5 stays in it.
 */
package selmevex.deema.sdk.vast.processor;

import selmevex.deema.sdk.models.VastModel;
import selmevex.deema.sdk.models.VastResource;
import selmevex.deema.sdk.network.HttpTools;
import selmevex.deema.sdk.utils.tools.VastLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses a VAST document into a VastModel, following Wrapper ad tags up to MAX_WRAPPERS. process
 * answers the code Video.vastError reads: 0 done, 2 the XML can't be read, 3 it can't be parsed,
 * 4 it is not a VAST document of the expected form, 5 no media file to play after the pick, 6 too
 * many wrappers. Runs on a worker thread: a wrapper is fetched.
 */
public class VastProcessor {

    /**
     * Counts the wrappers already followed: the sixth Wrapper met (process at depth 5) answers 6,
     * so at most five tag URIs are fetched.
     */
    public static final int MAX_WRAPPERS = 5;
    private static final String TAG = "DeemaSDKLog:VastProcessor";
    /**
     * Order is priority: the loop stops at the first kind present, so a StaticResource wins over
     * an IFrameResource, and an IFrameResource wins over an HTMLResource.
     */
    private static final String[] END_CARDS = {"StaticResource", "IFrameResource", "HTMLResource"};
    private final VastMediaPicker picker;
    private final VastModel model = new VastModel();

    public VastProcessor(VastMediaPicker picker) {
        this.picker = picker;
    }

    public VastModel getModel() {
        return model;
    }

    public int process(String xml) {
        return process(xml, 0);
    }

    private int process(String xml, int wrappers) {
        // An empty reply from a wrapper's URL also lands here and answers 2.
        if (xml == null || xml.trim().isEmpty()) return 2;
        Element vast;
        try {
            vast = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
        } catch (SAXException e) {
            VastLog.e(TAG, "XML parse error: " + e.getMessage());
            return 3;
        } catch (IOException | ParserConfigurationException e) {
            return 2;
        }
        // getElementsByTagName searches all descendants, so these find the first InLine or Wrapper
        // anywhere in the document; when both exist, InLine is used.
        Element inline = first(vast, "InLine");
        Element wrapper = first(vast, "Wrapper");
        if (!vast.getTagName().equals("VAST") || (inline == null && wrapper == null)) return 4;

        if (inline == null) {
            Element uri = first(wrapper, "VASTAdTagURI");
            if (uri == null) return 4;
            // Checked after the tag URI, so a wrapper without one answers 4 even at the limit.
            if (wrappers == MAX_WRAPPERS) return 6;
            VastLog.d(TAG, "Wrapper " + (wrappers + 1) + ": " + text(uri));
            String next;
            try {
                next = read(text(uri));
            } catch (IOException e) {
                VastLog.e(TAG, "Wrapper read error: " + e.getMessage());
                return 2;
            }
            // The nested code is returned as it is, so a 5 from the final InLine reaches the first
            // caller.
            return process(next, wrappers + 1);
        }
        if (first(inline, "Linear") == null) return 4;
        Element clickThrough = first(inline, "ClickThrough");
        if (clickThrough != null) model.setClickThrough(text(clickThrough));
        Element picked = picker.pickVideo(all(inline, "MediaFile"));
        if (picked == null) return 5;
        model.setPickedMediaFileURL(text(picked));

        Element companions = first(inline, "CompanionAds");
        for (String kind : END_CARDS) {
            Element resource = companions == null ? null : first(companions, kind);
            if (resource != null) {
                String type;
                // A StaticResource takes its creativeType attribute, which is empty when absent;
                // the other two kinds get fixed type names.
                if (kind.equals("StaticResource")) type = resource.getAttribute("creativeType");
                else if (kind.startsWith("IFrame")) type = "iframe";
                else type = "html";
                model.setEndCard(new VastResource(type, text(resource)));
                break;
            }
        }
        return 0;
    }

    private static String read(String url) throws IOException {
        InputStream in = HttpTools.getHttpConnectionByOkhttp(url);
        // A null stream becomes an IOException, which process turns into 2.
        if (in == null) throw new IOException("no answer from " + url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        // The bytes are decoded as UTF-8 whatever the reply declares.
        return out.toString("UTF-8");
    }

    private static List<Element> all(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) elements.add((Element) nodes.item(i));
        return elements;
    }

    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element element) {
        // Trimmed so that a URL written on its own line, or inside CDATA with whitespace around
        // it, comes without the surrounding spaces and newlines.
        return element.getTextContent().trim();
    }
}
