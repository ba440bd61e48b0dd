/*
 * Walks the vehicle and track selectors with key presses, checking wrap-around, locked entries and
 * the TIME row. It then covers the confirmation that New Race shows when a race is already under
 * way.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;

public class SelectTest {
    @Test
    public void vehicleThenTrackSelectAndTheOldGamePrompt() throws Exception {
        Phone p = Phone.startToMenu();
        RaceCanvas g = p.game;
        p.press(FIRE);
        assertEquals(15, screen());
        assertEquals(1, RaceTracker.screen);
        assertEquals("MONSTER", Strings.names[g.selectedVehicle]);
        p.press(RIGHT);
        assertEquals("THUNDER", Strings.names[g.selectedVehicle]);
        assertEquals(0, g.vehicleUnlocked[1]);
        // After FIRE on a locked vehicle and the two following keys, vehicle select is still
        // showing.
        p.press(FIRE, 53, SOFT_L);
        assertEquals("a locked vehicle can't be chosen", 1, RaceTracker.screen);
        p.press(RIGHT);
        assertEquals("SPEEDER", Strings.names[g.selectedVehicle]);
        p.press(RIGHT);
        assertEquals("wraps", 0, g.selectedVehicle);
        p.press(LEFT, 54);
        assertEquals(0, g.selectedVehicle);

        p.press(FIRE);
        assertEquals("track select", 2, RaceTracker.screen);
        assertEquals("TRACK 1", g.trackNames[g.selectedTrack]);
        p.press(RIGHT);
        assertEquals("TRACK 2", g.trackNames[g.selectedTrack]);
        assertEquals(0, g.trackUnlocked[1]);
        // After these keys the race has not started and the row cursor is still 0.
        p.press(FIRE, 53, SOFT_L, DOWN);
        assertEquals("a locked track can't start", 15, screen());
        assertEquals(2, RaceTracker.screen);
        assertEquals(0, RaceTracker.menuCursor);
        // From track 1, two LEFTs wrap to the last entry, TRACK 8, and one RIGHT wraps back to
        // index 0.
        p.press(LEFT, LEFT);
        assertEquals("TRACK 8", g.trackNames[g.selectedTrack]);
        p.press(RIGHT);
        assertEquals(0, g.selectedTrack);

        p.press(DOWN);
        assertEquals("TIME row", 1, RaceTracker.menuCursor);
        assertEquals("DAY", 0, g.savedMode);
        p.press(RIGHT);
        assertEquals("NIGHT", 1, g.savedMode);
        p.press(LEFT);
        assertEquals(0, g.savedMode);
        // Key 52 also changes savedMode on the TIME row and leaves the track alone.
        p.press(52);
        assertEquals(1, g.savedMode);
        assertEquals(0, g.selectedTrack);
        p.press(UP);
        assertEquals(0, RaceTracker.menuCursor);

        p.press(SOFT_R);
        assertEquals("back to vehicle select", 1, RaceTracker.screen);
        p.press(SOFT_R);
        assertEquals(10, screen());
        assertEquals(2, row());

        // Setting raceState directly makes FIRE on New Race ask first. Rows 15 and 16 are No and
        // Yes, and Yes moves on to vehicle select.
        g.raceState = 1; // a race in progress
        p.press(FIRE);
        assertEquals(10, screen());
        assertEquals(Arrays.asList("You will lose the old game. Do you want to continue?", "No", "Yes"), rows());
        assertEquals(15, row());
        p.press(FIRE);
        assertEquals("No goes back", 2, row());
        assertEquals("Continue selectable", 1, RaceCanvas.mainMenu.items[1].align);
        p.press(FIRE, DOWN);
        assertEquals(16, row());
        p.press(FIRE);
        assertEquals(15, screen());
        assertEquals(1, RaceTracker.screen);
        p.stop();
    }
}
