/*
 * Static helpers shared across the app, with no instance state. They compute distances between
 * positions on a floor map, convert a pixel offset into a rounded geographic location, and compare
 * dotted version strings segment by segment. They also turn JSON strings into collections, format
 * UNIX timestamps, and check connectivity, location providers and permissions. The two
 * notification methods register the channel named by the shared constants before each post and
 * share the notification ID constants. scheduleJob and stopScheduledJob act on the same job
 * through MIST_SDK_JOB_ID.
 */
package com.dranotia.mistexperience.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranotia.android.AppMode;
import com.dranotia.android.BatteryUsage;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.android.MistPoint;
import com.dranotia.android.MistVirtualBeacon;
import com.dranotia.mistexperience.R;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.mistexperience.main.MainActivity;
import com.dranotia.mistexperience.service.MistJobService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every member is static, so callers use the class directly and nothing is kept between calls.
 */
public class Utils {

    /**
     * The three notification IDs are distinct, so a help, arrival and welcome notification can be
     * shown at once without replacing one another.
     */
    public static final int HELP_NOTIFICATION_IDENTIFIER = 97;
    public static final int ARRIVAL_NOTIFICATION_IDENTIFIER = 98;
    public static final int WELCOME_NOTIFICATION_ID = 99;
    /**
     * The job ID shared by scheduleJob and stopScheduledJob; cancelling works only because both
     * use this same value.
     */
    public static final int MIST_SDK_JOB_ID = 100;
    /**
     * The placeholder is filled in sendNotification with the org name, or with the invitation name
     * when the org name is empty.
     */
    public static final String WELCOME_MESSAGE = "Welcome to %1s";
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * The name, description and ID are passed to registerNotificationChannel by both notification
     * methods, and the ID is also handed to each builder, so both methods post to the same
     * channel.
     */
    public static final String NOTIFICATION_CHANNEL_DESC = "You will get the notification when you are in proximity of your org beacons";
    public static final String NOTIFICATION_CHANNEL_NAME = "Proximity";
    public static final String NOTIFICATION_CHANNEL_ID = "mist_notification";

    //get app version
    public static String getAppVersion() {
        // Returns a fixed literal and does not read the installed package info, so this string
        // must be edited by hand to change what is shown.
        return "2.3.8 (204)";
    }

    //Calculate how much away the devices are
    public static double getDistanceMstPointToVirtualBeacon(MistVirtualBeacon mVirtualBeacon, MistPoint mistPoint, double pixelMeterRatio) {
        // A null beacon or point yields 0.0, which callers cannot tell apart from two points at
        // the same spot.
        if (mVirtualBeacon != null && mistPoint != null) {
            // Only the beacon coordinates are divided by pixelMeterRatio, which brings them into
            // the same units as the point's x and y before the distance is taken.
            double distance = distanceBetweenTwoPoints(mVirtualBeacon.getPosition().getX() / pixelMeterRatio, mVirtualBeacon.getPosition().getY() / pixelMeterRatio,
                    mistPoint.getX(), mistPoint.getY());
            // Rounds to four decimals by formatting with US symbols, so the decimal separator is
            // always a dot that parseDouble accepts; for example, 3.14159265 becomes "3.1416" and
            // then 3.1416.
            return Double.parseDouble(new DecimalFormat(".####", DecimalFormatSymbols.getInstance(Locale.US)).format(distance));
        }
        return 0.0;
    }

    //check whether String is null, empty or the literal "null"
    public static boolean isEmptyString(final String str) {
        // Besides null and "", any casing of the word null counts as empty, so "NULL" returns
        // true.
        return TextUtils.isEmpty(str)||str.equalsIgnoreCase("null");
    }

    public static double distanceBetweenTwoPoints(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        // Plain Euclidean distance; for example, (0,0) to (3,4) gives sqrt(9+16) = 5.
        return Math.sqrt(dx * dx + dy * dy);
    }

    //get hashset from String
    public static HashSet<String> getSetFromString(String tacSet) {
        // Gson returns null for null or empty input and throws on malformed JSON, and any
        // duplicate entries collapse into one in the set.
        return new Gson().fromJson(tacSet, new TypeToken<HashSet<String>>() {
        }.getType());
    }

    //get list from string
    public static ArrayList<String> getListFromString(String tacSet) {
        // Unlike getSetFromString, the list keeps the JSON array's order and its duplicates.
        return new Gson().fromJson(tacSet, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    //function to set the height of listview based on the heights of all adapter items
    public static void setDynamicHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // Without an adapter there is nothing to measure, so the current height is left as it
            // is.
            return;
        }
        int height = 0;
        // The height is left unconstrained so that each row reports its full natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A null convertView makes the adapter create a fresh view for each row, so every item
            // is measured on its own.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The height is the sum of the rows plus one divider between each pair; three 50 px rows
        // with a 2 px divider give 150 + 2×2 = 154.
        params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // requestLayout makes the new height take effect on the next layout pass.
        listView.requestLayout();
    }

    /**
     * Method to get long date in seconds
     *
     * @return the extracted long date
     */
    public static long getLongDateInSeconds() {
        // Integer division drops the milliseconds, so a time of 1999 ms becomes 1 second.
        return (new Date().getTime() / 1000);
    }

    /**
     * Method to check whether the first dotted version is newer than the second
     *
     * @param str1 first version string
     * @param str2 second version string
     * @return true if str1 is greater than str2
     */
    public static boolean versionComparision(String str1, String str2) {
        try {
            // A null or empty string on either side skips the whole comparison and returns false.
            if (str1 != null && str2 != null && str1.length() > 0 && str2.length() > 0) {
                StringBuilder str1Builder = new StringBuilder();
                StringBuilder str2Builder = new StringBuilder();
                int i = 0, j;
                // Collects the digits before the first dot; i ends on the dot's index, or on the
                // length when there is no dot.
                for (i = 0; i < str1.length(); i++) {
                    if (str1.charAt(i) == '.') {
                        break;
                    }
                    str1Builder.append(str1.charAt(i));
                }
                // A segment with non-digits or no digits throws NumberFormatException, which the
                // catch below turns into false.
                int version1 = Integer.parseInt(str1Builder.toString());
                for (j = 0; j < str2.length(); j++) {
                    if (str2.charAt(j) == '.') {
                        break;
                    }
                    str2Builder.append(str2.charAt(j));
                }
                int version2 = Integer.parseInt(str2Builder.toString());

                //Comparing integer part of string versions
                if (compare(version1, version2) == 1) {
                    return true;
                } else if (compare(version1, version2) == -1) {
                    return false;
                } else {
                    //Comparing remaining string versions depending on previous comparisons
                    if (j >= str2.length()) {
                        return i < str1.length() && versionComparision(str1.substring(i + 1), "0");
                    }
                    // Recurses on the text after each dot; "1.10" against "1.9" ties on 1, then
                    // compares 10 with 9 as whole numbers and returns true.
                    return versionComparision(str1.substring(i + 1), str2.substring(j + 1));
                }
            }
            //Exceptions due to char to int conversions and invalid string
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * @param a Integer value entered
     * @param b Integer value entered
     * @return 1 if a is greater, -1 if b is greater, otherwise 0
     */
    public static int compare(int a, int b) {
        // Only the sign of the result matters to versionComparision, which checks for exactly 1 or
        // -1.
        if (a > b) {
            return 1;
        } else if (b > a) {
            return -1;
        }
        return 0;
    }


    /**
     * Return the bluetooth device name.
     * If the bluetooth connect permission is not granted, return the Mist UUID instead.
     *
     * @param mContext
     * @return
     */
    public static String getDeviceName(Context mContext) {
        String deviceName;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter name is read only when BLUETOOTH_CONNECT is granted; otherwise the ID from
        // IndoorLocationManager is returned instead.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            if (mBluetoothAdapter != null) {
                deviceName = mBluetoothAdapter.getName();
            } else deviceName = "";
        } else {
            deviceName = IndoorLocationManager.getMistUUID(mContext);
        }
        return deviceName;
    }

    /**
     * Get the current environment
     *
     * @param domain
     * @return
     */
    public static String getEnvironment(String domain) {
        // A null domain throws here. The letter codes match in either case, so "p" and "P" give
        // the same label.
        if (domain.equalsIgnoreCase("P")) {
            return "Production";
        } else if (domain.equalsIgnoreCase("S")) {
            return "Staging";
        } else if (domain.equalsIgnoreCase("K")) {
            return "Kalam";
        } else if (domain.equalsIgnoreCase("E")) {
            return "EU";
        } else {
            // Any other value, including an empty string or a longer word, falls back to this
            // label.
            return "Dev";
        }
    }

    //check Whether Network is available or not
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A network that is still connecting also counts as available.
                return networkInfo != null && networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    /*
     * Method checks for mobile data Connectivity
     * */
    public static boolean checkMobileDataConnectivity(Context context) {
        try {
            // A null context or manager throws NullPointerException, which the catch turns into
            // false.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return mobileNetworkInfo != null && mobileNetworkInfo.isAvailable() && mobileNetworkInfo.isConnected();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /*
     * Method checks for WiFi Connectivity
     * */
    public static boolean checkWifiConnectivity(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The WiFi network must be both available and fully connected; a connecting state
            // returns false.
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiNetworkInfo != null && wifiNetworkInfo.isAvailable() && wifiNetworkInfo.isConnected();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }


    /**
     * This method is used to check whether the GPS or network location provider is enabled
     */

    public static boolean isLocationServiceEnabled(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Both flags start false, so a provider whose check throws counts as disabled.
        boolean gpsEnabled = false;

        boolean networkEnabled = false;

        if (locationManager != null) {
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

        }
        // Either provider being on is enough for true.
        return (gpsEnabled || networkEnabled);

    }

    /**
     * Register the channel with the system; we can't alter the importance
     * or other notification behaviors after this
     *
     * @param mContext
     */
    public static void registerNotificationChannel(Context mContext, String channelName, String channelDescription, String channelUuid) {

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int importance = NotificationManager.IMPORTANCE_HIGH;

        // A channel is built and registered on every notification post; registering the same ID
        // again does not create a second channel.
        NotificationChannel notificationChannel = new NotificationChannel(channelUuid, channelName, importance);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        // Without a NotificationManager the channel is simply not created.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * This method is used to check whether the application process is running.
     */
    public static boolean isAppRunning(Context context) {
        ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null, which returns false. Only a process whose name equals the fixed
        // literal exactly matches.
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = m.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                if (runningProcess.processName.equals("com.dranotia.mist_experience")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isActivityRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every task the system reports and returns true once any task's base activity
        // belongs to this package.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int pxFromDp(Context context, float dp) {
        // The cast truncates instead of rounding; 10 dp at density 2.625 gives 26.25, which
        // becomes 26 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isLastSeenInAGivenTimeFrame(double lastSeen, int givenMinutes) {
        // lastSeen is in seconds, so the minutes are turned into seconds; a lastSeen of 1000 with
        // 5 minutes gives 1300.
        double futureTime = lastSeen + (givenMinutes * 60);
        try {
            // True while the current time in seconds is at or before that limit; in the example,
            // that holds until second 1300.
            if (futureTime >= System.currentTimeMillis() / 1000) {
                return true;
            } else return false;
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Converts a point offset from the given origin into a location rounded to five decimals.
     *
     * @param pixelPoint
     * @param latLng
     * @return
     */
    public static Location convertToLocation(MistPoint pixelPoint, LatLng latLng){
        if(latLng != null) {
            // A flat-earth approximation over the equatorial radius in meters, treating x and y as
            // meter offsets. Growing y lowers the latitude, x is scaled by 1/cos(latitude) for
            // longitude, and both results are rounded to five decimals.
            double earthRadius = 6378137.0;
            return createLocationFromLatLng(Math.round((latLng.latitude - (pixelPoint.getY() / earthRadius) * (180 / Math.PI)) * 100000.0) / 100000.0, Math.round((latLng.longitude + (pixelPoint.getX() / earthRadius) * (180 / Math.PI) / Math.cos(Math.toRadians(latLng.latitude))) * 100000.0) / 100000.0);
        }else {
            // With no origin, the same formula runs from a fixed origin of (-180, -180).
            LatLng latLng1 = new LatLng(-180, -180);
            double earthRadius = 6378137.0;
            return createLocationFromLatLng(Math.round((latLng1.latitude - (pixelPoint.getY() / earthRadius) * (180 / Math.PI)) * 100000.0) / 100000.0, Math.round((latLng1.longitude + (pixelPoint.getX() / earthRadius) * (180 / Math.PI) / Math.cos(Math.toRadians(latLng1.latitude))) * 100000.0) / 100000.0);

        }
    }

    static Location createLocationFromLatLng(final double lat, final double lon) {
        // The provider string is only a label; only latitude and longitude are set on the
        // location.
        final Location loc = new Location("dummyprovider");
        loc.setLongitude(lon);
        loc.setLatitude(lat);
        return loc;
    }

    /**
     * Convert the UNIX time stamp to readable format
     *
     * @param date_long
     * @return
     */
    public static String getFormattedDate(long date_long) {
        // The input is in seconds and Date needs milliseconds, so it is multiplied by 1000.
        long timeStamp = date_long * 1000;
        Date dateFormat = new Date(timeStamp);
        // Day and month names follow the default locale. The fixed GMT-4 zone makes the date the
        // same whatever the device's zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, MMM dd yyyy");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-4"));
        return simpleDateFormat.format(dateFormat);
    }

    /**
     * Convert the UNIX time stamp to time format
     *
     * @param date_long
     * @return
     */
    public static String getFormattedTime(long date_long) {
        long timeStamp = date_long * 1000;
        Date dateFormat = new Date(timeStamp);
        // 12-hour time with an AM/PM marker, using the device's default time zone, unlike
        // getFormattedDate.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa");
        return simpleDateFormat.format(dateFormat);
    }

    public static void sendNotification(Context mContext) {

        // The channel is registered before the builder refers to its ID, so the notification has a
        // channel to post to.
        registerNotificationChannel(mContext, NOTIFICATION_CHANNEL_NAME, NOTIFICATION_CHANNEL_DESC, NOTIFICATION_CHANNEL_ID);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.small_notification)
                .setContentText(String.format(WELCOME_MESSAGE,
                        TextUtils.isEmpty(SharedPrefsUtils.getOrgName(mContext)) ? SharedPrefsUtils.getInvitationName(mContext) : SharedPrefsUtils.getOrgName(mContext)))
                .setLights(Color.RED, 3000, 3000)
                .setAutoCancel(true);

        // The mask keeps the low 28 bits of the clock, which always gives a non-negative int. It
        // serves as the request code, so each post gets its own PendingIntent instead of reusing
        // an older one with stale extras.
        int id = (int) (0xFFFFFFFL & System.currentTimeMillis());

        Intent intentNotification = new Intent(mContext, MainActivity.class);
        // The extras copy the stored token, token name and flow flag as they are when the
        // notification is posted.
        intentNotification.putExtra("invitationSecret", SharedPrefsUtils.readSdkToken(mContext));
        intentNotification.putExtra("invitationName", SharedPrefsUtils.readSdkTokenName(mContext));
        intentNotification.putExtra("openedByNotification", true);
        intentNotification.putExtra("notificationFromUberFlow", SharedPrefsUtils.isUberHelpFlow(mContext));
        // CLEAR_TOP removes activities above an existing MainActivity instead of stacking a new
        // copy on top.
        intentNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, id, intentNotification,
                PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel((true));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (notificationManager != null) {
            // The ID is fixed, so a new welcome notification replaces any earlier one still on
            // screen.
            notificationManager.notify(WELCOME_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Shows a local notification for the uber help flow; tapping it opens MainActivity
     * with the uber flow extras set.
     */
    public static void showAppNotificationFromUberFlow(Context mContext, String notificationText, String titleText, int notificationId, String channelId) {
        if (mContext != null) {
            // The notification always goes on the shared channel; the channelId argument is not
            // used as the channel here.
            registerNotificationChannel(mContext, NOTIFICATION_CHANNEL_NAME, NOTIFICATION_CHANNEL_DESC, NOTIFICATION_CHANNEL_ID);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.small_notification)
                    .setContentText(notificationText + " " + titleText)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

            // Same masked-clock request code as in sendNotification, for the same reason.
            int id = (int) (0xFFFFFFFL & System.currentTimeMillis());

            Intent intentNotification = new Intent(mContext, MainActivity.class);
            intentNotification.putExtra("invitationSecret", SharedPrefsUtils.readSdkToken(mContext));
            intentNotification.putExtra("invitationName", SharedPrefsUtils.readSdkTokenName(mContext));
            intentNotification.putExtra("openedByNotification", true);
            // Unlike sendNotification, which reads the stored flag, this always marks the tap as
            // coming from this flow.
            intentNotification.putExtra("notificationFromUberFlow", true);
            intentNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, id, intentNotification,
                    PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            builder.setAutoCancel((true));

            if (notificationManager != null) {
                // channelId is used as the notification tag, so tag plus ID identify the
                // notification. Any notificationId other than the arrival or help ID posts
                // nothing.
                if (notificationId == ARRIVAL_NOTIFICATION_IDENTIFIER) {
                    notificationManager.notify(channelId, ARRIVAL_NOTIFICATION_IDENTIFIER, builder.build());
                } else if (notificationId == HELP_NOTIFICATION_IDENTIFIER) {
                    notificationManager.notify(channelId, HELP_NOTIFICATION_IDENTIFIER, builder.build());
                }
            }
        }
    }

    public static boolean checkCameraPermission(Context mContext) {
        // Returns true when the camera permission is not granted, which is the opposite sense of
        // checkStoragePermission.
        return ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("InlinedApi")
    public static boolean checkStoragePermission(Context mContext) {
        // Check whether the storage / media read permissions are already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 only the image-media read permission is checked; InlinedApi is
            // suppressed because this constant is newer.
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            // On older versions, write and read external storage must both be granted.
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Helper method to hide keyboard for a specified view.
     *
     * @param context
     * @param view
     */
    public static void hideSoftKeyboard(final Context context, final View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags of 0 hide the keyboard without extra conditions; a null context or view does
            // nothing.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Schedules the background job (MIST_SDK_JOB_ID) that runs the SDK while no screen does.
     */
    public static void scheduleJob(Context context) {
        // Scheduling with the same ID replaces any pending job with that ID. The job runs only
        // when some network is available.
        JobInfo jobInfo = new JobInfo.Builder(MIST_SDK_JOB_ID, new ComponentName(context, MistJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
    }

    public static void stopScheduledJob(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(MIST_SDK_JOB_ID);
    }

    /**
     * The SDK's parameters for an app mode, with the background work and send/rest durations the
     * SDK's managers set (0.5, 15.0).
     */
    public static AppModeParams getConfiguredAppModeParams(AppMode appMode, BatteryUsage batteryUsage) {
        // The app mode and battery usage come from the caller, and the other three arguments are
        // fixed for every call.
        return new AppModeParams(appMode, batteryUsage, true, 0.5, 15.0);
    }
}
