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
	public int wins, losses, totalScore;
	public int kills, missionsDone;
	public int pendingBonus = 0, unitIndex, bonusPoints, bestScore;
	public String heroName;
	public boolean chosen;

	public GameProgress(boolean rmsEnabled) {
	    super(rmsEnabled);
	    unitIndex = 0;
	    bonusPoints = 0;
	}

	protected void readFields(DataInputStream input) throws IOException {
		lives = input.readInt();
		hitPoints = input.readInt();
		medKits = input.readInt();
		wins = input.readInt();
		losses = input.readInt();
		totalScore = input.readInt();
		kills = input.readInt();
		missionsDone = input.readInt();
	}

	protected void writeFields(DataOutputStream output) throws IOException {
		output.writeInt(lives);
		output.writeInt(hitPoints);
		output.writeInt(medKits);
		output.writeInt(wins);
		output.writeInt(losses);
		output.writeInt(totalScore);
		output.writeInt(kills);
		output.writeInt(missionsDone);
	}

	public void resetStats() {
		lives = hitPoints = medKits = wins = losses = totalScore = kills = missionsDone = bestScore = 0;
	}
}
