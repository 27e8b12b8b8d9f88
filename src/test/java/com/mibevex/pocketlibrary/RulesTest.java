/*
 * Checks the rules beneath the screens directly, without driving any activity: ISBN checks, sort
 * order labels and SQL, book filters and the query parameters built from them, and how a search
 * result row is rebound. It also checks cover downloads and backup checks. Most cases go through
 * the LibraryHelper singleton. The class does not extend JobTest, so there is no database reset or
 * coach-mark setup here.
 */
package com.mibevex.pocketlibrary;

import android.view.View;
import android.widget.TextView;

import com.mibevex.pocketlibrary.adapters.SearchResultAdapter;
import com.mibevex.pocketlibrary.database.SortOrder;
import com.mibevex.pocketlibrary.database.SortOrder.SortDirection;
import com.mibevex.pocketlibrary.search.BookFilter;
import com.mibevex.pocketlibrary.search.SearchItem;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules the screens rest on: ISBN checks, sort orders, book-list filters, search result rows,
 * cover downloads and backup checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final LibraryHelper helper = LibraryHelper.getInstance();

    /**
     * The helper's check takes a char array, so each string is converted first.
     */
    private boolean isbn(String s) {
        return helper.isValidIsbn(s.toCharArray());
    }

    @Test
    public void isbnValidation() {
        // ISBN-10 weights the digits 10 down to 1 and needs a sum divisible by 11. For 0306406152
        // the sum is 132, or 12 times 11; ending in 3 instead gives 133. An X in the last place
        // stands for 10.
        assertTrue(isbn("0306406152"));
        assertTrue(isbn("080442957X"));
        // ISBN-13 weights the digits alternately 1 and 3 and needs a sum divisible by 10. For
        // 9780306406157 the sum is 100; ending in 8 gives 101. The 977 case below also sums to
        // 100, so only its prefix fails it, since book numbers start with 978 or 979.
        assertTrue(isbn("9780306406157"));
        assertTrue(isbn("9791034304127"));
        assertTrue(isbn("9780000000040"));   // check digit 0
        assertFalse(isbn("0306406153"));
        assertFalse(isbn("9780306406158"));
        assertFalse(isbn("9770306406158"));  // valid EAN checksum, not a book prefix
        // Nine digits, fourteen digits and the empty string are all refused.
        assertFalse(isbn("030640615"));
        assertFalse(isbn("97803064061570"));
        assertFalse(isbn(""));
    }

    @Test
    public void sortOrderLabelsAndOrderBy() {
        // Only the id, title and first-author columns get labels; any other column, such as
        // Language, gets an empty one.
        assertEquals("Most Recent", new SortOrder("_id", SortDirection.DESC).getLabel());
        assertEquals("Title (A-Z)", new SortOrder("BookTitle", SortDirection.ASC).getLabel());
        assertEquals("Title (Z-A)", new SortOrder("BookTitle", SortDirection.DESC).getLabel());
        assertEquals("Author (A-Z)", new SortOrder("Author1", SortDirection.ASC).getLabel());
        assertEquals("Author (Z-A)", new SortOrder("Author1", SortDirection.DESC).getLabel());
        assertEquals("", new SortOrder("Language", SortDirection.ASC).getLabel());
        // toOrderBy sorts without regard to case through SQLite's NOCASE collation, with the
        // direction name at the end.
        assertEquals("Author1 COLLATE NOCASE DESC",
                new SortOrder("Author1", SortDirection.DESC).toOrderBy());
        assertEquals(SortDirection.DESC, SortDirection.fromName("DESC"));
        // Any unknown name falls back to ascending, and so does null.
        assertEquals(SortDirection.ASC, SortDirection.fromName("sideways"));
        assertEquals(SortDirection.ASC, SortDirection.fromName(null));
        // Two orders are equal when both the column and the direction match.
        assertEquals(new SortOrder("_id", SortDirection.ASC), new SortOrder("_id", SortDirection.ASC));
        assertNotEquals(new SortOrder("_id", SortDirection.ASC), new SortOrder("_id", SortDirection.DESC));
    }

    @Test
    public void bookFilterCountAndEquality() {
        BookFilter filter = new BookFilter();
        // A fresh filter counts no active filters and equals another fresh one.
        assertEquals(0, filter.countActiveFilters());
        assertEquals(new BookFilter(), filter);
        filter.author = "X";
        filter.unread = true;
        assertEquals(2, filter.countActiveFilters());
        assertNotEquals(new BookFilter(), filter);
        filter.language = "French";
        filter.read = true;
        filter.favorite = true;
        filter.lentTo = "Ann";
        // Each of the six fields counts once: author, language, lent-to and the read, unread and
        // favourite flags.
        assertEquals(6, filter.countActiveFilters());
        // reset makes the filter equal to a fresh one again.
        filter.reset();
        assertEquals(0, filter.countActiveFilters());
        assertEquals(new BookFilter(), filter);
        // Comparing with a String, even one that reads like a filter choice, gives unequal rather
        // than an error.
        assertNotEquals(filter, "All Authors");
    }

    @Test
    public void filterParams() {
        BookFilter filter = new BookFilter();
        assertTrue(helper.buildFilterParams(filter).isEmpty());
        filter.read = true;
        assertEquals("1", helper.buildFilterParams(filter).get("HasRead"));
        filter.unread = true;   // read and unread both ticked: no restriction
        assertFalse(helper.buildFilterParams(filter).containsKey("HasRead"));
        filter.read = false;
        filter.favorite = true;
        filter.author = "Ann Author";
        filter.language = "French";
        filter.lentTo = "Someone";
        HashMap<String, Object> params = helper.buildFilterParams(filter);
        // With unread alone ticked, HasRead is the string "0"; read alone gave "1".
        assertEquals("0", params.get("HasRead"));
        assertEquals("1", params.get("Favorite"));
        assertEquals("Ann Author", params.get("Author"));
        assertEquals("French", params.get("Language"));
        assertEquals("Someone", params.get("LentTo"));
        // The map holds one entry per active restriction: these five keys and nothing else.
        assertEquals(5, params.size());
    }

    @Test
    public void searchResultRowReusedForAnEmptyResultKeepsNothingOfTheOld() {
        // The items come from setItems, so null is passed as the adapter's second argument here.
        SearchResultAdapter adapter = new SearchResultAdapter(RuntimeEnvironment.getApplication(), null);
        adapter.setItems(new ArrayList<>(Arrays.asList(
                new SearchItem("Dune", Arrays.asList("Frank Herbert"), "", "", "http://127.0.0.1/dune", "", ""),
                new SearchItem("", Collections.<String>emptyList(), "", "", "", "", ""))));
        // The row built for position 0 is passed back as the convert view for position 1, as a
        // list does when scrolling. The second, empty result must therefore clear every field the
        // first one set.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("", ((TextView) row.findViewById(R.id.result_item_title)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.result_item_author)).getText().toString());
        // Only the first result carries a link, so the reused row must not keep the click listener
        // bound for it.
        assertFalse(row.findViewById(R.id.result_shop_layout).hasOnClickListeners());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes as a device does
    public void downloadedCoverThatIsNoPictureIsNotSaved() throws IOException {
        File page = File.createTempFile("cover", ".html");
        FileWriter out = new FileWriter(page);
        out.write("<html>no picture</html>");
        out.close();
        // The page is read through a file URI, so no network is used. Its content cannot be
        // decoded as a picture, so nothing is saved and the helper returns an empty path.
        assertEquals("", helper.downloadImage(page.toURI().toString(), "cover", page.getParent()));
    }

    @Test
    public void backupValidity() throws IOException {
        File dir = new File(helper.getBackupDir());
        // Each step adds one part of a backup, and the check stays false until every part is
        // there: the folder, the database file, the config and the thumbnails folder.
        assertFalse(helper.isBackupValid());
        assertTrue(dir.mkdirs());
        assertFalse(helper.isBackupValid());
        assertTrue(new File(dir, "pocketlibrary.db").createNewFile());
        assertFalse(helper.isBackupValid());
        FileWriter config = new FileWriter(new File(dir, "backup.config"));
        config.write("2");
        config.close();
        assertFalse(helper.isBackupValid());   // no thumbnails folder
        File thumbnails = new File(dir, "thumbnails");
        assertTrue(thumbnails.mkdir());
        assertTrue(new File(thumbnails, ".nomedia").createNewFile());
        assertFalse(helper.isBackupValid());   // 1 file, config says 2
        // A second file in the thumbnails folder is what turns the check true, with the config
        // still saying 2.
        assertTrue(new File(thumbnails, "a.png").createNewFile());
        assertTrue(helper.isBackupValid());
    }
}
