/*
 * Plays a bundled intro video and then reveals a connect button and a skip button. It falls back
 * to a static device image when the video fails, is tapped, or is resumed after playback has
 * begun. Either button makes sure the user is signed in and runs a command through CommandRunner
 * on a DetachableCommandResultReceiver. When a result or error arrives with the matching tag, it
 * opens the device scan if no device MAC is stored, and otherwise the main screen. Fades are
 * skipped when power saving is on or a system animation scale is zero.
 */
package com.lorlavia.app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.commands.CommandResult;
import com.lorlavia.app.commands.CommandService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.view.MyVideoView;
import com.lorlavia.app.utils.AuthHelper;
import com.lorlavia.app.utils.DetachableCommandResultReceiver;
import com.lorlavia.app.utils.ErrorReporter;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

/**
 * Start screen with an intro video.
 * Navigates to the device scan or the main screen.
 */
public class StartActivity extends BaseActivity implements DetachableCommandResultReceiver.ResultListener {

    protected DetachableCommandResultReceiver commandReceiver;
    private MyVideoView videoView;
    private ImageView deviceImage;
    private ImageView textImage;
    private View bottomViews;
    private View connectButton;
    private View skipButton;
    /**
     * Tag returned by the last started command; callbacks with any other tag only dismiss the
     * progress dialog and do not navigate.
     */
    private String pendingCommandTag;

    /**
     * Playback position captured in onPause; any nonzero value makes onResume show the fallback
     * image instead of restarting the video.
     */
    private int savedVideoPosition;
    /**
     * Joint fade-in for the text image and bottom views; stays null when animations were off in
     * onCreate, and showStartViews then sets the views visible directly.
     */
    private AnimatorSet introAnimator;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commandReceiver = new DetachableCommandResultReceiver(TheApp.getAppContext(), CommandService.class, new Handler());
        commandReceiver.attach(this);

        // setStatusBarColor exists only from API 21, hence the version guard.
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(TheApp.getAppContext().getResources().getColor(R.color.black));
        }

        textImage = findViewById(R.id.image_text);
        bottomViews = findViewById(R.id.bottom_views);
        deviceImage = findViewById(R.id.image_device);
        deviceImage.setVisibility(View.INVISIBLE);
        connectButton = findViewById(R.id.btn_connect);
        skipButton = findViewById(R.id.btn_skip);

        TextView text2 = findViewById(R.id.text2);
        text2.setText(Html.fromHtml(TheApp.getAppContext().getString(R.string.label_air_quality_coach_r)));

        // With animations on, the text and bottom views start transparent and both buttons start
        // disabled until showStartViews runs; without animations the views are GONE until then.
        if (hasAnimationsEnabled()) {
            ObjectAnimator textImageAnim = ObjectAnimator.ofFloat(textImage, View.ALPHA, 0f, 1f);
            ObjectAnimator bottomViewsAnim = ObjectAnimator.ofFloat(bottomViews, View.ALPHA, 0f, 1f);
            textImage.setAlpha(0f);
            bottomViews.setAlpha(0f);
            connectButton.setEnabled(false);
            skipButton.setEnabled(false);
            introAnimator = new AnimatorSet();
            introAnimator.play(textImageAnim).with(bottomViewsAnim);
            // The 400 ms duration applies to both fades, since they play together.
            introAnimator.setDuration(400);
        } else {
            textImage.setVisibility(View.GONE);
            bottomViews.setVisibility(View.GONE);
        }

        videoView = findViewById(R.id.video_view);

        videoView.setOnErrorListener((mediaPlayer, what, extra) -> onVideoError(mediaPlayer, what, extra));

        videoView.setOnClickListener(view -> onVideoClick(view));

        videoView.setOnCompletionListener(mediaPlayer -> onVideoCompleted(mediaPlayer));

        connectButton.setOnClickListener(view -> onConnectClick(view));

        skipButton.setOnClickListener(view -> onSkipClick(view));
    }

    /**
     * Returns false when power-save mode is on (checked from API 21, where isPowerSaveMode exists)
     * or when either the animator duration scale or the transition scale is 0; a missing setting
     * reads as 1. It is called again when the start views are shown, so a change made during the
     * video still counts.
     */
    private boolean hasAnimationsEnabled() {
        boolean hasAnimations = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(TheApp.getAppContext().getResources().getColor(R.color.black));
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isPowerSaveMode()) {
                hasAnimations = false;
            }
        }
        float durationScale = Settings.Global.getFloat(TheApp.getAppContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1);
        float transitionScale = Settings.Global.getFloat(TheApp.getAppContext().getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1);
        if (durationScale == 0 || transitionScale == 0) {
            hasAnimations = false;
        }
        return hasAnimations;
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog of its own;
     * the device image fades in instead.
     */
    private boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        showFallbackImage(true);
        return true;
    }

    /**
     * Tapping a playing video skips it: playback stops, and the device image and start views
     * appear at once without a fade.
     */
    private void onVideoClick(View view) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            showFallbackImage(false);
        }
    }

    private void onVideoCompleted(MediaPlayer mediaPlayer) {
        showStartViews();
    }

    private void onConnectClick(View view) {
        checkPermissionsAndConnect();
    }

    /**
     * Enables both buttons and reveals the text and bottom views. It animates only if the intro
     * animator was built and animations are still on; otherwise it forces full alpha and VISIBLE,
     * which also undoes the GONE set in onCreate.
     */
    private void showStartViews() {
        connectButton.setEnabled(true);
        skipButton.setEnabled(true);

        if (introAnimator != null && hasAnimationsEnabled()) {
            introAnimator.start();
        } else {
            textImage.setAlpha(1f);
            bottomViews.setAlpha(1f);
            textImage.setVisibility(View.VISIBLE);
            bottomViews.setVisibility(View.VISIBLE);
        }
    }

    private void onSkipClick(View view) {
        // Storing "demo" as the device MAC makes the check in navigateNext see a non-empty value,
        // so skipping leads to the main screen rather than the scan.
        GeneralPreferences.setDeviceMac("demo");
        checkPermissionsAndConnect();
    }

    // Runs the start command when signed in, otherwise starts the sign-in flow first
    private void checkPermissionsAndConnect() {
        if (AuthHelper.isSignedIn()) {
            startCommand();
        } else {
            AuthHelper.startSignIn(this);
        }
    }

    /**
     * Stores the command's tag so that onSuccess and onCommandError can tell this command's result
     * apart from others delivered to the same receiver.
     */
    private void startCommand() {
        showLoading(false);
        pendingCommandTag = CommandRunner.runCommandK(commandReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 5456 go to AuthHelper.handleSignInResult, and the command
        // starts only when that returns true; every other code is passed to the base class.
        if (requestCode == 5456) {
            if (AuthHelper.handleSignInResult(this, requestCode, resultCode, data)) {
                startCommand();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onConfirm(int requestCode, Object data) {

    }

    @Override public void onCancel(int requestCode, Object data) {

    }

    @Override public void onSuccess(String commandTag, Object data) {
        dismissProgressDialog();

        if (TextUtils.equals(pendingCommandTag, commandTag)) {
            navigateNext();
        }
    }

    /**
     * With no stored MAC the scan screen opens and this activity stays open; with a MAC the main
     * screen opens and this activity finishes.
     */
    private void navigateNext() {
        if (TextUtils.isEmpty(GeneralPreferences.getDeviceMac())) {
            startActivity(IntentFactory.createScanDevicesIntent(true));
        } else {
            startActivity(IntentFactory.createMainIntent());
            finish();
        }
    }

    @Override public void onProgress(String message) {
        ErrorReporter.logMessage(message);
    }

    /**
     * An error leads to the same navigation as success, so a failed command does not keep the user
     * on the start screen.
     */
    @Override public void onCommandError(String commandTag, ExceptionWithErrorCode exception, CommandResult<?> result) {
        dismissProgressDialog();

        if (TextUtils.equals(pendingCommandTag, commandTag)) {
            navigateNext();
        }
    }

    /**
     * Cancels the intro fade and swaps the video for the device image. With showImmediately true
     * and animations on, the image fades in over 2500 ms and its end listener calls
     * showStartViews. Otherwise the start views are shown at once, and the image keeps its current
     * alpha.
     */
    private void showFallbackImage(boolean showImmediately) {
        if (introAnimator != null) {
            introAnimator.cancel();
        }
        videoView.setVisibility(View.GONE);
        deviceImage.setVisibility(View.VISIBLE);
        if (showImmediately && hasAnimationsEnabled()) {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(deviceImage, View.ALPHA, 0f, 1f);
            fadeIn.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    showStartViews();
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            deviceImage.setAlpha(0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(fadeIn);
            animatorSet.setDuration(2500);
            animatorSet.start();
        } else {
            showStartViews();
        }
    }

    @Override protected void onDestroy() {
        commandReceiver.detach();
        super.onDestroy();
    }

    /**
     * The position is read before pausing so that onResume can tell whether playback had begun.
     */
    @Override public void onPause() {
        super.onPause();
        savedVideoPosition = videoView.getCurrentPosition();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        playVideo();
    }

    /**
     * Starts the intro from the raw resource only when no position was saved; a resume after
     * playback has begun shows the fallback image instead. Any exception while setting up the
     * video leads to the animated fallback.
     */
    private void playVideo() {
        try {
            if (savedVideoPosition == 0) {
                // The android.resource scheme addresses the raw video by package name and numeric
                // resource id.
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
                videoView.setVideoURI(uri);
                videoView.start();
            } else {
                showFallbackImage(false);
            }
        } catch (Exception e) {
            showFallbackImage(true);
        }
    }

    @Override protected int getLayoutId() {
        return R.layout.activity_start;
    }
}
