/*
 * Tests StarterService, which launches an activity named in its intent. start builds the service
 * intent, runs it synchronously through handleIntent, and returns the next activity the
 * application recorded as started, or null.
 */
package com.selrevex.spoon;

import static com.selrevex.spoon.CallPushes.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarterServiceTest {

  private static Intent start(String activityName) {
    // The package name and the rid extra are always set. Only the activity name varies between
    // cases.
    Intent intent = new Intent(context(), StarterService.class)
      .putExtra(StarterService.PACKAGE_NAME_TO_LAUNCH, context().getPackageName())
      .putExtra("rid", "room1");
    if (activityName != null) {
      intent.putExtra(StarterService.ACTIVITY_NAME_TO_LAUNCH, activityName);
    }
    // handleIntent runs the service's work on this thread, so anything started is already recorded
    // when the queue is read.
    Robolectric.buildIntentService(StarterService.class, intent).handleIntent();
    return shadowOf(context()).getNextStartedActivity();
  }

  @Test
  public void startsTheNamedActivityInANewTaskWithTheOtherExtras() {
    Intent started = start(CallActivity.class.getName());

    assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, which has no
    // task of its own.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertEquals("room1", started.getStringExtra("rid"));
    // The service consumes the launch name and does not pass it on, while other extras such as rid
    // are kept.
    assertFalse(started.hasExtra(StarterService.ACTIVITY_NAME_TO_LAUNCH));
  }

  @Test
  public void startsNothingWithoutAnActivityToLaunch() {
    // Nothing starts when the name is absent, names a class that is not an activity, or names no
    // class at all. Each case reads the queue, so an intent left over from one case would show up
    // in the next.
    assertNull(start(null));
    assertNull(start(StarterService.class.getName()));
    assertNull(start("com.selrevex.spoon.NoSuchActivity"));
  }
}
