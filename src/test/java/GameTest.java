/*
 * Runs Game in a headless MicroEmulator with file-backed record stores and checks what GameStorage
 * keeps across a pause and a restart. Values the test writes are read back by a getter from a
 * fresh class loader, so they must come from the records on file, not from statics.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Game and GameStorage in the real MicroEmulator host, record stores in files under user.home
public class GameTest {
    private Game game;

    @BeforeClass
    public static void deleteStores() {
        // Runs once before all tests and empties every suite folder the emulator keeps under
        // user.home, so the run begins with no stores; the null name and zero id checks depend on
        // that.
        final File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            final File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
    }

    // Starts Game as the host does, loaded by the system class loader so that the test shares its GameStorage
    @Before
    public void start() {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Game"});
        game = (Game) MIDletBridge.getCurrentMIDlet();
    }

    // Starts the program again in a class loader of its own (new statics, as a new run has)
    // and calls a GameStorage getter there
    private static Object afterRestart(final String getter, final int index) throws Exception {
        // Loading from target/classes gives GameStorage fresh statics, so the getter must rebuild
        // its value from the record files.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "Game"});
        final Method method = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("GameStorage").getDeclaredMethod(getter, int.class);
        method.setAccessible(true);
        // The result comes back boxed: a short getter yields a Short, a boolean one a Boolean.
        return method.invoke(null, index);
    }

    private static void assertRecordCounts() throws Exception {
        final List names = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(names.contains("UserName") && names.contains("UserId"));
        // Each level store holds 30 records and Achivements 10.
        assertEquals(30, RecordStore.openRecordStore("HighScores", false).getNumRecords());
        assertEquals(30, RecordStore.openRecordStore("Levellock", false).getNumRecords());
        assertEquals(30, RecordStore.openRecordStore("Stars", false).getNumRecords());
        assertEquals(10, RecordStore.openRecordStore("Achivements", false).getNumRecords());
    }

    @Test
    public void startCreatesTheStoresAndASecondStartLoadsThem() throws Exception {
        assertRecordCounts();
        // Equal counts after a second start show that loading the stores wrote no new records.
        afterRestart("getHighScore", 0);
        assertRecordCounts();
    }

    @Test
    public void pauseClosesTheUserStoresAndStartingAgainReopensThem() throws Exception {
        game.pauseApp();
        try {
            // A closed store throws RecordStoreNotOpenException on use, so reaching fail means
            // pauseApp left it open.
            GameStorage.userNameStore.getNumRecords();
            fail("user store still open");
        } catch (RecordStoreNotOpenException expected) {
        }
        // The host's first start already set started, so this call takes the resume branch that
        // reopens the user stores.
        game.startApp();
        GameStorage.userNameStore.getNumRecords();
    }

    @Test
    public void highScoreIsKeptOnlyWhenBeatenAndReadBackAfterRestart() throws Exception {
        Game.highScoresChanged = false;
        GameStorage.saveHighScore(2, 500);
        assertTrue(Game.highScoresChanged);
        Game.highScoresChanged = false;
        // 400 does not beat the stored 500, so the flag stays false and 500 is kept.
        GameStorage.saveHighScore(2, 400);
        assertFalse(Game.highScoresChanged);
        assertEquals(500, GameStorage.getHighScore(2));
        assertEquals(Short.valueOf((short) 500), afterRestart("getHighScore", 2));
    }

    @Test
    public void levelLockIsReadBackAfterRestart() throws Exception {
        GameStorage.setLevelLock(4, true);
        assertTrue(GameStorage.isLevelLocked(4));
        assertFalse(GameStorage.isLevelLocked(5));
        assertEquals(Boolean.TRUE, afterRestart("isLevelLocked", 4));
        assertEquals(Boolean.FALSE, afterRestart("isLevelLocked", 5));
    }

    @Test
    public void starsKeepTheBestCountAndAreReadBackAfterRestart() throws Exception {
        GameStorage.saveStars(2, 7);
        // Arguments are the star count, then the level: level 7 keeps 2 because the later 1 is
        // lower.
        GameStorage.saveStars(1, 7);
        assertEquals(2, GameStorage.getStars(7));
        assertEquals(Integer.valueOf(2), afterRestart("getStars", 7));
    }

    @Test
    public void achievementIsReadBackAfterRestart() throws Exception {
        GameStorage.setAchievement(9, true);
        assertTrue(GameStorage.isAchievementUnlocked(9));
        assertFalse(GameStorage.isAchievementUnlocked(8));
        assertEquals(Boolean.TRUE, afterRestart("isAchievementUnlocked", 9));
    }

    @Test
    public void userNameAndIdAreSavedOverAndAbsentOnesLoadAsNullAndZero() {
        // With the stores emptied, an absent name loads as null and an absent id as 0; each later
        // save replaces the last.
        assertNull(GameStorage.loadUserName());
        assertEquals(0, GameStorage.loadUserId());
        GameStorage.saveUserName("Ann");
        GameStorage.saveUserId(42);
        assertEquals("Ann", GameStorage.loadUserName());
        assertEquals(42, GameStorage.loadUserId());
        GameStorage.saveUserName("Bob");
        GameStorage.saveUserId(7);
        assertEquals("Bob", GameStorage.loadUserName());
        assertEquals(7, GameStorage.loadUserId());
    }

    @Test
    public void nullValueEqualsOnlyNullAndItself() {
        final NullValue value = new NullValue();
        // NullValue stands for null: it equals null and itself, not the text "null", though
        // toString gives that text.
        assertTrue(value.equals(null) && value.equals(value));
        assertFalse(value.equals("null"));
        assertEquals("null", value.toString());
    }
}
