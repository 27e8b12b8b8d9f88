/*
 * Runs the look-up screens against a local catalogue server, started on a free port for each test.
 * The app's catalogue address setting is pointed at that server before the library screen is
 * launched. Each test adds by ISBN, scans or searches, then checks the add screen's fields and the
 * colour of the cover downloaded with the book. The server answers one request a second, so tests
 * sleep a little over a second between look-ups, and one test relies on a refused ISBN never
 * reaching the server.
 */
package com.mibevex.pocketlibrary;

import android.Manifest;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.mibevex.pocketlibrary.activities.AddBookActivity;
import com.mibevex.pocketlibrary.activities.ISBNEntryActivity;
import com.mibevex.pocketlibrary.activities.MyLibraryActivity;
import com.mibevex.pocketlibrary.activities.OnlineSearchActivity;
import com.mibevex.pocketlibrary.activities.ScanBarcodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online look-up jobs, driven as a user would against the catalogue stand-in: add by ISBN,
 * barcode scan (single and batch) and online search.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookupJobsTest extends JobTest {
    private catalogue.CatalogueServer server;

    @Before
    public void setUp() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Port 0 lets the system choose a free port; pointAtCatalogue reads it back from the
        // server to build the address.
        server = catalogue.CatalogueServer.start(0);
        Driver.pointAtCatalogue(server);
        // Launching after the setting is written means the first screen starts with the server's
        // address in place.
        launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the library's add menu and picks one of its actions. */
    private void add(String action) {
        d.click("my_library_add_floating_action_menu");
        d.click(action);
    }

    /** The add screen shows the looked-up book with its downloaded cover. */
    private void assertFilled(String title, String author, String isbn, int cover) {
        assertTrue(d.top() instanceof AddBookActivity);
        assertEquals(title, text("add_book_page1_title"));
        assertEquals(author, text("add_book_page1_author1"));
        assertEquals(isbn, text("add_book_page1_isbn"));
        // colour reads the middle pixel of the thumbnail, so each expected value is the plain
        // colour of the cover the server sends for that book.
        assertEquals(cover, colour(d.find("add_book_thumbnail")));
    }

    @Test
    public void addByIsbnRefusesWrongOnesAndAddsFoundBook() throws InterruptedException {
        add("my_library_action_enter_isbn");
        assertTrue(d.top() instanceof ISBNEntryActivity);
        // Each wrong input maps to the error at the same index: empty, 8 characters, 13 characters
        // with a letter, and 13 digits with a wrong check digit. For 9781930000118 the digits
        // weighted alternately 1 and 3 sum to 71, not a multiple of 10; ending in 7 instead gives
        // 70.
        String[] wrong = {"", "97819300", "97819300001A7", "9781930000118"};
        int[] errors = {R.string.isbn_error_empty, R.string.isbn_error_length, R.string.isbn_error_invalid_chars,
                R.string.isbn_error_invalid};
        for (int i = 0; i < wrong.length; i++) {
            d.type("isbn_entry_edittext", wrong[i]);
            d.click("isbn_entry_action_search");
            assertTrue(d.top() instanceof ISBNEntryActivity);
            assertEquals(app.getString(errors[i]), String.valueOf(((EditText) d.find("isbn_entry_edittext")).getError()));
        }
        // Had a refused ISBN been sent, this look-up, within the second, would get "busy".
        d.type("isbn_entry_edittext", "978-1-930000-11-7");
        d.click("isbn_entry_action_search");
        // The hyphens are dropped, so the ISBN field holds the bare 13 digits.
        assertFilled("The Time Machine", "H. G. Wells", "9781930000117", 0x3f51b5);

        d.click("action_add");
        assertTrue(d.top() instanceof MyLibraryActivity);
        assertNotNull(d.find("The Time Machine"));
        assertEquals(0x3f51b5, colour(d.find("bookThumbnailImageView")));

        Thread.sleep(1100); // the catalogue answers one request a second
        add("my_library_action_enter_isbn");
        d.type("isbn_entry_edittext", "9780306406157");
        // The server has no book for this ISBN, so the user is sent back to the library with the
        // could-not-find snackbar and no add screen opens.
        d.click("isbn_entry_action_search");
        assertTrue(d.top() instanceof MyLibraryActivity);
        assertEquals(app.getString(R.string.my_library_couldnt_find_book_msg), d.snackbar());
    }

    @Test
    public void isbnLookupCutOffByRotationRunsAgainAndFillsThreeOfFourAuthors() {
        add("my_library_action_enter_isbn");
        d.type("isbn_entry_edittext", "9781930004559");
        final CountDownLatch gate = new CountDownLatch(1);
        // The Driver runs AsyncTasks on one background thread, so this task blocks it until the
        // gate opens and the look-up queued after it cannot start.
        new AsyncTask<Void, Void, Void>() {   // holds the task thread: the look-up waits behind it
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        }.execute();
        // The shadow's clickMenuItem does not settle, unlike d.click, which would keep waiting on
        // the blocked thread until it hit its round limit. The search is therefore still queued
        // when the screen is rotated.
        shadowOf(d.top()).clickMenuItem(R.id.isbn_entry_action_search);
        d.rotate();
        // Opening the gate only after the rotation lets the queued work run against a recreated
        // screen. settle then waits for the look-up, and the flow must still end on the filled add
        // screen.
        gate.countDown();
        d.settle();
        assertFilled("The Four Winds Almanac", "Ada Brook", "9781930004559", 0x00695c);
        // The add screen is checked up to its third author field.
        assertEquals("Ben Cole", text("add_book_page1_author2"));
        assertEquals("Cy Dale", text("add_book_page1_author3"));
        d.click("action_add");
        assertTrue(d.top() instanceof MyLibraryActivity);
    }

    @Test
    public void scanSingleOpensFilledAddScreenAndBatchAddsStraightAway() throws InterruptedException {
        add("my_library_action_scan_barcode");
        assertTrue(d.top() instanceof ScanBarcodeActivity);
        // In single mode a decoded barcode opens the add screen, filled from the server.
        d.scan("9781930000483");
        assertFilled("The War of the Worlds", "H. G. Wells", "9781930000483", 0xb71c1c);
        d.back();

        Thread.sleep(1100);
        add("my_library_action_scan_barcode");
        // In batch mode the scanner stays open and the book is saved at once, announced by a
        // snackbar.
        d.click("scan_barcode_batch_scan");
        d.scan("9781930003811");
        assertTrue(d.top() instanceof ScanBarcodeActivity);
        assertEquals("The Garden of Time has been added to your library", d.snackbar());
        d.back();
        assertTrue(d.top() instanceof MyLibraryActivity);
        assertNotNull(d.find("The Garden of Time"));
        assertEquals(0x6a1b9a, colour(d.find("bookThumbnailImageView")));
    }

    @Test
    public void onlineSearchShowsResultsNoHitsAndBusyRetry() throws InterruptedException {
        add("my_library_action_search_online");
        assertTrue(d.top() instanceof OnlineSearchActivity);
        d.type("online_search_box", "garden");
        d.click("online_search_button");
        GridView grid = (GridView) d.find("gridview");
        // "garden" gives two results; the first row's cover is read from the grid's first child.
        assertEquals(2, grid.getCount());
        assertEquals(0x558b2f, colour(grid.getChildAt(0).findViewById(R.id.result_item_cover)));

        Thread.sleep(1100);
        d.type("online_search_box", "zzzz");
        d.click("online_search_button");
        assertEquals(app.getString(R.string.online_search_no_results), text("online_search_empty_text"));

        // This search comes right after the "zzzz" one, inside the server's one-second window. The
        // busy message therefore shows, and the clear button becomes a refresh button tagged
        // "refresh".
        d.type("online_search_box", "verne");
        d.click("online_search_button");
        assertEquals(app.getString(R.string.online_search_throttle), text("online_search_empty_text"));
        assertEquals("refresh", d.find("online_search_clear_button").getTag());
        Thread.sleep(1100);
        // After waiting out the window, the refresh button repeats the "verne" search, which now
        // gives three results.
        d.click("online_search_clear_button");
        assertEquals(3, grid.getCount());

        d.click("Vingt mille lieues sous les mers");
        assertFilled("Vingt mille lieues sous les mers", "Jules Verne", "9781930001596", 0x00838f);
        assertEquals("French", text("add_book_page1_language"));
        d.click("action_add");
        // The saved book's language shows in the list as its shorthand "FRE".
        assertEquals("FRE", text("languageTextView"));
    }
}
