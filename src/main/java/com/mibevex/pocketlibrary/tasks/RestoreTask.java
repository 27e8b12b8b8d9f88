package com.mibevex.pocketlibrary.tasks;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

/**
 * Restores the library from the backup directory behind the same progress dialog as a backup. On
 * success the listener is told; when there is no valid backup the user is told so.
 */
public class RestoreTask extends BackupTask {
    private final RestoreListener listener;

    public RestoreTask(Context context, RestoreListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return LibraryHelper.getInstance().restoreData();
    }

    @Override
    protected void onPostExecute(Boolean restored) {
        progressDialog.dismiss();
        if (restored) {
            listener.onRestored();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.my_library_drawer_action_restore)
                    .setMessage(context.getString(R.string.restore_no_backup_msg, LibraryHelper.getInstance().getBackupDir()))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public interface RestoreListener {
        /**
         * Called on the UI thread once the backup has been restored
         */
        void onRestored();
    }
}
