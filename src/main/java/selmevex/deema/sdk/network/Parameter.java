/*
 * Every field is filled in one try block on the caller's thread. An exception anywhere in that
 * block reports onError and returns, so GetPhoneInfo never starts. When the block succeeds,
 * GetPhoneInfo's onFinish adds ifa and ip to the same SendParameter and only then delivers it.
 */
package selmevex.deema.sdk.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import selmevex.deema.sdk.models.SendParameter;
import selmevex.deema.sdk.utils.listeners.onParameterResponse;
import selmevex.deema.sdk.utils.tools.GetDeviceInfoListener;
import selmevex.deema.sdk.utils.tools.GetPhoneInfo;
import selmevex.deema.sdk.utils.tools.Tools;

import java.net.NetworkInterface;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gathers what one ad request sends (the ad type, the placement, the device, its screen and OS,
 * the app, the carrier, the time zone and, only with the location permission, the location),
 * then the advertising id and the public IP through GetPhoneInfo, and hands it all to
 * processFinish. Any failure goes to onError.
 */
public class Parameter {

    public void getParameter(Activity activity, Context context, String placementId, String cType,
                             final onParameterResponse response) {
        // Final so the anonymous listener below can fill ifa and ip into this same object later.
        final SendParameter p = new SendParameter();
        try {
            p.setC(cType);
            p.setPlacementId(placementId);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Raw pixels joined by x: 1080 by 2340 gives "1080x2340". w and h carry the same sizes
            // in dp.
            p.setRes(metrics.widthPixels + "x" + metrics.heightPixels);
            p.setW(String.valueOf(Tools.convertPixelsToDp(metrics.widthPixels, context)));
            p.setH(String.valueOf(Tools.convertPixelsToDp(metrics.heightPixels, context)));
            p.setUa(WebSettings.getDefaultUserAgent(context));
            p.setOs("Android");
            p.setOsv(Build.VERSION.RELEASE);
            p.setMake(Build.MANUFACTURER);
            p.setModel(Build.MODEL);
            p.setHwv(Build.HARDWARE);
            p.setJs("1");
            // The wlan0 hardware address is turned into hex and hashed with SHA-1; without that
            // interface or address, macSha1 stays empty.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null) p.setMacSha1(Tools.sha1Hash(Tools.bytesToHex(mac)));

            // getPackageInfo throws NameNotFoundException for an unknown package, which the catch
            // below turns into onError.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            p.setApp(context.getPackageName());
            p.setBundle(context.getPackageName());
            p.setName(String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
            p.setVer(info.versionName);
            p.setPaid("0");

            // m: the network's MCC and MNC
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a TelephonyManager, m, carrier and country are all left empty here.
            if (phone != null) {
                p.setM(phone.getNetworkOperator());
                p.setCarrier(phone.getNetworkOperatorName());
                p.setCountry(phone.getNetworkCountryIso().toUpperCase(Locale.US));
            }
            // Falls back to the default locale's country whenever the telephony lookup left
            // country empty.
            if (p.getCountry().isEmpty()) p.setCountry(Locale.getDefault().getCountry());
            // The offset is taken at the current instant, so daylight saving counts. Milliseconds
            // divided by 60000 give minutes: 12600000 ms becomes 210.
            p.setUtCoffSet(String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000));

            // geo_type 1: from the device's location; 2: the server places the request by its IP
            Location location = activity != null && Tools.checkPermission(activity) ? lastLocation(context) : null;
            // A location is read only when an activity is given and Tools.checkPermission passes;
            // otherwise lat, lon, city and region stay empty.
            p.setGeo_type(location != null ? "1" : "2");
            if (location != null) {
                p.setLat(String.valueOf(location.getLatitude()));
                p.setLon(String.valueOf(location.getLongitude()));
                // isPresent guards devices without a geocoding backend. getFromLocation is a
                // blocking lookup that can throw IOException, which ends the whole call in
                // onError.
                if (Geocoder.isPresent()) {
                    List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // Only the first match is used; a null locality or admin area leaves city or
                    // region empty.
                    if (found != null && !found.isEmpty()) {
                        Address address = found.get(0);
                        if (address.getLocality() != null) p.setCity(address.getLocality());
                        if (address.getAdminArea() != null) p.setRegion(address.getAdminArea());
                    }
                }
            }
        } catch (Exception e) {
            // Reports the exception's toString and returns, so no partly filled parameters are
            // ever delivered.
            response.onError(e.toString());
            return;
        }

        // The advertising id and IP come last; processFinish runs only from onFinish, after both
        // are set.
        new GetPhoneInfo(context, new GetDeviceInfoListener() {
            @Override
            public void onFinish(String googleAdId, String ipAddress) {
                p.setIfa(googleAdId);
                p.setIp(ipAddress);
                response.processFinish(p);
            }

            @Override
            public void onError(String error) {
                response.onError(error);
            }
        });
    }

    /**
     * The newest last known location of the enabled providers; the caller holds the permission.
     */
    @SuppressWarnings("MissingPermission")
    private Location lastLocation(Context context) {
        // Only enabled providers are asked. The fix with the largest getTime wins, and null comes
        // back when no provider has a last known location.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }
}
