/*
 * Checks the library screen through drawer categories, search, back presses, sort and filter,
 * reading results straight from the list's cursor adapter and the action bar title. Every test
 * starts from the same three seeded books, so each expected list is fixed by setUp.
 */
package com.mibevex.pocketlibrary;

import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Browsing the library: drawer categories, search, sort and filter. */
public class BrowseJobsTest extends JobTest {
    @Before
    public void setUp() {
        // Alpha is the only favourite and Beta the only lent book, so each of those drawer
        // categories yields exactly one title; Beta and Gamma share an author for the filter test.
        seed("Alpha", "Cora Lane", "Favorite", true);
        seed("Beta", "Abe Moss", "LentTo", "Sam");
        seed("Gamma", "Abe Moss");
        launch();
    }

    /** The titles the library list shows, top down. */
    private List<String> titles() {
        // Reads rows from the adapter's cursor rather than from views on screen, so every row
        // counts, not only those laid out.
        ListAdapter adapter = ((ListView) d.find("MyLibraryListView")).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            titles.add(row.getString(row.getColumnIndex("BookTitle")));
        }
        return titles;
    }

    private String title() {
        return ((AppCompatActivity) d.top()).getSupportActionBar().getTitle().toString();
    }

    @Test
    public void drawerCategoriesSwitchTheList() {
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles());
        d.click("my_library_left_drawer_favorites");
        assertEquals(Arrays.asList("Alpha"), titles());
        assertEquals("Favourites", title());
        d.click("my_library_left_drawer_lent_out");
        assertEquals(Arrays.asList("Beta"), titles());
        assertEquals("Lent Out", title());
        d.click("my_library_left_drawer_all_books");
        assertEquals(3, titles().size());
        assertEquals("All Books", title());
    }

    @Test
    public void searchFiltersTheList() {
        // "gam" matches only Gamma, and the header counts the filtered rows in the singular for
        // one book.
        d.type("my_library_search", "gam");
        assertEquals(Arrays.asList("Gamma"), titles());
        assertEquals("Showing 1 book", text("my_library_book_count_header"));
    }

    /**
     * Back first ends the selection, then collapses the search and brings back the full list, the
     * FILTER control and the add menu; only a third back closes the screen, after which nothing is
     * on top.
     */
    @Test
    public void backEndsSelectionThenCollapsesSearchBeforeClosing() {
        d.longClick("Beta");
        d.back();
        assertEquals(0, ((ListView) d.find("MyLibraryListView")).getCheckedItemCount());
        d.type("my_library_search", "gam");
        assertNull(d.find("my_library_add_floating_action_menu"));
        d.back();
        assertEquals(3, titles().size());
        assertNotNull(d.find("FILTER"));
        assertNotNull(d.find("my_library_add_floating_action_menu"));
        d.back();
        assertNull(d.top());
    }

    @Test
    public void sortOrderReordersAndSurvivesRestart() {
        d.click("my_library_sort");
        // Most Recent puts the last seeded book first, the reverse of seeding order; the same
        // order after closing and starting again shows the choice is stored beyond the activity.
        d.click("Most Recent");
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), titles());
        d.back();
        assertNull(d.top());
        start();
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), titles());
        // the sheet open while the device turns still shows the order and takes a choice
        d.click("my_library_sort");
        // Rotating while the sort sheet is open must keep the sheet usable, so the next choice
        // still applies.
        d.rotate();
        d.click("Title (A-Z)");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles());
    }

    @Test
    public void filterNarrowsTheListAndStaleFilterIsDropped() {
        d.click("FILTER");
        Spinner authors = (Spinner) d.find("filter_authors_spinner");
        // Selects by the adapter position of the author's name, so the test doesn't depend on the
        // spinner's order.
        authors.setSelection(((ArrayAdapter<String>) authors.getAdapter()).getPosition("Abe Moss"));
        d.settle();
        d.click("applyButton");
        assertEquals(Arrays.asList("Beta", "Gamma"), titles());
        // The badge reads 1 with only the author set.
        assertEquals("1", text("badge_textView"));
        // deleting every book of the filtered author leaves a filter naming no one in the library
        d.longClick("Beta");
        d.longClick("Gamma");
        d.click("my_library_context_action_delete");
        d.click("OK");
        assertEquals(Arrays.asList("Alpha"), titles());
        // With both Abe Moss books gone the filter names no author in the library, so it is
        // dropped: the badge disappears and the reset message shows.
        assertNull(d.find("badge_textView"));
        assertNotNull(d.find(app.getString(R.string.filter_reset_msg)));
    }
}
