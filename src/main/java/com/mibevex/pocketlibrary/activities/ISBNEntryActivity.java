/*
 * Lets the user type an ISBN, checks it on the device in stages, and only then starts an
 * IsbnSearchTask to look it up. While the task runs, a progress dialog that cannot be cancelled
 * blocks the screen. When the book is added the screen closes, and on an error it closes with the
 * task's error code as the result code. On a first visit a spotlight coach mark is shown over the
 * icon after a one-second delay, and the keyboard is raised only after that mark is tapped. On
 * later visits the keyboard is raised at once.
 */
package com.mibevex.pocketlibrary.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.mibevex.pocketlibrary.tasks.IsbnSearchTask;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.util.HashMap;

public class ISBNEntryActivity extends AppCompatActivity {

    /**
     * Created on the first showProgress call and reused after that, so its message keeps the isbn
     * value held when it was created.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the normalised text from the latest performLookup, and showProgress reads it for the
     * dialog message.
     */
    private String isbn;
    /** The running lookup: it goes with this screen, and a recreated screen starts it again. */
    private AsyncTask<String, Void, HashMap<String, Object>> lookupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_isbn_entry);

        AnalyticsTracker.getInstance().logScreenView(getClass().getSimpleName());

        ((EditText)findViewById(R.id.isbn_entry_edittext)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performLookup();
                }

                // Returning true consumes every editor action, not only the search action that
                // starts a lookup.
                return true;
            }
        });

        showCoachMark();
    }

    private void showCoachMark() {
        // The same id string is passed to the spotlight's usageId below, so both checks use one
        // key.
        if(!LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_isbn_entry))){
            final ImageView icon = (ImageView) findViewById(R.id.isbn_entry_icon);

            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A one-element array lets the anonymous listener clear the builder reference,
                    // which a final local variable could not allow.
                    final SpotlightView.Builder[] svBuilder = {new SpotlightView.Builder(ISBNEntryActivity.this)};
                    svBuilder[0]
                            .introAnimationDuration(100)
                            .enableRevealAnimation(false)
                            .performClick(false)
                            .fadeinTextDuration(200)
                            .headingTvColor(ContextCompat.getColor(ISBNEntryActivity.this, R.color.coach_mark_line_and_arc))
                            .headingTvSize(22)
                            .headingTvText(getString(R.string.coach_mark_isbn_entry_title))
                            .subHeadingTvColor(Color.parseColor("#ffffff"))
                            .subHeadingTvSize(15)
                            .subHeadingTvText(getString(R.string.coach_mark_isbn_entry))
                            .maskColor(Color.parseColor("#FA000000"))
                            .target(icon)
                            .targetPadding(95)
                            .lineAnimDuration(250)
                            .lineAndArcColor(ContextCompat.getColor(ISBNEntryActivity.this, R.color.coach_mark_line_and_arc))
                            .dismissOnTouch(true)
                            .dismissOnBackPress(true)
                            .enableDismissAfterShown(true)
                            .usageId(getString(R.string.coach_mark_id_isbn_entry))
                            .setListener(new SpotlightListener() {
                                @Override
                                public void onUserClicked(String s) {
                                    // Tapping the mark drops the listener and the builder, then
                                    // raises the keyboard, so the keyboard never opens under the
                                    // mask.
                                    svBuilder[0].setListener(null);
                                    svBuilder[0] = null;
                                    toggleKeyboard(true);
                                }
                            })
                    ;
                    AnalyticsTracker.getInstance().logEvent("action_coach_mark_isbn_entry", null);
                    svBuilder[0].show();
                }
            }, 1000);

        }
        else{
            toggleKeyboard(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.isbn_entry_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before finish(), because the focused view is still there
                // to supply a window token.
                toggleKeyboard(false);
                finish();
                return  true;

            case R.id.isbn_entry_action_search:
                performLookup();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hiding when the dialog is not showing does nothing, so callers can hide without checking
     * first.
     */
    public void showProgress(boolean show) {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.isbn_lookup_msg, isbn));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if(show) {
            progressDialog.show();
        }
        else {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void performLookup() {
        AnalyticsTracker.getInstance().logEvent("action_isbn_manual_search", null);

        EditText editText = (EditText) findViewById(R.id.isbn_entry_edittext);
        // Checks run in this order: empty, hyphens removed, length, lowercase x made uppercase,
        // allowed characters, then isValidIsbn. For example, "0-8044-2957-x" becomes "080442957x"
        // (10 chars), then "080442957X", and passes on to the checksum.
        isbn = editText.getText().toString();

        if(isbn.isEmpty()) {
            editText.setError(getString(R.string.isbn_error_empty));
            return;
        }

        isbn = isbn.replaceAll("-", "");
        // Length is checked after hyphens are removed, so "978-0-306-40615-7" (17 chars) counts as
        // 13.
        if(isbn.length() != 10 && isbn.length() != 13) {
            AnalyticsTracker.getInstance().logEvent("action_invalid_isbn_entered", null);

            editText.setError(getString(R.string.isbn_error_length));
            return;
        }

        isbn = isbn.replaceAll("x", "X");
        if(!isbn.matches("[X0-9]+")) {
            editText.setError(getString(R.string.isbn_error_invalid_chars));
            return;
        }

        if(LibraryHelper.getInstance().isValidIsbn(isbn.toCharArray())) {
            toggleKeyboard(false);
            showProgress(true);

            lookupTask = new IsbnSearchTask(this, false, new IsbnSearchTask.IsbnSearchListener() {
                @Override
                public void onAdded() {
                    showProgress(false);
                    finish();
                }


                @Override
                public void onFound(HashMap<String, Object> bookDetails) {

                }

                @Override
                public void onError(int errorCode) {
                    showProgress(false);

                    // The result code is the task's errorCode and not RESULT_OK, so the caller
                    // reads the failure reason from resultCode.
                    Intent result = new Intent("Failure");
                    setResult(errorCode, result);
                    finish();
                }
            }).execute(isbn);
        }
        else {
            AnalyticsTracker.getInstance().logEvent("action_invalid_isbn_entered", null);

            editText.setError(getString(R.string.isbn_error_invalid));
        }
    }

    private void toggleKeyboard(boolean show) {
        // Showing forces the soft input through a toggle, while hiding needs a focused view's
        // window token and does nothing if nothing has focus.
        if(show) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        else {
            View focus = getCurrentFocus();
            if(focus != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("lookupRunning", lookupTask != null && lookupTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The ISBN box holds its restored text again, so a lookup cut off by the recreation (a
        // rotation) runs anew.
        if (savedInstanceState.getBoolean("lookupRunning")) {
            performLookup();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup would report to this destroyed screen, and its dialog would leak.
        if (lookupTask != null) {
            lookupTask.cancel(false);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard whenever the screen loses the foreground, including when it finishes.
        toggleKeyboard(false);
    }

    @Override
    public void finish() {
        super.finish();
        // Because finish is overridden, every exit path, whether home, added or error, plays the
        // slide-out-to-bottom animation.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_to_bottom);
    }
}
