/*
 * Shows a full-screen incoming-call prompt over the lockscreen, built from intent extras, and ends
 * it on answer, hang-up, a matching broadcast or a timeout. onCreate reads the arguments, starts
 * loading the workspace icon and sender avatar into shared references and waits briefly for them.
 * It then inflates the layout and posts UI setup, the looping background animation, the ringtone,
 * vibration and a ringing notice to the server onto the main thread. Answering dismisses the
 * keyguard and starts CallActivity with the call details; hanging up notifies the server before
 * finishing. onDestroy cancels the notification and releases the sound, vibration, animation and
 * receiver it set up.
 */
package com.selrevex.spoon;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selrevex.spoon.beans.MutableReference;
import com.selrevex.spoon.interfaces.KeyguardDismissCallback;
import com.selrevex.spoon.utils.AndroidUtils;
import com.selrevex.spoon.utils.ResourceUtils;
import com.selrevex.spoon.utils.RestUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/*
 * Dummy activity to handle incoming notification to be displayed on top of device lockscreen
 */
public class IncomingCallActivity extends AppCompatActivity {
    protected static final String TAG = IncomingCallActivity.class.getSimpleName();

    /**
     * Broadcast actions that close this screen; all three go to the same receiver, which acts only
     * on a matching notification id.
     */
    public static final String ACTION_ANSWER = "answer";
    public static final String ACTION_HANGUP = "hangup";
    public static final String ACTION_FINISH = "finish";

    /**
     * Extra keys read from the intent that starts this screen; several are also put on the intent
     * passed on to CallActivity.
     */
    public static final String ARGUMENT_JITSI_ROOM_URL = "jitsiRoomUrl";
    public static final String ARGUMENT_WORKSPACE_ICON_URL = "workspaceIconUrl";
    public static final String ARGUMENT_WORKSPACE_NAME = "workspaceName";
    public static final String ARGUMENT_SENDER_NAME = "senderName";
    public static final String ARGUMENT_SENDER_AVATAR_URL = "senderAvatarUrl";
    public static final String ARGUMENT_RECIPIENT_NAME = "recipientName";
    public static final String ARGUMENT_RECIPIENT_AVATAR_URL = "recipientAvatarUrl";
    public static final String ARGUMENT_NOTIFICATION_ID = "notificationId";
    public static final String ARGUMENT_NOTIFICATION_TIMEOUT = "notificationTimeout";
    public static final String ARGUMENT_RECEIVED_TIME = "receivedTime";
    public static final String ARGUMENT_RINGING_REST_URL = "ringingRestUrl";
    public static final String ARGUMENT_HANGUP_REST_URL = "hangupRestUrl";
    public static final String ARGUMENT_ROOM_ID = "rid";
    public static final String ARGUMENT_SOUND = "sound";
    public static final String ARGUMENT_SOUND_LOOP = "soundLoop";
    public static final String ARGUMENT_VIBRATE = "vibrate";
    /**
     * Timings in milliseconds: no delay, 3000 ms on, 2000 ms off. With repeat index 1, the on/off
     * pair loops until it is cancelled.
     */
    public static final long[] DEFAULT_VIBRATION_PATTERN = {0, 3000, 2000};
    /**
     * Total ringing time in milliseconds when the intent gives none; getArguments subtracts the
     * time already spent since receipt.
     */
    public static final int DEFAULT_NOTIFICATION_TIMEOUT = 30 * 1000;
    /**
     * Upper bound in milliseconds on how long onCreate waits for both images before building the
     * UI.
     */
    public static final int DEFAULT_AVATAR_LOAD_TIMEOUT = 2 * 1000;

    /**
     * Finishes this screen when an answer, hang-up or finish broadcast carries the same
     * notification id, so broadcasts about other calls leave it open.
     */
    protected BroadcastReceiver brFinishActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras cannot name a notification, so it is ignored.
            if (intent == null || intent.getExtras() == null) return;
            Bundle extras = intent.getExtras();
            if (!extras.containsKey(ARGUMENT_NOTIFICATION_ID) || !extras.getString(ARGUMENT_NOTIFICATION_ID).equals(notificationId)) return;
            finishAndRemoveTask();
        }
    };

    /**
     * Kept as a string from the extras; onDestroy parses it as the int id of the notification to
     * cancel, so it must hold a decimal integer.
     */
    protected String notificationId;
    /**
     * Milliseconds left before auto-close, already reduced by the delay between receipt and
     * launch.
     */
    protected long notificationTimeout;
    protected String roomId;
    protected String jitsiRoomUrl;
    protected String senderName;
    protected String senderAvatarUrl;
    protected String recipientName;
    protected String recipientAvatarUrl;
    protected String hangupRestUrl;
    protected String ringingRestUrl;
    protected String workspaceIconUrl;
    protected String workspaceName;
    protected String soundName;
    /**
     * Both flags default to true when their extra is absent.
     */
    protected boolean soundLoop;
    protected boolean shouldVibrate;
    protected PendingIntent pendingIntent;

    protected MediaPlayer mediaPlayer;
    protected Vibrator vibrator;
    /**
     * Set only on the haptic fallback path; stopVibration uses it to choose between cancelling
     * this task and cancelling the vibrator.
     */
    protected ScheduledFuture<?> scheduledVibration;
    /**
     * Main-thread handler that drives the repeating background transition; onDestroy clears all
     * its callbacks to end the loop.
     */
    protected Handler transitionHandler = new Handler(Looper.getMainLooper());

    /* UI Components */
    protected View vDecor;
    protected ConstraintLayout clRoot;
    protected CardView cvWorkspaceExternBorder;
    protected CardView cvWorkspaceInnerBorder;
    protected ImageView ivWorkspaceIcon;
    protected TextView tvWorkspaceName;
    protected TextView tvCallerName;
    protected CardView cvAvatarExternBorder;
    protected CardView cvAvatarInnerBorder;
    protected ImageView ivAvatar;
    protected FloatingActionButton fabAnswer;
    protected FloatingActionButton fabHangup;

    /**
     * The view references are filled in getUIInstances, after onCreate has already passed them to
     * setImageWhenReady. The wait loop and initializeUI check the bitmap references.
     */
    protected MutableReference<ImageView> ivWorkspaceIconRef = new MutableReference<>();
    protected MutableReference<ImageView> ivAvatarRef = new MutableReference<>();
    protected MutableReference<Bitmap> workspaceIconBitmapRef = new MutableReference<>();
    protected MutableReference<Bitmap> avatarBitmapRef = new MutableReference<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same receiver object is registered once per action.
        registerReceiver(brFinishActivity, new IntentFilter(ACTION_ANSWER));
        registerReceiver(brFinishActivity, new IntentFilter(ACTION_HANGUP));
        registerReceiver(brFinishActivity, new IntentFilter(ACTION_FINISH));

        // Wake device and show over lockscreen
        AndroidUtils.setKeyguardDialog(this);
        AndroidUtils.showWhenLocked(this, true);
        AndroidUtils.turnScreenOn(this, true);
        AndroidUtils.keepScreenOn(this, true);

        // Setup values before initialize UI
        getArguments();
        Log.w(TAG, "NOTIFICATION TIMEOUT: " + this.notificationTimeout);
        // A call whose ringing time has already run out is finished here; the remaining setup
        // below still executes in this call.
        if (this.notificationTimeout <= 0) {
            finishAndRemoveTask();
        }
        AndroidUtils.setImageWhenReady(this, ivWorkspaceIconRef, workspaceIconUrl, workspaceIconBitmapRef);
        AndroidUtils.setImageWhenReady(this, ivAvatarRef, senderAvatarUrl, avatarBitmapRef);
        // Wait a little for the images to be loaded
        int timeout = DEFAULT_AVATAR_LOAD_TIMEOUT;
        // Polls every 500 ms until both bitmaps are present or the budget runs out. With the 2000
        // ms default that is at most four sleeps on the calling thread. Interruptions are ignored
        // and still count against the budget.
        while (timeout > 0 && (!workspaceIconBitmapRef.hasReference() || !avatarBitmapRef.hasReference())) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            timeout -= 500;
        }

        // Dims whatever lies behind the window by half.
        getWindow().setDimAmount(0.5F);
        setContentView(R.layout.incoming_call_layout);
        // Must follow setContentView, since it looks up views in the inflated layout and hands the
        // image views to the shared references.
        getUIInstances();

        // Runs on the main thread through the decor view's queue, so sizing, background choice,
        // sound and vibration start only once the layout is set.
        vDecor.post(() -> {
            initializeUI();
            setListeners();
            doBackgroundTransition();
            playRingtone();
            if (shouldVibrate) {
                startVibration();
            }

            // The ringing notice is sent only when the intent supplied a non-blank URL.
            if (StringUtils.isNotBlank(this.ringingRestUrl)) {
                RestUtils.notifyServer(this.ringingRestUrl, notificationId, "RINGING");
            }
        });

        // Closes the screen when the remaining ringing time elapses. For example, a 30000 ms
        // timeout received 4000 ms ago closes after 26000 ms.
        new Handler().postDelayed(this::finishAndRemoveTask, this.notificationTimeout);
    }

    protected void getArguments() {
        // The launching intent must carry extras, since the bundle below is used without a null
        // check.
        long now = (new Date()).getTime();
        Bundle bundle = getIntent().getExtras();
        this.notificationId = bundle.getString(ARGUMENT_NOTIFICATION_ID);
        // Subtracts the time elapsed since receipt: a 30000 ms timeout with a receipt 5000 ms ago
        // leaves 25000 ms. Without a receipt time the elapsed part is zero, and a result at or
        // below zero makes onCreate finish.
        this.notificationTimeout = bundle.getLong(ARGUMENT_NOTIFICATION_TIMEOUT, DEFAULT_NOTIFICATION_TIMEOUT) - (now - bundle.getLong(ARGUMENT_RECEIVED_TIME, now));
        this.roomId = bundle.getString(ARGUMENT_ROOM_ID);
        this.ringingRestUrl = bundle.getString(ARGUMENT_RINGING_REST_URL);
        this.hangupRestUrl = bundle.getString(ARGUMENT_HANGUP_REST_URL);
        this.workspaceIconUrl = bundle.getString(ARGUMENT_WORKSPACE_ICON_URL);
        this.workspaceName = bundle.getString(ARGUMENT_WORKSPACE_NAME);
        this.senderName = bundle.getString(ARGUMENT_SENDER_NAME);
        this.senderAvatarUrl = bundle.getString(ARGUMENT_SENDER_AVATAR_URL);
        this.recipientName = bundle.getString(ARGUMENT_RECIPIENT_NAME);
        this.recipientAvatarUrl = bundle.getString(ARGUMENT_RECIPIENT_AVATAR_URL);
        this.jitsiRoomUrl = bundle.getString(ARGUMENT_JITSI_ROOM_URL);
        this.soundName = bundle.getString(ARGUMENT_SOUND);
        // An absent key means true; a present key uses its stored boolean.
        this.soundLoop = !bundle.containsKey(ARGUMENT_SOUND_LOOP) || bundle.getBoolean(ARGUMENT_SOUND_LOOP);
        this.shouldVibrate = !bundle.containsKey(ARGUMENT_VIBRATE) || bundle.getBoolean(ARGUMENT_VIBRATE);
        this.pendingIntent = bundle.getParcelable("pendingIntent");
    }

    protected void getUIInstances() {
        this.vDecor = getWindow().getDecorView();
        this.clRoot = findViewById(R.id.root);
        this.cvWorkspaceExternBorder = findViewById(R.id.workspaceExternBorder);
        this.cvWorkspaceInnerBorder = findViewById(R.id.workspaceInnerBorder);
        this.ivWorkspaceIcon = findViewById(R.id.workspaceIcon);
        this.tvWorkspaceName = findViewById(R.id.workspaceName);
        this.tvCallerName = findViewById(R.id.callerName);
        this.cvAvatarExternBorder = findViewById(R.id.avatarExternBorder);
        this.cvAvatarInnerBorder = findViewById(R.id.avatarInnerBorder);
        this.ivAvatar = findViewById(R.id.avatar);
        this.fabAnswer = findViewById(R.id.answer);
        this.fabHangup = findViewById(R.id.hangup);

        // Gives the image views to the references that onCreate passed to setImageWhenReady.
        this.ivWorkspaceIconRef.set(ivWorkspaceIcon);
        this.ivAvatarRef.set(ivAvatar);
    }

    protected void initializeUI() {
        DisplayMetrics displayMetrics = AndroidUtils.getDisplayMetrics(this);
        Log.w(TAG, "WIDTH PIXELS: " + displayMetrics.widthPixels);
        Log.w(TAG, "HEIGHT PIXELS: " + displayMetrics.heightPixels);
        Log.w(TAG, "DENSITY: " + displayMetrics.density);
        Log.w(TAG, "DENSITY DPI: " + displayMetrics.densityDpi);
        Log.w(TAG, "SCALED DENSITY: " + displayMetrics.scaledDensity);
        Log.w(TAG, "X DPI: " + displayMetrics.xdpi);
        Log.w(TAG, "Y DPI: " + displayMetrics.ydpi);

        // Half the screen width in pixels sizes the avatar, and a quarter of that sizes the
        // workspace icon. On a 1080-pixel-wide screen these are 540 and 135.
        int avatarBorderInnerMeasure = displayMetrics.widthPixels / 2;

        // Calculate day period background to use depending timezone and time passed as argument
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
        // The hour comes from a "now" extra if present, otherwise from the current time, read in
        // the device's default time zone.
        calendar.setTime(new Date(getIntent().getExtras().getLong("now", (new Date()).getTime())));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Picks a transition background by hour: 6 to 7 dawn, 8 to 13 morning, 14 to 16 early
        // afternoon, 17 to 18 afternoon, 19 to 20 evening, and 21 through 5 night. For example,
        // 14:30 gives hour 14 and the early afternoon drawable.
        clRoot.setBackground(ContextCompat.getDrawable(this,
                hour >= 6 && hour < 8
                        ? R.drawable.call_background_dawn_transition
                        : (hour >= 8 && hour < 14)
                        ? R.drawable.call_background_morning_transition
                        : (hour >= 14 && hour < 17)
                        ? R.drawable.call_background_earlyafternoon_transition
                        : (hour >= 17 && hour < 19)
                        ? R.drawable.call_background_afternoon_transition
                        : (hour >= 19 && hour < 21)
                        ? R.drawable.call_background_evening_transition
                        : R.drawable.call_background_night_transition));

        int workspaceIconSize = avatarBorderInnerMeasure / 4;

        // A bitmap that was not ready after the wait leaves the layout's own image in place; only
        // the size changes.
        if (workspaceIconBitmapRef.hasReference()) {
            ivWorkspaceIcon.setImageBitmap(workspaceIconBitmapRef.get());
        }
        ivWorkspaceIcon.getLayoutParams().width = workspaceIconSize;
        ivWorkspaceIcon.getLayoutParams().height = workspaceIconSize;
        ivWorkspaceIcon.requestLayout();

        // The inner radius equals the icon size, and the outer radius adds the outer card's start
        // padding to it, e.g. 135 and 135 plus that padding.
        cvWorkspaceExternBorder.setRadius(cvWorkspaceExternBorder.getPaddingStart() + workspaceIconSize);
        cvWorkspaceInnerBorder.setRadius(workspaceIconSize);

        // A blank name leaves the layout's default text.
        if (StringUtils.isNotBlank(this.workspaceName)) {
            tvWorkspaceName.setText(this.workspaceName);
        }
        if (StringUtils.isNotBlank(this.senderName)) {
            tvCallerName.setText(this.senderName);
        }

        if (avatarBitmapRef.hasReference()) {
            ivAvatar.setImageBitmap(avatarBitmapRef.get());
        }
        ivAvatar.getLayoutParams().width = avatarBorderInnerMeasure;
        ivAvatar.getLayoutParams().height = avatarBorderInnerMeasure;
        ivAvatar.requestLayout();

        cvAvatarExternBorder.setRadius(cvAvatarExternBorder.getPaddingStart() + avatarBorderInnerMeasure);
        cvAvatarInnerBorder.setRadius(avatarBorderInnerMeasure);
    }

    protected void setListeners() {
        this.fabAnswer.setOnClickListener(v -> doAnswer());
        this.fabHangup.setOnClickListener(v -> doHangup());
    }

    /**
     * Without a room id there is nothing to join, so the screen just closes. Otherwise the
     * keyguard is dismissed first, and only a successful dismissal opens the call; error or
     * cancellation leaves this screen showing.
     */
    protected void doAnswer() {
        if (StringUtils.isNotBlank(this.roomId)) {
            AndroidUtils.dismissKeyguard(IncomingCallActivity.this, new KeyguardDismissCallback() {
                /**
                 * Invoked when keyguard was successfully dismissed.
                 */
                @Override
                public void onDismissSucceeded() {
                    try {
                        Intent intent = new Intent(getApplicationContext(), CallActivity.class);
                        // setFlags replaces any flags already on the new intent, so it must come
                        // before addFlags.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // These extras reach the call component as launch options through
                        // CallActivity's delegate.
                        intent.putExtra(ARGUMENT_ROOM_ID, roomId);
                        intent.putExtra(ARGUMENT_RECIPIENT_NAME, recipientName);
                        intent.putExtra(ARGUMENT_RECIPIENT_AVATAR_URL, recipientAvatarUrl);
                        intent.putExtra(ARGUMENT_JITSI_ROOM_URL, jitsiRoomUrl);
                        intent.putExtra(ARGUMENT_SENDER_NAME, senderName);
                        // This screen finishes before the call screen starts; any exception is
                        // printed and otherwise swallowed.
                        finishAndRemoveTask();
                        startActivity(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * Invoked when keyguard could not be dismissed.
                 */
                @Override
                public void onDismissError() {
                }

                /**
                 * Invoked when the dismissal was cancelled.
                 */
                @Override
                public void onDismissCancelled() {
                }
            });
        } else {
            finishAndRemoveTask();
        }
    }

    protected void doHangup() {
        // The server hears about the hang-up only when a non-blank URL was given; the screen
        // closes either way.
        if (StringUtils.isNotBlank(this.hangupRestUrl)) {
            RestUtils.notifyServer(this.hangupRestUrl, notificationId, "HANGUP");
        }
        finishAndRemoveTask();
    }

    protected void doBackgroundTransition() {
        Drawable background = clRoot.getBackground();

        if (background instanceof TransitionDrawable) {
            final TransitionDrawable tdBackground = (TransitionDrawable) background;
            // A random duration from 4000 to 8000 ms inclusive, used for both the forward and the
            // reverse half.
            int duration = (int) (Math.random() * 4001) + 4000;

            tdBackground.startTransition(duration);
            // After the forward half it reverses, and after the reverse half it calls itself again
            // with a new random duration. The cycle runs until onDestroy clears the handler; a
            // background that is not a transition drawable gets no animation.
            transitionHandler.postDelayed(() -> {
                tdBackground.reverseTransition(duration);
                transitionHandler.postDelayed(IncomingCallActivity.this::doBackgroundTransition, duration);
            }, duration);
        }
    }

    protected void startVibration() {
        // Fetched lazily and kept, so stopVibration can reach it.
        if (vibrator == null) {
            vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        }

        if (vibrator.hasVibrator()) {
            // With the permission, the pattern loops on the vibrator service. API 26 and later
            // need a waveform effect with one amplitude per timing, here three.
            if (checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(DEFAULT_VIBRATION_PATTERN, new int[]{ VibrationEffect.DEFAULT_AMPLITUDE, VibrationEffect.DEFAULT_AMPLITUDE, VibrationEffect.DEFAULT_AMPLITUDE}, 1));
                } else {
                    vibrator.vibrate(DEFAULT_VIBRATION_PATTERN, 1);
                }
            } else {
                // Without the permission, fall back to repeated haptic feedback
                scheduledVibration = Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
                    // Without the permission, a long-press haptic fires every 200 ms from the
                    // start, on a new single-thread scheduler.
                    if (vDecor != null) {
                        vDecor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }
                }, 0, 200, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Stop vibration
     */
    protected void stopVibration() {
        // Does nothing when vibration never started, since the vibrator is fetched only in
        // startVibration. A pending haptic task takes priority; otherwise the service vibration is
        // cancelled.
        if (vibrator != null && vibrator.hasVibrator()) {
            if (scheduledVibration == null) {
                vibrator.cancel();
            } else {
                scheduledVibration.cancel(true);
                scheduledVibration = null;
            }
        }
    }

    /**
     * Play custom notification sound
     */
    protected void playRingtone() {
        // No sound name means a silent call.
        if (soundName == null || soundName.isEmpty()) {
            return;
        }

        // Releases any earlier player so that only one plays at a time.
        stopRingtone();
        // Resolves the name as a raw resource of this package; an unresolved URI skips playback.
        Uri soundUri = ResourceUtils.getUri(this, ResourceUtils.getId(this, soundName, "raw", getPackageName()));
        if (soundUri == null) {
            return;
        }

        // Plays as a ringtone on the ring stream, with audibility enforced, in a newly generated
        // audio session. A failed create yields null, which is checked next.
        mediaPlayer = MediaPlayer.create(this, soundUri, null, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build(), ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId());
        if (mediaPlayer == null) {
            return;
        }

        // Looping is on by default, so the sound repeats until stopRingtone runs.
        if (soundLoop) {
            mediaPlayer.setLooping(true);
        }
        mediaPlayer.start();
    }

    protected void stopRingtone() {
        // Does nothing when no player exists. Otherwise it stops a playing player, then resets and
        // releases it and drops the reference so a later call starts fresh.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "ON PAUSE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "ON RESUME");
    }

    @Override
    protected void onDestroy() {
        Log.w(TAG, "ON DESTROY");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification that launched this screen, using notificationId parsed as its
        // int id.
        notificationManager.cancel(Integer.parseInt(notificationId));

        stopVibration();
        stopRingtone();
        // Drops all pending transition steps, which ends the background loop.
        transitionHandler.removeCallbacksAndMessages(null);
        // One unregister call covers all three registrations made with this receiver object.
        unregisterReceiver(brFinishActivity);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. Yes takes the hang-up path, including the server notice, and
        // no just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.incoming_call_exit_request)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, (dialog, id) -> doHangup())
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss())
                .create()
                .show();
    }
}
