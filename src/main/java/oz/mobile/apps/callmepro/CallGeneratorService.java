/*
 * Produces fake incoming calls in the background, either after a delay requested through the bound
 * CallGeneratorServiceAPI binder or when the accelerometer reports a quick shake. Both paths put a
 * CallSchedulerTimer task on their own Timer. When the task fires, generateIncommingCall launches
 * IncommingCallActivity if no fake call is on top, the phone is idle and the last call was more
 * than four seconds ago. A partial wake lock is held while a timer is pending. Cancelling, or a
 * finished task that leaves neither timer pending, releases it under the service monitor. The
 * listener list is created in activate, which onBind runs before handing out the binder.
 */
package oz.mobile.apps.callmepro;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oz.mobile.app.CallDetailsAPI;
import oz.mobile.app.CallGeneratorServiceAPI;
import oz.mobile.app.CallGeneratorServiceListener;
import oz.mobile.app.SettingsAPI;

public class CallGeneratorService extends Service implements SensorEventListener {
	// Modify these values to tune the shake detection algorithm
	private static final int MIN_FORCE = 16;
	/**
	 * A shake needs this many qualifying samples in a row, each under
	 * MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE ms after the previous one and all within
	 * MAX_TOTAL_DURATION_OF_SHAKE ms of the first.
	 */
	private static final int MIN_DIRECTION_CHANGE = 6;
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 700;
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
	
	/**
	 * The check is a strict greater-than on whole seconds, so two calls must be at least five
	 * seconds apart.
	 */
	private static final int MIN_TIME_BETWEEN_CALLS = 4; // 4 seconds

	private static final String TAG = "CallGeneratorService";
	/**
	 * Static, so it is shared by every instance; onDestroy clears it so the next activate
	 * initialises settings and the sensor again.
	 */
	private static boolean IsActive = false;

	/**
	 * Locked on itself because binder threads and Timer threads both add, remove and iterate it.
	 */
	private List<CallGeneratorServiceListener> mListeners = null;
	private Timer mTimer = null;
	private SensorManager mSensorManager = null;
	private Sensor mAccelerationSensor = null;
	/**
	 * Non-null only while a binder-requested call is pending; cancel and the task's run set it
	 * back to null, and isScheduledCallExists reports exactly this.
	 */
	private Timer mScheduleCallTimer = null;
	/**
	 * Same role for the call that follows a detected shake.
	 */
	private Timer mTimerGenerateCallAfterShake = null;

	/**
	 * Zero means no shake sequence is in progress; resetShakeParameters returns it to zero.
	 */
	private long mFirstDirectionChangeTime = 0;
	private int mDirectionChangeCount = 0;
	private float lastX = 0, lastY = 0, lastZ = 0;
	private long mLastDirectionChangeTime;
	/**
	 * Read and written under the service monitor, from keepServiceOn, cancelScheduledCall and the
	 * timer task.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private boolean mGenerateCallWhileScreenIsOff = false;
	/**
	 * Set only when the call activity is actually started, so a suppressed call does not restart
	 * the gap.
	 */
	private int mLastCallTime = 0; // Time of day in seconds from 00:00
	
	private Toast mToastGeneral = null;

	NotificationManager mNotificationManager = null;
	
	/**
	 * Movement threshold derived from Settings.ShakeSensitivity by calcShakeMinForce; it stays
	 * MIN_FORCE until activate recomputes it.
	 */
	private int mShakeMinForce = MIN_FORCE;
	
	private CallGeneratorServiceAPI.Stub  mServiceAPIEndpoint = new CallGeneratorServiceAPI.Stub() 
	{
					
		@Override
		public void addListener(
				CallGeneratorServiceListener serviceListener)
				throws RemoteException 
		{
			// Binder calls arrive on binder threads, so changes are serialised with the Timer
			// thread's iteration over the same list.
			synchronized (mListeners) 
			{
				mListeners.add(serviceListener);
			}			
		}
		
		@Override
		public void removeListener(CallGeneratorServiceListener serviceListener)
				throws RemoteException 
		{
			synchronized (mListeners) 
			{
				mListeners.remove(serviceListener);
			}
		}
		
		@Override
		public void scheduleCall(CallDetailsAPI callDetailsAPI, int delaySeconds) throws RemoteException 
		{
			// A cancelled Timer cannot schedule again, so a pending call is dropped and a fresh
			// Timer is made; only one scheduled call exists at a time.
			if(mScheduleCallTimer == null)
			{
				mScheduleCallTimer = new Timer();
			}
			else
			{
				mScheduleCallTimer.cancel();
				mScheduleCallTimer.purge();
				mScheduleCallTimer = new Timer();
			}
			
			CallSchedulerTimer cst = new CallSchedulerTimer();
			cst.setContactName(callDetailsAPI.getContactName());
			cst.setPhoneNumber(callDetailsAPI.getPhoneNumber());
			cst.setCallAfterShake(false);
			
			// Timer takes milliseconds, so a delay of 30 seconds becomes 30000.
			mScheduleCallTimer.schedule(cst,delaySeconds*1000); 
			
			showScheduleNotification(cst.getContactName(), delaySeconds);
			
			// Keeps the CPU running so the Timer can fire while the screen is off.
			keepServiceOn();
		}
		

		@Override
		public void updateSettings(SettingsAPI settings) throws RemoteException {			
			Settings.ContactName = settings.getContactName();
			Settings.PhoneNumber = settings.getPhoneNumber();
			Settings.CallOnShake = settings.getCallOnShake();
			Settings.Vibrate = settings.getVibrate();
			Settings.ConversationSounds = settings.getConversationSounds();
			Settings.ShakeDelayBeforeCall = settings.getShakeDelayBeforeCall();
			Settings.ShakeOnScreenNotify = settings.getOnScreenNotificationAfterShake();
			Settings.ShakeVibrate = settings.getVibrateAfterShake();
			Settings.CallNotification = settings.getNotificationAfterShake();
			Settings.ShakeSensitivity = settings.getShakeSensitivity();
			Settings.CallNudge = settings.getCallNudge();
			
			// The threshold depends on ShakeSensitivity, so it must be recomputed after every
			// update or the old sensitivity stays in effect.
			calcShakeMinForce();
		}
		
		@Override
		public void cancelScheduledCall() throws RemoteException 
		{
			// With neither timer pending, nothing happens, and listeners are not told either.
			if(mScheduleCallTimer != null || mTimerGenerateCallAfterShake != null)
			{	
				if(mScheduleCallTimer != null)
				{
					mScheduleCallTimer.cancel();
					mScheduleCallTimer.purge();
					mScheduleCallTimer = null;				
				}
				
				if(mTimerGenerateCallAfterShake != null)
				{
					mTimerGenerateCallAfterShake.cancel();
					mTimerGenerateCallAfterShake.purge();
					mTimerGenerateCallAfterShake = null;
				}

				// Shake calls and scheduled calls share this notification ID, so one cancel clears
				// either.
				mNotificationManager.cancel(Constants.NOTIFICATION_ID_SHAKE_DETECTED);
				
				synchronized (CallGeneratorService.this)
				{
					// The lock stays held when mGenerateCallWhileScreenIsOff asks for it
					// permanently.
					if(mGenerateCallWhileScreenIsOff == false && mWakeLock != null)
					{
						mWakeLock.release();
						mWakeLock = null;
					}
				}
				
				synchronized (mListeners) 
				{								
					try
					{
						// Iterates over a copy so that a listener whose process has gone can be
						// removed from the real list inside the loop.
						for(CallGeneratorServiceListener listener : new ArrayList<CallGeneratorServiceListener>(mListeners))
						{
							try 
							{
								listener.cancelScheduledCall();
							} 
							catch (RemoteException e) 
							{
								mListeners.remove(listener);
							}
						}
					}
					catch(ConcurrentModificationException cme)
					{	
					}					
				}
			}
		}

		@Override
		public void clearAllListners() throws RemoteException 
		{
			synchronized (mListeners) 
			{
				mListeners.clear();
			}
		}

		@Override
		public void restoreDefaultSettings() throws RemoteException 
		{
			// Drops pending calls and notifies listeners before the defaults replace the settings.
			cancelScheduledCall();
			Settings.RestoreToDefault();
			calcShakeMinForce();
		}

		@Override
		public boolean isScheduledCallExists() throws RemoteException 
		{
			// Counts only binder-requested calls; a pending shake call is not reported.
			return mScheduleCallTimer != null;
		}

	};
	

	
	@Override
	public IBinder onBind(Intent intent) 
	{
		IBinder binder = null;
		
		// Only an intent whose action is this class's name gets the binder; any other returns
		// null, which refuses the binding.
		if(CallGeneratorService.class.getName().equals(intent.getAction()))
		{			
			activate();
			binder = mServiceAPIEndpoint;
		}
		
		return binder;
	}


	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		
		// activate does its work once per IsActive cycle, so repeated starts do not register the
		// sensor twice.
		activate();
	}
	
	private int getTimePassedFromLastCall()
	{
		int timePassedFromLastCall;
		
		int currentTimeInSeconds = getCurrentDayTimeInSeconds();
		
		// A last-call time later than now means midnight has passed: last 86390 and now 5 give
		// (86400 - 86390) + 5 = 15 seconds.
		if(mLastCallTime > currentTimeInSeconds)
		{
			int num_of_seconds_in_a_day = 86400;
			timePassedFromLastCall = (num_of_seconds_in_a_day - mLastCallTime) + currentTimeInSeconds;
		}
		else
		{
			timePassedFromLastCall = currentTimeInSeconds - mLastCallTime;
		}
		
		return timePassedFromLastCall;
	}

	private synchronized void keepServiceOn()
	{
		// At most one lock is acquired; a request while one is held does nothing.
		if (mWakeLock == null) 		
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);			
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "KeepServiceOn");
					
			mWakeLock.acquire();
		}
	}
	
	private void activate()
	{
		if(IsActive == false)
		{
			IsActive = true;
			
			// Settings must be loaded before calcShakeMinForce reads the sensitivity from them.
			Settings.Init(getApplicationContext());

			calcShakeMinForce();
			
			if (mGenerateCallWhileScreenIsOff ) 		
			{
				keepServiceOn();
			}
			
			try
			{
				mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);	
			}
			catch(java.lang.NullPointerException e)
			{
				e.printStackTrace();
			}
						
			mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
						
			mAccelerationSensor = mSensorManager .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);            
				            
			// Samples must arrive more often than every 200 ms, or the pause rule in
			// onSensorChanged never lets a count build up.
			mSensorManager.registerListener(this, mAccelerationSensor, SensorManager.SENSOR_DELAY_UI);				
			
			if(mListeners == null)
			{
				mListeners = new ArrayList<CallGeneratorServiceListener>();
			}
		}
		
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Timers are cancelled so no task fires against the destroyed service.
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		
		mTimer = null;		
		
		if(mScheduleCallTimer != null)
		{
			mScheduleCallTimer.cancel();
			mScheduleCallTimer = null;
		}
		
		if(mTimerGenerateCallAfterShake != null)
		{
			mTimerGenerateCallAfterShake.cancel();
			mTimerGenerateCallAfterShake = null;
		}
		
		if(mSensorManager != null)
		{
			mSensorManager.unregisterListener(this);
		}
		
		// Released here regardless of mGenerateCallWhileScreenIsOff.
		if (mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
        }
        
		IsActive = false;
	}
	
	/**
	 * Local time of day from the Date getters: 13:05:07 gives 13*3600 + 5*60 + 7 = 47107.
	 */
	private int getCurrentDayTimeInSeconds()
	{
		int currentTimeInSeconds;
		Date dt = new Date();
		currentTimeInSeconds = (dt.getHours() * 60 * 60);
		currentTimeInSeconds += (dt.getMinutes() * 60);
		currentTimeInSeconds += dt.getSeconds();
		
		return currentTimeInSeconds;
	}
	
	private void generateIncommingCall(String contactName, String phoneNumber, boolean isCallAfterShake)
	{
		int timePassedFromLastCall = getTimePassedFromLastCall();
		
		// Scheduled calls and shake calls share mLastCallTime, so either one blocks the other
		// within the gap.
		if((isDuringFakeCall() == false) && 
		   (timePassedFromLastCall > MIN_TIME_BETWEEN_CALLS )) //prevent duplicate calls
		{
			mNotificationManager.cancel(Constants.NOTIFICATION_ID_SHAKE_DETECTED);
			
			if(mToastGeneral != null)
			{
				mToastGeneral.cancel();
				mToastGeneral = null;
			}
			
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
			// The activity is started only while the real phone is idle, so a fake call never
			// covers a real one.
			if(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) 
			{
				Intent callIntent = new Intent(getBaseContext(), IncommingCallActivity.class);
				
				Bundle params = new Bundle();				
				
				
				// Nudges apply only to scheduled calls with CallNudge on; CALL_SOURCE is true for
				// scheduled calls and false for shake calls.
				boolean nudge = ((!isCallAfterShake) && Settings.CallNudge); 
												
				params.putString(CallParameters.CONTACT_NAME, contactName);
				params.putString(CallParameters.PHONE_NUMBER, phoneNumber);
				params.putBoolean(CallParameters.NUDGE, nudge);				
				params.putBoolean(CallParameters.CALL_SOURCE, !isCallAfterShake);
				
				callIntent.putExtras(params);
				
				// Starting an activity from the application context requires a new task.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(callIntent);
				
				
				mLastCallTime = getCurrentDayTimeInSeconds(); 
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}


	@Override
	public void onSensorChanged(SensorEvent event) 
	{

		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
            // Sum of per-axis changes since the previous sample: deltas of 5, 3 and 9 give 17,
            // which passes a threshold of 16.
            float totalMovement = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
            
            lastX = x;
            lastY = y;
            lastZ = z;
            
            if(totalMovement > mShakeMinForce)
            {
                // Calculate the direction change
            	long now = System.currentTimeMillis();

            	// The first qualifying sample starts a sequence and then counts as change one,
            	// because its gap below is zero.
            	if(mFirstDirectionChangeTime == 0)
            	{
            		mFirstDirectionChangeTime = now;
            		mLastDirectionChangeTime = now;
            	}
            	
            	long lastChangeWasAgo;
            	
            	// The absolute difference keeps the gap positive if the system clock moves
            	// backwards.
            	if(now > mLastDirectionChangeTime)
            	{
            		lastChangeWasAgo = now - mLastDirectionChangeTime;
            	}
            	else
            	{
            		lastChangeWasAgo = mLastDirectionChangeTime - now;
            	}
            			
            	// A gap of 200 ms or more falls to the else branch and abandons the sequence.
            	if(lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) 
            	{
            		mLastDirectionChangeTime = now;
            		mDirectionChangeCount++;
            		
            		if(mDirectionChangeCount >= MIN_DIRECTION_CHANGE)
            		{
            			long totalDuration;
            			
            			
            			if(now > mFirstDirectionChangeTime)
                    	{
            				totalDuration = now - mFirstDirectionChangeTime;
                    	}
                    	else
                    	{
                    		totalDuration = mFirstDirectionChangeTime - now;
                    	}
                    			
                    	
                    	
            			// Samples at 0, 100, 200, 300, 400 and 500 ms reach six changes after 500
            			// ms, under 700, so a shake is detected. If six changes take 700 ms or
            			// more, nothing resets here and counting goes on until a pause ends the
            			// sequence.
            			if(totalDuration < MAX_TOTAL_DURATION_OF_SHAKE)
                		{
                			// Reset first so the samples that follow the same shake do not trigger
                			// it again.
                			resetShakeParameters();
                			
                			if (Settings.CallOnShake)                			
                			{
                				if(isDuringFakeCall() == false)
            					{	
                					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                					// Shakes while the screen is off are ignored.
                					if(pm.isScreenOn())
                					{
                						generateCallAfterShake(Settings.ShakeDelayBeforeCall);
                					}		
            					}            					
                			}                			
                		}
            		}
            	}
            	else
            	{
            		// This was not a shake            		
            		resetShakeParameters();            		
            	}
            }
		}
	}
	
	private void generateCallAfterShake(int delaySeconds)
	{
		// With zero delay there is no toast, vibration or notification, but the call is still
		// scheduled with a 0 ms delay.
		if(delaySeconds > 0)
		{
			Context c = getApplicationContext();
			if(c != null)
			{
				if(Settings.ShakeOnScreenNotify)
				{
					mToastGeneral = Toast.makeText(c, getString(R.string.shake_detected), Toast.LENGTH_SHORT);
					if(mToastGeneral != null)
					{
						mToastGeneral.show();
					}
				}
				
				if(Settings.ShakeVibrate)
				{
					Vibrator deviceVibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);				
					if(deviceVibrator != null)
					{
						deviceVibrator.cancel();
						deviceVibrator.vibrate(1000); //vibrate for one second
					}
				}
							
				showScheduleNotification(Settings.ContactName, delaySeconds);
			}
		}
		
		
		// Replaces any pending shake call, so shaking again restarts the delay.
		if(mTimerGenerateCallAfterShake == null)
		{
			mTimerGenerateCallAfterShake = new Timer();
		}
		else
		{
			mTimerGenerateCallAfterShake.cancel();
			mTimerGenerateCallAfterShake.purge();
			mTimerGenerateCallAfterShake = new Timer();
		}
		
		CallSchedulerTimer cst = new CallSchedulerTimer();
		cst.setContactName(Settings.ContactName);
		cst.setPhoneNumber(Settings.PhoneNumber);
		cst.setCallAfterShake(true);
						
		mTimerGenerateCallAfterShake.schedule(cst, delaySeconds*1000);  
			
		keepServiceOn();
	}
	
	
	private void calcShakeMinForce()
	{
		// Clamped to 1..99 so the factor below stays between 0.01 and 0.99.
		Settings.ShakeSensitivity = Math.min(99, Settings.ShakeSensitivity); // Make sure we don't break the algorithm...
		Settings.ShakeSensitivity = Math.max(1, Settings.ShakeSensitivity);
		
		// At sensitivity 50, (int)(16 × 0.5) + 8 = 16, which is not above 16, so it stays 16. At
		// sensitivity 1, (int)(16 × 0.99) + 8 = 23, then 23 + 5.75 truncates to 28. Sensitivity 99
		// gives 8, so higher sensitivity means a lower threshold, within 8..28.
		mShakeMinForce = (int)(MIN_FORCE * (1 - ((float)Settings.ShakeSensitivity/100))); 
		mShakeMinForce += 8;
		
		if(mShakeMinForce > MIN_FORCE)
		{
			mShakeMinForce += 0.25 * mShakeMinForce; // Make it even softer...
		}	
	}
	
	private String getNotificationContentText(String contactName, int delaySeconds)
	{
		StringBuilder sb = new StringBuilder(50);
		// Shows when the call will fire: a delay of 30 at 10:00:00 gives 10:00:30.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");		
		Date d = new Date( System.currentTimeMillis() + ( delaySeconds * 1000 ));
	
		// A null or empty name uses the backup text, which has no name.
		if(contactName != null && contactName.length() > 0)
		{
			sb.append(contactName);
			sb.append(" ");
			sb.append(getString(R.string.notification_content_text));
			sb.append(" ");
			sb.append(dateFormat.format(d));			
		}
		else
		{
			sb.append(getString(R.string.notification_content_text_backup));
			sb.append(" ");
			sb.append(dateFormat.format(d));	
		}
		
		return  sb.toString();
	}
	
	private void resetShakeParameters()
	{
		// The last sample is zeroed too, so the next sample's movement is measured from zero.
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;			
	}
	
	
	private boolean isDuringFakeCall()
	{
		boolean duringFakeCall = false;
		
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		// Only the topmost task is examined.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
		
		try
		{
			// A null anywhere in this chain is caught and treated as no fake call showing.
			String className = taskList.get(0).topActivity.getClassName();
			
			if ( (className.equals(CallActivity.class.getName())) || (className.equals(IncommingCallActivity.class.getName())) )
			{
				duringFakeCall = true;
			}
		}
		catch(NullPointerException npe)
		{
			//disregard if happens...
		}
		
		return duringFakeCall;
	}
	
	/**
	 * Carries one call's details; run executes on the thread of the Timer it was scheduled on.
	 */
	private class CallSchedulerTimer extends TimerTask
	{
		private String mContactName = null;
		private String mPhoneNumber = null;
		private boolean mIsCallAfterShake = false;
		
		public void setContactName(String aContactName)
		{
			mContactName = aContactName;
		}
		
		public void setPhoneNumber(String aPhoneNumber)
		{
			mPhoneNumber = aPhoneNumber;
		}
		
		public void setCallAfterShake(boolean isCallAfterShake)
		{
			mIsCallAfterShake = isCallAfterShake;
		}
		
		public boolean getCallAfterShake()
		{
			return mIsCallAfterShake;
		}
		
		public String getPhoneNumber()
		{
			return mPhoneNumber;
		}
		
		public String getContactName()
		{
			return mContactName;
		}

		@Override
		public void run() 
		{	
			// The call comes first, then the timer field is cleared so isScheduledCallExists and
			// the wake-lock check below see nothing pending.
			generateIncommingCall(getContactName(), getPhoneNumber(), getCallAfterShake());
			
			if(getCallAfterShake())
			{
				mTimerGenerateCallAfterShake = null;
			}
			else
			{
				mScheduleCallTimer = null;			
				
				// Listeners are told only about binder-scheduled calls, not shake calls.
				if(mListeners != null)
				{
					synchronized (mListeners) 
					{			
						try{
								for(CallGeneratorServiceListener listener : new ArrayList<CallGeneratorServiceListener>(mListeners))
								{
									try 
									{
										listener.generatedCall();
									} 
									catch (RemoteException e) 
									{
										mListeners.remove(listener);
									}
								}							
							}
							catch(ConcurrentModificationException cme)
							{	
							}					
					}
				}
			}

			// Same monitor as keepServiceOn and cancelScheduledCall; the lock is released only
			// when neither timer is pending.
			synchronized (CallGeneratorService.this)
			{
				if(mGenerateCallWhileScreenIsOff == false && mScheduleCallTimer == null && mTimerGenerateCallAfterShake == null)
				{
					if(mWakeLock != null)
					{
						mWakeLock.release();
						mWakeLock = null;
					}
				}
			}
		}		
	}
		
	private void showScheduleNotification(String contactName, int delaySeconds)
	{
		// Both call kinds share one notification ID, so a new notice replaces the old; auto-cancel
		// removes it when tapped.
		if(Settings.CallNotification)
		{
			mNotificationManager.cancel(Constants.NOTIFICATION_ID_SHAKE_DETECTED);
			
			Notification notification = new Notification(R.drawable.ic_stat_notify_general, getString(R.string.notification_tickertext), System.currentTimeMillis());
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL ;
			
			notification.setLatestEventInfo(this.getApplicationContext(), getString(R.string.app_name), getNotificationContentText(contactName, delaySeconds), null);

			
			
			mNotificationManager.notify(Constants.NOTIFICATION_ID_SHAKE_DETECTED, notification);
		} 
	}
}
