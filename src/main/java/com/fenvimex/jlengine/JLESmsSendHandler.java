package com.fenvimex.jlengine;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * This broadcast receiver handles sending SMS.
 *
 * Only one instance exists at a time.
 */
public final class JLESmsSendHandler extends BroadcastReceiver {
	//
	// static definition
	//
	private static final String INTENT_ACTION_SENT_SUFFIX = ".JLESmsBroadcastReceiver.SMS_SENT";
	private static final String INTENT_ACTION_DELIVERY_SUFFIX = ".JLESmsBroadcastReceiver.SMS_DELIVERY";
	private static final Object s_cInstanceLock = new Object();
	private static JLESmsSendHandler s_cInstance = null;


	/**
	 * The instance lives from resume to pause. getInstance() returns null in between, so sends are
	 * only possible while resumed.
	 */
	public static void onResume(Context cContext) {
		synchronized (s_cInstanceLock) {
			if (s_cInstance == null) {
				s_cInstance = new JLESmsSendHandler(cContext);
			}
			s_cInstance.register();
		}
	}

	public static void onPause() {
		synchronized (s_cInstanceLock) {
			if (s_cInstance != null) {
				// unregister
				s_cInstance.unregister();
				// Dropping the instance means the next onResume builds a new one.
				s_cInstance = null;
			}
		}
	}

	public static JLESmsSendHandler getInstance() {
		synchronized (s_cInstanceLock) {
			return s_cInstance;
		}
	}

	//
	// dynamic definition
	//
	// Android context
	private final Context m_cContext;
	// action names
	private final String m_strActionSent;
	private final String m_strActionDelivery;
	// instance of SMS composer dialog
	private JLESmsComposerDialog m_cSmsComposerDialog;


	private JLESmsSendHandler(Context cContext) {
		m_cContext = cContext;
		m_cSmsComposerDialog = null;
		// Prefixing the package name keeps these action strings distinct from other apps'
		// broadcasts.
		m_strActionSent = m_cContext.getPackageName() + INTENT_ACTION_SENT_SUFFIX;
		m_strActionDelivery = m_cContext.getPackageName() + INTENT_ACTION_DELIVERY_SUFFIX;
	}

	/**
	 * Register a broadcast receiver.
	 */
	private void register() {
		IntentFilter cFilter = new IntentFilter();
		cFilter.addAction(m_strActionSent);
		cFilter.addAction(m_strActionDelivery);
		m_cContext.registerReceiver(this, cFilter);
	}

	/**
	 * Unregister a broadcast receiver.
	 */
	private void unregister() {
		m_cContext.unregisterReceiver(this);
	}

	/**
	 * Execute sending SMS.
	 *
	 * @param cSmsComposerDialog
	 * @param strContactNumber
	 * @param strMessage
	 */
	public boolean sendSms(JLESmsComposerDialog cSmsComposerDialog, String strContactNumber, String strMessage) {
		if (strContactNumber == null || strMessage == null || strContactNumber.length() == 0 || strMessage.length() == 0) {
			return false;
		}

		// store the SMS composer dialog
		m_cSmsComposerDialog = cSmsComposerDialog;

		// split the message into parts that fit in one SMS each
		ArrayList<String> cMessagePartList = SmsManager.getDefault().divideMessage(strMessage);
		ArrayList<PendingIntent> cSendIntentList = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> cDeliveryIntentList = new ArrayList<PendingIntent>();
		for (int i = 0; i < cMessagePartList.size(); i++) {
			// Every part uses an equal intent with request code 0, so all parts map to the same
			// broadcast. The lists must have as many entries as there are message parts.
			PendingIntent cSendIntent = PendingIntent.getBroadcast(m_cContext, 0, new Intent(m_strActionSent), 0);
			PendingIntent cDeliveryIntent = PendingIntent.getBroadcast(m_cContext, 0, new Intent(m_strActionDelivery), 0);
			cSendIntentList.add(cSendIntent);
			cDeliveryIntentList.add(cDeliveryIntent);
		}

		// send SMS
		if (cMessagePartList.size() == 1) {
			SmsManager.getDefault().sendTextMessage(strContactNumber, null, strMessage,
				cSendIntentList.get(0), cDeliveryIntentList.get(0));
		}
		else {
			// allow sending >= 2 messages at once
			SmsManager.getDefault().sendMultipartTextMessage(strContactNumber, null, cMessagePartList, cSendIntentList, cDeliveryIntentList);
		}

		return true;
	}

	/**
	 * Called as soon as receiving message.
	 *
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Only the first broadcast after a send reaches the dialog, because the reference is
		// cleared below whatever the action. Later part results or delivery reports find it null.
		if (m_strActionSent.equals(action)) {
			onReceiveActionSent(context, intent);
		}
		else if (m_strActionDelivery.equals(action)) {
			onReceiveActionDelivery(context, intent);
		}

		// reset instance of SMS composer dialog
		m_cSmsComposerDialog = null;
	}

	/**
	 * Handle ACTION_SENT.
	 *
	 * @param cContext
	 * @param cIntent
	 */
	private void onReceiveActionSent(Context cContext, Intent cIntent) {
		// Activity.RESULT_OK is the code for a successful send. Any other result code is reported
		// as failure.
		int nResult = getResultCode();

		if (m_cSmsComposerDialog != null) {
			m_cSmsComposerDialog.receiveSmsSendHandlerResult(Activity.RESULT_OK == nResult);
		}
	}

	/**
	 * Handle ACTION_DELIVERY.
	 *
	 * @param cContext
	 * @param cIntent
	 */
	private void onReceiveActionDelivery(Context cContext, Intent cIntent) {
	}
}
