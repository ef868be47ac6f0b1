/*
 * Keeps the app's settings in public static fields, loaded from and saved to two SharedPreferences
 * stores: the default store for call, shake and screen options, and a private store holding the
 * labels shown on the call screens. Init must run first, because loadPreferences reads the context
 * it stores; savePreferences and both restore methods in turn use the store objects that
 * loadPreferences assigns. SaveSettings writes both stores, then copies a subset of the fields
 * into a SettingsAPI stub and passes that stub to the call generator service when a reference to
 * it has been set.
 */
package oz.mobile.apps.callmepro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import oz.mobile.app.CallGeneratorServiceAPI;
import oz.mobile.app.SettingsAPI;
import oz.mobile.common.AudioPlayer;

public class Settings 
{
	private static final String TAG = "Settings";
	
	/** The application context 
	 */
	private static Context AppContext = null;
	
	/** The reference to the call generator service object
	 */
	public static CallGeneratorServiceAPI CallGeneratorServieAPI = null;
	
	/**
	 * Working copies of the stored settings; a change to any of them reaches storage only through
	 * savePreferences and is lost if loadPreferences runs first. The initial values here hold only
	 * until loadPreferences replaces them, and for several fields its fallbacks differ from them.
	 */
	public static String ContactName = null;
	public static String PhoneNumber = null;
	public static boolean CallOnShake = false;
	public static boolean Vibrate = false;
	public static long ConversationSounds = 0;
	public static int ShakeDelayBeforeCall = 0; 
	public static boolean ShakeOnScreenNotify = false;
	public static boolean ShakeVibrate = false;
	public static boolean CallNotification = false;
	public static String RingtoneURI = null;
	public static boolean CallIsScheduled = false;
	/**
	 * Time in milliseconds, as produced by System.currentTimeMillis, which loadPreferences also
	 * uses as the fallback.
	 */
	public static long CallTime = 0;
	public static int ShakeSensitivity = 0;
	public static boolean AutoIncomingScreen = false;
	public static int IncomingScreenType = 0;
	public static int CallScreenType = 0;
	public static boolean CallNudge = false;
	public static String ContactImageURI = null;
	public static boolean AppFirstLaunch = false;
	public static boolean LogCall = false;
	
	/** The text in the incoming call screen
	 */
	public static String LNG_IncomingCall = null;
	/** The title in the voice call screen
	 */
	public static String LNG_VoiceCall = null;
	/** The text on hold button in the call screen
	 */
	public static String LNG_Hold = null;
	/** The text on add call button in the call screen
	 */
	public static String LNG_AddCall = null;
	/** The text on keypad button in the call screen
	 */
	public static String LNG_Keypad = null;
	/** The text on end call button in the call screen
	 */
	public static String LNG_EndCall = null;
	/** The text on speaker button in the call screen
	 */
	public static String LNG_Speaker = null;
	/** The text on mute button in the call screen
	 */
	public static String LNG_Mute = null;
	/** The text on bluetooth button in the call screen
	 */
	public static String LNG_Bluetooth = null;
	/** The text on reject button in the reject call options screen
	 */
	public static String LNG_RejectCall = null;
	
	/**
	 * Null until loadPreferences runs, so savePreferences, RestoreToDefault and
	 * RestoreScreenLanguageToDefault must not be called before Init.
	 */
	public static SharedPreferences Preferences = null;	
	public static SharedPreferences ScreenLanguagePreferences = null;
	

	public static final int[] SoundList =
	{
		R.raw.answer_me,
		R.raw.baby_crying,
		R.raw.breaking_plates,
		R.raw.fart,
		R.raw.hitler_01,
		R.raw.kadafi_01,
		R.raw.nasrallah_01,
		R.raw.ovadia_yosef_01,
		R.raw.phone_ring,
		R.raw.terrorist,
		R.raw.wasssup,		
	};
	
	/**
	 * Keys in the default preference store; renaming one makes values already stored under the old
	 * key unreadable, so loading falls back to its default.
	 */
	private static final String PREF_CONTACT_NAME = "contact_name";
	private static final String PREF_PHONE_NUMBER = "phone_number";
	private static final String PREF_CALL_ON_SHAKE = "call_on_shake";
	private static final String PREF_RINGTONE_VIBRATE = "ringtone_vibrate";
	private static final String PREF_CONVERSATION_SOUNDS = "conversation_sounds";
	private static final String PREF_SHAKE_DELAY_BEFORE_CALL = "shake_delay_before_call";
	private static final String PREF_SHAKE_ON_SCREEN_NOTIFY = "shake_on_screen_notify";
	private static final String PREF_SHAKE_VIBRATE = "shake_vibrate";
	private static final String PREF_SHOW_CALL_NOTIFICATION = "call_notification";
	private static final String PREF_RINGTONE_URI = "ringtone_uri";
	private static final String PREF_CALL_IS_SCHEDULED = "is_scheduled_call";
	private static final String PREF_CALL_TIME = "call_time";
	private static final String PREF_SHAKE_SENSITIVITY = "shake_sensitivity";
	private static final String PREF_AUTO_INCOMING_SCREEN = "auto_incoming_screen";
	private static final String PREF_INCOMING_SCREEN_TYPE = "incoming_screen_type";
	private static final String PREF_CALL_SCREEN_TYPE = "call_screen_type";
	private static final String PREF_CALL_NUDGE = "call_nudge";
	private static final String PREF_CONTACT_IMAGE_URI = "contact_image_uri";
	private static final String PREF_FIRST_APP_LAUNCH = "app_first_launch";
	private static final String PREF_LOG_CALL_INFO = "log_call_info";
	
	/* Screen Language related preferences */
	private static final String SHARED_PREF_SCREEN_LNG         = "screen_lng_pref";
	/**
	 * Keys in the separate screen language store, read and written only together with the LNG_
	 * fields.
	 */
	private static final String PREF_SCREEN_LNG_INCOMING_CALL  = "sc_lng_incoming_call";
	private static final String PREF_SCREEN_LNG_VOICE_CALL     = "sc_lng_voice_call";
	private static final String PREF_SCREEN_LNG_HOLD           = "sc_lng_hold";
	private static final String PREF_SCREEN_LNG_ADD_CALL       = "sc_lng_add_call";
	private static final String PREF_SCREEN_LNG_KEYPAD         = "sc_lng_keypad";
	private static final String PREF_SCREEN_LNG_END_CALL       = "sc_lng_end_call";
	private static final String PREF_SCREEN_LNG_SPEAKER        = "sc_lng_speaker";
	private static final String PREF_SCREEN_LNG_MUTE           = "sc_lng_mute";
	private static final String PREF_SCREEN_LNG_BLUETOOTH      = "sc_lng_bluetooth";
	private static final String PREF_SCREEN_LNG_REJECT_CALL    = "sc_lng_reject_call";
	
	
	/** The settings API object which is handed to the call generator service
	 */
	private static SettingsAPI.Stub sServiceSettings = new SettingsAPI.Stub()
	{
		// The stub's own copy of the settings, separate from the static fields; it changes only
		// through its setters, which SaveSettings calls. Until the first SaveSettings its getters
		// return these initial values, so call on shake and vibrate read true and sensitivity
		// reads 0.
		private String mContacName = null;
		private String mPhoneNumber = null;
		private boolean mCallOnShake = true;
		private boolean mVibrate = true;
		private long mConversationSounds = 0;
		private int mShakeDelayBeforeCall = 0;
		private boolean mOnScreenNotificationAfterShake = false;
		private boolean mVibrateAfterShake = false;
		private boolean mNotificationAfterShake = false;
		private int mShakeSensitivity = 0;
		private boolean mCallNudge = false;
		
		@Override
		public void setPhoneNumber(String phoneNumber) throws RemoteException 
		{
			mPhoneNumber = phoneNumber;
		}

		@Override
		public void setContactName(String contactName) throws RemoteException 
		{
			mContacName = contactName;
		}

		@Override
		public void setCallOnShake(boolean active) throws RemoteException 
		{
			mCallOnShake = active;
		}


		// Returns the value last passed to setPhoneNumber, or null if it was never called.
		@Override
		public String getPhoneNumber() throws RemoteException 
		{
			return mPhoneNumber;
		}


		@Override
		public String getContactName() throws RemoteException 
		{
			return mContacName;
		}


		@Override
		public boolean getCallOnShake() throws RemoteException 
		{
			return mCallOnShake;
		}

		@Override
		public void setVibrate(boolean active) throws RemoteException 
		{
			mVibrate = active;
		}

		@Override
		public boolean getVibrate() throws RemoteException 
		{
			return mVibrate;
		}

		@Override
		public void setConversationSounds(long sounds) throws RemoteException 
		{
			mConversationSounds = sounds; 
		}

		@Override
		public long getConversationSounds() throws RemoteException 
		{
			return mConversationSounds;
		}

		@Override
		public void setShakeDelayBeforeCall(int delay) throws RemoteException 
		{
			mShakeDelayBeforeCall = delay;
		}

		@Override
		public int getShakeDelayBeforeCall() throws RemoteException
		{
			return mShakeDelayBeforeCall;
		}

		// This and the next three methods declare no RemoteException, which an override may omit;
		// callers through the interface still have to handle it.
		@Override
		public void setOnScreenNotificationAfterShake(boolean show) 
		{
			mOnScreenNotificationAfterShake = show;
		}

		@Override
		public boolean getOnScreenNotificationAfterShake() 
		{
			return mOnScreenNotificationAfterShake;
		}

		@Override
		public void setVibrateAfterShake(boolean vibrate) 
		{
			mVibrateAfterShake = vibrate;
		}

		@Override
		public boolean getVibrateAfterShake() 
		{
			return mVibrateAfterShake;
		}

		@Override
		public void setNotificationAfterShake(boolean show) throws RemoteException 
		{
			mNotificationAfterShake = show;
		}

		@Override
		public boolean getNotificationAfterShake() throws RemoteException 
		{
			return mNotificationAfterShake;
		}

		// Holds 0 until SaveSettings copies ShakeSensitivity, whose fallback on load is 49, so the
		// two can differ before the first save.
		@Override
		public void setShakeSensitivity(int value) throws RemoteException 
		{
			mShakeSensitivity = value;
		}

		@Override
		public int getShakeSensitivity() throws RemoteException 
		{
			return mShakeSensitivity;
		}

		@Override
		public void setCallNudge(boolean nudge) throws RemoteException 
		{
			mCallNudge = nudge;
		}

		// Returns the value last set by setCallNudge, false before any call.
		@Override
		public boolean getCallNudge() throws RemoteException 
		{
			return mCallNudge;
		}
	}; 
	
	/** Initializes the settings class
	 *  @param c - the application context
	 */
	public static boolean Init(Context c)
	{
		// Nothing below sets this to false, so Init always returns true and the result carries no
		// failure information.
		boolean result = true;
		
		// Must come before loadPreferences, which reads AppContext both to open the stores and to
		// resolve the label resources.
		AppContext = c;
		AudioPlayer.init(AppContext);		
		loadPreferences();
		
		return result;
	}
	
	/** Loads preferences from storage device
	 */
	public static void loadPreferences()
	{
		// Fetched again on each call, so a reload after clear reads the store's current contents.
		Preferences = PreferenceManager.getDefaultSharedPreferences(AppContext);
		
		ContactName = Preferences.getString(PREF_CONTACT_NAME, null);
		PhoneNumber = Preferences.getString(PREF_PHONE_NUMBER, null);
		CallOnShake = Preferences.getBoolean(PREF_CALL_ON_SHAKE, false);
		Vibrate = Preferences.getBoolean(PREF_RINGTONE_VIBRATE, false);
		ConversationSounds = Preferences.getLong(PREF_CONVERSATION_SOUNDS, 0);
		ShakeDelayBeforeCall = Preferences.getInt(PREF_SHAKE_DELAY_BEFORE_CALL, 0);
		// When the key is absent this falls back to true, unlike its field initialiser;
		// AppFirstLaunch and LogCall below do the same.
		ShakeOnScreenNotify = Preferences.getBoolean(PREF_SHAKE_ON_SCREEN_NOTIFY, true);
		ShakeVibrate = Preferences.getBoolean(PREF_SHAKE_VIBRATE, false);
		CallNotification = Preferences.getBoolean(PREF_SHOW_CALL_NOTIFICATION, false);
		RingtoneURI = Preferences.getString(PREF_RINGTONE_URI, null);
		CallIsScheduled = Preferences.getBoolean(PREF_CALL_IS_SCHEDULED, false);
		// With no stored value, each load before the first save yields a different time, the
		// moment of loading.
		CallTime = Preferences.getLong(PREF_CALL_TIME, System.currentTimeMillis());
		ShakeSensitivity = Preferences.getInt(PREF_SHAKE_SENSITIVITY, 49);
		AutoIncomingScreen = Preferences.getBoolean(PREF_AUTO_INCOMING_SCREEN, false);
		// The fallback screen types come from constants of the two call activities, so changing
		// those constants changes the default for users with nothing stored.
		IncomingScreenType = Preferences.getInt(PREF_INCOMING_SCREEN_TYPE, IncommingCallActivity.SCREEN_TYPE_ANDROID_2_3_NO_PIC);
		CallScreenType = Preferences.getInt(PREF_CALL_SCREEN_TYPE, CallActivity.SCREEN_TYPE_GALAXY_S);
		CallNudge = Preferences.getBoolean(PREF_CALL_NUDGE, false);
		ContactImageURI = Preferences.getString(PREF_CONTACT_IMAGE_URI, null);
		AppFirstLaunch = Preferences.getBoolean(PREF_FIRST_APP_LAUNCH, true);
		LogCall = Preferences.getBoolean(PREF_LOG_CALL_INFO, true);
		
		// Labels live in their own private store so RestoreScreenLanguageToDefault can clear them
		// without touching the other settings.
		ScreenLanguagePreferences = AppContext.getSharedPreferences(SHARED_PREF_SCREEN_LNG, Context.MODE_PRIVATE);
		
		// The fallback is an app string resource resolved through AppContext, so it follows the
		// current locale; once savePreferences has stored a label, that stored text wins over the
		// resource even if the locale later changes.
		LNG_IncomingCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_INCOMING_CALL, AppContext.getString(R.string.screen_language_incoming_call));
		LNG_VoiceCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_VOICE_CALL, AppContext.getString(R.string.screen_language_voice_call));
		LNG_Hold = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_HOLD, AppContext.getString(R.string.screen_language_hold));
		LNG_AddCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_ADD_CALL, AppContext.getString(R.string.screen_language_add_call));
		LNG_Keypad = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_KEYPAD, AppContext.getString(R.string.screen_language_keypad));
		LNG_EndCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_END_CALL, AppContext.getString(R.string.screen_language_end_call));
		LNG_Speaker = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_SPEAKER, AppContext.getString(R.string.screen_language_speaker));
		LNG_Mute = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_MUTE, AppContext.getString(R.string.screen_language_mute));
		LNG_Bluetooth = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_BLUETOOTH, AppContext.getString(R.string.screen_language_bluetooth));
		// The reject label falls back to the reject_call_with_message resource rather than a
		// screen_language_ one.
		LNG_RejectCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_REJECT_CALL, AppContext.getString(R.string.reject_call_with_message));
		
		
	}
	
	/** Saves preferences to storage device
	 */
	public static void savePreferences()
	{
		// Writes every field, including null strings; SharedPreferences treats putString with null
		// as removing the key, so the next load returns that field's fallback.
		SharedPreferences.Editor editor = Preferences.edit();
				
		editor.putString(PREF_CONTACT_NAME, ContactName);
		editor.putString(PREF_PHONE_NUMBER, PhoneNumber);
		editor.putBoolean(PREF_CALL_ON_SHAKE, CallOnShake);
		editor.putBoolean(PREF_RINGTONE_VIBRATE, Vibrate);
		editor.putLong(PREF_CONVERSATION_SOUNDS, ConversationSounds);
		editor.putInt(PREF_SHAKE_DELAY_BEFORE_CALL, ShakeDelayBeforeCall);
		editor.putBoolean(PREF_SHAKE_ON_SCREEN_NOTIFY, ShakeOnScreenNotify);
		editor.putBoolean(PREF_SHAKE_VIBRATE, ShakeVibrate);
		editor.putBoolean(PREF_SHOW_CALL_NOTIFICATION, CallNotification);
		editor.putString(PREF_RINGTONE_URI, RingtoneURI);
		editor.putBoolean(PREF_CALL_IS_SCHEDULED, CallIsScheduled);
		editor.putLong(PREF_CALL_TIME, CallTime);
		editor.putInt(PREF_SHAKE_SENSITIVITY, ShakeSensitivity);
		editor.putBoolean(PREF_AUTO_INCOMING_SCREEN, AutoIncomingScreen);
		editor.putInt(PREF_INCOMING_SCREEN_TYPE, IncomingScreenType);
		editor.putInt(PREF_CALL_SCREEN_TYPE, CallScreenType);
		editor.putBoolean(PREF_CALL_NUDGE, CallNudge);
		editor.putString(PREF_CONTACT_IMAGE_URI, ContactImageURI);
		editor.putBoolean(PREF_FIRST_APP_LAUNCH, AppFirstLaunch);
		editor.putBoolean(PREF_LOG_CALL_INFO, LogCall);
		
		// commit writes synchronously and returns whether it succeeded; the result is not checked,
		// and the two stores are committed separately, so one can be written while the other is
		// not.
		editor.commit();
		
		// Second store, written with the same pattern for the ten labels.
		editor = ScreenLanguagePreferences.edit();
		
		editor.putString(PREF_SCREEN_LNG_INCOMING_CALL, LNG_IncomingCall);
		editor.putString(PREF_SCREEN_LNG_VOICE_CALL, LNG_VoiceCall);
		editor.putString(PREF_SCREEN_LNG_HOLD, LNG_Hold);
		editor.putString(PREF_SCREEN_LNG_ADD_CALL, LNG_AddCall);
		editor.putString(PREF_SCREEN_LNG_KEYPAD, LNG_Keypad);
		editor.putString(PREF_SCREEN_LNG_END_CALL, LNG_EndCall);
		editor.putString(PREF_SCREEN_LNG_SPEAKER, LNG_Speaker);
		editor.putString(PREF_SCREEN_LNG_MUTE, LNG_Mute);
		editor.putString(PREF_SCREEN_LNG_BLUETOOTH, LNG_Bluetooth);
		editor.putString(PREF_SCREEN_LNG_REJECT_CALL, LNG_RejectCall);
		
		editor.commit();
	}
	
	/** Restores screen language preferences to defaults
	 */
	public static void RestoreScreenLanguageToDefault()
	{
		// Clearing and committing first makes the reload below find no labels and use the string
		// resources. The reload also rereads every other field from the default store, discarding
		// unsaved changes to them.
		SharedPreferences.Editor editor = ScreenLanguagePreferences.edit();
		
		editor.clear();
		editor.commit();
				
		loadPreferences();
	}
			
	/** Restores settings to default values 
	 */
	public static void RestoreToDefault()
	{
		// Empties the default store so every field takes its loadPreferences fallback, for example
		// ShakeSensitivity becomes 49 and AppFirstLaunch becomes true.
		SharedPreferences.Editor editor = Preferences.edit();

		editor.clear();
		editor.commit();
		
		// Also resets the labels, so a full restore leaves neither store with stored values.
		RestoreScreenLanguageToDefault();
		
		loadPreferences();		
	}
	
	/** Saves settings
	 */
	public static void SaveSettings()
	{
		// Storage is written first, so the settings persist even when the service cannot be
		// reached below.
		savePreferences();
		//If call generator service is running 
		//Transfer settings to it
		
		try
		{
			// Only the eleven settings the stub has setters for are copied; ringtone, schedule,
			// screen types, image and logging flags stay local. These calls go straight to the
			// local stub object.
			sServiceSettings.setContactName(ContactName);
			sServiceSettings.setPhoneNumber(PhoneNumber);
			sServiceSettings.setCallOnShake(CallOnShake);
			sServiceSettings.setVibrate(Vibrate);
			sServiceSettings.setConversationSounds(ConversationSounds);
			sServiceSettings.setShakeDelayBeforeCall(ShakeDelayBeforeCall);
			sServiceSettings.setOnScreenNotificationAfterShake(ShakeOnScreenNotify);
			sServiceSettings.setVibrateAfterShake(ShakeVibrate);
			sServiceSettings.setNotificationAfterShake(CallNotification);
			sServiceSettings.setShakeSensitivity(ShakeSensitivity);
			sServiceSettings.setCallNudge(CallNudge);
			
			// Null when no service reference is set; the stub is still updated and will be handed
			// over by a later SaveSettings once a reference exists.
			if (CallGeneratorServieAPI != null)
			{
				// Hands over the stub object itself, so the service reads the values through its
				// getters. A RemoteException from this call ends up in the catch below and is
				// discarded.
				CallGeneratorServieAPI.updateSettings(sServiceSettings);
			}
		}
		catch (RemoteException e)
		{
			// failure to reach the service is ignored
		}
	}
}
