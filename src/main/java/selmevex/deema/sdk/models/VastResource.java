package selmevex.deema.sdk.models;

import java.io.Serializable;

/**
 * A VAST resource (the end card): its creative type says how it is given, e.g. "image/png" for a
 * static image, "iframe" or "html" (see Tools.getEndCardType); the resource is the URL or the
 * HTML.
 */
public class VastResource implements Serializable {

    private final String creativeType;
    private final String resource;

    public VastResource(String creativeType, String resource) {
        this.creativeType = creativeType;
        this.resource = resource;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public String getResource() {
        return resource;
    }
}
