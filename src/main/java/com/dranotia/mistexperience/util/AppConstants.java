/*
 * Holds only static final constants: key strings, service base addresses, user-facing messages,
 * timing values, experience name lists, environment directory names, and the field and path names
 * of the help-request model. Its String and primitive constants are compile-time constants, so
 * javac copies their values into each class that reads them, and changing a value needs every such
 * class rebuilt. Several constants share one value, so the strings, not the constant names, decide
 * equality.
 */
package com.dranotia.mistexperience.util;

/**
 * Declares no constructor, so it gets a public default one and is not final; a subclass in any
 * package can read the protected map-key arrays near the end.
 */
public class AppConstants {
    // SDK Key
    public static final String PREF_SDK_KEY = "mist";
    /**
     * If any of these is used as a key for saved data, changing its text leaves values saved under
     * the old text unread.
     */
    public static final String WEB_VIEW_POPUP = "web_view_popup";
    public static final String SHOULD_WELCOME_BE_SHOWN = "should_welcome_be_shown";
    public static final String UUID_SDK_KEY = "mist_uuid";
    public static final String USER_LOGIN_INFO = "user_login_info";
    public static final String ENVIRONMENT = "environment";

    /**
     * DEBUG_BASE_URL and STAGING_BASE_URL hold the same address, so switching between those two
     * changes nothing; the other two base addresses each differ.
     */
    public static final String DEBUG_BASE_URL = "https://api.mistsys.com";
    public static final String AZURE_BASE_URL = "https://api.azure.mistsys.net";
    public static final String PRODUCTION_BASE_URL = "https://api.dranotia.com";
    public static final String STAGING_BASE_URL = "https://api.mistsys.com";
    public static final String ORG_ID = "org_id";
    public static final String ORG_NAME = "org_name";
    public static final String ORG_SECRET = "org_secret";
    /**
     * These _FROM_NOTIFICATION strings are distinct from ORG_SECRET and ORG_NAME, so the two sets
     * never collide as keys.
     */
    public static final String ORG_SECRET_FROM_NOTIFICATION = "org_secret_from_notification";
    public static final String ORG_NAME_FROM_NOTIFICATION = "org_name_from_notification";
    public static final String SDK_TOKEN = "sdk_token";
    public static final String SDK_TOKEN_NAME = "sdk_token_name";

    public static final String SDK_CLIENTS = "sdk_clients";
    /**
     * Equals uhAssistance, so a comparison cannot tell the two constants apart.
     */
    public static final String assistance = "Assistance";
    public static final String CANCEL_REQUEST = "Cancel Request";
    public static final String RESOLVE_REQUEST = "Resolve Request";
    public static final String NO = "No";
    public static final String NOT_YET = "Not yet";
    public static final String NO_BLUETOOTH = "Please turn on Bluetooth on your device in order to receive indoor location.";
    public static final String LOCATION_TITLE = "Location is required for Mist Experience";
    /**
     * The two literals join at compile time into one constant, so it stays usable wherever a
     * constant expression is required.
     */
    public static final String LOCATION_PERMISSION_LIMITATION =
            "Please choose 'Allow all the time' for this application in device settings. Settings -> Privacy -> Permission manager -> Location -> " +
                    " Experience -> Select 'Allow all the time'";
    public static final String LOCATION_BACKGROUND_PERMISSION_LIMITATION =
            "App wakeup functionality requires location permission. Please choose 'Allow all the time' for this application in device settings. Settings -> Privacy -> Permission manager -> Location -> " +
                    " Experience -> Select 'Allow all the time'";
    public static final String DISABLED_BACK_BUTTON = "Back button functionality is disabled.";
    /**
     * SDK_CLIENT_MINIMUM_TIME_FRAME and ASSET_MINIMUM_TIME_FRAME carry no unit here; the asset
     * value is twice the SDK client value.
     */
    public static final int SDK_CLIENT_MINIMUM_TIME_FRAME = 1;
    public static final int ASSET_MINIMUM_TIME_FRAME = 2;
    /**
     * With a 1000 ms passive test interval and a 30000 ms send interval, thirty test ticks fit in
     * one send interval.
     */
    public static final int MARVIS_PASSIVE_TEST_INTERVAL = 1000; // 1 sec
    /**
     * 1000 * 30 is folded at compile time to 30000 milliseconds, well within int range.
     */
    public static final int MARVIS_SEND_INTERVAL = 1000 * 30; // 30 sec
    /**
     * Typed long with an L suffix, unlike the int intervals above, so comparisons against long
     * sizes need no cast.
     */
    public static final long MARVIS_MAX_SAVED_RESULT_SIZE = 1024L;


    /**
     * Lists the strings of the six individual wayfinding and help constants below, three
     * wayfinding first then three help; WAY_FINDING_HELP_KEYS repeats just the help three in the
     * same order.
     */
    public static final String WAY_FINDING_KEYS[] = {"WayfindingMist",
            "WayfindingMicello", "WayfindingZentario", "RequestForHelpMist",
            "RequestForHelpMicello", "RequestForHelpZentario"};

    public static final String WAY_FINDING_HELP_KEYS[] = {"RequestForHelpMist",
            "RequestForHelpMicello", "RequestForHelpZentario"};


    //Mist map Wayfinding
    public static final String MIST_MAP_WAYFINDING = "WayfindingMist";
    //Mist map request for help
    public static final String MIST_MAP_HELP = "RequestForHelpMist";
    //micello map wayfinding
    public static final String MICELLO_MAP_WAYFINDING = "WayfindingMicello";
    //micello map request for help
    public static final String MICELLO_MAP_HELP = "RequestForHelpMicello";
    //zentario map wayfinding
    public static final String ZENTARIO_MAP_WAYFINDING = "WayfindingZentario";
    //zentario map request for help
    public static final String ZENTARIO_MAP_HELP = "RequestForHelpZentario";

    public static final String MOBILE_NUMBER = "mobile_number";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";

    /**
     * Both prefixes end in a slash and share the same path after the host, so a name or file such
     * as contentFile can be appended without adding a separator.
     */
    public static final String orgsBaseURL = "https://s3.amazonaws.com/app-platform-contents/orgs/";
    public static final String gcpOrgsBaseURL = "https://storage.googleapis.com/app-platform-contents/orgs/";
    public static final String orgID = "00000000-0000-0000-0000-000000000000";
    public static final String contentFile = "content.json";
    public static final String personaFile = "persona.json";
    public static final String schemeFile = "scheme.json";
    /**
     * discoveredAssets and bleAssets use spaces, while DISCOVERED_ASSETS further down uses an
     * underscore, so these strings are not interchangeable.
     */
    public static final String discoveredAssets = "discovered assets";
    public static final String bleAssets = "named assets";

    /**
     * topLevelKey is capitalised while scheme, content and persona are lowercase; content also
     * equals uhContent.
     */
    public static final String topLevelKey = "Org";
    public static final String scheme = "scheme";
    public static final String content = "content";
    public static final String persona = "persona";
    /**
     * A compile-time true, so any branch testing it is fixed when each reading class is compiled.
     */
    public static final boolean isCustomer = true;

    public static final String customerImageUrl = "customer_image_url";
    public static final String associateImageUrl = "associate_image_url";
    public static final String ASSOCIATE_NAME = "associate_name";
    public static final String CUSTOMER_NAME = "customer_name";
    public static final String ASSOCIATE_INVENTORY = "AssociateInventory";

    /**
     * ANONYMOUS and ANONYMOUS_NAME differ only in the case of the first letter: equals tells them
     * apart, equalsIgnoreCase does not.
     */
    public static final String ASSOCIATE = "Associate";
    public static final String CUSTOMER = "Customer";
    public static final String PRODUCTS = "Products";
    public static final String STORAGE_BASES = "Storage Bases";
    public static final String ANONYMOUS = "anonymous";
    public static final String ANONYMOUS_NAME = "Anonymous";
    public static final String APP_STATE = "app_state";

    public static final String allAssociate = "all associate";
    public static final String allCustomer = "customers";
    public static final String availableAssociate = "available associates";
    public static final String unavailableAssociate = "unavailable associates";

    /**
     * Display text with a unit word, not a number; reading minutes from it needs parsing.
     */
    public static final String DEFAULT_REQUEST_TIME = "5 min";

    /**
     * Values do not always match the constant names: PROFILE_VIEW_CONTROLLER holds
     * ProfileSelectionViewController.
     */
    public static final String HOME_VIEW_CONTROLLER = "HomeViewController";
    public static final String SETTING_VIEW_CONTROLLER = "SettingsViewController";
    public static final String PROFILE_VIEW_CONTROLLER = "ProfileSelectionViewController";



    public static final String DOWNLOADED_FILES_PATH = "downloaded_files_path";


    public static final String FROM = "from";
    public static final String ENABLE_IN_MIST_ASSIST = "enable_in_mist_assist";
    public static final String TOGGLED_IN_MIST_ASSIST = "toggled_in_mist_assist";
    public static final String ENABLE_IN_MIST_HELP = "enable_in_mist_help";
    public static final String TOGGLED_IN_MIST_HELP = "toggled_in_mist_help";
    public static final String ENABLE_IN_POKEMIST = "enable_in_pokemist";
    public static final String TOGGLED_IN_MIST_POKEMIST = "toggled_in_mist_pokemist";
    public static final String BLE_ASSETS = "ble_assets";
    public static final String DISCOVERED = "discovered";
    public static final String NAMED = "named";
    public static final String ICONS = "icons";
    public static final String DISCOVERED_ASSETS = "discovered_assets";
    public static final String DISCOVERED_ASSETS_VERSION = "discovered_asset_version";
    public static final String NAMED_ASSETS_VERSION = "named_assets_version";
    public static final String VBLE_NOTIFICATIONS_ALWAYS_ON = "vlbe_notifications_always_on";
    public static final String VBLE_NOTIFICATIONS_NONE = "vble_notifications_none";
    public static final String VBLE_NOTIFICATIONS_CUSTOM = "vble_notifications_custom";
    public static final String ZONE_NOTIFICATIONS_ALWAYS_ON = "zone_notifications_always_on";
    public static final String ZONE_NOTIFICATIONS_NONE = "zone_notifications_none";
    public static final String ZONE_NOTIFICATIONS_CUSTOM = "zone_notifications_custom";
    public static final String VBLE = "vble";
    public static final String ZONE = "zone";
    /**
     * BIN_REF and PRODUCTS_REF hold the plain words bins and products; PRODUCTS_REF differs from
     * PRODUCTS above only by case.
     */
    public static final String BIN_REF = "bins";
    public static final String EXPERIENCE_TYPE = "experience_type";
    public static final String PRODUCTS_REF = "products";
    public static final String UPDATED = "updated";
    public static final String NOT_UPDATED = "not_updated";
    public static final String UUID = "uuid";
    /**
     * Values drop the word version: content_file and scheme_file.
     */
    public static final String CONTENT_FILE_VESRSION = "content_file";
    public static final String SCHEME_FILE_VESRSION = "scheme_file";
    public static final String MINUTES = "mins";
    public static final String SECONDS = "secs";
    /**
     * Kept as the text -1, so a numeric comparison against other versions needs Integer.parseInt
     * or similar first.
     */
    public static final String MINIMUM_VERSION = "-1";
    public static final String IS_FROM_ADD_FLOW = "isFromAddFlow";
    public static final String RANDOM_MAP_KEY = "random_map_key";
    /**
     * IS_APP_EXITED holds is_app_exit, and ISHELPNEEDED uses camelCase isHelpNeeded, so the values
     * cannot be guessed from the names.
     */
    public static final String IS_APP_EXITED = "is_app_exit";
    public static final String IS_HELP_ID_ADDED = "is_help_id_added";
    public static final String ISHELPNEEDED = "isHelpNeeded";
    /**
     * AssetsDownloader appends these file names to the icons/named and icons/discovered paths.
     */
    public static final String DISCOVERED_ASSET_FILE_NAME = "discovered.png";
    public static final String NAMED_ASSET_FILE_NAME = "named.png";
    /**
     * Each of the thirteen _DIR constants has a _LIST constant for the same region; _LIST values
     * equal their constant names, while several _DIR values spell the name out, such as PROD_DIR
     * holding PRODUCTION.
     */
    public static final String AWS_EAST_DIR = "AWS_EAST";
    public static final String CANARY_US_DIR = "CANARY_US";
    public static final String EU_DIR = "EU";
    public static final String PROD_DIR = "PRODUCTION";
    public static final String PROD_AWS_GOV_DIR = "PRODUCTION_AWS_GOV";
    public static final String PROD_AWS_UAE_DIR = "PRODUCTION_AWS_UAE";
    public static final String STAG_DIR = "STAGING";
    public static final String STAG_AWS_GOV_DIR = "STAGING_AWS_GOV";
    public static final String STAG_GCP_DIR = "STAGING_GCP";
    public static final String PROD_GCP_DIR = "PRODUCTION_GCP";
    public static final String PROD_AU_DIR = "PRODUCTION_AU";
    public static final String PROD_GCP_UK_DIR = "PRODUCTION_GCP_UK";
    public static final String PROD_GCP_CANADA_DIR = "PRODUCTION_GCP_CANADA";
    public static final String AWS_EAST_LIST = "AWS_EAST_LIST";
    public static final String EU_LIST = "EU_LIST";
    public static final String CANARY_US_LIST = "CANARY_US_LIST";
    public static final String PROD_LIST = "PROD_LIST";
    public static final String PROD_GCP_LIST = "PROD_GCP_LIST";
    public static final String PROD_AWS_GOV_LIST = "PROD_AWS_GOV_LIST";
    public static final String PROD_AWS_UAE_LIST = "PROD_AWS_UAE_LIST";
    public static final String PROD_AU_LIST = "PROD_AU_LIST";
    public static final String STAG_LIST = "STAG_LIST";
    public static final String STAG_GCP_LIST = "STAG_GCP_LIST";
    public static final String STAG_AWS_GOV_LIST = "STAG_AWS_GOV_LIST";
    public static final String PROD_GCP_CANADA_LIST = "PROD_GCP_CANADA_LIST";
    public static final String PROD_GCP_UK_LIST = "PROD_GCP_UK_LIST";
    public static final String SAME = "same";
    /**
     * String forms, not booleans; compare with equals, since == on Strings checks identity.
     */
    public static final String TRUE = "true";


    //Uber help model fields name
    public static final String kUsers = "users";
    /**
     * kUUIDKey holds id, not uuid; kNeedHelpUUIDPath and UUID hold uuid. kName and
     * kNeedHelpNamePath are both name, and kMobileNumber equals MOBILE_NUMBER.
     */
    public static final String kUUIDKey = "id";
    public static final String kRequests = "requests";
    public static final String kIsArrivalUpdated = "arrivalUpdated";
    public static final String kRequestInProgress = "request_progress";
    public static final String kMobileNumber = "mobile_number";
    public static final String kAssociate_Associated = "associate_associated";
    public static final String kIsCustomerPath = "isCustomer";
    public static final String kIsAvailable = "isAvailable";
    public static final String kUberHelpKey = "uber-help";
    /**
     * kMapIDPath and kMapNamePath equal uhMapId and uhMapName below, and kHelpLocXPath and
     * kHelpLocYPath equal uhLocx and uhLocy.
     */
    public static final String kMapIDPath = "mapID";
    public static final String kMapNamePath = "mapName";
    public static final String kNeedHelpUUIDPath = "uuid";
    public static final String kName = "name";
    public static final String kIsArrivedNamePath = "isarrived";
    public static final String kNeedHelpNamePath = "name";
    public static final String kNeedHelpPathComponent = "needhelp";
    public static final String kHelpDatePath = "date";
    public static final String kHelpLocXPath = "locx";
    public static final String kHelpLocYPath = "locy";


    public static final String kFirebaseInventoryRef = "inventory";
    public static final String kFirebaseHelpNeededRef = "help_needed";


    public static final String SET_SHOW_CUSTOMERS = "set_show_customers";
    public static final String SET_SHOW_AVAILABLE_ASSOCIATES = "set_show_available_associates";
    public static final String SET_SHOW_ASSOCIATES = "set_show_associates";

    public static final String uhWheelchair = "Wheelchair";
    public static final String uhAssistance = "Assistance";
    public static final String uhUserName = "user_name";
    public static final String uhIsServingARequest = "is_serving_a_request";
    /**
     * From uhLocx to uhStatus, apart from the request-state keys uhCurrentRequestKey through
     * uhCustomerCreatedRequestKey, each value is spelled exactly as one RequestValue field,
     * nineteen in all, so the two stay in step only if edited together.
     */
    public static final String uhLocx = "locx";
    public static final String uhLocy = "locy";
    public static final String uhContent = "content";
    public static final String uhMapId = "mapID";
    public static final String uhMapName = "mapName";
    /**
     * These six keys are snake_case and name no RequestValue field.
     */
    public static final String uhCurrentRequestKey = "current_request_key";
    public static final String uhIsCurrentActiveRequest = "is_current_request_active";
    public static final String uhCurrentRequestCreatedObject = "current_request_object";
    public static final String uhCustomerRequestSelection = "request_selection";
    public static final String uhCustomerRequestInstructions = "request_instructions";
    public static final String uhCustomerCreatedRequestKey = "customer_created_request_key";
    public static final String uhNotes = "notes";
    public static final String uhAssociateMapName = "associateMapName";
    public static final String uhAssociateMapId = "associateMapID";
    /**
     * The constant name has a double l, but its value is fulfilled_by, matching the RequestValue
     * field.
     */
    public static final String uhFullfilledby = "fulfilled_by";
    public static final String uhCreated = "created";
    public static final String uhAssociateLocx = "associateLocx";
    public static final String uhAssociateLocy = "associateLocy";
    public static final String uhCreatedBy = "created_by";
    public static final String uhEta = "eta";
    public static final String uhName = "name";
    public static final String uhModified = "modified";
    public static final String uhId = "id";
    public static final String uhLogs = "logs";
    public static final String uhStatus = "status";

    //experiences names
    protected static final String MIST_MAP_KEYS[] = {"WayfindingMist", "RequestForHelpMist"};
    /**
     * MICELLO_MAP_KEYS and ZENTARIO_MAP_KEYS hold the same Mist keys as MIST_MAP_KEYS.
     */
    protected static final String MICELLO_MAP_KEYS[] = {"WayfindingMist", "RequestForHelpMist"};
    /**
     * Protected, so these three arrays are readable only from this package or a subclass, unlike
     * the public WAY_FINDING arrays.
     */
    protected static final String ZENTARIO_MAP_KEYS[] = {"WayfindingMist", "RequestForHelpMist"};

    //notification data
    public static final String NOTIFICATION_FROM_UBER_FLOW_INTENT_EXTRA = "notificationFromUberFlow";
    public static final String OPENED_BY_NOTIFICATION_INTENT_EXTRA = "openedByNotification";
    public static final String INVITATION_NAME = "invitation_name";
    /**
     * INVITATION_NAME_INTENT_EXTRA is invitationName in camelCase while INVITATION_NAME is
     * invitation_name, so the two are distinct keys.
     */
    public static final String INVITATION_NAME_INTENT_EXTRA = "invitationName";
    public static final String INVITATION_SECRET_INTENT_EXTRA = "invitationSecret";
    public static final String PRIVACY_POLICY_URL = "https://www.juniper.net/us/en/privacy-policy/";

}
