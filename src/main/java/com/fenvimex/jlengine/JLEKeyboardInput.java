package com.fenvimex.jlengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * The Class JLEKeyboardInput.
 */
public final class JLEKeyboardInput extends EditText implements
		View.OnFocusChangeListener, View.OnKeyListener, TextWatcher {

	/** The static sync lock. */
	private static final Object s_cStaticSyncLock = new Object();

	/** The static single instance. */
	private static JLEKeyboardInput s_cInstance = null;

	/** The static flag of processing creating single instance. */
	private static boolean s_bProcessingInitialization = false;

	/** The Constant MAX_TEXT_LENGTH. */
	private static final int MAX_TEXT_LENGTH = 140;

	/** The reference of Activity. */
	private final Activity m_cActivity;

	/** The address of input listener. */
	private long m_lKeyboardInputListenerAddress;

	/** The address of receive keyboard input function. */
	private long m_lReceiveKeyboardInputFunctionAddress;

	/** The address of on end input function. */
	private long m_lOnEndInputFunctionAddress;

	/** The max input length. */
	private int m_nMaxInputLength;

	/** whether this input view is non-empty text or not. */
	private boolean m_bNonEmptyText;

	/**
	 * Instantiates a new JLE keyboard input.
	 * 
	 * @param cActivity
	 *            : the activity
	 */
	private JLEKeyboardInput(Activity cActivity) {
		super(cActivity);
		m_cActivity = cActivity;

		// fixed view id derived from the class name
		setId(Math.abs("JLEKeyboardInput".hashCode()));

		m_nMaxInputLength = 0;
		m_bNonEmptyText = false;
	}

	/**
	 * Sets the default configurations.
	 */
	private void setDefaultConfigurations() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Sets the attributes about text input.
	 * 
	 * @param bSingleLine
	 *            the new single line flag
	 * @param bPasswordMode
	 *            the new password mode flag
	 */
	private void setTextInputType(boolean bSingleLine, boolean bPasswordMode) {

		if (bSingleLine) {

			setSingleLine();

			// Password masking applies only to single-line input; in multi-line mode the flag is
			// ignored.
			if (bPasswordMode) {
				setTransformationMethod(new PasswordTransformationMethod());
			}

		} else {
			setGravity(Gravity.TOP);
		}

	}

	/**
	 * Sets the max input length.
	 * 
	 * @param nMaxInputLength
	 *            the new max input length
	 */
	private void setMaxInputLength(int nMaxInputLength) {

		// The filter allows at most 140 characters, but the requested value is stored unclamped.
		// For example, a request of 200 gives a 140-character filter and m_nMaxInputLength 200. A
		// request of 0 blocks all typing.
		InputFilter[] acInputFilter = new InputFilter[1];
		acInputFilter[0] = new InputFilter.LengthFilter(Math.min(
				MAX_TEXT_LENGTH, nMaxInputLength));
		setFilters(acInputFilter);
		m_nMaxInputLength = nMaxInputLength;
	}

	/**
	 * Sets the text layout params.
	 * 
	 * @param nX
	 *            the new x
	 * @param nY
	 *            the new y
	 * @param nWidth
	 *            the new width
	 * @param nHeight
	 *            the new height
	 */
	private void setTextLayoutParams(int nX, int nY, int nWidth, int nHeight) {
		setPadding(0, 0, 0, 0);

		RelativeLayout.LayoutParams cLayoutParams = new RelativeLayout.LayoutParams(
				nWidth, nHeight);
		cLayoutParams.alignWithParent = true;
		cLayoutParams.leftMargin = nX;
		cLayoutParams.topMargin = nY;

		setLayoutParams(cLayoutParams);

		// The margins place the field inside the overlay, and the explicit width and height fix
		// the TextView at exactly the requested pixel size.
		setWidth(nWidth);
		setHeight(nHeight);
	}

	/**
	 * Sets the more advanced configuration and do something based on the layout
	 * of input.
	 */
	private void setAdvancedConfigurations() {

		setFocusable(true);
		setFocusableInTouchMode(true);

		setOnFocusChangeListener(this);
		setOnKeyListener(this);
		addTextChangedListener(this);
	}

	/**
	 * Start input running on ui thread.
	 */
	private void startInputOnUiThread() {
		m_cActivity.runOnUiThread(new StartInputTask());
	}

	/**
	 * A inner class to start input running on UI thread.
	 */
	private final static class StartInputTask implements Runnable {

		/** The reference of main activity. */
		Activity m_cMainActivity;

		/** The address of keyboard input listener. */
		long m_lKeyboardInputListenerAddress;

		/** The address of receive keyboard input function. */
		long m_lReceiveKeyboardInputFunctionAddress;

		/** The address of end input listener function. */
		long m_lOnEndInputFunctionAddress;

		/** The text. */
		String m_strText;

		/** The place holder text. */
		String m_strPlaceHolderText;

		/** The x. */
		int m_nX;

		/** The y. */
		int m_nY;

		/** The width. */
		int m_nWidth;

		/** The height. */
		int m_nHeight;

		/** The font size. */
		int m_nFontSize;

		/** The color. */
		int m_nColor;

		/** The max input length. */
		int m_nMaxInputLength;

		/** The single line flag. */
		boolean m_bSingleLine;

		/** The password mode flag. */
		boolean m_bPasswordMode;

		@Override
		public void run() {

			JLEKeyboardInputParentView cKeyboardInputParentView = null;

			try { // MAIN_ROUTINE (START INPUT)

				// #1. Create a keyboard input and add its parent
				cKeyboardInputParentView = createKeyboardInputWithParent();

			} catch (Exception e) {

				// #2. Exception-Routine (On Fail)
				JNIUtil.sendMessageSafely(m_lKeyboardInputListenerAddress,
						m_lOnEndInputFunctionAddress, null);

				cKeyboardInputParentView = null;
			}

			// #3. finally
			if (null != cKeyboardInputParentView) {
				cKeyboardInputParentView.setVisibility(View.VISIBLE);
				cKeyboardInputParentView.updateFocusKipv();
			}

			// Runs on both success and failure: the instance is published only once the view is
			// attached, and the in-progress flag is always released.
			synchronized (s_cStaticSyncLock) {
				s_cInstance = null != cKeyboardInputParentView ? cKeyboardInputParentView.m_cKeyboardInput
						: null;
				s_bProcessingInitialization = false;
			}

		}

		/**
		 * Creates the keyboard input with parent.
		 * 
		 * @return the JLE keyboard input parent
		 */
		private JLEKeyboardInputParentView createKeyboardInputWithParent() {

			JLEKeyboardInputParentView cKeyboardInputParentView = new JLEKeyboardInputParentView(
					m_cMainActivity);

			ViewGroup cActivityContentViewGroup = (ViewGroup) m_cMainActivity
					.findViewById(android.R.id.content);

			// The overlay is inserted into the first child of the activity content view and takes
			// that view's current size, which is 0x0 if it has not been laid out yet.
			cKeyboardInputParentView.m_cParentViewGroup = (ViewGroup) cActivityContentViewGroup
					.getChildAt(0);

			cKeyboardInputParentView.initializeKipv(
					cKeyboardInputParentView.m_cParentViewGroup.getWidth(),
					cKeyboardInputParentView.m_cParentViewGroup.getHeight());

			JLEKeyboardInput cKeyboardInput = new JLEKeyboardInput(
					m_cMainActivity);

			// set a callback related informations
			cKeyboardInput.m_lKeyboardInputListenerAddress = m_lKeyboardInputListenerAddress;
			cKeyboardInput.m_lReceiveKeyboardInputFunctionAddress = m_lReceiveKeyboardInputFunctionAddress;
			cKeyboardInput.m_lOnEndInputFunctionAddress = m_lOnEndInputFunctionAddress;

			// init default configuration of keyboard input
			cKeyboardInput.setDefaultConfigurations();

			cKeyboardInput.setTextInputType(m_bSingleLine, m_bPasswordMode);

			// set text, max 'num-of-chars'

			cKeyboardInput.setMaxInputLength(m_nMaxInputLength);

			if (null != m_strText) {
				cKeyboardInput.setText(m_strText);
				cKeyboardInput.m_bNonEmptyText = m_strText.length() > 0;
			} else {
				cKeyboardInput.m_bNonEmptyText = false;
			}

			if (null != m_strPlaceHolderText) {
				cKeyboardInput.setHint(m_strPlaceHolderText);
			}

			// set position and size
			cKeyboardInput.setTextLayoutParams(m_nX, m_nY, m_nWidth, m_nHeight);

			// set a text color and font
			cKeyboardInput.setTextColor(m_nColor);
			// The font size is taken in raw pixels, not scaled units.
			cKeyboardInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_nFontSize);

			// set other final features, and listeners
			cKeyboardInput.setAdvancedConfigurations();

			// The overlay must be in the hierarchy before the input view, and the input reference
			// is set last because run() reads it to publish the instance.
			cKeyboardInputParentView.m_cParentViewGroup
					.addView(cKeyboardInputParentView);
			cKeyboardInputParentView.addView(cKeyboardInput);

			cKeyboardInputParentView.m_cKeyboardInput = cKeyboardInput;

			return cKeyboardInputParentView;

		}

	}

	/**
	 * The Class JLEKeyboardInputParentView
	 */
	private final static class JLEKeyboardInputParentView extends
			RelativeLayout {

		/** The parent view group. */
		ViewGroup m_cParentViewGroup;

		/** The previously focused view. */
		View m_cPreviousFocusedView;

		/** The reference of keyboard input. */
		JLEKeyboardInput m_cKeyboardInput;

		/** The focusable and clickable states of the siblings before input. */
		final HashMap<View, boolean[]> m_cSiblingStates = new HashMap<View, boolean[]>();

		/**
		 * Instantiates a new JLE keyboard input parent view.
		 * 
		 * @param cContext
		 *            the reference of context.
		 */
		JLEKeyboardInputParentView(Context cContext) {
			super(cContext);
		}

		/**
		 * Initialize JLE keyboard input parent view.
		 * 
		 * @param nWidth
		 *            the width
		 * @param nHeight
		 *            the height
		 */
		void initializeKipv(int nWidth, int nHeight) {
			setBackgroundColor(Color.TRANSPARENT);
			setPadding(0, 0, 0, 0);

			RelativeLayout.LayoutParams cLayoutParams = new RelativeLayout.LayoutParams(
					nWidth, nHeight);
			cLayoutParams.alignWithParent = true;
			cLayoutParams.leftMargin = 0;
			cLayoutParams.topMargin = 0;

			setLayoutParams(cLayoutParams);
		}

		/**
		 * Update focus for JLE keyboard input parent view.
		 */
		void updateFocusKipv() {
			try {
				// The focused view must be captured before requesting focus, otherwise it would
				// already be this input. endInput restores focus to it.
				m_cPreviousFocusedView = m_cParentViewGroup.findFocus();
				m_cKeyboardInput.requestFocus();
				setFocusableSiblingsKipv(false);
			} catch (Throwable e) {
			}
		}

		/**
		 * Sets the focusable siblings for JLE keyboard input parent view.
		 * 
		 * @param bFocusable
		 *            the new focusable
		 */
		void setFocusableSiblingsKipv(boolean bFocusable) {
			// While input is shown, every other child of the parent group loses focus and click
			// handling, so taps do not reach the views beneath. Afterwards each gets back its own
			// states.
			int nChild = m_cParentViewGroup.getChildCount();

			for (int i = nChild - 1; i >= 0; i--) {
				View cView = m_cParentViewGroup.getChildAt(i);

				if (this != cView) {
					if (!bFocusable) {
						m_cSiblingStates.put(cView, new boolean[] { cView.isFocusable(), cView.isClickable() });
					}
					final boolean[] abState = m_cSiblingStates.get(cView);
					cView.setFocusable(bFocusable && (null == abState || abState[0]));
					cView.setClickable(bFocusable && (null == abState || abState[1]));
				}
			}
		}

		/**
		 * Removes the JLE keyboard input parent view.
		 */
		void removeKipv() {
			// Every sibling gets back the focusable and clickable states it had before the input
			// opened.
			setFocusableSiblingsKipv(true);

			removeAllViews();

			if (getParent() instanceof ViewGroup) {
				ViewGroup cParent = (ViewGroup) getParent();
				cParent.removeView(this);
			}

			m_cParentViewGroup = null;
			m_cKeyboardInput = null;
			m_cPreviousFocusedView = null;
		}

		@Override
		public boolean onTouchEvent(MotionEvent cEvent) {

			boolean bConsumed = true;

			switch (cEvent.getAction() & MotionEvent.ACTION_MASK) {

			// A down inside the field falls through to default and is handled normally. A down
			// outside it ends input and is consumed.
			case MotionEvent.ACTION_DOWN: {

				if (checkTouchOutsideKeyboardInput((int) cEvent.getX(0),
						(int) cEvent.getY(0))) {
					break;
				}
			}

			default:
				bConsumed = super.onTouchEvent(cEvent);
				break;

			case MotionEvent.ACTION_POINTER_DOWN: {

				// This checks the coordinates of the pointer that went down.
				if (checkTouchOutsideKeyboardInput((int) cEvent.getX(cEvent.getActionIndex()),
						(int) cEvent.getY(cEvent.getActionIndex()))) {
					break;
				}

				bConsumed = super.onTouchEvent(cEvent);
				break;
			}

			}

			return bConsumed;
		}

		/**
		 * Check touch outside keyboard input.
		 * 
		 * @param nX
		 *            the x
		 * @param nY
		 *            the y
		 * @return true, if successful
		 */
		boolean checkTouchOutsideKeyboardInput(int nX, int nY) {

			boolean bEnded = false;

			try {
				// Edges count as inside: a point exactly at left+width or top+height does not end
				// input.
				if (nX < m_cKeyboardInput.getLeft()
						|| nX > m_cKeyboardInput.getLeft()
								+ m_cKeyboardInput.getWidth()
						|| nY < m_cKeyboardInput.getTop()
						|| nY > m_cKeyboardInput.getTop()
								+ m_cKeyboardInput.getHeight()) {
					// Both views are hidden before endInput detaches them, so the field disappears
					// right away. Any throwable is swallowed, and the method then reports false.
					m_cKeyboardInput.setVisibility(INVISIBLE);
					this.setVisibility(INVISIBLE);

					postInvalidate();

					m_cKeyboardInput.endInput();
					bEnded = true;
				}
			} catch (Throwable e) {
			}

			return bEnded;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#onKeyPreIme(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyPreIme(int nKeyCode, KeyEvent cKeyEvent) {

		final boolean bConsumed;

		// Back is caught before the IME handles it, so one back press ends input instead of only
		// closing the soft keyboard.
		if (KeyEvent.KEYCODE_BACK == nKeyCode
				&& KeyEvent.ACTION_UP == cKeyEvent.getAction()) {
			bConsumed = true;

			endInput();

		} else if (KeyEvent.KEYCODE_MENU == nKeyCode
				&& KeyEvent.ACTION_UP == cKeyEvent.getAction()) {
			bConsumed = true;

			try {
				// On menu key release the system input method picker is shown.
				InputMethodManager cImm = (InputMethodManager) m_cActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				cImm.showInputMethodPicker();
			} catch (Throwable e) {
			}

		} else {

			bConsumed = super.onKeyPreIme(nKeyCode, cKeyEvent);

		}

		return bConsumed;
	}

	@Override
	public boolean onKey(View cView, int nKeyCode, KeyEvent cKeyEvent) {

		final boolean bConsumed;

		if (KeyEvent.KEYCODE_ENTER == nKeyCode
				&& cKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {

			bConsumed = true;

			// Empty text ends input without sending the receive callback. Enter is consumed in
			// every case.
			if (!m_bNonEmptyText) {
				endInput();
				return bConsumed;
			}

			Editable cEditable = getText();

			if (null == cEditable) {
				return bConsumed;
			}

			String strInput = cEditable.toString();
			if (null == strInput || 0 >= strInput.length()) {
				endInput();
				return bConsumed;
			}

			// Text is cut to the stored request, which may exceed the 140-character filter.
			if (strInput.length() > m_nMaxInputLength) {
				strInput = strInput.substring(0, m_nMaxInputLength);
			}

			// send message text-input to inputListener
			JNIUtil.sendMessageSafely(m_lKeyboardInputListenerAddress,
					m_lReceiveKeyboardInputFunctionAddress, strInput);

			// end keyboard input
			endInput();

		} else {
			bConsumed = false;
		}

		return bConsumed;
	}

	/**
	 * private function : end keyboard input. [cf] 1. 'KEYCODE_BACK' 2.
	 * KEYCODE_ENTER
	 */
	private void endInput() {

		// notify the listener that the input has ended
		JNIUtil.sendMessageSafely(m_lKeyboardInputListenerAddress,
				m_lOnEndInputFunctionAddress, null);

		View cPreviousFocusedView = null;

		if (getParent() instanceof JLEKeyboardInputParentView) {
			JLEKeyboardInputParentView cParentView = (JLEKeyboardInputParentView) getParent();
			// This must be read before removeKipv, which nulls the reference.
			cPreviousFocusedView = cParentView.m_cPreviousFocusedView;
			cParentView.removeKipv();
		}

		synchronized (s_cStaticSyncLock) {
			s_cInstance = null;
		}

		// Focus goes back only after the overlay is removed and the instance cleared.
		if (null != cPreviousFocusedView) {
			cPreviousFocusedView.requestFocus();
		}
	}

	@Override
	public void onFocusChange(View cView, boolean bHasFocus) {

		if (this == cView) {

			// The soft keyboard follows this view's focus: shown on gain, hidden on loss.
			InputMethodManager cImm = (InputMethodManager) m_cActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (null != cImm) {
				if (bHasFocus) {
					cImm.showSoftInput(this, 0);
				} else {
					cImm.hideSoftInputFromWindow(getWindowToken(), 0);
				}
			}

		}
	}

	@Override
	public void onTextChanged(CharSequence cCharSequence, int nStart,
			int nBefore, int nCount) {
	}

	@Override
	public void beforeTextChanged(CharSequence cCharSequence, int nStart,
			int nCount, int nAfter) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable cEditable) {

		if (null != cEditable) {
			String cEditableString = cEditable.toString();

			// Kept current on every edit so that onKey can tell an empty field from one with text.
			m_bNonEmptyText = (null != cEditableString)
					&& (cEditableString.length() > 0);

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#onCreateInputConnection(android.view.inputmethod
	 * .EditorInfo)
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo cOutAttrs) {

		InputConnection cConnection = super.onCreateInputConnection(cOutAttrs);

		int nImeActions = cOutAttrs.imeOptions
				& EditorInfo.IME_MASK_ACTION;

		// Every action bit present is removed with XOR and DONE is set in its place. For example,
		// if the bits include DONE, the action becomes exactly DONE.
		if ((nImeActions & EditorInfo.IME_ACTION_DONE) != 0) {
			cOutAttrs.imeOptions ^= nImeActions;
			cOutAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
		}

		// keep the enter action available on the soft keyboard
		if ((EditorInfo.IME_FLAG_NO_ENTER_ACTION & cOutAttrs.imeOptions) != 0) {
			cOutAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}

		return cConnection;
	}

	/**
	 * Start JLE keyboard input.
	 * 
	 * @param lKeyboardInputListenerAddress
	 *            the p keyboard input listener address
	 * @param lReceiveKeyboardInputFunctionAddress
	 *            the p input listener address
	 * @param lOnEndInputFunctionAddress
	 *            the p end input listener address
	 * @param strText
	 *            the text
	 * @param strPlaceHolderText
	 *            the place holder text
	 * @param nX
	 *            the x
	 * @param nY
	 *            the y
	 * @param nWidth
	 *            the width
	 * @param nHeight
	 *            the height
	 * @param nFontSize
	 *            the font size
	 * @param nColor
	 *            the color
	 * @param nMaxInputLength
	 *            the max input length
	 * @param bSingleLine
	 *            the b a single line flag
	 * @param bPasswordMode
	 *            the b is password mode
	 * @return true, if successful
	 */
	public static boolean startInput(long lKeyboardInputListenerAddress,
			long lReceiveKeyboardInputFunctionAddress,
			long lOnEndInputFunctionAddress,

			String strText, String strPlaceHolderText,

			int nX, int nY, int nWidth, int nHeight,
			int nFontSize, int nColor,

			int nMaxInputLength,

			boolean bSingleLine, boolean bPasswordMode) {

		// Only one input session may exist at a time. The flag covers the gap between posting the
		// task and the UI thread storing the instance, so a second call during that gap also
		// returns false.
		boolean bStarted = true;

		synchronized (s_cStaticSyncLock) {
			if (s_bProcessingInitialization || null != s_cInstance) {
				return false;
			}

			s_bProcessingInitialization = true;
		}

		try {

			// #1. prepare running on ui thread
			Activity cMainActivity = JLESystem.GetInstance().getMainActivity();
			StartInputTask cStartInputTask = new StartInputTask();

			cStartInputTask.m_cMainActivity = cMainActivity;

			cStartInputTask.m_lKeyboardInputListenerAddress = lKeyboardInputListenerAddress;
			cStartInputTask.m_lReceiveKeyboardInputFunctionAddress = lReceiveKeyboardInputFunctionAddress;
			cStartInputTask.m_lOnEndInputFunctionAddress = lOnEndInputFunctionAddress;

			cStartInputTask.m_strText = strText;
			cStartInputTask.m_strPlaceHolderText = strPlaceHolderText;

			cStartInputTask.m_nX = nX;
			cStartInputTask.m_nY = nY;
			cStartInputTask.m_nWidth = nWidth;
			cStartInputTask.m_nHeight = nHeight;

			cStartInputTask.m_nFontSize = nFontSize;
			cStartInputTask.m_nColor = nColor;

			cStartInputTask.m_nMaxInputLength = nMaxInputLength;

			cStartInputTask.m_bSingleLine = bSingleLine;
			cStartInputTask.m_bPasswordMode = bPasswordMode;

			// #2. start running on 'ui thread'
			cMainActivity.runOnUiThread(cStartInputTask);

		} catch (Exception e) {

			// Posting failed, so the task will never clear the flag; it is cleared here so later
			// calls are not refused forever.
			synchronized (s_cStaticSyncLock) {
				s_cInstance = null;
				s_bProcessingInitialization = false;
			}

			bStarted = false;
		}

		return bStarted;

	}

}
