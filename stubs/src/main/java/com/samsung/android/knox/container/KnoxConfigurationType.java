// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.container.KnoxConfigurationType on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.container;

public class KnoxConfigurationType {

    private final String name;
    private String customHomeScreenWallpaper;

    public KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCustomHomeScreenWallpaper() {
        return customHomeScreenWallpaper;
    }

    public void setCustomHomeScreenWallpaper(String wallpaper) {
        customHomeScreenWallpaper = wallpaper;
    }
}
