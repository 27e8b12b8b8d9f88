/*
 * Renders online search results as rows and turns a tapped result into a book for the add-book
 * screen. The item list is set or dropped from outside through setItems and clear, and getCount
 * reads 0 while it is null. For each row getView fills cover, title, first author and a shop area,
 * then wires two taps: the shop opens the result's detail page in a browser, and the row packs the
 * result into a map, starts AddBookActivity with it and asks the listener to close the search
 * screen.
 */
package com.mibevex.pocketlibrary.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.activities.AddBookActivity;
import com.mibevex.pocketlibrary.activities.OnlineSearchActivity;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.mibevex.pocketlibrary.search.SearchItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.apache.commons.lang3.text.WordUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SearchItem> items = null;
	/**
	 * Callback into the search screen: showLoading before leaving for the shop page, closeScreen
	 * after a book is picked.
	 */
	private OnlineSearchActivity.SearchScreenCallback listener;

	public SearchResultAdapter(Context context, OnlineSearchActivity.SearchScreenCallback listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Stores the list reference as given; the adapter does not copy it.
	 */
	public void setItems(ArrayList<SearchItem> items) {
		this.items = items;
	}
	
	public void clear() {
		items = null;
	}
	
	@Override
	public int getCount() {
		if (items == null) return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(items == null) return null;
		
		final SearchItem item = items.get(position);
		View v = convertView;
		// Recycled rows keep text, image and click listeners from earlier items, so every field
		// below is written, empty ones included.
		if (v == null) {
			LayoutInflater vi;
			vi = LayoutInflater.from(context);
			v = vi.inflate(R.layout.online_search_result_item, null);
		}
		
		ImageView coverImageView = (ImageView) v.findViewById(R.id.result_item_cover);
		TextView titleTextView = (TextView) v.findViewById(R.id.result_item_title);
		TextView authorTextView = (TextView) v.findViewById(R.id.result_item_author);
		LinearLayout shopLayout = (LinearLayout) v.findViewById(R.id.result_shop_layout);
		
		// A non-empty URL loads through LibraryHelper; otherwise any pending load on this recycled
		// ImageView is cancelled first, so a late image from an earlier item cannot replace the
		// placeholder.
		if (!item.imageUrl.isEmpty()) LibraryHelper.getInstance().loadImage(item.imageUrl, coverImageView);
		else {
			ImageLoader.getInstance().cancelDisplayTask(coverImageView);
			coverImageView.setImageResource(R.drawable.ic_no_cover);
		}
		titleTextView.setText(item.title);
		// Only the first author is shown; an empty list gives an empty string rather than a stale
		// name.
		authorTextView.setText(item.authors.isEmpty() ? "" : item.authors.get(0));
		// Without a detail link the shop area is greyed and takes no tap.
		if (!(item.detailPageUrl.isEmpty())) {
			shopLayout.setBackgroundColor(Color.parseColor("#FFA000"));
			shopLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsTracker.getInstance().logEvent("action_book_search_shop", null);
					listener.showLoading();
					Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.detailPageUrl));
					context.startActivity(browseIntent);
				}
				
			});
		} else {
			shopLayout.setBackgroundColor(Color.parseColor("#bdbdbd"));
			shopLayout.setOnClickListener(null);
		}
		
		
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance().logEvent("action_book_search_book_picked", null);
				HashMap<String, Object> book = SearchResultAdapter.this.bookToMap(item);
				Intent addBookIntent = new Intent(context, AddBookActivity.class);
				addBookIntent.putExtra("response", book);
				// FLAG_ACTIVITY_FORWARD_RESULT hands on the result this search screen would
				// return, so AddBookActivity answers whichever activity started the search.
				addBookIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				context.startActivity(addBookIntent);
				
				listener.closeScreen();
			}
		});
		
		return v;
	}
	
	/**
	 * Builds the map sent as the "response" extra, putting a field only when its string or author
	 * list is non-empty, so a missing key means missing data. Example: a result with just a title
	 * and one author yields bookTitle plus a one-element authors array. Language is capitalized
	 * per word, so "english" becomes "English".
	 */
	private HashMap<String, Object> bookToMap(SearchItem book) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (!book.title.isEmpty())
			map.put("bookTitle", book.title);
		if (!book.authors.isEmpty()) {
			String[] authors = new String[book.authors.size()];
			map.put("authors", book.authors.toArray(authors));
		}
		if (!book.language.isEmpty()) 
			map.put("language", WordUtils.capitalize(book.language));
		if (!book.imageUrl.isEmpty())
			map.put("thumbnailURL", book.imageUrl);
		if (!book.detailPageUrl.isEmpty())
			map.put("productLink", book.detailPageUrl);
		if (!book.ean.isEmpty())
			map.put("isbn", book.ean);
		if (!book.description.isEmpty())
			map.put("summary", book.description);
		
		return map;
	}

}
