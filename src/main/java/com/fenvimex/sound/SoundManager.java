package com.fenvimex.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import com.fenvimex.jlengine.DebugTrace;
import com.fenvimex.jlengine.JLEInputFileStream;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * SoundManager handles playing sounds and music
 */
public final class SoundManager {

	/** invalid ids */
	protected static final int INVALID_BGM_ID = -1;
	protected static final int INVALID_SOUND_ID = -1;

	/** number of sound effects limitation */
	private static final int MAX_SOUND_EFFECTS = 4;

	/** Log tag for this class */
	protected static final String LOG_TAG = "Fenvimex Sound";

	/** The current context */
	private static Context s_cContext;

	/** The volume for sound effects [0..1] */
	protected static float s_fSoundEffectVolume;
	/** The volume for BGM[0..1] */
	protected static float s_fBgmVolume;

	/** The main Handler */
	private static Handler s_cHandler;

	/** The current BGM */
	protected static MediaPlayer s_cCurrentBgm = null;

	/** list of sound effects currently playing (each element is of Object[SoundEffect,path]) */
	private static final Vector<Object[]> s_cSoundEffectList = new Vector<Object[]>(MAX_SOUND_EFFECTS);


	/**
	 * Initializes the sound manager implementation.
	 */
	public static void onCreate(Context cContext, Handler cHandler) {
		DebugTrace.Log("SoundManager initialize start");
		
		// This must run before any other method: every public call posts to s_cHandler, and asset
		// loading uses s_cContext. Both volumes start at full.
		s_cContext = cContext;
		s_fSoundEffectVolume = 1.0f;
		s_fBgmVolume = 1.0f;
		s_cHandler = cHandler;
		s_cCurrentBgm = null;

		DebugTrace.Log("SoundManager initialize end");
	}

	/**
	 * Called when the application is being destroyed.
	 */
	public static void onDestroy(){
		// This only posts the cleanup tasks. The players are released when the handler later runs
		// them.
		cleanUp();
	}

	//****************************************************************************************************************//
	// For Sound reliant on Java
	//****************************************************************************************************************//

	/**
	 * Plays a BGM file. If there is already a sound that's playing, it is stopped/replaced.
	 *
	 * @param strBgmPath the path of the bgm file to play
	 * @param fBgmVolume the volume in which to play the bgm
	 * @param bLoop should we loop the BGM
	 */
	public static void playBgm(String strBgmPath, float fBgmVolume, boolean bLoop) {
		// set the new value
		SoundManager.s_fBgmVolume = fBgmVolume;

		// post task
		s_cHandler.post(new BgmTask(BgmTask.TASK_PLAY_BGM, strBgmPath, new Boolean(bLoop)));
	}

	/**
	 * stops all bgm that is currently playing
	 */
	public static void stopBgm() {
		// post task
		s_cHandler.post(new BgmTask(BgmTask.TASK_STOP_BGM, null, null));
	}

	/**
	 * Plays a sound effect file. Does not wait for it to finish playback
	 *
	 * @param strSoundPath the path of the sound to load
	 * @param fSoundEffectVolume the volume in which to play the sound
	 * @param bLoop should we loop the sound
	 */
	public static void playSoundEffect(String strSoundPath, float fSoundEffectVolume, boolean bLoop) {
		// set the new value
		s_fSoundEffectVolume = fSoundEffectVolume;

		// post task
		s_cHandler.post(new SoundEffectTask(SoundEffectTask.TASK_PLAY_SOUND_EFFECT, strSoundPath, new Boolean(bLoop)));
	}

	/**
	 * Stops one instance of the given sound effect.
	 */
	public static void stopSoundEffect(String strSoundPath) {
		// post task
		s_cHandler.post(new SoundEffectTask(SoundEffectTask.TASK_STOP_SOUND_EFFECT, strSoundPath, null));
	}

	/**
	 * The effects stop only when the handler reaches this task, after any tasks posted earlier.
	 */
	public static void stopAllSoundEffects() {
		// post task
		s_cHandler.post(new SoundEffectTask(SoundEffectTask.TASK_CLEAN_UP, null, null));
	}

	/**
	 * Sets the BGM volume
	 *
	 * @param fVolume the volume, [0.0f...1.0f]
	 */
	public static void setBgmVolume(float fVolume)
	{
		// set the new value
		s_fBgmVolume = fVolume;

		// post task
		s_cHandler.post(new BgmTask(BgmTask.TASK_SET_VOLUME, Float.valueOf(fVolume), null));
	}

	/**
	 * Gets the bgm volume
	 *
	 * @return The current volume, [0..1]
	 */
	public static float getBgmVolume() { return s_fBgmVolume; }

	/**
	 * Sets the sound volume
	 *
	 * @param fVolume The new volume, [0..1]
	 */
	public static void setSoundEffectVolume(float fVolume) {
		// This is not posted and not applied to effects already playing. Only effects started
		// later use the new volume.
		s_fSoundEffectVolume = fVolume;
	}

	/**
	 * Gets the sound volume
	 *
	 * @return The current volume, [0..1]
	 */
	public static float getSoundEffectVolume() { return s_fSoundEffectVolume; }

	/**
	 * Pauses the BGM
	 */
	public static void onPause()
	{
		// post task
		s_cHandler.post(new BgmTask(BgmTask.TASK_PAUSE_BGM, null, null));
	}

	/**
	 * Resumes the BGM
	 */
	public static void onResume()
	{
		// post task
		s_cHandler.post(new BgmTask(BgmTask.TASK_RESUME_BGM, null, null));
	}

	/**
	 * Clean up all the sound
	 */
	public static void cleanUp()
	{
		// The BGM task is posted before the effect task, and the handler runs them in that order.
		DebugTrace.Log("(SoundManager) cleanup");
		
		// Delete BGM, via bgm task
		s_cHandler.post(new BgmTask(BgmTask.TASK_CLEAN_UP, null, null));
		
		// Delete Sound Effect, via sound effect task
		s_cHandler.post(new SoundEffectTask(SoundEffectTask.TASK_CLEAN_UP, null, null));
	}
	
	//****************************************************************************************************************//
	// For Sound reliant on Java
	//****************************************************************************************************************//
	
	/**
	 * Creates a MediaPlayer object (BGM or sound effect)
	 * 
	 * @return the MediaPlayer object
	 */
	private static MediaPlayer createMediaPlayer(
			FileDescriptor fd,
			long offset,
			long length)
	{
		// create new media player
		MediaPlayer cMediaPlayer = new MediaPlayer();

		try
		{
			cMediaPlayer.setDataSource(fd, offset, length);
			// prepare() is synchronous, so the calling handler thread blocks while the data loads.
			// Any failure returns null, which callers treat as not loaded.
			cMediaPlayer.prepare();
		}
		catch(Throwable t)
		{
			DebugTrace.Error("Failed to create MediaPlayer : " + t.toString());
			cMediaPlayer.release();
			cMediaPlayer = null;
		}

		return cMediaPlayer;
	}

	
	/**
	 * Creates a MediaPlayer object (BGM or sound effect)
	 * 
	 * @param  strSoundPath  the file path to load the BGM/sound effect from
	 * @return the MediaPlayer object
	 */
	private static MediaPlayer createMediaPlayer(String strSoundPath) {

		MediaPlayer cMediaPlayer = null;
		
		if(JLEInputFileStream.isAsset(strSoundPath))
		{
			AssetFileDescriptor assetFd = null;
			final String cAssetPath = JLEInputFileStream.getAssetPathFromFullPath(strSoundPath);
			DebugTrace.Log("Loading sound in asset : " + cAssetPath);
			try 
			{
				// open asset sample
				assetFd = s_cContext.getAssets().openFd(cAssetPath);
				FileDescriptor fd = assetFd.getFileDescriptor();
				// The first 4 bytes of the asset are skipped. For example, an asset at start
				// offset 1000 with length 5000 is read from 1004 for 4996 bytes.
				cMediaPlayer = createMediaPlayer(fd, assetFd.getStartOffset() + 4 /*asset header*/, assetFd.getLength() - 4 /*asset header*/);
			} 
			catch (Throwable t) 
			{
				DebugTrace.Error("failed to create sound " + cAssetPath + " " + t.toString());
			}
			finally
			{
				if(assetFd != null)
				{
					try
					{
						assetFd.close();
					}
					catch(Throwable t)
					{
						DebugTrace.Error("failed to close asset descriptor " + t.toString());
					}
				}
			}
		}
		else	// not JLEInputFileStream.isAsset(path)
		{
			FileInputStream is = null;
			try {
				// get the file size
				File file = new File(strSoundPath);
				// File.length() is 0 for a missing file. The FileInputStream constructor then
				// throws, and null is returned.
				long length = file.length();

				is = new FileInputStream(file);
				cMediaPlayer = createMediaPlayer(is.getFD(), 0/*offset*/, length);
			} catch (Throwable t) {
				DebugTrace.Error("failed to create sound " + strSoundPath + " " + t.toString());
			} finally {
				// the media player keeps its own copy of the descriptor
				if(is != null) {
					try {
						is.close();
					} catch (Throwable t) {
						// ignore
					}
				}
			}
		}
		// return the created player
		return cMediaPlayer;
	}


	/**
	 * Loads a BGM from the specified location
	 *
	 * @param  strBgmPath  the file path to load the BGM from
	 * @return the MediaPlayer object
	 */
	protected static MediaPlayer createBgm(String strBgmPath) {
		return createMediaPlayer(strBgmPath);
	}

	/**
	 * Plays a sound effect from the specified location
	 *
	 * @param  strSoundPath  the file path to play the sound from
	 * @return the media player used
	 */
	protected static MediaPlayer addSoundEffect(String strSoundPath)
	{
		MediaPlayer cSoundEffect;

		synchronized (s_cSoundEffectList)
		{
			// Every listed effect counts toward the limit, looping ones included. With 4 listed,
			// the fifth request returns null.
			if(MAX_SOUND_EFFECTS <= s_cSoundEffectList.size())
			{
				// too many sounds! don't create more
				return null;
			}

			// Load the new sound effect
			cSoundEffect = createMediaPlayer(strSoundPath);

			// if loaded, add to list
			if(cSoundEffect != null)
			{
				// Only loaded players are listed. Each is paired with its path, which stop-by-path
				// lookups compare using equals.
				s_cSoundEffectList.addElement(new Object[] {cSoundEffect, strSoundPath});
			}
		}

		// return media player
		return cSoundEffect;
	}

	/**
	 * Stops one instance of the specified sound effect, preferring an earlier
	 * looping instance over the most recently added one.
	 *
	 * @param strSoundPath the path of the sound effect to stop
	 */
	protected static void removeSoundEffect(String strSoundPath) {
		int nSoundEffectIndex = -1;
		Object[] acSoundEffectData;
		MediaPlayer cSoundEffect;

		// find the most recently added instance of this sound effect
		for(int i=s_cSoundEffectList.size()-1; i>=0; i--)
		{
			acSoundEffectData = s_cSoundEffectList.get(i);
			if(((String)acSoundEffectData[1]).equals(strSoundPath)) {
				nSoundEffectIndex = i;
				break;
			}
		}

		// An unknown path does nothing.
		if(-1 == nSoundEffectIndex) {
			// not found
			return;
		}

		// prefer a looping instance earlier in the list
		for(int i=nSoundEffectIndex-1; i>=0; i--)
		{
			acSoundEffectData = s_cSoundEffectList.get(i);
			// For example, with the list [A one-shot, A looping, A one-shot], the last match is
			// index 2, but index 1 is looping and is chosen instead. The looping instance stops
			// and both one-shots keep playing.
			if(((String)acSoundEffectData[1]).equals(strSoundPath) && ((MediaPlayer)acSoundEffectData[0]).isLooping()) {
				nSoundEffectIndex = i;
				break;
			}
		}
		
		// remove
		acSoundEffectData = s_cSoundEffectList.get(nSoundEffectIndex);
		s_cSoundEffectList.removeElementAt(nSoundEffectIndex);
		cSoundEffect = (MediaPlayer)acSoundEffectData[0];
		releaseSound(cSoundEffect);
	}
	
	/**
	 * Stops this instance of the mediaplayer from playing.
	 *
	 * @param cSoundEffect the MediaPlayer of the sound to stop
	 */
	protected static void removeSoundEffect(MediaPlayer cSoundEffect)
	{
		Object[] acSoundEffectData;
		
		for(int i=s_cSoundEffectList.size()-1; i>=0; i--)
        {
            acSoundEffectData = s_cSoundEffectList.get(i);
            // The comparison is by identity, not by path.
            if(acSoundEffectData[0] == cSoundEffect) {
                s_cSoundEffectList.removeElementAt(i);
                releaseSound((MediaPlayer)acSoundEffectData[0]);
                break;
            }
        }

	}

	/**
	 * Stops all the sound effects
	 */
	protected static void removeAllSoundEffects()
	{
		Object[] acSoundEffectData;

		// The list is drained from the front, so effects are released oldest first.
		while(s_cSoundEffectList.isEmpty() == false)
        {
            acSoundEffectData = s_cSoundEffectList.get(0);
            s_cSoundEffectList.removeElementAt(0);
            releaseSound((MediaPlayer)acSoundEffectData[0]);
        }
		
	}
	
	/**
	 * Release the sound
	 * @param cSound
	 */
	protected static void releaseSound(MediaPlayer cSound)
	{
		// A null player is ignored.
		if(cSound != null)
		{
			try {
				// stop() can throw IllegalStateException in some player states, such as after an
				// error. The exception is ignored so that release() always runs.
				cSound.stop();
			} catch (Throwable t) {
				// ignore crash
			}
			cSound.release();
		}
	}
	

	// native functions
	/**
	 * Initializes the native side
	 *
	 * @return true if there are no errors, false otherwise
	 */
	private static native boolean InitializeJNI();

	/**
	 * Terminates the native side
	 */
	private static native void TerminateJNI();
}
