/*
 * Stand-in for the phone's own Nokia UI API class com.nokia.mid.sound.Sound, which no registry
 * serves. It plays nothing aloud: it keeps the player's state, and a clip played once stops by
 * itself after a time that grows with its data's length, telling its listener.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private byte[] data;
	private int state = SOUND_STOPPED;
	private volatile int plays;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	/**
	 * Ignores the gain, unlike Nokia's Sound, which sets the playback volume.
	 */
	public void setGain(int gain) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public synchronized int getState() {
		return state;
	}

	/** A loop of 0 plays until stop(); 1 plays once. */
	public void play(int loop) {
		final int play;
		synchronized (this) {
			state = SOUND_PLAYING;
			play = ++plays;
		}
		if (loop == 0)
			return;
		final long length = data.length * 10L;
		new Thread() {
			public void run() {
				try {
					Thread.sleep(length);
				} catch (InterruptedException e) {
				}
				end(play);
			}
		}.start();
	}

	public void stop() {
		end(plays);
	}

	private void end(int play) {
		synchronized (this) {
			if (play != plays || state == SOUND_STOPPED)
				return;
			state = SOUND_STOPPED;
		}
		if (listener != null)
			listener.soundStateChanged(this, SOUND_STOPPED);
	}
}
