/*
 * Shows a one-time screen explaining a keyboard shortcut. onCreate reads the key and modifier from
 * the launching intent, looks the shortcut up in KeyboardShortcutCache and, if found, builds the
 * view and posts HomeStoppedEvent. The buttons then launch the shortcut, open the shortcuts
 * settings screen or close the screen, and each of these paths finishes the activity. The shortcut
 * field is set in showLearning, which also registers the click listeners, so onClick cannot run
 * before the field is set.
 */
package com.garrobex.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.events.HomeStoppedEvent;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.shortcuts.events.ShortcutAddEvent;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.util.ShortcutIntents;

public class FirstTimeLearningActivity extends Activity implements View.OnClickListener {
    private static final String LOG_TAG = FirstTimeLearningActivity.class.getSimpleName();
    private ShortcutEntry shortcut;

    private void dismiss() {
        finish();
    }

    /**
     * Fills the title, description, key and action label from the shortcut and routes the three
     * buttons to onClick; the key is shown as a single character.
     */
    private void showLearning(char key, ShortcutEntry shortcut) {
        setContentView(R.layout.activity_activity_first_time_learning);
        this.shortcut = shortcut;

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.title_learning_activity, shortcut.label));
        ((TextView) findViewById(R.id.description)).setText(getString(R.string.text_learning_activity));
        ((TextView) findViewById(R.id.shortcut_key)).setText(String.valueOf(key));
        ((TextView) findViewById(R.id.execute_action)).setText(shortcut.label);

        findViewById(R.id.execute_action).setOnClickListener(this);
        findViewById(R.id.all_shortcuts).setOnClickListener(this);
        findViewById(R.id.cancel_action).setOnClickListener(this);

        ((ImageView) findViewById(R.id.shortcut_key_background))
                .setImageResource(R.drawable.assigned_key_background);

        // Tapping the top transparent section closes the screen, the same as cancel.
        findViewById(R.id.top_transparent_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void openShortcutsSettings() {
        Intent intent = new Intent(this, KeyboardShortcutsSettingsActivity.class);
        // Finishes right after starting settings, so backing out of settings does not return to
        // this screen.
        ShortcutIntents.startActivitySafely(this, intent);
        finish();
    }

    private void removeInvalidShortcut() {
        // Launch the shortcut; if it cannot be launched, it is reported as invalid
        if (!ShortcutIntents.launchKeyboardShortcut(this, shortcut)) {
            // A failed launch shows a long toast and posts ShortcutAddEvent with the same entry;
            // either way the activity then finishes.
            Toast.makeText(this, getString(R.string.toast_invalid_shortcut_removed), Toast.LENGTH_LONG).show();
            ShortcutAddEvent.post(shortcut);
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.execute_action:
                removeInvalidShortcut();
                break;

            case R.id.cancel_action:
                dismiss();
                break;

            case R.id.all_shortcuts:
                openShortcutsSettings();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the modifier extra, the modifier stays null and the intent is treated as
        // malformed; a key of '\0' is treated the same way.
        char key = ShortcutIntents.getShortcutKey(getIntent());
        KeyModifier modifier =
                getIntent().hasExtra("com.garrobex.shortcuts.KEY_MODIFIER") ?
                        KeyModifier.fromIntent(getIntent()) : null;

        if (key == '\0' || modifier == null) {
            Log.e(LOG_TAG, String.format("Started without a proper intent: %s", getIntent().toUri(0)));
            finish();
        } else {
            // A key and modifier pair with no cached shortcut ends the activity without logging,
            // unlike the malformed-intent case.
            ShortcutEntry shortcut = KeyboardShortcutCache.getInstance().findShortcut(key, modifier);
            if (shortcut == null) {
                finish();
                return;
            }

            showLearning(key, shortcut);
            HomeStoppedEvent.post();
        }
    }
}
