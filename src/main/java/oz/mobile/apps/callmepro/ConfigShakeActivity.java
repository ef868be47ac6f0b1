/*
 * Edits the shake options: the delay before a call and the sensitivity, both on SeekBars, plus
 * check boxes for on-screen notification and vibration. Each check box has two text labels that
 * toggle it when tapped. Values are read from the static Settings fields when the screen is
 * created or resumed. They are written back and persisted as soon as a control changes, so there
 * is no OK button. mFinishedLoading keeps the check box listeners from saving while
 * updateFromSettings is still setting them during the first onResume.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

public class ConfigShakeActivity extends Activity {
	
	private static final String TAG = "ConfigShakeActivity"; //ONLY FOR DEBUGGING
	
	
	private SeekBar mSeekBarDelayBeforeCall = null;
	private TextView mTextViewDelayBeforeCallInfo = null;
	
	private CheckBox mCheckBoxShakeOSN = null;
	private TextView mTextViewShakeOSN = null;
	private TextView mTextViewShakeOSNInfo = null;
	
	private CheckBox mCheckBoxShakeVibrate = null;
	private TextView mTextViewShakeVibrate = null;
	private TextView mTextViewShakeVibrateInfo = null;
	
	private AdView mAdViewBanner = null;
	private SeekBar mSeekBarSensitivity = null;
	
	
	/**
	 * False until the end of the first onResume and never reset afterwards; saveSettings returns
	 * early while it is false.
	 */
	private boolean mFinishedLoading = false; 
	
	/**
	 * Writes the sensitivity only when the user lets go of the thumb, so a drag causes one save
	 * rather than one per step. saveSettings does not copy the sensitivity, which is why it is
	 * assigned here before that call.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekBarSensitivityOnChangeListener = 
		new SeekBar.OnSeekBarChangeListener() {
		

		public void onStopTrackingTouch(SeekBar seekBar) {
			Settings.ShakeSensitivity = seekBar.getProgress();
			saveSettings();
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
			//no need to do anything here
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			//nothing to do here since progress in indicated only by the seekbar thumb itself
		}
	};
	
	/**
	 * Flipping the box fires mCheckBoxShakeVibrateListener and so saves, exactly as tapping the
	 * box itself would.
	 */
	private View.OnClickListener mTextViewShakeVibrateListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			mCheckBoxShakeVibrate.setChecked(!mCheckBoxShakeVibrate.isChecked());
		}
	};
		
	
	private CompoundButton.OnCheckedChangeListener mCheckBoxShakeVibrateListener = new CompoundButton.OnCheckedChangeListener() {
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			saveSettings();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mCheckBoxShakeOSNListener = new CompoundButton.OnCheckedChangeListener() {
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			saveSettings();
		}
	};
	
	private View.OnClickListener mTextViewShakeOSNListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			mCheckBoxShakeOSN.setChecked(!mCheckBoxShakeOSN.isChecked());	
		}
	};
	
	
	/**
	 * Unlike the sensitivity bar, this bar copies its progress into Settings.ShakeDelayBeforeCall
	 * on every change so the info text follows the thumb; persisting waits for
	 * onStopTrackingTouch.
	 */
	SeekBar.OnSeekBarChangeListener mSeekBarDalayBeforeCallChangeListener = new 
		SeekBar.OnSeekBarChangeListener() {
		
		public void onStartTrackingTouch(SeekBar seekBar) {
			//do nothing
		}
		
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			Settings.ShakeDelayBeforeCall = mSeekBarDelayBeforeCall.getProgress();
			updateDelayValueInfo();
			saveSettings();
			
		}
		
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			//update the delay info text while we move the slider
			Settings.ShakeDelayBeforeCall = seekBar.getProgress();
			updateDelayValueInfo();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.config_shake);
		
		mSeekBarDelayBeforeCall = (SeekBar)findViewById(R.id.seekBarDelayBeforeCall);
		mTextViewDelayBeforeCallInfo = (TextView)findViewById(R.id.textViewDelayBeforeCallInfo);
		
		mCheckBoxShakeOSN = (CheckBox)findViewById(R.id.checkBoxShakeOSN);
		mTextViewShakeOSN = (TextView)findViewById(R.id.textViewShakeOSN);
		mTextViewShakeOSNInfo = (TextView)findViewById(R.id.textViewShakeOSNInfo);
		
		mCheckBoxShakeVibrate = (CheckBox)findViewById(R.id.checkBoxShakeVibrate);
		mTextViewShakeVibrate = (TextView)findViewById(R.id.textViewShakeVibrate);
		mTextViewShakeVibrateInfo = (TextView)findViewById(R.id.textViewShakeVibrateInfo);
		
		mAdViewBanner = (AdView)findViewById(R.id.adview_banner);
		mSeekBarSensitivity = (SeekBar)findViewById(R.id.seekBarShakeSensitivity);
		
		mSeekBarDelayBeforeCall.setOnSeekBarChangeListener(mSeekBarDalayBeforeCallChangeListener);
		// The listener is attached first, so if this moves the bar, onProgressChanged runs here
		// and writes the same value back into Settings.
		mSeekBarDelayBeforeCall.setProgress(Settings.ShakeDelayBeforeCall);
		
		mCheckBoxShakeOSN.setOnCheckedChangeListener(mCheckBoxShakeOSNListener);
		mTextViewShakeOSN.setOnClickListener(mTextViewShakeOSNListener);
		mTextViewShakeOSNInfo.setOnClickListener(mTextViewShakeOSNListener);
		
		mCheckBoxShakeVibrate.setOnCheckedChangeListener(mCheckBoxShakeVibrateListener);
		mTextViewShakeVibrate.setOnClickListener(mTextViewShakeVibrateListener);
		mTextViewShakeVibrateInfo.setOnClickListener(mTextViewShakeVibrateListener);
		
		// This bar gets its position in updateFromSettings, not in onCreate.
		mSeekBarSensitivity.setOnSeekBarChangeListener(mSeekBarSensitivityOnChangeListener);
		
	}
	
	private void updateFromSettings() {
		
		mCheckBoxShakeOSN.setChecked(Settings.ShakeOnScreenNotify);
		mCheckBoxShakeVibrate.setChecked(Settings.ShakeVibrate);
		
		// The delay bar itself is positioned once in onCreate; only its text is refreshed on each
		// resume.
		updateDelayValueInfo();
		mSeekBarSensitivity.setProgress(Settings.ShakeSensitivity);
	}

	
	@Override
	protected void onResume() {
		updateFromSettings();
		// Set after updateFromSettings so the setChecked calls there, which fire the check box
		// listeners, don't save during the first resume.
		mFinishedLoading = true;
		super.onResume();
	}

	private void updateDelayValueInfo() {
		
		// Example: a delay of 5 shows "5" followed by the units string; 0 shows the zero-delay
		// string instead.
		if (Settings.ShakeDelayBeforeCall > 0) {
			mTextViewDelayBeforeCallInfo.setText(Settings.ShakeDelayBeforeCall + " " +
					getString(R.string.shake_config_progress_units_val));	
		} else {
			mTextViewDelayBeforeCallInfo.setText(getString(R.string.shake_config_progress_zero));
		}
		
	}

	private void saveSettings() {

		// The delay is read again from the bar so Settings matches what is shown; the sensitivity
		// is left out here and is written only by its own listener.
		if (!mFinishedLoading) return;
		
		//save only if we are done loading from the settings (to avoid incorrect values on the view)
		Settings.ShakeDelayBeforeCall = mSeekBarDelayBeforeCall.getProgress();
		Settings.ShakeOnScreenNotify = mCheckBoxShakeOSN.isChecked();
		Settings.ShakeVibrate = mCheckBoxShakeVibrate.isChecked();
		
		Settings.SaveSettings();
	}
}
