package oz.mobile.common;

public class Stopwatch 
{
	private final int NUM_OF_NANOS_IN_MILLI = 1000000;
	
	private long mStartTime;
	private long mStopTime;
	private long mElapsedTime;
	private long mTotalTime;
	private boolean mIsRunning;

	/*
	 * Constructor that sets the Stopwatch to initial state
	 */
	public Stopwatch()
	{
		reset();
	}
	
	public String getElapsedTimeTextC()
	{
		long elapseTime = getElapsedTimeMilli();
		
		int centisecond = (int)((elapseTime / 10) % 100);
		int second = (int)((elapseTime / 1000) % 60);
		int minute = (int)(((elapseTime / 1000) / 60) % 60);
		int hour = (int)((elapseTime / 1000) / 3600);
		
		return String.format("%02d:%02d:%02d:%02d", hour, minute, second, centisecond);
	}

	public String getElapsedTimeText()
	{
		long elapseTime = getElapsedTimeMilli();
		int second = (int)((elapseTime / 1000) % 60);
		int minute = (int)(((elapseTime / 1000) / 60) % 60);
		int hour = (int)((elapseTime / 1000) / 3600);
		
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}
	
	public String getElapsedTimeTextMS()
	{
		long elapseTime = getElapsedTimeMilli();
		int second = (int)((elapseTime / 1000) % 60);
		int minute = (int)((elapseTime / 1000) / 60);
		
		return String.format("%02d:%02d", minute, second);
	}	
	
	public void setInitTime(long nanoSecond)
	{
		mTotalTime = nanoSecond;
	}
	
	/*
	 * Returns true if Stopwatch is running.
	 */
	public boolean isRunning()
	{
		return mIsRunning;
	}
	
	/*
	 * Start the Stopwatch running.  Does NOT reset the Stopwatch.  Has no effect if already running.
	 */
	public void start()
	{
		if(!mIsRunning)
		{
			mStartTime = System.nanoTime();
			mIsRunning = true;
		}
	}

	/*
	 * Toggles the Stopwatch: if running, stops it and keeps the accumulated time;
	 * otherwise resumes it when some time has already been accumulated.
	 */
	public void pause()
	{
		if(mIsRunning)
		{
			stop();
			
			mTotalTime = getElapsedTimeNano();
			
			long prevTime = mTotalTime;
			reset();
			
			mTotalTime = prevTime;
		}
		else if(mTotalTime > 0)
		{
			start();
		}
	}	
	
	/*
	 * Stop the Stopwatch from running.  If the stopwatch had previously been stopped (but not reset)
	 * then this call has no effect.
	 */
	public void stop()
	{
		if(mIsRunning)
		{
			mStopTime = System.nanoTime();
			mIsRunning = false;
		}
	}

	/*
	 * Clear the Stopwatch to its initial state (00:00:00.000).
	 */
	public void reset()
	{
		mStartTime = 0;
		mStopTime = 0;
		mTotalTime = 0;		
		mIsRunning = false;
	}

	/*
	 * Returns the elapsed time.  May be called at any point.
	 */
	public long getElapsedTimeNano()
	{
		// If running, mStopTime has not been set.  Get the current system time.
		// If stopped, mStartTime is already set for us.  System time will not make sense.
		if( mIsRunning )
			mElapsedTime = System.nanoTime() - mStartTime;
		else
			mElapsedTime = mStopTime - mStartTime;
		
		return mElapsedTime + mTotalTime;
	}
	
	public long getElapsedTimeMilli()
	{
		// If running, mStopTime has not been set.  Get the current system time.
		// If stopped, mStartTime is already set for us.  System time will not make sense.
		if( mIsRunning )
			mElapsedTime = (System.nanoTime() - mStartTime) / NUM_OF_NANOS_IN_MILLI;
		else
			mElapsedTime = (mStopTime - mStartTime) / NUM_OF_NANOS_IN_MILLI;
		
		return mElapsedTime + (mTotalTime / NUM_OF_NANOS_IN_MILLI);
	}	
}
