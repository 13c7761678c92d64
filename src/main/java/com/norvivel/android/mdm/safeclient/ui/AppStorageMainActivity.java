/*
 * Shows an app catalogue as swipeable category tabs. onCreate either reuses a category list
 * retained from a previous instance across a configuration change, or starts a ParseXML task on
 * the URL extra. The task reports back through processFinish, which stores the list and then
 * builds the pager via prepareData. On a zero result it instead shows an empty tab and a dialog
 * that closes the activity. The parser task belongs to this instance and is cancelled in
 * onDestroy.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.appstorage.AsyncResponse;
import com.norvivel.android.mdm.safeclient.appstorage.CustomFragmentPagerAdapter;
import com.norvivel.android.mdm.safeclient.appstorage.entity.AppCategory;
import com.norvivel.android.mdm.safeclient.appstorage.entity.PageItem;
import com.norvivel.android.mdm.safeclient.appstorage.parsers.ParseXML;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.util.ArrayList;
import java.util.Locale;

public class AppStorageMainActivity extends FragmentActivity implements AsyncResponse {
    private static final String TAG = Constants.TAG_PREFFIX + "AppStorage";
    /**
     * One task object per activity instance; an AsyncTask can be executed only once, so each new
     * instance gets its own.
     */
    private final ParseXML asyncTask = new ParseXML(this);
    /**
     * Null until processFinish delivers a list or a retained list is restored; this is also the
     * value handed on at a configuration change.
     */
    private ArrayList<AppCategory> appstorageResultArray = null;

    public AppStorageMainActivity() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appstorage_activity_main);

        Bundle extras = getIntent().getExtras();

        // Stays empty when the activity starts without extras, and then nothing is downloaded.
        String url = "";
        if (extras != null) {
            url = extras.getString("URL");
            if (Release.VERBOSE) {
            }
        }

        // Set before execute so the parsed result reaches this activity's processFinish.
        asyncTask.delegate = this;

        ArrayList<AppCategory> array =
                (ArrayList<AppCategory>) getLastCustomNonConfigurationInstance();
        // A retained list skips the download entirely; with no retained list and a missing or
        // blank URL, the pager is left without an adapter.
        if (array != null) {
            this.appstorageResultArray = array;
            prepareData();
        } else {
            if (url != null && url.trim().length() > 0) {
                asyncTask.execute(url);
            }
        }

        try {


            // Only this MDM identifier gets the dark top-bar background; the catch keeps a missing
            // action bar or drawable from failing onCreate.
            if (Release.MDM_POST_PARAMTER_ID.equalsIgnoreCase("o2mdm")) {
                getActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.top_bar_dark));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the current list to the next instance across a configuration change. The list is
        // null while the download is still running or if the parser delivered null.
        return appstorageResultArray;
    }

    @Override
    protected void onDestroy() {
        // Asks the running parse to stop, interrupting it if needed, when this instance goes away.
        asyncTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void processFinish(ArrayList<AppCategory> output, long result) {
        // Stored before the branch, so the list is retained on rotation whichever path runs.
        appstorageResultArray = output;

        // Any non-zero result is treated as data and goes to prepareData; only exactly zero takes
        // the empty path below.
        if (result != 0) {
            prepareData();
            return;
        }

        CustomFragmentPagerAdapter mAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        PagerTabStrip mPagerTabStrip = (PagerTabStrip) findViewById(R.id.strip);
        mPagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mPagerTabStrip.setTextSpacing(50);
        mPagerTabStrip.setNonPrimaryAlpha(0.3f);
        mPagerTabStrip.setDrawFullUnderline(true);
        mPagerTabStrip.setTextColor(Color.WHITE);
        mPagerTabStrip.setTabIndicatorColor(Color.WHITE);

        {
            PageItem pageItem = new PageItem();
            pageItem.title = getString(R.string.no_applications);
            pageItem.fragmentKind = 0;
            pageItem.appList = new ArrayList<>();
            mAdapter.addItem(pageItem);
        }

        mPager.setAdapter(mAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.appstorage_activity_title));
        builder.setMessage(getString(R.string.no_applications));
        // Accepting the dialog closes the activity, so a zero result ends this screen once the
        // user confirms.
        builder.setPositiveButton(getString(R.string.button_accept), (dialog, id1) -> {
            finish();
        });
        builder.create().show();

    }

    private void prepareData() {

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        PagerTabStrip mPagerTabStrip = (PagerTabStrip) findViewById(R.id.strip);
        mPagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mPagerTabStrip.setTextSpacing(50);
        mPagerTabStrip.setNonPrimaryAlpha(0.3f);
        mPagerTabStrip.setDrawFullUnderline(true);
        mPagerTabStrip.setTextColor(Color.WHITE);
        mPagerTabStrip.setTabIndicatorColor(Color.WHITE);
        try {

            CustomFragmentPagerAdapter mAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());

            // Each category becomes one tab titled with its name upper-cased in the device locale,
            // e.g. a category named games shows as GAMES. A null or empty list gets one
            // placeholder tab and a toast instead.
            if (appstorageResultArray != null && appstorageResultArray.size() > 0) {
                for (AppCategory appCat : appstorageResultArray) {
                    Locale locale = Locale.getDefault();
                    PageItem pageItem = new PageItem();
                    pageItem.title = appCat.categoryName.toUpperCase(locale);
                    pageItem.fragmentKind = 0;
                    pageItem.appList = appCat.products;
                    mAdapter.addItem(pageItem);
                }
            } else {
                PageItem pageItem = new PageItem();
                pageItem.title = "No applications";
                pageItem.fragmentKind = 0;
                pageItem.appList = new ArrayList<>();
                mAdapter.addItem(pageItem);
                try {
                    AppToast.makeText(25, this, getString(R.string.no_applications));
                } catch (Throwable ignore) {
                }
            }

            mPager.setAdapter(mAdapter);
        } catch (Exception e) {
            AppLog.e("Exception", e.toString());
        }
    }
}
