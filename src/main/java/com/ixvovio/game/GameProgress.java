/*
 * Keeps the player's progress counters as public fields and moves eight of them through a data
 * stream using the SessionState read and write hooks. readFields must read the same ints in the
 * same order that writeFields writes them, or stored values land in the wrong fields.
 */
package com.ixvovio.game;

import com.ixvovio.persona.SessionState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** the player's progress values, written to and read from a data stream
 *
 */
public class GameProgress extends SessionState {

	public int lives, hitPoints, medKits;
	public int wins, battlesFought, battlesWon;
	public int bestBattleScore, score;
	/**
	 * These four counters are not part of the stream, so they hold values only in memory;
	 * resetStats zeroes only lastBattleScore among them.
	 */
	public int pendingBonus = 0, unitIndex, bonusPoints, lastBattleScore;
	public String heroName;
	public boolean chosen;

	public GameProgress(boolean rmsEnabled) {
	    super(rmsEnabled);
	    unitIndex = 0;
	    bonusPoints = 0;
	}

	/**
	 * If the stream ends before all eight ints are read, DataInputStream throws EOFException and
	 * the fields read so far keep their new values.
	 */
	protected void readFields(DataInputStream input) throws IOException {
		lives = input.readInt();
		hitPoints = input.readInt();
		medKits = input.readInt();
		wins = input.readInt();
		battlesFought = input.readInt();
		battlesWon = input.readInt();
		bestBattleScore = input.readInt();
		score = input.readInt();
	}

	protected void writeFields(DataOutputStream output) throws IOException {
		output.writeInt(lives);
		output.writeInt(hitPoints);
		output.writeInt(medKits);
		output.writeInt(wins);
		output.writeInt(battlesFought);
		output.writeInt(battlesWon);
		output.writeInt(bestBattleScore);
		output.writeInt(score);
	}

	/**
	 * heroName, chosen, unitIndex, bonusPoints and pendingBonus keep their current values.
	 */
	public void resetStats() {
		lives = hitPoints = medKits = wins = battlesFought = battlesWon = bestBattleScore = score = lastBattleScore = 0;
	}
}
