/*
 * Declares OnLockedBootReceiver with no fields or methods.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

public class OnLockedBootReceiver {

}
