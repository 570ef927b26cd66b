import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a single panel's content. The panel is put into one of several
 * modes by the setters below and then drawn by {@link #paint}.
 *
 * <p>Modes:
 * <ul>
 *   <li>wrapped text, centred line by line
 *   <li>plain image
 *   <li>sprite image with an occasional overlay frame
 *   <li>par row of the scorecard
 *   <li>player row of the scorecard
 *   <li>grid of numbered cells with a cursor and a selection mask
 * </ul>
 */
public class PanelRenderer {
    /**
     * Owning MIDlet; it supplies fonts, images, strings, hole data and the canvas state read while
     * painting.
     */
    public JavaGolfMIDlet midlet;

    // ---- mode constants ----------------------------------------------------
    static final int MODE_TEXT = 2;
    static final int MODE_IMAGE = 4;
    static final int MODE_SPRITE = 5;
    static final int MODE_PAR_ROW = 6;
    static final int MODE_PLAYER_ROW = 7;
    static final int MODE_CELL_GRID = 8;

    // ---- state -------------------------------------------------------------
    public Image image;
    public Image overlayImage;
    public int overlayX;
    public int overlayY;
    public int mode;
    public char[] textChars;
    /** Number of cells for MODE_CELL_GRID. */
    public int cellCount;
    public int columns;
    public int selectedMask;
    public int cursorIndex;
    public int lineOffsets[];
    public int lineWidths[];
    public int width;
    public int playerIndex;
    public boolean selected;
    public int textColor;
    public int columnScroll;
    public int labelWidth;

    public PanelRenderer(final JavaGolfMIDlet midlet) {
        this.midlet = midlet;
    }

    // ---- factories (mode setters) -----------------------------------------
    public final void setImage(final Image image) {
        mode = MODE_IMAGE;
        this.image = image;
    }

    /**
     * A non-negative index selects a sprite and its overlay; a negative index selects a thumbnail
     * with no overlay, so -1 maps to thumbnails[0] and -2 to thumbnails[1].
     */
    public final void setFrameIndex(final int index) {
        mode = MODE_SPRITE;
        if (index >= 0) {
            image = midlet.imgs[index];
            overlayImage = midlet.imgsAlt[index];
            // Overlay offsets are stored as x,y pairs starting at entry 24, so index 2 reads
            // entries 28 and 29.
            overlayX = midlet.altImageOffsets[24 + (index << 1)];
            overlayY = midlet.altImageOffsets[24 + (index << 1) + 1];
        } else {
            image = midlet.thumbnails[-index - 1];
            overlayImage = null;
        }
    }

    public final void setParRow(final int width) {
        mode = MODE_PAR_ROW;
        this.width = width;
    }

    public final void setPlayerRow(final int playerIndex, final int width) {
        mode = MODE_PLAYER_ROW;
        this.playerIndex = playerIndex;
        this.width = width;
        // Resets scrolling so a new row starts with the current hole at the right edge.
        columnScroll = 0;
    }

    /**
     * Configures a grid of numbered cells laid out in {@code columns}
     * columns; {@code mask} is a bit mask of highlighted cells and
     * {@code cursor} the index of the blinking cursor cell.
     */
    public final void setCellGrid(final int cells, final int columns, final int mask,
            final int cursor) {
        mode = MODE_CELL_GRID;
        cellCount = cells;
        this.columns = columns;
        selectedMask = mask;
        cursorIndex = cursor;
    }

    // ---- paint -------------------------------------------------------------
    public final void paint(final Graphics g, final int x, int y, final int width) {
        switch (mode) {
        case MODE_TEXT:
            g.setColor(textColor);
            // lineOffsets needs one more entry than lineWidths. Each line starts one character
            // after its offset, which skips the separator stored there.
            for (int i = 0; i < lineWidths.length; ++i) {
                // Centres each line; the shift halves the free space, so an odd pixel goes to the
                // right.
                final int dx = (width - lineWidths[i]) >> 1;
                g.drawChars(textChars, lineOffsets[i] + 1,
                        lineOffsets[i + 1] - lineOffsets[i] - 1, x + dx, y + 1,
                        Graphics.LEFT | Graphics.TOP);
                y += midlet.font.getHeight() + 2;
            }
            break;

        case MODE_IMAGE:
        case MODE_SPRITE: {
            final int dx = (width - getContentWidth()) >> 1;
            g.drawImage(image, x + dx, y, Graphics.LEFT | Graphics.TOP);
            // The overlay frame shows on about one paint in 32, and only when randomInt(32)
            // returns 7.
            if (mode == MODE_SPRITE && overlayImage != null
                    && midlet.canvas.randomInt(32) == 7) {
                g.drawImage(overlayImage, x + dx + overlayX, y + overlayY,
                        Graphics.LEFT | Graphics.TOP);
            }
            break;
        }

        case MODE_PAR_ROW: {
            final int h = getContentHeight();
            // Number of 20-pixel hole cells that fit after the label and the 24-pixel total
            // column. For example, width 128 and labelWidth 20 give (128-20-28)/20 = 4.
            final int holeCount = (this.width - labelWidth - 28) / 20;
            int cur = midlet.canvas.holeIndex[midlet.canvas.gameMode];
            // -1 means no current hole, which is treated as all 18 holes done, so every enabled
            // hole counts.
            if (cur == -1) {
                cur = 18;
            }

            // Background tint (panel-wide)
            g.setColor(0x227744);
            g.fillRect(x, y, width, h);

            // Row label (white)
            g.setColor(0xFFFFFF);
            g.drawString(midlet.getString(124), x + 2, y + h
                    - midlet.font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);

            // Sum of pars of the enabled holes before the current one
            int parTotal = 0;
            for (int i = 0; i < cur && i < 18; ++i) {
                // holeEnabled holds 18 flags per player; only a flag of 1 counts.
                if (midlet.holeEnabled[midlet.canvas.gameMode * 18 + i] == 1) {
                    parTotal += midlet.holePars[i];
                }
            }
            drawNumber(g, parTotal, 3, x + this.width - 22, y + 15, 18, 9, 1,
                    -1, -1);

            // Mini-cells for each visible hole, alternating shade
            int hole = findCellIndex(columnScroll);
            if (hole == -1) {
                hole = 0;
            }
            int cellX = x + this.width - 24 - holeCount * 20;
            // hole advances on every pass, but cell and cellX advance only for enabled holes, so
            // disabled holes leave no gap.
            for (int cell = 0; cell < holeCount && hole < 18 && hole <= cur; ++hole) {
                if (midlet.holeEnabled[midlet.canvas.gameMode * 18 + hole] == 1) {
                    if ((cell & 1) == 0) {
                        g.setColor(0x6622);
                        g.fillRect(cellX, y, 20, h);
                    }
                    drawNumber(g, hole + 1, 2, cellX, y + 1, 18, 9, 1,
                            -1, -1);
                    drawNumber(g, midlet.holePars[hole], 1, cellX,
                            y + 11, 18, 18, hole == cur ? 2 : 0,
                            0x33AA44, 0x777777);
                    ++cell;
                    cellX += 20;
                }
            }
            break;
        }

        case MODE_PLAYER_ROW: {
            final int h = getContentHeight();
            final int holeCount = (this.width - labelWidth - 28) / 20;
            // The selected row uses a lighter green with black text; other rows use darker green
            // with white text.
            final int colour = selected ? 0x33AA44 : 0x228833;
            final int textCol = selected ? 0 : 0xFFFFFF;

            int cur = midlet.canvas.holeIndex[midlet.canvas.gameMode];
            if (cur == -1) {
                cur = 18;
            }

            // Background tint for the whole row
            g.setColor(colour);
            g.fillRect(x, y - 4, width, h + 4);

            // Player label: "P1" below index 4, "P2" at 4, a string table entry otherwise
            g.setColor(textCol);
            if (playerIndex < 4) {
                g.drawString("P1", x + 2, y + 1 + ((h - midlet.font.getHeight()) >> 1),
                        Graphics.LEFT | Graphics.TOP);
            } else if (playerIndex == 4) {
                g.drawString("P2", x + 2, y + 1 + ((h - midlet.font.getHeight()) >> 1),
                        Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(midlet.getString(227 + playerIndex), x + 2, y + 1
                        + ((h - midlet.font.getHeight()) >> 1),
                        Graphics.LEFT | Graphics.TOP);
            }

            // Green sub-box for the running total (unselected only)
            if (!selected) {
                g.setColor(0x227744);
                g.fillRect(x + this.width - 24, y - 4, 24, h + 4);
            }

            // Running total in the right column -------------------------------------------
            int total = 0;
            // The total adds only the holes before the current one, so the hole in progress is not
            // yet counted.
            for (int i = 0; i < cur && i < 18; ++i) {
                if (midlet.holeEnabled[midlet.canvas.gameMode * 18 + i] == 1) {
                    total += midlet.holeScores[playerIndex * 18 + i];
                }
            }
            drawNumber(g, total, 3, x + this.width - 22, y + 1, 20, 18,
                    selected ? 0 : 1, -1, -1);

            // Mini-cells for each visible hole, alternating shade
            int hole = findCellIndex(columnScroll);
            if (hole == -1) {
                hole = 0;
            }
            int cellX = x + this.width - 24 - holeCount * 20;
            for (int cell = 0; cell < holeCount && hole < 18 && hole <= cur; ++hole) {
                // The hole in progress shows as an empty filled ellipse; drawNumber draws no
                // digits for 0.
                if (hole == midlet.canvas.holeIndex[midlet.canvas.gameMode]) {
                    drawNumber(g, 0, 1, cellX, y, 18, 18, 0, 0x227744, -1);
                } else if (midlet.holeEnabled[midlet.canvas.gameMode * 18 + hole] == 1) {
                    if ((cell & 1) == 0) {
                        // Alternate cells are darkened by subtracting per channel, so 0x33AA44
                        // becomes 0x119922. This relies on each channel being at least the
                        // subtracted amount.
                        g.setColor(colour - 0x221122);
                        g.fillRect(cellX, y - 4, 20, h + 4);
                    }
                    int colOverride = 0xDDDDEE;
                    // Over par, under par and par each get their own fill colour.
                    if (midlet.holeScores[playerIndex * 18 + hole] > midlet.holePars[hole]) {
                        colOverride = 0xBB6677;
                    } else if (midlet.holeScores[playerIndex * 18 + hole] < midlet.holePars[hole]) {
                        colOverride = 0x88CCFF;
                    }
                    drawNumber(g, midlet.holeScores[playerIndex * 18 + hole], 2,
                            cellX, y + 1, 18, 18, 0, colOverride, 0x777777);
                    ++cell;
                    cellX += 20;
                }
            }
            break;
        }

        case MODE_CELL_GRID: {
            // Grid of numbered cells: the cursor cell blinks white, cells in
            // selectedMask are highlighted, the rest are drawn plain.
            for (int cell = 0; cell < cellCount; ++cell) {
                // The cursor blinks by showing for 4 ticks and hiding for 4, following bit 2 of
                // stateTicks.
                if (cell == cursorIndex && (midlet.stateTicks & 4) == 0) {
                    drawNumber(g, cell + 1, 2, x + ((width - getContentWidth()) >> 1)
                            + (cell % columns) * 19, y + (cell / columns) * 19, 18, 18,
                            0, 0xFFFFFF, 0x777777);
                } else if ((selectedMask & (1 << cell)) != 0) {
                    drawNumber(g, cell + 1, 2, x + ((width - getContentWidth()) >> 1)
                            + (cell % columns) * 19, y + (cell / columns) * 19, 18, 18,
                            2, 0x33AA44, 0x777777);
                } else {
                    drawNumber(g, cell + 1, 2, x + ((width - getContentWidth()) >> 1)
                            + (cell % columns) * 19, y + (cell / columns) * 19, 18, 18,
                            0, 0x6622, -1);
                }
            }
            break;
        }
        }
    }

    // ---- helpers -----------------------------------------------------------

    /**
     * Walks back from the current hole over the enabled holes to find the
     * first hole shown in the scorecard row for the given scroll offset.
     * Returns -1 if there are not enough enabled holes before it.
     */
    public final int findCellIndex(final int offset) {
        // With no current hole the walk starts from 17 here, while the paint code uses 18 as its
        // limit.
        int cur = midlet.canvas.holeIndex[midlet.canvas.gameMode];
        if (cur == -1) {
            cur = 17;
        }
        // The walk covers the visible cell count plus offset, minus one for the current hole
        // itself. For example, with 3 cells, offset 0 and holes 3 to 5 enabled, starting at cur 5
        // it stops at 3, so holes 3, 4 and 5 are shown.
        int remaining = (width - labelWidth - 28) / 20;
        remaining += offset - 1;
        while (remaining > 0 && cur > 0) {
            if (midlet.holeEnabled[midlet.canvas.gameMode * 18 + --cur] == 1) {
                --remaining;
            }
        }
        // If hole 0 is reached before enough enabled holes are passed, the result is -1 and
        // callers start from hole 0.
        return remaining == 0 ? cur : -1;
    }

    /**
     * Draws an optional filled and/or outlined ellipse and then the number
     * with glyphs from {@code digitsImage}, one 6x9 digit per 7 pixels, by
     * clipping around each digit. {@code colour} selects the glyph row in the
     * image; a fill or border colour of -1 skips that part. If the number has
     * more than {@code maxDigits} digits, the glyph at x offset 60 is drawn
     * {@code maxDigits} times instead.
     */
    public final void drawNumber(final Graphics g, int n, final int maxDigits,
            final int cx, final int cy, final int w, final int h,
            final int colour, final int fillColour, final int bordColour) {
        if (fillColour != -1) {
            g.setColor(fillColour);
            g.fillArc(cx, cy, w, h, 0, 360);
        }
        if (bordColour != -1) {
            g.setColor(bordColour);
            g.drawArc(cx, cy, w, h, 0, 360);
        }
        // Zero draws only the ellipse and no digits.
        if (n == 0) {
            return;
        }
        int numDigits = 0;
        // Counts decimal digits; for example 123 gives 3.
        for (int m = n; m != 0; m /= 10) {
            ++numDigits;
        }
        // The clip is saved because clipRect only narrows it; it is restored after each digit so
        // the next digit can be drawn.
        final int cX = g.getClipX(), cY = g.getClipY();
        final int cW = g.getClipWidth(), cH = g.getClipHeight();
        // Centres the 9-pixel glyph height vertically within h.
        final int y0 = cy + ((h - 9) >> 1);

        if (numDigits > maxDigits) {
            // Max size - start at right
            int x0 = cx + ((w - (7 * maxDigits) + 1) >> 1);
            x0 += 7 * (maxDigits - 1);
            for (int i = 0; i < maxDigits; ++i) {
                g.clipRect(x0, y0, 6, 9);
                // Glyph index 10 sits at x offset 60 in digitsImage and fills every slot when the
                // number has too many digits.
                g.drawImage(midlet.digitsImage, x0 - 10 * 6, y0 - colour * 9,
                        Graphics.LEFT | Graphics.TOP);
                g.setClip(cX, cY, cW, cH);
                x0 -= 7;
            }
        } else {
            // Use full size - start at right
            int x0 = cx + ((w - (7 * numDigits) + 1) >> 1);
            x0 += 7 * (numDigits - 1);
            while (n != 0) {
                g.clipRect(x0, y0, 6, 9);
                // Shifting the image left by digit*6 places that digit's glyph under the 6x9 clip;
                // colour chooses the 9-pixel glyph row.
                g.drawImage(midlet.digitsImage, x0 - ((n % 10) * 6), y0 - colour * 9,
                        Graphics.LEFT | Graphics.TOP);
                g.setClip(cX, cY, cW, cH);
                x0 -= 7;
                n /= 10;
            }
        }
    }

    // ---- size queries ------------------------------------------------------

    public final int getContentHeight() {
        if (mode == MODE_TEXT) {
            // Each line takes the font height plus a 2-pixel gap, matching the step used in paint.
            return (midlet.font.getHeight() + 2) * lineWidths.length;
        }
        if (mode == MODE_PAR_ROW) {
            return 30;
        }
        if (mode == MODE_PLAYER_ROW) {
            return 20;
        }
        if (mode == MODE_CELL_GRID) {
            // A partial last row counts as a row; 10 cells in 3 columns give 4*19-1 = 75. The
            // extra pixel of the 19-pixel pitch is dropped at the edge.
            return (cellCount + columns - 1) / columns * 19 - 1;
        }
        return image.getHeight();
    }

    public final int getContentWidth() {
        // These modes report the width set by their setter, not the paint width.
        if (mode == MODE_TEXT || mode == MODE_PAR_ROW || mode == MODE_PLAYER_ROW) {
            return width;
        }
        if (mode == MODE_CELL_GRID) {
            return columns * 19 - 1;
        }
        return image.getWidth();
    }

    public final Graphics getGraphics() {
        return image.getGraphics();
    }
}
