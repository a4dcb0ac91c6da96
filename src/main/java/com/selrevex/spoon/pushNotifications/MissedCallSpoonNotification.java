/*
 * Handles the missed-call push. When spoon-callNotId holds an integer, it ends that call's
 * ringing: it sends a "finish" broadcast if IncomingCallActivity is running, or else cancels the
 * notification posted under that id. It then builds a normal visible notification. Without an
 * integer id it returns only the hidden builder. Missed-call notifications use their own
 * high-importance channel on API 26 and above.
 */
package com.selrevex.spoon.pushNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;
import com.selrevex.spoon.IncomingCallActivity;
import com.selrevex.spoon.utils.AndroidUtils;
import com.selrevex.spoon.utils.NumberUtils;

public class MissedCallSpoonNotification extends SpoonPushNotification {
  public static final String TAG = MissedCallSpoonNotification.class.getSimpleName();
  public static final String PAYLOAD_SPOON_PARAM_CALL_NOTIFICATION_ID = "spoon-callNotId";
  public static final String NOTIFICAITON_CHANNEL_ID_MISSED_CALL = "rocketchatrn_channel_missed_call";

  /**
   * Built once on API 26 and above at high importance, unlike the low-importance incoming-call
   * channel; null on older versions.
   */
  private static NotificationChannel NOTIFICATION_CHANNEL_MISSED_CALL;

  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NOTIFICATION_CHANNEL_MISSED_CALL = new NotificationChannel(
              NOTIFICAITON_CHANNEL_ID_MISSED_CALL, NOTIFICAITON_CHANNEL_NAME,
              NotificationManager.IMPORTANCE_HIGH);
    }
  }

  public MissedCallSpoonNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper) {
    super(context, bundle, appLifecycleFacade, appLaunchHelper, jsIoHelper);
  }

  /**
   * Channels exist only from API 26 on, so older versions leave the builder untouched.
   */
  protected void notificationChannel(Notification.Builder notificationBuilder) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(NOTIFICATION_CHANNEL_MISSED_CALL);
      notificationBuilder.setChannelId(NOTIFICAITON_CHANNEL_ID_MISSED_CALL);
    }
  }

  protected Notification.Builder getNotificationBuilder(PendingIntent intent) {
    Notification.Builder notificationBuilder;
    String callNotificationId = this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_CALL_NOTIFICATION_ID);
    // The isInteger check gates both the cleanup and the visible notification; a missing or
    // non-numeric id yields the minimum-priority builder that postNotification skips.
    if(NumberUtils.isInteger(callNotificationId)) {

      if(AndroidUtils.isActivityRunning(mContext, IncomingCallActivity.class)) {
        // The broadcast is limited to this app's package and carries the call notification id
        // under notificationId.
        Intent finishIntent = new Intent("finish");
        finishIntent.setPackage(mContext.getPackageName());
        finishIntent.putExtras(getIntentArguments());
        mContext.sendBroadcast(finishIntent);
      } else {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Integer.parseInt(callNotificationId));
      }

      // The visible missed-call notification keeps the caller's content intent.
      notificationBuilder = super.getNotificationBuilder(intent);

    } else {
      notificationBuilder = SpoonPushNotification.buildHiddenNotification(mContext);
    }
    return notificationBuilder;
  }

  /**
   * Extras for the finish broadcast, using the same notificationId key as the answer broadcast in
   * AnsweredCallSpoonNotification.
   */
  protected Bundle getIntentArguments() {
    Bundle args = new Bundle();
    args.putString("notificationId", this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_CALL_NOTIFICATION_ID));
    return args;
  }
}
