/*
 * Builds the About screen, which shows the app version and two buttons that open the licenses and
 * credits screens. The version is tagged when the build is a debug build. Both buttons open their
 * screen with the same fade-in transition, and a screen view is logged on every resume.
 */
package com.mibevex.pocketlibrary.activities.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mibevex.pocketlibrary.BuildConfig;
import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show 'Up' button

        Button licensesButton = (Button)findViewById(R.id.about_page_licenses_button);
        licensesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(AboutActivity.this, LicensesActivity.class);
                startActivity(myIntent);
                // The new screen fades in over this one, which stays still; the licenses and
                // credits screens reverse this with stay_still and quick_fade_out when closed with
                // Up.
                overridePendingTransition(R.anim.quick_fade_in, R.anim.stay_still);
            }
        });

        TextView versionNumber = (TextView) findViewById(R.id.about_page_version_number);
        String appVersion = BuildConfig.VERSION_NAME;
        // Only a build type of exactly "debug" adds the suffix, so a version name V shows as "V
        // [DEBUG]" in debug builds and as plain V otherwise, wrapped by the string resource's
        // text.
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            appVersion += " [DEBUG]";
        }
        versionNumber.setText(getString(R.string.about_page_version_number, appVersion));

        Button creditsButton = (Button)findViewById(R.id.about_page_credits_button);
        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(AboutActivity.this, CreditsActivity.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.quick_fade_in, R.anim.stay_still);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged in onResume rather than onCreate, so coming back here from licenses or credits
        // counts as another view.
        AnalyticsTracker.getInstance().logScreenView(getClass().getSimpleName());
    }

}
