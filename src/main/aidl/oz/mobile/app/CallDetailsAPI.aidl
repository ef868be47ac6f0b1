package oz.mobile.app;

/** The details of a call that is handed to the call generator service */
interface CallDetailsAPI {
	String getContactName();
	void setContactName(String contactName);
	String getPhoneNumber();
	void setPhoneNumber(String phoneNumber);
}
