/*
 * Shows a simulated incoming-call screen: onCreate picks one of two layouts from
 * Settings.CallScreenType, fills in the contact name, image and translated labels, starts a
 * stopwatch whose text a timer refreshes, and loops a randomly chosen conversation sound through
 * the earpiece. While resumed, the activity holds a partial wake lock and runs a sanity timer that
 * ends the screen once another activity is on top. The end-call button, the back press, the sanity
 * timer and onDestroy all reach stopConversation. That method stops audio, restores normal output
 * and, if Settings.LogCall is set, writes one entry to the system call log through
 * InsertPlaceholderCall.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.CallLog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import oz.mobile.common.AudioPlayer;
import oz.mobile.common.Stopwatch;

//===================================================================
// Title:          	CallActivity
// Purpose:			Handles call screen, entering the call info and playing audio
// Event Handlers:	onClick methods
//===================================================================
public class CallActivity extends Activity 
{
	/**
	 * Values of Settings.CallScreenType: SCREEN_TYPE_GALAXY_S loads R.layout.call and wires the
	 * mute image, SCREEN_TYPE_ICS loads R.layout.call2 and wires the extra end-call layout.
	 */
	public static final int SCREEN_TYPE_GALAXY_S = 0;
	public static final int SCREEN_TYPE_ICS = 1;
	
	private static String TAG = "CallActivity";
	
	/**
	 * Kept so the anonymous TimerTasks, which run on timer threads, can reach this activity for
	 * runOnUiThread and getSystemService.
	 */
	private Activity mActivity 				= null;
	
	/**
	 * False means earpiece output, the route startPlayingConversation sets; true after the speaker
	 * button switches to SOUND_OUTPUT_NORMAL.
	 */
	private boolean mUsingSpeaker 			= false;
	/**
	 * Tracks only the mute button's look; nothing in this class changes audio based on it.
	 */
	private boolean mIsMute 				= false;
	
	private Stopwatch	mStopwatch			= null;
	private TextView    mTextViewDuration	= null;
	/**
	 * Drives mUpdateDurationTask; cancelled in onDestroy.
	 */
	private Timer 		mTimerStopper		= null;
	/**
	 * Recreated on every onResume; nulled by stopConversation, and that null state is what stops
	 * the call log entry from being written twice.
	 */
	private Timer 		mTimerSanity		= null;
	private ImageView   mImageViewMute		= null;
	private ImageView	mImageViewEndCall	= null;
	private ImageView	mImageViewSpeaker	= null;
	
	// for galaxy s
	private TextView	mTextViewVoiceCall	= null;
	private TextView	mTextViewAddCall	= null;
	private TextView	mTextViewHold		= null;
	private TextView	mTextViewKeypad		= null;
	private TextView	mTextViewEndCall	= null;
	private TextView	mTextViewBluetooth	= null;
	
	// for ICS
	private TextView	mTextViewMute		= null;
	private TextView	mTextViewSpeaker	= null;
	
	private TextView	mTextViewContactName		= null;
	private RelativeLayout	mRelativeLayoutEndCall	= null;
	
	private ImageView   mImageViewContactImage	= null;
	private RelativeLayout mRelativeLayoutCallDescription = null;
	
	private String		mContactName		= null;
	
	/**
	 * Acquired once in keepCPUOn and released in onDestroy, so it spans from the first resume to
	 * destruction.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	
	private int			mScreenType			= SCREEN_TYPE_GALAXY_S;
	
	/**
	 * Wall-clock ms at creation; becomes the call log DATE and the base from which DURATION is
	 * computed.
	 */
	private long		mCallStartDate		= 0;
	private String		mPhoneNumber		= null;

	//=======================================================================
	// Purpose: Creation of the activity and loading the xml
	//=======================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		mActivity = this;		
		
		// Window features must be requested before setContentView, which is why this precedes the
		// layout switch.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Same flags as mask and value: the screen shows over the lock screen, dismisses it, turns
		// the display on and stays on during the call.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // show above keyguard
		
		Bundle params = getIntent().getExtras();
		
		mScreenType = Settings.CallScreenType;
		
		switch (mScreenType)
		{
			case SCREEN_TYPE_GALAXY_S:
				setContentView(R.layout.call);
				break;
				
			case SCREEN_TYPE_ICS:
				setContentView(R.layout.call2);
				break;	
		}
				
		///get the basic objects
		mImageViewMute			= (ImageView) findViewById(R.id.imageViewMute);
		mImageViewEndCall		= (ImageView) findViewById(R.id.imageViewEndCall);
		mImageViewSpeaker		= (ImageView) findViewById(R.id.imageViewSpeaker);
				
		// labels for galaxy s
		mTextViewVoiceCall = (TextView) findViewById(R.id.textViewCallType);
		// An id absent from the loaded layout makes findViewById return null, which is why
		// loadLanguage tests each label before setting text.
		mTextViewAddCall = (TextView) findViewById(R.id.textViewButtonAddCall);
		mTextViewHold = (TextView) findViewById(R.id.textViewHold);
		mTextViewKeypad = (TextView) findViewById(R.id.textViewButtonKeypad);
		mTextViewEndCall = (TextView) findViewById(R.id.textViewButtonEndCall);
		mTextViewBluetooth = (TextView) findViewById(R.id.textViewButtonBluetooth);
		
		mRelativeLayoutCallDescription = (RelativeLayout) findViewById(R.id.relativeLayoutCallDesc);
				
		//labels for ics
		mTextViewMute = (TextView) findViewById(R.id.textViewButtonMute);
		mTextViewSpeaker = (TextView) findViewById(R.id.textViewButtonSpeaker);
		
		mTextViewContactName = (TextView) findViewById(R.id.textViewContactName);	
		mTextViewDuration	= (TextView) findViewById(R.id.textViewDuration);
		mImageViewContactImage = (ImageView) findViewById(R.id.imageViewContactImage);
		
		//set click listeners
		mImageViewEndCall.setOnClickListener(mImageViewEndCallOnClickListener);
		mImageViewSpeaker.setOnClickListener(mSpeakerOnClickListener);
		
		// set click listeners based on screen type
		if (mScreenType == SCREEN_TYPE_GALAXY_S) 
		{
			// Only this layout gets a mute handler; in SCREEN_TYPE_ICS the mute image has no
			// listener.
			mImageViewMute.setOnClickListener(mMuteOnClickListener);
		} 
		else if (mScreenType == SCREEN_TYPE_ICS) 
		{
			// In SCREEN_TYPE_ICS the surrounding layout shares the end-call listener, so a tap
			// anywhere in it ends the call as well.
			mRelativeLayoutEndCall = (RelativeLayout) findViewById(R.id.relativeLayoutEndCall);
			mRelativeLayoutEndCall.setOnClickListener(mImageViewEndCallOnClickListener);
		}
		
		//handle language
		loadLanguage();
		
		//save call date
		mCallStartDate = System.currentTimeMillis();
		
		// get phone number
		mPhoneNumber = params.getString(CallParameters.PHONE_NUMBER);
		
		// start stopwatch
		mStopwatch = new Stopwatch();
		mStopwatch.start();
		
		// start timer to update the text view
		mTimerStopper = new Timer("CallDurationTimer");
		// First refresh after 100 ms, then every 200 ms on the timer's thread; a TimerTask can be
		// scheduled only once, so this field task must not be scheduled anywhere else.
		mTimerStopper.schedule(mUpdateDurationTask, 100, 200);
		
		// get contact name
		mContactName = params.getString(CallParameters.CONTACT_NAME);
		
		// set contact name in the text view
		mTextViewContactName.setText(mContactName);
		
		// change contact image if available
		displayContactImage();
		
		// Audio starts last, after the views and stopwatch are ready.
		startPlayingConversation();
	}
	//=======================================================================
	
	
	//=======================================================================
	// Purpose: load language strings
	//=======================================================================
	private void loadLanguage()
	{
		// Each label is set only if its view exists in the loaded layout; texts come from the
		// Settings.LNG_ strings.
		if (mTextViewMute != null) 
		{
			mTextViewMute.setText(Settings.LNG_Mute);
		}
		
		if (mTextViewSpeaker != null) 
		{
			mTextViewSpeaker.setText(Settings.LNG_Speaker);
		}
		
		if (mTextViewAddCall != null) 
		{
			mTextViewAddCall.setText(Settings.LNG_AddCall);
		}
		
		if (mTextViewBluetooth != null) 
		{
			mTextViewBluetooth.setText(Settings.LNG_Bluetooth);
		}
		
		if (mTextViewEndCall != null) 
		{
			mTextViewEndCall.setText(Settings.LNG_EndCall);
		}
		
		if (mTextViewHold != null) 
		{
			mTextViewHold.setText(Settings.LNG_Hold);
		}
		
		if (mTextViewKeypad != null) 
		{
			mTextViewKeypad.setText(Settings.LNG_Keypad);
		}
		
		if (mTextViewVoiceCall != null) 
		{
			mTextViewVoiceCall.setText(Settings.LNG_VoiceCall);
		}
	}
	//=======================================================================
	
	
	//=======================================================================
	// Purpose: display contact image if available
	//=======================================================================
	private void displayContactImage()
	{
		// Nothing to do when the layout has no contact image view.
		if (mImageViewContactImage == null) 
		{
			return;
		}
		
		if (Settings.ContactImageURI != null) 
		{
			try 
			{
				// Clears the background so the contact picture replaces it rather than sitting on
				// top of it.
				mImageViewContactImage.setBackgroundDrawable(null);
				mImageViewContactImage.setImageURI(Uri.parse(Settings.ContactImageURI));
			} 
			catch (NullPointerException e) 
			{
				// If loading the URI throws NullPointerException, the same per-layout default
				// image as the no-URI branch is used; SCREEN_TYPE_ICS also makes the description
				// area transparent.
				if (mScreenType == SCREEN_TYPE_ICS) 
				{
					mImageViewContactImage.setImageResource(R.drawable.call_ics_default_contact);
					mRelativeLayoutCallDescription.setBackgroundColor(getResources().getColor(R.color.transparent));
				} 
				else 
				{
					mImageViewContactImage.setImageResource(R.drawable.call_contact_image);
				}
				
				e.printStackTrace();
			}
		} 
		else 
		{			
			if (mScreenType == SCREEN_TYPE_ICS) 
			{
				mImageViewContactImage.setImageResource(R.drawable.call_ics_default_contact);
				mRelativeLayoutCallDescription.setBackgroundColor(getResources().getColor(R.color.transparent));
			} 
			else 
			{
				mImageViewContactImage.setImageResource(R.drawable.call_contact_image);
			}			
		}
	}
	//=======================================================================
	
	//=======================================================================
	// Purpose: play one of the conversation sounds chosen
	//=======================================================================
	public void startPlayingConversation()
	{		
		// Picks one bit set in Settings.ConversationSounds uniformly at random and loops
		// Settings.SoundList at that bit's index; with no bits set, no sound plays.
		Random r = new Random();
		long sounds = Settings.ConversationSounds;
		
		// Stops any sound already playing before routing output to the earpiece for the new one.
		AudioPlayer.instance().Stop();
		AudioPlayer.instance().setSoundOutput(AudioPlayer.SOUND_OUTPUT_EARPIECE);
						
		// rand sound chosen
		if (sounds != 0) 
		{
			// Picks which set bit to use by rank. Example: sounds = 0b1010 (bits 1 and 3),
			// bitCount is 2, nextInt gives 1; bit 1 is set and decrements the rank to 0, then bit
			// 3 is set with rank 0, so selectedSound becomes 3.
			int selectedSound = r.nextInt(Long.bitCount(sounds));
			
			for (int i = 0; i < 64; i++) 
			{
				// 1L keeps the shift 64-bit; an int shift would wrap after bit 31 and test the
				// wrong bit.
				if ((sounds & 1L << i) != 0 ) 
				{
					if (selectedSound == 0) 
					{
						selectedSound = i;
						break;
					}
					else
					{
						selectedSound--;
					}
				}					
			}
			
			// After the loop selectedSound holds a bit position, not a rank, so bit i maps to
			// SoundList[i].
			int resourceID = Settings.SoundList[selectedSound];
			
			AudioPlayer.instance().Play(resourceID, true, true);	
		}			
	}
	//=======================================================================
	
	//=======================================================================
	// Purpose: activity onResume, keep CPU on
	//=======================================================================
	@Override
	protected void onResume() 
	{
		// Runs before super.onResume; the null test in keepCPUOn stops repeated resumes from
		// acquiring extra locks.
		keepCPUOn();
		
		// Cancels the previous resume's timer so repeated resumes do not stack several checking
		// threads.
		if (mTimerSanity != null) 
		{
			mTimerSanity.cancel();
		}
		mTimerSanity = new Timer("CallSanityTimer");
		// First check 3 s after resume, then every 500 ms.
		mTimerSanity.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				// getRunningTasks(1) returns only the foreground task, whose top activity is
				// compared against this class.
				ActivityManager am = (ActivityManager) mActivity.getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				String componentInfo = null;
				
				try
				{
					// A NullPointerException anywhere in the lookup is swallowed, and the check
					// simply runs again on the next tick.
					componentInfo = taskInfo.get(0).topActivity.getClassName();
					
					// end the call once this screen is no longer on top
					if (!componentInfo.equals(CallActivity.class.getName())) 
					{
						// Audio and logging are handled before finish; cancel() stops only this
						// task, and stopConversation has already cancelled the timer itself.
						stopConversation();
						finish();
						cancel();	
					}
				}
				catch (NullPointerException e)
				{
					
				}
			}			
		}, 3000, 500);
		
		super.onResume();
	}
	//=======================================================================
	
	//=======================================================================
	// Purpose: acquire a partial wake lock for the activity life
	//=======================================================================
	private void keepCPUOn()
	{		
		// Partial lock keeps the CPU, and so the looping audio and timers, running; the screen
		// itself is kept on by the window flags.
		if (mWakeLock == null) 
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "keepCPUPartialOn");
			mWakeLock.acquire();
		}	
	}
	//=======================================================================
	
	
	//=======================================================================
	// Purpose: Handle end call event and cleanup
	//=======================================================================
	@Override
	protected void onDestroy() 
	{
		// Called first so a pending call log entry is written while mTimerSanity is still set;
		// after it the sanity branch below normally finds null.
		stopConversation();
		
		if (mTimerStopper != null) 
		{
			mTimerStopper.cancel();
			mTimerStopper = null;
		}
		
		if (mTimerSanity != null) 
		{			
			mTimerSanity.cancel();
			mTimerSanity.purge();
			mTimerSanity = null;
		}
		
		// Output is reset again here even though stopConversation already did, so the device
		// always leaves this screen on normal output.
		AudioPlayer.instance().setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);
		
		if (mWakeLock != null) 
		{
			mWakeLock.release();
			mWakeLock = null;
		}
		
		super.onDestroy();
	}
	//=======================================================================
	
	private synchronized void stopConversation()
	{
		// Synchronized because it is called from both the UI thread (back press, onDestroy) and
		// the sanity timer thread.
		AudioPlayer.instance().Stop();
		AudioPlayer.instance().setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);	
		
		// Only the caller that still finds mTimerSanity non-null writes the log entry, so one stop
		// path logs at most once per resume.
		if (mTimerSanity != null) 
		{
			mTimerSanity.cancel();
			mTimerSanity.purge();
			mTimerSanity = null;
			
			if (Settings.LogCall)
			{
				InsertPlaceholderCall(mActivity, mActivity.getContentResolver(), mCallStartDate, mContactName, mPhoneNumber, CallLog.Calls.INCOMING_TYPE);
			}
		}		
	}

	//=======================================================================
	// Purpose: Add call to call log
	//=======================================================================
	static public void InsertPlaceholderCall(Context c,
			ContentResolver contentResolver, long date, String name, String number,
			int callType)
	{	
		// With a null resolver nothing is written.
		if (contentResolver != null) 
		{
			ContentValues values = new ContentValues();
		
			String phoneNumber = number;
		
			// A missing number, or one equal to the default_phone_number string, is replaced by
			// the contact name; if that is also null the number becomes an empty string.
			if (phoneNumber == null || phoneNumber.equals(c.getString(R.string.default_phone_number))) 
			{
				phoneNumber = name;
			}
			
			if (phoneNumber == null)
			{
				phoneNumber = "";
			}
		
			values.put(CallLog.Calls.NUMBER, phoneNumber);
			// DATE keeps the start in ms, while DURATION is elapsed ms divided by 1000 with
			// truncation; e.g. 125,900 ms since date gives 125.
			values.put(CallLog.Calls.DATE, date);
			// call log duration is in seconds
			values.put(CallLog.Calls.DURATION, (System.currentTimeMillis() - date) / 1000);
			values.put(CallLog.Calls.TYPE, callType);
			// NEW = 1 flags the entry as unseen; empty cached name and label with number type 0
			// store no contact details with it.
			values.put(CallLog.Calls.NEW, 1);
			values.put(CallLog.Calls.CACHED_NAME, "");
			values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
			
			try {
				// Any exception from the insert is printed and swallowed, so a failed log write
				// never stops the call from ending.
				contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	//=======================================================================
	
	//=======================================================================
	// Purpose: Handle mute button click
	//=======================================================================
	View.OnClickListener mMuteOnClickListener = new View.OnClickListener() 
	{		
		public void onClick(View view) 
		{				
			// Swaps the button background between on and off images and flips mIsMute; audio is
			// left untouched.
			if(mIsMute)
			{
				mImageViewMute.setBackgroundResource(R.drawable.call_bottom_button_off);
				mIsMute = false;
			}			
			else
			{
				mImageViewMute.setBackgroundResource(R.drawable.call_bottom_button_on);
				mIsMute = true;
			}
		}
	};
	//=======================================================================
	
	//=======================================================================
	// Purpose: Handle speaker button click
	//=======================================================================
	View.OnClickListener mSpeakerOnClickListener = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{			
			// Toggles between earpiece and normal output; SCREEN_TYPE_GALAXY_S shows state through
			// the background image, SCREEN_TYPE_ICS through the foreground image.
			if(mUsingSpeaker)
			{
				AudioPlayer.instance().setSoundOutput(AudioPlayer.SOUND_OUTPUT_EARPIECE);
				
				if (mScreenType == SCREEN_TYPE_GALAXY_S) 
				{
					mImageViewSpeaker.setBackgroundResource(R.drawable.call_bottom_button_off);
				} 
				else if (mScreenType == SCREEN_TYPE_ICS) 
				{
					mImageViewSpeaker.setImageResource(R.drawable.call_screen_ics_speaker);
				}
				
				mUsingSpeaker = false;
			}	
			else
			{
				AudioPlayer.instance().setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);
				
				if (mScreenType == SCREEN_TYPE_GALAXY_S) 
				{
					mImageViewSpeaker.setBackgroundResource(R.drawable.call_bottom_button_on);
				} 
				else if (mScreenType == SCREEN_TYPE_ICS) 
				{
					mImageViewSpeaker.setImageResource(R.drawable.call_screen_ics_speaker_on);
				}
				
				mUsingSpeaker = true;
			}	
		}
	};
	//=======================================================================
	
	//=======================================================================
	// Purpose: Handle back press event
	//=======================================================================
	@Override
	public void onBackPressed() 
	{
		// Stops audio and logs before finishing; onDestroy then calls stopConversation again,
		// which only stops audio since mTimerSanity is already null.
		stopConversation();
		finish();
		super.onBackPressed();
	}
	//=======================================================================

	//=======================================================================
	// Purpose: Handle end call button click
	//=======================================================================
	View.OnClickListener mImageViewEndCallOnClickListener = new View.OnClickListener()
	{				
		public void onClick(View view) 
		{
			// Only finishes; stopping audio and logging happen when onDestroy runs
			// stopConversation.
			finish();
		}
	};
	//=======================================================================
	
	//=======================================================================
	// Purpose: Update text view when changing call duration
	//=======================================================================
	private TimerTask mUpdateDurationTask = new TimerTask()
	{
		@Override
		public void run() 
		{
			// The timer thread may not touch views, so the text update is posted to the UI thread.
			mActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					mTextViewDuration.setText(mStopwatch.getElapsedTimeTextMS());
				}
			});
		}		
	};
	//=======================================================================
}
