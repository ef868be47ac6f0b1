package oz.mobile.apps.callmepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = ScheduleCallActivityTest.ShadowFdImageDecoder.class)
public class ScheduleCallActivityTest extends AppTest {

	/** Robolectric's legacy graphics lack the SDK 35 file-descriptor decoder that ImageView.setImageURI uses */
	@Implements(ImageDecoder.class)
	public static class ShadowFdImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) throws IOException {
			return nCreate(new FileInputStream(fd), new byte[4096], animated, src);
		}
	}

	private static final String BELLS = "content://media/internal/audio/media/5";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<ScheduleCallActivity> controller;
	private ScheduleCallActivity activity;

	/** Contacts and media as the phone's providers would give them */
	public static class Provider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			if (uri.getAuthority().equals(MediaStore.AUTHORITY)) return cursor(new String[] {"_id", "title"}, 5, "Bells");
			if (uri.getPath().startsWith("/data/phones")) return cursor(new String[] {"data1"}, "555-0101", "555-0102");
			return cursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_ID, Contacts.PHOTO_URI},
					7, "Rina", 1, "3", "content://com.android.contacts/contacts/7/photo");
		}
		private static Cursor cursor(String[] columns, Object... values) {
			MatrixCursor c = new MatrixCursor(columns);
			for (int i = 0; i < values.length; i += columns.length) c.addRow(java.util.Arrays.copyOfRange(values, i, i + columns.length));
			return c;
		}
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) { return new android.os.Bundle(); }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
		Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(BELLS)), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private ScheduleCallActivity start(boolean firstLaunch) {
		if (!firstLaunch) prefs().edit().putBoolean("app_first_launch", false).commit();
		controller = Robolectric.buildActivity(ScheduleCallActivity.class).setup();
		return activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		return out.toByteArray();
	}

	private void servePicture(String uri, int w, int h) {
		byte[] bytes = png(w, h);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> new ByteArrayInputStream(bytes));
	}

	private int storedPictureWidth() {
		return BitmapFactory.decodeFile(app.getFileStreamPath("contact_image.png").getPath()).getWidth();
	}

	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void pause() {
		controller.pause();
	}

	@Test
	public void opensWithTheSavedSettingsAndSavesTheTypedCaller() {
		long callTime = 1_700_000_000_000L;
		prefs().edit().putString("contact_name", "Dana").putString("phone_number", "555").putBoolean("call_on_shake", true)
				.putBoolean("ringtone_vibrate", true).putBoolean("log_call_info", false).putLong("conversation_sounds", 4)
				.putString("ringtone_uri", BELLS).putLong("call_time", callTime)
				.putBoolean("is_scheduled_call", true).commit();
		start(false);
		assertEquals("Dana", text(R.id.editTextCallerName));
		assertEquals("555", text(R.id.editTextCallerPhoneNumber));
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxCallOnShake)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxVibrate)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxLogCall)).isChecked());
		assertEquals("Bells", text(R.id.textViewSelectRingtoneInfo));
		assertEquals("Breaking plates", text(R.id.textViewConversationInfo));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(callTime)), text(R.id.textViewScheduleTime));
		assertEquals(R.drawable.phone_selected, shadowOf(activity.findViewById(R.id.imageViewActivateCall).getBackground()).getCreatedFromResId());

		((TextView) activity.findViewById(R.id.editTextCallerName)).setText("Noa");
		((TextView) activity.findViewById(R.id.editTextCallerPhoneNumber)).setText("777");
		pause();
		assertEquals("Noa", prefs().getString("contact_name", null));
		assertEquals("777", prefs().getString("phone_number", null));
	}

	@Test
	public void aPickedContactFillsAndSavesTheCaller() {
		servePicture("content://com.android.contacts/contacts/7/photo", 30, 20);
		start(false);
		click(R.id.buttonPickContact);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, ScheduleCallActivity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("Rina", text(R.id.editTextCallerName));
		assertEquals("555-0101", text(R.id.editTextCallerPhoneNumber));
		assertEquals("Rina", prefs().getString("contact_name", null));
		assertEquals("555-0101", prefs().getString("phone_number", null));
		assertEquals(Uri.fromFile(app.getFileStreamPath("contact_image.png")).toString(), prefs().getString("contact_image_uri", null));
		assertEquals(30, storedPictureWidth());
	}

	@Test
	public void thePhotoMenuStoresGalleryAndCameraPicturesAndGoesBackToDefault() throws Exception {
		servePicture("content://gallery/1", 40, 20);
		start(false);
		ImageView photo = activity.findViewById(R.id.imageViewContactImage);
		photo.performClick();
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(activity).receiveResult(chooser, ScheduleCallActivity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		controller.pause().resume();
		assertEquals(40, storedPictureWidth());
		assertEquals(40, photo.getDrawable().getIntrinsicWidth());

		photo.performClick();
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(Environment.getExternalStorageDirectory(), "contact_image_tmp.jpg");
		java.nio.file.Files.write(shot.toPath(), png(24, 20));
		shadowOf(activity).receiveResult(camera, ScheduleCallActivity.RESULT_OK, null);
		assertEquals(24, storedPictureWidth());
		assertFalse(shot.exists());

		photo.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(R.drawable.call_contact_image, shadowOf(photo.getDrawable()).getCreatedFromResId());
		pause();
		assertNull(prefs().getString("contact_image_uri", null));
	}

	@Test
	public void thePickedRingtoneIsSavedAndItsTitleShown() {
		start(false);
		click(R.id.relativeLayoutSelectRingtone);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		Uri bells = Uri.parse(BELLS);
		shadowOf(activity).receiveResult(picker, ScheduleCallActivity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bells));
		assertEquals("Bells", text(R.id.textViewSelectRingtoneInfo));
		pause();
		assertEquals(bells.toString(), prefs().getString("ringtone_uri", null));
		controller.resume();
		click(R.id.relativeLayoutSelectRingtone);
		assertEquals(bells, shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
	}

	private AlertDialog chooseSounds(int... items) {
		click(R.id.textViewConversation);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		idle();
		for (int i : items) shadowOf(dialog).clickOnItem(i);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void conversationSoundsAreSavedAsABitMaskWithTheirSummary() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.baby_crying)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		start(false);
		assertEquals("None", text(R.id.textViewConversationInfo));
		chooseSounds(0, 2);
		assertEquals(5, prefs().getLong("conversation_sounds", 0));
		assertEquals("Multiple sounds selected", text(R.id.textViewConversationInfo));
		chooseSounds(0, 2, 1);
		assertEquals(2, prefs().getLong("conversation_sounds", 0));
		assertEquals("Baby crying", text(R.id.textViewConversationInfo));
		chooseSounds(1);
		assertEquals(0, prefs().getLong("conversation_sounds", -1));
		assertEquals("None", text(R.id.textViewConversationInfo));
	}

	@Test
	public void eachOptionIsSavedAtOnceAndCallOnShakeShowsTheAdvancedRow() {
		start(false);
		View advanced = activity.findViewById(R.id.relativeLayoutAdvanceShake);
		click(R.id.checkBoxCallOnShake);
		assertTrue(prefs().getBoolean("call_on_shake", false));
		assertEquals(View.VISIBLE, advanced.getVisibility());
		click(R.id.textViewCallOnShakeInfo);
		assertFalse(prefs().getBoolean("call_on_shake", true));
		assertEquals(View.GONE, advanced.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutLine2).getVisibility());
		click(R.id.textViewVibrate);
		assertTrue(prefs().getBoolean("ringtone_vibrate", false));
		click(R.id.checkBoxVibrate);
		assertFalse(prefs().getBoolean("ringtone_vibrate", true));
		click(R.id.checkBoxLogCall);
		assertFalse(prefs().getBoolean("log_call_info", true));
		click(R.id.textViewLogCall);
		assertTrue(prefs().getBoolean("log_call_info", false));
	}

	@Test
	public void theFirstLaunchPicksTheCallScreensAndOffersTheirSetup() {
		ShadowBuild.setManufacturer("samsung");
		start(true);
		assertEquals(2, prefs().getInt("incoming_screen_type", -1));
		assertEquals(0, prefs().getInt("call_screen_type", -1));
		assertFalse(prefs().getBoolean("app_first_launch", true));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfigCallScreenMenuActivity.class.getName(), setup.getComponent().getClassName());
		assertTrue(setup.getBooleanExtra("auto_start_screen_config", false));
	}
}
