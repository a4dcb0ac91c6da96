/*
 * Checks the call screen opened with rid and jitsiRoomUrl extras. It must show over the lock
 * screen, host a React root whose app properties carry both extras, and guard the back press with
 * a confirmation dialog: the negative button keeps the screen open, and the positive button
 * finishes it.
 */
package com.selrevex.spoon;

import static com.selrevex.spoon.CallPushes.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

  @Test
  public void callScreenHostsTheCallComponentWithTheExtrasAndAsksBeforeLeaving() {
    Intent intent = new Intent(context(), CallActivity.class)
      .putExtra("rid", "room1")
      .putExtra("jitsiRoomUrl", "https://meet.example.org/room1");
    // setup takes the activity through create, start and resume, so the React root already exists
    // when it is inspected.
    CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();

    assertTrue(shadowOf(call).getShowWhenLocked());
    // The React root is the first child of the content frame. The cast fails if the screen puts
    // another view type there.
    RNGestureHandlerEnabledRootView root = (RNGestureHandlerEnabledRootView) ((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("CallRocketChatRN", root.getJSModuleName());
    // The extras must reach the JS component unchanged, as app properties under the same keys.
    assertEquals("room1", root.getAppProperties().getString("rid"));
    assertEquals("https://meet.example.org/room1", root.getAppProperties().getString("jitsiRoomUrl"));

    call.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(call.getString(R.string.call_exit_request), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Idling the main looper lets the dialog's click handler run before isFinishing is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(call.isFinishing());

    // A second back press opens a new dialog, so getLatestAlertDialog returns that one and not the
    // one already dismissed.
    call.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(call.isFinishing());
  }
}
