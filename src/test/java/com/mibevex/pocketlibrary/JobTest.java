package com.mibevex.pocketlibrary;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/** What the job tests share: a fresh database, coach marks seen, the driver and seeded books. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Driver d = new Driver();

    @Before
    public void setUpJob() {
        // One process per test here, so the database singleton of the previous test goes.
        ReflectionHelpers.setStaticField(BookDatabase.class, "instance", null);
        // The coach marks are other tests' concern: marked as seen.
        SharedPreferences.Editor seen = app.getSharedPreferences("coach_marks", 0).edit();
        for (String id : new String[] {"fab_item0", "my_library_row", "my_library_menu_items", "add_book_details_tab",
                "isbn_entry", "batch_scan", "batch_scan_usage", "online_search_item"}) {
            seen.putBoolean(id, true);
        }
        seen.commit();
    }

    /** Starts the launcher screen. */
    protected void start() {
        d.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the launcher screen and dismisses the what's-new dialog. */
    protected void launch() {
        start();
        d.click("Got it");
    }

    /**
     * Saves a book straight to the database, with a letter cover file, and the given further
     * column/value pairs; returns the cover path.
     */
    protected String seed(String title, String author, Object... more) {
        String cover = LibraryHelper.getInstance().createTextImage(title.substring(0, 1), title + "_CUSTOM_1");
        HashMap<String, Object> book = new HashMap<>();
        for (String key : new String[] {"Author2", "Author3", "Language", "LanguageShorthand", "ISBN",
                "Summary", "LentTo", "DateFinished", "Comments", "ProductLink"}) {
            book.put(key, "");
        }
        book.put("BookTitle", title);
        book.put("Author1", author);
        book.put("ThumbnailPath", cover);
        book.put("HasRead", false);
        book.put("Favorite", false);
        for (int i = 0; i < more.length; i += 2) {
            book.put((String) more[i], more[i + 1]);
        }
        BookDatabase.getInstance(app).insertBook(book);
        return cover;
    }

    /** The colour in the middle of the picture an image view shows (the covers here are plain). */
    protected static int colour(View image) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    protected String text(String id) {
        return ((TextView) d.find(id)).getText().toString();
    }
}
