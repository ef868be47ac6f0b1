/*
 * Lets the user edit the ten labels shown on the call screen, each held in a Settings.LNG_ field
 * and mirrored in one EditText. onCreate fills the fields from Settings through updateFromSettings
 * and loadLanguage. It also presets the result to RESULT_CANCELED, so Cancel or the back key
 * report no change. OK copies every field back into Settings, persists them and returns RESULT_OK.
 * Default restores the Settings values after a yes/no prompt and refills the fields without
 * closing the screen.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.ads.AdView;

public class ConfigScreenLanguageActivity extends Activity {
	
	private static final String TAG = "ConfigScreenLanguageActivity"; //ONLY FOR DEBUGGING
	
	//global variable to access from the member var listeners
	private Activity mActivity = null;
	
	
	private AdView mAdViewBanner = null;
	/**
	 * Set in onResume and never reset; saveSettings does nothing until then, so a save can't run
	 * before the fields have been filled from Settings.
	 */
	private boolean mFinishedLoading = false;

	private Button mButtonCancel = null;
	private Button mButtonOK = null;
	private Button mButtonDefault = null;
	
	private EditText mEditTextIncomingCall = null;
	private EditText mEditTextVoiceCall = null;
	private EditText mEditTextHold = null;
	private EditText mEditTextAddCall = null;
	private EditText mEditTextKeypad = null;
	private EditText mEditTextEndCall = null;
	private EditText mEditTextSpeaker = null;
	private EditText mEditTextMute = null;
	private EditText mEditTextBluetooth = null;
	private EditText mEditTextRejectCall = null;
	
	private View.OnClickListener mButtonDefaultOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			AlertDialog alert = new AlertDialog.Builder(mActivity)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.restore_language_to_default))
				.setPositiveButton(getString(R.string.button_yes), 
						new DialogInterface.OnClickListener() {
		
						// The restored values reach the fields only through loadLanguage; this
						// screen's own save path is still just the OK button, so Cancel afterwards
						// closes without calling saveSettings.
						public void onClick(DialogInterface dialog, int whichButton) {
							Settings.RestoreScreenLanguageToDefault();
							loadLanguage();
						}
					})
				.setNegativeButton(getString(R.string.button_no), null)
				.create();
			
			alert.show();
		}
	};
	
	private View.OnClickListener mButtonCancelOnClickListener = new View.OnClickListener() {

		
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mButtonOKOnClickListener = new View.OnClickListener() {

		
		// The result is set before finish so the caller receives RESULT_OK;
		// ConfigCallScreenMenuActivity passes this request's result on to its superclass without
		// reading it.
		public void onClick(View v) {
			//save the results and return control to the caller class
			setResult(Activity.RESULT_OK);
			saveSettings();
			finish();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		setContentView(R.layout.config_screen_language);
		
		mButtonCancel = (Button)findViewById(R.id.buttonCancel);
		mButtonOK = (Button)findViewById(R.id.buttonOK);
		mButtonDefault = (Button)findViewById(R.id.buttonDefault);
		mAdViewBanner = (AdView)findViewById(R.id.adview_banner);
		
		mEditTextIncomingCall = (EditText)findViewById(R.id.editTextIncomingCall);
		mEditTextVoiceCall = (EditText)findViewById(R.id.editTextVoiceCall);
		mEditTextHold = (EditText)findViewById(R.id.editTextHold);
		mEditTextAddCall = (EditText)findViewById(R.id.editTextAddCall);
		mEditTextKeypad = (EditText)findViewById(R.id.editTextKeypad);
		mEditTextEndCall = (EditText)findViewById(R.id.editTextEndCall);
		mEditTextSpeaker = (EditText)findViewById(R.id.editTextSpeaker);
		mEditTextMute = (EditText)findViewById(R.id.editTextMute);
		mEditTextBluetooth = (EditText)findViewById(R.id.editTextBluetooth);
		mEditTextRejectCall = (EditText)findViewById(R.id.editTextRejectCall);
		

		mButtonOK.setOnClickListener(mButtonOKOnClickListener);
		mButtonCancel.setOnClickListener(mButtonCancelOnClickListener);
		mButtonDefault.setOnClickListener(mButtonDefaultOnClickListener);
		
		updateFromSettings();
		// Default result until OK overrides it, so the caller gets RESULT_CANCELED on Cancel, the
		// back key or any other exit.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Mirror of saveSettings, field for field; adding a label means adding a line in both methods
	 * and an EditText in onCreate.
	 */
	private void loadLanguage() {
		mEditTextIncomingCall.setText(Settings.LNG_IncomingCall);
		mEditTextVoiceCall.setText(Settings.LNG_VoiceCall);
		mEditTextHold.setText(Settings.LNG_Hold);
		mEditTextAddCall.setText(Settings.LNG_AddCall);
		mEditTextKeypad.setText(Settings.LNG_Keypad);
		mEditTextEndCall.setText(Settings.LNG_EndCall);
		mEditTextSpeaker.setText(Settings.LNG_Speaker);
		mEditTextMute.setText(Settings.LNG_Mute);
		mEditTextBluetooth.setText(Settings.LNG_Bluetooth);
		mEditTextRejectCall.setText(Settings.LNG_RejectCall);
	}


	@Override
	protected void onResume() {
		
		mFinishedLoading = true;
		super.onResume();
	}
	

	private void saveSettings() {

		// Once the first onResume has run, every call copies all ten fields, changed or not.
		if (!mFinishedLoading) return;
		
		//save only if we are done loading from the settings (to avoid incorrect values on the view)
		Settings.LNG_IncomingCall = mEditTextIncomingCall.getText().toString();
		Settings.LNG_VoiceCall = mEditTextVoiceCall.getText().toString();
		Settings.LNG_Hold = mEditTextHold.getText().toString();
		Settings.LNG_AddCall = mEditTextAddCall.getText().toString();
		Settings.LNG_Keypad = mEditTextKeypad.getText().toString();
		Settings.LNG_EndCall = mEditTextEndCall.getText().toString();
		Settings.LNG_Speaker = mEditTextSpeaker.getText().toString();
		Settings.LNG_Mute = mEditTextMute.getText().toString();
		Settings.LNG_Bluetooth = mEditTextBluetooth.getText().toString();
		Settings.LNG_RejectCall = mEditTextRejectCall.getText().toString();
		
		// Persists all ten labels in one call, after every one has been assigned.
		Settings.SaveSettings();
	}
	
	private void updateFromSettings() {
		
		loadLanguage();
	}
}
