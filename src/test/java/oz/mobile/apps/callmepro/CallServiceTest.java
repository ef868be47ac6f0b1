/*
 * Drives the scheduled call and the shake-to-call feature through the real CallGeneratorService
 * (bound as AppTest arranges), the main screen and the add-call screen. setUp gives the shadow
 * sensor manager an accelerometer and reports the main screen as the top task, and prefs seeds the
 * default preferences the service and screens read. startMain binds the service before building
 * the main screen, so the screen's bind gets the live binder, and keeps an AIDL proxy that the
 * tests query. Calls started by the service's timers arrive on other threads, so helpers poll for
 * started activities and flags. tearDown cancels any scheduled call before the next test.
 */
package oz.mobile.apps.callmepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import oz.mobile.app.CallGeneratorServiceAPI;

public class CallServiceTest extends AppTest {

	private Application app;
	private Sensor accel;
	private ActivityController<ScheduleCallActivity> main;
	private CallGeneratorServiceAPI api;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Robolectric's sensor manager starts with no sensors; without this one, move would fail
		// its listener check.
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accel);
		topTask(ScheduleCallActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		// Cancels through the service, so no scheduled call outlives the test.
		if (api != null) api.cancelScheduledCall();
		if (main != null) main.pause().stop().destroy();
	}

	/**
	 * Takes key, value pairs: Boolean and Integer values go in with their own types and anything
	 * else is cast to String, so a Long would throw ClassCastException.
	 */
	private void prefs(Object... kv) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) v);
			else if (v instanceof Integer) e.putInt((String) kv[i], (Integer) v);
			else e.putString((String) kv[i], (String) v);
		}
		// commit stores synchronously, before the service or a screen reads the values.
		e.commit();
	}

	private ScheduleCallActivity startMain() {
		// The service's own stub is the binder, so asInterface hands back that stub itself and api
		// calls run in the service without IPC.
		api = CallGeneratorServiceAPI.Stub.asInterface(bindRealService().onBind(new Intent(CallGeneratorService.class.getName())));
		main = Robolectric.buildActivity(ScheduleCallActivity.class).setup();
		// Runs whatever the main screen posted to the main looper during setup, before the test
		// touches it.
		shadowOf(Looper.getMainLooper()).idle();
		return main.get();
	}

	private void toggle() {
		main.get().findViewById(R.id.relativeLayoutCallToggle).performClick();
	}

	private int toggleIcon() {
		return shadowOf(((ImageView) main.get().findViewById(R.id.imageViewActivateCall)).getBackground()).getCreatedFromResId();
	}

	/**
	 * Polls up to 100 times 50 ms, 5 s in all, because the call is started by the service's timer
	 * or shake handling rather than by the test; returns null if none comes.
	 */
	private Intent awaitStartedActivity() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) return started;
			Thread.sleep(50);
		}
		return null;
	}

	private String lastToast() {
		// Toasts shown from posted work only appear once the main looper has run it.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs AddCallActivity as the main screen starts it, with the given clicks, and hands back its result */
	private Intent addCall(IntentForResult started, int... clicks) {
		assertEquals(AddCallActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity add = Robolectric.buildActivity(AddCallActivity.class, started.intent).setup().get();
		for (int id : clicks) add.findViewById(id).performClick();
		assertTrue(add.isFinishing());
		// Hands the result to the main screen as Android would call its onActivityResult.
		shadowOf(main.get()).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		return shadowOf(add).getResultIntent();
	}

	@Test
	public void scheduleRowSchedulesTheCallInTheService() throws Exception {
		ScheduleCallActivity activity = startMain();
		// a finger's tap, sent to the window at the row's place
		View row = activity.findViewById(R.id.relativeLayoutScheduleCall);
		// The row's centre is taken in window coordinates, since the event goes to the activity's
		// window, not to the view.
		int[] at = new int[2];
		row.getLocationInWindow(at);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, 0));
		// Picks 30 seconds, turns the nudge on, then confirms.
		addCall(shadowOf(activity).getNextStartedActivityForResult(), R.id.radioButton30Seconds, R.id.textViewNudge, R.id.buttonOK);
		// Allows 29 as well as 30, since a moment passes between scheduling and composing the
		// message.
		assertTrue(lastToast().matches("The call will come in (29|30) seconds"));
		assertEquals(R.drawable.phone_selected, toggleIcon());
		assertTrue(api.isScheduledCallExists());
		// The scheduled time and the flags must also be in stored preferences, not only in
		// Settings' fields.
		assertEquals(Settings.CallTime, Settings.Preferences.getLong("call_time", 0));
		assertTrue(Settings.Preferences.getBoolean("is_scheduled_call", false));
		assertTrue(Settings.Preferences.getBoolean("call_nudge", false));
	}

	@Test
	public void addCallTimeOfDayAndCancel() throws Exception {
		ScheduleCallActivity activity = startMain();
		activity.startActivityForResult(new Intent(activity, AddCallActivity.class), 60);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Cancel gives no call
		addCall(started, R.id.buttonCancel);
		assertFalse(api.isScheduledCallExists());
		// a time set on the picker selects the time of day: later today, then one already past (tomorrow)
		for (long offset : new long[] {2 * 3600000L, -60000L}) {
			Activity add = Robolectric.buildActivity(AddCallActivity.class, started.intent).setup().get();
			Date at = new Date(System.currentTimeMillis() + offset);
			TimePicker picker = add.findViewById(R.id.timePickerSchedule);
			picker.setCurrentHour(at.getHours());
			picker.setCurrentMinute(at.getMinutes());
			add.findViewById(R.id.buttonOK).performClick();
			Intent result = shadowOf(add).getResultIntent();
			int seconds = result.getIntExtra(AddCallActivity.RETURN_VAL_TIME_FOR_CALL, 0);
			int expected = (int) ((offset + 86400000L) % 86400000L / 1000) - at.getSeconds();
			// One second of slack covers the clock moving on between the screen's reading and the
			// expected value built here.
			assertTrue(seconds + " vs " + expected, Math.abs(seconds - expected) <= 1);
			assertFalse(result.getBooleanExtra(AddCallActivity.RETURN_VAL_NUDGE, true));
			// Each result is delivered as a new schedule, so the second one, nearly a day ahead,
			// is the one left.
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		}
		// 86,340 s less up to 59 s falls between 23 h 58 min and 23 h 59 min, hence a minute count
		// of 5 followed by any digit.
		assertTrue(lastToast(), lastToast().matches("The call will come in 23 hours, 5\\d minutes, \\d+ seconds from now"));
		assertTrue(api.isScheduledCallExists());
	}

	@Test
	public void toggleCancelsAndReschedules() throws Exception {
		startMain();
		toggle();
		assertTrue(api.isScheduledCallExists());
		// While a call is scheduled the latest wake lock is held; cancelling releases it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		toggle();
		assertFalse(api.isScheduledCallExists());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(R.drawable.phone_not_selected, toggleIcon());
		assertFalse(Settings.Preferences.getBoolean("is_scheduled_call", true));
		toggle();
		assertTrue(api.isScheduledCallExists());
		assertEquals(R.drawable.phone_selected, toggleIcon());
		assertTrue(Settings.Preferences.getBoolean("is_scheduled_call", false));
		// call_notification is not set in this test, and no notification is posted.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void scheduledCallRingsAndClearsTheFlag() throws Exception {
		prefs("contact_name", "Dana", "phone_number", "555", "call_nudge", true);
		startMain();
		Settings.CallTime = System.currentTimeMillis() + 1000; // the call comes in 1 s
		toggle();
		Intent call = awaitStartedActivity();
		assertEquals(IncommingCallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("Dana", call.getStringExtra(CallParameters.CONTACT_NAME));
		assertEquals("555", call.getStringExtra(CallParameters.PHONE_NUMBER));
		assertTrue(call.getBooleanExtra(CallParameters.NUDGE, false));
		// CALL_SOURCE is true for a scheduled call and false for a shake-triggered one.
		assertTrue(call.getBooleanExtra(CallParameters.CALL_SOURCE, false));
		for (int i = 0; i < 40 && Settings.Preferences.getBoolean("is_scheduled_call", true); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle(); // the main screen saves the flag on its UI thread
		}
		assertFalse(Settings.Preferences.getBoolean("is_scheduled_call", true));
		assertFalse(api.isScheduledCallExists());
	}

	private void move(CallGeneratorService service, float x, int times) {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sm).hasListener(service, accel));
		for (int i = 0; i < times; i++) {
			// Alternates +x and -x on the x axis with z near gravity, so each event reverses
			// direction.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {i % 2 == 0 ? x : -x, 0, 9}).build());
		}
	}

	@Test
	public void shakeBringsACall() throws Exception {
		prefs("contact_name", "Dana", "call_on_shake", true, "shake_delay_before_call", 1, "shake_on_screen_notify", true, "shake_vibrate", true);
		CallGeneratorService service = bindRealService();
		api = CallGeneratorServiceAPI.Stub.asInterface(service.onBind(new Intent(CallGeneratorService.class.getName())));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Twelve gentle movements of 2 stay below shake detection; six strong ones of 20 trigger
		// it.
		move(service, 2, 12);
		assertNull(lastToast());
		assertFalse(shadowOf(vibrator).isVibrating());
		move(service, 20, 6);
		assertEquals(app.getString(R.string.shake_detected), lastToast());
		// shake_vibrate gives a 1000 ms vibration.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		Intent call = awaitStartedActivity();
		assertEquals(IncommingCallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("Dana", call.getStringExtra(CallParameters.CONTACT_NAME));
		assertFalse(call.getBooleanExtra(CallParameters.CALL_SOURCE, true));
		assertFalse(call.getBooleanExtra(CallParameters.NUDGE, true));
	}

	@Test
	public void shakeRules() throws Exception {
		prefs("call_on_shake", true, "shake_delay_before_call", 1, "shake_on_screen_notify", true);
		CallGeneratorService service = bindRealService();
		api = CallGeneratorServiceAPI.Stub.asInterface(service.onBind(new Intent(CallGeneratorService.class.getName())));
		topTask(IncommingCallActivity.class); // during a fake call a shake brings no call
		move(service, 20, 6);
		assertNull(lastToast());
		topTask(ScheduleCallActivity.class);
		move(service, 20, 6);
		assertEquals(app.getString(R.string.shake_detected), lastToast());
		// shake_vibrate is not set in this test, so there is no vibration.
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertNotNull(awaitStartedActivity());
	}

	@Test
	public void aServiceStartedAgainWatchesForShakes() throws Exception {
		bindRealService();
		// startMain builds a fresh service controller after this one is destroyed; the new service
		// must register its listener again.
		mServiceController.destroy();
		startMain();
		assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(mServiceController.get(), accel));
	}

	@Test
	public void bootStartsTheService() {
		// The boot broadcast must lead to a started service intent that resolves to
		// CallGeneratorService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallGeneratorService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		// Starts that service as Android would, through startCommand with flags 0 and start id 1.
		mServiceController = Robolectric.buildService(CallGeneratorService.class, started).create().startCommand(0, 1);
		assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(mServiceController.get(), accel));
	}

	@Test
	public void scheduleNotificationNamesCallerAndTime() throws Exception {
		prefs("contact_name", "Dana", "call_notification", true);
		startMain();
		toggle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// Either CallTime or one second later is accepted, since the shown time may be taken a
		// moment after CallTime was set.
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		String text = shadowOf(n).getContentText().toString();
		assertTrue(text, text.equals("Dana will call at " + f.format(new Date(Settings.CallTime)))
				|| text.equals("Dana will call at " + f.format(new Date(Settings.CallTime + 1000))));
		assertEquals(R.drawable.ic_stat_notify_general, n.icon);
	}

	@Test
	public void vibrateOffStaysOffAfterLaterSaves() {
		// The click on textViewLogCall must leave vibrate off, and a later Settings.SaveSettings
		// must not turn it back on.
		startMain().findViewById(R.id.textViewLogCall).performClick();
		Settings.SaveSettings(); // as the shake options screen saves
		assertFalse(Settings.Vibrate);
		assertFalse(Settings.Preferences.getBoolean("ringtone_vibrate", true));
	}
}
