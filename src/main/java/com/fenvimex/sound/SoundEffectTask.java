package com.fenvimex.sound;

import android.media.MediaPlayer;

import com.fenvimex.jlengine.DebugTrace;

/**
 * sound effect task Runnable for handling sound effect tasks
 */
public final class SoundEffectTask implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

    /**
     * Task ids. Tasks run on the thread of the handler they are posted to, in posting order.
     */
    protected static final int TASK_PLAY_SOUND_EFFECT = 0;
    protected static final int TASK_STOP_SOUND_EFFECT = 1;
    protected static final int TASK_CLEAN_UP = 2;

    /** task type */
    private final int m_nTask;
    /** the 1st task parameter */
    private final Object m_cParameter1;
    /** the 2nd task parameter */
    private final Object m_cParameter2;

    /*
     * =========================================================================
     * Constructor
     * =========================================================================
     */
    /**
     * Constructor.
     *
     * @param nTask
     * @param cParameter1
     * @param cParameter2
     */
    public SoundEffectTask(int nTask, Object cParameter1, Object cParameter2)
    {
        m_nTask = nTask;
        m_cParameter1 = cParameter1;
        m_cParameter2 = cParameter2;
    }

    /*
     * =========================================================================
     * implements Runnable
     * =========================================================================
     */

    /**
     * Executes the task
     */
    @Override
    public void run()
    {
        try
        {
            switch (m_nTask)
            {
                case TASK_PLAY_SOUND_EFFECT:
                    // This task instance becomes the player's listener, so its completion or error
                    // removes the player from the effect list.
                    playSoundEffect(SoundEffectTask.this, m_cParameter1, m_cParameter2);
                    break;

                case TASK_STOP_SOUND_EFFECT:
                    stopSoundEffect(m_cParameter1);
                    break;

                case TASK_CLEAN_UP:
                    cleanUp();
                    break;

                default:
                    break;
            }
        }
        catch(Exception cException)
        {
            DebugTrace.Error("(SoundEffectTask) error in task " +
                "index: " + m_nTask);
        }

    }


    //****************************************************************************************************************//
    // For Sound reliant on Java
    //****************************************************************************************************************//
    /**
     * Play sound effect.
     *
     * @param cSoundEffectTask the sound effect task
     * @param cParameter1 the sound effect path
     * @param cParameter2 the sound effect loop flag
     */
    private static void playSoundEffect(SoundEffectTask cSoundEffectTask, Object cParameter1, Object cParameter2)
    {
        String strSoundPath = null;
        if(cParameter1 instanceof String){
            strSoundPath = (String)cParameter1;
        }

        if(strSoundPath == null){
            DebugTrace.Error("(playSoundEffect) error in sound: " + strSoundPath);
        } else {
            boolean bLoop = false; // don't loop by default

            // check loop flag
            if(cParameter2 instanceof Boolean){
                bLoop = ((Boolean)cParameter2).booleanValue();
            }

            // play the sound
            MediaPlayer cSoundEffect = SoundManager.addSoundEffect(strSoundPath);
            // This is null when the list is already full or loading failed. The request is then
            // dropped, not queued.
            if(cSoundEffect != null){
                // set callback handlers before the start
                cSoundEffect.setOnErrorListener(cSoundEffectTask);
                cSoundEffect.setOnCompletionListener(cSoundEffectTask);

                // A looping effect never completes, so it holds its slot until it is stopped by
                // path or by cleanup.
                cSoundEffect.setLooping(bLoop);
                cSoundEffect.setVolume(SoundManager.s_fSoundEffectVolume, SoundManager.s_fSoundEffectVolume);
                cSoundEffect.start();
            }
        }
    }

    /**
     * Stop sound effect.
     *
     * @param cParameter the sound effect path
     */
    private static void stopSoundEffect(Object cParameter) {
        String strSoundPath = null;
        if(cParameter instanceof String){
            strSoundPath = (String)cParameter;
        }

        if(strSoundPath == null){
            DebugTrace.Error("(stopSoundEffect) error in sound: " + strSoundPath);
        } else {
            // Only one instance is removed. SoundManager.removeSoundEffect(String) decides which
            // one.
            SoundManager.removeSoundEffect(strSoundPath);
        }
    }

    /**
     * Clean up sound effects list.
     */
    private static void cleanUp() {
        // stop all sound effects
        SoundManager.removeAllSoundEffects();
    }

    @Override
    public boolean onError(MediaPlayer cMediaPlayer, int what, int extra) {
        SoundManager.removeSoundEffect(cMediaPlayer);
        // Returning true marks the error as handled, so onCompletion is not also called for this
        // player.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Removal is by identity, so only this player is released, even when other players share
        // its path.
        SoundManager.removeSoundEffect(mp);
    }
}
