/*
 * Drives the post-race flow over four tracks, ending each race with the *321* code. The helpers
 * are used in turn: race starts the already selected track from vehicle select, and finish ends
 * the race and waits for the summary. The test checks several results. The summary saves the race
 * time in the HiRa store and unlocks and selects the next track. Finishing TRACK 2 and TRACK 4
 * unlocks a vehicle and shows the unlock screen first. The right soft key on the summary restarts
 * the same track.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class FinishTest {
    /** From vehicle select: the selected vehicle and track. */
    static void race(Phone p, int track) {
        // The first FIRE confirms the vehicle and the second confirms the track that the previous
        // summary left selected.
        p.press(FIRE, FIRE);
        waitUntil(() -> screen() == 20 && RaceCanvas.car != null, 5000);
        assertEquals(track, p.game.currentTrack);
    }

    static void finish(Phone p) {
        p.code("321");
        waitUntil(() -> screen() == 15 && RaceTracker.screen == 4, 2000);
        assertEquals("RACE SUMMARY", 0, p.game.raceState);
    }

    @Test
    public void theSummaryRecordsUnlocksAndLeadsOn() throws Exception {
        Phone p = Phone.startToMenu();
        RaceCanvas g = p.game;
        RaceTracker t = RaceCanvas.trackMenu;
        p.startRace(0, 0, 0);
        finish(p);
        assertEquals(0, g.currentTrack);
        assertEquals(540000, RaceTracker.raceTime);
        assertArrayEquals(new int[] {180000, 180000, 180000}, t.lapDurations);
        assertFalse("no saved splits yet", RaceTracker.hasSavedTimes);
        assertTrue("BEST TIME", t.recordIndex >= 0);
        int phase = RaceTracker.summaryTimer;
        // summaryTimer is sampled first and must then pass that value by 750, so the summary has
        // been running a while before the store is read.
        waitUntil(() -> RaceTracker.summaryTimer > phase + 750, 1500); // the label blinks on it
        // The first four bytes of HiRa's record 1, read as a big-endian int, hold the 540000 race
        // time.
        assertEquals("saved", 540000, new DataInputStream(new ByteArrayInputStream(record("HiRa"))).readInt());
        assertEquals("next track unlocked", 1, g.trackUnlocked[1]);
        assertEquals("and selected", 1, g.selectedTrack);
        p.press(FIRE);
        assertEquals("vehicle select", 1, RaceTracker.screen);

        race(p, 1);
        finish(p);
        assertEquals("TRACK 2 unlocks THUNDER", 1, g.vehicleUnlocked[1]);
        assertEquals(1, g.selectedVehicle);
        p.press(FIRE);
        assertEquals("UNLOCKED", 5, RaceTracker.screen);
        assertEquals(1, t.unlockedIndex);
        p.press(FIRE);
        assertEquals(1, RaceTracker.screen);

        race(p, 2);
        assertEquals(1, RaceCanvas.car.kind);
        finish(p);
        Sled old = RaceCanvas.car;
        p.press(SOFT_R);
        assertEquals("restarted", 20, screen());
        assertNotSame(old, RaceCanvas.car);
        assertEquals(2, g.currentTrack);
        assertEquals(1, g.raceState);
        // A startDelay above 2000 shows that the restart began a fresh countdown rather than
        // resuming the old race.
        assertTrue(RaceTracker.startDelay > 2000);
        finish(p);
        // Track index 2 already holds 540000 from the run before the restart, so an equal time
        // sets no record and recordIndex stays -1.
        assertEquals("540000 again is no record", -1, t.recordIndex);
        p.press(FIRE);
        assertEquals("no unlock: vehicle select", 1, RaceTracker.screen);

        race(p, 3);
        finish(p);
        assertEquals("TRACK 4 unlocks SPEEDER", 1, g.vehicleUnlocked[2]);
        assertEquals(2, g.selectedVehicle);
        p.press(FIRE);
        assertEquals(5, RaceTracker.screen);
        assertEquals(2, t.unlockedIndex);
        p.press(FIRE);
        assertEquals(1, RaceTracker.screen);
        p.stop();
    }
}
