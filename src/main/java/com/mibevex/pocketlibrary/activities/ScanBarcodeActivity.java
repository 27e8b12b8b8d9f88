/*
 * Runs a continuous camera barcode scan, checks each decoded code as an ISBN and hands valid codes
 * to IsbnSearchTask for lookup. barcodeCallback pauses the camera, shows a progress dialog that
 * cannot be cancelled, and starts the task with the current batch flag. When the task reports a
 * found book, buildBookDetails turns the lookup map into a database row map and AddBookTask
 * inserts it off the UI thread before scanning resumes. The lifecycle methods, finish and the
 * callbacks share the scanner view, the dialog and the hint handler. lastScannedCode must be set
 * before the dialog is shown, because the dialog's message reads it.
 */
package com.mibevex.pocketlibrary.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.tasks.IsbnSearchTask;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;
import org.apache.commons.lang3.text.WordUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Activity for scanning barcodes
 * <p>
 * Once a barcode is scanned, this activity checks that it is a valid ISBN and uses IsbnSearchTask
 * to look up the book details.
 * </p>
 *
 * @see IsbnSearchTask
 */
public class ScanBarcodeActivity extends AppCompatActivity {
    private DecoratedBarcodeView barcodeView;
    /**
     * Read live by onError, but its value is copied into IsbnSearchTask when the task is created,
     * so toggling during a lookup changes only how that scan's error is handled here.
     */
    private boolean batchScanEnabled = false; //False by default
    private ProgressDialog progressDialog;
    /**
     * Overwritten by every decode, including invalid ones, and used in both the progress message
     * and the invalid-ISBN snackbar.
     */
    private String lastScannedCode;
    /**
     * Replaced on each valid scan; only the latest task is kept, so onDestroy cancels only that
     * one.
     */
    private IsbnSearchTask isbnSearchTask;
    private boolean flashOn = false;
    /**
     * finish removes the two hint runnables from this handler, so both must be posted through this
     * same instance.
     */
    private Handler handler;
    private Runnable focusHintRunnable;
    private Runnable finalHintRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode);
        AnalyticsTracker.getInstance().logScreenView(this.getClass().getSimpleName());
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        // barcodeCallback is a field initialised when the object is constructed, before onCreate
        // runs, so it is already non-null here; decodeContinuous calls it for every decode until
        // the view is paused.
        barcodeView.decodeContinuous(barcodeCallback);

        //Change hint text if it doesn't find the book within 8 and 16 seconds
        handler = new Handler();
        focusHintRunnable = new Runnable() {
            @Override
            public void run() {
                TextView userHint = (TextView) findViewById(R.id.scan_barcode_hint_textview);
                userHint.setText(R.string.scan_barcode_user_hint_text_focus_issues);
            }
        };

        finalHintRunnable = new Runnable() {
            @Override
            public void run() {
                TextView userHint = (TextView) findViewById(R.id.scan_barcode_hint_textview);
                userHint.setText(R.string.scan_barcode_user_hint_text_final_msg);
            }
        };
        // Both delays count from onCreate, not from the last resume: the focus hint appears at 8 s
        // and the final message at 16 s unless finish removes them first.
        handler.postDelayed(focusHintRunnable, 8000);
        handler.postDelayed(finalHintRunnable, 16000);

        final ImageView batchScanButton = (ImageView) findViewById(R.id.scan_barcode_batch_scan);
        batchScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and snackbar describe the new state, so they are chosen from the old
                // value before the flag is flipped below.
                if (batchScanEnabled) {
                    batchScanButton.setImageResource(R.drawable.ic_batch_scan_off);
                    showSnackbar(getString(R.string.batch_scan_turn_off_msg), Snackbar.LENGTH_SHORT);
                } else {
                    batchScanButton.setImageResource(R.drawable.ic_batch_scan_on);
                    showSnackbar(getString(R.string.batch_scan_turn_on_msg), Snackbar.LENGTH_SHORT);
                }
                batchScanEnabled = !batchScanEnabled;
                // Runs on every toggle, but shows anything only while its coach mark id is not yet
                // marked as shown.
                showBatchScanUsageCoachMark();
            }
        });
        final ImageView flashButton = (ImageView) findViewById(R.id.scan_barcode_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as batch scan: choose the icon and torch state from the old value,
                // then flip the flag.
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
                    barcodeView.setTorchOff();
                } else {
                    flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);
                    barcodeView.setTorchOn();
                }
                flashOn = !flashOn;
            }
        });

        showBatchScanCoachMark();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume here pairs with the pause in onPause, so the camera is released whenever the
        // screen is not in the foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup would report to this destroyed screen, and its dialog would leak. A
        // recreated scanner (after a rotation) scans again.
        if (isbnSearchTask != null) {
            // cancel(false) does not interrupt doInBackground if it is already running; AsyncTask
            // then calls onCancelled instead of onPostExecute.
            isbnSearchTask.cancel(false);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a progress spinwheel if {@code display} is true, otherwise dismisses it if its already
     * showing
     *
     * @param display true to show spinwheel, false to dismiss
     */
    public void setLookupInProgress(boolean display) {
        // Built lazily on first use and then reused. It is not cancellable, so the back key or a
        // touch outside cannot hide it while a lookup is running.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (display) {
            // The message formats lastScannedCode, so callers must set that field before passing
            // true, as barcodeResult does.
            progressDialog.setMessage(getString(R.string.isbn_lookup_msg, lastScannedCode));
            progressDialog.show();
        } else {
            // The isShowing check lets callers pass false even when the dialog was never shown,
            // for example after the task has already hidden it.
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    /**
     * Called once a barcode has been scanned. Checks that it is a valid ISBN and calls
     * IsbnSearchTask to look up the book details. If batch scan is turned on, the found book is
     * added to the database here and scanning resumes.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Pausing first stops further decode callbacks while this one is handled; every branch
            // below either resumes the view later or finishes the activity.
            barcodeView.pause();
            final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(250);

            lastScannedCode = result.getText();
            char[] barcodeArray = lastScannedCode.toCharArray();

            AnalyticsTracker.getInstance().logEvent("action_barcode_scanned", null);

            // The decoded text is passed as a char array to the ISBN check; only codes that pass
            // it reach the network lookup.
            if (LibraryHelper.getInstance().isValidIsbn(barcodeArray)) {
                setLookupInProgress(true);
                AnalyticsTracker.getInstance().logEvent("action_barcode_scan_successful", null);
                // The task receives this activity and the batch flag's current value, and reports
                // back through the three listener methods.
                isbnSearchTask = new IsbnSearchTask(ScanBarcodeActivity.this,
                        batchScanEnabled, new IsbnSearchTask.IsbnSearchListener() {
                    @Override
                    public void onFound(HashMap<String, Object> searchResults) {
                        // The lookup map is converted to the database row format before the
                        // insert, which runs in the background in AddBookTask.
                        HashMap<String, Object> bookDetails = buildBookDetails(searchResults);
                        new AddBookTask().execute(bookDetails);
                    }

                    @Override
                    public void onAdded() {
                        setLookupInProgress(false);
                        // The dialog is dismissed before finish, and the overridden finish also
                        // pauses the scanner and removes the pending hint runnables.
                        finish();
                    }

                    @Override
                    public void onError(int statusCode) {
                        setLookupInProgress(false);
                        // This reads the flag's current value, not the copy given to the task.
                        if (batchScanEnabled) {
                            showSnackbar(getString(R.string.my_library_couldnt_find_book_msg),
                                    Snackbar.LENGTH_SHORT);
                            // Scanning restarts after 500 ms through a new Handler rather than the
                            // field handler, so finish does not remove this runnable.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    barcodeView.resume();
                                }
                            }, 500);
                        } else {
                            // The lookup's statusCode becomes the activity result code and the
                            // intent action is "Failure", so the caller reads the failure reason
                            // from the result code.
                            Intent resultIntent = new Intent("Failure");
                            setResult(statusCode, resultIntent);
                            finish();
                        }
                    }
                });
                isbnSearchTask.execute(lastScannedCode);
            } else {
                AnalyticsTracker.getInstance().logEvent("action_invalid_barcode_scanned", null);
                // The rejected code is shown to the user, and scanning resumes after the same 500
                // ms delay used elsewhere.
                String invalidIsbnErrorMsg = lastScannedCode + " is not a valid ISBN";
                showSnackbar(invalidIsbnErrorMsg, Snackbar.LENGTH_SHORT);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        barcodeView.resume();
                    }
                }, 500);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * Overriding finish to stop the barcodeView and removing any runnables that my be posted
     */
    @Override
    public void finish() {
        // super.finish runs first, then the camera is paused and any hint runnables still pending
        // are dropped so they cannot change the text after the screen is closed.
        super.finish();
        barcodeView.pause();
        handler.removeCallbacks(focusHintRunnable);
        handler.removeCallbacks(finalHintRunnable);
    }

    /**
     * Shows a snackbar with the specified {@code message} and duration
     *
     * @param message  String message to show
     * @param duration length of time to show snackbar for
     */
    private void showSnackbar(String message, int duration) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout)
                findViewById(R.id.scan_barcode_coordinatorLayout);
        Snackbar snackbar =
                Snackbar.make(coordinatorLayout, message, duration);
        snackbar.show();
    }

    /**
     * Adds a looked up book to the database in the background and resumes scanning afterwards
     */
    private class AddBookTask extends AsyncTask<HashMap<String, Object>, Void, String> {
        /**
         * doInBackground inserts the row on a worker thread; onPostExecute runs on the UI thread,
         * where the dialog, snackbar and scanner view may be touched.
         */
        @Override
        protected String doInBackground(HashMap<String, Object>... params) {
            return addBook(params);
        }

        @Override
        protected void onPostExecute(String bookTitle) {
            showAddedMessage(bookTitle);
        }

        /**
         * Only the first map is used. The returned title is read under "BookTitle", the key that
         * buildBookDetails writes.
         */
        protected String addBook(HashMap<String, Object>... params) {
            BookDatabase database = BookDatabase.getInstance(ScanBarcodeActivity.this);
            database.insertBook(params[0]);
            return (String) params[0].get("BookTitle");
        }

        protected void showAddedMessage(String bookTitle) {
            // Both events are logged for every insert made through this task.
            AnalyticsTracker.getInstance().logEvent("action_book_added", null);
            AnalyticsTracker.getInstance().logEvent("action_book_added_via_batch_scan", null);

            setLookupInProgress(false);
            showSnackbar(bookTitle + " has been added to your library", Snackbar.LENGTH_SHORT);
            // As in the error paths, scanning restarts 500 ms after the message is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    barcodeView.resume();
                }
            }, 500);
        }
    }

    /**
     * Builds a HashMap of the book details to pass to the database for insert
     *
     * @param searchResults HashMap of details that have already been looked up from ISBN lookup
     * @return HashMap of book details to pass to database for insert
     */
    private HashMap<String, Object> buildBookDetails(HashMap<String, Object> searchResults) {
        HashMap<String, Object> bookDetails = new HashMap<>();
        // "bookTitle" and "authors" are read without a containsKey check, while every other field
        // defaults to "" when its key is absent.
        String title = (String) searchResults.get("bookTitle");
        String[] authors = (String[]) searchResults.get("authors");
        String author1 = "", author2 = "", author3 = "";
        String language = "";
        if (searchResults.containsKey("language"))
            language = (String) searchResults.get("language");
        String isbn = "";
        if (searchResults.containsKey("isbn"))
            isbn = (String) searchResults.get("isbn");
        String summary = "";
        if (searchResults.containsKey("summary"))
            summary = (String) searchResults.get("summary");
        String thumbnailPath = "";
        if (searchResults.containsKey("thumbnailURL"))
            thumbnailPath = (String) searchResults.get("thumbnailURL");
        String productLink = "";
        if (searchResults.containsKey("productLink"))
            productLink = (String) searchResults.get("productLink");

        //Check for number of authors, keeping at most the first three
        if (authors != null && authors.length != 0) {
            // The cases fall through on purpose: a length of 3 or more enters default and fills
            // all three slots, 2 fills two and 1 fills one. With four authors, for example,
            // authors[0] to authors[2] are kept and the fourth is dropped.
            switch (authors.length) {
                default:
                    author3 = authors[2];
                case 2:
                    author2 = authors[1];
                case 1:
                    author1 = authors[0];
            }
        }

        //Check if thumbnail URL is missing. If so, build a placeholder thumbnail from the first
        //letter and the first word of the book title
        if (thumbnailPath.isEmpty()) {
            // For the title "The Hobbit", firstWord is "The", the file name is built from
            // "The_CUSTOM", and the image is drawn from the letter "T".
            String firstWord = title.split(" ")[0];
            // The "_CUSTOM" suffix marks a generated letter image, and createUniqueFileName adds
            // the current time in seconds to the name.
            String imageFileName = LibraryHelper.getInstance().createUniqueFileName(firstWord + "_CUSTOM");
            // The path returned for the generated image replaces the empty thumbnail path, so the
            // row always stores some thumbnail path.
            thumbnailPath = LibraryHelper.getInstance().createTextImage(title.substring(0, 1), imageFileName);
        }

        //If a language is given, derive the shorthand code from its first three letters
        String languageShorthand = "";
        if (!language.isEmpty()) {
            language = WordUtils.capitalize(language);
            // The shorthand takes at most three characters: "english" becomes "English" and then
            // "ENG", while "ja" becomes "Ja" and then "JA".
            int shorthandIndex = (language.length() < 3) ? language.length() : 3;
            languageShorthand = language.substring(0, shorthandIndex).toUpperCase();
        }
        // The output keys use capitalised names that differ from the lookup keys, such as
        // "bookTitle" becoming "BookTitle".
        bookDetails.put("BookTitle", title);
        bookDetails.put("Author1", author1);
        bookDetails.put("Author2", author2);
        bookDetails.put("Author3", author3);
        bookDetails.put("Language", language);
        bookDetails.put("LanguageShorthand", languageShorthand);
        bookDetails.put("ISBN", isbn);
        bookDetails.put("Summary", summary);
        bookDetails.put("ThumbnailPath", thumbnailPath);
        bookDetails.put("ProductLink", productLink);
        // New books start as not lent, unread, with no comments and not marked as favourite.
        bookDetails.put("LentTo", "");
        bookDetails.put("HasRead", false);
        bookDetails.put("DateFinished", "");
        bookDetails.put("Comments", "");
        bookDetails.put("Favorite", false);
        return bookDetails;
    }

    /**
     * Show coach mark for first time using the barcode scanner
     */
    private void showBatchScanCoachMark() {
        // The same id string is checked here and later passed to usageId, which ties the check to
        // this coach mark.
        if (!LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_batch_scan))) {
            final ImageView batchScanButton =
                    (ImageView) findViewById(R.id.scan_barcode_batch_scan);
            // The coach mark appears 1750 ms after onCreate, posted on the button itself.
            batchScanButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A one-element array lets the final local captured by the listener have its
                    // builder cleared after a click, which an ordinary final variable would not
                    // allow.
                    final SpotlightView.Builder[] coachMark =
                            new SpotlightView.Builder[]{new SpotlightView.Builder(ScanBarcodeActivity.this)};
                    coachMark[0].introAnimationDuration(100)
                            .enableRevealAnimation(false)
                            .performClick(false)
                            .fadeinTextDuration(200)
                            .headingTvColor(ContextCompat.getColor(ScanBarcodeActivity.this,
                                    R.color.coach_mark_line_and_arc))
                            .headingTvSize(22)
                            .headingTvText(getString(R.string.coach_mark_batch_scan_title))
                            .subHeadingTvColor(Color.parseColor("#ffffff"))
                            .subHeadingTvSize(15)
                            .subHeadingTvText(getString(R.string.coach_mark_barcode_scan))
                            .maskColor(Color.parseColor("#FA000000"))
                            .target(batchScanButton)
                            .lineAnimDuration(250)
                            .lineAndArcColor(ContextCompat.getColor(ScanBarcodeActivity.this,
                                    R.color.coach_mark_line_and_arc))
                            .dismissOnTouch(true)
                            .dismissOnBackPress(true)
                            .enableDismissAfterShown(true)
                            .usageId(getString(R.string.coach_mark_id_batch_scan))
                            .setListener(new SpotlightListener() {
                                @Override
                                public void onUserClicked(String s) {
                                    // Clearing the listener and the array slot drops the builder
                                    // once the user clicks the coach mark.
                                    coachMark[0].setListener(null);
                                    coachMark[0] = null;
                                }
                            });
                    AnalyticsTracker.getInstance().logEvent("action_coach_mark_barcode_scan", null);
                    coachMark[0].show();
                }
            }, 1750);
        }
    }

    /**
     * Show coach mark for first time using batch scan
     */
    private void showBatchScanUsageCoachMark() {
        // The usage coach mark has its own id, so it is tracked separately from the first-scan
        // coach mark.
        if (!LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_batch_scan_usage))) {
            final ImageView batchScanButton =
                    (ImageView) findViewById(R.id.scan_barcode_batch_scan);
            // post rather than postDelayed runs this right after the click has been handled, with
            // no extra wait.
            batchScanButton.post(new Runnable() {
                @Override
                public void run() {
                    final SpotlightView.Builder[] coachMark =
                            new SpotlightView.Builder[]{new SpotlightView.Builder(ScanBarcodeActivity.this)};
                    coachMark[0].introAnimationDuration(100)
                            .enableRevealAnimation(false)
                            .performClick(false)
                            .fadeinTextDuration(200)
                            .headingTvColor(ContextCompat.getColor(ScanBarcodeActivity.this,
                                    R.color.coach_mark_line_and_arc))
                            .headingTvSize(22)
                            .headingTvText(getString(R.string.coach_mark_batch_scan_usage_title))
                            .subHeadingTvColor(Color.parseColor("#ffffff"))
                            .subHeadingTvSize(15)
                            .subHeadingTvText(getString(R.string.coach_mark_batch_scan_usage))
                            .maskColor(Color.parseColor("#FA000000"))
                            .target(batchScanButton)
                            .lineAnimDuration(250)
                            .lineAndArcColor(ContextCompat.getColor(ScanBarcodeActivity.this,
                                    R.color.coach_mark_line_and_arc))
                            .dismissOnTouch(true)
                            .dismissOnBackPress(true)
                            .enableDismissAfterShown(true)
                            .usageId(getString(R.string.coach_mark_id_batch_scan_usage))
                            .setListener(new SpotlightListener() {
                                @Override
                                public void onUserClicked(String s) {
                                    coachMark[0].setListener(null);
                                    coachMark[0] = null;
                                }
                            });
                    AnalyticsTracker.getInstance().logEvent("action_coach_mark_batch_scan_usage",
                            null);
                    coachMark[0].show();
                }
            });
        }
    }
}
