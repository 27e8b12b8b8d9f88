/*
 * Lets the user choose filter criteria for the book list and returns them to the caller. Three
 * spinners filled from the database with fixed first entries, and three check boxes, write into
 * filterParams through their listeners. Each change enables or disables the apply button by
 * comparing filterParams with previousParams, the filter passed in as "previousFilterParams".
 * Restoring or resetting the views feeds values back into filterParams through those same
 * listeners, and apply returns filterParams as the result.
 */
package com.mibevex.pocketlibrary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.search.BookFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterBooksActivity extends AppCompatActivity {

    /**
     * The filter being edited; it changes only through the view listeners and resetFilters.
     */
    private BookFilter filterParams;
    /**
     * The filter the caller passed in, used as the baseline: apply stays disabled while
     * filterParams equals it.
     */
    private BookFilter previousParams;
    /**
     * Looked up and cached by updateApplyButton on first use.
     */
    private Button applyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_books);
        AnalyticsTracker.getInstance().logScreenView(this.getClass().getSimpleName());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        //CONTRUCT THE DEFAULT OBJECTS

        filterParams = new BookFilter();

        List<String> filterAuthors = new ArrayList<>();
        // "All Authors" sits at position 0 and is selected by default; choosing it stores that
        // literal text in filterParams.author.
        filterAuthors.add("All Authors");
        BookDatabase.getInstance(this).loadAuthors(filterAuthors);
        Spinner authorSpinner = (Spinner) findViewById(R.id.filter_authors_spinner);
        ArrayAdapter<String> authorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filterAuthors);
        authorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authorSpinner.setAdapter(authorAdapter);
        // Passing false selects without animation, and the listener is attached only afterwards.
        authorSpinner.setSelection(0, false);

        authorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Button applyButton = (Button) findViewById(R.id.applyButton);
                // The button becomes visible on the first change and stays so; updateApplyButton
                // then decides whether it is enabled.
                if(applyButton.getVisibility() == View.GONE) {applyButton.setVisibility(View.VISIBLE);}
                String author = parent.getSelectedItem().toString();
                filterParams.author = author;
                updateApplyButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> filterLanguages = new ArrayList<>();
        filterLanguages.add("All Languages");
        BookDatabase.getInstance(this).loadLanguages(filterLanguages);
        Spinner languageSpinner = (Spinner) findViewById(R.id.filter_languages_spinner);
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filterLanguages);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setSelection(0, false);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Button applyButton = (Button) findViewById(R.id.applyButton);
                if(applyButton.getVisibility() == View.GONE) {applyButton.setVisibility(View.VISIBLE);}
                String language = parent.getSelectedItem().toString();
                filterParams.language = language;
                updateApplyButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> filterLendees = new ArrayList<>();
        // "--" is the default entry, and "Someone" is added only when at least one borrower
        // exists. For example, two borrowers give "--", "Someone" and the two names, while none
        // gives only "--".
        filterLendees.add("--");
        List<String> lendees = new ArrayList<>();
        BookDatabase.getInstance(this).loadBorrowers(lendees);
        if(lendees.size() >= 1){
            filterLendees.add("Someone");
            filterLendees.addAll(lendees);
        }

        Spinner filterLentToSpinner = (Spinner) findViewById(R.id.filter_lent_to_spinner);
        ArrayAdapter<String> lendeeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filterLendees);
        lendeeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterLentToSpinner.setAdapter(lendeeAdapter);
        filterLentToSpinner.setSelection(0, false);

        filterLentToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Button applyButton = (Button) findViewById(R.id.applyButton);
                if(applyButton.getVisibility() == View.GONE) {applyButton.setVisibility(View.VISIBLE);}
                String lentTo = parent.getSelectedItem().toString();
                filterParams.lentTo = lentTo;
                updateApplyButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The check-box listeners are bound before restoreFilterViews runs, so restoring their
        // states also updates filterParams.
        bindReadStatusBoxes();

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // This local shadows the field; it holds the caller's filter, not the one being
            // edited.
            BookFilter filterParams = (BookFilter)extras.getSerializable("previousFilterParams");
            if(filterParams == null){
                // Without a passed filter, the baseline is a fresh BookFilter.
                previousParams= new BookFilter();
            } else {
                previousParams = filterParams;
                restoreFilterViews(previousParams);
            }
        }
    }

    private void updateApplyButton(){
        if(applyButton == null){
            applyButton = (Button) findViewById(R.id.applyButton);
        }
        // Equality is whatever BookFilter.equals defines. When the filters differ, the button is
        // enabled at full opacity; otherwise it is disabled and dimmed to half.
        if(previousParams.equals(filterParams)){
            applyButton.setEnabled(false);
            applyButton.setAlpha(0.5f);
        } else {
            applyButton.setEnabled(true);
            applyButton.setAlpha(1.0f);
        }
    }

    /**
     * Takes a View, which matches the signature of a click handler named in a layout. filterParams
     * goes back as a serializable extra under "filterParams".
     */
    public void handleApplyButtonPress(View view) {
        AnalyticsTracker.getInstance().logEvent("action_filter_apply", null);
        Intent intent = new Intent("Result");
        intent.putExtra("filterParams", filterParams);
        setResult(RESULT_OK, intent);

        this.finish();
    }

    // Binds listeners to the read-status booleans on the filter page
    private void bindReadStatusBoxes() { 
        // Check boxes handler
        CheckBox readBox = (CheckBox) findViewById(R.id.filter_read_status_read);
        CheckBox unreadBox = (CheckBox) findViewById(R.id.filter_read_status_unread);
        CheckBox favoriteBox = (CheckBox) findViewById(R.id.filter_favorite_status);
        // One listener serves all three boxes and tells them apart by view id.
        CompoundButton.OnCheckedChangeListener readStatusListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button applyButton = (Button) findViewById(R.id.applyButton);
                if (applyButton.getVisibility() == View.GONE) {
                    applyButton.setVisibility(View.VISIBLE);
                }
                // A box with any other id leaves filterParams unchanged but still refreshes the
                // button.
                switch(buttonView.getId()){
                    case R.id.filter_read_status_read:
                        filterParams.read = isChecked;
                        break;
                    case R.id.filter_read_status_unread:
                        filterParams.unread = isChecked;
                        break;
                    case R.id.filter_favorite_status:
                        filterParams.favorite = isChecked;
                        break;
                }
                updateApplyButton();
            }
        };
        readBox.setOnCheckedChangeListener(readStatusListener);
        unreadBox.setOnCheckedChangeListener(readStatusListener);
        favoriteBox.setOnCheckedChangeListener(readStatusListener);
    }

    /**
     * Resets filter views to what they should contain when they are re-opened
     * @param filterParams The previously used filter object
     */

    private void restoreFilterViews(BookFilter filterParams){
        //Author Spinner
        Spinner authorSpinner = (Spinner) findViewById(R.id.filter_authors_spinner);
        // Setting selections and check states here fires the listeners bound in onCreate, so
        // filterParams takes on these values through them rather than being copied from the
        // argument.
        ArrayAdapter authorAdapter = (ArrayAdapter) authorSpinner.getAdapter();
        // getPosition returns -1 when the saved value is no longer in the list, for example an
        // author who was deleted since. The spinner then shows the first entry, which is the
        // value that filterParams holds until a choice is made.
        int authorPosition = authorAdapter.getPosition(filterParams.author);
        authorSpinner.setSelection(Math.max(authorPosition, 0));

        //Language Spinner
        Spinner languageSpinner = (Spinner) findViewById(R.id.filter_languages_spinner);
        ArrayAdapter languageAdapter = (ArrayAdapter) languageSpinner.getAdapter();
        int languagePosition = languageAdapter.getPosition(filterParams.language);
        languageSpinner.setSelection(Math.max(languagePosition, 0));


        // Read Status Boxes
        CheckBox readBox = (CheckBox) findViewById(R.id.filter_read_status_read);
        CheckBox unreadBox = (CheckBox) findViewById(R.id.filter_read_status_unread);
        CheckBox favoriteBox = (CheckBox) findViewById(R.id.filter_favorite_status);

        // setChecked calls the listener only when the state actually changes.
        readBox.setChecked(filterParams.read);
        unreadBox.setChecked(filterParams.unread);
        favoriteBox.setChecked(filterParams.favorite);

        //Lent To Spinner
        Spinner lentToSpinner = (Spinner) findViewById(R.id.filter_lent_to_spinner);
        ArrayAdapter lentToAdapter = (ArrayAdapter) lentToSpinner.getAdapter();
        int lentToPosition = lentToAdapter.getPosition(filterParams.lentTo);
        lentToSpinner.setSelection(Math.max(lentToPosition, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filter_books_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.filter_books_action_reset:
                resetFilters();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void resetFilters() {

        // reset() clears the edited filter, and the views are then set to match it; any value not
        // found in a spinner falls back to position 0.
        filterParams.reset();
        restoreFilterViews(filterParams);
    }

    @Override
    public void finish() {
        super.finish();
        // Matches the slide-down exit used by the edit screen.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_to_bottom);
    }
}
