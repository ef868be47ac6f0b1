package oz.mobile.app;

import oz.mobile.app.CallDetailsAPI;
import oz.mobile.app.CallGeneratorServiceListener;
import oz.mobile.app.SettingsAPI;

/** The call generator service's interface */
interface CallGeneratorServiceAPI {
	void addListener(CallGeneratorServiceListener serviceListener);
	void removeListener(CallGeneratorServiceListener serviceListener);
	void scheduleCall(CallDetailsAPI callDetailsAPI, int delaySeconds);
	void updateSettings(SettingsAPI settings);
	void cancelScheduledCall();
	void clearAllListners();
	void restoreDefaultSettings();
	boolean isScheduledCallExists();
}
