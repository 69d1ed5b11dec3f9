/*
 * Drives the SMS composer dialog under Robolectric, contact picker included. beforeStart registers
 * ContactsProvider and an ISms proxy before the activity starts. Each test opens the composer
 * through showComposer, and closeComposer dismisses whatever is still showing afterwards.
 * ShadowSmsManager records each sent text, and the test fires that text's sent PendingIntent
 * itself with a chosen result code. The outcome reaches the engine as a JNIUtil.SendMessage call
 * carrying LISTENER and either SUCCESS or FAIL.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fenvimex.jlengine.JLESmsComposerDialog;
import com.android.internal.telephony.ISms;
import com.fenvimex.jlengine.JLESmsComposerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;

/**
 * The SMS composer with its contact picker. The contacts come from a small provider the
 * test registers for ContactsContract's authority; SmsManager is Robolectric's, which records the
 * message, and the test sends the "sent" broadcast the radio would.
 */
public class SmsComposerTest extends AppTestBase
{
	/**
	 * Ids handed to showDialog and expected back in the engine log, e.g. "JNIUtil.SendMessage(1,
	 * 2, null)" once a send succeeds and "(1, 3, null)" on failure or cancel.
	 */
	private static final long LISTENER = 1;
	private static final long SUCCESS = 2;
	private static final long FAIL = 3;

	/** Contacts with numbers, by name; Carol's number rows are gone although her flag says she has one. */
	private static final Object[][] CONTACTS = { { 11L, "Alice" }, { 12L, "Bob" }, { 13L, "Carol" } };
	/**
	 * Rows of contact id and number: Bob (12) has two rows, so his group gets two children, and
	 * Carol (13) has none.
	 */
	private static final Object[][] PHONES = { { 11L, "0311112222" }, { 12L, "0900000001" }, { 12L, "0900000002" } };

	/** Answers the two queries the contact list makes. */
	public static final class ContactsProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			// Columns follow the caller's projection; RowBuilder.add(column, value) drops any
			// column not in it, so each row can offer every column and only the requested ones are
			// kept.
			final MatrixCursor cursor = new MatrixCursor(projection);
			// The number query is told apart by its URI; any other URI gets the contact list.
			final boolean bPhones = uri.equals(Phone.CONTENT_URI);
			for (Object[] row : bPhones ? PHONES : CONTACTS) {
				// The number query must pass the contact id as args[0]; row[0] is a Long, so Bob's
				// "12" matches two rows and Carol's "13" matches none.
				if (bPhones && !row[0].toString().equals(args[0])) {
					continue;
				}
				final MatrixCursor.RowBuilder builder = cursor.newRow();
				builder.add(ContactsContract.Contacts._ID, row[0]).add(Phone.CONTACT_ID, row[0]);
				builder.add(bPhones ? Phone.NUMBER : ContactsContract.Contacts.DISPLAY_NAME, row[1]);
				// The flag is 1 for every contact, Carol included, which is what lets her group
				// exist with no numbers behind it.
				builder.add(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Override
	protected void beforeStart()
	{
		// Queries the composer sends to ContactsContract URIs resolve to ContactsProvider through
		// this authority.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The phone's SMS service, which Robolectric lacks: SmsManager.divideMessage asks it for the
		// subscription (1) and its format (GSM, no IMS) before splitting the text.
		final Binder binder = new Binder();
		// Every ISms method is answered by its return type alone: false for boolean, 1 for int,
		// and the Binder for any other type.
		final ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
			(proxy, method, args) -> method.getReturnType() == boolean.class ? false
				: method.getReturnType() == int.class ? (Object) 1 : binder);
		// Lookups of the "isms" service now get the proxy.
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	@After
	public void closeComposer()
	{
		// Dismisses any composer a test left showing, then idles so the dismissal's posted work
		// runs before the next test.
		final JLESmsComposerDialog dialog = UiPoll.shownDialog(JLESmsComposerDialog.class);
		if (dialog != null) {
			dialog.dismiss();
			idle();
		}
	}

	private JLESmsComposerDialog showComposer() throws Exception
	{
		// A true result only means the request was accepted; the dialog appears once the main
		// looper runs the posted work, so the helper polls for up to two seconds.
		assertTrue(JLESmsComposerDialog.showDialog(m_activity, "Come and play", LISTENER, SUCCESS, FAIL, 0, 0));
		assertTrue(UiPoll.until(() -> UiPoll.shownDialog(JLESmsComposerDialog.class) != null, 2000));
		return UiPoll.shownDialog(JLESmsComposerDialog.class);
	}

	private static ShadowSmsManager smsManager()
	{
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void numberPickedFromContactsIsTexted() throws Exception
	{
		final JLESmsComposerDialog dialog = showComposer();
		final JLESmsComposerView composer = UiPoll.find(dialog.getWindow().getDecorView(), JLESmsComposerView.class);
		composer.getContactNumberButton().performClick();
		final ExpandableListView list = UiPoll.find(dialog.getWindow().getDecorView(), ExpandableListView.class);
		// Three groups, one for each CONTACTS row.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		// Bob's second number: rows Alice, Bob, his two numbers
		list.expandGroup(1);
		// The third argument is the row id passed on to the click listener.
		list.performItemClick(null, 3, 3);
		assertEquals("0900000002", composer.getContactNumber());

		// The send is recorded by the shadow rather than transmitted.
		composer.getSendSmsButton().performClick();
		final ShadowSmsManager.TextSmsParams sent = smsManager().getLastSentTextMessageParams();
		assertEquals("0900000002", sent.getDestinationAddress());
		assertEquals("Come and play", sent.getText());
		// RESULT_OK on the sent intent is what closes the dialog and reports SUCCESS.
		sent.getSentIntent().send(m_activity, Activity.RESULT_OK, null);
		idle();
		assertFalse(dialog.isShowing());
		// Exactly one success report, so the sent broadcast is handled once.
		assertEquals(1, engine("JNIUtil.SendMessage(1, 2, null)").size());
	}

	@Test
	public void sendErrorAndCancelReportFailure() throws Exception
	{
		JLESmsComposerDialog dialog = showComposer();
		JLESmsComposerView composer = UiPoll.find(dialog.getWindow().getDecorView(), JLESmsComposerView.class);
		composer.setContactNumber("0311112222");
		composer.getSendSmsButton().performClick();
		// A generic failure result code reports FAIL (3).
		smsManager().getLastSentTextMessageParams().getSentIntent().send(m_activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		idle();
		assertEquals(1, engine("JNIUtil.SendMessage(1, 3, null)").size());

		// showComposer asserts true here, which also shows that the failed composer no longer
		// blocks a new one.
		dialog = showComposer();
		composer = UiPoll.find(dialog.getWindow().getDecorView(), JLESmsComposerView.class);
		// Cancel reports FAIL as well, so FAIL reaches two calls while SUCCESS stays at none.
		composer.getCancelButton().performClick();
		idle();
		assertEquals(2, engine("JNIUtil.SendMessage(1, 3, null)").size());
		assertEquals(0, engine("JNIUtil.SendMessage(1, 2, null)").size());
	}

	@Test
	public void composerShownFromThreadWithoutLooper() throws Exception
	{
		final Object[] result = new Object[1];
		// A plain Thread has no Looper, so showDialog must hand its UI work to the main thread
		// rather than build the dialog here.
		final Thread engine = new Thread(() -> {
			try {
				result[0] = JLESmsComposerDialog.showDialog(m_activity, "Hi", LISTENER, SUCCESS, FAIL, 0, 0);
			} catch (Throwable e) {
				result[0] = e;
			}
		});
		engine.start();
		engine.join();
		// True rather than a caught exception.
		assertEquals(Boolean.TRUE, result[0]);
		// One composer at a time, also while the first is still being built
		assertFalse(JLESmsComposerDialog.showDialog(m_activity, "Again", LISTENER, SUCCESS, FAIL, 0, 0));
		idle();
		// The composer requested from the worker thread is shown once the main looper idles.
		assertNotNull(UiPoll.shownDialog(JLESmsComposerDialog.class));
	}

	@Test
	public void contactPickerLeavesActivityNoClosedCursor() throws Exception
	{
		final JLESmsComposerDialog dialog = showComposer();
		final ExpandableListAdapter adapter = UiPoll.find(dialog.getWindow().getDecorView(), ExpandableListView.class).getExpandableListAdapter();
		// Group 1 is Bob, so counting his children runs the phone query with his id.
		assertEquals(2, adapter.getChildrenCount(1));
		// The activity requeries the cursors it manages when it restarts, and a closed one throws.
		// Robolectric keeps them in the shadow without requerying them, so the test looks there.
		for (Cursor cursor : shadowOf(m_activity).getManagedCursors()) {
			assertFalse(cursor.isClosed());
		}
	}

	@Test
	public void contactWithoutNumberRowsListsNoNumbers() throws Exception
	{
		final JLESmsComposerDialog dialog = showComposer();
		final ExpandableListAdapter adapter = UiPoll.find(dialog.getWindow().getDecorView(), ExpandableListView.class).getExpandableListAdapter();
		assertEquals(2, adapter.getChildrenCount(1));
		// Carol's flag says she has a number, but the phone query returns no rows: her group has
		// zero children, and getChild returns null instead of throwing.
		assertEquals(0, adapter.getChildrenCount(2));
		assertNull(adapter.getChild(2, 0));
	}
}
