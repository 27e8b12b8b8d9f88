/*
 * Shows the details of one stored book, chosen by the "_id" intent extra, and lets the user toggle
 * it as a favorite, open it for editing, or follow its product link. onCreate builds a callback
 * and starts BookLoadTask, which queries BookDatabase on a background thread, copies the cursor's
 * first row into a map on the main thread, and passes it to the callback, which fills the views
 * and refreshes the options menu. After a successful edit, the same task runs again with
 * reloadPending set, so the callback blanks the views before refilling them. Favorite toggles stay
 * in memory until saveFavorite writes them on leaving or before editing, and finishWithResult
 * tells the caller through the needsUpdate extra whether anything changed.
 */
package com.mibevex.pocketlibrary.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import java.util.HashMap;

public class ViewBookActivity extends AppCompatActivity {
    /**
     * favorite is the state the user has toggled to, and originalFavorite is the value last
     * loaded; saveFavorite writes only when they differ. needsUpdate is returned to the caller,
     * and reloadPending tells the load callback to clear the views first.
     */
    private boolean favorite = false, originalFavorite = false, needsUpdate = false, reloadPending = false;
    private Context context;
    /**
     * productLink starts as "" so that onPrepareOptionsMenu, which can run before the first load
     * completes, hides the shop item instead of reading a null.
     */
    private String bookId, productLink = "";
    /**
     * Created on the first shop click and reused after that; onResume dismisses it when the user
     * comes back from the opened link.
     */
    private ProgressDialog progressDialog;
    /**
     * bookCallback is built once in onCreate and reused for reloads. pendingCallback is the
     * callback a BookLoadTask actually calls; each task's constructor overwrites it, so the most
     * recently created task decides it.
     */
    private BookLoadCallback bookCallback, pendingCallback;


    /**
     * Receives a map keyed by database column names; every value is a String except HasRead and
     * Favorite, which are Integers.
     */
    interface BookLoadCallback {
        void onBookLoaded(HashMap<String, Object> result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_book);

        // With no extras, or an empty id, the activity closes at once; the returns stop onCreate
        // before a load task is started.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        } else {
            bookId = extras.getString("_id");
            if (bookId.isEmpty()) {
                finish();
                return;
            }
        }

        bookCallback = new BookLoadCallback() {
            @Override
            public void onBookLoaded(HashMap<String, Object> result) {
                // The code below only ever makes views VISIBLE, and only for non-empty values, so
                // without this reset a reload would leave stale fields from the previous load (for
                // example a removed second author) on screen.
                if (reloadPending) {
                    clearBookDetails();
                    reloadPending = false;
                }

                String title = (String)result.get("BookTitle");
                String thumbnailPath = (String)result.get("ThumbnailPath");
                String author1 = (String)result.get("Author1");
                String author2 = (String)result.get("Author2");
                String author3 = (String)result.get("Author3");
                String languageShorthand = (String)result.get("LanguageShorthand");
                String isbn = (String)result.get("ISBN");
                String summary = (String)result.get("Summary");
                String lentTo = (String)result.get("LentTo");
                // Unboxes the Integer that populateFromCursor stored under this key.
                int hasRead = (int)result.get("HasRead");
                String dateFinished = (String)result.get("DateFinished");
                String comments = (String)result.get("Comments");
                // This local shadows the favorite field, which is why the field is reached through
                // ViewBookActivity.this below.
                int favorite = (int)result.get("Favorite");
                productLink = (String)result.get("ProductLink");

                TextView titleView = ((TextView)findViewById(R.id.view_book_title));
                titleView.setText(title);

                // With an empty path no image is loaded and the thumbnail view keeps whatever it
                // already shows.
                if (!thumbnailPath.isEmpty()) {
                    ImageView imageView = (ImageView) findViewById(R.id.view_book_thumbnail);
                    LibraryHelper.getInstance().loadImage(thumbnailPath, imageView);
                }

                TextView auth1 = (TextView)findViewById(R.id.view_book_author1);
                TextView auth2 = (TextView)findViewById(R.id.view_book_author2);
                TextView auth3 = (TextView)findViewById(R.id.view_book_author3);
                auth1.setText(author1);
                if (!author2.isEmpty()) {
                    auth2.setText(author2);
                    auth2.setVisibility(View.VISIBLE);
                }
                if (!author3.isEmpty()) {
                    auth3.setText(author3);
                    auth3.setVisibility(View.VISIBLE);
                }

                // Of the string fields, only the language value is checked for null before isEmpty
                // is called.
                if (languageShorthand != null && !languageShorthand.isEmpty()) {
                    TextView langView = (TextView) findViewById(R.id.view_book_language);
                    langView.setText(languageShorthand);
                    langView.setVisibility(View.VISIBLE);
                }

                if (!isbn.isEmpty()) {
                    TextView isbnView = (TextView) findViewById(R.id.view_book_isbn);
                    isbnView.setText(isbn);
                    isbnView.setVisibility(View.VISIBLE);
                }

                // Only the first space-separated word is shown, e.g. "first second" gives "first".
                // An empty LentTo splits to a single "", which updateReadStatus treats as not
                // lent.
                String lentToName = lentTo.split(" ")[0];
                updateReadStatus(hasRead, dateFinished, lentToName);

                if (!summary.isEmpty()) {
                    ((TextView) findViewById(R.id.view_book_summary)).setText(LibraryHelper.getInstance().fromHtmlCompat(summary));
                }

                if (!comments.isEmpty()) {
                    ((TextView) findViewById(R.id.view_book_comments)).setText(comments);
                }

                // Both fields get the loaded value so a fresh load counts as unchanged. Before
                // editing, saveFavorite has already written any toggle, so a reload reads that
                // toggle back.
                if (favorite == 1) {
                    ViewBookActivity.this.favorite = true;
                    originalFavorite = true;
                } else {
                    ViewBookActivity.this.favorite = false;
                    originalFavorite = false;
                }

                // Rebuilds the menu so onPrepareOptionsMenu picks up the loaded favorite state and
                // product link.
                supportInvalidateOptionsMenu();
            }
        };

        new BookLoadTask(this, bookCallback).execute(bookId);
    }

    /**
     * Returns the views to their empty state before a reload. Summary and comments get placeholder
     * strings because the load callback only overwrites them when the stored text is non-empty.
     */
    private void clearBookDetails() {
        TextView title = (TextView)findViewById(R.id.view_book_title);
        title.setText("");

        TextView auth1 = (TextView)findViewById(R.id.view_book_author1);
        TextView auth2 = (TextView)findViewById(R.id.view_book_author2);
        TextView auth3 = (TextView)findViewById(R.id.view_book_author3);
        auth1.setText("");
        auth2.setText("");
        auth2.setVisibility(View.GONE);
        auth3.setText("");
        auth3.setVisibility(View.GONE);

        TextView languageView = (TextView)findViewById(R.id.view_book_language);
        languageView.setText("");
        languageView.setVisibility(View.GONE);

        TextView isbnView = (TextView)findViewById(R.id.view_book_isbn);
        isbnView.setText("");
        isbnView.setVisibility(View.GONE);

        TextView dateFinishedView = (TextView)findViewById(R.id.view_book_date_finished);
        TextView lentToView = (TextView)findViewById(R.id.view_book_lent_to);
        dateFinishedView.setText("");
        lentToView.setText("");

        TextView summaryView = (TextView)findViewById(R.id.view_book_summary);
        summaryView.setText(getString(R.string.view_book_no_summary_string));

        TextView commentsView = (TextView)findViewById(R.id.view_book_comments);
        commentsView.setText(getString(R.string.view_book_no_comments_string));
    }

    /**
     * Chooses visibility from the lent and read flags. INVISIBLE keeps a view's layout space and
     * GONE removes it. Examples: lent and read with a date shows everything; not lent, read, no
     * date shows the badge, keeps the lent icon's space, and removes the lent and date texts;
     * neither lent nor read removes all four. When the book is lent but unread, the date view's
     * visibility is left as it was.
     */
    private void updateReadStatus(int hasRead, String dateFinished, String lentTo) {

        boolean read = false, isLentTo = false;
        if (hasRead == 1) read = true;
        if (!lentTo.isEmpty()) isLentTo = true;

        ImageView readBadge = (ImageView)findViewById(R.id.view_book_has_read_badge);
        TextView dateFinishedHeader = (TextView)findViewById(R.id.view_book_date_finished);
        ImageView lentToIcon = (ImageView)findViewById(R.id.view_book_lent_to_icon);
        TextView lentToHeader = (TextView)findViewById(R.id.view_book_lent_to);

        if (isLentTo) {
            lentToIcon.setVisibility(View.VISIBLE);
            lentToHeader.setVisibility(View.VISIBLE);
            if (read) {
                readBadge.setVisibility(View.VISIBLE);
                if (!dateFinished.isEmpty()) {
                    dateFinishedHeader.setVisibility(View.VISIBLE);
                } else {
                    dateFinishedHeader.setVisibility(View.INVISIBLE);
                }
            } else {
                readBadge.setVisibility(View.INVISIBLE);
            }
        } else {
            if (read) {
                readBadge.setVisibility(View.VISIBLE);
                if (!dateFinished.isEmpty()) {
                    lentToIcon.setVisibility(View.INVISIBLE);
                    lentToHeader.setVisibility(View.INVISIBLE);

                    dateFinishedHeader.setVisibility(View.VISIBLE);
                } else {
                    lentToIcon.setVisibility(View.INVISIBLE);
                    lentToHeader.setVisibility(View.GONE);
                    dateFinishedHeader.setVisibility(View.GONE);
                }
            } else {
                readBadge.setVisibility(View.GONE);
                dateFinishedHeader.setVisibility(View.GONE);
                lentToIcon.setVisibility(View.GONE);
                lentToHeader.setVisibility(View.GONE);
            }
        }

        // Set the text for the Date Finished and Lent To views //
        dateFinishedHeader.setText(dateFinished);
        // Text is set whatever the visibility chosen above, so hidden views still hold the current
        // values.
        lentToHeader.setText(lentTo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_book_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs whenever the menu is invalidated, including before the book has loaded, while
        // favorite is false and productLink is "".
        final MenuItem favorite = menu.findItem(R.id.action_favorite);
        if (this.favorite) {
            favorite.setIcon(R.drawable.ic_favorite_star);
        } else {
            favorite.setIcon(R.drawable.ic_favorite_star_white);
        }

        final MenuItem shop = menu.findItem(R.id.action_shop);
        if (productLink.isEmpty()) {
            shop.setVisible(false);
        } else {
            shop.setVisible(true);
            // The listener is attached again on each prepare. Returning true consumes the click,
            // so onOptionsItemSelected is not reached for the shop item.
            shop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Log the action //
                    AnalyticsTracker.getInstance().logEvent("action_view_book_shop", null);

                    // The dialog cannot be cancelled by the user, so it stays up until onResume
                    // dismisses it after returning from the link.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(ViewBookActivity.this);
                        progressDialog.setMessage(getString(R.string.shop_loading_msg));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                    }
                    progressDialog.show();

                    // Open the product link //
                    Intent shopIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(productLink));
                    startActivity(shopIntent);
                    return true;
                }
            });
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
            case R.id.action_edit:
                // Log the action //
                AnalyticsTracker.getInstance().logEvent("action_view_book_edit", null);

                // Writes any favorite toggle first so the edit screen, and the reload after it,
                // read the current value from the database.
                saveFavorite();
                Intent editBookIntent = new Intent(this, EditBookActivity.class);
                editBookIntent.putExtra("_id", bookId);
                // Request code 100 is the one onActivityResult checks for.
                startActivityForResult(editBookIntent, 100);
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay_still);
                return true;
            case R.id.action_favorite:
                // Log the action //
                AnalyticsTracker.getInstance().logEvent("action_view_book_favorite", null);

                // A toggle changes only the in-memory flag and the icon; the database is written
                // later by saveFavorite.
                if (favorite) {
                    item.setIcon(R.drawable.ic_favorite_star_white);
                    favorite = false;
                } else {
                    item.setIcon(R.drawable.ic_favorite_star);
                    favorite = true;
                }
                return true;
            case android.R.id.home:
                // The up button takes the same save-and-report path as the back button.
                saveFavorite();
                finishWithResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 100:
                // Only RESULT_OK reloads the book and marks the caller's data as changed; a
                // cancelled edit leaves the screen as it is.
                if (resultCode == RESULT_OK) {
                    String message = "Details updated successfully";
                    showSnackbar(message, Snackbar.LENGTH_SHORT);
                    reloadPending = true;
                    new BookLoadTask(this, bookCallback).execute(bookId);
                    needsUpdate = true;
                }
        }
    }

    /**
     * Example: the book loads with 0, so originalFavorite is false; toggling twice returns
     * favorite to false and nothing is written. originalFavorite is not changed after a write, so
     * a later call in the same state writes the same value again.
     */
    private void saveFavorite() {
        // Compare current favorite to original favorite, and update the database if they are different //
        if (originalFavorite != favorite) {
            HashMap<String, Object> updates = new HashMap<>();
            updates.put("Favorite", favorite);

            BookDatabase db = BookDatabase.getInstance(this);
            db.updateBook(bookId, updates);

            needsUpdate = true;
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before the activity finishes, so finishWithResult runs before
        // super.onBackPressed.
        saveFavorite();
        finishWithResult();
        super.onBackPressed();
    }

    private void finishWithResult() {
        // The action string only labels the intent; the caller reads the needsUpdate extra.
        Intent result = new Intent("Result");
        result.putExtra("needsUpdate", needsUpdate);
        setResult(RESULT_OK, result);
        finish();
    }

    /** SNACKBAR **/
    private void showSnackbar (String message, int length) {
        // The snackbar is anchored to the screen's coordinator layout.
        Snackbar
                .make((CoordinatorLayout) findViewById(R.id.view_book_coordinator_layout), message, length)
                .show();
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Closes the shop dialog when the user comes back from the product link.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AnalyticsTracker.getInstance().logScreenView(this.getClass().getSimpleName());
    }

    /**
     * Loads one book row off the main thread and hands it to pendingCallback as a map.
     */
    private class BookLoadTask extends AsyncTask<String, Void, Cursor> {
        public BookLoadTask (Context context, BookLoadCallback callback) {
            // Writes the activity's context and pendingCallback fields rather than fields of its
            // own, so every task instance uses the values from the most recent constructor call.
            ViewBookActivity.this.context = context;
            pendingCallback = callback;
        }

        @Override
        protected Cursor doInBackground(String... params) {
            // Runs on a background thread and does only the query; no views are touched here.
            return queryBook(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // Runs on the main thread, which is why the callback reached from here can update
            // views directly.
            populateFromCursor(result);
        }

        protected Cursor queryBook(String... params) {
            BookDatabase db = BookDatabase.getInstance(context);
            return db.getBookById(params[0]);
        }

        protected void populateFromCursor(Cursor cursor) {
            // Only the first row is read, and the result of moveToFirst is not checked, so the id
            // is expected to match at least one row.
            cursor.moveToFirst();

            HashMap<String, Object> result = new HashMap<String, Object>();

            // These five lookups use getColumnIndex, which returns -1 for a missing column, while
            // the ones below use getColumnIndexOrThrow, which throws IllegalArgumentException
            // instead.
            String bookTitle = cursor.getString(cursor.getColumnIndex("BookTitle"));
            String thumbPath = cursor.getString(cursor.getColumnIndex("ThumbnailPath"));
            String author1 = cursor.getString(cursor.getColumnIndex("Author1"));
            String author2 = cursor.getString(cursor.getColumnIndex("Author2"));
            String author3 = cursor.getString(cursor.getColumnIndex("Author3"));
            String languageSH = cursor.getString(cursor.getColumnIndexOrThrow("LanguageShorthand"));
            String isbn = cursor.getString(cursor.getColumnIndexOrThrow("ISBN"));
            String summary = cursor.getString(cursor.getColumnIndexOrThrow("Summary"));
            String lentTo = cursor.getString(cursor.getColumnIndexOrThrow("LentTo"));
            Integer hasRead = cursor.getInt(cursor.getColumnIndexOrThrow("HasRead"));
            String dateFinished = cursor.getString(cursor.getColumnIndexOrThrow("DateFinished"));
            String comments = cursor.getString(cursor.getColumnIndexOrThrow("Comments"));
            Integer favorite = cursor.getInt(cursor.getColumnIndexOrThrow("Favorite"));
            String productLink = cursor.getString(cursor.getColumnIndexOrThrow("ProductLink"));
            // The cursor is closed once every value has been copied out, so the map holds no
            // reference to it.
            cursor.close();

            result.put("BookTitle", bookTitle);
            result.put("ThumbnailPath", thumbPath);
            result.put("Author1", author1);
            result.put("Author2", author2);
            result.put("Author3", author3);
            result.put("LanguageShorthand", languageSH);
            result.put("ISBN", isbn);
            result.put("Summary", summary);
            result.put("LentTo", lentTo);
            result.put("HasRead", hasRead);
            result.put("DateFinished", dateFinished);
            result.put("Comments", comments);
            result.put("Favorite", favorite);
            result.put("ProductLink", productLink);

            // Called on the main thread through onPostExecute; the callback casts each value back
            // to the type stored here.
            pendingCallback.onBookLoaded(result);
        }
    }
}
