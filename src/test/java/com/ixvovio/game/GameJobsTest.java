/*
 * Plays GameMIDlet end to end through Phone, which runs it in MicroEmulator with no window and
 * memory record stores, by pressing list keys and soft keys. After each step a test checks the
 * state name the MIDlet reports, the text and list lines of the current screen, or fields read by
 * reflection. Each test starts its own Phone, and the persistence tests start a second Phone on
 * the record stores of the first. Rare or random cases are reached by writing game fields directly
 * (access arrays, backpack slots, hp, lives) or by seeding the random source. Every wait on the
 * emulator's threads has a time limit.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** each job of the game, played in MicroEmulator with the keys and soft keys of a player */
public class GameJobsTest {

	/**
	 * Collapses each run of whitespace to one space in both the shown text and the expected text,
	 * so wrapped lines and "\n" match any spacing: "Helmet\n\nHP: +3" and "You currently  have"
	 * are both searched for with single spaces.
	 */
	private static void assertShows(Phone phone, String text) {
		String shown = phone.text().replaceAll("\\s+", " ");
		assertTrue("\"" + text + "\" not in: " + shown, shown.indexOf(text.replaceAll("\\s+", " ")) >= 0);
	}

	/**
	 * Unlike assertShows, this needs a whole list line to match exactly, so "Go: Reactor" does not
	 * match a longer line that contains it.
	 */
	private static boolean lists(Phone phone, String line) {
		return Arrays.asList(phone.lines()).contains(line);
	}

	@Test
	public void startShowsTheLogoThenTheMainMenu() {
		// Built directly rather than with Phone.start, because start waits for the main menu and
		// the logo screen would already be gone.
		Phone phone = new Phone(null);
		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms until the current screen is a DialogCanvas whose imageId is 2, failing
		// after 5 seconds.
		while (phone.screen() == null || !phone.screen().getClass().getName().endsWith("DialogCanvas")
				|| !Phone.get(phone.screen(), "imageId").equals(2)) {
			assertTrue("no logo", System.currentTimeMillis() < end);
			Phone.pause(20);
		}
		assertTrue(phone.at("LOGO"));
		phone.waitFor("MAINMENU", 5000);
		assertTrue("the logo's music has no player", Phone.get(phone.get("sound"), "player") != null);
		assertShows(phone, "ALIENS: Unleashed");
		assertArrayEquals(new String[] {"Play", "Game Rules", "Options", "High Scores", "Credits", "Legal", "About", "Exit"},
				phone.lines());
	}

	@Test
	public void startWithoutFiveKilobytesOfStorageAsksToExit() {
		// Reports 5119 bytes free, one byte short of 5 × 1024 = 5120, so the startup storage check
		// fails and the exit question appears.
		Phone phone = new Phone(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 5119;
			}
		});
		phone.waitFor("EXITQ", 5000);
		assertShows(phone, "at least 5K of free space");
		phone.soft("OK");
		assertFalse(phone.running());
	}

	@Test
	public void infoScreensOpenFromTheMainMenuAndGoBack() {
		Phone phone = Phone.start();
		// Each pair holds a main-menu line and a phrase that the screen it opens must show; BACK
		// must then return to the main menu.
		String[][] screens = {{"Game Rules", "NAV Menu"}, {"Credits", "Conceived by"}, {"Legal", "Terms of use"}, {"About", "v.1.0_16"}};
		for (String[] screen : screens) {
			phone.choose(screen[0]);
			assertShows(phone, screen[1]);
			phone.soft("BACK");
			assertTrue(phone.at("MAINMENU"));
		}
	}

	@Test
	public void optionsToggleAndAreThereOnTheNextStart() {
		Phone phone = Phone.start();
		phone.choose("Options");
		assertArrayEquals(new String[] {"Sound On", "Vibration On"}, phone.lines());
		phone.choose(1);
		assertArrayEquals(new String[] {"Sound On", "Vibration Off"}, phone.lines());
		phone.soft("BACK");
		assertTrue(phone.at("MAINMENU"));

		// The second Phone reuses the first one's record stores, so the changed option must have
		// been saved and read back on start.
		Phone next = Phone.start(phone);
		next.choose("Options");
		assertArrayEquals(new String[] {"Sound On", "Vibration Off"}, next.lines());
	}

	@Test
	public void highScoresShowTheTable() {
		Phone phone = Phone.start();
		phone.choose("High Scores");
		assertTrue(phone.at("SCORES"));
		assertEquals(Boolean.TRUE, Phone.get(phone.screen(), "tableVisible"));
		// With empty record stores all five rows of the table carry the label "XXX".
		assertArrayEquals(new String[] {"XXX", "XXX", "XXX", "XXX", "XXX"}, (String[]) Phone.get(phone.screen(), "rowLabels"));
		phone.soft("OK");
		assertTrue(phone.at("MAINMENU"));
	}

	@Test
	public void exitListReturnsWithItsFirstItemAndEndsWithItsSecond() {
		Phone phone = Phone.start();
		phone.choose("Exit");
		assertTrue(phone.at("EXIT"));
		// Item 0 of the exit list returns to the main menu and item 1 ends the MIDlet.
		phone.choose(0);
		assertTrue(phone.at("MAINMENU"));
		phone.choose("Exit");
		phone.choose(1);
		assertFalse(phone.running());
	}

	@Test
	public void playWithoutASaveShowsTheGuideTheStoryThenTheLocation() {
		Phone phone = Phone.start();
		phone.choose("Play");
		assertShows(phone, "Quick Guide");
		phone.soft("OK");
		assertShows(phone, "The colony outpost went silent");
		phone.soft("OK");
		assertTrue(phone.at("LOCATION"));
		assertEquals(6, Phone.get(phone.screen(), "imageId"));
		phone.soft("NAV");
		assertTrue(phone.at("PDA"));
		assertShows(phone, "Landing Pad - Drones");
		// The list starts with the location's actions, each prefixed with a count (opponents,
		// searches left), followed by the fixed PDA entries.
		assertArrayEquals(new String[] {"1 Alien Drone", "8 Search Box", "Read Log", "Backpack", "Top Secret", "Map", "Quick Guide",
				"Save Game"}, phone.lines());
	}

	@Test
	public void navTravelsToUnlockedPlacesOnly() {
		Phone phone = Phone.start();
		phone.newGame();
		phone.soft("NAV");
		// On a new game no other place is open yet, so the list has no "Go: " entry.
		assertFalse(phone.text().indexOf("Go: ") >= 0);
		((int[][]) Phone.get(phone.game(), "locationAccess"))[0][1] = 0;
		phone.soft("BACK");
		phone.soft("NAV");
		phone.choose("Go: Operations");
		assertTrue(phone.at("LOCATION"));
		assertEquals(7, Phone.get(phone.screen(), "imageId"));
		phone.soft("NAV");
		assertTrue(lists(phone, "Go: Landing Pad"));
		assertFalse(lists(phone, "Go: Reactor"));
		((int[]) Phone.get(phone.game(), "areaAccess"))[1] = 0;
		phone.soft("BACK");
		phone.soft("NAV");
		phone.choose("Go: Reactor");
		phone.soft("NAV");
		assertShows(phone, "Reactor Core - Warriors");
		assertTrue(lists(phone, "Go: Colony Outpost"));
	}

	@Test
	public void fightShowsTheOpponentThenTheBattleThenTheResult() {
		Phone phone = Phone.start();
		phone.newGame();
		phone.soft("NAV");
		phone.choose(0);
		assertTrue(phone.at("OPPONENT"));
		// The opponent's hit points vary between runs from 4 to 6, and the player starts at 15.
		assertTrue(phone.text().matches("(?s)Opponent: [4-6] hps\nYou: 15 hps\nAttack\nLeave\n"));
		phone.choose("Leave");
		assertTrue(phone.at("PDA"));
		String result = phone.fight();
		assertTrue(result, result.indexOf("Fight over") >= 0 && result.indexOf("Score: ") >= 0);
		// Adds up every number written directly before "pts", such as 20pts and 30pts giving 50;
		// the "Score: N pts" line has a space before pts, so it is not counted.
		Matcher points = Pattern.compile("(\\d+)pts").matcher(result);
		int parts = 0;
		while (points.find()) parts += Integer.parseInt(points.group(1));
		assertShows(phone, "Score: " + parts + " pts");
		phone.soft("OK");
		assertFalse(phone.at("BATTLEEND"));
	}

	@Test
	public void battleOffersTheWeaponListFromFourWeaponsAndFleeingRunsAway() {
		Phone phone = Phone.start();
		phone.newGame();
		Object game = phone.game();
		// Backpack items start at index 2, as in GameStateTest.fill; ids 4 and 5 add Shotgun and
		// Smart Gun, which brings the weapon list to four entries.
		int[] items = (int[]) Phone.get(game, "backpackItems");
		items[2] = 4;
		items[3] = 5;
		Phone.set(game, "backpackCount", 2);
		phone.soft("NAV");
		phone.choose(0);
		phone.choose("Attack");
		assertTrue(phone.at("WEAPONS"));
		assertArrayEquals(new String[] {"Combat Knife", "Pulse Rifle", "Shotgun", "Smart Gun"}, phone.lines());
		phone.choose("Smart Gun");
		assertTrue(phone.at("BATTLE"));
		// Choosing Smart Gun sets rangedItem to 5, the id written into the backpack for it.
		assertEquals(5, Phone.get(game, "rangedItem"));
		long end = System.currentTimeMillis() + 30000;
		// Keeps pressing 8 for up to 30 seconds until the battle ends; the result must then read
		// as running away.
		while (!phone.at("BATTLEEND") && System.currentTimeMillis() < end) {
			phone.key(Canvas.KEY_NUM8);
			Phone.pause(50);
		}
		phone.sync();
		assertShows(phone, "You ran away!");
		phone.soft("OK");
	}

	@Test
	public void lootIsOfferedAndTakenOrLeft() {
		Phone phone = Phone.start();
		phone.newGame();
		// A fixed seed makes both searches find the same items on every run, so the declined item
		// and the taken one can be compared.
		phone.seed(3);
		phone.soft("NAV");
		phone.choose("8 Search Box");
		assertTrue(phone.at("FOUND"));
		assertShows(phone, "Add this item to your backpack?");
		String left = phone.lines()[0];
		phone.soft("No");
		phone.soft("NAV");
		phone.choose("7 Search Box");
		assertShows(phone, "Add this item to your backpack?");
		String taken = phone.lines()[0];
		phone.soft("OK");
		phone.soft("NAV");
		phone.choose("Backpack");
		// The taken item follows the medkit line; the declined one is not in the backpack.
		assertArrayEquals(new String[] {"3 Medkits", taken}, phone.lines());
		assertFalse(left.equals(taken));
	}

	@Test
	public void backpackHealsShowsAndDropsItems() {
		Phone phone = Phone.start();
		phone.newGame();
		Object game = phone.game();
		((int[]) Phone.get(game, "backpackItems"))[2] = 6;
		Phone.set(game, "backpackCount", 1);
		phone.soft("NAV");
		phone.choose("Backpack");
		assertArrayEquals(new String[] {"3 Medkits", "Helmet"}, phone.lines());
		phone.choose(0);
		assertShows(phone, "You are already fully healed.");
		phone.soft("BACK");
		// With hp 5 and the Helmet's +3, the heal screen shows 8 of 18; after OK the health is 18
		// and the medkit count falls from 3 to 2.
		Phone.set(game, "hp", 5);
		phone.choose(0);
		assertShows(phone, "You currently  have 8 out of a possible 18 hit points.");
		phone.soft("OK");
		assertArrayEquals(new String[] {"2 Medkits", "Helmet"}, phone.lines());
		assertEquals(18, Phone.call(game, "getHealth", true));
		Phone.set(game, "medkits", 0);
		phone.choose(0);
		assertShows(phone, "You have no medkits");
		phone.soft("BACK");
		phone.choose("Helmet");
		assertShows(phone, "Helmet\n\nHP: +3");
		// Drop asks first; No keeps the item screen, and a second Drop with OK removes the Helmet,
		// leaving only the medkit line.
		phone.soft("Drop");
		assertShows(phone, "Drop item?");
		phone.soft("No");
		assertTrue(phone.at("ITEM"));
		phone.soft("Drop");
		phone.soft("OK");
		assertArrayEquals(new String[] {"0 Medkits"}, phone.lines());
	}

	@Test
	public void statusMapAndQuickGuideOpenFromNav() {
		Phone phone = Phone.start();
		phone.newGame();
		phone.soft("NAV");
		phone.choose("Top Secret");
		// The status values of a fresh game.
		assertShows(phone, "You\nLives: 5\nHit Points: 15/15\nMedKits: 3\nWins: 0\nLosses: 0\nTotal Score: 0 pts\nMission: 0%done");
		phone.soft("BACK");
		phone.choose("Map");
		assertTrue(phone.at("MAP"));
		assertEquals(3, Phone.get(phone.screen(), "imageId"));
		phone.soft("BACK");
		phone.choose("Quick Guide");
		assertShows(phone, "Quick Guide");
		phone.soft("BACK");
		assertTrue(phone.at("PDA"));
	}

	@Test
	public void locationNoteShowsTheDescription() {
		Phone phone = Phone.start();
		phone.newGame();
		phone.soft("NAV");
		phone.choose("Read Log");
		assertTrue(phone.at("NOTE"));
		assertShows(phone, "we sealed the doors to");
		phone.soft("BACK");
		assertTrue(phone.at("PDA"));
	}

	@Test
	public void clearingALocationRaisesHitPointsAndUnlocksTheNext() {
		Phone phone = Phone.start();
		phone.newGame();
		phone.soft("NAV");
		// After a win a found item may be offered first; it is accepted so the unlock notice
		// follows.
		phone.win();
		if (phone.at("FOUND")) phone.soft("OK");
		assertTrue(phone.at("PDAINFO"));
		assertShows(phone, "Location unlocked:\nOperations");
		phone.soft("OK");
		assertTrue(phone.at("LOCATION"));
		// Clearing the first location raises maxHp from 15 to 16.
		assertEquals(16, Phone.get(phone.game(), "maxHp"));
		phone.soft("NAV");
		assertTrue(lists(phone, "Go: Operations"));
	}

	@Test
	public void savedGameContinuesWhereItWasSaved() {
		Phone phone = Phone.start();
		phone.newGame();
		Object game = phone.game();
		((int[][]) Phone.get(game, "locationAccess"))[0][1] = 0;
		((int[]) Phone.get(game, "backpackItems"))[2] = 7;
		Phone.set(game, "backpackCount", 1);
		Phone.set(game, "hp", 9);
		Phone.set(game, "medkits", 2);
		phone.soft("NAV");
		phone.choose("Go: Operations");
		phone.soft("NAV");
		phone.choose("Save Game");
		// The first save is declined with No and must leave the PDA as it was; the second is
		// confirmed with OK.
		phone.soft("No");
		assertTrue(phone.at("PDA"));
		phone.choose("Save Game");
		phone.soft("OK");
		phone.soft("BACK");
		phone.soft("Exit");
		phone.choose("Exit Aliens");

		phone = Phone.start(phone);
		phone.choose("Play");
		// With a saved game, Play asks whether to start a new one or continue.
		assertArrayEquals(new String[] {"New Game", "Continue Game"}, phone.lines());
		phone.choose("Continue Game");
		assertTrue(phone.at("PDA"));
		assertShows(phone, "Operations - Drones");
		phone.choose("Top Secret");
		assertShows(phone, "Hit Points: 10/16");
		phone.soft("BACK");
		phone.choose("Backpack");
		assertArrayEquals(new String[] {"2 Medkits", "Motion Tracker"}, phone.lines());
	}

	private static int score(Phone phone) {
		// The score of the first entry in the MIDlet's players array.
		return ((Integer) Phone.get(((Object[]) phone.get("players"))[0], "score")).intValue();
	}

	@Test
	public void lastLifeLostEndsTheGameWithTheResults() {
		Phone phone = Phone.start();
		phone.newGame();
		phone.soft("NAV");
		// With one life and 1 hit point, the first lost fight ends the game; the test attacks and
		// then waits up to 60 seconds without pressing keys.
		Phone.set(phone.game(), "lives", 1);
		Phone.set(phone.game(), "hp", 1);
		phone.choose(0);
		phone.choose("Attack");
		phone.waitFor("BATTLEEND", 60000);
		assertShows(phone, "You lose!");
		phone.soft("OK");
		assertShows(phone, "The Aliens hold the colony.");
		phone.soft("OK");
		assertTrue(phone.at("FINALSCORE"));
		assertShows(phone, "Game Over!\nWins: 0\nLosses: 1\nTotal score: " + score(phone));
		phone.soft("OK");
		// A positive score leads to name entry (INPUT); a score of 0 goes straight back to the
		// main menu.
		assertTrue(phone.at(score(phone) > 0 ? "INPUT" : "MAINMENU"));
	}

	@Test
	public void clearingTheLastAreaWinsTheGameAndTheScoreIsEntered() {
		Phone phone = Phone.start();
		phone.newGame();
		// The do-loop fights in the current place until a win leaves the location screen. The next
		// entry is then travelled to, and null stops after the Reactor has been cleared.
		String[] places = {"Go: Operations", "Go: Reactor", null};
		for (String place : places) {
			do {
				phone.soft("NAV");
				phone.win();
				if (phone.at("FOUND")) phone.soft("OK");
			} while (phone.at("LOCATION"));
			if (place == null) break;
			phone.soft("OK");
			phone.soft("NAV");
			phone.choose(place);
		}
		assertTrue(phone.at("GAMEWON"));
		assertShows(phone, "Mission accomplished, Marine.");
		phone.soft("OK");
		assertTrue(phone.at("GAMEWONIMAGE"));
		assertEquals(5, Phone.get(phone.screen(), "imageId"));
		phone.soft("OK");
		assertShows(phone, "Game Over!\nWins: 4\n");
		// The table is set so that the new score lands in the second row, below 100000 and above
		// 2.
		Phone.set(phone.midlet, "highScores", new int[] {100000, 2, 1, 0, 0});
		phone.soft("OK");
		assertTrue(phone.at("INPUT"));
		((TextField) ((Form) phone.screen()).get(0)).setString("ACE");
		phone.soft("Done");
		assertTrue(phone.at("SCORES"));
		assertEquals("ACE", ((String[]) Phone.get(phone.screen(), "rowLabels"))[1]);
		// The new score is inserted at index 1 and the lower scores move down one place, so the
		// last 0 drops out.
		assertArrayEquals(new int[] {100000, score(phone), 2, 1, 0}, (int[]) Phone.get(phone.screen(), "rowValues"));
		phone.soft("OK");

		Phone next = Phone.start(phone);
		next.choose("High Scores");
		assertEquals("ACE", ((String[]) Phone.get(next.screen(), "rowLabels"))[1]);
	}

	@Test
	public void pauseReturnsToTheGameOrExitsToTheMainMenu() throws Exception {
		Phone phone = Phone.start();
		phone.newGame();
		phone.soft("Exit");
		assertTrue(phone.at("PAUSED"));
		assertShows(phone, "Game Paused");
		phone.choose("Return to game");
		assertTrue(phone.at("LOCATION"));

		phone.soft("NAV");
		phone.choose(0);
		phone.choose("Attack");
		// Keeps the battle object and the game canvas so they can be compared after pausing and
		// resuming.
		Object battle = phone.get("currentScreen");
		Object canvas = phone.get("gameCanvas");
		phone.soft("Exit");
		assertTrue(phone.at("PAUSED"));
		assertEquals(Boolean.TRUE, Phone.get(battle, "paused"));
		phone.choose("Return to game");
		assertTrue(phone.at("BATTLE"));
		assertEquals(canvas, phone.screen());
		assertEquals(Boolean.FALSE, Phone.get(battle, "paused"));

		// A pause from the host has the same effect as the Exit soft key, and startApp restores
		// the same canvas with the battle running again.
		phone.access().pauseApp();
		assertEquals(Boolean.TRUE, Phone.get(battle, "paused"));
		phone.access().startApp();
		phone.sync();
		assertEquals(canvas, phone.screen());
		assertEquals(Boolean.FALSE, Phone.get(battle, "paused"));

		phone.soft("Exit");
		phone.choose("Exit Aliens");
		assertTrue(phone.at("MAINMENU"));
		// Leaving from the pause menu ends the battle, and its thread field is null afterwards.
		assertEquals(null, Phone.get(battle, "thread"));
	}

	@Test
	public void hostClosesTheGameOnTheBattleResult() throws Exception {
		final Phone phone = Phone.start();
		phone.newGame();
		phone.soft("NAV");
		phone.fight();
		// destroyApp runs on its own thread so the test can give up after 5 seconds and report a
		// hang rather than block.
		Thread close = new Thread() {
			public void run() {
				try {
					phone.access().destroyApp(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		close.start();
		close.join(5000);
		assertFalse("destroyApp hangs", close.isAlive());
		assertFalse(phone.running());
	}

	@Test
	public void nothingOfTheHighScoreTableStaysOnTheNextScreen() {
		Phone phone = Phone.start();
		// An off-screen image the size of the screen. The high-score table is painted into it and
		// then the main menu over it, so anything the menu leaves unpainted would still hold the
		// table.
		Image screen = Image.createImage(phone.screen().getWidth(), phone.screen().getHeight());
		phone.choose("High Scores");
		phone.display().paint(screen.getGraphics());
		phone.soft("OK");
		phone.display().paint(screen.getGraphics());
		int[] pixel = new int[1];
		// Reads one pixel 20 from the left and 8 from the bottom, masking off the alpha; it must
		// be white.
		screen.getRGB(pixel, 0, 1, 20, screen.getHeight() - 8, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
	}
}
