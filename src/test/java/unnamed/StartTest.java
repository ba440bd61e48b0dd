/*
 * Starts the game cold and checks its screen order, then the main menu's title, rows, greyed
 * Continue and starting cursor.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenCoverThenMainMenu() throws Exception {
        Phone p = Phone.start(true);
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 8000;
        // Every 5 ms, records the screen value when it changes, ignoring 400, until 10 appears or
        // 8 s pass.
        while (System.currentTimeMillis() < end && (seen.isEmpty() || seen.get(seen.size() - 1) != 10)) {
            int s = Phone.screen();
            if (s != 400 && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) {
                seen.add(s);
            }
            Phone.sleep(5);
        }
        assertEquals("logo, cover, menu", Arrays.asList(1, 2, 10), seen);
        p.toMenu();
        MenuScreen menu = RaceCanvas.mainMenu;
        assertEquals("3D RALLY", menu.items[0].rawText);
        List<String> rows = new ArrayList<>(Phone.rows());
        // retainAll keeps list order and drops rows not named here, such as the title.
        rows.retainAll(Arrays.asList("Continue", "New Race", "Hi Scores", "Options", "Help", "About"));
        assertEquals(Arrays.asList("Continue", "New Race", "Hi Scores", "Options", "Help", "About"), rows);
        assertEquals(0, p.game.raceState);
        assertEquals("Continue greyed", -1, menu.items[1].align);
        assertEquals("cursor on New Race", 2, Phone.row());
        p.stop();
    }
}
