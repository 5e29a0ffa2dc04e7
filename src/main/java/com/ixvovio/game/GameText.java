/*
 * Holds the game's fixed strings, plus one int table, as public static arrays that callers pick
 * from by index. For example, GameScreen loops over escapeMessages. Reordering or removing an
 * entry therefore changes what callers show. Several arrays hold sentence fragments that only read
 * correctly once a value sits between neighbouring entries.
 */
package com.ixvovio.game;

/** all text shown by the game
 *
 */
public class GameText {

	/**
	 * The two rows differ in length: the first holds 1 through 10, and the second holds eleven
	 * zeros.
	 */
	public static final int[][] musicSequences = {{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }};
	public static final String[] menuItems = {"Play", "Game Rules", "Options", "High Scores", "Credits", "Legal", "About", "Exit"};
	public static final String[] pauseItems = {"Return to game", "Exit to menu"};
	public static final String[] pauseAlienItems = {"Return to game", "Exit Aliens"};
	public static final String[] settingsItems = {"Sound", "Vibration"};
	public static final String[] pdaItems = {"Backpack", "Top Secret", "Map", "Quick Guide", "Save Game"};
	public static final String[] combatItems = {"Attack", "Leave"};
	public static final String[] startItems = {"New Game", "Continue Game"};
	/**
	 * The three fragments form one sentence when two numbers are placed between them. Note the
	 * double space kept inside the first fragment.
	 */
	public static final String[] hitPointMessages = {
		"You currently  have ", " out of a possible ", " hit points.\nUse medkit to heal your wounds?"};
	public static final String[] commonButtons = {"Exit", "OK", "BACK", "NAV", "No", "Yes", "Drop", "Done"};
	public static final String[] heroNames = {"You", "Marine"};
	/**
	 * Most labels start with a newline, so each value gets its own line. The exceptions are " pts"
	 * and "%done\n", which are suffixes meant to follow a value.
	 */
	public static final String[] statusLabels = {"\nLives: ", "\nHit Points: ", "\nMedKits: ", "\nWins: ", "\nLosses: ",
	         "\nTotal Score: ", " pts", "\nMission: ", "%done\n"};
	public static final String[] initialsMessages = {"\nPress the OK button\non the D-pad to\nenter your initials.", "\nEnter your initials."};
	public static final String[] gameOverLabels = {"Game Over!\nWins: ", "\nLosses: ", "\nTotal score: "};
	/**
	 * The last entry ends with a colon and a space, so detail text is expected to be appended
	 * after it.
	 */
	public static final String[] errorMessages = {
		"You should allow network access at least once, for this game to work.",
		"You are not authorized to use this game.\nPlease get a fresh copy of the Game.", "Error accessing RMS: "};
	/**
	 * The text is split into three pieces in mid-sentence. Each later piece continues the line
	 * begun by the piece before it.
	 */
	public static final String[] legalText = {
			"Legal\n\nTerms of use:  By accessing Brightwave's services, you accept and agree to the terms of service and " +
			"agree to be bound by them. For complete information on legal notices and terms of service, go to our " +
			"web site www.brightwave.example from your PC browser.\n\nLiabilities:  Brightwave and its licensor advise against use " +
			"of their service during activities, such as automobile driving, where distractions may produce a " +
			"significant risk of accident.  You acknowledge that use of Brightwave's services or games during such " +
			"activities is at your sole risk and Brightwave and its licensor will not be responsible for any direct, " +
			"incidental, consequential, special or punitive damages resulting from your failure to comply with this " +
			"warning.  Brightwave and its licensor will not be liable for Service Provider charges incurred while accessing " + "our content.\n\nALIENS ",
			" 1986, 2003 Twentieth Century Fox Film Corporation. All rights reserved.  " +
			"\"Aliens\" and \"Aliens: Unleashed\" are trademarks of Twentieth Century Fox Film Corporation.\n\n",
			"2003 Brightwave, Inc. All Rights Reserved."};
	public static final String[] highScoreLabels = {"Back", "Ok", "Name", "Score"};
	/**
	 * GameScreen centers each line horizontally and steps each one down by the font height plus 2
	 * pixels, starting 10 pixels below the hit point bars. Adding an entry adds another row.
	 */
	public static final String[] escapeMessages = {"You try to run", "but don't get far!"};
	//descriptive adjectives for gear
	public static final String[][] gearAdjectives = {
	        {"", "Worn ", "New ", "Balanced "}, {"", "Basic ", "Precision ", "Crafted "},{"", "Shabby ", "New ", "Heavy Duty "},
	        {"", "", "", ""} };
	/**
	 * Index 2 begins with " pts" but index 4 is "pts\n" with no leading space, so the two suffixes
	 * read differently after a number.
	 */
	public static final String[] scoreLabels = {"Fight over\n", "\n\nScore: ", " pts\n\n* Game Points *\n", "Close hits: ", "pts\n",
		"Ranged hits: ", "Critical hits: ", "Kill: ", "\n* Bonus Points *\nAttacks: ", "Blocks: "};

}
