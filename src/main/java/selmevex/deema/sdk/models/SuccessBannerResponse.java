/*
 * Holds one banner reply as its setters fill it. Of its six fields, only adm has a getter, so the
 * HTML is the one value read back.
 */
package selmevex.deema.sdk.models;

/**
 * The ad server's banner reply: the ad's HTML (adm) with its size and price.
 */
public class SuccessBannerResponse {

    private int placementId;
    private String adm;
    private int width;
    private int height;
    private String deal;
    /**
     * CPM price as a double, 0.0 until set.
     */
    private double pricing_cpm;

    public void setPlacementId(int placementId) {
        this.placementId = placementId;
    }

    public String getAdm() {
        return adm;
    }

    public void setAdm(String adm) {
        this.adm = adm;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDeal(String deal) {
        this.deal = deal;
    }

    public void setPricing_cpm(double pricing_cpm) {
        this.pricing_cpm = pricing_cpm;
    }
}
