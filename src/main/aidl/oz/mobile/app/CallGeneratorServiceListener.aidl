package oz.mobile.app;

/** Told by the call generator service of what happens to the scheduled call */
interface CallGeneratorServiceListener {
	void handleUpdate();
	void cancelScheduledCall();
	void generatedCall();
}
