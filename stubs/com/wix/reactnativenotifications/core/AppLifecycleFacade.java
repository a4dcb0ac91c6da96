package com.wix.reactnativenotifications.core;

/**
 * Stand-in for the host app's notification library: the host hands an instance in, and this
 * module only passes it on.
 */
public interface AppLifecycleFacade {
}
