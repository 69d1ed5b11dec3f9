package com.fenvimex.jlengine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

/**
 * WebViewを管理するシングルトンクラス.
 * ネイティブコードからWebViewを使用するためのインターフェースクラスにあたる.
 */
public final class JLEWebView implements JLEWebViewDialogListener
{
	/**
	 * 一意性を確保するためのロックオブジェクト
	 */
	private static final Object s_cStaticSyncLock = new Object();

	/**
	 * シングルトンのインスタンス
	 */
	private static JLEWebView s_cInstance = null;

	/**
	 * JLEWebViewDialogListener
	 */
	private JLEWebViewDialogListener m_cWebViewDialogListener;

	/**
	 * 現在生存しているWebViewのダイアログ.
	 * 同時に生存しているのは1つだけ
	 */
	private JLEWebViewDialog m_cCurrentWebViewDialog;

	/**
	 * 一意性を確保するためのロックオブジェクト
	 */
	private final Object m_cSyncLock = new Object();

	/**
	 * 生涯の間に呼ばれたWebViewの表示回数をカウントするためのID.
	 * 表示のたびに新たな値が代入される
	 */
	private static int s_nWebViewId = 0;

	/**
	 * Activity
	 */
	private Activity m_cActivity;

	/**
	 * コンストラクタ
	 */
	private JLEWebView()
	{
	}

	/**
	 * WebView表示に必要なウインドウのタスクの実行
	 */
	private final class CreateWebViewDialogTask implements Runnable
	{
		/**
		 * WebViewが表示されるダイアログ
		 */
		JLEWebViewDialog m_cWebViewDialog = null;

		/**
		 * windowの作成が実行されたかどうかを知るためのフラグ
		 */
		boolean m_bTaskFinished = false;

		/**
		 * ウインドウの生成のみを行う
		 */
		@Override
		public void run() {
			// notify is sent while holding the lock, so the waiting thread resumes only after the
			// flag is set. A construction failure leaves the dialog null.
			synchronized (this) {
				try {
					m_cWebViewDialog = new JLEWebViewDialog(m_cActivity);
				} catch (Throwable e) {
					// Do nothing, dialog is null
				}
				this.notify();
				m_bTaskFinished = true;
			}
		}

		/**
		 * ウインドウの生成タスク.
		 * タスクキューに登録し、終了を待って表示したいWebViewが表示されるDialogを返す
		 * @return 表示されるダイアログ
		 */
		public JLEWebViewDialog perform()
		{
			// The lock is held across posting, so run() cannot finish and notify before wait
			// starts. On the UI thread, runOnUiThread runs the task at once; the lock is
			// reentrant, the flag is already true, and wait is skipped.
			synchronized (this) {
				try {
					m_cActivity.runOnUiThread(this);
					if(!m_bTaskFinished) this.wait();
				} catch (Throwable e) {
					// Do nothing
				}
				return m_cWebViewDialog;
			}
		}
	}

	/**
	 * WebViewの表示があるか否か調べる.
	 * @return WebViewが生存していればtrue
	 */
	public boolean hasCurrentWebView()
	{
		synchronized (m_cSyncLock) {
			return m_cCurrentWebViewDialog != null;
		}
	}

	/**
	 * WebViewを表示するIDを次のIDに切り替える.
	 */
	private static void generateNextWebViewId() {
		// Wraps past Integer.MAX_VALUE to 1, so an ID is never 0 or negative. 0 is the failure
		// result of showCustomWebView.
		int id = s_nWebViewId+1;
		s_nWebViewId = id > 0 ? id : 1;
	}


	/**
     * basic WebViewを表示する.
     * @param strUrl 最初にロードするコンテンツのURL
     * @param nWidth WebViewの横幅
     * @param nHeight WebViewの縦幅
     * @return 表示されたらtrue
     */
    public boolean showBasicWebView(final String strUrl, final int nWidth, final int nHeight) {
		synchronized (m_cSyncLock) {
			if (hasCurrentWebView() || handleSpecialUrl(strUrl)) {
				return false;
			}
		}

		// Created without m_cSyncLock held: the UI thread may need it (onDismiss) before it runs the task
		CreateWebViewDialogTask cTask = new CreateWebViewDialogTask();
		JLEWebViewDialog cWebViewDialog = cTask.perform();
		synchronized (m_cSyncLock) {
			if (cWebViewDialog == null || hasCurrentWebView()) {
				return false;
			}

			boolean result = cWebViewDialog.showWebViewDialog(strUrl, 0, 0, nWidth, nHeight, false, Color.WHITE, true, true, false, null, this);
			if (!result) {
				cWebViewDialog.dismiss();
				return false;
			}

		    // The ID advances only after a successful show.
		    m_cCurrentWebViewDialog = cWebViewDialog;
		    generateNextWebViewId();
			return true;
		}
    }

	/**
	 * Nativeコードから呼ばれるメソッド.<br>
	 * 現在のところ同時生存できるのは1つだけだが、IDで管理する.
	 * @param strUrl 最初にロードするコンテンツのURL
	 * @param lWebViewListenerAddress レシーバのアドレス
	 * @param lReceiveJsonFunctionAddress レシーバのメソッドアドレス
	 * @param nWidth WebViewの横幅
	 * @param nHeight WebViewの縦幅
	 * @param bTransparentBackground WebView背部の背景を透過させるかどうか
	 * @param nBackgroundColor 透過させないときの背景色
	 * @param bPresentImmediately すぐに表示させるかどうか
	 * @return 生成したWebViewのID
	 */
	public int showCustomWebView(final String strUrl, final long lWebViewListenerAddress, final long lReceiveJsonFunctionAddress, final int nWidth, final int nHeight, final boolean bTransparentBackground, final int nBackgroundColor, final boolean bPresentImmediately) {
		return showCustomWebView(strUrl, lWebViewListenerAddress, lReceiveJsonFunctionAddress, nWidth, nHeight, bTransparentBackground, nBackgroundColor, bPresentImmediately, null);
	}

	/**
	 * Overloaded 表示するJavaScriptのinterface付き.
	 *
	 * @param strUrl strUrl 最初にロードするコンテンツのURL
	 * @param lWebViewListenerAddress lWebViewListenerAddress レシーバのアドレス
	 * @param lReceiveJsonFunctionAddress lレシーバのメソッドアドレス
	 * @param nWidth WebViewの横幅
	 * @param nHeight WebViewの縦幅
	 * @param bTransparentBackground WebView背部の背景を透過させるかどうか
	 * @param nBackgroundColor 透過させないときの背景色
	 * @param bPresentImmediately すぐに表示させるかどうか
	 * @param cJavaScriptInterface addJavascriptInterface用
	 * @return 生成したWebViewのID
	 */
    public int showCustomWebView(final String strUrl, final long lWebViewListenerAddress, final long lReceiveJsonFunctionAddress, final int nWidth, final int nHeight, final boolean bTransparentBackground, final int nBackgroundColor, final boolean bPresentImmediately, JLEJavaScriptInterface cJavaScriptInterface) {
		synchronized (m_cSyncLock) {
			// Returns 0 on every failure; the ID advances only on success.
			if (hasCurrentWebView() || handleSpecialUrl(strUrl)) {
				return 0;
			}
		}

		// Created without m_cSyncLock held: the UI thread may need it (onDismiss) before it runs the task
		CreateWebViewDialogTask cTask = new CreateWebViewDialogTask();
		JLEWebViewDialog cWebViewDialog = cTask.perform();
		synchronized (m_cSyncLock) {
			if (cWebViewDialog == null || hasCurrentWebView()) {
				return 0;
			}

		    boolean result = cWebViewDialog.showWebViewDialog(strUrl, lWebViewListenerAddress, lReceiveJsonFunctionAddress, nWidth, nHeight, bTransparentBackground, nBackgroundColor, false, bPresentImmediately, true, cJavaScriptInterface, this);
		    if (!result) {
				cWebViewDialog.dismissWebViewDialog();
				return 0;
			}

			m_cCurrentWebViewDialog = cWebViewDialog;
			generateNextWebViewId();

			// Read inside the lock, so the returned ID is the one just assigned.
			return s_nWebViewId;
		}
	}

	/**
	 * 表示したいWebViewのIDを指定して、それがあれば表示を行う.
	 * @param nWebViewId NativeコードでのWebViewのID
	 */
	public void showCustomWebView(int nWebViewId)
	{
		synchronized (m_cSyncLock) {
			// Calls with an older ID are ignored, since only the newest dialog's ID matches.
			if (m_cCurrentWebViewDialog != null && nWebViewId == s_nWebViewId) {
				m_cCurrentWebViewDialog.showIfFinishedLoading();
			}
		}
	}

	/**
	 * JLEWebViewDialogの表示時に呼ばれるコールバックメソッド.
	 */
	@Override
	public void onShow(final JLEWebViewDialog cWebViewDialog) {
		// Listener exceptions are swallowed.
		try {
			if (m_cWebViewDialogListener != null) {
				m_cWebViewDialogListener.onShow(cWebViewDialog);
			}
		} catch (Throwable t) {
			//Do nothing
		}
    }

	/**
	 * IDでWebViewのDismiss命令をする.
	 * @param nWebViewId NativeコードでのWebViewのID
	 */
	public void dismissWebView(int nWebViewId)
	{
		synchronized (m_cSyncLock) {
			if (m_cCurrentWebViewDialog != null && nWebViewId == s_nWebViewId) {
				m_cCurrentWebViewDialog.dismissWebViewDialog();
				m_cCurrentWebViewDialog = null;
			}
		}
	}

	/**
	 * 現在表示しているWebViewを強制的に終了させる.
	 */
	public void dismissCurrentWebView() {
		synchronized (m_cSyncLock) {
			if (m_cCurrentWebViewDialog != null) {
				m_cCurrentWebViewDialog.dismissWebViewDialog();
	            m_cCurrentWebViewDialog = null;
	        }
		}
	}

    /**
	 * JLEWebViewDialogが閉じられた時に呼ばれるコールバックメソッド.
	 */
	@Override
	public void onDismiss(JLEWebViewDialog cWebViewDialog) {
    	synchronized (m_cSyncLock) {
    		// Clears only when the closing dialog is the current one, so a late callback from an
    		// older dialog does not drop a newer one. The listener is called outside the lock.
    		if (cWebViewDialog == m_cCurrentWebViewDialog) {
    			m_cCurrentWebViewDialog = null;
    		}
    	}
		try {
			if (m_cWebViewDialogListener != null) {
				m_cWebViewDialogListener.onDismiss(cWebViewDialog);
			}
		} catch (Throwable t) {
			//Do nothing
		}
	}

	/**
	 * WebViewにURLをロードし表示する.
	 * @param nWebViewId NativeコードでのWebViewのID
	 * @param strUrl 最初にロードするコンテンツのURL
	 * @return URLがロードされ次第表示されるならtrue
	 */
	public boolean loadUrlInWebView(final int nWebViewId, final String strUrl) {
		synchronized (m_cSyncLock) {
			if (m_cCurrentWebViewDialog != null && nWebViewId == s_nWebViewId) {
                return m_cCurrentWebViewDialog.loadUrl(strUrl);
			}
			return false;
		}
	}

	/**
	 * WebViewの読み込みが終了したかどうか調べる.
	 * @param nWebViewId NativeコードでのWebViewのID
	 * @return 読み込み終了していればtrue
	 */
	public boolean isCustomWebViewFinishedLoading(final int nWebViewId) {
		synchronized (m_cSyncLock) {
		    if (m_cCurrentWebViewDialog != null && nWebViewId == s_nWebViewId) {
				return m_cCurrentWebViewDialog.isFinishedLoading();
		    }
			return false;
		}
    }

	/**
	 * JavaScriptをevaluateする.
     * @param nWebViewId NativeコードでのWebViewのID
     * @param strJavaScript JavaScript
     */
	public void evaluateJavaScriptInWebView(final int nWebViewId, final String strJavaScript) {
		synchronized (m_cSyncLock) {
			if (m_cCurrentWebViewDialog != null && nWebViewId == s_nWebViewId) {
				m_cCurrentWebViewDialog.evaluateJavaScript(strJavaScript);
			}
		}
	}

	/**
	 * Activityを設定する.
	 * getInstance()からJLESystemのメインActivityを渡して呼び出す
	 */
	private void setActivity(Activity cActivity) {
		if (cActivity == null) {
			// Checked before taking the lock. getInstance passes JLESystem's Activity, so
			// JLESystem must be created first.
			throw new NullPointerException("JLEWebView: activity cannot be null");
		}
		synchronized (m_cSyncLock) {
			m_cActivity = cActivity;
		}
	}

	/**
	 * リスナーを設定する
	 * @param cWebViewDialogListener リスナー
	 */
	public void setWebViewDialogListener(JLEWebViewDialogListener cWebViewDialogListener ) {
		m_cWebViewDialogListener = cWebViewDialogListener;
	}

	/**
	 * 特殊URLを処理する.
	 * 現在のところ market:// のみ対応
	 * @param strUrl URLの文字列
	 * @return market://のURLのとき _ trueが返る
	 */
	private boolean handleSpecialUrl(final String strUrl) {
		// Returns true even when no app can open the URL, since launch failures are ignored.
		if (strUrl != null && strUrl.startsWith("market://")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(strUrl));
				m_cActivity.startActivity(intent);
			} catch (Throwable e) {
				// Do nothing
			}
			return true;
		}
		return false;
	}

	/**
	 * シングルトンのインスタンスを取得する.
	 * @return シングルトンのインスタンス
	 */
	public static JLEWebView getInstance() {
		synchronized (s_cStaticSyncLock) {
			if (s_cInstance == null) {
				s_cInstance = new JLEWebView();
			}
			// Runs on every call, so the singleton always follows JLESystem's current Activity.
			s_cInstance.setActivity(JLESystem.GetInstance().getMainActivity());
			return s_cInstance;
		}
	}

	/**
	 * JNIの初期化.
	 */
	private static native boolean InitializeJNI();

	/**
	 * 終了処理
	 */
	private static native void TerminateJNI();

}
