/*
 * Shows a two-button consent dialog, writes the choice to the private "consent" preferences, then
 * calls back the activity. AdHelper reads the same file and key for every ad request, and
 * StartActivity treats the key's presence as meaning the user was already asked.
 */
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.symelin.R;

/**
 * Asks whether ads may be personalised, stores the choice and tells the activity (a ConsentListener).
 */
public class ConsentAds {
	public interface ConsentListener {
		void consentUpdated();
	}

	/**
	 * Package-private so that AdHelper and StartActivity read the same file and key.
	 */
	static final String PREFS = "consent";
	static final String KEY_PERSONALIZED = "personalizedAds";

	Activity activity;

	public ConsentAds(Activity activity) {
		this.activity = activity;
	}

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * A dialog that can be closed without a choice only when cancelable (from the privacy policy link);
	 * on the first run a choice must be made.
	 */
	public void showMyConsentDialog(boolean cancelable) {
		// Closing a cancelable dialog without pressing a button stores nothing and makes no
		// callback.
		new AlertDialog.Builder(activity)
		.setTitle(R.string.consent_title)
		.setMessage(R.string.consent_message)
		.setCancelable(cancelable)
		.setPositiveButton(R.string.consent_personalized, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				storeChoice(true);
			}
		})
		.setNegativeButton(R.string.consent_non_personalized, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				storeChoice(false);
			}
		}).create().show();
	}

	void storeChoice(boolean personalized) {
		// apply updates the in-memory preferences at once and writes to disk later, so a read
		// straight after sees the choice; the activity must implement ConsentListener or the cast
		// throws.
		getPreferences(activity).edit().putBoolean(KEY_PERSONALIZED, personalized).apply();
		((ConsentListener) activity).consentUpdated();
	}
}
