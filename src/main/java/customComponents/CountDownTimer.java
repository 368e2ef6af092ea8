/*
 * Abstract subclass that adds nothing to android.os.CountDownTimer; callers still implement onTick
 * and onFinish.
 */
package customComponents;

/**
 * The app's count-down timer, used like android.os.CountDownTimer.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {
	public CountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
