package com.mibevex.pocketlibrary.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.ImageView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.database.BookDatabase;
import com.mibevex.pocketlibrary.search.BookFilter;
import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import org.apache.commons.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class
 */
public class LibraryHelper {

    private static LibraryHelper instance;
    private Context appContext;

    private LibraryHelper() {
        // private to prevent instantiating
    }

    /**
     * Singleton getter
     * @return A reference to this class
     */
    public static LibraryHelper getInstance() {
        if (instance == null) {
            instance = new LibraryHelper();
        }

        return instance;
    }

    /**
     * Set the application wide context object
     * @param context A reference to the application context object
     */
    public void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Retrieve the application wide context object
     * @return A references to the application context object
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * Set the default online search provider if the user didn't select any (on first time)
     */
    public void setDefaultSearchProvider() {
        String currentProvider = getSearchProvider();

        if (currentProvider.isEmpty()) {
            TimeZone zone = TimeZone.getDefault();
            currentProvider = (zone.getID().equals("Asia/Calcutta") || zone.getID().equals("Asia/Kolkata")) ?
                    appContext.getResources().getStringArray(R.array.online_search_providers)[1] :
                    appContext.getResources().getStringArray(R.array.online_search_providers)[0];

            SharedPreferences.Editor editor = getAppPreferences().edit();
            editor.putString(appContext.getString(R.string.settings_pref_search_provider_key), currentProvider);
            editor.apply();
        }
    }

    /**
     * Get the chosen online search provider
     * @return The state of the preference - empty string if there was no selection (i.e. first
     * time), or the name of the selected provider.
     */
    public String getSearchProvider() {
        return getAppPreferences().getString(appContext.getString(R.string.settings_pref_search_provider_key), "");
    }

    /**
     * Check if we have WiFi or data connectivity
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * Validate ISBN (supports ISBN10 and ISBN13)
     * @param isbn ISBN to validate
     * @return True if valid, otherwise, False
     */
    public boolean isValidIsbn(char[] isbn) {
        if (isbn.length == 10) {
            return isValidIsbn10(isbn);
        } else if (isbn.length == 13) {
            return isValidIsbn13(isbn);
        } else {
            return false;
        }
    }

    /**
     * Validates an ISBN10
     * @param isbn10 ISBN10 to check
     * @return True if valid, otherwise False
     */
    private boolean isValidIsbn10(char[] isbn10) {
        if (isbn10.length == 10) {
            // Sum of the running sums of the digits
            int sum = 0;
            int d = 0;
            for (int i = 0; i < 10; i++) {
                int value = (i == 9 && isbn10[i] == 'X' ? 10 : Character.getNumericValue(isbn10[i]));
                sum += value;
                d += sum;
            }

            return d % 11 == 0;

        } else {
            return false;
        }
    }

    /**
     * Validates an ISBN13
     * @param isbn13 The ISBN13 to check
     * @return True if valid, otherwise False
     */
    private boolean isValidIsbn13(char[] isbn13) {
        if (isbn13.length == 13) {
            String code = "";
            for (int i = 0; i < 3; i++) {
                code += isbn13[i];
            }

            if (!(code.startsWith("978") || code.startsWith("979"))) {
                return false;
            }

            int d = 0;
            for (int i = 0; i < 12; i++) {
                if (i % 2 == 0) {
                    d += Character.getNumericValue(isbn13[i]);
                } else {
                    d += Character.getNumericValue(isbn13[i]) * 3;
                }
            }

            int lastDigit = Character.getNumericValue(isbn13[12]);
            int modulo = d % 10;

            if (lastDigit == (10 - modulo)) {
                return true;
            } else if (Character.getNumericValue(isbn13[12]) == 0 && modulo == 0) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Download an image from the given url and store it in the provided directory, using the given filename
     * @param imageUrl URL of the image
     * @param fileName Name of the file to save the image as
     * @param path Directory where to save the image as given file name
     * @return The path and filename of the downloaded image
     */
    public String downloadImage(String imageUrl, String fileName, String path) {
        InputStream in = null;
        try {
            in = new URL(imageUrl).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            // What is no image decodes to null, and no file is saved for it.
            return bmp == null ? "" : saveImage(bmp, fileName, path, ImageFormat.PNG);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
        }

        return "";
    }

    /**
     * Save an image
     * @param image Image to save
     * @param imageName Name of the file to save as
     * @param path Directory where to save the image
     * @param format Image file format to save as
     * @return The full path of the saved image, or an empty string on failure
     */
    public String saveImage(Bitmap image, String imageName, String path, ImageFormat format) {
        String fullPath = path + File.separator + imageName + format.toString();
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(fullPath);

            // Scale the image down and save it at full quality
            Bitmap.CompressFormat fmt = (format == ImageFormat.JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
            scaleBitmap(image, 200).compress(fmt, 100, out);
            out.close();
            return fullPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Scale a bitmap
     * @param bitmap Bitmap to scale
     * @param max_size Maximum size of the scaled dimension (height or width).
     *                 The other dimension is proportionately scaled.
     * @return The scaled bitmap, or the original bitmap if it is not larger than max_size
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int max_size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // If the image is smaller than max_size, then don't scale up
        if (width <= max_size && height <= max_size) {
            return bitmap;
        }

        // Check and reduce the dimension based on which is larger
        float aspectRatio = (float)width / height;
        int newWidth, newHeight;

        if (aspectRatio > 1) {
            newWidth = max_size;
            newHeight = (int)((float)max_size / aspectRatio);
        } else {
            newHeight = max_size;
            newWidth = (int)((float)max_size * aspectRatio);
        }

        // Build a new scaled bitmap (this creates a copy)
        Bitmap result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        return result;
    }

    /**
     * Get the full path of the thumbnails folder. This method creates the folder if it doesn't exist.
     * @return Absolute path of the thumbnails folder.
     */
    public String getThumbnailsDir() {
        String thumbnailDir = appContext.getFilesDir().getAbsolutePath() + File.separator + "thumbnails";
        File dir = new File(thumbnailDir);
        if (! dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Get the full path of the temporary files folder. This method creates the folder if it doesn't exist.
     * @return Absolute path of the temporary files folder.
     */
    public String getTempDir() {
        String tempDir = appContext.getFilesDir().getAbsolutePath() + File.separator + "temp";
        File dir = new File(tempDir);
        if (! dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Initialise the image loader library
     */
    public void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext).defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Load an image using the image loader library
     * @param filePath Path of the image file to load
     * @param imageView ImageView where to show the loaded file
     */
    public void loadImage(String filePath, ImageView imageView) {
        ImageLoader.getInstance().displayImage(Uri.fromFile(new File(filePath)).toString(), imageView);
    }

    /**
     * Delete the given file
     * @param filePath Path of the file to delete
     * @return True if removed, False otherwise
     */
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return file.delete();
    }

    /**
     * Create a unique filename consisting of the original name and the current timestamp (without
     * the extension). Removes the following characters from the filename:
     * - forward slashes ('/') as it is part of the path
     * - periods ('.')
     * - percent ('%') as cannot be safely included within an HTML URL.
     * @param originalFileName Original file name to format
     * @return Formatted filename
     */
    public String createUniqueFileName(String originalFileName) {
        // The regex removes the following:
        // - forward slashes as it is part of the path
        // - periods
        // - percent ('%') as cannot be safely included within an HTML URL.
        return originalFileName.replaceAll("[/.%]", "") + "_" + Long.valueOf(System.currentTimeMillis() / 1000L).toString();
    }

    /**
     * Create an image (thumbnail) from the provided String. This is typically used when no thumbnail
     * is otherwise available.
     * @param text String to generate an image from
     * @param thumbnailName File name of the thumbnail image. Will have suffix ".png" appended to it
     * @return The full path of the generated image. Empty string if the file could not be created.
     */
    public String createTextImage(String text, String thumbnailName) {
        String outFile = getThumbnailsDir() + File.separator + thumbnailName + ".png";
        // Sanitize the text by converting to upper case
        text = text.toUpperCase();
        TextDrawable drawable = TextDrawable.builder().buildRect(text, ContextCompat.getColor(appContext, R.color.settings_section_title));

        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : (int) dpToPx(50);

        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : (int) dpToPx(60);

        // Draw the text onto a bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        // Write the image to the output file
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            outFile = "";
        } finally {
            try {
                if (out != null) {
                    out.close();
                } else {
                    outFile = "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return outFile;
    }

    public float dpToPx(int dp) {
        Resources r = appContext.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics()
        );

        return px;
    }

    public HashMap<String, Object> buildFilterParams(BookFilter filter) {
        HashMap<String, Object> filterParams = new HashMap<>();

        // Add to filter params if something other than a placeholder was selected
        if (! filter.author.equals("All Authors")) {
            filterParams.put("Author", filter.author);
        }

        if (! filter.language.equals("All Languages")) {
            filterParams.put("Language", filter.language);
        }

        if (filter.read && ! filter.unread) {
            filterParams.put("HasRead", "1");  // Read
        } else if (! filter.read && filter.unread) {
            filterParams.put("HasRead", "0");  // Unread
        }

        if (filter.favorite) {
            filterParams.put("Favorite", "1");  // Favorites only
        }

        if (! filter.lentTo.equals("--")) {
            filterParams.put("LentTo", filter.lentTo);
        }

        return filterParams;
    }

    /**
     * Check if given filter contains valid values.
     * @return True if valid, otherwise, False
     */
    public boolean isFilterValid(BookFilter filter) {
        String authorFilter = filter.author;
        String languageFilter = filter.language;
        String borrowerFilter = filter.lentTo;

        // Load items required for populating options
        ArrayList<String> authors = new ArrayList<>();
        authors.add("All Authors");  // Add the placeholder entry
        BookDatabase.getInstance(appContext).loadAuthors(authors);

        ArrayList<String> languages = new ArrayList<>();
        languages.add("All Languages");  // Add the placeholder entry
        BookDatabase.getInstance(appContext).loadLanguages(languages);

        ArrayList<String> borrowers = new ArrayList<>();

        // Load the names of borrowers, followed by the special entries
        BookDatabase.getInstance(appContext).loadBorrowers(borrowers);
        if (borrowers.size() >= 1) {
            borrowers.add("Someone");
        }
        borrowers.add("--");

        // Go through all filter options, ensure we have a valid item in there, otherwise, return false.
        return authors.contains(authorFilter) &&
                languages.contains(languageFilter) &&
                borrowers.contains(borrowerFilter);
    }

    /**
     * Get the current UTC timestamp.
     * @return The timestamp
     */
    public String getUtcTimestamp() {
        // Get current UTC time in ISO-8601
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        return df.format(new Date());
    }

    /**
     * Computes RFC 2104-compliant HMAC signature.
     * @param key The signing key
     * @param data The data to be signed
     * @return The encoded signature string
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public String hmacSha256(String key, String data)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        return new String(Base64.encodeBase64(mac.doFinal(data.getBytes("UTF-8"))));
    }

    /**
     * Make a copy of a file into the thumbnails folder.
     * @param filePath Path of the file to copy
     * @return The path of the copied file
     */
    public String copyFileToThumbnails(String filePath) {
        String[] parts = filePath.split(File.separator);
        String fileName = parts[parts.length - 1];
        String newPath = getThumbnailsDir() + File.separator + fileName;
        File sourceFile = new File(filePath);
        File destFile = new File(newPath);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            newPath = "";
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }

        return newPath;
    }

    /**
     * Clear files from the temporary files folder
     */
    public void clearTempFiles() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                File tempDirectory = new File(getTempDir());
                File[] files = tempDirectory.listFiles();
                for (File file : files) {
                    if (! file.isDirectory()) {
                        file.delete();
                    }
                }
            }
        });
    }

    public SharedPreferences getAppPreferences() {
        return appContext.getSharedPreferences(appContext.getString(R.string.app_shared_preferences_file), Context.MODE_PRIVATE);
    }

    private SharedPreferences getCoachMarksPreferences() {
        return appContext.getSharedPreferences(appContext.getString(R.string.coach_marks_shared_preferences_file), Context.MODE_PRIVATE);
    }

    /**
     * Backwards compatible wrapper around the call to Html.fromHtml()
     * @param html HTML string to decode
     * @return Decoded Spanned object
     */
    @SuppressWarnings("deprecation")
    public Spanned fromHtmlCompat(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Backwards compatible wrapper around the call to Html.toHtml()
     * @param text Spanned object to encode
     * @return Encoded HTML string
     */
    @SuppressWarnings("deprecation")
    public String toHtmlCompat(Spanned text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        } else {
            return Html.toHtml(text);
        }
    }

    /**
     * Backup the app settings, database and thumbnails to external storage.
     * @return True if successfully backed up, false otherwise
     */
    public boolean backupData() {
        if (isExternalStorageMounted()) {
            File backupDir = getOrCreateBackupDir();
            if (backupDir == null) {
                return false;
            }
            boolean copied = true;   // false once any file fails to copy

            // Copy the database file to external storage
            File currentDbFile;
            String databaseFileName = appContext.getDatabasePath("pocketlibrary.db").toString();
            currentDbFile = new File(databaseFileName);
            if (currentDbFile.exists()) {
                BookDatabase.getInstance(appContext).close();   // closing moves writes still in the -wal file into it
                File backupDBFile = new File(getBackupDir(), "pocketlibrary.db");
                copied &= copyFile(currentDbFile, backupDBFile);
            }

            // Copy app preferences to external storage
            String preferencesRoot = appContext.getApplicationInfo().dataDir;
            File filePrefs = new File(preferencesRoot, "shared_prefs");
            if (filePrefs.exists()) {
                String xmlFileName = appContext.getString(R.string.app_shared_preferences_file) + ".xml";
                File currentPreferencesFile = new File(filePrefs, xmlFileName);
                if (currentPreferencesFile.exists()) {
                    File backupPreferencesFile = new File(getBackupDir(), xmlFileName);
                    copied &= copyFile(currentPreferencesFile, backupPreferencesFile);
                }
            }

            // Copy thumbnails to external storage
            // 1) Create array of thumbnails
            File inputDir = new File(getThumbnailsDir());
            File outputDir = new File(getBackupDir(), "thumbnails");
            boolean created = outputDir.mkdir();
            if (created) {
                File[] inputFiles = inputDir.listFiles();

                try {
                    // Create noMedia file to prevent gallery app from touching pictures
                    File noMediaFile = new File(outputDir, ".nomedia");
                    if (! noMediaFile.exists()) {
                        noMediaFile.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Store the number of backed up files
                String backupFileCount = Integer.toString(inputFiles.length + 1); // Backed up files + noMediaFile

                // Write the backup file to the backup directory
                File configFile = new File(backupDir, "backup.config");
                FileOutputStream fOut = null;

                try {
                    fOut = new FileOutputStream(configFile);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    myOutWriter.write(backupFileCount);
                    myOutWriter.close();

                    fOut.flush();
                    fOut.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    copied = false;
                } finally {
                    close(fOut);
                }

                // 2) Copy files to output directory
                for (File nextInputFile : inputDir.listFiles()) {
                    File nextOutputFile = new File(outputDir, nextInputFile.getName());
                    copied &= copyFile(nextInputFile, nextOutputFile);
                }
            }

            return copied;
        }

        return false;   // No external storage
    }

    /**
     * Restore backup of database, settings file and thumbnails.
     * @return True if successfully restored, false otherwise
     */
    public boolean restoreData() {
        String backupDir = getBackupDir();

        if (! isBackupValid()) {
            return false;
        }

        File backupPath = new File(backupDir);

        // Restore database from backup
        File dataPath = appContext.getDatabasePath("pocketlibrary.db");
        File backup = new File(backupPath, "pocketlibrary.db");
        BookDatabase.getInstance(appContext).close();   // the open handle would keep reading the replaced file
        if (! copyFile(backup, dataPath)) {
            return false;
        }

        // Recreate thumbnails folder and copy pictures from backup folder
        String thumbnailsFolder = appContext.getFilesDir().getAbsolutePath() + File.separator + "thumbnails";
        File folder = new File(thumbnailsFolder);
        deleteRecursively(folder);
        folder.mkdirs();

        File backupThumbnailsFolder = new File(backupPath, "thumbnails");
        File[] thumbnails = backupThumbnailsFolder.listFiles();
        for (File nextThumbnail : thumbnails) {
            File copyTo = new File(folder, nextThumbnail.getName());
            if (! copyTo.getName().equals(".nomedia")) {
                copyFile(nextThumbnail, copyTo);
            }
        }

        // Restore thumbnail paths in the database
        BookDatabase db = BookDatabase.getInstance(appContext);
        db.restoreThumbnailPaths();

        // Restore settings
        String preferenceFileName = appContext.getString(R.string.app_shared_preferences_file) + ".xml";
        File sf = new File(backupPath, preferenceFileName);   // Restore backup settings
        if (sf.exists()) {
            String sfPathRoot = appContext.getApplicationInfo().dataDir;
            File sfPathFile = new File(sfPathRoot, "shared_prefs");
            if (! sfPathFile.exists()) {
                sfPathFile.mkdirs();
            }

            File sfPath = new File(sfPathFile, preferenceFileName);
            copyFile(sf, sfPath);
        }

        return true;
    }

    /**
     * Verify that the backup files are valid
     * @return True if the backup is valid, otherwise, False
     */
    public boolean isBackupValid() {
        String backupDir = getBackupDir();

        // Make sure we have the required files
        File backupPath = new File(backupDir);
        if (! backupPath.exists()) {
            return false;
        }

        // Check that we have the database file
        File dataPath = new File(backupPath, "pocketlibrary.db");
        if (! dataPath.exists()) {
            return false;
        }

        // Check that we have the configuration (number of backed up files) file
        File configFilePath = new File(backupPath, "backup.config");
        if (! configFilePath.exists()) {
            return false;
        }

        // Check that the number of backup files matches the number in the configuration file
        int backupFileCount;
        try {
            BufferedReader br = new BufferedReader(new FileReader(configFilePath));
            String backupFileCountStr = br.readLine();
            br.close();

            // Convert to int
            backupFileCount = Integer.parseInt(backupFileCountStr.trim());
        } catch (IOException | NumberFormatException | NullPointerException e) {   // unreadable, not a number, or empty
            return false;
        }

        // Check that we have the thumbnails folder (even if there are no thumbnails)
        File backupThumbnailsFolder = new File(backupPath, "thumbnails");
        if (! backupThumbnailsFolder.exists()) {
            return false;
        }

        int numRestoredFiles = backupThumbnailsFolder.listFiles().length;
        if (numRestoredFiles != backupFileCount) {
            return false;
        }

        return true;
    }

    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    public String getBackupDir() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory());
        sb.append(File.separator);
        sb.append("PocketLibrary");
        sb.append(File.separator);
        sb.append("Backup");
        return sb.toString();
    }

    private File getOrCreateBackupDir() {
        // Delete old folder if exists
        File oldRoot = new File(Environment.getExternalStorageDirectory(), "PocketLibrary");
        if (oldRoot.exists()) {
            deleteRecursively(oldRoot);
        }

        String backupDirName = getBackupDir();
        File backupDir = new File(backupDirName);
        if (! backupDir.exists()) {
            // If creation of directories is not successful, then there is no backup directory
            if (! backupDir.mkdirs()) {
                return null;
            }
        }

        return backupDir;
    }

    private void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Copy input file to output file
     * @param inputFile Path of the input file
     * @param outputFile Path of the output file
     * @return True if successful, otherwise, False
     */
    private boolean copyFile(File inputFile, File outputFile) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /** Closes a stream that may be null or closed already, as after a failed copy. */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clear the coach marks shared preferences
     */
    public void clearCoachMarks() {
        SharedPreferences.Editor coachMarksEditor = getCoachMarksPreferences().edit();
        coachMarksEditor.clear();
        coachMarksEditor.apply();
    }

    /**
     * Check if the coach mark with given key is already shown
     * @param coachMarkKey Key to check
     * @return True if the key is shown, False otherwise
     */
    public boolean isCoachMarkShown(String coachMarkKey) {
        return getCoachMarksPreferences().getBoolean(coachMarkKey, false);
    }

    /**
     * Get the stored version notes for the given version number
     * @param version Version number to load
     * @return The loaded version notes
     */
    public String getVersionNotes(String version) {
        // Replace periods and hyphens with underscores, and prefix with a letter,
        // as the first character must be a letter.
        version = "v" + version.replaceAll("[.\\-]", "_");
        return getStringResourceByName(version);
    }

    private String getStringResourceByName(String name) {
        Resources resources = appContext.getResources();
        int resourceId = resources.getIdentifier(name, "string", appContext.getPackageName());
        return resourceId == 0 ? "" : appContext.getString(resourceId);
    }
}
