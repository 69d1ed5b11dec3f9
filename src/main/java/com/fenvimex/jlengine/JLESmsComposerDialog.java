package com.fenvimex.jlengine;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

/**
 * SMS composer dialog
 */
public final class JLESmsComposerDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener, ExpandableListView.OnChildClickListener {
	// layout specs
	private static final int LINEAR_LAYOUT_WRAP_CONTENT = 0;
	private static final int LINEAR_LAYOUT_FILL_HORIZONTAL = 1;
	private static final int LINEAR_LAYOUT_FILL_VERTICAL = 2;
	private static final int LINEAR_LAYOUT_FILL_CONTENT = 3;

	// task definition
	private static final int TASK_SHOW_DIALOG = 1;

	// state definition
	private static final int STATE_SMS_COMPOSER = 0;
	private static final int STATE_CONTACT_LIST = 1;

	// current dialog instance
	private static final Object s_cInstanceLock = new Object();
	private static JLESmsComposerDialog s_cCurrentInstance = null;
	private static boolean s_bCreating = false;

	// activity
	private final Activity m_cActivity;
	// specified width / height
	private int m_nWidth;
	private int m_nHeight;
	// message
	private String m_strMessage;
	// listener
	private long m_lSmsComposerListener;
	// callback
	private long m_lFunReceiveSmsSendSuccess;
	private long m_lFunReceiveSmsSendFail;
	// callback function reserved for dismiss
	private long m_lFunResult;
	// flag indicating whether to accept user events or not
	private boolean m_bEnableEvents;
	// progress spinner during SMS send
	private ProgressDialog m_cProgressSpinner;
	// main layout
	private ViewSwitcher m_cMainLayout;
	// SMS composer view
	private JLESmsComposerView m_cComposerView;
	// contact list view
	private ExpandableListView m_cContactListView;
	// contact number list adapter
	private JLEContactNumberListAdapter m_cContactNumberListAdapter;


	public JLESmsComposerDialog(Activity cActivity) {
		super(cActivity);

		m_cActivity = cActivity;
		m_nWidth = -1;
		m_nHeight = -1;
		m_bEnableEvents = true;
		m_cProgressSpinner = null;
		// receive own dismiss notification
		setOnDismissListener(this);
	}

	/**
	 * Only one dialog may exist at a time. Returns false without showing anything if one is
	 * already open or the activity is null, and true once the show has been queued on the UI
	 * thread.
	 */
	public static boolean showDialog(final Activity cActivity, final String strMessage, final long lSmsComposerListener, final long lFunReceiveSmsSendSuccess, final long lFunReceiveSmsSendFail, final int nWidth, final int nHeight) {
		synchronized (s_cInstanceLock) {
			if (s_cCurrentInstance != null || s_bCreating || cActivity == null) {
				return false;
			}

			// A Dialog needs a Looper, so it is built on the UI thread; s_bCreating holds the slot
			// until then.
			s_bCreating = true;
			cActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (s_cInstanceLock) {
						s_bCreating = false;
						s_cCurrentInstance = new JLESmsComposerDialog(cActivity);
						s_cCurrentInstance.m_strMessage = strMessage;
						s_cCurrentInstance.m_lSmsComposerListener = lSmsComposerListener;
						s_cCurrentInstance.m_lFunReceiveSmsSendSuccess = lFunReceiveSmsSendSuccess;
						s_cCurrentInstance.m_lFunReceiveSmsSendFail = lFunReceiveSmsSendFail;
						// The failure callback is the default result, so any dismissal that is not a confirmed
						// send reports failure.
						s_cCurrentInstance.m_lFunResult = s_cCurrentInstance.m_lFunReceiveSmsSendFail;
						s_cCurrentInstance.m_nWidth = nWidth;
						s_cCurrentInstance.m_nHeight = nHeight;
						s_cCurrentInstance.showDialog();
					}
				}
			});

			return true;
		}
	}

	public void showDialog() {
		// Showing is posted to the UI thread, so this may be called from any thread. The dialog is
		// not yet visible when this returns.
		m_cActivity.runOnUiThread(new JLESmsComposerDialogTask(TASK_SHOW_DIALOG));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this has to stay ahead of
		// the layout setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle("");
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		setCancelable(true);

		// setup main layout
		ViewSwitcher cMainLayout = new ViewSwitcher(m_cActivity);
		// setup SMS composer view
		setUpComposerView(cMainLayout);
		// setup contact list
		setUpContactListView(cMainLayout);
		// set to content
		setContentView(cMainLayout, createContentLayoutParams());
		// show main layout
		cMainLayout.setVisibility(View.VISIBLE);

		// setState and onKeyDown dereference this field, so they are only usable after onCreate
		// has run.
		m_cMainLayout = cMainLayout;
	}

	/**
	 * Setup SMS composer view.
	 *
	 * @param cMainLayout
	 */
	private void setUpComposerView(ViewSwitcher cMainLayout) {
		m_cComposerView = new JLESmsComposerView(getContext());
		m_cComposerView.initialize(this, m_strMessage);
		// The text is kept only until it is handed to the composer view.
		m_strMessage = null;

		// Child index equals the state constant, so getDisplayedChild() can be compared directly
		// with STATE_* values. The composer must be added before the contact list.
		cMainLayout.addView(m_cComposerView, STATE_SMS_COMPOSER, createLinearLayoutParams(LINEAR_LAYOUT_FILL_CONTENT));
	}

	/**
	 * Setup contact list view.
	 *
	 * @param cMainLayout
	 */
	private void setUpContactListView(ViewSwitcher cMainLayout) {
		m_cContactListView = new ExpandableListView(m_cActivity);
		m_cContactNumberListAdapter = new JLEContactNumberListAdapter(m_cActivity);
		m_cContactNumberListAdapter.initializeContacts();

		m_cContactListView.setAdapter(m_cContactNumberListAdapter);
		m_cContactListView.setOnGroupExpandListener(m_cContactNumberListAdapter);
		m_cContactListView.setOnGroupCollapseListener(m_cContactNumberListAdapter);
		m_cContactListView.setOnChildClickListener(this);

		cMainLayout.addView(m_cContactListView, STATE_CONTACT_LIST, createLinearLayoutParams(LINEAR_LAYOUT_FILL_CONTENT));
	}

	/**
	 * Create LayoutParams for content layout.
	 *
	 * @return LayoutParams for content layout
	 */
	private LinearLayout.LayoutParams createContentLayoutParams() {
		// A requested size is used only if it is positive and fits the display; otherwise the full
		// display size is used. For example, on a 480x800 display a request of 320x0 gives
		// 320x800, and 600x500 gives 480x500.
		Display cDisplay = getWindow().getWindowManager().getDefaultDisplay();
		int nDisplayWidth = cDisplay.getWidth();
		int nDisplayHeight = cDisplay.getHeight();
		int nLinearLayoutWidth, nLinearLayoutHeight;

		if (m_nWidth > 0 && nDisplayWidth >= m_nWidth) {
			nLinearLayoutWidth = m_nWidth;
		}
		else {
			nLinearLayoutWidth = nDisplayWidth;
		}

		if (m_nHeight > 0 && nDisplayHeight >= m_nHeight) {
			nLinearLayoutHeight = m_nHeight;
		}
		else {
			nLinearLayoutHeight = nDisplayHeight;
		}

		return new LinearLayout.LayoutParams(nLinearLayoutWidth, nLinearLayoutHeight);
	}

	/**
	 * Create LinearLayout.LayoutParams.
	 *
	 * @param nType
	 * @return LinearLayout.LayoutParams
	 */
	private static LinearLayout.LayoutParams createLinearLayoutParams(int nType) {
		int nWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
		int nHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

		// create based on linear layout type
		switch (nType) {
			// Unknown types fall back to wrap content in both directions.
			default:
			case LINEAR_LAYOUT_WRAP_CONTENT:
				break;
	  	case LINEAR_LAYOUT_FILL_HORIZONTAL:
				nWidth = LinearLayout.LayoutParams.FILL_PARENT;
				break;
	  	case LINEAR_LAYOUT_FILL_VERTICAL:
				nHeight = LinearLayout.LayoutParams.FILL_PARENT;
				break;
	  	case LINEAR_LAYOUT_FILL_CONTENT:
				nWidth = LinearLayout.LayoutParams.FILL_PARENT;
				nHeight = LinearLayout.LayoutParams.FILL_PARENT;
				break;
		}

		return new LinearLayout.LayoutParams(nWidth, nHeight);
	}

	/**
	 * Set a display state.
	 *
	 * @param nState
	 */
	private void setState(int nState) {
		// With exactly two children, showNext() toggles between them. The displayed-child checks
		// stop a request for the current state from flipping to the other view.
		switch (nState) {
			case STATE_SMS_COMPOSER:
				if (m_cMainLayout.getDisplayedChild() != nState) {
					// switch display
					m_cMainLayout.showNext();
					// collapse all contact groups
					for (int i = m_cContactNumberListAdapter.getGroupCount() - 1; i >= 0; i--) {
						m_cContactListView.collapseGroup(i);
					}
				}
				break;
			case STATE_CONTACT_LIST:
				if (m_cMainLayout.getDisplayedChild() != nState) {
					// switch display and hide soft keyboard
					m_cMainLayout.showNext();
					// The keyboard opened for the composer's text fields would otherwise stay up
					// over the contact list.
					InputMethodManager cImm = (InputMethodManager)m_cActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (cImm != null) {
						cImm.hideSoftInputFromWindow(m_cMainLayout.getWindowToken(), 0);
					}
				}
				break;
		}
	}

	/**
	 * Called when dismissed.
	 *
	 * @param dialog
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The native result callback is sent only by the registered instance, and at most once,
		// because the slot is cleared here. Clearing it lets showDialog create a new dialog.
		synchronized (s_cInstanceLock) {
			if (s_cCurrentInstance != null) {
				if (this == s_cCurrentInstance) {
					JNIUtil.sendMessageSafely(m_lSmsComposerListener, m_lFunResult, null);
				}
				s_cCurrentInstance = null;
			}
		}
	}

	/**
	 * Called when a key was pressed.
	 *
	 * @param nKeyCode
	 * @param cKeyEvent
	 */
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent cKeyEvent) {
		// While events are disabled, for example during a send, Back is swallowed. In the contact
		// list it returns to the composer. In the composer it marks failure and falls through to
		// the default handling, which cancels this cancelable dialog and so reaches onDismiss.
		boolean bConsumed = true;

		if (KeyEvent.KEYCODE_BACK == nKeyCode) {
			synchronized (this) {
				if (!m_bEnableEvents) {
					// don't accept user events
					return bConsumed;
				}

				switch (m_cMainLayout.getDisplayedChild()) {
					default:
						break;
					case STATE_SMS_COMPOSER:
						// prepare for cancel
						prepareForCancel();
						break;
					case STATE_CONTACT_LIST:
						// back to SMS composer
						setState(STATE_SMS_COMPOSER);
						return bConsumed;
				}
			}
		}

		bConsumed = super.onKeyDown(nKeyCode, cKeyEvent);
		return bConsumed;
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param cView
	 */
	@Override
	public void onClick(View cView) {
  	// Clicks are ignored once events are disabled by a send or cancel.
  	synchronized (this) {
			if (m_bEnableEvents) {
				if (m_cComposerView.getContactNumberButton() == cView) {
					// display contact list
					setState(STATE_CONTACT_LIST);
				}
				else if (m_cComposerView.getSendSmsButton() == cView) {
					// send an SMS
					sendSms();
				}
				else if (m_cComposerView.getCancelButton() == cView) {
					// cancel
					prepareForCancel();
					// The failure result is set before dismiss() so onDismiss reports it.
					dismiss();
				}
			}
		}
	}

	/**
	 * Called when a child element inside contact list group has been clicked.
	 *
	 * @param cParent
	 * @param vView
	 * @param nGroupPosition
	 * @param nChildPosition
	 * @param lId
	 */
	@Override
	public boolean onChildClick(ExpandableListView cParent, View vView, int nGroupPosition, int nChildPosition, long lId) {
		synchronized (this) {
			if (m_bEnableEvents) {
				// A null child leaves the number field unchanged but still returns to the
				// composer.
				String strContactNumber = (String)m_cContactNumberListAdapter.getChild(nGroupPosition, nChildPosition);
				if (strContactNumber != null) {
					m_cComposerView.setContactNumber(strContactNumber);
				}
				// back to SMS composer
				setState(STATE_SMS_COMPOSER);
			}
		}

		// Always reports the click as handled.
		return true;
	}

	/**
	 * Send SMS.
	 */
	private void sendSms() {
		// The handler is null while the app is paused. Any missing or empty input, or a refused
		// send, returns with events still enabled so the user can retry.
		JLESmsSendHandler cSmsSendHandler = JLESmsSendHandler.getInstance();
		String strContactNumber = m_cComposerView.getContactNumber();
		String strMessage = m_cComposerView.getMessage();

		if (cSmsSendHandler == null || strContactNumber == null || strMessage == null || strContactNumber.length() == 0 || strMessage.length() == 0
		  || !cSmsSendHandler.sendSms(this, strContactNumber, strMessage)) {
			return;
		}

		// don't accept further user events
		m_bEnableEvents = false;
		// show spinner without title
		m_cProgressSpinner = new ProgressDialog(getContext());
		// This must come before show(), as with any dialog window feature.
		m_cProgressSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_cProgressSpinner.show();
	}

	/**
	 * Prepare for back / cancel.
	 */
	private void prepareForCancel() {
		// don't accept further user events
		m_bEnableEvents = false;
  	// set default SMS send failed callback
		m_lFunResult = m_lFunReceiveSmsSendFail;
	}

	/**
	 * Handle SMS send handler result.
	 *
	 * @param bSuccess
	 */
	protected void receiveSmsSendHandlerResult(boolean bSuccess) {
		// The result must be chosen before dismiss(), because onDismiss sends whichever callback
		// is stored. This is reached from the handler's broadcast, which for a receiver registered
		// without a handler arrives on the main thread.
		m_lFunResult = (bSuccess ? m_lFunReceiveSmsSendSuccess : m_lFunReceiveSmsSendFail);

		// close spinner
		if (m_cProgressSpinner != null) {
			m_cProgressSpinner.dismiss();
			m_cProgressSpinner = null;
		}
		// close dialog
		dismiss();
	}

	//
	// task
	//
	private final class JLESmsComposerDialogTask implements Runnable {
		private int m_nTask;

		JLESmsComposerDialogTask(int nTask) {
			m_nTask = nTask;
		}

		@Override
  	public void run() {
			// Unknown task codes are ignored.
			switch (m_nTask) {
				case TASK_SHOW_DIALOG:
					show();
					break;
				default:
					break;
			}
		}
	}
}
