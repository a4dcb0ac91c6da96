/*
 * Handles the push that says a call was answered, acting on the call notification id given in
 * spoon-callNotId. If IncomingCallActivity is running, an "answer" broadcast limited to this app's
 * package carries that id to it; otherwise the notification posted under that id is cancelled
 * directly. In every case the returned builder comes from buildHiddenNotification, whose minimum
 * priority is the level SpoonPushNotification.postNotification refuses to post, so this push shows
 * nothing of its own.
 */
package com.selrevex.spoon.pushNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;
import com.selrevex.spoon.IncomingCallActivity;
import com.selrevex.spoon.utils.AndroidUtils;
import com.selrevex.spoon.utils.NumberUtils;

public class AnsweredCallSpoonNotification extends SpoonPushNotification {
  public static final String TAG = AnsweredCallSpoonNotification.class.getSimpleName();
  public static final String PAYLOAD_SPOON_PARAM_CALL_NOTIFICATION_ID = "spoon-callNotId";

  public AnsweredCallSpoonNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper) {
    super(context, bundle, appLifecycleFacade, appLaunchHelper, jsIoHelper);
  }

  protected Notification.Builder getNotificationBuilder(PendingIntent intent) {

    String callNotId = this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_CALL_NOTIFICATION_ID);
    Log.w(TAG, "CALL NOT ID: " + callNotId);
    // When isInteger rejects the id, for example because the key is missing, neither the broadcast
    // nor the cancel happens and only the hidden builder is returned.
    if(NumberUtils.isInteger(callNotId)) {
      if(AndroidUtils.isActivityRunning(mContext, IncomingCallActivity.class)) {
        Log.w(TAG, "INCOMING CALL ACTIVITY IS RUNNING");
        Intent answeredIntent = new Intent("answer");
        answeredIntent.setPackage(mContext.getPackageName());
        answeredIntent.putExtras(getIntentArguments());
        mContext.sendBroadcast(answeredIntent);
      } else {
        Log.w(TAG, "INCOMING CALL ACTIVITY IS NOT RUNNING");
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // parseInt is reached only after the isInteger check above has accepted the same string.
        notificationManager.cancel(Integer.parseInt(callNotId));
      }
    }

    return SpoonPushNotification.buildHiddenNotification(mContext);
  }

  /**
   * Extras for the answer broadcast: the call notification id under notificationId, or null when
   * the payload lacks spoon-callNotId.
   */
  protected Bundle getIntentArguments() {
    Bundle args = new Bundle();
    args.putString("notificationId", this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_CALL_NOTIFICATION_ID));
    return args;
  }
}
