/*
 * Drives the game through the Phone harness from the menu into races, holding keys and reading the
 * RaceCanvas and RaceTracker statics. Each test opens with Phone.startToMenu, ends with stop, and
 * polls with waitUntil against wall-clock limits, so timings are checked as bounds. The last test
 * decodes a hand-built Sprite stream straight into a Framebuffer.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RaceTest {
    /**
     * Signed turn from from to heading, folded into -180..179 so a wrap counts as a small turn:
     * heading 10 from 350 gives (-340 % 360 + 540) % 360 - 180 = 20. The +540 keeps the dividend
     * of the second % non-negative, since Java's % keeps the dividend's sign.
     */
    static int turned(Sled c, int from) {
        return ((c.heading - from) % 360 + 540) % 360 - 180;
    }

    /**
     * A fresh race must show screen 20 and use the chosen vehicle, track and time. Its sky must
     * match the named image and be the object the renderer draws, and the car must sit on
     * checkpoint 0's tile and angle.
     */
    static void assertRace(RaceCanvas g, int track, int vehicle, int night, String sky) throws Exception {
        Sled c = RaceCanvas.car;
        RaceTracker t = RaceCanvas.trackMenu;
        assertEquals(20, screen());
        assertEquals(vehicle, c.kind);
        assertEquals(track, g.currentTrack);
        assertEquals(night, g.variant);
        assertArrayEquals(sky, new PixelImage(sky).pixels, g.sky.pixels);
        assertSame(g.sky, RaceCanvas.renderer.sky);
        assertEquals("at checkpoint 0", t.checkpointX[0], c.tileX);
        assertEquals(t.checkpointY[0], c.tileY);
        assertEquals(t.checkpointAngle[0], c.heading);
    }

    @Test
    public void newRaceStartsTheChosenVehicleTrackAndTime() throws Exception {
        Phone p = Phone.startToMenu();
        RaceCanvas g = p.game;
        p.startRace(0, 0, 0);
        assertRace(g, 0, 0, 0, "/sky0.jpg");
        assertEquals("trasa7", 34, RaceCanvas.trackMenu.checkpointCount);
        p.code("654");
        p.press(SOFT_R);
        p.startRace(2, 1, 1);
        assertRace(g, 2, 1, 1, "/sky5.jpg");
        assertEquals("trasa2", 58, RaceCanvas.trackMenu.checkpointCount);
        p.stop();
    }

    @Test
    public void countdownHoldsTheCarThenTheKeysDriveIt() throws Exception {
        Phone p = Phone.startToMenu();
        p.startRace(0, 0, 0);
        long start = System.currentTimeMillis();
        Sled c = RaceCanvas.car;
        int x = c.posX;
        // UP is held through the countdown; the car stays put and gains no speed until it ends.
        assertTrue("" + RaceTracker.startDelay, RaceTracker.startDelay > 2500);
        p.keyDown(UP);
        sleep(1500);
        assertTrue("3-2-1", RaceTracker.startDelay > 0 && RaceTracker.startDelay < 2000);
        assertEquals("held on the line", x, c.posX);
        assertEquals(0, c.velocity);
        awaitGo();
        assertTrue(System.currentTimeMillis() - start >= 2500);
        waitUntil(() -> c.velocity > 4000 && c.posX > x, 3000);

        int h = c.heading;
        p.keyDown(LEFT);
        // LEFT raises the heading and RIGHT lowers it, each by at least 20 degrees within 2 s of
        // the key going down.
        waitUntil(() -> turned(c, h) >= 20, 2000);
        p.keyUp(LEFT);
        int h2 = c.heading;
        p.keyDown(RIGHT);
        waitUntil(() -> turned(c, h2) <= -20, 2000);
        p.keyUp(RIGHT);

        p.keyUp(UP);
        p.keyDown(DOWN);
        int v = c.velocity;
        // Holding DOWN first cuts speed by 2000, then takes velocity below -1000, so the same key
        // reverses.
        waitUntil(() -> c.velocity < v - 2000, 1000);
        waitUntil(() -> c.velocity < -1000, 4000);
        p.keyUp(DOWN);
        p.stop();
    }

    @Test
    public void checkpointsComeInOrderAndTurningRoundIsWrongWay() throws Exception {
        Phone p = Phone.startToMenu();
        p.startRace(0, 0, 0);
        RaceTracker t = RaceCanvas.trackMenu;
        awaitGo();
        List<Integer> seen = new ArrayList<>(Arrays.asList(0));
        p.keyDown(UP);
        // Appends the checkpoint index whenever it changes, so a skipped or repeated index shows
        // in the list. The assertion inside fails at once if wrong-way is raised while driving
        // forward.
        waitUntil(() -> {
            if (t.currentCheckpoint != seen.get(seen.size() - 1)) {
                seen.add(t.currentCheckpoint);
            }
            assertFalse(RaceTracker.turning);
            return t.currentCheckpoint == 2;
        }, 8000);
        p.keyUp(UP);
        assertEquals(Arrays.asList(0, 1, 2), seen);

        // Drives back toward checkpoint 0 until turning is set, then checks the car faces more
        // than 90 degrees off the current checkpoint's angle.
        p.drive(() -> new int[] {t.checkpointX[0], t.checkpointY[0]}, () -> RaceTracker.turning, 6000);
        int off = turned(RaceCanvas.car, t.checkpointAngle[t.currentCheckpoint]);
        assertTrue("heading back: " + off, Math.abs(off) > 90);
        p.stop();
    }

    @Test
    public void ridgesDeflectTheCarAndAPitPutsItBackAtItsCheckpointAfter3s() throws Exception {
        Phone p = Phone.startToMenu();
        p.startRace(0, 0, 0);
        p.code("654");
        p.press(SOFT_R);
        p.startRace(0, 2, 0); // SPEEDER: a bank of the start straight is a hill to it
        Sled c = RaceCanvas.car;
        RaceTracker t = RaceCanvas.trackMenu;
        awaitGo();
        int[] deepest = {0};
        // Aims across the bank at (400, 900), tracking the deepest tileY until tileX passes 380.
        // Staying under 834 shows the car was turned aside rather than crossing.
        p.drive(() -> new int[] {400, 900}, () -> {
            deepest[0] = Math.max(deepest[0], c.tileY);
            return c.tileX > 380;
        }, 6000);
        assertTrue("aimed across the bank at y 836, slid along it: " + deepest[0], deepest[0] < 834);

        p.drive(() -> new int[] {540, 728}, () -> c.state == 1, 6000); // the ditch north of it
        long air = System.currentTimeMillis();
        assertTrue(RaceCanvas.terrain.heightAt(c.tileX, c.tileY, true) < -10);
        int cp = t.currentCheckpoint;
        assertTrue(cp > 0);
        waitUntil(() -> c.state == 0, 4000);
        // The clock starts only when polling sees state 1, hence 2.7 s rather than 3 s.
        long back = System.currentTimeMillis() - air;
        assertTrue("back after " + back, back > 2700);
        assertEquals(cp, t.currentCheckpoint);
        assertEquals(t.checkpointX[cp], c.tileX);
        assertEquals(t.checkpointY[cp], c.tileY);
        assertEquals(t.checkpointAngle[cp], c.heading);
        p.stop();
    }

    @Test
    public void timeUpLeftSoftKeyRestartsTheTrackRightGoesToTheMenu() throws Exception {
        Phone p = Phone.startToMenu();
        RaceCanvas g = p.game;
        p.startRace(0, 0, 0);
        assertEquals("9 minutes", 540000, RaceTracker.timeLeft);
        awaitGo();
        // With 300 ms left the clock runs out within the wait, and UP held afterwards must leave
        // velocity at 0.
        RaceTracker.timeLeft = 300; // instead of waiting 9 minutes
        waitUntil(() -> RaceTracker.timeLeft <= 0, 2000);
        Sled c = RaceCanvas.car;
        p.keyDown(UP);
        sleep(500);
        p.keyUp(UP);
        assertEquals("no driving after time up", 0, c.velocity);

        // SOFT_L builds a new car on the same track, with full time and a new countdown.
        p.press(SOFT_L);
        assertEquals(20, screen());
        assertNotSame("the track restarted", c, RaceCanvas.car);
        assertEquals(0, g.currentTrack);
        assertEquals(540000, RaceTracker.timeLeft);
        assertTrue(RaceTracker.startDelay > 2000);

        awaitGo();
        RaceTracker.timeLeft = 300;
        waitUntil(() -> RaceTracker.timeLeft <= 0, 2000);
        p.press(SOFT_R);
        assertEquals(10, screen());
        assertEquals(0, g.raceState);
        assertEquals("Continue greyed", -1, RaceCanvas.mainMenu.items[1].align);
        p.stop();
    }

    /** A 4x2 roadside sprite: 2 clear, 4 of colour 1 (run code 100: the top bit set), 2 clear. */
    @Test
    public void roadsideSpriteRunsDrawAsStored() throws Exception {
        byte[] data = {0, 4, 0, 2, 0, 3, 0, 0, 0x40, (byte) 0x81, 0x40};
        Sprite s = new Sprite(new DataInputStream(new ByteArrayInputStream(data)), false, 3);
        s.setPalette(2, new int[] {0, 0xff0000});
        Framebuffer f = new Framebuffer(4, 4);
        s.drawScaled(f, 0, 0, 0, 4, 2, 0, 0, 0);
        int r = 0xffff0000;
        // Only the first 8 pixels, the two rows the sprite covers in a 4-wide buffer, are
        // compared. Red comes back with an opaque 0xff alpha.
        assertArrayEquals(new int[] {0, 0, r, r, r, r, 0, 0}, Arrays.copyOf(f.pixels, 8));
    }
}
