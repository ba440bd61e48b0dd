/*
 * Checks two cheat codes typed with Phone.code during a race: *654* opens every track and vehicle
 * without leaving the race screen, and *321* ends the race at once, giving each lap 180000 ms.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class CodesTest {
    @Test
    public void star654StarUnlocksAllAndStar321StarEndsTheRace() throws Exception {
        Phone p = Phone.startToMenu();
        RaceCanvas g = p.game;
        p.startRace(0, 0, 0);
        assertEquals(0, g.trackUnlocked[7]);
        assertEquals(0, g.vehicleUnlocked[2]);
        p.code("654"); // digits weigh 1, 10, 100: code 456
        waitUntil(() -> g.vehicleUnlocked[2] == 1, 1000);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, g.trackUnlocked);
        assertArrayEquals(new byte[] {1, 1, 1}, g.vehicleUnlocked);
        assertEquals(20, screen());

        p.press(SOFT_R);
        p.startRace(7, 2, 0);
        p.code("321");
        waitUntil(() -> screen() == 15 && RaceTracker.screen == 4, 2000);
        assertArrayEquals("3:00 a lap not driven", new int[] {180000, 180000, 180000},
                RaceCanvas.trackMenu.lapDurations);
        // 540000 is 3 × 180000, the sum of the three lap durations.
        assertEquals(540000, RaceTracker.raceTime);
        assertEquals(0, g.raceState);
        p.stop();
    }
}
