/*
 * Static helpers for the device's shared external storage. They check whether it is mounted
 * writeable and report free space. They save a byte array under the next free numbered PNG name
 * and build or create paths under the app's data folder. They also empty directory trees and copy
 * or rename files. The first writeability check records the initial state in static fields, which
 * register later consults. Instances act as a broadcast receiver for media mount and unmount
 * events and pass the resulting writeable state to native code through SetMounted. nativeInit runs
 * when the class loads, so the native library must already be loaded by then.
 */
package com.fenvimex.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import com.fenvimex.jlengine.DebugTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * External Storage with additional io Manager class.(SDCard)
 */
public final class ExternalStorageManager extends BroadcastReceiver{

    /**
     * Set only after WritePublicFile has written and closed a file and requested its media scan.
     * It stays null until the first successful save and then holds the latest one.
     */
    static private File mCurrentScreenShot = null;
    
    static public File GetCurrentScreenShot(){
        return mCurrentScreenShot;
    }

    /**
     * Only a read-write mount returns true. A read-only mount counts as available but not
     * writeable, and any other state, such as no card, returns false.
     */
    static public boolean CheckExternalStorageStateWriteable() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        } else {
            // no SDcard
        }
        // Records the result of the very first call in initiallyWriteable. Later calls leave it
        // unchanged even if the card state changes.
        if(initiallyWriteableNotYetSet){
        	initiallyWriteable =  mExternalStorageAvailable && mExternalStorageWriteable;
        	initiallyWriteableNotYetSet = false;
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    private static boolean initiallyWriteableNotYetSet = true;
    private static boolean initiallyWriteable = false;
    
    static public long GetFreeSpace() {
        File pDirectory = Environment.getExternalStorageDirectory();
        StatFs cStatFs = new StatFs(pDirectory.getPath());
        // The cast to long comes before the multiply so a large card cannot overflow int. For
        // example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, which is beyond int
        // range.
        long lBytesAvailable = (long) cStatFs.getAvailableBlocks() * cStatFs.getBlockSize();
        DebugTrace.Log("ExternalStorageManager: External size available: " + lBytesAvailable + " bytes");
        return lBytesAvailable;
    }

    static public boolean WritePublicFile(Activity parentActivity, final String strDirectory, final byte[] data) {
        if (CheckExternalStorageStateWriteable()) {
            File pRootDirectory = Environment.getExternalStorageDirectory();
            File pDirectory = new File(pRootDirectory, strDirectory);
            DebugTrace.Log("ExternalStorageManager: directory=" + pDirectory.getAbsolutePath());
            // Probes names numbered 1, 2, 3 and so on and takes the first that does not exist. If
            // numbers 1 through 500 all exist, the index reaches 501 and the method returns false
            // without writing.
            int nIndex = 1;
            File file = new File(pDirectory, "JAPANLIFE1.PNG");
            while (file.exists()) {
                nIndex++;
                file = new File(pDirectory, "JAPANLIFE" + nIndex + ".PNG");
                if (nIndex > 500) {
                    return false;
                }
            }

            DebugTrace.Log("ExternalStorageManager: Saving screenshot to " + file.getAbsolutePath());

            OutputStream os = null;
            try {
                // Missing parent folders are created first. If the file still cannot be created or
                // opened, an IOException is thrown and the method returns false.
                pDirectory.mkdirs();
                file.createNewFile();
                os = new FileOutputStream(file);
                os.write(data);
                os.close();
                DebugTrace.Log("ExternalStorageManager: " + file.getName() + " was saved successfully");
                // The scan request returns before the scan finishes. The file is recorded as the
                // current screenshot right after the request is made.
                FenvimexMediaScanner.ScanFile(file.getAbsolutePath(), null, parentActivity);
                mCurrentScreenShot = file;
                return true;
            } catch (IOException e) {
                DebugTrace.Error("ExternalStorageManager: Error writing " + file + "exception: " + e);
                return false;
            } finally {
                // A failed write still closes the file; a second close does nothing.
                try { if (os != null) os.close(); } catch (IOException e) { }
            }
        } else {
            DebugTrace.Error("ExternalStorageManager: SD storage is not available or not writable");
            return false;
        }
    }

    /**
     * Builds a path under /Android/data/com.fenvimex.animalcollections/ on the storage root and
     * returns null when storage is not writeable. With bCreate, the path is walked one segment at
     * a time and each missing folder is made with mkdir. It returns null at the first folder that
     * cannot be made, or the absolute path of the last segment on success. Without bCreate, it
     * only builds and returns the path, whether or not it exists.
     */
    static public String CheckCreateDirectory(String szPathName, boolean bCreate){
        
    	String strPathName = null;
        if(!CheckExternalStorageStateWriteable()){
            DebugTrace.Error("ExternalStorageManager : SD storage not writable");
            return strPathName;
        }
        
        File pRootDirectory = Environment.getExternalStorageDirectory();
        strPathName = "/Android/data/com.fenvimex.animalcollections/" + szPathName;
        if( bCreate ){
        	//Create Directory
    		String[] Pathlist = strPathName.split("/");
    		File pDirectory = pRootDirectory;
    		for(int nCnt = 0;Pathlist.length > nCnt;nCnt++){
    			pDirectory = new File(pDirectory, Pathlist[nCnt]);
    			if (!pDirectory.exists()){
    				//Directory does not exist
    				if(!pDirectory.mkdir()){
                        DebugTrace.Error("ExternalStorageManager : unable to create path:" + pDirectory.getAbsolutePath());
                        return null;
    			    }
    			}
    		}
    		return pDirectory.getAbsolutePath();
        }else{
            //チェックのみ
            File pDirectory = new File(pRootDirectory, strPathName);
            return pDirectory.getAbsolutePath();
        }
    }

    /**
     * Given a plain file, it deletes that file. Given a directory, it removes the files at every
     * depth below it, while the given directory and its subdirectories are left in place, emptied.
     */
    static public boolean DeleteDirectory(File pDirectory){
        if(pDirectory.isFile()){
            DebugTrace.Error("ExternalStorageManager : Failed to delete file at start:" + pDirectory.getAbsolutePath());
            return pDirectory.delete();
        }
        //Delete the contents of the target directory
        File[] mFileList = pDirectory.listFiles();
        boolean bRetCode = true;
        // listFiles returns null when the path does not exist or cannot be listed as a directory,
        // which is reported as failure.
        if(mFileList == null){
            DebugTrace.Error("ExternalStorageManager : failed to get file list");
            return false;
        }
        int nFileLength = mFileList.length;
        if(nFileLength > 0){
            // A failure on one entry sets the result to false but does not stop the loop, so the
            // remaining entries are still attempted.
            for(int nCnt = 0;nFileLength > nCnt;nCnt++){
                if(mFileList[nCnt].isDirectory()){
                    if(!DeleteDirectory(mFileList[nCnt])){
                        DebugTrace.Error("ExternalStorageManager : Failed to delete directory:" + mFileList[nCnt].getAbsolutePath());
                        bRetCode = false;
                        continue;
                    }
                }
                else if(!mFileList[nCnt].delete()){
                    DebugTrace.Error("ExternalStorageManager : Failed to delete file:" + mFileList[nCnt].getAbsolutePath());
                    bRetCode = false;
                    continue;
                }
            }
        }
        return bRetCode;
    }

    /**
     * Takes a full path, not one relative to the storage root.
     */
    static public boolean DeletePublicFile(String strDirectory){

        File pDirectory = new File(strDirectory);
        return DeleteDirectory(pDirectory);
    }
    
    /**
     * Resolves the name against the app's data folder without creating the folder. Returns the
     * last-modified time in milliseconds, or -1 when storage is not writeable or the file does not
     * exist.
     */
    static public long GetFileModifiedTimeExternal(String szFilename) {
        long lTime = -1;
        String szExternalPath = CheckCreateDirectory("",false);//外部SDカードのルート フォルダ
        if(szExternalPath != null){
            File pFile = new File(szExternalPath ,szFilename);
            if(pFile.exists()){
                long timestamp = pFile.lastModified();
                lTime = timestamp;
                DebugTrace.Log("ExternalStorageManager : GetFileModifiedTimeExternal > " + pFile.getAbsolutePath() + " = " + timestamp);
            }
        }
        return lTime;
    }

    //focus file operation will fail when SDcard is unmounted during the operation
    static public boolean RenameFile(String szFromPath ,String szToPath ){
        File pFromFile = new File(szFromPath);
        File pToFile = new File(szToPath );
        // renameTo reports failure by returning false rather than by throwing.
        return pFromFile.renameTo(pToFile ); 
    }

    //***************************************************************************
    //focus file operation will fail when SDcard is unmounted during the operation
    static public boolean CopyFile(String szFromPath ,String szToPath ){
        // Copies in 1024-byte chunks. Any exception while opening, reading or writing, or while
        // closing either stream, makes the result false.
        boolean bRet = true;
        InputStream in = null;
        OutputStream out = null;
        try{

            in = new FileInputStream(new File(szFromPath));
            out = new FileOutputStream(new File(szToPath )); 

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }catch(Exception e){
            bRet = false;
        }finally{
            //safe close
            try { if( in  != null ) in.close();  } catch( Exception e ) { bRet = false; };
            try { if( out != null ) out.close(); } catch( Exception e ) { bRet = false; };
        }

        return bRet;
    }
	
	/**
	 * Listens for mount and unmount of file-scheme media; the file data scheme is needed for these
	 * media broadcasts to match the filter. If the card was writeable at the first check, the
	 * current state is sent to native code at once so native code starts in step.
	 */
	public void register(Context cContext){
		if(cContext != null){
			IntentFilter cMediaMountIntentFilter = new IntentFilter();
			cMediaMountIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			cMediaMountIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			cMediaMountIntentFilter.addDataScheme("file");
			cContext.registerReceiver(this, cMediaMountIntentFilter);
			if(initiallyWriteable){
				SetMounted(CheckExternalStorageStateWriteable());
			}
		}
	}
	/**
	 * Must follow a register on the same context, because unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	public void unregister(Context cContext){
		if(cContext != null){
			cContext.unregisterReceiver(this);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Unmounting and mounting are both forwarded; a mounted card counts only when writeable.
		if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action)){
			SetMounted(false);
		}
		else if(Intent.ACTION_MEDIA_MOUNTED.equals(action)){
			SetMounted(CheckExternalStorageStateWriteable());
		}
	}
	
	private native static void nativeInit();
	public native static void SetMounted(boolean bMounted);
	static {
		nativeInit();
	}
}
