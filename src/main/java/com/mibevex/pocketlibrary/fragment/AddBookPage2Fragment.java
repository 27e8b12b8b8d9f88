/*
 * Second page of the add-book form, holding the comments field and a read switch that reveals a
 * finish-date row. Tapping that row opens a date picker seeded from a shared Calendar, and the
 * picked date is written to the row's label. The Calendar keeps the last pick, so the dialog
 * reopens on it.
 */
package com.mibevex.pocketlibrary.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AddBookPage2Fragment extends Fragment {

    public AddBookPage2Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =  inflater.inflate(R.layout.content_add_book_page2, container, false);
        EditText comments = (EditText)rootView.findViewById(R.id.add_book_page2_comments);
        // Lets the comments field scroll inside its scrolling parent by blocking parent
        // interception until the finger lifts.
        comments.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.add_book_page2_comments) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        final LinearLayout finishDateLayout = (LinearLayout) rootView.findViewById(R.id.add_book_page2_finish_date_layout);
        Switch readSwitch = (Switch)rootView.findViewById(R.id.add_book_page2_has_read_switch);
        // Every toggle, on or off, resets the label to the default text, so a date picked before
        // the switch was turned off is no longer shown. The Calendar itself still holds that date.
        readSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                finishDateLayout.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
                ((TextView)rootView.findViewById(R.id.add_book_finish_picked_date)).setText(getString(R.string.finish_date_default_text));
            }
        });

        //finish finish date layout
        final Calendar dateCalendar = Calendar.getInstance();
        // Stores the picked date in the shared Calendar and shows it as two-digit day, short month
        // and four-digit year in the device locale. For example, day 5, month index 2, year 2021
        // shows as "05 Mar 2021" in an English locale.
        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateCalendar.set(Calendar.YEAR, year);
                dateCalendar.set(Calendar.MONTH, monthOfYear);
                dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                TextView textView = (TextView)rootView.findViewById(R.id.add_book_finish_picked_date);
                textView.setText(dateFormatter.format(dateCalendar.getTime()));
            }
        };
        finishDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));
                Calendar today = Calendar.getInstance();
                // Today is the maximum date, so a finish date in the future cannot be picked.
                dialog.getDatePicker().setMaxDate(today.getTimeInMillis());
                dialog.show();

            }
        });

        return rootView;
    }


}
