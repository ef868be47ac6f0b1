/*
 * Tests ScheduleCallActivity and EditImageActivity under Robolectric against a fake contacts and
 * media provider. Provider answers both authorities with fixed rows, and serve() backs a content
 * URI with a blank PNG of a chosen size. The picture the app keeps is read back from
 * contact_image.png, so tests tell pictures apart by width and height. start() closes any running
 * activity before building the next, so one controller is live and tearDown can end it; the
 * no-argument start() also clears the first-launch flag. Results are fed through the shadow's
 * receiveResult, and saved options are read straight from the default preferences.
 */
package oz.mobile.apps.callmepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;
import java.io.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/**
 * Installs the decoder shadow below and has Robolectric instrument the oz.mobile.common package as
 * well.
 */
@Config(shadows = ScheduleCallActivityTest.FdImageDecoder.class, instrumentedPackages = "oz.mobile.common")
public class ScheduleCallActivityTest extends AppTest {
	/**
	 * BELLS is the ringtone the fake media store lists as id 5; PHOTO is the photo URI it gives
	 * for contact 7.
	 */
	static final String BELLS = "content://media/internal/audio/media/5", PHOTO = "content://com.android.contacts/contacts/7/photo";
	final Context app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The file in app storage where the caller picture is kept.
	 */
	final File image = app.getFileStreamPath("contact_image.png");
	/**
	 * Kept so close() can pause, stop and destroy the running activity before another starts.
	 */
	ActivityController<? extends Activity> controller;
	Activity activity;

	/** Robolectric's legacy graphics lack the SDK 35 decoder from a file descriptor that ImageView.setImageURI uses */
	@Implements(ImageDecoder.class)
	public static class FdImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) throws IOException {
			// Opens the descriptor as a stream with a 4096-byte buffer and passes it to the
			// stream-based native constructor.
			return nCreate(new FileInputStream(fd), new byte[4096], animated, src);
		}
	}

	/** The phone's contacts and media */
	public static class Provider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Media queries get one row (5, Bells) and phone queries two data1 rows, 555-0101 and
			// 555-0102. Any other query gets contact 7, Rina, with a phone, photo id 3 and photo
			// URI PHOTO.
			if (uri.getAuthority().equals(MediaStore.AUTHORITY)) return rows(2, "_id", "title", 5, "Bells");
			if (uri.getPath().startsWith("/data/phones")) return rows(1, "data1", "555-0101", "555-0102");
			return rows(5, "_id", "display_name", "has_phone_number", "photo_id", "photo_uri", 7, "Rina", 1, "3", PHOTO);
		}
		/**
		 * The first n values name the columns, and the rest fill rows n at a time. For example,
		 * rows(2, "_id", "title", 5, "Bells") gives columns _id and title and one row (5, Bells).
		 */
		static Cursor rows(int n, Object... v) {
			MatrixCursor c = new MatrixCursor(Arrays.copyOf(v, n, String[].class));
			for (int i = n; i < v.length; i += n) c.addRow(Arrays.copyOfRange(v, i, i + n));
			return c;
		}
		public Bundle call(String m, String a, Bundle e) { return new Bundle(); }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		// One provider class serves both the contacts and the media authority.
		Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
		Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
		// Lets the shadow player play BELLS, for one second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(BELLS)), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		close();
	}

	/**
	 * Does nothing if no activity is running; nulling controller stops a later call from tearing
	 * the same activity down again.
	 */
	void close() {
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
	}

	<T extends Activity> T start(Class<T> c) {
		close();
		ActivityController<T> ac = Robolectric.buildActivity(c).setup();
		controller = ac;
		return (T) (activity = ac.get());
	}

	void start() {
		// Marks the first launch as done so the first-launch screen choice and its dialog stay
		// away.
		prefs.edit().putBoolean("app_first_launch", false).commit();
		start(ScheduleCallActivity.class);
	}

	String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }
	boolean checked(int id) { return ((CheckBox) activity.findViewById(id)).isChecked(); }
	void click(int id) { activity.findViewById(id).performClick(); }
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
	/**
	 * Takes the intent of the next activity started for a result.
	 */
	Intent started() { return shadowOf(activity).getNextStartedActivityForResult().intent; }
	/**
	 * Answers request with RESULT_OK and data, as if the started activity had returned them.
	 */
	void result(Intent request, Intent data) { shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data); }

	/**
	 * A blank PNG; only its size matters to the tests.
	 */
	static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Each open of uri reads a fresh stream over the same PNG bytes.
	 */
	void serve(String uri, int w, int h) {
		byte[] b = png(w, h);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> new ByteArrayInputStream(b));
	}

	Bitmap stored() { return BitmapFactory.decodeFile(image.getPath()); }

	@Test
	public void opensWithTheSavedSettingsAndSavesTheTypedCaller() {
		// A fixed time in epoch milliseconds; the expected text formats it as HH:mm in the default
		// time zone.
		long time = 1_700_000_000_000L;
		// conversation_sounds 4 is bit 2 alone, which the summary names Breaking plates.
		prefs.edit().putString("contact_name", "Dana").putString("phone_number", "555").putBoolean("call_on_shake", true)
				.putBoolean("ringtone_vibrate", true).putBoolean("log_call_info", false).putLong("conversation_sounds", 4)
				.putString("ringtone_uri", BELLS).putLong("call_time", time).putBoolean("is_scheduled_call", true).commit();
		start();
		assertEquals("Dana 555 Bells Breaking plates " + new SimpleDateFormat("HH:mm").format(new Date(time)),
				String.join(" ", text(R.id.editTextCallerName), text(R.id.editTextCallerPhoneNumber), text(R.id.textViewSelectRingtoneInfo),
						text(R.id.textViewConversationInfo), text(R.id.textViewScheduleTime)));
		assertTrue(checked(R.id.checkBoxCallOnShake) && checked(R.id.checkBoxVibrate) && !checked(R.id.checkBoxLogCall));
		// A saved scheduled call shows as the selected phone background.
		assertEquals(R.drawable.phone_selected, shadowOf(activity.findViewById(R.id.imageViewActivateCall).getBackground()).getCreatedFromResId());
		((TextView) activity.findViewById(R.id.editTextCallerName)).setText("Noa");
		((TextView) activity.findViewById(R.id.editTextCallerPhoneNumber)).setText("777");
		// Pausing saves the typed name and number.
		controller.pause();
		assertEquals("Noa 777", prefs.getString("contact_name", null) + " " + prefs.getString("phone_number", null));
	}

	@Test
	public void aPickedContactFillsAndSavesTheCaller() {
		// Contact 7's photo is served 30 by 20, so a stored width of 30 proves the photo was
		// copied.
		serve(PHOTO, 30, 20);
		start();
		click(R.id.buttonPickContact);
		Intent pick = started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The fake provider resolves the picked contact to Rina and the first of its two numbers.
		result(pick, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("Rina 555-0101", text(R.id.editTextCallerName) + " " + text(R.id.editTextCallerPhoneNumber));
		assertEquals("Rina 555-0101", prefs.getString("contact_name", null) + " " + prefs.getString("phone_number", null));
		// The copied photo goes to contact_image.png, and that file's URI is saved.
		assertEquals(Uri.fromFile(image).toString(), prefs.getString("contact_image_uri", null));
		assertEquals(30, stored().getWidth());
	}

	@Test
	public void thePhotoMenuStoresGalleryAndCameraPicturesAndGoesBackToDefault() throws Exception {
		serve("content://gallery/1", 40, 20);
		start();
		ImageView photo = activity.findViewById(R.id.imageViewContactImage);
		photo.performClick();
		// With no picture set, the menu has two items, and item 1 asks for a gallery picture
		// through a chooser.
		assertEquals(2, dialog().getListView().getCount());
		shadowOf(dialog()).clickOnItem(1);
		Intent gallery = started();
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
		result(gallery, new Intent().setData(Uri.parse("content://gallery/1")));
		// After a pause and resume, the 40 px wide gallery picture must be both stored and shown.
		controller.pause().resume();
		assertEquals(40, stored().getWidth());
		assertEquals(40, photo.getDrawable().getIntrinsicWidth());

		photo.performClick();
		// Once a picture is set, the menu has four items: 0 goes back to the default, 1 opens the
		// editor and 2 takes a camera shot.
		assertEquals(4, dialog().getListView().getCount());
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(EditImageActivity.class.getName(), started().getComponent().getClassName());
		photo.performClick();
		shadowOf(dialog()).clickOnItem(2);
		Intent camera = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data; the app reads contact_image_tmp.jpg from external
		// storage, stores it and deletes it.
		File shot = new File(Environment.getExternalStorageDirectory(), "contact_image_tmp.jpg");
		Files.write(shot.toPath(), png(24, 20));
		result(camera, null);
		assertEquals(24, stored().getWidth());
		assertFalse(shot.exists());

		photo.performClick();
		shadowOf(dialog()).clickOnItem(0);
		// Item 0 shows the default drawable again, and on pause contact_image_uri is removed.
		assertEquals(R.drawable.call_contact_image, shadowOf(photo.getDrawable()).getCreatedFromResId());
		controller.pause();
		assertFalse(prefs.contains("contact_image_uri"));
	}

	@Test
	public void turnThenOkSavesThePictureAndFlipThenCancelLeavesIt() throws Exception {
		// With no stored picture, EditImageActivity finishes at once.
		assertTrue(start(EditImageActivity.class).isFinishing());
		// A 40 by 20 picture, so one quarter turn makes it 20 by 40.
		Files.write(image.toPath(), png(40, 20));
		start(EditImageActivity.class);
		click(R.id.imageViewRotateClockwise);
		click(R.id.textViewOK);
		click(R.id.imageViewRotateClockwise); // while saving: the picture being saved stays as it is
		// A width of 20 means only the first turn was applied.
		assertEquals(20, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewEditableImage)).getDrawable()).getBitmap().getWidth());
		// Polls 10 ms at a time, for up to about two seconds, until saving finishes the activity.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) Thread.sleep(10);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(20, stored().getWidth());
		assertEquals(40, stored().getHeight());
		// The bytes before the flip, to show Cancel writes nothing.
		byte[] before = Files.readAllBytes(image.toPath());
		start(EditImageActivity.class);
		click(R.id.imageViewFlipHorizontal);
		click(R.id.textViewCancel);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertArrayEquals(before, Files.readAllBytes(image.toPath()));
	}

	@Test
	public void thePickedRingtoneIsSavedAndItsTitleShown() {
		start();
		click(R.id.relativeLayoutSelectRingtone);
		Intent picker = started();
		// With no saved ringtone, the picker opens on the system default.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		result(picker, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(BELLS)));
		assertEquals("Bells", text(R.id.textViewSelectRingtoneInfo));
		controller.pause();
		assertEquals(BELLS, prefs.getString("ringtone_uri", null));
		// After the pause has saved BELLS, the picker opens on it.
		controller.resume();
		click(R.id.relativeLayoutSelectRingtone);
		assertEquals(Uri.parse(BELLS), started().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
	}

	/**
	 * Opens the sound dialog, toggles each listed item in order and confirms with OK. Idling lets
	 * the dialog appear and lets the choice reach the screen.
	 */
	void chooseSounds(int... items) {
		click(R.id.textViewConversation);
		idle();
		for (int i : items) shadowOf(dialog()).clickOnItem(i);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void conversationSoundsAreSavedAsABitMaskWithTheirSummary() {
		List<ShadowMediaPlayer> played = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		// Registers every bundled sound, by its resource URI, so the preview players can play it.
		for (int id : Settings.SoundList)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		start();
		assertEquals("None", text(R.id.textViewConversationInfo));
		// Items 0 and 2 set bits 1 and 4, saved as 5.
		chooseSounds(0, 2);
		assertEquals(ShadowMediaPlayer.State.END, played.get(0).getState()); // the first preview is released for the second
		assertEquals(5, prefs.getLong("conversation_sounds", 0));
		assertEquals("Multiple sounds selected", text(R.id.textViewConversationInfo));
		// Clicking 0 and 2 again unchecks them and checking 1 leaves 2 (bit 1), named Baby crying;
		// the last preview ends stopped.
		chooseSounds(0, 2, 1);
		assertEquals(ShadowMediaPlayer.State.STOPPED, played.get(played.size() - 1).getState());
		assertEquals(2, prefs.getLong("conversation_sounds", 0));
		assertEquals("Baby crying", text(R.id.textViewConversationInfo));
		// Unchecking the only sound saves 0, shown as None.
		chooseSounds(1);
		assertEquals(0, prefs.getLong("conversation_sounds", -1));
		assertEquals("None", text(R.id.textViewConversationInfo));
	}

	@Test
	public void eachOptionIsSavedAtOnceAndCallOnShakeShowsTheAdvancedRow() {
		start();
		// The advanced shake row is hidden until call on shake is on, and after a fresh start it
		// is still shown.
		assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutAdvanceShake).getVisibility());
		click(R.id.checkBoxCallOnShake);
		assertTrue(prefs.getBoolean("call_on_shake", false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutAdvanceShake).getVisibility());
		start();
		View advanced = activity.findViewById(R.id.relativeLayoutAdvanceShake);
		assertEquals(View.VISIBLE, advanced.getVisibility());
		// Clicking an option's label toggles it like its checkbox and saves at once.
		click(R.id.textViewCallOnShakeInfo);
		assertFalse(prefs.getBoolean("call_on_shake", true));
		assertEquals(View.GONE, advanced.getVisibility());
		click(R.id.textViewVibrate);
		assertTrue(prefs.getBoolean("ringtone_vibrate", false));
		click(R.id.checkBoxLogCall);
		assertFalse(prefs.getBoolean("log_call_info", true));
		click(R.id.textViewLogCall);
		assertTrue(prefs.getBoolean("log_call_info", false));
	}

	@Test
	public void theFirstLaunchPicksTheCallScreensAndOffersTheirSetup() {
		// On a first launch with this manufacturer, the app saves incoming style 2 and call style
		// 0 and clears the first-launch flag. Its dialog's OK opens ConfigCallScreenMenuActivity
		// set to start configuring at once.
		ShadowBuild.setManufacturer("samsung");
		start(ScheduleCallActivity.class);
		assertEquals("2 0 false", prefs.getInt("incoming_screen_type", -1) + " " + prefs.getInt("call_screen_type", -1) + " " + prefs.getBoolean("app_first_launch", true));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfigCallScreenMenuActivity.class.getName(), setup.getComponent().getClassName());
		assertTrue(setup.getBooleanExtra("auto_start_screen_config", false));
	}

	/**
	 * Each start counts as one launch.
	 */
	void launches(int n) {
		for (int i = 0; i < n; i++) start();
	}

	@Test
	public void theRatingPromptComesOnTheFourthLaunchADayLaterAndOpensTheStore() {
		// Two launches, a day passes, and the third launch still shows no prompt. The fourth shows
		// it, and OK opens this package's store page; afterwards no prompt is left showing.
		launches(2);
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		launches(1);
		assertNull(dialog());
		launches(1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=oz.mobile.apps.callmepro", shadowOf(activity).getNextStartedActivity().getDataString());
		launches(4);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void noRatingPromptAfterACrash() {
		launches(1);
		// One crash, passed to the default handler, is enough to hold the prompt back even though
		// a day passes and the launch count reaches four.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		launches(3);
		assertNull(dialog());
	}
}
