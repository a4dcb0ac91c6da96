/*
 * Hosts the call screen as a React activity that wakes the device and shows over the lockscreen.
 * It renders its JavaScript component inside a gesture-handler root view and hands the launching
 * intent's extras to that component as launch options. Pressing back asks for confirmation before
 * finishing, while the framework's default back path only sends the task to the background.
 */
package com.selrevex.spoon;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.selrevex.spoon.utils.AndroidUtils;

/**
 * The activity that will host the JitsiCall Component
 */
public class CallActivity extends com.facebook.react.ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved state, so a recreated activity starts without restoring
        // earlier view state.
        super.onCreate(null);
        setupWindow();
    }

    private void setupWindow() {
        // Wake device and show over lockscreen
        AndroidUtils.setKeyguardDialog(this);
        AndroidUtils.showWhenLocked(CallActivity.this, true);
        AndroidUtils.turnScreenOn(CallActivity.this, true);
        AndroidUtils.keepScreenOn(CallActivity.this, true);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Keeps the call going by moving the whole task behind other tasks instead of finishing
        // it.
        moveTaskToBack(true);
    }

    @Override
    protected String getMainComponentName() {
        return "CallRocketChatRN";
    }

    @Override
    protected com.facebook.react.ReactActivityDelegate createReactActivityDelegate() {
        return new com.facebook.react.ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected com.facebook.react.ReactRootView createRootView() {
                return new com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView(CallActivity.this);
            }

            @Override
            protected Bundle getLaunchOptions() {
                Bundle bundle = super.getLaunchOptions();
                if (bundle == null) bundle = new Bundle();
                Intent intent = getIntent();
                // Extras such as the room id and names set by the incoming-call screen are merged
                // over the delegate's default options; a missing or empty extras bundle leaves
                // those options unchanged.
                if (intent != null && intent.getExtras() != null && intent.getExtras().size() > 0) {
                    bundle.putAll(intent.getExtras());
                }
                return bundle;
            }
        };
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.call_exit_request)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, (dialog, which) -> finishAndRemoveTask())
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }
}
