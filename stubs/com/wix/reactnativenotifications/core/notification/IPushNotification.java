package com.wix.reactnativenotifications.core.notification;

/**
 * Stand-in for the host app's notification library: a push notification that the host hands
 * its payload to.
 */
public interface IPushNotification {
  void onReceived() throws InvalidNotificationException;

  class InvalidNotificationException extends Exception {
    public InvalidNotificationException(String message) {
      super(message);
    }
  }
}
