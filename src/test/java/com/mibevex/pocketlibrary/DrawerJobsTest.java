/*
 * Tests of the drawer's actions, started from the library screen with storage write permission
 * granted and external storage mounted unless a test changes that. Permission prompts are answered
 * by calling onRequestPermissionsResult on the top activity with the last request's code. Backup
 * and restore are judged by the dialogs they leave and by cover files on disk, and the add-options
 * tour by which of its four step texts are on screen.
 */
package com.mibevex.pocketlibrary;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.Spinner;

import com.mibevex.pocketlibrary.activities.AddBookActivity;
import com.mibevex.pocketlibrary.activities.MyLibraryActivity;
import com.mibevex.pocketlibrary.activities.drawer.CreditsActivity;
import com.mibevex.pocketlibrary.activities.drawer.LicensesActivity;
import com.mibevex.pocketlibrary.activities.drawer.SettingsActivity;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSQLiteConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation drawer's jobs: back up and restore, settings, about, feedback, and the add-options
 * tour that settings can bring back.
 */
public class DrawerJobsTest extends JobTest {
    @Before
    public void setUp() {
        // Granted and mounted by default so backup and restore reach their work; the storage test
        // denies the permission again before launching.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Answers the last permission request of the top screen, which must have the given code. */
    private void answer(int requestCode, int result) {
        // Fails if the last request carried a different code, which catches backup and restore
        // asking under each other's code.
        ShadowActivity.PermissionsRequest request = shadowOf(d.top()).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // One result per requested permission; the test grants or denies a single permission.
        d.top().onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {result});
        d.settle();
    }

    @Test
    public void backupThenRestoreBringsDeletedBooksBackWithTheirCovers() {
        // Set before seeding so the seeded rows are also written in WAL mode, which the backup
        // must capture for the restore to bring them back.
        ShadowSQLiteConnection.setDefaultJournalMode("WAL"); // as on devices: new writes stay in a -wal file
        String alpha = seed("Alpha", ""), beta = seed("Beta", "");
        launch();
        d.click("my_library_left_drawer_backup");
        d.click("Yes");
        assertNotNull(d.find(app.getString(R.string.backup_success_msg, LibraryHelper.getInstance().getBackupDir())));
        d.click("OK");
        d.longClick("Alpha");
        d.longClick("Beta");
        d.click("my_library_context_action_delete");
        d.click("OK");
        assertNull(d.find("Alpha"));
        // Deleting books removes their cover files, so the checks after restore show the covers
        // came back from the backup too.
        assertFalse(new File(alpha).exists());

        d.click("my_library_left_drawer_restore");
        d.click("Yes");
        assertNotNull(d.find(app.getString(R.string.restore_success_msg)));
        assertNotNull(d.find("Alpha"));
        assertNotNull(d.find("Beta"));
        assertTrue(new File(alpha).exists());
        assertTrue(new File(beta).exists());
    }

    @Test
    public void storageAnswerResumesBackupAndRestoreWhichTellWhenThereIsNothingToDo() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        d.click("my_library_left_drawer_backup");
        // Backup asks under code 2 and restore under code 3. A denial shows the rationale message,
        // a later grant resumes the backup, and with nothing seeded the backup reports there is no
        // data.
        answer(2, PackageManager.PERMISSION_DENIED);
        assertNotNull(d.find(app.getString(R.string.grant_external_storage_write_permission_msg)));
        answer(2, PackageManager.PERMISSION_GRANTED);
        assertNotNull(d.find(app.getString(R.string.backup_no_data_to_backup)));
        d.click("OK");

        d.click("my_library_left_drawer_restore");
        // No backup was written in this test, so the restore ends with the no-backup message
        // naming the backup directory.
        answer(3, PackageManager.PERMISSION_GRANTED);
        d.click("Yes");
        assertNotNull(d.find(app.getString(R.string.restore_no_backup_msg, LibraryHelper.getInstance().getBackupDir())));
    }

    @Test
    public void settingsAreSavedAndTheDefaultLanguageFillsTheAddForm() {
        launch();
        d.click("my_library_left_drawer_settings");
        assertTrue(d.top() instanceof SettingsActivity);
        // The default language starts as None; after German is typed and settings is left with
        // back, the manual add form opens with German already filled in.
        assertEquals("None", text("settings_language_edit_text"));
        d.click("settings_language_edit_button");
        d.type("settings_language_edit_text", "German");
        Spinner providers = (Spinner) d.find("settings_search_provider_spinner");
        providers.setSelection(1);
        d.back();
        assertTrue(d.top() instanceof MyLibraryActivity);
        // The stored provider is the spinner's item text at position 1, not its index.
        assertEquals(providers.getItemAtPosition(1), LibraryHelper.getInstance().getSearchProvider());

        d.click("my_library_add_floating_action_menu");
        d.click("my_library_action_add_manually");
        assertTrue(d.top() instanceof AddBookActivity);
        assertEquals("German", text("add_book_page1_language"));
    }

    @Test
    public void aboutOpensLicencesWithTheirPagesAndCredits() {
        launch();
        d.click("my_library_left_drawer_about");
        assertEquals("Version 2.0.2", text("about_page_version_number"));
        d.click("about_page_licenses_button");
        assertTrue(d.top() instanceof LicensesActivity);
        // Seven licence entries; tapping one sends an ACTION_VIEW intent for that licence's page.
        assertEquals(7, ((ListView) d.find("licenses_listview")).getCount());
        d.click("Apache Commons");
        Intent browser = d.external.get(d.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.apache.org/licenses/LICENSE-2.0", browser.getDataString());

        d.back(); // from the browser
        d.back();
        d.click("about_page_credits_button");
        assertTrue(d.top() instanceof CreditsActivity);
        // The credits page shows the credits list sorted alphabetically, one name per line.
        String[] credits = app.getResources().getStringArray(R.array.credits_list);
        Arrays.sort(credits);
        assertEquals(TextUtils.join("\n", credits), text("credits_page_special_thanks_text"));
    }

    @Test
    public void feedbackWritesAMail() {
        launch();
        d.click("my_library_left_drawer_feedback");
        Intent mail = d.external.get(d.external.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The feedback intent is a mailto address carrying a subject in its query.
        assertTrue(mail.getDataString().contains("?subject="));
    }

    /** The tour's steps, by their texts, that are on screen. */
    private List<String> marks() {
        // Checks each of the four step texts; a list of exactly one means a single step is
        // showing.
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.string.coach_mark_fab_barcode_scan, R.string.coach_mark_fab_isbn_entry,
                R.string.coach_mark_fab_online_search, R.string.coach_mark_fab_manual_add}) {
            if (d.find(app.getString(id)) != null) {
                shown.add(app.getString(id));
            }
        }
        return shown;
    }

    /** Opens the add options and touches the four tour steps, each shown alone after the one before. */
    private void tour() {
        d.click("my_library_add_floating_action_menu");
        for (int id : new int[] {R.string.coach_mark_fab_barcode_scan, R.string.coach_mark_fab_isbn_entry,
                R.string.coach_mark_fab_online_search, R.string.coach_mark_fab_manual_add}) {
            // Steps show one at a time in this order: barcode scan, ISBN entry, online search,
            // manual add.
            assertEquals(Collections.singletonList(app.getString(id)), marks());
            d.click(app.getString(id));
        }
        // After the last step no step text is left on screen.
        assertTrue(marks().isEmpty());
        d.click("my_library_add_floating_action_menu"); // closes the options
    }

    @Test
    public void addOptionsTourRunsOnceUntilHintsAreResetInSettings() {
        // Removes the stored coach-mark key so the tour is due at launch.
        app.getSharedPreferences("coach_marks", 0).edit().remove("fab_item0").commit();
        launch();
        tour();
        d.click("my_library_add_floating_action_menu");
        // A second opening shows no step, so the tour runs only once.
        assertTrue(marks().isEmpty());
        d.click("my_library_add_floating_action_menu");

        d.click("my_library_left_drawer_settings");
        // Resetting hints after confirmation makes the whole tour run again from its first step.
        d.click("settings_hints_reset_button");
        d.click("Yes");
        assertNotNull(d.find(app.getString(R.string.settings_reset_usage_hints_success)));
        d.click("OK");
        d.back();
        tour();
    }
}
