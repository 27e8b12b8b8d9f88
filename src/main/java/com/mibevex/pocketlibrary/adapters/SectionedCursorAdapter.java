/*
 * Binds a cursor of books to list rows and gives a fast-scroll index by the first letter of the
 * BookTitle column, A to Z. The three SectionIndexer methods delegate to an AlphabetIndexer, which
 * expects the cursor sorted by that column.
 */
package com.mibevex.pocketlibrary.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

public class SectionedCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private AlphabetIndexer indexer;
	
	public SectionedCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		// The column index comes from this first cursor and is reused for every cursor swapped in
		// later.
		indexer = new AlphabetIndexer(c,
				c.getColumnIndex("BookTitle"),
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		indexer.setCursor(c);
	}
	
	public Object[] getSections() {
		return indexer.getSections();
	}

	public int getPositionForSection(int index) {
		return indexer.getPositionForSection(index);
	}

	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}
	
	// Keeps the indexer on the same cursor as the adapter
	@Override
	public Cursor swapCursor(Cursor c) {
		indexer.setCursor(c);
		return super.swapCursor(c);
	}
	
}
