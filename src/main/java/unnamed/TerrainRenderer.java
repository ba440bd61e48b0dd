/*
 * Renders a heightfield landscape into a framebuffer by marching one ray per screen column and
 * then drawing sprites placed on the map. configure builds the per-distance and per-row lookup
 * tables, setView places the camera, and setClip or setClipTop sets the row limits; all of these
 * must run before render. For each column, drawColumns steps outward in 16.16 fixed point through
 * lazily created map patches and projects each sample's height to a screen row. It fills only rows
 * that rise above what nearer samples already drew, then fills the rest of the column with the sky
 * image. setView also frees patches that have left the view, and drawSprites uses the same cell
 * bounds.
 */
package unnamed;

public final class TerrainRenderer
{
    /**
     * Camera position in 16.16 fixed point, in cell units; cellX and cellY hold the integer parts.
     */
    public int posX;
    public int posY;
    public int cellX;
    public int cellY;
    /**
     * Eye height, subtracted from each terrain sample before perspective scaling.
     */
    public int height;
    public int angle;
    /**
     * angle plus viewAngle, wrapped into 0..359; it is the sky image column for column 0, and
     * later columns count down from it.
     */
    public int angleEnd;
    public int tilt;
    public int pitch;
    /**
     * Ray directions of the left and right view edges for one unit of distance, in 16.16; columns
     * between them are interpolated linearly.
     */
    public int edgeX0;
    public int edgeY0;
    public int edgeX1;
    public int edgeY1;
    /**
     * Per-column increment from edgeX0/edgeY0 towards edgeX1/edgeY1.
     */
    public int stepX;
    public int stepY;
    public int rowStride;
    public int columns;
    public int halfColumns;
    public int angleCount;
    public int rowCount;
    public int viewAngle;
    public int baseline;
    public int scaleOffset;
    /**
     * Last stepTable entry; it is the farthest march distance and the length of the
     * distance-indexed tables.
     */
    public int lastStep;
    public int[] stepTable;
    public int stepCount;
    public int detail;
    /**
     * Per-column row limits, counted upward from the bottom row that rowOffsets uses; clipBottom
     * is only created by setClip.
     */
    private short[] clipTop;
    private short[] clipBottom;
    public int[] shadeTable;
    public int[] tintTable;
    /**
     * Per-column offset added to the distance before shadeIndex is looked up, so outer columns
     * take shades for a greater distance.
     */
    public int[] columnShift;
    /**
     * Maps a distance plus a column shift to a shade row; its length is 2 * lastStep so that
     * shifted indices stay in range.
     */
    public byte[] shadeIndex;
    /**
     * Per-column screen-row offset of the horizon, built by setTilt.
     */
    private int[] screenYOffsets;
    /**
     * Byte offsets of rows in the frame, with row 0 as the last drawable row, so rows count up the
     * screen.
     */
    private int[] rowOffsets;
    /**
     * Perspective factor per distance, inversely proportional to the distance; entry 0 stays 0.
     */
    private int[] scaleTable;
    /**
     * Screen-x factor per distance, inversely proportional to the distance; used only to place
     * sprites.
     */
    public int[] distanceScale;
    public Framebuffer frame;
    public Terrain map;
    /**
     * Set by invalidate so that the next updateBounds skips releasing patches that were already
     * released.
     */
    public boolean fullRedraw;
    public PixelImage sky;
    public int patchSize;
    public int mapShift;
    public int mapTilesWide;
    public int mapTilesHigh;
    /**
     * Masks used to wrap tile indices, so the map's width and depth must be powers of two.
     */
    public int wrapX;
    public int wrapY;
    public int pitchOffset;
    /**
     * Tile-unit bounding box of the current view, unwrapped; indices are wrapped only when used.
     */
    public int minCellX;
    public int minCellY;
    public int maxCellX;
    public int maxCellY;
    public int prevMinCellX;
    public int prevMaxCellX;
    public int prevMinCellY;
    public int prevMaxCellY;
    
    public TerrainRenderer(final Terrain map, final PixelImage sky) {
        this.detail = 3;
        // Min above max makes the previous bounds empty, so the first updateBounds releases
        // nothing.
        this.prevMinCellX = 1;
        this.prevMaxCellX =  0;
        this.prevMinCellY =  1;
        this.prevMaxCellY =  0;
        this.sky = sky;
        this.map = map;
        this.patchSize = map.patchSize;
        this.mapShift = map.patchShift;
        this.mapTilesWide = map.width;
        this.mapTilesHigh = map.depth;
        this.wrapX = this.mapTilesWide - 1;
        this.wrapY = this.mapTilesHigh - 1;
        // Sentinels that no normalized angle can equal, so the first setAngle always computes;
        // setTilt still skips if tilt and pitch are both -100.
        this.tilt = -100;
        this.angle = -100;
        this.pitch = -100;
    }
    
    public final void configure(final Framebuffer frame, final int viewAngle, final int pitchAngle, final int baseline, final int detail, final int[] stepTable, final int scaleMul, final int shadeCount, final int[] shadeTable, final int[] tintTable, final int mode, final int pitchOffset) {
        this.shadeTable = shadeTable;
        this.tintTable = tintTable;
        this.pitchOffset = pitchOffset;
        this.frame = frame;
        this.rowStride = frame.width;
        this.rowCount = frame.height - pitchOffset;
        this.viewAngle = viewAngle;
        this.baseline = baseline;
        this.detail = detail;
        this.stepTable = stepTable;
        // Column and angle counts are fixed here; the angle count of 360 also matches the sky
        // image's width in the sky lookup.
        this.columns = 120;
        this.halfColumns = this.columns / 2;
        this.angleCount = 360;
        this.stepCount = stepTable.length;
        // stepTable must be ascending, and needs at least two entries because stepTable[1] is read
        // below.
        this.lastStep = stepTable[this.stepCount - 1];
        this.columnShift = new int[this.columns];
        int startA = 0;
        int accum = 0;
        int step = 0;
        int span;
        int divisor;
        // Modes 0 and 1 build the same table; mode 2 starts at 10 and grows faster; mode -1 leaves
        // every shift at 0.
        if (mode == 0) {
            startA = 0;
            span = (this.lastStep >> 1) * 65536 / this.columns;
            accum = span;
            divisor = this.columns / 2;
            step = span / divisor;
        }
        else if (mode == 1) {
            startA = 0;
            span = (this.lastStep >> 1) * 65536 / this.columns;
            accum = span;
            divisor = this.columns / 2;
            step = span / divisor;
        }
        else if (mode == 2) {
            startA = 655360;
            span = (accum = (this.lastStep >> 1) * 81920 / this.columns) * 7;
            divisor = 6 * (this.columns / 2);
            step = span / divisor;
        }
        if (mode != -1) {
            // fill symmetrically outward from the center columns
            int leftIdx = this.columns / 2 - 1;
            int rightIdx = this.columns / 2;
            int running = startA;
            // Each outward pair gets running >> 16, with running growing by accum and accum by
            // step; for example, with lastStep 240 in mode 0, span and accum are 65536 and step is
            // 1092, so the shifts run 0, 1, 2, 3 and then grow quadratically.
            for (int n = 0; n < this.columns / 2; ++n, --leftIdx, ++rightIdx) {
                this.columnShift[leftIdx] = running >> 16;
                this.columnShift[rightIdx] = running >> 16;
                running+=accum;
                accum+=step;
            }
        }
        this.shadeIndex = new byte[this.lastStep << 1];
        // Distances below stepTable[1] are split into shadeCount equal bands; for example, with
        // stepTable[1] 100 and 8 shades, shadeDiv is 13, so index 99 gives band 7.
        final int shadeDiv = stepTable[1] / shadeCount + 1;
        for (int idx = 0; idx < stepTable[1]; ++idx) {
            this.shadeIndex[idx] = (byte)(idx / shadeDiv);
            if (this.shadeIndex[idx] >= shadeCount) {
                this.shadeIndex[idx] = (byte)(shadeCount - 1);
            }
        }
        final byte last = (byte)(shadeCount - 1);
        // Indices pushed to lastStep or past it by a column shift all use the last shade.
        for (int idx2 = this.lastStep; idx2 < this.lastStep << 1; ++idx2) {
            this.shadeIndex[idx2] = last;
        }
        this.screenYOffsets = new int[this.columns];
        this.scaleTable = new int[this.lastStep];
        this.rowOffsets = new int[this.rowCount];
        // The pitch tangent scales every entry, so a steeper pitch gives smaller projected
        // heights.
        final int tanPitch = Trig.tan(pitchAngle);
        for (int idx = 1; idx < this.lastStep; ++idx) {
            this.scaleTable[idx] = ((167772160 / (tanPitch * idx) << 6 >> 2) * scaleMul >> 4);
        }
        int lastRow = this.rowCount - 1;
        // Row r maps to frame row lastRow - r, which turns the bottom-up row counts used by
        // drawColumns into top-down memory offsets.
        for (int r = this.rowCount - 1; r >= 0; --r) {
            this.rowOffsets[r] = (lastRow - r) * this.rowStride;
        }
        this.distanceScale = new int[this.lastStep];
        final int tanView = Trig.tan(viewAngle);
        for (int idx = 1; idx < this.lastStep; ++idx) {
            this.distanceScale[idx] = (this.columns << 18) / (tanView * idx);
        }
    }
    
    /**
     * configure must run first: setAngle divides by columns, and scaleOffset reads scaleTable.
     */
    public final void setView(final int newX, final int newY, final int newHeight, final int newAngle, final int newTilt, final int newPitch) {
        this.posX = newX;
        this.posY = newY;
        this.cellX = newX >> 16;
        this.cellY = newY >> 16;
        // updateBounds runs before setAngle, so it uses the edge vectors left by the previous
        // view.
        this.updateBounds();
        this.height = newHeight;
        this.setAngle(newAngle);
        this.setTilt(newTilt, newPitch);
        // Uses the farthest scale entry to turn the eye height above Terrain.minHeight, plus 40,
        // into the sky's vertical offset.
        this.scaleOffset = -(newHeight + 40 - Terrain.minHeight) * this.scaleTable[this.lastStep - 1] >> 16;
    }
    
    private void setAngle(int newAngle) {
        // Normalizes into 0..359; for example, -30 becomes 330, and an unchanged angle skips the
        // recompute.
        if ((newAngle %= 360) < 0) {
            newAngle += 360;
        }
        if (this.angle == newAngle) {
            return;
        }
        this.angle = newAngle;
        this.angleEnd = this.angle + this.viewAngle;
        if (this.angleEnd >= 360) {
            this.angleEnd -= 360;
        }
        final short s = Trig.cosTable[this.angle];
        final short s2 = Trig.sinTable[this.angle];
        final int c = Trig.tan(this.viewAngle);
        // The edge rays are the forward direction plus and minus tan(viewAngle) times the
        // perpendicular, scaled up by 64.
        this.edgeX0 = s - (s2 * c >> 10) << 6;
        this.edgeY0 = -(s2 + (s * c >> 10) << 6);
        this.edgeX1 = s + (s2 * c >> 10) << 6;
        this.edgeY1 = -(s2 - (s * c >> 10) << 6);
        this.stepX = (this.edgeX1 - this.edgeX0) / this.columns;
        this.stepY = (this.edgeY1 - this.edgeY0) / this.columns;
    }
    
    private void setTilt(final int tilt, final int pitch) {
        if (tilt == this.tilt && pitch == this.pitch) {
            return;
        }
        this.tilt = tilt;
        this.pitch = pitch;
        final int tanP = Trig.tan(this.pitch);
        // The offsets form a linear ramp across the columns, centred on base, with a slope set by
        // tan(pitch), so the horizon leans across the view.
        int mul = this.columns * tanP >> 4;
        final int rowStep = -(mul * 2 / this.columns);
        // A larger tilt lowers every column's offset by the same amount.
        final int base = -this.tilt + this.baseline - this.pitchOffset;
        for (int idx = this.columns - 1; idx >= 0; --idx) {
            this.screenYOffsets[idx] = (mul >> 8) + base;
            mul += rowStep;
        }
    }
    
    /**
     * A non-negative mode keeps the caller's array as it is; a negative mode copies it reversed,
     * and values needs at least columns entries.
     */
    public final void setClipTop(final short[] values, final int mode) {
        if (mode >= 0) {
            this.clipTop = values;
            return;
        }
        this.clipTop = new short[this.columns];
        int idx = this.columns - 1;
        for (int j = 0; j < this.columns; ++j, --idx) {
            this.clipTop[j] = values[idx];
        }
    }
    
    /**
     * Both limits are clamped to the drawable rows and applied to every column; this is the only
     * place clipBottom is created.
     */
    public final void setClip(int top, int bottom) {
        this.clipTop = new short[this.columns];
        this.clipBottom = new short[this.columns];
        if (top < 0) {
            top = 0;
        }
        if (bottom >= this.rowCount) {
            bottom = this.rowCount - 1;
        }
        for (int idx = 0; idx < this.columns; ++idx) {
            this.clipTop[idx] = (short)top;
            this.clipBottom[idx] = (short)bottom;
        }
    }
    
    /**
     * stepIndex 0 draws columns 0..59 and 1 draws columns 60..119, and each call also draws the
     * sprites.
     */
    public final void render(final int stepIndex) throws Exception {
        this.drawColumns(stepIndex);
        this.drawSprites(stepIndex);
    }
    
    private void drawColumns(final int stepIndex) throws Exception {
        final int[] pixels = this.frame.pixels;
        final int[] skyColors = this.sky.pixels;
        final byte[] alphas = this.frame.alphas;
        final ByteGrid[] tiles = this.map.patches;
        final byte[] heights = this.map.rowProfiles;
        final Texture layerA = this.map.lightSource;
        final Texture layerB = this.map.shadowLight;
        final int[][] shadesA = layerA.shades;
        final int[][] shadesB = layerB.shades;
        final int fracMask = (this.patchSize << 16) - 1;
        // Only half the columns are drawn per call, and outIdx restarts at pixel 0 for each half.
        final int startCol = stepIndex * this.columns / 2;
        final int endCol = startCol + this.columns / 2;
        int worldX = this.edgeX0 + this.stepX * startCol;
        int worldY = this.edgeY0 + this.stepY * startCol;
        int col = startCol;
        while (col < endCol) {
            // Marching starts at distance detail, so nearer samples are never drawn.
            int zDetail = this.detail;
            int curTop = this.clipTop[col];
            final short bottom = this.clipBottom[col];
            final int screenOff = this.screenYOffsets[col];
            final int sx = this.posX + zDetail * worldX;
            final int sy = this.posY + zDetail * worldY;
            // Operator precedence makes this (sx >> (16 + mapShift)) & wrapX, the wrapped tile
            // index.
            int tileX = sx >> 16 + this.mapShift & this.wrapX;
            int tileY = sy >> 16 + this.mapShift & this.wrapY;
            // fracMask keeps the position inside one tile in 16.16 and its integer part is the
            // cell within the tile, so patchSize must be a power of two.
            int fracX = sx & fracMask;
            int fracY = sy & fracMask;
            ByteGrid tile;
            // Patches missing from the cache are built on demand by the map.
            if ((tile = tiles[tileX + tileY * this.mapTilesWide]) == null) {
                tile = this.map.createPatch(tileX, tileY);
            }
            byte[] tileData = tile.data;
            byte[] layerAData = layerA.tileAt(tileX, tileY);
            byte[] layerBData = layerB.tileAt(tileX, tileY);
            // Each column covers two adjacent pixels.
            final int outIdx = col - startCol << 1;
            final int dx = worldX;
            final int dy = worldY;
            final int shadeBase = this.columnShift[col];
            // zDetail increases by one per step until it reaches each range end in turn, so the
            // march ends at lastStep.
            for (int rangeIdx = 0; rangeIdx < this.stepCount; ++rangeIdx) {
                final int rangeEnd = this.stepTable[rangeIdx];
                while (zDetail < rangeEnd) {
                    // step into the neighbouring tile when the fraction leaves the current one
                    if (fracX > fracMask || fracX < 0 || fracY > fracMask || fracY < 0) {
                        if (fracX < 0) {
                            fracX &= fracMask;
                            --tileX;
                        }
                        if (fracY < 0) {
                            fracY &= fracMask;
                            --tileY;
                        }
                        if (fracX > fracMask) {
                            fracX &= fracMask;
                            ++tileX;
                        }
                        if (fracY > fracMask) {
                            fracY &= fracMask;
                            ++tileY;
                        }
                        // A tile index moves by at most one per axis per step, so each step must
                        // be shorter than a tile.
                        tileX &= this.wrapX;
                        tileY &= this.wrapY;
                        ByteGrid next;
                        if ((next = tiles[tileX + tileY * this.mapTilesWide]) == null) {
                            next = this.map.createPatch(tileX, tileY);
                        }
                        tileData = next.data;
                        layerAData = layerA.tileAt(tileX, tileY);
                        layerBData = layerB.tileAt(tileX, tileY);
                    }
                    // The cell index within the patch is x + y * patchSize, because mapShift is
                    // the patch's shift.
                    final int texIdx = (fracX >> 16) + (fracY >> 16 << this.mapShift);
                    final byte texel = tileData[texIdx];
                    int h;
                    // The height is the texel plus the map-wide row profile for this world row,
                    // minus the eye height, scaled for the distance, shifted by the column's
                    // horizon offset and clamped to the clip bottom.
                    if ((h = ((texel + heights[(tileY << this.mapShift) + (fracY >> 16)] - this.height) * this.scaleTable[zDetail] >> 16) + screenOff) > bottom) {
                        h = bottom;
                    }
                    int span;
                    // curTop only rises, so a farther sample draws only the rows above what nearer
                    // samples already covered.
                    if ((span = h - curTop) > 0) {
                        final byte level = (byte)zDetail;
                        int[] shades;
                        byte[] shadeData;
                        // A zero texel takes its colour from shadowLight's shades and data, and
                        // any other value from lightSource's.
                        if (texel == 0) {
                            shades = shadesB[this.shadeIndex[zDetail + shadeBase]];
                            shadeData = layerBData;
                        }
                        else {
                            shades = shadesA[this.shadeIndex[zDetail + shadeBase]];
                            shadeData = layerAData;
                        }
                        final int color = shades[shadeData[texIdx]];
                        curTop = h;
                        // Starts at row h and moves down the screen, filling span rows down to the
                        // old curTop + 1.
                        int idx = this.rowOffsets[h] + outIdx;
                        while (span-- > 0) {
                            pixels[idx] = color;
                            pixels[idx + 1] = color;
                            // The march distance is stored per pixel as a byte.
                            alphas[idx] = level;
                            alphas[idx + 1] = level;
                            idx += this.rowStride;
                        }
                    }
                    ++zDetail;
                    fracX += dx;
                    fracY += dy;
                }
            }
            // Rows left above the terrain are filled from the sky image, which is 360 pixels wide
            // with one column per degree.
            if (curTop < bottom) {
                int angleIdx;
                if ((angleIdx = this.angleEnd - col) < 0) {
                    angleIdx += 360;
                }
                // Each sky row covers two screen rows; for example, curTop 30 with scaleOffset +
                // screenOff 10 gives n 10 and skyRow 11, so a 100-row sky starts at its row 88.
                final int n = curTop - (this.scaleOffset + screenOff) >> 1;
                final int skyRow = 1 + n;
                int skyIdx = this.rowOffsets[curTop + 1] + outIdx;
                int skyY = (this.sky.height - skyRow - 1) * 360 + angleIdx;
                // Rows that would fall below the sky image are clamped to its last row.
                while (skyY >= skyColors.length) {
                    skyY -= 360;
                }
                // Two screen rows are drawn per sky row, moving up the sky image, until its top is
                // passed or the clip bottom is reached.
                while (skyY >= 0 && curTop++ < bottom) {
                    pixels[skyIdx] = skyColors[skyY];
                    pixels[skyIdx + 1] = skyColors[skyY];
                    skyIdx -= this.rowStride;
                    if (curTop++ < bottom) {
                        pixels[skyIdx] = skyColors[skyY];
                        pixels[skyIdx + 1] = skyColors[skyY];
                        skyIdx -= this.rowStride;
                        skyY -= 360;
                    }
                }
                // Above the top of the image, the top row's colour for this angle repeats.
                final int skyColor = skyColors[angleIdx];
                while (curTop++ < bottom) {
                    pixels[skyIdx] = skyColor;
                    pixels[skyIdx + 1] = skyColor;
                    skyIdx -= this.rowStride;
                }
            }
            ++col;
            worldX += this.stepX;
            worldY += this.stepY;
        }
    }
    
    private void updateBounds() {
        // Tile coordinates of the far ends of the two edge rays at distance lastStep.
        final int x0 = this.posX + this.edgeX0 * this.lastStep >> 16 + this.mapShift;
        final int y0 = this.posY + this.edgeY0 * this.lastStep >> 16 + this.mapShift;
        final int x1 = this.posX + this.edgeX1 * this.lastStep >> 16 + this.mapShift;
        final int y1 = this.posY + this.edgeY1 * this.lastStep >> 16 + this.mapShift;
        final int cx = this.cellX >> this.mapShift;
        final int cy = this.cellY >> this.mapShift;
        this.minCellX = x0;
        this.maxCellX = x0;
        if (x1 < this.minCellX) {
            this.minCellX = x1;
        }
        else {
            this.maxCellX = x1;
        }
        // The camera's own tile is included, so the box covers the whole viewing triangle.
        if (cx < this.minCellX) {
            this.minCellX = cx;
        }
        if (cx > this.maxCellX) {
            this.maxCellX = cx;
        }
        this.minCellY = y0;
        this.maxCellY = y0;
        if (y1 < this.minCellY) {
            this.minCellY = y1;
        }
        else {
            this.maxCellY = y1;
        }
        if (cy < this.minCellY) {
            this.minCellY = cy;
        }
        if (cy > this.maxCellY) {
            this.maxCellY = cy;
        }
        // After invalidate every patch is already released, so this pass is skipped once.
        if (!this.fullRedraw) {
            // release cells that left the visible bounds
            for (int col = this.prevMinCellX; col <= this.prevMaxCellX; ++col) {
                for (int row = this.prevMinCellY; row <= this.prevMaxCellY; ++row) {
                    if (col < this.minCellX || col > this.maxCellX || row < this.minCellY || row > this.maxCellY) {
                        this.map.releasePatch(col & this.wrapX, row & this.wrapY);
                    }
                }
            }
        }
        // The current box becomes the previous one for the next call.
        this.fullRedraw = false;
        this.prevMinCellX = this.minCellX;
        this.prevMaxCellX = this.maxCellX;
        this.prevMinCellY = this.minCellY;
        this.prevMaxCellY = this.maxCellY;
    }
    
    /**
     * Releases every patch and makes the next updateBounds skip its release pass.
     */
    public final void invalidate() {
        for (int i = 0; i < this.mapTilesWide; ++i) {
            for (int i2 = 0; i2 < this.mapTilesHigh; ++i2) {
                this.map.releasePatch(i, i2);
            }
        }
        this.fullRedraw = true;
    }
    
    private void drawSprites(final int stepIndex) throws Exception {
        // Rotation terms that turn a cell offset into a lateral value (sum) and a forward value
        // (cross).
        final int cosA = Trig.cos(90 - this.angle);
        final int sinA = Trig.sin(90 - this.angle);
        for (int row = this.minCellY; row <= this.maxCellY; ++row) {
            for (int col = this.minCellX; col <= this.maxCellX; ++col) {
                // Wraps with the map's own masks before the patch cache is read.
                final int mx = col & this.map.lastX;
                final int my = row & this.map.lastY;
                ByteGrid tile;
                int spriteId;
                SpriteModel sprite;
                // Only cached patches with a nonzero sprite id and a loaded sprite are drawn.
                if ((tile = this.map.patches[mx + my * this.mapTilesWide]) != null && (spriteId = tile.spriteId) != 0 && (sprite = this.map.sprites[spriteId]) != null) {
                    // The sprite's cell position is its per-id offset plus the tile's origin in
                    // cells.
                    final int sx0 = this.map.stepsX[spriteId] + (mx << this.mapShift);
                    final int sy0 = this.map.stepsY[spriteId] + (my << this.mapShift);
                    final int dx = sx0 - this.cellX;
                    final int dy = sy0 - this.cellY;
                    final int sum = dx * cosA + dy * sinA;
                    final int cross = -(dy * cosA - dx * sinA);
                    int depth;
                    // Sprites closer than depth 6, or at lastStep or beyond, are skipped.
                    if ((depth = cross >> 10) > 5 && depth < this.lastStep) {
                        // Screen x is centred at columns, which is 120, and grows with the lateral
                        // offset divided by the depth.
                        final int screenX = this.columns + (sum * this.distanceScale[depth] >> 18);
                        // Sprites are kept only if their x lies within -columns..360; colIdx is
                        // clamped below so the column tables stay in bounds.
                        if (screenX >= -this.columns && screenX <= this.angleCount) {
                            int colIdx;
                            if ((colIdx = screenX >> 1) < 0) {
                                colIdx = 0;
                            }
                            if (colIdx >= this.columns) {
                                colIdx = this.columns - 1;
                            }
                            // Projects the sprite's base height as the terrain does, then
                            // subtracts the result from rowCount to turn a bottom-up row into a
                            // top-down screen y.
                            final int screenY = this.rowCount - (((tile.baseHeight + this.map.rowProfiles[sy0] - this.height) * this.scaleTable[depth] >> 16) + this.screenYOffsets[colIdx]);
                            int scale;
                            // The scale argument is depth - 4, with a minimum of 1.
                            if ((scale = depth - 4) <= 0) {
                                scale = 1;
                            }
                            final int drawIdx = depth + this.columnShift[colIdx];
                            // The shade and tint come from the same distance-plus-column-shift
                            // index that the terrain uses.
                            sprite.drawSprite(this.frame, stepIndex, screenX, screenY, this.scaleTable[depth] >> 8, scale, 0, 0, this.shadeTable[this.shadeIndex[drawIdx]], this.tintTable[this.shadeIndex[drawIdx]]);
                        }
                    }
                }
            }
        }
    }
}
