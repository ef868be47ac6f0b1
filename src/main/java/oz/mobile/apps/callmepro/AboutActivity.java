/*
 * Shows an about screen whose text view holds the app name, version, time stamp and about text,
 * with three tappable rows wired to listeners in onCreate. One row asks for confirmation, then
 * resets and saves Settings. One builds a feedback e-mail filled in with version and device
 * details. One opens the app's store page through rateApp. The feedback and rate handlers both
 * catch ActivityNotFoundException and show a toast instead of letting it escape.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import oz.mobile.common.Apps;

public class AboutActivity extends Activity 
{		
	private static final String TAG = "AboutActivity";
			
	// views
	private Activity mActivity = null;
	
	private AdView mAdViewBanner = null;
	
	private TextView mTextViewAboutContent = null;
	private RelativeLayout mRelativeLayoutFeedback = null;
	private RelativeLayout mRelativeLayoutRate = null;
	private RelativeLayout mRelativeLayoutRestoreSettings = null;
	
	@Override
    protected void onCreate (Bundle savedInstanceState) 
	{	
        super.onCreate (savedInstanceState);
        setContentView (R.layout.about);
        
        mActivity = this;
        
        mAdViewBanner = (AdView) findViewById(R.id.adview_banner);
        
        mTextViewAboutContent = (TextView) findViewById (R.id.textViewAbout);
        mRelativeLayoutRate  = (RelativeLayout) findViewById (R.id.relativeLayoutRate);
        mRelativeLayoutFeedback = (RelativeLayout) findViewById (R.id.relativeLayoutFeedback);
        mRelativeLayoutRestoreSettings = (RelativeLayout) findViewById (R.id.relativeLayoutRestoreSettings);
        
        // The about text is built once here; onResume does not rebuild it.
        mTextViewAboutContent.setText(getAboutContent());
        
        mRelativeLayoutFeedback.setOnClickListener (mRelativeLayoutFeedbackOnClickListener);
	    mRelativeLayoutRate.setOnClickListener (mRelativeLayoutRateOnClickListner);
	    mRelativeLayoutRestoreSettings.setOnClickListener(mRelativeLayoutRestoreSettingsOnClickListener);
	}

	private OnClickListener mRelativeLayoutRestoreSettingsOnClickListener = new OnClickListener()
	{
		public void onClick (View v) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        	builder.setTitle(getString(R.string.about_restore_settings_dialog_title));
        	builder.setMessage(getString(R.string.about_restore_settings_dialog_content));
        	// A null listener on No means the dialog just dismisses and Settings stay untouched.
        	builder.setNegativeButton(R.string.button_no, null);
        	builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			// RestoreToDefault only resets the values, and SaveSettings then stores them;
        			// the order ensures the defaults, not the old values, are what get saved.
        			Settings.RestoreToDefault();
        			Settings.SaveSettings();
        		}
        	});
        	builder.create().show();
		}
	};
	
	private OnClickListener mRelativeLayoutFeedbackOnClickListener = new OnClickListener ()
	{
		public void onClick (View v) 
		{
			// Collects the mail body, one labelled line each for version, time stamp, Android
			// version and device name, every line ending in a newline.
			StringBuilder sb = new StringBuilder (128);
			String appName = Apps.GetApplicationName (mActivity, "");
			String appVersion = Apps.GetApplicationVersion (mActivity, "");
			
			// SENDTO with a mailto URI aims the intent at e-mail apps; the recipient address comes
			// from a string resource.
			Intent i = new Intent (Intent.ACTION_SENDTO);
			i.setType("message/rfc822");
			i.setData(Uri.parse("mailto:" + getString(R.string.about_feedback_email)));
			// Name and version are joined with no separator, so a name App and a version 1.2 give
			// the subject Feedback for App1.2.
			i.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + appName + appVersion);
			sb.append("Version: ");
			sb.append(appVersion);
			sb.append("\n");
			sb.append("Time stamp: ");
			sb.append(Apps.GetApplicationTimeStamp (mActivity, ""));
			sb.append("\n");
			sb.append("Android: ");
			sb.append(Apps.GetAndroidOSVersion());
			sb.append("\n");
			sb.append("Device: ");
			sb.append(Apps.GetDeviceName());
			sb.append("\n");
			
			i.putExtra (Intent.EXTRA_TEXT, sb.toString());
			// The chooser lets the user pick a mail client; if no app can take the intent, the
			// exception is caught and a short toast is shown instead.
			try 
			{
			    startActivity(Intent.createChooser(i, getString(R.string.about_feedback_select_mail_program)));
			} 
			catch (ActivityNotFoundException ex) 
			{
			    Toast.makeText(mActivity, getString(R.string.about_feedback_no_email_clients), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private OnClickListener mRelativeLayoutRateOnClickListner = new OnClickListener ()
	{
		public void onClick (View v) 
		{
			rateApp(mActivity.getPackageName());
		}
	};
	
	private void rateApp (String packageName)
    {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		
        Intent goToMarket = new Intent (Intent.ACTION_VIEW, uri);   
        
        try 
        {
            startActivity(goToMarket);
        } 
        catch (ActivityNotFoundException e) 
        {
        	Toast.makeText(mActivity, getString(R.string.about_rate_fail), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Builds three lines: name and version separated by a space, then the time stamp, then the
	 * about_content string.
	 */
	private String getAboutContent ()
	{
		StringBuilder sb = new StringBuilder (100);

		sb.append (Apps.GetApplicationName (mActivity, ""));
		sb.append (" ");
		sb.append (Apps.GetApplicationVersion (mActivity, ""));
		sb.append ("\n");
		sb.append (Apps.GetApplicationTimeStamp (mActivity, ""));
		sb.append ("\n");
		sb.append (getString (R.string.about_content));
		
		return sb.toString();
	}

	@Override
    protected void onResume() 
	{
        super.onResume();
    }
}
