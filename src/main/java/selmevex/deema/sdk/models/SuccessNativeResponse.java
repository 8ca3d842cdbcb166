package selmevex.deema.sdk.models;

/**
 * The ad server's native reply: adm holds the native ad as a JSON string.
 */
public class SuccessNativeResponse {

    private int placementId;
    private String adm;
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

    public void setPricing_cpm(double pricing_cpm) {
        this.pricing_cpm = pricing_cpm;
    }
}
