/*
 * Shows a menu of three rows, each opening a configuration screen for a result: the incoming call
 * screen, the outgoing call screen and ConfigScreenLanguageActivity. The first two are both
 * ConfigCallScreenActivity, told apart by the "screen_type" extra, 0 or 1. When started with the
 * PARAM_AUTO_START_SCREEN_CONFIG extra, the menu opens the incoming call screen at once and
 * records that in mIsAutoLaunch. The first OK result from that screen then sets
 * Settings.CallScreenType from Settings.IncomingScreenType. The flag is cleared at that point, so
 * later visits never change it again.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

public class ConfigCallScreenMenuActivity extends Activity {
	
	private static final String TAG = "ConfigCallScreenMenuActivity"; //ONLY FOR DEBUGGING
	
	/**
	 * Request codes keep the three child screens' results apart in onActivityResult; only the
	 * incoming call code is acted on there, and the other two go straight to the superclass.
	 */
	private static final int REQUEST_CODE_CHANGE_INCOMING_CALL_SCREEN = 10;
	private static final int REQUEST_CODE_CHANGE_CALL_SCREEN = 20;
	private static final int REQUEST_CODE_CHANGE_SCREEN_LANGUAGE = 30;
	
	
	//global variable to access from the member var listeners
	private Activity mActivity = null;
	
	private RelativeLayout mRelativeLayoutIncomingCallScreen = null;
	private RelativeLayout mRelativeLayoutCallScreen = null;
	private RelativeLayout mRelativeLayoutScreenLanguage = null;
	private AdView mAdViewBanner = null;
	private boolean mIsAutoLaunch = false; 
	
	
	//is this the first launch of the screen - used for managing screens flow
	public static final String PARAM_AUTO_START_SCREEN_CONFIG = "auto_start_screen_config";
	
	/**
	 * Shares launchIncomingCallConfigActivity with the auto-launch path in onCreate, so both open
	 * the same screen type with the same request code.
	 */
	private View.OnClickListener mRelativeLayoutIncomingCallScreenOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			launchIncomingCallConfigActivity();
		}
	};
	
	private View.OnClickListener mRelativeLayoutCallScreenOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ConfigCallScreenActivity.class);
			intent.putExtra(ConfigCallScreenActivity.PARAM_SCREEN_TYPE, ConfigCallScreenActivity.SCREEN_TYPE_CALL);
			ConfigCallScreenMenuActivity.this.startActivityForResult(intent, REQUEST_CODE_CHANGE_CALL_SCREEN);
		}
	};
	
	private View.OnClickListener mRelativeLayoutScreenLanguageOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ConfigScreenLanguageActivity.class);
			ConfigCallScreenMenuActivity.this.startActivityForResult(intent, REQUEST_CODE_CHANGE_SCREEN_LANGUAGE);
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		setContentView(R.layout.config_call_screen_menu);
		
		mRelativeLayoutIncomingCallScreen = (RelativeLayout)findViewById(R.id.relativeLayoutIncomingCallScreen);
		mRelativeLayoutCallScreen = (RelativeLayout)findViewById(R.id.relativeLayoutCallScreen);
		mRelativeLayoutScreenLanguage = (RelativeLayout)findViewById(R.id.relativeLayoutScreenLanguage);
		mAdViewBanner =(AdView)findViewById(R.id.adview_banner);
		
		mRelativeLayoutIncomingCallScreen.setOnClickListener(mRelativeLayoutIncomingCallScreenOnClickListener);
		mRelativeLayoutCallScreen.setOnClickListener(mRelativeLayoutCallScreenOnClickListener);
		mRelativeLayoutScreenLanguage.setOnClickListener(mRelativeLayoutScreenLanguageOnClickListener);
		
		//determine if the activity was auto launched
		Bundle b = getIntent().getExtras();
		// getExtras gives null when the intent carries no extras, hence the null check; only the
		// key's presence counts and its value is never read.
		if (b != null && b.containsKey(PARAM_AUTO_START_SCREEN_CONFIG)) {
			//auto launched: open the incoming call screen config right away
			mIsAutoLaunch = true;
			launchIncomingCallConfigActivity();
		}
	}

	private void launchIncomingCallConfigActivity() {
		Intent intent = new Intent(mActivity, ConfigCallScreenActivity.class);
		intent.putExtra(ConfigCallScreenActivity.PARAM_SCREEN_TYPE, ConfigCallScreenActivity.SCREEN_TYPE_INCOMING_CALL);
		startActivityForResult(intent, REQUEST_CODE_CHANGE_INCOMING_CALL_SCREEN);
	}
	
	private void updateFromSettings() {
		
	}

	@Override
	protected void onResume() {
		updateFromSettings();
		super.onResume();
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		
			case REQUEST_CODE_CHANGE_INCOMING_CALL_SCREEN :
				// A cancel, or any return after the first one, leaves CallScreenType alone.
				// Example: IncomingScreenType 3 gives CallScreenType 1; any other value, such as
				// 2, gives 0. Either choice is persisted through Settings.SaveSettings.
				if (mIsAutoLaunch && resultCode == Activity.RESULT_OK) {
					mIsAutoLaunch = false;
					
					//pick the call screen type according to the chosen incoming screen type
					if (Settings.IncomingScreenType == IncommingCallActivity.SCREEN_TYPE_ANDROID_4_0_DEFAULT) {
						Settings.CallScreenType = CallActivity.SCREEN_TYPE_ICS;
					} else {
						Settings.CallScreenType = CallActivity.SCREEN_TYPE_GALAXY_S;
					}
					Settings.SaveSettings();
				}
			    break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
