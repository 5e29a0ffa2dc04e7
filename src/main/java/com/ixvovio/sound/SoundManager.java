/*
 * Plays bundled MIDI tracks one at a time and vibrates through the MIDlet's display, ignoring any
 * playback or vibration errors.
 */
package com.ixvovio.sound;

import com.ixvovio.game.GameMIDlet;
import com.ixvovio.resource.ResourceLoader;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Default audio controller: responsible for all sound/music related operations.
 */
public class SoundManager {

	private final GameMIDlet midlet;
	private int[] midiIds;

	private boolean musicEnabled = true;
	private boolean vibrateEnabled = true;

	private Player idlePlayer = null;
	Player player = null;


	public SoundManager(GameMIDlet midlet, ResourceLoader resources) {
		this.midlet = midlet;
	}


	/**
	 * Only ids is kept, and playSound uses it to turn a position into a track file. Before this
	 * call the lookup fails and the error is swallowed.
	 */
	public void setSequences(int[] ids, int[] lengths) {

		midiIds = ids;
	}


	public void stopPlayer() {

		if (player != null) {

			player.close();
			player = null;
		}
	}


	/**
	 * Closes any current player before creating the next one, so at most one plays at a time. For
	 * example, ids {4,9} with i = 1 plays "/9.mid".
	 */
	public void playSound(int i, int i1) {
		if (musicEnabled) {
			stopPlayer();

			try {

				player = Manager.createPlayer(getClass().getResourceAsStream("/" + midiIds[i] + ".mid"), "audio/midi");
				player.start();

			} catch (IOException ex) {

				// ignore
			} catch (IllegalArgumentException iae) {
				// ignore
			} catch (Exception e) {}
		}
	}


	public void vibrate(int duration) {
		// When vibration is disabled, nothing happens.
		if (vibrateEnabled) {
			try {
				Display.getDisplay(midlet).vibrate(duration);
			} catch (Exception e) {
				// ignore
			}
		}
	}


	public void pause() {

	}


	public void shutdown() {
		stopPlayer();
	}
}
