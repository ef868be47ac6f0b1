/*
 * Plays one sound at a time through a single process-wide MediaPlayer, and switches the audio mode
 * and routing between speaker, earpiece and ringtone output. instance() returns null until init
 * runs, and later init calls keep the first instance. UpdateContext replaces the Context used for
 * system services and playback. Each play call stops and releases the previous player before
 * creating the next, so a new sound cuts off the current one.
 */
package oz.mobile.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class AudioPlayer 
{
	private static final String TAG = "AudioPlayer";
	
	public static final int SOUND_OUTPUT_NORMAL = 0;
	public static final int SOUND_OUTPUT_EARPIECE = 1;
	public static final int SOUND_OUTPUT_RINGING = 2;	
	
	/**
	 * When false, a sound plays only if the caller passes force.
	 */
	public boolean Enabled = true;

	private MediaPlayer mMediaPlayer;
	private Context mContext;
	/**
	 * The single instance. It stays null until init is called.
	 */
	private static volatile AudioPlayer instance = null;
	
	
	private AudioPlayer(Context context) 
	{
		mContext = context;
	}
	
	public static void init(Context context)
	{
		if(instance == null)
			instance = new AudioPlayer(context);
	}	
	
	public static AudioPlayer instance()
	{
		return instance;
	}
	
	public void UpdateContext(Context context)
	{
		mContext = context;
	}
	
	public void Play(int resourceID, boolean force, boolean repeat)
	{
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		// Plays only when the player is enabled and the ringer is in normal mode (not silent or
		// vibrate); force bypasses both checks.
		if((Enabled && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || force)
		{
			if(mMediaPlayer != null)
			{
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			
			// create prepares the player synchronously and returns null if the sound cannot be
			// loaded. In that case nothing plays, and the old player has already been released.
			mMediaPlayer = MediaPlayer.create(mContext, resourceID);
			
			if(mMediaPlayer != null)
			{
				mMediaPlayer.setLooping(repeat);
				mMediaPlayer.start();
			}
		}
	}
	
	public void PlayURI(Uri soundUri, boolean force, boolean repeat)
	{
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		if((Enabled && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || force)
		{
			if(mMediaPlayer != null)
			{
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			
			mMediaPlayer = MediaPlayer.create(mContext, soundUri);
			
			if(mMediaPlayer != null)
			{
				mMediaPlayer.setLooping(repeat);
				mMediaPlayer.start();
			}
		}
	}
	
	/**
	 * Stops without releasing; the player is released on the next Play or PlayURI call.
	 */
	public void Stop()
	{
		if(mMediaPlayer != null)
			mMediaPlayer.stop();
	}
	
	
	/**
	 * Each case sets the mode and then the routing. A SecurityException is only printed, and
	 * values other than the three constants do nothing.
	 */
	public void setSoundOutput(int output) 
	{		
	    AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	    
	    switch (output)
	    {
	    	case SOUND_OUTPUT_NORMAL:
	    		try
	    		{
	    			audioManager.setMode(AudioManager.MODE_NORMAL);
	    			audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_SPEAKER);
	    		}
	    		catch(SecurityException e)
	    		{
	    			e.printStackTrace();
	    		}
	    		break;
	    	case SOUND_OUTPUT_EARPIECE:
	    		try
	    		{
	    			audioManager.setMode(AudioManager.MODE_IN_CALL);
	    			audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_SPEAKER);
	    		}
	    		catch(SecurityException e)
	    		{
	    			e.printStackTrace();
	    		}
	    		break;
	    	case SOUND_OUTPUT_RINGING:
	    		try
	    		{
	    			audioManager.setMode(AudioManager.MODE_RINGTONE);
	    			audioManager.setRouting(AudioManager.MODE_RINGTONE, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_SPEAKER);
	    		}
	    		catch(SecurityException e)
	    		{
	    			e.printStackTrace();
	    		}
	    		break;
	    	default:
	    		break;
	    }
	}
}
