/*
 * Runs the game's menu system: it parses a built-in menu definition into TextBlock entries indexed
 * by id, then draws the current menu and handles key presses. A menu's headerData lists the ids of
 * its child entries; computeLayout flattens them into rows, and skipRows maps a row number back to
 * an entry (cursorIndex) and a line inside it (scrollPos). Entering a submenu pushes the parent
 * id, selection and scroll onto fixed history arrays, and popMenu restores them. Entry actions are
 * applied through RaceCanvas. Some menus show one scrolling text block (textMode) instead of a
 * selectable list.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    public MenuScreen(RaceCanvas canvas) {
        scrollOffset = 0;
        selectedIndex = 0;
        historyIds = new int[5];
        historySelections = new int[5];
        historyScrolls = new int[5];
        historyDepth = 0;
        textMode = false;
        disposed = false;
        host = canvas;
        // Each row is two pixels taller than the font so that highlighted and adjacent rows do not
        // touch.
        rowHeight = Fonts.defaultFontHeight + 2;
        // The constructor has just set historyDepth to 0, so loadMenu here always ends in
        // openMenu(0).
        loadMenu();
        try {
            softKeyImage = Image.createImage("/napisy.png");
            // The image stacks 7 equal strips vertically. drawSoftKeys selects a strip by
            // multiplying its index by softKeyHeight. If loading fails, softKeyHeight stays 0.
            softKeyHeight = softKeyImage.getHeight() / 7;
            softKeyWidth = softKeyImage.getWidth();
        } catch (Exception _ex) {
        }
    }

    private void loadMenu() {
        try {
            // menu definition: entry count, then '#'-separated entries
            String s = "39#0;0;3D RALLY;0;7;1;2;3;4;5;35;6;#4;0;Options;0;3;11;12;13#11;2;Sound:;1;;2;off;on#12;2;Volume:;1;;6;0;1;2;3;4;5#13;0;Clear High Scores;0;3;17;18;19#17;1;Do you really want to clear High Scores?;#18;1;No;#19;1;Yes;#1;1;Continue;#2;0;New Race;0;3;14;15;16#3;1;Hi Scores;#5;0;Help;0;2;20;22#6;0;About;1;1;29#14;1;You will lose the old game. Do you want to continue?;#15;1;No;#16;1;Yes;#20;0;Aim;1;1;21#21;3;;1#22;0;Controls;1;1;23#23;3;;1#35;1;More Games;#36;1; ;#29;3;;1#";
            // Piece 0 carries the entry count; every later piece is one entry whose ';' fields
            // TextBlock parses. The last piece, after the trailing '#', is skipped by the loop
            // bound.
            String parts[] = GameUtil.split(s, '#');
            entryCount = Integer.parseInt(GameUtil.split(parts[0], ';')[0]);
            items = new TextBlock[entryCount];
            for(int j = 1; j < parts.length - 1; j++) {
                String menuItem = parts[j];
                if(menuItem != null && menuItem.indexOf(';', 0) != -1) {
                    TextBlock textBlock = new TextBlock(menuItem, this);
                    int id = textBlock.typeCode;
                    // An entry is stored at its own id, so ids must be below entryCount. If an id
                    // appears twice, the first one is kept.
                    if(items[id] == null) {
                        items[id] = textBlock;
                    }
                }
            }
        } catch(Exception exception) {
            GameUtil.reportError(exception, "Menu Error");
        }
        // With history present, the menu reopens the parent and then activates the current row
        // again.
        if(historyDepth == 0) {
            openMenu(0);
            return;
        } else {
            popMenu();
            selectItem();
            return;
        }
    }

    private void dispose() {
        items = null;
        disposed = true;
    }

    public final void paint(Graphics graphics) throws Exception {
        // After a list is drawn, enabled is cleared, so the list is redrawn only after handleKey
        // sets it again. Text mode never clears it and repaints on every call.
        if(!enabled) {
            return;
        }
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        graphics.setFont(Fonts.defaultFont);
        GameImages.drawBackground(graphics);
        if(textMode) {
            graphics.setColor(0xffffff);
            // Anchor 17 is HCENTER|TOP, so the title is centred on the screen at y=6.
            graphics.drawString(currentMenu.rawText.toUpperCase(), RaceCanvas.centerX, 6, 17);
            graphics.setClip(16, 56, 208, 240);
            int i = items[visibleIndices[0]].
                    drawLines(graphics, 120, 58 + rowHeight * scrollOffset, scrollPos, rowHeight, 0x222233);
            // Menu 30 takes different soft-key strips (7 and 8) from other text screens, which
            // show only strip 1 on the right.
            if(currentMenu.typeCode == 30) {
                drawSoftKeys(graphics, 7, 8);
            } else {
                drawSoftKeys(graphics, -1, 1);
            }
            // When drawLines returns 0, an arrow is drawn in the bottom-left corner (anchor 36 is
            // LEFT|BOTTOM).
            if(i == 0) {
                graphics.drawImage(GameImages.downArrow, 3, RaceCanvas.screenHeight - 2, 36);
                return;
            }
        } else {
            int j = 0;
            if(currentMenu.headerData.tag == 0 && GameImages.carMenu != null) {
                graphics.drawImage(GameImages.carMenu, 0, RaceCanvas.screenHeight, 36);
            }
            graphics.setColor(0xffffff);
            graphics.drawString(currentMenu.rawText.toUpperCase(), RaceCanvas.centerX, 6, 17);
            int k = 56;
            // Row counter j advances once per unwrapped entry and once per line of a wrapped
            // entry, matching computeLayout's rowCount. This lets j be compared with selectedIndex
            // to pick red for the selection.
            for(int l = 0; l < visibleCount; l++) {
                if(!items[visibleIndices[l]].wrapped) {
                    if(j == selectedIndex) {
                        k += rowHeight *
                                items[visibleIndices[l]].
                                        drawLines(graphics, 120, k, 0, rowHeight, 0xff0000);
                    } else {
                        k += rowHeight *
                                items[visibleIndices[l]].
                                        drawLines(graphics, 120, k, 0, rowHeight, 0x222233);
                    }
                    // Lists other than the root menu get 3 extra pixels after each unwrapped
                    // entry.
                    if(currentMenu.typeCode != 0) {
                        k += 3;
                    }
                    j++;
                } else {
                    for(int line = 0; line < items[visibleIndices[l]].lineCount; line++) {
                        if(j == selectedIndex) {
                            k += rowHeight *
                                    items[visibleIndices[l]].
                                            drawLines(graphics, 120, k, line, rowHeight, 0xff0000);
                        } else {
                            k += rowHeight *
                                    items[visibleIndices[l]].
                                            drawLines(graphics, 120, k, line, rowHeight, 0x222233);
                        }
                        j++;
                    }

                }
            }

            if(currentMenu.typeCode != 0) {
                drawSoftKeys(graphics, 3, 1);
            } else {
                drawSoftKeys(graphics, 3, 5);
            }
            enabled = false;
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        }
    }

    public final void handleKey() {
        int i = host.keyAction;
        // A consumed key or a zero action means there is no new input.
        if(host.keyConsumed || i == 0) {
            return;
        }
        enabled = true;
        // Key -7 goes back one level in every mode and leaves the application from the root menu.
        if(i == -7) {
            host.resetInput();
            popMenu();
            return;
        }
        if(textMode) {
            // In text mode, up scrolls back one line. Down and every confirm key scroll forward.
            if(i == -1 || i == Canvas.KEY_NUM2) {
                scroll(-1);
            }
            if(i == -2 || i == Canvas.KEY_NUM8 || i == Canvas.KEY_NUM5 || i == -5 || i == -6) {
                scroll(1);
            }
        } else {
            host.resetInput();
            switch(i) {
            case -1:
            case Canvas.KEY_NUM2:
                do {
                    moveSelection(-1);
                } while(items[visibleIndices[cursorIndex]].align == -1);
                break;
            case -2:
            case Canvas.KEY_NUM8:
                do {
                    moveSelection(1);
                } while(items[visibleIndices[cursorIndex]].align == -1);
                break;
            case -3:
            case -4:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                // Left and right change the value only on option entries (kind 2 or 12). The item
                // is then laid out again so the new value is drawn.
                if(items[visibleIndices[cursorIndex]].kind == 2 ||
                   items[visibleIndices[cursorIndex]].kind == 12) {
                    if(i == -3 || i == Canvas.KEY_NUM4) {
                        applyOption(visibleIndices[cursorIndex], -1);
                    } else {
                        applyOption(visibleIndices[cursorIndex], 1);
                    }
                    layoutItems();
                }
                break;
            case Canvas.KEY_NUM5:
            case -5:
            case -6:
                selectItem();
                break;
            }
        }
    }

    /**
     * Wraps at both ends. For example, with rowCount 4, moving -1 from row 0 gives row 3.
     */
    private void moveSelection(int i) {
        selectedIndex += i;
        if(selectedIndex < 0) {
            selectedIndex = rowCount - 1;
        }
        if(selectedIndex >= rowCount) {
            selectedIndex = 0;
        }
        skipRows(selectedIndex);
    }

    private void scroll(int i) {
        // While bit 0 of keyRepeat is set, the key is ignored, which limits how fast a held key
        // scrolls.
        if((host.keyRepeat & 1) == 1) {
            return;
        }
        selectedIndex += i;
        // j is the number of lines that fit in the text panel. For example, with rowHeight 15,
        // 238/14 = 17; with 30 lines the furthest scroll is 13. The upper clamp comes first, so
        // text shorter than the panel ends up at 0.
        int j = 238 / (rowHeight - 1);
        if(selectedIndex > rowCount - j) {
            selectedIndex = rowCount - j;
        }
        if(selectedIndex < 0) {
            selectedIndex = 0;
        }
        scrollPos = selectedIndex;
    }

    /**
     * Walks count rows from the top. An unwrapped entry uses one row; a wrapped entry uses one row
     * per line. For example, with an unwrapped A followed by a three-line wrapped B, count 2 gives
     * cursorIndex 1 and scrollPos 1.
     */
    public final void skipRows(int count) {
        cursorIndex = 0;
        scrollPos = 0;
        for(int i = 0; i < count; i++) {
            if(!items[visibleIndices[cursorIndex]].wrapped ||
               scrollPos >= items[visibleIndices[cursorIndex]].lineCount - 1) {
                cursorIndex++;
                scrollPos = 0;
            } else {
                scrollPos++;
            }
        }

    }

    public final void openMenu(int index) {
        TextBlock textBlock = items[index];
        historyDepth = 0;
        handleAction(index);
        currentMenu = textBlock;
        updateTextMode();
        layoutItems();
        skipUnselectable();
    }

    /**
     * Picks the first row whose entry is not marked unselectable (align -1).
     */
    public final void skipUnselectable() {
        selectedIndex = 0;
        do {
            skipRows(selectedIndex);
            if(items[visibleIndices[cursorIndex]].align != -1) {
                break;
            }
            selectedIndex++;
        } while(true);
    }

    private void selectItem() {
        // An empty layout has no row to activate.
        if(totalHeight == 0) {
            return;
        }
        int i = visibleIndices[cursorIndex];
        TextBlock textBlock = items[i];
        int j = textBlock.kind;
        handleAction(i);
        // dispose sets disposed when an action closes the root menu. The flag is cleared here and
        // nothing else is touched, since items is now null.
        if(disposed) {
            disposed = false;
            return;
        }
        // Kinds 0 and 10 open a submenu. The history arrays hold five levels, and historyScrolls
        // is saved but popMenu never reads it back.
        if(j == 0 || j == 10) {
            historyIds[historyDepth] = currentMenu.typeCode;
            historySelections[historyDepth] = selectedIndex;
            historyScrolls[historyDepth] = scrollPos;
            historyDepth++;
            currentMenu = textBlock;
            updateTextMode();
            layoutItems();
            skipUnselectable();
        }
        if(j == 2 || j == 12) {
            applyOption(visibleIndices[cursorIndex], 1);
            layoutItems();
        }
    }

    private void loadHelpText(int id) {
        TextBlock block = items[id];
        String s = "";
        switch(id) {
        case 29:
            s = "3D Rally v1.01\n\nCopyright 2008\nAll Rights Reserved\nExample Studio\nwww.studio.example\n\nProgrammers:\nJohn Doe\nRichard Roe\n\nGraphics:\nAlex Smith\n\nTracks:\nSam Taylor\n\nMusic:\nChris 'DJ Echo' Baker";
            break;

        case 23:
            s = "UP (2) - Accelerate\nDOWN (8) - Slow down / Reverse\nLEFT (4) - Turn Left\nRIGHT (6) - Turn Right\n\n# - Pause / Resume";
            break;

        case 21:
            s = "Proceed through eight amazing tracks to complete the game. Start with the truck and unlock further tracks and vehicles.\n\nDuring the race watch for symbols warning you against sudden turns and obstacles.";
            break;
        }
        // The help body is appended to the entry's own text, or used alone when the entry has
        // none.
        if(block.rawText != null) {
            block.label = block.rawText + s;
        } else {
            block.label = s;
        }
    }

    private void layoutItems() {
        // Every item is laid out against this width value.
        baseY = 208;
        // Selectability flags are set before layout, so skipUnselectable sees the current state.
        setNavigationState(currentMenu.typeCode);
        int indices[] = currentMenu.headerData.values;
        for(int i = currentMenu.headerData.count - 1; i >= 0; i--) {
            TextBlock textBlock = items[indices[i]];
            if(textBlock.kind == 3) {
                loadHelpText(indices[i]);
            }
            if(textBlock.kind == 2) {
                // Option entries are synced with the current setting each time the menu is laid
                // out.
                textBlock.choiceData.current = getOptionValue(indices[i]);
            }
            if(textBlock.wrapped && textBlock.kind == 12) {
                textBlock.choiceIndex = findSubItems(indices[i]);
            }
            textBlock.layout(baseY, Fonts.defaultFont);
        }

        computeLayout();
    }

    private void popMenu() {
        // Leaving the root menu, or menus 40 or 50, ends the application instead of going back.
        if(historyDepth == 0 || currentMenu.typeCode == 40 || currentMenu.typeCode == 50) {
            if(currentMenu.typeCode == 0) {
                dispose();
            }
            RaceCanvas.loopState = 30;
            host.midlet.destroyApp(false);
            host.midlet.notifyDestroyed();
            return;
        }
        for(int i = 0; i < visibleCount; i++) {
            // Items on the closed menu are cleared before the parent is rebuilt.
            items[visibleIndices[i]].clear();
        }

        historyDepth--;
        int j = historyIds[historyDepth];
        currentMenu = items[j];
        updateTextMode();
        layoutItems();
        // The parent's selection is restored by its row number, and skipRows recomputes the entry
        // and line from it.
        selectedIndex = historySelections[historyDepth];
        skipRows(selectedIndex);
    }

    private void setNavigationState(int menuId) {
        switch(menuId) {
        case 0:
            // On the root menu, entry 1 can be selected only while raceState is 1, which
            // handleAction also uses to block entry 2. Entries 14 and 17 are prompt texts and are
            // never selectable.
            if(host.raceState == 1) {
                items[1].align = 1;
            } else {
                items[1].align = -1;
            }
            break;

        case 2:
            items[14].align = -1;
            break;

        case 13:
            items[17].align = -1;
            break;
        }
    }

    private void applyOption(int itemId, int delta) {
        // cycleIndex returns the new choice index, which becomes the setting. Volume is scaled by
        // 20, so level 3 gives 60.
        int i = items[itemId].cycleIndex(0, delta, scrollPos);
        switch(itemId) {
        case 11:
            RaceCanvas.soundOn = i;
            break;

        case 12:
            RaceCanvas.volume = i;
            host.music.setVolume(RaceCanvas.volume * 20);
            break;
        }
    }

    /**
     * Returns -1 for entries with no setting behind them.
     */
    private int getOptionValue(int itemId) {
        switch(itemId) {
        case 11:
            return RaceCanvas.soundOn;

        case 12:
            return RaceCanvas.volume;

        default:
            return -1;
        }
    }

    private static int[] findSubItems(int i) {
        return null;
    }

    private void updateTextMode() {
        // These menus show a single scrolling text instead of a selectable list.
        switch(currentMenu.typeCode) {
        case 6:
        case 20:
        case 22:
        case 30:
            textMode = true;
            break;

        default:
            textMode = false;
            break;
        }
    }

    private void handleAction(int itemId) {
        // Entries 14–19 are confirmation rows. 19 clears the scores and then, like 14, 15, 17 and
        // 18, returns to the parent via popMenu. 16 and entry 2 outside a race go on to
        // openCarSelect.
        switch(itemId) {
        case 1:
            host.continueGame();
            return;

        case 2:
            if(host.raceState == 1) {
                return;
            }
            break;

        case 3:
            RaceCanvas.hiScores.reset();
            return;

        case 35:
            RaceCanvas.moreGamesScreen = new MoreGamesScreen(host);
            host.setScreen(40);
            return;

        case 19:
            RaceCanvas.hiScores.clearRecords();
            // fall through

        case 14:
        case 15:
        case 17:
        case 18:
            popMenu();
            // fall through

        default:
            return;

        case 16:
            break;
        }
        host.openCarSelect();
    }

    private void computeLayout() {
        rowCount = 0;
        totalHeight = 0;
        visibleIndices = currentMenu.headerData.values;
        visibleCount = currentMenu.headerData.count;
        if(textMode) {
            // In text mode, the single text block's first line count is used as the number of
            // scrollable lines.
            rowCount = items[visibleIndices[0]].lineCounts[0];
            totalHeight = rowCount;
            return;
        }
        for(int i = 0; i < visibleCount; i++) {
            TextBlock textBlock = items[visibleIndices[i]];
            if(!textBlock.wrapped) {
                // An unwrapped entry adds one row and its first line count. A wrapped entry adds a
                // row and a count for each of its lines.
                rowCount++;
                totalHeight += textBlock.lineCounts[0];
            } else {
                rowCount += textBlock.lineCount;
                for(int j = 0; j < textBlock.lineCount; j++) {
                    totalHeight += textBlock.lineCounts[j];
                }

            }
        }

    }

    public static void drawSoftKeys(Graphics g, int left, int right) {
        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        // Anchor 24 is RIGHT|TOP, placing the right label flush against the screen's right edge.
        // The left label uses 20 (LEFT|TOP).
        if(right >= 0) {
            SpriteDrawer.drawRegion(g, softKeyImage, 0, right * softKeyHeight, softKeyWidth, softKeyHeight, 0,
                                    RaceCanvas.screenWidth - 2, RaceCanvas.screenHeight - softKeyHeight - 2, 24);
        }
        if(left >= 0) {
            if(left == 6) {
                int j = -RaceTracker.timeLeft;
                // Strip 6 blinks: it is drawn for 750 of every 1500 units of -timeLeft, with its
                // first 6 columns cropped.
                if(j % 1500 < 750) {
                    SpriteDrawer.drawRegion(g, softKeyImage, 6, left * softKeyHeight, softKeyWidth - 6, softKeyHeight, 0,
                                            2, RaceCanvas.screenHeight - softKeyHeight - 2, 20);
                }
            } else {
                SpriteDrawer.drawRegion(g, softKeyImage, 0, left * softKeyHeight, softKeyWidth, softKeyHeight, 0,
                                        2, RaceCanvas.screenHeight - softKeyHeight - 2, 20);
            }
        }
    }

    /**
     * Cleared after a list is drawn and set again by handleKey.
     */
    public boolean enabled = true;
    private int entryCount;
    /**
     * Indexed by entry id, the typeCode read from the definition.
     */
    public TextBlock items[];
    private TextBlock currentMenu;
    public int baseY;
    public RaceCanvas host;
    public int scrollOffset;
    public int selectedIndex;
    private int rowCount;
    private int visibleCount;
    private int totalHeight;
    /**
     * Ids of the current menu's children, in display order.
     */
    public int visibleIndices[];
    public int cursorIndex;
    /**
     * Line inside the current entry. In text mode it is the first visible line.
     */
    public int scrollPos;
    /**
     * Stack of parent menu ids, with the selection and scroll saved at each level.
     */
    public int historyIds[];
    public int historySelections[];
    public int historyScrolls[];
    public int historyDepth;
    private int rowHeight;
    private boolean textMode;
    public static Image softKeyImage;
    /**
     * Height of one of the seven label strips, or 0 if the image failed to load.
     */
    public static int softKeyHeight;
    public static int softKeyWidth;
    /**
     * Set by dispose and consumed by selectItem.
     */
    public boolean disposed;




}
