package unnamed;

import AlbeVio.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameState
		implements GameConstants {
	private static boolean started = false;
	private static boolean dataLoaded = false;
	private static boolean fontsInitialized = false;
	/** Static reference to the current level map. */
	public static GameScreen levelMap = null;
	public static LayoutTable layoutTable = null;
	public static boolean initialized = false;
	/** Campaign mode: set by the start menu's campaign entry (the level grid), cleared for arcade. */
	public static boolean debugMode = false;
	public static int currentSlot = 2;
	public static boolean cursorHidden = false;
	public static byte scrollStep = -10;
	// the one and only screen used in the game
	static Screen screen = null;
	private static Screen baseLayer;
	private static Screen rightLayer;
	private static Screen leftLayer;
	public static boolean screenReady = false;
	public static boolean alternateSound = false;
	public static int activeMask = 0;
	/** Minimum energy value. */
	public static int minEnergy = 0;
	/** Maximum energy value. */
	public static int maxEnergy = 9;
	/** The user's entered name. */
	public static String playerName = "";
	/** Array of per-level scores. */
	private static int scores[] = null;
	/** Flags collected over completed levels. */
	private static byte flags = 0;
	/** Variable representing energy. */
	private static int energy = minEnergy;
	/** Slot results for each level. */
	private static int slotResults[] = null;
	/** Whether the saved file is valid. */
	private static boolean saveValid = false;
	/** Array of high score names. */
	public static String highScoreNames[] = new String[10];
	private static final String defaultNames[] = { "ACE", "BOLT", "COMET",
			"DASH", "ECHO", "FLASH", "GIZMO", "HALO", "IGGY", "JINX" };
	/** Array of high score values. */
	private static int highScores[] = null;
	private static final int defaultScores[] = { 10000, 7500, 5000, 3000, 1500,
			10000, 7500, 5000, 3000, 1500 };
	private static boolean unlocked[] = { false, false, false, false };
	private static int unlockedLevel = 0;
	private static int currentScore = 0;
	private static int currentBonus = 0;
	private static int currentMultiplier = 0;
	private static byte currentFlag = 0;
	public static int localeIndex;
	public static boolean soundEnabled;
	public static boolean loopMode;
		
	/**
	 * Marks the game as started.
	 */
	public static void start() {
		if (!started) {
			started = true;
		}
	}

	/**
	 * Registers the fonts once.
	 */
	public static void initFonts() {
		if (fontsInitialized) {
			return;
		}
		fontsInitialized = true;
		// load fonts
		SoundLoader.loadFont(16, 92, 1);
		SoundLoader.loadFont(17, 93, 2);
		SoundLoader.setFont(1);
	}

	public static void initScreen() {
		screen = null;
		screen = Screen.create(0, 0, 128, 160);
	}

	public static Screen getScreen() {
		return screen;
	}
	
	/**
	 * Initialize layer images.
	 */
	private static void createLayers() {
		// Layers are built in this order: base layer, then the chained back layer, then the image
		// column. The left and right layers both show image 28 in that column, and frames 0 and 1
		// tell them apart.
		baseLayer = Screen.create(0, 0, 128, 160);
		Screen back;
		Screen.addSpacer(back = Screen.addHorizontalGroup(baseLayer, true));
		Screen column;
		leftLayer = Screen.addImage(column = Screen.addVerticalGroup(back, false), 28);
		Screen.addSpacer(column);
		rightLayer = Screen.addImage(column, 28);
		leftLayer.getSprite().setFrame(0);
		rightLayer.getSprite().setFrame(1);
		baseLayer.refresh();
	}

	public static Screen getBaseLayer() {
		// Layers are built lazily on first access.
		if (baseLayer == null) {
			createLayers();
		}
		return baseLayer;
	}

	public static void setLayers(boolean left, boolean right) {
		// Before getBaseLayer() has built the layers, this does nothing.
		if (leftLayer != null) {
			leftLayer.setVisible(left);
			rightLayer.setVisible(right);
			baseLayer.refresh();
		}
	}

	public static int getMaxLayerHeight() {
		// Returns 0 until the layers exist.
		if (leftLayer != null) {
			return Math.max(leftLayer.getVisibleHeight(), rightLayer.getVisibleHeight());
		} else {
			return 0;
		}
	}

	public static byte getScrollStep() {
		return scrollStep;
	}

	/**
	 * Returns the index of the entry in locales that matches the phone's
	 * language, or 0 if none matches.
	 */
	private static int findLocaleIndex() {
		// the phone's current language
		String language = "";
		String locale;
		if ((locale = System.getProperty("microedition.locale")) != null) {
			int languageEnd;
			// extract the language part
			if ((languageEnd = locale.indexOf('-')) != -1) {
				// Only the language part before the first '-' is compared. For example "en-US"
				// gives "en".
				language = locale.substring(0, languageEnd);
				// pull out the remainder now
				if ((languageEnd = (locale = locale.substring(languageEnd + 1))
						.indexOf('-')) == -1) {
				}
			} else {
				language = locale;
			}
		}
		for (int i = 0; i < locales.length; i++) {
			// if the language matches, return the index!
			if (language.compareTo(locales[i]) == 0) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Creates the arrays, sets the default rankings and loads the saved data
	 * if there is any.
	 */
	public static void initialize() {
		// Only the first call does any work. Later calls return at once and do not reload the
		// saved data.
		if (!dataLoaded) {
			dataLoaded = true;
		} else {
			return;
		}
		// create all the arrays
		scores = new int[25];
		for (int i = 0; i < defaultNames.length; i++) {
			highScoreNames[i] = defaultNames[i];
		}
		// Sized from defaultScores, so highScores always has the same 10 entries as
		// highScoreNames.
		highScores = new int[defaultScores.length];
		slotResults = new int[25];
		saveValid = false;
		// Both tables must be filled with defaults before load(), because load() may fail and
		// leave them as they are.
		resetHighScores();
		// default to 'nothing'
		for (int i = 0; i < 25; i++) {
			slotResults[i] = -1;
		}
		// Must run before load(), so a saved locale index overrides the detected one.
		localeIndex = findLocaleIndex();
		// load all records from the saved file (if there is one)
		load();
	}

	/**
	 * Save the game's settings to RMS.
	 */
	public static void saveRecords() {
		RecordStore rs = null;
		try {
			// The field order written here must match the read order in load() exactly: version
			// byte 2, valid flag, name, 25 level scores, flags, energy, 25 slot results, 10 names,
			// 10 high scores, 4 unlock flags, unlocked level, locale byte. Adding or reordering a
			// field means changing both methods and the version byte.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream file;
			// save data
			(file = new DataOutputStream(baos)).writeByte(2);
			// saved game is valid
			file.writeBoolean(saveValid = true);
			file.writeUTF(playerName);
			// save the scores
			for (int i = 0; i < scores.length; i++) {
				file.writeInt(scores[i]);
			}
			// Flags are only kept for slot 3 and above. For lower slots they are cleared in memory
			// as well as in the record, so getFlags() returns 0 afterwards.
			if (currentSlot < 3) {
				flags = 0;
			}
			// save the flags
			file.writeByte(flags);
			// energy
			file.writeInt(energy);

			for (int i = 0; i < slotResults.length; i++) {
				file.writeInt(slotResults[i]);
			}

			// high score names
			for (int i = 0; i < highScoreNames.length; i++) {
				file.writeUTF(highScoreNames[i]);
			}
			// high score values
			for (int i = 0; i < highScores.length; i++) {
				file.writeInt(highScores[i]);
			}
			for (int i = 0; i < unlocked.length; i++) {
				file.writeBoolean(unlocked[i]);
			}
			file.writeInt(unlockedLevel);
			// language
			file.writeByte(localeIndex);
			file.close();
			// check if the settings record has been saved before or not
			if ((rs = RecordStore.openRecordStore("AlbeVio", true))
					.getNextRecordID() == 1) {
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			} else {
				rs.setRecord(1, baos.toByteArray(), 0, baos.size());
			}
		} catch (Throwable t) {
			System.out.println("save error:" + t.toString());
		}
		// The store is closed whether or not the save succeeded. Any save or close failure is only
		// printed or swallowed, never passed to the caller.
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
			// catch everything
		} catch (Throwable t) {
		}
	}

	/**
	 * Load all records from the data file.
	 */
	public static void load() {
		RecordStore rs = null;
		// With a missing store, openRecordStore(..., false) throws and the defaults set by
		// initialize() stay. A version byte other than 2 skips every read. A failure part way
		// through leaves the fields read so far updated and the rest unchanged.
		try {
			DataInputStream file;
			// reading in this record
			if ((file = new DataInputStream(new ByteArrayInputStream((rs =
					RecordStore.openRecordStore("AlbeVio", false))
					.getRecord(1)))).readByte() == 2) {
				// valid save?
				saveValid = file.readBoolean();
				// player name
				playerName = file.readUTF();
				// saved scores
				for (int i = 0; i < scores.length; i++) {
					scores[i] = file.readInt();
				}
				// flags
				flags = file.readByte();
				// energy
				energy = file.readInt();

				// slot results
				for (int i = 0; i < slotResults.length; i++) {
					slotResults[i] = file.readInt();
				}
				// high score names
				for (int i = 0; i < highScoreNames.length; i++) {
					highScoreNames[i] = file.readUTF();
				}
				// high score values
				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = file.readInt();
				}
				for (int i = 0; i < unlocked.length; i++) {
					unlocked[i] = file.readBoolean();
				}
				unlockedLevel = file.readInt();
				// language
				localeIndex = file.readByte();
			}
			// close the stream
			file.close();
		} catch (Throwable t) {
		}
		// The store is closed even when reading failed, and close errors are ignored.
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
			// catch errors and exceptions
		} catch (Throwable t) {
		}
	}

	/**
	 * @return the currentSlot
	 */
	public static int getCurrentSlot() {
		return currentSlot;
	}

	/**
	 * @param slot
	 *            the currentSlot to set
	 */
	public static void setCurrentSlot(int slot) {
		// Slots outside 1..25 are ignored and the current slot is kept.
		if (slot < 1
				|| slot > 25) {
			return;
		}
		currentSlot = slot;
	}

	public static int getEnergy() {
		return energy;
	}

	public static byte getFlags() {
		return flags;
	}

	public static void setCurrentScore(int score) {
		currentScore = score;
	}

	public static void setCurrentBonus(int bonus) {
		currentBonus = bonus;
	}

	public static void setCurrentMultiplier(int multiplier) {
		currentMultiplier = multiplier;
	}

	public static void setCurrentFlag(byte flag) {
		currentFlag = flag;
	}

	public static int getCurrentScore() {
		return currentScore;
	}

	public static int getCurrentBonus() {
		return currentBonus;
	}

	public static int getCurrentMultiplier() {
		return currentMultiplier;
	}

	/**
	 * @param level
	 * @return level-th slot result
	 */
	public static int getSlotResult(int level) {
		if (level < 0 || level >= 25) {
			return -1;
		}
		return slotResults[level];
	}

	private static void setSlotResult(int level, int result) {
		slotResults[level] = result;
	}

	public static boolean isSaveValid() {
		return saveValid;
	}

	/**
	 * @param index
	 * @return index-th high score
	 */
	public static int getHighScore(int index) {
		if (index < 0 || index >= highScores.length) {
			return -1;
		}
		return highScores[index];
	}

	/**
	 * @param index
	 * @return the unlocked state, true for an index out of range
	 */
	public static boolean isUnlocked(int index) {
		// An index out of range counts as unlocked.
		if (index < 0 || index >= unlocked.length) {
			return true;
		}
		return unlocked[index];
	}

	/**
	 * Sets the unlocked state for the given index.
	 * 
	 * @param index
	 * @param unlockedState
	 */
	public static void setUnlocked(int index, boolean unlockedState) {
		if (index < 0 || index >= unlocked.length) {
			return;
		}
		unlocked[index] = unlockedState;
	}

	public static int getUnlockedLevel() {
		return unlockedLevel;
	}

	public static void setUnlockedLevel(int level) {
		if (level < 0 || level > 25) {
			return;
		}
		// may only increase this value
		if (level > unlockedLevel) {
			unlockedLevel = level;
		}
	}

	/**
	 * @param level
	 * @return the saved score of the level, 0 if there is none
	 */
	public static int getScore(int level) {
		// Saved scores read as 0 until a valid save exists.
		if (saveValid && level >= 0 && level < scores.length) {
			return scores[level];
		} else {
			return 0;
		}
	}

	/**
	 * Commit a score to the scores array, and also save it off in case we need
	 * it later.
	 */
	public static void recordScore() {
		// currentSlot is 1-based. Slots 1..25 map to array indices 0..24.
		if (currentSlot > scores.length) {
			return;
		}
		scores[currentSlot - 1] = currentScore;
		// a won level opens the next one on the level grid
		setUnlockedLevel(currentSlot);
		// add the flag earned in this level
		flags |= currentFlag;
		// add 1 to energy if it hasn't already met/exceeded its maximum
		if (energy < maxEnergy) {
			energy++;
		}
		// calculate the slot result that the player earned
		int factor = currentBonus + currentMultiplier;
		// Worked example: bonus 2 and multiplier 3 give factor 5, product 15, threshold1 25, so the
		// result is 0. Bonus 0 and multiplier 6 give factor 6, product 36, thresholds 30 and 180,
		// so the result is 1. Result 2 needs product >= 30 * factor: a multiplier of at least 30.
		int product = currentMultiplier * factor;
		int threshold1 = 5 * factor;
		int threshold2 = 30 * factor;
		if (product < threshold1) {
			setSlotResult(currentSlot - 1, 0);
		} else if (product < threshold2) {
			setSlotResult(currentSlot - 1, 1);
		} else {
			setSlotResult(currentSlot - 1, 2);
		}
		// Every recorded level is saved at once, which also marks the save as valid.
		saveRecords();
	}

	/**
	 * Compare the current score to one of the two high score tables and insert
	 * it where appropriate. Each table is ordered from highest to lowest score.
	 * 
	 * @param firstTable
	 *            true for the first table (entries 0-4), false for the second
	 *            (entries 5-9)
	 * @return true: if score will end up on table
	 */
	public static boolean insertHighScore(boolean firstTable) {
		int pos = 0;
		int limit;
		boolean replacing;
		int tableEnd = 5;
		// first table
		if (firstTable) {
			// compare the current score to the scores of the first table
			for (int i = 0; i < 5; i++) {
				// The test is >=, so a score equal to an existing entry is placed above it.
				if (currentScore >= highScores[pos]) {
					break;
				}
				// move to the next item
				pos++;
			}
			// is the score ok?
			if (pos < 5) {
				// is the player already on the table?
				replacing = false;
				// start at name (zero) and look for a match
				limit = 0;
				// Only the first table is searched for the player's name. The second table may
				// hold the same name several times.
				while (limit < 5 && !replacing) {
					replacing = playerName.equals(highScoreNames[limit]);
					// try the next one?
					if (!replacing) {
						limit++;
					}
				}
				// if the player exists in the table
				if (replacing) {
					// if the player isn't higher on the table than before,
					// return false
					if (pos > limit) {
						// A score that would not raise the player's existing position leaves the
						// table unchanged.
						return false;
					} else if (pos == limit) {
						// same position: only update the score
						highScores[limit] = currentScore;
					} else if (pos < limit) {
						// Shifting starts at the player's old row, so that row is overwritten and
						// no other entry drops off the table.
						while (pos < limit) {
							highScores[limit] = highScores[limit - 1];
							highScoreNames[limit] = highScoreNames[limit - 1];
							limit--;
						}
						// insert the current score here
						highScores[pos] = currentScore;
						highScoreNames[pos] = playerName;
					}
				} else {
					// the player isn't on the table: drop the last entry and
					// insert the player's score.
					limit = tableEnd - 1;
					// Shifting starts at the last row of the table, so its lowest entry is
					// dropped.
					while (pos < limit) {
						highScores[limit] = highScores[limit - 1];
						highScoreNames[limit] = highScoreNames[limit - 1];
						limit--;
					}
					// insert the current score here
					highScores[pos] = currentScore;
					highScoreNames[pos] = playerName;
				}
				return true;
			}
		} else {
			// Second table: entries 5..9, always inserted by score with no name check.
			pos = 5;
			tableEnd = 10;
			// compare the current score to the scores of the second table
			for (; pos < 10; pos++) {
				if (currentScore >= highScores[pos]) {
					break;
				}
			}
			// is the score ok?
			if (pos < 10) {
				limit = tableEnd - 1;
				while (pos < limit) {
					highScores[limit] = highScores[limit - 1];
					highScoreNames[limit] = highScoreNames[limit - 1];
					limit--;
				}
				// insert the current score here
				highScores[pos] = currentScore;
				highScoreNames[pos] = playerName;
				return true;
			}
		}
		return false;
	}

	/**
	 * Reduces the player's energy by one if above the minimum and saves the
	 * game.
	 */
	public static void spendEnergy() {
		// Energy never goes below minEnergy. The game is saved even when energy did not change.
		if (energy > minEnergy) {
			--energy;
		}
		saveRecords();
	}

	public static void saveGame() {
		saveRecords();
	}

	/**
	 * Completely resets the game's saved data.
	 */
	public static void resetGame() {
		// Only in-memory state is reset. High scores and the player name are kept, and nothing is
		// written until the next save.
		saveValid = false;
		flags = 0;
		energy = minEnergy;
		// fill the score bins with -1
		for (int i = 0; i < scores.length; i++) {
			scores[i] = -1;
		}
		// fill the slot bins with -1
		for (int i = 0; i < slotResults.length; i++) {
			slotResults[i] = -1;
		}
		unlockedLevel = 0;
		// re-lock everything
		for (int i = 0; i < unlocked.length; i++) {
			unlocked[i] = false;
		}
	}

	/**
	 * Resets all high scores using the defaultNames and defaultScores arrays.
	 */
	public static void resetHighScores() {
		for (int i = 0; i < highScoreNames.length; i++) {
			highScoreNames[i] = defaultNames[i];
		}
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = defaultScores[i];
		}
	}

	/**
	 * Check whether sound is enabled before playing anything.
	 * 
	 * @param index
	 *            The index of the sound to play.
	 */
	public static void playSound(int index) {
		if (soundEnabled == false) {
			return;
		}
		// Sounds 8 and 9 are the looping tracks and play only in loop mode. All other sounds play
		// only when loop mode is off.
		if (index == 9 || index == 8) {
			if (loopMode == true) {
				Application.playSound(index, true);
			}
		} else {
			if (loopMode == false) {
				Application.playSound(index, false);
			}
		}
	}

	/**
	 * Handles stopping and starting the loop sounds as necessary.
	 * 
	 * @param flag
	 */
	public static void setSoundEnabled(boolean flag) {
		// Sound is stopped only on a change from enabled to disabled.
		if (soundEnabled && !flag) {
			Application.stopAllSound();
		}
		soundEnabled = flag;
	}

	/**
	 * Stops the current sound if it is playing.
	 */
	public static void stopSound() {
		Application.stopAllSound();
	}

	/**
	 * Resumes playing of the main looping sound if loopMode has been set to
	 * true.
	 */
	public static void resumeSound() {
		if (soundEnabled == false) {
			return;
		}
		if (loopMode) {
			// alternateSound selects loop track 8 instead of 9.
			playSound((alternateSound) ? 8 : 9);
		} else {
			Application.stopAllSound();
		}
	}

	public static final int[] validCodes = { 50, 63, 39, 38, 70 };

	/**
	 * Returns whether the given code reflects a valid password. Passwords: 2 ?
	 * ' & F
	 * 
	 * @param code
	 *            The code to check.
	 * @return True iff the code is valid.
	 */
	public static boolean isValidCode(int code) {
		for (int i = 0; i < validCodes.length; i++) {
			if (validCodes[i] == code) {
				return true;
			}
		}
		return false;
	}
	
}
