package com.selrevex.spoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import chat.rocket.reactnative.CustomPushNotification;

import com.selrevex.spoon.pushNotifications.SpoonPushNotification;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

/**
 * Call pushes as the host app receives them, handed on as the host app does.
 */
public final class CallPushes {

  public static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  public static Bundle incomingCall(String notId, String host) {
    Bundle payload = new Bundle();
    payload.putString("spoon", "true");
    payload.putString("notId", notId);
    payload.putString("title", "Incoming call");
    payload.putString("message", "Alice is calling");
    payload.putString("ejson", "{\"messageType\":\"jitsi_call_started\",\"host\":\"" + host + "\",\"rid\":\"room1\","
      + "\"sender\":{\"username\":\"alice\",\"name\":\"Alice\"},\"recipientName\":\"Bob\","
      + "\"recipientAvatarUrl\":\"" + host + "/avatar/bob\",\"jitsiRoomUrl\":\"https://meet.example.org/room1\"}");
    return payload;
  }

  /**
   * An answered or missed call push for the incoming call notified under callNotId.
   */
  public static Bundle callEnded(String messageType, String notId, String callNotId) {
    Bundle payload = new Bundle();
    payload.putString("spoon", "true");
    payload.putString("notId", notId);
    payload.putString("title", "Missed call");
    payload.putString("message", "Alice called");
    payload.putString("spoon-callNotId", callNotId);
    payload.putString("ejson", "{\"messageType\":\"" + messageType + "\"}");
    return payload;
  }

  public static CustomPushNotification receive(Bundle payload) throws Exception {
    CustomPushNotification notification = SpoonPushNotification.newInstance(context(), payload, null, null);
    notification.onReceived();
    return notification;
  }

  /**
   * Receives an incoming call push and returns the intent that started the call screen.
   */
  public static Intent ring(Bundle payload) throws Exception {
    receive(payload);
    return shadowOf(context()).getNextStartedActivity();
  }

  /**
   * Lists a task of this app with the incoming call screen, as Android does while it runs.
   */
  public static void incomingCallScreenRuns() {
    ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
    info.baseActivity = new ComponentName(context(), IncomingCallActivity.class);
    ActivityManager.AppTask task = ShadowAppTask.newInstance();
    shadowOf(task).setTaskInfo(info);
    shadowOf(context().getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
  }
}
