/*
 * Mute toggle for the music stream that shows a sound or mute icon and keeps the state in
 * savedVolume and userMuted. A click mutes the stream while saving its current volume, or sets the
 * stream back to savedVolume if it is silent. onVolumeChanged reconciles the flags and icon with
 * volume changes made outside the widget, and the handset callbacks route through it. onEnterPage
 * and onLeavePage mute the stream and set it back to savedVolume around a page while userMuted is
 * set.
 */
package com.nordaza.ads.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.Logger;

public class SoundWidget extends ImageView implements View.OnClickListener {
	public AudioManager getAudioManager() {
		return audioManager;
	}

	public void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public int getSavedVolume() {
		return savedVolume;
	}

	public void setSavedVolume(int savedVolume) {
		this.savedVolume = savedVolume;
	}

	private Bitmap muteBitmap;
	private Bitmap soundBitmap;
	private Context context;
	private AudioManager audioManager;
	private boolean startedMuted = false;
	private int savedVolume = 5; // volume restored when unmuting

	public SoundWidget(Context context) {
		super(context);
		try {
			this.context = context;
			// If looking up the service or reading the volume throws, the trace is printed and the
			// widget is built without an icon, but it still gets its scale type and click
			// listener.
			audioManager = (AudioManager) this.context.getSystemService(
					Context.AUDIO_SERVICE);
			if (isVolumeZero()) {
				startedMuted = true;
				loadMuteBitmap();
				setImageBitmap(muteBitmap);
			} else {
				startedMuted = false;
				// The starting volume becomes the level that unmute restores.
				savedVolume = getAudioManager().getStreamVolume(
						AudioManager.STREAM_MUSIC);
				loadSoundBitmap();
				setImageBitmap(soundBitmap);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setOnClickListener(this);
	}

	private void loadSoundBitmap() {
		// Each bitmap is loaded at most once and then reused on later icon switches.
		if (soundBitmap == null) {
			soundBitmap = BitmapLoader.load(context, "v_sound.png");
		}
	}

	private void loadMuteBitmap() {
		if (muteBitmap == null) {
			muteBitmap = BitmapLoader.load(context, "v_nosound.png");
		}
	}

	private boolean userMuted = false; // 用户的操作

	public void toggleMute() {
		// At zero, this sets the volume back to savedVolume. For example, mute at 7 stores 7, sets
		// the volume to 0, and the next tap sets it back to 7.
		if (isVolumeZero()) {
			unmute();
			userMuted = false;
		} else {
			savedVolume = getVolume();
			mute();
			userMuted = true;
		}
	}

	public int getVolume() {
		return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private void mute() {
		showMuteIcon();
		// A flags value of 0 changes the volume without showing the system volume UI.
		getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}

	private void unmute() {
		showSoundIcon();
		getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
	}

	private void showMuteIcon() {
		loadMuteBitmap();
		setImageBitmap(muteBitmap);
	}

	private void showSoundIcon() {
		loadSoundBitmap();
		setImageBitmap(soundBitmap);
	}

	public void onVolumeChanged() {
		int volume = getVolume();
		Logger.info("volumeChange isPressMute " + userMuted + " volume " + volume);
		if (volume <= 0) {
			if (userMuted) { //用户按了mute的按钮，则始终静音
				mute();
			} else { //用户按了mute的键或手机disable，设置状态为mute
				mute();
				userMuted = true;
				savedVolume = 5;
			}
		} else {
			if (userMuted) {
				// A volume raised from outside the widget clears the mute flag and becomes the new
				// restore level.
				showSoundIcon();
				savedVolume = getVolume();
				userMuted = false;
			} else {
				showSoundIcon();
			}
		}
	}

	public void onEnterPage() {
		Logger.info("enterPage " + userMuted);
		if (userMuted) {
			mute();
		}
	}

	public void onLeavePage() {
		Logger.info("leaveViewPage " + userMuted);
		// Sets the stream back to savedVolume on leaving a page only if the widget muted it, and
		// onEnterPage mutes it again.
		if (userMuted) {
			unmute();
		}
	}

	private boolean isVolumeZero() {
		return getVolume() <= 0;
	}

	public void onClick(View v) {
		toggleMute();
	}

	public void onHandsetPlugged() {
		onVolumeChanged();
		Logger.info("handset plug");
	}

	public void onHandsetUnplugged() {
		onVolumeChanged();
		Logger.info("handset unplug");
	}
}
