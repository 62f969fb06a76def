package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.util.ShortcutIntents;

/**
 * An Activity invoked when the ring volume shortcut is created and run. Where needed it first asks
 * for notification policy access, then cycles through the ringer modes.
 */
public class RingVolumeTarget extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // From API 25 on, notification policy access is checked first. Without it the settings screen
    // opens and the ringer is left unchanged.
    if(LauncherUtils.atLeastApi25) {
      NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      boolean isNotificationPolicyGranted = manager.isNotificationPolicyAccessGranted();
      if(!isNotificationPolicyGranted) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ShortcutIntents.startActivitySafely(this, intent);
        // don't try to change volume, we can't do anything until permission is granted
        finish();
        return;
      }
    }

    AudioManager audioManager =
        (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

    // cycle to the next ringer mode
    switch (audioManager.getRingerMode()) {
      case AudioManager.RINGER_MODE_VIBRATE:
        // always silence the stream volume
        audioManager.setStreamVolume(
            AudioManager.STREAM_RING, 0, AudioManager.FLAG_SHOW_UI);
        // then set the mode to silent
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // display a toast
        Toast.makeText(this, getString(R.string.ring_volume_silent),
            Toast.LENGTH_SHORT).show();
        break;
      // Normal mode moves on to vibrate.
      case AudioManager.RINGER_MODE_NORMAL:
        // first set the stream volume
        audioManager.setStreamVolume(
            AudioManager.STREAM_RING, 0, AudioManager.FLAG_SHOW_UI);
        // then change modes to vibrate
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // display a toast
        Toast.makeText(this, getString(R.string.ring_volume_vibrate),
            Toast.LENGTH_SHORT).show();
        break;
      // RINGER_MODE_SILENT, and any other value, switches to normal.
      default:
        // first set the stream volume
        audioManager.setStreamVolume(
            AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
            AudioManager.FLAG_SHOW_UI);
        // then change to normal mode
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // display a toast
        Toast.makeText(this, getString(R.string.ring_volume_normal),
            Toast.LENGTH_SHORT).show();
    }

    // Finish right away; the toast and the volume UI stay visible on their own.
    finish();
  }

}
