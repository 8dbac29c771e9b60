/*
 * Holds the game's progress, settings and two high-score tables in static state, and writes or
 * reads all of it as one serialized record in the "AlbeVio" record store. initialize() must run
 * first, because the score, rating and high-score arrays stay null until it allocates them and
 * then calls load() to overwrite the defaults from storage. Finishing a stage flows through
 * setCurrentScore, setStageTime, setStageHits and setPendingFlag, then recordScore, which saves.
 * The class also builds the title-screen panes, filters sound playback through the soundOn and
 * musicOn switches, and matches key codes.
 */
package unnamed;

import AlbeVio.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore implements KeyInputHandler {
	private static boolean ready = false;
	private static boolean initialized = false;
	private static boolean soundsLoaded = false;
	public static MenuScreen mainMenu = null;
	public static Dialog dialog = null;
	public static boolean paused = false;
	public static boolean vibrate = false;
	/**
	 * One-based stage slot; recordScore writes to index currentSlot - 1, so the default of 2
	 * addresses the second entry.
	 */
	public static int currentSlot = 2;
	public static boolean hintsShown = false;
	public static byte baseline = -10;
	private static Pane screenPane = null;
	private static Pane titlePane;
	private static Pane musicPane;
	private static Pane sfxPane;
	public static boolean tutorialShown = false;
	public static boolean altTrack = false;
	public static int startLevel = 0;
	public static int defaultLevel = 0;
	public static int maxLevel = 9;
	public static String playerName = "";
	private static int[] scores = null;
	/**
	 * Bit set that grows by OR-ing in pendingFlag on each recorded stage; saveAll clears it while
	 * maxStage is below 3.
	 */
	private static byte flags = 0;
	/**
	 * Evaluates to 0, since defaultLevel is initialized on an earlier line before this initializer
	 * runs.
	 */
	private static int level = defaultLevel;
	private static int[] ratings = null;
	private static boolean nameSet = false;
	public static String[] highScoreNames = new String[10];
	/**
	 * Ten entries, matching highScoreNames and defaultScores: indices 0-4 form the first table and
	 * 5-9 the second, each sorted from highest score down.
	 */
	private static final String[] defaultNames = { "BRUNO", "CLARA", "FELIX", "GRETA", "HUGO", "IRIS", "JONAS", "KAREN", "OSCAR", "VERA" };
	private static int[] highScores = null;
	private static final int[] defaultScores = { 10000, 7500, 5000, 3000, 1500, 10000, 7500, 5000, 3000, 1500 };
	private static boolean[] badges = { false, false, false, false };
	private static int maxStage = 0;
	private static int currentScore = 0;
	private static int stageTime = 0;
	private static int stageHits = 0;
	private static byte pendingFlag = 0;
	public static int localeIndex;
	public static boolean soundOn;
	public static boolean musicOn;
	public static final int[] specialCodes = { 58, 71, 43, 38, 78 };

	public static void markReady() {
		if (!ScoreStore.ready) {
			ScoreStore.ready = true;
		}
	}

	/**
	 * Runs its registration and load only once; the soundsLoaded flag blocks repeated calls.
	 */
	public static void initSounds() {
		if (!ScoreStore.soundsLoaded) {
			ScoreStore.soundsLoaded = true;
			ResourceLoader.register(16, 100, 1);
			ResourceLoader.register(17, 101, 2);
			ResourceLoader.load(1);
		}
	}

	public static void createScreenPane() {
		ScoreStore.screenPane = null;
		ScoreStore.screenPane = Pane.create(0, 0, Application.SCREEN_WIDTH, Application.SCREEN_HEIGHT);
	}

	public static Pane getScreenPane() {
		return ScoreStore.screenPane;
	}

	/**
	 * Builds a full-screen pane containing a row with a spacer and a column, where two 28-sized
	 * cells are separated by another spacer, tags their content with ids 0 and 1, then lays out
	 * the tree.
	 */
	private static void createPanes() {
		ScoreStore.titlePane = Pane.create(0, 0, Application.SCREEN_WIDTH, Application.SCREEN_HEIGHT);
		Pane row = Pane.addRow(ScoreStore.titlePane, true);
		Pane.addSpacer(row);
		Pane column = Pane.addColumn(row, false);
		ScoreStore.musicPane = Pane.addCell(column, 28);
		Pane.addSpacer(column);
		ScoreStore.sfxPane = Pane.addCell(column, 28);
		ScoreStore.musicPane.getContent().setId(0);
		ScoreStore.sfxPane.getContent().setId(1);
		ScoreStore.titlePane.layout();
	}

	public static Pane getTitlePane() {
		if (ScoreStore.titlePane == null) {
			createPanes();
		}
		return ScoreStore.titlePane;
	}

	/**
	 * Does nothing until getTitlePane has created the panes; it lays out again so hidden cells
	 * stop taking space.
	 */
	public static void setPaneVisibility(boolean showMusic, boolean showSfx) {
		if (ScoreStore.musicPane != null) {
			ScoreStore.musicPane.setVisible(showMusic);
			ScoreStore.sfxPane.setVisible(showSfx);
			ScoreStore.titlePane.layout();
		}
	}

	/**
	 * Returns 0 before the panes exist.
	 */
	public static int getMaxPaneSize() {
		return (ScoreStore.musicPane != null) ? Math.max(ScoreStore.musicPane.getSize(), ScoreStore.sfxPane.getSize()) : 0;
	}

	public static byte getBaseline() {
		return ScoreStore.baseline;
	}

	// Matches the language part of the platform locale (before '-') against the known locales.
	private static int detectLocaleIndex() {
		String locale = "";
		String platformLocale;
		// With a null property, locale stays empty and only an empty entry in LOCALES can match;
		// otherwise index 0 is the fallback. For example, "en-US" is compared as "en".
		if ((platformLocale = System.getProperty("microedition.locale")) != null) {
			int dash;
			if ((dash = platformLocale.indexOf('-')) != -1) {
				locale = platformLocale.substring(0, dash);
				String sublocale = platformLocale.substring(dash + 1);
				sublocale.indexOf('-');
			} else {
				locale = platformLocale;
			}
		}
		for (int i = 0; i < KeyInputHandler.LOCALES.length; i++) {
			if (locale.compareTo(KeyInputHandler.LOCALES[i]) == 0) {
				return i;
			}
		}
		return 0;
	}

	public static void initialize() {
		if (!ScoreStore.initialized) {
			ScoreStore.initialized = true;
			// New int arrays start at zero, so stage scores begin at 0, not the -1 that
			// resetProgress uses.
			ScoreStore.scores = new int[30];
			for (int i = 0; i < ScoreStore.defaultNames.length; ++i) {
				ScoreStore.highScoreNames[i] = ScoreStore.defaultNames[i];
			}
			ScoreStore.highScores = new int[ScoreStore.defaultScores.length];
			ScoreStore.ratings = new int[30];
			ScoreStore.nameSet = false;
			// Must follow the highScores allocation above, since restoreDefaultScores writes into
			// that array.
			restoreDefaultScores();
			for (int j = 0; j < 30; ++j) {
				ScoreStore.ratings[j] = -1;
			}
			ScoreStore.localeIndex = detectLocaleIndex();
			// Runs last so stored values replace every default set above; if nothing is stored,
			// the defaults remain.
			load();
		}
	}

	// Writes all progress as record 1 of the "AlbeVio" store, format version 2.
	public static void saveAll() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(2);
			// nameSet is recomputed here, so a non-empty playerName makes it true again even after
			// resetProgress cleared it.
			ScoreStore.nameSet = ScoreStore.playerName.length() != 0;
			dos.writeBoolean(ScoreStore.nameSet);
			dos.writeUTF(ScoreStore.playerName);
			// Field order and widths must stay identical to load(), which reads the bytes back
			// positionally.
			for (int k = 0; k < ScoreStore.scores.length; ++k) {
				dos.writeInt(ScoreStore.scores[k]);
			}
			if (getMaxStage() < 3) {
				ScoreStore.flags = 0;
			}
			dos.writeByte(ScoreStore.flags);
			dos.writeInt(ScoreStore.level);
			for (int k = 0; k < ScoreStore.ratings.length; ++k) {
				dos.writeInt(ScoreStore.ratings[k]);
			}
			for (int i = 0; i < ScoreStore.highScoreNames.length; ++i) {
				dos.writeUTF(ScoreStore.highScoreNames[i]);
			}
			for (int l = 0; l < ScoreStore.highScores.length; ++l) {
				dos.writeInt(ScoreStore.highScores[l]);
			}
			for (int i = 0; i < ScoreStore.badges.length; ++i) {
				dos.writeBoolean(ScoreStore.badges[i]);
			}
			dos.writeInt(ScoreStore.maxStage);
			dos.writeBoolean(ScoreStore.musicOn);
			dos.writeByte(ScoreStore.localeIndex);
			dos.close();
			rs = RecordStore.openRecordStore("AlbeVio", true);
			// A next ID of 1 means no record has ever been added, so addRecord creates record 1;
			// afterwards the record is replaced in place.
			if (rs.getNextRecordID() == 1) {
				rs.addRecord(bos.toByteArray(), 0, bos.size());
			} else {
				rs.setRecord(1, bos.toByteArray(), 0, bos.size());
			}
		} catch (Throwable e) {}
		try {
			if (rs != null) {
				rs.closeRecordStore();
				return;
			}
		} catch (Throwable e2) {}
	}

	public static void load() {
		RecordStore rs = null;
		try {
			// Passing false means a missing store throws; the catch keeps the in-memory defaults.
			rs = RecordStore.openRecordStore("AlbeVio", false);
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			// Any other version byte leaves every field untouched.
			if (din.readByte() == 2) {
				ScoreStore.nameSet = din.readBoolean();
				ScoreStore.playerName = din.readUTF();
				for (int i = 0; i < ScoreStore.scores.length; ++i) {
					ScoreStore.scores[i] = din.readInt();
				}
				ScoreStore.flags = din.readByte();
				ScoreStore.level = din.readInt();
				for (int j = 0; j < ScoreStore.ratings.length; ++j) {
					ScoreStore.ratings[j] = din.readInt();
				}
				for (int k = 0; k < ScoreStore.highScoreNames.length; ++k) {
					ScoreStore.highScoreNames[k] = din.readUTF();
				}
				for (int l = 0; l < ScoreStore.highScores.length; ++l) {
					ScoreStore.highScores[l] = din.readInt();
				}
				for (int l = 0; l < ScoreStore.badges.length; ++l) {
					ScoreStore.badges[l] = din.readBoolean();
				}
				ScoreStore.maxStage = din.readInt();
				ScoreStore.musicOn = din.readBoolean();
				// Read as a signed byte, matching the writeByte in saveAll.
				ScoreStore.localeIndex = din.readByte();
			}
			din.close();
		} catch (Throwable e) {}
		try {
			if (rs != null) {
				rs.closeRecordStore();
				return;
			}
		} catch (Throwable e) {}
	}

	public static int getCurrentSlot() {
		return ScoreStore.currentSlot;
	}

	public static void setCurrentSlot(int slot) {
		// Out-of-range slots are ignored, so the previous slot stays current.
		if (slot < 1 || slot > 30) {
			return;
		}
		ScoreStore.currentSlot = slot;
	}

	public static int getLevel() {
		return ScoreStore.level;
	}

	public static byte getFlags() {
		return ScoreStore.flags;
	}

	public static void setCurrentScore(int score) {
		ScoreStore.currentScore = score;
	}

	public static void setStageTime(int time) {
		ScoreStore.stageTime = time;
	}

	public static void setStageHits(int hits) {
		ScoreStore.stageHits = hits;
	}

	public static void setPendingFlag(byte b) {
		ScoreStore.pendingFlag = b;
	}

	public static int getCurrentScore() {
		return ScoreStore.currentScore;
	}

	public static int getStageTime() {
		return ScoreStore.stageTime;
	}

	public static int getStageHits() {
		return ScoreStore.stageHits;
	}

	/**
	 * Returns -1 for out-of-range indices, the same value as an unrated slot.
	 */
	public static int getRating(int i) {
		return (i >= 0 && i < 30) ? ScoreStore.ratings[i] : -1;
	}

	private static void setRating(int slot, int rating) {
		ScoreStore.ratings[slot] = rating;
	}

	public static boolean isNameSet() {
		return ScoreStore.nameSet;
	}

	public static int getHighScore(int slot) {
		return (slot >= 0 && slot < 10) ? ScoreStore.highScores[slot] : -1;
	}

	/**
	 * Out-of-range slots report true rather than false.
	 */
	public static boolean isBadgeEarned(int slot) {
		if (slot >= 0 && slot < 4) {
			return ScoreStore.badges[slot];
		}
		return true;
	}

	public static void setBadge(int slot, boolean earned) {
		if (slot < 0 || slot >= 4) {
			return;
		}
		ScoreStore.badges[slot] = earned;
	}

	public static int getMaxStage() {
		return ScoreStore.maxStage;
	}

	/**
	 * Only raises the value; a lower stage or one outside 0-30 leaves it unchanged.
	 */
	public static void updateMaxStage(int stage) {
		if (stage < 0 || stage > 30) {
			return;
		}
		if (stage > ScoreStore.maxStage) {
			ScoreStore.maxStage = stage;
		}
	}

	public static int getScore(int slot) {
		// Until a name is set, every slot reads as 0 whatever is stored.
		if (!ScoreStore.nameSet) {
			return 0;
		}
		if (slot < 0 || slot >= 30) {
			return 0;
		}
		return ScoreStore.scores[slot];
	}

	public static void recordScore() {
		// A slot above 30 returns early, before the score is stored or anything is saved.
		if (ScoreStore.currentSlot > ScoreStore.scores.length) {
			return;
		}
		ScoreStore.scores[ScoreStore.currentSlot - 1] = ScoreStore.currentScore;
		ScoreStore.flags |= ScoreStore.pendingFlag;
		// The level rises by one per recorded stage, capped at maxLevel.
		if (ScoreStore.level < ScoreStore.maxLevel) {
			++ScoreStore.level;
		}
		// Rating 0, 1 or 2 depending on how hits compare with the combined time and hits.
		int factor = ScoreStore.stageTime + ScoreStore.stageHits;
		// When the factor is positive, it cancels out and the rating depends on hits alone: below
		// 5 gives 0, below 30 gives 1, otherwise 2. For example, time 40 and hits 12 give a factor
		// of 52 and a product of 624, which falls between 260 and 1560, so the rating is 1. When
		// both values are zero, neither comparison holds and the rating is 2.
		int product = ScoreStore.stageHits * factor;
		int threshold1 = 5 * factor;
		int threshold2 = 30 * factor;
		if (product < threshold1) {
			setRating(ScoreStore.currentSlot - 1, 0);
		} else if (product < threshold2) {
			setRating(ScoreStore.currentSlot - 1, 1);
		} else {
			setRating(ScoreStore.currentSlot - 1, 2);
		}
		saveAll();
	}

	// The first table (0-4) keeps one entry per player name; the second table (5-9) does not.
	public static boolean submitScore(boolean firstTable) {
		if (firstTable) {
			int pos;
			// pos becomes the first index whose score the current score equals or beats, so a tie
			// goes ahead of the existing entry. With the defaults, 6000 gives pos 2.
			for (pos = 0; pos < 5 && ScoreStore.currentScore < ScoreStore.highScores[pos]; ++pos) {}
			if (pos >= 5) {
				return false;
			}
			boolean nameMatch = false;
			int nameIdx = 0;
			int k = 0;
			while (k < 5 && !nameMatch) {
				nameMatch = ScoreStore.playerName.equals(ScoreStore.highScoreNames[k]);
				if (!nameMatch) {
					++k;
				} else {
					nameIdx = k;
				}
			}
			// The player's existing entry ranks at or above the new position, so the better
			// earlier score is kept.
			if (nameMatch && pos > nameIdx) {
				return false;
			}
			// Same rank: overwrite the score in place, which can only keep it equal or raise it.
			if (nameMatch && pos == nameIdx) {
				ScoreStore.highScores[nameIdx] = ScoreStore.currentScore;
				return true;
			}
			if (!nameMatch || pos < nameIdx) {
				if (nameMatch) {
					// Shifts entries pos to nameIdx - 1 down by one, overwriting the player's old
					// entry, so the name still appears once.
					int i = nameIdx;
					while (pos < i) {
						ScoreStore.highScores[i] = ScoreStore.highScores[i - 1];
						ScoreStore.highScoreNames[i] = ScoreStore.highScoreNames[i - 1];
						--i;
					}
					ScoreStore.highScores[pos] = ScoreStore.currentScore;
					ScoreStore.highScoreNames[pos] = ScoreStore.playerName;
					return true;
				}
				// Moves entries pos to 3 down one place and drops the entry at index 4. For
				// example, with pos 2, indices 2 and 3 move to 3 and 4.
				int i = 5;
				while (pos < --i) {
					ScoreStore.highScores[i] = ScoreStore.highScores[i - 1];
					ScoreStore.highScoreNames[i] = ScoreStore.highScoreNames[i - 1];
				}
				ScoreStore.highScores[pos] = ScoreStore.currentScore;
				ScoreStore.highScoreNames[pos] = ScoreStore.playerName;
				return true;
			} else {
				return true;
			}
		} else {
			int pos;
			// Same search and insertion over indices 5-9, with no check for an existing entry by
			// the same name.
			for (pos = 5; pos < 10 && ScoreStore.currentScore < ScoreStore.highScores[pos]; ++pos) {}
			if (pos >= 10) {
				return false;
			}
			int rstart = 10;
			while (pos < --rstart) {
				ScoreStore.highScores[rstart] = ScoreStore.highScores[rstart - 1];
				ScoreStore.highScoreNames[rstart] = ScoreStore.highScoreNames[rstart - 1];
			}
			ScoreStore.highScores[pos] = ScoreStore.currentScore;
			ScoreStore.highScoreNames[pos] = ScoreStore.playerName;
			return true;
		}
	}

	public static void decrementLevel() {
		if (ScoreStore.level > ScoreStore.defaultLevel) {
			--ScoreStore.level;
		}
		saveAll();
	}

	public static void saveProgress() {
		saveAll();
	}

	/**
	 * Clears progress in memory only, and keeps the player name and both high-score tables.
	 */
	public static void resetProgress() {
		ScoreStore.nameSet = false;
		ScoreStore.flags = 0;
		ScoreStore.level = ScoreStore.defaultLevel;
		for (int i = 0; i < ScoreStore.scores.length; ++i) {
			ScoreStore.scores[i] = -1;
		}
		for (int i = 0; i < ScoreStore.ratings.length; ++i) {
			ScoreStore.ratings[i] = -1;
		}
		ScoreStore.maxStage = 0;
		for (int i = 0; i < ScoreStore.badges.length; ++i) {
			ScoreStore.badges[i] = false;
		}
	}

	public static void restoreDefaultScores() {
		for (int i = 0; i < ScoreStore.highScoreNames.length; ++i) {
			ScoreStore.highScoreNames[i] = ScoreStore.defaultNames[i];
		}
		for (int i = 0; i < ScoreStore.highScores.length; ++i) {
			ScoreStore.highScores[i] = ScoreStore.defaultScores[i];
		}
	}

	// Sounds 8 and 9 are looping music tracks; others are effects played only while music is off.
	public static void playSound(int t) {
		try {
			// With sound off, nothing plays, including music.
			if (!ScoreStore.soundOn) {
				return;
			}
			if (t == 8 || t == 9) {
				if (!ScoreStore.musicOn) {
					return;
				}
				Application.playSound(t, true);
			} else {
				// Effects are skipped whenever music is on, so music and effects never play
				// together through this method.
				if (!ScoreStore.musicOn) {
					Application.playSound(t, false);
				}
			}
		} catch (Exception ex) {}
	}

	public static void setSoundOn(boolean on) {
		// Stops playback only on a change from on to off.
		if (ScoreStore.soundOn && !on) {
			Application.stopAllSound();
		}
		ScoreStore.soundOn = on;
	}

	public static void stopSounds() {
		Application.stopAllSound();
	}

	public static void updateMusic() {
		try {
			if (!ScoreStore.soundOn) {
				return;
			}
			if (ScoreStore.musicOn) {
				// altTrack chooses track 8; otherwise track 9 plays.
				playSound(ScoreStore.altTrack ? 8 : 9);
			} else {
				Application.stopAllSound();
			}
		} catch (Exception ex) {}
	}

	/**
	 * Linear scan over specialCodes; it returns true on the first equal code.
	 */
	public static boolean isSpecialCode(int keyCode) {
		for (int i = 0; i < ScoreStore.specialCodes.length; ++i) {
			if (ScoreStore.specialCodes[i] == keyCode) {
				return true;
			}
		}
		return false;
	}
}
