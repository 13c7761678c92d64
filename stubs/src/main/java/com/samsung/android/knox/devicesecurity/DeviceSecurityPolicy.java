// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.devicesecurity;

public class DeviceSecurityPolicy {

    private String clipboardText;

    public boolean addClipboardTextData(String text) {
        clipboardText = text;
        return true;
    }

    public boolean clearClipboardData() {
        clipboardText = null;
        return true;
    }
}
