/*
 * One page of apps: a title, its app list and a layout kind, GRID or RELATIVE.
 */
package com.norvivel.android.mdm.safeclient.appstorage.entity;

import java.util.ArrayList;

public class PageItem {
    public static final int GRID = 0;
    public static final int RELATIVE = 1;

    public ArrayList<App> appList;
    public String title;
    public int fragmentKind;
}
