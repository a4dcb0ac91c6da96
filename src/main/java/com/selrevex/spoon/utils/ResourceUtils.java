package com.selrevex.spoon.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class ResourceUtils {

  /**
   * The id of the named resource of that type in that package, or 0 when there is none.
   */
  public static int getId(Context context, String name, String type, String packageName) {
    return context.getResources().getIdentifier(name, type, packageName);
  }

  /**
   * An android.resource URI for a resource of this app, or null for id 0.
   */
  public static Uri getUri(Context context, int id) {
    if (id == 0) {
      return null;
    }
    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
  }
}
