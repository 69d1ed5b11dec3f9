/*
 * Shows every contact that has a phone number as a group of an expandable list, with that
 * contact's phone numbers as the group's children. initializeContacts reads the contacts once,
 * sorted by name. Numbers are queried lazily and cached for one group at a time, so each child
 * method reloads whenever it is asked about a different group. Each group row draws a filled
 * circle with a plus or minus sign, chosen by the contact's expanded flag, which getGroupView and
 * the expand and collapse callbacks keep up to date. Methods lock on the adapter, so the contact
 * list and the number cache are read and replaced under one lock.
 */
package com.fenvimex.jlengine;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

public final class JLEContactNumberListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
   /**
    * Only _ID and DISPLAY_NAME are read back from these rows; HAS_PHONE_NUMBER is also used in the
    * selection.
    */
   private static final String[] CONTACT_PROJECTIONS = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
   /**
    * Only NUMBER is read from these rows; CONTACT_ID is the column the query filters on.
    */
   private static final String[] CONTACT_NUMBER_PROJECTIONS = { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
   private final Activity               m_cActivity;
   /**
    * Stays null until initializeContacts finds at least one row; the group methods treat null as
    * zero groups.
    */
   private ArrayList<JLEContact>        m_cContactList;
   /**
    * Numbers of the single group at m_nCurrentGroupPosition; the same list is cleared and refilled
    * when another group is loaded.
    */
   private ArrayList<String>            m_cContactNumberList;
   /**
    * Position of the group whose numbers m_cContactNumberList holds; -1 until a group has been
    * loaded, and after a load failed.
    */
   private int                          m_nCurrentGroupPosition;
   private final int                    m_nGroupIndicatorDimension;
   private final int                    m_nGroupTextSize;
   private final int                    m_nGroupViewHeight;
   private final int                    m_nGroupIndicatorTranslateX;
   private final int                    m_nGroupIndicatorTranslateY;
   private final int                    m_nGroupIndicatorCircleCenter;
   private final int                    m_nGroupIndicatorCircleRadius;
   private final Paint                  m_cGroupIndicatorCirclePaint;
   private final ShapeDrawable          m_cGroupIndicatorExpanded;
   private final ShapeDrawable          m_cGroupIndicatorCollapsed;
   private final int                    m_nChildTextSize;
   private final int                    m_nChildViewHeight;
   private final int                    m_nTextLeftPadding;

   public JLEContactNumberListAdapter(final Activity cActivity) {
      m_cActivity = cActivity;
      m_cContactList = null;
      m_cContactNumberList = null;
      m_nCurrentGroupPosition = -1;

      // Every size scales from the default Paint text size. If that is 12: group text 24, group
      // row 36, indicator offset x 6 and y (36 - 12) / 2 = 12, circle centre 6 and radius 8, child
      // text 21, child row 31, left padding 24.
      m_nGroupIndicatorDimension = (int) (new Paint()).getTextSize();
      m_nGroupTextSize = m_nGroupIndicatorDimension * 2;
      m_nGroupViewHeight = (m_nGroupTextSize * 3) / 2;
      m_nGroupIndicatorTranslateX = m_nGroupIndicatorDimension / 2;
      m_nGroupIndicatorTranslateY = (m_nGroupViewHeight - m_nGroupIndicatorDimension) / 2;
      m_nGroupIndicatorCircleCenter = m_nGroupIndicatorDimension / 2;
      m_nGroupIndicatorCircleRadius = (m_nGroupIndicatorDimension * 2) / 3;
      m_cGroupIndicatorCirclePaint = new Paint();
      // A throwaway GroupView supplies the default text color, so the circle matches the group
      // text. It needs m_nGroupTextSize and m_nGroupViewHeight, which are already set.
      // m_nTextLeftPadding is still 0 here, which does not matter because only the color is read.
      m_cGroupIndicatorCirclePaint.setColor((new GroupView(m_cActivity)).getTextColors().getDefaultColor());
      m_cGroupIndicatorCirclePaint.setStyle(Paint.Style.FILL);
      m_cGroupIndicatorCirclePaint.setAntiAlias(true);

      final int nGroupIndicatorColor;
      // The plus and minus signs take whichever of white or black contrasts with the circle fill.
      nGroupIndicatorColor = computeForegroundColor(m_cGroupIndicatorCirclePaint.getColor());
      m_cGroupIndicatorExpanded = JLEShape.createShapeDrawable(JLEShape.TYPE_MINUS_SYMBOL, m_nGroupIndicatorDimension, m_nGroupIndicatorDimension, nGroupIndicatorColor, false);
      m_cGroupIndicatorCollapsed = JLEShape.createShapeDrawable(JLEShape.TYPE_PLUS_SYMBOL, m_nGroupIndicatorDimension, m_nGroupIndicatorDimension, nGroupIndicatorColor, false);

      m_nChildTextSize = (m_nGroupIndicatorDimension * 7) / 4;
      m_nChildViewHeight = (m_nChildTextSize * 3) / 2;
      m_nTextLeftPadding = m_nGroupIndicatorDimension * 2;
   }

   // White on dark backgrounds, black on light ones (weighted brightness of the RGB channels)
   private static final int computeForegroundColor(final int nBackgroundColor) {
      // Alpha is masked out. Pure red 0xffff0000 gives 255 * 299 / 1000 = 76, which is below 0x99
      // (153), so white. Gray 0xffcccccc gives 204, so black.
      return ((((nBackgroundColor & 0x00ff0000) >>> 16) * 299) + (((nBackgroundColor & 0x0000ff00) >>> 8) * 587) + ((nBackgroundColor & 0x000000ff) * 114)) / 1000 < 0x99 ? 0xffffffff : 0xff000000;
   }

   public synchronized void initializeContacts() {
      // A list is kept only when rows were found. After a failed query or zero rows the list stays
      // null, and a later call queries again.
      if (m_cContactList != null) {
         return;
      }

      Cursor cCursor = null;
      try {
         // Asks only for contacts flagged as having a phone number, in ascending display-name
         // order.
         cCursor = m_cActivity.managedQuery(Contacts.CONTENT_URI, CONTACT_PROJECTIONS, Contacts.HAS_PHONE_NUMBER + "=1", null, Contacts.DISPLAY_NAME + " ASC");
      } catch (final IllegalStateException cIllegalStateException) {
         DebugTrace.Error("IllegalStateException accessing " + Contacts.CONTENT_URI);
      } catch (final Throwable cThrowable) {
         DebugTrace.Error(cThrowable.getMessage() + " accessing " + Contacts.CONTENT_URI);
      }

      if (cCursor == null) {
         DebugTrace.Error("initializeContacts: managedQuery returns null");
         return;
      }

      // With zero rows nothing is built, and m_cContactList stays null.
      if (cCursor.moveToFirst()) {
         final int nId;
         nId = cCursor.getColumnIndex(Contacts._ID);
         final int nName;
         nName = cCursor.getColumnIndex(Contacts.DISPLAY_NAME);

         m_cContactList = new ArrayList<JLEContact>();
         do {
            final JLEContact cContact = new JLEContact();
            cContact.m_lId = cCursor.getLong(nId);
            cContact.m_strName = cCursor.getString(nName);
            cContact.m_bExpanded = false;
            m_cContactList.add(cContact);
         } while (cCursor.moveToNext());
      }

      // Released from the activity before closing, or the activity requeries the closed cursor
      // when it restarts and throws.
      m_cActivity.stopManagingCursor(cCursor);
      cCursor.close();
   }

   private synchronized void loadContactNumbers(final int nGroupPosition) {
      // The same group is served from the cache. Moving between groups re-queries the provider
      // each time.
      if (m_nCurrentGroupPosition != nGroupPosition) {
         final JLEContact cContact;
         cContact = (JLEContact) getGroup(nGroupPosition);
         // An out-of-range position, or no contacts at all, leaves the cache as it was.
         if (cContact == null) {
            return;
         }

         Cursor cCursor;
         cCursor = null;
         try {
            // The contact's id is passed as the single selection argument, matching the "=?"
            // placeholder.
            cCursor = m_cActivity.managedQuery(Phone.CONTENT_URI, CONTACT_NUMBER_PROJECTIONS, Phone.CONTACT_ID + "=?", new String[] { Long.toString(cContact.m_lId) }, null);
         } catch (final IllegalStateException cIllegalStateException) {
            DebugTrace.Error("IllegalStateException accessing " + Phone.CONTENT_URI);
         } catch (final Throwable cThrowable) {
            DebugTrace.Error(cThrowable.getMessage() + " accessing " + Phone.CONTENT_URI);
         }

         if (cCursor == null) {
            DebugTrace.Error("loadContactNumbers: managedQuery returns null");
            // Another group's numbers are not kept as this group's.
            m_cContactNumberList = null;
            m_nCurrentGroupPosition = -1;
            return;
         }

         if (m_cContactNumberList == null) {
            m_cContactNumberList = new ArrayList<String>();
         }
         // Clearing stops the previous group's numbers from mixing into this group's.
         m_cContactNumberList.clear();
         if (cCursor.moveToFirst()) {
            final int iNum;
            iNum = cCursor.getColumnIndex(Phone.NUMBER);

            do {
               m_cContactNumberList.add(cCursor.getString(iNum));
            } while (cCursor.moveToNext());
         }

         m_cActivity.stopManagingCursor(cCursor);
         cCursor.close();
         // The position is recorded only after a successful load, so a failed load is retried on
         // the next call.
         m_nCurrentGroupPosition = nGroupPosition;
      }
   }

   @Override
   public Object getChild(final int nGroupPosition, final int nChildPosition) {
      synchronized (this) {
         loadContactNumbers(nGroupPosition);
         // A child position beyond the loaded numbers yields null rather than an exception.
         if (m_cContactNumberList == null || m_cContactNumberList.size() <= nChildPosition) {
            return null;
         }

         return m_cContactNumberList.get(nChildPosition);
      }
   }

   @Override
   public long getChildId(final int nGroupPosition, final int nChildPosition) {
      // Child and group ids are just their positions.
      return nChildPosition;
   }

   @Override
   public View getChildView(final int nGroupPosition, final int nChildPosition, final boolean bLastChild, View cConvertView, final ViewGroup cParent) {
      synchronized (this) {
         loadContactNumbers(nGroupPosition);

         TextView cTextView;
         // A recycled view is reused only if it is a TextView; anything else gets a fresh child
         // view.
         if (cConvertView instanceof TextView) {
            cTextView = (TextView) cConvertView;
         } else {
            cTextView = createChildView();
         }

         final String strNumber = (String) getChild(nGroupPosition, nChildPosition);
         // When no number is found, a recycled view keeps whatever text it showed before.
         if (strNumber != null) {
            cTextView.setText(strNumber);
         }
         return cTextView;
      }
   }

   @Override
   public int getChildrenCount(final int nGroupPosition) {
      synchronized (this) {
         // Asking for the child count is what triggers the number query for that group.
         loadContactNumbers(nGroupPosition);
         if (m_cContactNumberList == null) {
            return 0;
         }

         return m_cContactNumberList.size();
      }
   }

   @Override
   public Object getGroup(final int nGroupPosition) {
      synchronized (this) {
         if (m_cContactList == null || m_cContactList.size() <= nGroupPosition) {
            return null;
         }
         return m_cContactList.get(nGroupPosition);
      }
   }

   @Override
   public int getGroupCount() {
      synchronized (this) {
         if (m_cContactList == null) {
            return 0;
         }

         return m_cContactList.size();
      }
   }

   @Override
   public long getGroupId(final int nGroupPosition) {
      return nGroupPosition;
   }

   @Override
   public View getGroupView(final int nGroupPosition, final boolean bExpanded, View cConvertView, final ViewGroup cParent) {
      synchronized (this) {
         GroupView cGroupView;
         if (cConvertView instanceof GroupView) {
            cGroupView = (GroupView) cConvertView;
         } else {
            cGroupView = new GroupView(m_cActivity);
         }

         final JLEContact cContact;
         cContact = (JLEContact) getGroup(nGroupPosition);
         if (cContact != null && cContact.m_strName != null) {
            // Copies the list view's expanded state into the contact so that GroupView.draw picks
            // the matching sign.
            cContact.m_bExpanded = bExpanded;
            // Binding the contact is what enables the indicator in draw. If the lookup fails, a
            // recycled view keeps its previous contact.
            cGroupView.m_cContact = cContact;
            cGroupView.setText(cContact.m_strName);
         }
         return cGroupView;
      }
   }

   @Override
   public void onGroupExpand(final int nGroupPosition) {
      synchronized (this) {
         final JLEContact cContact = (JLEContact) getGroup(nGroupPosition);
         if (cContact != null) {
            // Keeps the flag in step when the user expands the group, before the row is rebound.
            cContact.m_bExpanded = true;
         }
      }
   }

   @Override
   public void onGroupCollapse(final int nGroupPosition) {
      synchronized (this) {
         final JLEContact cContact = (JLEContact) getGroup(nGroupPosition);
         if (cContact != null) {
            // Same as onGroupExpand, but clears the flag.
            cContact.m_bExpanded = false;
         }
      }
   }

   @Override
   public boolean hasStableIds() {
      return true;
   }

   @Override
   public boolean isChildSelectable(final int nGroupPosition, final int nChildPosition) {
      return true;
   }

   /**
    * Builds a single-line child row of the fixed child height, indented to line up with the group
    * text.
    */
   private TextView createChildView() {
      TextView cChildTextView = new TextView(m_cActivity);
      cChildTextView.setSingleLine();
      cChildTextView.setTextSize(m_nChildTextSize);
      cChildTextView.setGravity(Gravity.CENTER_VERTICAL);
      cChildTextView.setPadding(m_nTextLeftPadding, 0, 0, 0);
      cChildTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, m_nChildViewHeight));
      return cChildTextView;
   }

   /**
    * An inner class, so it reads the adapter's size fields and shared indicator drawables
    * directly.
    */
   class GroupView extends TextView {
      JLEContact m_cContact;

      public GroupView(Context cContext) {
         super(cContext);
         setSingleLine();
         setTextSize(m_nGroupTextSize);
         setTypeface(Typeface.DEFAULT_BOLD);
         setGravity(Gravity.CENTER_VERTICAL);
         setPadding(m_nTextLeftPadding, 0, 0, 0);
         setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, m_nGroupViewHeight));
      }

      @Override
      public void draw(Canvas cCanvas) {
         super.draw(cCanvas);
         // Rows without a bound contact show only text, with no indicator.
         if (m_cContact != null) {
            cCanvas.save();
            // Moves the origin so the indicator box starts at m_nGroupIndicatorTranslateX and is
            // centred vertically in the row. With a base size of 12, the circle sits at (6,6) with
            // radius 8, slightly larger than the 12-pixel sign.
            cCanvas.translate(m_nGroupIndicatorTranslateX, m_nGroupIndicatorTranslateY);
            cCanvas.drawCircle(m_nGroupIndicatorCircleCenter, m_nGroupIndicatorCircleCenter, m_nGroupIndicatorCircleRadius, m_cGroupIndicatorCirclePaint);
            if (m_cContact.m_bExpanded) {
               m_cGroupIndicatorExpanded.draw(cCanvas);
            } else {
               m_cGroupIndicatorCollapsed.draw(cCanvas);
            }
            // Restores the canvas so the translation does not affect later drawing.
            cCanvas.restore();
         }
      }
   }

   /**
    * A plain holder. m_bExpanded is written by the adapter and read by GroupView.draw.
    */
   final class JLEContact {
      long     m_lId;
      String   m_strName;
      boolean  m_bExpanded;
   }
}
