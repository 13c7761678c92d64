// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.browser.BrowserPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.browser;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class BrowserPolicy {

    private final Map<String, String> bookmarks = new HashMap<>();

    public boolean addWebBookmarkBitmap(Uri url, String title, Bitmap icon) {
        bookmarks.put(String.valueOf(url), title);
        return true;
    }

    public boolean deleteWebBookmark(Uri url, String title) {
        return bookmarks.remove(String.valueOf(url)) != null;
    }
}
