/*
 * Main library screen: it loads the user's books from BookDatabase on a background task into a
 * sectioned cursor list, and lets the user add, open, edit, delete, search, filter and sort them.
 * The current drawer category, the sort order (mirrored into shared preferences) and the optional
 * filter parameters live in fields, and every change to them ends in reloadBooks. reloadBooks runs
 * LoadBooksTask, whose completion refreshes the adapter, the empty view, the book-count header and
 * the options menu. Child screens are started with numeric request codes whose results come back
 * through onActivityResult, and runtime permission requests use codes 1 to 3 that resume their
 * action in onRequestPermissionsResult. Spotlight coach marks run as chained steps gated by stored
 * usage flags, and coachMarkShowing makes the back button do nothing while one is running.
 */
package com.mibevex.pocketlibrary.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibevex.pocketlibrary.BuildConfig;
import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.activities.drawer.AboutActivity;
import com.mibevex.pocketlibrary.activities.drawer.SettingsActivity;
import com.mibevex.pocketlibrary.adapters.SectionedCursorAdapter;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.database.SortOrder;
import com.mibevex.pocketlibrary.filter.BookCategory;
import com.mibevex.pocketlibrary.filter.CategoryFilter;
import com.mibevex.pocketlibrary.search.BookFilter;
import com.mibevex.pocketlibrary.fragment.SortSheet;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.mibevex.pocketlibrary.tasks.BackupTask;
import com.mibevex.pocketlibrary.tasks.RestoreTask;
import com.github.clans.fab.FloatingActionMenu;
import com.wooplr.spotlight.SpotlightConfig;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.util.HashMap;

public class MyLibraryActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Category used by every book query and search. Only setCategory writes it, and its label is
     * compared with the title of a tapped drawer item so that picking the category already shown
     * does not reload.
     */
    private CategoryFilter currentCategory;
    /**
     * Written only through saveSortOrder, so the field and the stored preferences stay equal. It
     * is passed to getBooksByCategory, filterBooks and searchBooks, and handed to the sort sheet as
     * the current choice.
     */
    private SortOrder sortOrder;
    /** Saves the order chosen in the sort sheet and reloads the list. */
    private final SortSheet.SortSelectedListener sortSelectedListener = new SortSheet.SortSelectedListener() {
        @Override
        public void onSortSelected(SortOrder newOrder) {
            AnalyticsTracker.getInstance().logEvent("action_sort_order_changed", null);
            saveSortOrder(newOrder);
            reloadBooks();
        }
    };
    /**
     * Null means no filter, and LoadBooksTask then uses the plain category query. It is set from
     * the FilterBooksActivity result, and reset to null when onCreateOptionsMenu counts zero
     * active filters or when LoadBooksTask finds the filter invalid.
     */
    private BookFilter filterParams = null;
    /**
     * First visible row index from the previous onScroll call. The next call compares against it
     * to tell the scroll direction.
     */
    private int lastFirstVisibleItem;
    /**
     * True while a coach mark sequence is on screen, which makes onBackPressed return without
     * doing anything. The last step of the floating menu tour and of the menu tour set it back to
     * false.
     */
    private boolean coachMarkShowing = false;

    private FloatingActionMenu addFloatingMenu;
    private SectionedCursorAdapter bookAdapter;
    /**
     * Assigned on the background thread in LoadBooksTask.doInBackground and read on the main
     * thread in onPostExecute and onPrepareOptionsMenu. It stays null until the first load
     * finishes.
     */
    private Cursor bookCursor;
    /**
     * Badge inside the filter menu item's custom action view. It is looked up again each time the
     * menu is created.
     */
    private TextView badgeTextView;

    /**
     * Order matters here: setupFab must run before showFabCoachMarks, because the tour targets the
     * floating menu's children and replaces its button listener. setupNavigationDrawer sets
     * currentCategory and sortOrder is filled before reloadBooks, because the query reads both
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_library);

        setupFab();
        showFabCoachMarks();
        setupToolbar();
        setupListView();
        setupNavigationDrawer();
        // Loading and then saving copies the stored or default order into the sortOrder field. The
        // first time the app runs, it also writes the defaults into preferences.
        saveSortOrder(loadSortOrder());
        // A sort sheet that the system recreated (after a rotation) comes back without its order
        // and listener, so they are handed to it again.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SortSheet) {
                ((SortSheet) fragment).setCurrentSort(sortOrder);
                ((SortSheet) fragment).setListener(sortSelectedListener);
            }
        }
        reloadBooks();

        showWhatsNewDialog();
    }

    /**
     * Show a dialog describing the new features of the current version.
     */
    private void showWhatsNewDialog() {
        // The preference key is built from a string template plus the version text, so each
        // version gets its own seen flag.
        final SharedPreferences prefs = LibraryHelper.getInstance().getAppPreferences();
        final String key = getString(R.string.whats_new_shared_pref_key, BuildConfig.VERSION_NAME);
        // The flag is written only when the dismiss button is pressed, and the dialog cannot be
        // cancelled, so the notes appear on every launch until the user presses it. When the notes
        // are empty no dialog appears and no flag is written, so this check runs again on every
        // create.
        if (!prefs.getBoolean(key, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String notes = LibraryHelper.getInstance().getVersionNotes(BuildConfig.VERSION_NAME);
            if (!notes.isEmpty()) {
                builder.setTitle(getString(R.string.whats_new));
                builder.setCancelable(false);
                builder.setMessage(notes);
                builder.setPositiveButton(getString(R.string.whats_new_dismiss_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(key, true);
                        editor.apply();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Loads user-selected sort order from preferences. If no preferences are found, return default sort order
     * i.e. sorted alphabetically by title in ascending order.
     * @return an instance of SortOrder
     */
    private SortOrder loadSortOrder() {
        SharedPreferences preferences = LibraryHelper.getInstance().getAppPreferences();
        // When nothing is stored, the column defaults to "BookTitle" and the direction to
        // ascending.
        String column = preferences.getString(getString(R.string.sort_pref_field_key), "BookTitle");
        String direction = preferences.getString(getString(R.string.sort_pref_order_key),
                SortOrder.SortDirection.ASC.toString());
        // The direction is stored as its toString text by saveSortOrder, and fromName turns that
        // text back into the enum.
        return new SortOrder(column, SortOrder.SortDirection.fromName(direction));
    }

    /**
     * Get a reference to the Floating Action Menu button and assign animations to handle showing and hiding.
     * Additionally, make the menu close when the user touches outside the FAB.
     */
    private void setupFab() {
        addFloatingMenu = (FloatingActionMenu) findViewById(R.id.my_library_add_floating_action_menu);
        // The show and hide animations are set on the floating menu's main button.
        addFloatingMenu.setMenuButtonShowAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.quick_fade_in));
        addFloatingMenu.setMenuButtonHideAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.quick_fade_out));
        // A touch outside the open floating menu closes it.
        addFloatingMenu.setClosedOnTouchOutside(true);
    }

    /**
     * Get references to the toolbar from the layout, set the app bar's title and show the drawer menu icon.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the title and home icon are set only when a bar
        // exists.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_activity_my_library));
            // The home button shows the menu icon. Its press arrives in onOptionsItemSelected as
            // android.R.id.home, which opens the drawer.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }
    }

    /**
     * Modify action bar title text.
     * @param title the title to set
     */
    private void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Get a reference to the ListView, assign a MultiChoiceModeListener callback object,
     * and set a listener for each row tap (click a book and view details).
     */
    private void setupListView() {
        ListView listView = getListView();
        // With modal multiple choice, a long press starts an action mode that shows the context
        // menu and lets the user check several rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Checked count seen by the previous callback. onPrepareActionMode reads it to choose
            // which context items to show, so it must be updated before mode.invalidate runs.
            private int lastCheckedCount = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The action mode title shows the number of checked rows. It is cleared when that
                // number drops to zero.
                int count = getListView().getCheckedItemCount();
                int total = getBookCount();
                if (count != 0) {
                    mode.setTitle(Integer.toString(count));
                } else {
                    mode.setTitle(null);
                }
                // The mode is invalidated only where the visibility of Edit or Select all changes.
                // Example with 5 books: going from 1 to 2 checked rows invalidates, and
                // onPrepareActionMode sees 2 and hides Edit. Going from 5 to 4 invalidates and
                // Select all shows again. Going from 4 to 5 (total-1, checked) hides Select all.
                if ((lastCheckedCount == 1 && checked) ||
                        (lastCheckedCount == 2 && !checked) ||
                        (lastCheckedCount == total && !checked) ||
                        (lastCheckedCount == total-1 && checked)) {
                    // the last condition ensures that even if user manually deselects all but one
                    // you get a refresh
                    lastCheckedCount = count;
                    mode.invalidate(); // force onPrepareActionMode to be called again
                }
                lastCheckedCount = count;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.my_library_context_menu, menu);
                // The same listener instance serves every action mode, so the count from the
                // previous mode is cleared here.
                lastCheckedCount = 0; //reset
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                MenuItem editBookMenuItem = menu.findItem(R.id.my_library_context_action_edit);
                MenuItem selectAllMenuItem = menu.findItem(R.id.my_library_context_action_select_all);
                // Edit is shown only while at most one row is checked, because the edit action
                // opens a single book.
                if (lastCheckedCount <= 1) {
                    editBookMenuItem.setVisible(true);
                } else {
                    editBookMenuItem.setVisible(false);
                }
                // total is the adapter's row count, the same value that getBookCount returns, so
                // Select all hides once every listed row is checked.
                int total = getListView().getAdapter().getCount();
                if (lastCheckedCount < total) {
                    selectAllMenuItem.setVisible(true);
                } else {
                    selectAllMenuItem.setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.my_library_context_action_edit:
                        AnalyticsTracker.getInstance().logEvent("action_long_press_edit", null);
                        // Edit is offered only when at most one row is checked, so the first key
                        // of the checked-position array whose value is true is the row to edit
                        // (an unchecked row can stay in the array with false).
                        SparseBooleanArray checked = getListView().getCheckedItemPositions();
                        Cursor data = (Cursor)
                                getListView().getItemAtPosition(checked.keyAt(checked.indexOfValue(true)));
                        // The list item at a position is the adapter's cursor moved to that row.
                        // Its _id column is read as a string and passed to EditBookActivity as the
                        // "_id" extra.
                        String _id = data.getString(data.getColumnIndexOrThrow("_id"));
                        Intent intent = new Intent(MyLibraryActivity.this, EditBookActivity.class);
                        intent.putExtra("_id", _id);
                        mode.finish(); // leave action mode before opening the editor
                        // Request code 102 comes back to onActivityResult, which shows an
                        // "updated" snackbar and reloads on RESULT_OK.
                        startActivityForResult(intent, 102);
                        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay_still);
                        break;
                    case R.id.my_library_context_action_delete:
                        AnalyticsTracker.getInstance().logEvent("action_delete_book", null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyLibraryActivity.this);
                        // The count is captured as final so the confirm listener can size the id
                        // array with it.
                        final int count = getListView().getCheckedItemCount();
                        String title;
                        if (count == 1) {
                            title = getString(R.string.delete_books_confirmation_title_single);
                        } else {
                            // Every "x" character in the plural title resource is replaced by the
                            // checked count.
                            title = getString(R.string.delete_books_confirmation_title_multiple)
                                    .replace("x", "" + count);
                        }
                        builder.setTitle(title)
                                .setMessage(R.string.delete_books_confirmation_msg);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checked positions are read again when OK is pressed. Only
                                // entries whose value is true are copied, in key order, into the
                                // id array.
                                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                                // collect all _id values for the selected items
                                String[] _ids = new String[count];
                                int returnIndex = 0;
                                for (int i = 0; i < checked.size(); i++) {
                                    if (checked.valueAt(i)) {
                                        Cursor row = (Cursor)
                                                getListView().getItemAtPosition(checked.keyAt(i));
                                        String id = row.getString(row.getColumnIndexOrThrow("_id"));
                                        _ids[returnIndex] = id;
                                        returnIndex++;
                                    }
                                }
                                // The ids are gathered before mode.finish because ending the
                                // action mode clears the list's checked state. Deletion and the
                                // reload that follows run in DeleteBooksTask.
                                new DeleteBooksTask().execute(_ids);
                                mode.finish();
                            }
                        });
                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the dialog also ends the action mode, so the rows do
                                // not stay checked.
                                mode.finish();
                            }
                        });
                        builder.create().show();
                        break;

                    case R.id.my_library_context_action_select_all:
                        AnalyticsTracker.getInstance().logEvent("action_long_press_select_all", null);
                        final ListView listView = getListView();
                        // Every row from 0 to total-1 is checked. Each setItemChecked call goes
                        // through onItemCheckedStateChanged, which updates the title and
                        // invalidates the menu once the count reaches total.
                        int total = getBookCount();
                        if (lastCheckedCount != total) {
                            for (int row = 0; row < total; row++) {
                                listView.setItemChecked(row, true);
                            }
                            lastCheckedCount = total;
                        }
                        break;
                    default:
                        break;

                }

                // Every item, including unknown ids, is reported as handled.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap opens ViewBookActivity with the row's _id. Request code 105 reloads
                // the list only when that screen returns RESULT_OK with a true "needsUpdate"
                // extra.
                Cursor data = (Cursor)
                        getListView().getItemAtPosition(position);
                String _id = data.getString(data.getColumnIndexOrThrow("_id"));
                Intent intent = new Intent(MyLibraryActivity.this, ViewBookActivity.class);
                intent.putExtra("_id", _id);
                startActivityForResult(intent, 105);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // A larger first-visible index than on the last call means the list moved down and a
            // smaller one means it moved up. An equal index leaves the floating menu untouched,
            // and the stored index is updated on every call.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // hide floating menu if user scrolls down
                // show it as soon as user scrolls up
                if (firstVisibleItem > lastFirstVisibleItem) {
                    addFloatingMenu.hideMenuButton(true);
                } else if (firstVisibleItem < lastFirstVisibleItem) {
                    addFloatingMenu.showMenuButton(true);
                }
                lastFirstVisibleItem = firstVisibleItem;
            }
        });

    }

    /**
     * Get references to the layout objects, set default category to All Books, and handle
     * navigation drawer item selection.
     */
    private void setupNavigationDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.my_library_drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        // The first child of the NavigationView is cast to NavigationMenuView so its vertical
        // scroll bar can be turned off. If that child is missing, the scroll bar is left as it is.
        NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
        if (navigationMenuView != null) {
            navigationMenuView.setVerticalScrollBarEnabled(false);
        }

        //set default category
        navigationView.setCheckedItem(R.id.my_library_left_drawer_all_books);
        // The default category is set before the drawer listener is registered and before onCreate
        // calls reloadBooks. Its label also becomes the action bar title through setCategory.
        setCategory(new CategoryFilter(getString(R.string.my_library_drawer_all_books), BookCategory.ALL_BOOKS));

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {
                // The drawer starts closing at once, and the chosen action runs 300 ms later
                // through a Handler on the main thread.
                drawerLayout.closeDrawers();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (item.getItemId()) {
                            case R.id.my_library_left_drawer_all_books:
                            case R.id.my_library_left_drawer_lent_out:
                            case R.id.my_library_left_drawer_read:
                            case R.id.my_library_left_drawer_unread:
                            case R.id.my_library_left_drawer_favorites:
                                String title = item.getTitle().toString();
                                // The new category is applied only when the tapped item's title
                                // differs from the current label. Example: tapping the all-books
                                // item while all books are shown does nothing, with no reload and
                                // no analytics event.
                                if (!currentCategory.label.equals(title)) {
                                    BookCategory category;
                                    // determine category
                                    switch (item.getItemId()) {
                                        case R.id.my_library_left_drawer_all_books:
                                            category = BookCategory.ALL_BOOKS;
                                            break;
                                        case R.id.my_library_left_drawer_lent_out:
                                            category = BookCategory.LENT_OUT;
                                            break;
                                        case R.id.my_library_left_drawer_read:
                                            category = BookCategory.READ_BOOKS;
                                            break;
                                        case R.id.my_library_left_drawer_unread:
                                            category = BookCategory.UNREAD_BOOKS;
                                            break;
                                        case R.id.my_library_left_drawer_favorites:
                                            category = BookCategory.FAVORITES;
                                            break;
                                        // The outer switch only reaches this block for the five
                                        // category ids, so the default branch falls back to
                                        // ALL_BOOKS just as a safeguard.
                                        default:
                                            category = BookCategory.ALL_BOOKS;
                                            break;
                                    }
                                    // setCategory only updates the field and the title, so
                                    // reloadBooks is needed to run the query. Any active
                                    // filterParams stay in force and are combined with the new
                                    // category.
                                    setCategory(new CategoryFilter(title, category));
                                    reloadBooks();
                                    AnalyticsTracker.getInstance().logEvent("action_category_changed", null);
                                }
                                break;

                            case R.id.my_library_left_drawer_about:
                                Intent aboutIntent = new Intent(MyLibraryActivity.this, AboutActivity.class);
                                startActivity(aboutIntent);
                                break;
                            case R.id.my_library_left_drawer_settings:
                                Intent settingsIntent = new Intent(MyLibraryActivity.this, SettingsActivity.class);
                                // Request code 107 makes onActivityResult call showFabCoachMarks
                                // again when settings closes.
                                startActivityForResult(settingsIntent, 107);
                                break;
                            // Backup and restore both need WRITE_EXTERNAL_STORAGE. Request codes 2
                            // and 3 tell onRequestPermissionsResult which of the two to resume
                            // once permission is granted.
                            case R.id.my_library_left_drawer_backup:
                                // check if app has the necessary permissions to proceed
                                if (ContextCompat.checkSelfPermission(MyLibraryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(MyLibraryActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            2);
                                } else {
                                    backupData();
                                }
                                break;
                            case R.id.my_library_left_drawer_restore:
                                // check if app has the necessary permissions to proceed
                                if (ContextCompat.checkSelfPermission(MyLibraryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(MyLibraryActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            3);
                                } else {
                                    restoreData();
                                }
                                break;
                            case R.id.my_library_left_drawer_feedback:
                                AnalyticsTracker.getInstance().logEvent("action_feedback", null);
                                // The mailto URI carries a URI-encoded subject, and ACTION_SENDTO
                                // with that data starts the device's mail handler.
                                String uriText = "mailto:" + "feedback@mail.example" +
                                        "?subject=" + Uri.encode("Feedback for Pocket Library Android");
                                Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
                                feedbackIntent.setData(Uri.parse(uriText));
                                startActivity(feedbackIntent);
                                break;
                        }
                    }
                }, 300);

                return true;
            }
        });
    }

    /**
     * Change currently selected navigation drawer item and set activity title accordingly.
     *
     * @param category the selected category to switch to
     */
    private void setCategory(CategoryFilter category) {
        // This does not reload. Callers that want new results must call reloadBooks afterwards.
        currentCategory = category;
        setActionBarTitle(category.label);
    }

    /**
     * Store user-selected sort order to preferences.
     *
     * @param newOrder the sort order to be saved
     */
    private void saveSortOrder(SortOrder newOrder) {
        // The field is updated at once, and apply writes the preferences asynchronously.
        sortOrder = newOrder;
        SharedPreferences prefs = LibraryHelper.getInstance().getAppPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.sort_pref_field_key), newOrder.getColumn());
        editor.putString(getString(R.string.sort_pref_order_key), newOrder.getDirection().toString());
        editor.apply();
    }

    private ListView getListView() {
        // The view is looked up with findViewById on every call instead of being cached.
        return (ListView) findViewById(R.id.MyLibraryListView);
    }

    private int getBookCount() {
        // This counts the rows of the adapter's current cursor, so the value reflects the
        // category, the active filter and any search text.
        return getListView().getAdapter().getCount();
    }

    /**
     * Handle click on FAB button (add book choices).
     * Opens the screen for the chosen way of adding a book.
     *
     * @param view the floating action button
     */
    public void handleFABButtonPress(View view) {

        // The intent is created now, its target class is set in the switch, and it is started
        // later from the posted Runnable.
        final Intent intent = new Intent();
        addFloatingMenu.close(false); //close FAB menu first

        // Every add option except manual entry needs the network, so the check comes before the
        // camera permission check.
        if (view.getId() != R.id.my_library_action_add_manually) {
            if (!LibraryHelper.getInstance().isNetworkAvailable(this)) {
                showSnackbar(getString(R.string.check_internet_connection_msg), Snackbar.LENGTH_LONG);
                return;
            }
        }

        // Each case that reaches the end replaces the 0 default, and unknown view ids return from
        // the default branch without starting anything.
        int requestCode = 0;
        boolean animateTransition = true;
        switch (view.getId()) {
            case R.id.my_library_action_search_online:
                intent.setClass(this, OnlineSearchActivity.class);
                animateTransition = false;
                requestCode = 106;
                break;

            case R.id.my_library_action_scan_barcode:
                // Without camera permission the request is made with code 1 and the method
                // returns. Case 1 of onRequestPermissionsResult then checks the network again and
                // starts the scanner.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.CAMERA },
                            1);
                    return;
                }
                intent.setClass(this, ScanBarcodeActivity.class);
                animateTransition = false;
                requestCode = 101;
                break;

            case R.id.my_library_action_enter_isbn:
                intent.setClass(this, ISBNEntryActivity.class);
                requestCode = 104;
                break;

            case R.id.my_library_action_add_manually:
                intent.setClass(this, AddBookActivity.class);
                requestCode = 100;
                break;

            default:
                return;
        }
        // Final copies are needed so the anonymous Runnable can use the values chosen in the
        // switch.
        final int code = requestCode;
        final boolean shouldAnimate = animateTransition;
        // The activity starts 200 ms later, posted on the floating menu view. Only ISBN entry and
        // manual add get the slide-in transition.
        addFloatingMenu.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(intent, code);
                if (shouldAnimate) {
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay_still);
                }
            }
        }, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes match the request sites: 1 is the camera for barcode scanning, 2 is storage for
        // backup, 3 is storage for restore. An empty grantResults array counts as a denial and
        // shows the matching snackbar.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!LibraryHelper.getInstance().isNetworkAvailable(this)) {
                        showSnackbar(getString(R.string.check_internet_connection_msg), Snackbar.LENGTH_LONG);
                        return;
                    }
                    //permission granted
                    Intent intent = new Intent(this, ScanBarcodeActivity.class);
                    startActivityForResult(intent, 101);

                } else {
                    showSnackbar(getString(R.string.grant_camera_permission_msg), Snackbar.LENGTH_LONG);
                }
                return;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    backupData();
                } else {
                    showSnackbar(getString(R.string.grant_external_storage_write_permission_msg), Snackbar.LENGTH_LONG);
                }
                return;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restoreData();
                } else {
                    showSnackbar(getString(R.string.grant_external_storage_write_permission_msg), Snackbar.LENGTH_LONG);
                }
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: a running coach mark swallows the press, an open drawer is closed,
        // then the floating menu branch runs. Only when none applies does the default handling
        // close the activity.
        if (coachMarkShowing) {
            // disable back button when a coach mark is being shown
            return;
        } else if (isDrawerOpen()) { // close drawer when back is pressed
            closeDrawer();
        } else if (addFloatingMenu.isOpened()) {
            addFloatingMenu.close(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are the ones used when the child screens were started: 100 manual add, 101
        // scanner, 104 ISBN entry, 106 online search, 102 edit, 103 filter, 105 view, 107
        // settings.
        switch (requestCode) {
            case 100: //when AddBookActivity closes
            case 101: //when ScanBarcodeActivity closes
            case 104: //when ISBNEntryActivity closes
            case 106: //when OnlineSearchActivity closes
                // On success the child returns the book title in the "bookTitle" extra. The list
                // reloads, and the row coach mark is attempted after 1000 ms, which
                // showRowCoachMark lengthens by another 400 ms.
                if (resultCode == RESULT_OK) {
                    showSnackbar(data.getExtras().getString("bookTitle") + " has been added to your library",
                            Snackbar.LENGTH_SHORT);
                    reloadBooks();
                    // show row coach mark if it's the first time the user has added a book
                    getListView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showRowCoachMark();
                        }
                    }, 1000);
                } else if (resultCode == 100) {
                    showSnackbar(getString(R.string.my_library_couldnt_find_book_msg), Snackbar.LENGTH_SHORT);
                } else if (resultCode == 101) {
                    showSnackbar("Server busy. Please try again after some time.", Snackbar.LENGTH_SHORT);
                } else if (resultCode == RESULT_CANCELED && requestCode == 101) {
                    reloadBooks();
                }
                break;

            case 107: //when SettingsActivity closes
                // The floating menu tour is offered again when settings closes. It starts only if
                // its usage flag reports it as not yet shown.
                showFabCoachMarks();
                break;


            case 102: //when EditBookActivity closes
                if (resultCode == RESULT_OK) {
                    showSnackbar(data.getExtras().getString("bookTitle") + " has been updated",
                            Snackbar.LENGTH_SHORT);
                    reloadBooks();
                }
                break;

            case 103: //when FilterBooksActivity closes
                // The filter is applied only on RESULT_OK with a "filterParams" extra. The reload
                // ends in supportInvalidateOptionsMenu, which rebuilds the menu and so refreshes
                // the filter badge count.
                if (resultCode == RESULT_OK && data.hasExtra("filterParams")) {
                    // store filter params object passed as extra in the result intent
                    filterParams = (BookFilter) data.getSerializableExtra("filterParams");
                    reloadBooks(); // query database and populate listview with filtered books
                }
                break;

            case 105: //when ViewBookActivity closes
                // A RESULT_OK without a true "needsUpdate" extra leaves the list as it is.
                if (resultCode == RESULT_OK &&
                        data.getExtras().getBoolean("needsUpdate")) {
                    // refresh book list as there may have been
                    // changes to the book
                    reloadBooks();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This runs again after every supportInvalidateOptionsMenu call, so the search listeners
        // and the filter badge are rebuilt each time the list reloads.
        getMenuInflater().inflate(R.menu.my_library_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.my_library_search);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem filterMenuItem = menu.findItem(R.id.my_library_filter);
        final MenuItem sortMenuItem = menu.findItem(R.id.my_library_sort);

        // While search is expanded, the floating menu and the filter and sort items are hidden.
        // Collapsing shows them again and invalidates the menu so onPrepareOptionsMenu can apply
        // the empty-list rules.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AnalyticsTracker.getInstance().logEvent("action_my_library_search", null);
                addFloatingMenu.setVisibility(View.GONE);
                filterMenuItem.setVisible(false);
                sortMenuItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                addFloatingMenu.setVisibility(View.VISIBLE);
                filterMenuItem.setVisible(true);
                sortMenuItem.setVisible(true);

                supportInvalidateOptionsMenu();

                return true;
            }
        });

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. Results
                // already update on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change filters the adapter through the FilterQueryProvider set in
                // LoadBooksTask, which searches within the current category and sort but ignores
                // filterParams. Filtering runs asynchronously, and the callback sets the header to
                // the match count even when it is 0.
                bookAdapter.getFilter().filter(newText.trim(), new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        updateBookCountHeader(count, true);
                    }
                });
                return true;
            }
        });
        searchView.setIconifiedByDefault(true);

        // The filter item uses a custom action view that holds the badge text.
        RelativeLayout relativeLayout = (RelativeLayout) filterMenuItem.getActionView();
        badgeTextView = (TextView) relativeLayout.findViewById(R.id.badge_textView);
        // The badge shows the number of active filters. Zero active filters resets filterParams to
        // null, so later loads use the unfiltered query. Example: a filter with two active
        // criteria shows "2".
        if (filterParams != null && filterParams.countActiveFilters() != 0) {
            String count = "" + filterParams.countActiveFilters();
            badgeTextView.setText(count);
            badgeTextView.setVisibility(View.VISIBLE);
        } else {
            badgeTextView.setVisibility(View.GONE);
            filterParams = null; // no active filters, reset to the default value
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the first load finishes there is no cursor, so the inflated visibility is kept
        // and no coach mark is tried.
        if (bookCursor != null) {
            final MenuItem searchItem = menu.findItem(R.id.my_library_search);
            final MenuItem filterMenuItem = menu.findItem(R.id.my_library_filter);
            final MenuItem sortMenuItem = menu.findItem(R.id.my_library_sort);
            // An empty result hides search and sort. Filter stays visible only while a filter is
            // set, so the user can still change or clear a filter that matched nothing.
            if (bookCursor.getCount() == 0) {
                searchItem.setVisible(false);
                filterMenuItem.setVisible(filterParams != null);
                sortMenuItem.setVisible(false);
            } else {
                searchItem.setVisible(true);
                filterMenuItem.setVisible(true);
                sortMenuItem.setVisible(true);
            }
            // Called on every menu preparation. showMenuCoachMarks checks its own usage flags, so
            // the tour starts at most while those flags allow it.
            showMenuCoachMarks(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens up a bottom sheet to allow user to choose a sort order.
     *
     * @param item sort button in menu
     */
    public void handleSortButtonPress(MenuItem item) {
        AnalyticsTracker.getInstance().logEvent("action_sort_button_pressed", null);
        SortSheet sortSheet = SortSheet.newInstance();
        // The sheet receives the current order so it can show it as selected. A new choice is
        // saved to preferences and the list reloaded.
        sortSheet.setCurrentSort(sortOrder);
        sortSheet.setListener(sortSelectedListener);

        sortSheet.show(getSupportFragmentManager(), sortSheet.getTag());
    }

    /**
     * Starts FilterBooksActivity if menu item filter is clicked.
     *
     * @param view the overflow menu item filter
     */
    public void handleFilterButtonPress(View view) {
        Intent intent = new Intent(this, FilterBooksActivity.class);
        // The current filter, or null when there is none, is passed in so the filter screen can
        // start from it. The new filter comes back through request code 103.
        intent.putExtra("previousFilterParams", filterParams);
        startActivityForResult(intent, 103);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay_still);
    }

    /**
     * Show a Snackbar notification.
     * @param message the text to show
     * @param duration how long to display the message.
     *                 Either LENGTH_SHORT or LENGTH_LONG
     */
    private void showSnackbar(String message, int duration) {
        // The snackbar is anchored to the coordinator layout.
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.my_library_coordinator_layout);
        Snackbar.make(coordinatorLayout, message, duration).show();
    }

    /**
     * Update the text in the book count header e.g, Showing 3 books.
     *
     * @param count the number of books to be mentioned in the header text
     * @param showAlways whether or not to show the header if number of books is 0
     */
    private void updateBookCountHeader(int count, boolean showAlways) {
        // With showAlways, used for search results, the header shows even for 0. Example: count 0
        // with showAlways true shows the plural text with "0", while showAlways false makes the
        // header INVISIBLE so its space is kept. A count of 1 always uses the singular resource.
        String bookCount = Integer.toString(count);
        TextView bookCountHeaderTextView = (TextView) findViewById(R.id.my_library_book_count_header);
        if (showAlways) {
            bookCountHeaderTextView.setVisibility(View.VISIBLE);
            if (count == 1) {
                bookCountHeaderTextView.setText(R.string.my_library_header_text_single);
            } else {
                // bookCount is passed as the format argument of the template
                bookCountHeaderTextView.setText(getString(R.string.my_library_header_text_multiple, bookCount));
            }
        } else if (count == 0) {
            bookCountHeaderTextView.setVisibility(View.INVISIBLE);
        } else {
            // show the header again when books are present
            bookCountHeaderTextView.setVisibility(View.VISIBLE);
            if (count == 1) {
                bookCountHeaderTextView.setText(R.string.my_library_header_text_single);
            } else {
                // bookCount is passed as the format argument of the template
                bookCountHeaderTextView.setText(getString(R.string.my_library_header_text_multiple, bookCount));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon first handles an open floating menu, then opens the drawer from
                // the start edge.
                if (addFloatingMenu.isOpened()) {
                    addFloatingMenu.close(false);
                }

                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Whether or not the navigation drawer is currently open.
     *
     * @return true if drawer is open, false otherwise
     */
    protected boolean isDrawerOpen() {
        // The null checks cover calls made before setupNavigationDrawer has assigned the field.
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Close the navigation drawer if it is open.
     */
    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is logged under the class's simple name every time the activity resumes.
        AnalyticsTracker.getInstance().logScreenView(getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list's cursor goes with the screen.
        if (bookAdapter != null) {
            bookAdapter.changeCursor(null);
        }
    }

    /**
     * Ask the user to confirm a backup of the library, then run it.
     * If there are no books, tell the user there is nothing to back up.
     */
    private void backupData() {
        // check if data set is empty
        AlertDialog.Builder builder = new AlertDialog.Builder(MyLibraryActivity.this);
        // The count is of the whole database, whatever category, filter or search text the list
        // shows, as the backup holds the whole library.
        long totalBooks = DatabaseUtils.queryNumEntries(
                BookDatabase.getInstance(this).getReadableDatabase(), "books");
        builder.setTitle(getString(R.string.my_library_drawer_action_backup));
        if (totalBooks == 0) {
            builder.setMessage(R.string.backup_no_data_to_backup);
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog
                }
            });
        } else {
            // The confirmation message names the backup directory reported by LibraryHelper.
            builder.setMessage(getString(R.string.backup_confirmation_msg,
                    LibraryHelper.getInstance().getBackupDir()));
            builder.setPositiveButton(R.string.dialog_yes_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // BackupTask runs with this activity as its context. Nothing is reloaded
                    // afterwards.
                    new BackupTask(MyLibraryActivity.this).execute();
                }
            });
            builder.setNegativeButton(R.string.dialog_no_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ignore and close dialog
                }
            });
        }
        builder.create().show();
    }

    /**
     * Ask the user to confirm restoring the library from the backup directory, then run it.
     */
    private void restoreData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MyLibraryActivity.this);
        builder.setTitle(getString(R.string.my_library_drawer_action_restore));
        // The message names the directory that the restore reads from.
        builder.setMessage(getString(R.string.restore_confirmation_msg,
                LibraryHelper.getInstance().getBackupDir()));
        builder.setPositiveButton(R.string.dialog_yes_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // restore from backup
                new RestoreTask(MyLibraryActivity.this, new RestoreTask.RestoreListener() {
                    @Override
                    public void onRestored() {
                        reloadBooks();
                        // wait for cursor to kick in
                        getListView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSnackbar(getString(R.string.restore_success_msg), Snackbar.LENGTH_LONG);
                            }
                        }, 250);
                    }
                }).execute();
            }
        });
        builder.setNegativeButton(R.string.dialog_no_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // close dialog
            }
        });
        builder.create().show();
    }

    /**
     * Use the Spotlight library to show coach marks (guided tour) for the fab floating action menu.
     */
    private void showFabCoachMarks() {
        // The whole tour is gated on the first step's usage id. All four steps share one
        // SpotlightConfig that sets colours, text sizes and touch or back-press dismissal.
        if (!LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_fab_item0))) {
            SpotlightConfig config = new SpotlightConfig();
            config.setPerformClick(false);
            config.setHeadingTvColor(ContextCompat.getColor(this, R.color.coach_mark_line_and_arc));
            config.setHeadingTvSize(22);
            config.setSubHeadingTvColor(Color.parseColor("#ffffff"));
            config.setSubHeadingTvSize(15);
            config.setMaskColor(Color.parseColor("#dc000000"));
            config.setLineAndArcColor(ContextCompat.getColor(this, R.color.coach_mark_line_and_arc));
            config.setDismissOnTouch(true);
            config.setDismissOnBackpress(true);

            // The builders sit in a final array so each listener can show the next step. Each
            // listener then removes itself and nulls its own slot.
            final SpotlightView.Builder[] steps = {
                    new SpotlightView.Builder(this),
                    new SpotlightView.Builder(this),
                    new SpotlightView.Builder(this),
                    new SpotlightView.Builder(this)
            };

            // Only the first step uses the reveal animation with a 400 ms intro; the later steps
            // use 100 ms. Steps target the floating menu's children 0 to 3 in order: barcode scan,
            // ISBN entry, online search and manual add.
            steps[0].setConfiguration(config)
                    .enableRevealAnimation(true)
                    .introAnimationDuration(400)
                    .lineAnimDuration(250)
                    .fadeinTextDuration(200)
                    .headingTvText(getString(R.string.fab_barcode_scan_label))
                    .subHeadingTvText(getString(R.string.coach_mark_fab_barcode_scan))
                    .target(addFloatingMenu.getChildAt(0))
                    .usageId(getString(R.string.coach_mark_id_fab_item0))
                    .enableDismissAfterShown(true);

            steps[1].setConfiguration(config)
                    .enableRevealAnimation(false)
                    .introAnimationDuration(100)
                    .lineAnimDuration(250)
                    .fadeinTextDuration(200)
                    .headingTvText(getString(R.string.fab_isbn_entry_label))
                    .subHeadingTvText(getString(R.string.coach_mark_fab_isbn_entry))
                    .target(addFloatingMenu.getChildAt(1))
                    .usageId(getString(R.string.coach_mark_id_fab_item1))
                    .enableDismissAfterShown(true);

            steps[2].setConfiguration(config)
                    .enableRevealAnimation(false)
                    .introAnimationDuration(100)
                    .lineAnimDuration(250)
                    .fadeinTextDuration(200)
                    .headingTvText(getString(R.string.fab_online_search_label))
                    .subHeadingTvText(getString(R.string.coach_mark_fab_online_search))
                    .target(addFloatingMenu.getChildAt(2))
                    .usageId(getString(R.string.coach_mark_id_fab_item2))
                    .enableDismissAfterShown(true);

            steps[3].setConfiguration(config)
                    .enableRevealAnimation(false)
                    .introAnimationDuration(100)
                    .lineAnimDuration(250)
                    .fadeinTextDuration(200)
                    .headingTvText(getString(R.string.fab_add_manually_label))
                    .subHeadingTvText(getString(R.string.coach_mark_fab_manual_add))
                    .target(addFloatingMenu.getChildAt(3))
                    .usageId(getString(R.string.coach_mark_id_fab_item3))
                    .enableDismissAfterShown(true);

            steps[0].setListener(new SpotlightListener() {
                @Override
                public void onUserClicked(String s) {
                    steps[0].setListener(null);
                    steps[1].show();
                    steps[0] = null;
                }
            });

            steps[1].setListener(new SpotlightListener() {
                @Override
                public void onUserClicked(String s) {
                    steps[1].setListener(null);
                    steps[2].show();
                    steps[1] = null;
                }
            });

            steps[2].setListener(new SpotlightListener() {
                @Override
                public void onUserClicked(String s) {
                    steps[2].setListener(null);
                    steps[3].show();
                    steps[2] = null;
                }
            });

            steps[3].setListener(new SpotlightListener() {
                @Override
                public void onUserClicked(String s) {
                    // The last step clears coachMarkShowing, so the back button works again.
                    steps[3].setListener(null);
                    coachMarkShowing = false;
                    steps[3] = null;
                }
            });

            // This replaces the menu button's click handling. The tour starts in the else branch,
            // 500 ms after the click, with coachMarkShowing set so back presses are ignored
            // meanwhile.
            addFloatingMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addFloatingMenu.isOpened()) {
                        addFloatingMenu.close(true);
                    } else {
                        addFloatingMenu.open(true);
                        // The flag is checked again on every click because this listener stays
                        // installed after the tour has run.
                        if (!LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_fab_item0))) {
                            AnalyticsTracker.getInstance().logEvent("action_coach_mark_my_library_add_options", null);
                            coachMarkShowing = true; //prevent back button press from doing anything
                            addFloatingMenu.getChildAt(0).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    steps[0].show();
                                }
                            }, 500);
                        }
                    }
                }
            });
        }
    }

    /**
     * Use the Spotlight library to show coach mark for First Visible Item in the ListView.
     */
    private void showRowCoachMark() {
        // The row coach mark runs only if its usage id has not been recorded. It is built 400 ms
        // later and targets the thumbnail in the list's first child row.
        if (!LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_my_library_row))) {
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SpotlightConfig config = new SpotlightConfig();
                    config.setPerformClick(false);
                    config.setHeadingTvColor(ContextCompat.getColor(MyLibraryActivity.this, R.color.coach_mark_line_and_arc));
                    config.setHeadingTvSize(22);
                    config.setSubHeadingTvColor(Color.parseColor("#ffffff"));
                    config.setSubHeadingTvSize(15);
                    config.setMaskColor(Color.parseColor("#dc000000"));
                    config.setLineAndArcColor(ContextCompat.getColor(MyLibraryActivity.this, R.color.coach_mark_line_and_arc));
                    config.setDismissOnTouch(true);
                    config.setDismissOnBackpress(true);

                    final SpotlightView.Builder[] steps = {
                            new SpotlightView.Builder(MyLibraryActivity.this),
                    };

                    steps[0].setConfiguration(config)
                            .enableRevealAnimation(true)
                            .introAnimationDuration(400)
                            .lineAnimDuration(250)
                            .fadeinTextDuration(200)
                            .headingTvText("")
                            .subHeadingTvText(getString(R.string.coach_mark_my_library_row))
                            .showTargetArc(true)
                            .targetPadding(100)
                            .target(getListView().getChildAt(0).findViewById(R.id.bookThumbnailImageView))
                            .usageId(getString(R.string.coach_mark_id_my_library_row))
                            .enableDismissAfterShown(true);

                    steps[0].setListener(new SpotlightListener() {
                        @Override
                        public void onUserClicked(String s) {
                            steps[0].setListener(null);
                            // Dismissing the row mark invalidates the menu. onPrepareOptionsMenu
                            // then calls showMenuCoachMarks, which requires the row mark to count
                            // as shown.
                            supportInvalidateOptionsMenu();
                            steps[0] = null;

                        }
                    });
                    AnalyticsTracker.getInstance().logEvent("action_coach_mark_my_library_book_added", null);
                    // This is set before show, so the back button is ignored while the mark is
                    // visible.
                    coachMarkShowing = true; //prevent back button press from doing anything
                    steps[0].show();
                }
            }, 400);
        }
    }

    /**
     * Use the Spotlight library to show coach marks (guided tour) for the menu items.
     * The coach marks will only be shown after the row coach mark has been shown.
     */
    private void showMenuCoachMarks(final Menu menu) {
        // first make sure row coach mark was shown otherwise multiple
        // coach marks stack on top of each other
        if (LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_my_library_row)) &&
                !LibraryHelper.getInstance().isCoachMarkShown(getString(R.string.coach_mark_id_my_library_menu_items))) {
            // Runs only once the row mark counts as shown and the menu-items mark does not. Step 0
            // targets the filter action view, and step 1 targets the drawer header under its own
            // usage id.
            final SpotlightView.Builder[] steps = {
                    new SpotlightView.Builder(this),
                    new SpotlightView.Builder(this)
            };

            steps[0].introAnimationDuration(100)
                    .enableRevealAnimation(false)
                    .performClick(false)
                    .fadeinTextDuration(200)
                    .headingTvColor(ContextCompat.getColor(this, R.color.coach_mark_line_and_arc))
                    .headingTvSize(22)
                    .headingTvText(getString(R.string.coach_mark_filter_and_search_title))
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(15)
                    .subHeadingTvText(getString(R.string.coach_mark_filter_and_search))
                    .maskColor(Color.parseColor("#dc000000"))
                    .targetPadding(150)
                    .target(menu.findItem(R.id.my_library_filter).getActionView())
                    .lineAnimDuration(250)
                    .lineAndArcColor(ContextCompat.getColor(this, R.color.coach_mark_line_and_arc))
                    .dismissOnTouch(true)
                    .dismissOnBackPress(true)
                    .enableDismissAfterShown(true)
                    .usageId(getString(R.string.coach_mark_id_my_library_menu_items));

            steps[1].introAnimationDuration(100)
                    .enableRevealAnimation(false)
                    .performClick(false)
                    .fadeinTextDuration(200)
                    .headingTvColor(ContextCompat.getColor(this, R.color.coach_mark_line_and_arc))
                    .headingTvSize(22)
                    .headingTvText("")
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(15)
                    .subHeadingTvText(getString(R.string.coach_mark_navigation_drawer))
                    .maskColor(Color.parseColor("#dc000000"))
                    .targetPadding(180)
                    .showTargetArc(false)
                    .target(navigationView.getHeaderView(0))
                    .lineAnimDuration(250)
                    .lineAndArcColor(ContextCompat.getColor(this, R.color.coach_mark_line_and_arc))
                    .dismissOnTouch(true)
                    .dismissOnBackPress(true)
                    .enableDismissAfterShown(true)
                    .usageId(getString(R.string.coach_mark_id_my_library_drawer))
                    .setListener(new SpotlightListener() {
                        @Override
                        public void onUserClicked(String s) {
                            // The final step clears coachMarkShowing and closes the drawer that
                            // step 0 opened.
                            steps[1].setListener(null);
                            coachMarkShowing = false;
                            drawerLayout.closeDrawer(GravityCompat.START);
                            steps[1] = null;
                        }
                    });

            steps[0].setListener(new SpotlightListener() {
                @Override
                public void onUserClicked(String s) {
                    steps[0].setListener(null);
                    // Step 0's click opens the drawer so the header can be targeted, and step 1 is
                    // shown 300 ms later.
                    drawerLayout.openDrawer(GravityCompat.START);
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            steps[1].show();
                        }
                    }, 300);

                    steps[0] = null;
                }
            });

            steps[0].show();
        }
    }

    private class LoadBooksTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The "_id" column is included because the cursor adapter and the click handlers read
            // it. The other columns feed the row views and the author binding.
            String[] columns = new String[] {"_id", "BookTitle", "Author1", "Author2",
                    "Author3", "LanguageShorthand", "HasRead", "ThumbnailPath", "Favorite"};
            if (filterParams == null) {
                bookCursor = BookDatabase.getInstance(MyLibraryActivity.this)
                        .getBooksByCategory(columns, currentCategory, sortOrder);
            } else {
                // Filter parameters are turned into a query map by LibraryHelper and combined with
                // the category and sort order.
                HashMap<String, Object> queryParams =
                        LibraryHelper.getInstance().buildFilterParams(filterParams);
                bookCursor = BookDatabase.getInstance(MyLibraryActivity.this)
                        .filterBooks(columns, queryParams, currentCategory, sortOrder);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The adapter, view binder and search provider are created only on the first load.
            // Later loads reuse the adapter with the new cursor.
            if (bookAdapter == null) {
                // constructor is only called once, first time the listview will get books
                bookAdapter = new SectionedCursorAdapter(MyLibraryActivity.this,
                        R.layout.listview_my_library_row,
                        bookCursor,
                        new String[] {"BookTitle", "Author1", "ThumbnailPath", "HasRead", "LanguageShorthand", "Favorite", "_id"},
                        new int[] {R.id.ViewBooksListBookName, R.id.ViewBooksListAuthorName,
                                R.id.bookThumbnailImageView, R.id.readStatusBadgeImageView,
                                R.id.languageTextView, R.id.favoriteBadge},
                        0);

                // The binder returns true for each view it fills itself. Returning false for any
                // other view leaves it to the adapter's default binding.
                SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        if (view.getId() == R.id.ViewBooksListAuthorName) {
                            String author1 = cursor.getString(columnIndex);
                            String author2 = cursor.getString(cursor.getColumnIndex("Author2"));
                            String author3 = cursor.getString(cursor.getColumnIndex("Author3"));
                            String authorText = author1;
                            // " et al." is added when either the second or the third author is
                            // non-empty. Example: Author1 "A", Author2 "B", Author3 "" gives "A et
                            // al.".
                            if (!author2.isEmpty() || !author3.isEmpty()) {
                                authorText += " et al.";
                            }
                            ((TextView) view).setText(authorText);
                            return true;
                        }

                        if (view.getId() == R.id.bookThumbnailImageView) {
                            String thumbnailPath = cursor.getString(columnIndex);
                            ImageView imageView = (ImageView) view;
                            // An empty path skips the image load entirely.
                            if (!thumbnailPath.isEmpty()) {
                                LibraryHelper.getInstance().loadImage(thumbnailPath, imageView);
                            }
                            return true;
                        }

                        if (view.getId() == R.id.readStatusBadgeImageView) {
                            // A non-zero HasRead value shows the badge, and zero makes it
                            // INVISIBLE so the row layout keeps its space.
                            if (cursor.getInt(columnIndex) != 0) {
                                view.setVisibility(View.VISIBLE);
                            } else {
                                view.setVisibility(View.INVISIBLE);
                            }
                            return true;
                        }

                        if (view.getId() == R.id.languageTextView) {
                            String language = cursor.getString(columnIndex);
                            // A null or empty language code hides the label while keeping its
                            // space.
                            if (language != null && !language.isEmpty()) {
                                view.setVisibility(View.VISIBLE);
                                ((TextView) view).setText(language);
                            } else {
                                view.setVisibility(View.INVISIBLE);
                            }
                            return true;
                        }

                        if (view.getId() == R.id.favoriteBadge) {
                            if (cursor.getInt(columnIndex) != 0) {
                                view.setVisibility(View.VISIBLE);
                            } else {
                                view.setVisibility(View.INVISIBLE);
                            }
                            return true;
                        }

                        return false;
                    }
                };

                bookAdapter.setViewBinder(binder);
                getListView().setAdapter(bookAdapter);
                // Search queries pass the current category and sort order but not filterParams.
                bookAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        return BookDatabase.getInstance(MyLibraryActivity.this)
                                .searchBooks(constraint.toString(), currentCategory, sortOrder);
                    }
                });
            } else {
                // replace the adapter's cursor because the data set has changed
                bookAdapter.changeCursor(bookCursor);
                bookAdapter.notifyDataSetChanged();
            }

            // With an empty result, the empty view's image and text depend on the case: no filter
            // gives the bookshelf image with a message for all books or for the category, a valid
            // filter gives the searching image with a no-match message, and an invalid filter is
            // cleared.
            LinearLayout emptyView = (LinearLayout) findViewById(R.id.my_library_empty_view);
            ImageView emptyImage = (ImageView) findViewById(R.id.my_library_empty_image);
            TextView emptyText = (TextView) findViewById(R.id.my_library_empty_text);
            // show the empty view if there are no books, otherwise hide it
            if (bookCursor.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                // with active filters, reset them if they are no longer valid,
                // otherwise tell the user that no books match the filters
                if (filterParams == null || filterParams.countActiveFilters() == 0) {
                    emptyImage.setImageResource(R.drawable.ic_bookshelf);
                    if (currentCategory.category == BookCategory.ALL_BOOKS) {
                        emptyText.setText(R.string.my_library_no_books_text);
                    } else {
                        emptyText.setText(R.string.my_library_no_books_in_category);
                    }
                } else {
                    // An invalid filter is dropped and the list reloads unfiltered. That second
                    // load runs this method again, and the reset snackbar is posted 900 ms later.
                    if (!LibraryHelper.getInstance().isFilterValid(filterParams)) {
                        filterParams = null;
                        reloadBooks();
                        getListView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSnackbar(getString(R.string.filter_reset_msg), Snackbar.LENGTH_LONG);
                            }
                        }, 900);
                    } else {
                        emptyImage.setImageResource(R.drawable.ic_searching);
                        emptyText.setText(R.string.my_library_filter_no_books_found);
                    }
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // Invalidating the menu rebuilds it, so onPrepareOptionsMenu sees the new cursor. The
            // header is hidden for an empty list because showAlways is false.
            supportInvalidateOptionsMenu();
            updateBookCountHeader(bookCursor.getCount(), false);
        }
    }

    /**
     * Deletes the given book ids in the background behind a progress dialog that cannot be
     * cancelled, then reloads the list.
     */
    private class DeleteBooksTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MyLibraryActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait_msg));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return deleteBooks(params);
        }

        /**
         * The thumbnail paths are looked up and the files deleted before the rows go, because the
         * paths can no longer be found once the rows are deleted.
         */
        protected Integer deleteBooks(String... params) {
            // delete thumbnails first as _id values will no longer exist once rows are deleted
            for (String path : BookDatabase.getInstance(MyLibraryActivity.this)
                    .getThumbnailPaths(params)) {
                LibraryHelper.getInstance().deleteFile(path);
            }

            BookDatabase.getInstance(MyLibraryActivity.this)
                    .deleteBooks(params);
            // The returned count is the number of ids passed in, not a count reported by the
            // database. Example: three selected rows give 3.
            return params.length;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onBooksDeleted(integer);
        }

        /**
         * The reload starts first. The dialog is dismissed and the snackbar shown 250 ms later,
         * with singular wording only when the count is exactly 1.
         */
        protected void onBooksDeleted(final Integer count) {
            reloadBooks();
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (count == 1) {
                        showSnackbar("Book removed from library", Snackbar.LENGTH_SHORT);
                    } else {
                        showSnackbar("Books removed from library", Snackbar.LENGTH_SHORT);
                    }
                }
            }, 250);
        }
    }

    /**
     * Query the database and update cursor to reflect the new results.
     */
    private void reloadBooks() {
        // An AsyncTask instance can execute only once, so every reload creates a new task. execute
        // queues it on AsyncTask's default serial executor.
        new LoadBooksTask().execute();
    }
}
