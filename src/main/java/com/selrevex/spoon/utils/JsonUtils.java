/*
 * Holds a shared Gson instance and the reflected type for decoding a JSON object into a
 * String-to-String HashMap.
 */
package com.selrevex.spoon.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class JsonUtils {
  public static final Gson GSON = new Gson();
  public static final Type TYPE_HASHMAP_STRING_STRING = new TypeToken<HashMap<String, String>>() {}.getType();
}
