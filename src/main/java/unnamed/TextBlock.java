/*
 * Parses a menu entry from one ';'-separated definition string and lays its text out for drawing.
 * The constructor reads typeCode, kind and rawText through a cursor kept on the block (readPos,
 * exhausted). The inner LineIndex and CyclicChoice constructors continue from the same cursor, so
 * their fields must follow in the string. layout turns the text, plus a chosen option's number or
 * name for choice entries, into word-wrapped lines for a Font. drawLines paints those lines, and
 * cycleIndex steps the selected option.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock {
    public int typeCode;
    public int kind;
    public String rawText;
    public boolean wrapped;
    public int lineCount;
    public String[] rawLines;
    public int[] choiceIndex;
    public String label;
    public String[][] wrappedLines;
    public int[] lineCounts;
    /**
     * -1 makes drawLines use a fixed grey instead of the given color.
     */
    public byte align;
    public LineIndex headerData;
    public CyclicChoice choiceData;
    /**
     * Cursor shared by every field read: readPos is the last ';' consumed, starting at -1, and
     * exhausted is set once the final field has been read.
     */
    private boolean exhausted;
    private int readPos;

    public TextBlock(final String rd, MenuScreen menu) {
        this.wrapped = false;
        this.rawLines = null;
        this.align = 1;
        this.exhausted = false;
        this.readPos = -1;

        this.typeCode = parseField(rd);
        this.kind = parseField(rd);
        this.rawText = readField(rd);
        // Kinds 10, 11 and 12 hold several lines in rawLines, lineCount and, for kind 12,
        // choiceIndex. These are not filled here and must be set before layout.
        if (this.kind == 10 || this.kind == 12 || this.kind == 11) {
            this.wrapped = true;
        }

        if (this.kind == 0 || this.kind == 10) {
            this.headerData = new LineIndex(rd);
        }

        if (this.kind == 2 || this.kind == 12) {
            this.choiceData = new CyclicChoice(rd);
        }
    }

    /**
     * Reads a tag, a count and then count integers. A missing count parses as -1, and new int[-1]
     * throws NegativeArraySizeException.
     */
    public final class LineIndex {
        public int tag;
        public int count;
        public int[] values;

        LineIndex(final String rd) {
            tag = readIntFrom(TextBlock.this, rd);
            count = readIntFrom(TextBlock.this, rd);
            values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = readIntFrom(TextBlock.this, rd);
            }
        }
    }

    /**
     * Option set for an entry; in layout, mode selects whether the number or the name of current
     * is shown. Names are read only when count is -1, with the next field giving how many follow;
     * otherwise choices stays 0.
     */
    public final class CyclicChoice {
        public int mode;
        public int count;
        public int choices;
        public String[] names;
        public int current;

        CyclicChoice(final String rd) {
            mode = readIntFrom(TextBlock.this, rd);
            count = readIntFrom(TextBlock.this, rd);
            if (count == -1) {
                choices = readIntFrom(TextBlock.this, rd);
                names = new String[choices];
                for (int i = 0; i < choices; i++) {
                    names[i] = readFieldFrom(TextBlock.this, rd);
                }
            }
        }

        /**
         * kind 0 moves current by delta and kind 1 sets it to delta, both wrapped into
         * 0..choices-1. For example, choices 3, current 0 and delta -1 give -1 % 3 = -1, then 2.
         * choices must be nonzero or the modulo throws ArithmeticException; other kinds return
         * current unchanged.
         */
        public final int apply(int kind, int delta) {
            if (kind == 0) {
                current += delta;
                current %= choices;
                if (current < 0) current += choices;
            }
            if (kind == 1) {
                current = delta % choices;
                if (current < 0) current += choices;
            }
            return current;
        }
    }

    /**
     * rawLines and choiceIndex are dropped too, so a wrapped block needs them set again before
     * layout, and layout must run again before drawLines.
     */
    public final void clear() {
        this.rawLines = null;
        this.choiceIndex = null;
        this.wrappedLines = null;
        this.lineCounts = null;
    }

    /**
     * count is the line height plus one, giving a spacing of count-1 pixels; anchor 17 is
     * Graphics.TOP|HCENTER. For kind 3, firstLine is the first line of a page fitting 238 pixels;
     * for example, count 17 shows 238/16 = 14 lines. The result is 0 while lines remain below and
     * 1 once the end is shown.
     */
    public final int drawLines(Graphics g, int x, int y, int firstLine, int count, int color) {
        if (this.kind == 3) {
            g.setColor(color);
            int i;
            for (i = firstLine; i < this.lineCounts[0] && i < firstLine + 238 / (count - 1); ++i) {
                g.drawString(this.wrappedLines[0][i], x, y + (count - 1) * (i - firstLine), 17);
            }
            if (i < this.lineCounts[0]) return 0;
            return 1;
        } else {
            if (this.align == -1) {
                g.setColor(0x334444);
            } else {
                g.setColor(color);
            }
            // Other kinds treat firstLine as an entry index, draw all of that entry's wrapped
            // lines and return how many.
            for (int i = 0; i < this.lineCounts[firstLine]; ++i) {
                g.drawString(this.wrappedLines[firstLine][i], x, y + (count - 1) * i, 17);
            }
            return this.lineCounts[firstLine];
        }
    }

    /**
     * Wrapped kinds get one wrapped entry per raw line, with kind 12 appending the line's chosen
     * name; other kinds get a single entry. Kind 2 shows current as a number in mode 0 and as a
     * name in mode 1, and any other mode leaves the text empty. Kind 3 wraps label instead of
     * rawText.
     */
    public final void layout(int maxWidth, Font font) {
        String s = "";
        System.out.println("t0");
        if (this.wrapped) {
            this.wrappedLines = new String[this.lineCount][];
            this.lineCounts = new int[this.lineCount];
            for (int i = 0; i < this.lineCount; ++i) {
                s = this.rawLines[i];
                if (this.kind == 12) {
                    s = s + " " + this.choiceData.names[this.choiceIndex[i]];
                }
                this.wrappedLines[i] = wrapText(s, maxWidth, font);
                this.lineCounts[i] = this.wrappedLines[i].length;
            }
        } else {
            this.wrappedLines = new String[1][];
            this.lineCounts = new int[1];
            System.out.println("t1");
            if (this.kind == 2) {
                if (this.choiceData.mode == 0) {
                    s = this.rawText + " " + this.choiceData.current;
                }
                if (this.choiceData.mode == 1) {
                    s = this.rawText + " " + this.choiceData.names[this.choiceData.current];
                }
                System.out.println("t2");
            } else {
                s = this.kind == 3 ? this.label : this.rawText;
            }
            System.out.println("t3");
            this.wrappedLines[0] = wrapText(s, maxWidth, font);
            System.out.println("t4");
            this.lineCounts[0] = this.wrappedLines[0].length;
        }
    }

    public final int cycleIndex(int kind, int delta, int index) {
        if (!this.wrapped) {
            return this.choiceData.apply(kind, delta);
        }
        if (kind == 0) {
            this.choiceIndex[index] += delta;
            this.choiceIndex[index] %= this.choiceData.choices;
            if (this.choiceIndex[index] < 0) {
                this.choiceIndex[index] += this.choiceData.choices;
            }
        }
        if (kind == 1) {
            this.choiceIndex[index] = delta % this.choiceData.choices;
            if (this.choiceIndex[index] < 0) {
                this.choiceIndex[index] += this.choiceData.choices;
            }
        }
        return this.choiceIndex[index];
    }

    /**
     * An empty or missing field gives -1; non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int parseField(final String token) {
        String s = null;
        if ((s = this.readField(token)) == null) {
            return -1;
        }
        return Integer.parseInt(s);
    }

    // reads the next ';'-separated field, or null when it is empty or the input is used up
    private String readField(final String rd) {
        if (this.exhausted) {
            return null;
        }
        String s = "";
        try {
            final int nsemicolon;
            // For example "3;10;Hi" yields "3", "10", "Hi", then null from then on.
            if ((nsemicolon = rd.indexOf(';', this.readPos + 1)) == -1) {
                s = rd.substring(this.readPos + 1);
                this.exhausted = true;
                if (s.length() == 0) return null;
                s = s.trim();
            } else {
                s = rd.substring(this.readPos + 1, nsemicolon);
                this.readPos = nsemicolon;
                // An empty field between two ';' still moves the cursor past it, so the next read
                // continues after it.
                if (s.length() == 0) return null;
                s = s.trim();
            }
        } catch (Exception ex) {
            GameUtil.reportError(ex, "GNV");
        }
        return s;
    }

    /**
     * Each '\n' splits the text and both halves are wrapped separately, while a single trailing
     * newline is simply removed. Text whose trimmed width fits maxLen comes back as one trimmed
     * line.
     */
    private static String[] wrapText(String text, int maxLen, Font font) {
        String[] lines = null;
        int wc = 0;
        try {
            int newlineIdx;
            if ((newlineIdx = text.indexOf('\n')) != -1) {
                if (newlineIdx != text.length() - 1) {
                    final String[] head = wrapText(text.substring(0, newlineIdx), maxLen, font);
                    final String[] tail = wrapText(text.substring(newlineIdx + 1), maxLen, font);
                    int na = head.length;
                    int nb = tail.length;
                    lines = new String[na + nb];
                    System.arraycopy(head, 0, lines, 0, na);
                    System.arraycopy(tail, 0, lines, na, nb);
                    return lines;
                }
                text = text.substring(0, text.length() - 1);
            }
            int textLen;
            if ((textLen = font.stringWidth(text.trim())) <= maxLen) {
                lines = new String[1];
                lines[0] = text.trim();
                return lines;
            }
            // buffer holds twice the line count estimated from total width, with 10 pixels of
            // slack per line.
            int nLines = textLen / (maxLen - 10) + 1;
            String remaining = text;
            String[] buffer = new String[nLines * 2];
            // count the words
            while (true) {
                ++wc;
                int spaceIdx;
                if ((spaceIdx = (remaining = remaining.trim()).indexOf(' ')) == -1) {
                    break;
                }
                remaining = remaining.substring(spaceIdx);
            }
            final String[] words = new String[wc];
            final int[] wLen = new int[wc];
            String token = text;
            for (int i = 0; i < wc; ++i) {
                int spaceIdx;
                if ((spaceIdx = (token = token.trim()).indexOf(' ')) == -1) {
                    words[i] = token;
                    wLen[i] = font.stringWidth(words[i]);
                } else {
                    words[i] = token.substring(0, spaceIdx);
                    wLen[i] = font.stringWidth(words[i]);
                    token = token.substring(spaceIdx + 1);
                }
            }
            // Greedy fill: a word that would push the width past maxLen starts a new line. For
            // example, with maxLen 100, a space 5 wide and three words 40 wide, the widths run 45,
            // 90, then 135, which breaks, giving " w0 w1" and "w2".
            int li = 1;
            String currentLine = "";
            int usedWidth = 0;
            int spaceWidth = font.charWidth(' ');
            for (int j = 0; j < wc; ++j) {
                if (usedWidth + spaceWidth + wLen[j] > maxLen) {
                    buffer[li - 1] = currentLine;
                    ++li;
                    currentLine = words[j];
                    usedWidth = wLen[j];
                } else {
                    currentLine = currentLine + " " + words[j];
                    usedWidth += spaceWidth + wLen[j];
                }
            }
            // A result of one line gets a second leading space in front of the one the join
            // already added.
            if (li == 1) buffer[li - 1] = " " + currentLine;
            else buffer[li - 1] = currentLine;
            lines = new String[li];
            System.arraycopy(buffer, 0, lines, 0, li);
        } catch (Exception ex) {
            GameUtil.reportError(ex, "zawinTekst");
        }
        return lines;
    }

    /**
     * Let the inner classes read from the enclosing block's cursor, continuing where the
     * constructor stopped.
     */
    public static int readIntFrom(final TextBlock block, final String rd) {
        return block.parseField(rd);
    }

    public static String readFieldFrom(final TextBlock block, final String rd) {
        return block.readField(rd);
    }
}
