/*
 * Runs a free-text book search and shows the results in a grid through SearchResultAdapter.
 * runSearch starts an ItemSearchTask, and the searching flag keeps a second task from starting
 * until onItems or onError reports back. The adapter talks back through SearchScreenCallback,
 * either to show a blocking loading dialog or to close the screen, and onResume dismisses that
 * dialog. The clear button doubles as a retry button, switching between the two by its view tag.
 * On a first visit, two chained spotlight coach marks point at the first result cell, and back
 * presses are ignored until the second mark is dismissed.
 */
package com.mibevex.pocketlibrary.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.adapters.SearchResultAdapter;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.search.SearchItem;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.mibevex.pocketlibrary.tasks.ItemSearchTask;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.util.ArrayList;

public class OnlineSearchActivity extends AppCompatActivity {

    /**
     * Implemented here and handed to the adapter, so the adapter can block the screen with a
     * dialog or finish the activity without holding the activity type.
     */
    public interface SearchScreenCallback {
        void showLoading();
        void closeScreen();
    }

    /**
     * Set when a task starts and cleared in both onItems and onError, so search taps in between do
     * nothing.
     */
    private boolean searching = false;
    /**
     * Becomes true just before the first spotlight is shown and false only when the second one is
     * tapped.
     */
    private boolean coachMarkShown = false;
    private SearchResultAdapter resultsAdapter;
    /**
     * Built by the first showLoading call, shown again on later calls, and dismissed in onResume.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_search);
        AnalyticsTracker.getInstance().logScreenView(getClass().getSimpleName());
        getSupportActionBar().setTitle(R.string.fab_online_search_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText searchBox = (EditText) findViewById(R.id.online_search_box);
        final ImageButton clearButton = (ImageButton) findViewById(R.id.online_search_clear_button);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the button's space, so the search box does not
                // resize as the text empties.
                clearButton.setVisibility(s.length()==0 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    runSearch();
                }

                // Returning true consumes every editor action, not only search.
                return true;
            }
        });

        ImageView searchButton = (ImageView) findViewById(R.id.online_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch();
            }
        });

        final GridView gridview = (GridView) findViewById(R.id.gridview);
        resultsAdapter = new SearchResultAdapter(this, new SearchScreenCallback() {
            @Override
            public void showLoading() {
                if(progressDialog == null) {
                    progressDialog = new ProgressDialog(OnlineSearchActivity.this);
                    progressDialog.setMessage(getString(R.string.shop_loading_msg));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }

                progressDialog.show();
            }

            @Override
            public void closeScreen() {
                finish();
            }
        });
        gridview.setAdapter(resultsAdapter);


        // Both tag values must be Strings before the first click, because switching on a null
        // String throws NullPointerException.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch ((String) v.getTag()){
                    case "clear":
                        searchBox.setText("");
                        toggleKeyboard(true);
                        break;
                    // The "refresh" tag is set only by the server-busy error. Tapping it restores
                    // the clear icon and tag, then retries with the text already in the box.
                    case "refresh":
                        v.setTag("clear");
                        ((ImageButton) v).setImageResource(R.drawable.ic_close_black_24dp);
                        runSearch();
                        break;
                }
            }
        });

        // The same id string is passed as usageId to the first spotlight, so both checks use one
        // key.
        if(!LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_online_search_item))){
            gridview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself at once, so the coach marks are scheduled at
                    // most once per activity instance.
                    gridview.removeOnLayoutChangeListener(this);
                    gridview.getChildAt(0).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Both builders sit in one array so their listeners can hand over to
                            // each other and clear their own slots.
                            final SpotlightView.Builder[] svBuilders = {new SpotlightView.Builder(OnlineSearchActivity.this), new SpotlightView.Builder(OnlineSearchActivity.this)};
                            svBuilders[0]
                                    .introAnimationDuration(400)
                                    .enableRevealAnimation(true)
                                    .performClick(false)
                                    .fadeinTextDuration(200)
                                    .headingTvColor(ContextCompat.getColor(OnlineSearchActivity.this, R.color.coach_mark_line_and_arc))
                                    .headingTvSize(22)
                                    .headingTvText(getString(R.string.coach_mark_tap_to_add_title))
                                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                                    .subHeadingTvSize(15)
                                    .subHeadingTvText(getString(R.string.coach_mark_tap_to_add))
                                    .maskColor(Color.parseColor("#dc000000"))
                                    .target(gridview.getChildAt(0).findViewById(R.id.result_item))
                                    .targetPadding(40)
                                    .lineAnimDuration(250)
                                    .lineAndArcColor(ContextCompat.getColor(OnlineSearchActivity.this, R.color.coach_mark_line_and_arc))
                                    .dismissOnTouch(true)
                                    .dismissOnBackPress(true)
                                    .enableDismissAfterShown(true)
                                    .usageId(getString(R.string.coach_mark_id_online_search_item))
                            ;
                            // The second mark targets the shop area inside the same first cell and
                            // uses no reveal animation, so it appears right after the first.
                            svBuilders[1]
                                    .performClick(false)
                                    .headingTvColor(ContextCompat.getColor(OnlineSearchActivity.this, R.color.coach_mark_line_and_arc))
                                    .headingTvSize(22)
                                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                                    .subHeadingTvSize(15)
                                    .maskColor(Color.parseColor("#dc000000"))
                                    .lineAndArcColor(ContextCompat.getColor(OnlineSearchActivity.this, R.color.coach_mark_line_and_arc))
                                    .enableRevealAnimation(false)
                                    .introAnimationDuration(100)
                                    .lineAnimDuration(250)
                                    .fadeinTextDuration(200)
                                    .headingTvText(getString(R.string.coach_mark_shop_title))
                                    .subHeadingTvText(getString(R.string.coach_mark_shop))
                                    .dismissOnTouch(true)
                                    .dismissOnBackPress(true)
                                    .target(gridview.getChildAt(0).findViewById(R.id.result_shop_layout))
                                    .enableDismissAfterShown(true)
                                    .usageId(getString(R.string.coach_mark_id_online_search_shop));

                            // Tapping the first mark shows the second, which makes the two a fixed
                            // sequence: item first, then shop.
                            svBuilders[0].setListener(new SpotlightListener() {
                                @Override
                                public void onUserClicked(String s) {
                                    svBuilders[0].setListener(null);
                                    svBuilders[1].show();
                                    svBuilders[0] = null;
                                }
                            });

                            // Clearing coachMarkShown here lets back presses through again only
                            // after the whole sequence is done.
                            svBuilders[1].setListener(new SpotlightListener() {
                                @Override
                                public void onUserClicked(String s) {
                                    svBuilders[1].setListener(null);
                                    coachMarkShown = false;

                                    svBuilders[1] = null;
                                }
                            });

                            AnalyticsTracker.getInstance().logEvent("action_coach_mark_online_search", null);
                            // Set before show(), so a back press during the first mark's intro
                            // animation is already ignored.
                            coachMarkShown = true;
                            svBuilders[0].show();
                        }
                    }, 500);

                }
            });
        }

        // Unlike the ISBN screen, the keyboard is raised at once even when coach marks are
        // pending.
        toggleKeyboard(true);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the coach marks are on screen
        if(coachMarkShown) {
            return;
        }

        super.onBackPressed();
    }

    private void runSearch() {
       if(searching) {
           return;
       }

        // A blank search box does nothing at all: no event is logged, the flag is not set, and the
        // UI stays as it is.
        EditText searchBox = (EditText) findViewById(R.id.online_search_box);
        String searchTerm = searchBox.getText().toString();

        if(!searchTerm.isEmpty()) {
            AnalyticsTracker.getInstance().logEvent("action_book_search", null);
            searching = true;

            // Old results are removed first, so stale cells do not stay visible under the progress
            // bar.
            if(resultsAdapter.getCount() != 0) {
                resultsAdapter.clear();
                resultsAdapter.notifyDataSetChanged();
            }

            // Only the progress bar stays visible until the task reports back. Each callback below
            // then reveals either the header with the grid or the empty text.
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.online_search_progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            final TextView header = (TextView) findViewById(R.id.online_search_header);
            header.setVisibility(View.GONE);
            final TextView emptyText = (TextView) findViewById(R.id.online_search_empty_text);
            emptyText.setVisibility(View.GONE);

            toggleKeyboard(false);

            new ItemSearchTask(new ItemSearchTask.ItemSearchListener() {

                @Override
                public void onItems(ArrayList<SearchItem> items) {
                    progressBar.setVisibility(View.GONE);

                    // The header is the prefix string followed by the provider name from
                    // LibraryHelper.
                    String headerText = getString(R.string.online_search_results_header_prefix) + LibraryHelper.getInstance().getSearchProvider();
                    header.setText(headerText);
                    header.setVisibility(View.VISIBLE);
                    GridView resultsView = (GridView) findViewById(R.id.gridview);
                    resultsView.setVisibility(View.VISIBLE);

                    showResults(items);
                    // Cleared only after the adapter holds the new items, so another search cannot
                    // interleave with this update.
                    searching = false;
                }

                @Override
                public void onError(int errorCode) {
                    progressBar.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);

                    TextView emptyView = (TextView) findViewById(R.id.online_search_empty_text);

                    // Any other code shows the empty view with whatever icon and text it had
                    // before, from the layout or an earlier error.
                    switch(errorCode) {
                        case 200: // no results
                            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_shelf, 0, 0);
                            emptyView.setText(getString(R.string.online_search_no_results));
                            break;
                        case 201: // server busy, offer a retry
                            AnalyticsTracker.getInstance().logEvent("action_book_search_server_busy", null);
                            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_wait, 0, 0);
                            emptyView.setText(getString(R.string.online_search_throttle));
                            ImageButton clearButton = (ImageButton) findViewById(R.id.online_search_clear_button);
                            // Turns the clear button into a retry button. Its click handler
                            // switches it back.
                            clearButton.setTag("refresh");
                            clearButton.setImageResource(R.drawable.ic_refresh_black_24dp);
                            break;
                    }

                    // Cleared on every error code, so a new search is allowed even after an
                    // unknown failure.
                    searching = false;
                }
            }).execute(searchTerm);
        }
    }

    private void showResults(ArrayList<SearchItem> items) {
        // Replaces the adapter's item list, and the grid redraws only after the notify call on the
        // next line.
        resultsAdapter.setItems(items);
        resultsAdapter.notifyDataSetChanged();
    }

    private void toggleKeyboard(boolean show) {
        // Same behaviour as the ISBN screen: a forced toggle to show, and a focused window token
        // to hide.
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
     protected void onPause() {
         super.onPause();

         // Hides the keyboard whenever this screen leaves the foreground, including when it
         // finishes or another screen opens over it.
         toggleKeyboard(false);
     }

    @Override
    protected void onResume() {
        super.onResume();

        // A loading dialog raised through showLoading is removed when the user comes back to this
        // screen, so it cannot keep blocking input afterwards.
        if(progressDialog != null) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
