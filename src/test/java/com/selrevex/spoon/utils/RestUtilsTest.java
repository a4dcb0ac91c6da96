/*
 * Checks RestUtils' two reports against a MockWebServer. notifyServer sends a state without
 * blocking the caller. notifyReceived sends RECEIVED and returns the time in the response body, or
 * the local clock when the body is not a number, the id is not an integer, or the given wait runs
 * out. The tests also check that notifyReceived leaves no scheduler thread running.
 */
package com.selrevex.spoon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestUtilsTest {
  @Rule
  public final MockWebServer server = new MockWebServer();

  @Test
  public void notifyServerSendsTheStateWithoutWaitingForTheServer() throws Exception {
    // A 3 s header delay would make any blocking call take at least 3 s, so returning in under 1 s
    // shows the request runs in the background.
    server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
    long start = System.currentTimeMillis();
    RestUtils.notifyServer(server.url("/call").toString(), "5", RestUtils.REST_STATUS_RINGING);
    assertTrue(System.currentTimeMillis() - start < 1000);
    // Waits up to 5 s for the background request to arrive.
    assertEquals("/call?notId=5&state=RINGING", server.takeRequest(5, TimeUnit.SECONDS).getPath());
  }

  @Test
  public void notifyReceivedReturnsTheServerTimeElseTheLocalTime() throws Exception {
    String url = server.url("/call").toString();
    server.enqueue(new MockResponse().setBody("123456"));
    assertEquals(123456L, RestUtils.notifyReceived(url, "5", 5000));
    assertEquals("/call?notId=5&state=RECEIVED", server.takeRequest().getPath());

    // A body that is not a number makes notifyReceived return the local time, bracketed by before
    // and after.
    server.enqueue(new MockResponse().setBody("later"));
    long before = System.currentTimeMillis();
    long receivedTime = RestUtils.notifyReceived(url, "5", 5000);
    assertTrue(receivedTime >= before && receivedTime <= System.currentTimeMillis());

    // Without an integer notification id nothing is sent.
    receivedTime = RestUtils.notifyReceived(url, "call-5", 5000);
    assertTrue(receivedTime >= before && receivedTime <= System.currentTimeMillis());
    // Only two requests arrived, so the non-integer id "call-5" sent nothing.
    assertEquals(2, server.getRequestCount());
  }

  @Test
  public void notifyReceivedLeavesNoTimerThreadBehind() throws Exception {
    server.enqueue(new MockResponse().setBody("123456"));
    // Threads inherit their creator's group, so any timer the call starts lands in this group and
    // can be counted apart.
    ThreadGroup group = new ThreadGroup("notifyReceived");
    // A 60 s limit keeps a timer alive long after the reply unless notifyReceived shuts it down.
    Thread caller = new Thread(group, () -> RestUtils.notifyReceived(server.url("/call").toString(), "5", 60000));
    caller.start();
    caller.join(10000);
    long deadline = System.currentTimeMillis() + 2000;
    // Polls for up to 2 s, since a shut-down executor's thread can take a moment to end.
    while (timerThreads(group) > 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    assertEquals(0, timerThreads(group));
  }

  /**
   * Counts live threads in the group whose stack contains a ScheduledThreadPoolExecutor frame.
   */
  private static long timerThreads(ThreadGroup group) {
    return Thread.getAllStackTraces().entrySet().stream()
      .filter(thread -> thread.getKey().getThreadGroup() == group)
      .filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().contains("ScheduledThreadPoolExecutor")))
      .count();
  }

  @Test
  public void notifyReceivedWaitsAtMostTheGivenTime() {
    // The server delays 3 s against a 300 ms limit, so the call must give up and fall back to the
    // local clock.
    server.enqueue(new MockResponse().setBody("123456").setHeadersDelay(3, TimeUnit.SECONDS));
    long before = System.currentTimeMillis();
    long receivedTime = RestUtils.notifyReceived(server.url("/call").toString(), "5", 300);
    long waited = System.currentTimeMillis() - before;
    assertTrue("waited " + waited + " ms", waited >= 300 && waited < 2000);
    assertTrue(receivedTime >= before && receivedTime <= before + waited);
  }
}
