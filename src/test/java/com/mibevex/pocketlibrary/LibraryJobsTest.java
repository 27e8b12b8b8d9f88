/*
 * Drives the library screens through the shared Driver as a user would, then checks both what the
 * screens show and what the books table holds, read back by a raw query in stored. Books are
 * either typed in through the add screen or seeded straight into the database before launch, so
 * each test starts from a known shelf. Clicks and typing settle the main looper and the background
 * tasks before they return, so each assertion sees the screen after the action has finished.
 */
package com.mibevex.pocketlibrary;

import android.Manifest;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mibevex.pocketlibrary.activities.AddBookActivity;
import com.mibevex.pocketlibrary.activities.EditBookActivity;
import com.mibevex.pocketlibrary.activities.MyLibraryActivity;
import com.mibevex.pocketlibrary.activities.ViewBookActivity;
import com.mibevex.pocketlibrary.application.PocketLibraryApplication;
import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's own jobs, driven as a user would: start, add by hand, view, edit and delete.
 */
public class LibraryJobsTest extends JobTest {
    /**
     * Reads the row back by title through the same database singleton the app uses. The cursor
     * comes back already on its first row, or null when no row matched, so callers can assert
     * absence with assertNull and read columns straight away.
     */
    private Cursor stored(String title) {
        Cursor c = BookDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT * FROM books WHERE BookTitle = ?", new String[] {title});
        return c.moveToFirst() ? c : null;
    }

    @Test
    public void startSetsUpAndShowsEmptyShelfAndWhatsNewOnce() {
        assertTrue(app instanceof PocketLibraryApplication);
        // The application object and the helper's context must be the same instance. The helper's
        // chosen search provider must be one of the entries of the providers array resource.
        assertSame(app, LibraryHelper.getInstance().getContext());
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.online_search_providers))
                .contains(LibraryHelper.getInstance().getSearchProvider()));

        // Unlike launch, start does not dismiss the dialog, so the what's-new dialog is still
        // there to be checked.
        start();
        assertTrue(d.top() instanceof MyLibraryActivity);
        assertEquals("What's new", text("alertTitle"));
        d.click("Got it");
        assertEquals(app.getString(R.string.my_library_no_books_text), text("my_library_empty_text"));
        assertTrue(((android.widget.ListView) d.find("MyLibraryListView")).getAdapter().isEmpty());

        // Back on the only screen finishes it and empties the stack. Starting again checks that
        // the dialog is not shown a second time, since its "Got it" text is no longer found.
        d.back();
        assertNull(d.top());
        start();
        assertTrue(d.top() instanceof MyLibraryActivity);
        assertNull(d.find("Got it"));
    }

    @Test
    public void addBookByHandRefusesBlankTitleAndListsSavedBook() {
        launch();
        FloatingActionMenu menu = (FloatingActionMenu) d.find("my_library_add_floating_action_menu");
        // Of the children checked here, the one to press is the floating action button without an
        // id; the menu's items carry ids and are skipped.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) {
                menu.getChildAt(i).performClick(); // the menu's own + button
            }
        }
        // Settling lets the menu open so its item buttons are visible to find.
        d.settle();
        d.click("my_library_action_add_manually");
        assertTrue(d.top() instanceof AddBookActivity);

        // Saving with an empty title must keep the add screen open and put the blank-field error
        // on the title box.
        d.click("action_add");
        assertTrue(d.top() instanceof AddBookActivity);
        assertEquals("This field cannot be left blank", ((EditText) d.find("add_book_page1_title")).getError());

        d.type("add_book_page1_title", "Dune");
        d.type("add_book_page1_author1", "Frank Herbert");
        d.click("action_add");
        assertTrue(d.top() instanceof MyLibraryActivity);
        assertNotNull(d.find("Dune"));
        assertNotNull(d.find("Frank Herbert"));
        assertEquals(View.GONE, d.top().findViewById(R.id.my_library_empty_view).getVisibility());
        assertNotNull(stored("Dune"));

        // the same title again, with no ISBN either, is asked about; another title is not
        d.click("my_library_add_floating_action_menu");
        d.click("my_library_action_add_manually");
        // The lower-case "dune" is still taken as the saved "Dune", so the title match ignores
        // case. Cancel closes only the dialog and leaves the add screen open, so the title can be
        // changed and saved.
        d.type("add_book_page1_title", "dune");
        d.click("action_add");
        assertEquals(app.getString(R.string.add_book_already_present_title), text("alertTitle"));
        d.click("Cancel");
        d.type("add_book_page1_title", "Emma");
        d.click("action_add");
        assertTrue(d.top() instanceof MyLibraryActivity);
        assertNotNull(stored("Emma"));
    }

    /** A plain picture file of the given colour, as the gallery or camera would have it. */
    private static String picture(int colour) throws IOException {
        // The colour is OR-ed with 0xff000000 so every pixel is fully opaque, and it is written as
        // PNG at quality 100.
        File file = File.createTempFile("picture", ".png");
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000 | colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverFromGalleryOnAddAndFromCameraOnEditIsSavedWithTheBook() throws IOException {
        // The cover picker offers the camera, which needs this permission granted before the
        // screen asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
        d.click("my_library_add_floating_action_menu");
        d.click("my_library_action_add_manually");
        d.type("add_book_page1_title", "Dune");
        d.click("add_book_thumbnail");
        d.click("cover_picker_gallery");
        d.pick(picture(0x3868c8));
        d.click("action_add");
        // The mask keeps only the high four bits of each channel, so 0x3868c8 becomes 0x3060c0.
        // Each channel of 0x38, 0x68 and 0xc8 sits 8 above the bottom of its band of 16, so a
        // drift of up to 7 either way in the stored file still matches.
        assertEquals(0x3060c0, colour(d.find("bookThumbnailImageView")) & 0xf0f0f0); // saved as JPEG

        d.click("Dune");
        d.click("action_edit");
        d.click("add_book_thumbnail");
        // For the camera, pick hands the picture back as a bitmap in the "data" extra rather than
        // as a file Uri, as it does for the gallery.
        d.click("cover_picker_camera");
        d.pick(picture(0x38c868));
        // Saving returns to the book's view screen; back then goes to the list, where the
        // thumbnail is read.
        d.click("edit_action_save");
        d.back();
        assertEquals(0x30c060, colour(d.find("bookThumbnailImageView")) & 0xf0f0f0);
    }

    @Test
    public void viewBookShowsDetailsAndSavesFavourite() {
        // The row is written before launch, so the list shows it on its first load.
        seed("Dune", "Frank Herbert");
        launch();
        d.click("Dune");
        assertTrue(d.top() instanceof ViewBookActivity);
        assertEquals("Dune", text("view_book_title"));
        assertEquals("Frank Herbert", text("view_book_author1"));

        // The toggle is checked in the stored row once the screen is left, with 1 in the Favorite
        // column for true.
        d.click("action_favorite");
        d.back();
        assertTrue(d.top() instanceof MyLibraryActivity);
        Cursor book = stored("Dune");
        assertEquals(1, book.getInt(book.getColumnIndex("Favorite")));
        assertNotNull(d.find("favoriteBadge"));
    }

    @Test
    public void editBookIsPrefilledAndSavesChanges() {
        seed("Dune", "Frank Herbert");
        launch();
        d.click("Dune");
        d.click("action_edit");
        assertTrue(d.top() instanceof EditBookActivity);
        assertEquals("Dune", text("add_book_page1_title"));
        assertEquals("Frank Herbert", text("add_book_page1_author1"));

        d.type("add_book_page1_title", "Dune Messiah");
        // The seeded book starts as not favourite, so this toggle makes it one. The view screen's
        // menu icon must then show the starred drawable.
        d.click("action_favorite");
        d.click("edit_action_save");
        assertTrue(d.top() instanceof ViewBookActivity);
        assertEquals("Dune Messiah", text("view_book_title"));
        assertEquals("Details updated successfully", d.snackbar());
        // the menu follows the reloaded book
        MenuItem favourite = ((Toolbar) d.find("action_bar")).getMenu().findItem(R.id.action_favorite);
        assertEquals(R.drawable.ic_favorite_star, shadowOf(favourite.getIcon()).getCreatedFromResId());
        // Renaming changes the same book: the new title is stored and no row keeps the old one.
        assertNotNull(stored("Dune Messiah"));
        assertNull(stored("Dune"));
        d.back();
        assertNotNull(d.find("Dune Messiah"));
    }

    @Test
    public void editFromSelectionOpensTheOneCheckedBook() {
        seed("Alpha", "A");
        seed("Beta", "B");
        launch();
        // Each long press toggles a row's checked state in the multi-select list. After Alpha and
        // Beta are checked and Alpha is tapped, Beta is the only checked book, so edit must open
        // it.
        d.longClick("Alpha");
        d.longClick("Beta");
        d.click("Alpha");   // a tap in the selection unchecks
        d.click("my_library_context_action_edit");
        assertTrue(d.top() instanceof EditBookActivity);
        assertEquals("Beta", text("add_book_page1_title"));
    }

    @Test
    public void deleteBooksThroughActionModeRemovesThemAndTheirCovers() {
        // The cover paths returned by seed let the files be checked after deleting.
        String alpha = seed("Alpha", "A"), beta = seed("Beta", "B"), gamma = seed("Gamma", "C");
        launch();
        d.longClick("Alpha");
        d.longClick("Beta");
        d.click("my_library_context_action_delete");
        // The dialog's title counts the two checked books.
        assertNotNull(d.find("Delete 2 books?"));
        d.click("OK");

        assertNull(d.find("Alpha"));
        assertNull(d.find("Beta"));
        assertNotNull(d.find("Gamma"));
        assertNull(stored("Alpha"));
        assertNull(stored("Beta"));
        // Only the covers of the deleted books are removed; Gamma's file stays.
        assertFalse(new File(alpha).exists());
        assertFalse(new File(beta).exists());
        assertTrue(new File(gamma).exists());
    }
}
