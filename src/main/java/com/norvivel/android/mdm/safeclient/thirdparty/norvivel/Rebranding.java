/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.norvivel;

class Rebranding
{
}
