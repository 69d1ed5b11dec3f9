/*
 * Runs one background-music command on SoundManager's shared static state: the current player in
 * s_cCurrentBgm and the volume in s_fBgmVolume. SoundManager builds each task with a code and up
 * to two parameters and posts it to its handler, where run() dispatches the code to a static
 * helper. Playing passes the task itself to the new MediaPlayer as completion and error listener.
 * Those callbacks release the player and clear s_cCurrentBgm, as an explicit stop does.
 */
package com.fenvimex.sound;

import android.media.MediaPlayer;

import com.fenvimex.jlengine.DebugTrace;

/**
 * bgm task Runnable for handling BGM tasks
 */
public final class BgmTask implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{


    /**
     * Task codes picked by the switch in run(); any other value does nothing, and TASK_CLEAN_UP
     * does the same as TASK_STOP_BGM.
     */
    protected static final int TASK_PLAY_BGM = 0;
    protected static final int TASK_STOP_BGM = 1;
    protected static final int TASK_SET_VOLUME = 2;
    protected static final int TASK_PAUSE_BGM = 3;
    protected static final int TASK_RESUME_BGM = 4;
    protected static final int TASK_CLEAN_UP = 5;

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
    public BgmTask(int nTask, Object cParameter1, Object cParameter2)
    {
        // Parameter meaning depends on the task: for play, the first is the path String and the
        // second a Boolean loop flag; for set volume, the first is a Float; the other tasks ignore
        // both.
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

        // Any exception from a helper is caught and logged with only the task code, so a failing
        // task does not escape into the handler's thread.
        try
        {
            switch (m_nTask)
            {
                case TASK_PLAY_BGM:
                    // Passing this task lets the new player report completion or error back to it.
                    playBgm(this, m_cParameter1, m_cParameter2);
                    break;

                case TASK_STOP_BGM:
                    stopBgm();
                    break;

                case TASK_SET_VOLUME:
                    setBgmVolume(m_cParameter1);
                    break;

                case TASK_PAUSE_BGM:
                    pauseBgm();
                    break;

                case TASK_RESUME_BGM:
                    resumeBgm();
                    break;

                case TASK_CLEAN_UP:
                    stopBgm();
                    break;

                default:
                    break;
            }
        }
        catch(Exception cException)
        {
            DebugTrace.Error("(BgmTask.run) error in task " +
                "id: " + m_nTask);
        }

    }

    //****************************************************************************************************************//
    // For Sound reliant on Java
    //****************************************************************************************************************//
    /**
     * Play BGM.
     *
     * @param cBgmTask the bgm task, set as the player's listener
     * @param cParameter1 the bgm path
     * @param cParameter2 the bgm loop flag
     */
    private static void playBgm(BgmTask cBgmTask, Object cParameter1, Object cParameter2) {
        // Stopping first releases the old player and sets s_cCurrentBgm to null, so the null check
        // below always creates a new player.
        if(SoundManager.s_cCurrentBgm != null){
            stopBgm(); // if another BGM was playing, then stop it
        }

        String strBgmPath = null;
        if(cParameter1 instanceof String){
            strBgmPath = (String)cParameter1;
        }

        // A null or non-String path only logs an error, after any previous BGM has already been
        // stopped.
        if(strBgmPath == null){
            DebugTrace.Error("(playBgm) error in bgm: " + strBgmPath);
        } else {
            // A null or non-Boolean second parameter leaves looping on.
            boolean bLoop = true; // loop by default

            // check the loop flag
            if(cParameter2 instanceof Boolean){
                bLoop = ((Boolean) cParameter2).booleanValue();
            }

            // play the sound
            MediaPlayer cCurrentBgm = SoundManager.s_cCurrentBgm;
            if(cCurrentBgm == null)
            {
                // prepare a new media player
                cCurrentBgm = SoundManager.createBgm(strBgmPath);
                // createBgm yields null when loading fails; then nothing plays and s_cCurrentBgm
                // stays null.
                if(cCurrentBgm != null)
                {
                    // set callback handlers before the start
                    cCurrentBgm.setOnErrorListener(cBgmTask);
                    cCurrentBgm.setOnCompletionListener(cBgmTask);
                    cCurrentBgm.setLooping(bLoop);
                    // Uses the volume SoundManager.playBgm stored before posting this task.
                    cCurrentBgm.setVolume(SoundManager.s_fBgmVolume, SoundManager.s_fBgmVolume);
                    cCurrentBgm.start();
                    // Published only after start, so s_cCurrentBgm holds either null or a started
                    // player.
                    SoundManager.s_cCurrentBgm = cCurrentBgm;
                }
            }
        }
    }

    /**
     * Stop BGM.
     */
    private static void stopBgm() {
        // releaseSound ignores null, so stopping with no BGM only clears the field.
        SoundManager.releaseSound(SoundManager.s_cCurrentBgm);
        SoundManager.s_cCurrentBgm = null;
    }

    /**
     * Set BGM volume.
     *
     * @param cParameter BGM volume [0..1]
     */
    private static void setBgmVolume(Object cParameter) {
        if(cParameter instanceof Float)
        {
            // This does not update s_fBgmVolume; SoundManager.setBgmVolume stores it before
            // posting, so resume and the next play use the same value.
            final float fBgmVolume = ((Float)cParameter).floatValue();
            if(SoundManager.s_cCurrentBgm != null)
            {
                SoundManager.s_cCurrentBgm.setVolume(fBgmVolume, fBgmVolume);
            }
        }

    }

    /**
     * Pause BGM.
     */
    private static void pauseBgm() {
        MediaPlayer cCurrentBgm = SoundManager.s_cCurrentBgm;
        if(cCurrentBgm != null){
            if(cCurrentBgm.isPlaying()){
                cCurrentBgm.pause();
            }
        }
    }

    /**
     * Resume BGM.
     */
    private static void resumeBgm() {
        MediaPlayer cCurrentBgm = SoundManager.s_cCurrentBgm;
        if(cCurrentBgm != null)
        {
            // Reapplies the stored volume before restarting the paused player.
            cCurrentBgm.setVolume(SoundManager.s_fBgmVolume, SoundManager.s_fBgmVolume);
            cCurrentBgm.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer cMediaPlayer, int what, int extra) {
        stopBgm();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(mp != null){
            // A looping player keeps running; only a non-looping one that reached its end is
            // released and cleared.
            if(!mp.isLooping()){
                stopBgm();
            }
        }
    }
}
