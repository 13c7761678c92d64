/*
 * Holds an app's display name, package name and version values.
 */
package com.norvivel.android.mdm.safeclient.helpers;

class PInfo {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
}
