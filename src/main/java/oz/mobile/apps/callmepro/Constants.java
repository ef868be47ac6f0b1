/*
 * Holds app-wide compile-time constants: build flags, the default name and version strings, file
 * names for crash logs and the contact image, and a contact image size limit. It also holds the
 * splash screen and rating prompt settings.
 */
package oz.mobile.apps.callmepro;

public class Constants {

	
	/**
	 * Developer debugging mode flag
	 */
	public static final boolean DEBUG = false;
	
	/**
	 *  Indicates if the version is a free version (or a commercial version as a paid app in market)
	 */
	public static final boolean FREE_VERSION = false;
	
	
	/**
	 * Holds the app default version
	 */
	public static final String DEFAULT_APP_VERSION = "0.1.1"; 
	
	/**
	 * Holds the app default name
	 */
	public static final String DEFAULT_APP_NAME = "Call Me! PRO";


	/**
     * Default time stamp value
     */
	public static final String DEFAULT_TIME_STAMP = "9/9/99";

	

	//Shake detection notification ID
	public static final int NOTIFICATION_ID_SHAKE_DETECTED = 1;

	
	//file name for the crash file
	public static final String CRASH_LOG_FILENAME = "crash.txt";
	public static final String CRASH_LOG_TMP_FILENAME = "crash_tmp.txt";

	
	public static final String CONTACT_IMAGE_FILE_NAME = "contact_image.png";
	/**
	 * The stored image and its temporary copy use different formats, PNG and JPEG; the size limit
	 * below works out to 96 × 1024 = 98,304 bytes.
	 */
	public static final String CONTACT_IMAGE_TMP_FILE_NAME = "contact_image_tmp.jpg";
	//max image size in bytes
	public static final int MAX_CONTACT_IMAGE_SIZE = 96 * 1024;
	
	
	
	public static final boolean SPLASH_SCREEN_FULLSCREEN = false;
	public static final int SPLASH_SCREEN_DURATION = 2000; // 2 seconds
	public static final boolean SPLASH_SCREEN_ON = false;
	
	
	//Rating dialog - launch request value
	public static final boolean RATING_PROMPT_TO_RATE_APP = true;
	public static final int RATING_DAYS_UNTIL_PROMPT = 1; //days
	public static final int RATING_LAUNCHES_UNTIL_PROMPT = 4; //launches count
}
