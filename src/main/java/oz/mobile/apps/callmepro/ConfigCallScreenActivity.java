/*
 * Lets the user page through preview images of the incoming-call or in-call screen designs and
 * store the chosen position in Settings. The intent extra PARAM_SCREEN_TYPE picks which set is
 * shown, and the current choice is read from Settings at creation. Next cycles through the set. OK
 * writes the index, saves and returns RESULT_OK, while Cancel or Back returns RESULT_CANCELED.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.google.ads.AdView;

public class ConfigCallScreenActivity extends Activity 
{
	private static final String TAG = "ConfigCallScreenActivity";
	
	 /**
	  * The position in the array, not the drawable ID, is what gets stored in
	  * Settings.IncomingScreenType.
	  */
	 private int mIncomingCallScreenArrayIndex = 0;
	 
	 private final int[] mIncomingCallScreenArray = new int[]{R.drawable.incoming_call_screen_0, 
			 												  R.drawable.incoming_call_screen_1,
			 												  R.drawable.incoming_call_screen_2,
			 												  R.drawable.incoming_call_screen_3};
	 
	 private int mCallScreenArrayIndex = 0;
	 private final int[] mCallScreenArray = new int[]{R.drawable.call_screen_0, 
			 										   R.drawable.call_screen_1};
	 
	 
	 private Button mButtonCancel = null;
	 private Button mButtonOK = null;
	 private Button mButtonNext = null;
	 
	 private AdView mAdViewBanner = null;

	private ImageView mImageViewScreenshot = null;
	
	private boolean mFinishedLoading = false;	
	
	/**
	 * One of the SCREEN_TYPE_* values; any other leaves both the preview and the settings
	 * untouched.
	 */
	private int mScreenType = 0;
	
	public static final String PARAM_SCREEN_TYPE = "screen_type";
	public static final int SCREEN_TYPE_INCOMING_CALL = 0;
	public static final int SCREEN_TYPE_CALL = 1;
	
	
		@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.config_call_screen);

		mAdViewBanner = (AdView) findViewById(R.id.adview_banner);
		
		mButtonNext = (Button)findViewById(R.id.buttonNext);
		mImageViewScreenshot = (ImageView)findViewById(R.id.imageViewScreenSample);		
		mButtonCancel = (Button)findViewById(R.id.buttonCancel);		
		mButtonOK = (Button)findViewById(R.id.buttonOK);
						
		mButtonNext.setOnClickListener(mButtonNextOnClickListener);
		mButtonOK.setOnClickListener(mButtonOKOnClickListener);
		mButtonCancel.setOnClickListener(mButtonCancelOnClickListener);
		
		Bundle b = getIntent().getExtras();
		// A missing key yields 0, which selects the incoming-call set.
		mScreenType = b.getInt(PARAM_SCREEN_TYPE);
		
		updateFromSettings();
		
		// Default result, so leaving by Cancel or Back counts as cancelled; OK overrides it.
		setResult(RESULT_CANCELED);
	}
	
	private void updateFromSettings()
	{
		if(mScreenType == SCREEN_TYPE_INCOMING_CALL)
		{
			// The stored value is used directly as an index, so it must be 0..3 here and 0..1 for
			// the call screen, or this throws.
			mIncomingCallScreenArrayIndex = Settings.IncomingScreenType;
			mImageViewScreenshot.setImageResource(mIncomingCallScreenArray[mIncomingCallScreenArrayIndex]);
		}
		else
			if(mScreenType == SCREEN_TYPE_CALL)
			{
				mCallScreenArrayIndex = Settings.CallScreenType;
				mImageViewScreenshot.setImageResource(mCallScreenArray[mCallScreenArrayIndex]);
			}
	}
	 
	 private OnClickListener mButtonNextOnClickListener = new OnClickListener()
	 {
		@Override
		public void onClick(View v) 
		{
			if(mScreenType == SCREEN_TYPE_INCOMING_CALL)
			{
				// Wraps around: index 3 plus one goes back to 0.
				mIncomingCallScreenArrayIndex++;
				if(mIncomingCallScreenArrayIndex >= mIncomingCallScreenArray.length)
				{
					mIncomingCallScreenArrayIndex  = 0;
				}
				
				mImageViewScreenshot.setImageResource(mIncomingCallScreenArray[mIncomingCallScreenArrayIndex]);
			}
			else
				if(mScreenType == SCREEN_TYPE_CALL)
				{
					mCallScreenArrayIndex++;
					if(mCallScreenArrayIndex >= mCallScreenArray.length)
					{
						mCallScreenArrayIndex  = 0;
					}
					
					mImageViewScreenshot.setImageResource(mCallScreenArray[mCallScreenArrayIndex]);
				}
		}		
	 };
	 
	 private OnClickListener mButtonCancelOnClickListener = new OnClickListener()
	 {
		@Override
		public void onClick(View v) 
		{
			finish();
		}		
	 };
	 
	 private OnClickListener mButtonOKOnClickListener = new OnClickListener()
	 {
		@Override
		public void onClick(View v) 
		{	
	
			// Set before finish so the caller receives OK.
			setResult(RESULT_OK);
			
			saveSettings();
			
			finish();
		}		
	 };
	 
		
	@Override
	protected void onResume()
	{
		// Marks setup as done; saveSettings writes nothing before onResume has run.
		mFinishedLoading = true;
		
		super.onResume();
	}
	 
	private void saveSettings()
	{		
		if(mFinishedLoading)
		{
			if(mScreenType == SCREEN_TYPE_INCOMING_CALL)
			{
				// Only the field for the current screen type changes, then the whole Settings set
				// is saved.
				Settings.IncomingScreenType = mIncomingCallScreenArrayIndex;
			}
			else
				if(mScreenType == SCREEN_TYPE_CALL)
				{
					Settings.CallScreenType = mCallScreenArrayIndex;
				}
			
			Settings.SaveSettings();
		}
	}
}
