/*
 * Declares an empty public class in the web package, with no members.
 */
package com.norvivel.android.mdm.safeclient.base.web;

public class SSLHandshakeInterceptor {
}
