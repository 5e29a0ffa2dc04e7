/*
 * Tests GameState directly, without the emulator, on the game data read from the /1.dat resource.
 * Each test builds a fresh game and drives it with the same calls the screens make: action labels
 * and choices, battle results, found items and the backpack. Random draws are fixed by replacing
 * the Random in RecordStoreUtil with one that returns a given cycle of values. Fields are read and
 * written by reflection through Phone.get and Phone.set to reach rare cases at once.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import com.ixvovio.util.RecordStoreUtil;

/** the rules of the game, on the game data that ships with it */
public class GameStateTest {

	/** a battle won with 110 points and 12 hit points left */
	private static final int[] WIN = {20, 30, 0, 50, 10, 0, 110, 0, 12};

	private static GameState newGame() throws Exception {
		InputStream in = GameStateTest.class.getResourceAsStream("/1.dat");
		byte[] data = new byte[in.available()];
		new DataInputStream(in).readFully(data);
		// Two GameProgress players are passed, the first built with true; battle results are
		// credited to players[0].
		return new GameState(1, new GameProgress[] {new GameProgress(true), new GameProgress(false)}, data);
	}

	/** the next random numbers that the game draws, in turn */
	private static void randoms(final int... values) {
		// Phone.seed writes this field with a null owner, so it is static and the new
		// RecordStoreUtil only names the class.
		Phone.set(new RecordStoreUtil(), "random", new Random() {
			private int next;

			public int nextInt() {
				// Only nextInt() is replaced, and it repeats the values in a cycle: randoms(10, 1)
				// gives 10, 1, 10, 1 and so on.
				return values[next++ % values.length];
			}
		});
	}

	private static int action(GameState game, String label) {
		int index = Arrays.asList(game.getActionLabels()).indexOf(label);
		assertTrue(label + " not in " + Arrays.asList(game.getActionLabels()), index >= 0);
		return index;
	}

	/** chooses a NAV action, as the NAV list that shows the actions does */
	private static int choose(GameState game, int action) {
		// The labels themselves are discarded; only the call's effect on the game matters before
		// chooseAction.
		game.getActionLabels();
		return game.chooseAction(action);
	}

	/** wins the fight against the location's first opponent, finding nothing after it */
	private static void win(GameState game) {
		choose(game, 0);
		// Every draw after the battle returns 99, which finds nothing.
		randoms(99);
		game.applyBattleResult(WIN);
	}

	private static int[] fill(GameState game, int... items) {
		int[] backpack = (int[]) Phone.get(game, "backpackItems");
		// Item ids are written from backpack index 2 onward, and backpackCount is set to their
		// number.
		System.arraycopy(items, 0, backpack, 2, items.length);
		Phone.set(game, "backpackCount", items.length);
		return backpack;
	}

	@Test
	public void clearingLocationsUnlocksTheNextLocationThenTheNextAreaThenWins() throws Exception {
		GameState game = newGame();
		assertEquals(Arrays.asList("1 Alien Drone", "8 Search Box", "Read Log"), Arrays.asList(game.getActionLabels()));

		win(game);
		// State 1 follows a clear, and text 14 holds the unlock notice until the player moves on.
		assertEquals(1, game.getState());
		assertEquals("Location unlocked:\nOperations", game.getText(14));
		assertEquals(16, game.getHealth(false));
		// Travelling returns 1, and the notice in text 14 is cleared.
		assertEquals(1, choose(game, action(game, "Go: Operations")));
		assertNull(game.getText(14));
		assertEquals("Operations", game.getText(2));
		assertFalse(Arrays.asList(game.getActionLabels()).contains("Go: Reactor"));

		win(game);
		// Clearing the last location of an area opens the next area, and text 16 carries the
		// area's story, which is repeated in the notice.
		assertEquals("Area unlocked:\nReactor\n\nThe outpost is clear. The way to the reactor is open.", game.getText(14));
		assertEquals(game.getText(16), "The outpost is clear. The way to the reactor is open.");
		choose(game, action(game, "Go: Reactor"));
		assertEquals("Reactor", game.getText(1));
		assertEquals("Reactor Core", game.getText(2));
		assertEquals(50, game.getSearchProgress());

		win(game);
		assertEquals(1, game.getState());
		win(game);
		// Two wins in the Reactor finish the game: state 6 and the winning text in text 15.
		assertEquals(6, game.getState());
		assertEquals("The reactor is secure and the last of the Aliens is gone.\n\nMission accomplished, Marine.", game.getText(15));
	}

	@Test
	public void searchesFindTakeOrRefuseItems() throws Exception {
		GameState game = newGame();
		// Draws of 10 then 1 make the search find Combat Boots (result 0), and choosing the search
		// returns 2.
		randoms(10, 1);
		assertEquals(2, choose(game, 1));
		assertEquals(0, game.getSearchResult());
		assertEquals("Combat Boots", game.getText(7));
		game.addFoundItem();
		assertArrayEquals(new String[] {"Combat Boots"}, game.getBackpackNames());
		assertEquals("7 Search Box", game.getActionLabels()[1]);

		// A draw of 76 finds nothing and returns 1, but it still uses up a search: 7 becomes 6.
		randoms(76);
		assertEquals(1, choose(game, 1));
		assertEquals("6 Search Box", game.getActionLabels()[1]);

		randoms(10, 1);
		choose(game, 1);
		// The same draws find the boots again, which gives result 1, and addFoundItem adds
		// nothing.
		assertEquals(1, game.getSearchResult());
		assertEquals("You already have a similar item.", game.getText(9));
		game.addFoundItem();
		assertArrayEquals(new String[] {"Combat Boots"}, game.getBackpackNames());
		randoms(76);
		// Five searches use up the box: 8, then 7, 6 and 5 after the three searches above, and
		// five more bring it to 0, so its line disappears.
		for (int i = 0; i < 5; i++) {
			choose(game, 1);
		}
		assertEquals(Arrays.asList("1 Alien Drone", "Read Log"), Arrays.asList(game.getActionLabels()));
	}

	@Test
	public void aFullBackpackTakesNothingAndKeepsTheSearch() throws Exception {
		GameState game = newGame();
		// Ten items fill the backpack.
		fill(game, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10);
		randoms(10, 0);
		choose(game, 1);
		// A full backpack gives result 2, and the search is not used up: the count stays at 8.
		assertEquals(2, game.getSearchResult());
		assertEquals("Your backpack is full.  You have to drop some items from your backpack to fit new ones.", game.getText(9));
		game.addFoundItem();
		assertEquals(10, game.getBackpackNames().length);
		assertEquals("8 Search Box", game.getActionLabels()[1]);

		// the loot of a win that does not fit is left to scavenge, which finds no medkits
		choose(game, 0);
		// The win's loot does not fit either, so the search line becomes a single Scavenge.
		randoms(10, 0, 99, 0);
		game.applyBattleResult(WIN);
		assertEquals(2, game.getSearchResult());
		assertEquals("1 Scavenge", game.getActionLabels()[1]);
		// Dropping slot 9 makes room, and the scavenge then finds Shabby Body Armor and its line
		// goes away.
		game.selectBackpackSlot(9);
		game.removeSelectedItem();
		randoms(0, 50, 2, 1);
		assertEquals(2, choose(game, 1));
		assertEquals(0, game.getSearchResult());
		assertEquals("Shabby Body Armor", game.getText(7));
		assertFalse(game.getActionLabels()[1].endsWith("Scavenge"));
	}

	@Test
	public void medkitsHealToTheMaximumAndAFourthIsUsedAtOnce() throws Exception {
		GameState game = newGame();
		fill(game, 6);
		// Index 6 of -1 is the ran-away result, and index 8 leaves 4 hit points; with the Helmet's
		// +3, health is 7 of 18.
		game.applyBattleResult(new int[] {0, 0, 0, 0, 0, 0, -1, 0, 4});
		assertEquals(7, game.getHealth(true));
		assertEquals(18, game.getHealth(false));
		// The medkit heals to the maximum of 18, and the count falls from 3 to 2.
		game.useMedkit();
		assertEquals(18, game.getHealth(true));
		assertEquals(2, game.getMedkits());

		// the loot of a win with 4 hit points left is a medkit
		int[] won = {0, 0, 0, 50, 0, 0, 10, 0, 4};
		choose(game, 0);
		// The loot is a medkit (result 0), and adding it raises the count from 2 back to 3 without
		// using a backpack slot.
		randoms(10, 0, 99, 2);
		game.applyBattleResult(won);
		assertEquals(0, game.getSearchResult());
		game.addFoundItem();
		assertEquals(3, game.getMedkits());
		assertArrayEquals(new String[] {"Helmet"}, game.getBackpackNames());

		// With 3 medkits already, the next one is used at once (result 3): the count stays 3 and
		// health is full.
		randoms(10, 0, 99, 2);
		game.applyBattleResult(won);
		assertEquals(3, game.getSearchResult());
		assertEquals("You find a medkit and use it to heal your wounds.", game.getText(9));
		assertEquals(3, game.getMedkits());
		assertEquals(game.getHealth(false), game.getHealth(true));
	}

	@Test
	public void battleResultsCountLivesScoresAndTheEnd() throws Exception {
		GameState game = newGame();
		GameProgress player = ((GameProgress[]) Phone.get(game, "players"))[0];
		choose(game, 0);
		// Running away counts no battle.
		game.applyBattleResult(new int[] {0, 0, 0, 0, 0, 0, -1, 0, 15});
		assertEquals("You ran away!", game.getText(6));
		assertEquals(0, player.battlesFought);

		// No hit points left is a loss: 10 points are scored, one life is lost (5 to 4), and
		// health is restored to 15.
		game.applyBattleResult(new int[] {0, 0, 0, 0, 5, 5, 10, 0, 0});
		assertTrue(game.getText(6).startsWith("Fight over\nYou lose!\n\nScore: 10 pts"));
		assertEquals(4, game.getLives());
		assertEquals(15, game.getHealth(true));
		assertEquals(1, player.battlesFought);

		// Hit points left but no win means time ran out, and the 3 remaining hit points are kept.
		game.applyBattleResult(new int[] {0, 0, 0, 0, 5, 5, 10, 0, 3});
		assertTrue(game.getText(6).startsWith("Fight over\nYou ran out of time!"));
		assertEquals(3, game.getHealth(true));

		Phone.set(game, "lives", 1);
		// The loss of the last life ends the game with state 5; the score is 30 from three results
		// of 10 points each.
		game.applyBattleResult(new int[] {0, 0, 0, 0, 5, 5, 10, 0, -2});
		assertEquals(5, game.getState());
		assertEquals("Your squad is lost.\n\nThe Aliens hold the colony.", game.getText(15));
		assertEquals(0, player.battlesWon);
		assertEquals(30, player.score);
	}

	@Test
	public void theWeaponChoiceEquipsAutomaticallyUpToThreeWeapons() throws Exception {
		GameState game = newGame();
		choose(game, 0);
		// With an empty backpack there is no weapon list, and the battle parameters hold 0 at
		// index 32 and 1 at index 33.
		assertNull(game.getUsableItemNames());
		int[] params = (int[]) game.buildBattleData()[0];
		assertEquals(0, params[32]);
		assertEquals(1, params[33]);

		// Items 5 and 9 still give no list, and item 5 becomes the value at index 33.
		fill(game, 5, 9);
		assertNull(game.getUsableItemNames());
		assertEquals(5, ((int[]) game.buildBattleData()[0])[33]);

		// Adding item 4 makes four weapons, so the list appears and the player must choose.
		fill(game, 5, 9, 4);
		assertArrayEquals(new String[] {"Combat Knife", "Pulse Rifle", "Smart Gun", "Shotgun"}, game.getUsableItemNames());
		game.chooseItem(3);
		params = (int[]) game.buildBattleData()[0];
		assertEquals(4, params[32]);
		assertEquals(1, params[33]);
		((GameProgress[]) Phone.get(game, "players"))[0].heroName = "Marine";
		// The third entry of the battle data holds the hero's name and the opponent's name.
		assertArrayEquals(new String[] {"Marine", "Alien Drone"}, (String[]) game.buildBattleData()[2]);
	}

	@Test
	public void aSavedGameLoadsWhereItWasSaved() throws Exception {
		GameState game = newGame();
		win(game);
		choose(game, action(game, "Go: Operations"));
		fill(game, 7);
		byte[] saved = game.save();

		GameState loaded = newGame();
		// a new game rolls its opponent counts again; the saved ones stand
		((int[][][]) Phone.get(loaded, "slotMonsters"))[0][1] = new int[2];
		((int[][][]) Phone.get(loaded, "slotSearched"))[0][1] = new int[2];
		assertTrue(loaded.load(new DataInputStream(new ByteArrayInputStream(saved))));
		assertEquals("Operations", loaded.getText(2));
		assertArrayEquals(new String[] {"Motion Tracker"}, loaded.getBackpackNames());
		assertEquals(game.getHealth(true), loaded.getHealth(true));
		assertEquals(game.getHealth(false), loaded.getHealth(false));
		assertEquals(25, loaded.getSearchProgress());
		assertArrayEquals(game.getActionLabels(), loaded.getActionLabels());

		// A stream of zero bytes is rejected, and load returns false.
		assertFalse(loaded.load(new DataInputStream(new ByteArrayInputStream(new byte[2048]))));
	}
}
