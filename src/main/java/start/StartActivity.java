/*
 * Launcher that checks whether a consent choice is stored: with one it goes straight to
 * MainActivity, and without one it shows the dialog that can't be dismissed, whose answer arrives
 * through consentUpdated.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symelin.MainActivity;

/**
 * The launcher: asks for the ad choice on the first run, then opens the wallpaper grid.
 */
public class StartActivity extends Activity implements ConsentAds.ConsentListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ConsentAds.getPreferences(this).contains(ConsentAds.KEY_PERSONALIZED))
			consentUpdated();
		else
			new ConsentAds(this).showMyConsentDialog(false);
	}

	@Override
	public void consentUpdated() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes the launcher from the back stack, so pressing back in the grid does
		// not return here.
		finish();
	}
}
