/*
 * Plays the bundled ribbit.wav clip, ignoring any failure to load or play it.
 */
package se.dradedex.milenix;

import com.sun.media.jfxmedia.AudioClip;

/**
 * @noinspection all
 */
public class Frog {

	public void ribbit() {
		try {
			AudioClip ac = AudioClip.load(Frog.class.getResource("ribbit.wav").toURI());
			ac.play();
		} catch (Exception e) {
			
		}
	}
	
}
