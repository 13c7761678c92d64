// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.custom.SystemManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.custom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Every setter answers 0 (success) and keeps the value. */
public class SystemManager {

    private final Map<String, Object> settings = new HashMap<>();
    private final Set<String> removedWidgets = new HashSet<>();

    public int removeWidget(String packageName) {
        removedWidgets.add(packageName);
        return 0;
    }

    public int setAudioVolume(int stream, int level) {
        settings.put("audioVolume" + stream, level);
        return 0;
    }

    public int setForceAutoStartUpState(int state) {
        settings.put("forceAutoStartUp", state);
        return 0;
    }

    public int setRecentLongPressActivity(String activity) {
        settings.put("recentLongPress", activity);
        return 0;
    }

    public int setVolumeControlStream(int stream) {
        settings.put("volumeControlStream", stream);
        return 0;
    }

    public int setVolumePanelEnabledState(boolean enable) {
        settings.put("volumePanel", enable);
        return 0;
    }
}
