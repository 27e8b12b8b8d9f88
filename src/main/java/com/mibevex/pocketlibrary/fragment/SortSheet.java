/*
 * Bottom sheet listing five fixed sort orders for the book list. It reports the tapped one to a
 * listener and then closes. The caller sets the current sort, which is handed to SortSheetAdapter,
 * and sets the listener before the sheet is shown.
 */
package com.mibevex.pocketlibrary.fragment;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.adapters.SortSheetAdapter;
import com.mibevex.pocketlibrary.database.SortOrder;

import java.util.ArrayList;

public class SortSheet extends BottomSheetDialogFragment {
    private SortSelectedListener listener;
    private SortOrder currentSort;

    public SortSheet() {
    }

    public static SortSheet newInstance() {
        return new SortSheet();
    }

    public void setCurrentSort(SortOrder currentSort) {
        this.currentSort = currentSort;
    }

    public void setListener(SortSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sort_bottom_sheet, container, false);

        //populate arraylist
        final ArrayList<SortOrder> sortOrders = new ArrayList<>();
        // The order here is both the display order and the position looked up on click: descending
        // _id, then BookTitle and Author1, each ascending and then descending. The strings are
        // column names passed to SortOrder.
        sortOrders.add(new SortOrder("_id", SortOrder.SortDirection.DESC));
        sortOrders.add(new SortOrder("BookTitle", SortOrder.SortDirection.ASC));
        sortOrders.add(new SortOrder("BookTitle", SortOrder.SortDirection.DESC));
        sortOrders.add(new SortOrder("Author1", SortOrder.SortDirection.ASC));
        sortOrders.add(new SortOrder("Author1", SortOrder.SortDirection.DESC));

        ListView listView = (ListView)rootView.findViewById(R.id.sort_sheet_listview);
        SortSheetAdapter adapter = new SortSheetAdapter(getContext(), R.layout.listview_sort_sheet_row, sortOrders, currentSort);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is called without a null check, so it must be set before any tap.
                // The list is final, so the click maps the position straight to the same SortOrder
                // the adapter shows.
                listener.onSortSelected(sortOrders.get(position));
                dismiss();
            }
        });
        return rootView;
    }


    public interface SortSelectedListener {
        void onSortSelected(SortOrder sortOrder);
    }
}
