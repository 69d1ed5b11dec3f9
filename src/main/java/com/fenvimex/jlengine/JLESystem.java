/*
 * Keeps one shared engine object tied to the main Activity. On first creation it collects the SDK
 * level and storage paths and hands them to the native Initialize. It also routes native assert,
 * crash and login events to a static handler. CreateInstance must run before GetInstance returns
 * anything but null. A later CreateInstance only swaps the Activity and does not initialize the
 * native side again, while DeleteInstance calls native Terminate before dropping the instance. The
 * path helpers fall back from external to internal storage, and the static storage queries return
 * 0 bytes when a size cannot be read.
 */
package com.fenvimex.jlengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * システム関連情報の取得、および、ネイティブコードからのコールバック処理を担うクラス.<br>
 * シングルトンクラス.
 */
public final class JLESystem
{
	/**
	 * JLESystemが持つインスタンス.
	 */
	private static JLESystem s_instance = null;

	/**
	 * JLESystemにセットされているActivity.
	 */
	private Activity m_activity;

	/**
	 * 
	 * ネイティヴ側から呼び出せるようなメソッドです
	 *
	 */
	public interface ICrashHandler
	{
		/**
		 * ネイティブメソッド内でassertに引っかかった場合の対応メソッド
		 * @param strMsg
		 * @param cMainActivity
		 */
		public void onAssert(String strMsg,Activity cMainActivity);
		
		/**
		 * nativeメソッド内で未定のエラーが発生した場合に対応させるメソッド
		 * @param strDumpLog
		 * @param cMainActivity
		 */
		public void onNativeCrash(String strDumpLog,Activity cMainActivity);
		
		/**
		 * Receives an ID passed up from native code, together with the current main Activity.
		 */
		public void onLogin(String strID,Activity cMainActivity);
	}
	/**
	 * Static, so it outlives any single instance; while it is null, onNativeAssert,
	 * onNativeCrashed and onLogin do nothing.
	 */
	static ICrashHandler s_crashHandler=null;
	/**
	 * JLESystemのインスタンスの作成.<br>
	 * 既にインスタンスがある場合はActivityのみを差し替える.
	 * @param cMainActivity ネイティブアプリを実装したActivity
	 */
	public static void CreateInstance(Activity cMainActivity)
	{
		// Native Initialize runs only in the constructor, so a second call rebinds the Activity,
		// for example after it is recreated, without initializing the native side again.
		if( s_instance == null ){
			s_instance = new JLESystem(cMainActivity);
		}else{
			s_instance.m_activity=cMainActivity;
		}
	}

	/**
	 * JLESystemのインスタンスの取得.<br>
	 * 事前にCreateInstance()すること.
	 * @return	JLESystemのインスタンスが返る
	 */
	public static JLESystem GetInstance()
	{
		// Returns null before the first CreateInstance and after DeleteInstance.
		return s_instance;
	}

	/**
	 * JLESystemのインスタンスを削除.<br>
	 * 1つのアプリケーションのライフスパンにつき1回のみ実行する.
	 */
	public static void DeleteInstance()
	{
		// Terminate runs on the live instance before the reference is cleared; a later
		// CreateInstance then builds a new instance and runs native Initialize again.
		s_instance.Terminate();
		s_instance = null;

	}

	/**
	 * コンストラクタ.<br>
	 * @param cMainActivity JLESystemにActivityを教えるためのパラメータ
	 */
	private JLESystem(Activity cMainActivity)
	{
		m_activity = cMainActivity;
		ApplicationInfo cInfo = m_activity.getApplicationInfo();
		// If the APK is not debuggable but the DEBUG constant is on, debug output is sent to a
		// dummy printer instead of the log.
		boolean appDebug = ((cInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? true : false;
		if(!appDebug && JLEConstant.DEBUG) {
		    Log.e("JLESystem", "Apk is not debuggable but JLE_Constant.DEBUG is not false!!!");
		    DebugTrace.SetPrinter(new DebugTrace.DummyPrinter());
		}

		// m_activity is assigned first because every path getter passed here reads it.
		Initialize(cMainActivity, android.os.Build.VERSION.SDK_INT, GetLocalDir(), GetCacheDir(), GetExternalDir(), GetExternalCacheDir(), GetPictureDir());
	}

	/**
	 * 現在の設定する言語のISO 639-1標準言語コードを取得.
	 * 日本語のみ「ja」で、他の言語はOSで定義されたコードとする.
	 * @return 取得した現在の言語コード
	 */
	public String GetCurrentLocale() {
		Locale lc = Locale.getDefault();
		String l = lc.toString();
		// Only a Japanese locale is shortened to its language code: "ja_JP" becomes "ja", while
		// "en_US" is returned as is. The length check keeps substring away from strings of three
		// characters or fewer.
		if (3 < l.length() && l.substring(0, 3).equals("ja_")) {
			l = "ja";
		}

		DebugTrace.Info("Locale : "+lc.toString()+"("+l+")");
		return l;
	}

	/**
	 * 写真保存先ファイルを取得.
	 * @return 取得した写真保存先ファイル.
	 */
	public String GetPictureDir() {
		String pictureDir = null;

		// Tries the public Pictures directory on API level 8 and above. A null result, from an
		// older API or a directory that could not be created, falls back to the external storage
		// root, and then to the local files directory if its canonical path cannot be resolved.
		if (android.os.Build.VERSION_CODES.FROYO <= android.os.Build.VERSION.SDK_INT) {
			//api level 8以上なら実行する
			pictureDir = GetPictureDirAPI8();
		}
		if (pictureDir == null) {
			try {
				pictureDir = Environment.getExternalStorageDirectory().getCanonicalPath();
			} catch (IOException e) {
				if(JLEConstant.DEBUG) {
					e.printStackTrace();
				}
				pictureDir = GetLocalDir();
			}
		}
		return pictureDir;
	}

	/**
	 * 写真保存先ファイルを取得.api level 8以上で実行
	 * @return 写真保存先ファイル
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private String GetPictureDirAPI8()
	{
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String pictureDir = null;
		DebugTrace.Info("PICTUREDIR: "+file);
		// Returns the path only if the directory already exists or mkdirs succeeds; otherwise it
		// returns null, so GetPictureDir falls back.
		if (!file.exists()) {
			if (!file.mkdirs()) {
				DebugTrace.Error("Failed to create picture dir. ");
			} else {
				pictureDir = file.toString();
			}
		} else {
			pictureDir = file.toString();
		}
		return pictureDir;
	}

	/**
	 * アプリケーション固有の通常用ディレクトリパスを取得.
	 * /data/data/[パッケージ名]/filesに保存される
	 * @return 取得したアプリケーション固有の通常用ディレクトリのパス.
	 */
	public String GetLocalDir() {
		return m_activity.getFilesDir().getPath();
	}

	/**
	 * アプリケーション固有のキャッシュ用ディレクトリパスを取得.
	 * @return 取得したアプリケーション固有のキャッシュ用ディレクトリのパス.
	 */
	public String GetCacheDir() {
		return m_activity.getCacheDir().getPath();
	}

	/**
	 * アプリケーション固有の外部ストレージのファイル用ディレクトリを取得.
	 * 外部ストレージがマウントされていなければ空文字列.
	 * @return 取得したアプリケーション固有の外部ファイル用ディレクトリのパス
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public String GetExternalDir(){
		// When external storage is not mounted, the result is the empty string, not null;
		// GetExternalCacheDir follows the same rule.
		String sd_dir="";

		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			File file = m_activity.getExternalFilesDir(null);
			sd_dir=file.getPath();
		}
		DebugTrace.Log("EXTERNALDIR: "+sd_dir);
		return sd_dir;
	}
	/**
	 * アプリケーション固有の外部ストレージのキャッシュディレクトリを取得.
	 * @return 取得したアプリケーション固有の外部キャッシュ用ディレクトリのパス.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public String GetExternalCacheDir() {
		String sd_dir="";

		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			File file = m_activity.getExternalCacheDir();
			sd_dir=file.getPath();
		}
		DebugTrace.Log("EXTERNALCACHEDIR: "+sd_dir);
		return sd_dir;
	}


	/**
	 * 外部フラッシュメモリの空き容量を取得.
	 * @return 外部フラッシュメモリの空き容量[byte]
	 */
	public static long getExternalAvailableStorage() {
		// Returns 0 when storage is unmounted, the same value getUsableStorageSize gives when
		// StatFs rejects the path.
		if(!isExternalStorageAvailable()){
			return 0;
		}
		return getUsableStorageSize(Environment.getExternalStorageDirectory());
	}

	/**
	 * 内部フラッシュメモリの空き容量を取得.
	 * @return 内部フラッシュメモリの空き容量[byte]
	 */
	public static long getInternalAvailableStorage() {
		return getUsableStorageSize(Environment.getDataDirectory());
	}

	/**
	 * ディレクトリが含むファイルシステムの使用可能空き容量を取得.
	 * @param item ファイルあるいはディレクトリ
	 * @return 使用可能空き容量 [byte]
	 */
	private static long getUsableStorageSize(final File item) {
		long availableSpace = 0;
		try {
			StatFs stat = new StatFs(item.getAbsolutePath());
			// The block size is widened to long before the multiply. For example, 4096-byte blocks
			// times 1,000,000 free blocks is 4,096,000,000 bytes, which is past the int range.
			availableSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
			if(JLEConstant.DEBUG) {
				e.printStackTrace();
			}
		}
		return availableSpace;
	}

	/**
	 * 外部ストレージがマウントされているかどうかを調べる.
	 * @return 外部ストレージがマウントされていればtrue
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * 外部ストレージが読み込み可能かどうかを調べる.
	 * @return 外部ストレージが読み取り可能であればtrue
	 */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as readable here, while isExternalStorageAvailable accepts only
		// MEDIA_MOUNTED.
		return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	/**
	 * Nativeヒープの空き容量の取得.<br>
	 * デバッグ用途.
	 * @return Nativeヒープの空き容量[byte]
	 */
	public long GetNativeHeapFreeSize()
	{
		// Logs Dalvik, native and system memory figures but returns only the native heap's free
		// bytes. Used Dalvik memory is total minus free: 48 MB total with 16 MB free logs 32 MB
		// used.
		Runtime rt =Runtime.getRuntime();
		// Dalvik 空きメモリ
		long DalvikFreeSize =rt.freeMemory();
		// Dalvik 合計メモリ
		long DalvikTotalSize =rt.totalMemory();
		long DalvikMaxSize = rt.maxMemory();
		// すべてのNative合計メモリサイズ
		long NativeTotalSize =Debug.getNativeHeapSize();
		// Native 割当済みメモリサイズ
		long NativeAllocSize =Debug.getNativeHeapAllocatedSize();
		// Native 空きメモリ
		long NativeFreeSize =Debug.getNativeHeapFreeSize();
		ActivityManager am = (ActivityManager)m_activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		long   linuxFreeSize = info.availMem;
		boolean islowmem = info.lowMemory;
		long threshold = info.threshold;
		long createmoremem = am.getMemoryClass();

		DebugTrace.Info("Dalvik max: " + DalvikMaxSize + " used:" + (DalvikTotalSize-DalvikFreeSize));
		DebugTrace.Info("Native max: " + NativeTotalSize + " used:" + NativeAllocSize);
		DebugTrace.Info("Linux  remain: " + linuxFreeSize + " threshold: " + threshold);

		return NativeFreeSize;
	}

	/**
	 * このJLESystemにセットされているActivity、すなわち、メインActivityを取得するゲッタ.<br>
	 * ActivityにアクセスしたいUIの制御などをJLESystem内で行う場合に使用.
	 * @return JLESystemにセットされているActivity.
	 */
	public Activity getMainActivity() { return m_activity; }


	/**
	 * ネイティブで発生したassert内容を表示するログファイルを取得させる.<br>
	 * @return ファイルオブジェクト
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public File getAssertFile(){

		String dumpPath = null;

		// Prefers the external cache directory and uses the internal cache when it is unavailable.
		// The name is fixed, so every call points at the same assert.log.
		File dumpFile=m_activity.getExternalCacheDir();

		/// dumpファイル名
		if(dumpFile==null){
			dumpPath = GetCacheDir();

		}else{
			dumpFile.mkdir();
			dumpPath=dumpFile.getPath();
		}
		return new File(dumpPath+"/assert.log");
	}
	/**
	 * クラッシュ時にネイティブが吐き出すdumpファイルのパスを取得させる.<br>
	 * ここで使う名前と実際に吐き出す名前を合わせる必要がある
	 * @return ファイルパス
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	String getCrashDumpPath(){
		String dumpPath = null;

		///ディレクトリ
		File dumpFile=m_activity.getExternalCacheDir();
		// Chooses the directory the same way getAssertFile does.
		if(dumpFile==null){
			dumpPath = GetCacheDir();

		}else{
			dumpFile.mkdir();
			dumpPath=dumpFile.getPath();
		}
		// 存在しない番号のファイル名が見つかるまで番号を進める
		int num=0;

		// Counts up from dump0.log until a name is free: with dump0.log and dump1.log present, the
		// result is dump2.log. The file itself is not created here.
		String path =dumpPath+"/dump"+num+".log";
		File file =new File(path);
		while(file.exists()){
			num++;
			path =dumpPath+"/dump"+num+".log";
			file =new File(path);
		}
		return path;
	}
	/***
	 * Nativeコード内でasertでエラーが出た場合に少しでも情報を取得するためのもの
	 */
	public void onNativeAssert(String strMsg){
		if(s_crashHandler!=null) s_crashHandler.onAssert(strMsg,m_activity);
	}

	/**
	 * Nativeコード内でクラッシュが発生したときに呼ばれる.
	 */
	public void onNativeCrashed(){
		// A new dump path is computed on each crash report, so earlier dumps are not reused.
		if(s_crashHandler!=null) s_crashHandler.onNativeCrash(getCrashDumpPath(),m_activity);
	}
	
	public void onLogin(String strID){
		if(s_crashHandler!=null) s_crashHandler.onLogin(strID,m_activity);
	}
	
	/***
	 * クラッシュ時の対応を提供する
	 * @param action
	 */
	public static void setCrashHandler(ICrashHandler action){
		s_crashHandler=action;
	}
	/**
	 * JLESystemのTerminate.<br>
	 */
	private native void Terminate();

	/**
	 * JLESystemのInitialize.<br>
	 * @param cMainActivity Androidのメインアクティビティ
	 * @param apiLevel APIレベル
	 * @param localDir アプリケーション固有の通常用ディレクトリのパス
	 * @param cacheDir アプリケーション固有のキャッシュ用ディレクトリのパス
	 * @param sDcard アプリケーション固有の外部ファイル用ディレクトリのパス
	 * @param extCacheDir アプリケーション固有の外部キャッシュ用ディレクトリのパス
	 * @param pictureDir 写真保存先ファイルのパス
	 * @return	Initializeの結果
	 */
	private native boolean Initialize(
			Activity cMainActivity,
			int apiLevel,
			String localDir,
			String cacheDir,
			String sDcard,
			String extCacheDir,
			String pictureDir
		);

}
