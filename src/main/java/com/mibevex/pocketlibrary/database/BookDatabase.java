package com.mibevex.pocketlibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.mibevex.pocketlibrary.filter.BookCategory;
import com.mibevex.pocketlibrary.filter.CategoryFilter;
import com.mibevex.pocketlibrary.filter.SqlFilter;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/*
 * SQLite database for storing book information. This class uses a singleton
 * instance of itself
 */
public class BookDatabase extends SQLiteOpenHelper {

  /**
   * Log tag shared by all messages from this class.
   */
  private static final String TAG = BookDatabase.class.getName();
  private final Context context;

  /*
   * Mapping for filter categories to SQL queries, based on a functional
   * representation of those queries. Maps each top-level category to its
   * filter
   */
  private static final HashMap<BookCategory, SqlFilter> filters = new HashMap<BookCategory, SqlFilter>();

  // prevent multiple instances of the database from being created
  private static BookDatabase instance;

  /**
   * Database version 1; raising it makes SQLiteOpenHelper call onUpgrade with a migration file per
   * step.
   */
  private BookDatabase(Context _context) {
    super(_context, "pocketlibrary.db", null, 1);
    this.context = _context;
    initFilters();
  }

  /**
   * Not synchronized; the first call's context is kept for asset access during migrations.
   */
  public static BookDatabase getInstance(Context context) {
    if (instance == null)
      instance = new BookDatabase(context);

    return instance;
  }

  private void initFilters() {
    List<String> args;
    // All books
    args = new ArrayList<String>();
    // No clause, so every row matches and no arguments are bound.
    SqlFilter all = new SqlFilter("", args);
    filters.put(BookCategory.ALL_BOOKS, all);

    // Favorites
    args = new ArrayList<String>();
    // Booleans are stored as 1 or 0, matching what insertBook writes.
    args.add("1");
    SqlFilter favorites = new SqlFilter("Favorite = ?", args);
    filters.put(BookCategory.FAVORITES, favorites);

    // Read books
    args = new ArrayList<String>();
    args.add("1");
    SqlFilter readBooks = new SqlFilter("HasRead = ?", args);
    filters.put(BookCategory.READ_BOOKS, readBooks);

    // Unread books
    args = new ArrayList<String>();
    // Matches only rows stored with 0; rows with a NULL HasRead are not matched.
    args.add("0");
    SqlFilter unreadBooks = new SqlFilter("HasRead = ?", args);
    filters.put(BookCategory.UNREAD_BOOKS, unreadBooks);

    // Lent Out
    args = new ArrayList<String>();
    // Literal with no arguments; a NULL LentTo also fails this comparison.
    SqlFilter lentOut = new SqlFilter("LentTo != \"\"", args);
    filters.put(BookCategory.LENT_OUT, lentOut);
  }

  /*
   * Create the books table
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // Column names here must match the keys used by insertBook, updateBook and the queries below.
    db.execSQL("CREATE TABLE books ( " +
        "_id INTEGER PRIMARY KEY," +
        "BookTitle TEXT," +
        "Author1 TEXT," +
        "Author2 TEXT," +
        "Author3 TEXT," +
        "Language TEXT," +
        "LanguageShorthand TEXT," +
        "ISBN TEXT," +
        "Summary TEXT," +
        "ThumbnailPath TEXT," +
        "LentTo TEXT," +
        "HasRead INTEGER," +
        "DateFinished TEXT," +
        "Comments TEXT," +
        "Favorite INTEGER," +
        "ProductLink TEXT" +
        " )");
  }

  /*
   * Execute the migration files to migrate the database from the current
   * version to the new version
   * 
   * migration files must be named in the format: "from_{_oldVersion}_to_{_newVersion}.sql"
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int _oldVersion, int _newVersion) {
    Log.d(TAG, "Updating table from " + _oldVersion + " to " + _newVersion);
    // Runs one file per version step in ascending order. For example, 1 to 3 runs from_1_to_2.sql
    // and then from_2_to_3.sql.
    for (int i = _oldVersion; i < _newVersion; i++) {
      String fileName = String.format(Locale.US, "from_%d_to_%d.sql", i, i + 1);
      Log.d(TAG, "Looking for migration file: " + fileName);
      runMigration(db, context, fileName);
    }
  }

  /**
   * A missing or unreadable asset is logged and skipped, so the upgrade continues without that
   * step.
   */
  private void runMigration(SQLiteDatabase db, Context _context,
      String _migrationFileName) {
    if (TextUtils.isEmpty(_migrationFileName)) {
      Log.d(TAG, "SQL script file name is empty");
      return;
    }

    Log.d(TAG, "Script found. Executing...");
    AssetManager assetManager = _context.getAssets();
    BufferedReader reader = null;

    try {
      InputStream is = assetManager.open(_migrationFileName);
      InputStreamReader isr = new InputStreamReader(is);
      reader = new BufferedReader(isr);
      executeScript(db, reader);
    }
    catch (IOException e) {
      Log.e(TAG, "IOException:", e);
    }
    finally {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (IOException e) {
          Log.e(TAG, "IOException:", e);
        }
      }
    }
  }

  /**
   * A statement ends only at a line ending in ';'. Statements may span several lines but must not
   * share one. Text after the last ';' is never run.
   */
  private void executeScript(SQLiteDatabase db, BufferedReader reader)
      throws IOException {
    String line;
    StringBuilder statement = new StringBuilder();
    while ((line = reader.readLine()) != null) {
      // The newline is kept so that '--' comments inside the script end at the line break.
      statement.append(line).append("\n");
      if (line.endsWith(";")) {
        db.execSQL(statement.toString());
        // Reset for next statement
        statement = new StringBuilder();
      }
    }
  }

  /*
   * Insert a new book's details into the database
   */
  public void insertBook(HashMap<String, Object> values) {

    String bookTitle = (String) values.get("BookTitle");
    String author1 = (String) values.get("Author1");
    String author2 = (String) values.get("Author2");
    String author3 = (String) values.get("Author3");
    String language = (String) values.get("Language");
    String shorthand = (String) values.get("LanguageShorthand");
    String ISBN = (String) values.get("ISBN");
    String summary = (String) values.get("Summary");
    String thumbnailPath = (String) values.get("ThumbnailPath");
    String lentTo = (String) values.get("LentTo");
    String comments = (String) values.get("Comments");
    Boolean hasRead = (Boolean) values.get("HasRead");
    String dateFinished = (String) values.get("DateFinished");
    Boolean favorite = (Boolean) values.get("Favorite");
    String productLink = (String) values.get("ProductLink");

    int hasReadInt = (hasRead) ? 1 : 0;
    int favoriteInt = (favorite) ? 1 : 0;

    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues cValues = new ContentValues();
    cValues.put("BookTitle", bookTitle);
    cValues.put("Author1", author1);
    cValues.put("Author2", author2);
    cValues.put("Author3", author3);
    cValues.put("Language", language);
    cValues.put("LanguageShorthand", shorthand);
    cValues.put("ISBN", ISBN);
    cValues.put("Summary", summary);
    cValues.put("ThumbnailPath", thumbnailPath);
    cValues.put("LentTo", lentTo);
    cValues.put("Comments", comments);
    cValues.put("HasRead", hasReadInt);
    cValues.put("DateFinished", dateFinished);
    cValues.put("Favorite", favoriteInt);
    cValues.put("ProductLink", productLink);

    // The result of insert is ignored, so a failed insert is not reported to the caller.
    db.insert("books", null, cValues);
  }

  /*
   * Load a full list of authors from the library, merging identical authors
   * into one
   */
  public void loadAuthors(List<String> authors) {
    SQLiteDatabase db = this.getReadableDatabase();

    // merge author lists into one list with no duplicates
    String query = "SELECT * FROM "
        + "(" + "SELECT Author1 FROM books "
        + "UNION SELECT Author2 FROM books "
        + "UNION SELECT Author3 FROM books)"
        + " WHERE Author1 != \"\"";

    Cursor c = db.rawQuery(query, null);
    try {
      while (c.moveToNext())
        authors.add(c.getString(c.getColumnIndex("Author1")));
    }
    finally {
      c.close();
    }
  }

  /*
   * Load a list of unique names for who books are currently lent out to
   */
  public void loadBorrowers(List<String> borrowers) {
    SQLiteDatabase db = this.getReadableDatabase();

    // Empty names are excluded, so books that are not lent out do not appear.
    String query = "SELECT DISTINCT(LentTo) FROM books WHERE LentTo != \"\"";

    Cursor c = db.rawQuery(query, null);
    try {
      while (c.moveToNext())
        borrowers.add(c.getString(c.getColumnIndex("LentTo")));
    }
    finally {
      c.close();
    }
  }

  /*
   * Load unique names for all languages
   */
  public void loadLanguages(List<String> langs) {
    SQLiteDatabase db = getReadableDatabase();

    // Sorted by language; empty values are excluded.
    String query = "SELECT DISTINCT(Language) FROM books "
        + "WHERE Language != \"\" " + "ORDER BY Language ASC";

    Cursor c = db.rawQuery(query, null);

    try {
      while (c.moveToNext())
        langs.add(c.getString(c.getColumnIndex("Language")));
    }
    finally {
      c.close();
    }
  }

  /*
   * Return a cursor containing values for all fields for a particular book
   */
  public Cursor getBookById(String bookId) {
    SQLiteDatabase db = getReadableDatabase();
    // _id is the primary key, so the cursor holds at most one row.
    Cursor c = db.query(
        "books",
        new String[] { "_id", "BookTitle", "Author1", "Author2", "Author3",
            "Language", "LanguageShorthand", "ISBN", "Summary", "ThumbnailPath",
            "LentTo", "HasRead", "DateFinished", "Comments", "Favorite",
            "ProductLink" }, "_id = ?", new String[] { bookId },
        null, null, "BookTitle ASC");

    return c;
  }

  /*
   * Check whether a book with either the same ISBN or title already exists in
   * the library
   */
  public boolean bookExists(String isbn, String title) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = db.query(
        "books",
        new String[] { "_id" },
        "(ISBN = ? AND ISBN != \"\") OR BookTitle = ? COLLATE NOCASE",
        new String[] { isbn, title }, null, null, null);

    boolean exists = c.getCount() != 0;

    c.close();

    return exists;
  }

  /*
   * Delete books from the database with the matching ID
   */
  public void deleteBooks(String[] bookIds) {
    SQLiteDatabase db = this.getWritableDatabase();

    // check if the book IDs exceed the max arguments of 999
    if (bookIds.length > 999) {
      String[] params;
      // Number of full chunks. For example, 2500 ids gives step = 2, covering index ranges 0 to
      // 999 and 999 to 1998.
      int step = bookIds.length / 999;
      int from = 0, to = 999;

      // delete from the left in chunks that do not exceed 999 in size
      for (int i = 0; i < step; i++) {
        params = Arrays.copyOfRange(bookIds, from, to);
        // There is one separator slot per id after the first. The n-1 NUL characters each become
        // "?,", and the final "?" completes the list; 3 ids give "?,?,?".
        char[] placeholders = new char[params.length - 1];
        String sqlString = new String(placeholders).replace("\0", "?,") + "?";
        db.delete("books", "CAST(_id AS TEXT) IN (" + sqlString + ")", params);

        from += 999;
        to += 999;
      }

      // delete the remaining books
      to = from + bookIds.length % 999;
      // False when the length is an exact multiple of 999, so no empty IN () list is built.
      if (from < to) {
        params = Arrays.copyOfRange(bookIds, from, to);
        char[] placeholders = new char[params.length - 1];
        String sqlString = new String(placeholders).replace("\0", "?,") + "?";
        db.delete("books", "CAST(_id AS TEXT) IN (" + sqlString + ")", params);
      }
    }
    else {
      char[] placeholders = new char[bookIds.length - 1];
      String sqlString = new String(placeholders).replace("\0", "?,") + "?";
      db.delete("books", "CAST(_id AS TEXT) IN (" + sqlString + ")", bookIds);
    }
  }

  /*
   * Update the details of a book matching the provided ID. This ID is not in
   * the hashmap of values, but is passed as a method parameter. Only values
   * present in the hashmap are updated.
   */
  public void updateBook(String bookId, HashMap<String, Object> values) {
    SQLiteDatabase db = getWritableDatabase();

    String bookTitle = (String) values.get("BookTitle");
    String author1 = (String) values.get("Author1");
    String author2 = (String) values.get("Author2");
    String author3 = (String) values.get("Author3");
    String language = (String) values.get("Language");
    String shorthand = (String) values.get("LanguageShorthand");
    String ISBN = (String) values.get("ISBN");
    String summary = (String) values.get("Summary");
    String lentTo = (String) values.get("LentTo");
    Boolean hasRead = (Boolean) values.get("HasRead");
    String dateFinished = (String) values.get("DateFinished");
    String thumbnailPath = (String) values.get("ThumbnailPath");
    String comments = (String) values.get("Comments");
    Boolean favorite = (Boolean) values.get("Favorite");
    String productLink = (String) values.get("ProductLink");

    Integer hasReadInt = null;
    Integer favoriteInt = null;

    // The Integer stays null when the key is absent, which skips HasRead in the update below.
    if (hasRead != null) {
      hasReadInt = (hasRead) ? 1 : 0;
    }

    if (favorite != null) {
      favoriteInt = (favorite) ? 1 : 0;
    }

    ContentValues cValues = new ContentValues();
    if (bookTitle != null)
      cValues.put("BookTitle", bookTitle);
    if (author1 != null)
      cValues.put("Author1", author1);
    if (author2 != null)
      cValues.put("Author2", author2);
    if (author3 != null)
      cValues.put("Author3", author3);
    if (language != null)
      cValues.put("Language", language);
    if (shorthand != null)
      cValues.put("LanguageShorthand", shorthand);
    if (ISBN != null)
      cValues.put("ISBN", ISBN);
    if (summary != null)
      cValues.put("Summary", summary);
    if (lentTo != null)
      cValues.put("LentTo", lentTo);
    if (comments != null)
      cValues.put("Comments", comments);
    if (hasReadInt != null)
      cValues.put("HasRead", hasReadInt);
    if (dateFinished != null)
      cValues.put("DateFinished", dateFinished);
    if (favoriteInt != null)
      cValues.put("Favorite", favoriteInt);
    if (thumbnailPath != null)
      cValues.put("ThumbnailPath", thumbnailPath);
    if (productLink != null)
      cValues.put("ProductLink", productLink);

    db.update("books", cValues, "_id = ?", new String[] { bookId });
  }

  /*
   * Perform a search of the database using both a query string and a filter.
   * The filter allows results to be pre-filtered to books in a certain
   * category
   */
  public Cursor searchBooks(String query, CategoryFilter categoryFilter,
      SortOrder sortOrder) {
    SQLiteDatabase db = getReadableDatabase();

    SqlFilter filter = filters.get(categoryFilter.category);
    // The list is copied so that adding search arguments does not change the shared static filter.
    List<String> queryArgs = new ArrayList<String>(filter.args);

    List<String> conditions = new ArrayList<String>();
    if (!filter.clause.isEmpty())
      conditions.add(filter.clause);

    String[] columns = new String[] { "_id", "BookTitle", "Author1", "Author2",
        "Author3", "LanguageShorthand", "HasRead", "ThumbnailPath", "Favorite" };

    // Search only the following fields
    String searchConditions = "(BookTitle LIKE ? OR "
        + "Author1 LIKE ? OR " + "Author2 LIKE ? OR "
        + "Author3 LIKE ?)";

    // The category arguments come first, then the four LIKE arguments, matching the order of the
    // placeholders in the selection.
    conditions.add(searchConditions);
    // The query is wrapped in % for a substring match. Any % or _ in the query still acts as a
    // wildcard.
    queryArgs.add("%" + query + "%");
    queryArgs.add("%" + query + "%");
    queryArgs.add("%" + query + "%");
    queryArgs.add("%" + query + "%");

    // When the category has no clause, only the search condition remains.
    String selection = TextUtils.join(" AND ", conditions);
    String[] selectionArgs = queryArgs.toArray(new String[queryArgs.size()]);
    String orderBy = sortOrder.toOrderBy();

    return db.query("books", columns, selection, selectionArgs, null, null,
        orderBy);
  }

  /*
   * Filter the database based the parameter values, additional to the
   * over-arching category filter being applied
   */
  public Cursor filterBooks(String[] fields, HashMap<String, Object> params,
      CategoryFilter categoryFilter, SortOrder sortOrder) {

    SQLiteDatabase db = getReadableDatabase();

    SqlFilter filter = filters.get(categoryFilter.category);
    // The list is copied so the shared static filter arguments are not changed.
    List<String> queryArgs = new ArrayList<String>(filter.args);

    List<String> conditions = new ArrayList<String>();
    if (!filter.clause.isEmpty())
      conditions.add(filter.clause);

    if (params != null) {
      if (params.containsKey("Author")) {
        // author filter must search across 3 fields
        String authorClause = "";
        authorClause += "(Author1 = ? ";
        // The same author value is bound three times, once for each author column.
        queryArgs.add((String) params.get("Author"));

        authorClause += "OR Author2 = ? ";
        queryArgs.add((String) params.get("Author"));

        authorClause += "OR Author3 = ?) ";
        queryArgs.add((String) params.get("Author"));

        conditions.add(authorClause);
      }

      if (params.containsKey("Language")) {
        conditions.add("Language = ?");
        queryArgs.add((String) params.get("Language"));
      }

      // The value must be a String such as "1" or "0"; a Boolean here causes a ClassCastException.
      if (params.containsKey("HasRead")) {
        conditions.add("HasRead = ?");
        queryArgs.add((String) params.get("HasRead"));
      }

      if (params.containsKey("Favorite")) {
        conditions.add("Favorite = ?");
        queryArgs.add((String) params.get("Favorite"));
      }

      if (params.containsKey("LentTo")) {
        String check = (String) params.get("LentTo");
        // "Someone" matches any borrower rather than a person with that name.
        if (check.equals("Someone")) {
          conditions.add("LentTo != \"\"");
        }
        else {
          conditions.add("LentTo = ?");
          queryArgs.add(check);
        }
      }
    }

    // With no category clause and no params, the selection is empty, so all rows are returned.
    String selection = TextUtils.join(" AND ", conditions);
    String[] selectionArgs = queryArgs.toArray(new String[queryArgs.size()]);
    String orderBy = sortOrder.toOrderBy();

    return db.query("books", fields, selection, selectionArgs, null, null, orderBy);
  }

  /*
   * Find all thumbnail paths for books matching a list of IDs
   */
  public ArrayList<String> getThumbnailPaths(String[] bookIds) {
    SQLiteDatabase db = getReadableDatabase();
    ArrayList<String> paths = new ArrayList<String>();
    Cursor c = null;
    String[] columns = new String[] { "_id", "ThumbnailPath" };

    // if theres more than 999 ids to check ( > SQLITE_MAX_VARIABLE_NUMBER)
    if (bookIds.length > 999) {
      int start = 0, end = 999;
      // Same chunking as deleteBooks. For example, 2000 ids gives two chunks of 999 and a
      // remainder of 2.
      int step = bookIds.length / 999;

      for (int i = 0; i < step; i++) {
        // copy a chunk of ids and prepare the SQL statement
        String[] params = Arrays.copyOfRange(bookIds, start, end);
        String inStatement = "_id IN ("
            + TextUtils.join(",", Collections.nCopies(params.length, "?"))
            + ")";

        c = db.query("books", columns, inStatement, params, null, null, null);
        while (c.moveToNext())
          paths.add(c.getString(c.getColumnIndex("ThumbnailPath")));
        c.close();

        start += 999;
        end += 999;
      }

      // start now points just past the last full chunk.
      end = start + bookIds.length % 999;
      if (start < end) {
        // copy the remaining ids and prepare the SQL statement
        String[] params = Arrays.copyOfRange(bookIds, start, end);
        String inStatement = "_id IN ("
            + TextUtils.join(",", Collections.nCopies(params.length, "?"))
            + ")";

        c = db.query("books", columns, inStatement, params, null, null, null);
        while (c.moveToNext())
          paths.add(c.getString(c.getColumnIndex("ThumbnailPath")));
      }
    }
    else {
      // SQL statement can be passed in one go if len(bookIds) <= 999
      String inStatement = "_id IN ("
          + TextUtils.join(",", Collections.nCopies(bookIds.length, "?")) + ")";
      c = db.query("books", columns,
          inStatement, bookIds, null, null, null);

      while (c.moveToNext())
        paths.add(c.getString(c.getColumnIndex("ThumbnailPath")));
    }

    if (c != null)
      c.close();
    return paths;
  }

  /*
   * Return a cursor over the books in a category
   */
  public Cursor getBooksByCategory(String[] columns,
      CategoryFilter categoryFilter, SortOrder sortOrder) {

    SQLiteDatabase db = getReadableDatabase();

    SqlFilter filter = filters.get(categoryFilter.category);
    // The list is copied so the shared filter arguments are never exposed to the query.
    List<String> queryArgs = new ArrayList<String>(filter.args);

    String selection = filter.clause;
    String[] selectionArgs = queryArgs.toArray(new String[queryArgs.size()]);
    String orderBy = sortOrder.toOrderBy();

    return db.query("books", columns, selection, selectionArgs, null, null,
        orderBy);
  }

  /*
   * Utility method used to fix gallery thumbnail paths during the restore
   * process. Paths that do not point into the current thumbnail directory
   * are rewritten to point there, keeping the file name.
   */
  public void restoreThumbnailPaths() {
    SQLiteDatabase db = getWritableDatabase();

    // Selects rows whose path is not empty and does not already start with the current thumbnail
    // directory.
    String selection = "ThumbnailPath NOT LIKE ? " +
        "AND ThumbnailPath != \"\"";

    String args = LibraryHelper.getInstance().getThumbnailsDir() + "%";

    Cursor c = db.query("books", new String[] { "_id", "ThumbnailPath" },
        selection, new String[] { args }, null, null, null);

    // create the replacement paths for the thumbnails
    while (c.moveToNext()) {
      String oldPath = c.getString(c.getColumnIndex("ThumbnailPath"));

      // Only the final path segment is kept. For example, /old/dir/a.jpg becomes
      // <thumbnailsDir>/a.jpg.
      String[] dirs = oldPath.split(File.separator);
      String file = dirs[dirs.length - 1];

      String newPath = LibraryHelper.getInstance().getThumbnailsDir()
          + File.separator + file;

      String id = Long.toString(c.getLong(c.getColumnIndex("_id")));

      Log.d("restoreTest", String.format("restored path for _id = %s. "
          + "old path = %s, new path = %s", id, oldPath, newPath));

      ContentValues cv = new ContentValues();
      cv.put("ThumbnailPath", newPath);

      selection = "_id= ? ";
      // Rows are updated while the cursor over the same table is still open.
      db.update("books", cv, selection, new String[] { id });
    }

    c.close();
  }
}
