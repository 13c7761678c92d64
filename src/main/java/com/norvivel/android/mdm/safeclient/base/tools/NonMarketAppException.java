/*
 * A checked exception that carries no message or fields.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

public class NonMarketAppException extends Exception {

    private static final long serialVersionUID = 1L;
}
