/*
 * Collects a new book's details from a two-tab pager form, stores them through BookDatabase on a
 * background task, and returns the saved title to the caller. When the launching intent carries a
 * "response" bundle, onComplete fills the form from it; otherwise the title field gets focus. The
 * thumbnailPath field is state shared by several methods: onCoverPicked, the extras and clearCover
 * set it, and saveBook turns it into a stored thumbnail or, when it is empty, into a letter image.
 * The add action checks the title, checks for a duplicate and then calls saveBook, whose
 * SaveBookTask sets the result and finishes. While the coach marks run, the back button does
 * nothing.
 */
package com.mibevex.pocketlibrary.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.mibevex.pocketlibrary.tasks.BitmapSaveTask;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.wooplr.spotlight.SpotlightConfig;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;
import org.apache.commons.lang3.text.WordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class AddBookActivity extends AppCompatActivity
        implements AddBookFragment.BookFormListener, AddBookFragment.OnCompleteListener {

    /**
     * Toggled by the favorite menu action and copied into the saved map as "Favorite". It starts
     * false on each new activity.
     */
    private boolean favorite = false;
    /**
     * Empty means no cover, for both hasCover and saveBook. productLink stays empty unless the
     * extras supply a non-null link.
     */
    private String thumbnailPath = "", productLink = "";
    private AddBookPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * True from the first coach mark being shown until the third one is clicked. onBackPressed
     * reads it to block back navigation.
     */
    private boolean coachMarkActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book);

        AnalyticsTracker.getInstance().logScreenView(getClass().getSimpleName());

        // The adapter supplies the pages of the form. The TabLayout below builds its tabs from
        // this ViewPager, so the adapter must be set first.
        pagerAdapter = new AddBookPagerAdapter(getSupportFragmentManager(),
                this);
        viewPager = (ViewPager) findViewById(R.id.add_book_pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.add_book_tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        Toolbar tb = (Toolbar) findViewById(R.id.add_book_toolbar);
        setSupportActionBar(tb);

        // This enables the up arrow, which arrives in onOptionsItemSelected as android.R.id.home
        // and closes the screen without saving.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The keyboard is hidden before finishing so it does not stay on screen during the exit
        // animation.
        if(id == android.R.id.home)
        {
            toggleKeyboard(false);
            finish();
            return true;
        }

        if(id == R.id.action_add)
        {
            toggleKeyboard(false);


            EditText bookTitle = (EditText) findViewById(R.id.add_book_page1_title);
            EditText lentTo = (EditText) findViewById(R.id.add_book_page2_lent_to);
            EditText isbn = (EditText) findViewById(R.id.add_book_page1_isbn);
            final String title = bookTitle.getText().toString().trim();
            final String ISBNStr = isbn.getText().toString().trim();

            // The title is the only required field. An empty trimmed title shows an inline error
            // and stops here, so saveBook is never reached with a blank title.
            if(title.isEmpty())
            {
                bookTitle.setError("This field cannot be left blank");
                return true;
            }

            // Focus moves to lentTo and the rest runs in a Runnable posted to that view. The
            // duplicate check and save are queued behind the focus change on the UI thread instead
            // of running inside the menu callback.
            lentTo.requestFocus();

            lentTo.post(new Runnable() {
                @Override
                public void run() {
                    // A match on ISBN or title, as decided by bookExists, asks the user before
                    // adding. The positive button still saves the duplicate.
                    if(BookDatabase.getInstance(AddBookActivity.this).bookExists(ISBNStr, title))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddBookActivity.this);
                        builder.setTitle(R.string.add_book_already_present_title).setMessage(R.string.add_book_already_present_msg);
                        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveBook();
                            }
                        });
                        // Cancel only dismisses the dialog. Nothing is saved and the screen stays
                        // open for editing.
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.create().show();
                    }
                    else
                    {
                        saveBook();
                    }
                }
            });

            return true;
        }

        if(id == R.id.action_favorite)
        {
            AnalyticsTracker.getInstance().logEvent("action_add_book_favorite", null);

            // This flips the flag and swaps the icon to match. For example, the first tap from
            // false shows the filled star and sets favorite to true, and a second tap restores the
            // white star and false.
            if(favorite)
            {
                item.setIcon(R.drawable.ic_favorite_star_white);
                favorite = false;
            }
            else
            {
                item.setIcon(R.drawable.ic_favorite_star);
                favorite = true;
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_book_menu, menu);
        return true;
    }

    /**
     * Reads every form field again, normalises the values, builds the map of book details and
     * hands it to SaveBookTask. It is only called from the add action after the title passed the
     * empty check, so title has at least one character here.
     */
    private void saveBook()
    {
        EditText bookTitle = (EditText) findViewById(R.id.add_book_page1_title),
                author1 = (EditText) findViewById(R.id.add_book_page1_author1),
                author2 = (EditText) findViewById(R.id.add_book_page1_author2),
                author3 = (EditText) findViewById(R.id.add_book_page1_author3),
                language = (EditText) findViewById(R.id.add_book_page1_language),
                isbn = (EditText) findViewById(R.id.add_book_page1_isbn),
                summary = (EditText) findViewById(R.id.add_book_page1_summary),
                lentTo = (EditText) findViewById(R.id.add_book_page2_lent_to),
                comments = (EditText) findViewById(R.id.add_book_page2_comments);
        Switch hasRead = (Switch) findViewById(R.id.add_book_page2_has_read_switch);
        TextView finishedDate = (TextView) findViewById(R.id.add_book_finish_picked_date);

        final String title = bookTitle.getText().toString().trim();
        String auth1 = author1.getText().toString().trim(),
                auth2 = author2.getText().toString().trim(),
                auth3 = author3.getText().toString().trim(),
                lang = language.getText().toString().trim(),
                langShorthand = "",
                isbnStr = isbn.getText().toString().trim(),
                desc = LibraryHelper.getInstance().toHtmlCompat(summary.getText()),
                lentToStr = lentTo.getText().toString().trim(),
                finFullDate = finishedDate.getText().toString().trim(),
                comment = comments.getText().toString().trim();
        // These values are boxed so they can go into the Object-valued map below.
        Boolean read = hasRead.isChecked(), fav = favorite;

        // The finish-date label holds a default text until a date is picked. That text is stored
        // as an empty date instead of being saved as if it were a date.
        if(finFullDate.equals(getString(R.string.finish_date_default_text)))
            finFullDate = "";

        // The shorthand is the first three letters, upper-cased, or the whole name if it is
        // shorter. For example, "english" becomes "English" and "ENG", and "ab" becomes "Ab" and
        // "AB". An empty language leaves both values empty.
        if(!lang.isEmpty())
        {
            lang = WordUtils.capitalize(lang);
            langShorthand = lang.substring(0, (lang.length() < 3) ? lang.length(): 3).toUpperCase();
        }

        // A non-empty path can be a file written by onCoverPicked or the thumbnail URL from
        // the intent extras. In both cases it goes through copyFileToThumbnails before it is stored.
        if(thumbnailPath != null && !thumbnailPath.isEmpty())
        {
            thumbnailPath = LibraryHelper.getInstance().copyFileToThumbnails(thumbnailPath);
        }
        else
        {
            // no cover chosen, so a thumbnail is made from the title's first letter
            String[] firstTwoWords = title.split(" ");
            String bookNameToUse = firstTwoWords[0],
                    key = LibraryHelper.getInstance().createUniqueFileName(bookNameToUse + "_CUSTOM");

            // The key comes from the first word plus "_CUSTOM" and the current time in seconds.
            thumbnailPath = LibraryHelper.getInstance().createTextImage(title.substring(0, 1), key);
        }

        // These PascalCase keys are the names insertBook receives. The keys read from the intent
        // extras in onComplete are camelCase and separate from these.
        HashMap<String, Object> bookDetailsMap = new HashMap<>();
        bookDetailsMap.put("BookTitle", title);
        bookDetailsMap.put("Author1", auth1);
        bookDetailsMap.put("Author2", auth2);
        bookDetailsMap.put("Author3", auth3);
        bookDetailsMap.put("Language", lang);
        bookDetailsMap.put("LanguageShorthand", langShorthand);
        bookDetailsMap.put("ISBN", isbnStr);
        bookDetailsMap.put("Summary", desc);
        bookDetailsMap.put("ThumbnailPath", thumbnailPath);
        bookDetailsMap.put("LentTo", lentToStr);
        bookDetailsMap.put("HasRead", read);
        bookDetailsMap.put("DateFinished", finFullDate);
        bookDetailsMap.put("Comments", comment);
        bookDetailsMap.put("Favorite", fav);
        bookDetailsMap.put("ProductLink", productLink);

        // The insert runs off the UI thread. The activity finishes only in onPostExecute, so the
        // analytics calls below run before the screen closes.
        new SaveBookTask().execute(bookDetailsMap);

        // No extras means the user typed the book in rather than loading fetched details.
        if(getIntent().getExtras() == null)
            AnalyticsTracker.getInstance().logEvent("action_book_added_manually", null);
        if(!lentToStr.isEmpty())
            AnalyticsTracker.getInstance().logEvent("action_add_book_lent_to_used", null);
    }

    /**
     * Showing forces the soft keyboard open. Hiding needs a window token, so it only happens when
     * some view currently has focus.
     */
    private void toggleKeyboard(boolean show)
    {
        if(show)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        else
        {
            View currentView = getCurrentFocus();
            if(currentView != null)
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    /**
     * Saves the picked bitmap under a unique "MANUAL" name in the temp directory on a background
     * task. thumbnailPath changes only when onSaved reports the written path. saveBook later
     * copies that file into the thumbnails store.
     */
    @Override
    public void onCoverPicked(Bitmap book) {
        AnalyticsTracker.getInstance().logEvent("action_book_cover_changed", null);

        String key = LibraryHelper.getInstance().createUniqueFileName("MANUAL"),
                path = LibraryHelper.getInstance().getTempDir();

        new BitmapSaveTask(book, key, path, new BitmapSaveTask.SaveListener() {
            @Override
            public void onSaved(String result) {
                thumbnailPath = result;
            }
        }).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        toggleKeyboard(false);
    }

    /**
     * Every exit path goes through here, including the up button and the end of SaveBookTask, so
     * each one slides the screen out to the bottom.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_to_bottom);
    }

    /**
     * This method gets all languages from the database and the list of languages
     * from the string array, and add them together, removing any duplicates.
     * The language field also shows the drop-down list whenever it gains focus.
     *
     */
    private void setupLanguageSuggestions()
    {
        List<String> languages = new ArrayList<>();

        // Languages already in the database are loaded first, so they come ahead of the bundled
        // list. For example, stored ["French", "English"] and bundled ["English", "German"] give
        // ["French", "English", "German"]. Duplicates are matched by exact string equality, so
        // "english" and "English" both remain.
        BookDatabase db = BookDatabase.getInstance(this);
        db.loadLanguages(languages);

        languages.addAll(Arrays.asList(getResources().getStringArray(R.array.languages)));

        LinkedHashSet<String> uniqueLangs = new LinkedHashSet<>(languages); //used this so as to preserve the order of elements (languages)
        languages.clear();
        languages.addAll(uniqueLangs);  //gave languages a unique set of elements

        ArrayAdapter<String> suggestedLanguages = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, languages);
        final AutoCompleteTextView languageET = (AutoCompleteTextView) findViewById(R.id.add_book_page1_language);
        languageET.setAdapter(suggestedLanguages);
        // Showing the drop-down on focus lists the suggestions before anything is typed. The
        // AutoCompleteTextView would otherwise wait for input.
        languageET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    languageET.showDropDown();
                }
            }
        });
    }

    /**
     * While a coach mark is up, back presses are swallowed so the sequence cannot be left half
     * shown. The flag is cleared only by the third mark's listener.
     */
    @Override
    public void onBackPressed() {
        if(coachMarkActive)
            return;
        super.onBackPressed();
    }

    /**
     * This method sets up and shows the coach marks, unless they have been shown before.
     */
    private void showCoachMarks()
    {

        // Only the details-tab id is checked. Once that mark has been recorded as shown, none of
        // the three marks is shown again.
        if(LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_add_book_details_tab)))
            return;

        TabLayout tabLayout = (TabLayout) findViewById(R.id.add_book_tabLayout);
        // The first child of the TabLayout is the strip holding the tab views. Children 0 and 1 of
        // that strip are the details and personal tabs.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        if(tabStrip != null)
        {
            final View detailsTab = tabStrip.getChildAt(0),
                    personalTab = tabStrip.getChildAt(1),
                    coverView = findViewById(R.id.add_book_thumbnail);

            if(detailsTab != null && personalTab != null)
            {
                // The 500 ms delay gives the tabs time to be laid out so the spotlight has a
                // measured target.
                detailsTab.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SpotlightConfig config = new SpotlightConfig();
                        config.setHeadingTvColor(ContextCompat.getColor(AddBookActivity.this, R.color.coach_mark_line_and_arc));
                        config.setHeadingTvSize(22);
                        config.setSubHeadingTvColor(Color.parseColor("#ffffff"));
                        config.setSubHeadingTvSize(15);
                        config.setMaskColor(Color.parseColor("#dc000000"));
                        config.setLineAndArcColor(ContextCompat.getColor(AddBookActivity.this, R.color.coach_mark_line_and_arc));
                        config.setDismissOnTouch(true);
                        config.setDismissOnBackpress(true);
                        config.setPerformClick(false);
                        // The builders are kept in a final array so the anonymous listeners can
                        // reach the next builder and clear their own slot. They run as a chain:
                        // details tab, then personal tab, then cover.
                        final SpotlightView.Builder[] sequences = new SpotlightView.Builder[3];
                        sequences[0] = new SpotlightView.Builder(AddBookActivity.this);
                        sequences[0].setConfiguration(config)
                                .enableRevealAnimation(true)
                                .introAnimationDuration(400)
                                .lineAnimDuration(250)
                                .fadeinTextDuration(200)
                                .headingTvText(getString(R.string.add_book_page1_title))
                                .subHeadingTvText(getString(R.string.coach_mark_add_book_page1))
                                .target(detailsTab)
                                .usageId(getString(R.string.coach_mark_id_add_book_details_tab))
                                .enableDismissAfterShown(true);


                        sequences[1] = new SpotlightView.Builder(AddBookActivity.this);
                        sequences[1].setConfiguration(config)
                                .enableRevealAnimation(false)
                                .introAnimationDuration(100)
                                .lineAnimDuration(250)
                                .fadeinTextDuration(200)
                                .headingTvText(getString(R.string.coach_mark_title_add_book_page2))
                                .subHeadingTvText(getString(R.string.coach_mark_add_book_page2))
                                .target(personalTab)
                                .usageId(getString(R.string.coach_mark_id_add_book_personal_tab))
                                .enableDismissAfterShown(true);

                        sequences[2] = new SpotlightView.Builder(AddBookActivity.this);
                        sequences[2].setConfiguration(config)
                                .enableRevealAnimation(false)
                                .introAnimationDuration(100)
                                .lineAnimDuration(250)
                                .fadeinTextDuration(200)
                                .headingTvText(getString(R.string.coach_mark_title_book_cover))
                                .subHeadingTvText(getString(R.string.coach_mark_book_cover))
                                .target(coverView)
                                .usageId(getString(R.string.coach_mark_id_book_cover))
                                .enableDismissAfterShown(true);

                        // Each listener removes itself, shows the next mark and nulls its slot. A
                        // repeated click callback therefore cannot show the next mark twice.
                        sequences[0].setListener(new SpotlightListener() {
                            @Override
                            public void onUserClicked(String s) {
                                sequences[0].setListener(null);
                                sequences[1].show();
                                sequences[0] = null;
                            }
                        });

                        sequences[1].setListener(new SpotlightListener() {
                            @Override
                            public void onUserClicked(String s) {
                                sequences[1].setListener(null);
                                sequences[2].show();
                                sequences[1] = null;
                            }
                        });

                        sequences[2].setListener(new SpotlightListener() {
                            @Override
                            public void onUserClicked(String s) {
                                sequences[2].setListener(null);
                                coachMarkActive = false;
                                // For a manual add, the title focus and keyboard wait until the
                                // last mark is clicked. onComplete skips its own focus step when
                                // the marks have not been shown yet.
                                if(getIntent().getExtras() == null)
                                {
                                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    final EditText etTitle = (EditText) findViewById(R.id.add_book_page1_title);
                                    etTitle.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            etTitle.requestFocus();
                                            imm.showSoftInput(etTitle, 0);
                                        }
                                    });
                                }
                                sequences[2] = null;
                            }
                        });
                        AnalyticsTracker.getInstance().logEvent("action_coach_mark_add_book", null);
                        // The flag is set just before the first mark appears, so back is blocked
                        // for the whole sequence.
                        coachMarkActive = true;
                        sequences[0].show();
                    }
                }, 500);

            }

        }
    }

    /**
     * Called through the fragment's listener interface. An empty path makes saveBook generate a
     * letter image, and hasCover then reports false.
     */
    @Override
    public void clearCover() {
        thumbnailPath = "";
    }

    @Override
    public boolean hasCover() {
        return thumbnailPath != null && !thumbnailPath.isEmpty();
    }

    /**
     * This method gets the bundle, if it exists, and uses the details therein to populate
     * the book fields.
     * If there are no details in the bundle and the coach marks have been shown before,
     * it sets focus on the Title field.
     */
    @Override
    public void onComplete() {

        setupLanguageSuggestions();

        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {

            Snackbar.make((CoordinatorLayout) findViewById(R.id.add_book_coordinator_layout), "Book details loaded successfully", Snackbar.LENGTH_SHORT).show();

            // The "response" extra is a HashMap with camelCase keys. "authors" holds a String
            // array and the rest hold Strings, and any of them may be missing.
            HashMap<String, Object> bookDetails = (HashMap<String, Object>) extras.getSerializable("response");
            String title = (String) bookDetails.get("bookTitle"),
                    language = (String) bookDetails.get("language"),
                    isbn = (String) bookDetails.get("isbn"),
                    summary =(String) bookDetails.get("summary");
            String[] authors = (String[]) bookDetails.get("authors");
            // This overwrites any thumbnail already chosen with the URL from the extras. The value
            // can be null if the key is absent, which is why hasCover and saveBook both check
            // for null.
            thumbnailPath = (String) bookDetails.get("thumbnailURL");
            // A missing link keeps the empty default instead of storing null in the saved map.
            String link = (String) bookDetails.get("productLink");
            if(link != null)
                productLink = link;

            EditText titleET = (EditText) findViewById(R.id.add_book_page1_title);
            titleET.setText(title);

            if(authors != null && authors.length != 0)
            {
                EditText author1 = (EditText) findViewById(R.id.add_book_page1_author1),
                        author2 = (EditText) findViewById(R.id.add_book_page1_author2),
                        author3 = (EditText) findViewById(R.id.add_book_page1_author3);

                // The missing breaks are deliberate. Three authors fill the third field, then fall
                // through to fill the second and expand the hidden author rows, then fill the
                // first. Two authors skip the third field, and one author fills only the first
                // field. More than three authors fill the three fields with the first three.
                switch (Math.min(authors.length, 3))
                {
                    case 3: author3.setText(authors[2]);
                    case 2: author2.setText(authors[1]);
                        LinearLayout hiddenView = (LinearLayout) findViewById(R.id.add_book_expand_layout);
                        hiddenView.callOnClick();
                    case 1: author1.setText(authors[0]);
                        break;
                }
            }

            if(isbn != null && !isbn.isEmpty())
            {
                EditText isbnET = (EditText) findViewById(R.id.add_book_page1_isbn);
                isbnET.setText(isbn);
                // The field is disabled so the fetched ISBN cannot be edited. saveBook still reads
                // its text.
                isbnET.setEnabled(false);
            }

            if(summary != null && !summary.isEmpty())
            {
                EditText descriptionET = (EditText) findViewById(R.id.add_book_page1_summary);
                // The summary arrives as HTML and is converted for display. saveBook converts the
                // edited text back with toHtmlCompat before storing it.
                descriptionET.setText(LibraryHelper.getInstance().fromHtmlCompat(summary));
            }

            // Only a non-empty URL is loaded into the cover view. That same value is what hasCover
            // reports and what saveBook later copies into the thumbnails store.
            if(thumbnailPath != null && !thumbnailPath.isEmpty())
            {
                ImageView thumbnailIV = (ImageView) findViewById(R.id.add_book_thumbnail);
                LibraryHelper.getInstance().loadImage(thumbnailPath, thumbnailIV);
            }

            if(language != null && !language.isEmpty())
            {
                EditText languageET = (EditText) findViewById(R.id.add_book_page1_language);
                languageET.setText(language);
            }
        }
        else
        {
            // Focus and keyboard are applied here only when the coach marks were already shown.
            // Otherwise the third coach mark's listener does it after the sequence ends.
            if(LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_add_book_details_tab)))
            {

                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                final EditText editText = (EditText) findViewById(R.id.add_book_page1_title);
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.requestFocus();
                        imm.showSoftInput(editText, 0);
                    }
                }, 200);

            }
        }


        showCoachMarks();
    }

    /**
     * The insert runs off the UI thread in doInBackground. onPostExecute then hands the title back
     * on the UI thread, where the result can be set and the activity finished.
     */
    private class SaveBookTask extends AsyncTask<HashMap<String, Object>, Void, String>
    {

        @Override
        protected String doInBackground(HashMap<String, Object>... params) {
            return insertBook(params);
        }

        @Override
        protected void onPostExecute(String title) {
            onSaveComplete(title);
        }

        /**
         * Only the first map of the varargs is used. The returned title is the one stored under
         * "BookTitle".
         */
        protected String insertBook(HashMap<String, Object>... bookDetails)
        {
            BookDatabase db = BookDatabase.getInstance(AddBookActivity.this);
            db.insertBook(bookDetails[0]);
            return (String) bookDetails[0].get("BookTitle");
        }

        protected void onSaveComplete(String result)
        {
            AnalyticsTracker.getInstance().logEvent("action_book_added", null);

            // The result intent carries the saved title under "bookTitle" with RESULT_OK. finish
            // then closes the screen with the slide-out animation.
            Intent resultIntent = new Intent("Result");
            resultIntent.putExtra("bookTitle", result);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
