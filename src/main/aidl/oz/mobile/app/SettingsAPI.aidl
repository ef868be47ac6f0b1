package oz.mobile.app;

/** The settings that are handed to the call generator service */
interface SettingsAPI {
	void setPhoneNumber(String phoneNumber);
	void setContactName(String contactName);
	void setCallOnShake(boolean active);
	String getPhoneNumber();
	String getContactName();
	boolean getCallOnShake();
	void setVibrate(boolean active);
	boolean getVibrate();
	void setConversationSounds(long sounds);
	long getConversationSounds();
	void setShakeDelayBeforeCall(int delay);
	int getShakeDelayBeforeCall();
	void setOnScreenNotificationAfterShake(boolean show);
	boolean getOnScreenNotificationAfterShake();
	void setVibrateAfterShake(boolean vibrate);
	boolean getVibrateAfterShake();
	void setNotificationAfterShake(boolean show);
	boolean getNotificationAfterShake();
	void setShakeSensitivity(int value);
	int getShakeSensitivity();
	void setCallNudge(boolean nudge);
	boolean getCallNudge();
}
