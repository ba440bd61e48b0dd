/*
 * Loads and draws the in-race cockpit for the car type in the static carType. The constructor
 * copies carType from RaceCanvas.car and reads the per-car table resource into kokpitData. The
 * static loadImages reads carType, so a Cockpit must be built first. Each frame, updateNeedle
 * eases the needle toward a value derived from car velocity and updateFrame picks a steering image
 * from the car's slide. Both store their results in fields that draw renders, along with the race
 * clock and the status images chosen from RaceTracker state.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the cockpit overlay, speed needle, race clock and status images for the car type taken
 * from RaceCanvas.car.
 */
public final class Cockpit {

    public RaceCanvas game;
    public Sled car;
    public short[][] kokpitData;
    public int width;
    public int needle;
    public int frame;
	/**
	 * Steering images per car type; type 2 loads two more images after these for its airborne
	 * frames.
	 */
	public static final int[] frameCounts = {5, 5, 4};    
    /**
     * Multiplies the slide in updateFrame, so type 0 maps a given slide to the opposite side from
     * types 1 and 2.
     */
    public static final byte[] frameDirs = {-1, 1, 1};
    public static int carType;

    /**
     * Horizontal position of mirrored steering images, per car type.
     */
    public static final int[] regionOffsets = {-6, 4, 0};
    /**
     * Per car type, y positions passed to drawTime: [0] race clock, [1] time delta, [2] lap time
     * below a delta, [3] lap time when no delta is shown.
     */
    public static final int[][] positions = {{12, 32, 54, 34}, {8, 28, 50, 30}, {8, 28, 50, 30}};
    /**
     * Centre points of status images drawn with anchor 3: [0] symbols, [1] count-down, time-up,
     * off-road and wrong-way images, [2] checkpoint image, [3] finish image.
     */
    public static final int[] digitX = {120, 120, 120, 120};
    public static final int[] digitY = {64, 74, 74, 86};
    /**
     * Needle pivot x, 35 pixels left of the right edge, under the odometer drawn right-aligned at
     * screenWidth.
     */
    public static final int needleX = RaceCanvas.screenWidth - 5 - 30;
    public static final int[] offsets = {0, 0, 0};
    /**
     * Smallest table value subtracted from a single-row table, or 0 when the table has several
     * rows.
     */
    public static int minOffset;

    public Cockpit(RaceCanvas root) {
        game = root;
        car = RaceCanvas.car;
        carType = car.kind;
        // -100 marks the needle as unset, so the first updateNeedle call snaps to its target
        // instead of sweeping.
        needle = -100;
        loadKokpit();
    }

    /**
     * Types other than 2 need the base image and every steering image, and any failure there
     * reaches the caller. The top and side layers are optional and are left null when missing.
     */
    public static void loadImages() throws Exception {
        if (carType != 2) {
            GameImages.kokpitBase = Image.createImage("/k" + carType + "_d.png");
            try {
                GameImages.kokpitTop = Image.createImage("/k" + carType + "_t.png");
            } catch (Exception e) {
                GameImages.kokpitTop = null;
            }
            try {
                GameImages.kokpitSide = Image.createImage("/k" + carType + "_l.png");
            } catch (Exception e) {
                GameImages.kokpitSide = null;
            }
            GameImages.kokpitFrames = new Image[frameCounts[carType]];
            for (int i = 0; i < frameCounts[carType]; i++) GameImages.kokpitFrames[i] = Image.createImage("/kr" + carType + "_" + i + ".png");
            return;
        }
        // car type 2 has two extra frames shown while airborne
        GameImages.kokpitFrames = new Image[frameCounts[carType] + 2];
        for (int i = 0; i < GameImages.kokpitFrames.length; i++) GameImages.kokpitFrames[i] = Image.createImage("/kr" + carType + "_" + i + ".png");
    }

    private void loadKokpit() {
        DataInputStream dis = null;
        try {
            // Starts above any unsigned byte value, so the first entry always lowers it.
            minOffset = 320;

            int k;
            int i;
            dis = new DataInputStream(getClass().getResourceAsStream("/kok" + carType + ".tab"));
            // The first byte is the row count; zero or less leaves kokpitData null, and the
            // finally block still closes the stream.
            if ((i = dis.readByte()) <= 0) return;
            width = 240;
            k = width >> 1;
            kokpitData = new short[i][k];
            for (int j = 0; j < i; j++) {
                // Each row starts with its width, which must be 240, followed by 120 unsigned
                // bytes.
                if (dis.readShort() != width) throw new Exception("Kokpit Width");
                for (int l = 0; l < k; l++) {
                    int b = dis.readByte();
                    // readByte is signed, so a stored 200 arrives as -56 and is restored to 200.
                    if (b < 0) b += 256;
                    kokpitData[j][l] = (short) b;
                    kokpitData[j][l] -= offsets[carType];
                    if (minOffset > kokpitData[j][l]) minOffset = kokpitData[j][l];
                }

            }
            // A single row is shifted so its smallest entry becomes 0, with the shift kept in
            // minOffset; values 30..90 become 0..60 with minOffset 30. Several rows keep the
            // values as read.
            if (i != 1) minOffset = 0;
            else for (int l = 0; l < k; l++) kokpitData[0][l] -= minOffset;

            return;
        } catch (Exception e) {
            // Load failures are reported, not thrown, so any rows already filled stay as they are.
            GameUtil.reportError(e, "Tablica kokpitu " + carType);
            return;
        } finally {
            // Any failure while closing is ignored, including a stream that never opened.
            try {
                dis.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final void updateNeedle(int time) {
        // The target is 220 at rest and falls by 200 as speed reaches 14336 in either direction;
        // velocity 7168 gives 220 - 100 = 120.
        int targetNeedle = 220 + 200 * -Math.abs(car.velocity) / 14336;
        if (needle == -100) {
            needle = targetNeedle;
            return;
        }
        // limit how far the needle moves per update
        int speed = time * 140 >> 10;
        // With time 100 the step is 14000 >> 10 = 13, so the needle moves 13 toward the target, or
        // lands on it when within 13.
        if (targetNeedle - needle < -speed) needle -= speed;
        else if (targetNeedle - needle <= speed) needle = targetNeedle;
        else needle += speed;
    }

    public final void updateFrame() {
        // While car.state is not 0, type 2 uses the frames after its steering set: airTime 0 gives
        // frame 4, and 250 or more gives 5, the cap.
        if (carType == 2 && car.state != 0) {
            frame = frameCounts[carType] + car.airTime / 250;
            if (frame >= frameCounts[carType] + 2) frame = frameCounts[carType] + 2 - 1;
            // A negative frame tells draw to mirror image -frame.
            if (car.slideDisplay < 0) frame = -frame;
            return;
        }
        // In this case the slide range -maxSlide..maxSlide is spread over 0..frameCounts.
        if (frameDirs[carType] == 0) frame = (car.slideDisplay + car.maxSlide) * frameCounts[carType] / (car.maxSlide << 1);
        else frame = frameDirs[carType] * car.slideDisplay * frameCounts[carType] / car.maxSlide;
        // Clamps to ±(count - 1) so the index stays within kokpitFrames.
        if (frame >= frameCounts[carType]) frame = frameCounts[carType] - 1;
        if (frame <= -frameCounts[carType]) frame = -(frameCounts[carType] - 1);
    }

    public final void draw(Graphics g) {
        // Anchor 36 is BOTTOM|LEFT, so layers rest on row 319; anchor 20 is TOP|LEFT.
        if (GameImages.kokpitBase != null) g.drawImage(GameImages.kokpitBase, 0, 319, 36);
        if (GameImages.kokpitTop != null) g.drawImage(GameImages.kokpitTop, 0, 0, 20);
        // The side layer's bottom edge meets the top of the base image, so this line needs
        // kokpitBase loaded.
        if (GameImages.kokpitSide != null) g.drawImage(GameImages.kokpitSide, 0, (319 - GameImages.kokpitBase.getHeight()), 36);
        if (frame >= 0) g.drawImage(GameImages.kokpitFrames[frame], 0, 319, 36);
        else {
            // negative frames are drawn mirrored
            Image image = GameImages.kokpitFrames[-frame];
            int dx = regionOffsets[carType];
            // regionOffsets shifts the mirrored image for each car type.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, dx,
                    319, 36);
        }
        g.drawImage(GameImages.odometer, RaceCanvas.screenWidth, 0, 24);
        g.setColor(0xEE4422);
        // The needle is 18 units long, and shifting right by 10 divides each product by 1024.
        int dx = Trig.cos(needle) * 18 >> 10;
        int dy = Trig.sin(needle) * 18 >> 10;
        // Three offset lines give the needle its thickness; dy is subtracted because screen y
        // grows downward.
        g.drawLine(needleX, 34, needleX + dx, 34 - dy);
        g.drawLine(needleX - 1, 34, needleX + dx - 1, 34 - dy);
        g.drawLine(needleX, 33, needleX + dx, (34 - dy) - 1);
        // Draws the race clock with sign 0, which reserves the sign cell but leaves it blank.
        GameImages.drawTime(g, RaceTracker.raceTime, 0, 1, Cockpit.positions[Cockpit.carType][0], 20);
        boolean drawDeltas = true;
        // One message is shown, in priority order: finished, time up, off road, wrong way, then
        // short-lived symbols. Time up, off road and wrong way also hide the lap times.
        if (RaceTracker.startDelay <= 0 && RaceTracker.raceTime >= 1000) {
            if (RaceTracker.finished) g.drawImage(GameImages.completed, digitX[3], digitY[3], 3);
            else if (RaceTracker.timeLeft <= 0) {
                drawDeltas = false;
                g.drawImage(GameImages.timeUp, digitX[1], digitY[1], 3);
            } else if (car.state == 1) {
                drawDeltas = false;
                g.drawImage(GameImages.outRoad, digitX[1], digitY[1], 3);
            } else if (RaceTracker.turning) {
                drawDeltas = false;
                // Blinks: shown only while turnTimer % 1000 exceeds 500, half of each second.
                if ((RaceTracker.turnTimer % 1000) > 500) g.drawImage(GameImages.wrong, digitX[1], digitY[1], 3);
            } else if (RaceTracker.displayTimer >= 0 && RaceTracker.elapsedTime < 3000) {
                // Value 20 shows the checkpoint image only when currentCheckpoint is 0, values
                // below symbolCount pick a symbol cell, and other values show nothing.
                if (RaceTracker.displayTimer == 20) {
                    if (RaceCanvas.trackMenu.currentCheckpoint == 0) g.drawImage(GameImages.check, digitX[2], digitY[2], 3);
                } else if (RaceTracker.displayTimer < GameImages.symbolCount) GameImages.drawSymbol(g, RaceTracker.displayTimer, digitX[0], digitY[0], 3);
            }
        } else {
            int li = 3;
            // startDelay 2500 picks countdown[2]; after the delay ends but while raceTime is under
            // 1000, countdown[3] is shown.
            if (RaceTracker.startDelay > 0) li = RaceTracker.startDelay / 1000;
            g.drawImage(GameImages.countdown[li], digitX[1], digitY[1], 3);
        }
        // When saved times exist, the delta is drawn and the lap time moves below it; otherwise
        // the lap time takes the delta-free position.
        if (RaceTracker.bonusTimer > 0 && drawDeltas) {
            int timeY = Cockpit.positions[Cockpit.carType][3];
            if (RaceTracker.hasSavedTimes) {
                GameImages.drawTime(g, RaceCanvas.trackMenu.timeDelta, 1, 1, Cockpit.positions[Cockpit.carType][1], 20);
                timeY = Cockpit.positions[Cockpit.carType][2];
            }
            // Reads lapDurations at lapCount - 1, so lapCount must be at least 1 here.
            GameImages.drawTime(g, RaceCanvas.trackMenu.lapDurations[RaceCanvas.trackMenu.lapCount - 1], 0, 1, timeY, 20);
        }
    }
}
