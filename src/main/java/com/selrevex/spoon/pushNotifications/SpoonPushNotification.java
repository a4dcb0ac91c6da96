/*
 * Serves as the base class for the call push notifications and holds the factory that picks one.
 * newInstance checks the spoon flag and decrypts an encrypted payload into the same bundle. It
 * then reads ejson.messageType and builds the matching subclass. Non-spoon payloads, types without
 * their own class and any error fall back to the plain CustomPushNotification. Subclasses share
 * the notification bundle and the ignore channel, and they return buildHiddenNotification's
 * minimum-priority builder when nothing should show. postNotification drops notifications at that
 * priority, so hiding depends on priority rather than on skipping the build.
 */
package com.selrevex.spoon.pushNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import chat.rocket.reactnative.CustomPushNotification;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;
import com.selrevex.spoon.R;
import com.selrevex.spoon.enums.NotificationType;
import com.selrevex.spoon.utils.EncryptionUtils;
import com.selrevex.spoon.utils.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public abstract class SpoonPushNotification extends CustomPushNotification {
  public static final String TAG = SpoonPushNotification.class.getSimpleName();
  public static final String PAYLOAD_PARAM_EJSON = "ejson";
  public static final String PAYLOAD_EJSON_PARAM_MESSAGE_TYPE = "messageType";
  public static final String PAYLOAD_PARAM_SPOON = "spoon";
  public static final String NOTIFICAITON_CHANNEL_NAME = "Spoon";
  public static final String NOTIFICAITON_CHANNEL_ID_IGNORE = "rocketchatrn_channel_ignore";
  private static final String SECRET_KEY = "YOUR_SECRET_KEY";
  /**
   * Minimum-importance channel shared by every hidden notification and by the incoming-call path
   * when it does not ring; null below API 26.
   */
  protected static NotificationChannel NOTIFICATION_CHANNEL_IGNORE;
  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NOTIFICATION_CHANNEL_IGNORE = new NotificationChannel(
        NOTIFICAITON_CHANNEL_ID_IGNORE, NOTIFICAITON_CHANNEL_NAME,
        NotificationManager.IMPORTANCE_MIN);
    }
  }
  /**
   * The bundle the superclass received; when built through newInstance, decrypted keys have
   * already been merged into it.
   */
  protected Bundle mNotificationBundle;

  protected SpoonPushNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper) {
    super(context, bundle, appLifecycleFacade, appLaunchHelper, jsIoHelper);
    this.mNotificationBundle = bundle;
  }

  /**
   * Empty title and text at PRIORITY_MIN. postNotification below uses that priority to drop the
   * notification, so raising it here would make hidden notifications visible.
   */
  protected static Notification.Builder buildHiddenNotification(Context context) {
    Notification.Builder notificationBuilder = (new Notification.Builder(context))
      .setContentTitle("")
      .setContentText("")
      .setSmallIcon(R.drawable.ic_notification)
      .setPriority(Notification.PRIORITY_MIN)
      .setAutoCancel(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(NOTIFICATION_CHANNEL_IGNORE);
      notificationBuilder.setChannelId(NOTIFICAITON_CHANNEL_ID_IGNORE);
    }
    return notificationBuilder;
  }

  // hidden notifications (minimum priority) are never posted
  @Override
  protected void postNotification(int notificationId, Notification notification) {
    // Reads the priority field set by setPriority; PRIORITY_LOW from a ringing call is above the
    // minimum and is still posted.
    if(notification.priority > Notification.PRIORITY_MIN) {
      super.postNotification(notificationId, notification);
    }
  }

  /**
   * A payload counts as spoon only when its spoon value is "true" in any letter case; a null
   * bundle or a missing key means it does not.
   */
  public static boolean isSpoonNotification(Bundle bundle) {
    return bundle != null && "true".equalsIgnoreCase(bundle.getString(PAYLOAD_PARAM_SPOON));
  }

  /**
   * Absent encrypted is a no-op. Otherwise every key of the decrypted JSON string map is written
   * into the same bundle, replacing plain keys of the same name. Failures are only logged: a
   * decrypt failure keeps encrypted, while a parse failure after the removal leaves neither the
   * key nor any new entries.
   */
  private static void decryptBundle(Bundle bundle) {
    if(!bundle.containsKey("encrypted")) {
      return;
    }
    try {
      String decryptedStr = EncryptionUtils.decrypt(SECRET_KEY, bundle.getString("encrypted"));
      bundle.remove("encrypted");
      Map<String,String> decryptedMap = JsonUtils.GSON.fromJson(decryptedStr, JsonUtils.TYPE_HASHMAP_STRING_STRING);
      for (Map.Entry<String, String> entry : decryptedMap.entrySet()) {
        bundle.putString(entry.getKey(), entry.getValue());
      }
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }

  public static CustomPushNotification newInstance(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper) {
    CustomPushNotification notification;
    if(isSpoonNotification(bundle)) {
      try {
        decryptBundle(bundle);
        Log.w("PAYLOAD", "DECRYPTED");
        // Missing ejson parses as an empty object; getString on messageType then throws
        // JSONException, which the catch turns into a CustomPushNotification.
        String ejsonStr = bundle.getString(PAYLOAD_PARAM_EJSON, "{}");
        JSONObject ejson = new JSONObject(ejsonStr);
        if(ejson.has(PAYLOAD_EJSON_PARAM_MESSAGE_TYPE)) {
          Log.w(TAG, ejson.getString(PAYLOAD_EJSON_PARAM_MESSAGE_TYPE));
        } else {
          Log.w(TAG, "EJSON MISSING " + PAYLOAD_EJSON_PARAM_MESSAGE_TYPE);
        }
        // getString throws when messageType is absent, and parse throws for unknown names; both
        // end in the catch below.
        NotificationType nt = NotificationType.parse(ejson.getString(PAYLOAD_EJSON_PARAM_MESSAGE_TYPE));
        Log.w(TAG, "NOTIFICATION TYPE: " + nt.toString());
        // IGNORE, like any type without its own class, gets the plain CustomPushNotification.
        switch (nt) {
          case INCOMING_CALL:
            // Each instance receives a new JsIOHelper.
            notification = new IncomingCallSpoonNotification(context, bundle, appLifecycleFacade, appLaunchHelper, new JsIOHelper());
            break;
          case ANSWERED_CALL:
            notification = new AnsweredCallSpoonNotification(context, bundle, appLifecycleFacade, appLaunchHelper, new JsIOHelper());
            break;
          case MISSED_CALL:
            notification = new MissedCallSpoonNotification(context, bundle, appLifecycleFacade, appLaunchHelper, new JsIOHelper());
            break;
          default:
            notification = new CustomPushNotification(context, bundle, appLifecycleFacade, appLaunchHelper, new JsIOHelper());
            break;
        }
      } catch (Throwable e) {
        e.printStackTrace();
        notification = new CustomPushNotification(context, bundle, appLifecycleFacade, appLaunchHelper, new JsIOHelper());
      }
    } else {
      notification = new CustomPushNotification(context, bundle, appLifecycleFacade, appLaunchHelper, new JsIOHelper());
    }
    return notification;
  }
}
