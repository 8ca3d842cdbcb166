package selmevex.deema.sdk.models;

import java.io.Serializable;

/**
 * The ad server's video reply: adm holds the VAST document; skip and skipmin say whether and after
 * how many seconds the video may be skipped. Saved to a file, so it is Serializable.
 */
public class SuccessVideoResponse implements Serializable {

    private int placementId;
    private String adm;
    private String deal;
    private double pricing_cpm;
    private boolean skip;
    private int skipmin;

    public void setPlacementId(int placementId) {
        this.placementId = placementId;
    }

    public String getAdm() {
        return adm;
    }

    public void setAdm(String adm) {
        this.adm = adm;
    }

    public void setDeal(String deal) {
        this.deal = deal;
    }

    public void setPricing_cpm(double pricing_cpm) {
        this.pricing_cpm = pricing_cpm;
    }

    public boolean getSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public int getSkipmin() {
        return skipmin;
    }

    public void setSkipmin(int skipmin) {
        this.skipmin = skipmin;
    }
}
