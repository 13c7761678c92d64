/*
 * Declares an empty public class with no fields or methods.
 */
package com.norvivel.android.mdm.safeclient.ui;

public class UserHandle {
}
