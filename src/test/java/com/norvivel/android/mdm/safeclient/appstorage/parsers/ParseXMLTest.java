package com.norvivel.android.mdm.safeclient.appstorage.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.appstorage.entity.App;
import com.norvivel.android.mdm.safeclient.appstorage.entity.AppCategory;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.mdm.ManagementServer;

/**
 * The catalogue forms ParseXML reads from the server: categories, sources and the app count.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ParseXMLTest {
    private Context context;
    private StandInFixture standIn;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture();
        standIn.enrol(context);
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    @Test
    public void appsGroupByCategoryAndOnlyAppsWithASourceAreKept() throws Exception {
        ManagementServer server = standIn.server;
        server.addApp(new ManagementServer.App("1", "Uncategorised", "1", "d", "", null, "https://files.example/u.apk"));
        server.addApp(new ManagementServer.App("2", "Web store link", "1", "d", "Office",
                " https://play.google.com/store/apps/details?id=com.example.web ", null));
        server.addApp(new ManagementServer.App("3", "Market link", "1", "d", "Office", "market://details?id=com.example.m", null));
        server.addApp(new ManagementServer.App("4", "Apk link", "1", "d", "Tools", "https://files.example/t.apk", null));
        server.addApp(new ManagementServer.App("5", "Legacy", "1", "d", "Tools", "https://old.example/appstorage.php?id=5", null));
        server.addApp(new ManagementServer.App("6", "Web page only", "1", "d", "Tools", "https://www.example.com/app", null));
        StandInFixture.servicePass(context);

        Result r = parse();
        assertEquals(6, r.count);
        assertEquals(3, r.categories.size());

        AppCategory none = r.categories.get(0);
        assertEquals("N/A", none.categoryName);
        App uncategorised = none.products.get(0);
        assertTrue(uncategorised.isHasDirect());
        assertEquals("https://files.example/u.apk", uncategorised.getDirectUrl());

        AppCategory office = r.categories.get(1);
        assertEquals("Office", office.categoryName);
        assertEquals(2, office.products.size());
        assertEquals("market://details?id=com.example.web", office.products.get(0).href);
        assertTrue(office.products.get(0).isHasPlay());
        assertEquals("Web store link", office.products.get(0).title);

        // the https .apk link installs directly, the appstorage.php one through the server; the
        // plain web page offers no way to install and is left out
        AppCategory tools = r.categories.get(2);
        assertEquals(2, tools.products.size());
        assertTrue(tools.products.get(0).isHasDirect());
        assertEquals("https://files.example/t.apk", tools.products.get(0).getDirectUrl());
        assertTrue(tools.products.get(1).isHasLegacy());
        assertFalse(tools.products.get(1).isHasDirect());
    }

    private static class Result {
        ArrayList<AppCategory> categories;
        long count = -1;
    }

    private Result parse() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result result = new Result();
        ParseXML task = new ParseXML(activity);
        task.delegate = (output, count) -> {
            result.categories = output;
            result.count = count;
        };
        task.execute("https://127.0.0.1:" + standIn.server.getPort() + "/" + StandInFixture.PAGE
                + "/mobile/appstorage.php?imei=" + StandInFixture.imei(context));
        for (int i = 0; i < 400 && result.categories == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.categories);
        return result;
    }
}
