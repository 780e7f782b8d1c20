/*
 * Stateless static helpers grouped in one class. They cover string checks that treat "null" as
 * empty, Android UI and system queries (soft keyboard, network, location services, screen size,
 * dp/px), and conversions between point spaces. A point is scaled by 1000 and a caller-supplied
 * scale to move between point types, or is inverted through a six-value transform and spherical
 * mercator to get a LatLng using the MicelloData constants. The class also has environment-key
 * checks and small math and collection helpers. The only shared state is the Gson instance and the
 * zoom bounds.
 */
package com.dranotia.mstwayfindingkit.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zentario.jmapandroidsdk.astar.PathPerFloor;
import com.dranotia.android.Micello;
import com.dranotia.android.MistPoint;
import com.dranotia.mstwayfindingkit.model.MicelloData;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Utils {
    /**
     * One Gson instance shared by all callers. Gson is thread-safe, so it can be reused instead of
     * building a new one for each use.
     */
    public static final Gson GSON = new Gson();
    /**
     * Lower and upper bounds for the result of getZoomLevelForDistance.
     */
    private static final float minAutoZoom = 0.15f;
    private static final float maxAutoZoom = 1.5f;

    public static final String ENROLLMENT_ERROR                 = "Error occurred while enrolling device";
    public static final String EMPTY_SDK_TOKEN_ERROR            = "Empty SDK Token";
    public static final String PRODUCTION_URL_MICELLO_MAP       = "https://micello-map.dranotia.com";
    public static final String STAGING_URL_MICELLO_MAP          = "https://micello-map.mistsys.com";

    /**
     * null, "" and "null" in any letter case all count as empty, and the flag chooses whether they
     * come back as null or as "". Any other input is returned unchanged.
     */
    private static String emptyOrNullString(String stringToCheck, boolean returnNullString) {
        if (TextUtils.isEmpty(stringToCheck) || stringToCheck.equalsIgnoreCase("null")) {
            if (returnNullString) {
                stringToCheck = null;
            } else {
                stringToCheck = "";
            }
        }

        return stringToCheck;
    }

    /**
     * Return an empty String if the String passed in IS null or is determined
     * to represent empty. An empty String also signals that the data is bad data
     * that can take the form of an empty String OR a String representation for null
     */
    public static String emptyOrNullString(String stringToCheck) {
        // Passes false, so this overload never returns null.
        return emptyOrNullString(stringToCheck, false);
    }

    public static boolean isEmptyString(String stringToCheck) {
        // "NULL" counts as empty but " " does not, because TextUtils.isEmpty does not trim.
        return TextUtils.isEmpty(stringToCheck) || stringToCheck.equalsIgnoreCase("null");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager;

        // Returns false when the context is null, when the system gives no ConnectivityManager, or
        // when there is no active network.
        if (context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

                // A connection that is still being set up counts as available.
                return (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());
            }
        }

        return false;
    }

    // ***************************************************************
    // Get the text from a TextView field, trimmed by default
    // ***************************************************************
    public static String getText(TextView textView) {
        return getText(textView, true);
    }

    public static String getText(EditText editText) {
        return getText(editText, true);
    }

    /**
     * EditText extends TextView, so both public overloads end here with trimming on. A null view
     * throws.
     */
    private static String getText(TextView textView, boolean doTrim) {
        String enteredText = textView.getText().toString();

        if (doTrim) {
            enteredText = enteredText.trim();
        }

        return enteredText;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Does nothing when no view in the activity has focus. Otherwise it hides the keyboard
        // using the focused view's window token.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity, EditText editText) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The check is on the activity's focus, but the token comes from editText, which need
            // not be the focused view.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Dialog dialog) {
        if (dialog.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested before showSoftInput so that the view is the input target when the
        // keyboard is asked for.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * Get current window's width and height.
     */
    public static int[] getWindowHeightWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int[] height_width = new int[2];

        // Index 0 holds the width and index 1 the height, the reverse of the order in the method
        // name.
        height_width[0] = display.getWidth();
        height_width[1] = display.getHeight();

        return height_width;
    }

    public static boolean isValidEmail(CharSequence target) {
        boolean isValid = false;

        // null, empty and "null" are rejected before the pattern runs, so they return false
        // without a regex match.
        if (target != null && !isEmptyString(target.toString())) {
            isValid = Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }

        return isValid;
    }

    public static double distanceBetweenTwoPoints(double x1, double y1, double x2, double y2) {
        double xDifference = x1 - x2;
        double yDifference = y1 - y2;

        // Euclidean distance, for example (0,0) to (3,4) gives 5.
        return Math.sqrt(xDifference * xDifference + yDifference * yDifference);
    }

    /**
     * Converts dp to px
     */
    public static int dpToPx(final Context context, final int dp) {
        // Multiplies by the scale factor and rounds to the nearest pixel.
        int px = Math.round(dp * getPixelScaleFactor(context));

        return px;
    }

    /**
     * Converts px to dp
     */
    public static int pxToDp(final Context context, final int px) {
        // Divides by the same factor, so 20 px becomes 10 dp at factor 2. Rounding in each
        // direction means a round trip can drift by one unit.
        int dp = Math.round(px / getPixelScaleFactor(context));

        return dp;
    }

    private static float getPixelScaleFactor(final Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Uses the physical horizontal dpi over DENSITY_DEFAULT (160). On a screen with 320 xdpi
        // the factor is 2, so 10 dp gives 20 px.
        return (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static PointF convertMSTPointToJPoint(MistPoint mistPoint, double prevScaleFactor) {
        // Scales up by 1000 and down by prevScaleFactor, so x = 2.5 with scale 10 becomes 250. The
        // result is narrowed to float.
        float newX = (float) (mistPoint.getX() * 1000.0 / prevScaleFactor);
        float newY = (float) (mistPoint.getY() * 1000.0 / prevScaleFactor);
        return new PointF(newX, newY);
    }

    /**
     * This undoes the thousandfold factor and the scale of convertMSTPointToJPoint, so the two
     * methods are inverses.
     */
    public static MistPoint convertJPointToMistPoint(PointF pointF, double prevScaleFactor) {
        float newX = (float) (pointF.x * prevScaleFactor / 1000.0);
        float newY = (float) (pointF.y * prevScaleFactor / 1000.0);
        return new MistPoint(newX, newY);
    }

    //utility methods to check if location service is enabled
    public static boolean isLocationServiceEnabled(Context context) {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (context != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // Each provider is checked in its own try, so an exception from one is treated as
                // disabled without skipping the other.
                try {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ignored) {

                }

                try {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ignored) {

                }
            }
        }
        return (gps_enabled || network_enabled);
    }

    public static LatLng convertLatLng(MistPoint mistPoint, Micello micello, double prevScaleFactor) {
        // Any missing input skips the conversion and returns null.
        if (mistPoint != null && micello != null && micello.getTransformParams() != null && micello.getTransformParams().getMercToNat() != null) {
            try {
                // Copy the mercator-to-native transform values into a plain array
                double invertFactor = 1.0;
                // mercToNat is read as a sized collection of numbers and unboxed into this array
                // in order.
                double[] doubles = new double[micello.getTransformParams().getMercToNat().size()];
                int i = 0;

                for (double value : micello.getTransformParams().getMercToNat()) {
                    doubles[i++] = value;
                }

                // The point is scaled by the caller's factor and then divided by hiResScaleFactor,
                // giving native coordinates: x = 10 with scale 5 becomes 20.
                double x = mistPoint.getX() * prevScaleFactor / MicelloData.hiResScaleFactor;
                double y = mistPoint.getY() * prevScaleFactor / MicelloData.hiResScaleFactor;

                // The six values a to f describe the affine map from mercator (mx, my) to native
                // coordinates: x = a*mx + c*my + e and y = b*mx + d*my + f. invertFactor is 1.0,
                // so the values are used unchanged. Fewer than six values throw and end in the
                // catch.
                double a = doubles[0] * invertFactor;
                double b = doubles[1] * invertFactor;
                double c = doubles[2] * invertFactor;
                double d = doubles[3] * invertFactor;
                double e = doubles[4] * invertFactor;
                double f = doubles[5] * invertFactor;
                // When det is 0, the double division below yields Infinity or NaN rather than
                // throwing.
                double det = a * d - b * c;

                // Solving the two equations by Cramer's rule leaves the mercator y in xCoord and
                // the mercator x in yCoord. That is why xCoord feeds the latitude step and yCoord
                // the longitude step.
                double xCoord = (-b * (x - e) + a * (y - f)) / det;
                double yCoord = (d * (x - e) - c * (y - f)) / det;
                double lat = myToLatRad(xCoord);
                double lng = mxToLonRad(yCoord);
                // Radians to degrees.
                lat = lat * 180 / Math.PI;
                lng = lng * 180 / Math.PI;
                LatLng latLng = new LatLng(lat, lng);
                return latLng;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static double myToLatRad(double globalY) {
        //convert pixels to angle in radians
        double angle = 0.5 - (globalY / MicelloData.TWO_TO_25);
        angle *= (2.0 * Math.PI);
        //convert to latitude
        double lat = Math.sinh(angle);
        lat = Math.atan(lat);
        return lat;
    }

    private static double mxToLonRad(double globalX) {
        // Linear in x: 16777216 gives longitude 0, 0 gives -pi (-180 degrees), and 33554432 gives
        // pi.
        double dlat = (globalX / MicelloData.TWO_TO_25) - 0.5;
        double lon = dlat * 2 * Math.PI;
        return lon;
    }

    /**
     * The environment that MSTCentralManager.setEnvironment reads: the token's first letter, whose
     * case tells G from g. A missing letter means production.
     */
    public static String getEnvironment(String envType) {
        // The string "null" also counts as missing. Otherwise the first character is returned with
        // its case kept, so "sABC" gives "s".
        return isEmptyString(envType) ? "P" : envType.substring(0, 1);
    }

    public static boolean isProd(String key) {
        // Only keys of two or more characters are inspected, so null, "" and one-character keys
        // all count as production. The prefix test ignores case: "p123" is production and "s123"
        // is not.
        if (key != null && key.length() > 1) {
            String accountPrefix = String.valueOf(key.charAt(0));
            boolean isProd = (accountPrefix.equalsIgnoreCase("P"));
            return isProd;
        } else {
            return true;
        }
    }

    public static boolean isEmpty(Object value) {
        // Only null counts, so "" and empty collections are not treated as empty here.
        return value == null;
    }

    public static <T, E> Set<T> getKeysByValue(Map<T, E> map, E value) {
        Set<T> keys = new HashSet<T>();
        // Linear scan over all entries. Objects.equals lets a null value match entries whose value
        // is null. The result is a new set, which is empty when nothing matches.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    public static int getTotalCostFromPathPerFloorArray(PathPerFloor[] path) {
        int totalCost = 0;

        // A null or empty array gives 0. Otherwise each floor's cost is added.
        if(path != null && path.length > 0) {
            for (PathPerFloor floor : path) {
                totalCost += floor.cost;
            }
        }

        return totalCost;
    }

    public static double getDistance(PointF newPoint, PointF oldPoint) {
        double distance = 0;
        // A null point is treated as the origin, so a new point of (3,4) with a null old point
        // gives 5.
        if (newPoint == null) {
            newPoint = new PointF(0, 0);
        }
        if (oldPoint == null) {
            oldPoint = new PointF(0, 0);
        }

        float distX = newPoint.x - oldPoint.x;
        float distY = newPoint.y - oldPoint.y;
        distance = Math.sqrt(distX * distX + distY * distY);
        return distance;
    }

    /**
     * Zoom is 30 divided by the distance, between 5 and 500 inclusive, kept within minAutoZoom
     * and maxAutoZoom: 20 gives 1.5, and 200 or more gives minAutoZoom.
     */
    public static float getZoomLevelForDistance(int dist)
    {
        // Zero and negative distances fall into the dist < 5 branch, so the division never sees 0.
        // Within the range, 50 gives 20/50*1.5 = 0.6, and every distance from 5 to 20 clamps to
        // 1.5.
        if(dist > 500)
            return minAutoZoom;
        if(dist < 5)
            return maxAutoZoom;
        else
        {
            float zoomFactor  = (float)(20.0/(float)dist);
            return Math.max(minAutoZoom, Math.min(maxAutoZoom, zoomFactor*1.5f));
        }

    }
}
