package oz.mobile.apps.callmepro;

public class CallParameters 
{
	public static final String CONTACT_NAME = "contact_name";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String CALL_TYPE =  "type";
	public static final String CALL_SOURCE = "source"; // Is used currently only for finding out if the call was triggered by shaking the device
	public static final String NUDGE = "nudge"; // Is used currently only for finding out if the incoming call should include nudges

	public String ContactName = null;
	public String PhoneNumber = null;
	public boolean Nudge = false;
	
}
