/*
 * Walks the settings screens reached from the main screen and checks what each one stores.
 * startNext clicks a row, asserts which activity class the click started and builds that activity
 * from the captured intent, so screens chain the way Android would open them. openFromMain puts
 * the main screen in front of that chain and pauses it. yes confirms whichever alert dialog opened
 * last and drains the main looper. After each action the test reads back Settings.Preferences and
 * Settings.ScreenLanguagePreferences, proving that values are written at once, on OK, or not at
 * all on Cancel.
 */
package oz.mobile.apps.callmepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import oz.mobile.common.Apps;

public class ConfigScreensTest extends AppTest {

	private ActivityController<ScheduleCallActivity> mMain;

	@After
	public void closeMain() {
		// Only tests that start the main screen set this; the rest leave it null.
		if (mMain != null) mMain.pause().stop().destroy();
	}

	/** The main screen as launched, then a tap on one of its rows; the screen it starts comes up as Android would start it */
	protected <T extends Activity> T openFromMain(Class<T> c, int row) {
		mMain = Robolectric.buildActivity(ScheduleCallActivity.class).setup();
		T next = startNext(mMain.get(), c, row);
		mMain.pause(); // as Android does to the screen left behind, which stops its once-a-second save
		return next;
	}

	protected static <T extends Activity> T startNext(Activity from, Class<T> c, int row) {
		from.findViewById(row).performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		// Fails fast when the row opens a different screen than expected.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static void touch(View bar, float fraction) {
		// Maps a fraction to an x inside the bar's track, between its left and right padding: 0 is
		// the left end, 0.5 the middle and 1 the right end.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a tap, which moves the thumb to that place.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
	}

	protected static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs anything the dialog's click posted before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int shown(Activity a) {
		ImageView v = a.findViewById(R.id.imageViewScreenSample);
		// Compares the sample's resource id, so the test knows which style is on show.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shakeOptionsAreSavedAtOnce() {
		mMain = Robolectric.buildActivity(ScheduleCallActivity.class).setup();
		View row = mMain.get().findViewById(R.id.relativeLayoutAdvanceShake);
		// Turning call-on-shake on must show the advanced shake row, which the next line then
		// opens.
		mMain.get().findViewById(R.id.checkBoxCallOnShake).performClick();
		assertEquals(View.VISIBLE, row.getVisibility());
		ConfigShakeActivity a = startNext(mMain.get(), ConfigShakeActivity.class, R.id.relativeLayoutAdvanceShake);
		SharedPreferences p = Settings.Preferences;
		SeekBar delay = a.findViewById(R.id.seekBarDelayBeforeCall);
		TextView info = a.findViewById(R.id.textViewDelayBeforeCallInfo);
		assertEquals("No delay", info.getText().toString());
		touch(delay, 0.5f);
		int n = delay.getProgress();
		assertTrue(n > 0);
		assertEquals(n + " seconds", info.getText().toString());
		// The delay is stored as soon as the bar moves, with no OK step.
		assertEquals(n, p.getInt("shake_delay_before_call", -1));
		touch(delay, 0f);
		assertEquals("No delay", info.getText().toString());
		assertEquals(0, p.getInt("shake_delay_before_call", -1));
		touch(a.findViewById(R.id.seekBarShakeSensitivity), 1f);
		// The far right end of the sensitivity bar stores 99.
		assertEquals(99, p.getInt("shake_sensitivity", -1));
		// Clicking the label, not the box, also flips the option; here it writes false.
		a.findViewById(R.id.textViewShakeOSNInfo).performClick();
		assertFalse(p.getBoolean("shake_on_screen_notify", true));
		// The box and then the label turn vibrate on and back off, and each click is stored at
		// once.
		a.findViewById(R.id.checkBoxShakeVibrate).performClick();
		assertTrue(p.getBoolean("shake_vibrate", false));
		a.findViewById(R.id.textViewShakeVibrate).performClick();
		assertFalse(p.getBoolean("shake_vibrate", true));
	}

	@Test
	public void callScreenStylesCycleAndOkSavesCancelDoesNot() {
		ConfigCallScreenMenuActivity menu = openFromMain(ConfigCallScreenMenuActivity.class, R.id.relativeLayoutSelectScreen);
		SharedPreferences p = Settings.Preferences;
		int saved = p.getInt("incoming_screen_type", -1);
		Activity c = startNext(menu, ConfigCallScreenActivity.class, R.id.relativeLayoutIncomingCallScreen);
		int[] styles = {R.drawable.incoming_call_screen_0, R.drawable.incoming_call_screen_1,
				R.drawable.incoming_call_screen_2, R.drawable.incoming_call_screen_3};
		// The chooser opens on the stored style.
		assertEquals(styles[saved], shown(c));
		// Four Next clicks wrap round: with 2 stored, the samples go 3, 0, 1, 2.
		for (int i = 1; i <= 4; i++) {
			c.findViewById(R.id.buttonNext).performClick();
			assertEquals(styles[(saved + i) % 4], shown(c));
		}
		c.findViewById(R.id.buttonNext).performClick();
		// Cancel after a change must leave the stored style as it was.
		c.findViewById(R.id.buttonCancel).performClick();
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		assertEquals(saved, p.getInt("incoming_screen_type", -1));

		// A fresh chooser starts from the stored style again; one Next and OK store (saved + 1) %
		// 4.
		c = startNext(menu, ConfigCallScreenActivity.class, R.id.relativeLayoutIncomingCallScreen);
		c.findViewById(R.id.buttonNext).performClick();
		c.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals((saved + 1) % 4, p.getInt("incoming_screen_type", -1));

		c = startNext(menu, ConfigCallScreenActivity.class, R.id.relativeLayoutCallScreen);
		int call = p.getInt("call_screen_type", -1);
		int[] callStyles = {R.drawable.call_screen_0, R.drawable.call_screen_1};
		assertEquals(callStyles[call], shown(c));
		c.findViewById(R.id.buttonNext).performClick();
		// The in-call chooser has two styles, so Next flips between 0 and 1.
		assertEquals(callStyles[1 - call], shown(c));
		c.findViewById(R.id.buttonOK).performClick();
		assertEquals(1 - call, p.getInt("call_screen_type", -1));
	}

	@Test
	public void firstLaunchOfferOpensIncomingChooserAndStyle3SetsInCallStyle1() {
		// The maker is set before the main screen's first launch, which then stores incoming style
		// 2 and call style 0 and offers the chooser.
		ShadowBuild.setManufacturer("samsung");
		mMain = Robolectric.buildActivity(ScheduleCallActivity.class).setup();
		SharedPreferences p = Settings.Preferences;
		assertEquals(2, p.getInt("incoming_screen_type", -1));
		assertEquals(0, p.getInt("call_screen_type", -1));
		yes();
		Intent i = shadowOf(mMain.get()).getNextStartedActivity();
		ConfigCallScreenMenuActivity menu = Robolectric.buildActivity(ConfigCallScreenMenuActivity.class, i).setup().get();
		// The menu opened from the offer starts the incoming-style chooser for a result on its
		// own.
		Intent chooserIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
		Activity c = Robolectric.buildActivity(ConfigCallScreenActivity.class, chooserIntent).setup().get();
		assertEquals(R.drawable.incoming_call_screen_2, shown(c));
		c.findViewById(R.id.buttonNext).performClick();
		c.findViewById(R.id.buttonOK).performClick();
		// Delivering the chooser's result lets the menu apply it; choosing incoming style 3 also
		// switches the in-call style to 1.
		shadowOf(menu).receiveResult(chooserIntent, shadowOf(c).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, p.getInt("incoming_screen_type", -1));
		assertEquals(1, p.getInt("call_screen_type", -1));
	}

	@Test
	public void screenWordingIsSavedAndDefaultBringsItBack() {
		ConfigCallScreenMenuActivity menu = openFromMain(ConfigCallScreenMenuActivity.class, R.id.relativeLayoutSelectScreen);
		Activity w = startNext(menu, ConfigScreenLanguageActivity.class, R.id.relativeLayoutScreenLanguage);
		// ids and keys are parallel: field i is stored under "sc_lng_" + keys[i].
		int[] ids = {R.id.editTextIncomingCall, R.id.editTextVoiceCall, R.id.editTextHold, R.id.editTextAddCall,
				R.id.editTextKeypad, R.id.editTextEndCall, R.id.editTextSpeaker, R.id.editTextMute,
				R.id.editTextBluetooth, R.id.editTextRejectCall};
		String[] keys = {"incoming_call", "voice_call", "hold", "add_call", "keypad", "end_call", "speaker", "mute",
				"bluetooth", "reject_call"};
		// The shown defaults are kept so that the Default button can be checked against them
		// later.
		String[] defaults = new String[10];
		for (int i = 0; i < 10; i++) {
			EditText e = w.findViewById(ids[i]);
			defaults[i] = e.getText().toString();
			assertFalse(defaults[i].isEmpty());
			e.setText("W" + i);
		}
		w.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		for (int i = 0; i < 10; i++)
			assertEquals("W" + i, Settings.ScreenLanguagePreferences.getString("sc_lng_" + keys[i], null));
		// The in-memory wording is updated too, not only the stored one.
		assertEquals("W2", Settings.LNG_Hold);

		w = startNext(menu, ConfigScreenLanguageActivity.class, R.id.relativeLayoutScreenLanguage);
		assertEquals("W2", ((EditText) w.findViewById(R.id.editTextHold)).getText().toString());
		// Default, once confirmed, refills the fields with the defaults and removes the stored
		// keys, so getString returns null.
		w.findViewById(R.id.buttonDefault).performClick();
		yes();
		for (int i = 0; i < 10; i++) {
			assertEquals(defaults[i], ((EditText) w.findViewById(ids[i])).getText().toString());
			assertNull(Settings.ScreenLanguagePreferences.getString("sc_lng_" + keys[i], null));
		}
		assertEquals(defaults[2], Settings.LNG_Hold);
		w.findViewById(R.id.buttonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(w).getResultCode());
	}

	@Test
	public void aboutShowsVersionSendsFeedbackRatesAndRestoresSettings() {
		// The main screen binds the service while starting, so the real one is made ready first.
		bindRealService();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("call_on_shake", true).putBoolean("log_call_info", false).putLong("conversation_sounds", 32).commit();
		mMain = Robolectric.buildActivity(ScheduleCallActivity.class).setup();
		ScheduleCallActivity m = mMain.get();
		assertEquals("Kadafi", ((TextView) m.findViewById(R.id.textViewConversationInfo)).getText().toString());
		((EditText) m.findViewById(R.id.editTextCallerName)).setText("Dana");
		m.findViewById(R.id.checkBoxVibrate).performClick();
		m.findViewById(R.id.relativeLayoutAbout).performClick();
		Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
		// Pausing the main screen saves it, which is how the vibrate click reaches
		// ringtone_vibrate.
		mMain.pause();
		assertTrue(Settings.Preferences.getBoolean("ringtone_vibrate", false));
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, i).setup().get();
		String about = ((TextView) a.findViewById(R.id.textViewAbout)).getText().toString();
		// The about text is the app name and version, then a build date line shaped like month,
		// day, year @ h:m:s, then about_content.
		assertTrue(about, about.matches("Call Me! PRO 0\\.1\\.1\n[A-Z][a-z]+ \\d+ \\d{4} @ \\d+:\\d+:\\d+\n"
				+ a.getString(R.string.about_content)));

		a.findViewById(R.id.relativeLayoutFeedback).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SENDTO mail intent whose body carries the version, the Android
		// release and Build.MODEL.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + a.getString(R.string.about_feedback_email), mail.getDataString());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Version: 0.1.1\n") && body.contains("Android: ")
				&& body.contains("Device: " + Build.MODEL));

		// With activity checking on, starting an intent that no activity resolves throws, so the
		// first Rate click shows the failure toast. Once a store resolve info is added for the
		// market URI, the second click starts it.
		shadowOf(a.getApplication()).checkActivities(true);
		a.findViewById(R.id.relativeLayoutRate).performClick();
		assertEquals(a.getString(R.string.about_rate_fail), ShadowToast.getTextOfLatestToast());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=oz.mobile.apps.callmepro"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, store);
		a.findViewById(R.id.relativeLayoutRate).performClick();
		assertEquals(market.getData(), shadowOf(a).getNextStartedActivity().getData());

		a.findViewById(R.id.relativeLayoutRestoreSettings).performClick();
		// Restoring defaults clears the caller name, turns vibrate off and resets the wording to
		// its string resource.
		yes();
		SharedPreferences p = Settings.Preferences;
		assertNull(p.getString("contact_name", null));
		assertFalse(p.getBoolean("ringtone_vibrate", true));
		assertEquals(a.getString(R.string.screen_language_hold), Settings.ScreenLanguagePreferences.getString("sc_lng_hold", null));
		a.finish();
		// Resuming the main screen reloads the restored values into its fields: logging on, sounds
		// 0 shown as None, call on shake off.
		mMain.resume();
		assertEquals("", ((EditText) m.findViewById(R.id.editTextCallerName)).getText().toString());
		assertFalse(((CheckBox) m.findViewById(R.id.checkBoxVibrate)).isChecked());
		assertTrue(((CheckBox) m.findViewById(R.id.checkBoxLogCall)).isChecked());
		assertEquals("None", ((TextView) m.findViewById(R.id.textViewConversationInfo)).getText().toString());
		assertFalse(p.getBoolean("call_on_shake", true) || p.getBoolean("ringtone_vibrate", true));
		assertTrue(p.getBoolean("log_call_info", false));
		assertEquals(0, p.getLong("conversation_sounds", -1));
	}

	@Test
	public void installedAppsAreLoggedOneLineEach() {
		// Each installed package is logged as its own line under the Apps tag, and the app's own
		// package must be one of them.
		new Apps(RuntimeEnvironment.getApplication()).LogInstalledApps();
		assertTrue(ShadowLog.getLogsForTag("Apps").stream().anyMatch(l -> l.msg.equals("oz.mobile.apps.callmepro")));
	}
}
