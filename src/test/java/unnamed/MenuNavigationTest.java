/*
 * Checks navigation in the main menu. UP and DOWN wrap between New Race and the last visible row,
 * skipping the hidden Continue row. The digit keys 8 and 2 (codes 56 and 50) move like DOWN and
 * UP, and FIRE, 5 and the left soft key each open Options. The right soft key at the root exits,
 * and the OpRa and HiRa stores exist only after that exit.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;

public class MenuNavigationTest {
    @Test
    public void moveWrapEnterBackAndExit() throws Exception {
        Phone p = Phone.startToMenu();
        // visibleIndices holds the ids of the shown rows, so its last entry is the bottom row,
        // whatever it is.
        int last = RaceCanvas.mainMenu.visibleIndices[RaceCanvas.mainMenu.visibleIndices.length - 1];
        assertEquals(2, row());
        p.press(UP);
        assertEquals("up from New Race wraps to the last row", last, row());
        p.press(DOWN);
        assertEquals("down from the last row wraps to New Race, skipping Continue", 2, row());
        p.press(56);
        assertEquals(3, row());
        p.press(50);
        assertEquals(2, row());
        // A second 50 from New Race wraps upward to the last row, as UP did.
        p.press(50);
        assertEquals(last, row());
        p.press(56);
        assertEquals(2, row());

        p.selectRow(4);
        for (int enter : new int[] {FIRE, 53, SOFT_L}) {
            p.press(enter);
            assertEquals("Options open", Arrays.asList("Sound:", "Volume:", "Clear High Scores"), rows());
            p.press(SOFT_R);
            assertEquals("back at the root, on Options", 4, row());
            assertTrue(rows().contains("New Race"));
        }

        assertNull(record("OpRa"));
        assertNull(record("HiRa"));
        p.press(SOFT_R);
        p.awaitExit();
        assertTrue(p.destroyed());
        assertEquals(30, RaceCanvas.loopState);
        assertNotNull("progress saved", record("OpRa"));
        assertNotNull("records saved", record("HiRa"));
    }

    @Test
    public void splitKeepsALeadingEmptyItem() {
        // Empty items are kept at both ends: ";3D RALLY;" gives three items.
        assertArrayEquals(new String[] {"", "3D RALLY", ""}, GameUtil.split(";3D RALLY;", ';'));
    }
}
