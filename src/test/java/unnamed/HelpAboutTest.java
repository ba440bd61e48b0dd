/*
 * Walks the Help submenu's two pages and the About page. It checks each page's text, that DOWN
 * scrolls and UP scrolls back to the top, and that the right soft key backs out one level at a
 * time to the row it came from.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;

public class HelpAboutTest {
    static String page() {
        // An open page is a single menu item whose label holds the whole text, and row() gives
        // that item's id.
        return RaceCanvas.mainMenu.items[row()].label;
    }

    /** Scrolls a page down and back up to the top; returns the furthest line reached. */
    static int scroll(Phone p) {
        MenuScreen m = RaceCanvas.mainMenu;
        assertEquals(0, m.scrollPos);
        p.press(DOWN, DOWN);
        int down = m.scrollPos;
        // The loop presses UP at most ten times and only while scrolled. A page that never returns
        // to the top fails the next assertion instead of hanging the test.
        for (int i = 0; i < 10 && m.scrollPos > 0; i++) {
            p.press(UP);
        }
        assertEquals("up scrolls back to the top", 0, m.scrollPos);
        return down;
    }

    @Test
    public void aimControlsAndAboutPages() throws Exception {
        Phone p = Phone.startToMenu();
        p.selectRow(5);
        p.press(FIRE);
        assertEquals(Arrays.asList("Aim", "Controls"), rows());

        p.press(FIRE);
        assertEquals(21, row());
        assertTrue(page(), page().startsWith("Proceed through eight amazing tracks"));
        scroll(p);
        p.press(SOFT_R);
        assertEquals(20, row());

        p.press(DOWN, FIRE);
        assertEquals(23, row());
        assertTrue(page(), page().contains("UP (2) - Accelerate"));
        assertTrue(page(), page().contains("# - Pause / Resume"));
        scroll(p);
        p.press(SOFT_R);
        assertEquals(22, row());
        p.press(SOFT_R);
        assertEquals("back at the root, on Help", 5, row());

        p.selectRow(6);
        p.press(FIRE);
        assertEquals(29, row());
        assertTrue(page(), page().startsWith("3D Rally v1.01"));
        assertTrue(page(), page().contains("Copyright 2008"));
        // Only About has to scroll: its two DOWN presses must leave scrollPos above 0.
        assertTrue("the About page scrolls down", scroll(p) > 0);
        p.press(SOFT_R);
        assertEquals(6, row());
        assertEquals(10, screen());
        p.stop();
    }
}
