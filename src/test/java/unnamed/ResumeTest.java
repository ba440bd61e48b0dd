/*
 * Plays part of a race, leaves it, browses New Race without starting and exits, then checks the
 * two saved records. It starts a second Phone to see the menu state and the race restored from
 * them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class ResumeTest {
    @Test
    public void exitSavesProgressAndTheRaceAndContinueReloadsItOnTheNextStart() throws Exception {
        Phone p = Phone.startToMenu();
        p.startRace(0, 0, 0);
        p.code("654");
        awaitGo();
        RaceTracker t = RaceCanvas.trackMenu;
        Sled c = RaceCanvas.car;
        p.keyDown(UP);
        waitUntil(() -> t.currentCheckpoint == 1, 8000);
        p.keyUp(UP);
        p.keyDown(DOWN);
        waitUntil(() -> c.velocity < 300, 3000); // a crawl: the car keeps its speed with no key
        p.keyUp(DOWN);
        p.press(SOFT_R);
        // Snapshot of the car and race clock taken just after leaving the race, compared after
        // reload.
        int x = c.posX, y = c.posY, v = c.velocity, heading = c.heading, time = RaceTracker.raceTime;
        p.selectRow(2);
        p.press(FIRE, DOWN, FIRE); // New Race, Yes
        p.press(RIGHT, FIRE, RIGHT, SOFT_R, SOFT_R); // THUNDER, TRACK 2, back out
        assertEquals(10, screen());
        // Backing out of New Race keeps raceState 1. The picks made while browsing are still
        // saved: selectedTrack and selectedVehicle come back as 1, while the loaded race stays on
        // track 0 with vehicle 0.
        assertEquals(1, p.game.raceState);
        p.press(SOFT_R);
        p.awaitExit();
        assertArrayEquals("sound, volume, track, vehicle, race, unlocks",
                new byte[] {1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, record("OpRa"));
        assertNotNull(record("SaRa"));

        p = Phone.startToMenu();
        RaceCanvas g = p.game;
        assertEquals(1, g.raceState);
        assertEquals(1, g.selectedTrack);
        assertEquals(1, g.selectedVehicle);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, g.trackUnlocked);
        assertArrayEquals(new byte[] {1, 1, 1}, g.vehicleUnlocked);
        assertEquals("Continue enabled", 1, RaceCanvas.mainMenu.items[1].align);
        p.selectRow(1);
        p.press(FIRE);
        // The wait ends when Continue has loaded the race at checkpoint 1, the one reached before
        // saving.
        waitUntil(() -> screen() == 20 && RaceCanvas.trackMenu.currentCheckpoint == 1, 5000);
        sleep(100);
        Sled loaded = RaceCanvas.car;
        assertEquals(0, g.currentTrack);
        assertEquals(0, loaded.kind);
        assertEquals(v, loaded.velocity);
        assertEquals(x, loaded.posX, 1 << 16); // a tile: it crawls on after loading
        assertEquals(y, loaded.posY, 1 << 16);
        assertEquals(heading, loaded.heading);
        assertEquals(0, RaceCanvas.trackMenu.lapCount);
        // raceTime is restored to within 0.5 s of the snapshot.
        assertEquals(time, RaceTracker.raceTime, 500);
        p.stop();
    }
}
