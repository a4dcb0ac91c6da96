package com.selrevex.spoon.utils;

public class NumberUtils {

  /**
   * True when Integer.parseInt takes the text, such as a notification id. Null gives false.
   */
  public static boolean isInteger(String text) {
    try {
      Integer.parseInt(text);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * True when Long.parseLong takes the text and the number is not negative, such as a time in
   * milliseconds. Null gives false.
   */
  public static boolean isUnsignedInteger(String text) {
    try {
      return Long.parseLong(text) >= 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
