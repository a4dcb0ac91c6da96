/*
 * Checks under Robolectric how SpoonPushNotification.newInstance chooses a handler from the
 * payload's "spoon" flag and ejson messageType, and how it decrypts an "encrypted" field first. It
 * also follows the call handlers end to end through the CallPushes helpers, which build payloads
 * and feed them in. A MockWebServer records the REST reports the handlers send, and the shadow
 * notification manager shows which notifications were posted or cancelled, by id.
 */
package com.selrevex.spoon.pushNotifications;

import static com.selrevex.spoon.CallPushes.callEnded;
import static com.selrevex.spoon.CallPushes.context;
import static com.selrevex.spoon.CallPushes.incomingCall;
import static com.selrevex.spoon.CallPushes.receive;
import static com.selrevex.spoon.CallPushes.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import chat.rocket.reactnative.CustomPushNotification;

import com.selrevex.spoon.CallPushes;
import com.selrevex.spoon.IncomingCallActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SpoonPushNotificationTest {
  /**
   * Payloads are built with this host; the expected avatar URL is HOST plus "/avatar/alice", and
   * the expected workspace name is the host without its scheme.
   */
  private static final String HOST = "https://chat.example.org";

  /**
   * As a JUnit rule the server starts before each test and shuts down after it, so queued
   * responses and recorded requests never carry over between tests.
   */
  @Rule
  public final MockWebServer server = new MockWebServer();

  /**
   * Reads notifications posted through the Robolectric context by their int id, so tests can look
   * up a call by its notId.
   */
  private final ShadowNotificationManager notifications = shadowOf(context().getSystemService(NotificationManager.class));

  /**
   * Builds the smallest payload the dispatcher reads: the spoon flag plus an ejson whose
   * messageType is left out when null ("{}").
   */
  private static CustomPushNotification dispatch(String spoon, String messageType) {
    Bundle payload = new Bundle();
    payload.putString("spoon", spoon);
    payload.putString("ejson", messageType == null ? "{}" : "{\"messageType\":\"" + messageType + "\"}");
    return SpoonPushNotification.newInstance(context(), payload, null, null);
  }

  @Test
  public void dispatchPicksTheHandlerByMessageType() {
    assertEquals(IncomingCallSpoonNotification.class, dispatch("true", "jitsi_call_started").getClass());
    // Upper-case "TRUE" and "ANSWERED_CALL" still select a handler, so matching the flag and the
    // type ignores case.
    assertEquals(AnsweredCallSpoonNotification.class, dispatch("TRUE", "ANSWERED_CALL").getClass());
    assertEquals(MissedCallSpoonNotification.class, dispatch("true", "Jitsi_Call_Missed").getClass());
    // A call type with the spoon flag off falls back to the host's plain notification.
    assertEquals(CustomPushNotification.class, dispatch("false", "jitsi_call_started").getClass());
    assertEquals(CustomPushNotification.class, dispatch("true", "ignore").getClass());
    // A ringing type has no call handler of its own and falls back like an unknown type.
    assertEquals(CustomPushNotification.class, dispatch("true", "jitsi_call_ringing").getClass());
    assertEquals(CustomPushNotification.class, dispatch("true", null).getClass());
  }

  @Test
  public void encryptedPayloadIsDecryptedAndMergedBeforeDispatch() throws Exception {
    Bundle payload = new Bundle();
    payload.putString("spoon", "true");
    payload.putString("notId", "1");
    payload.putString("encrypted", encrypt("{\"ejson\":\"{\\\"messageType\\\":\\\"jitsi_call_missed\\\"}\",\"notId\":\"5\"}"));
    assertEquals(MissedCallSpoonNotification.class, SpoonPushNotification.newInstance(context(), payload, null, null).getClass());
    assertEquals("5", payload.getString("notId"));
    assertFalse(payload.containsKey("encrypted"));

    Bundle undecryptable = new Bundle();
    undecryptable.putString("spoon", "true");
    // 48 zero bytes do not decrypt to a payload, so the bundle stays as it was, including
    // "encrypted", and dispatch falls back.
    undecryptable.putString("encrypted", Base64.getEncoder().encodeToString(new byte[48]));
    assertEquals(CustomPushNotification.class, SpoonPushNotification.newInstance(context(), undecryptable, null, null).getClass());
    assertTrue(undecryptable.containsKey("encrypted"));
  }

  @Test
  public void incomingCallPushReportsReceivedStartsTheScreenAndPostsAnOngoingNotification() throws Exception {
    // The server's clock runs an hour ahead: its time, not the local one, becomes the received time.
    long serverTime = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
    // The body of the RECEIVED response is read as the server's time in milliseconds.
    server.enqueue(new MockResponse().setBody(String.valueOf(serverTime)));
    Bundle payload = incomingCall("42", HOST);
    // RECEIVED goes to spoon-receivedRestUrl, while spoon-restUrl is passed to the screen
    // unchanged as hangupRestUrl.
    payload.putString("spoon-receivedRestUrl", server.url("/received").toString());
    payload.putString("spoon-restUrl", server.url("/rest").toString());

    Intent started = ring(payload);

    // The report carries the notification id and state as query parameters.
    assertEquals("/received?notId=42&state=RECEIVED", server.takeRequest(1, TimeUnit.SECONDS).getPath());
    assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("42", started.getStringExtra("notificationId"));
    assertEquals("Alice", started.getStringExtra("senderName"));
    assertEquals(HOST + "/avatar/alice", started.getStringExtra("senderAvatarUrl"));
    assertEquals("chat.example.org", started.getStringExtra("workspaceName"));
    assertEquals("room1", started.getStringExtra("rid"));
    assertEquals(server.url("/rest").toString(), started.getStringExtra("hangupRestUrl"));
    long receivedTime = started.getLongExtra("receivedTime", 0);
    // The local clock would be about 3,600,000 ms below serverTime, far outside this 5000 ms
    // window, so the check proves the server's time was used.
    assertTrue(receivedTime <= serverTime && receivedTime > serverTime - 5000);
    Notification notification = notifications.getNotification(42);
    // The call notification is posted under its notId, 42, on the incoming-call channel.
    assertEquals(IncomingCallSpoonNotification.NOTIFICAITON_CHANNEL_ID_INCOMING_CALL, notification.getChannelId());
    // The ongoing flag keeps the ringing call's notification from being swiped away.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
  }

  @Test
  public void onlyAPushWithinTheReceptionTimeoutRings() throws Exception {
    Bundle stale = incomingCall("1", HOST);
    // A push sent 20 s ago is too old: ring returns null and no notification appears, while one
    // sent 1 s ago still rings.
    stale.putString("spoon-notSentTime", String.valueOf(System.currentTimeMillis() - 20000));
    assertNull(ring(stale));
    assertNull(notifications.getNotification(1));

    Bundle fresh = incomingCall("2", HOST);
    fresh.putString("spoon-notSentTime", String.valueOf(System.currentTimeMillis() - 1000));
    assertNotNull(ring(fresh));
    assertNotNull(notifications.getNotification(2));
  }

  @Test
  public void busyDeviceReportsBusyAndRingsNot() throws Exception {
    // Putting the audio mode in communication makes the device count as already in a call.
    context().getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_COMMUNICATION);
    server.enqueue(new MockResponse());
    Bundle payload = incomingCall("42", HOST);
    payload.putString("spoon-restUrl", server.url("/rest").toString());

    assertNull(ring(payload));

    // BUSY is reported to spoon-restUrl, the same URL that otherwise becomes the hang-up URL.
    assertEquals("/rest?notId=42&state=BUSY", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    assertEquals(0, notifications.size());
  }

  @Test
  public void answeredPushClosesTheRunningScreenElseCancelsTheCallNotification() throws Exception {
    ring(incomingCall("7", HOST));
    // The third argument is the ringing call's id; with no screen running, both the call's
    // notification and the answered push's own id are absent.
    receive(callEnded("jitsi_call_answered", "8", "7"));
    assertEquals(0, notifications.size());

    // Once the screen runs, the handler broadcasts "answer" with the call's id instead. Index 0
    // shows the earlier part of the test sent no broadcast.
    CallPushes.incomingCallScreenRuns();
    receive(callEnded("jitsi_call_answered", "10", "9"));
    Intent answer = shadowOf(context()).getBroadcastIntents().get(0);
    assertEquals("answer", answer.getAction());
    assertEquals("9", answer.getStringExtra("notificationId"));
    assertNull(notifications.getNotification(10));
  }

  @Test
  public void missedPushEndsTheRingingCallAndShowsAMissedCall() throws Exception {
    ring(incomingCall("7", HOST));
    // A missed push cancels the ringing call's notification and posts its own under its own id,
    // with text built from the sender's name.
    receive(callEnded("jitsi_call_missed", "8", "7"));
    assertNull(notifications.getNotification(7));
    Notification missed = notifications.getNotification(8);
    assertEquals(MissedCallSpoonNotification.NOTIFICAITON_CHANNEL_ID_MISSED_CALL, missed.getChannelId());
    assertEquals("Alice called", missed.extras.getString(Notification.EXTRA_TEXT));

    CallPushes.incomingCallScreenRuns();
    receive(callEnded("jitsi_call_missed", "11", "9"));
    // With the screen running, the screen is told to finish, and the missed-call notification is
    // still posted.
    assertEquals("finish", shadowOf(context()).getBroadcastIntents().get(0).getAction());
    assertNotNull(notifications.getNotification(11));
    // A call id that is not an integer stops the missed-call notification from being posted.
    receive(callEnded("jitsi_call_missed", "12", "not-an-id"));
    assertNull(notifications.getNotification(12));
  }

  /**
   * Encrypts as the server does: Base64 of the IV and the AES/CBC cipher text, with the SHA-256 of
   * the secret key as the AES key.
   */
  private static String encrypt(String json) throws Exception {
    // A fresh random 16-byte IV for each message, carried at the front of the output because CBC
    // needs it to decrypt.
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    // SHA-256 yields 32 bytes, so the cipher runs as AES-256.
    byte[] key = MessageDigest.getInstance("SHA-256").digest("YOUR_SECRET_KEY".getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] cipherText = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
    // Layout is IV then cipher text: for example, 60 bytes of JSON pad to 64, giving 80 bytes
    // before Base64.
    byte[] data = new byte[iv.length + cipherText.length];
    System.arraycopy(iv, 0, data, 0, iv.length);
    System.arraycopy(cipherText, 0, data, iv.length, cipherText.length);
    return Base64.getEncoder().encodeToString(data);
  }
}
