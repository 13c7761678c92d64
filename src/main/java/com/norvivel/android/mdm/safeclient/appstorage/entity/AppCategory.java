/*
 * A named group of App entries, filled by the XML parser.
 */
package com.norvivel.android.mdm.safeclient.appstorage.entity;

import java.util.ArrayList;

public class AppCategory {
    public ArrayList<App> products;
    public String categoryName;
}
