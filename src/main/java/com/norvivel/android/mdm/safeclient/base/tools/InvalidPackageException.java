package com.norvivel.android.mdm.safeclient.base.tools;

/**
 * The file given for an install is not a package the system can read.
 */
public class InvalidPackageException extends Exception {

    public InvalidPackageException(String message) {
        super(message);
    }
}
