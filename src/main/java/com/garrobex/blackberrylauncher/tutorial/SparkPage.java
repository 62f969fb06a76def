/*
 * A tutorial page whose enter animation shows the title and detail text, then the app and spark
 * icons, pulses the spark icon, and finally reveals a permission prompt. The pulse keeps repeating
 * while the page is attached. Tapping the prompt's button, which works only once the prompt has
 * fully appeared, opens the notification-listener settings, reports an overlay exit and clears the
 * overlay container.
 */
package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.events.OverlayExitEvent;
import com.garrobex.blackberrylauncher.util.ResumedRunnable;

public class SparkPage extends OnboardingPage {

    public static SparkPage create() {
        return new SparkPage();
    }

    @Override
    public Animator createEnterAnimator() {
        return createSparkAnimator();
    }

    /**
     * Must run after onCreateView, since every lookup goes through getView. All six views start
     * transparent but visible, so nothing shows before its own fade runs.
     */
    public Animator createSparkAnimator() {
        final View title = getView().findViewById(R.id.text_spark_title);
        final View detail = getView().findViewById(R.id.text_spark_detail);
        final View appIcon = getView().findViewById(R.id.app_icon);
        final View sparkIcon = getView().findViewById(R.id.icon_spark);
        final View permissionText = getView().findViewById(R.id.text_spark_permission);
        final View permissionButton = getView().findViewById(R.id.button_spark_permission);

        title.setAlpha(0);
        detail.setAlpha(0);
        appIcon.setAlpha(0);
        sparkIcon.setAlpha(0);
        permissionText.setAlpha(0f);
        permissionButton.setAlpha(0f);

        title.setVisibility(View.VISIBLE);
        detail.setVisibility(View.VISIBLE);
        appIcon.setVisibility(View.VISIBLE);
        sparkIcon.setVisibility(View.VISIBLE);
        permissionText.setVisibility(View.VISIBLE);
        permissionButton.setVisibility(View.VISIBLE);

        // Title text, detail text, app icon, spark icon. Delay started by container.
        ObjectAnimator titleFade = ObjectAnimator.ofFloat(title, "alpha", 0f, 1f);
        ObjectAnimator detailFade = ObjectAnimator.ofFloat(detail, "alpha", 0f, 1f);
        AnimatorSet toastShowSet = new AnimatorSet();
        toastShowSet.playTogether(titleFade, detailFade);

        ObjectAnimator iconFade = ObjectAnimator.ofFloat(appIcon, "alpha", 0f, 1f);
        ObjectAnimator sparkFade = ObjectAnimator.ofFloat(sparkIcon, "alpha", 0f, 1f);
        AnimatorSet iconFadeSet = new AnimatorSet();
        iconFadeSet.playTogether(iconFade, sparkFade);

        // Animate Spark icon pulse

        // Scale up, then back down.
        AnimatorSet scaleUpAnimation = new AnimatorSet();
        // Grows the icon from normal size to 1.5× on both axes; the scale-down set below returns
        // it to 1×.
        Animator flare = ObjectAnimator.ofFloat(sparkIcon, "scaleX", 1, 1.5f);
        Animator flareY = ObjectAnimator.ofFloat(sparkIcon, "scaleY", 1, 1.5f);
        scaleUpAnimation.playTogether(flare, flareY);

        AnimatorSet scaleDownAnimation = new AnimatorSet();
        Animator descend = ObjectAnimator.ofFloat(sparkIcon, "scaleX", 1.5f, 1);
        Animator descendY = ObjectAnimator.ofFloat(sparkIcon, "scaleY", 1.5f, 1);

        scaleDownAnimation.playTogether(descend, descendY);
        final AnimatorSet pulseAnimation = new AnimatorSet();
        pulseAnimation.playSequentially(scaleUpAnimation, scaleDownAnimation);
        // Each time the pulse ends, including its first run inside the sequence, it is started
        // again 1200 ms later. The check is made both before posting and when the post runs, so
        // the loop stops once the page is detached.
        pulseAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isAdded()) {
                    sparkIcon.postDelayed(new ResumedRunnable() {
                        @Override
                        public void doRun() {
                            if (isAdded()) {
                                pulseAnimation.start();
                            }
                        }
                    }, 1200);
                }
            }
        });

        ObjectAnimator permissionTextFade = ObjectAnimator.ofFloat(permissionText, "alpha", 0f, 1f);
        ObjectAnimator permissionButtonFade = ObjectAnimator.ofFloat(permissionButton, "alpha", 0f, 1f);
        AnimatorSet permissionShowSet = new AnimatorSet();
        permissionShowSet.playTogether(permissionTextFade, permissionButtonFade);
        // The click listener is attached only when the prompt has finished fading in, so taps
        // during the fade do nothing.
        permissionShowSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                permissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        } else {
                            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        }
                        // The host activity starts the settings screen with request code 9, so the
                        // result goes to the activity rather than this page.
                        getActivity().startActivityForResult(intent, 9);

                        OverlayExitEvent.send("go_to_settings_button");
                        // Replaces whatever is in overlay_container with an empty Fragment,
                        // removing the overlay once settings are opened.
                        getFragmentManager().beginTransaction().replace(R.id.overlay_container, new Fragment()).commit();
                    }
                });
            }
        });

        AnimatorSet sequence = new AnimatorSet();
        // The pulse's first run sits between the icon fade and the prompt; later repeats run on
        // their own through the end listener.
        sequence.playSequentially(toastShowSet, iconFadeSet, pulseAnimation, permissionShowSet);
        return sequence;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_overlay_spark, container, false);
    }
}
