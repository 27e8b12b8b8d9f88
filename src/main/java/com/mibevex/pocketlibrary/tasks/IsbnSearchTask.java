package com.mibevex.pocketlibrary.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.mibevex.pocketlibrary.activities.AddBookActivity;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks an ISBN up in the online catalogue off the UI thread. In batch mode the book found is
 * handed back with its cover in the thumbnails folder; otherwise its cover goes to the temporary
 * folder and the add screen is opened filled with it, passing its result on to the caller's caller.
 */
public class IsbnSearchTask extends AsyncTask<String, Void, HashMap<String, Object>> {
    private final Activity activity;
    private final boolean batch;
    private final IsbnSearchListener listener;
    /** 100 when nothing was found, set to 101 when the service is busy or unreachable. */
    private int errorCode = 100;

    public IsbnSearchTask(Activity activity, boolean batch, IsbnSearchListener listener) {
        this.activity = activity;
        this.batch = batch;
        this.listener = listener;
    }

    @Override
    protected HashMap<String, Object> doInBackground(String... params) {
        LibraryHelper helper = LibraryHelper.getInstance();
        try {
            ArrayList<HashMap<String, Object>> books = ItemSearchTask.query("ISBN", params[0],
                    batch ? helper.getThumbnailsDir() : helper.getTempDir());
            return books.isEmpty() ? null : books.get(0);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = 101;
            return null;
        }
    }

    @Override
    protected void onPostExecute(HashMap<String, Object> book) {
        if (book == null) {
            listener.onError(errorCode);
        } else if (batch) {
            listener.onFound(book);
        } else {
            Intent addBookIntent = new Intent(activity, AddBookActivity.class);
            addBookIntent.putExtra("response", book);
            addBookIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            activity.startActivity(addBookIntent);
            listener.onAdded();
        }
    }

    public interface IsbnSearchListener {
        /** Batch mode: the book found, with the keys AddBookActivity reads. */
        void onFound(HashMap<String, Object> book);

        /** Not batch mode: the add screen was opened with the book found. */
        void onAdded();

        /**
         * @param errorCode 100 when the book was not found, 101 when the service is busy or unreachable
         */
        void onError(int errorCode);
    }
}
