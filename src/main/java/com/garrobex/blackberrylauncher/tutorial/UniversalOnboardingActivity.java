package com.garrobex.blackberrylauncher.tutorial;

import android.app.Activity;
import android.os.Bundle;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;

/**
 * Shows the universal key onboarding (OnboardingOverlayFragment) over whatever is on screen. The
 * extra "type" tells why it was started: "COACHMARK" when the coach-mark alarm (AlarmReciever)
 * started it.
 */
public class UniversalOnboardingActivity extends Activity {

    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal_onboarding);
        type = getIntent().getStringExtra("type");

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.onboarding_container, new OnboardingOverlayFragment())
                    .commit();
        }
    }

    /**
     * Records that the onboarding was shown. A coach mark moves the coach-mark sequence on: the
     * next reminder date, which OnboardingOverlayFragment.onPause arms unless the user opened the
     * key settings, or the end of the sequence.
     */
    public void completeOnboarding() {
        LauncherPreferences launcherPreferences = LauncherPreferences.getInstance(this);
        launcherPreferences.setUniversalOnboardingShown(true);
        if ("COACHMARK".equals(type)) {
            launcherPreferences.advanceUniversalCoachmark();
        }
    }
}
