// Stand-in for Nokia's UI API Sound, which no registry serves. The phone's speaker is not rebuilt:
// nothing is played, and each call prints one line (play, the sound's byte count).
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE=1;
	private final byte[] data;

	public Sound(byte[] data,int type) {
		this.data=data;
	}
	public void setSoundListener(SoundListener listener) {
		System.out.println("Sound.setSoundListener");
	}
	public void play(int loop) {
		System.out.println("Sound.play "+data.length+" bytes");
	}
	public void stop() {
		System.out.println("Sound.stop");
	}
	public void release() {
		System.out.println("Sound.release");
	}
}
