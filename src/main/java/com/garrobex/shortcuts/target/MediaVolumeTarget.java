package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;

/**
 * An Activity invoked when the media volume shortcut is created and run. Does not request ringer
 * permission to change the ringer volume.
 */
public class MediaVolumeTarget extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AudioManager audioManager =
        (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

    Integer streamType = AudioManager.STREAM_MUSIC;
    // Toggles the music stream. A muted stream is unmuted and every other state is muted, and each
    // change shows the system volume UI.
    if (audioManager.isStreamMute(streamType)) {
      audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE,
          AudioManager.FLAG_SHOW_UI);

      // The stream may be unmuted at zero volume; raise it by one step in that case
      int currentVolumeStep = audioManager.getStreamVolume(streamType);
      if(currentVolumeStep == 0) {
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
      }

      // display a toast
      Toast.makeText(
          this, getString(R.string.media_volume_normal), Toast.LENGTH_SHORT)
          .show();
    } else {
      // Mute keeps the stored volume level, so unmuting later can return to it.
      audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_MUTE,
          AudioManager.FLAG_SHOW_UI);
      // display a toast
      Toast.makeText(
          this, getString(R.string.media_volume_silent), Toast.LENGTH_SHORT)
          .show();
    }

    // Finish right away; the toast and the volume UI stay visible on their own.
    finish();
  }

}
