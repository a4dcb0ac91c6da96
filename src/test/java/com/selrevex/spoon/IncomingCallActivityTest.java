/*
 * Tests the incoming call screen, opening each one from a push through CallPushes.ring so the
 * intent carries what the push handler builds. A MockWebServer plays the workspace: it serves PNGs
 * of distinct widths for the workspace icon and the caller avatar, and it records the ringing and
 * hangup reports, which awaitState finds by their state query. open keeps the ActivityController
 * in a field so a test can destroy the screen and check what it releases. The tests cover
 * lock-screen display, sound, vibration, timeout, broadcasts, answer, hangup and back.
 */
package com.selrevex.spoon;

import static com.selrevex.spoon.CallPushes.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevex.spoon.utils.ResourceUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
  /**
   * As a JUnit rule, the server starts before each test and shuts down after it, so each test gets
   * fresh URLs and an empty request queue.
   */
  @Rule
  public final MockWebServer server = new MockWebServer();

  /**
   * Set by open to the latest screen's controller. Tests that call destroy act on the screen they
   * opened last.
   */
  private ActivityController<IncomingCallActivity> controller;

  @Before
  public void setUp() {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // The two image paths get PNGs of different widths so each view can be checked for the
        // right image: 6 px for the icon, 4 px for alice's avatar. Every other path, including the
        // ringing and hangup reports, gets an empty default response.
        switch (request.getPath()) {
          case "/icon.png":
            return png(6);
          case "/avatar/alice":
            return png(4);
          default:
            return new MockResponse();
        }
      }
    });
    // Android grants the manifest's VIBRATE at install and plays the ringtone in res/raw (a minute long here:
    // the shadow player loops a short sound without end once the clock is advanced).
    shadowOf(context()).grantPermissions(Manifest.permission.VIBRATE);
    // The shadow media player only knows registered sources. Without this, preparing the ringtone
    // would fail in every test.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), ResourceUtils.getUri(context(), R.raw.ringtone)),
      new ShadowMediaPlayer.MediaInfo(60000, 0));
  }

  private static MockResponse png(int width) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Encodes a blank square PNG whose width is the marker the tests compare against.
      ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB), "png", bytes);
      return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private Bundle payload() {
    // server.url("/") ends in a slash. Stripping it keeps host-based URLs from doubling it: host +
    // "/avatar/bob" becomes .../avatar/bob, as answerOpensTheCallScreenWithTheCallsArguments
    // expects.
    Bundle payload = CallPushes.incomingCall("42", server.url("/").toString().replaceAll("/$", ""));
    payload.putString("image", server.url("/icon.png").toString());
    payload.putString("spoon-ringingRestUrl", server.url("/ringing").toString());
    payload.putString("spoon-hangupRestUrl", server.url("/hangup").toString());
    payload.putString("spoon-sound", "ringtone");
    return payload;
  }

  private IncomingCallActivity open(Intent intent) {
    // setup runs create, start and resume, and the idle runs work the screen posted while
    // starting, such as its first status report.
    controller = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  private IncomingCallActivity open(Bundle payload) throws Exception {
    return open(CallPushes.ring(payload));
  }

  /**
   * Skips other requests, such as the image downloads, and returns the path of the first request
   * whose path ends in "state=" plus state. It returns null once no request arrives for 5 seconds.
   */
  private String awaitState(String state) throws InterruptedException {
    RecordedRequest request;
    while ((request = server.takeRequest(5, TimeUnit.SECONDS)) != null) {
      if (request.getPath().endsWith("state=" + state)) {
        return request.getPath();
      }
    }
    return null;
  }

  private static Bitmap bitmapOf(IncomingCallActivity screen, int id) {
    // Fails with an exception unless the view holds a BitmapDrawable, so it also checks that an
    // image was set.
    return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
  }

  private static String textOf(IncomingCallActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void screenShowsTheCallOverTheLockScreenAndRings() throws Exception {
    Intent intent = CallPushes.ring(payload());
    // A time at hour 7 of today is passed as the "now" extra so the screen picks its dawn
    // background, whatever the clock says when the test runs.
    Calendar dawn = Calendar.getInstance();
    dawn.set(Calendar.HOUR_OF_DAY, 7);
    intent.putExtra("now", dawn.getTimeInMillis());

    IncomingCallActivity screen = open(intent);

    assertTrue(shadowOf(screen).getShowWhenLocked());
    assertEquals(server.getHostName(), textOf(screen, R.id.workspaceName));
    assertEquals("Alice", textOf(screen, R.id.callerName));
    assertEquals(6, bitmapOf(screen, R.id.workspaceIcon).getWidth());
    assertEquals(4, bitmapOf(screen, R.id.avatar).getWidth());
    Drawable background = screen.findViewById(R.id.root).getBackground();
    // The background must be the dawn transition drawable loaded from its resource.
    assertEquals(R.drawable.call_background_dawn_transition, shadowOf(background).getCreatedFromResId());
    int transitionNone = 2;
    // The transition must have left the state this test names transitionNone, which means the
    // screen started it.
    assertNotEquals(transitionNone, (int) ReflectionHelpers.getField(background, "mTransitionState"));
    // The ringing report carries the notification id from the payload (42) and the RINGING state
    // as query parameters.
    assertEquals("/ringing?notId=42&state=RINGING", awaitState("RINGING"));
    assertTrue(screen.mediaPlayer.isPlaying());
    assertTrue(screen.mediaPlayer.isLooping());
    assertTrue(shadowOf(screen.vibrator).isVibrating());

    // The background turns back on the main thread, and stops turning once the screen is gone.
    int duration = ReflectionHelpers.getField(background, "mOriginalDuration");
    // One full duration lets the transition reach its end and turn back, which sets mReverse.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
    assertTrue((boolean) ReflectionHelpers.getField(background, "mReverse"));
    controller.destroy();
    // After destroy, another duration passes with mReverse still true. A further turn would flip
    // it, so this shows the turning stopped with the screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
    assertTrue((boolean) ReflectionHelpers.getField(background, "mReverse"));
  }

  @Test
  public void soundThatCannotBePlayedLeavesTheScreenSilent() throws Exception {
    // Registering an IOException for the ringtone's source makes preparing it fail the way an
    // unreadable file would.
    ShadowMediaPlayer.addException(DataSource.toDataSource(context(), ResourceUtils.getUri(context(), R.raw.ringtone)),
      new IOException("unreadable"));

    IncomingCallActivity screen = open(payload());

    // The screen drops its player when the sound fails, and it still shows the caller.
    assertNull(screen.mediaPlayer);
    assertEquals("Alice", textOf(screen, R.id.callerName));
  }

  @Test
  public void callThatAsksForNeitherLoopNorVibrationRingsOnceAndStaysStill() throws Exception {
    Bundle payload = payload();
    // Turning off loop and vibration independently shows that each flag is honoured on its own.
    payload.putString("spoon-sound-loop", "false");
    payload.putString("spoon-vibrate", "false");

    IncomingCallActivity screen = open(payload);

    assertTrue(screen.mediaPlayer.isPlaying());
    assertFalse(screen.mediaPlayer.isLooping());
    assertFalse(shadowOf(context().getSystemService(Vibrator.class)).isVibrating());
    // No vibration is scheduled for later either, not just stopped for now.
    assertNull(screen.scheduledVibration);
  }

  @Test
  public void screenClosesAfterTheTimeoutAndCancelsItsNotification() throws Exception {
    Bundle payload = payload();
    // spoon-notTimeout is given in milliseconds: 10000 means the screen should close between the 5
    // s and 11 s checks below.
    payload.putString("spoon-notTimeout", "10000");
    IncomingCallActivity screen = open(payload);

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertFalse(screen.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertTrue(screen.isFinishing());

    NotificationManager notificationManager = context().getSystemService(NotificationManager.class);
    // The timeout alone leaves notification 42 posted. The check after destroy shows the screen
    // cancels it while being destroyed.
    assertNotNull(shadowOf(notificationManager).getNotification(42));
    controller.destroy();
    assertNull(shadowOf(notificationManager).getNotification(42));
  }

  @Test
  public void broadcastsForItsOwnNotificationIdCloseTheScreen() throws Exception {
    for (String action : new String[] {"answer", "hangup", "finish"}) {
      IncomingCallActivity screen = open(payload());
      // Id 41 belongs to another call, so the screen must ignore it. Only its own id, 42, closes
      // it.
      context().sendBroadcast(new Intent(action).putExtra("notificationId", "41"));
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(action, screen.isFinishing());
      context().sendBroadcast(new Intent(action).putExtra("notificationId", "42"));
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(action, screen.isFinishing());
      controller.destroy();
      // After destroy, the screen's receiver must no longer be registered for the action, so a
      // later broadcast cannot reach a dead screen.
      assertFalse(action, shadowOf(context()).getReceiversForIntent(new Intent(action)).contains(screen.brFinishActivity));
    }
  }

  @Test
  public void answerOpensTheCallScreenWithTheCallsArguments() throws Exception {
    IncomingCallActivity screen = open(payload());

    screen.findViewById(R.id.answer).performClick();

    Intent call = shadowOf(screen).getNextStartedActivity();
    // The call arguments come from the push's ejson: rid, recipientName, recipientAvatarUrl and
    // jitsiRoomUrl as given there, and senderName from sender.name.
    assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
    assertEquals("room1", call.getStringExtra("rid"));
    assertEquals("Bob", call.getStringExtra("recipientName"));
    assertEquals(server.url("/avatar/bob").toString(), call.getStringExtra("recipientAvatarUrl"));
    assertEquals("https://meet.example.org/room1", call.getStringExtra("jitsiRoomUrl"));
    assertEquals("Alice", call.getStringExtra("senderName"));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void answerWaitsUntilTheKeyguardIsDismissed() throws Exception {
    KeyguardManager keyguardManager = context().getSystemService(KeyguardManager.class);
    shadowOf(keyguardManager).setKeyguardLocked(true);
    IncomingCallActivity screen = open(payload());

    screen.findViewById(R.id.answer).performClick();
    // While the keyguard is locked, answering starts nothing.
    assertNull(shadowOf(screen).getNextStartedActivity());

    shadowOf(keyguardManager).setKeyguardLocked(false);
    // Once the keyguard is unlocked, the call screen starts with no second press, through the
    // pending dismiss request.
    assertEquals(CallActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void answerWithoutARoomOnlyClosesTheScreen() throws Exception {
    Bundle payload = payload();
    // Removes the rid entry, including its trailing comma, so the ejson stays valid JSON.
    payload.putString("ejson", payload.getString("ejson").replace("\"rid\":\"room1\",", ""));
    IncomingCallActivity screen = open(payload);

    screen.findViewById(R.id.answer).performClick();

    assertNull(shadowOf(screen).getNextStartedActivity());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void hangupReportsHangupAndClosesTheScreen() throws Exception {
    IncomingCallActivity screen = open(payload());

    screen.findViewById(R.id.hangup).performClick();

    // The hangup report uses the hangup URL from the payload, with the same notId and the HANGUP
    // state.
    assertEquals("/hangup?notId=42&state=HANGUP", awaitState("HANGUP"));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void backAsksBeforeHangingUp() throws Exception {
    IncomingCallActivity screen = open(payload());

    screen.onBackPressed();
    // The negative button dismisses the dialog and leaves the call ringing.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(screen.isFinishing());

    screen.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(screen.getString(R.string.incoming_call_exit_request), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Confirming does what the hangup button does: it reports HANGUP and closes the screen.
    assertEquals("/hangup?notId=42&state=HANGUP", awaitState("HANGUP"));
    assertTrue(screen.isFinishing());
  }
}
