package com.norvivel.android.mdm.safeclient.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.security.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.mdm.ManagementServer;

/**
 * The app catalogue, from the main screen's button to an install, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStorageTest {
    private Context context;
    private StandInFixture standIn;
    private String mobile;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture();
        standIn.enrol(context);
        mobile = "https://127.0.0.1:" + standIn.server.getPort() + "/" + StandInFixture.PAGE + "/mobile/";
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    @Test
    public void catalogueFromTheMainScreenShowsCategoriesOpensDetailsAndInstallsDirectly() throws Exception {
        String imei = StandInFixture.imei(context);
        byte[] apk = "apk bytes".getBytes(StandardCharsets.UTF_8);
        standIn.server.offerFile(0, "notes.apk", apk);
        standIn.server.addApp(new ManagementServer.App("1", "Notes", "2.1", "Team notes", "Office", null,
                mobile + "download.php?imei=" + imei + "&pwd=" + StandInFixture.PASSWORD + "&fn=notes.apk"));
        standIn.server.addApp(new ManagementServer.App("2", "Scanner", "1.0", "Barcodes", "Tools",
                "https://play.google.com/store/apps/details?id=com.example.scan", null));
        standIn.server.addApp(new ManagementServer.App("3", "Mail", "5.0", "Mail client", "Office",
                "market://details?id=com.example.mail", null));
        // the first connection registers the device; the answer turns the catalogue on
        StandInFixture.servicePass(context);

        DefaultActivity main = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        LinearLayout buttons = main.findViewById(R.id.buttons);
        Button appStorage = null;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (b.getText().toString().equals(context.getString(R.string.button_app_storage))) {
                appStorage = b;
            }
        }
        appStorage.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(mobile + "appstorage.php?imei=" + imei, intent.getStringExtra("URL"));

        AppStorageMainActivity catalogue = Robolectric.buildActivity(AppStorageMainActivity.class, intent).setup().get();
        ViewPager pager = catalogue.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        PagerAdapter tabs = pager.getAdapter();
        assertEquals(2, tabs.getCount());
        assertEquals("OFFICE", tabs.getPageTitle(0));
        assertEquals("TOOLS", tabs.getPageTitle(1));

        GridView office = catalogue.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.grid);
        assertEquals(2, office.getAdapter().getCount());
        View cell = office.getAdapter().getView(0, null, office);
        assertEquals("Notes", ((TextView) cell.findViewById(R.id.title_text_view)).getText().toString());
        office.performItemClick(cell, 0, 0);

        AppStorageDetailsActivity details = Robolectric.buildActivity(AppStorageDetailsActivity.class,
                shadowOf(catalogue).getNextStartedActivity()).setup().get();
        assertEquals("Notes", ((TextView) details.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals("Team notes", ((TextView) details.findViewById(R.id.company_text_view)).getText().toString());
        assertEquals("2.1", ((TextView) details.findViewById(R.id.value_text_view)).getText().toString());

        details.findViewById(R.id.b_install).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertTrue(menu.findItem(R.id.option_direct).isVisible());
        assertFalse(menu.findItem(R.id.option_google).isVisible());
        assertFalse(menu.findItem(R.id.option_mdm).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.option_direct));
        Dialog downloading = ShadowDialog.getLatestDialog();
        waitFor(() -> !downloading.isShowing());

        // downloaded from the server and handed to the package installer
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        assertTrue(standIn.server.getRequests().contains("GET /" + StandInFixture.PAGE + "/mobile/download.php"));
        assertArrayEquals(apk, Files.readAllBytes(new File(Util.getPublicFolder(), "download.temp.apk").toPath()));
    }

    @Test
    public void emptyCatalogueAndServerErrorShowTheNoApplicationsDialog() throws Exception {
        StandInFixture.servicePass(context);
        Intent intent = new Intent(context, AppStorageMainActivity.class)
                .putExtra("URL", mobile + "appstorage.php?imei=" + StandInFixture.imei(context));

        AppStorageMainActivity empty = Robolectric.buildActivity(AppStorageMainActivity.class, intent).setup().get();
        waitFor(() -> ((ViewPager) empty.findViewById(R.id.pager)).getAdapter() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.no_applications), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.isFinishing());

        standIn.server.setUnavailable(true);
        ShadowAlertDialog.reset();
        AppStorageMainActivity failed = Robolectric.buildActivity(AppStorageMainActivity.class, intent).setup().get();
        waitFor(() -> ((ViewPager) failed.findViewById(R.id.pager)).getAdapter() != null);
        assertEquals(context.getString(R.string.no_applications),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Lets background tasks run and their results reach the main thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
