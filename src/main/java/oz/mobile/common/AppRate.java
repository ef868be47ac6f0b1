/*
 * Decides on each launch whether to ask the user to rate the app, and shows the question when it
 * does. init counts the launch in a private preferences file, remembers the first launch time and
 * compares both with the minimums from the chainable setters, so those setters must be called
 * before init. The dialog's answers write back to the same file, and so does the crash handler
 * when crash suppression is on. An opt-out, or a crash recorded under suppression, stops all later
 * counting and prompting.
 */
package oz.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched enough times over enough days.
 * Launches, the first launch date, a crash and the user's answer are kept in the app's own preferences.
 */
public class AppRate implements Thread.UncaughtExceptionHandler
{
	private static final String PREFS_NAME = "app_rate_prefs";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_FIRST_LAUNCH_DATE = "first_launch_date";
	private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
	private static final String PREF_APP_HAS_CRASHED = "app_has_crashed";
	/**
	 * 86,400,000 ms; a minimum of 3 days adds 259,200,000 ms to the first launch time.
	 */
	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	private final Activity mActivity;
	private final SharedPreferences mPreferences;
	/**
	 * The handler that was in place before init took over; it stays null unless init installs this
	 * object, and crashes are passed on to it.
	 */
	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
	/**
	 * Both minimums default to 0, so with no setter called the dialog shows on the very first
	 * launch.
	 */
	private long mMinLaunchesUntilPrompt = 0;
	private long mMinDaysUntilPrompt = 0;
	private boolean mShowIfHasCrashed = true;

	public AppRate(Activity activity)
	{
		mActivity = activity;
		mPreferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt)
	{
		mMinLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt)
	{
		mMinDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	/** @param showIfCrash - false: no prompt once the app has crashed */
	public AppRate setShowIfAppHasCrashed(boolean showIfCrash)
	{
		mShowIfHasCrashed = showIfCrash;
		return this;
	}

	/** Counts this launch and shows the rating dialog when its time has come */
	public void init()
	{
		// The instanceof test keeps a second init in the same process from putting a new AppRate
		// in front of an earlier one.
		if (!mShowIfHasCrashed && !(Thread.getDefaultUncaughtExceptionHandler() instanceof AppRate))
		{
			mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}

		// Returns before counting, so once the user has opted out or a crash has stopped
		// prompting, the stored count no longer grows.
		if (mPreferences.getBoolean(PREF_DONT_SHOW_AGAIN, false)
				|| (mPreferences.getBoolean(PREF_APP_HAS_CRASHED, false) && !mShowIfHasCrashed))
		{
			return;
		}

		// The count includes this launch: with a minimum of 3, the third launch gives 3 and
		// passes.
		long launchCount = mPreferences.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		long firstLaunchDate = mPreferences.getLong(PREF_FIRST_LAUNCH_DATE, 0);
		// 0 is getLong's default for a missing key, so the time is set once and kept until the
		// Later button removes it.
		if (firstLaunchDate == 0)
		{
			firstLaunchDate = System.currentTimeMillis();
		}
		mPreferences.edit().putLong(PREF_LAUNCH_COUNT, launchCount).putLong(PREF_FIRST_LAUNCH_DATE, firstLaunchDate).commit();

		if (launchCount >= mMinLaunchesUntilPrompt
				&& System.currentTimeMillis() >= firstLaunchDate + mMinDaysUntilPrompt * DAY_IN_MILLIS)
		{
			showRateDialog();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		// commit writes before returning, so the flag is stored before the previous handler gets
		// the crash.
		mPreferences.edit().putBoolean(PREF_APP_HAS_CRASHED, true).commit();
		if (mDefaultExceptionHandler != null)
		{
			mDefaultExceptionHandler.uncaughtException(thread, throwable);
		}
	}

	private void showRateDialog()
	{
		String appName = Apps.GetApplicationName(mActivity, "");
		new AlertDialog.Builder(mActivity)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate it", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The opt-out is stored before the store is opened, so it holds even when no
					// store app is installed.
					mPreferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
					try
					{
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
					}
					catch (ActivityNotFoundException e)
					{
						// no store on this device
					}
				}
			})
			.setNeutralButton("Later", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// both minimums are to be met anew
					mPreferences.edit().remove(PREF_LAUNCH_COUNT).remove(PREF_FIRST_LAUNCH_DATE).commit();
				}
			})
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mPreferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
				}
			})
			.show();
	}
}
