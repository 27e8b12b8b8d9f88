/*
 * Supplies the two pages of the add-book pager: position 0 is AddBookFragment and position 1 is
 * AddBookPage2Fragment, each titled from a string resource. getCount fixes the count at two, so
 * the pager only asks for positions 0 and 1.
 */
package com.mibevex.pocketlibrary.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.fragment.AddBookFragment;
import com.mibevex.pocketlibrary.fragment.AddBookPage2Fragment;

public class AddBookPagerAdapter extends FragmentPagerAdapter {

	private Context context;
	
	public AddBookPagerAdapter(FragmentManager fragmentManager, Context context) {
		super(fragmentManager);
		this.context = context;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Fragment.instantiate builds the fragment from its class name with no arguments;
		// FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment yet
		// for that position.
		switch (position) {
		case 0:
			return Fragment.instantiate(context, AddBookFragment.class.getName());
			
		case 1:
			return Fragment.instantiate(context, AddBookPage2Fragment.class.getName());
			
		default:
			break;
		}
		
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles follow the same position order as getItem; any other position gives null.
		switch (position) {
		case 0:
			return context.getString(R.string.add_book_page1_title);
			
		case 1:
			return context.getString(R.string.add_book_page2_title);
			
		default:
			break;
		}
		
		return null;
	}
	
	@Override
	public int getCount() {
		return 2;
	}

}
