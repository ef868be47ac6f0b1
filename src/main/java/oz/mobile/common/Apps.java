/*
 * Reports device, OS and app details from android.os.Build and the PackageManager. The static
 * Build getters need no setup. The app-level getters take a Context, look up the calling package
 * by its own name, and return the caller's defaultValue when that lookup fails. Only
 * LogInstalledApps uses the Context that an instance holds.
 */
package oz.mobile.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Apps
{
	private static final String TAG = "Apps";
	
	/**
	 * Set once by the constructor and read only by LogInstalledApps.
	 */
	Context mContext;
	
	public Apps(Context context)
	{
		mContext = context;
	}

	public void LogInstalledApps()
	{
		PackageManager pm = mContext.getPackageManager();
		// GET_META_DATA also fills each entry's metaData bundle, but only packageName is logged.
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo packageInfo : packages)
		{
			Log.d(TAG, packageInfo.packageName);
		}
	}
	
	
	
	public static String GetDeviceManufacture()
	{
		String manufacture = null;
		try
		{
			// Returns null instead if reading the field throws.
			manufacture = android.os.Build.MANUFACTURER;
		}
		catch (Exception e)
		{
		}
		return manufacture;		
	}

	public static String GetDeviceName()
	{
		String deviceName = null;
		try
		{
			deviceName = android.os.Build.MODEL;
		}
		catch (Exception e)
		{
		}
		return deviceName;
	}	

	public static String GetAndroidCodeName()
	{
		String codeName = Build.VERSION.CODENAME;
		return codeName;
	}

	public static String GetAndroidReleaseVersion()
	{
		String releaseVersion = Build.VERSION.RELEASE;
		return releaseVersion;
	}

	public static String GetAndroidVersionCode()
	{
		String sdkINT = Integer.toString(android.os.Build.VERSION.SDK_INT);
		return sdkINT;
	}
	
	/**
	 * Unlike GetAndroidVersionCode, this gives the SDK level as an int, or 0 if reading it throws.
	 */
	public static int GetAndroidVersionCodeNumber()
	{
		int code = 0;
		try
		{
			code = Build.VERSION.SDK_INT;
		}
		catch (Exception e)
		{
		}
		return code;
	}

	public static String GetAndroidOSVersion()
	{
		// Joins the code name, release and SDK level with underscores, so REL, 13 and 33 give
		// REL_13_33.
		return GetAndroidCodeName() + "_" + GetAndroidReleaseVersion() + "_" + GetAndroidVersionCode();
	}

	
	
	
	/**
	 * The build stamp is the modification time stored on the classes.dex entry inside the
	 * installed APK.
	 */
	public static String GetApplicationTimeStamp(Context context, String defaultValue)
	{
		String timeStamp;
		try 
		{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			ZipFile zf = new ZipFile(appInfo.sourceDir);
			
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime ();
			zf.close();
			Calendar cal = new GregorianCalendar();
			String[] months = new DateFormatSymbols(Locale.ENGLISH).getMonths();
			
			cal.setTimeInMillis(time);
			// MONTH is zero-based, so it indexes the English month names directly. The time uses
			// the default time zone with no zero padding, so 5 seconds prints as 5, not 05.
			timeStamp = months[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.YEAR) + " @ " 
						+ cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
			
		} 
		catch(IOException | NameNotFoundException e) 
		{
			// An unreadable APK or an unknown package yields the caller's default.
			timeStamp = defaultValue;
		}		
		return timeStamp;
	}

	public static String GetApplicationVersion(Context context, String defaultValue)
	{
		String applicationVersion;
		try 
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			applicationVersion = pInfo.versionName;
		} 
		catch(NameNotFoundException e) 
		{
			applicationVersion = defaultValue;
		}
		return applicationVersion;
	}
	
	
	public static String GetApplicationName(Context context, String defaultValue)
	{
	    PackageManager pm = context.getPackageManager();
	    ApplicationInfo ai;
	    
	    try 
	    {
	        ai = pm.getApplicationInfo(context.getPackageName(), 0);
	    } 
	    catch (final NameNotFoundException e) 
	    {
	        ai = null;
	    }
	    // getApplicationLabel returns a CharSequence, which is cast to String. The default is used
	    // only when the lookup failed.
	    return (String)(ai != null ? pm.getApplicationLabel(ai) : defaultValue);
	}	
}
