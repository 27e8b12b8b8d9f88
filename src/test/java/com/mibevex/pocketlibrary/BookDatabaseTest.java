/*
 * Robolectric tests of the book database's category, search, filter, filter-validity and bulk id
 * queries, each against a database rebuilt for the current application. Every test fills a small
 * shelf through insertBook and reads titles back from the returned cursors, so each asserted list
 * checks both which rows match and the order the SortOrder gives them.
 */
package com.mibevex.pocketlibrary;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.database.SortOrder;
import com.mibevex.pocketlibrary.database.SortOrder.SortDirection;
import com.mibevex.pocketlibrary.filter.BookCategory;
import com.mibevex.pocketlibrary.filter.CategoryFilter;
import com.mibevex.pocketlibrary.search.BookFilter;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The book list's queries, run against the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDatabaseTest {
    private static final String[] COLUMNS = {"_id", "BookTitle"};
    /**
     * Ascending by title. The expected order [apple, Banana, cherry] shows the sort ignores case,
     * because plain code-point order would put Banana (capital B) before apple.
     */
    private static final SortOrder BY_TITLE = new SortOrder("BookTitle", SortDirection.ASC);
    private BookDatabase db;

    @Before
    public void setUp() {
        // The singleton outlives each test's application and files.
        ReflectionHelpers.setStaticField(BookDatabase.class, "instance", null);
        db = BookDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Every book gets Ann Author as first author, so a search for "ann" matches every row and only
     * the category can narrow it. The cover path is built from the title, e.g. apple gives
     * /t/apple.png.
     */
    private void insert(String title, String author2, String language, String lentTo,
            boolean read, boolean favorite) {
        HashMap<String, Object> v = new HashMap<>();
        v.put("BookTitle", title);
        v.put("Author1", "Ann Author");
        v.put("Author2", author2);
        v.put("Language", language);
        v.put("LentTo", lentTo);
        v.put("ThumbnailPath", "/t/" + title + ".png");
        v.put("HasRead", read);
        v.put("Favorite", favorite);
        db.insertBook(v);
    }

    /** Adds the sample shelf: apple (read, favourite, lent), Banana (unread), cherry (read). */
    private void shelf() {
        // cherry has a null LentTo and Banana an empty one; the LENT_OUT check returning only
        // apple shows both count as not lent.
        insert("cherry", "", "German", null, true, false);
        insert("apple", "Bob Smith", "French", "Carl", true, true);
        insert("Banana", "", "French", "", false, false);
    }

    /**
     * Every filter gets the same label; only the category changes between assertions.
     */
    private static CategoryFilter category(BookCategory c) {
        return new CategoryFilter("label", c);
    }

    /**
     * Drains and closes the cursor, so each cursor can be read only once; an empty cursor gives
     * "[]".
     */
    private static String titles(Cursor c) {
        List<String> titles = new ArrayList<>();
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("BookTitle")));
        }
        c.close();
        return titles.toString();
    }

    @Test
    public void categoriesAndSearch() {
        shelf();
        assertEquals("[apple, Banana, cherry]",
                titles(db.getBooksByCategory(COLUMNS, category(BookCategory.ALL_BOOKS), BY_TITLE)));
        assertEquals("[cherry, Banana, apple]", titles(db.getBooksByCategory(COLUMNS,
                category(BookCategory.ALL_BOOKS), new SortOrder("BookTitle", SortDirection.DESC))));
        assertEquals("[apple]", titles(db.getBooksByCategory(COLUMNS, category(BookCategory.FAVORITES), BY_TITLE)));
        assertEquals("[apple, cherry]",
                titles(db.getBooksByCategory(COLUMNS, category(BookCategory.READ_BOOKS), BY_TITLE)));
        assertEquals("[Banana]", titles(db.getBooksByCategory(COLUMNS, category(BookCategory.UNREAD_BOOKS), BY_TITLE)));
        assertEquals("[apple]", titles(db.getBooksByCategory(COLUMNS, category(BookCategory.LENT_OUT), BY_TITLE)));

        // "NAN" finds Banana, so title search is a case-insensitive substring match.
        assertEquals("[Banana]", titles(db.searchBooks("NAN", category(BookCategory.ALL_BOOKS), BY_TITLE)));
        // "smith" matches only apple's second author, so search covers Author2 as well as the
        // title.
        assertEquals("[apple]", titles(db.searchBooks("smith", category(BookCategory.ALL_BOOKS), BY_TITLE)));
        // Search and category combine: "ann" matches all three books through Author1, and
        // READ_BOOKS keeps apple and cherry.
        assertEquals("[apple, cherry]", titles(db.searchBooks("ann", category(BookCategory.READ_BOOKS), BY_TITLE)));
        assertEquals("[]", titles(db.searchBooks("smith", category(BookCategory.UNREAD_BOOKS), BY_TITLE)));
    }

    @Test
    public void filterBooks() {
        shelf();
        HashMap<String, Object> params = new HashMap<>();
        // Null params apply no filter beyond the category.
        assertEquals("[apple, Banana, cherry]",
                titles(db.filterBooks(COLUMNS, null, category(BookCategory.ALL_BOOKS), BY_TITLE)));
        params.put("Author", "Bob Smith");
        assertEquals("[apple]", titles(db.filterBooks(COLUMNS, params, category(BookCategory.ALL_BOOKS), BY_TITLE)));
        params.clear();
        params.put("Language", "French");
        assertEquals("[apple, Banana]",
                titles(db.filterBooks(COLUMNS, params, category(BookCategory.ALL_BOOKS), BY_TITLE)));
        // Filter and category intersect: French books are apple and Banana, and only Banana is
        // unread.
        assertEquals("[Banana]", titles(db.filterBooks(COLUMNS, params, category(BookCategory.UNREAD_BOOKS), BY_TITLE)));
        // Flags are passed as the string "1"; together with French still set, only apple is read,
        // favourite and French.
        params.put("HasRead", "1");
        params.put("Favorite", "1");
        assertEquals("[apple]", titles(db.filterBooks(COLUMNS, params, category(BookCategory.ALL_BOOKS), BY_TITLE)));
        params.clear();
        // No book is lent to anyone named Someone, yet apple (lent to Carl) matches, so this value
        // stands for any lent book.
        params.put("LentTo", "Someone");
        assertEquals("[apple]", titles(db.filterBooks(COLUMNS, params, category(BookCategory.ALL_BOOKS), BY_TITLE)));
        // A specific borrower name must match exactly; nobody borrowed a book as Dora.
        params.put("LentTo", "Dora");
        assertEquals("[]", titles(db.filterBooks(COLUMNS, params, category(BookCategory.ALL_BOOKS), BY_TITLE)));
    }

    /**
     * Each filter value is checked on its own against the library: Bob Smith, German and Carl are
     * accepted together though no single book has all three (apple is French). One unknown author
     * or language makes the filter invalid, while All Authors imposes no author check, so only
     * Latin fails the last case.
     */
    @Test
    public void filterValidity() {
        LibraryHelper helper = LibraryHelper.getInstance();
        BookFilter filter = new BookFilter();
        assertTrue(helper.isFilterValid(filter));
        filter.lentTo = "Someone";
        assertFalse(helper.isFilterValid(filter));   // nobody has a book yet
        shelf();
        assertTrue(helper.isFilterValid(filter));
        filter.author = "Bob Smith";
        filter.language = "German";
        filter.lentTo = "Carl";
        assertTrue(helper.isFilterValid(filter));
        filter.author = "Gone Author";
        assertFalse(helper.isFilterValid(filter));
        filter.author = "All Authors";
        filter.language = "Latin";
        assertFalse(helper.isFilterValid(filter));
    }

    /**
     * 2500 ids is well above SQLite's usual default of 999 bound parameters per statement. The ids
     * 1 to 2500 assume a fresh table whose row ids start at 1.
     */
    @Test
    public void moreThan999Ids() {
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.beginTransaction();
        for (int i = 0; i < 2500; i++) {
            insert("b" + i, "", "", "", false, false);
        }
        sql.setTransactionSuccessful();
        sql.endTransaction();
        String[] ids = new String[2500];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.toString(i + 1);
        }
        assertEquals(2500, db.getThumbnailPaths(ids).size());
        db.deleteBooks(Arrays.copyOfRange(ids, 0, 1998));   // an exact multiple of 999
        // 502 = 2500 - 1998 rows remain after the first delete.
        assertEquals(502, db.getThumbnailPaths(ids).size());
        db.deleteBooks(Arrays.copyOfRange(ids, 1998, 2500));
        assertEquals(0, db.getThumbnailPaths(ids).size());
    }
}
