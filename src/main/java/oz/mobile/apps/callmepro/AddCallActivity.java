/*
 * Lets the user pick when a call should happen, either 10, 30 or 60 seconds from now or at a clock
 * time on a 24-hour picker, plus a nudge flag, and hands the choice back to the caller as a
 * countdown in seconds. The picker and the nudge box start from Settings.CallTime and
 * Settings.CallNudge. The result starts as canceled, and only the OK handler sets RESULT_OK with
 * both extras before finishing. Scrolling the picker after onResume selects the time radio button,
 * and selectCallTimeRadioButton keeps the four radio buttons mutually exclusive.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.google.ads.AdView;

import java.util.Date;

public class AddCallActivity extends Activity
{
	/**
	 * Extra key for an int: seconds from the moment OK was pressed until the call.
	 */
	public static final String RETURN_VAL_TIME_FOR_CALL = "countdown_in_seconds";
	public static final String RETURN_VAL_NUDGE = "nudge";
	
	private static final String TAG = "AddCallActivity";
	
	/* UI Widgets */
	
	private AdView mAdViewBanner = null;
	// buttons
	private Button mButtonCancel = null;
	private Button mButtonOK = null;
	
	private TimePicker mTimePickerCallTime = null;
	private TextView mTextViewNudge = null;
	private TextView mTextViewNudgeInfo = null;
	private CheckBox mCheckBoxNudge = null;
	
	// variables
	private boolean mFinishedLoading = false;
	
	// radio buttons
	private int [] mRadioButtons = 
	{
		R.id.radioButton10Seconds,
		R.id.radioButton30Seconds,
		R.id.radioButton60Seconds,
		R.id.radioButtonTime,
	};

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.add_call);
		
		mAdViewBanner = (AdView) findViewById(R.id.adview_banner);
		
		// get our screen widgets
		mButtonCancel = (Button) findViewById (R.id.buttonCancel);
		mButtonOK = (Button) findViewById (R.id.buttonOK);
		
		mTimePickerCallTime = (TimePicker) findViewById(R.id.timePickerSchedule);
		mTextViewNudge = (TextView) findViewById (R.id.textViewNudge);
		mTextViewNudgeInfo = (TextView) findViewById (R.id.textViewNudgeInfo);
		mCheckBoxNudge = (CheckBox) findViewById(R.id.checkBoxNudge);
		
		// set event handlers
		mButtonOK.setOnClickListener (mButtonOKOnClickListener);
		mButtonCancel.setOnClickListener (mButtonCancelOnClickListener);
		mTimePickerCallTime.setOnTimeChangedListener (mTimePickerOnChangeListner);
		mTextViewNudge.setOnClickListener (mTextViewNudgeOnClickListener);
		mTextViewNudgeInfo.setOnClickListener (mTextViewNudgeOnClickListener);
		
		mTimePickerCallTime.setIs24HourView (true);
		// Date reads Settings.CallTime as milliseconds, and only its local hour and minute reach
		// the picker; the picker listener ignores these programmatic changes because
		// mFinishedLoading is still false.
		Date dt = new Date (Settings.CallTime);
		mTimePickerCallTime.setCurrentHour (dt.getHours());
		mTimePickerCallTime.setCurrentMinute (dt.getMinutes());
		
		mCheckBoxNudge.setChecked (Settings.CallNudge);
		
		// set initial value
		setResult (RESULT_CANCELED);
	}
	
	@Override
	protected void onResume ()
	{
		updateFromSettings();
		mFinishedLoading = true; // make sure onChange doesn't kick in while loading
		super.onResume();
	}
	
	private OnClickListener mTextViewNudgeOnClickListener = new OnClickListener ()
	{

		public void onClick(View v) 
		{
			// Tapping either nudge label toggles the checkbox, so both labels act as part of it.
			mCheckBoxNudge.setChecked (!mCheckBoxNudge.isChecked());
		}
		
	};
	
	private OnClickListener mButtonCancelOnClickListener = new OnClickListener ()
	{
		public void onClick (View v)
		{
			finish();
		}
	};
	
	private OnClickListener mButtonOKOnClickListener = new OnClickListener ()
	{
		public void onClick (View v)
		{
			// If none of the first three buttons is checked, the else branch treats the choice as
			// a clock time, even when the time button itself is unchecked.
			int countDownInSeconds = 0;
			// check if user used the radio buttons
			// 10 seconds
			if (((RadioButton) findViewById(mRadioButtons[0])).isChecked())
			{
				countDownInSeconds = 10;
			}
			else if (((RadioButton) findViewById(mRadioButtons[1])).isChecked()) // 30 seconds
			{
				countDownInSeconds = 30;
			}
			else if (((RadioButton) findViewById(mRadioButtons[2])).isChecked()) // 60 seconds
			{
				countDownInSeconds = 60;
			}
			else // specific time
			{
				// create a time frame to work with
				Date dt = new Date();
				int currentTimeInSeconds = dt.getHours() * 3600; // convert from H:M:S into just seconds 
				currentTimeInSeconds += dt.getMinutes() * 60;
				currentTimeInSeconds += dt.getSeconds();
				
				int timerInSeconds = mTimePickerCallTime.getCurrentHour().intValue() * 3600;
				timerInSeconds += mTimePickerCallTime.getCurrentMinute().intValue() * 60;
				
				// selected time is later today
				if (timerInSeconds > currentTimeInSeconds)
				{
					// Example: now 14:30:15 is 52215 s, and a pick of 15:00 is 54000 s, giving
					// 1785. The picked time always has zero seconds.
					countDownInSeconds = timerInSeconds - currentTimeInSeconds;
				}
				else // selected time has already passed today, so count down to it tomorrow
				{
					// Example: now 52215 s and a pick of 09:00 (32400 s) give 34185 + 32400 =
					// 66585. A pick equal to the current second also lands here and gives a full
					// 86400.
					countDownInSeconds = (86400 - currentTimeInSeconds) + timerInSeconds;
				}
			}
			
			// save data
			Intent i = new Intent ();
			i.putExtra (RETURN_VAL_NUDGE, mCheckBoxNudge.isChecked());
			i.putExtra (RETURN_VAL_TIME_FOR_CALL, countDownInSeconds);
			setResult (RESULT_OK, i);
			finish();
		}
	};
	
	// monitors when the user changes the value of the time by scrolling the widget
	private OnTimeChangedListener mTimePickerOnChangeListner = new OnTimeChangedListener ()
	{
		public void onTimeChanged (TimePicker view, int hourOfDay, int minute) 
		{
			// Acts only after loading and only when the time button is not already checked; it
			// then unchecks the others and checks the time button, so scrolling the picker
			// switches the choice to a clock time.
			if (mFinishedLoading == true &&
				((RadioButton) findViewById(mRadioButtons[mRadioButtons.length - 1])).isChecked() == false)
			{
				// uncheck any other radio button since we are changing the time setting
				for (int i = 0; i < mRadioButtons.length - 1; i++)
				{
					((RadioButton) findViewById(mRadioButtons[i])).setChecked(false);
				}
				
				((RadioButton) findViewById(mRadioButtons[mRadioButtons.length - 1])).setChecked(true);
			}
		}
		
	};
	
	private void updateFromSettings ()
	{
		
	}
	
	/**
	 * Public with a single View argument, the shape of a layout click handler. The view's tag must
	 * parse to an index from 0 to 3 in mRadioButtons, or the method throws. Every other button is
	 * unchecked by hand and the chosen one is checked, which leaves exactly one selected.
	 */
	public void selectCallTimeRadioButton (View v)
	{
		int index = Integer.parseInt (v.getTag().toString());
		RadioButton radioButtonItem = (RadioButton) findViewById(mRadioButtons[index]);
		
		// make sure that no other radio buttons in this group are set
		for (int i = 0; i < mRadioButtons.length; i++)
		{
			if (i != index)
			{
				((RadioButton) findViewById(mRadioButtons[i])).setChecked(false);
			}
		}
		
		if (v.getId() != mRadioButtons[index])
		{
			radioButtonItem.setChecked(true);
		}
		else
		{
			radioButtonItem.setChecked(true);
		}
	}
}
