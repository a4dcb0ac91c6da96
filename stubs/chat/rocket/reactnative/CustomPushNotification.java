/*
 * Posts the payload's title and message as a notification under notId, whose launch intent carries
 * the bundle; a notId that is not a number throws.
 */
package chat.rocket.reactnative;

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
import com.wix.reactnativenotifications.core.notification.IPushNotification;

/**
 * Stand-in for the host chat app's push notification: it shows the payload's title and message
 * under the payload's notId. The call handlers of this module extend it.
 */
public class CustomPushNotification implements IPushNotification {
  public static final String CHANNEL_ID = "rocketchatrn_channel_01";

  protected final Context mContext;
  protected final Bundle mBundle;

  /**
   * This stub ignores the three helpers, which the host app's class hands on to the library's push
   * notification that it extends.
   */
  public CustomPushNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper) {
    this.mContext = context;
    this.mBundle = bundle;
  }

  @Override
  public void onReceived() throws InvalidNotificationException {
    int notificationId;
    try {
      notificationId = Integer.parseInt(mBundle.getString("notId"));
    } catch (NumberFormatException e) {
      throw new InvalidNotificationException("notId is not a number: " + mBundle.getString("notId"));
    }
    Intent launchIntent = new Intent(Intent.ACTION_MAIN).setPackage(mContext.getPackageName()).putExtras(mBundle);
    PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    postNotification(notificationId, getNotificationBuilder(contentIntent).build());
  }

  protected Notification.Builder getNotificationBuilder(PendingIntent intent) {
    Notification.Builder builder = new Notification.Builder(mContext)
      .setContentTitle(mBundle.getString("title"))
      .setContentText(mBundle.getString("message"))
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentIntent(intent)
      .setAutoCancel(true);
    notificationChannel(builder);
    return builder;
  }

  protected void notificationChannel(Notification.Builder builder) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH));
      builder.setChannelId(CHANNEL_ID);
    }
  }

  protected void postNotification(int notificationId, Notification notification) {
    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(notificationId, notification);
  }
}
