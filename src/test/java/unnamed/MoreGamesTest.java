package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class MoreGamesTest {
    /** Opens More Games, shows the second game and presses the left soft key. */
    static void sendSecondGame(Phone p) {
        p.selectRow(35);
        p.press(FIRE);
        assertEquals(40, screen());
        p.press(RIGHT, RIGHT, LEFT, SOFT_L);
        Phone.sleep(500); // the sender polls every 100 ms
    }

    @Test
    public void leftSoftKeySendsTheShownGamesCodeOnlyWithTheJadAttributes() throws Exception {
        Phone p = Phone.start(false).toMenu();
        sendSecondGame(p);
        assertTrue("no SMS without Code-String and Number-String", Connection.outbox.isEmpty());
        p.press(SOFT_R);
        p.stop();

        p = Phone.startToMenu();
        sendSecondGame(p);
        assertEquals(Arrays.asList("5551002 GAME2"), Connection.outbox);
        p.press(LEFT, LEFT, SOFT_R); // left of the first game: the link, which has no image
        assertEquals(10, screen());
        assertEquals("back on the More Games row", 35, row());
        p.stop();
    }
}
