/*
 * Drives one push payload through the library under Robolectric and prints each result that can be
 * observed. The payload is read from a JSON file into a Bundle and handed to
 * SpoonPushNotification. The simulated application's records are then read in order: the posted
 * notifications, the first activity the push started, and, after a click on answer, the next
 * started activity. Both reads use getNextStartedActivity, which takes intents off one queue, so
 * the answer step sees only what the click started. The main looper is idled after each launch and
 * click so that posted work has run before anything is printed.
 */
package com.selrevex.spoon.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.rocket.reactnative.CustomPushNotification;

import com.facebook.react.ReactRootView;
import com.selrevex.spoon.R;
import com.selrevex.spoon.pushNotifications.SpoonPushNotification;
import com.selrevex.spoon.utils.JsonUtils;
import com.selrevex.spoon.utils.ResourceUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start, kept out of the test suite: Robolectric plays Android and this class plays the host
 * chat app. It reads a push payload (a JSON file of string keys, -Dpayload, by default
 * example/incoming-call.json), hands it on as the host app does, launches the screen that the
 * push started as Android would, prints what was posted and shown, then presses answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  /**
   * Runs as a JUnit test only so that RobolectricTestRunner sets up the simulated application, its
   * shadows and the main looper. It asserts nothing: it prints, and returns early at whichever
   * step produced nothing.
   */
  @Test
  public void run() throws Exception {
    // The Robolectric application whose shadow records started activities and granted permissions
    // for the reads below.
    Application app = RuntimeEnvironment.getApplication();
    // Android grants the manifest's VIBRATE at install and plays the sounds in res/raw.
    shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
    // The shadow media player can only prepare data sources registered this way, so the ringtone
    // URI is given a duration of 60000 ms before any screen tries to play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ResourceUtils.getUri(app, R.raw.ringtone)),
      new ShadowMediaPlayer.MediaInfo(60000, 0));

    // The host app: the push arrives as string keys and is handed on.
    String file = System.getProperty("payload", "example/incoming-call.json");
    // The file must be a flat JSON object of strings. Nested data such as ejson has to be written
    // as an escaped JSON string, because an object cannot bind to a String value.
    Map<String, String> keys = JsonUtils.GSON.fromJson(Files.readString(Path.of(file)), JsonUtils.TYPE_HASHMAP_STRING_STRING);
    Bundle payload = new Bundle();
    // Each entry becomes a string extra, which matches the string-only bundles that CallPushes
    // builds for the tests.
    keys.forEach(payload::putString);
    System.out.println("Push from " + file);
    // newInstance picks the handler class for this payload. The printed simple name shows which
    // one was chosen.
    CustomPushNotification notification = SpoonPushNotification.newInstance(app, payload, null, null);
    System.out.println("Handled by " + notification.getClass().getSimpleName());
    // Whatever onReceived posts or starts is recorded by the shadows and read back below.
    notification.onReceived();

    // NotificationManager's active list holds what the handler posted and has not cancelled yet.
    StatusBarNotification[] posted = app.getSystemService(NotificationManager.class).getActiveNotifications();
    for (StatusBarNotification status : posted) {
      Notification shown = status.getNotification();
      // The ongoing marker tests the FLAG_ONGOING_EVENT bit. For example, flags of 0x2 print "
      // (ongoing)" and 0 prints nothing.
      System.out.println("Posted notification " + status.getId() + " on channel " + shown.getChannelId()
        + ": \"" + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
        + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "\""
        + ((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
    }
    if (posted.length == 0) {
      System.out.println("No notification was posted.");
    }

    // Android: launches the activity that the push started.
    Intent started = shadowOf(app).getNextStartedActivity();
    // Null means the push started no activity. Everything after this step needs a started screen.
    if (started == null) {
      System.out.println("No screen was started.");
      return;
    }
    Activity screen = launch(started);
    System.out.println("Started " + screen.getClass().getSimpleName() + ":");
    // Both helpers read the views as they are now, once the looper is idle.
    System.out.println("  workspace: " + textOf(screen, R.id.workspaceName) + imageOf(screen, R.id.workspaceIcon));
    System.out.println("  caller:    " + textOf(screen, R.id.callerName) + imageOf(screen, R.id.avatar));
    // The sound is read from the intent's "sound" extra, and "none" is printed when that extra is
    // absent. Vibration is read from the shadow vibrator.
    System.out.println("  sound:     " + (started.hasExtra("sound") ? started.getStringExtra("sound") : "none")
      + ", vibrating: " + shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

    System.out.println("Pressing answer");
    screen.findViewById(R.id.answer).performClick();
    // The click's handler may post work, for example after a keyguard callback. Idling runs that
    // work before the queue of started activities is read.
    shadowOf(Looper.getMainLooper()).idle();
    // The incoming call screen was already taken off the queue above, so this is the activity the
    // answer click started, or null.
    Intent call = shadowOf(app).getNextStartedActivity();
    if (call == null) {
      System.out.println("The screen closed without opening a call.");
      return;
    }
    // The React root is expected as the first child of the content frame. The cast throws if the
    // screen put another view there.
    ReactRootView root = (ReactRootView) ((ViewGroup) launch(call).findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("Started " + call.getComponent().getShortClassName() + " with component " + root.getJSModuleName() + ":");
    Bundle options = root.getAppProperties();
    // Copying the keys into a TreeSet prints the app properties in sorted order, so runs can be
    // compared line by line.
    for (String key : new TreeSet<>(options.keySet())) {
      System.out.println("  " + key + " = " + options.get(key));
    }
  }

  /**
   * Needs an intent with an explicit component. asSubclass throws ClassCastException when the
   * named class is not an Activity. setup takes the activity through create, start and resume, and
   * the idle then runs work the activity posted while doing so.
   */
  private static Activity launch(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static String textOf(Activity screen, int id) {
    // Throws ClassCastException if the id is not a TextView. The quotes make an empty text visible
    // in the output.
    return "\"" + ((TextView) screen.findViewById(id)).getText() + "\"";
  }

  private static String imageOf(Activity screen, int id) {
    // Reports only what the view holds at this moment. An image that is still loading off the main
    // thread reads as " (no image)".
    return ((ImageView) screen.findViewById(id)).getDrawable() == null ? " (no image)" : " (image shown)";
  }
}
