/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast arrives.
 * onStart must run first to supply the activity and the icon. scheduleNotification and
 * removeNotification read those static fields; before onStart or after onStop the activity is
 * null, the calls throw internally and are swallowed, and nothing happens. All display data
 * travels in the alarm intent's extras, and onReceive reads only those, never the static fields.
 */
package com.fenvimex.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

public class LocalNotificationManager extends BroadcastReceiver {
    private static final String EXTRA_NOTIFICATION_ID = "com.fenvimex.util.LocalNotificationManager.notification_id";
    private static final String EXTRA_ICON_ID = "com.fenvimex.util.LocalNotificationManager.icon_id";
    private static final String EXTRA_ACTIVITY_CLASS_NAME = "com.fenvimex.util.LocalNotificationManager.activity_class_name";
    private static final String EXTRA_ACTION_TEXT = "com.fenvimex.util.LocalNotificationManager.action_text";
    private static final String EXTRA_TEXT = "com.fenvimex.util.LocalNotificationManager.text";
    private static final String EXTRA_SOUND_FILE_NAME = "com.fenvimex.util.LocalNotificationManager.sound_file_name";
    /**
     * Set by onStart and cleared by onStop; the icon id is kept after onStop.
     */
    private static Activity s_cMainActivity = null;
    private static int s_nIconId = 0;

    public static void onStart(Activity cMainActivity, final int nIconId) {
        s_cMainActivity = cMainActivity;
        s_nIconId = nIconId;
    }

    public static void onStop() {
        s_cMainActivity = null;
    }

    @Override
    public void onReceive(Context cContext, Intent cIntent) {
        try {
            // A missing id defaults to 0. Any notification already shown under the same id is
            // removed before the new one is posted.
            final int nNotificationId = cIntent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
            final NotificationManager cNotificationManager = getNotificationManager(cContext);
            cNotificationManager.cancel(nNotificationId);
            final int nIconId = cIntent.getIntExtra(EXTRA_ICON_ID, 0);
            final String strActivityClassName = cIntent.getStringExtra(EXTRA_ACTIVITY_CLASS_NAME);
            String strText = cIntent.getStringExtra(EXTRA_TEXT);
            if (strText == null) {
                strText = "";
            }
            String strActionText = cIntent.getStringExtra(EXTRA_ACTION_TEXT);
            if (strActionText == null) {
                strActionText = "";
            }

            Uri cSoundUri = null;
            try {
                // Uri.parse throws on a null string, which happens when no sound name was
                // scheduled. The catch leaves the sound unset, so the notification has no custom
                // sound.
                cSoundUri = Uri.parse(cIntent.getStringExtra(EXTRA_SOUND_FILE_NAME));
            } catch (Throwable e) {
                /* ignore */
            }

            Notification cNotification = new Notification(nIconId, strText, System.currentTimeMillis());
            if (cSoundUri != null) {
                cNotification.sound = cSoundUri;
            }
            // Auto-cancel removes the notification once the user taps it.
            cNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Tapping opens the activity class whose name was recorded at scheduling time. A class
            // that cannot be loaded throws, and the outer catch drops the whole notification.
            final Intent cActivityIntent = new Intent(cContext, Class.forName(strActivityClassName));
            final PendingIntent cPendingIntent = PendingIntent.getActivity(cContext, 0, cActivityIntent, 0);
            cNotification.setLatestEventInfo(cContext, strText, strActionText, cPendingIntent);
            cNotificationManager.notify(nNotificationId, cNotification);
        } catch (Throwable e) {
            /* ignore */
        }
    }

    /**
     * Sets a one-shot alarm nFireTimeSeconds from now; for example, 3600 fires one hour after the
     * call. Null text, action text or sound name is left out of the extras, and onReceive then
     * falls back to an empty string or no sound.
     */
    public static void scheduleNotification(final int nNotificationId, final int nFireTimeSeconds, final String strText,
            final String strActionText, final String strSoundFileName) {
        try {
            final AlarmManager cAlarmManager = (AlarmManager) s_cMainActivity.getSystemService("alarm");
            final Intent cIntent = new Intent(s_cMainActivity, LocalNotificationManager.class);
            cIntent.putExtra(EXTRA_NOTIFICATION_ID, nNotificationId);
            cIntent.putExtra(EXTRA_ICON_ID, s_nIconId);
            cIntent.putExtra(EXTRA_ACTIVITY_CLASS_NAME, s_cMainActivity.getClass().getName());
            if (strText != null) {
                cIntent.putExtra(EXTRA_TEXT, strText);
            }
            if (strActionText != null) {
                cIntent.putExtra(EXTRA_ACTION_TEXT, strActionText);
            }
            if (strSoundFileName != null) {
                cIntent.putExtra(EXTRA_SOUND_FILE_NAME, strSoundFileName);
            }

            // The notification id doubles as the request code, so each id has its own alarm slot.
            // FLAG_CANCEL_CURRENT replaces any earlier intent for that id with the new extras, and
            // the cancel drops any alarm still pending for it before the new one is set.
            final PendingIntent cPendingIntent = PendingIntent.getBroadcast(s_cMainActivity, nNotificationId, cIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            cAlarmManager.cancel(cPendingIntent);

            final Calendar cCalendar = Calendar.getInstance();
            // Calendar carries the offset, so seconds past 59 roll over into minutes, hours and
            // days.
            cCalendar.add(Calendar.SECOND, nFireTimeSeconds);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            cAlarmManager.set(AlarmManager.RTC_WAKEUP, cCalendar.getTimeInMillis(), cPendingIntent);
        } catch (Throwable e) {
            /* ignore */
        }
    }

    public static void removeNotification(final int nNotificationId) {
        try {
            final AlarmManager cAlarmManager = (AlarmManager) s_cMainActivity.getSystemService("alarm");
            // This intent carries no extras yet still matches the scheduled one, because
            // PendingIntent matching ignores extras; the same component and request code are
            // enough.
            final Intent cIntent = new Intent(s_cMainActivity, LocalNotificationManager.class);
            final PendingIntent cPendingIntent = PendingIntent.getBroadcast(s_cMainActivity, nNotificationId, cIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            cAlarmManager.cancel(cPendingIntent);
        } catch (Throwable e) {
            /* ignore */
        }

        // Also removes the notification if it is already showing. This is in a separate try so
        // that a failure in the alarm cancel does not skip it.
        try {
            getNotificationManager(s_cMainActivity).cancel(nNotificationId);
        } catch (Throwable e) {
            /* ignore */
        }
    }

    private static NotificationManager getNotificationManager(Context cContext) {
        // "notification" and "alarm" are the values of Context.NOTIFICATION_SERVICE and
        // Context.ALARM_SERVICE.
        return (NotificationManager) cContext.getSystemService("notification");
    }

}
