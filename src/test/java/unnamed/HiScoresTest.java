/*
 * Checks the two rows of the hi score screen. The vehicle row cycles MONSTER, THUNDER and SPEEDER
 * with wrap, and the track row cycles through eight tracks with wrap. The digit keys 6, 8, 2 and 4
 * (codes 54, 56, 50, 52) act like right, down, up and left. The right soft key returns to the Hi
 * Scores row.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class HiScoresTest {
    @Test
    public void vehicleAndTrackRowsCycleAndBackReturnsToTheRow() throws Exception {
        Phone p = Phone.startToMenu();
        HiScores h = RaceCanvas.hiScores;
        // Scores sit in flat arrays indexed track * columns + car. With three columns, 1 * 3 + 2
        // is track index 1 (TRACK 2) with car 2 (SPEEDER).
        h.bestTimes[1 * 3 + 2] = 61000; // track 2, SPEEDER
        h.bestLaps[1 * 3 + 2] = 20000;
        p.selectRow(3);
        p.press(FIRE);
        assertEquals(12, screen());
        assertEquals(0, h.cursor);
        assertEquals("MONSTER", Strings.names[h.selectedCar]);
        assertEquals("TRACK 1", p.game.trackNames[h.selectedTrack]);

        p.press(RIGHT);
        assertEquals("THUNDER", Strings.names[h.selectedCar]);
        p.press(54);
        assertEquals("SPEEDER", Strings.names[h.selectedCar]);
        p.press(RIGHT);
        assertEquals("wraps", 0, h.selectedCar);
        p.press(LEFT);
        assertEquals(2, h.selectedCar);
        assertEquals(0, h.selectedTrack);

        p.press(DOWN);
        assertEquals("track row", 1, h.cursor);
        p.press(LEFT);
        assertEquals("TRACK 8", p.game.trackNames[h.selectedTrack]);
        // From TRACK 8, RIGHT wraps to TRACK 1 and 54 moves on to TRACK 2, the track seeded above.
        p.press(RIGHT, 54);
        assertEquals("TRACK 2", p.game.trackNames[h.selectedTrack]);
        assertEquals(2, h.selectedCar);
        assertEquals(61000, h.bestTimes[h.selectedTrack * h.columns + h.selectedCar]);
        assertEquals(20000, h.bestLaps[h.selectedTrack * h.columns + h.selectedCar]);
        p.press(UP);
        assertEquals("vehicle row", 0, h.cursor);
        p.press(56);
        assertEquals(1, h.cursor);
        // 50 moves up to the vehicle row, then 52 steps the car left from SPEEDER (2) to THUNDER
        // (1).
        p.press(50, 52);
        assertEquals(0, h.cursor);
        assertEquals(1, h.selectedCar);

        p.press(SOFT_R);
        assertEquals(10, screen());
        assertEquals("on the Hi Scores row", 3, row());
        p.stop();
    }
}
