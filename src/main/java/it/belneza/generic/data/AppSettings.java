/*
 * Holds the app's user settings and also reads and writes the device-wide values kept in the
 * default SharedPreferences: last map position, first-run and upgrade markers, the interstitial
 * flag and a generated device id. The static helpers each open the default preferences on their
 * own and commit at once, so they can be called in any order. Instance fields keep their field
 * defaults until loadSettings fills them from the same preferences. getDeviceInfo builds the
 * query-string fragment that the feed requests append to every URL.
 */
package it.belneza.generic.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;

import it.belneza.generic.activities.MainMapActivity;
import it.belneza.gpl.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class AppSettings {
    private String companyFilter = "";
    /**
     * Holds pixels once loadSettings has run; the 48 here is only the value before that call.
     */
    public int markerSize = 48;
    public boolean keepScreenOn = true;
    public int maxSearchDistance = 10;
    private boolean usePosition = false;

    /**
     * Returns 0 when the package lookup fails, which checkFirstRun then reads the same as "never
     * run".
     */
    public static int getVersionCode(Context context) {
        int v = 0;
        try {
            ComponentName comp = new ComponentName(context, MainMapActivity.class);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            v = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return v;
    }

    /**
     * A null position is ignored so the last saved one stays; coordinates are narrowed to float,
     * the same keys saveLatLng and getLastLocation use.
     */
    public static void saveLocation(Context context, Location pos) {
        if (pos == null)
            return;

        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat("lastLat", (float) pos.getLatitude());
        editor.putFloat("lastLong", (float) pos.getLongitude());
        editor.commit();
    }

    public static void saveLatLng(Context context, LatLng pos) {
        if (pos == null)
            return;

        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat("lastLat", (float) pos.latitude);
        editor.putFloat("lastLong", (float) pos.longitude);
        editor.commit();
    }

    public static String getVersionName(Context context) {
        String v = "";
        try {
            ComponentName comp = new ComponentName(context, MainMapActivity.class);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            v = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return v;
    }

    public static void setMustShowInterstitial(Context context, boolean value) {
        Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putBoolean("mustShowInterstitial", value);
        e.commit();
    }

    public static String getDeviceInfo(Context context) {
        String udid;
        try {
            udid = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
            // For this one ANDROID_ID value, a random id stored in preferences is used instead.
            if ("9774d56d682e549c".equals(udid)) {
                udid = getOrCreateUuid(context);
            }
            // A null id from the provider becomes a fixed placeholder rather than the literal text
            // "null" in the query string.
            if (udid == null)
                udid = "emulatore";
        } catch (Exception e) {
            udid = "Unknown";
        }

        String deviceInfo;
        try {
            // Only Build.MODEL is URL-encoded; app_id, the id and the version name go in as they
            // are, and callers add the joining '&' themselves.
            deviceInfo = "os=android&appname=" + context.getString(R.string.app_id) + "&sdk=" + Build.VERSION.SDK_INT
                    + "&platform=" + URLEncoder.encode(Build.MODEL, "UTF-8")
                    + "&udid=" + udid
                    + "&appversion=" + getVersionName(context);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            deviceInfo = "Error";
        }
        return deviceInfo;
    }

    public static Location getLastLocation(Context context) {
        Location res = new Location("custom");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing saved yet, these fixed default coordinates are returned, so the result is
        // never null.
        res.setLatitude(settings.getFloat("lastLat", 45.464264f));
        res.setLongitude(settings.getFloat("lastLong", 9.190356f));
        return res;
    }

    /**
     * True only while lastVersionRun is unset or 0; it then stores the current version code, so a
     * checkVersionUpgrade call after it in the same launch returns false.
     */
    public static boolean checkFirstRun(Context context) {
        boolean firstRun = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.getInt("lastVersionRun", 0) == 0) {
            //first run
            firstRun = true;
            int appVersion = getVersionCode(context);
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("lastVersionRun", appVersion);
            editor.commit();
        }
        return firstRun;
    }

    public static boolean checkVersionUpgrade(Context context) {
        boolean versionChanged = false;
        int appVersion = getVersionCode(context);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Fires on any stored value lower than the current code, including 0 on a fresh install
        // when checkFirstRun has not run first.
        if (settings.getInt("lastVersionRun", 0) < appVersion) {
            versionChanged = true;
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("lastVersionRun", appVersion);
            editor.commit();
        }
        return versionChanged;
    }

    public static boolean isMustShowInterstitial(Context context) {
        // Defaults to true, so the interstitial is wanted until setMustShowInterstitial stores
        // false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mustShowInterstitial", true);
    }

    private static String getOrCreateUuid(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString("uuid", "");
        if (uuid.length() == 0) {
            // Keeps the last 17 characters of the 36-character UUID string; the value is created
            // once and reused afterwards.
            uuid = UUID.randomUUID().toString().substring(19);
            final Editor e = prefs.edit();
            e.putString("uuid", uuid);
            e.commit();
        }
        return uuid;
    }

    public int dpToPx(Context context, int dp) {
        // Truncates toward zero, e.g. 48 dp at density 1.5 gives 72 px and 36 dp at 0.75 gives 27
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public String getCompanyFilter() {
        return companyFilter;
    }

    public void setUsePosition(Context context, boolean usePosition) {
        this.usePosition = usePosition;
        Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putBoolean("usePosition", this.usePosition);
        e.commit();
    }

    public FuelType getFuelType() {
        // Always Metano, whatever is stored in preferences.
        return FuelType.Metano;
    }

    public boolean isUsePosition() {
        return usePosition;
    }

    public void loadSettings(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Position use defaults to true here, while the field default is false until this runs.
        usePosition = sp.getBoolean("usePosition", true);
        companyFilter = sp.getString("filtroCompagnie", "");
        maxSearchDistance = sp.getInt("maxSearchDistance", 0);

        // A stored 0 means "not set", so the resource default is used and is not written back.
        if (maxSearchDistance == 0) {
            maxSearchDistance = context.getResources().getInteger(R.integer.settings_default_distance);
        }

        keepScreenOn = sp.getBoolean("keepScreenOn", true);

        // The size is stored as a string, so it is parsed; "0" marks it as unset.
        markerSize = Integer.parseInt(sp.getString("markerSize", "0"));

        if (markerSize == 0) {
            // Low density gets 36 dp, extra-high 72 dp, every other density 48 dp.
            switch (context.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    markerSize = 36;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    markerSize = 72;
                    break;
                default:
                    markerSize = 48;
                    break;
            }
            // Saves the chosen dp value so later loads skip the density switch.
            final Editor e = sp.edit();
            e.putString("markerSize", Integer.toString(markerSize));
            e.commit();
        }
        // Only the field is converted to pixels; the stored preference stays in dp, so each load
        // converts once.
        markerSize = dpToPx(context, markerSize);
    }
}
