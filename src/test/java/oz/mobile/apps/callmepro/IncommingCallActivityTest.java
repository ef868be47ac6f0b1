/*
 * Drives IncommingCallActivity in its four screen styles (incoming_screen_type 0 to 3) under
 * Robolectric. It checks the ringtone, vibration, caller text, animation, answer and decline
 * drags, call-log inserts and the scheduled call back. The setup resets the static ringing flag,
 * records every MediaPlayer created into players in creation order, and registers playable media
 * for both ringtone URIs. ring() then launches the activity with caller extras. The tests index
 * players by round number, so they rely on one new player per ring; restore puts the ring limit
 * and preferences back afterwards.
 */
package oz.mobile.apps.callmepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * 360dp by 640dp at xhdpi is 720 by 1280 pixels, the screen the drag coordinates below are written
 * for.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IncommingCallActivityTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * A ringtone the ringtone_uri preference can name; it is registered as media so the shadow
	 * player can play it.
	 */
	private final Uri chosen = Uri.parse("content://media/internal/audio/media/7");
	/**
	 * The system default ringtone, expected whenever ringtone_uri is unset.
	 */
	private final Uri byDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

	@Before
	public void media() {
		// IsRinging is static and outlives a test, so each test starts with it cleared.
		IncommingCallActivity.IsRinging = false;
		bindRealService();
		topTask(IncommingCallActivity.class);
		// Appends every player as it is created, so players.get(n) is the nth player of the
		// current test.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		// ShadowMediaPlayer only plays sources it has info for; each gets a 1000 ms duration and
		// no preparation delay.
		for (Uri u : new Uri[] { chosen, byDefault })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void restore() throws Exception {
		// Tests that shorten the ring limit get the 30000 ms value back here.
		setStatic(IncommingCallActivity.class, "MAX_RING_DURATION", 30000);
		// Clearing the preferences and reloading Settings keeps one test's options out of the
		// next.
		prefs().edit().clear().commit();
		Settings.loadPreferences();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * The screen style is written before the launch so the new activity uses it. Idling the main
	 * looper runs work the activity posted, so ringing and layout are in place when the test
	 * looks.
	 */
	private IncommingCallActivity ring(int style, String name, String number, boolean nudge) {
		prefs().edit().putInt("incoming_screen_type", style).commit();
		Intent i = new Intent(app, IncommingCallActivity.class).putExtra("contact_name", name)
				.putExtra("phone_number", number).putExtra("nudge", nudge);
		IncommingCallActivity a = Robolectric.buildActivity(IncommingCallActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Sends a synthetic touch at view-local x, y with zero down and event times and no meta state.
	 */
	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Drags answer (or decline) the way each style wants it, on a 720 px wide screen: the Android 4 phone to its edge */
	private static void drag(Activity a, int s, boolean answer) {
		// Style 3 presses the phone at the screen middle, x 360, then moves and releases it at x
		// 700 to answer or x 50 to decline.
		if (s == 3) {
			View v = a.findViewById(R.id.imageViewPhoneSelect);
			touch(v, MotionEvent.ACTION_DOWN, 360, 500);
			touch(v, MotionEvent.ACTION_MOVE, answer ? 700 : 50, 500);
			touch(v, MotionEvent.ACTION_UP, answer ? 700 : 50, 500);
			return;
		}
		View v = a.findViewById(answer ? R.id.imageViewAnswer : R.id.imageViewDeclineCall);
		// Styles 0 and 1 slide to the mirror point with down and move only: answer goes from 20 to
		// 340, decline from 340 to 20. Style 2 presses at 20 and releases at 200 to answer or at
		// -150 to decline.
		int x0 = s < 2 && !answer ? 340 : 20;
		touch(v, MotionEvent.ACTION_DOWN, x0, 20);
		touch(v, s < 2 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, s < 2 ? 360 - x0 : answer ? 200 : -150, 20);
	}

	/**
	 * Polls every 20 ms, idling the main looper each time so posted work runs, until c holds or ms
	 * pass. The final assert makes a timeout fail the test.
	 */
	private static void waitFor(BooleanSupplier c, int ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the shadow Vibrator whether a vibration is running now.
	 */
	private boolean vibrating() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void ringsShowsTheCallerAnimatesAndStopsInEachStyle() throws Exception {
		// At 1.5 s each ring ends by itself well inside the 3 s wait below.
		setStatic(IncommingCallActivity.class, "MAX_RING_DURATION", 1500);
		// Each row holds the name and number passed in, then the name and number the screen must
		// show. An empty name shows the number as the name and leaves the number line blank; null
		// for both shows Unknown.
		String[][] calls = { { "Dana", "555", "Dana", "555" }, { "", "555", "555", "" }, { null, null, "Unknown", "" },
				{ "Dana", "555", "Dana", "555" } };
		for (int s = 0; s < 4; s++) {
			// Even styles vibrate with the default ringtone, and odd styles play the chosen
			// ringtone without vibration.
			boolean odd = s % 2 == 1;
			prefs().edit().putBoolean("ringtone_vibrate", !odd).putString("ringtone_uri", odd ? chosen.toString() : null).commit();
			IncommingCallActivity a = ring(s, calls[s][0], calls[s][1], false);
			// Style s plays through player s, and by now the previous ring's player must be
			// released (state END).
			MediaPlayer p = players.get(s);
			assertTrue(p.isPlaying());
			if (s > 0)
				assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(s - 1)).getState());
			assertEquals(DataSource.toDataSource(app, odd ? chosen : byDefault), shadowOf(p).getDataSource());
			assertEquals(!odd, vibrating());
			assertEquals(calls[s][2], text(a, R.id.textViewContactName));
			assertEquals(calls[s][3], text(a, R.id.textViewContactPhoneNumber));
			// Styles 0 and 3 animate through a background drawable (on the echo image in style 3)
			// and styles 1 and 2 through the contact image's drawable; the wait passes once it is
			// set.
			ImageView frame = a.findViewById(s == 3 ? R.id.imageViewRingEchoLeft : R.id.imageViewContactImage);
			boolean bg = s == 0 || s == 3;
			waitFor(() -> bg ? frame.getBackground() != null : frame.getDrawable() != null, 1000);
			// Left alone, the ring times out and finishes the activity, which must stop both the
			// ringtone and the vibration.
			waitFor(a::isFinishing, 3000);
			assertFalse(p.isPlaying());
			assertFalse(vibrating());
		}
	}

	@Test
	public void draggingAnswerOpensTheCallInEachStyle() {
		prefs().edit().putBoolean("ringtone_vibrate", true).commit();
		for (int s = 0; s < 4; s++) {
			IncommingCallActivity a = ring(s, "Dana", "555", false);
			if (s == 3) { // the phone dragged a little to the right goes back to the middle
				View v = a.findViewById(R.id.imageViewPhoneSelect);
				touch(v, MotionEvent.ACTION_DOWN, 360, 500);
				touch(v, MotionEvent.ACTION_MOVE, 420, 500);
				touch(v, MotionEvent.ACTION_UP, 420, 500);
				assertNull(shadowOf(a).getNextStartedActivity());
			}
			drag(a, s, true);
			// Answering starts CallActivity with the same caller extras, finishes the ringing
			// screen and silences it.
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(CallActivity.class.getName(), i.getComponent().getClassName());
			assertEquals("Dana", i.getStringExtra("contact_name"));
			assertEquals("555", i.getStringExtra("phone_number"));
			assertTrue(a.isFinishing());
			assertFalse(players.get(s).isPlaying());
			assertFalse(vibrating());
			// In styles 0 and 1 the decline button must still carry an animation after the answer.
			if (s < 2)
				assertNotNull(a.findViewById(R.id.imageViewDeclineCall).getAnimation());
		}
	}

	@Test
	public void decliningClosesLogsAMissedCallAndNudgesTheSameCallBack() throws Exception {
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// Five rounds: styles 0 to 3 declined by drag, then style 0 again (4 % 4) with nudge set
		// and closed with Back. Even rounds turn call logging on.
		for (int s = 0; s < 5; s++) {
			boolean back = s == 4, log = s % 2 == 0;
			prefs().edit().putBoolean("log_call_info", log).commit();
			// The insert count before this round, so only this round's insert is checked.
			int logged = resolver.getInsertStatements().size();
			IncommingCallActivity a = ring(s % 4, "Dana", "555", back);
			if (back)
				a.onBackPressed();
			else
				drag(a, s, false);
			assertTrue(a.isFinishing());
			assertFalse(players.get(s).isPlaying());
			// With logging on, exactly one row is inserted: a missed call for 555; with logging
			// off, nothing is inserted.
			assertEquals(log ? logged + 1 : logged, resolver.getInsertStatements().size());
			if (log) {
				ContentValues v = resolver.getInsertStatements().get(logged).getContentValues();
				assertEquals(CallLog.Calls.MISSED_TYPE, (int) v.getAsInteger(CallLog.Calls.TYPE));
				assertEquals("555", v.getAsString(CallLog.Calls.NUMBER));
			}
			// Only the nudged round, closed with Back, leaves a scheduled call back.
			assertEquals(back, Settings.CallGeneratorServieAPI.isScheduledCallExists());
		}
		topTask(ScheduleCallActivity.class);
		long start = System.currentTimeMillis();
		// The call back fires once the schedule clears, after more than 8.5 s and within 15 s. It
		// starts a new ringing screen for the same caller from the application context.
		waitFor(() -> !isScheduled(), 15000);
		assertTrue(System.currentTimeMillis() - start > 8500);
		Intent again = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals(IncommingCallActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("Dana", again.getStringExtra("contact_name"));
		assertEquals("555", again.getStringExtra("phone_number"));
	}

	/**
	 * Wraps the check so its checked exception fits a BooleanSupplier.
	 */
	private static boolean isScheduled() {
		try {
			return Settings.CallGeneratorServieAPI.isScheduledCallExists();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
