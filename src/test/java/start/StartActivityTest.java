/*
 * Tests the first-start flow: the consent dialog, the stored choice and the hand-off to the grid.
 * It also saves a drawn screenshot of the grid as it opens.
 */
package start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.symelin.MainActivity;
import com.symelin.R;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {
	/**
	 * Checks that the start screen hands over to MainActivity and then finishes, and returns the
	 * intent so the grid can be built from it.
	 */
	static Intent assertOpensGrid(StartActivity start) {
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		return next;
	}

	@Test
	public void firstStartAsksConsentThenOpensGridAndNextStartGoesStraightThere() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The consent dialog cannot be dismissed without a choice.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The default of true means a missing key would also fail the check, so the choice must
		// really be stored as false.
		assertFalse(ConsentAds.getPreferences(start).getBoolean(ConsentAds.KEY_PERSONALIZED, true));
		Intent grid = assertOpensGrid(start);

		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		// No new dialog appears, because a stored choice skips consent.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		assertOpensGrid(again);

		// The grid that opens, saved as target/grid.png for a person to look at.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, grid).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listOfItems);
		// The fill runs on a real background thread, so each round sleeps for real and also
		// advances the looper. At least 20 rounds (one second) let late ads be placed, and at most
		// 200 rounds cap the wait at about ten seconds.
		for (int i = 0; i < 200 && (i < 20 || list.getAdapter() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		assertEquals(7, list.getAdapter().getCount());
		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/grid.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
