/*
 * Lists the third-party licenses as label and address pairs, and tapping a row opens its address
 * in whichever app handles viewing it. The adapter and the click handler share one list, so a
 * row's position maps straight to its pair. Up closes the screen with a fade-out.
 */
package com.mibevex.pocketlibrary.activities.drawer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.adapters.LicensesAdapter;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.model.KeyValue;

import java.util.ArrayList;

public class LicensesActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
        AnalyticsTracker.getInstance().logScreenView(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show 'Up' button

        // Set the list content using my custom List Adapter
        ArrayList<KeyValue> licenses = new ArrayList<KeyValue>();
        // Each pair holds a display label from string resources as key and the license address as
        // value; the order added here is the order shown.
        licenses.add(new KeyValue(getString(R.string.license_journeyapps_zxing_scanner), "https://github.com/journeyapps/zxing-android-embedded/blob/master/COPYING"));
        licenses.add(new KeyValue(getString(R.string.license_text_drawable), "https://github.com/amulyakhare/TextDrawable/blob/master/LICENSE"));
        licenses.add(new KeyValue(getString(R.string.license_clans_fab), "https://github.com/Clans/FloatingActionButton/blob/master/LICENSE"));
        licenses.add(new KeyValue(getString(R.string.license_apache_libs), "http://www.apache.org/licenses/LICENSE-2.0"));
        licenses.add(new KeyValue(getString(R.string.license_spotlight), "https://github.com/wooplr/Spotlight/blob/master/LICENSE"));
        licenses.add(new KeyValue(getString(R.string.license_universal_image_loader), "https://github.com/nostra13/Android-Universal-Image-Loader/blob/master/LICENSE"));
        licenses.add(new KeyValue(getString(R.string.license_flat_icon), "http://www.flaticon.com"));

        ListView listView = (ListView)findViewById(R.id.licenses_listview);
        // The adapter gets the same list the click listener reads, so positions agree in both;
        // reordering or filtering one without the other would open the wrong address.
        LicensesAdapter adapter = new LicensesAdapter(this, R.layout.listview_licenses_row, licenses);
        listView.setAdapter(adapter);

        // Set listView onItemClickListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Position is the row index, e.g. tapping the fourth row reads index 3 and opens
                // the fourth address added above.
                final String address = licenses.get(position).value;
                // An ACTION_VIEW intent with a web address lets the system choose a browser or
                // other viewer for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            // Mirrors the fade-in used when this screen was opened.
            overridePendingTransition(R.anim.stay_still, R.anim.quick_fade_out);
            return true;
        }
        return false;
    }
}
