/*
 * Checks that race music starts with a race and stops when the race is left. It also checks that
 * with Sound off in Options neither Continue nor a new race starts it; the Player is replaced by
 * Phone's recorder, which logs each start and stop.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MusicTest {
    @Test
    public void raceMusicPlaysOnlyWhileSoundIsOn() throws Exception {
        Phone p = Phone.startToMenu();
        assertNotNull("Race1.mid player", p.game.music.player);
        List<String> music = p.recordMusic();
        p.startRace(0, 0, 0);
        assertEquals(Arrays.asList("start"), music);
        assertEquals(0, MusicPlayer.playState);
        p.press(SOFT_R);
        assertEquals("stops with the race", Arrays.asList("start", "stop"), music);

        p.selectRow(4);
        // FIRE opens Options, RIGHT turns Sound off and SOFT_R backs out.
        p.press(FIRE, RIGHT, SOFT_R);
        assertEquals("Sound: off", 0, RaceCanvas.soundOn);
        p.selectRow(1);
        p.press(FIRE);
        assertEquals("Continue", 20, screen());
        p.press(SOFT_R);
        p.startRace(0, 0, 0);
        awaitGo();
        assertEquals("not started", Arrays.asList("start", "stop"), music);
        assertEquals(-1, MusicPlayer.playState);
        p.stop();
    }
}
