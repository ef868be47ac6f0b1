package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oz.mobile.app.CallDetailsAPI;
import oz.mobile.app.CallGeneratorServiceAPI;
import oz.mobile.common.AudioPlayer;
import oz.mobile.dal.FLog;

public class IncommingCallActivity extends Activity {

	private static final String TAG = "IncommingCallActivity";

	// ///////////////////////////////
	//
	// Constants
	//
	// ///////////////////////////////

	public final static int SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2 = 0;
	public final static int SCREEN_TYPE_ANDROID_2_3_NO_PIC = 1;
	public final static int SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2 = 2;
	public final static int SCREEN_TYPE_ANDROID_4_0_DEFAULT = 3;

	// Max moving of the answer/decline button
	private static int BUTTONS_TOUCH_MAX_MOVE = -120;
	private static int BUTTONS_TOUCH_BASE_MARGIN = -210;
	private static int MAX_RING_DURATION = (1000 * 30);

	// ///////////////////////////////
	//
	// Global variables
	//
	// ///////////////////////////////

	private Activity mActivity = null;

	// The device vibrator.
	private Vibrator mDeviceVibrator = null;

	// Contains the answer and decline buttons
	private ImageView mImageViewAnswer = null;
	private ImageView mImageViewDeclineCall = null;
	private ImageView mImageViewContactImage = null;
	private RelativeLayout mRelativeLayoutContactImage = null;
	private ImageView mImageViewCallICSButtonsBG = null;
	private TextView mTextViewContactName = null;
	private TextView mTextViewPhoneNumber = null;
	private TextView mTextViewCallType = null;
	private ImageView mImageViewGalaxyS2Arrows1 = null;
	private ImageView mImageViewGalaxyS2Arrows2 = null;
	private RelativeLayout mRelativeLayoutCallDescription = null;
	private ImageView mImageViewRingEchoRight = null;
	private ImageView mImageViewRingEchoLeft = null;
	private ImageView mImageViewAnswerCircle = null;
	private ImageView mImageViewDeclineCircle = null;
	private DragImageView mImageViewICSPhoneSelector = null;
	private TextView mTextViewRejectCall = null;

	private PointF mFirstTouchLocation = new PointF();

	private boolean mDuringExecuteOfCommand = false;

	// Holds the received call parameters.
	private CallParameters mCallParameters = null;

	// Holds the wake lock for this activity
	private WakeLock mWakeLock = null;

	// Sanity timer
	private Timer mTimerSanity = null;

	// Stops the ringing after the maximum ring duration.
	private Timer mTimerRingtoneTimeout = null;

	// Holds the screen version
	private int mIncomingScreenType = 0;

	// Timer for the animation of the contact image
	private Timer mTimerContactImage = null;
	private int mContactImageResourceArrayIndex = 0;
	private final int[] mContactImageResourceArray = { R.drawable.phone_ring_1, R.drawable.phone_ring_2,
			R.drawable.phone_ring_3, R.drawable.phone_ring_4, R.drawable.phone_ring_5, R.drawable.phone_ring_4,
			R.drawable.phone_ring_3, R.drawable.phone_ring_2 };

	// Galaxy S2 android 4.0 screen animation arrows variables
	private int mGalaxyS2ArrowsIndex = 0;
	private boolean mGalaxyS2ArrowsChangeState = false;
	private final int[] mGalaxyS2Arrows1 = { R.drawable.icoming_call_android4_galaxy_arrow_0_1,
			R.drawable.icoming_call_android4_galaxy_arrow_0_2, R.drawable.icoming_call_android4_galaxy_arrow_0_3,
			R.drawable.icoming_call_android4_galaxy_arrow_0_4 };
	private final int[] mGalaxyS2Arrows2 = { R.drawable.icoming_call_android4_galaxy_arrow_1_1,
			R.drawable.icoming_call_android4_galaxy_arrow_1_2, R.drawable.icoming_call_android4_galaxy_arrow_1_3,
			R.drawable.icoming_call_android4_galaxy_arrow_1_4 };

	private Timer mTimerGalaxyS2Circle = null;
	private int mGalaxyS2CircleArrayIndex = 0;

	private final int[] mGalaxyS2AnswerCircleArray = { R.drawable.answer_1_circle_1, R.drawable.answer_1_circle_2,
			R.drawable.answer_1_circle_3, R.drawable.answer_1_circle_4 };

	private final int[] mGalaxyS2DeclineCircleArray = { R.drawable.decline_1_circle_1,
			R.drawable.decline_1_circle_2, R.drawable.decline_1_circle_3, R.drawable.decline_1_circle_4 };

	private Timer mTimerRingEcho = null;
	private int mRingEchoArrayIndex = 0;
	private final int[] mRingEchoRightArray = { R.drawable.incoming_call_3_anim_right_1,
			R.drawable.incoming_call_3_anim_right_2, R.drawable.incoming_call_3_anim_right_3,
			R.drawable.incoming_call_3_anim_right_4, R.drawable.incoming_call_3_anim_right_5,
			R.drawable.incoming_call_3_anim_right_6, R.drawable.incoming_call_3_anim_right_7 };
	private final int[] mRingEchoLeftArray = { R.drawable.incoming_call_3_anim_left_1,
			R.drawable.incoming_call_3_anim_left_2, R.drawable.incoming_call_3_anim_left_3,
			R.drawable.incoming_call_3_anim_left_4, R.drawable.incoming_call_3_anim_left_5,
			R.drawable.incoming_call_3_anim_left_6, R.drawable.incoming_call_3_anim_left_7, };

	private boolean mSkipPhoneRingAnim = false;

	private long mCallStartDate = 0;

	// Connection to the call generator service
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Settings.CallGeneratorServieAPI = CallGeneratorServiceAPI.Stub.asInterface(service);
			try {
				Settings.CallGeneratorServieAPI.clearAllListners();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	// Holds the call details passed to the service when scheduling a call
	private CallDetailsAPI.Stub mServiceCallDetails = new CallDetailsAPI.Stub() {
		private String mContactName = null;
		private String mPhoneNumber = null;

		@Override
		public String getContactName() throws RemoteException {
			return mContactName;
		}

		@Override
		public void setContactName(String contactName) throws RemoteException {
			mContactName = contactName;
		}

		@Override
		public String getPhoneNumber() throws RemoteException {
			return mPhoneNumber;
		}

		@Override
		public void setPhoneNumber(String phoneNumber) throws RemoteException {
			mPhoneNumber = phoneNumber;
		}
	};

	// Will indicate if the phone is ringing.
	static boolean IsRinging = false;

	// The vibration pattern
	private static long[] VIBRATION_PATTERN = new long[] { 0, 1000, 1500 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the bundle extras
		Bundle oExtras = getIntent().getExtras();

		// Get the reference to the pre-initialized activity member
		mActivity = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		keepCPUOn();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Settings.Init(getApplicationContext());

		mIncomingScreenType = Settings.IncomingScreenType;

		// Set the XML layout of the activity according to the need of the user
		if (mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2 || mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC) {
			// android 2/3. we need different source code
			setContentView(R.layout.incomming_call);
		} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {
			// android 4/0 samsung galaxy S2 - white background
			setContentView(R.layout.incomming_call2);
		} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_DEFAULT) {
			// Should be 4.0 normal views
			setContentView(R.layout.incomming_call3);

			//
			// Create the ICS style phone button
			//

			mImageViewICSPhoneSelector = (DragImageView) findViewById(R.id.imageViewPhoneSelect);
			mImageViewCallICSButtonsBG = (ImageView) findViewById(R.id.imageViewIncomingCallICSButtonsBG);
			mImageViewICSPhoneSelector.setWidth(175);
			mImageViewICSPhoneSelector.setHeight(179);
			mImageViewICSPhoneSelector.setBackgroundImage(mImageViewCallICSButtonsBG);
			mImageViewICSPhoneSelector.setRightTouchUpListener(new GenericCallBack() {
				@Override
				public void done(Object result) {
					answerCall();
				}
			});
			mImageViewICSPhoneSelector.setLeftTouchUpListener(new GenericCallBack() {
				@Override
				public void done(Object result) {
					declineCall();
				}
			});
		}

		mDeviceVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

		mImageViewContactImage = (ImageView) findViewById(R.id.imageViewContactImage);
		mImageViewAnswer = (ImageView) findViewById(R.id.imageViewAnswer);
		mImageViewDeclineCall = (ImageView) findViewById(R.id.imageViewDeclineCall);
		mTextViewContactName = (TextView) findViewById(R.id.textViewContactName);
		mTextViewPhoneNumber = (TextView) findViewById(R.id.textViewContactPhoneNumber);
		mImageViewGalaxyS2Arrows1 = (ImageView) findViewById(R.id.imageViewArrow1);
		mImageViewGalaxyS2Arrows2 = (ImageView) findViewById(R.id.imageViewArrow2);
		mRelativeLayoutContactImage = (RelativeLayout) findViewById(R.id.relativeLayoutContactImage);
		mTextViewCallType = (TextView) findViewById(R.id.textViewCallType);
		mRelativeLayoutCallDescription = (RelativeLayout) findViewById(R.id.relativeLayoutCallDesc);
		mImageViewRingEchoRight = (ImageView) findViewById(R.id.imageViewRingEchoRight);
		mImageViewRingEchoLeft = (ImageView) findViewById(R.id.imageViewRingEchoLeft);
		mImageViewAnswerCircle = (ImageView) findViewById(R.id.imageViewAnswerCircle);
		mImageViewDeclineCircle = (ImageView) findViewById(R.id.imageViewDeclineCircle);
		mTextViewRejectCall = (TextView) findViewById(R.id.textViewRejectCallWithMessage);

		mCallParameters = new CallParameters();

		mCallParameters.ContactName = oExtras.getString(CallParameters.CONTACT_NAME);
		mCallParameters.PhoneNumber = oExtras.getString(CallParameters.PHONE_NUMBER);
		mCallParameters.Nudge = oExtras.getBoolean(CallParameters.NUDGE);
		boolean bScheduledCall = oExtras.getBoolean(CallParameters.CALL_SOURCE);

		if (bScheduledCall) {
			Settings.CallIsScheduled = false;
			Settings.SaveSettings();
		}

		// Only register for android 2/3 version or galaxy s2
		if (mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2
				|| mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2
				|| mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC) {
			mImageViewAnswer.setOnTouchListener(mImageViewAnswerOnTouchListener);
			mImageViewDeclineCall.setOnTouchListener(mImageViewDeclineCallTouchListener);
		}

		// Display the contact image if exists
		displayContactImage();

		//
		// Update the contact name and phone number
		//

		if (mCallParameters.ContactName == null || mCallParameters.ContactName.length() == 0) {
			if (mCallParameters.PhoneNumber != null && mCallParameters.PhoneNumber.length() > 0) {
				mTextViewContactName.setText(mCallParameters.PhoneNumber);
			} else {
				mCallParameters.ContactName = getString(R.string.default_caller_name);
				mTextViewContactName.setText(mCallParameters.ContactName);
			}

			// The contact is unknown
			mTextViewPhoneNumber.setText("");
		} else {
			mTextViewContactName.setText(mCallParameters.ContactName);
			mTextViewPhoneNumber.setText(mCallParameters.PhoneNumber);
		}

		if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2
				|| mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC) {

			// Set the background to transparent
			if (!mSkipPhoneRingAnim) {
				mRelativeLayoutContactImage.setBackgroundColor(Color.TRANSPARENT);

				// Start the image animation
				mTimerContactImage = new Timer();
				mTimerContactImage.scheduleAtFixedRate(mTimerTaskContactImageAnim, 0, 200);
			} else {
				// In this case the timer updates the arrows for the galaxy s2
				mTimerContactImage = new Timer();
				mTimerContactImage.scheduleAtFixedRate(mTimerTaskContactImageAnim, 0, 200);
			}
		} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_DEFAULT) {
			mTimerRingEcho = new Timer();
			mTimerRingEcho.scheduleAtFixedRate(mTimerTaskRingEcho, 0, 250);
		}

		loadLanguage();

		mCallStartDate = System.currentTimeMillis();

		//
		// Start the call generator service
		//
		Intent intentService = new Intent(CallGeneratorService.class.getName());
		startService(intentService);
		bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Loads the correct language for the UI components.
	 */
	private void loadLanguage() {
		if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_DEFAULT) {
			if (mTextViewCallType != null)
				mTextViewCallType.setText(Settings.LNG_IncomingCall);
		} else {
			if (mTextViewCallType != null)
				mTextViewCallType.setText(Settings.LNG_VoiceCall);
			if (mTextViewRejectCall != null)
				mTextViewRejectCall.setText(Settings.LNG_RejectCall);
		}
	}

	/**
	 * Keeps the CPU on.
	 */
	private void keepCPUOn() {
		if (mWakeLock == null) {
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "keepCPUOn");
			mWakeLock.acquire();
		}
	}

	/**
	 * Answers the phone.
	 */
	private void answerCall() {

		if (!mDuringExecuteOfCommand) {
			// Mark as we are executing command
			mDuringExecuteOfCommand = true;

			// Stop the phone from ringing.
			stopRinging();

			// Put the sound output back to normal
			AudioPlayer.instance().setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);

			//
			// Create the CallActivity to display the timer of the call.
			//
			Intent oCallIntent = new Intent(mActivity, CallActivity.class);
			oCallIntent.putExtra(CallParameters.CONTACT_NAME, mCallParameters.ContactName);
			oCallIntent.putExtra(CallParameters.PHONE_NUMBER, mCallParameters.PhoneNumber);
			startActivity(oCallIntent);

			// Close the activity
			closeActivity(true);
		}
	}

	/**
	 * Returns to decline the call so the call schedule time will be delayed.
	 */
	private void nudgeIfNeeded() {

		// Check if we need to return the call later.
		if (mCallParameters.Nudge) {
			// Make sure we not return the call again.
			mCallParameters.Nudge = false;

			try {
				mServiceCallDetails.setContactName(mCallParameters.ContactName);
				mServiceCallDetails.setPhoneNumber(mCallParameters.PhoneNumber);
				Settings.CallGeneratorServieAPI.scheduleCall(mServiceCallDetails, 10);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Declines the phone.
	 */
	private void declineCall() {
		if (!mDuringExecuteOfCommand) {
			// Mark as we are executing command
			mDuringExecuteOfCommand = true;

			// Close the activity
			closeActivity(false);
		}
	}

	private TimerTask mTimerTaskContactImageAnim = new TimerTask() {

		@Override
		public void run() {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Update the arrows of the galaxy S2 phone
					//
					// if Galaxy S2 Android 4.0
					//
					if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {

						if (mGalaxyS2ArrowsChangeState) { // Update the arrows
															// only on every
															// second tick
							mImageViewGalaxyS2Arrows1.setBackgroundResource(mGalaxyS2Arrows1[mGalaxyS2ArrowsIndex]);
							mImageViewGalaxyS2Arrows2.setBackgroundResource(mGalaxyS2Arrows2[mGalaxyS2ArrowsIndex]);
							++mGalaxyS2ArrowsIndex;
							if (mGalaxyS2ArrowsIndex == mGalaxyS2Arrows1.length)
								mGalaxyS2ArrowsIndex = 0;

							mGalaxyS2ArrowsChangeState = false;
						} else {
							mGalaxyS2ArrowsChangeState = true;
						}
					}

					//
					// Update the phone ring animation
					//
					if (!mSkipPhoneRingAnim) {

						// Update the contact icon animation
						mImageViewContactImage.setImageResource(mContactImageResourceArray[mContactImageResourceArrayIndex++]);
						if (mContactImageResourceArrayIndex == mContactImageResourceArray.length)
							mContactImageResourceArrayIndex = 0;
					}
				}
			});

		}
	};

	/**
	 * Handles the user gestures for the decline button.
	 */
	View.OnTouchListener mImageViewDeclineCallTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View view, MotionEvent event) {

			RelativeLayout.LayoutParams oLayoutParams = (RelativeLayout.LayoutParams) mImageViewDeclineCall
					.getLayoutParams();

			// Get the device screen density
			float fDensity = mActivity.getResources().getDisplayMetrics().density;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				if (mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC || // Old phone view lg default style
						mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2) { // The old android view
					Animation oPushLeftOutAnim = AnimationUtils.loadAnimation(mActivity, R.anim.push_left_out);
					oPushLeftOutAnim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mImageViewAnswer.setVisibility(View.INVISIBLE);
						}
					});
					mImageViewAnswer.startAnimation(oPushLeftOutAnim);
				} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {
					mGalaxyS2CircleArrayIndex = 0;
					//
					// Start the animation with the new circle for decline
					//
					if (mTimerGalaxyS2Circle != null)
						mTimerGalaxyS2Circle.cancel();
					mTimerGalaxyS2Circle = new Timer();
					mTimerGalaxyS2Circle.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {

							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mGalaxyS2CircleArrayIndex < mGalaxyS2DeclineCircleArray.length) {

										mImageViewDeclineCircle
												.setImageResource(mGalaxyS2DeclineCircleArray[mGalaxyS2CircleArrayIndex]);
										++mGalaxyS2CircleArrayIndex;
									}
								}
							});
						}
					}, 0, 60);

					mImageViewDeclineCircle.setImageResource(mGalaxyS2DeclineCircleArray[0]);

					mImageViewDeclineCircle.setVisibility(View.VISIBLE);
					mImageViewGalaxyS2Arrows1.setVisibility(View.INVISIBLE);

					// Set the default answer button as not visible (for GS2)
					mImageViewAnswer.setImageResource(R.drawable.answer_1_hide);

				}

				mFirstTouchLocation.set(event.getX(), event.getY());

				break;

			case MotionEvent.ACTION_UP:

				//
				// The old version of android
				//
				if (mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC || mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2) {
					oLayoutParams.rightMargin = (int) (BUTTONS_TOUCH_BASE_MARGIN * fDensity);
					mImageViewDeclineCall.setLayoutParams(oLayoutParams);

					mImageViewAnswer.clearAnimation();
					mImageViewAnswer.setVisibility(View.VISIBLE);

				} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {

					// Decline when the touch was released outside the button area
					boolean touchOutsideTheDeclineButton = false;
					if (!(event.getX() > -100 && event.getY() > -100)) {
						touchOutsideTheDeclineButton = true;
					}

					if (touchOutsideTheDeclineButton) {
						declineCall();
					} else {
						mImageViewDeclineCircle.setVisibility(View.INVISIBLE);
						if (mTimerGalaxyS2Circle != null) {
							mTimerGalaxyS2Circle.cancel();
							mTimerGalaxyS2Circle.purge();
							mTimerGalaxyS2Circle = null;
						}

						mImageViewAnswerCircle.setVisibility(View.INVISIBLE);
						mImageViewGalaxyS2Arrows1.setVisibility(View.VISIBLE);
						mImageViewGalaxyS2Arrows2.setVisibility(View.VISIBLE);

						mImageViewDeclineCall.setImageResource(R.drawable.hangup_1);
						mImageViewAnswer.setImageResource(R.drawable.answer_1);

					}

				}
				break;

			case MotionEvent.ACTION_MOVE:
				float moveToPixels = mFirstTouchLocation.x - event.getX();

				//
				// The old version of android
				//
				if (mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC || mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2) {
					oLayoutParams.rightMargin += (int) (moveToPixels);

					// If the user has moved the decline
					// button as far as allowed then
					// decline the call.
					if (oLayoutParams.rightMargin > BUTTONS_TOUCH_MAX_MOVE) {
						declineCall();
					} else {
						mImageViewDeclineCall.setLayoutParams(oLayoutParams);
						mImageViewDeclineCall.invalidate();
					}
				} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {
					if (!(event.getX() > -100 && event.getY() > -100)) {
						mImageViewGalaxyS2Arrows2.setVisibility(View.INVISIBLE);
						mImageViewDeclineCall.setImageResource(R.drawable.hangup_1_hide);
					} else {
						mImageViewGalaxyS2Arrows2.setVisibility(View.VISIBLE);
						mImageViewDeclineCall.setImageResource(R.drawable.hangup_1);
					}
				}
				break;

			}

			return true;
		}
	};

	/**
	 * Handles the user gestures for the answer button.
	 */
	View.OnTouchListener mImageViewAnswerOnTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View view, MotionEvent event) {

			RelativeLayout.LayoutParams oLayoutParams = (RelativeLayout.LayoutParams) mImageViewAnswer.getLayoutParams();

			// Get the device screen density
			float fDensity = mActivity.getResources().getDisplayMetrics().density;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				if (mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC || // Old phone view lg default style
						mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2) { // The old android view
					Animation oPushRightOutAnim = AnimationUtils.loadAnimation(mActivity, R.anim.push_right_out);
					oPushRightOutAnim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mImageViewDeclineCall.setVisibility(View.INVISIBLE);
						}
					});
					mImageViewDeclineCall.startAnimation(oPushRightOutAnim);
				} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {
					mGalaxyS2CircleArrayIndex = 0;
					//
					// Start the animation with the new circle for answer
					//
					if (mTimerGalaxyS2Circle != null)
						mTimerGalaxyS2Circle.cancel();
					mTimerGalaxyS2Circle = new Timer();
					mTimerGalaxyS2Circle.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {

							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mGalaxyS2CircleArrayIndex < mGalaxyS2AnswerCircleArray.length) {

										mImageViewAnswerCircle
												.setImageResource(mGalaxyS2AnswerCircleArray[mGalaxyS2CircleArrayIndex]);
										++mGalaxyS2CircleArrayIndex;
									}
								}
							});
						}
					}, 0, 60);

					mImageViewAnswerCircle.setImageResource(mGalaxyS2AnswerCircleArray[0]);

					mImageViewAnswerCircle.setVisibility(View.VISIBLE);
					mImageViewGalaxyS2Arrows2.setVisibility(View.INVISIBLE);

					// Set the default decline button as not visible (for GS2)
					mImageViewDeclineCall.setImageResource(R.drawable.hangup_1_hide);
				}

				mFirstTouchLocation.set(event.getX(), event.getY());

				break;
			case MotionEvent.ACTION_UP:

				//
				// The old version of android
				//
				if (mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC || mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2) {
					oLayoutParams.leftMargin = (int) (BUTTONS_TOUCH_BASE_MARGIN * fDensity);

					mImageViewAnswer.setLayoutParams(oLayoutParams);

					mImageViewDeclineCall.clearAnimation();
					mImageViewDeclineCall.setVisibility(View.VISIBLE);

				} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {
					// Answer when the touch was released outside the button area
					boolean touchOutsideTheAnswerButton = false;
					if (!(event.getX() < (mFirstTouchLocation.x + 150) && event.getY() > -100)) {
						touchOutsideTheAnswerButton = true;
					}

					if (touchOutsideTheAnswerButton) {
						answerCall();
					} else {
						mImageViewAnswerCircle.setVisibility(View.INVISIBLE);
						if (mTimerGalaxyS2Circle != null) {
							mTimerGalaxyS2Circle.cancel();
							mTimerGalaxyS2Circle.purge();
							mTimerGalaxyS2Circle = null;
						}

						mImageViewGalaxyS2Arrows1.setVisibility(View.VISIBLE);
						mImageViewGalaxyS2Arrows2.setVisibility(View.VISIBLE);

						mImageViewDeclineCall.setImageResource(R.drawable.hangup_1);
						mImageViewAnswer.setImageResource(R.drawable.answer_1);
					}
				}

				break;
			case MotionEvent.ACTION_MOVE:
				float moveToPixels = event.getX() - mFirstTouchLocation.x;

				//
				// The old version of android
				//
				if (mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC || mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_GALAXY_S_2) {
					oLayoutParams.leftMargin += (int) (moveToPixels);

					// If the user has moved the answer
					// button as far as allowed then
					// answer the phone.
					if (oLayoutParams.leftMargin > BUTTONS_TOUCH_MAX_MOVE) {
						answerCall();
					} else {
						mImageViewAnswer.setLayoutParams(oLayoutParams);
						mImageViewAnswer.invalidate();
					}
				} else if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {

					if (!(event.getX() < (mFirstTouchLocation.x + 150) && event.getY() > -100)) {
						mImageViewGalaxyS2Arrows1.setVisibility(View.INVISIBLE);
						mImageViewAnswer.setImageResource(R.drawable.answer_1_hide);
					} else {
						mImageViewGalaxyS2Arrows1.setVisibility(View.VISIBLE);
						mImageViewAnswer.setImageResource(R.drawable.answer_1);
					}
				}
				break;
			}

			return true;
		}
	};

	/**
	 * Display the contact image if image was provided.
	 */
	private void displayContactImage() {
		if (mImageViewContactImage != null) {
			if (Settings.ContactImageURI != null) {

				try {
					// Remove the background image of the image view
					mImageViewContactImage.setBackgroundDrawable(null);

					// Set the image that we got from the contacts
					mImageViewContactImage.setImageURI(Uri.parse(Settings.ContactImageURI));
					mImageViewContactImage.setScaleType(ScaleType.CENTER_CROP);

					// Skip the phone ring animation between the images
					// of the phone.
					mSkipPhoneRingAnim = true;
				} catch (NullPointerException e) {
					// If we here than there wasn't a default picture available.
					//
					// For default android icon & android 4.0 galaxy s2, wont turn on because we will be skipping the default!
					if (!(mIncomingScreenType == SCREEN_TYPE_ANDROID_2_3_NO_PIC ||
						mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2)) {
						mImageViewContactImage.setBackgroundResource(R.drawable.android_contact);

						if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_DEFAULT) {
							mRelativeLayoutCallDescription.setBackgroundColor(getResources().getColor(R.color.transparent));
							mImageViewContactImage.setScaleType(ScaleType.MATRIX);
						}
					} else {
						mSkipPhoneRingAnim = false;
					}
					e.printStackTrace();
				}
			} else {
				if (mIncomingScreenType != SCREEN_TYPE_ANDROID_2_3_NO_PIC &&
					mIncomingScreenType != SCREEN_TYPE_ANDROID_4_0_GALAXY_S_2) {
					mImageViewContactImage.setBackgroundResource(R.drawable.android_contact);
					if (mIncomingScreenType == SCREEN_TYPE_ANDROID_4_0_DEFAULT) {
						mRelativeLayoutCallDescription.setBackgroundColor(getResources().getColor(R.color.transparent));
						mImageViewContactImage.setScaleType(ScaleType.MATRIX);
					}
				} else {
					mSkipPhoneRingAnim = false;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		keepCPUOn();

		// Start the phone ringing
		startRinging();

		if (mTimerSanity != null) {
			mTimerSanity.cancel();
			mTimerSanity.purge();
			mTimerSanity = null;
		}

		mTimerSanity = new Timer("SanityTimer");
		mTimerSanity.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean bStopRinging = false;

				ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningTaskInfo> tasks = am.getRunningTasks(1);
				try {
					String sActivityName = tasks.get(0).topActivity.getClassName();

					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

					if (!pm.isScreenOn() || !sActivityName.equals(IncommingCallActivity.class.getName())) {
						bStopRinging = true;
					}

					if (bStopRinging) {

						// Stop the phone from ringing
						// because this activity is no longer
						// visible
						stopRinging();

						// Run on the UI thread otherwise
						// the soft keys will not be displayed
						// and the background will not be black.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeActivity(false);
							}
						});

						cancel();
					}
				} catch (NullPointerException ex) {
					// Should never catch this.
				}
			}
		}, 3000, 500);

		super.onResume();
	}

	/**
	 * Vibrates the phone and uses the device default ring tone or the custom
	 * one.
	 */
	public synchronized void startRinging() {
		if (!IsRinging) {

			// Will indicate that the phone is ringing.
			IsRinging = true;

			if (Settings.Vibrate) {
				try {
					mDeviceVibrator.vibrate(VIBRATION_PATTERN, 0);
				} catch (RuntimeException e) {
					FLog.e(TAG, "startRinging vibrate error");
					e.printStackTrace();
				}
			}

			AudioPlayer.instance().setSoundOutput(AudioPlayer.SOUND_OUTPUT_RINGING);

			// Check if we have a ringtone that we can play.
			Uri defURI = null;
			if (Settings.RingtoneURI != null) {
				defURI = Uri.parse(Settings.RingtoneURI);
			} else {
				defURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}

			if (defURI != null) {
				AudioPlayer.instance().PlayURI(defURI, false, true);
			} else {
				// As we were unable to get the device URI, we will use
				// the application custom sound.
				AudioPlayer.instance().Play(R.raw.apple_ring, false, true);
			}

			//
			// To prevent from ringing for unlimited period of time we will use
			// the timer.
			//
			createRingTimeout();
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity(false);
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
			// Stop the ringing
			closeActivity(false);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the phone from ringing.
	 */
	public void stopRinging() {
		if (mDeviceVibrator != null) {
			mDeviceVibrator.cancel();
		}

		// Check if we are ringing
		if (IsRinging) {
			IsRinging = false;
			AudioPlayer.instance().Stop();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Android may destroy the screen without closeActivity, as on rotation
		for (Timer timer : new Timer[] { mTimerSanity, mTimerRingtoneTimeout, mTimerContactImage, mTimerRingEcho, mTimerGalaxyS2Circle })
			if (timer != null)
				timer.cancel();
		unbindFromService();
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		super.onDestroy();
	}

	/**
	 * Creates the timer that will stop the ring after some period of time.
	 */
	public void createRingTimeout() {
		if (mTimerRingtoneTimeout != null) {
			mTimerRingtoneTimeout.cancel();
			mTimerRingtoneTimeout.purge();
			mTimerRingtoneTimeout = null;
		}

		mTimerRingtoneTimeout = new Timer("TimerRingtoneTimeout");
		mTimerRingtoneTimeout.schedule(new TimerTask() {
			@Override
			public void run() {
				// Stop the phone from ringing
				// because the maximum ring duration
				// has been reached
				stopRinging();

				// Run on the UI thread otherwise
				// the soft keys will not be displayed
				// and the background will not be black.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeActivity(false);
					}
				});

				cancel();
			}
		}, MAX_RING_DURATION);
	}

	/**
	 * Called every time the user closes the activity. Or the activity should be
	 * closed.
	 */
	private void closeActivity(boolean bAnsweredCall) {

		// Stop ringing if ringing
		stopRinging();

		if (!bAnsweredCall) {
			//
			// Handle phone return if needed
			//
			nudgeIfNeeded();

			//
			// Disable nudge function
			//
			mCallParameters.Nudge = false;

			if (Settings.LogCall) {
				CallActivity.InsertPlaceholderCall(mActivity, mActivity.getContentResolver(), mCallStartDate,
						mCallParameters.ContactName, mCallParameters.PhoneNumber, android.provider.CallLog.Calls.MISSED_TYPE);
			}

		}

		//
		// Cancel the sanity timer
		//
		if (mTimerSanity != null) {
			mTimerSanity.cancel();
			mTimerSanity.purge();
			mTimerSanity = null;
		}

		//
		// Cancel the ringtone timer
		//
		if (mTimerRingtoneTimeout != null) {
			mTimerRingtoneTimeout.cancel();
			mTimerRingtoneTimeout.purge();
			mTimerRingtoneTimeout = null;
		}

		//
		// Cancel the contact timer
		//
		if (mTimerContactImage != null) {
			mTimerContactImage.cancel();
			mTimerContactImage.purge();
			mTimerContactImage = null;
		}

		//
		// Cancel the ring timer echo animation.
		//
		if (mTimerRingEcho != null) {
			mTimerRingEcho.cancel();
			mTimerRingEcho.purge();
			mTimerRingEcho = null;
		}

		//
		// Cancel the galaxy s2 timer
		//
		if (mTimerGalaxyS2Circle != null) {
			mTimerGalaxyS2Circle.cancel();
			mTimerGalaxyS2Circle.purge();
			mTimerGalaxyS2Circle = null;
		}

		unbindFromService();

		//
		// Release the wake lock!
		//
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		//
		// Finish the activity
		//
		finish();
	}

	/**
	 * Disconnect the service.
	 */
	private void unbindFromService() {
		try {
			unbindService(mServiceConnection);
		} catch (Throwable th) {
		}
	}

	//
	// ----- Timer for ring echo
	//

	private TimerTask mTimerTaskRingEcho = new TimerTask() {
		@Override
		public void run() {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mImageViewRingEchoRight.setBackgroundResource(mRingEchoRightArray[mRingEchoArrayIndex]);
					mImageViewRingEchoLeft.setBackgroundResource(mRingEchoLeftArray[mRingEchoArrayIndex]);

					// Increase the index and check for the limit of the array
					++mRingEchoArrayIndex;
					if (mRingEchoArrayIndex == mRingEchoRightArray.length)
						mRingEchoArrayIndex = 0;

				}
			});
		}
	};

}
