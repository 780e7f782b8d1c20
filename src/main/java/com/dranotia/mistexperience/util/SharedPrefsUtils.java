/*
 * Keeps the app's settings and session data in one private SharedPreferences file, opened once by
 * init and then shared through a static field by every reader and writer. Setters go through
 * getEditor or the writeX helpers and finish with apply, so in-memory values change at once while
 * the disk write happens in the background; removeString is the one path that uses commit. Getters
 * read the preferences directly with a per-key default, which is what callers see when a key was
 * never written. Several keys are built at call time from other stored values (the current org id,
 * the stored UUID, the invitation name), so those values must be written before the keys that
 * depend on them are used.
 */
package com.dranotia.mistexperience.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.firebase.FirebaseManager;
import com.dranotia.mistexperience.main.fragments.model.OrgModel;

/**
 * Every member is static, so all shared state lives in the preferences field and the Gson instance
 * rather than in any object of this class.
 */
public class SharedPrefsUtils {
    public static final String shouldUseDeviceHeadingKey = "shouldUseDeviceHeading";
    private static final String PENDING_REQUEST = "pending_request";
    /**
     * Also serves as the default that getOrgName returns when no org name has been stored.
     */
    public static final String ANONYMOUS = "Anonymous";
    private static final String CURRENT_ORG_ID = "current_org_id";
    private static final String DEVICE_NAME = "device_name";
    private static final String MAP_ID = "map_id";
    private static final String MAP_NAME = "map_name";
    private static final String SHARED_PREF_NAME = "Mist-Experience";
    /**
     * MODE_PRIVATE keeps the file readable only by this app's user id.
     */
    private static final int MODE = Context.MODE_PRIVATE;
    private static final String IS_VOLUME_ENABLED = "is_volume_enabled";
    private static final String IS_ASSOCIATE = "is_associate";
    private static final String IS_EM_ENABLED = "is_em_enabled";
    private static final String IS_UBERHELP_FLOW = "is_uberhelp_flow";
    private static final String DEBUG_MODE = "DEBUG_MODE";
    /**
     * Null until init runs with a non-null context; every accessor dereferences it, so init must
     * run first or the accessors throw NullPointerException.
     */
    private static SharedPreferences preferences = null;

    /**
     * A single Gson instance serves both saveConfig and readConfig; Gson instances can be reused
     * across threads.
     */
    private static final Gson gson = new Gson();

    /**
     * Opens the file only on the first call that passes a non-null context; later calls and calls
     * with null do nothing, so several entry points may call it without reopening the file.
     */
    public static void init(Context context) {
        if (preferences == null && context != null) {
            preferences = context.getSharedPreferences(SHARED_PREF_NAME, MODE);
        }
    }

    /**
     * The context argument is not consulted; the field set by init is returned as is, which is
     * null before init.
     */
    public static SharedPreferences getPreferences(Context context) {
        return preferences;
    }

    /**
     * Wipes every key in the file at once, including org configs, org secrets, UUIDs and pending
     * requests, because they all share this one file.
     */
    public static void clearSharedPreferenceFile(Context context)
    {
        SharedPrefsUtils.getEditor(context).clear().apply();
    }

    /**
     * Each call returns a fresh editor, so each setter's put-and-apply is a separate write.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.edit();
    }

    public static void writeString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    /**
     * A missing key yields an empty string, so a stored empty string and an absent key look the
     * same to callers such as readConfig and getUUID.
     */
    public static String readString(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(key, "");
    }

    public static void writeInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    /**
     * Returns 0 for a missing key; callers needing another default read the preferences directly,
     * as getCustomZoneNotificationValue does.
     */
    public static int readInt(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(key, 0);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).apply();
    }

    /**
     * Returns false for a missing key; getters that need true as their default bypass this helper.
     */
    public static boolean readBoolean(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(key, false);
    }

    /**
     * The flag is stored first, then, outside logout, FirebaseManager is told the inverse value,
     * so associate true reports customer false. During logout only the local flag changes.
     */
    public static void setIsAssociate(Context context, boolean isAssociate, boolean isLogout) {
        getEditor(context).putBoolean(IS_ASSOCIATE, isAssociate).apply();
        if (!isLogout) {
            FirebaseManager.getInstance(context).updateIsCustomerKey(!isAssociate);
        }
    }

    public static boolean isAssociate(Context context) {
        return getPreferences(context).getBoolean(IS_ASSOCIATE, false);
    }

    /**
     * Uses commit, which writes synchronously and returns a success flag that is ignored here,
     * unlike the apply calls used elsewhere.
     */
    public static void removeString(Context context, String key) {
        getEditor(context).remove(key).commit();
    }


    /**
     * The id stored here prefixes the EM, help-flow, UUID and pending-request keys, so changing it
     * switches all of those to another org's values.
     */
    public static void setCurrentOrgId(Context context, String currentSelectedOrgId) {
        getEditor(context).putString(CURRENT_ORG_ID, currentSelectedOrgId).apply();
    }

    public static String getCurrentOrgId(Context context) {
        return getPreferences(context).getString(CURRENT_ORG_ID, "");
    }


    public static void setMapName(Context context, String currentSelectedMapName) {
        getEditor(context).putString(MAP_NAME, currentSelectedMapName).apply();
    }

    public static String getMapName(Context context) {
        return getPreferences(context).getString(MAP_NAME, "");
    }


    public static void setMapId(Context context, String currentSelectedMapId) {
        getEditor(context).putString(MAP_ID, currentSelectedMapId).apply();
    }

    public static String getMapId(Context context) {
        return getPreferences(context).getString(MAP_ID, "");
    }


    public static void setDeviceName(Context context, String currentSelectedDeviceName) {
        getEditor(context).putString(DEVICE_NAME, currentSelectedDeviceName).apply();
    }

    public static String getDeviceName(Context context) {
        return getPreferences(context).getString(DEVICE_NAME, "");
    }


    /**
     * The key text comes from a string resource, so changing that resource moves the flag to a new
     * key and earlier stored values are no longer read.
     */
    public static boolean getvBeaconState(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.vBeacon), false);
    }

    public static void setvBeaconState(Context context, boolean state) {
        writeBoolean(context, context.getString(R.string.vBeacon), state);
    }


    public static boolean getZoneState(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.zone), false);
    }

    public static void setZoneState(Context context, boolean state) {
        writeBoolean(context, context.getString(R.string.zone), state);
    }


    public static void saveProfile(Context context, String profile) {
        writeString(context, context.getString(R.string.profile), profile);
    }

    /**
     * Unlike readString, a missing profile yields null rather than an empty string.
     */
    public static String getProfile(Context context) {
        return getPreferences(context).getString(context.getString(R.string.profile), null);
    }

    /**
     * The value passed as orgId is stored under the sdk_token key that readSdkToken reads back.
     */
    public static void saveSdkToken(Context context, String orgId) {
        getEditor(context).putString("sdk_token", orgId).apply();
    }

    public static void saveSdkTokenName(Context context, String orgName) {
        getEditor(context).putString("sdk_token_name", orgName).apply();
    }

    public static String readSdkTokenName(Context context) {
        return getPreferences(context).getString("sdk_token_name", null);
    }


    public static String readSdkToken(Context context) {
        // Returns null when no token has been saved.
        return getPreferences(context).getString("sdk_token", null);
    }

    public static void saveOrgName(Context context, String orgName) {
        SharedPrefsUtils.writeString(context, "org_name", orgName);
    }

    public static String getOrgName(Context context) {
        // Falls back to ANONYMOUS when no org name was saved.
        return getPreferences(context).getString("org_name", ANONYMOUS);
    }

    public static boolean isAppAlive(Context context) {
        return getPreferences(context).getBoolean("app_state", false);
    }


    public static boolean isWelcomeShown(Context context) {
        return getPreferences(context).getBoolean("should_welcome_be_shown", false);
    }


    public static void setIsWelcomeShown(Context context, boolean state) {
        writeBoolean(context, "should_welcome_be_shown", state);
    }

    public static void setIsAppAlive(Context context, boolean state) {
        writeBoolean(context, "app_state", state);
    }

    //app config
    public static void saveConfig(Context context, OrgModel orgModel, String orgId) {
        // The JSON is stored under the org id itself as the key, so each org has its own entry and
        // the key has no fixed prefix.
        String model = gson.toJson(orgModel);
        writeString(context, orgId, model);
    }

    /**
     * An empty read means nothing was saved for that org id, and null is returned; a stored string
     * that is not valid JSON makes Gson throw its parse exception, which is not caught here.
     */
    public static OrgModel readConfig(Context context, String orgId) {
        String model = readString(context, orgId);
        if (!model.isEmpty()) {
            return gson.fromJson(model, OrgModel.class);
        }
        return null;
    }

    /**
     * The caller chooses the key, so one call can track the version of any file group;
     * getOrgFilesVersion returns an empty string when none was written.
     */
    public static void writeOrgFilesVersion(Context context, String key, String value) {
        writeString(context, key, value);
    }

    public static String getOrgFilesVersion(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }


    public static void writeIfHelpNeeded(Context context, boolean isHelpNeeded) {
        writeBoolean(context, "isHelpNeeded", isHelpNeeded);
    }

    public static boolean getIfHelpNeeded(Context context) {
        return getPreferences(context).getBoolean("isHelpNeeded", false);
    }


    public static void writeInvitationName(Context context, String name) {
        writeString(context, "invitation_name", name);
    }

    public static String getInvitationName(Context context) {
        return getPreferences(context).getString("invitation_name", "");
    }


    public static void saveAssociateName(Context context, String name) {
        writeString(context, "associate_name", name);
    }

    public static String getAssociateName(Context context) {
        // Returns null when no associate name is stored.
        return getPreferences(context).getString("associate_name", null);
    }


    public static void setBleAssetsState(Context context, boolean state) {
        writeBoolean(context, "ble_assets", state);
    }


    public static boolean getBleAssetsState(Context context) {
        return getPreferences(context).getBoolean("ble_assets", false);
    }


    public static void setSDKClientsState(Context context, boolean state) {
        writeBoolean(context, "sdk_clients", state);
    }


    public static boolean getSDKClientsState(Context context) {
        // Defaults to true, so sdk clients count as shown until explicitly turned off.
        return getPreferences(context).getBoolean("sdk_clients", true);
    }

    public static void setVbleNotificationAlwaysOn(Context context, boolean state) {
        writeBoolean(context, "vlbe_notifications_always_on", state);
    }

    public static boolean getVbleNotificationsAlwaysOn(Context context) {
        return getPreferences(context).getBoolean("vlbe_notifications_always_on", false);
    }

    public static void setZoneNotificationsAlwaysOn(Context context, boolean state) {
        writeBoolean(context, "zone_notifications_always_on", state);
    }

    public static boolean getZoneNotificationsAlwaysOn(Context context) {
        return getPreferences(context).getBoolean("zone_notifications_always_on", false);
    }

    public static void setVbleNotificationNone(Context context, boolean state) {
        writeBoolean(context, "vble_notifications_none", state);
    }

    public static boolean getVbleNotificationsNone(Context context) {
        // Defaults to false, whereas the zone counterpart below defaults to true.
        return getPreferences(context).getBoolean("vble_notifications_none", false);
    }

    public static void setZoneNotificationNone(Context context, boolean state) {
        writeBoolean(context, "zone_notifications_none", state);
    }

    public static boolean getZoneNotificationsNone(Context context) {
        // Defaults to true, so zone notifications start in the none state until something is
        // stored.
        return getPreferences(context).getBoolean("zone_notifications_none", true);
    }


    public static void setCustomZoneNotificationValue(Context context, int value) {
        writeInt(context, "zone", value);
    }

    public static int getCustomZoneNotificationValue(Context context) {
        // Both custom notification values default to 60 when nothing has been stored.
        return getPreferences(context).getInt("zone", 60);
    }

    public static void setCustomVbleNotificationValue(Context context, int value) {
        writeInt(context, "vble", value);
    }

    public static int getCustomVbleNotificationValue(Context context) {
        return getPreferences(context).getInt("vble", 60);
    }


    public static void setEnvironment(Context context, String environment) {
        writeString(context, "environment", environment);
    }

    public static String getEnvironment(Context context) {
        return getPreferences(context).getString("environment", "");
    }

    public static void setBrowserAlertState(Context context, boolean state) {
        writeBoolean(context, "web_view_popup", state);
    }

    public static boolean getBrowserAlertState(Context context) {
        return getPreferences(context).getBoolean("web_view_popup", false);
    }

    public static void setDiscoveredAssetsState(Context context, boolean state) {
        writeBoolean(context, "discovered_assets", state);
    }

    public static boolean getDiscoveredAssetsState(Context context) {
        return getPreferences(context).getBoolean("discovered_assets", false);
    }

    public static void saveNamedAssetVersion(Context context, String version) {
        writeString(context, "named_assets_version", version);
    }

    public static String getNamedAssetVersion(Context context) {
        // Defaults to "-1" rather than empty, so a caller can tell that no asset version has been
        // saved yet.
        return getPreferences(context).getString("named_assets_version", "-1");
    }

    public static void saveDiscoveredAssetVersion(Context context, String version) {
        writeString(context, "discovered_asset_version", version);
    }

    public static String getDiscoveredAssetVersion(Context context) {
        // Also defaults to "-1" when no discovered-asset version has been saved.
        return getPreferences(context).getString("discovered_asset_version", "-1");
    }


    public static void saveDownloadedFilesPath(Context context, String filePath) {
        writeString(context, "downloaded_files_path", filePath);
    }

    public static String getDownloadedFilesPath(Context context) {
        return getPreferences(context).getString("downloaded_files_path", "");
    }


    public static void saveOrgSecret(Context context, String orgId, String secret) {
        // The org id is used directly as the key, with no prefix.
        writeString(context, orgId, secret);
    }

    public static String getOrgSecret(Context context, String orgId) {
        return getPreferences(context).getString(orgId, "");
    }

    public static void setIsVolumeEnabled(Context context, boolean value) {
        getEditor(context).putBoolean(IS_VOLUME_ENABLED, value).apply();
    }

    public static boolean isVolumeEnabled(Context context) {
        return getPreferences(context).getBoolean(IS_VOLUME_ENABLED, false);
    }

    public static void setIsEMEnabled(Context context, boolean value) {
        // The key is the constant followed directly by the current org id, for example
        // "is_em_enabled" plus "org1" gives "is_em_enabledorg1"; with no org id stored it is just
        // "is_em_enabled". The org must be set first for the flag to land under that org.
        getEditor(context).putBoolean(IS_EM_ENABLED + getCurrentOrgId(context), value).apply();
    }

    public static boolean isEMEnabled(Context context) {
        return getPreferences(context).getBoolean(IS_EM_ENABLED + getCurrentOrgId(context), false);
    }

    public static void setIsUberHelpFlow(Context context, boolean value) {
        // Keyed per org in the same way as the EM flag, by appending the current org id to the
        // constant.
        getEditor(context).putBoolean(IS_UBERHELP_FLOW + getCurrentOrgId(context), value).apply();
    }

    public static boolean isUberHelpFlow(Context context) {
        return getPreferences(context).getBoolean(IS_UBERHELP_FLOW + getCurrentOrgId(context), false);
    }

    public static void setIsDebugEnabled(Context context, boolean value) {
        getEditor(context).putBoolean(DEBUG_MODE, value).apply();
    }

    public static boolean isDebugEnabled(Context context) {
        return getPreferences(context).getBoolean(DEBUG_MODE, false);
    }

    public static void setOrgSecretFromNotification(Context context, String secret) {
        writeString(context,"org_secret_from_notification",secret);
    }

    public static String getOrgSecretFromNotification(Context context) {
        // Returns null when no secret arrived through a notification.
        return getPreferences(context).getString("org_secret_from_notification",null);
    }
    public static void setOrgNameFromNotification(Context context, String orgName) {
        writeString(context,"org_name_from_notification",orgName);
    }

    public static String getOrgNameFromNotification(Context context) {
        return getPreferences(context).getString("org_name_from_notification",null);
    }


    public static void setIfAppIsExited(Context context, boolean isNotExited) {
        writeBoolean(context, "is_app_exit", isNotExited);
    }

    public static boolean getIfAppIsExited(Context context) {
        // Defaults to true when the flag has never been written.
        return getPreferences(context).getBoolean("is_app_exit", true);
    }

    public static void setShowCustomers(Context context, boolean isAppear) {
        writeBoolean(context, "set_show_customers", isAppear);
    }

    public static boolean getShowCustomers(Context context) {
        // Defaults to true, so customers are shown until a value is stored.
        return getPreferences(context).getBoolean("set_show_customers", true);
    }


    public static void setShowAssociates(Context context, boolean isAppear) {
        writeBoolean(context, "set_show_associates", isAppear);
    }

    public static boolean getShowAssociates(Context context) {
        // Defaults to true, like the other show filters.
        return getPreferences(context).getBoolean("set_show_associates", true);
    }


    public static void setShowAvailableAssociates(Context context, boolean state) {
        writeBoolean(context, "set_show_available_associates", state);
    }

    public static boolean getShowAvailableAssociates(Context context) {
        // Defaults to true when unset.
        return getPreferences(context).getBoolean("set_show_available_associates", true);
    }


    //TO store first name
    public static void saveLoginFirstName(Context context, String firstName) {
        writeString(context, "first_name", firstName);
    }

    //get first name
    public static String getLoginFirstName(Context context) {
        // Returns null when no first name has been stored; the last name and mobile number getters
        // below also default to null.
        return getPreferences(context).getString("first_name", null);
    }


    //TO store last name
    public static void saveLoginLastName(Context context, String lastName) {
        writeString(context, "last_name", lastName);
    }

    //get last name
    public static String getLoginLastName(Context context) {
        return getPreferences(context).getString("last_name", null);
    }

    //TO store mobile number
    public static void saveLoginNumber(Context context, String number) {
        writeString(context, "mobile_number", number);
    }

    //get mobile number
    public static String getLoginNumber(Context context) {
        return getPreferences(context).getString("mobile_number", null);
    }


    public static void setPendingRequest(Context context, String webRTCString) {

        // The key joins org id, UUID and role with underscores: org "org1" and UUID "u9" give
        // "org1_u9_Associate" or "org1_u9_Customer". Only the one matching isAssociate is written.
        // With no UUID stored the key becomes "org1__Associate".
        String keyAssociate = getCurrentOrgId(context) + "_" + getUUID(context) + "_" + "Associate";
        String keyCustomer = getCurrentOrgId(context) + "_" + getUUID(context) + "_" + "Customer";
        if (isAssociate(context)) {
            writeString(context, keyAssociate, webRTCString);
        } else {
            writeString(context, keyCustomer, webRTCString);
        }
    }

    public static String getPendingRequest(Context context) {

        // Rebuilds the same keys as setPendingRequest and reads the one for the current role,
        // returning an empty string if none is stored; switching role or org therefore reads a
        // different entry.
        String keyAssociate = getCurrentOrgId(context) + "_" + getUUID(context) + "_" + "Associate";
        String keyCustomer = getCurrentOrgId(context) + "_" + getUUID(context) + "_" + "Customer";
        if (isAssociate(context)) {
            return getPreferences(context).getString(keyAssociate, "");
        } else {
            return getPreferences(context).getString(keyCustomer, "");
        }
    }

    public static void clearPendingRequestOnOrgDeletion(Context context) {
        // Both role keys are removed, whatever the current role. They are built from the current
        // org id and UUID, so this must run while the org being deleted is still current.
        String keyAssociate = getCurrentOrgId(context) + "_" + getUUID(context) + "_" + "Associate";
        String keyCustomer = getCurrentOrgId(context) + "_" + getUUID(context) + "_" + "Customer";
        removeString(context, keyAssociate);
        removeString(context, keyCustomer);
    }


    public static void saveCustomerRequestSpecialInstructions(Context context, String instructions) {
        writeString(context, "request_instructions", instructions);
    }

    public static String getCustomerRequestSpecialInstructions(Context context) {
        return getPreferences(context).getString("request_instructions", null);
    }


    public static void saveCustomerRequestSelection(Context context, String selection) {
        writeString(context, "request_selection", selection);
    }

    public static String getCustomerRequestSelection(Context context) {
        return getPreferences(context).getString("request_selection", null);
    }


    public static String getUUID(Context context) {
        // The UUID key is the org id plus the role, for example "org1_Associate"; the role comes
        // from isAssociate, so the same org keeps separate UUIDs for associate and customer. A
        // missing UUID yields an empty string.
        String keyAssociate = getCurrentOrgId(context) + "_" + "Associate";
        String keyCustomer = getCurrentOrgId(context) + "_" + "Customer";
        String uuid;
        if (isAssociate(context)) {
            uuid = readString(context, keyAssociate);
        } else {
            uuid = readString(context, keyCustomer);
        }
        return uuid;
    }

    public static void saveCustomerImageUrl(Context context, String url) {
        writeString(context, "customer_image_url", url);
    }

    public static String getCustomerImageUrl(Context context) {
        // Returns an empty string when no image url is stored.
        return getPreferences(context).getString("customer_image_url", "");
    }

    public static void saveAssociateImageUrl(Context context, String url) {
        writeString(context, "associate_image_url", url);
    }

    public static String getAssociateImageUrl(Context context) {
        return getPreferences(context).getString("associate_image_url", "");
    }

    public static void saveCustomerName(Context context, String name) {
        writeString(context, "customer_name", name);
    }

    public static String getCustomerName(Context context) {
        // Returns null when no customer name is stored.
        return getPreferences(context).getString("customer_name", null);
    }


    public static void setIsHelpIdAdded(Context context, boolean isAdded) {
        writeBoolean(context, "is_help_id_added", isAdded);
    }

    public static boolean getIsHelpIdAdded(Context context) {
        return getPreferences(context).getBoolean("is_help_id_added", false);
    }


    public static void setShouldShowWelcome(Context context, boolean state) {
        // The key comes from a string resource rather than the "should_welcome_be_shown" literal
        // that setIsWelcomeShown and isWelcomeShown use.
        writeBoolean(context, context.getString(R.string.pref_should_welcome), state);
    }


    public static void setMarvisEnabledForAssist(Context context, boolean state) {
        // The key ends with the stored invitation name, so each invitation keeps its own flag;
        // with no invitation name stored the key is just the prefix. Changing the invitation name
        // makes the getter read another flag.
        writeBoolean(context, "enable_in_mist_assist_" + getInvitationName(context), state);
    }


    public static boolean getMarvisEnabledForAssist(Context context) {
        // The invitation name is read again here, so the getter finds the value only while that
        // name matches the one used when it was set.
        String id = getInvitationName(context);
        return getPreferences(context).getBoolean("enable_in_mist_assist_" + id, false);
    }


    public static void setMarvisEnabledForHelp(Context context, boolean state) {
        // Keyed per invitation name, as the other enabled flags are.
        writeBoolean(context, "enable_in_mist_help_" + getInvitationName(context), state);
    }

    public static boolean getMarvisEnabledForHelp(Context context) {
        String id = getInvitationName(context);
        return getPreferences(context).getBoolean("enable_in_mist_help_" + id, false);
    }


    public static void setMarvisEnabledForPokemist(Context context, boolean state) {
        // Keyed per invitation name; defaults to false.
        writeBoolean(context, "enable_in_pokemist_" + getInvitationName(context), state);
    }

    public static boolean getMarvisEnabledForPokemist(Context context) {
        String id = getInvitationName(context);
        return getPreferences(context).getBoolean("enable_in_pokemist_" + id, false);
    }


    public static void setMarvisToogledForAssist(Context context, boolean state) {
        // The toggled flags are separate keys from the enabled flags, also suffixed with the
        // invitation name, so enabled and toggled states are stored independently.
        writeBoolean(context, "toggled_in_mist_assist_" + getInvitationName(context), state);
    }

    public static boolean getMarvisToogledForAssist(Context context) {
        String id = getInvitationName(context);
        return getPreferences(context).getBoolean("toggled_in_mist_assist_" + id, false);
    }

    public static void setMarvisToogledForHelp(Context context, boolean state) {
        // Keyed per invitation name; defaults to false.
        writeBoolean(context, "toggled_in_mist_help_" + getInvitationName(context), state);
    }
    public static boolean getMarvisToogledForHelp(Context context) {
        String id = getInvitationName(context);
        return getPreferences(context).getBoolean("toggled_in_mist_help_" + id, false);
    }


    public static void setMarvisToogledForPokemist(Context context, boolean state) {
        // Keyed per invitation name like the other toggled flags.
        writeBoolean(context, "toggled_in_mist_pokemist_" + getInvitationName(context), state);
    }
    public static boolean getMarvisToogledForPokemist(Context context) {
        String id = getInvitationName(context);
        return getPreferences(context).getBoolean("toggled_in_mist_pokemist_" + id, false);
    }

}
