/*
 * Runs the in-call screen as it runs once an incoming call is answered, and checks its labels,
 * conversation sound, button toggles, duration counter and call log entry. answer seeds the screen
 * wording, registers a length for every sound so the shadow players can play it, and records each
 * MediaPlayer created. It then loads Settings and only afterwards overrides the style, sound and
 * logging values. Settings fields are static, so the after hook puts them back for the next test.
 */
package oz.mobile.apps.callmepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app's own classes instrumented, so that its clock (Stopwatch, call start) is Robolectric's */
@Config(instrumentedPackages = "oz.mobile")
public class CallActivityTest extends AppTest {

	private final List<MediaPlayer> mPlayers = new ArrayList<>();
	private ActivityController<CallActivity> mController;

	@After
	public void endAndReset() {
		// endCall already destroys the screen; this guard keeps the controller from destroying it
		// twice.
		if (!mController.get().isDestroyed()) mController.pause().stop().destroy();
		ShadowMediaPlayer.setCreateListener(null);
		Settings.CallScreenType = 0;
		Settings.ConversationSounds = 0;
		Settings.LogCall = false;
	}

	/** The app as it runs when the incoming screen is answered: settings loaded, sounds at hand, the call screen started */
	private CallActivity answer(int style, long sounds, boolean logCall, String number) {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("screen_lng_pref", 0).edit().putString("sc_lng_end_call", "Hang up").commit();
		// ShadowMediaPlayer only prepares data sources it has media info for; each sound gets 5000
		// ms.
		for (int id : Settings.SoundList)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		topTask(CallActivity.class);
		// Init loads stored settings, so the test's values are set after it; set before, they
		// would be overwritten.
		Settings.Init(app);
		Settings.CallScreenType = style;
		Settings.ConversationSounds = sounds;
		Settings.LogCall = logCall;
		Intent intent = new Intent(app, CallActivity.class).putExtra("contact_name", "Dana").putExtra("phone_number", number);
		mController = Robolectric.buildActivity(CallActivity.class, intent).setup();
		return mController.get();
	}

	private String text(int id) {
		return ((TextView) mController.get().findViewById(id)).getText().toString();
	}

	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** One second of the call; the duration timer is a real Timer, so wait for its next tick */
	private void talkOneSecond() throws InterruptedException {
		// Advances Robolectric's clock one second, then polls up to 100 times 10 ms of real time,
		// idling the main looper each round so the timer's posted text update runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 100 && !"00:01".equals(text(R.id.textViewDuration)); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("00:01", text(R.id.textViewDuration));
	}

	/** Ends the call with the given view, lets Android destroy the finished screen, returns what went to the call log */
	private List<InsertStatement> endCall(int viewId) {
		CallActivity activity = mController.get();
		activity.findViewById(viewId).performClick();
		assertTrue(activity.isFinishing());
		mController.pause().stop().destroy();
		// The shadow resolver keeps every insert made through it, so a later call on the same
		// resolver sees earlier entries too.
		return shadowOf(activity.getContentResolver()).getInsertStatements();
	}

	private static void assertLogged(List<InsertStatement> log, String number, long seconds) {
		assertEquals(1, log.size());
		ContentValues v = log.get(0).getContentValues();
		assertEquals(number, v.getAsString("number"));
		// Type 1 is the call log's incoming call type.
		assertEquals(1, (int) v.getAsInteger("type"));
		assertEquals(seconds, (long) v.getAsLong("duration"));
	}

	@Test
	public void galaxyStyleShowsCountsPlaysTogglesAndLogsTheNumber() throws Exception {
		// (1 << 1) | (1 << 4) is 18, choosing SoundList[1] and SoundList[4]; a single looping
		// player plays one of the two.
		CallActivity activity = answer(CallActivity.SCREEN_TYPE_GALAXY_S, (1 << 1) | (1 << 4), true, "555-0101");
		assertEquals("Dana", text(R.id.textViewContactName));
		assertEquals("Voice call", text(R.id.textViewCallType));
		assertEquals("Hold", text(R.id.textViewHold));
		assertEquals("Hang up", text(R.id.textViewButtonEndCall));
		assertEquals(1, mPlayers.size());
		assertTrue(mPlayers.get(0).isPlaying() && mPlayers.get(0).isLooping());
		assertTrue(Arrays.asList(Settings.SoundList[1], Settings.SoundList[4]).contains(shadowOf(mPlayers.get(0)).getSourceResId()));
		talkOneSecond();
		for (int id : new int[] { R.id.imageViewSpeaker, R.id.imageViewMute }) {
			ImageView button = activity.findViewById(id);
			button.performClick();
			assertEquals(R.drawable.call_bottom_button_on, resId(button.getBackground()));
			button.performClick();
			assertEquals(R.drawable.call_bottom_button_off, resId(button.getBackground()));
		}
		assertLogged(endCall(R.id.imageViewEndCall), "555-0101", 1);
		assertFalse(shadowOf(mPlayers.get(0)).isReallyPlaying());
	}

	private static long sanityTimers() {
		// Counts live threads named CallSanityTimer anywhere in the JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CallSanityTimer")).count();
	}

	@Test
	public void aCallResumedTwiceLeavesNoTimerRunningOnceEnded() throws Exception {
		// This is a baseline, so threads left by other tests don't count against this one.
		long before = sanityTimers();
		answer(CallActivity.SCREEN_TYPE_GALAXY_S, 0, false, "555-0101");
		mController.pause().stop().restart().start().resume(); // the screen turned off and on
		mController.pause().stop().destroy();
		// Gives the timer threads up to 1 s of real time to end after destroy.
		for (int i = 0; i < 100 && sanityTimers() > before; i++) Thread.sleep(10);
		assertEquals(before, sanityTimers());
	}

	@Test
	public void icsStyleTogglesTheSpeakerAndLogsTheNameForAPrivateNumber() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With the default phone number as the caller, the entry must carry the contact name in
		// its number column.
		CallActivity activity = answer(CallActivity.SCREEN_TYPE_ICS, 0, true, app.getString(R.string.default_phone_number));
		assertEquals("Speaker", text(R.id.textViewButtonSpeaker));
		assertEquals("Mute", text(R.id.textViewButtonMute));
		// Conversation sounds 0 creates no player.
		assertTrue(mPlayers.isEmpty());
		talkOneSecond();
		ImageView speaker = activity.findViewById(R.id.imageViewSpeaker);
		speaker.performClick();
		assertEquals(R.drawable.call_screen_ics_speaker_on, resId(speaker.getDrawable()));
		speaker.performClick();
		assertEquals(R.drawable.call_screen_ics_speaker, resId(speaker.getDrawable()));
		assertLogged(endCall(R.id.relativeLayoutEndCall), "Dana", 1);

		// A second call, with logging off, is left with Back; the count stays at the first call's
		// single entry.
		activity = answer(CallActivity.SCREEN_TYPE_ICS, 0, false, "555-0101");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		mController.pause().stop().destroy();
		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
	}
}
