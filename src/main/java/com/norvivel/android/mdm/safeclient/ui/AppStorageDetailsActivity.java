/*
 * Shows the details of one app-store entry with an install button. The caller sets the static app
 * field before starting the activity; onCreate copies it into item, decodes the optional base64
 * icon, fills the title, company and value text, and passes install clicks to
 * AppStorageHelper.UI_onPressedInstall. The action bar color changes only for one release id.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.appstorage.entity.App;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class AppStorageDetailsActivity
        extends Activity
{
    /**
     * Static hand-off to the next instance. If it is null at onCreate, the resulting
     * NullPointerException is only logged and the layout stays unfilled.
     */
    public static App app;

    private final static String TAG = Constants.TAG_PREFFIX + "APPSTORAGE";

    private App item;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appstorage_item_app_details);
        try
        {
            this.item = app;

            // The icon is decoded only when the string is non-empty. decodeByteArray returns null
            // for bytes it cannot decode, which leaves the image view empty.
            if (this.item.iconBitmapB64 != null && this.item.iconBitmapB64.length() > 0)
            {
                byte[] decodedString = Base64.decode(this.item.iconBitmapB64, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                ImageView img = (ImageView) findViewById(R.id.image_view);
                img.setImageBitmap(bmp);
            }

            // These logs read the static field rather than item; both refer to the same object at
            // this point.
            AppLog.i(TAG, "app:href = " + app.href);
            AppLog.i(TAG, "app:mdmurl = " + app.mdmUrl);
            AppLog.i(TAG, "app:directUrl = " + app.getDirectUrl());

            AppLog.i(TAG, "app:hasLegacy = " + app.isHasLegacy());
            AppLog.i(TAG, "app:hasApk = " + app.isHasAPK());
            AppLog.i(TAG, "app:hasDirect = " + app.isHasDirect());
            AppLog.i(TAG, "app:hasPlay = " + app.isHasPlay());

            TextView titleTV = (TextView) findViewById(R.id.title_text_view);
            TextView companyTV = (TextView) findViewById(R.id.company_text_view);
            TextView valueTV = (TextView) findViewById(R.id.value_text_view);

            titleTV.setText(this.item.title);
            // subText2 fills the company view and subText fills the value view. The company view
            // scrolls, so long text stays readable within its fixed height.
            companyTV.setText(this.item.subText2);
            valueTV.setText(this.item.subText);

            companyTV.setMovementMethod(new ScrollingMovementMethod());

            Button button = (Button) findViewById(R.id.b_install);
            // The helper receives this activity, the entry and the button itself.
            button.setOnClickListener(c -> AppStorageHelper.UI_onPressedInstall(AppStorageDetailsActivity.this, item, button));
        }
        catch (Exception e)
        {
            AppLog.e(TAG, e.toString(), e);
        }

        try
        {
            // The action bar is recolored only when the release's post parameter id equals this
            // fixed id, ignoring case. Errors such as a missing action bar are printed and
            // ignored.
            if (Release.MDM_POST_PARAMTER_ID.equalsIgnoreCase( "o2mdm"))
            {
                getActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.top_bar_dark));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Only finishes this screen, returning to whatever launched it.
        finish();
    }
}
