/*
 * Runs the library backup on a worker thread behind a modal progress dialog, then swaps the dialog
 * for an alert that names the backup directory on success or shows a failure message. The context
 * and dialog fields are protected so RestoreTask can reuse this pre-execute dialog and replace
 * only the background work and the result handling.
 */
package com.mibevex.pocketlibrary.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

/**
 * Backs up the library to external storage behind a progress dialog, then tells the user whether
 * the backup was written and where.
 */
public class BackupTask extends AsyncTask<Void, Void, Boolean> {
    protected final Context context;
    protected ProgressDialog progressDialog;

    public BackupTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait_msg));
        // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs off the UI thread; the Boolean it returns picks the message shown after the dialog
        // closes.
        return LibraryHelper.getInstance().backupData();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        progressDialog.dismiss();
        new AlertDialog.Builder(context)
                .setTitle(R.string.my_library_drawer_action_backup)
                .setMessage(success ?
                        context.getString(R.string.backup_success_msg, LibraryHelper.getInstance().getBackupDir()) :
                        context.getString(R.string.backup_failed_msg))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
