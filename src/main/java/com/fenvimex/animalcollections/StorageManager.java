/*
 * Decides whether the app's data lives in internal or external app storage, and records that
 * choice in a small config file in the internal files directory. Confirm builds the config path.
 * State.Check then looks for a sample marker file under /update in both storages, reads any saved
 * config, and may save a choice on its own based on free space. If no choice is recorded, a yes/no
 * dialog that cannot be dismissed asks the user: yes picks external, first moving existing
 * internal data there with a background MoveTask and a progress dialog; no picks internal. A
 * settled choice reaches the Listener either directly from Confirm or through onConfigChosen,
 * which saves it first.
 */
package com.fenvimex.animalcollections;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.fenvimex.jlengine.DebugTrace;
import com.fenvimex.jlengine.JLEConstant;
import com.fenvimex.jlengine.JLESystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageManager
{
    static public final String	STR_CONFIG			= "/config.dat";
    /**
     * Storage codes; the chosen one is stored as the first byte of the config file and passed to
     * Listener.onFinish.
     */
    static public final int		INSTALLED_NOT		= 0;
    static public final int		INSTALLED_INTERNAL	= 1;
    static public final int		INSTALLED_EXTERNAL	= 2;
    static public final String	STR_EXTRA_STORAGE	= "storage";
    static public final String	STR_EXTRA_CONFIG	= "config";
    static public final int		RESULT_CODE			= 25;
    /**
     * Free-space threshold in bytes: 400 * 1024 * 1024 = 419,430,400. A storage counts as roomy
     * only when its available space is strictly greater.
     */
    static public final int		STORAGE_MIN			= 400 * 1024 * 1024;
    static public final String	STRSUBDIR			= "/update";
    /**
     * Marker file whose presence in a storage's files directory shows that data is installed
     * there; it resolves to /update/r000.dat.
     */
    static public final String	STRSAMPLE			= STRSUBDIR + "/r000.dat";

    /**
     * Called once the storage is settled; the argument is the storage code chosen or read from the
     * config.
     */
    public interface Listener
    {
        public void onFinish(int storage);
    }

    /**
     * Holds the probe result and the config flag; Confirm and the dialog handlers read and change
     * its fields directly.
     */
    private State	m_state;
    /**
     * Set in Confirm before Check runs, because Check and saveConfig both open it; it is null
     * until then.
     */
    private File	m_fileConfig;
    private Activity	m_activity;

    private Listener	m_listener;

    /**
     * Inner class so that Check and saveConfig can reach the outer config file and activity.
     */
    public class State
    {
        private int		m_nInstalledStorage = INSTALLED_NOT;
        private boolean	m_bExistConfig = false;
        /**
         * Set when the marker is in both storages; Confirm's debug cleanup uses it to fall back to
         * internal.
         */
        private boolean	m_bInstalledBoth = false;

        public final int getInstalledStoage()
        {
            return m_nInstalledStorage;
        }

        public final boolean isConfigDataExist()
        {
            return m_bExistConfig;
        }

        /**
         * Probes the marker in both storages, lets a saved config override the probe, and, when
         * still unsettled, may save a choice from free space. It leaves m_bExistConfig false only
         * when the user must be asked.
         */
        public void Check(final Context context)
        {
            final boolean bExternal = JLESystem.isExternalStorageAvailable();
            final String strLocalDir = context.getFilesDir().getPath();

            int nInstalledStorage = INSTALLED_NOT;

            // External is checked first so that the internal check below can detect the case where
            // both hold data.
            if (bExternal)
            {
                final File fileExt = new File(context.getExternalFilesDir(null).getPath() + StorageManager.STRSAMPLE);
                if (fileExt.exists())
                {
                    nInstalledStorage = INSTALLED_EXTERNAL;
                    DebugTrace.Info("Found sample data in external dir");
                }
            }

            final File fileInt = new File(strLocalDir + StorageManager.STRSAMPLE);
            if (fileInt.exists())
            {
                DebugTrace.Info("Found sample data in internal dir");

                // Marker only internal gives INTERNAL, only external gives EXTERNAL, and both give
                // NOT with m_bInstalledBoth set.
                if (nInstalledStorage == INSTALLED_NOT)
                {
                    nInstalledStorage = INSTALLED_INTERNAL;
                }
                else if (nInstalledStorage == INSTALLED_EXTERNAL)
                {
                    DebugTrace.Error("Found sample data in both storage");
                    m_bInstalledBoth = true;
                    nInstalledStorage = INSTALLED_NOT;
                }
            }

            m_nInstalledStorage = nInstalledStorage;

            // 設定ファイルの確認
            m_bExistConfig = StorageManager.this.m_fileConfig.exists();
            if (m_bExistConfig)
            {
                try
                {
                    final FileInputStream is = new FileInputStream(StorageManager.this.m_fileConfig);
                    // Only the first byte, the storage code, is read back; the revision text
                    // saveConfig writes after it is not checked.
                    final int nConfig = is.read();
                    is.close();

                    // With no marker found, the config alone decides, and a stored zero counts as
                    // no config; otherwise the stored code replaces the probed one.
                    if (m_nInstalledStorage == INSTALLED_NOT)
                    {
                        m_nInstalledStorage = nConfig;
                        m_bExistConfig = (m_nInstalledStorage != INSTALLED_NOT);
                    }
                    else
                    {
                        m_nInstalledStorage = nConfig;
                    }
                }
                catch (FileNotFoundException e)
                {
                }
                catch (IOException e)
                {

                }
                DebugTrace.Info("Found config data : " + m_nInstalledStorage);
            }

            // Automatic choice when no config settled it. Each saveConfig here sets
            // m_bExistConfig, so Confirm notifies the listener without a dialog.
            if (m_bExistConfig == false)
            {
                boolean bExternalAvairable = false;

                if (bExternal)
                {
                    final long nExternalStorage = JLESystem.getExternalAvailableStorage();
                    DebugTrace.Info("ExternalStorage : " + nExternalStorage + " required :" + STORAGE_MIN);
                    bExternalAvairable = STORAGE_MIN < nExternalStorage;
                }

                // サンプルデータが既にインストールされている
                if (m_nInstalledStorage == INSTALLED_EXTERNAL)
                {
                    // 外部ストレージを選択
                    if (JLEConstant.DEBUG == false)
                    {
                        // Release builds keep external data without asking. Debug builds save
                        // nothing here, so Confirm deletes the external marker and asks again.
                        DebugTrace.Info("found sample data in External storage. keep external storage");
                        saveConfig(m_fileConfig, INSTALLED_EXTERNAL);
                    }
                }
                else if (m_nInstalledStorage == INSTALLED_INTERNAL)
                {
                    // Internal data with too little external room stays internal. With enough
                    // room, nothing is saved and Confirm offers to move it.
                    if (bExternalAvairable == false)
                    {
                        // 内部ストレージを選択
                        DebugTrace.Info("External storage is insufficient. keep internal storage");
                        saveConfig(m_fileConfig, INSTALLED_INTERNAL);
                    }
                }
                else
                {
                    // 内部ストレージの十分空き領域があるか
                    final long nInternalStorage = JLESystem.getInternalAvailableStorage();
                    final boolean bInternalAvairable = STORAGE_MIN < nInternalStorage;

                    // No data anywhere: too little external room forces internal. Otherwise, too
                    // little internal room forces external. If both have room, nothing is saved
                    // and the dialog decides. Example: external 300 MiB free gives internal;
                    // external 1 GiB and internal 200 MiB gives external.
                    if (bExternalAvairable == false)
                    {
                        // 外部ストレージの空き領域が不足
                        DebugTrace.Info("External storage is insufficient. force internal storage");
                        // 内部を選択
                        saveConfig(m_fileConfig, INSTALLED_INTERNAL);
                    }
                    else if (bInternalAvairable == false && bExternalAvairable)
                    {
                        // 内部ストレージの空き領域が不足
                        // 外部保存を選択
                        // config保存
                        saveConfig(StorageManager.this.m_fileConfig, INSTALLED_EXTERNAL);
                        DebugTrace.Info("Internal storage is insufficient. force external storage");
                    }
                }
            }
        }

        /**
         * Writes the code as one byte (OutputStream.write keeps its low eight bits), followed by
         * the revision string. Only on success does it update the flag and code, so later reads
         * see the saved choice. Any I/O error returns false and leaves the state unchanged.
         */
        boolean saveConfig(final File fileConfig, final int nStorage)
        {
            FileOutputStream os = null;
            try
            {
                os = new FileOutputStream(fileConfig);
                os.write(nStorage);
                os.write(m_activity.getString(R.string.revision).getBytes());
                os.close();
                m_bExistConfig = true;
                m_nInstalledStorage = nStorage;
                return true;
            }
            catch (final FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // A failed write still closes the file; a second close does nothing.
                try { if (os != null) os.close(); } catch (final IOException e) { }
            }
            return false;
        }
    }

    /**
     * Stores the collaborators only; no file access happens until Confirm.
     */
    public StorageManager(final Activity activity, final Listener listener)
    {
        m_listener = listener;
        m_state = new State();
        m_activity = activity;
    }

    /**
     * Entry point. It resolves the storage from files and config, then either notifies the
     * listener at once or shows the choice dialog.
     */
    public void Confirm()
    {
        final Context context = m_activity.getApplicationContext();
        // Must come before Check, which reads this file.
        m_fileConfig = new File(context.getFilesDir() + STR_CONFIG);

        m_state.Check(context);

        // A config that was found or saved by Check ends the flow here with its code.
        if (m_state.isConfigDataExist())
        {
            // 設定完了
            if (m_listener != null)
            {
                m_listener.onFinish(m_state.m_nInstalledStorage);
            }
        }
        else
        {
            // 設定が存在しない
            if (m_state.m_bExistConfig == false)
            {
                // サンプルデータが外部ストレージに存在している場合
                if (m_state.m_nInstalledStorage == INSTALLED_EXTERNAL)
                {
                    // Release builds accept external data by saving that choice and notifying,
                    // with no dialog.
                    if (JLEConstant.DEBUG == false)
                    {
                        onConfigChosen(INSTALLED_EXTERNAL);
                        return;
                    }
                    else
                    {
                        // 外部のデータを削除
                        onCleanupExternal();
                        // Debug builds wipe the external marker and ask again, falling back to
                        // internal only if the marker was also found internally.
                        m_state.m_nInstalledStorage =m_state.m_bInstalledBoth ? INSTALLED_INTERNAL : INSTALLED_NOT;
                    }
                }
            }
            // Reached with the code INTERNAL or NOT; the user picks.
            ConfirmStorage();
        }
    }

    /**
     * Shows the choice dialog. Any code other than INTERNAL or NOT throws here, because the dialog
     * can only offer moving internal data or a fresh pick.
     */
    private void ConfirmStorage()
    {
        if (INSTALLED_INTERNAL != m_state.m_nInstalledStorage && INSTALLED_NOT != m_state.m_nInstalledStorage)
        {
            throw new RuntimeException("invalid path");
        }

        // True asks whether to move existing internal data; false asks for a fresh choice of
        // storage.
        CConfirmStorageDlg.show(this, (INSTALLED_INTERNAL == m_state.m_nInstalledStorage));
    }

    static private class CConfirmStorageDlg implements DialogInterface.OnClickListener
    {
        AlertDialog     m_dialog;
        StorageManager  m_manager;
        public static void show(final StorageManager instance, final boolean bInstalled)
        {
            final Activity activity = instance.m_activity;

            // Dialogs must be built on the UI thread; runOnUiThread runs this at once when already
            // on it, or posts it otherwise.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final CConfirmStorageDlg cInstance = new CConfirmStorageDlg();
                    final AlertDialog.Builder cAlert = new AlertDialog.Builder(activity);
                    if (bInstalled)
                    {
                        cAlert.setTitle(R.string.app_name);
                        cAlert.setMessage(R.string.move_storage);
                    }
                    else
                    {
                        cAlert.setTitle(R.string.app_name);
                        cAlert.setMessage(R.string.select_storage);
                    }
                    cAlert.setPositiveButton(android.R.string.yes, cInstance);
                    cAlert.setNegativeButton(android.R.string.no, cInstance);
                    // Back and outside touches cannot dismiss it, so one of the two buttons is the
                    // only way forward.
                    cAlert.setCancelable(false);
                    cInstance.m_dialog = cAlert.show();
                    cInstance.m_dialog.setCanceledOnTouchOutside(false);
                    // Set right after show. Clicks are delivered later on this same UI thread, so
                    // the field is filled before onClick can read it.
                    cInstance.m_manager = instance;
                }
            });

        }

        public void onClick(DialogInterface dialog, int which)
        {
            // Yes chooses external (moving internal data if needed); no chooses internal.
            if (DialogInterface.BUTTON_POSITIVE == which)
            {
                m_manager.onChooseExternalDir();
            }
            else if (DialogInterface.BUTTON_NEGATIVE == which)
            {
                m_manager.OnChooseInternalStorage();
            }
        }
    };

    /**
     * Deletes the marker from the external files and cache directories so that a later Check no
     * longer finds data there. Other files under /update stay.
     */
    void onCleanupExternal()
    {
        final Context context = m_activity.getApplicationContext();
        StorageManager.deleteRecursively(new File(context.getExternalFilesDir(null).getPath() + StorageManager.STRSAMPLE));
        StorageManager.deleteRecursively(new File(context.getExternalCacheDir().getPath() + StorageManager.STRSAMPLE));
    }

    /**
     * Button handler for the move-error dialog: any press finishes the activity, since no storage
     * was settled.
     */
    private class onFailedToMove implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            m_activity.finish();
        }
    }

    /**
     * Copies internal /update into external /update off the UI thread, and deletes the internal
     * copy only if every file copied. onChooseExternalDir shows the ProgressDialog before execute.
     */
    class MoveTask extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog		m_progress;
        StorageManager		m_storageManager;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
         * first.
         */
        boolean				m_bCompleted;

        MoveTask(StorageManager manager, ProgressDialog progress)
        {
            m_storageManager = manager;
            m_progress = progress;
            m_bCompleted = false;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final Context context = m_storageManager.m_activity.getApplicationContext();

            updateProgressMessage(R.string.move_storage_moving_patch);
            final boolean bRet = this.moveDir(context.getFilesDir().getPath() + STRSUBDIR, context.getExternalFilesDir(null).getPath() + STRSUBDIR);

            // 不要ファイル削除
            if (bRet)
            {
                updateProgressMessage(R.string.move_storage_deleting_internal);
                StorageManager.deleteRecursively(new File(context.getFilesDir().getPath() + STRSUBDIR));
                // Also deletes the internal cache directory along with its contents.
                StorageManager.deleteRecursively(new File(context.getCacheDir().getPath()));
            }
            else
            {
                // After a failed copy, the external marker is removed so partial data is not later
                // taken as installed; the internal data stays as it was.
                m_storageManager.onCleanupExternal();
            }

            if (bRet == false)
            {
                DebugTrace.Error("Failed to move dir");
            }

            // 処理完了
            m_bCompleted = bRet;

            return null;
        }

        /**
         * Ignores its argument and advances the bar one step per call.
         */
        private void updateProgressValue(int nProgress)
        {
            m_progress.incrementProgressBy(1);
        }

        /**
         * The maximum is set on the UI thread through runOnUiThread.
         */
        private void setProgressMax(int nMax)
        {
            final int nValue = nMax;
            final ProgressDialog progressDialog = m_progress;
            m_storageManager.m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressDialog.setMax(nValue);
                }
            });
        }

        private void updateProgressMessage(int ResID)
        {
            final Context context = m_storageManager.m_activity.getApplicationContext();
            final int nResID = ResID;
            m_storageManager.m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_progress.setMessage(context.getString(nResID));
                }
            });

        }

        /**
         * Starts at the root level, the only level that drives the progress bar.
         */
        private boolean moveDir(final String strIn, final String strOut)
        {
            return this.moveDir(strIn, strOut, true);
        }

        /**
         * Copies files and recurses into subdirectories without deleting the source. A missing
         * source or an output directory that cannot be created returns false.
         */
        private boolean moveDir(final String strIn, final String strOut, final boolean bRoot)
        {
            boolean bRet = true;

            final File dirIn = new File(strIn);
            final File dirOut = new File(strOut);

            if (dirIn.exists())
            {
                if (dirOut.exists() == false)
                {
                    if (dirOut.mkdirs() == false)
                    {
                        bRet = false;
                    }
                }

                if (bRet)
                {
                    final File[] filelist = dirIn.listFiles();
                    // Only top-level entries count toward progress. Example: /update holding 3
                    // files and 1 subdirectory of 10 files gives a max of 4, and the whole
                    // subdirectory advances the bar one step.
                    if (bRoot)
                    {
                        this.setProgressMax(filelist.length);
                    }
                    int nIndex = 0;

                    final byte[] buf = new byte[1024];

                    for (final File fileIn : filelist)
                    {
                        if (bRoot)
                        {
                            updateProgressValue(nIndex);
                            nIndex++;
                        }
                        final String strOutPath = strOut + "/" + fileIn.getName();

                        if (fileIn.isDirectory())
                        {
                            // A failed subdirectory marks the whole move failed, but the loop
                            // keeps copying the remaining entries.
                            bRet &= moveDir(fileIn.getPath(), strOutPath, false);
                        }
                        else
                        {
                            final File fileOut = new File(strOutPath);
                            FileOutputStream os = null;
                            FileInputStream is = null;
                            try
                            {
                                // FileOutputStream truncates an existing file, so a repeated move
                                // overwrites earlier copies.
                                os = new FileOutputStream(fileOut);
                                is = new FileInputStream(fileIn);

                                while (true)
                                {
                                    // Copies in 1024-byte chunks until read returns -1. A
                                    // 2500-byte file reads 1024, 1024, then 452.
                                    final int szRead = is.read(buf, 0, 1024);
                                    if (szRead <= 0)
                                        break;

                                    os.write(buf, 0, szRead);
                                }
                                is.close();
                                os.close();
                            }
                            catch (FileNotFoundException e)
                            {
                                if (JLEConstant.DEBUG)
                                {
                                    e.printStackTrace();
                                }
                                // Marks the move failed but keeps copying the remaining entries.
                                bRet = false;
                            }
                            catch (IOException e)
                            {
                                if (JLEConstant.DEBUG)
                                {
                                    e.printStackTrace();
                                }
                                bRet = false;
                            }
                            finally
                            {
                                // A failed copy still closes both files; a second close does nothing.
                                try { if (is != null) is.close(); } catch (IOException e) { }
                                try { if (os != null) os.close(); } catch (IOException e) { }
                            }
                        }
                    }
                }
            }
            else
            {
                // A missing source directory counts as a failed move.
                bRet = false;
            }
            return (bRet);
        }

        /**
         * Runs on the UI thread after doInBackground, closing the progress dialog before reporting
         * the result.
         */
        protected void onPostExecute(Void v)
        {
            m_progress.dismiss();
            m_storageManager.onFinishMoveAssets(m_bCompleted);
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * Success records external and notifies the listener. Failure shows an error dialog that
     * finishes the activity, and the listener is never called.
     */
    private void onFinishMoveAssets(boolean bSucceeded)
    {
        if (bSucceeded)
        {
            onConfigChosen(INSTALLED_EXTERNAL);
        }
        else
        {
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(m_activity).setMessage(R.string.move_storage_error)
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new onFailedToMove()).show();
                }
            });
        }
    }

    /**
     * Internal data is moved before external is recorded; with nothing internal, external is
     * recorded at once.
     */
    private void onChooseExternalDir()
    {
        if (m_state.m_nInstalledStorage == INSTALLED_INTERNAL)
        {
            ProgressDialog progress = new ProgressDialog(m_activity);

            progress.setTitle(m_activity.getString(R.string.app_name));
            progress.setMessage(m_activity.getString(R.string.move_storage_moving_patch));
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.show();
            (new MoveTask(this, progress)).execute();
        }
        else
        {
            onConfigChosen(INSTALLED_EXTERNAL);
        }
    }

    /**
     * Records internal with no file changes.
     */
    private void OnChooseInternalStorage()
    {
        onConfigChosen(INSTALLED_INTERNAL);
    }

    /**
     * Persists the choice, updating State, then tells the listener which code was chosen.
     */
    private void onConfigChosen(final int nStorage)
    {
        m_state.saveConfig(m_fileConfig, nStorage);
        if (m_listener != null)
        {
            m_listener.onFinish(nStorage);
        }
    }

    /**
     * Children are deleted first, and the directory only if all of them went. A plain file is
     * deleted directly. Returns false if anything remains, including a path that does not exist.
     */
    private static boolean deleteRecursively(File dir)
    {
        boolean bRet = true;
        if (dir.isDirectory())
        {
            final File[] filelist = dir.listFiles();

            for (File file : filelist)
            {
                bRet &= StorageManager.deleteRecursively(file);
            }
            if (bRet)
            {
                bRet &= dir.delete();
            }
        }
        else
        {
            bRet = dir.delete();
        }
        return bRet;
    }

}
