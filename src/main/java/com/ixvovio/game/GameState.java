package com.ixvovio.game;

import com.ixvovio.util.RecordStoreUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Game state. Contains the state of all variables that occur in the game.
 */
public class GameState
{
	/** Areas reachable from the current area. */
	private int[] areaTargets;
	/** Locations reachable from the current location. */
	private int[] moveTargets;
	/** Backpack slots of the listed equippable items. */
	private int[] optionIndex;
	/** First slot index of each listed monster group. */
	private int[] slotIndices;
	/* Data stream and buffer used to save game. */
	private DataOutputStream saveStream;
	private ByteArrayOutputStream saveBuffer;
	/** Difficulty level. */
	private int difficulty;
	/** Maximum player health. */
	private int maxHp;
	/** Current player health. */
	private int hp;
	/** Player lives. */
	private int lives;
	/** Battle summary message. */
	private String resultMessage;
	/** Area or location unlock message. */
	private String areaMessage;
	/** Game end message. */
	private String endMessage;
	/** Story text of the last completed area. */
	private String storyText;
	/** Search message. Tells why the found item was used or not taken. */
	private String searchMessage;
	/** Current area. */
	private int areaIndex;
	/** Current location. */
	private int locationIndex;
	/** Counter that is only stored with the save. */
	private int savedCounter;
	/** State. */
	private int state;
	/** Target monster slot. */
	private int targetIndex;
	/** Target monster hp. */
	private int enemyHp;
	/* Temporary search state variables. */
	private int foundItem;
	private int foundLevel;
	private int searchType;
	private int searchResult;
	/* Equipped items. */
	private int meleeItem;
	private int rangedItem;
	private int meleeLevel;
	private int rangedLevel;
	/** Active flag, stored with the save. */
	private boolean active;
	/* Backpack items. */
	private int[] backpackItems;
	private int[] backpackLevels;
	/** The number of backpack items. */
	private int backpackCount;
	private int selectedSlot;
	private int selectedItem;
	private int selectedLevel;
	private int medkits;
	/** Two players. First is the active one and the second one is his rival. */
	private GameProgress[] players;
	/** Item adjectives by item type and level. */
	public static final String[][] itemAdjectives = GameText.gearAdjectives;
	/**
	 * Item stat multiplier. Multiply item level by this value. This value is
	 * added to the base item value defined in @see itemStats
	 */
	public static final int[][] statScale =
	{
		{ 2, 4, 5, 5 },
		{ 8, 8, 4, 4 },
		{ 5, 5, 5, 0 },
		{ 0, 0, 0, 0 } };
	// predefined items
	/* item values */
	/** Item durability. */
	private int[] itemDurability;
	/** Item image. */
	private int[] itemImage;
	/** Item bonus value (signed). */
	private int[] itemBonusA;
	/** Item bonus pair (signed). */
	private int[][] itemBonus;
	/** Item type: 0 melee, 1 ranged, 2 gear, 3 medkit. */
	private int[] itemType;
	/** Item flags passed to the battle. */
	private int[] itemValue;
	/** Base item stats; stat 0 is hp. */
	private int[][] itemStats;
	private String[] itemNames;
	/* monster values */
	/** Monster attack. */
	private int[] monsterAttack;
	/** Monster image. */
	private int[] monsterImage;
	/** Monster items. */
	private int[][] monsterStats;
	/** Monster flags. */
	private int[] monsterFlags;
	/** Monster battle scripts. */
	private int[][] monsterScript;
	private String[] monsterNames;
	/* game values */
	/** Area names. */
	private String[] areaNames;
	/** Location names. */
	private String[][] locationNames;
	/** Area texts. Shown when the next area is unlocked. */
	private String[] areaDescriptions;
	/** Accessible areas. */
	private int[][] areaNeighbors;
	/** Exits from location. */
	private int[][][] locationExits;
	/** Image of the location note. */
	private int[][] locationNoteImage;
	/** Extra location action labels. */
	private String[][] locationNotes;
	/** Location description. */
	private String[][] locationDescriptions;
	/** Location enemies. */
	private int[][] locationEnemy;
	/** Enemy accuracy range. */
	private int[][] enemyAccuracy;
	/** Range of the opponent hp. */
	private int[][] enemyHpRange;
	private String[] enemyNames;
	/** Area locked flags. */
	private int[] areaInitialFlags;
	/** Location locked flags. */
	private int[][] locationFlags;
	/** Location image. */
	private int[][] locationImage;
	/** Location image palette. */
	private int[][] locationPalette;
	/** Area position in game map. */
	private int[][] areaPosition;
	/** Location items that can be found by searching: loot, box and special tables. */
	private int[][][][][] locationLoot;
	/** Location monster table: minimum count, maximum count and monster. */
	private int[][][][] locationMonsterTable;
	/** Search box count range per location. */
	private int[][][] searchBoxTable;
	private String[] messages;
	/* game state */
	/** Monsters in location slots, generated from locationMonsterTable. */
	private int[][][] slotMonsters;
	/** Nonzero when the monster of the slot is defeated. */
	private int[][][] slotSearched;
	/** Search boxes left in locations. */
	private int[][] searchBoxes;
	/** Scavenge items available in locations. */
	private int[][] scavengeLeft;
	/** Location lock flags; bit 0 is set while locked. */
	private int[][] locationAccess;
	/** Area lock flags; bit 0 is set while locked. */
	private int[] areaAccess;

	/**
	 * Creates game state, parsing database and creating state variables.
	 * @param difficultyLevel Difficulty level.
	 * @param playerArray Two players.
	 * @param saveData Serialized game data.
	 */
	public GameState(int difficultyLevel, GameProgress[] playerArray, byte[] saveData)
	{
		difficulty = difficultyLevel;
		players = playerArray;
		// loadData must run first, because reset sizes every state array from the parsed tables
		// and needs messages[0].
		loadData(saveData);
		reset();
	}

	/**
	 * Resets the game state and rebuilds the per-location state arrays.
	 */
	public void reset()
	{
		players[0].resetStats();
		players[1].resetStats();
		state = 0;
		areaIndex = 0;
		locationIndex = 0;
		maxHp = hp = 15;
		lives = 5;
		meleeItem = rangedItem = rangedLevel = meleeLevel = 0;
		rangedItem = 1;
		active = true;
		storyText = messages[0];
		// Slots 0 and 1 always hold items 0 and 1, the unequipped melee and ranged defaults.
		// backpackCount and the capacity of 10 count only slots from 2 on.
		backpackItems = new int[12];
		backpackLevels = new int[12];
		backpackCount = 0;
		medkits = 3;
		for (int i = 0; i < 2; i++)
		{
			backpackItems[i] = i;
			backpackLevels[i] = 0;
		}
		slotMonsters = new int[locationMonsterTable.length][][];
		slotSearched = new int[locationMonsterTable.length][][];
		for (int a = 0; a < locationMonsterTable.length; a++)
		{
			slotMonsters[a] = new int[locationMonsterTable[a].length][];
			slotSearched[a] = new int[locationMonsterTable[a].length][];
			for (int l = 0; l < locationMonsterTable[a].length; l++)
			{
				int[] count = new int[locationMonsterTable[a][l].length];
				int total = 0;
				for (int t = 0; t < locationMonsterTable[a][l].length; t++)
				{
					count[t] = RecordStoreUtil.randomInRange(locationMonsterTable[a][l][t][0],
							locationMonsterTable[a][l][t][1]);
					total += count[t];
				}
				// The slot count is random per reset, which is why save writes each location's
				// length.
				slotMonsters[a][l] = new int[total];
				slotSearched[a][l] = new int[total];
				// Slots are filled from the end, so the table's first row ends up in the highest
				// slots. Example: counts 2 and 1 give slots {row1, row0, row0}.
				int index = total - 1;
				for (int t = 0; t < locationMonsterTable[a][l].length; t++)
				{
					for (int c = 0; c < count[t]; c++)
					{
						slotMonsters[a][l][index] = locationMonsterTable[a][l][t][2];
						slotSearched[a][l][index] = 0;
						index--;
					}
				}
			}
		}
		int len = searchBoxTable.length;
		searchBoxes = new int[len][];
		scavengeLeft = new int[len][];
		locationAccess = new int[len][];
		areaAccess = new int[len];
		for (int a = 0; a < len; a++)
		{
			int l = searchBoxTable[a].length;
			searchBoxes[a] = new int[l];
			scavengeLeft[a] = new int[l];
			locationAccess[a] = new int[l];
			// Live access flags are copies, so the parsed tables stay unchanged for the next
			// reset.
			areaAccess[a] = areaInitialFlags[a];
			for (int t = 0; t < l; t++)
			{
				searchBoxes[a][t] = RecordStoreUtil.randomInRange(searchBoxTable[a][t][0],
						searchBoxTable[a][t][1]);
				scavengeLeft[a][t] = 0;
				locationAccess[a][t] = locationFlags[a][t];
			}
		}
	}

	private void loadData(byte[] saveData)
	{
		try
		{
			// Fields are read strictly in the order they were written, with nothing to mark
			// boundaries, so any format change must match the writer exactly.
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saveData));

			int i, j;

			/* Areas */
			areaNames = new String[stream.readUnsignedByte()];
			locationNames = new String[areaNames.length][];
			areaDescriptions = new String[areaNames.length];
			areaNeighbors = new int[areaNames.length][];
			locationExits = new int[areaNames.length][][];
			locationNoteImage = new int[areaNames.length][];
			locationNotes = new String[areaNames.length][];
			locationDescriptions = new String[areaNames.length][];
			locationEnemy = new int[areaNames.length][];
			areaInitialFlags = new int[areaNames.length];
			locationFlags = new int[areaNames.length][];
			areaPosition = new int[areaNames.length][2];

			locationImage = new int[areaNames.length][];
			locationPalette = new int[areaNames.length][];
			locationLoot = new int[areaNames.length][][][][];
			locationMonsterTable = new int[areaNames.length][][][];
			searchBoxTable = new int[areaNames.length][][];

			for (i = 0; i < areaNames.length; i++)
			{
				areaNames[i] = stream.readUTF();
				areaDescriptions[i] = stream.readUTF();
				areaInitialFlags[i] = stream.readUnsignedByte();
				areaPosition[i][0] = stream.readByte();
				areaPosition[i][1] = stream.readByte();

				areaNeighbors[i] = new int[stream.readUnsignedByte()];
				for (j = 0; j < areaNeighbors[i].length; j++)
				{
					areaNeighbors[i][j] = stream.readUnsignedByte();
				}

				locationNames[i] = new String[stream.readUnsignedByte()];
				locationExits[i] = new int[locationNames[i].length][];
				locationNoteImage[i] = new int[locationNames[i].length];
				locationNotes[i] = new String[locationNames[i].length];
				locationDescriptions[i] = new String[locationNames[i].length];
				locationEnemy[i] = new int[locationNames[i].length];
				locationFlags[i] = new int[locationNames[i].length];
				locationImage[i] = new int[locationNames[i].length];
				locationPalette[i] = new int[locationNames[i].length];
				locationLoot[i] = new int[locationNames[i].length][3][][];
				locationMonsterTable[i] = new int[locationNames[i].length][][];
				searchBoxTable[i] = new int[locationNames[i].length][2];

				for (j = 0; j < locationNames[i].length; j++)
				{
					locationNames[i][j] = stream.readUTF();
					locationFlags[i][j] = stream.readUnsignedByte();
					locationEnemy[i][j] = stream.readUnsignedByte();
					locationImage[i][j] = stream.readUnsignedByte();
					locationPalette[i][j] = stream.readUnsignedByte();

					locationExits[i][j] = new int[stream.readUnsignedByte()];
					for (int k = 0; k < locationExits[i][j].length; k++)
					{
						locationExits[i][j][k] = stream.readUnsignedByte();
					}
					locationNoteImage[i][j] = stream.readUnsignedByte();
					locationNotes[i][j] = stream.readUTF();
					locationDescriptions[i][j] = stream.readUTF();

					// An empty note or description is stored as null. getActionLabels adds the
					// command only when non-null, and getText(13) then returns null.
					if (locationNotes[i][j].length() == 0)
					{
						locationNotes[i][j] = null;
					}
					if (locationDescriptions[i][j].length() == 0)
					{
						locationDescriptions[i][j] = null;
					}
					String[] tableNames = { "loot", "box", "special" };
					int k, l, m;
					for (k = 0; k < tableNames.length; k++)
					{
						m = stream.readUnsignedByte();
						// Each row is allocated with three ints, but only columns 0 and 1 are read
						// here.
						locationLoot[i][j][k] = new int[m][3];
						for (l = 0; l < m; l++)
						{
							for (int n = 0; n < 2; n++)
							{
								locationLoot[i][j][k][l][n] = stream.readUnsignedByte();
							}
						}
					}
					m = stream.readUnsignedByte();

					// Rows are minimum count, maximum count and monster index, matching reset's
					// use of [0], [1] and [2].
					locationMonsterTable[i][j] = new int[m][3];
					for (k = 0; k < m; k++)
					{
						for (l = 0; l < 3; l++)
						{
							locationMonsterTable[i][j][k][l] = stream.readUnsignedByte();
						}
					}
					searchBoxTable[i][j][0] = stream.readUnsignedByte();
					searchBoxTable[i][j][1] = stream.readUnsignedByte();
				}
			}
			/* enemies */

			enemyNames = new String[stream.readUnsignedByte()];
			enemyAccuracy = new int[enemyNames.length][2];
			enemyHpRange = new int[enemyNames.length][2];

			for (i = 0; i < enemyNames.length; i++)
			{
				enemyNames[i] = stream.readUTF();
				enemyAccuracy[i][0] = stream.readUnsignedByte();
				enemyAccuracy[i][1] = stream.readUnsignedByte();
				enemyHpRange[i][0] = stream.readUnsignedByte();
				enemyHpRange[i][1] = stream.readUnsignedByte();
			}

			/* items */
			itemNames = new String[stream.readUnsignedByte()];
			itemType = new int[itemNames.length];
			itemDurability = new int[itemNames.length];
			itemImage = new int[itemNames.length];
			itemBonusA = new int[itemNames.length];
			itemBonus = new int[itemNames.length][3];
			itemValue = new int[itemNames.length];
			itemStats = new int[itemNames.length][4];

			for (i = 0; i < itemNames.length; i++)
			{
				itemNames[i] = stream.readUTF();
				itemType[i] = stream.readUnsignedByte();

				for (j = 0; j < itemStats[i].length; j++)
				{
					itemStats[i][j] = stream.readUnsignedByte();
				}
				itemDurability[i] = stream.readUnsignedByte();
				itemImage[i] = stream.readUnsignedByte();
				itemBonusA[i] = stream.readByte();
				itemBonus[i][0] = stream.readByte();
				itemBonus[i][1] = stream.readByte();
				itemValue[i] = stream.readUnsignedShort();
			}
			// monsters
			monsterNames = new String[stream.readUnsignedByte()];
			monsterStats = new int[monsterNames.length][2];
			monsterAttack = new int[monsterNames.length];
			monsterImage = new int[monsterNames.length];
			monsterFlags = new int[monsterNames.length];
			monsterScript = new int[monsterNames.length][32];

			for (i = 0; i < monsterNames.length; i++)
			{
				monsterNames[i] = stream.readUTF();
				monsterStats[i][0] = stream.readUnsignedByte();
				monsterStats[i][1] = stream.readUnsignedByte();
				monsterAttack[i] = stream.readUnsignedByte();
				monsterImage[i] = stream.readUnsignedByte();
				monsterFlags[i] = stream.readUnsignedShort();
				for (j = 0; j < monsterScript[i].length; j++)
				{
					// Script values are signed bytes, 32 per monster.
					monsterScript[i][j] = stream.readByte();
				}
			}

			messages = new String[stream.readUnsignedByte()];
			for (i = 0; i < messages.length; i++)
			{
				messages[i] = stream.readUTF();
			}

			stream.close();
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Returns items in a backpack which can be equipped.
	 *
	 * @return Names of the backpack items, or null when the choice was made automatically.
	 */
	public String[] getUsableItemNames()
	{
		// items in the backpack that can be selected
		String[] backpackNames = new String[backpackItems.length];
		int k = 0;
		int[] location = new int[backpackItems.length];
		String[] allItems = null;
		for (int i = 0; i < backpackCount + 2; i++)
		{
			switch (itemType[backpackItems[i]])
			{
			// melee and ranged weapons
			case 0:
			case 1:
				backpackNames[k] = describeItem(backpackItems[i], backpackLevels[i]);
				location[k++] = i;
				break;
			}
			allItems = new String[k];
			optionIndex = new int[k];
			System.arraycopy(backpackNames, 0, allItems, 0, k);
			System.arraycopy(location, 0, optionIndex, 0, k);
		}

		// auto-equip logic
		if (k == 2)
		{
			chooseItem(0);
			return null;
		}
		else if (k == 3)
		{
			chooseItem(2);
			return null;
		}

		return allItems;
	}

	/** Equips the selected item; a negative index only unequips. */
	public void chooseItem(int index)
	{
		// Both hands go back to the defaults first, so equipping one type leaves the other on its
		// default item.
		meleeItem = rangedItem = rangedLevel = meleeLevel = 0;
		rangedItem = 1;
		if (index >= 0)
		{
			// Any type other than 0 goes to the ranged hand.
			if (itemType[backpackItems[optionIndex[index]]] == 0)
			{
				meleeItem = backpackItems[optionIndex[index]];
				meleeLevel = backpackLevels[optionIndex[index]];
			}
			else
			{
				rangedItem = backpackItems[optionIndex[index]];
				rangedLevel = backpackLevels[optionIndex[index]];
			}
		}
	}

	/**
	 * Returns backpack names
	 * @return Display backpack names.
	 */
	public String[] getBackpackNames()
	{

		String[] backpackNames = new String[backpackCount];

		for (int i = 2; i < 2 + backpackCount; i++)
		{
			backpackNames[i - 2] = describeItem(backpackItems[i], backpackLevels[i]);
		}
		return backpackNames;
	}

	/**
	 * Selects a backpack slot.
	 * @param index Index of backpack slot.
	 */
	public void selectBackpackSlot(int index)
	{
		// UI indices skip the two fixed default slots.
		selectedSlot = (2 + index);
		selectedItem = backpackItems[selectedSlot];
		selectedLevel = backpackLevels[selectedSlot];
	}

	/**
	 * Remove selected item from the backpack.
	 */
	public void removeSelectedItem()
	{
		backpackCount--;
		if (selectedSlot < backpackItems.length)
		{
			// The tail shifts left one place. The last slot keeps its old value, but it lies
			// outside backpackCount.
			System.arraycopy(backpackItems, selectedSlot + 1, backpackItems, selectedSlot, backpackItems.length
					- selectedSlot - 1);
			System.arraycopy(backpackLevels, selectedSlot + 1, backpackLevels, selectedSlot, backpackLevels.length
					- selectedSlot - 1);
		}
	}

	/**
	 * Picks up an item for the backpack.
	 */
	public void addFoundItem()
	{
		// Only result 0 adds anything. Results 1 to 3 just return to state 1.
		if (searchResult == 0)
		{
			if (itemType[foundItem] != 3)
			{
				int k;
				// When the item is already owned, the loop stops at its slot and the decrement
				// cancels the later increment, so it is overwritten in place. Otherwise k ends on
				// the first free slot, 2 + backpackCount.
				for (k = 2; k < backpackCount + 2; k++)
				{
					if (backpackItems[k] == foundItem)
					{
						backpackCount--;
						break;
					}
				}
				backpackItems[k] = foundItem;
				backpackLevels[k] = foundLevel;
				backpackCount++;
			}
			else
			{
				medkits++;
			}
		}
		state = 1;
	}

	/**
	 * Determines random item the player found while searching.
	 *
	 * @param type Search type: 0 loot, 1 box, 3 scavenge without medkits.
	 */
	private void performSearch(int type)
	{
		// State 2 shows the find. The branch where nothing is found returns to state 1.
		state = 2;
		searchType = type;

		int[][][] itemTable = locationLoot[areaIndex][locationIndex];
		// searchResult codes: 0 the item can be taken, 1 nothing found or already owned, 2
		// backpack full, 3 a medkit was used at once.
		boolean scavenging = false;
		boolean emptyBox = false;

		// empty box table falls back to the loot table
		if (type == 1 && itemTable[type].length == 0)
		{
			emptyBox = true;
			type = 0;
		}

		// loot table without medkits
		if (type == 3)
		{
			scavenging = true;
			type = 0;
		}

		// random chance unless the search is forced; an empty table finds nothing
		if ((scavenging || emptyBox || RecordStoreUtil.randomBelow(100) <= 75)
				&& itemTable[type].length != 0)
		{
			foundLevel = -1;

			// chance of a special item, only for the loot table
			if (type == 0 && itemTable[2].length > 0 && !emptyBox)
			{
				int i = RecordStoreUtil.randomBelow(itemTable[2].length);
				if (RecordStoreUtil.randomBelow(100) < itemTable[2][i][0])
				{
					foundItem = itemTable[2][i][1];
					foundLevel = 0;
				}
			}
			// get regular item
			if (foundLevel == -1)
			{
				// Regular rows are a level and an item. Scavenging rerolls until the item is not a
				// medkit.
				do
				{
					int i = RecordStoreUtil.randomBelow(itemTable[type].length);
					foundItem = itemTable[type][i][1];
					foundLevel = itemTable[type][i][0];
				}
				while (scavenging && itemType[foundItem] == 3);
			}

			// item already found (or the backpack is full)
			searchResult = 0;
			if (itemType[foundItem] != 3)
			{
				// Ten is the capacity after the two fixed slots (12 - 2). This check comes before
				// the duplicate check, so a full backpack also blocks upgrades.
				if (backpackCount == 10)
				{
					// full backpack
					searchResult = 2;
					searchMessage = "Your backpack is full.  You have to drop some items from your backpack to fit new ones.";
				}
				else
				{
					for (int i = 0; i < backpackCount; i++)
					{
						// Only an equal or lower level of an owned item is refused, so a higher
						// level is still offered and addFoundItem replaces the old one.
						if (backpackItems[2 + i] == foundItem && backpackLevels[2 + i] >= foundLevel)
						{
							searchResult = 1;
							searchMessage = "You already have a similar item.";
							break;
						}
					}
				}
			}
			else
			{
				// With three medkits already carried, the find is used immediately. The increment
				// then useMedkit leaves the count at 3 and restores hp. Below three, searchResult
				// stays 0 and addFoundItem adds it.
				if (medkits == 3)
				{
					searchResult = 3;
					searchMessage = "You find a medkit and use it to heal your wounds.";
					medkits++;
					useMedkit();
				}
			}
		}
		else
		{
			// nothing found
			state = 1;
			searchResult = 1;
		}
		// The fallback searched the loot table, but the box count is what gets charged, so the
		// original type is restored first.
		if (emptyBox)
		{
			type = 1;
		}
		// A full backpack consumes nothing, so the search can be repeated after dropping an item.
		// Any other outcome uses up one unit, including finding nothing.
		if (searchResult != 2)
		{
			switch (type)
			{
			case 0:
				scavengeLeft[areaIndex][locationIndex]--;
				break;
			case 1:
				searchBoxes[areaIndex][locationIndex]--;
				break;
			}
		}
	}

	/**
	 * Returns the number of medkits the player has found.
	 * @return Number of medkits with the player.
	 */
	public int getMedkits()
	{
		return medkits;
	}

	/**
	 * Decrements medkits number and applies medkits properties to the player.
	 */
	public void useMedkit()
	{
		hp = maxHp;
		medkits--;
	}

	/**
	 * Returns the result of the last search.
	 *
	 * @return Last search result.
	 */
	public int getSearchResult()
	{
		return searchResult;
	}

	/**
	 * Returns the state of the game.
	 * @return Game state.
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Returns to state 1 when the game is in state 4 or 7.
	 */
	public void resetPendingState()
	{
		// Only states 4 and 7 fall back to 1. Other states are left as they are.
		switch (state)
		{
		case 4:
		case 7:
			state = 1;
			return;
		}
	}

	/**
	 * Gets game progress percents.
	 * @return Game progress.
	 */
	public int getSearchProgress()
	{
		int searched = 0;
		int total = 0;

		for (int i = 0; i < slotSearched.length; i++)
		{
			for (int j = 0; j < slotSearched[i].length; j++)
			{
				for (int k = 0; k < slotSearched[i][j].length; k++)
				{
					if (slotSearched[i][j][k] != 0)
					{
						searched++;
					}
					total++;
				}
			}
		}

		// Integer division rounds down. Example: 3 of 7 slots gives 42.
		int percent = 100 * searched / total;
		if (searched < total && percent == 100)
		{
			percent = 99;
		}
		return percent;
	}

	/**
	 * Returns remaining lives.
	 *
	 * @return Remaining lives.
	 */
	public int getLives()
	{
		return lives;
	}

	/**
	 * Returns total hp of the player.
	 * @param real True for the current health, false for the maximum health.
	 * @return Health including the equipped items and gear.
	 */
	public int getHealth(boolean real)
	{
		int hp = 0;

		if (real)
		{
			hp = this.hp;
		}
		else
		{
			hp = maxHp;
		}

		// Gear (type 2) adds its hp while carried. Weapons add it only while equipped.
		for (int i = 2; i < 2 + backpackCount; i++)
		{
			if (itemType[backpackItems[i]] == 2)
			{
				hp += statValue(backpackItems[i], backpackLevels[i], 0);
			}
		}

		hp += statValue(meleeItem, meleeLevel, 0);
		hp += statValue(rangedItem, rangedLevel, 0);
		// Difficulty 1 caps total health at 75, bonuses included.
		if (difficulty == 1 && hp > 75)
		{
			hp = 75;
		}
		return hp;
	}

	/**
	 * Gets current game actions.
	 *
	 * @return Action labels.
	 */
	public String[] getActionLabels()
	{
		String[] monsterLabel = null;

		int[] slots = slotMonsters[areaIndex][locationIndex];
		int[] searched = slotSearched[areaIndex][locationIndex];

		// monsters
		int[] s = new int[slots.length];
		int[] monsterCount = new int[slots.length];

		for (int i = 0; i < slots.length; i++)
		{
			s[i] = -1;
			monsterCount[i] = 0;
		}

		int total = 0;
		int k = 0;
		for (int i = 0; i < slots.length; i++)
		{
			if (searched[i] == 0)
			{
				for (k = 0; k < total; k++)
				{
					if (slots[s[k]] == slots[i])
					{
						break;
					}
				}
				// After the inner loop, k equals total when no earlier group has this monster, and
				// s[total] is still -1, which opens a new group. Example: unsearched slots holding
				// monsters 5, 5 and 7 give labels "2 ..." and "1 ...", with slotIndices {0, 2}.
				if (s[k] == -1)
				{
					s[k] = i;
					monsterCount[k] = 0;
					total++;
				}
				monsterCount[k]++;
			}
		}
		// Each entry is the first unsearched slot of its group, and chooseAction fights that slot.
		slotIndices = new int[total];
		monsterLabel = new String[total];

		System.arraycopy(s, 0, slotIndices, 0, total);
		for (int i = 0; i < total; i++)
		{
			monsterLabel[i] = new StringBuffer().append(monsterCount[i]).append(" ")
					.append(monsterNames[slots[s[i]]]).toString();
		}

		// scavenge
		int scavengeCount = scavengeLeft[areaIndex][locationIndex];
		String search = new StringBuffer().append(scavengeCount).append(" ").append("Scavenge").toString();
		// The label shows the real count, but only one action is added however many are left.
		if (scavengeCount > 1)
		{
			scavengeCount = 1;
		}

		// move - available areas
		String[] areaList = this.areaNames;
		int[] areaFlags = areaAccess;
		int[] items = areaNeighbors[areaIndex];
		String[] areaLabel = new String[items.length];
		areaTargets = buildExits(areaList, areaFlags, items, areaLabel);
		int areaCount = areaTargets.length;

		// move - available locations
		String[] locationList = locationNames[areaIndex];
		int[] locationFlags = locationAccess[areaIndex];
		int[] neighbors = locationExits[areaIndex][locationIndex];
		String[] locationLabel = new String[neighbors.length];
		moveTargets = buildExits(locationList, locationFlags, neighbors, locationLabel);
		int locationCount = moveTargets.length;

		// search - search box
		int boxCount = searchBoxes[areaIndex][locationIndex];
		String box = new StringBuffer().append(boxCount).append(" ").append("Search Box").toString();
		if (boxCount > 1)
		{
			boxCount = 1;
		}
		// command
		int commandCount = 0;
		String command = locationNotes[areaIndex][locationIndex];
		if (command != null)
		{
			commandCount = 1;
		}

		// The order is monster groups, areas, locations, scavenge, box, then the note command.
		// chooseAction subtracts the section sizes in the same order, so the two methods must
		// change together.
		String[] actions = new String[total + areaCount + locationCount + scavengeCount + boxCount + commandCount];
		if (total > 0)
		{
			System.arraycopy(monsterLabel, 0, actions, 0, total);
		}
		if (areaCount > 0)
		{
			System.arraycopy(areaLabel, 0, actions, total, areaCount);
		}
		if (locationCount > 0)
		{
			System.arraycopy(locationLabel, 0, actions, total + areaCount, locationCount);
		}
		if (scavengeCount > 0)
		{
			actions[total + areaCount + locationCount] = search;
		}

		if (boxCount > 0)
		{
			actions[total + areaCount + locationCount + scavengeCount] = box;
		}

		if (commandCount > 0)
		{
			actions[total + areaCount + locationCount + scavengeCount + boxCount] = command;
		}

		// The unlock message is shown once, then cleared when the actions are rebuilt.
		areaMessage = null;
		return actions;
	}

	/**
	 * Filters not accessible locations.
	 *
	 * @param labels Areas or locations labels.
	 * @param access Whether the location is accesible.
	 * @param options Location selectable indices.
	 * @param list Receives the labels of the accessible exits.
	 * @return Indices of the accessible exits.
	 */
	private int[] buildExits(String[] labels, int[] access, int[] options, String[] list)
	{
		int[] visible = new int[options.length];

		int total = 0;

		for (int l = 0; l < options.length; l++)
		{
			if ((access[options[l]] & 0x1) == 0)
			{
				list[total] = new StringBuffer().append("Go: ").append(labels[options[l]]).toString();
				visible[total] = options[l];
				total++;
			}
		}
		int[] slots = new int[total];
		System.arraycopy(visible, 0, slots, 0, total);
		return slots;
	}

	/**
	 * Executes selected shortcut. Updates game state and shortcuts.
	 *
	 * @param index Shortcut index.
	 * @return Game state.
	 */
	public int chooseAction(int index)
	{
		boolean hasScavenge, hasBox;
		hasBox = searchBoxes[areaIndex][locationIndex] > 0;
		hasScavenge = scavengeLeft[areaIndex][locationIndex] > 0;
		if (index < slotIndices.length)
		{
			int monster = locationEnemy[areaIndex][locationIndex];

			state = 3;
			targetIndex = slotIndices[index];
			// The opponent hp comes from the location's enemy entry, not from the monster in the
			// slot.
			enemyHp = RecordStoreUtil.randomInRange(enemyHpRange[monster][0], enemyHpRange[monster][1]);
		}
		else if ((index -= slotIndices.length) < areaTargets.length)
		{
			// This runs before the indices change, so it clears the location being left.
			clearScavenge();
			state = 1;
			areaIndex = areaTargets[index];
			// Entering an area always starts at its location 0.
			locationIndex = 0;
		}
		else if ((index -= areaTargets.length) < moveTargets.length)
		{
			clearScavenge();
			state = 1;
			locationIndex = moveTargets[index];
		}
		else
		{
			index -= moveTargets.length;

			// hasScavenge and hasBox were read before anything changed, and they match the counts
			// that getActionLabels used to add these entries.
			if (index < (hasScavenge ? 1 : 0))
			{
				// search scavenge spot
				performSearch(3);
			}
			else if ((index -= (hasScavenge ? 1 : 0)) < (hasBox ? 1 : 0))
			{
				performSearch(1);
			}
			else
			{
				// Any index past the search entries is the location note command.
				state = 4;
			}
		}
		return state;
	}

	/**
	 * Cleans scavenge items left behind.
	 */
	private void clearScavenge()
	{
		// Leaving a location on difficulty 1 discards its unused scavenge spots.
		if (difficulty == 1)
		{
			scavengeLeft[areaIndex][locationIndex] = 0;
		}
	}

	/**
	 * Gets the X position of current area in the map.
	 * @return X position.
	 */
	public int getPosX()
	{
		return areaPosition[areaIndex][0];
	}

	/**
	 * Gets the Y position of current area in the map.
	 *
	 * @return Y area position.
	 */
	public int getPosY()
	{
		return areaPosition[areaIndex][1];
	}

	/**
	 * Gets a stat value
	 *
	 * @param s Stat to get.
	 * @return Stat value.
	 */
	public int getStat(int s)
	{
		int stat = -1;
		switch (s)
		{
		case 1:
			stat = 3;
			break;
		case 2:
			// The palette goes in the bits above 16. Example: image 3, palette 2 gives 0x20003.
			stat = locationImage[areaIndex][locationIndex] + (locationPalette[areaIndex][locationIndex] << 16);
			break;
		case 3:
			stat = monsterImage[slotMonsters[areaIndex][locationIndex][targetIndex]];
			break;
		case 4:
			stat = monsterImage[slotMonsters[areaIndex][locationIndex][targetIndex]];
			break;
		case 5:
			stat = monsterAttack[slotMonsters[areaIndex][locationIndex][targetIndex]];
			break;
		case 6:
			stat = itemDurability[meleeItem];
			break;
		case 7:
			stat = itemDurability[rangedItem];
			break;
		case 8:
			stat = itemImage[foundItem];
			break;
		case 9:
			stat = itemImage[selectedItem];
			break;
		case 10:
			stat = locationNoteImage[areaIndex][locationIndex];
		}
		return stat;
	}

	/**
	 * Gets the text for the given key.
	 * @param key Text resource ID.
	 * @return Text.
	 */
	public String getText(int key)
	{
		String text = null;
		switch (key)
		{
		case 1:
			text = areaNames[areaIndex];
			break;
		case 2:
			text = locationNames[areaIndex][locationIndex];
			break;
		case 3:
			text = enemyNames[locationEnemy[areaIndex][locationIndex]];
			break;
		case 4:
			text = new StringBuffer().append("Opponent: ").append(enemyHp).append(" ").append("hps").toString();
			break;
		case 5:
			text = new StringBuffer().append("You: ").append(getHealth(true)).append(" ").append("hps")
					.toString();
			break;
		case 6:
			text = resultMessage;
			break;
		case 7:
			text = describeItem(foundItem, foundLevel);
			break;
		case 8:
			text = new StringBuffer().append("HP: +").append(statValue(foundItem, foundLevel, 0)).toString();
			break;
		case 9:
			text = searchMessage;
			break;
		case 10:
			text = describeItem(selectedItem, selectedLevel);
			break;
		case 12:
			text = describeStats(selectedItem, selectedLevel);
			break;
		case 13:
			text = locationDescriptions[areaIndex][locationIndex];
			break;
		case 14:
			text = areaMessage;
			break;
		case 15:
			text = endMessage;
			break;
		case 16:
			text = storyText;
			break;
		}
		return text;
	}

	/**
	 * Returns item adjective followed by its name.
	 * @param item Item index.
	 * @param level Item level to determine the adjective.
	 * @return Item adjective followed by its name.
	 */
	private String describeItem(int item, int level)
	{
		// level must be a valid column of the adjective row for the item type.
		return new StringBuffer().append(itemAdjectives[itemType[item]][level]).append(itemNames[item]).toString();
	}

	/**
	 * Returns item stat for the current level.
	 *
	 * @param item Item index.
	 * @param level Item level.
	 * @param stat Stat ID.
	 * @return Item stat value.
	 */
	private int statValue(int item, int level, int stat)
	{
		// Example: a type 0 item with base hp 10 at level 2 gives 10 + 2 * 2 = 14. Type 3 rows are
		// all zero, so medkits never scale.
		return itemStats[item][stat] + level * statScale[itemType[item]][stat];
	}

	/**
	 * Returns item stats as a text.
	 * @param item Item ID.
	 * @param level Item level.
	 * @return Item stat values as a text.
	 */
	private String describeStats(int item, int level)
	{
		// c is read from the selected item rather than from the item parameter.
		int c = itemType[selectedItem];
		String report = new StringBuffer().append("HP: +").append(statValue(item, level, 0)).toString();
		if (c == 2)
		{
			for (int i = 1; i < 2 + 1; i++)
			{
				if (itemStats[item][i] > 0)
				{
					report = new StringBuffer()
							.append(report)
							.append(i == 1 ? "\nMelee Skill: " : "\nRange Skill: ")
							.append(statValue(item, level, i))
							.append("%")
							.toString();
				}
			}
		}
		else
		{
			report = new StringBuffer().append(report).append("\nMax Damage: ").append(statValue(item, level, 2))
					.toString();
		}
		return report;
	}

	/**
	 * Gets item value flags.
	 * @param item Item index.
	 * @return Item value.
	 */
	private int getItemValue(int item)
	{
		return itemValue[item];
	}

	/**
	 * Applies battle results: updates player statistics, health and lives,
	 * and builds the battle summary message.
	 * @param results Battle results.
	 */
	public void applyBattleResult(int[] results)
	{
		boolean won = false;

		String status = null;
		// A result of -1 means the player fled. No statistics change and no slot is marked, though
		// hp and lives still apply.
		if (results[6] == -1)
		{
			// fled
			status = "You ran away!";
		}
		else
		{
			// battle fought
			players[0].battlesFought++;
			players[0].lastBattleScore = results[6];
			players[0].score += results[6];
			if (players[0].lastBattleScore > players[0].bestBattleScore)
			{
				players[0].bestBattleScore = players[0].lastBattleScore;
			}

			status = "You win!";
			// A value above 0 at index 3 counts as a win. Otherwise index 8, the player's
			// remaining hp, separates a loss from running out of time.
			if (results[3] > 0)
			{
				won = true;
			}
			else if (results[8] <= 0)
			{
				status = "You lose!";
			}
			else
			{
				status = "You ran out of time!";
			}

			status = new StringBuffer()
					.append(GameText.scoreLabels[0]).append(status).append(GameText.scoreLabels[1])
					.append(results[6]).append(GameText.scoreLabels[2])
					.append(GameText.scoreLabels[3]).append(results[0])
					.append(GameText.scoreLabels[4])
					.append(GameText.scoreLabels[5]).append(results[1])
					.append(GameText.scoreLabels[4])
					.append(GameText.scoreLabels[6])
					.append(results[2])
					.append(GameText.scoreLabels[4])
					.append(GameText.scoreLabels[7])
					.append(results[3])
					.append(GameText.scoreLabels[4])
					.append(GameText.scoreLabels[8])
					.append(results[4])
					.append(GameText.scoreLabels[4])
					.append(GameText.scoreLabels[9])
					.append(results[5])
					.append(GameText.scoreLabels[4])
					.toString();
		}
		resultMessage = status;
		// player hp
		this.hp = Math.min(maxHp, results[8]);

		if (won)
		{
			players[0].battlesWon++;
			slotSearched[areaIndex][locationIndex][targetIndex] = 1;
			scavengeLeft[areaIndex][locationIndex]++;
			// loot search after the win
			performSearch(0);
			checkAreaUnlock();
		}

		// Losing a life refills hp. At zero lives the game ends in state 5.
		if (hp <= 0)
		{
			lives--;
			if (lives > 0)
			{
				hp = maxHp;
			}
			else
			{
				state = 5;
				endMessage = messages[2];
			}
		}
		// Weapons are unequipped after every battle, so the next fight needs a new choice.
		chooseItem(-1);
	}

	/**
	 * Checks whether every monster of the location is defeated. Then raises the
	 * maximum health and unlocks neighbouring locations or the next area.
	 */
	private void checkAreaUnlock()
	{
		boolean clearLocation = true;
		for (int i = 0; i < slotSearched[areaIndex][locationIndex].length; i++)
		{
			if (slotSearched[areaIndex][locationIndex][i] == 0)
			{
				clearLocation = false;
			}
		}

		if (clearLocation)
		{
			// The gain is 10% rounded down. Example: 15 gives 1, so maxHp becomes 16. Below 10
			// nothing is gained.
			int gain = maxHp * 10 / 100;
			maxHp += gain;
			hp += gain;

			String[] unlockedLocations = new String[locationAccess[areaIndex].length];
			int count = 0;

			// On difficulty 3 no exits are unlocked, so clearing any location completes the area.
			if (difficulty != 3)
			{
				int[] locations = locationExits[areaIndex][locationIndex];
				for (int i = 0; i < locations.length; i++)
				{
					if ((locationAccess[areaIndex][locations[i]] & 0x1) != 0)
					{
						locationAccess[areaIndex][locations[i]] &= ~0x1;
						unlockedLocations[count++] = locationNames[areaIndex][locations[i]];
						// A newly unlocked exit means the area is not finished. The area completes
						// only when clearing unlocks nothing new.
						clearLocation = false;
					}
				}
			}
			if (clearLocation)
			{
				storyText = areaDescriptions[areaIndex];
				// Clearing the last area ends the game in state 6.
				if (areaIndex + 1 < areaAccess.length)
				{
					areaAccess[areaIndex + 1] &= ~0x1;
					areaMessage = new StringBuffer()
							.append("Area unlocked:\n")
							.append(areaNames[areaIndex + 1])
							.append("\n\n")
							.append(storyText).toString();
				}
				else
				{
					state = 6;
					endMessage = messages[1];
				}
			}
			else if (count > 0)
			{
				areaMessage = "Location";
				if (count > 1)
				{
					areaMessage = new StringBuffer().append(areaMessage).append("s").toString();
				}
				areaMessage = new StringBuffer().append(areaMessage).append(" unlocked:").toString();
				count--;
				// Locations are listed in reverse unlock order.
				while (count >= 0)
				{
					areaMessage =
							new StringBuffer().append(areaMessage).append("\n").append(unlockedLocations[count])
									.toString();
					count--;
				}
				return;
			}
		}
	}

	/**
	 * Prepare the data for a battle. Returns the object with battle settings,
	 * monster AI script and the fighter names.
	 * @return Battle engine data.
	 */
	public Object[] buildBattleData()
	{
		int monster = slotMonsters[areaIndex][locationIndex][targetIndex];
		// The monster's two stats are item indices, and its weapons use level 0 below.
		int meleeType = monsterStats[monster][0];
		int rangedType = monsterStats[monster][1];
		int meleeValue = getItemValue(meleeItem);
		int rangedValue = getItemValue(rangedItem);
		int meleeTypeValue = getItemValue(meleeType);
		int rangedTypeValue = getItemValue(rangedType);
		int redrawA = -1, flagsA = -1, playerMelee = -1, playerRanged = -1;
		int playerMeleeValue = -1, playerRangedValue = -1, monsterAFlags = -1, monsterBFlags = -1, hitFlagsA =
				-1, hitFlagsB = -1;

		if ((monsterFlags[monster] & 2) != 0)
		{
			redrawA = 5;
		}
		else
		{
			if ((meleeTypeValue & 8) != 0)
			{
				redrawA = 3;
			}
			else if ((meleeTypeValue & 4) != 0)
			{
				redrawA = 3;
			}
			else
			{
				redrawA = -1;
			}
		}
		if (itemType[rangedType] == 0)
		{
			flagsA = 5;
		}
		else if ((rangedTypeValue & 1) != 0)
		{
			flagsA = -1;
		}
		else
		{
			flagsA = 2;
		}
		if ((rangedValue & 2) != 0)
		{
			playerRangedValue = 4;
		}
		else
		{
			playerRangedValue = 2;
		}

		monsterAFlags = -1;
		monsterBFlags = -1;
		if ((monsterFlags[monster] & 1) != 0)
		{
			hitFlagsA = 0x1001d;
			hitFlagsB = 0x3001e;
		}
		else
		{
			if ((monsterFlags[monster] & 2) != 0)
			{
				hitFlagsA = 0x2001d;
				hitFlagsB = 0x4001e;
			}
			else
			{
				hitFlagsA = 0x1d;
				hitFlagsB = 0x1e;
			}
		}

		// Monsters with flag 2 use a divisor of 6 instead of 8.
		int playerDivisor = 8;

		if ((monsterFlags[monster] & 2) != 0)
		{
			playerDivisor = 6;
		}

		// The battle reads these by position, so entries must not be reordered, added or removed
		// without changing the reader.
		int[] params =
				{
					// location image and palette, monster attack, monster image
					getStat(2), getStat(5), getStat(4),
					hitFlagsA, hitFlagsB, // hit flags
					51,
					itemBonusA[meleeItem], itemBonusA[rangedItem],
					getStat(6), getStat(7), // item durability
					itemBonus[meleeItem][0], itemBonus[meleeItem][1], itemBonus[rangedItem][0], itemBonus[rangedItem][1],
					statValue(meleeItem, meleeLevel, 1), statValue(meleeItem, meleeLevel, 2), statValue(meleeItem,
							meleeLevel, 3), // melee item
					statValue(rangedItem, rangedLevel, 1), statValue(rangedItem, rangedLevel, 2), statValue(rangedItem,
							rangedLevel, 3), // ranged item
					players[0].unitIndex, players[0].bonusPoints, players[0].pendingBonus, // player stats
					statValue(meleeType, 0, 1), statValue(meleeType, 0, 2), statValue(meleeType, 0, 3), // melee monster item
					statValue(rangedType, 0, 1), statValue(rangedType, 0, 2), statValue(rangedType, 0, 3), // ranged monster item
					players[1].unitIndex, players[1].bonusPoints, players[1].pendingBonus, // rival stats
					meleeItem, rangedItem, meleeType, rangedType, // items
					meleeValue, rangedValue, meleeTypeValue, rangedTypeValue, getHealth(true), getHealth(false),
					enemyHp, monsterFlags[monster], // monster hp, flags
					redrawA, flagsA, 3, playerRangedValue,
					playerRanged, playerMelee, monsterAFlags, monsterBFlags,
					playerDivisor
				};

		String[] names = { players[0].heroName, monsterNames[monster] };
		return new Object[] { params, monsterScript[monster], names };
	}

	/**
	 * Creates a state to save player state.
	 * @return The state to store.
	 */
	public byte[] save()
	{
		try
		{
			saveBuffer = new ByteArrayOutputStream();
			saveStream = new DataOutputStream(saveBuffer);

			// save the game state
			saveStream.writeInt(43);

			saveStream.writeInt(difficulty);
			saveStream.writeInt(maxHp);
			saveStream.writeInt(hp);
			saveStream.writeInt(lives);
			saveStream.writeInt(medkits);

			saveStream.writeInt(areaIndex);
			saveStream.writeInt(locationIndex);
			saveStream.writeInt(savedCounter);

			saveStream.writeInt(state);
			saveStream.writeInt(active ? 1 : 0);

			saveStream.writeInt(backpackCount);
			for (int i = 0; i < backpackItems.length; i++)
			{
				saveStream.writeInt(backpackItems[i]);
			}
			for (int i = 0; i < backpackLevels.length; i++)
			{
				saveStream.writeInt(backpackLevels[i]);
			}

			for (int i = 0; i < slotSearched.length; i++)
			{
				for (int j = 0; j < slotSearched[i].length; j++)
				{
					// The length is stored because monster counts are random per reset and can
					// differ from the current layout.
					saveStream.writeInt(slotSearched[i][j].length);
					for (int k = 0; k < slotSearched[i][j].length; k++)
					{
						saveStream.writeInt(slotMonsters[i][j][k]);
						saveStream.writeInt(slotSearched[i][j][k]);
					}
				}
			}

			for (int i = 0; i < searchBoxes.length; i++)
			{
				for (int j = 0; j < searchBoxes[i].length; j++)
				{
					saveStream.writeInt(searchBoxes[i][j]);
					saveStream.writeInt(scavengeLeft[i][j]);
				}
			}

			for (int i = 0; i < areaAccess.length; i++)
			{
				// Access flags are written as single bytes, so only the low 8 bits survive.
				saveStream.writeByte(areaAccess[i]);
			}
			for (int i = 0; i < locationAccess.length; i++)
			{
				for (int j = 0; j < locationAccess[i].length; j++)
				{
					saveStream.writeByte(locationAccess[i][j]);
				}
			}

			saveStream.writeUTF(storyText);
			// player progress
			players[0].writeFields(saveStream);
			players[1].writeFields(saveStream);
		}
		catch (IOException ex)
		{
		}
		return saveBuffer.toByteArray();
	}

	/**
	 * Loads game state from the record store.
	 * @param stream Stream to read the game state from.
	 * @return Status of the load. True if succeeded.
	 */
	public boolean load(DataInputStream stream)
	{
		boolean loaded = false;
		try
		{
			// A wrong marker reads nothing further and returns false.
			if (stream.readInt() == 43)
			{
				// restore the game state
				difficulty = stream.readInt();
				maxHp = stream.readInt();
				hp = stream.readInt();
				lives = stream.readInt();
				medkits = stream.readInt();

				areaIndex = stream.readInt();
				locationIndex = stream.readInt();
				savedCounter = stream.readInt();

				state = stream.readInt();
				active = stream.readInt() != 0;
				backpackCount = stream.readInt();

				// The backpack, box and access arrays are reused as reset sized them, so the save
				// must come from the same game data.
				for (int i = 0; i < backpackItems.length; i++)
				{
					backpackItems[i] = stream.readInt();
				}
				for (int i = 0; i < backpackLevels.length; i++)
				{
					backpackLevels[i] = stream.readInt();
				}

				for (int i = 0; i < slotSearched.length; i++)
				{
					for (int j = 0; j < slotSearched[i].length; j++)
					{
						// Slot arrays are reallocated to the saved lengths rather than reused.
						slotMonsters[i][j] = new int[stream.readInt()];
						slotSearched[i][j] = new int[slotMonsters[i][j].length];
						for (int k = 0; k < slotSearched[i][j].length; k++)
						{
							slotMonsters[i][j][k] = stream.readInt();
							slotSearched[i][j][k] = stream.readInt();
						}
					}
				}

				for (int i = 0; i < searchBoxes.length; i++)
				{
					for (int j = 0; j < searchBoxes[i].length; j++)
					{
						searchBoxes[i][j] = stream.readInt();
						scavengeLeft[i][j] = stream.readInt();
					}
				}

				for (int i = 0; i < areaAccess.length; i++)
				{
					areaAccess[i] = stream.readUnsignedByte();
				}

				for (int i = 0; i < locationAccess.length; i++)
				{
					for (int j = 0; j < locationAccess[i].length; j++)
					{
						locationAccess[i][j] = stream.readUnsignedByte();
					}
				}

				storyText = stream.readUTF();

				// player progress
				players[0].readFields(stream);
				players[1].readFields(stream);
				return true;
			}
		}
		catch (IOException ex)
		{
		}
		return loaded;
	}
}
