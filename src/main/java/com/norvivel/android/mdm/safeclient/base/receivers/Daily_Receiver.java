/*
 * Declares an empty class with no fields or methods.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

public class Daily_Receiver {
}
