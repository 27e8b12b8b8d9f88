/*
 * Lets the user edit a stored book in the shared add-book form and save the changes. After the
 * form fragments call onComplete, the "_id" extra from the launching intent drives LoadBookTask.
 * That task queries the row off the main thread and hands a field map back to fill the views. The
 * save menu action reads the views, reconciles the cover file with the one on record and passes a
 * field map to SaveBookTask, which updates the row, returns the title as the result and closes the
 * screen. thumbnailPath and favorite are shared by the cover callbacks, the menu code and both
 * tasks.
 */
package com.mibevex.pocketlibrary.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.adapters.AddBookPagerAdapter;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.fragment.AddBookFragment;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.mibevex.pocketlibrary.tasks.BitmapSaveTask;
import org.apache.commons.lang3.text.WordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EditBookActivity extends AppCompatActivity implements AddBookFragment.BookFormListener,
        AddBookFragment.OnCompleteListener {

    private ViewPager pager;
    private AddBookPagerAdapter pagerAdapter;
    /**
     * Path of the cover to keep; empty means no cover. It is set from the loaded row, from a
     * picked bitmap once that has been written to the temp directory, or cleared by clearCover.
     * saveBook compares it with the stored path to decide which file to keep, copy or delete.
     */
    private String thumbnailPath;
    /**
     * Row id read from the "_id" extra in onComplete; SaveBookTask uses it for the update, so it
     * must be set before any save.
     */
    private String bookId;
    /**
     * Favorite flag shown by the star menu icon; it is set from the loaded row, flipped by the
     * menu item and written under "Favorite" on save.
     */
    private boolean favorite = false;

    /**
     * Called after a cover bitmap has been selected; saves it and keeps the resulting path
     *
     * @param bitmap The selected cover bitmap
     */

    @Override
    public void onCoverPicked(Bitmap bitmap) {
        AnalyticsTracker.getInstance().logEvent("action_book_cover_changed", null);
        String coverName = LibraryHelper.getInstance().createUniqueFileName("MANUAL");
        String destinationPath = LibraryHelper.getInstance().getTempDir();

        // The bitmap is written in the background under a unique name built from "MANUAL" inside
        // the temp directory. thumbnailPath changes only when onSaved runs, so until then it keeps
        // its previous value. Because a temp path differs from the stored path, saveBook later
        // copies it into the thumbnails store.
        new BitmapSaveTask(bitmap, coverName, destinationPath, new BitmapSaveTask.SaveListener() {
            @Override
            public void onSaved(String imagePathResult) {
                thumbnailPath = imagePathResult;
            }
        }).execute();
    }

    @Override
    public void clearCover() {
        // An empty path makes saveBook build a letter image from the title and delete the stored
        // cover file.
        this.thumbnailPath = "";
    }

    @Override
    public boolean hasCover() {
        // thumbnailPath must already be set, by the load callback or clearCover, because
        // isEmpty is called on it directly.
        return !thumbnailPath.isEmpty();
    }

    @Override
    public void onComplete() {

        // Loading starts here rather than in onCreate because the callback finds the form views by
        // id, so they must already be in the layout when it runs.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.bookId = bundle.getString("_id");
        } else {
            finish();
            return;
        }

        // Bail out if we can't get the book _id
        if (this.bookId.isEmpty()) {
            finish();
            return;
        }

        // Async task that loads and populates the form
        new LoadBookTask(this, new BookLoadedCallback() {
            @Override
            public void onBookLoaded(HashMap<String, Object> bookFields) {
                String bookTitle, author1, author2, author3, language, isbn, summary, lentTo, dateFinished, comments;
                // The local favorite shadows the field, which is why the field is reached below as
                // EditBookActivity.this.favorite.
                int hasRead, favorite;

                bookTitle = (String) bookFields.get("BookTitle");
                // This writes straight to the field rather than to a local, so hasCover and
                // saveBook see the stored path; an empty stored path means the book has no picked
                // cover.
                thumbnailPath = (String) bookFields.get("ThumbnailPath");
                author1 = (String) bookFields.get("Author1");
                author2 = (String) bookFields.get("Author2");
                author3 = (String) bookFields.get("Author3");
                language = (String) bookFields.get("Language");
                isbn = (String) bookFields.get("ISBN");
                summary = (String) bookFields.get("Summary");
                lentTo = (String) bookFields.get("LentTo");
                // HasRead and Favorite arrive as Integer values from the cursor. A value of 1
                // means set; any other value leaves the switch and the star untouched.
                hasRead = (Integer) bookFields.get("HasRead");
                dateFinished = (String) bookFields.get("DateFinished");
                comments = (String) bookFields.get("Comments");
                favorite = (Integer) bookFields.get("Favorite");

                // Populate the title
                EditText titleView = (EditText) findViewById(R.id.add_book_page1_title);
                titleView.setText(bookTitle);

                // Load/populate the thumbnail
                if (!thumbnailPath.isEmpty()) {
                    ImageView thumbnailView = (ImageView) findViewById(R.id.add_book_thumbnail);
                    LibraryHelper.getInstance().loadImage(thumbnailPath, thumbnailView);
                }

                // Populate author fields
                EditText author1View = (EditText) findViewById(R.id.add_book_page1_author1);
                EditText author2View = (EditText) findViewById(R.id.add_book_page1_author2);
                EditText author3View = (EditText) findViewById(R.id.add_book_page1_author3);
                if (!author1.isEmpty()) {
                    author1View.setText(author1);
                }
                // If either extra author is non-empty, a tap on the expand layout is simulated
                // before both fields are filled. A book with only Author3 therefore also gets its
                // empty Author2 written.
                if (!author2.isEmpty() || !author3.isEmpty()) {
                    LinearLayout expandAuthors = (LinearLayout) findViewById(R.id.add_book_expand_layout);
                    expandAuthors.callOnClick();
                    author2View.setText(author2);
                    author3View.setText(author3);
                }

                // Populate language, isbn, and summary
                if (language != null && !language.isEmpty()) {
                    EditText languageView = (EditText) findViewById(R.id.add_book_page1_language);
                    languageView.setText(language);
                }

                if (!isbn.isEmpty()) {
                    EditText isbnView = (EditText) findViewById(R.id.add_book_page1_isbn);
                    isbnView.setText(isbn);
                }
                if (!summary.isEmpty()) {
                    EditText summaryView = (EditText) findViewById(R.id.add_book_page1_summary);
                    // The stored summary is in encoded form. It is decoded here and re-encoded
                    // with toHtmlCompat on save, so the two must stay inverse.
                    summaryView.setText(LibraryHelper.getInstance().fromHtmlCompat(summary));
                }

                // Populate lent to, has read, and finish date
                if (!lentTo.isEmpty()) {
                    EditText lentToView = (EditText) findViewById(R.id.add_book_page2_lent_to);
                    lentToView.setText(lentTo);
                }

                // The finish-date row is revealed and filled only for a read book, so a stored
                // date on an unread book stays hidden.
                if (hasRead == 1) {
                    Switch readSwitch = (Switch) findViewById(R.id.add_book_page2_has_read_switch);
                    readSwitch.setChecked(true);
                    LinearLayout finishDateLayout = (LinearLayout) findViewById(R.id.add_book_page2_finish_date_layout);
                    finishDateLayout.setVisibility(LinearLayout.VISIBLE);

                    if (!dateFinished.isEmpty()) {
                        TextView dateView = (TextView) findViewById(R.id.add_book_finish_picked_date);
                        dateView.setText(dateFinished);
                    }
                }

                if (!comments.isEmpty()) {
                    EditText commentsView = (EditText) findViewById(R.id.add_book_page2_comments);
                    commentsView.setText(comments);
                }

                if (favorite == 1) {
                    EditBookActivity.this.favorite = true;
                    // Asks for the menu to be prepared again, so onPrepareOptionsMenu switches the
                    // star to the filled icon.
                    EditBookActivity.this.supportInvalidateOptionsMenu();
                }
            }
        }).execute(this.bookId);

        // This runs right after the load is started; the load callback fills the views later on
        // the main thread.
        setupLanguageSuggestions();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book);
        AnalyticsTracker.getInstance().logScreenView(this.getClass().getSimpleName());

        // The adapter receives this activity, which implements the fragment's form and completion
        // callbacks.
        pagerAdapter = new AddBookPagerAdapter(getSupportFragmentManager(), this);
        pager = (ViewPager) findViewById(R.id.add_book_pager);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.add_book_tabLayout);
        tabLayout.setupWithViewPager(pager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.add_book_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.edit_action_save:
                // Force the last focused view to dispatch its focus, which will ensure fields are up-to-date
                EditText lentToView = (EditText) this.findViewById(R.id.add_book_page2_lent_to);
                // Moving focus to the lent-to field makes whichever field was being edited give it
                // up. Posting saveBook queues it behind that focus change, so the save reads the
                // views only after the change has been dispatched.
                lentToView.requestFocus();
                lentToView.post(new Runnable() {
                    @Override
                    public void run() {
                        saveBook();
                    }
                });
                return true;
            case R.id.action_favorite:
                // The flag is only held in memory here; it reaches the database only when saveBook
                // copies it into the map.
                if (this.favorite) {
                    item.setIcon(R.drawable.ic_favorite_star_white);
                    this.favorite = false;
                } else {
                    item.setIcon(R.drawable.ic_favorite_star);
                    this.favorite = true;
                }
                return true;
            case android.R.id.home:
                setKeyboardVisible(false);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_book_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem favoriteMenuItem = menu.findItem(R.id.action_favorite);
        // Runs after onCreateOptionsMenu and again after each supportInvalidateOptionsMenu,
        // keeping the icon in step with the flag.
        if (favorite) {
            favoriteMenuItem.setIcon(R.drawable.ic_favorite_star);
        } else {
            favoriteMenuItem.setIcon(R.drawable.ic_favorite_star_white);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Fetches views and inserts field values to the task which updates the database
    private void saveBook() {
        setKeyboardVisible(false);

        // Initialize views
        EditText titleView = (EditText) findViewById(R.id.add_book_page1_title);
        EditText author1View = (EditText) findViewById(R.id.add_book_page1_author1);
        EditText author2View = (EditText) findViewById(R.id.add_book_page1_author2);
        EditText author3View = (EditText) findViewById(R.id.add_book_page1_author3);
        EditText languageView = (EditText) findViewById(R.id.add_book_page1_language);
        EditText isbnView = (EditText) findViewById(R.id.add_book_page1_isbn);
        EditText summaryView = (EditText) findViewById(R.id.add_book_page1_summary);
        EditText lentToView = (EditText) findViewById(R.id.add_book_page2_lent_to);
        Switch hasReadView = (Switch) findViewById(R.id.add_book_page2_has_read_switch);
        TextView finishDateView = (TextView) findViewById(R.id.add_book_finish_picked_date);
        EditText commentsView = (EditText) findViewById(R.id.add_book_page2_comments);

        String bookTitle, bookAuthor1, bookAuthor2, bookAuthor3, bookLanguage, bookLanguageShort, bookIsbn,
                bookSummary, bookLentTo, bookFinishDate, bookComments;
        Boolean hasRead, isFavorite;

        //Extract text from views
        bookTitle = titleView.getText().toString().trim();
        // A blank or all-whitespace title stops the save with an error on the field, and nothing
        // is written.
        if (bookTitle.isEmpty()) {
            titleView.setError("This field cannot be left blank");
            return;
        }

        bookAuthor1 = author1View.getText().toString().trim();
        bookAuthor2 = author2View.getText().toString().trim();
        bookAuthor3 = author3View.getText().toString().trim();

        bookLanguage = languageView.getText().toString().trim();
        bookLanguageShort = "";
        if (!bookLanguage.isEmpty()) {

            // Capitalize the language
            bookLanguage = WordUtils.capitalize(bookLanguage);
            // Example: "english" becomes "English" and shortens to "ENG"; "ab" has fewer than
            // three characters and stays whole as "AB". WordUtils.capitalize only raises the first
            // letter of each word, so "french CANADIAN" becomes "French CANADIAN".
            bookLanguageShort = bookLanguage.substring(0, bookLanguage.length() < 3 ? bookLanguage.length() : 3)
                    .toUpperCase();
        }

        bookIsbn = isbnView.getText().toString().trim();

        // Format the summary
        bookSummary = LibraryHelper.getInstance().toHtmlCompat(summaryView.getText());

        bookLentTo = lentToView.getText().toString().trim();

        bookFinishDate = finishDateView.getText().toString().trim();
        // The finish-date view shows a placeholder string until a date is picked; that placeholder
        // is stored as an empty date instead.
        if (bookFinishDate.equals(getString(R.string.finish_date_default_text))) {
            bookFinishDate = "";
        }
        bookComments = commentsView.getText().toString().trim();

        hasRead = hasReadView.isChecked();

        isFavorite = favorite;

        // Before updating the image path we want to get the original title so that we can detect letter
        // changes and cast out stale images when they appear
        BookDatabase dbAdapter = BookDatabase.getInstance(this);

        // The stored row is read again here, on the calling thread, to compare the saved title and
        // cover path with the edited ones.
        Cursor result = dbAdapter.getBookById(this.bookId);
        result.moveToFirst();

        String originalTitle = result.getString(result.getColumnIndex("BookTitle"));
        String originalImagePath = result.getString(result.getColumnIndex("ThumbnailPath"));
        result.close();

        // If the image could not be loaded then we sub in an image representing the first letter of the title
        if (thumbnailPath.isEmpty()) {
            thumbnailPath = buildThumbnailPath(bookTitle);
            LibraryHelper.getInstance().deleteFile(originalImagePath);

        } else if (!originalImagePath.equals(thumbnailPath)) {
            // If we have a valid image but the user has chosen a new one
            thumbnailPath = LibraryHelper.getInstance().copyFileToThumbnails(thumbnailPath);
            LibraryHelper.getInstance().deleteFile(originalImagePath);

        } else { // If we have a valid image
            // bookTitle cannot be empty here because blank titles returned earlier. Example:
            // renaming "Dune" to "Children of Dune" changes 'D' to 'C', while renaming it to
            // "Dust" does not.
            boolean letterChanged = originalTitle.charAt(0) != bookTitle.charAt(0);
            // "_CUSTOM" is the marker that buildThumbnailPath puts into generated names, so a
            // picked cover is kept even when the initial letter changes.
            boolean dynamicImage = thumbnailPath.contains("_CUSTOM");

            if (letterChanged && dynamicImage) {
                LibraryHelper.getInstance().deleteFile(thumbnailPath);
                thumbnailPath = buildThumbnailPath(bookTitle);
            }
        }

        // Build a Map object of the book's fields
        HashMap<String, Object> bookMap = new HashMap<>();
        bookMap.put("BookTitle", bookTitle);
        bookMap.put("Author1", bookAuthor1);
        bookMap.put("Author2", bookAuthor2);
        bookMap.put("Author3", bookAuthor3);
        bookMap.put("Language", bookLanguage);
        bookMap.put("LanguageShorthand", bookLanguageShort);
        bookMap.put("ISBN", bookIsbn);
        bookMap.put("Summary", bookSummary);
        bookMap.put("LentTo", bookLentTo);
        bookMap.put("HasRead", hasRead);
        bookMap.put("DateFinished", bookFinishDate);
        bookMap.put("Comments", bookComments);
        bookMap.put("Favorite", isFavorite);
        bookMap.put("ThumbnailPath", thumbnailPath);

        // Execute the task to update the database
        new SaveBookTask().execute(bookMap);
    }

    // Builds a letter image for the title and returns its path
    private String buildThumbnailPath(String bookTitle) {

        // Example: "The Hobbit" gives the name base "The_CUSTOM" for createUniqueFileName, and the
        // letter "T" is drawn by createTextImage. The caller has trimmed the title, so element 0
        // is its first word.
        String[] title = bookTitle.split(" ");
        String firstWord = title[0];

        String imageName = firstWord + "_CUSTOM";

        String imageFileName = LibraryHelper.getInstance().createUniqueFileName(imageName);

        // substring(0, 1) needs a non-empty title, which saveBook guarantees before calling.
        return LibraryHelper.getInstance().createTextImage(bookTitle.substring(0, 1), imageFileName);
    }

    // Display or hide the keyboard
    private void setKeyboardVisible(boolean shouldDisplay) {
        if (shouldDisplay) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        } else {
            // Hiding needs the focused view's window token; with nothing focused, no call is made.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding on pause keeps the soft keyboard from staying up after the screen is left.
        setKeyboardVisible(false);
    }

    @Override
    public void finish() {
        super.finish();
        // Every close of this screen, including the one after saving, uses the slide-down exit
        // animation.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_to_bottom);
    }

    /**
     * Populates the autocomplete suggestions dropdown for the languages field
     */
    private void setupLanguageSuggestions() {
        List<String> languages = new ArrayList<>();
        // Languages already stored in the database come first, then the built-in list from
        // resources.
        BookDatabase.getInstance(this).loadLanguages(languages);
        languages.addAll(Arrays.asList(getResources().getStringArray(R.array.languages)));

        // Make sure all languages are unique
        Set<String> uniqueLanguages = new LinkedHashSet<>(languages);
        languages.clear();
        languages.addAll(uniqueLanguages);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, languages);
        final AutoCompleteTextView languageInput = (AutoCompleteTextView) findViewById(R.id.add_book_page1_language);
        languageInput.setAdapter(adapter);

        // Showing the dropdown on focus lists the suggestions before anything is typed.
        languageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    languageInput.showDropDown();
                }
            }
        });
    }

    /**
     * Static, so it keeps no implicit reference to the activity; the context and the callback are
     * passed in.
     */
    private static class LoadBookTask extends AsyncTask<String, Void, Cursor> {

        private Context context;
        private BookLoadedCallback callback;

        public LoadBookTask(Context context, BookLoadedCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Cursor doInBackground(String... params) {
            BookDatabase dbAdapter = BookDatabase.getInstance(this.context);
            String bookId = params[0];
            // Runs on a worker thread; the cursor is returned open and is read and closed in
            // onPostExecute.
            return dbAdapter.getBookById(bookId);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // Move to the first row
            result.moveToFirst();

            // onPostExecute runs on the main thread, so the callback can touch views directly. The
            // row is copied into a map, which lets the cursor be closed before the callback runs.
            HashMap<String, Object> bookFields = new HashMap<>();

            String bookTitle, bookThumbnail, author1, author2, author3, language, isbn, summary, lentTo,
                    dateFinished, comments;
            Integer hasRead, isFavorite;

            bookTitle = result.getString(result.getColumnIndex("BookTitle"));
            bookThumbnail = result.getString(result.getColumnIndex("ThumbnailPath"));
            author1 = result.getString(result.getColumnIndex("Author1"));
            author2 = result.getString(result.getColumnIndex("Author2"));
            author3 = result.getString(result.getColumnIndex("Author3"));
            language = result.getString(result.getColumnIndexOrThrow("Language"));
            isbn = result.getString(result.getColumnIndexOrThrow("ISBN"));
            summary = result.getString(result.getColumnIndexOrThrow("Summary"));
            lentTo = result.getString(result.getColumnIndexOrThrow("LentTo"));
            // These integer columns are passed on as Integer values; the callback treats 1 as
            // true.
            hasRead = result.getInt(result.getColumnIndexOrThrow("HasRead"));
            dateFinished = result.getString(result.getColumnIndexOrThrow("DateFinished"));
            comments = result.getString(result.getColumnIndexOrThrow("Comments"));
            isFavorite = result.getInt(result.getColumnIndexOrThrow("Favorite"));
            result.close();

            bookFields.put("BookTitle", bookTitle);
            bookFields.put("ThumbnailPath", bookThumbnail);
            bookFields.put("Author1", author1);
            bookFields.put("Author2", author2);
            bookFields.put("Author3", author3);
            bookFields.put("Language", language);
            bookFields.put("ISBN", isbn);
            bookFields.put("Summary", summary);
            bookFields.put("LentTo", lentTo);
            bookFields.put("HasRead", hasRead);
            bookFields.put("DateFinished", dateFinished);
            bookFields.put("Comments", comments);
            bookFields.put("Favorite", isFavorite);

            this.callback.onBookLoaded(bookFields);
        }
    }

    /**
     * Non-static, so it can read bookId and call setResult and finish on the activity.
     */
    private class SaveBookTask extends AsyncTask<HashMap<String, Object>, Void, String> {

        @Override
        protected String doInBackground(HashMap<String, Object>... params) {
            HashMap<String, Object> bookMap = params[0];
            String bookTitle = (String) bookMap.get("BookTitle");
            BookDatabase.getInstance(EditBookActivity.this).updateBook(bookId, bookMap);
            // The title is passed through to onPostExecute so it can be returned to the caller.
            return bookTitle;
        }

        @Override
        protected void onPostExecute(String bookTitle) {

            // The result carries the saved title under "bookTitle" with RESULT_OK.
            Intent intent = new Intent("Result");
            intent.putExtra("bookTitle", bookTitle);
            setResult(RESULT_OK, intent);

            EditBookActivity.this.finish();
        }
    }

    /**
     * Lets LoadBookTask stay static while onComplete supplies the code that fills the views.
     */
    interface BookLoadedCallback {
        void onBookLoaded(HashMap<String, Object> bookFields);
    }
}
