package com.norvivel.android.mdm.safeclient.main;

/**
 * The requests a user (or the client itself) leaves for the daemon. Each is kept as a flag named
 * after its constant (UserRequestHelper.add) and read on the next service pass.
 */
public class MDMServiceClient {

    public enum UserRequests {
        FORCE_BACKUP,
        FORCE_CONNECTION,
        RESET_DATA,
        NEW_SECURITY_CODE_ENTERED,
        CHANGE_SECURITY_CODE,
        SET_OFFLINE_MODE,
        SET_ONLINE_MODE
    }
}
