/*
 * Static, stateless helpers used across the app: they name ExoPlayer playback states for logs,
 * turn ISO 8601 style durations such as "PT1H2M3S" into clock text, check for a live network, and
 * find the user's country, sharing no state.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.exoplayer2.Player;

import java.util.Locale;

public class AppUtils {

    /**
     * Maps a Player state constant to its name; any other value yields STATE_UNKNOWN.
     */
    public static String getStateName(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case Player.STATE_ENDED:
                return "STATE_ENDED";
            case Player.STATE_IDLE:
                return "STATE_IDLE";
            case Player.STATE_READY:
                return "STATE_READY";
            default:
                return "STATE_UNKNOWN";
        }
    }


    /**
     * Pads each hour, minute and second field that is present to two digits, inserts "00" for
     * missing minutes or seconds, then swaps the markers for colons. Example: "PT1H2M3S" becomes
     * "PT01H02M03S" and then "01:02:03"; "PT5M" becomes "PT05M00" and then "05:00". An empty input
     * returns an empty string.
     */
    public static String parseTrackTime(String from) {
        if (from.isEmpty()) return "";

        String before_to = from;
        if (before_to.contains("H")) {

            // The character two places before the marker is a digit only when the field already
            // has two digits; otherwise the single digit just before the marker gets a leading
            // zero.
            int ind = before_to.indexOf("H") - 2;

            Log.d("Utils", "char checked = " + before_to.charAt(ind));

            if (!Character.isDigit(before_to.charAt(ind))) {

                char checked = before_to.charAt(ind + 1);

                before_to = before_to.replace(checked + "H", "0" + checked + "H");

            }
        }

        if (before_to.contains("M")) {

            int ind = before_to.indexOf("M") - 2;

            Log.d("Utils", "char checked = " + before_to.charAt(ind));

            if (!Character.isDigit(before_to.charAt(ind))) {
                char checked = before_to.charAt(ind + 1);
                before_to = before_to.replace(checked + "M", "0" + checked + "M");
            }
        } else {
            // With no minutes part, "00M" goes after the hours, or after "PT" when there are none.
            before_to = before_to.contains("H") ? before_to.replace("H", "H00M") : before_to.replace("PT", "PT00M");
        }

        if (before_to.contains("S")) {
            int ind = before_to.indexOf("S") - 2;
            Log.d("Utils", "char checked = " + before_to.charAt(ind));
            if (!Character.isDigit(before_to.charAt(ind))) {
                char checked = before_to.charAt(ind + 1);
                before_to = before_to.replace(checked + "S", "0" + checked + "S");
            }
        } else {
            // With minutes but no seconds, "00" goes right after the minute marker so the result
            // still ends with a seconds field.
            if (before_to.contains("M"))
                before_to = before_to.replace("M", "M00");
        }

        String to = before_to
                .replace("PT", "")
                .replace("H", ":")
                .replace("M", ":")
                .replace("S", "");

        Log.d("Utils", "parseTrackTime" + " from = " + from + " to = " + to);

        return to;
    }


    /**
     * Returns true only when the active network is connected or connecting; a missing
     * ConnectivityManager or no active network yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = null;

        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Prefers the SIM country, then the network country unless the phone is CDMA, each lowercased
     * and taken only when two letters long; otherwise, or after any exception, falls back to the
     * device locale's country as the locale gives it.
     */
    public static String getUserCountry(Context context) {
        try {

            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { Log.e("Utils", "getUserCountry Exception", e.fillInStackTrace()); }

        return context.getResources().getConfiguration().locale.getCountry();
    }

}
