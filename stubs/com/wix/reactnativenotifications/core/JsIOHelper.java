package com.wix.reactnativenotifications.core;

/**
 * Stand-in for the host app's notification library: the JavaScript bridge helper, which this
 * module only creates and passes on. No JavaScript runs here.
 */
public class JsIOHelper {
}
