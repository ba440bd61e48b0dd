/*
 * Runs a 240x320 full-screen racing game from one loop thread: each frame, run handles soft keys
 * and entered codes, passes control to the object for the current screen (chosen by the static
 * screenId), draws with render, then sleeps so a frame lasts at least 50 ms. Screens change only
 * through setScreen, which frees the images of the screen being left, loads those of the next one,
 * and resets input. Key events arrive on the event thread and reach the loop through pendingKey,
 * keyAction, lastKey and the code-entry fields. startTrack builds terrain, textures, car, cockpit
 * and renderer from an embedded track table and then switches to the race screen, 20. Progress,
 * and any race in play, are written to records on stop and read back at construction or by
 * continueGame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import root.MyMidlet;

public final class RaceCanvas extends GameCanvas implements Runnable {
    /**
     * Key currently held down, cleared by keyReleased and resetInput; the loop copies it into
     * keyAction once keyConsumed is set or keyRepeat passes 1.
     */
    public int pendingKey = 0;
    /**
     * Key code the active screen handler reads each frame; it is set directly on a press and later
     * refreshed from pendingKey, so a held key keeps its value and a released one eventually
     * becomes 0.
     */
    public int keyAction = 0;
    /**
     * While true, the loop copies pendingKey into keyAction every frame; resetInput sets it and
     * each accepted key press clears it.
     */
    public boolean keyConsumed = false;
    /**
     * Frames counted since the last press while keyAction is nonzero; -1 after a release, a pause
     * or a reset, 0 right after a press.
     */
    public int keyRepeat = 0;
    /**
     * Last key pressed while not paused; the loop reads it once per frame for the race soft keys
     * and then zeroes it.
     */
    public int lastKey = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Margin that centres a 240x320 layout; with the screen fixed at 240x320, (240 - 240) >> 1
     * gives 0 for both offsets.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * 10 runs screen logic, 20 is the pause state that pause sets during a race, and 30 makes run
     * return and keyPressed ignore input.
     */
    public static int loopState;
    public static int centerX;
    /**
     * Set by resume and consumed at the end of a frame in run, so a resume takes effect between
     * frames rather than on the event thread.
     */
    public boolean resumeRequested = false;
    public Thread gameThread;
    public MyMidlet midlet;
    /**
     * run enters its loop only while this is 1 and clears it at once, so a second call to run
     * returns immediately.
     */
    public int startupStage = 0;
    /**
     * One-shot request for render to paint the whole screen black before drawing; render clears it
     * after use.
     */
    public boolean clearScreen = true;
    /**
     * Milliseconds during which keyPressed drops every key; run subtracts the unclamped frame time
     * from it each frame.
     */
    public long pauseTimer = 0L;
    public boolean skipDelay = false;
    /**
     * Set after car.update on the race screen and cleared by render, so the 3D view is drawn only
     * after a new update.
     */
    public boolean rendered = false;
    /**
     * 120x320 pixel buffer; render fills it twice per race frame, once for each half of the
     * 240-pixel-wide screen.
     */
    public static Framebuffer viewport;
    public static Terrain terrain;
    public static TerrainRenderer renderer;
    public static RaceTracker trackMenu;
    public static Sled car;
    public static Cockpit hud;
    public static MapRenderer mapScreen;
    /**
     * Current screen number; it holds 400 while setScreen is switching, a value that neither the
     * loop nor render handles.
     */
    private static int screenId;
    /**
     * 1 while a race is in progress; saveProgress stores a race snapshot only in that state, and
     * running out of time clears it when returning to the menu.
     */
    public int raceState = 0;
    /**
     * Set by a successful startTrack; continueGame then returns to the race screen instead of
     * loading a saved race.
     */
    public boolean raceStarted = false;
    public static MenuScreen mainMenu;
    public static HiScores hiScores;
    public static MoreGamesScreen moreGamesScreen;
    public MusicPlayer music;
    public static int soundOn = 1;
    public static int volume = 4;
    public PixelImage sky;
    public Image logoImage;
    public Image coverImage;
    public Graphics canvasGraphics;
    public long stageStartTime;
    public int loadTime;
    public boolean fadeWhite;
    /**
     * Wobble value from the previous frame; the next wobble adds a random step to it, so the view
     * drifts rather than jumps.
     */
    public int steering = 0;
    /**
     * Length of the last frame in ms, clamped to 50..250 after the pause and message timers have
     * used the raw value.
     */
    public static int frameTime;
    private static long frameStart;
    /**
     * Sum of the digits typed after '*', weighted by position; codeLength counts them up to 3.
     */
    public int codeValue;
    public int codeLength;
    public boolean codeEntry;
    public boolean codeReady;
    public int trackCount;
    public int selectedTrack = 0;
    public int currentTrack;
    public String[] trackNames;
    public String[] mapFiles;
    public String[] routeFiles;
    /**
     * Each track array is indexed by track number and filled by loadTracks from one row of the
     * embedded table.
     */
    public int[] trackSlope;
    public int[] trackHeight;
    public int[] trackRoadWidth;
    public int[] trackSkyType;
    public int[] trackAltSkyType;
    public int[] trackTexA;
    public int[] trackTexB;
    /**
     * One byte per track, 1 meaning unlocked; vehicleUnlocked does the same for the three
     * vehicles.
     */
    public byte[] trackUnlocked;
    public byte[] vehicleUnlocked;
    public int selectedVehicle = 0;
    public int vehicle;
    /**
     * Counts down by frame time; the race screen shows message while it is positive, and
     * startTrack zeroes it.
     */
    private static long messageTimer;
    public static String message;
    public static int messageColor;
    public static int messageY;
    /**
     * Mode that restartTrack passes to startTrack.
     */
    public int savedMode;
    /**
     * Mode of the track being raced: any nonzero value selects the alternate sky, and 1 also gives
     * the renderer the vehicle index as its shift mode.
     */
    public int variant;
    public boolean showLogo = true;

    /**
     * Fixes the screen at 240x320, parses the track table, then reads saved progress over the
     * defaults, and queues loading screen 1 for the loop.
     */
    public RaceCanvas(MyMidlet midlet) {
        super(false);
        this.setFullScreenMode(true);
        this.selectedVehicle = 0;
        this.keyAction = 0;
        this.selectedTrack = 0;
        this.clearScreen = true;
        this.raceStarted = false;
        this.skipDelay = false;
        this.codeEntry = false;
        this.startupStage = 0;
        // GameCanvas returns its off-screen buffer here; nothing drawn on it appears until
        // flushGraphics.
        this.canvasGraphics = this.getGraphics();
        screenWidth = 240;
        screenHeight = 320;

        centerX = screenWidth >> 1;
        offsetX = screenWidth - 240 >> 1;
        offsetY = screenHeight - 320 >> 1;
        this.loadTracks();
        this.loadProgress();
        this.midlet = midlet;
        loopState = 10;
        // screenId starts at 0, so this call is never skipped as a repeat and loads the first
        // splash image.
        setScreen(1);
        this.startupStage = 1;
        // MyMidlet.startApp starts it.
        this.gameThread = new Thread(this);
    }

    /**
     * Main loop: one pass per frame until loopState becomes 30. Screen logic runs only in state
     * 10; a paused game still renders and keeps frame pacing so the pause label stays visible.
     */
    public final void run() {
        if (this.startupStage == 1) {
            this.startupStage = 0;

            try {
                while(true) {
                    // Start of the frame, used below to pad the frame to 50 ms and to measure
                    // frameTime.
                    frameStart = System.currentTimeMillis();
                    if (loopState == 30) {
                        return;
                    }

                    if (loopState == 10) {
                        if (this.lastKey != 0) {
                            if (screenId == 20) {
                                // Soft keys during a race: the left key (-6) opens the map
                                // screen while time remains, and restarts the same track once time
                                // is up. The right key (-7) returns to the menu. If time is up it
                                // also clears raceState.
                                if (this.lastKey == -6) {
                                    if (RaceTracker.timeLeft > 0) {
                                        this.codeEntry = false;
                                        // The map screen is synced to the car before it becomes
                                        // the active screen.
                                        mapScreen.syncPosition();
                                        setScreen(101);
                                    } else {
                                        // The restart uses the track, vehicle and mode of the race
                                        // just finished, not the menu selection.
                                        this.startTrack(this.currentTrack, this.vehicle, this.variant);
                                    }
                                }

                                if (this.lastKey == -7) {
                                    this.codeEntry = false;
                                    this.resetInput();
                                    // Keys pressed during the next 250 ms of frames are dropped by
                                    // keyPressed.
                                    this.setPauseTimer(250);
                                    if (RaceTracker.timeLeft <= 0) {
                                        this.raceState = 0;
                                        this.openMenu(0, 1);
                                    } else {
                                        this.openMenu(0, 0);
                                    }
                                }
                            }

                            // Clearing lastKey each frame makes one soft-key press act once.
                            this.lastKey = 0;
                        }

                        // codeReady is set on the event thread, but the code takes effect here on
                        // the loop thread.
                        if (this.codeReady) {
                            this.codeReady = false;
                            this.handleCode();
                        }

                        switch(screenId) {
                        // Loading stage: shows the first splash, builds images, the viewport, the
                        // music player and Trig, then pads the stage to 1500 ms. For example, 400
                        // ms of loading leaves a 1100 ms sleep; over 1500 ms gives a negative
                        // value, which sleep ignores.
                        case 1:
                            this.render(this.canvasGraphics);
                            this.flushGraphics();
                            this.fadeWhite = false;
                            new GameImages();
                            this.stageStartTime = System.currentTimeMillis();
                            viewport = new Framebuffer(120, 320);
                            viewport.setFill(0, (byte)0x7f);
                            this.music = new MusicPlayer(this);
                            new Trig();
                            this.loadTime = (int)(System.currentTimeMillis() - this.stageStartTime);
                            sleep(1500 - this.loadTime);
                            // A second image is shown on a white background for 1500 ms; if it
                            // fails to load, startup simply goes on.
                            if (this.showLogo) {
                                try {
                                    this.logoImage = Image.createImage("/op.png");
                                    this.fadeWhite = true;
                                    this.render(this.canvasGraphics);
                                    this.flushGraphics();
                                    this.fadeWhite = false;
                                    sleep(1500L);
                                } catch (Exception ignored) {
                                }
                            }

                            setScreen(2);
                            break;
                        // Second stage: setScreen(2) has already loaded the cover image into
                        // logoImage; the menu, high scores and race tracker are built here, padded
                        // to 1500 ms like stage 1, before the main menu opens.
                        case 2:
                            this.render(this.canvasGraphics);
                            this.flushGraphics();
                            this.stageStartTime = System.currentTimeMillis();
                            mainMenu = new MenuScreen(this);
                            hiScores = new HiScores(this);
                            trackMenu = new RaceTracker(this);
                            this.loadTime = (int)(System.currentTimeMillis() - this.stageStartTime);
                            sleep(1500 - this.loadTime);
                            setScreen(10);
                            break;
                        case 10:
                            if (mainMenu != null) {
                                mainMenu.handleKey();
                            }
                            break;
                        case 12:
                            if (hiScores != null) {
                                hiScores.handleKey(this.keyAction);
                            }
                            break;
                        case 15:
                            if (trackMenu != null) {
                                trackMenu.handleInput();
                            }
                            break;
                        case 20:
                            if (car != null && renderer != null) {
                                // The race reads the held keys through getKeyStates rather than
                                // keyAction, which keyPressed leaves unset on this screen.
                                StateTimer.setFlags(this.getKeyStates());
                                car.update();
                                this.rendered = true;
                            }
                            break;
                        case 40:
                            if (moreGamesScreen != null) {
                                moreGamesScreen.keyPressed(this.keyAction);
                            }
                            break;
                        case 101:
                            if (mapScreen != null) {
                                mapScreen.handleKey();
                            }
                        }

                        // From the third frame of a held key (keyRepeat 2), keyAction is refreshed
                        // from pendingKey, which gives key repeat; after a release this sets it to
                        // 0.
                        if (this.keyConsumed || this.keyRepeat > 1) {
                            this.keyAction = this.pendingKey;
                        }

                        if (this.keyAction != 0) {
                            ++this.keyRepeat;
                        }
                    }

                    // Nothing is drawn while the canvas is hidden or the game is stopping.
                    if (this.isShown() && loopState != 30) {
                        this.render(this.canvasGraphics);
                        this.flushGraphics();
                    }

                    frameTime = (int)(System.currentTimeMillis() - frameStart);
                    // Frame pacing: a 30 ms frame sleeps 20 ms, and frameTime is measured again,
                    // so it comes out close to 50.
                    if (frameTime < 50) {
                        sleep(50 - frameTime);
                        frameTime = (int)(System.currentTimeMillis() - frameStart);
                    }

                    // The timers use the raw frame time, before the clamp below.
                    if (this.pauseTimer > 0L) {
                        this.pauseTimer -= frameTime;
                    }

                    messageTimer -= frameTime;
                    if (frameTime < 50) {
                        // Later readers of frameTime, such as the wobble in render, see at most
                        // 250 even after a long stall, and never less than 50.
                        frameTime = 50;
                    }

                    if (frameTime > 250) {
                        frameTime = 250;
                    }

                    // A resume ends the pause here, and input is reset so that keys held during
                    // the pause are not acted on.
                    if (loopState == 20 && this.resumeRequested) {
                        this.resetInput();
                        loopState = 10;
                        this.resumeRequested = false;
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop for good after it is reported.
                GameUtil.reportError(e, "watek 1. ");
            }
        }

    }

    /**
     * Draws the current screen into the canvas buffer; the pause label is drawn on top of any
     * screen while loopState is 20.
     */
    private void render(Graphics graphics) throws Exception {
        graphics.setFont(Fonts.smallFont);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.clearScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.clearScreen = false;
        }

        switch(screenId) {
        case 1:
        case 2:
            if (this.fadeWhite) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0);
            }

            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            graphics.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1, 3);
            break;
        case 5:
            graphics.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, 3);
            break;
        case 10:
            if (mainMenu != null) {
                mainMenu.paint(graphics);
            }
            break;
        case 12:
            if (hiScores != null) {
                hiScores.draw(graphics);
            }
            break;
        case 15:
            if (trackMenu != null) {
                trackMenu.render(graphics);
            }
            break;
        case 20:
            if (renderer != null && this.rendered) {
                if ((offsetX != 0 || offsetY != 0) && loopState == 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 0);
                }

                hud.updateFrame();
                // Vehicle kind 2 is drawn with the cockpit frame as the top clip. Its fifth view
                // argument is steerOffset * 280 >> 8, so a steerOffset of 64 gives 70.
                if (car.kind == 2) {
                    renderer.setView(car.posX, car.posY, car.tilt + terrain.rowProfiles[car.tileY], car.heading, car.steerOffset * 280 >> 8, car.slideDisplay * 7 >> 19);
                    renderer.setClipTop(hud.kokpitData[Math.abs(hud.frame)], hud.frame);
                } else {
                    int steer = car.steerOffset * 280 >> 8;
                    int shake = 0;
                    // at speed with no steering input, the view wobbles randomly
                    if (steer == 0 && car.velocity > car.maxVelocity >> 1) {
                        // The wobble limit is 7, or 8 for kind 0 on tracks whose trackTexA is 1.
                        int limit = 7;
                        if (car.kind == 0 && this.trackTexA[this.currentTrack] == 1) {
                            limit = 8;
                        }

                        // The random step grows with frame time: at 50 ms and a limit of 7, the
                        // argument is 350 >> 6 = 5. The sum is then clamped to plus or minus the
                        // limit.
                        if ((steer = this.steering + GameUtil.randomRange(frameTime * limit >> 6)) > limit) {
                            steer = limit;
                        }

                        if (steer < -limit) {
                            steer = -limit;
                        }

                        shake = GameUtil.randomRange(4);
                        this.steering = steer;
                    }

                    // Other kinds scale steering by 280 >> 10, a quarter of the kind-2 scale; a
                    // wobble of 7 becomes 1960 >> 10 = 1.
                    renderer.setView(car.posX, car.posY, car.tilt + terrain.rowProfiles[car.tileY], car.heading, steer * 280 >> 10, shake);
                }

                // The viewport is 120 pixels wide, so the scene is rendered twice and copied to x
                // = 0 and x = 120. Only the rows from the vehicle's cockpit offset down to height
                // minus minOffset are filled and drawn.
                for(int half = 0; half < 2; ++half) {
                    viewport.fillRows(Cockpit.offsets[this.vehicle], viewport.height - Cockpit.minOffset);
                    renderer.render(half);
                    // The source offset width * offsets skips the viewport rows above the
                    // vehicle's top offset.
                    SpriteDrawer.drawRgb(graphics, viewport.pixels, viewport.width * Cockpit.offsets[this.vehicle], viewport.width, half * viewport.width, Cockpit.offsets[this.vehicle], viewport.width, viewport.height - Cockpit.minOffset - Cockpit.offsets[this.vehicle], false);
                }

                hud.draw(graphics);
                if (messageTimer > 0L) {
                    graphics.setFont(Fonts.mediumFont);
                    GameUtil.drawLabel(graphics, message, 120, 160 - 2 * Fonts.mediumFontHeight, messageColor, 2, messageY);
                    graphics.setFont(Fonts.smallFont);
                }

                // The soft-key labels follow the handling in run: with time left the left key
                // opens the map, and once time is up it restarts the track.
                if (RaceTracker.timeLeft > 0) {
                    MenuScreen.drawSoftKeys(graphics, 4, 2);
                } else {
                    MenuScreen.drawSoftKeys(graphics, 6, 2);
                }

                this.rendered = false;
            }
            break;
        case 40:
            if (moreGamesScreen != null) {
                moreGamesScreen.paint(graphics);
            }
            break;
        case 101:
            if (mapScreen != null) {
                mapScreen.draw(graphics);
            }
        }

        if (loopState == 20) {
            graphics.setFont(Fonts.mediumFont);
            GameUtil.drawLabel(graphics, "GAME PAUSED", screenWidth / 2, screenHeight / 2 - 2 * Fonts.mediumFontHeight, 0, 2, 0xccff99);
            GameUtil.drawLabel(graphics, "# - continue", screenWidth / 2, screenHeight / 2, 0, 2, 0xccff99);
            graphics.setFont(Fonts.smallFont);
        }

    }

    /**
     * Setting loopState to 30 makes run return at its next check. Progress, and the high scores if
     * they exist, are saved first; then, unless skipDelay is set, the method waits 300 ms before
     * stopping and closing the music.
     */
    public final void stop() {
        loopState = 30;
        this.saveProgress();
        // hiScores is made on loading screen 2, so an exit before that has no records to save.
        if (hiScores != null) {
            hiScores.saveRecords();
        }
        if (!this.skipDelay) {
            sleep(300L);
        }

        if (this.music != null) {
            this.music.stop();
            this.music.close();
        }

        this.gameThread = null;
    }

    /**
     * Clears all pending input and code entry on any screen, but enters the pause state and stops
     * the music only during a race.
     */
    public final void pause() {
        this.pendingKey = 0;
        this.keyAction = 0;
        this.keyRepeat = -1;
        this.resumeRequested = false;
        this.codeEntry = false;
        if (screenId == 20) {
            loopState = 20;
            if (this.music != null) {
                this.music.stop();
            }
        }

    }

    /**
     * Only requests the resume, which run completes at the end of a frame; race music restarts at
     * once if sound is on.
     */
    private void resume() {
        this.resumeRequested = true;
        frameTime = 0;
        if (screenId == 20 && this.music != null && soundOn == 1) {
            this.music.play(0);
        }

    }

    /**
     * Called when the canvas is hidden; a race in progress is paused, and nothing is done once
     * stopping has begun.
     */
    public final void hideNotify() {
        if (loopState == 30) {
            return;
        }

        if (screenId == 20) {
            this.pause();
        }

    }

    public final void showNotify() {
    }

    public final void setPauseTimer(int millis) {
        this.pauseTimer = millis;
    }

    /**
     * Runs on the event thread. While pauseTimer is positive, all keys are dropped. In the pause
     * state only the soft keys act: -7 goes to the menu and -6 opens the map if time remains, and
     * both resume. Otherwise the key is stored for the loop and fed to code entry.
     */
    public final void keyPressed(int keyCode) {
        if (loopState == 30) {
            return;
        }

        if (this.pauseTimer > 0L) {
            return;
        }

        // During a race, '#' toggles pause. Every other key, and '#' on any other screen,
        // goes through the branch below.
        if (keyCode != KEY_POUND || screenId != 20) {
            // Keys other than the two soft keys are ignored while paused.
            if (loopState == 20) {
                if (keyCode == -7 && screenId == 20) {
                    this.openMenu(0, 0);
                    this.resume();
                }

                if (keyCode == -6 && screenId == 20) {
                    if (RaceTracker.timeLeft > 0) {
                        this.codeEntry = false;
                        mapScreen.syncPosition();
                        setScreen(101);
                    }

                    // The game resumes even when the time is up and the map is not opened.
                    this.resume();
                }
            } else {
                this.lastKey = keyCode;
                // '*' starts a three-digit code and, once complete, confirms it
                if (keyCode == KEY_STAR) {
                    if (!this.codeEntry) {
                        this.codeEntry = true;
                        this.codeValue = 0;
                        this.codeLength = 0;
                        this.codeReady = false;
                    } else if (this.codeLength == 3) {
                        this.codeReady = true;
                    } else {
                        this.codeEntry = false;
                    }
                } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    if (this.codeEntry && this.codeLength < 3) {
                        // Digits are weighted 1, 10 and 100 in the order typed, so the first digit
                        // is the units: typing 3, 2, 1 gives 3 + 20 + 100 = 123.
                        int digit = keyCode - KEY_NUM0;
                        if (this.codeLength > 0) {
                            digit *= 10;
                        }

                        if (this.codeLength > 1) {
                            digit *= 10;
                        }

                        this.codeValue += digit;
                        ++this.codeLength;
                    } else {
                        // A fourth digit, or a digit typed without a leading '*', cancels entry.
                        this.codeEntry = false;
                    }
                } else {
                    this.codeEntry = false;
                }

                // The second loading screen and the race screen do not receive keyAction; the race
                // uses getKeyStates and lastKey instead.
                if (screenId != 2 && screenId != 20) {
                    this.pendingKey = keyCode;
                    this.keyAction = keyCode;
                    this.keyConsumed = false;
                    this.keyRepeat = 0;
                }

            }
        } else {
            // '#' during a race resumes when paused and no resume is pending; otherwise it pauses.
            if (loopState == 20 && !this.resumeRequested) {
                this.resume();
            } else {
                this.pause();
            }

        }
    }

    /**
     * Only the held key is cleared; keyAction keeps its value until the loop copies the now-zero
     * pendingKey over it.
     */
    public final void keyReleased(int keyCode) {
        this.pendingKey = 0;
        this.keyRepeat = -1;
    }

    /**
     * Called from the loop thread once codeReady is set.
     */
    private void handleCode() {
        switch(this.codeValue) {
        // Code 123 acts only during a race. Code 456 unlocks every track and vehicle. Other values are
        // ignored.
        case 123:
            if (screenId == 20) {
                trackMenu.startRace();
            }
            break;
        case 456:
            this.resetUnlocks();
        }

    }

    /**
     * With keyConsumed set, the next frame copies the zeroed pendingKey into keyAction;
     * StateTimer.first is set only once a car exists.
     */
    public final void resetInput() {
        this.keyConsumed = true;
        this.pendingKey = 0;
        this.keyAction = 0;
        this.keyRepeat = -1;
        if (car != null) {
            StateTimer.first = true;
        }

    }

    /**
     * Returns at once for zero or negative values, so callers can pass a remainder such as 1500 -
     * loadTime without checking it.
     */
    private static void sleep(long millis) {
        if (millis <= 0L) {
            return;
        }

        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            GameUtil.reportError(e, "threadSleep");
        }

    }

    /**
     * The table's first field is the track count, followed by 10 fields per track starting at
     * index 10i + 1. The name field at 10i + 1 is not read, since names are built from the index.
     * Track index 1, for instance, takes its map from parts[12] and its slope from parts[14].
     */
    private void loadTracks() {
        String data = "8#TRACK 1#mapa7#trasa7#200#8#3#0#5#0#3#TRACK 2#mapa5#trasa5#200#8#3#1#5#1#4#TRACK 3#mapa2#trasa2#200#8#3#2#5#0#3#TRACK 4#mapa6#trasa6#200#8#3#0#5#0#2#TRACK 5#mapa3#trasa3#200#8#3#3#5#1#4#TRACK 6#mapa8#trasa8#200#8#3#4#5#0#3#TRACK 7#mapa4#trasa4#200#8#3#2#5#0#2#TRACK 8#mapa1#trasa1#200#8#3#1#5#1#4#";
        String[] parts = GameUtil.split(data, '#');
        this.trackCount = GameUtil.parseIntSafe(parts[0]);
        this.trackNames = new String[this.trackCount];
        this.mapFiles = new String[this.trackCount];
        this.routeFiles = new String[this.trackCount];
        this.trackSlope = new int[this.trackCount];
        this.trackHeight = new int[this.trackCount];
        this.trackRoadWidth = new int[this.trackCount];
        this.trackSkyType = new int[this.trackCount];
        this.trackAltSkyType = new int[this.trackCount];
        this.trackTexA = new int[this.trackCount];
        this.trackTexB = new int[this.trackCount];

        for(int i = 0; i < this.trackCount; ++i) {
            this.trackNames[i] = "TRACK " + (i + 1);
            this.mapFiles[i] = parts[10 * i + 2];
            this.routeFiles[i] = parts[10 * i + 3];
            this.trackSlope[i] = GameUtil.parseIntSafe(parts[10 * i + 4]);
            this.trackHeight[i] = GameUtil.parseIntSafe(parts[10 * i + 5]);
            this.trackRoadWidth[i] = GameUtil.parseIntSafe(parts[10 * i + 6]);
            this.trackSkyType[i] = GameUtil.parseIntSafe(parts[10 * i + 7]);
            this.trackAltSkyType[i] = GameUtil.parseIntSafe(parts[10 * i + 8]);
            this.trackTexA[i] = GameUtil.parseIntSafe(parts[10 * i + 9]);
            this.trackTexB[i] = GameUtil.parseIntSafe(parts[10 * i + 10]);
        }

        // Only the first track and the first vehicle start unlocked. loadProgress must run after this
        // point, because it writes into these arrays.
        this.trackUnlocked = new byte[this.trackCount];
        this.trackUnlocked[0] = 1;
        this.vehicleUnlocked = new byte[3];
        this.vehicleUnlocked[0] = 1;
    }

    /**
     * Unlocks every track and all three vehicles; handleCode calls it for code 456.
     */
    private void resetUnlocks() {
        for(int i = 0; i < this.trackCount; ++i) {
            this.trackUnlocked[i] = 1;
        }

        for(int i = 0; i < 3; ++i) {
            this.vehicleUnlocked[i] = 1;
        }

    }

    /**
     * Rebuilds every race object for one track and mode, then switches to screen 20. The sky type
     * picks both the sky colour and the shading gradients, and trackTexB picks the tree model. Any
     * exception is reported and leaves the screen unchanged.
     */
    public final void startTrack(int track, int vehicleIndex, int mode) {
        try {
            System.gc();
            this.codeEntry = false;
            terrain = null;
            renderer = null;
            car = null;
            this.currentTrack = track;
            this.vehicle = vehicleIndex;
            this.variant = mode;
            this.rendered = false;
            int skyType = this.trackSkyType[track];
            // Any nonzero mode uses the alternate sky type.
            if (mode != 0) {
                skyType = this.trackAltSkyType[track];
            }

            int skyColor = 0;
            switch(skyType) {
            case 0:
                skyColor = 0xb08030;
                break;
            case 1:
                skyColor = 0xb0d0e0;
                break;
            case 2:
                skyColor = 0xa0c0c0;
                break;
            case 3:
                skyColor = 0x808080;
                break;
            case 4:
                skyColor = 0x907840;
                break;
            case 5:
                skyColor = 0x051420;
            }

            // Splits 0xRRGGBB into channels. 0xb08030 gives red 176, green 128, blue 48.
            int red = (skyColor & 0xff0000) >> 16;
            int green = (skyColor & 0xff00) >> 8;
            int blue = skyColor & 255;
            // The gradients are indexed by sky type. Each stop is {r, g, b, position}, with
            // positions from 0 to 32, the palette size used below. Types 0 to 4 give a flat sky
            // colour, while type 5 has fixed stops.
            int[][][] skyGradients = new int[][][]{{{red, green, blue, 0}, {red, green, blue, 32}}, {{red, green, blue, 0}, {red, green, blue, 32}}, {{red, green, blue, 0}, {red, green, blue, 32}}, {{red, green, blue, 0}, {red, green, blue, 32}}, {{red, green, blue, 0}, {red, green, blue, 32}}, {{177, 216, 238, 0}, {177, 216, 238, 14}, {5, 20, 30, 21}, {5, 20, 30, 32}}};
            int[][][] groundGradients = new int[][][]{{{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 128, 0, 0}, {0, 32, 0, 14}, {0, 255, 0, 32}}};
            SpriteModel[] models = new SpriteModel[1];
            // The tree model depends on trackTexB: 4 and 2 each have their own model, and any
            // other value uses the third.
            if (this.trackTexB[track] == 4) {
                models[0] = new SpriteModel("/swierk.char", null, 200);
            } else if (this.trackTexB[track] == 2) {
                models[0] = new SpriteModel("/palma.char", null, 150);
            } else {
                models[0] = new SpriteModel("/drzewo2.char", null, 200);
            }

            terrain = new Terrain("/" + this.mapFiles[track] + ".hei", this.trackHeight[track], 16, models);
            this.sky = new PixelImage("/sky" + skyType + ".jpg");
            Texture textureA = new Texture("/tex" + this.trackTexA[track] + ".eis", 16);
            Texture textureB = new Texture("/tex" + this.trackTexB[track] + ".eis", 16);
            int[] skyShades = SpriteDrawer.interpolatePalette(skyGradients[skyType], 32);
            int[] groundShades = SpriteDrawer.interpolatePalette(groundGradients[skyType], 32);
            // Both textures are shaded with the same sky and ground palettes.
            textureA.buildShades(skyShades, groundShades, 32);
            textureB.buildShades(skyShades, groundShades, 32);
            terrain.setLights(textureB, textureA);
            mapScreen = new MapRenderer(this);
            trackMenu.loadCheckpoints(this.routeFiles[track], this.trackRoadWidth[track]);
            // The car starts on the first checkpoint, so loadCheckpoints must run before the car
            // is created.
            car = new Sled(this, vehicleIndex, trackMenu.checkpointX[0], trackMenu.checkpointY[0], trackMenu.checkpointAngle[0]);
            hud = new Cockpit(this);
            renderer = new TerrainRenderer(terrain, this.sky);
            int[] sizes = new int[]{48, 96};
            int shiftMode = -1;
            if (mode == 1) {
                shiftMode = vehicleIndex;
            }

            // The slope is scaled down by 16/256. For example, 200 becomes 3200 >> 8 = 12.
            // shiftMode stays -1 unless mode is 1.
            renderer.configure(viewport, 32, 34, Fonts.baselines[vehicleIndex], 3, sizes, 16 * this.trackSlope[track] >> 8, 32, skyShades, groundShades, shiftMode, Cockpit.minOffset);
            // The renderer's bottom clip is 320 minus the vehicle's cockpit offset.
            renderer.setClip(0, 320 - Cockpit.offsets[vehicleIndex]);
            renderer.setClipTop(hud.kokpitData[0], 0);
            viewport.setClip(0, 0, screenWidth, screenHeight);
            messageTimer = 0L;
            // These flags make saveProgress snapshot this race and make continueGame return to it.
            this.raceState = 1;
            this.raceStarted = true;
            setScreen(20);
            System.gc();
            // Calling getKeyStates clears the key presses latched during loading, so they are not
            // acted on in the first race frame.
            this.getKeyStates();
        } catch (Exception e) {
            GameUtil.reportError(e, "Rozpoczecie trasy: " + track);
        }

    }

    /**
     * Wraps both selections into range before opening the selection screen. Java's % keeps the
     * sign, so a vehicle index of -1 gives -1 % 3 = -1, and adding 3 makes it 2.
     */
    public final void openCarSelect() {
        this.resetInput();
        this.selectedVehicle %= 3;
        if (this.selectedVehicle < 0) {
            this.selectedVehicle += 3;
        }

        this.selectedTrack %= this.trackCount;
        if (this.selectedTrack < 0) {
            this.selectedTrack += this.trackCount;
        }

        RaceTracker.screen = 1;
        setScreen(15);
    }

    /**
     * Returns to a race started in this session, or otherwise loads the saved race.
     */
    public final void continueGame() {
        this.codeEntry = false;
        if (this.raceStarted) {
            if (this.music != null && soundOn == 1) {
                this.music.play(0);
            }

            setScreen(20);
        } else {
            this.loadRace();
        }

    }

    /**
     * Starts from the menu selection and savedMode, not from the last track raced.
     */
    public final void restartTrack() {
        this.startTrack(this.selectedTrack, this.selectedVehicle, this.savedMode);
    }

    private void saveProgress() {
        // Record layout: soundOn, volume, selectedTrack, selectedVehicle, raceState, then one byte per
        // track unlock, then three vehicle unlocks. With 8 tracks that is 16 bytes. loadProgress reads
        // in the same order.
        byte[] data = new byte[5 + this.trackCount + 3];
        // Writing starts at index 1 because data[0] is filled directly on the next line.
        int pos = 1;
        data[0] = (byte)soundOn;
        data[pos++] = (byte)volume;
        data[pos++] = (byte)this.selectedTrack;
        data[pos++] = (byte)this.selectedVehicle;
        data[pos++] = (byte)this.raceState;

        for(int i = 0; i < this.trackCount; ++i) {
            data[pos++] = this.trackUnlocked[i];
        }

        for(int i = 0; i < 3; ++i) {
            data[pos++] = this.vehicleUnlocked[i];
        }

        GameUtil.writeRecord("OpRa", data);
        // The race snapshot is written only for a race that is started and still in progress.
        if (this.raceStarted && this.raceState == 1) {
            this.saveRace();
        }

    }

    /**
     * A missing or empty record leaves the defaults set by loadTracks. A shorter record throws,
     * and the exception is caught, which keeps the fields read before that point.
     */
    private void loadProgress() {
        byte[] data = GameUtil.readRecord("OpRa");
        if (data != null && data.length != 0) {
            try {
                int pos = 1;
                soundOn = data[0];
                volume = data[pos++];
                this.selectedTrack = data[pos++];
                this.selectedVehicle = data[pos++];
                this.raceState = data[pos++];

                for(int i = 0; i < this.trackCount; ++i) {
                    this.trackUnlocked[i] = data[pos++];
                }

                for(int i = 0; i < 3; ++i) {
                    this.vehicleUnlocked[i] = data[pos++];
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Passing through 400 first means the switch to 10 always runs in full, even from the menu
     * itself, and leaving the race this way stops its music. The selection is then applied to the
     * freshly opened menu.
     */
    public final void openMenu(int menuId, int selection) {
        setScreen(400);
        mainMenu.skipUnselectable();
        mainMenu.openMenu(menuId);
        setScreen(10);
        mainMenu.selectedIndex = selection;
        mainMenu.skipRows(selection);
    }

    /**
     * Writes the track, vehicle and mode bytes, then the tracker state, then the car state, the
     * order loadRace reads them in. On an exception nothing is written and only a message is
     * printed.
     */
    private void saveRace() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte((byte)this.currentTrack);
            out.writeByte((byte)this.vehicle);
            out.writeByte((byte)this.variant);
            trackMenu.saveState(out);
            car.save(out);
            byte[] data = bytes.toByteArray();
            GameUtil.writeRecord("SaRa", data);
            out.close();
        } catch (Exception e) {
            System.out.println("Save Error");
        }

    }

    /**
     * startTrack must run first, since it creates the tracker's checkpoints and the car; the saved
     * tracker and car state are then read over those fresh objects.
     */
    private void loadRace() {
        byte[] data = GameUtil.readRecord("SaRa");
        if (data != null && data.length != 0) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                this.currentTrack = in.readByte();
                this.vehicle = in.readByte();
                this.variant = in.readByte();
                this.startTrack(this.currentTrack, this.vehicle, this.variant);
                trackMenu.loadState(in);
                car.load(in);
                in.close();
            } catch (Exception e) {
                System.out.println("Load Error");
            }

        }
    }

    /**
     * Does nothing if the screen is already current. While switching, screenId is 400, so neither
     * the loop nor render acts on a half-built screen. Cleanup of the old screen is skipped when
     * coming from 400. A failure during setup is reported, but the new screen number is still set.
     */
    public final void setScreen(int newScreen) {
        if (newScreen == screenId) {
            return;
        }

        int previous = screenId;
        if (screenId != 400) {
            screenId = 400;
            switch(previous) {
            case 1:
            case 2:
                this.logoImage = null;
                break;
            case 5:
                this.coverImage = null;
                break;
            case 20:
                if (this.music != null) {
                    this.music.stop();
                }
            }
        }

        try {
            switch(newScreen) {
            case 1:
                this.logoImage = Image.createImage("/logo.png");
                break;
            case 2:
                this.logoImage = Image.createImage("/cover.jpg");
                break;
            case 20:
                if (RaceTracker.startDelay > 0) {
                    // While the race start delay is still running, the car gets a fresh first
                    // frame and a 250 pause.
                    car.firstFrame = true;
                    car.pauseLeft = 250;
                }

                if (this.music != null && soundOn == 1) {
                    this.music.play(0);
                }

                this.canvasGraphics.setColor(0);
                this.canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 101:
                this.clearScreen = true;
            }

            // Images for the new screen are managed and input is reset on every switch, so a key
            // from the old screen does not carry over.
            GameImages.manageImages(newScreen);
            this.resetInput();
        } catch (Exception e) {
            GameUtil.reportError(e, "Change Game State: " + previous + " -> " + newScreen);
        }

        screenId = newScreen;
    }
}
