package com.mibevex.pocketlibrary.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Xml;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.search.SearchItem;
import com.mibevex.pocketlibrary.storage.LibraryHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Searches the online catalogue for a term off the UI thread and reports the books found, each
 * with its cover downloaded to the temporary folder.
 */
public class ItemSearchTask extends AsyncTask<String, Void, ArrayList<SearchItem>> {
    /** The item elements of the service's answer, and the book map keys they are read into. */
    private static final List<String> TAGS = Arrays.asList("Title", "Publisher", "Language", "EAN",
            "Description", "ImageURL", "DetailPageURL");
    private static final String[] KEYS = {"bookTitle", "publisher", "language", "isbn", "summary",
            "thumbnailURL", "productLink"};

    private final ItemSearchListener listener;

    public ItemSearchTask(ItemSearchListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<SearchItem> doInBackground(String... params) {
        try {
            ArrayList<SearchItem> items = new ArrayList<>();
            for (HashMap<String, Object> book : query("Keywords", params[0], LibraryHelper.getInstance().getTempDir())) {
                items.add(new SearchItem((String) book.get("bookTitle"), Arrays.asList((String[]) book.get("authors")),
                        (String) book.get("language"), (String) book.get("thumbnailURL"),
                        (String) book.get("productLink"), (String) book.get("isbn"), (String) book.get("summary")));
            }
            return items;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SearchItem> items) {
        if (items == null) {
            listener.onError(201); // busy or unreachable
        } else if (items.isEmpty()) {
            listener.onError(200); // no results
        } else {
            listener.onItems(items);
        }
    }

    /**
     * Asks the catalogue service, at the address set in the app preferences or else the chosen
     * provider's default, for the books matching one parameter, with a signed request.
     * @param name "Keywords" for a search, "ISBN" for a look-up
     * @param value The search term or ISBN
     * @param coverDir Folder where each book's cover is downloaded
     * @return Maps with the keys AddBookActivity reads (authors as String[], thumbnailURL the
     * downloaded cover or empty) and publisher; all values non-null. Empty if nothing matched.
     * @throws IOException When the service is busy (or refuses the request) or unreachable
     */
    static ArrayList<HashMap<String, Object>> query(String name, String value, String coverDir) throws IOException {
        LibraryHelper helper = LibraryHelper.getInstance();
        Context context = helper.getContext();
        Resources res = context.getResources();
        String address = helper.getAppPreferences().getString(context.getString(R.string.settings_pref_search_service_url_key), "");
        if (address.isEmpty()) {
            int provider = Arrays.asList(res.getStringArray(R.array.online_search_providers)).indexOf(helper.getSearchProvider());
            address = res.getStringArray(R.array.search_service_urls)[Math.max(provider, 0)];
        }

        // The signed string is the method, host, path and the query sorted by name.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("AccessKey", context.getString(R.string.search_service_access_key));
        params.put(name, value);
        params.put("Timestamp", helper.getUtcTimestamp());
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        URL url = new URL(address);
        String signature;
        try {
            signature = helper.hmacSha256(context.getString(R.string.search_service_secret),
                    "GET\n" + url.getAuthority() + "\n" + url.getPath() + "\n" + query);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(address + "?" + query + "&Signature=" + encode(signature)).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Catalogue service answered " + connection.getResponseCode());
            }
            ArrayList<HashMap<String, Object>> books = new ArrayList<>();
            HashMap<String, Object> book = null;
            ArrayList<String> authors = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(connection.getInputStream(), "UTF-8");
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && tag.equals("Item")) {
                    book = new HashMap<>();
                    for (String key : KEYS) book.put(key, "");
                    authors.clear();
                } else if (event == XmlPullParser.START_TAG && tag.equals("Author")) {
                    authors.add(parser.nextText());
                } else if (event == XmlPullParser.START_TAG && TAGS.contains(tag) && book != null) {
                    book.put(KEYS[TAGS.indexOf(tag)], parser.nextText());
                } else if (event == XmlPullParser.END_TAG && tag.equals("Item")) {
                    book.put("authors", authors.toArray(new String[authors.size()]));
                    String coverUrl = (String) book.get("thumbnailURL");
                    if (!coverUrl.isEmpty()) {
                        book.put("thumbnailURL", helper.downloadImage(coverUrl,
                                helper.createUniqueFileName((String) book.get("isbn")), coverDir));
                    }
                    books.add(book);
                }
            }
            return books;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /** Percent-encodes a query name or value, a space as %20. */
    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    public interface ItemSearchListener {
        void onItems(ArrayList<SearchItem> items);

        /**
         * @param errorCode 200 when nothing was found, 201 when the service is busy or unreachable
         */
        void onError(int errorCode);
    }
}
