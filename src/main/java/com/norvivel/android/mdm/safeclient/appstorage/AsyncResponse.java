package com.norvivel.android.mdm.safeclient.appstorage;

import com.norvivel.android.mdm.safeclient.appstorage.entity.AppCategory;

import java.util.ArrayList;

/**
 * Receives the catalogue loaded by ParseXML: the categories with their valid apps, and the number
 * of applications the server listed (valid or not).
 */
public interface AsyncResponse {
    void processFinish(ArrayList<AppCategory> output, long result);
}
