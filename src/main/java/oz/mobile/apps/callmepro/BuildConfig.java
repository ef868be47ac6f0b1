package oz.mobile.apps.callmepro;

public final class BuildConfig 
{
	public final static boolean DEBUG = true;
}
