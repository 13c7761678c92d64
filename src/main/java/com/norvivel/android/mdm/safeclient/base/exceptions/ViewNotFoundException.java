package com.norvivel.android.mdm.safeclient.base.exceptions;

import android.app.Activity;
import android.view.View;

public class ViewNotFoundException extends Exception {
    private static final long serialVersionUID = 3110847980984739502L;

    /**
     * Use static {@link #findViewOrFail} method to get ViewNotFoundException or to find View.
     *
     * @param viewId not found res ID of the view.
     */
    private ViewNotFoundException(int viewId) {
        // The ID is printed as a plain integer, not as a resource name.
        super("View with resource ID " + viewId + " wasn't found!");
    }

    /**
     * Tries to find View and returns it on success, otherwise - throws ViewNotFoundException.
     *
     * @param activity the activity in which we search the view.
     * @param id       the view ID.
     * @return found view.
     * @throws ViewNotFoundException will be thrown if view wasn't found.
     */
    public static View findViewOrFail(Activity activity, int id) throws ViewNotFoundException {
        final View view = activity.findViewById(id);
        if (view == null) {
            // view is NULL here, so we need to throw an exception here with correct info.
            throw new ViewNotFoundException(id);
        }
        return view;
    }
}
