/*
 * Fetches one ad for a placement. Parameter gathers the request values, which are turned into a
 * query string on BASE_URL and sent as a GET through HttpTools. The JSON reply is then converted
 * into a banner, video or native response model. A caller picks the kind of ad by calling one of
 * the three getResponse methods, which stores the listener and starts the chain. The reply is
 * parsed according to the cType given to the constructor, not according to which listener was
 * stored. The listener fields are state shared between the public entry points and the
 * asynchronous callbacks, so the listener that matches cType must be the one registered.
 */
package selmevex.deema.sdk.network;

import android.app.Activity;
import android.content.Context;

import selmevex.deema.sdk.models.SendParameter;
import selmevex.deema.sdk.models.SuccessBannerResponse;
import selmevex.deema.sdk.models.SuccessNativeResponse;
import selmevex.deema.sdk.models.SuccessVideoResponse;
import selmevex.deema.sdk.utils.listeners.onDeemaResponse;
import selmevex.deema.sdk.utils.listeners.onParameterResponse;
import selmevex.deema.sdk.utils.listeners.onRequestBanner;
import selmevex.deema.sdk.utils.listeners.onRequestNative;
import selmevex.deema.sdk.utils.listeners.onRequestVideo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestAPI {

    /**
     * The server address comes from the system property deema.server when it is set, otherwise
     * from the built-in default; addParameterUrl appends the whole query string to it.
     */
    private String BASE_URL = System.getProperty("deema.server", "https://admin.ads-provider.example/");
    private Activity activity;
    private Context context;
    private String placementId;
    /**
     * One-letter ad kind; jsonToModel compares it against "b", "v" and "n" to choose the parser.
     */
    private String cType;
    private onRequestBanner requestBanner;
    private onRequestVideo requestVideo;
    private onRequestNative requestNative;

    public RequestAPI(Activity activity,
                      Context context,
                      String placementId,
                      String cType) {
        this.activity = activity;
        this.context = context;
        this.placementId = placementId;
        this.cType = cType;
    }


    /**
     * Each entry point only records its listener and starts getParameter. Several listeners may be
     * set on one instance, but errors go only to the first non-null one in the order banner,
     * video, native.
     */
    public void getResponseBanner(onRequestBanner request) {
        this.requestBanner = request;
        getParameter();
    }

    public void getResponseVideo(onRequestVideo request) {
        this.requestVideo = request;
        getParameter();
    }

    public void getResponseNative(onRequestNative request) {
        this.requestNative = request;
        getParameter();
    }

    /**
     * Runs two asynchronous steps: Parameter collects the device and placement values, then its
     * callback builds the URL and issues the HTTP call. A failure in either step goes to a single
     * listener, chosen in the order banner, video, native, and is dropped when the error text is
     * null.
     */
    private void getParameter() {
        Parameter parameter = new Parameter();
        parameter.getParameter(activity, context, placementId, cType, new onParameterResponse() {
            @Override
            public void processFinish(SendParameter output) {
                HttpTools.httpGetURLDeemaByOkhttp(addParameterUrl(output), new onDeemaResponse() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        // Routing follows the constructor's cType, not which listener was stored.
                        jsonToModel(jsonResponse, cType);
                    }

                    @Override
                    public void onError(String error) {
                        if (error != null)
                            if (requestBanner != null) {
                                requestBanner.onError(error);
                            } else if (requestVideo != null) {
                                requestVideo.onError(error);
                            } else if (requestNative != null) {
                                requestNative.onError(error);
                            }
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (error != null) {
                    if (requestBanner != null) {
                        requestBanner.onError(error);
                    } else if (requestVideo != null) {
                        requestVideo.onError(error);
                    } else if (requestNative != null) {
                        requestNative.onError(error);
                    }
                }
            }
        });
    }


    /**
     * There is no default branch, so for a cType other than "b", "v" or "n" a successful reply
     * reaches no listener.
     */
    private void jsonToModel(JSONObject jsonResponse, String cType) {
        switch (cType) {
            case "b":
                jsonToModelTypeB(jsonResponse);
                break;
            case "v":
                jsonToModelTypeV(jsonResponse);
                break;
            case "n":
                jsonToModelTypeN(jsonResponse);
                break;
        }
    }

    private void jsonToModelTypeB(JSONObject jsonResponse) {
        SuccessBannerResponse successBannerResponse = new SuccessBannerResponse();
        // A reply that carries an "error" key counts as a failure. getString throws when the key
        // is absent, which leaves error null and marks the reply as an ad. Any present value,
        // whatever its text, is passed to onError.
        String error = null;
        try {
            error = jsonResponse.getString("error");
        } catch (JSONException ignored) {
        }
        if (error == null) {
            try {
                // Every field is required. The first missing or mistyped key throws, so onSuccess
                // is not reached with a half-filled model, and the exception message goes to
                // onError instead.
                successBannerResponse.setPlacementId(jsonResponse.getInt("placementId"));
                successBannerResponse.setAdm(jsonResponse.getString("adm"));
                successBannerResponse.setWidth(jsonResponse.getInt("width"));
                successBannerResponse.setHeight(jsonResponse.getInt("height"));
                successBannerResponse.setDeal(jsonResponse.getString("deal"));
                successBannerResponse.setPricing_cpm(jsonResponse.getDouble("pricing-cpm"));
                requestBanner.onSuccess(successBannerResponse);
            } catch (JSONException e) {
                e.printStackTrace();
                requestBanner.onError(e.getMessage());
            }
        } else requestBanner.onError(error);
    }

    private void jsonToModelTypeV(JSONObject jsonResponse) {
        SuccessVideoResponse successVideoResponse = new SuccessVideoResponse();
        String error = null;
        // Uses the same error-key check as the banner parser: the absence of "error" means an ad
        // was returned.
        try {
            error = jsonResponse.getString("error");
        } catch (JSONException ignored) {
        }
        if (error == null) {
            try {
                successVideoResponse.setPlacementId(jsonResponse.getInt("placementId"));
                successVideoResponse.setAdm(jsonResponse.getString("adm"));
                successVideoResponse.setDeal(jsonResponse.getString("deal"));
                successVideoResponse.setPricing_cpm(jsonResponse.getDouble("pricing-cpm"));
                // skip is read as an int. A value of 1 turns skipping on and then also requires
                // skipmin, 0 turns it off, and any other value sets neither field before
                // onSuccess.
                int isSkip = jsonResponse.getInt("skip");
                if (isSkip == 1) {
                    successVideoResponse.setSkip(true);
                    successVideoResponse.setSkipmin(jsonResponse.getInt("skipmin"));
                } else if (isSkip == 0) {
                    successVideoResponse.setSkip(false);
                }
                requestVideo.onSuccess(successVideoResponse);
            } catch (JSONException e) {
                requestVideo.onError(e.getMessage());
            }
        } else {
            requestVideo.onError(error);
        }
    }

    private void jsonToModelTypeN(JSONObject jsonResponse) {
        SuccessNativeResponse successNativeResponse = new SuccessNativeResponse();
        String error = null;
        try {
            error = jsonResponse.getString("error");
        } catch (JSONException ignored) {
        }
        if (error == null) {
            try {
                // Native replies need only placementId, adm and pricing-cpm; no size, deal or skip
                // data is read.
                successNativeResponse.setPlacementId(jsonResponse.getInt("placementId"));
                successNativeResponse.setAdm(jsonResponse.getString("adm"));
                successNativeResponse.setPricing_cpm(jsonResponse.getDouble("pricing-cpm"));
                requestNative.onSuccess(successNativeResponse);
            } catch (JSONException e) {
                requestNative.onError(e.getMessage());
            }
        } else requestNative.onError(error);
    }

    private String addParameterUrl(SendParameter sendParameter) {
        String tempUrl = BASE_URL;
        String andChar = "&";
        if (!tempUrl.endsWith("?")) {
            tempUrl += "?";
        }
        tempUrl += "c=" + encode(sendParameter.getC()) + andChar;
        tempUrl += "res=" + encode(sendParameter.getRes()) + andChar;
        tempUrl += "m=" + encode(sendParameter.getM()) + andChar;
        tempUrl += "placementId=" + encode(sendParameter.getPlacementId()) + andChar;
        tempUrl += "ip=" + encode(sendParameter.getIp()) + andChar;
        tempUrl += "ua=" + encode(sendParameter.getUa()) + andChar;
        tempUrl += "app=" + encode(sendParameter.getApp()) + andChar;
        tempUrl += "name=" + encode(sendParameter.getName()) + andChar;
        tempUrl += "bundle=" + encode(sendParameter.getBundle()) + andChar;
        tempUrl += "os=" + encode(sendParameter.getOs()) + andChar;
        tempUrl += "make=" + encode(sendParameter.getMake()) + andChar;
        tempUrl += "models=" + encode(sendParameter.getModel()) + andChar;
        tempUrl += "w=" + encode(sendParameter.getW()) + andChar;
        tempUrl += "h=" + encode(sendParameter.getH()) + andChar;
        tempUrl += "ifa=" + encode(sendParameter.getIfa()) + andChar;
        tempUrl += "hwv=" + encode(sendParameter.getHwv()) + andChar;
        tempUrl += "osv=" + encode(sendParameter.getOsv()) + andChar;
        tempUrl += "macsha1=" + encode(sendParameter.getMacSha1()) + andChar;
        tempUrl += "js=" + encode(sendParameter.getJs()) + andChar;
        tempUrl += "carrier=" + encode(sendParameter.getCarrier()) + andChar;
        tempUrl += "paid=" + encode(sendParameter.getPaid()) + andChar;
        tempUrl += "ver=" + encode(sendParameter.getVer()) + andChar;
        tempUrl += "country=" + encode(sendParameter.getCountry()) + andChar;
        tempUrl += "geo_type=" + encode(sendParameter.getGeo_type()) + andChar;
        tempUrl += "city=" + encode(sendParameter.getCity()) + andChar;
        tempUrl += "lat=" + encode(sendParameter.getLat()) + andChar;
        tempUrl += "lon=" + encode(sendParameter.getLon()) + andChar;
        tempUrl += "utcoffset=" + encode(sendParameter.getUtCoffSet()) + andChar;
        tempUrl += "region=" + encode(sendParameter.getRegion()) + andChar;
        tempUrl += "bidfloor=" + encode(sendParameter.getBidfloor()) + andChar;
        tempUrl += "gdpr_consent=" + encode(sendParameter.getGdprConsent());
        return tempUrl;
    }

    /**
     * The value as a query string carries it: UTF-8, with '&', '=', '+', spaces and the like escaped.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run. It is rethrown unchecked so that callers need no try block.
            throw new AssertionError(e);
        }
    }
}
