/*
 * Drives one real lap by autopilot and times it against saved splits. The test unlocks SPEEDER
 * with *654*, seeds a best time and a Time_0_2 record, then starts TRACK 1 with SPEEDER. It steers
 * from checkpoint to checkpoint until lapCount reaches 1. It checks the lap time and its
 * difference to the saved split. It also checks that *321* then keeps the driven lap while the two
 * undriven laps get 180000 each.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class LapTest {
    @Test
    public void anAutopilotLapIsTimedAtTheStartLineAgainstTheSavedSplits() throws Exception {
        Phone p = Phone.startToMenu();
        p.startRace(0, 0, 0);
        p.code("654");
        p.press(SOFT_R);
        // Splits as a finished race of SPEEDER on TRACK 1 saves them: three real laps take minutes.
        RaceCanvas.hiScores.bestTimes[2] = 600000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is a count byte, 13, followed by 13 ints: 10000, 20000 and so on up to
        // 130000.
        out.writeByte(13);
        for (int i = 1; i <= 13; i++) {
            out.writeInt(i * 10000);
        }
        GameUtil.writeRecord("Time_0_2", bytes.toByteArray());

        p.startRace(0, 2, 0);
        RaceTracker t = RaceCanvas.trackMenu;
        assertEquals("3 laps a race", 3, t.lapsPerRace);
        assertTrue(RaceTracker.hasSavedTimes);
        awaitGo();
        p.drive(() -> {
            int next = t.checkpointLinkA[t.currentCheckpoint];
            int dx = t.checkpointX[next] - RaceCanvas.car.tileX, dy = t.checkpointY[next] - RaceCanvas.car.tileY;
            // When the car is within 40 tiles of the next checkpoint (40² = 1600), the target
            // moves one checkpoint further along checkpointLinkA.
            if (dx * dx + dy * dy < 1600) {
                next = t.checkpointLinkA[next];
            }
            return new int[] {t.checkpointX[next], t.checkpointY[next]};
        }, () -> t.lapCount == 1, 60000);
        int lap = t.lapDurations[0];
        assertTrue("lap " + lap, lap > 20000 && lap <= RaceTracker.raceTime);
        assertEquals(0, t.currentCheckpoint);
        assertFalse(RaceTracker.finished);
        assertEquals("4 timed checkpoints a lap, the line last", 4, t.timeIndex);
        assertEquals(lap, t.lapTimes[3]);
        // The fourth saved split is 4 × 10000 = 40000, so the difference is lap − 40000.
        assertEquals("to the saved split", lap - 40000, t.timeDelta);

        p.code("321");
        waitUntil(() -> RaceTracker.screen == 4, 2000);
        assertArrayEquals("the driven lap keeps its time", new int[] {lap, 180000, 180000}, t.lapDurations);
        // The driven lap plus two undriven laps of 180000 each.
        assertEquals(lap + 360000, RaceTracker.raceTime);
        assertEquals("BEST LAP", 0, t.bestLapIndex);
        assertEquals(lap, RaceCanvas.hiScores.bestLaps[2]);
        assertTrue("the difference is shown", RaceTracker.hasSavedTimes);
        p.stop();
    }
}
