package com.mibevex.pocketlibrary.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

/**
 * Restores the library from the backup directory behind a progress dialog. On success the
 * listener is told; when there is no valid backup the user is told so.
 */
public class RestoreTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final RestoreListener listener;
    private ProgressDialog progressDialog;

    public RestoreTask(Context context, RestoreListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();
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
