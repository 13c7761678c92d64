/*
 * Carries a service error as a code name and a code number. Because it extends Throwable directly,
 * catch (Exception) blocks do not catch it.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

public class ServiceException extends Throwable {

    private String codeName;
    private int codeNumber;

    public String getCodeName() {
        return codeName;
    }

    public int getCodeNumber() {
        return codeNumber;
    }

    public ServiceException(String codeName, int codeNumber) {
        this.codeName = codeName;
        this.codeNumber = codeNumber;
    }

}
