/*
 * Holds the EnrollmentActivity given at construction and returns it on request.
 */
package com.norvivel.android.mdm.safeclient.ui;

public class AppSettings
{
    private final EnrollmentActivity enrollmentActivity;

    public AppSettings(EnrollmentActivity enrollmentActivity)
    {
        this.enrollmentActivity = enrollmentActivity;
    }

    public EnrollmentActivity getEnrollmentActivity()
    {
        return enrollmentActivity;
    }
}
