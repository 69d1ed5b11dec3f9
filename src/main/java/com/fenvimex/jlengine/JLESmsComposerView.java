package com.fenvimex.jlengine;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Vertical stack of number row, message box and button bar. initialize() must be called before
 * use; until then the getters return null.
 */
public final class JLESmsComposerView extends LinearLayout {
	// linear layout specs
	private static final int LINEAR_LAYOUT_WRAP_CONTENT = 0;
	private static final int LINEAR_LAYOUT_FILL_HORIZONTAL = 1;
	private static final int LINEAR_LAYOUT_FILL_VERTICAL = 2;
	private static final int LINEAR_LAYOUT_FILL_CONTENT = 3;

	// view
	private EditText m_cContactNumberEditText;
	private EditText m_cMessageEditText;
	private ImageButton m_cContactNumberButton;
	private ImageButton m_cSendSmsButton;
	private ImageButton m_cCancelButton;
	

	public JLESmsComposerView(Context context) {
		super(context);
	}

	public void initialize(View.OnClickListener cOnClickListener, String strMessage) {
		// The order of the setUp calls fixes the top-to-bottom order of the rows.
		setOrientation(LinearLayout.VERTICAL);
		setUpContactNumberInputView(cOnClickListener);
		setUpMessageInputView(strMessage);
		setUpButtonBar(cOnClickListener);
		setLayoutParams(createLinearLayoutParams(LINEAR_LAYOUT_FILL_CONTENT));
	}

	/**
	 * Setup the view for inputting contact number.
	 *
	 * @param cOnClickListener
	 */
	private void setUpContactNumberInputView(View.OnClickListener cOnClickListener) {
		// WRAP_CONTENT selects a horizontal layout in createLinearLayout, putting the field and
		// the button side by side.
		LinearLayout cContactNumberLayout = createLinearLayout(getContext(), LINEAR_LAYOUT_WRAP_CONTENT);

		// add number input box
		m_cContactNumberEditText = new EditText(getContext());
		m_cContactNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		m_cContactNumberEditText.setSingleLine();
		// add to layout
		LinearLayout.LayoutParams cParams = createLinearLayoutParams(LINEAR_LAYOUT_FILL_CONTENT);
		// Weight 1 lets the number field take all width left over by the wrap-content button.
		cParams.weight = 1;
		cContactNumberLayout.addView(m_cContactNumberEditText, cParams);

		// add contact list button
		m_cContactNumberButton = new ImageButton(getContext());
		m_cContactNumberButton.setImageResource(android.R.drawable.ic_menu_add);
		m_cContactNumberButton.setOnClickListener(cOnClickListener);
		// add to layout
		cContactNumberLayout.addView(m_cContactNumberButton, createLinearLayoutParams(LINEAR_LAYOUT_WRAP_CONTENT));

		// add to main layout
		addView(cContactNumberLayout, createLinearLayoutParams(LINEAR_LAYOUT_FILL_HORIZONTAL));
	}

	/**
	 * Setup the view for inputting message.
	 *
	 * @param strMessage
	 */
	private void setUpMessageInputView(String strMessage) {
		m_cMessageEditText = new EditText(getContext());
		m_cMessageEditText.setSingleLine(false);
		m_cMessageEditText.setGravity(Gravity.TOP);
		if (strMessage != null) {
			m_cMessageEditText.setText(strMessage);
		}
		// add to main layout
		LinearLayout.LayoutParams cParams = createLinearLayoutParams(LINEAR_LAYOUT_FILL_CONTENT);
		// Weight 1 lets the message box take the vertical space left between the number row and
		// the button bar.
		cParams.weight = 1;
		addView(m_cMessageEditText, cParams);
	}

	/**
	 * Setup the view for button bar.
	 *
	 * @param cOnClickListener
	 */
	private void setUpButtonBar(View.OnClickListener cOnClickListener) {
		LinearLayout cMessageButtonLayout = createLinearLayout(getContext(), LINEAR_LAYOUT_WRAP_CONTENT);
		cMessageButtonLayout.setBackgroundColor(Color.GRAY);

		// add send SMS button
		m_cSendSmsButton = new ImageButton(getContext());
		m_cSendSmsButton.setImageResource(android.R.drawable.ic_menu_send);
		m_cSendSmsButton.setOnClickListener(cOnClickListener);
		// add to layout
		LinearLayout.LayoutParams cParams = createLinearLayoutParams(LINEAR_LAYOUT_FILL_HORIZONTAL);
		// Send and cancel both have weight 1, so they split the bar width equally.
		cParams.weight = 1;
		cMessageButtonLayout.addView(m_cSendSmsButton, cParams);

		// add cancel button
		m_cCancelButton = new ImageButton(getContext());
		m_cCancelButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		m_cCancelButton.setOnClickListener(cOnClickListener);
		// add to layout
		cParams = createLinearLayoutParams(LINEAR_LAYOUT_FILL_HORIZONTAL);
		cParams.weight = 1;
		cMessageButtonLayout.addView(m_cCancelButton, cParams);

		// add to main layout
		addView(cMessageButtonLayout, createLinearLayoutParams(LINEAR_LAYOUT_FILL_HORIZONTAL));
	}

	/**
	 * Create LinearLayout.
	 *
	 * @param context
	 * @param nOrientation
	 * @return LinearLayout
	 */
	private static LinearLayout createLinearLayout(Context context, int nOrientation) {
		LinearLayout cLinearLayout = new LinearLayout(context);

		// Only WRAP_CONTENT gives a horizontal layout; every other value, including unknown ones,
		// gives vertical.
		switch (nOrientation) {
			default:
			case LINEAR_LAYOUT_FILL_VERTICAL:
				cLinearLayout.setOrientation(LinearLayout.VERTICAL);
				break;
			case LINEAR_LAYOUT_WRAP_CONTENT:
				cLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				break;
		}

		return cLinearLayout;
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
	 * Return the button to display contact list.
	 *
	 * @return contact list button
	 */
	public ImageButton getContactNumberButton() {
		// The dialog identifies clicks by comparing the clicked view with these instances.
		return m_cContactNumberButton;
	}

	/**
	 * Return the button to send a message.
	 *
	 * @return send SMS button
	 */
	public ImageButton getSendSmsButton() {
		return m_cSendSmsButton;
	}

	/**
	 * Return the button to cancel SMS creation.
	 *
	 * @return cancel button
	 */
	public ImageButton getCancelButton() {
		return m_cCancelButton;
	}

	/**
	 * Set the contact number.
	 *
	 * @param strContactNumber
	 */
	public void setContactNumber(String strContactNumber) {
		// A null number is ignored and the current text is kept.
		if (m_cContactNumberEditText != null && strContactNumber != null) {
			m_cContactNumberEditText.setText(strContactNumber);
		}
	}

	/**
	 * Return the contact number.
	 *
	 * @return contact number
	 */
	public String getContactNumber() {
		// Returns null only before initialize(); afterwards the result may be an empty string.
		if (m_cContactNumberEditText != null) {
			Editable cEditable = m_cContactNumberEditText.getText();
			if (cEditable != null) {
				return cEditable.toString();
			}
		}
		return null;
	}

	/**
	 * Return the message.
	 *
	 * @return message
	 */
	public String getMessage() {
		if (m_cMessageEditText != null) {
			Editable cEditable = m_cMessageEditText.getText();
			if (cEditable != null) {
				return cEditable.toString();
			}
		}
		return null;
	}
}
