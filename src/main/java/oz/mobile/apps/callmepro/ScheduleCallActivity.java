/*
 * Runs the screen where the user sets up a scheduled generated call: caller name, number, contact
 * image, ringtone, conversation sounds, shake, vibrate and call-log options, and the call time.
 * Every view mirrors a field of the static Settings object. updateFromSettings copies Settings
 * into the views, and saveSettings copies the views back and persists them. saveSettings does
 * nothing until onResume sets mFinishedLoading. onCreate starts and binds CallGeneratorService,
 * and onServiceConnected stores the remote proxy in Settings.CallGeneratorServieAPI, which
 * scheduleACall and the toggle need before they can reach the service. Picker results come back
 * through onActivityResult, keyed by the request codes below.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oz.mobile.app.CallDetailsAPI;
import oz.mobile.app.CallGeneratorServiceAPI;
import oz.mobile.app.CallGeneratorServiceListener;
import oz.mobile.common.AppRate;
import oz.mobile.common.Apps;
import oz.mobile.common.AudioPlayer;
import oz.mobile.common.BitmapUtils;

public class ScheduleCallActivity extends Activity {
	final private static String TAG						= "ScheduleCallActivity";

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult. Only their
	 * distinctness matters.
	 */
	final private static int   REQUEST_CODE_PICK_CONTACT 					= 30;
	final private static int   REQUEST_CODE_SHOW_ABOUT_ACTIVITY 			= 40;
	final private static int   REQUEST_CODE_ADD_CALL 						= 60;
	final private static int   REQUEST_CODE_PICK_RINGTONE 					= 50;
	final private static int   REQUEST_CODE_PICK_CONTACT_IMAGE_CAMERA		= 70;
	final private static int   REQUEST_CODE_PICK_CONTACT_IMAGE_GALLERY  	= 71;
	final private static int   REQUEST_CODE_ROTATE_IMAGE	  				= 72;

								  
	/**
	 * Holds this activity so the anonymous listeners below can pass it as a Context.
	 */
	private Activity  mActivity 									= null;	
	private EditText  mEditTextContactName  						= null;
	private EditText  mEditTextContactPhoneNumber					= null;
	private Button	  mButtonPickContact	 						= null;
	private RelativeLayout mRelativeLayoutCallToggle 				= null;
	private ImageView mImageViewActivateCall 						= null;
	private RelativeLayout mRelativeLayoutScheduleCall		 		= null;
	private TextView  mTextViewScheduleTime							= null;
	private TextView   mTextViewCallOnShake 						= null;
	private TextView   mTextViewCallOnShakeInfo 					= null;	
	private CheckBox   mCheckBoxCallOnShake 						= null;
	private TextView   mTextViewVibrate 							= null;
	private CheckBox   mCheckBoxVibrate 					 		= null;
	private TextView   mTextViewAbout 								= null;
	private CheckBox   mCheckBoxLogCall 							= null;
	private TextView   mTextViewLogCall 							= null;
	private RelativeLayout mRelativeLayoutAbout  					= null;
	private TextView   mTextViewConversation						= null;
	private TextView   mTextViewConversationInfo					= null;
	private RelativeLayout mRelativeLayoutSelectRingtone 			= null;
	private TextView   mTextViewSelectRingtoneInfo 					= null;
	private LinearLayout mLinearLayoutLine2							= null;
	private RelativeLayout mRelativeLayoutAdvanceShake				= null;
	private TextView   mTextViewAdvanceShake						= null;
	private ScrollView mScrollView									= null;
	private ImageView  mImageViewContactImage 						= null;
	private RelativeLayout mRelativeLayoutSelectScreen				= null;
	

	/**
	 * One flag per entry of Settings.SoundList; flag i mirrors bit i of mConversationSounds. The
	 * Temp copy is what the selection dialog edits, so Cancel leaves this array unchanged.
	 */
	private boolean mConversationSoundsBoolArray[]     	 			= null;
	private boolean mConversationSoundsBoolArrayTemp[]     	 		= null;
	/**
	 * Bit mask of the chosen conversation sounds: bit i set means Settings.SoundList[i] is chosen.
	 * For example, items 0 and 2 give 1 | 4 = 5.
	 */
	private long	mConversationSounds 					 		= 0;

	/**
	 * Gate for saveSettings. It is false through each updateFromSettings in onResume, so
	 * checkbox listeners fired while the views are being filled cannot write half-loaded values
	 * back into Settings.
	 */
	private boolean mFinishedLoading = false;
	private AppRate	mAppRate 		 = null;
	private AdView  mAdViewBanner	 = null;
	
	/**
	 * The last confirmation toast, kept so that rescheduling, a cancel from the service or onPause
	 * can dismiss it.
	 */
	private Toast  mToastScheduledCall = null;
	
	/**
	 * Created in onResume only when null, and cancelled and nulled in onPause and onDestroy, so at
	 * most one polling timer runs.
	 */
	private Timer  mTimerSyncContact = null;
	
	/**
	 * Builds the image menu each time it is shown. The reset and rotate/flip entries are offered
	 * only when a custom contact image is set.
	 */
	private OnClickListener mImageViewContactImageOnClickListener = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			List<String> options = new ArrayList<String>();
			if (Settings.ContactImageURI != null) {
				options.add(getString(R.string.contact_image_back_to_default));
				options.add(getString(R.string.contact_image_rotate_flip));
			}
			options.add(getString(R.string.contact_image_take_from_camera));
			options.add(getString(R.string.contact_image_select_from_gallery));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, options);
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	// Without a custom image the first two entries are missing, so the index
				    	// is shifted by 2 to keep the case numbers fixed. For example, tapping the
				    	// second item (1) with no image becomes 3, the gallery case.
				    	int selection = item;
				    	if (Settings.ContactImageURI == null) {
				    		selection += 2;
				    	}
				        switch (selection) {
				        	case 0: {
				        		// Clears the custom image, and displayContactImage then falls back
				        		// to the default drawable.
				        		Settings.ContactImageURI = null;
				        		displayContactImage();
				        		break;
				        	}
				        	case 1: {   // rotate/flip
				        		// The edited image is picked up when REQUEST_CODE_ROTATE_IMAGE
				        		// returns OK, which clears the view so onResume reloads it.
				        		Intent intent = new Intent(mActivity, EditImageActivity.class);
								startActivityForResult(intent, REQUEST_CODE_ROTATE_IMAGE);
				        		break;
				        	}
				        	case 2: {  // from camera
				        		try {
				        		    // Asks the camera app to write the full picture to the
				        		    // temporary file. The result handler reads that same path when
				        		    // the camera returns no data URI.
				        		    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				        		    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getTmpCameraFile())));
				        		    startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_IMAGE_CAMERA);       			            		    
				        		}catch (ActivityNotFoundException anfe){
				        			anfe.printStackTrace();
				        		}		
				        		break;
				        	}
				        	case 3: { // from gallery
				        		// Opens a chooser over any app that can return an image. The
				        		// chosen content URI arrives in
				        		// REQUEST_CODE_PICK_CONTACT_IMAGE_GALLERY.
				        		Intent galleryIntent = new Intent();
				        		galleryIntent.setType("image/*");
				        		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				        		startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_contact_image)), REQUEST_CODE_PICK_CONTACT_IMAGE_GALLERY);
				        		break;
				        	}
				        }
				    }
			});
			AlertDialog dialog = builder.create();
			dialog.show();			
		}
	};
	
	
	private OnClickListener mRelativeLayoutSelectScreenOnClickListener = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ConfigCallScreenMenuActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Highlights the schedule row on press and opens AddCallActivity on release. The plain
	 * background is restored on cancel and again in onResume. Returning false lets the view handle
	 * the event as it normally would.
	 */
	private OnTouchListener mRelativeLayoutScheduleCallOnTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN){
            	mRelativeLayoutScheduleCall.setBackgroundResource(R.drawable.call_item_background_selected);
            } else if(event.getAction() == MotionEvent.ACTION_UP){
                Intent intent = new Intent(mActivity, AddCallActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ADD_CALL);                    
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL){
            	mRelativeLayoutScheduleCall.setBackgroundResource(R.drawable.call_item_background);
            }				
            return false;
		}
	};

	/**
	 * Flips the scheduled state. Turning it off asks the service to drop its pending call. Turning
	 * it on goes through scheduleACall, which uses the proxy set in onServiceConnected. The flag
	 * is then saved and the phone icon redrawn to match.
	 */
	private OnClickListener mRelativeLayoutCallToggleOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (Settings.CallIsScheduled) {
				Settings.CallIsScheduled = false;
				try {
					Settings.CallGeneratorServieAPI.cancelScheduledCall();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Settings.CallIsScheduled = true;
				scheduleACall();
			}
			saveSettings();
			showCallToggleImage();			
		}
	};

	
	private OnClickListener mRelativeLayoutSelectRingtoneOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showDeviceRingtonePicker();				
		}
	};
	
	
	private OnClickListener mButtonPickContactOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showDeviceContactPicker();			
		}
	};
	 
	
	/**
	 * Any touch on the scroll area hides the soft keyboard. Returning false keeps scrolling
	 * working.
	 */
	private OnTouchListener	 mScrollViewOnTouchListener	= new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			 if (imm != null){
				try {
					imm.hideSoftInputFromWindow(mScrollView.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			 }						
			return false;
		}
	};


	private OnClickListener mAdvanceShakeOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ConfigShakeActivity.class);
			startActivity(intent);				
		}
	};


	private OnClickListener mConversationOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Puts audio output in normal mode before sounds are previewed in the dialog.
			AudioPlayer.instance().setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);

			// The dialog toggles this clone in place, so only OK commits the choices back to
			// mConversationSoundsBoolArray.
			mConversationSoundsBoolArrayTemp = mConversationSoundsBoolArray.clone();
			new AlertDialog.Builder(mActivity)
			    .setTitle(getString(R.string.schedule_select_conversation))
			    .setMultiChoiceItems(R.array.conversation_sounds, mConversationSoundsBoolArrayTemp, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index,	boolean isChecked) {
						if (isChecked){
							// Checking an item previews the sound at the same index in
							// Settings.SoundList, and unchecking stops playback.
							AudioPlayer.instance().Play(Settings.SoundList[index], false, false);
						}  else {
							AudioPlayer.instance().Stop();
						}
					}
				})

			    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	AudioPlayer.instance().Stop();
			        }
			    })
			    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
						// Rebuilds the bit mask from the committed flags. For example, flags
						// {true, false, true} give 1 | 4 = 5.
						long sounds = 0;							

			        	AudioPlayer.instance().Stop();

			        	mConversationSoundsBoolArray = mConversationSoundsBoolArrayTemp.clone();
			        	
						for (int i = 0; i < mConversationSoundsBoolArray.length; i++){
							if (mConversationSoundsBoolArray[i] == true){
								sounds |= 1 << i;
							}
						}

						// Stores the mask, saves and refreshes the summary text.
						updateConversationSounds(sounds);						
					}
				})
				
				
				.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
			        	// Dismissing with back also stops any preview still playing.
			        	AudioPlayer.instance().Stop();						
					}
				})
				
				
				.create().show();
		}
	};
	


	private OnClickListener mAboutOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            Intent intent = new Intent(mActivity, AboutActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SHOW_ABOUT_ACTIVITY);
		}
	};

	
	/**
	 * Tapping the label toggles the checkbox, whose change listener does the saving.
	 */
	private OnClickListener mTextViewLogCallOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCheckBoxLogCall.setChecked(!mCheckBoxLogCall.isChecked());
		}
	};
	
	private OnCheckedChangeListener mCheckBoxLogCallOnCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			saveSettings();			
		}
	};

	
	
	private OnCheckedChangeListener mCheckBoxVibrateOnCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			saveSettings();			
		}
	};

	
	/**
	 * The separator line and the advanced-shake row are shown only while call-on-shake is checked.
	 */
	private OnCheckedChangeListener mCheckBoxCallOnShakeOnCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			if (isChecked){
				mLinearLayoutLine2.setVisibility(View.VISIBLE);
				mRelativeLayoutAdvanceShake.setVisibility(View.VISIBLE);
			}
			else {
				mLinearLayoutLine2.setVisibility(View.GONE);
				mRelativeLayoutAdvanceShake.setVisibility(View.GONE);				
			}
			saveSettings();			
		}
	};


	private OnClickListener mTextViewVibrateOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCheckBoxVibrate.setChecked(!mCheckBoxVibrate.isChecked());
		}
	};

	private OnClickListener mTextViewCallOnShakeOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCheckBoxCallOnShake.setChecked(!mCheckBoxCallOnShake.isChecked());
		}
	};

	
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
           // The proxy is kept in static Settings, so scheduleACall, the toggle and later
           // instances reach the same service.
           Settings.CallGeneratorServieAPI = CallGeneratorServiceAPI.Stub.asInterface(service);
           
			try {
				// Clearing first leaves this activity's listener as the only one registered,
				// replacing any left by an earlier instance.
				Settings.CallGeneratorServieAPI.clearAllListners();
				Settings.CallGeneratorServieAPI.addListener(mServiceListener);
				// Reconciles the stored flag with the service. If Settings says a call is pending
				// but the service has none, the flag is cleared, saved and the icon redrawn.
				if (Settings.CallIsScheduled && !Settings.CallGeneratorServieAPI.isScheduledCallExists()){
					Settings.CallIsScheduled = false;
					saveSettings();
					showCallToggleImage();				
				}
			} catch (RemoteException e) {
				return ;
			} catch (NullPointerException e) {
				return ;
			}		           
           
        }

        public void onServiceDisconnected(ComponentName className) {
            		 
        }
    };

    
    /**
     * Callbacks the service makes into this activity. cancelScheduledCall dismisses the
     * confirmation toast, and generatedCall clears and saves the scheduled flag once the call has
     * happened.
     */
    private  CallGeneratorServiceListener.Stub mServiceListener = new CallGeneratorServiceListener.Stub() {
		
		@Override
		public void handleUpdate() throws RemoteException {
		}


		@Override
		public void cancelScheduledCall() throws RemoteException {
			if (mToastScheduledCall != null){
				mToastScheduledCall.cancel();
			}
		}
		
		@Override
		public void generatedCall() throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					Settings.CallIsScheduled = false;
					saveSettings();
				}
			});
		}
	};


    
    /**
     * A single holder object handed to the service in scheduleCall. scheduleACall refills its name
     * and number just before each scheduling, and the service reads them back through the getters.
     */
    private CallDetailsAPI.Stub mServiceCallDetails = new CallDetailsAPI.Stub() {
    	private String  mContacName		  = null;
    	private String  mPhoneNumber	  = null;
    	
		
		@Override
		public String getContactName() throws RemoteException {
			return mContacName;
		}

		@Override
		public void setContactName(String contactName) throws RemoteException {
			mContacName = contactName;
		}

		@Override
		public String getPhoneNumber() throws RemoteException {
			return mPhoneNumber;
		}

		@Override
		public void setPhoneNumber(String phoneNumber)
				throws RemoteException {
			mPhoneNumber = phoneNumber;
		}
	};
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_call);
      
        mActivity = this;
        
        // Settings must be initialised before anything below reads it.
        Settings.Init(getApplicationContext());
        
        mAdViewBanner = (AdView) findViewById(R.id.adview_banner);
        	        
        mEditTextContactName 		  		 = (EditText) findViewById(R.id.editTextCallerName);
        mEditTextContactPhoneNumber		     = (EditText) findViewById(R.id.editTextCallerPhoneNumber);
        mButtonPickContact					 = (Button)	    findViewById(R.id.buttonPickContact);
        mTextViewCallOnShake 				 = (TextView)   findViewById(R.id.textViewCallOnShake);
        mTextViewCallOnShakeInfo			 = (TextView)   findViewById(R.id.textViewCallOnShakeInfo);
        mCheckBoxCallOnShake 				 = (CheckBox)   findViewById(R.id.checkBoxCallOnShake);
        mTextViewVibrate 					 = (TextView)   findViewById(R.id.textViewVibrate);
        mCheckBoxVibrate 					 = (CheckBox)   findViewById(R.id.checkBoxVibrate);
        mTextViewAbout 						 = (TextView)   findViewById(R.id.textViewAbout);
        mRelativeLayoutAbout 			     = (RelativeLayout) findViewById(R.id.relativeLayoutAbout);
        mTextViewConversation				 = (TextView)	findViewById(R.id.textViewConversation);
        mTextViewConversationInfo			 = (TextView)   findViewById(R.id.textViewConversationInfo);
        mRelativeLayoutScheduleCall  		 = (RelativeLayout)findViewById(R.id.relativeLayoutScheduleCall);
        mLinearLayoutLine2					 = (LinearLayout) findViewById(R.id.linearLayoutLine2);
        mRelativeLayoutAdvanceShake  		 = (RelativeLayout) findViewById(R.id.relativeLayoutAdvanceShake);
        mTextViewAdvanceShake				 = (TextView)   findViewById(R.id.textViewAdvanceShake);
        mScrollView 						 = (ScrollView)	findViewById(R.id.scrollViewSettings);
        mTextViewSelectRingtoneInfo 		 = (TextView)   findViewById(R.id.textViewSelectRingtoneInfo);
        mRelativeLayoutSelectRingtone		 = (RelativeLayout) findViewById(R.id.relativeLayoutSelectRingtone);
        mRelativeLayoutCallToggle			 = (RelativeLayout) findViewById(R.id.relativeLayoutCallToggle);
        mImageViewActivateCall 				 = (ImageView)  findViewById(R.id.imageViewActivateCall);
        mTextViewScheduleTime				 = (TextView)   findViewById(R.id.textViewScheduleTime);
        mRelativeLayoutSelectScreen			 = (RelativeLayout) findViewById(R.id.relativeLayoutSelectScreen);
        mImageViewContactImage				 = (ImageView) 	findViewById(R.id.imageViewContactImage);
        mTextViewLogCall					 = (TextView)   findViewById(R.id.textViewLogCall);
        mCheckBoxLogCall 					 = (CheckBox)   findViewById(R.id.checkBoxLogCall);

        
        mTextViewCallOnShake.setOnClickListener(mTextViewCallOnShakeOnClickListener);
        mTextViewCallOnShakeInfo.setOnClickListener(mTextViewCallOnShakeOnClickListener);
        mCheckBoxCallOnShake.setOnCheckedChangeListener(mCheckBoxCallOnShakeOnCheckedChangeListener);
        mTextViewVibrate.setOnClickListener(mTextViewVibrateOnClickListener);
        mCheckBoxVibrate.setOnCheckedChangeListener(mCheckBoxVibrateOnCheckedChangeListener);
        mTextViewLogCall.setOnClickListener(mTextViewLogCallOnClickListener);
        mCheckBoxLogCall.setOnCheckedChangeListener(mCheckBoxLogCallOnCheckedChangeListener);        
        mTextViewAbout.setOnClickListener(mAboutOnClickListener);
        mRelativeLayoutAbout.setOnClickListener(mAboutOnClickListener);
        mTextViewConversation.setOnClickListener(mConversationOnClickListener);
        mTextViewConversationInfo.setOnClickListener(mConversationOnClickListener);
        mRelativeLayoutAdvanceShake.setOnClickListener(mAdvanceShakeOnClickListener);
        mTextViewAdvanceShake.setOnClickListener(mAdvanceShakeOnClickListener);
        mScrollView.setOnTouchListener(mScrollViewOnTouchListener);        
        mButtonPickContact.setOnClickListener(mButtonPickContactOnClickListener);
        mRelativeLayoutSelectRingtone.setOnClickListener(mRelativeLayoutSelectRingtoneOnClickListener);
        mRelativeLayoutCallToggle.setOnClickListener(mRelativeLayoutCallToggleOnClickListener);
        mRelativeLayoutScheduleCall.setOnTouchListener(mRelativeLayoutScheduleCallOnTouchListener);
        mRelativeLayoutSelectScreen.setOnClickListener(mRelativeLayoutSelectScreenOnClickListener);
        mImageViewContactImage.setOnClickListener(mImageViewContactImageOnClickListener);
        
        
        // The service is started as well as bound, so it keeps running after unbindService.
        // Binding delivers the proxy to mServiceConnection.
        Intent intent = new Intent(CallGeneratorService.class.getName());
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Rating prompt, shown only after at least 1 day and 4 launches, and never after a crash.
        mAppRate = new AppRate(mActivity)
        .setMinDaysUntilPrompt(1)
        .setMinLaunchesUntilPrompt(4)
        .setShowIfAppHasCrashed(false);	
        mAppRate.init();
        
        // Sized before onResume, where updateFromSettings fills it from the saved mask.
        mConversationSoundsBoolArray = new boolean[Settings.SoundList.length];
        
        // First launch only: the call screens are chosen for the device, the flag is cleared and
        // persisted so this never repeats, and then the user is offered the screen setup.
        if (Settings.AppFirstLaunch) {
			detectAndSetCallScreens();
			Settings.AppFirstLaunch = false;
			Settings.savePreferences();
			suggestToConfigCallScreen();
        }   
    }

    
	/**
	 * Picks defaults for the two screen types from the manufacturer and the platform API level. At
	 * Android 4.0 or later, the one manufacturer tested gets its own Android 4.0 incoming screen
	 * and the Galaxy S call screen, and all others get the default Android 4.0 and ICS screens.
	 * Below 4.0, only that manufacturer gets the Android 2.3 incoming screen without a picture,
	 * and everything else keeps its current values. A null manufacturer changes nothing.
	 */
	private void detectAndSetCallScreens() {
		String   manufacture = Apps.GetDeviceManufacture();
		int 	 sdkVer = Apps.GetAndroidVersionCodeNumber();
		
		if (manufacture != null){
			boolean isSamsung = manufacture.equalsIgnoreCase("samsung");
			if (sdkVer >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				if (isSamsung){
					Settings.IncomingScreenType = IncommingCallActivity.SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2;
					Settings.CallScreenType = CallActivity.SCREEN_TYPE_GALAXY_S;
				} else {
					Settings.IncomingScreenType = IncommingCallActivity.SCREEN_TYPE_ANDROID_4_0_DEFAULT;
					Settings.CallScreenType = CallActivity.SCREEN_TYPE_ICS;
				}
			} else {
				if (isSamsung){
					Settings.IncomingScreenType = IncommingCallActivity.SCREEN_TYPE_ANDROID_2_3_NO_PIC;
				}
			}
		}
	}

	
	
	/**
	 * Yes opens the screen menu with auto_start_screen_config set to true. No just closes the
	 * dialog. Any failure in showing the dialog is only printed.
	 */
	private void suggestToConfigCallScreen() {
		try {
			new AlertDialog.Builder(mActivity)
			  .setTitle(getString(R.string.app_name))
			  .setMessage(getString(R.string.config_msg_choose_calling_screen))
			  .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(mActivity, ConfigCallScreenMenuActivity.class);
					intent.putExtra(ConfigCallScreenMenuActivity.PARAM_AUTO_START_SCREEN_CONFIG, true);
					startActivity(intent);					
				}
			  })
			  .setNegativeButton(getString(R.string.button_no), null)
			  .create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	
	/**
	 * Decodes the image at uri through BitmapUtils, bounded by the given byte budget and the
	 * display width plus one. It writes the result as PNG into the private file contact_image.png,
	 * overwriting the previous one. It returns false for a null uri or any exception, including a
	 * null bitmap, whose compress call throws inside the try. Callers then point
	 * Settings.ContactImageURI at that file.
	 */
	private boolean storeLocalContatcImage(Uri uri){
		boolean result = true;

		if (uri != null){
			Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();			
			Bitmap b = BitmapUtils.loadImageWithMaxSize(mActivity, uri, Constants.MAX_CONTACT_IMAGE_SIZE, display.getWidth() + 1, 1);

			FileOutputStream out = null;
			try {
			    out = new FileOutputStream(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME));
			    b.compress(Bitmap.CompressFormat.PNG, 90, out);
			    out.close();
			} catch (Exception e) {
			    e.printStackTrace();
				result = false;
				try { if (out != null) out.close(); } catch (Exception e2) {}
			}			
		} else {
			result = false;
		}

		return result;
	}


	/**
	 * Opens the system ringtone picker with the silent entry hidden. It preselects the stored
	 * ringtone or, when none is stored, the device default.
	 */
	private void showDeviceRingtonePicker() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone_title));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		if (Settings.RingtoneURI != null){
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Settings.RingtoneURI));
		} else {			
		    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		}
		startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
	}


	/**
	 * Result handled under REQUEST_CODE_PICK_CONTACT.
	 */
	private void showDeviceContactPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
	}

	
	/**
	 * Shows the stored image URI. If loading it throws a NullPointerException, or nothing is
	 * stored, the default contact drawable is shown.
	 */
	private void displayContactImage() {
		if (Settings.ContactImageURI != null){
			try {
				mImageViewContactImage.setImageURI(Uri.parse(Settings.ContactImageURI));
			} catch (NullPointerException e) {
				mImageViewContactImage.setImageResource(R.drawable.call_contact_image);
				e.printStackTrace();
			}
		} else {			
			mImageViewContactImage.setImageResource(R.drawable.call_contact_image);
		}
	}

	
	/**
	 * A fixed path at the external storage root, shared by the camera request and its result
	 * handler.
	 */
	private String getTmpCameraFile(){
		return  Environment.getExternalStorageDirectory() + File.separator + Constants.CONTACT_IMAGE_TMP_FILE_NAME;
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case REQUEST_CODE_PICK_CONTACT: {
				if (resultCode == RESULT_OK) {
					boolean updateSettings = true;
					Uri contactData = data.getData();
					// Reads the chosen contact's row. Only the first row is used.
					Cursor cursor = managedQuery(contactData, null, null, null, null);
					if (cursor.moveToFirst()) {
						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						int 	hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						String 	photoID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
						String 	contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
						
						String 	androidPhotoURL = null;
						// A photo URI is looked up only when the contact has a photo. If reading
						// PHOTO_URI throws, the URI is built from the contact id plus the photo
						// directory instead.
						if (photoID != null){
							try {
								androidPhotoURL = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
							} catch (RuntimeException e) {
								Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
								if (uri != null){
									androidPhotoURL = uri.toString();
								} else {
									androidPhotoURL = null;
								}
							}
						}
						
						// ImageView skips reloading when given the URI it already shows. Clearing
						// it makes the reload in onResume pick up the rewritten contact_image.png.
						mImageViewContactImage.setImageURI(null);
						
						// The contact photo is copied into the private file when possible.
						// Otherwise the contacts URI itself, or null, is stored.
						if ((androidPhotoURL != null) && storeLocalContatcImage(Uri.parse(androidPhotoURL))){
							Settings.ContactImageURI = Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME)).toString();
	        			} else {
	        				Settings.ContactImageURI = androidPhotoURL;
	        			}
	        			
						// Only the first phone number of the contact is put into the field.
						if (hasPhoneNumber > 0) {
						    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
						    while (phones.moveToNext()) {
						          String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						          if (phoneNumber != null){
						        	  mEditTextContactPhoneNumber.setText(phoneNumber);
						          }
						          break;
						    }
						    phones.close();							
						}
							
						if (name != null){
							updateSettings = true;
							mEditTextContactName.setText(name);
						}
						
						// The fields have just been filled, so saving here writes the picked name
						// and number into Settings.
						if (updateSettings){
							saveSettings();
						}
					}					
				}
				break;
			}
			case REQUEST_CODE_PICK_RINGTONE: {
				if ((resultCode == RESULT_OK) && (data != null)) {
					// Stores the picked ringtone as a string and updates its label. A null pick
					// keeps the previous choice.
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);					
					if (uri != null) {
						Settings.RingtoneURI = uri.toString();
						showRingtoneName();
					}
				}					
				break;
			}
			case REQUEST_CODE_ADD_CALL: {
				if (resultCode == RESULT_OK) {
					// AddCallActivity returns a countdown in seconds, and 0 means nothing was
					// chosen. For example, 90 sets CallTime to now + 90000 ms before scheduling.
					int countDownInSeconds = data.getIntExtra(AddCallActivity.RETURN_VAL_TIME_FOR_CALL, 0);
					boolean nudge = data.getBooleanExtra(AddCallActivity.RETURN_VAL_NUDGE, false);
					
					if (countDownInSeconds != 0){
						Settings.CallTime = System.currentTimeMillis() + countDownInSeconds * 1000;
						Settings.CallNudge = nudge;
						Settings.CallIsScheduled = true;
						scheduleACall();
						saveSettings();
						showCallToggleImage();					
					}
				}
				break;
			}
			case REQUEST_CODE_PICK_CONTACT_IMAGE_CAMERA: {
				if (resultCode == RESULT_OK) {
					
					// Some camera apps write only to EXTRA_OUTPUT and return no data. In that case
					// the temporary file is copied into private storage and then deleted.
					// Otherwise the returned URI is copied.
					if ((data == null) || (data.getData() == null)){
						Uri uri = null;
						if (storeLocalContatcImage(Uri.fromFile(new File(getTmpCameraFile())))){
							uri = Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME));							
						}
						File tmpFile = new File(getTmpCameraFile());
						tmpFile.delete();
						Settings.ContactImageURI = uri != null ? uri.toString() : null;
						mImageViewContactImage.setImageURI(null);						
					} else {					
						Uri uri = null;
						if (storeLocalContatcImage(data.getData())){
							uri = Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME));							
						}
						Settings.ContactImageURI = uri != null ? uri.toString() : null;
						mImageViewContactImage.setImageURI(null);
					}
				}
				break;
			}			
			case REQUEST_CODE_PICK_CONTACT_IMAGE_GALLERY: {				
				// The gallery URI is stored first but always replaced below, by the local copy's
				// URI or by null if the copy failed.
				if ((resultCode == RESULT_OK) && (data != null) && (data.getData() != null)) {
					Settings.ContactImageURI = data.getData().toString();
					Uri uri = null;
					mImageViewContactImage.setImageURI(null);
					if (storeLocalContatcImage(data.getData())){
						uri = Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME));						
					}
					Settings.ContactImageURI = uri != null ? uri.toString() : null;
				}
				break;
			}
			case REQUEST_CODE_ROTATE_IMAGE: {
				if (resultCode == RESULT_OK){
					// Clears the view so onResume reloads the edited image file.
					mImageViewContactImage.setImageURI(null);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Shows the title of the stored ringtone, or the default label when nothing is stored or the
	 * ringtone cannot be resolved.
	 */
	private void showRingtoneName() {
		String title = null;
		if (Settings.RingtoneURI != null){
			Uri uri = Uri.parse(Settings.RingtoneURI);
			Ringtone r = RingtoneManager.getRingtone(mActivity, uri);
			if (r != null){
				title = r.getTitle(mActivity);
			} 
		}
		
		if (title == null){
			title = getString(R.string.default_ringtone);  
		}
		mTextViewSelectRingtoneInfo.setText(title);
	}

	
	/**
	 * saveSettings copies the mask into Settings, and updateFromSettings then rebuilds the flag
	 * array and summary text from it.
	 */
	private void updateConversationSounds(long sounds){
		mConversationSounds = sounds;
		saveSettings();
		updateFromSettings();
	}
	

	/**
	 * Turns Settings.CallTime into a countdown and hands the call to the service. It needs
	 * Settings.CallGeneratorServieAPI to be connected.
	 */
	private void scheduleACall(){
			int countDownInSeconds;
				
			try {
				long currentTimeInMS = System.currentTimeMillis();
				
				// A past call time keeps only its local time of day and moves to the next
				// occurrence. For example, at 14:00:00 (50400 s) a 09:30:00 call (34200 s) waits
				// 86400 - 50400 + 34200 = 70200 s. Equal times wait a full day.
				if (currentTimeInMS > Settings.CallTime){
					Date dtCurrent 	= new Date(currentTimeInMS);
					Date dtCall 	= new Date(Settings.CallTime);
					
					int dayTimeInSeconds = dtCurrent.getHours() * (60 * 60);
					dayTimeInSeconds += dtCurrent.getMinutes() * 60;
					dayTimeInSeconds += dtCurrent.getSeconds();
					
					int callDayTimeInSeconds = dtCall.getHours() * (60 * 60);
					callDayTimeInSeconds += dtCall.getMinutes() * 60;
					callDayTimeInSeconds += dtCall.getSeconds();
					
					if (callDayTimeInSeconds > dayTimeInSeconds){
						countDownInSeconds = callDayTimeInSeconds - dayTimeInSeconds;
					} else {
						countDownInSeconds = (24 * 60 * 60) - dayTimeInSeconds + callDayTimeInSeconds;
					}
					
					Settings.CallTime = currentTimeInMS + countDownInSeconds * 1000;
				} else {
					// A future call time waits the remaining whole seconds, never less than 1.
					countDownInSeconds = (int) (Settings.CallTime - currentTimeInMS) / 1000;				
					countDownInSeconds = Math.max(1, countDownInSeconds);		
				}

				// The new CallTime is persisted before the remote call, so it stays saved even if
				// that call fails.
				saveSettings();

				// Empty fields are passed as null. The service reads these values from the holder.
				mServiceCallDetails.setContactName(getContactName());
				mServiceCallDetails.setPhoneNumber(getPhoneNumber());
				
				Settings.CallGeneratorServieAPI.scheduleCall(mServiceCallDetails, countDownInSeconds);
				
				String notificationText;
				// Up to 60 seconds the message gives seconds only. Longer waits are split, so for
				// example 3725 s gives 1 hour, 2 minutes, 5 seconds.
				if (countDownInSeconds <=  60) {
					notificationText = getString(R.string.schedule_call_approve_1_start) + " " + countDownInSeconds + " " + getString(R.string.schedule_call_approve_1_end);
				} else {
					// compute hours, minutes and seconds
					int hours   = countDownInSeconds / 3600;
					int minutes = (countDownInSeconds - (hours * 3600)) / 60;
					int seconds = countDownInSeconds % 60;
					String time = "" + hours +  " hours, " + minutes + " minutes, " + seconds + " seconds ";
					notificationText = getString(R.string.schedule_call_approve_2_start) + " " + time + getString(R.string.schedule_call_approve_2_end);
				}
	
				// Replaces any earlier confirmation toast instead of queueing another.
				if (mToastScheduledCall != null){
					mToastScheduledCall.cancel();
				}
				
				mToastScheduledCall = Toast.makeText(getApplicationContext(), notificationText, Toast.LENGTH_LONG);
				if (mToastScheduledCall != null){
					mToastScheduledCall.show();
				}				
				
			} catch (RemoteException e) {
				// the service never got the call, so none is shown as scheduled
				Settings.CallIsScheduled = false;
			}
	}
	
	/**
	 * Returns null instead of an empty string when the field is blank.
	 */
	private String getPhoneNumber(){
		String phoneNumber = null;
		if (mEditTextContactPhoneNumber.getText().toString().length() > 0){
			phoneNumber = mEditTextContactPhoneNumber.getText().toString();
		} 
		return phoneNumber;
	}
	
	/**
	 * Returns null instead of an empty string when the field is blank.
	 */
	private String getContactName(){
		String contactName = null;
		if (mEditTextContactName.getText().toString().length() > 0) {
			contactName = mEditTextContactName.getText().toString();
		}
		return contactName;		
	}
		
	@Override
	protected void onResume() {
		// Filling the views comes while mFinishedLoading is false, so checkbox callbacks fired
		// during any fill do not save.
		mFinishedLoading = false;
		updateFromSettings();
		
		// Clears any pressed highlight left on the schedule row from the touch that opened
		// AddCallActivity.
		mRelativeLayoutScheduleCall.setBackgroundResource(R.drawable.call_item_background);
		mFinishedLoading = true;
		
		// Shows the stored call time as local HH:mm.
		Date dt = new Date(Settings.CallTime);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");		
		mTextViewScheduleTime.setText(sdf.format(dt));
		
		// Once a second the Timer hands the UI thread a check: the name and number fields are
		// compared with Settings, and everything is saved when either differs. This keeps typed
		// text saved without a text-change listener.
		if (mTimerSyncContact == null){
			mTimerSyncContact = new Timer();
			mTimerSyncContact.schedule(new TimerTask() {					
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							boolean update = false;
							// A null value in Settings counts as a difference whenever the field has text
							// content.
							if (Settings.ContactName == null){
								if (mEditTextContactName.getText() != null){
									update = true;
								}
							}
							if (Settings.PhoneNumber == null){
								if (mEditTextContactPhoneNumber.getText() != null){
									update = true;
								}
							}
							if (!update){
								if (Settings.ContactName != null){
									if (!Settings.ContactName.contentEquals(mEditTextContactName.getText())){
										update = true;
									}
								}	
								if (Settings.PhoneNumber != null){
									if (!Settings.PhoneNumber.contentEquals(mEditTextContactPhoneNumber.getText())){
										update = true;
									}
								}												
							}
					
							if (update){
								saveSettings();
							}
						}
					});
				}
			}, 1000, 1000);
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops polling before the final save. The toast is dismissed so it does not outlive the
		// screen.
		if (mTimerSyncContact != null){
			mTimerSyncContact.cancel();
			mTimerSyncContact.purge();
			mTimerSyncContact = null;
		}
		
		
		saveSettings();

		if (mToastScheduledCall != null){
			mToastScheduledCall.cancel();
		}
		super.onPause();
	}

	
	/**
	 * A mask of 0 shows "none", more than one set bit shows the multiple-selection text, and a
	 * single set bit shows the matching array entry. For example, 4 shows entry 2.
	 */
	private void generateConversationSoundsInfo() {
		if (mConversationSounds == 0){
			mTextViewConversationInfo.setText(getString(R.string.conversation_none));
		} else if (Long.bitCount(mConversationSounds) > 1){
			mTextViewConversationInfo.setText(getString(R.string.multiple_conversation_sounds_selected));
		} else {
			mTextViewConversationInfo.setText(mActivity.getResources().getStringArray(R.array.conversation_sounds)[Long.numberOfTrailingZeros(mConversationSounds)]);	
		}
	}


	/**
	 * Copies Settings into the views and rebuilds the flag array from the saved mask, bit i to
	 * flag i. setChecked may fire the checkbox listeners, which only save once mFinishedLoading is
	 * true.
	 */
	private void updateFromSettings() {
		mEditTextContactName.setText(Settings.ContactName);
		mEditTextContactPhoneNumber.setText(Settings.PhoneNumber);
		mCheckBoxCallOnShake.setChecked(Settings.CallOnShake);
		mCheckBoxVibrate.setChecked(Settings.Vibrate);
		mCheckBoxLogCall.setChecked(Settings.LogCall);
		mConversationSounds	= Settings.ConversationSounds;
		
		showRingtoneName();
		showCallToggleImage();
		
		for (int i = 0; i < mConversationSoundsBoolArray.length; i++){
			if ((Settings.ConversationSounds & (1 << i)) != 0){
				mConversationSoundsBoolArray[i] = true;
			}  else {
				mConversationSoundsBoolArray[i] = false;
			}
		}
		
		generateConversationSoundsInfo();
		
		displayContactImage();
	}

	
	private void showCallToggleImage() {
		if (Settings.CallIsScheduled){
			mImageViewActivateCall.setBackgroundResource(R.drawable.phone_selected);
		} else {
			mImageViewActivateCall.setBackgroundResource(R.drawable.phone_not_selected);
		}
	}

	
	/**
	 * Copies every view value into Settings and persists it. Before onResume has finished loading,
	 * the call does nothing.
	 */
	private void saveSettings(){
		if (mFinishedLoading){
			Settings.ContactName   = mEditTextContactName.getText().toString();
			Settings.PhoneNumber   = mEditTextContactPhoneNumber.getText().toString();
			Settings.CallOnShake   = mCheckBoxCallOnShake.isChecked();
			Settings.Vibrate       = mCheckBoxVibrate.isChecked();
			Settings.LogCall       = mCheckBoxLogCall.isChecked();
			Settings.ConversationSounds = mConversationSounds;

			Settings.SaveSettings();
		}
	}

	@Override
	public void onBackPressed() {
		// Unbinds before finishing. onDestroy tries again, and that second attempt's exception is
		// swallowed by unbindFromService.
		unbindFromService();
		super.onBackPressed();
	}


	/**
	 * Removes this activity's listener from the service, then releases the binding. Any failure,
	 * including unbinding twice, is ignored.
	 */
	private void unbindFromService() {
		 try {
			 if (Settings.CallGeneratorServieAPI != null){
				 Settings.CallGeneratorServieAPI.removeListener(mServiceListener);
			 }
			 unbindService(mServiceConnection);
		 } catch (Throwable t) {			 
		 }
	}

	
	@Override
	protected void onDestroy() {
		// Stops the timer in case onPause did not already do so, then unbinds.
		if (mTimerSyncContact != null){
			mTimerSyncContact.cancel();
			mTimerSyncContact.purge();
			mTimerSyncContact = null;
		}
		

		
		unbindFromService();
		super.onDestroy();
	}

}
