/*
 * Handles an incoming-call push. onReceived reports delivery, or a busy state, to a REST URL from
 * the payload, then derives receivedTime and sentTime before it calls super.onReceived().
 * notificationChannel and getNotificationBuilder both apply the same ring test: the device is not
 * busy and receivedTime minus sentTime is below receptionTimeout. When the test passes, the code
 * starts the full-screen IncomingCallActivity and returns a low-priority ongoing notification.
 * Otherwise it uses the hidden notification and the ignore channel. getIntentContentArguments
 * flattens payload and ejson fields into the activity's extras.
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
import android.util.Log;

import chat.rocket.reactnative.Ejson;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;
import com.wix.reactnativenotifications.core.notification.IPushNotification;
import com.selrevex.spoon.IncomingCallActivity;
import com.selrevex.spoon.utils.AndroidUtils;
import com.selrevex.spoon.utils.BundleUtils;
import com.selrevex.spoon.utils.JsonUtils;
import com.selrevex.spoon.utils.RestUtils;

import java.net.URL;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallSpoonNotification extends SpoonPushNotification {
  public static final String TAG = IncomingCallSpoonNotification.class.getSimpleName();
  public static final String PAYLOAD_PARAM_EJSON = "ejson";
  public static final String PAYLOAD_PARAM_NOTIFICATION_ID = "notId";
  public static final String PAYLOAD_PARAM_SENT_TIME = "spoon-notSentTime";
  public static final String PAYLOAD_PARAM_IMAGE = "image";
  public static final String PAYLOAD_EJSON_PARAM_SENDER = "sender";
  public static final String PAYLOAD_EJSON_PARAM_SENDER_NAME = "senderName";
  public static final String PAYLOAD_EJSON_PARAM_ROOM_ID = "rid";
  public static final String PAYLOAD_SENDER_PARAM_USERNAME = "username";
  public static final String PAYLOAD_SENDER_PARAM_NAME = "name";
  public static final String PAYLOAD_EJSON_PARAM_HOST = "host";
  public static final String PAYLOAD_SPOON_PARAM_REST_URL = "spoon-restUrl";
  public static final String PAYLOAD_SPOON_PARAM_RECEIVED_REST_URL = "spoon-receivedRestUrl";
  public static final String PAYLOAD_EJSON_PARAM_RECIPIENT_NAME = "recipientName";
  public static final String PAYLOAD_EJSON_PARAM_RECIPIENT_AVATAR_URL = "recipientAvatarUrl";
  public static final String PAYLOAD_SPOON_PARAM_RECEPTION_TIMEOUT = "spoon-receptionTimeout";
  public static final String PAYLOAD_SPOON_PARAM_RINGING_REST_URL = "spoon-ringingRestUrl";
  public static final String PAYLOAD_SPOON_PARAM_HANGUP_REST_URL = "spoon-hangupRestUrl";
  public static final String PAYLOAD_SPOON_PARAM_NOTIFICATION_TIMEOUT = "spoon-notTimeout";
  public static final String PAYLOAD_EJSON_PARAM_JITSI_ROOM_URL = "jitsiRoomUrl";
  public static final String PAYLOAD_SPOON_PARAM_SOUND_NAME = "spoon-sound";
  public static final String PAYLOAD_SPOON_PARAM_SOUND_LOOP = "spoon-sound-loop";
  public static final String PAYLOAD_SPOON_PARAM_VIBRATE = "spoon-vibrate";
  /**
   * Used when spoon-receptionTimeout is absent; milliseconds, matching the Date-based arithmetic
   * in onReceived.
   */
  public static final long DEFAULT_RECEPTION_TIMEOUT = 15000l;
  public static final String NOTIFICAITON_CHANNEL_ID_INCOMING_CALL = "rocketchatrn_channel_incoming_call";
  /**
   * Created once per process on API 26 and above at low importance; it stays null on older
   * versions, where every channel call is skipped.
   */
  private static NotificationChannel NOTIFICATION_CHANNEL_INCOMING_CALL;

  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NOTIFICATION_CHANNEL_INCOMING_CALL = new NotificationChannel(
              NOTIFICAITON_CHANNEL_ID_INCOMING_CALL, NOTIFICAITON_CHANNEL_NAME,
              NotificationManager.IMPORTANCE_LOW);
    }
  }

  /**
   * Server-reported receipt time minus the request's duration; stays 0 when the device is busy or
   * when the request throws.
   */
  protected long receivedTime;
  /**
   * Sent time from spoon-notSentTime, or receivedTime when that key is absent.
   */
  protected long sentTime;
  protected long receptionTimeout;
  /**
   * True when a phone call or video call is already active; this alone forces the hidden path.
   */
  protected boolean isBusy;

  public IncomingCallSpoonNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper) {
    super(context, bundle, appLifecycleFacade, appLaunchHelper, jsIoHelper);
  }

  /**
   * Without notId nothing is computed and super.onReceived() is never called, so this method does
   * nothing for such payloads.
   */
  public void onReceived() throws IPushNotification.InvalidNotificationException {
    if (this.mNotificationBundle.containsKey(PAYLOAD_PARAM_NOTIFICATION_ID)) {
      try {
        this.receptionTimeout = BundleUtils.getLongFromString(this.mNotificationBundle, PAYLOAD_SPOON_PARAM_RECEPTION_TIMEOUT, DEFAULT_RECEPTION_TIMEOUT);
        Log.w(TAG, "RECEPTION TIMEOUT: " + this.receptionTimeout);

        isBusy = AndroidUtils.isCallActive(mContext) || AndroidUtils.isVideoCallActive(mContext);

        // spoon-receivedRestUrl is preferred; when it is blank, the general spoon-restUrl is used
        // for both the received and the busy report.
        String restUrl = this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_RECEIVED_REST_URL);
        if(StringUtils.isBlank(restUrl)) {
          restUrl = this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_REST_URL);
        }
        if(!isBusy) {
          long reqStartTime = (new Date()).getTime();
          this.receivedTime = RestUtils.notifyReceived(restUrl, this.mNotificationBundle.getString(PAYLOAD_PARAM_NOTIFICATION_ID), 5000);
          // Example: the server reports 1000500 and the request took 300 ms, so receivedTime
          // becomes 1000200.
          long reqEndTime = (new Date()).getTime();
          // subtract the request duration from the time reported by the server
          this.receivedTime = this.receivedTime - (reqEndTime - reqStartTime);
        } else {
          // A busy device reports BUSY instead and leaves receivedTime at 0.
          RestUtils.notifyServer(restUrl, this.mNotificationBundle.getString(PAYLOAD_PARAM_NOTIFICATION_ID), "BUSY");
        }

        Log.w(TAG, "RECEIVED TIME: " + this.receivedTime);
        // Read once receivedTime is known: a payload without a sent time counts as sent on receipt.
        this.sentTime = BundleUtils.getLongFromString(this.mNotificationBundle, PAYLOAD_PARAM_SENT_TIME, this.receivedTime);
        Log.w(TAG, "SENT TIME: " + this.sentTime);
      } catch (Throwable e) {
        e.printStackTrace();
      }
      super.onReceived();
    }
  }

  /**
   * Channel choice repeats the ring test from getNotificationBuilder. A ringing call gets the
   * low-importance incoming-call channel and any other case gets the minimum-importance ignore
   * channel. Nothing happens below API 26.
   */
  protected void notificationChannel(Notification.Builder notificationBuilder) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      if((this.receivedTime - this.sentTime) < this.receptionTimeout && !this.isBusy) {
        notificationManager.createNotificationChannel(NOTIFICATION_CHANNEL_INCOMING_CALL);
        notificationBuilder.setChannelId(NOTIFICAITON_CHANNEL_ID_INCOMING_CALL);
      } else {
        notificationManager.createNotificationChannel(NOTIFICATION_CHANNEL_IGNORE);
        notificationBuilder.setChannelId(NOTIFICAITON_CHANNEL_ID_IGNORE);
      }
    }
  }

  protected Notification.Builder getNotificationBuilder(PendingIntent intent) {
    Notification.Builder notificationBuilder;

    // Example: receivedTime 1000200 and sentTime 990000 give 10200, which is below 15000, so the
    // call rings; a sentTime of 980000 gives 20200 and the hidden notification.
    if((this.receivedTime - this.sentTime) < this.receptionTimeout && !this.isBusy) {
      Intent incomingCallIntent = new Intent();
      incomingCallIntent.setClassName(IncomingCallActivity.class.getPackage().getName(), IncomingCallActivity.class.getName());
      // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK together with it
      // clears any existing task of the activity before launch.
      incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The content intent supplied by the caller goes to the activity as the pendingIntent extra.
      incomingCallIntent.putExtra("pendingIntent", intent);
      incomingCallIntent.putExtras(getIntentContentArguments());

      // The activity is started at once here, and the same intent is also wrapped below as the
      // notification's pending intent.
      this.mContext.startActivity(incomingCallIntent);
      // Request code 0 with FLAG_UPDATE_CURRENT makes each later incoming call reuse this pending
      // intent and replace its extras with the newest call's.
      PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(mContext, 0, incomingCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      // The superclass builds the visible notification around fullScreenPendingIntent instead of
      // the caller's intent. It is then made ongoing and not auto-cancelled, so a tap or swipe
      // does not remove it.
      notificationBuilder = super.getNotificationBuilder(fullScreenPendingIntent);
      notificationBuilder.setAutoCancel(false);
      notificationBuilder.setPriority(Notification.PRIORITY_LOW).setOngoing(true);
    } else {
      notificationBuilder = SpoonPushNotification.buildHiddenNotification(mContext);
    }

    return notificationBuilder;
  }

  /**
   * Builds the extras for IncomingCallActivity. Optional fields are written only when present, so
   * absent data shows up as missing keys. notificationId and receivedTime are always written, and
   * notificationId may be null.
   */
  protected Bundle getIntentContentArguments() {
    Bundle args = new Bundle();

    String restUrl = this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_REST_URL);
    String ringingRestUrl = this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_RINGING_REST_URL);
    String hangupRestUrl = this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_HANGUP_REST_URL);
    // Boxed because the value can be null; the null case is handled just below by leaving the key
    // out.
    Long notificationTimeout = BundleUtils.getLongFromString(this.mNotificationBundle, PAYLOAD_SPOON_PARAM_NOTIFICATION_TIMEOUT);
    JSONObject jejson;
    try {
      // Malformed or missing ejson becomes an empty object, so every ejson lookup below finds
      // nothing instead of failing.
      jejson = new JSONObject(this.mNotificationBundle.getString(PAYLOAD_PARAM_EJSON, "{}"));
    } catch (Throwable e) {
      jejson = new JSONObject();
    }

    args.putString("notificationId", this.mNotificationBundle.getString(PAYLOAD_PARAM_NOTIFICATION_ID));
    if(notificationTimeout != null) {
      args.putLong("notificationTimeout", notificationTimeout);
    }
    args.putLong("receivedTime", this.receivedTime);

    // A specific ringing or hangup URL wins; the general spoon-restUrl fills in for either one
    // when it is blank.
    if(StringUtils.isNotBlank(ringingRestUrl)) {
      args.putString("ringingRestUrl", ringingRestUrl);
    } else if(StringUtils.isNotBlank(restUrl)) {
      args.putString("ringingRestUrl", restUrl);
    }

    if(StringUtils.isNotBlank(hangupRestUrl)) {
      args.putString("hangupRestUrl", hangupRestUrl);
    } else if(StringUtils.isNotBlank(restUrl)) {
      args.putString("hangupRestUrl", restUrl);
    }
    
    if (this.mNotificationBundle.containsKey(PAYLOAD_PARAM_IMAGE)) {
      args.putString("workspaceIconUrl", this.mNotificationBundle.getString(PAYLOAD_PARAM_IMAGE));
    }
    if(jejson.has(PAYLOAD_EJSON_PARAM_HOST)) {
      try {
        // Only the host part of the ejson host URL becomes workspaceName; an unparsable value
        // leaves that key unset.
        URL url = new URL(jejson.getString(PAYLOAD_EJSON_PARAM_HOST));
        args.putString("workspaceName", url.getHost());
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    if(jejson.has(PAYLOAD_EJSON_PARAM_ROOM_ID)) {
      try {
        args.putString("rid", jejson.getString(PAYLOAD_EJSON_PARAM_ROOM_ID));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Sender name order: ejson senderName first, then sender.name, then sender.username. A sender
    // that is not a JSON object throws, which leaves the name null.
    String senderName = null;
    try {
      if(jejson.has(PAYLOAD_EJSON_PARAM_SENDER_NAME)) {
        senderName = jejson.getString(PAYLOAD_EJSON_PARAM_SENDER_NAME);
      } else if(jejson.has(PAYLOAD_EJSON_PARAM_SENDER)) {
        JSONObject jsender = jejson.getJSONObject(PAYLOAD_EJSON_PARAM_SENDER);

        if(jsender.has(PAYLOAD_SENDER_PARAM_NAME)) {
          senderName = jsender.getString(PAYLOAD_SENDER_PARAM_NAME);
        } else if(jsender.has(PAYLOAD_SENDER_PARAM_USERNAME)) {
          senderName = jsender.getString(PAYLOAD_SENDER_PARAM_USERNAME);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    if(senderName != null) {
      args.putString("senderName", senderName);
    }
    // The avatar comes from the Ejson class's getAvatarUri, parsed with Gson from the same ejson
    // string rather than from the org.json object above.
    Ejson ejson = JsonUtils.GSON.fromJson(this.mNotificationBundle.getString(PAYLOAD_PARAM_EJSON, "{}"), Ejson.class);
    if(StringUtils.isNotBlank(ejson.getAvatarUri())) {
      args.putString("senderAvatarUrl", ejson.getAvatarUri());
    }
    if(jejson.has(PAYLOAD_EJSON_PARAM_RECIPIENT_NAME)) {
      try {
        args.putString("recipientName", jejson.getString(PAYLOAD_EJSON_PARAM_RECIPIENT_NAME));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if(jejson.has(PAYLOAD_EJSON_PARAM_RECIPIENT_AVATAR_URL)) {
      try {
        args.putString("recipientAvatarUrl", jejson.getString(PAYLOAD_EJSON_PARAM_RECIPIENT_AVATAR_URL));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if(jejson.has(PAYLOAD_EJSON_PARAM_JITSI_ROOM_URL)) {
      try {
        args.putString("jitsiRoomUrl", jejson.getString(PAYLOAD_EJSON_PARAM_JITSI_ROOM_URL));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // soundLoop is considered only when a sound is given. soundLoop and vibrate are written only
    // when the payload says "false" in any letter case; otherwise the keys are left out.
    String sound = this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_SOUND_NAME);
    if(StringUtils.isNotBlank(sound)) {
      args.putString("sound", sound);
      if("false".equalsIgnoreCase(this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_SOUND_LOOP))) {
        args.putBoolean("soundLoop", false);
      }
    }
    if("false".equalsIgnoreCase(this.mNotificationBundle.getString(PAYLOAD_SPOON_PARAM_VIBRATE))) {
      args.putBoolean("vibrate", false);
    }

    return args;
  }
}
