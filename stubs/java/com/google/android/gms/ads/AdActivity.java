// Stand-in for the ad SDK (not served by any registry here): the screen of an interstitial; a tap
// or Back closes it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AdActivity extends Activity {
    static final String EXTRA_TEXT = "adText";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdView view = new AdView(this);
        // Shows only the text passed in the intent, unlike the SDK's AdActivity, which renders the
        // full-screen ad itself; the SDK's AdView has no setText either.
        view.setText(getIntent().getStringExtra(EXTRA_TEXT));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(view);
    }
}
