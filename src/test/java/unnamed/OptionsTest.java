/*
 * Exercises the Options submenu. Sound toggles with LEFT, RIGHT or FIRE, and Volume steps through
 * 0 to 5 with wrap, passing each level to the music player's VolumeControl. Both settings survive
 * an exit and restart through the OpRa store. Clear High Scores asks before clearing. The
 * VolumeControl is wrapped so the test can read the last level the game set.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class OptionsTest {
    /**
     * The last level handed to setLevel, or -1 before any call.
     */
    int level = -1;

    static String label(int id) {
        // The first wrapped line of the item, which shows the label together with its current
        // value.
        return RaceCanvas.mainMenu.items[id].wrappedLines[0][0];
    }

    @Test
    public void soundAndVolumeAreSavedAndClearHighScoresAsks() throws Exception {
        Phone p = Phone.startToMenu();
        // MicroEmulator's MIDI VolumeControl ignores levels: record what the game hands it.
        VolumeControl control = p.game.music.volume;
        p.game.music.volume = new VolumeControl() {
            public int setLevel(int l) { level = l; return control.setLevel(l); }
            public int getLevel() { return control.getLevel(); }
            public void setMute(boolean m) { control.setMute(m); }
            public boolean isMuted() { return control.isMuted(); }
        };
        p.selectRow(4);
        p.press(FIRE);
        assertEquals(11, row());
        assertEquals("Sound: on", label(11));
        p.press(RIGHT);
        assertEquals(0, RaceCanvas.soundOn);
        assertEquals("Sound: off", label(11));
        p.press(FIRE);
        assertEquals(1, RaceCanvas.soundOn);
        p.press(LEFT);
        assertEquals(0, RaceCanvas.soundOn);

        p.press(DOWN);
        assertEquals(12, row());
        assertEquals("Volume: 4", label(12));
        // Volume goes from 4 to 5, then wraps to 0.
        p.press(RIGHT, RIGHT);
        assertEquals("5 wraps to 0", 0, RaceCanvas.volume);
        p.press(LEFT);
        assertEquals(5, RaceCanvas.volume);
        // The level is volume × 20: 5 gives 100 here, and 2 gives 40 below.
        assertEquals(100, level);
        // Each FIRE steps the volume down like LEFT: 5, 4, 3, 2.
        p.press(FIRE, FIRE, FIRE);
        assertEquals(2, RaceCanvas.volume);
        assertEquals("Volume: 2", label(12));
        assertEquals("volume goes to the music player", 40, level);

        // The first right soft key leaves Options and the second exits from the root, which writes
        // OpRa.
        p.press(SOFT_R, SOFT_R);
        p.awaitExit();
        // OpRa's record 1 holds sound in byte 0 and volume in byte 1.
        assertEquals(0, record("OpRa")[0]);
        assertEquals(2, record("OpRa")[1]);

        RaceCanvas.soundOn = 1; // what a fresh process would hold before loading
        RaceCanvas.volume = 4;
        p = Phone.startToMenu();
        assertEquals(0, RaceCanvas.soundOn);
        assertEquals(2, RaceCanvas.volume);
        p.selectRow(4);
        p.press(FIRE);
        assertEquals("Sound: off", label(11));
        assertEquals("Volume: 2", label(12));

        RaceCanvas.hiScores.bestTimes[4] = 61000;
        RaceCanvas.hiScores.bestLaps[4] = 20000;
        p.selectRow(13);
        p.press(FIRE);
        assertEquals(Arrays.asList("Do you really want to clear High Scores?", "No", "Yes"), rows());
        // Opening the prompt puts the cursor on No, item 18, because the question row is skipped.
        assertEquals("prompt not selectable", 18, row());
        p.press(FIRE);
        assertEquals("No goes back", 13, row());
        assertEquals(61000, RaceCanvas.hiScores.bestTimes[4]);
        // FIRE on Clear High Scores reopens the prompt, and DOWN then moves the cursor from No to
        // Yes.
        p.press(FIRE, DOWN);
        assertEquals(19, row());
        p.press(FIRE);
        assertEquals(13, row());
        assertEquals("Yes clears", 0, RaceCanvas.hiScores.bestTimes[4]);
        assertEquals(0, RaceCanvas.hiScores.bestLaps[4]);
        p.stop();
    }
}
