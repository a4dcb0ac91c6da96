package com.selrevex.spoon.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selrevex.spoon.beans.MutableReference;
import com.selrevex.spoon.interfaces.KeyguardDismissCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class AndroidUtils {
  protected static final OkHttpClient IMAGE_CLIENT = new OkHttpClient();

  /**
   * Makes the window a dialog over the keyguard: what lies behind it is dimmed by the window's
   * dim amount.
   */
  public static void setKeyguardDialog(Activity activity) {
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
  }

  public static void showWhenLocked(Activity activity, boolean show) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(show);
    } else {
      setWindowFlag(activity, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, show);
    }
  }

  public static void turnScreenOn(Activity activity, boolean turnOn) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setTurnScreenOn(turnOn);
    } else {
      setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, turnOn);
    }
  }

  public static void keepScreenOn(Activity activity, boolean keepOn) {
    setWindowFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepOn);
  }

  protected static void setWindowFlag(Activity activity, int flag, boolean on) {
    if (on) {
      activity.getWindow().addFlags(flag);
    } else {
      activity.getWindow().clearFlags(flag);
    }
  }

  public static DisplayMetrics getDisplayMetrics(Activity activity) {
    return activity.getResources().getDisplayMetrics();
  }

  /**
   * Downloads the image off the main thread into bitmapRef, and shows it on the ImageView that
   * imageViewRef holds by then. A blank URL or a failed download leaves both as they are.
   */
  public static void setImageWhenReady(Activity activity, MutableReference<ImageView> imageViewRef, String url, MutableReference<Bitmap> bitmapRef) {
    if (StringUtils.isBlank(url)) {
      return;
    }
    new Thread(() -> {
      try (Response response = IMAGE_CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
        Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
        if (bitmap == null) {
          return;
        }
        bitmapRef.set(bitmap);
        activity.runOnUiThread(() -> {
          if (imageViewRef.hasReference()) {
            imageViewRef.get().setImageBitmap(bitmap);
          }
        });
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }).start();
  }

  /**
   * Asks the system to dismiss the keyguard and forwards the outcome. A device that is not
   * locked counts as dismissed.
   */
  public static void dismissKeyguard(Activity activity, KeyguardDismissCallback callback) {
    KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    if (!keyguardManager.isKeyguardLocked()) {
      callback.onDismissSucceeded();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
        @Override
        public void onDismissSucceeded() {
          callback.onDismissSucceeded();
        }

        @Override
        public void onDismissCancelled() {
          callback.onDismissCancelled();
        }

        @Override
        public void onDismissError() {
          callback.onDismissError();
        }
      });
    } else {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      callback.onDismissSucceeded();
    }
  }

  /**
   * Whether one of this app's tasks has an activity of that class at its base or on its top.
   */
  public static boolean isActivityRunning(Context context, Class<? extends Activity> activityClass) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
      ActivityManager.RecentTaskInfo info = task.getTaskInfo();
      if (isActivity(info.baseActivity, activityClass) || isActivity(info.topActivity, activityClass)) {
        return true;
      }
    }
    return false;
  }

  protected static boolean isActivity(ComponentName component, Class<? extends Activity> activityClass) {
    return component != null && activityClass.getName().equals(component.getClassName());
  }

  /**
   * A phone call is active: the audio is in call mode.
   */
  public static boolean isCallActive(Context context) {
    return getAudioMode(context) == AudioManager.MODE_IN_CALL;
  }

  /**
   * A video or VoIP call is active: the audio is in communication mode.
   */
  public static boolean isVideoCallActive(Context context) {
    return getAudioMode(context) == AudioManager.MODE_IN_COMMUNICATION;
  }

  protected static int getAudioMode(Context context) {
    return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
  }
}
