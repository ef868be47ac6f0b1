package oz.mobile.apps.callmepro;

/**
 * A generic callback interface
 */
public interface GenericCallBack {
	
	/*
	 *  Called by the handler when its event completes; the argument carries any result data
	 */
	public void done(Object RESPONCE);

}
