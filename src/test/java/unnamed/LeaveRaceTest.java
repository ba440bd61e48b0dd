/*
 * Covers leaving a running race. The race is paused with '#', the map opens on the left soft key
 * and the menu on the right soft key. The race also pauses when the MIDlet is paused or its canvas
 * is hidden. underWay starts TRACK 1 with MONSTER and leaves UP held, so each caller must release
 * it. Music starts and stops go through Phone.recordMusic, which checks that pausing stops the
 * music and resuming starts it again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause, the map and the menu during a race. */
public class LeaveRaceTest {
    static void assertStill(Sled c) {
        // Samples the position, waits 400 ms and compares, so a car that moves even one unit
        // fails.
        int x = c.posX, y = c.posY;
        sleep(400);
        assertEquals("the car stays", x, c.posX);
        assertEquals(y, c.posY);
    }

    /** Starts TRACK 1 with MONSTER and holds up until the car is under way; up stays held. */
    static Sled underWay(Phone p) {
        p.startRace(0, 0, 0);
        awaitGo();
        Sled c = RaceCanvas.car;
        p.keyDown(UP);
        // Returns only once velocity exceeds 3000, so callers always begin with a moving car.
        waitUntil(() -> c.velocity > 3000, 3000);
        return c;
    }

    @Test
    public void hashPausesTheRaceAndMusicAndSoftKeysLeaveThePause() throws Exception {
        Phone p = Phone.startToMenu();
        List<String> music = p.recordMusic();
        Sled c = underWay(p);
        // The recorder is installed before the race starts, so the race start is already in the
        // list.
        assertEquals(Arrays.asList("start"), music);
        p.press('#');
        assertEquals("GAME PAUSED", 20, RaceCanvas.loopState);
        assertEquals(Arrays.asList("start", "stop"), music);
        assertStill(c);
        p.press('#');
        assertEquals(10, RaceCanvas.loopState);
        assertEquals(Arrays.asList("start", "stop", "start"), music);
        int x = c.posX;
        // After resuming with UP still held, posX must grow within a second, which shows the race
        // runs again.
        waitUntil(() -> c.posX > x, 1000);
        p.keyUp(UP);

        // '#' pauses first, so the map opens from the pause. loopState 10 afterwards shows that
        // the map leaves the paused state.
        p.press('#', SOFT_L);
        assertEquals("map", 101, screen());
        assertEquals(10, RaceCanvas.loopState);
        p.press(FIRE);
        assertEquals(20, screen());
        p.press('#');
        assertEquals(20, RaceCanvas.loopState);
        p.press(SOFT_R);
        assertEquals("menu", 10, screen());
        assertEquals(10, RaceCanvas.loopState);
        p.stop();
    }

    @Test
    public void hidingTheGamePausesTheRace() throws Exception {
        Phone p = Phone.startToMenu();
        Sled c = underWay(p);
        MIDletBridge.getMIDletAccess(p.midlet).pauseApp(); // what the emulator does when iconified
        assertEquals(20, RaceCanvas.loopState);
        assertStill(c);
        p.keyUp(UP);
        // A race paused by pauseApp resumes on '#' just like a race paused by hand.
        p.press('#');
        assertEquals(10, RaceCanvas.loopState);

        Display display = Display.getDisplay(p.midlet);
        // Making another Displayable current hides the canvas, and the race must pause within 2 s.
        display.setCurrent(new Form("call")); // another screen hides the canvas
        waitUntil(() -> RaceCanvas.loopState == 20, 2000);
        display.setCurrent(p.game);
        // Waits until the canvas is current again so that the next '#' reaches it.
        waitUntil(() -> display.getCurrent() == p.game, 2000);
        p.press('#');
        assertEquals(10, RaceCanvas.loopState);
        p.stop();
    }

    @Test
    public void leftSoftKeyShowsTheMapWithTheCar() throws Exception {
        Phone p = Phone.startToMenu();
        p.startRace(0, 0, 0);
        awaitGo();
        Sled c = RaceCanvas.car;
        MapRenderer map = RaceCanvas.mapScreen;
        p.press(SOFT_L);
        assertEquals(101, screen());
        assertEquals(c.posX, map.posX);
        // Each pass leaves the map with a different key (FIRE, '5' or the left soft key), turns
        // the car for 600 ms and reopens the map. The map's position and heading must follow the
        // car each time.
        for (int back : new int[] {FIRE, '5', SOFT_L}) {
            p.press(back);
            assertEquals(20, screen());
            p.keyDown(UP);
            p.keyDown(LEFT);
            sleep(600);
            p.keyUp(LEFT);
            p.keyUp(UP);
            p.press(SOFT_L);
            assertEquals(101, screen());
            assertEquals("synced from the car", c.posX, map.posX);
            assertEquals(c.posY, map.posY);
            assertEquals(c.heading, map.heading);
        }
        // A nonzero heading shows that the turns happened, so the equal headings above were not
        // just both 0.
        assertNotEquals(0, map.heading);
        p.press(SOFT_R);
        assertEquals(10, screen());
        p.stop();
    }

    @Test
    public void rightSoftKeyLeavesTheRaceAndContinueGoesBackIntoIt() throws Exception {
        Phone p = Phone.startToMenu();
        RaceCanvas g = p.game;
        Sled c = underWay(p);
        p.keyUp(UP);
        p.press(SOFT_R);
        assertEquals(10, screen());
        assertEquals("Continue enabled", 1, RaceCanvas.mainMenu.items[1].align);
        assertEquals("cursor on Continue", 1, row());
        int time = RaceTracker.raceTime;
        p.press(FIRE);
        assertEquals(20, screen());
        assertSame(c, RaceCanvas.car);
        assertEquals(1, g.raceState);
        // raceTime grows from the value it had when the race was left, so the race carries on
        // rather than starting over.
        waitUntil(() -> RaceTracker.raceTime > time, 1000);
        p.stop();
    }
}
