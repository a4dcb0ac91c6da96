package com.selrevex.spoon.utils;

import android.os.Bundle;

public class BundleUtils {

  /**
   * The string under key read as a long, or defaultValue when it is absent or not a number.
   */
  public static long getLongFromString(Bundle bundle, String key, long defaultValue) {
    Long value = getLongFromString(bundle, key);
    return value == null ? defaultValue : value;
  }

  /**
   * The string under key read as a long, or null when it is absent or not a number.
   */
  public static Long getLongFromString(Bundle bundle, String key) {
    try {
      return Long.parseLong(bundle.getString(key));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
