/*
 * Follows a car around a closed loop of checkpoints read from a text resource, timing laps and
 * split points, and also runs the vehicle-select, track-select, race-summary and unlock screens
 * around a race. loadCheckpoints must run first, because it sizes the arrays and resets the
 * counters that update, saveState and loadState rely on. Each frame, update moves
 * currentCheckpoint forward along successor links or back along predecessor links, records lap
 * times and splits against RaceCanvas.hiScores, and flags driving the wrong way. After the final
 * lap it sets finished, and 3000 ms later endRace submits the total, may unlock a track or vehicle
 * and opens the summary screen. handleInput and render share the static screen and menuCursor, and
 * the many static timers are shared by every instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RaceTracker {

    /**
     * Owning canvas; endRace, handleInput and render read and change its track, vehicle, unlock
     * and selection fields.
     */
    public RaceCanvas game;

    /**
     * lapCount counts start-line crossings and drops by one when the car backs over checkpoint 0,
     * so it can fall below maxLap.
     */
    public int checkpointCount, lapsPerRace, lapCount;
    /**
     * Checkpoint positions are stored as the file value shifted left by 4 (times 16), the same
     * scale as the car coordinates passed to update.
     */
    public int[] checkpointX;
    public int[] checkpointY;
    /**
     * Facing direction of each checkpoint, on the 0..360 scale used by isPast and by the wrong-way
     * test in update.
     */
    public short[] checkpointAngle;
    /**
     * A value above 0 makes the checkpoint a split point: the first time it is reached, raceTime
     * is stored in lapTimes.
     */
    public short[] checkpointTimed;
    /**
     * Copied into displayTimer when car 0 reaches this checkpoint.
     */
    public byte[] checkpointSpeed;
    /**
     * Successor indices per checkpoint. Link A is always used as an array index, while link B may
     * be -1 for none.
     */
    public byte[] checkpointLinkA;
    public byte[] checkpointLinkB;

    /**
     * Predecessors, built by inverting the successor links. Only two are kept per checkpoint: a
     * third one overwrites linksB. A value of -1 means none.
     */
    public byte[] linksA, linksB;

    /**
     * timeIndex is the next free slot in lapTimes and also indexes the matching savedTimes entry.
     */
    public int timedCount, timeIndex;
    /**
     * lapTimes holds raceTime at each split reached for the first time. lapDurations holds one
     * duration per lap, filled when the start line is crossed.
     */
    public int[] lapTimes, lapDurations;

    /**
     * Static, set only by loadLapTimes when a stored split record of the right length was fully
     * read.
     */
    public static boolean hasSavedTimes;
    public int[] savedTimes;
    /**
     * raceTime minus the saved split at the latest split point, so a positive value means slower
     * than the stored run.
     */
    public int timeDelta;

    /**
     * lapStartTime is the raceTime when the current lap began. bestLapIndex is the lap that set a
     * lap record, or -1. bestCheckpoint is the furthest checkpoint reached within maxLap.
     */
    public int lapStartTime, bestLapIndex, currentCheckpoint, bestCheckpoint;
    /**
     * Together with bestCheckpoint, marks the furthest progress so far, so splits are recorded
     * only on ground not yet covered.
     */
    public int maxLap;

    /**
     * turning is true while update judges the car to be heading away from the route, and turnTimer
     * adds up the ms spent that way. elapsedTime counts ms since car 0 last advanced a checkpoint.
     */
    public static boolean turning;
    public static int turnTimer, displayTimer, elapsedTime;
    public static boolean finished;
    /**
     * Result of the last hiScores.submitTime call; -1 means no record. endRace overwrites the lap
     * result with the total-time result.
     */
    public int recordIndex;

    /**
     * timeLeft starts at 540000 and counts down once startDelay (2990) has run out. raceTime stops
     * growing once timeLeft is negative.
     */
    public static int timeLeft, startDelay, raceTime, summaryTimer, bonusTimer;
    /**
     * Vehicle unlocked by the last race, or -1. A value of 0..2 makes the summary screen continue
     * to screen 5.
     */
    public int unlockedIndex;
    /**
     * Screen codes used here: 1 vehicle select, 2 track select, 4 race summary, 5 unlock. Any
     * other value draws nothing in render.
     */
    public static byte screen;

    /**
     * On the track screen, row 0 picks the track and row 1 toggles savedMode (day or night).
     */
    public static int menuCursor;

    public RaceTracker(RaceCanvas game) {
        this.game = game;
    }

    /**
     * Parses the track file, builds the forward and backward checkpoint graph and resets all race
     * counters. Any exception is passed to GameUtil.reportError, which can leave the fields
     * part-filled.
     */
    public final void loadCheckpoints(String track, int laps) {
        try {
            lapsPerRace = laps;
            lapDurations = new int[lapsPerRace];
            timedCount = 0;
            // The file is read with a single read call into a 2000-char buffer, so at most 2000
            // characters are parsed.
            Reader reader = new InputStreamReader(getClass().getResourceAsStream("/" + track + ".txt"));
            char[] buffer = new char[2000];
            int len = reader.read(buffer);
            reader.close();
            // The layout is a count, then seven ';'-separated values per checkpoint: x, y, angle,
            // speed, timed, linkA, linkB.
            String[] parts = GameUtil.split(new String(buffer, 0, len), ';');
            int idx = 0;
            checkpointCount = GameUtil.parseIntSafe(parts[idx++]);
            checkpointX = new int[checkpointCount];
            checkpointY = new int[checkpointCount];
            checkpointAngle = new short[checkpointCount];
            checkpointSpeed = new byte[checkpointCount];
            checkpointTimed = new short[checkpointCount];
            checkpointLinkA = new byte[checkpointCount];
            checkpointLinkB = new byte[checkpointCount];
            // Both predecessor tables start at -1 so the inversion below can tell an empty slot
            // from checkpoint 0.
            linksA = new byte[checkpointCount];
            linksB = new byte[checkpointCount];
            for (int i = 0; i < checkpointCount; i++) {
                linksA[i] = -1;
                linksB[i] = -1;
            }
            for (int i = 0; i < checkpointCount; i++) {
                checkpointX[i] = GameUtil.parseIntSafe(parts[idx++]) << 4;
                checkpointY[i] = GameUtil.parseIntSafe(parts[idx++]) << 4;
                checkpointAngle[i] = (short) GameUtil.parseIntSafe(parts[idx++]);
                checkpointSpeed[i] = (byte) GameUtil.parseIntSafe(parts[idx++]);
                checkpointTimed[i] = (short) GameUtil.parseIntSafe(parts[idx++]);
                checkpointLinkA[i] = (byte) GameUtil.parseIntSafe(parts[idx++]);
                checkpointLinkB[i] = (byte) GameUtil.parseIntSafe(parts[idx++]);
                if (checkpointTimed[i] > 0) {
                    timedCount++;
                }
                // Registers i as a predecessor of its successors, filling slot A first, then slot
                // B. linkA is used directly as an index here.
                if (linksA[checkpointLinkA[i]] == -1) {
                    linksA[checkpointLinkA[i]] = (byte) i;
                } else {
                    linksB[checkpointLinkA[i]] = (byte) i;
                }
                if (checkpointLinkB[i] != -1) {
                    if (linksA[checkpointLinkB[i]] == -1) {
                        linksA[checkpointLinkB[i]] = (byte) i;
                    } else {
                        linksB[checkpointLinkB[i]] = (byte) i;
                    }
                }
            }
            // Every checkpoint needs at least one predecessor for the backward step in update; a
            // gap is only printed.
            for (int i = 0; i < checkpointCount; i++) {
                if (linksA[i] == -1) {
                    System.out.println("Poprzedni checkpoint error");
                }
            }
            // One split slot per timed checkpoint per lap, plus one. For example, 3 laps and 2
            // timed checkpoints give 7 slots.
            lapTimes = new int[lapsPerRace * timedCount + 1];
            lapCount = 0;
            currentCheckpoint = 0;
            timeIndex = 0;
            maxLap = 0;
            bestCheckpoint = 0;
            // Race start: a 2990 ms countdown, a 540000 ms time budget and no recorded lap, record
            // or display.
            startDelay = 2990;
            raceTime = 0;
            lapStartTime = 0;
            timeLeft = 540000;
            bestLapIndex = -1;
            bonusTimer = 0;
            turning = false;
            finished = false;
            displayTimer = -1;
            // Must come after lapTimes is sized, because loadLapTimes accepts saved splits only
            // when their count matches lapTimes.length.
            loadLapTimes();
        } catch (Exception e) {
            GameUtil.reportError(e, "Checkpoint file " + track);
        }
    }

    /**
     * Called each frame with the car position and heading and the frame time dt. It runs the
     * countdown and timers, moves currentCheckpoint forward or back, records laps and splits, and
     * sets the wrong-way flag. carId 0 also drives the display timers; carId 1 only runs the
     * clocks.
     */
    public final void update(int carX, int carY, int angle, int carId, int dt) {
        // Once finished, only the summary delay runs; after 3000 ms endRace(true) submits the
        // result.
        if (finished) {
            summaryTimer += dt;
            if (summaryTimer >= 3000) {
                endRace(true);
            }
            return;
        }
        // Nothing but startDelay moves until it reaches 0 or below.
        if (startDelay > 0) {
            startDelay -= dt;
        } else {
            if (timeLeft >= 0) {
                raceTime += dt;
            }
            elapsedTime += dt;
            timeLeft -= dt;
        }
        if (bonusTimer > 0) {
            bonusTimer -= dt;
        }
        // Checkpoint progress and the wrong-way test stop once the time budget is used up, and
        // never run for carId 1.
        if (timeLeft >= 0 && carId != 1) {
            // Forward step: once the car is past its current checkpoint, the nearer of the two
            // successors becomes the candidate.
            if (isPast(currentCheckpoint, carX, carY)) {
                int linkA = checkpointLinkA[currentCheckpoint];
                int linkB = checkpointLinkB[currentCheckpoint];
                int dx = checkpointX[linkA] - carX;
                int dy = checkpointY[linkA] - carY;
                int distSq = dx * dx + dy * dy;
                int minDist;
                if (linkB >= 0) {
                    int dx2 = checkpointX[linkB] - carX;
                    int dy2 = checkpointY[linkB] - carY;
                    minDist = dx2 * dx2 + dy2 * dy2;
                    if (minDist < distSq) {
                        linkA = linkB;
                        distSq = minDist;
                    }
                }
                // The car must also be past the candidate and within 128 units of it (16384 is 128
                // squared, which is 8 units in file scale).
                if (isPast(linkA, carX, carY) && distSq < 16384) {
                    currentCheckpoint = linkA;
                    if (carId == 0) {
                        displayTimer = checkpointSpeed[currentCheckpoint];
                        elapsedTime = 0;
                    }
                    // Reaching checkpoint 0 ends a lap. The lap is timed and submitted only when
                    // lapCount equals maxLap, so a lap re-crossed after backing over the line is
                    // not timed twice.
                    if (currentCheckpoint == 0) {
                        if (lapCount == maxLap) {
                            lapDurations[lapCount] = raceTime - lapStartTime;
                            recordIndex = RaceCanvas.hiScores.submitTime(game.currentTrack, game.vehicle, lapDurations[lapCount], true);
                            if (recordIndex != -1) {
                                bestLapIndex = lapCount;
                            }
                            lapStartTime = raceTime;
                        }
                        lapCount++;
                    }
                    // Example: a new lap makes lapCount exceed maxLap, so the mark moves to
                    // (lapCount, 0). Returning to checkpoint 0 after a reverse gives lapCount
                    // equal to maxLap and 0 is not above bestCheckpoint, so no split repeats.
                    if (lapCount > maxLap || (lapCount == maxLap && currentCheckpoint > bestCheckpoint)) {
                        maxLap = lapCount;
                        bestCheckpoint = currentCheckpoint;
                        if (checkpointTimed[currentCheckpoint] > 0) {
                            if (currentCheckpoint == 0) {
                                bonusTimer = 3200;
                                displayTimer = 20;
                            }
                            // The split is stored by absolute raceTime, not by lap-relative time,
                            // and is compared with the saved split at the same index.
                            lapTimes[timeIndex] = raceTime;
                            if (hasSavedTimes) {
                                timeDelta = raceTime - savedTimes[timeIndex];
                            }
                            timeIndex++;
                        }
                    }
                    // Finishing happens on the lapsPerRace-th crossing of checkpoint 0. finishRace
                    // only sets the flags, and the return skips the wrong-way test for this frame.
                    if (lapCount == lapsPerRace) {
                        finishRace();
                        return;
                    }
                }
            } else {
                // Backward step: when the car is not past its current checkpoint, the nearer
                // predecessor is taken if the car is behind it and within the same 128-unit
                // radius.
                int linkA = linksA[currentCheckpoint];
                int linkB = linksB[currentCheckpoint];
                int dx = checkpointX[linkA] - carX;
                int dy = checkpointY[linkA] - carY;
                int minDist;
                int distSq = dx * dx + dy * dy;
                if (linkB >= 0) {
                    int dx2 = checkpointX[linkB] - carX;
                    int dy2 = checkpointY[linkB] - carY;
                    minDist = dx2 * dx2 + dy2 * dy2;
                    if (minDist < distSq) {
                        linkA = linkB;
                        distSq = minDist;
                    }
                }
                if (!isPast(linkA, carX, carY) && distSq < 16384) {
                    // Backing over the start line takes back the lap counted on crossing it.
                    // maxLap stays put, which is what stops a second timing when the line is
                    // crossed again.
                    if (currentCheckpoint == 0) {
                        lapCount--;
                    }
                    currentCheckpoint = linkA;
                }
            }
            // Wrong-way test: it runs only when the heading is more than 90 degrees off the
            // checkpoint angle, and then only if both successors lie more than 105 degrees off the
            // heading.
            turning = false;
            // Wraps the difference into 0..359 for angle and checkpoint angle in 0..359. For
            // example, angle 10 with checkpoint angle 300 gives -290, then 70, so the test is
            // skipped.
            int rel = angle - checkpointAngle[currentCheckpoint];
            if (rel < 0) {
                rel += 360;
            }
            if (rel > 90 && rel < 270) {
                int link = checkpointLinkA[currentCheckpoint];
                int diff;
                int norm = Trig.atan2(checkpointX[link] - carX, checkpointY[link] - carY);
                diff = norm - angle;
                if (diff < 0) {
                    diff += 360;
                }
                // If linkB is -1, diff keeps the linkA result, so a single successor decides on
                // its own.
                if (diff > 105 && diff < 255) {
                    link = checkpointLinkB[currentCheckpoint];
                    if (link >= 0) {
                        norm = Trig.atan2(checkpointX[link] - carX, checkpointY[link] - carY);
                        diff = norm - angle;
                        if (diff < 0) {
                            diff += 360;
                        }
                    }
                    if (diff > 105 && diff < 255) {
                        turning = true;
                        turnTimer += dt;
                    }
                }
            }
            // turnTimer measures only an unbroken stretch of wrong-way frames and restarts at 0
            // when one frame passes the test.
            if (!turning) {
                turnTimer = 0;
            }
        }
    }

    // True when the point lies on the checkpoint or in the half-plane its angle faces
    private boolean isPast(int cp, int x, int y) {
        // A car exactly on the checkpoint counts as past, which avoids asking for the bearing of a
        // zero vector.
        boolean past = false;
        if (x == checkpointX[cp] && y == checkpointY[cp]) {
            past = true;
        } else {
            int rel = Trig.atan2(x - checkpointX[cp], y - checkpointY[cp]) - checkpointAngle[cp];
            // rel lies between -359 and 359, so these three ranges together mean within 90 degrees
            // of the facing. For example, facing 0 with a bearing of 45 is past, and a bearing of
            // 180 is not.
            if (rel < -270 || (rel > -90 && rel < 90) || rel > 270) {
                past = true;
            }
        }
        return past;
    }

    /**
     * Writes the race progress in a fixed order that loadState reads back. Counters and indices
     * are stored as single bytes, so values above 127 do not survive. Array lengths are not
     * written.
     */
    public final void saveState(DataOutputStream out)
            throws Exception {
        out.writeInt(timeLeft);
        out.writeInt(startDelay);
        out.writeInt(raceTime);
        out.writeInt(summaryTimer);
        out.writeByte((byte) currentCheckpoint);
        out.writeByte((byte) lapCount);
        out.writeByte((byte) bestCheckpoint);
        out.writeByte((byte) maxLap);
        out.writeByte((byte) timeIndex);
        out.writeInt(timeDelta);
        out.writeInt(lapStartTime);
        out.writeByte((byte) bestLapIndex);
        out.writeByte((byte) displayTimer);
        out.writeInt(elapsedTime);
        out.writeBoolean(finished);
        // The reader must already have arrays of the same sizes, which means the same track and
        // lap count.
        for (int i = 0; i < lapsPerRace; i++) {
            out.writeInt(lapDurations[i]);
        }
        for (int i = 0; i < lapTimes.length; i++) {
            out.writeInt(lapTimes[i]);
        }
    }

    /**
     * Reads the fields in exactly the order saveState wrote them. loadCheckpoints for the same
     * track and laps must run first so lapDurations and lapTimes have matching lengths. The signed
     * byte reads restore -1 for bestLapIndex and displayTimer.
     */
    public final void loadState(DataInputStream in)
            throws Exception {
        timeLeft = in.readInt();
        startDelay = in.readInt();
        raceTime = in.readInt();
        summaryTimer = in.readInt();
        currentCheckpoint = in.readByte();
        lapCount = in.readByte();
        bestCheckpoint = in.readByte();
        maxLap = in.readByte();
        timeIndex = in.readByte();
        timeDelta = in.readInt();
        lapStartTime = in.readInt();
        bestLapIndex = in.readByte();
        displayTimer = in.readByte();
        elapsedTime = in.readInt();
        finished = in.readBoolean();
        for (int i = 0; i < lapsPerRace; i++) {
            lapDurations[i] = in.readInt();
        }
        for (int i = 0; i < lapTimes.length; i++) {
            lapTimes[i] = in.readInt();
        }
    }

    /**
     * The record holds one count byte followed by that many ints, keyed "Time_<track>_<vehicle>",
     * which is the layout loadLapTimes reads. Failures are only printed.
     */
    private void saveLapTimes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baos);
            // The count is one byte, which limits the stored array to 127 entries for a matching
            // signed read back.
            dout.writeByte((byte) lapTimes.length);
            for (int i = 0; i < lapTimes.length; i++) {
                dout.writeInt(lapTimes[i]);
            }
            GameUtil.writeRecord("Time_" + game.currentTrack + "_" + game.vehicle, baos.toByteArray());
            // DataOutputStream writes straight through to baos, so the array taken before close is
            // already complete.
            dout.close();
        } catch (Exception e) {
            System.out.println("Save Time Error " + game.currentTrack + " " + game.vehicle);
        }
    }

    /**
     * Saved splits are used only when hiScores already has a positive best time for this track
     * and vehicle, and only if the stored count equals lapTimes.length. hasSavedTimes becomes true
     * only after every value is read, so a short record leaves it false.
     */
    private void loadLapTimes() {
        hasSavedTimes = false;
        // Without a positive best total for this track and vehicle, no saved splits are used.
        int value = RaceCanvas.hiScores.getTime(game.currentTrack, game.vehicle, false);
        if (value <= 0) {
            return;
        }
        byte[] buf = GameUtil.readRecord("Time_" + game.currentTrack + "_" + game.vehicle);
        if (buf == null || buf.length == 0) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            // readByte is signed, matching the byte count written by saveLapTimes.
            int count = dis.readByte();
            if (count == lapTimes.length) {
                savedTimes = new int[count];
                for (int i = 0; i < count; i++) {
                    savedTimes[i] = dis.readInt();
                }
                hasSavedTimes = true;
            }
        } catch (Exception e) {
            // savedTimes is cleared, and hasSavedTimes is still false because it is set only after
            // the loop.
            System.out.println("LOAD TIMES - ERROR");
            savedTimes = null;
        }
    }

    /**
     * update sees finished on the next frame and counts summaryTimer up to 3000 before calling
     * endRace(true).
     */
    private static void finishRace() {
        finished = true;
        summaryTimer = 0;
    }

    /**
     * Submits the total raceTime, flagged false, whereas update submits lap times flagged true.
     * Splits are saved only for a completed race that set a record. The next track is unlocked and
     * selected unless this was the last one. Tracks 1 and 3 unlock vehicles 1 and 2, and the
     * unlockedIndex set here later sends the summary on to screen 5.
     */
    private void endRace(boolean complete) {
        game.raceState = 0;
        // This overwrites the lap-record result from update, so recordIndex now reflects the total
        // time that render's summary checks.
        recordIndex = RaceCanvas.hiScores.submitTime(game.currentTrack, game.vehicle, raceTime, false);
        if (complete && recordIndex != -1) {
            saveLapTimes();
        }
        RaceCanvas.hiScores.saveRecords();
        // Example: with 5 tracks, finishing track 3 unlocks and selects track 4, while finishing
        // track 4 changes neither.
        if (game.currentTrack < game.trackCount - 1) {
            if (game.trackUnlocked[game.currentTrack + 1] == 0) {
                game.trackUnlocked[game.currentTrack + 1] = 1;
            }
            game.selectedTrack = game.currentTrack + 1;
        }
        unlockedIndex = -1;
        if (game.currentTrack == 1 && game.vehicleUnlocked[1] == 0) {
            game.vehicleUnlocked[1] = 1;
            game.selectedVehicle = 1;
            unlockedIndex = 1;
        }
        if (game.currentTrack == 3 && game.vehicleUnlocked[2] == 0) {
            game.vehicleUnlocked[2] = 1;
            game.selectedVehicle = 2;
            unlockedIndex = 2;
        }
        // The summary screen restarts its blink cycle from 0.
        screen = 4;
        summaryTimer = 0;
        game.setScreen(15);
    }

    /**
     * Ends the race without finishing it. Each lap not yet timed (duration 0 or less) is charged
     * 180000 ms, and raceTime becomes the sum. For example, laps {60000, 0, 0} give 420000.
     * endRace(false) then submits that total but saves no splits.
     */
    public final void startRace() {
        raceTime = 0;
        for (int i = 0; i < lapsPerRace; i++) {
            if (lapDurations[i] <= 0) {
                lapDurations[i] = 180000;
            }
            raceTime += lapDurations[i];
        }
        endRace(false);
    }

    /**
     * Reads game.keyAction once per call. Input is ignored when keyConsumed is set or the key is
     * 0, except that the summary blink timer still advances.
     */
    public final void handleInput() {
        int key = game.keyAction;
        if (screen == 4) {
            // Advances the timer behind the blinking record label in render, whether or not a key
            // was pressed.
            summaryTimer += RaceCanvas.frameTime;
        }
        // Codes -6, -5 and 5 confirm, -7 goes back, -3 and 4 step left, and -4 and 6 step right.
        if (!game.keyConsumed && key != 0) {
            if (screen == 4) {
                if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
                    // Confirming the summary opens the unlock screen only when endRace set
                    // unlockedIndex; otherwise it goes straight to car select.
                    if (unlockedIndex >= 0 && unlockedIndex < 3) {
                        screen = 5;
                        game.resetInput();
                        game.setPauseTimer(250);
                    } else {
                        game.setPauseTimer(250);
                        game.openCarSelect();
                    }
                }
                // Back on the summary replays the same track, vehicle and variant.
                if (key == -7) {
                    game.startTrack(game.currentTrack, game.vehicle, game.variant);
                }
                return;
            } else if (screen == 5) {
                if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
                    game.setPauseTimer(250);
                    game.openCarSelect();
                }
                return;
            } else if (screen == 2 || screen == 1) {
                // On both select screens, input is reset before any key is handled.
                game.resetInput();
                if (screen == 1) {
                    // Vehicle select moves on to track select only for an unlocked vehicle, and
                    // always starts with the track row.
                    if ((key == -6 || key == -5 || key == Canvas.KEY_NUM5) && game.vehicleUnlocked[game.selectedVehicle] != 0) {
                        screen = 2;
                        menuCursor = 0;
                    }
                    if (key == -7) {
                        game.openMenu(0, 1);
                    }
                } else if (screen == 2) {
                    if ((key == -6 || key == -5 || key == Canvas.KEY_NUM5) && game.trackUnlocked[game.selectedTrack] != 0) {
                        game.restartTrack();
                    }
                    if (key == -7) {
                        screen = 1;
                    }
                    // Up and down switch between the two rows, but only while the selected track
                    // is unlocked; (cursor + 1) & 1 alternates 0 and 1.
                    if ((key == -1 || key == -2 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) && game.trackUnlocked[game.selectedTrack] != 0) {
                        menuCursor = (menuCursor + 1) & 1;
                    }
                }
                // Left gives direction -1 and right gives +1. On the mode row, either direction
                // simply toggles savedMode.
                if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                    int direction = 1;
                    if (key == -3 || key == Canvas.KEY_NUM4) {
                        direction = -1;
                    }
                    if (screen == 2) {
                        if (menuCursor == 0) {
                            // Java's % keeps the sign, so a negative result is wrapped. For
                            // example, with trackCount 5, going left from 0 gives -1, then 4.
                            game.selectedTrack = (game.selectedTrack + direction) % game.trackCount;
                            if (game.selectedTrack < 0) {
                                game.selectedTrack += game.trackCount;
                            }
                        }
                        if (menuCursor == 1) {
                            game.savedMode = ((game.savedMode + 1) & 1);
                        }
                    }
                    if (screen == 1) {
                        // The vehicle choice cycles over three vehicles the same way, locked ones
                        // included. Locked vehicles are blocked only when confirming.
                        game.selectedVehicle = (game.selectedVehicle + direction) % 3;
                        if (game.selectedVehicle < 0) {
                            game.selectedVehicle += 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the screen selected by the static screen, over the common background.
     */
    public final void render(Graphics g) {
        int step;
        int selection;
        // Anchors follow MIDP Graphics: 17 is HCENTER|TOP, 20 is LEFT|TOP, 24 is RIGHT|TOP and 3
        // is HCENTER|VCENTER.
        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        g.setColor(0xffffff);
        GameImages.drawBackground(g);
        switch (screen) {
            case 1:
                g.drawString("SELECT VEHICLE", RaceCanvas.centerX, 6, 17);
                g.drawImage(GameImages.leftArrow, 40, Fonts.levelBounds[0] + 4, 17);
                g.drawImage(GameImages.rightArrow, 200, Fonts.levelBounds[0] + 4, 17);
                g.setColor(0x222233);
                g.drawString(Strings.names[game.selectedVehicle], RaceCanvas.centerX, Fonts.levelBounds[0], 17);
                g.drawImage(GameImages.cars[game.selectedVehicle], RaceCanvas.centerX, 190, 3);
                if (game.vehicleUnlocked[game.selectedVehicle] != 0) {
                    step = 3;
                } else {
                    g.drawImage(GameImages.locked, RaceCanvas.centerX, 190, 3);
                    step = -1;
                }
                // Passes -1 instead of 3 when the vehicle is locked, matching handleInput, which
                // refuses to confirm a locked vehicle.
                MenuScreen.drawSoftKeys(g, step, 1);
                break;
            case 4:
                g.drawString("RACE SUMMARY", RaceCanvas.centerX, 6, 17);
                g.setColor(0x222233);
                g.drawString(game.trackNames[game.currentTrack], RaceCanvas.centerX, Fonts.altBounds[0], 17);
                // Shows the total race time, then the split difference when saved splits were
                // loaded. altBounds needs 3 + lapsPerRace rows for the lap list and a row 6 for
                // the label.
                GameImages.drawTime(g, raceTime, 0, RaceCanvas.centerX, Fonts.altBounds[1], 17);
                if (hasSavedTimes) {
                    GameImages.drawTime(g, timeDelta, 1, RaceCanvas.centerX, Fonts.altBounds[2], 17);
                }
                for (int i = 0; i < lapsPerRace; i++) {
                    g.drawString("Lap " + (i + 1) + ":", Fonts.summaryColumnX[0], Fonts.altBounds[3 + i], 20);
                    GameImages.drawTime(g, lapDurations[i], -2, Fonts.summaryColumnX[1], Fonts.altBounds[3 + i], 24);
                }
                g.setColor(0xff0000);
                if (bestLapIndex >= 0 || recordIndex >= 0) {
                    // 3000 ms cycle with two 750 ms windows (0..749 and 1500..2249), with a blank
                    // string in between. With both records the label alternates BEST TIME and BEST
                    // LAP; with one record it shows that label in both windows.
                    int phase = summaryTimer % 3000;
                    String label = "";
                    if (phase < 750) {
                        label = recordIndex >= 0 ? "BEST TIME" : "BEST LAP";
                    }
                    if (phase >= 1500 && phase < 2250) {
                        label = bestLapIndex >= 0 ? "BEST LAP" : "BEST TIME";
                    }
                    g.drawString(label, RaceCanvas.centerX, Fonts.altBounds[6], 17);
                }
                MenuScreen.drawSoftKeys(g, 0, 6);
                break;
            case 2:
                g.drawString("SELECT TRACK", RaceCanvas.centerX, 6, 17);
                // The arrows follow menuCursor, so they mark the track row or the mode row.
                g.drawImage(GameImages.leftArrow, 40, Fonts.levelBounds[menuCursor] + 4, 17);
                g.drawImage(GameImages.rightArrow, 200, Fonts.levelBounds[menuCursor] + 4, 17);
                g.setColor(0x222233);
                g.drawString(game.trackNames[game.selectedTrack], RaceCanvas.centerX, Fonts.levelBounds[0], 17);
                // For a locked track, the rows after the name are drawn in the dimmer colour.
                if (game.trackUnlocked[game.selectedTrack] == 0) {
                    g.setColor(0x334444);
                }
                g.drawString(game.savedMode == 0 ? "TIME: DAY" : "TIME: NIGHT", RaceCanvas.centerX, Fonts.levelBounds[1], 17);
                g.drawString("BEST TIME:", RaceCanvas.centerX, Fonts.levelBounds[2], 17);
                // Best total (false) and best lap (true) for the selected track and vehicle pair,
                // not the current race.
                GameImages.drawTime(g, RaceCanvas.hiScores.getTime(game.selectedTrack, game.selectedVehicle, false), -2, RaceCanvas.centerX, Fonts.levelBounds[3], 17);
                g.drawString("BEST LAP:", RaceCanvas.centerX, Fonts.levelBounds[4], 17);
                GameImages.drawTime(g, RaceCanvas.hiScores.getTime(game.selectedTrack, game.selectedVehicle, true), -2, RaceCanvas.centerX, Fonts.levelBounds[5], 17);
                if (game.trackUnlocked[game.selectedTrack] != 0) {
                    selection = 3;
                } else {
                    g.drawImage(GameImages.locked, RaceCanvas.centerX, 190, 3);
                    selection = -1;
                }
                MenuScreen.drawSoftKeys(g, selection, 1);
                break;
            case 5:
                g.drawString("UNLOCKED", RaceCanvas.centerX, 6, 17);
                // unlockedIndex is at least 0 here, because handleInput enters screen 5 only for
                // values 0..2.
                g.drawImage(GameImages.cars[unlockedIndex], RaceCanvas.centerX, 190, 3);
                MenuScreen.drawSoftKeys(g, 0, -1);
                break;
            case 3:
            // Screen 3 and unknown values leave only the background, with no soft keys.
            default:
                return;
        }
    }
}
