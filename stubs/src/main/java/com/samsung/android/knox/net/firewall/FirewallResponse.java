// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.firewall.FirewallResponse on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {

    public enum ErrorCode { NO_ERROR, INVALID_PARAMETER }

    private final ErrorCode errorCode;

    public FirewallResponse(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
