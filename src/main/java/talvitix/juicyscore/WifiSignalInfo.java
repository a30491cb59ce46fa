/*
 * Reads the connected wifi network's name and signal strength for the scoring page.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;

public class WifiSignalInfo {

    private final WifiManager wifiManager;

    public WifiSignalInfo(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Signal level 0-4. */
    public int getSignalLevel(WifiInfo wifiInfo) {
        // Buckets the RSSI into five levels, so the result runs from 0 for the weakest to 4 for
        // the strongest.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
    }

    /** The connected network's SSID as a quoted JS string. */
    public String getSsid() {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // Strips the quotes Android puts around the name; length > 1 keeps a lone quote from being
        // cut.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return JSONObject.quote(ssid);
    }
}
