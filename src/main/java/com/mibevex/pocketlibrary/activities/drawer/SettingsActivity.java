/*
 * Edits two stored preferences, the default language and the online search provider. onCreate
 * loads both into a text field and a spinner. The edit button unlocks the language field and the
 * keyboard's Done action locks it again. finish() saves what the widgets hold and logs an event
 * for each changed value. A separate button resets usage hints after confirmation.
 */
package com.mibevex.pocketlibrary.activities.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Both widgets are fields because saveSettings reads their final state long after onCreate has
     * returned.
     */
    Spinner searchProviderSpinner;
    EditText languageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AnalyticsTracker.getInstance().logScreenView(getClass().getSimpleName());

        languageEditText = (EditText)findViewById(R.id.settings_language_edit_text);
        searchProviderSpinner = (Spinner)findViewById(R.id.settings_search_provider_spinner);

        SharedPreferences prefs = LibraryHelper.getInstance().getAppPreferences();
        // The default language text doubles as the stored default, so an unset preference shows
        // the same text the field falls back to when left empty.
        String language = prefs.getString(getString(R.string.settings_pref_default_language_key), getString(R.string.settings_language_default_text));
        // With no stored provider, the first entry of online_search_providers is used;
        // saveSettings repeats this default so both compare alike.
        String searchProvider = prefs.getString(getString(R.string.settings_pref_search_provider_key), getResources().getStringArray(R.array.online_search_providers)[0]);
        languageEditText.setText(language);
        searchProviderSpinner.setSelection(((ArrayAdapter)searchProviderSpinner.getAdapter()).getPosition(searchProvider));

        ImageButton languageEditButton = (ImageButton)findViewById(R.id.settings_language_edit_button);
        languageEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentText = languageEditText.getText().toString().trim();
                // Only the exact default text is cleared, so a language typed earlier stays in
                // place for editing.
                if (currentText.equals(getString(R.string.settings_language_default_text))) {
                    languageEditText.setText(""); // clear the default text before the user types
                }
                languageEditText.setEnabled(true); // enable typing
                languageEditText.setSelection(languageEditText.getText().length()); // set the cursor at the end of the text
                // Forces the keyboard up for the newly enabled field; onPause hides it again.
                toggleSoftKeyboard(true);
            }
        });

        languageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String currentText = languageEditText.getText().toString().trim();
                    // An empty entry is put back to the default text, matching the same fallback
                    // in saveSettings.
                    if (currentText.isEmpty()) {
                        languageEditText.setText(getString(R.string.settings_language_default_text));
                    }
                    languageEditText.setEnabled(false);
                }
                // Returns true for every action, reporting it as handled even when it is not Done.
                return true;
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show 'Up' button
        
        Button resetUsageHintsButton = (Button)findViewById(R.id.settings_hints_reset_button);
        resetUsageHintsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(SettingsActivity.this);
                ad.setMessage(R.string.settings_reset_usage_hints_dialog_msg);
                ad.setPositiveButton(R.string.dialog_yes_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The event is logged, coach marks are cleared through LibraryHelper, then
                        // a second dialog reports success with an OK button that only dismisses
                        // it.
                        AnalyticsTracker.getInstance().logEvent("action_reset_usage_hints", null);
                        LibraryHelper.getInstance().clearCoachMarks();

                        AlertDialog.Builder ad = new AlertDialog.Builder(SettingsActivity.this);
                        ad.setMessage(R.string.settings_reset_usage_hints_success);
                        ad.setPositiveButton(android.R.string.ok, null);
                        ad.show();
                    }
                });
                ad.setNegativeButton(R.string.dialog_no_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });
                ad.create().show();
            }
        });
    }

    /**
     * With true it toggles the input method into forced-shown state; with false it hides the
     * keyboard from the focused view's window, doing nothing when no view has focus.
     */
    private void toggleSoftKeyboard(boolean show) {
        if (show) {
            InputMethodManager input = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            input.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else { // hide
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground so it is not left open over
        // the next screen.
        toggleSoftKeyboard(false);
    }

    @Override
    public void finish() {
        super.finish();
        // Every path that calls finish(), including the Up button below, saves the widget values;
        // saving runs after super.finish() and still reads the field views.
        saveSettings();
    }

    private void saveSettings() {
        String language = languageEditText.getText().toString().trim();
        String searchProvider = searchProviderSpinner.getSelectedItem().toString();

        if (language.isEmpty()) {
            language = getString(R.string.settings_language_default_text);
        }

        SharedPreferences prefs = LibraryHelper.getInstance().getAppPreferences();

        // Stored values are read before anything is written, so each comparison below sees the old
        // value.
        String currentLanguageValue = prefs.getString(getString(R.string.settings_pref_default_language_key), getString(R.string.settings_language_default_text));
        String currentSearchProviderValue = prefs.getString(getString(R.string.settings_pref_search_provider_key), getResources().getStringArray(R.array.online_search_providers)[0]);

        SharedPreferences.Editor editor = prefs.edit();

        // Unchanged values log nothing, e.g. reopening the screen and leaving both widgets as
        // loaded writes the same values back with no event.
        if (!language.equals(currentLanguageValue)) {
            AnalyticsTracker.getInstance().logEvent("action_settings_default_language_changed", null);
        }
        if (!searchProvider.equals(currentSearchProviderValue)) {
            AnalyticsTracker.getInstance().logEvent("action_settings_search_provider_changed", null);
        }

        editor.putString(getString(R.string.settings_pref_default_language_key), language);
        editor.putString(getString(R.string.settings_pref_search_provider_key), searchProvider);
        // Both keys are written even when unchanged; apply() updates memory at once and writes to
        // disk asynchronously.
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
