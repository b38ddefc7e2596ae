/*
 * Plays the fishing game on MicroEmulator's headless phone, with the game's own timer stopped so
 * the test advances it by calling the canvas's run() once per tick. Key presses go straight to
 * keyPressed and keyReleased around those ticks. The game's private fields are read and set by
 * reflection to check and steer its state. Screens are checked by painting onto a Graphics stub
 * that only records drawn strings, and saved scores are read back from the "SonicFishing" record
 * store. Each test starts a fresh phone, and the default time zone is put back afterwards because
 * the hour test changes it.
 */
package fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays the real FishingMidlet on MicroEmulator's headless phone, one tick of the game at a time. */
public class FishingCanvasTest {

    /**
     * Key codes handed to keyPressed and keyReleased; STAR is 42, the character code of '*'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

    /**
     * Taken from the static FishingMidlet.gameCanvas, so it must be read again whenever a new
     * FishingMidlet is built.
     */
    private FishingCanvas game;
    /**
     * JUnit makes a new instance per test, so this holds the zone from before that test's changes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startPhone() throws Exception {
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system",
                "fishing.FishingMidlet" });
        // The canvas of the midlet the phone has just started.
        game = FishingMidlet.gameCanvas;
        ((Timer) value("ticker")).cancel();
        // Timer.cancel does not stop a task that is already running, so this pause gives such a
        // tick time to end before the test drives run() by itself.
        Thread.sleep(200);
        // "random" is static, hence the null target; a fixed seed of 7 makes the game's random
        // choices repeat on every run.
        field("random").set(null, new Random(7));
    }

    @After
    public void restoreZone() {
        // Undoes the SimpleTimeZone set by hourSetsHowManyFishThereAreAndWhichAreLikelier.
        TimeZone.setDefault(zone);
    }

    @Test
    public void startLoadsSpritesOneATickThenShowsSavedScores() throws Exception {
        Image[] sprites = (Image[]) value("sprites");
        assertEquals(52, sprites.length);
        // State 0 is loading, and each tick adds one sprite, so before every tick exactly
        // loadIndex + 1 of the 52 slots are filled.
        while (get("state") == 0) {
            int loaded = 0;
            for (int i = 0; i < sprites.length; ++i) {
                loaded += sprites[i] == null ? 0 : 1;
            }
            assertEquals(get("loadIndex") + 1, loaded);
            tick(1);
        }
        assertTrue(sprites[51] != null);
        // With no saved record, both lines read 0; each drawString becomes one line in screen().
        assertTrue(screen().contains("УЛОВ 0 грамм\nИТОГ  0 грамм"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first int is the total and the second the best catch, so 12345 and 678 come back as
        // "ИТОГ  12345" and "УЛОВ 678".
        out.writeInt(12345);
        out.writeInt(678);
        RecordStore store = RecordStore.openRecordStore("SonicFishing", true);
        store.addRecord(bytes.toByteArray(), 0, 8);
        store.closeRecordStore();
        // A new midlet reads the record and replaces the static canvas, so game is fetched again.
        new FishingMidlet();
        game = FishingMidlet.gameCanvas;
        menu();
        assertTrue(screen().contains("УЛОВ 678 грамм\nИТОГ  12345 грамм"));
    }

    @Test
    public void starTurnsSoundOffAndOnAndNoTrackStartsWhileOff() throws Exception {
        menu();
        key(STAR, 1);
        assertTrue(screen().contains("ЗвукВЫКЛ"));
        // After sound is turned off, the game is started and must leave musicTrack at 0 with no
        // player created.
        tick(9);
        key(LEFT_SOFT, 2);
        assertEquals(0, get("musicTrack"));
        assertNull(value("player"));

        key(RIGHT_SOFT, 1);
        key(STAR, 1);
        assertTrue(screen().contains("ЗвукВКЛ"));
        tick(9);
        key(LEFT_SOFT, 2);
        // Back on the menu with sound on, a new game starts the intro track, 4.
        assertMusic(4);
    }

    @Test
    public void rightSoftKeyInMenuEndsTheMidlet() throws Exception {
        menu();
        MIDlet midlet = (MIDlet) value("midlet");
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
        game.keyPressed(RIGHT_SOFT);
        // the phone stops painting for an ended MIDlet, so this tick's serviceRepaints never returns
        Thread tick = new Thread(game);
        // As a daemon, the tick thread left blocked in serviceRepaints does not keep the JVM
        // alive.
        tick.setDaemon(true);
        tick.start();
        // Polls for up to about 2 seconds, 100 times 20 ms, for the bridge to report another
        // current MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; ++i) {
            Thread.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
    }

    @Test
    public void leftSoftKeyStartsLevelOneWhoseIntroEndsOnItsCountdownOrOnFire() throws Exception {
        newGame();
        assertTrue(screen().contains("УРОВЕНЬ 1\nТребование\n5000 грамм"));
        // The intro lasts 60 ticks: it is still stage 0 after 59 and stage 1 after the 60th.
        tick(59);
        assertEquals(0, get("stage"));
        tick(1);
        assertEquals(1, get("stage"));

        key(RIGHT_SOFT, 1);
        newGame();
        // Fire held for 10 ticks leaves the intro running; a fresh press on the next tick ends it.
        key(FIRE, 10);
        assertEquals(0, get("stage"));
        key(FIRE, 1);
        assertEquals(1, get("stage"));
    }

    @Test
    public void baitChoiceWrapsBothWaysAndFireStartsTheClock() throws Exception {
        newGame();
        hold(FIRE, "stage", 1);
        assertEquals(0, get("bait"));
        // Each press moves one step and wraps over three baits: left from 0 gives 2, right from 2
        // gives 0, and right again gives 1.
        key(LEFT, 2);
        assertEquals(2, get("bait"));
        key(RIGHT, 2);
        assertEquals(0, get("bait"));
        key(RIGHT, 2);
        assertEquals(1, get("bait"));
        hold(FIRE, "stage", 2);
        // The clock counts in tenths of what is shown, so 209 is drawn as "20".
        assertEquals(209, get("timeLeft"));
        assertTrue(screen().contains("20\n0 грамм"));
    }

    @Test
    public void boatStaysInTheLakeCastsAndReelingUpBringsTheLineBack() throws Exception {
        newGame();
        fish();
        tick(5);
        set("boatX", 3);
        key(LEFT, 3);
        assertEquals(0, get("boatX"));
        set("boatX", 253);
        key(RIGHT, 3);
        assertEquals(256, get("boatX"));
        hold(FIRE, "stage", 4);
        // The cast line sinks to depth 85, and reeling back to the boat leaves it at 49.
        assertEquals(85, get("lineDepth"));
        hold(FIRE, "stage", 2);
        assertEquals(49, get("lineDepth"));
    }

    @Test
    public void fishBitesOnlyNearTheHookAndFireHooksIt() throws Exception {
        newGame();
        fish();
        hold(FIRE, "stage", 4);
        for (int i = 0; i < 30; ++i) {
            // Alternating a fish 5 pixels to the side and 3 pixels below the hook never makes it
            // bite.
            putFish(5, 0);
            tick(1);
            putFish(0, 3);
            tick(1);
            assertFalse(bool("biting"));
        }
        hook();
        assertEquals(2560, get("tension"));
    }

    @Test
    public void fightBreaksTheLineLosesTheFishOrLandsIt() throws Exception {
        newGame();
        fish();
        hold(FIRE, "stage", 4);
        hook();
        // Index 3 of fishData is the fish's weight, as land() also uses it.
        array("fishData")[3] = 3000;
        int tension = get("tension");
        key(FIRE, 1);
        assertTrue(get("tension") > tension);
        // Holding fire keeps raising tension until the line snaps at stage 14.
        hold(FIRE, "stage", 14);
        assertTrue(screen().contains("Обрыв лески."));

        hold(FIRE, "stage", 2);
        hold(FIRE, "stage", 4);
        hook();
        // With no input, tension falls to 0 and the fish gets away.
        for (int i = 0; i < 100 && get("stage") == 5; ++i) {
            tick(1);
        }
        assertEquals(0, get("tension"));
        assertTrue(screen().contains("Рыба сорвалась."));

        hold(FIRE, "stage", 2);
        land(3000);
        assertEquals(3000, get("bestCatch"));
        collect();
        land(2000);
        // A lighter 2000 g catch leaves the saved best at 3000.
        assertEquals(3000, saved()[1]);
    }

    @Test
    public void catchScreenShowsTheWeightClassAndAddsItsBonusToTheClockUpTo999() throws Exception {
        newGame();
        fish();
        String[] classes = { "Мусор.", "Маленький улов.", "Маленький улов.", "Средний улов.", "Средний улов.",
                "Большой улов!", "Большой улов!", "Редкая рыба!" };
        // Each weight sits on a class boundary: 1000 is junk with no bonus, 1001 to 2001 are small
        // (+30), 4001 to 6000 medium (+50), 6001 to 8999 big (+80), and 9000 rare (+100).
        int[] weights = { 1000, 1001, 2001, 4001, 6000, 6001, 8999, 9000 };
        int[] bonus = { 0, 30, 30, 50, 50, 80, 80, 100 };
        int grams = 0;
        for (int i = 0; i < weights.length; ++i) {
            land(weights[i]);
            // The bonus is shown divided by 10, for example 50 as "+5".
            assertTrue(classes[i], screen().contains(classes[i] + "\nВРЕМЯ +" + bonus[i] / 10 + "\n" + weights[i] + " грамм"));
            int timeLeft = get("timeLeft");
            collect();
            grams += weights[i];
            assertEquals(grams, array("catches")[0]);
            assertEquals(weights[i] + " g", timeLeft + bonus[i], get("timeLeft"));
        }
        set("timeLeft", 990);
        land(9000);
        collect();
        assertEquals(999, get("timeLeft"));
    }

    @Test
    public void timeUpClearsOrFailsTheLevelAndSavesTheTotal() throws Exception {
        newGame();
        fish();
        land(5000);
        collect();
        timeUp();
        // A catch of exactly the 5000 g goal still ends in stage 12, the same stage as the failed
        // run below, and plays track 6.
        assertEquals(12, get("stage"));
        assertMusic(6);
        assertEquals(5000, saved()[0]);
        hold(FIRE, "state", 1);
        assertTrue(screen().contains("ИТОГ  5000 грамм"));

        key(LEFT_SOFT, 1);
        String[] goals = { "5000", "7000", "10000" };
        // Each level's goal plus 1 gram clears it: 5001 + 7001 + 10001 = 22003 over the three
        // levels.
        for (int level = 0; level < 3; ++level) {
            assertTrue(screen().contains("УРОВЕНЬ " + (level + 1) + "\nТребование\n" + goals[level] + " грамм"));
            fish();
            land(Integer.parseInt(goals[level]) + 1);
            collect();
            timeUp();
            if (level < 2) {
                // After levels 1 and 2, fire leads on to the next level's intro at stage 0.
                hold(FIRE, "stage", 0);
            }
        }
        assertTrue(screen().contains("Итог\n22003 грамм"));
        hold(FIRE, "state", 1);
        assertEquals(22003, saved()[0]);

        key(LEFT_SOFT, 1);
        fish();
        land(9000);
        collect();
        timeUp();
        hold(FIRE, "stage", 0);
        fish();
        land(7000);
        collect();
        // This run's 9000 + 7000 = 16000 fails level 2 and leaves the saved 22003 in place.
        timeUp();
        assertEquals(12, get("stage"));
        assertEquals(22003, saved()[0]);
    }

    @Test
    public void leftSoftKeyPausesRightSoftKeyLeavesAndHidingPauses() throws Exception {
        newGame();
        fish();
        int timeLeft = get("timeLeft");
        key(LEFT_SOFT, 1);
        tick(10);
        // While paused, ten ticks leave the clock alone; after resuming, one tick takes off 1.
        assertEquals(timeLeft, get("timeLeft"));
        key(LEFT_SOFT, 1);
        tick(1);
        assertEquals(timeLeft - 1, get("timeLeft"));
        assertMusic(1);

        game.hideNotify();
        // hideNotify takes effect on the next tick, which sets paused without moving the clock.
        tick(1);
        assertTrue(bool("paused"));
        assertEquals(timeLeft - 1, get("timeLeft"));
        key(RIGHT_SOFT, 1);
        assertEquals(1, get("state"));
    }

    @Test
    public void hourSetsHowManyFishThereAreAndWhichAreLikelier() throws Exception {
        int[] hours = { 6, 8, 13, 20, 1 };
        int[] fishCounts = { 12, 13, 15, 17, 18 };
        int[][] chances = { { 10, 20, 20, 30, 15 }, { 10, 25, 25, 30, 10 }, { 10, 25, 30, 30, 5 },
                { 10, 25, 40, 20, 5 }, { 15, 25, 25, 25, 10 } };
        for (int i = 0; i < hours.length; ++i) {
            int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
            // This sets an offset that makes local time equal hours[i]; for example, at 10 GMT
            // with a target of 6, (6 - 10 + 36) % 24 - 12 = -4 hours. Adding 36 keeps the left
            // side of % positive, and the result stays between -12 and 11.
            TimeZone.setDefault(new SimpleTimeZone(((hours[i] - hour + 36) % 24 - 12) * 3600000, "T"));
            newGame();
            hold(FIRE, "stage", 1);
            // Later hours bring more fish, from 12 at 6h up to 18 at 1h, and the five kind chances
            // change with them.
            assertEquals(fishCounts[i], get("fishCount"));
            for (int kind = 0; kind < 5; ++kind) {
                assertEquals(hours[i] + "h", chances[i][kind], array("chances")[kind]);
            }
            key(RIGHT_SOFT, 1);
        }
    }

    @Test
    public void eachPhasePlaysItsOwnTrack() throws Exception {
        menu();
        assertEquals(0, get("musicTrack"));
        key(LEFT_SOFT, 1);
        assertMusic(4);
        hold(FIRE, "stage", 1);
        hold(RIGHT, "bait", 1);
        assertMusic(3);
        set("fishCount", 0);
        hold(FIRE, "stage", 2);
        assertMusic(1);
        hold(FIRE, "stage", 4);
        hook();
        assertMusic(8);
        // When the hooked track, 8, reaches its end, the next tick switches to track 2.
        game.playerUpdate((Player) value("player"), "endOfMedia", null);
        tick(1);
        assertMusic(2);
        for (int i = 0; i < 100 && get("stage") == 5; ++i) {
            tick(1);
        }
        assertMusic(6);
        hold(FIRE, "stage", 2);
        assertMusic(1);
        land(5001);
        // Landing a fish plays track 5, and time running out on a cleared level keeps it.
        assertMusic(5);
        collect();
        timeUp();
        assertMusic(5);
        key(RIGHT_SOFT, 1);
        assertEquals(0, get("musicTrack"));
        assertNull(value("player"));
    }

    // ---------------------------------------------------------------- helpers

    private void menu() throws Exception {
        // Ticks up to 100 times, through sprite loading, until state 1, the menu.
        for (int i = 0; i < 100 && get("state") != 1; ++i) {
            tick(1);
        }
        assertEquals(1, get("state"));
    }

    private void newGame() throws Exception {
        menu();
        key(LEFT_SOFT, 1);
        assertEquals(2, get("state"));
    }

    /** From the level's intro to fishing, with no fish in the lake. */
    private void fish() throws Exception {
        hold(FIRE, "stage", 1);
        set("fishCount", 0);
        hold(FIRE, "stage", 2);
    }

    /** With the line in the water: keeps a fish at the hook until it bites; then fire hooks it. */
    private void hook() throws Exception {
        for (int i = 0; i < 100 && !bool("biting"); ++i) {
            putFish(0, 0);
            tick(1);
        }
        key(FIRE, 1);
        assertEquals(5, get("stage"));
    }

    /** From the boat: casts, hooks a fish of that weight and reels it right in. */
    private void land(int weight) throws Exception {
        hold(FIRE, "stage", 4);
        hook();
        array("fishData")[3] = weight;
        set("lineDepth", 1);
        key(FIRE, 1);
        assertEquals(9, get("stage"));
    }

    /** Fire on the catch screen, back to the boat. */
    private void collect() throws Exception {
        hold(FIRE, "stage", 2);
    }

    private void timeUp() throws Exception {
        set("timeLeft", 1);
        // Starting from 1, 31 ticks take the clock past zero and into the level's result stage.
        tick(31);
    }

    private void putFish(int dx, int dy) throws Exception {
        set("fishCount", 1);
        int[] fish = array("fishData");
        // Positions are kept shifted left by 8; since + binds tighter than <<, the whole sum is
        // shifted.
        fish[0] = get("boatX") + get("hookOffset") + dx << 8;
        fish[1] = get("lineDepth") + dy << 8;
        fish[2] = fish[3] = fish[4] = 0;
    }

    /** The total and the best catch kept in record 1 of "SonicFishing". */
    private static int[] saved() throws Exception {
        // With false, the store is not created, so this throws if nothing has been saved yet.
        RecordStore store = RecordStore.openRecordStore("SonicFishing", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // getRecord returns the bytes already read out, so reading after closing the store still
        // works.
        return new int[] { in.readInt(), in.readInt() };
    }

    private void assertMusic(int track) throws Exception {
        assertEquals(track, get("musicTrack"));
        // The track number is not enough on its own: its player must also be in the STARTED state.
        assertEquals(Player.STARTED, ((Player) value("player")).getState());
    }

    /** The texts that the game draws, a line each. */
    private String screen() throws Exception {
        final StringBuffer text = new StringBuffer();
        // Holds the canvas's monitor and sets needRepaint before calling paint directly on the
        // stub.
        synchronized (game) {
            field("needRepaint").setBoolean(game, true);
            game.paint(new Graphics() {
                // Only text is kept, one line per drawString, so assertions match consecutive
                // strings joined by newlines; the other drawing calls do nothing.
                public void drawString(String s, int x, int y, int anchor) {
                    text.append(s).append('\n');
                }

                public void setColor(int rgb) {
                }

                public void setFont(Font font) {
                }

                public void fillRect(int x, int y, int width, int height) {
                }

                public void drawRect(int x, int y, int width, int height) {
                }

                public void drawLine(int x1, int y1, int x2, int y2) {
                }

                public void drawImage(Image image, int x, int y, int anchor) {
                }
            });
        }
        return text.toString();
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; ++i) {
            // Each call is one game tick run on the test thread.
            game.run();
        }
    }

    private void key(int code, int ticks) {
        // The key stays down through all the ticks and is released only after the last one.
        game.keyPressed(code);
        tick(ticks);
        game.keyReleased(code);
    }

    /** Holds a key, a tick at a time, until the field has the value. */
    private void hold(int code, String name, int value) throws Exception {
        game.keyPressed(code);
        // Gives up after 300 ticks, after which the assertion, labelled with the field name,
        // reports the value reached.
        for (int i = 0; i < 300 && get(name) != value; ++i) {
            tick(1);
        }
        game.keyReleased(code);
        assertEquals(name, value, get(name));
    }

    private Field field(String name) throws Exception {
        // getDeclaredField finds private fields of FishingCanvas, and setAccessible lets
        // reflection read and write them.
        Field field = FishingCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object value(String name) throws Exception {
        return field(name).get(game);
    }

    private int get(String name) throws Exception {
        return field(name).getInt(game);
    }

    private void set(String name, int value) throws Exception {
        field(name).setInt(game, value);
    }

    private boolean bool(String name) throws Exception {
        return field(name).getBoolean(game);
    }

    private int[] array(String name) throws Exception {
        return (int[]) value(name);
    }
}
