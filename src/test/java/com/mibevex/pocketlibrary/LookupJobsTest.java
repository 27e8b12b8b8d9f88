package com.mibevex.pocketlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LookupJobsTest {

    @Test
    public void explore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        catalogue.CatalogueServer s = catalogue.CatalogueServer.start(0);
        Driver.pointAtCatalogue(s);
        Driver d = new Driver();
        d.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        d.click("Got it");
        context.getSharedPreferences("coach_marks", 0).edit().putBoolean("fab_item0", true).putBoolean("batch_scan", true).putBoolean("online_search_item", true).putBoolean("add_book_details_tab", true).putBoolean("my_library_row", true).commit();
        long t = System.currentTimeMillis();
        ((com.github.clans.fab.FloatingActionMenu) d.find("my_library_add_floating_action_menu")).open(false);
        d.settle();
        d.click("my_library_action_scan_barcode");
        System.out.println("t " + (System.currentTimeMillis() - t));
        System.out.println(d.show());
        Handler h = ReflectionHelpers.getField(((DecoratedBarcodeView) d.find("barcode_scanner")).getBarcodeView(), "resultHandler");
        System.out.println("handler " + h);
        Message.obtain(h, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new com.google.zxing.Result("9781930000483", null, null, BarcodeFormat.EAN_13), null)).sendToTarget();
        t = System.currentTimeMillis();
        d.settle();
        System.out.println("t " + (System.currentTimeMillis() - t));
        System.out.println(d.show());
        d.back();
        System.out.println(d.show());
        Thread.sleep(1100);
        ((com.github.clans.fab.FloatingActionMenu) d.find("my_library_add_floating_action_menu")).open(false);
        d.settle();
        d.click("my_library_action_search_online");
        System.out.println(d.show());
        d.type("online_search_box", "garden");
        d.click("online_search_button");
        System.out.println(d.show());
        d.type("online_search_box", "zzzz");
        d.click("online_search_button");
        System.out.println(d.show());
        d.type("online_search_box", "verne");
        d.click("online_search_button");
        System.out.println(d.show());
        Thread.sleep(1100);
        d.click("online_search_clear_button");
        System.out.println(d.show());
        s.stop();
    }
}
