/*
 * Replacement for androidx.enterprise:enterprise-feedback's ReceivedKeyedAppState, which no registry here
 * serves: one app state as KeyedAppStatesService received it.
 */
package androidx.enterprise.feedback;

public class ReceivedKeyedAppState {

    private final String packageName;
    private final long timestamp;
    private final String key;
    private final String message;
    private final String data;

    ReceivedKeyedAppState(String packageName, long timestamp, String key, String message, String data) {
        this.packageName = packageName;
        this.timestamp = timestamp;
        this.key = key;
        this.message = message;
        this.data = data;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
