package selmevex.deema.sdk.models;

import java.io.Serializable;

/**
 * A VAST resource (the end card): its creative type says how it is given, e.g. "image/png" for a
 * static image, "iframe" or "html" (see Tools.getEndCardType).
 */
public class VastResource implements Serializable {

    private String creativeType;

    public String getCreativeType() {
        return creativeType;
    }
}
