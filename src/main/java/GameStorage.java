/*
 * Keeps the game's saved progress in MIDP record stores: a high score, a lock flag and a star
 * count for each of the 30 levels, 10 achievement flags, and a user name and user id. Each
 * per-level or per-achievement store maps record id i+1 to array slot i. On first open, a store is
 * filled with default records. Later opens read those records into static arrays, which getters
 * serve and setters update after writing the record. The constructor loads everything and leaves
 * the stores open for writing. The public getters load lazily if needed and then close the store
 * they opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameStorage {
    /**
     * Number of records in each per-level store and length of the per-level arrays; set to 30 in
     * the static block.
     */
    private static int recordCount;
    /**
     * Cached score for each level, indexed from 0, filled by loadHighScores and raised by
     * saveHighScore.
     */
    public static short[] highScores;
    private static boolean[] levelLocks;
    private static RecordStore highScoreStore, levelLockStore;
    public static RecordStore userNameStore;
    private static RecordStore userIdStore;
    private static RecordStore starsStore;
    private static RecordStore achievementStore;
    /**
     * Set once a store's records have been read or seeded. Getters check these flags to decide
     * whether they must load lazily and close the store afterwards.
     */
    private static boolean highScoresLoaded, levelLocksLoaded;
    private static int[] starCounts;
    private static boolean starsLoaded;
    private static boolean[] achievements;
    private static boolean achievementsLoaded;

    static {
        recordCount = 30;
        highScores = new short[recordCount];
        levelLocks = new boolean[recordCount];
        highScoresLoaded = false;
        levelLocksLoaded = false;
        starCounts = new int[recordCount];
        starsLoaded = false;
        // Achievements use their own slot count of 10 rather than recordCount, and
        // loadAchievements sizes its store from this array's length.
        achievements = new boolean[10];
        achievementsLoaded = false;
    }

    /**
     * Loads each store in turn and leaves its handle open, so later setters can write through it.
     */
    public GameStorage() {
        loadHighScores();
        loadLevelLocks();
        openUserStores();
        loadStars();
        loadAchievements();
    }

    private static void loadLevelLocks() {
        try {
            // The store is opened before the loaded check, so a repeat call still gets a handle
            // back after isLevelLocked has closed the store and nulled it.
            levelLockStore = RecordStore.openRecordStore("Levellock", true);
           
            if (levelLocksLoaded)
            	return;
           
            
            // An empty store is filled with recordCount identical records, each holding one
            // serialized false, so record ids 1 to 30 exist for later setRecord calls.
            if (levelLockStore.getNumRecords() == 0) {
                byte[] levelLock;
                final ByteArrayOutputStream saveData;
                final DataOutputStream saveWriter = new DataOutputStream(
                        saveData = new ByteArrayOutputStream());
                try {
                    try {
                        saveWriter.writeBoolean(false);
                        levelLock = saveData.toByteArray();
                        saveWriter.close();
                    } catch (final IOException e) {
                        // Turns the serialization error into a RecordStoreException, so one
                        // handler covers both encoding and store failures.
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < recordCount; i++)
                        levelLockStore.addRecord(levelLock, 0, levelLock.length);

                } catch (RecordStoreException e) {
                    // If seeding fails, the store is closed and every cached flag stays at its
                    // false default.
                    try {
                        levelLockStore.closeRecordStore();
                    } catch (RecordStoreException e2) {
                    }
                }

            } else {
                for (int i = 0; i < recordCount; i++) {
                    byte[] levelLock;

                    // A null record leaves that slot at its default. An IOException while reading
                    // skips only that slot.
                    if ((levelLock = levelLockStore.getRecord(i + 1)) != null) {
                        try {
                            final ByteArrayInputStream saveData = new ByteArrayInputStream(
                                    levelLock);
                            final DataInputStream saveReader = new DataInputStream(
                                    saveData);
                            levelLocks[i] = saveReader.readBoolean();
                            saveReader.close();

                        } catch (final IOException e) {
                        }
                    }
                }
            }
            // This is also reached after seeding, so a fresh store reports every flag as false. A
            // RecordStoreException thrown earlier skips it and leaves the flag unset.
            levelLocksLoaded = true;

        } catch (RecordStoreException e) {
        }
    }

    private static void loadHighScores() {
        try {
            highScoreStore = RecordStore.openRecordStore("HighScores", true);
           
            if (highScoresLoaded)
            	return;
           
            
            // Each seeded high score record holds a short score of 0 followed by a UTF string
            // field.
            if (highScoreStore.getNumRecords() == 0) {
                byte[] highScore;
                final ByteArrayOutputStream saveData;
                final DataOutputStream saveWriter = new DataOutputStream(
                        saveData = new ByteArrayOutputStream());
                try {
                    try {
                        saveWriter.writeShort(0);
                        saveWriter.writeUTF("");
                        highScore = saveData.toByteArray();
                        saveWriter.close();
                    } catch (final IOException e) {
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < recordCount; i++)
                        highScoreStore.addRecord(highScore, 0, highScore.length);

                } catch (RecordStoreException e) {
                    closeHighScoreStore();
                }

            } else {
                // Only the leading short of each record is read, and any bytes after it are
                // ignored.
                for (int i = 0; i < recordCount; i++) {
                    byte[] highScore;

                    if ((highScore = highScoreStore.getRecord(i + 1)) != null) {
                        try {
                            final ByteArrayInputStream saveData = new ByteArrayInputStream(
                                    highScore);
                            final DataInputStream saveReader = new DataInputStream(
                                    saveData);
                            highScores[i] = saveReader.readShort();
                            saveReader.close();

                        } catch (final IOException e) {
                        }
                    }
                }
            }
            highScoresLoaded = true;
        }

        catch (RecordStoreException e) {
        }
    }

    /**
     * Closes the store if it is open and nulls the handle, so getHighScore's lazy path can tell
     * the store is no longer available.
     */
    private static void closeHighScoreStore() {
        if (highScoreStore != null) {
            try {
                highScoreStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            highScoreStore = null;
        }
    }

    /**
     * Serializes true into record level+1 and then sets levelLocks[level] to true. The cached flag
     * changes even if the store write fails, and level must be between 0 and 29.
     */
    public static void setLevelLock(final int level, final boolean locked) {
        byte[] levelLock;
        final ByteArrayOutputStream saveData;
        final DataOutputStream saveWriter = new DataOutputStream(
                saveData = new ByteArrayOutputStream());
        try {
            try {
                saveWriter.writeBoolean(true);
                levelLock = saveData.toByteArray();
                saveWriter.close();
            } catch (final IOException e) {
                throw new RecordStoreException();
            }

            levelLockStore.setRecord(level + 1, levelLock, 0,
                    levelLock.length);
        } catch (RecordStoreException e) {
        }
        levelLocks[level] = true;
    }

    /**
     * Opens or creates both single-record user stores. A failure is only printed, so the id store
     * may stay unopened if the name store fails.
     */
    public static void openUserStores() {
        try {
            userNameStore = RecordStore.openRecordStore("UserName", true);
            userIdStore = RecordStore.openRecordStore("UserId", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the name in record 1: the first save adds it and later saves overwrite it. Any
     * exception, including a null name or an unopened store, is swallowed.
     */
    public static void saveUserName(final String name) {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(output);

            dataOut.writeUTF(name);

            final byte[] byteArray = output.toByteArray();

            if (userNameStore.getNumRecords() == 0)
                userNameStore.addRecord(byteArray, 0, byteArray.length);
            else
                userNameStore.setRecord(1, byteArray, 0, byteArray.length);

        } catch (Exception e) {
        }
    }

    /**
     * Returns null when no name has been saved, the store is not open, or decoding fails.
     */
    public static String loadUserName() {
        try {
            final byte[] byteArray = userNameStore.getRecord(1);

            final ByteArrayInputStream input = new ByteArrayInputStream(
                    byteArray);
            final DataInputStream dataIn = new DataInputStream(input);

            return dataIn.readUTF();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Uses the same one-record scheme as saveUserName, storing the 8 bytes produced by writeLong.
     */
    public static void saveUserId(final long id) {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(output);

            dataOut.writeLong(id);

            final byte[] byteArray = output.toByteArray();

            if (userIdStore.getNumRecords() == 0)
                userIdStore.addRecord(byteArray, 0, byteArray.length);
            else
                userIdStore.setRecord(1, byteArray, 0, byteArray.length);

        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 when no id is stored or on any error, so that case cannot be told apart from a
     * saved id of 0.
     */
    public static long loadUserId() {
        try {
            final byte[] byteArray = userIdStore.getRecord(1);

            final ByteArrayInputStream input = new ByteArrayInputStream(
                    byteArray);
            final DataInputStream dataIn = new DataInputStream(input);

            return dataIn.readLong();
        } catch (Exception e) {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * If closing the name store throws, the id store is left open.
     */
    public static void closeUserStores() {
        try {
            userNameStore.closeRecordStore();
            userIdStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private static void loadStars() {
        try {
            starsStore = RecordStore.openRecordStore("Stars", true);
           
            if (starsLoaded)
            	return;
           
            
            // An empty store is filled with recordCount records, each holding an int 0. A failure
            // while filling leaves every count at zero.
            if (starsStore.getNumRecords() == 0) {
                byte[] data;
                final ByteArrayOutputStream saveData;
                final DataOutputStream saveWriter = new DataOutputStream(
                        saveData = new ByteArrayOutputStream());

                try {
                    try {
                        saveWriter.writeInt(0);
                        data = saveData.toByteArray();
                        saveWriter.close();
                    } catch (final IOException e) {
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < recordCount; i++)
                        starsStore.addRecord(data, 0, data.length);

                } catch (RecordStoreException e) {
                }

            } else {
                for (int i = 0; i < recordCount; i++) {
                    byte[] stars;
                    // Record i+1 supplies starCounts[i]. Missing or unreadable records keep the
                    // count at 0.
                    if ((stars = starsStore.getRecord(i + 1)) != null) {
                        try {
                            final ByteArrayInputStream saveData = new ByteArrayInputStream(
                                    stars);
                            final DataInputStream saveReader = new DataInputStream(
                                    saveData);
                            starCounts[i] = saveReader.readInt();
                            saveReader.close();
                        } catch (final IOException e) {
                        }
                    }
                }
            }
        } catch (RecordStoreException e) {

        }

        // This sits outside the try, so it becomes true even when opening the store failed, and
        // getStars will not retry the load.
        starsLoaded = true;
    }

    /**
     * Only raises a level's count. For example, if 2 is cached, saveStars(3, level) writes int 3
     * to record level+1 and caches 3, while saveStars(1, level) returns at once.
     */
    public static void saveStars(final int stars, final int level) {
        if (starCounts[level] >= stars)
            return;

        try {
            try {
                byte[] data;
                final ByteArrayOutputStream saveData;
                final DataOutputStream saveWriter = new DataOutputStream(
                        saveData = new ByteArrayOutputStream());

                saveWriter.writeInt(stars);
                data = saveData.toByteArray();

                // The bytes are already captured by toByteArray, so writing the record before
                // closing the writer is fine.
                starsStore.setRecord(level + 1, data, 0, data.length);

                saveWriter.close();

            } catch (IOException e) {
                throw new RecordStoreException();
            }

        } catch (RecordStoreException e) {

        }

        // The cache is updated even when the record write failed.
        starCounts[level] = stars;
    }

    /**
     * If the constructor has not run a load, this loads the counts and then closes the store.
     * Otherwise the open handle is left alone.
     */
    public static int getStars(final int level) {
        if (!starsLoaded) {
            loadStars();

            try {
                starsStore.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        return starCounts[level];
    }

    private static void loadAchievements() {
        try {
            // As with the other stores, the store is opened before the loaded check, so each call
            // gets a fresh handle.
            achievementStore = RecordStore.openRecordStore("Achivements", true);

            if (achievementsLoaded)
            	return;
            
            // An empty store is filled with achievements.length (10) records, each holding one
            // serialized false.
            if (achievementStore.getNumRecords() == 0) {
                byte[] achievement;
                final ByteArrayOutputStream saveData;
                final DataOutputStream saveWriter = new DataOutputStream(
                        saveData = new ByteArrayOutputStream());
                try {
                    try {
                        saveWriter.writeBoolean(false);
                        achievement = saveData.toByteArray();
                        saveWriter.close();
                    } catch (final IOException e) {
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < achievements.length; i++)
                        achievementStore
                                .addRecord(achievement, 0, achievement.length);

                } catch (RecordStoreException e) {

                }

            } else {
                for (int i = 0; i < achievements.length; i++) {
                    byte[] achievement;

                    if ((achievement = achievementStore.getRecord(i + 1)) != null) {
                        try {
                            final ByteArrayInputStream saveData = new ByteArrayInputStream(
                                    achievement);
                            final DataInputStream saveReader = new DataInputStream(
                                    saveData);
                            achievements[i] = saveReader.readBoolean();
                            saveReader.close();

                        } catch (final IOException e) {
                        }
                    }
                }
            }

        } catch (RecordStoreException e) {

        }
        achievementsLoaded = true;
    }

    /**
     * Serializes true into record which+1 and then sets achievements[which] to true, even if the
     * write fails. The index must be between 0 and 9.
     */
    public static void setAchievement(final int which, final boolean earned) {
        byte[] achievement;
        final ByteArrayOutputStream saveData;
        final DataOutputStream saveWriter = new DataOutputStream(
                saveData = new ByteArrayOutputStream());
        try {
            try {
                saveWriter.writeBoolean(true);
                achievement = saveData.toByteArray();
                saveWriter.close();
            } catch (final IOException e) {
                throw new RecordStoreException();
            }

            achievementStore.setRecord(which + 1, achievement, 0,
                    achievement.length);

        } catch (RecordStoreException e) {
        }
        achievements[which] = true;
    }

    /** Gets the achievement state from storage. */
    static boolean isAchievementUnlocked(final int index) {
        // Lazy path: loads the flags, then closes the store but keeps the handle.
        if (!achievementsLoaded) {
            loadAchievements();

            try {
                achievementStore.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        return achievements[index];
    }

    /** Sets a high score value in storage. */
    static void saveHighScore(final int level, final int score) {
        // Only a score higher than the cached one is stored. The cast to short wraps values above
        // 32767; for example, 40000 becomes -25536.
        if (score <= highScores[level])
            return;

        byte[] highScore;
        final ByteArrayOutputStream saveData;
        final DataOutputStream saveWriter = new DataOutputStream(
                saveData = new ByteArrayOutputStream());
        try {
            try {
                // The new record holds only the short, without the string field that seeded
                // records carry. loadHighScores reads only the short, so both record forms load.
                saveWriter.writeShort((short) score);
                highScore = saveData.toByteArray();
                saveWriter.close();
            } catch (final IOException e) {
                throw new RecordStoreException();
            }

            highScoreStore.setRecord(level + 1, highScore, 0,
                    highScore.length);

        } catch (RecordStoreException e) {

        }

        // Signals the change to Game, even when the store write failed.
        Game.highScoresChanged = true;

        highScores[level] = (short) score;
    }

    /** Gets a level lock value from storage. */
    static boolean isLevelLocked(final int index) {
        // Lazy path: loads the flags, then closes the store and nulls the handle.
        if (!levelLocksLoaded) {
            loadLevelLocks();
            if (levelLockStore != null) {
                try {
                    levelLockStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }

                levelLockStore = null;
            }
        }

        return levelLocks[index];
    }

    /** Gets the score for a given level from storage. */
    static short getHighScore(final int index) {
        // Lazy path: loads the scores, then closes and nulls the store through
        // closeHighScoreStore.
        if (!highScoresLoaded) {
            loadHighScores();
            closeHighScoreStore();
        }

        return highScores[index];
    }
}
