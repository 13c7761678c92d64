/*
 * Declares an empty public class with no members.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

public class KNOXCallback {
}
