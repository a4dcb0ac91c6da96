/*
 * Callbacks reporting how a keyguard dismissal ended: succeeded, cancelled or failed.
 */
package com.selrevex.spoon.interfaces;

public interface KeyguardDismissCallback {
  void onDismissSucceeded();
  void onDismissCancelled();
  void onDismissError();
}
