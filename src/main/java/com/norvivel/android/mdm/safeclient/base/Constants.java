/*
 * Collects the client's shared constants: names of stored keys and tables, notification and
 * request ids, time spans in milliseconds, log tag prefixes, and enums for keys, flags,
 * collections, timers and policy types. Every field is static final. TAG_PREFFIX and TAG_PREFFIX_W
 * are the only fields built from another class; they copy Release.LOG_PREGIX once, when Constants
 * is initialized. MDMClient passes Keys and Flags constants through toString() as storage keys, so
 * those enum names are stored data too. getKey() is the only method and joins two private string
 * parts with the device manufacturer.
 */
package com.norvivel.android.mdm.safeclient.base;

import android.os.Build;

public class Constants {

    // Push service used for the tokens
    public enum PushServiceTypes {
        /**
         * This name is lower case, unlike the other constants here, and Enum.valueOf matches case
         * exactly, so text read back must be "fcm", not "FCM".
         */
        fcm,
        Unknown
    }

    /**
     * Declaration order fixes each constant's ordinal(), so adding a constant anywhere but the end
     * shifts the ordinals of the ones after it.
     */
    public enum RemoteConfigurationStatus {
        SentToApp,
        SafetyNetAttestationStatement,
        ConfirmedByAppWithSuccess,
        ConfirmedByAppWithFailure
    }

    public static final int ACTIVATATION_RESULT_ID = 123;

    /**
     * Each key here is looked up by its exact text, so once data has been stored under it, the
     * value must stay stable; the constant name can change freely.
     */
    public static final String BLACKLISTED_APP_POLICY = "blacklisted_app_policy";
    public static final String MANDATORY_APP_POLICY = "mandatory_app_policy";
    public static final String VALID_CONNECTION_COUNT = "valid_connection_count";
    public static final String DATA_GATHERING_COUNT = "data_gathering_count";

    public static final String SECURITY_CODE_FIRST_TIME = "securityCodeFirstTime";
    /**
     * The key text is "activation_data", which differs from the constant's name, so searching the
     * store for "activation_details" will not find this entry.
     */
    public static final String ACTIVATION_DETAILS = "activation_data";
    public static final String TRIMMED_BODY = "trimmed_body";
    public static final String LAST_SUCCESSFUL_CONNECTION_SETTINGS = "LAST_SUCCESSFUL_CONNECTION_SETTINGS";
    public static final String MANUAL_ACTIVATION_FILENAME = "activation.qr";

    /**
     * These flag values equal their constant names, unlike FLAG_STOP_PUSH_SERVICE below, whose
     * value drops the FLAG_ prefix.
     */
    public static final String POWER_OFF_FLAG = "POWER_OFF_FLAG";
    public static final String REBOOT_FLAG = "REBOOT_FLAG";
    public static final String SIM_CHANGE_FLAG = "SIM_CHANGE_FLAG";
    public static final String BLUETOOTH_POLICY_FLAG = "BLUETOOTH_POLICY_FLAG";
    public static final String VERIFY_PIN_FLAG = "VERIFY_PIN_FLAG";

    public static final String FLAG_STOP_PUSH_SERVICE = "STOP_PUSH_SERVICE";

    public static final String SERVER_URL_KEY = "server_url";
    public static final String CURRENT_VERSION = "current_app_version";
    /**
     * The key text is only "state" and has nothing to do with the constant's name, so any other
     * "state" key in the same store would share this entry.
     */
    public static final String HIDDEN_STATE_FLAG = "state";

    public static final String DOCUMENT_TABLE = "documents";
    public static final String SHORTCUTS = "shortcut_requests";
    public static final String CREATED_SHORTCUTS = "created_shortcuts";

    public static final String PUSH_COMMAND_ACTIVATION = "pushCommandActivation";

    public static final String STANDALONE_SFC_ACTIVATION = "standalone_sfc_activation";
    public static final String STANDALONE_SFC_BOOKMARKS_UPDATE = "standalone_sfc_bookmarks_update";

    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900,000. The product is computed as an int
     * and then widened to long, which is well within int range at this size.
     */
    public static final long POLICY_CHECK_INTERVAL = 15 * 60 * 1000;

    /**
     * The value, not the constant, is the stored name; NETWORK_LOG_TABLES and
     * ACCESS_POINT_POLICY_TABLES each hold a single name despite their plural.
     */
    public static final String MESSAGES_TABLE_NAME = "messages";
    public static final String REQUESTS_TABLE_NAME = "requests";
    public static final String ACTIVITY_TABLE_NAME = "activity";
    public static final String FILE_COMMANDS_TABLE_NAME = "commands";
    public static final String NETWORK_LOG_TABLES = "network_log";
    public static final String SECURITY_FILE_CONTAINER_TABLE_NAME = "security_file_container";
    public static final String POLICY_ACTIONS = "policy_actions";
    public static final String APPLICATION_POLICIES_TABLE_NAME = "application_policies";
    public static final String APP_UPDATES = "app_updates";
    public static final String APP_UPDATE_HISTORY = "app_update_history";
    public static final String ENCRYPTED_DATABASE_NAME = "nosqlv15.db";
    public static final String CLIENT_START_TIME = "client_start_time";
    public static final String ACCESS_POINT_POLICY_TABLES = "apn_policies";
    public static final String BLUETOOTH_POLICY = "bluetooth_policy";
    public static final String MEMORY_POLICY = "memory_policy";
    public static final String KNOX_TRANSPARENCY = "knox_transparency";
    public static final String DEVICE_ENCRYPTION_POLICY = "POLICY_DeviceEncryption";

    public static final String KEY_VALUE_TABLE_NAME = "key_values";

    public static final String OLD_SECURITY_KEY = "security_settings";
    public static final String RIAP_POLICY = "riap_policy";
    public static final String NOTIFICATION_COLLECTION = "Notifications";

    //Collection of all commands that should be executed
    public static final String PUSH_COMMANDS_COLLECTION = "pushCommands";

    // KNOX LICENSE
    public static final long KNOX_LICENSE_ACCEPTED_STATE = 1;
    public static final long KNOX_LICENSE_REMOVE_STATE = 2;
    public static final String KNOX_LICENSE = "knox_license";

    /**
     * CRLF is the two-character carriage return plus line feed sequence; LF is the single line
     * feed.
     */
    public static final String CRLF = "\r\n";
    public static final String LF = "\n";

    /**
     * Concatenates part 3, then part 2, then Build.MANUFACTURER, so a value computed on one device
     * differs from one computed on a device that reports another manufacturer. Both parts are
     * compile-time constant strings, so declaring them further down does not affect their values
     * here.
     */
    public static String getKey() {
        return encryption_key_3 + encryption_key_2 + Build.MANUFACTURER;
    }

    public static final char COMA = ',';
    public static final char SEMICOLON = ';';
    public static final char SPACE = ' ';

    /**
     * Read only by getKey(), which places it after encryption_key_3.
     */
    private static final String encryption_key_2 = "ENCRYPTION_KEY_PART_2";

    private static final String encryption_key_3 = "ENCRYPTION_KEY_PART_3";

    public static final int MAXIMUM_SPLIT_SMS_ELEMENTS = 15;

    //DA constraints
    public static final int ACTIVATE_DISABLED = 1;
    /**
     * The three values are distinct single bits (1 is bit 0, 8 is bit 3, 32 is bit 5), so any mix
     * of them can be ORed into one int and tested with & without overlap.
     */
    public static final int OFFLINE_DISABLED = 8;
    public static final int RESET_DATA_DISABLED = 32;

    public static final int REQUEST_CODE_START_ENCRYPTION = 2;

    /**
     * Has the same value, 1023, as UNINSTALL_APP_NOTIFICATION_ID. Android treats two notifications
     * posted by one app with the same id and tag as the same notification, so the later one
     * replaces the earlier.
     */
    public static final int AFW_PROVISIONING_NOTIFICATION_ID = 1023;

    //Notification for the Access point policies applied
    public static final int ACCESS_POINT_NOTIFICATION_ID = 10009;
    /**
     * Typed long, so the multiplication in TIME_1_DAY is carried out in long arithmetic.
     */
    public static final long TIME_1_MINUTE = 60 * 1000;
    /**
     * The same span as TIME_1_MINUTE (60,000 ms), but typed int, the type that connection timeout
     * setters such as URLConnection.setConnectTimeout take.
     */
    public static final int CONNECTION_TIMEOUT_MS = 60000;
    public static final String DEBUG_VERSION = "6.14.00";
    /**
     * 24 * 60 * 60,000 = 86,400,000 ms, which is one day.
     */
    public static final long TIME_1_DAY = 24 * 60 * TIME_1_MINUTE;
    /**
     * 1 * 1000 = 1,000 ms.
     */
    public static final long TIME_1_SECOND = 1 * 1000;
    public static final int MAX_APN_POLICIES = 5;
    public static final int SIM_CHANGE_WARNING = 10006;
    public static final int UNINSTALL_APP_NOTIFICATION_ID = 1023;
    public static final int POLICY_ACTIVITY_NOTIFICATION_ID = 1017;
    public static final long WipeBySimChangeTimeout = 120;
    public static final String ThirdPartyPreffix = "ThirdPartyCommand-";

    /**
     * Evaluated once, when Constants is initialized; with Release.LOG_PREGIX at "7P" this gives
     * "7P-". LOG_PREGIX is not final, so a later assignment to it never reaches this field.
     */
    public static final String TAG_PREFFIX = Release.LOG_PREGIX + "-";
    /**
     * Has no hyphen, so the default prefix gives "7PW".
     */
    public static final String TAG_PREFFIX_W = Release.LOG_PREGIX + "W";

    /**
     * An enumeration for stored file content
     */
    public enum Filenames {
        SimulateOnBoot
    }

    /*
     * An enumeration for timed utilities
     */
    public enum Timers {
        LastSuccessfulConnection,;

        Timers() {
        }
    }


    //Used for async operations
    public enum Collections {
        EsimSubscriptionIds,

        AsyncJobs,
        FilesToDeletBeforeWipe,


        ApplicationVerifier,
        PolicyUserCommandsList,
        Locations,
        Policies,
        ForensicLog,
        UploadJobs,
        Automations,
        ;

        Collections() {
        }

        /**
         * An enumeration for applied types
         */
        public enum AsyncAction {
            DeleteESIM,
            DownloadESIM
        }
    }

    /**
     * Names serve as storage keys through toString(), as MDMClient does with UninstallState. Keep
     * each name exactly as spelled (for example ConnecitonChangePolicy or Location_UI_Accpted),
     * because renaming one changes the key and leaves values stored under the old name unreachable
     * through the new one.
     */
    public enum Keys {
        ForceNativeKiosk,

        LastUserRemovedAt, // The last time we got a user removed intent
        LastSecondaryUserEphemeral,
        LastUserSwitchRequest, // The userID of the last time we got a user switch intent
        LastUserSwitchForUser10, // The last time we got a user switch intent for user 10
        ApplicationResetList,
        EnableLegacyAppList,
        LastAppHistoryId,
        NotifyServerUpdates,
        AffiliationId,
        PrimaryUserId,
        Location_DO_Notice,
        Location_TrackDevice,
        KnoxActivationMode,
        Location_EnsurePermissions,

        Location_Requested,
        ConnectOnSuccessfulLocation,
        //Play Integrity
        PlayIntegrityAttestation,
        AppInventoryOptimizeCalculation,
        PlayIntegrityAttestationStatement,
        PlayIntegrityAttestationResult,
        ServConnectionsSinceBoot,
        PauseConnectionsEnabled,
        PauseConnectionsUntil,
        ServerErrorCount,


        SafetyNetAttestationStatement,
        SafetyNetAttestation,
        SafetyNetAttestationResult,

        KnoxAttestationResult,
        KnoxAttestation,

        FCM_Token,
        RandomImei,
        AuthToken,
        LastManualForceConnect,
        LastServiceLoopFinishedAt,

        ActivationOrigin,
        LastSentSessionKey,
        setOverrideApnsEnabled, // apn

        KnoxLicenseUsed,
        ZebraCallback,

        ScreenTimeoutInSeconds,
        PasswordPolicyState, // 1 = stored password policy to apply, 2 = applied
        ParentPasswordPolicyState,
        LockDownActiveApps,
        CurrentPushService,
        GoogleCloudMessagingAppVersion,
        PushConfigurationSettings,
        SafeActivationParameters,
        SafeActivationSuccess,
        KnoxActivationSuccess,
        StoredBuildVersion,
        DebugMode,
        AFWProvisioningState,
        AFWProfileName,
        AFWProvisioningActivation, // original activation data
        RemotePayload,
        RemoteReception,
        RemoteUpdateAt,
        CertificatePin,
        ConnectionStatusHelper,
        DefaultSecurityCode,
        AFW_NFC_Provisioning,
        Ownership,
        LastConfirmedMSISDN,
        ChangeDetection,
        ActivationURL,

        WipeState,
        SendDeviceConfiguration,
        ManagedApns,
        AFW_NFC_Wizard,
        AFW_NFC_QRActivation,
        DeactivateState,
        UninstallState,
        RemotePayloadState,
        ServerVersion,
        SecurityCode,
        AFW_COSU_BootAppPackageName,
        ELM_ActivationReminder,
        SSPEnabled,
        FirstConnection,
        ConnecitonChangePolicy,
        MultiuserPolicy,
        LastValidActiveSyncId,
        VisualStatus,
        AppRestrictions,
        EncryptionStatus,
        SerialNumber,
        AppInventoryChange,
        AppInventoryCalculation,
        AppInventorySentSuccess,
        AppAddedToBatteryOptimizationWhiteList,
        CreateProfilePolicy,
        UserCertificates,
        AuditLog,

        ResetPasswordTokenPolicyAt,
        ResetPasswordTokenPolicy,
        ResetPasswordToken,
        PrimaryUserToken,
        PrimaryUserPayload,
        PrimaryUserPayloadProcessedAt,

        Location_UI_Accpted,
        SecondaryProfileMode,

        LocalOperations,
        ForceUpdateKiosk,
        KioskConfiguration, // For holding the kioskconfiguration action

        ;

        Keys() {
        }
    }

    /**
     * These names are key text in the same way; MDMClient sets AdminRightsRemoved by its
     * toString() name.
     */
    public enum Flags {
        ConnectionsSinceBoot,
        PasswordSetByServerAt,
        ParentProfilePasswordSetByServerAt,
        ParentProfilePasswordClearedByServerAt,
        PasswordClearedByServerAt,
        ParentProfilePasswordChangedAt,
        PasswordChangedAt,
        EnrollmentKnoxActivation,
        KME_Setup,
        EnrolledAt,
        EnrollmentID,

        Enrollment,
        LastActiivtyCheck,
        LastBootCheck,
        ManagedProfileConfiguration,
        ProvisioningDone,
        RequestUninstall,
        Reboot,
        ZTEDevice,
        SMSInboxScan,
        LastActivationAt,
        ChangeKnoxPassword,
        OnBoot,
        ShowPoliciesActivity,
        LastDeactivation,
        LastDeviceAdminDisabled, // we were disabled as device admin
        AfwProfileProvisioning,
        AdminRightsRemoved,
        AfWDeviceOnwer,
        KMEActivation,
        KMEDevice,
        ActivatedWithVersion,
        ServerUnstrusted,
        CreatedAt,
        AFW_LastTimeAt,
        AFW_LastValidAccountSupport,
        AFW_AccountSupport,
        AFW_WorkingEnvironment,
        KNOXActivation,
        KnoxDozeProtection,
        ClientHidden,
        AFW_AccountRemoved,
        ACCOUNT_REAUTH_REQUIRED,
        ReInstall,
        ;

        Flags() {
        }
    }

    public enum KnoxTransparencyStatus {
        Unknown,
        OnlyKNOX,
        OnlySAFE,
        UseKNOXifAvailable
    }

    /*
     * An enumeration with all policy types
     */
    public enum PolicyType {
        /**
         * Mixes CamelCase and upper-case names (ActivateSafe beside START_DEVICE_ENCRYPTION), and
         * valueOf accepts each name only in its exact form.
         */
        CreateShortcut,
        GetMicrosoftAuthenticatorDeviceId,
        BackupAndRestore,
        AskPermissionsAndThenRestore,
        Restore,
        LockTaskApp,
        DownloadApp,
        OpenApp,
        ExecuteService,
        DownloadAppInProgress,

        CanRequestPackageInstalls,
        ExecuteIntent,
        START_DEVICE_ENCRYPTION,
        ActivateSafe,

        APN_WIFI_ADD,
        APN_GPRS_ADD,
        APN_RESTRICT_WIFI,
        APN_RESTRICT_GPRS,
        BLUETOOTH_DISABLE,
        BLUETOOTH_CANCEL_DISCOVERY,
        BLUETOOTH_ENABLE,
        BLUETOOTH_START_DISCOVERY,
        MISSING_MANDATORY_APP,
        PRESENT_BLACKLISTED_APP,
        FREE_MEMORY_NEEDED,
        FREE_EXTERNNAL_MEMORY_NEEDED,
        FREE_PHONE_MASS_MEMORY_NEEDED,
        FREE_PHONE_FLASH_MEMORY_NEEDED,
        UNKNOWN,
        DEFINE_NEW_PASSWORD,
        PushDisplayNotification,
        MandatoryAPNs,
        SomeMandatoryApnsWhereRemoved,
        InstallAplication,
        UninstallAplication,
        OWNERSHIP_IDENTIFY_MSISDN,
        LocationPermissionsAccepted,
        LocationPermissions,
        ReadPhoneStatePermission,
        WriteExternalStoragePermission,
        ReceiveSMSPermission,
        ReadSMSPermission,
        DEFINE_NEW_PASSWORD_PARENT,
        WriteSettings,
        AdminGranted,
        RequestHuaweiProtectedApp,
        InstallAplicationByUser,
        InstallDownloadedApp,
        RemoveBatteryOptimization,
        OpenIntent,
        AllowOverlay,
        LocationPermissionsStatementOnly,
        PlaySound,
        KnoxFOTA,
        BatteryOptimization,
        ESIM,
        CREATE_PROFILE,

        ;

        PolicyType() {
        }
    }
}
