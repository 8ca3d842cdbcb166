/*
 * A plain bean of string fields, each set to "" so getters return empty text rather than null
 * until a setter runs. Parameter.getParameter creates one per ad request, fills it field by field,
 * and passes the same object on through processFinish once the advertising id and IP are added.
 */
package selmevex.deema.sdk.models;

/**
 * What one ad request sends, gathered by Parameter; RequestAPI reads each value into its URL.
 * A value the device does not give stays empty.
 */
public class SendParameter {

    /**
     * c holds the cType argument of getParameter, and placementId the placement passed with it.
     */
    private String c = "";
    /**
     * Screen size in raw pixels as width x height, e.g. "1080x2340".
     */
    private String res = "";
    /**
     * Filled from TelephonyManager.getNetworkOperator; stays empty when there is no telephony
     * service.
     */
    private String m = "";
    private String placementId = "";
    /**
     * ip and ifa are set last, from GetPhoneInfo's onFinish, just before processFinish.
     */
    private String ip = "";
    /**
     * The WebView default user agent of the device.
     */
    private String ua = "";
    /**
     * app and bundle both receive the package name; name receives the app's label.
     */
    private String app = "";
    private String name = "";
    private String bundle = "";
    /**
     * Always "Android" as set by Parameter; osv is Build.VERSION.RELEASE.
     */
    private String os = "";
    private String make = "";
    private String model = "";
    /**
     * w and h are the pixel sizes converted to dp by Tools.convertPixelsToDp.
     */
    private String w = "";
    private String h = "";
    private String ifa = "";
    private String hwv = "";
    private String osv = "";
    /**
     * SHA-1 of the wlan0 hardware address in hex; empty when the device exposes no such interface
     * or address.
     */
    private String macSha1 = "";
    /**
     * Parameter always sets js to "1" and paid to "0".
     */
    private String js = "";
    private String carrier = "";
    private String paid = "";
    private String ver = "";
    /**
     * Upper-case network country ISO code, or the default locale's country when the network gave
     * none.
     */
    private String country = "";
    /**
     * "1" when lat and lon come from a device location, otherwise "2".
     */
    private String geo_type = "";
    /**
     * city and region come from the first Geocoder address and stay empty without a location or
     * when that address lacks them.
     */
    private String city = "";
    private String lat = "";
    private String lon = "";
    /**
     * Minutes from UTC at request time, e.g. an offset of 3 h 30 min gives "210".
     */
    private String utCoffSet = "";
    private String region = "";
    private String bidfloor = "";
    private String gdprConsent = "";

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getIfa() {
        return ifa;
    }

    public void setIfa(String ifa) {
        this.ifa = ifa;
    }

    public String getHwv() {
        return hwv;
    }

    public void setHwv(String hwv) {
        this.hwv = hwv;
    }

    public String getOsv() {
        return osv;
    }

    public void setOsv(String osv) {
        this.osv = osv;
    }

    public String getMacSha1() {
        return macSha1;
    }

    public void setMacSha1(String macSha1) {
        this.macSha1 = macSha1;
    }

    public String getJs() {
        return js;
    }

    public void setJs(String js) {
        this.js = js;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGeo_type() {
        return geo_type;
    }

    public void setGeo_type(String geo_type) {
        this.geo_type = geo_type;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getUtCoffSet() {
        return utCoffSet;
    }

    public void setUtCoffSet(String utCoffSet) {
        this.utCoffSet = utCoffSet;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBidfloor() {
        return bidfloor;
    }

    public String getGdprConsent() {
        return gdprConsent;
    }
}
