/*
 * Shows the credits from a string array resource, sorted and one entry per line, and closes with a
 * fade-out when Up is pressed.
 */
package com.mibevex.pocketlibrary.activities.drawer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class CreditsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        AnalyticsTracker.getInstance().logScreenView(getClass().getSimpleName());

        String[] creditsList = getResources().getStringArray(R.array.credits_list);
        // Arrays.sort uses natural String order, which is case-sensitive, so entries starting with
        // an uppercase letter come before lowercase ones.
        Arrays.sort(creditsList);
        String formattedCreditsList = StringUtils.join(creditsList, "\n");
        TextView creditsTextView = (TextView)findViewById(R.id.credits_page_special_thanks_text);
        creditsTextView.setText(formattedCreditsList);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show 'Up' button
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            // Reverses the transition used to open this screen: this screen fades out while the
            // one beneath stays still.
            overridePendingTransition(R.anim.stay_still, R.anim.quick_fade_out);
            return true;
        }
        // Returning false leaves every other menu item unhandled here.
        return false;
    }
}
