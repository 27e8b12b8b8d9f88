package com.mibevex.pocketlibrary.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.mibevex.pocketlibrary.storage.ImageFormat;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

/**
 * Saves a picked cover image as a JPEG file off the UI thread and reports the file's path.
 */
public class BitmapSaveTask extends AsyncTask<Void, Void, String> {
    private final Bitmap bitmap;
    private final String name;
    private final String dir;
    private final SaveListener listener;

    /**
     * @param bitmap Image to save
     * @param name File name without the extension
     * @param dir Directory where to save the image
     * @param listener Told the path once the image is saved
     */
    public BitmapSaveTask(Bitmap bitmap, String name, String dir, SaveListener listener) {
        this.bitmap = bitmap;
        this.name = name;
        this.dir = dir;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        return LibraryHelper.getInstance().saveImage(bitmap, name, dir, ImageFormat.JPEG);
    }

    @Override
    protected void onPostExecute(String path) {
        listener.onSaved(path);
    }

    public interface SaveListener {
        /**
         * @param path Full path of the saved image, or an empty string on failure
         */
        void onSaved(String path);
    }
}
