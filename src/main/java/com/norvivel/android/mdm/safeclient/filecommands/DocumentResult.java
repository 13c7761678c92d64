package com.norvivel.android.mdm.safeclient.filecommands;

import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

/**
 * What a pushed document gave: the report body sent to push_report.php, the return code, the
 * last message and, when the document is still running, its async status.
 */
public class DocumentResult {

    private final String body;
    private final int errorCode;
    private final String message;
    private final Payload.Async asyncStatus;

    public DocumentResult(String body, int errorCode, String message, Payload.Async asyncStatus) {
        this.body = body;
        this.errorCode = errorCode;
        this.message = message;
        this.asyncStatus = asyncStatus;
    }

    public String getBody() {
        return body;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Payload.Async getAsyncStatus() {
        return asyncStatus;
    }
}
