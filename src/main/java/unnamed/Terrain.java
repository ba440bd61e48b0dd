/*
 * Builds a wrapping height field from a packed resource and turns it on demand into square byte
 * patches. The constructor decodes run-length flag codes into signed cell heights, marks each cell
 * as land, SEA or DITCH from its corners, and derives row profiles, height lookup tables and
 * per-cell slopes. createPatch spline-fills a patch from four corner heights and slopes, heightAt
 * reads from it, and releasePatch pools it for reuse. Index wrapping uses masks, so width, depth
 * and patchSize must be powers of two.
 */
package unnamed;

import java.io.DataInputStream;

public final class Terrain
{
	public int patchSize;
	/**
	 * Shifts and masks replace division by patchSize: patchSize 8 gives patchShift 3, patchMask 7,
	 * patchHalf 4 and fracShift 2.
	 */
	public int patchShift;
	public int patchHalf;

	public int fracShift; 
	public int width;
	public int depth;
	public int lastX;
	public int lastY;
	public int size;
	/**
	 * Cell indices are masked with sizeMask, and single axes with lastX and lastY, so a neighbour
	 * past an edge wraps to the opposite side.
	 */
	public int sizeMask;
	public int patchArea;
	public int patchMask;
	
	/**
	 * Holds one slot per cell, indexed px + pz * width; a slot is null until built, or holds the
	 * shared flatPatch.
	 */
	public ByteGrid [] patches;
	private ByteGrid flatPatch;

	public byte [] heights;
	/**
	 * A value below SEA is a land sprite slot. SEA marks a cell with a zero corner height, and
	 * DITCH marks one whose corners also mix signs.
	 */
	public byte [] flags;
	public byte [] rowProfiles;
	public byte [] shadeTable;
	public byte [] edgeTable;
	
	public final static int SEA = 0x10;	// sea level
	public final static int DITCH = 0x20;	// ditch
    
	public byte	[] normalX;
	public byte	[] normalY;
	
	/**
	 * Static, so it is shared by all instances and reset by each construction.
	 */
	public static int   minHeight;
	
	public SpriteModel 	[] sprites = new SpriteModel[6];
	public int			[] stepsX = new int[6];	
	public int			[] stepsY = new int[6];
	public int baseLevel;
	
	// Lights
	public Texture shadowLight;
	public Texture lightSource;
	public int lightLevel;

    private int          poolCapacity = 40;
    private ByteGrid [] patchPool = new ByteGrid[poolCapacity];
    private int          poolCount = 0;

    public Terrain(String filePath, int baseLevel, int patchSize, SpriteModel[] sprites) throws Exception {
        this.baseLevel = baseLevel;
        this.patchSize  = patchSize;

        GameUtil.random.setSeed(0);

        this.patchArea  = patchSize * patchSize;
        this.patchShift = Trig.log2(patchSize);
        this.patchMask  = patchSize - 1;
        this.patchHalf  = patchSize >> 1;
        this.fracShift  = patchShift - 1;
        
        // Fills six slots, each with a random model and random sample steps; the same model may
        // fill more than one slot.
        for (int i = 0; i < 6; i++) {
            this.sprites[i]  = sprites[GameUtil.randomInt(sprites.length)];
            this.stepsX[i] = GameUtil.randomInt(10) + 3;
            this.stepsY[i] = GameUtil.randomInt(10) + 3;
        }

        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(filePath));

            // Resource layout: width and depth as shorts, two int byte counts, the run-count
            // bytes, the flag-code bytes, then one byte per row.
            this.width  = in.readShort();
            this.depth  = in.readShort();
            this.size   = this.width * this.depth;
            sizeMask    = this.size  - 1;
            
            this.lastX  = width - 1;
            this.lastY  = depth  - 1;

            if (this.patchShift <= 0 || Trig.log2(this.width) <= 4 || Trig.log2(this.depth) <= 4) {
                throw new IllegalArgumentException("non logarithm value");
            }

            this.heights  = new byte[this.size];
            this.flags    = new byte[this.size];
            this.normalX  = new byte[this.size];
            this.normalY  = new byte[this.size];
            this.patches  = new ByteGrid[this.size];

            int     runsCompressedSize  = in.readInt();
            int     flagsCompressedSize = in.readInt();
            int     runCount   = 0;


            int     r = 0, b=0;
            byte    n = 0;

    		byte[]	runCounts = new byte[runsCompressedSize];
    		byte[]	flagCodes = new byte[flagsCompressedSize];
    		byte[]	decodedFlags = new byte[this.size];

    		// InputStream.read can return fewer bytes than asked for, so each buffer is read in a
    		// loop until it is filled.
    		for (int read = runsCompressedSize, done = 0; read > 0; read -= done) {
                done = in.read(runCounts, runsCompressedSize - read, read);
            }
   			for (int i = flagsCompressedSize; i > 0; i -= r) {
   				r = in.read(flagCodes, flagsCompressedSize - i, i);
            }

   			// Run-length decoding: the upper 3 bits hold a short run length, otherwise it comes from runCounts
   			for (int i=0, j=0, k=0; i < flagsCompressedSize; i++) {
   				b = flagCodes[i];
   				// A code with its upper three bits clear is itself the flag value, and its run
   				// length is taken from the next unused runCounts byte.
   				if ( (b & 0xE0) != 0 ) {
   					n = (byte)(b >> 5);
   					// When bit 7 is set, b is negative and n becomes 9 to 12; otherwise n is 1 to
   					// 3. For example, 0x43 writes the value 3 twice, while 0xA3 is -93, -93 >> 5
   					// is -3, and it writes eleven 3s.
   					if( n < 0 )
   						n = (byte)(8 - n);   
   					b &= 0x1F;
   				} else
   					n = runCounts[runCount++];
   				for (j=0; j < n; j++, k++)
   					decodedFlags[k] = (byte)b;
   			}

   			for (int iy = 0, i = 0; iy < this.depth; iy++) {
   				for(int ix = 0; ix < this.width; ix++, i++) {

   					byte flagByte = decodedFlags[i];
   					// Bit 1 gives height 0. Otherwise bit 0 gives a height whose spread is set by
   					// bits 3 and 4, negated unless bit 2 is set. Otherwise bit 2 picks a positive
   					// height and its absence a negative one.
   					if ( (flagByte & 2) != 0 ) {
   						this.heights[i] = 0;
   					} else if ( (flagByte & 1) != 0 ) {
   						// For example, flag 0x0D (bits 0, 2 and 3) gives baseLevel + 10 +
   						// randomInt(4), kept positive because bit 2 is set.
   						int level = (baseLevel  + GameUtil.randomInt((4 * ((flagByte & 0x18) >> 3) ) )  + 10);
   						this.heights[i] = (byte)level;
                        if ((flagByte & 4) == 0) {
                            this.heights[i] = (byte)-this.heights[i];
                        }
   					} else {
   						if ( (flagByte & 4) == 0 ) {
   							this.heights[i] = (byte)-(baseLevel + 8 + GameUtil.randomInt(40));
   						} else {
   							int borders = 0;
   							if (decodedFlags[i - 1 & sizeMask] != flagByte)
   								borders++;
   							if (decodedFlags[i + 1 & sizeMask] != flagByte)
   								borders++;
   							if (decodedFlags[i - (this.width) & sizeMask] != flagByte)
   								borders++;
   							if (decodedFlags[i + (this.width) & sizeMask] != flagByte)
   								borders++;
   							int randMax  = 48;
   							// A cell whose four wrapped neighbours all share its flag draws from a
   							// wider range, 70 instead of 48.
   							if ( borders < 1 )
   								randMax = 70;
   							int level = (baseLevel + 10 + GameUtil.randomInt(randMax));
   							this.heights[i] = (byte)level;
   						}
   					}
   				}
   			}

   			for (int iy = 0, i = 0; iy < this.depth; iy++) {
   				for (int ix = 0; ix < this.width; ix++, i++) {
   					byte bLeft = this.heights[i];
   					byte bRight = this.heights[i+1 & this.sizeMask];
   					byte bTop   = this.heights[i +   this.width & this.sizeMask];
   					byte bRT = this.heights[(i  + this.width + 1) & this.sizeMask];

                    this.flags[i] = (byte)GameUtil.randomInt(40);
                    
                    // Values of 6 or more become 0, which keeps land flags within the six slot
                    // arrays.
                    if (this.flags[i] >= 6)
                    	this.flags[i] = 0;
   					// The four corners of patch (ix, iy) are this cell and its right, next-row and
   					// diagonal neighbours. Any zero corner gives SEA, and a mix of negative and
   					// positive corners gives DITCH.
   					if ( bLeft == 0 || bRight == 0 || bTop == 0 || bRT == 0 ) {
   						this.flags[i] = SEA;
   						if ((bLeft < 0 || bRight < 0 || bTop < 0 || bRT < 0) && (bLeft > 0 || bRight > 0 || bTop > 0 || bRT > 0))
   							this.flags[i] = DITCH;
   					}
   				}
   			}

            int[] rowYs = new int[this.depth];

            this.rowProfiles = new byte[this.depth << this.patchShift];
            minHeight = 0;

            for (int iy = 0; iy < this.depth; iy++) {
                // Row bytes are centred on 64 and doubled: 70 gives 12 and 60 gives -8.
                rowYs[iy] = (in.readByte() - 64) * 2;
                if (rowYs[iy] < minHeight) {
                    minHeight = rowYs[iy];
                }
            }
            
            in.close();

            int shift = 16 - this.patchShift - 1;

            for (int iy = 0; iy < this.depth; iy++) {
                int startY = rowYs[iy - 1 & this.lastY] - rowYs[iy + 1 & this.lastY];
                int endY   = rowYs[iy] - rowYs[iy + 2 & this.lastY];
                int y      = rowYs[iy] - rowYs[iy + 1 & this.lastY];
                // curve is the midpoint slope. y << (shift + 2) equals (y << 16) >> fracShift,
                // which is twice the average per-entry change in 16.16 fixed point; the mean of
                // the two end differences is then subtracted.
                int curve  = (y << shift + 2) - (startY + endY >> 1);

                // diff moves linearly from endY to curve over the first half and from curve toward
                // startY over the second, which makes each half quadratic.
                int forwardStep  = curve - endY >> this.fracShift;
                int reverseStep  = startY - curve >> this.fracShift;
                int diff         = endY;
                // Entries are written backwards, starting from row iy + 1's value. With patchSize
                // 8, row 2 fills offsets 23 down to 16, beginning with rowYs[3].
                int accumulator  = rowYs[iy + 1 & this.lastY] << 16;
                int offset       = (iy + 1 << this.patchShift) - 1;
                int step         = this.patchSize - 1;

                while (step >= this.patchHalf) {
                    this.rowProfiles[offset] = (byte)(accumulator >> 16);
                    step--;
                    accumulator += diff;
                    offset--;
                    diff += forwardStep;
                }

                while (step >= 0) {
                    this.rowProfiles[offset] = (byte)(accumulator >> 16);
                    step--;
                    accumulator += diff;
                    offset--;
                    diff += reverseStep;
                }
            }

            this.shadeTable = new byte[256];
            this.edgeTable  = new byte[256];

            for (int i = 0; i < 256; i++) {
                // i encodes height h = i - 128. Heights within baseLevel of zero map to 0; others
                // move toward zero by baseLevel. E.g. baseLevel 20: h -28 gives -8, h 12 gives
                // 0, h 30 gives 10.
                int level = i - 128;
                if (level < 0 && (level += baseLevel) > 0)
                    level = 0;
                if (level > 0 && (level -= baseLevel) < 0)
                    level = 0;
                this.shadeTable[i] = (byte)level;
                this.edgeTable[i] = (byte)level;
                // edgeTable turns each 0 into -1 below index 128 and into 1 from index 128 up, so
                // it never yields 0, and land patches built from it have no zero pixels.
                if (this.shadeTable[i] == 0) {
                    if (i < 128)
                    	this.edgeTable[i] = -1;
                    else
                    	this.edgeTable[i] = 1;
                }
            }

            // New arrays start zeroed, so flatPatch is all zeros and is shared by every cell whose
            // corners all shade to 0.
            byte[] flatData = new byte[this.patchArea];
            this.flatPatch = new ByteGrid(flatData, patchSize);
            this.flatPatch.spriteId = 0;

            computeNormals();
        } catch (Exception e) {
            if (in != null) {
                in.close();
            }
            throw e;
        }
    }

    /**
     * Fills slopes from wrapped neighbours. When both neighbours on an axis are higher than the
     * cell, or both are lower, that slope is 0; otherwise it is the two-cell difference. For
     * example, left 10, centre 12 and right 16 give normalX -6.
     */
    private void computeNormals() {
        for (int i = 0; i < this.size; i++) {
            byte center = this.heights[i];

            byte below = this.heights[(i + this.width) & this.sizeMask];
            byte right = this.heights[(i + 1) & this.sizeMask];
            byte above = this.heights[(i - this.width) & this.sizeMask];
            byte left = this.heights[(i - 1) & this.sizeMask];

            if ((below > center && above > center) || (below < center && above < center)) {
                this.normalY[i] = 0;
            } else {
                this.normalY[i] = (byte)(above - below);
            }

            if ((right > center && left > center) || (right < center && left < center)) {
                this.normalX[i] = 0;
            } else {
                this.normalX[i] = (byte)(left - right);
            }
        }
    }

    /**
     * Returns the value at a world position in patch (worldX >> patchShift, worldZ >> patchShift),
     * or 128 when that patch is in the outermost ring or beyond. With allocate set, a missing
     * patch is built and kept. When there is no patch, the four raw corner heights are
     * interpolated instead, without passing through either lookup table.
     */
    public final int heightAt(int worldX, int worldZ, boolean allocate) {
        int px = worldX >> this.patchShift;   // Patch grid X
        int pz = worldZ >> this.patchShift;   // Patch grid Z

        if (px >= this.width - 1 || pz >= this.depth - 1 || px <= 0 || pz <= 0)
            return 128;

        int           lx = worldX & this.patchMask;      // Local X within patch
        int           lz = worldZ & this.patchMask;      // Local Z within patch

        ByteGrid patch;
        
        if ((patch = patches[px + pz * this.width]) == null && allocate) {
            patch = createPatch(px, pz);
        }

        if (patch == null) {
            int px1 = (px + 1) & this.lastX;  // next patch in X
            int pz1 = (pz + 1) & this.lastY;  // next patch in Z

            byte heightA = heights[px + pz  * this.width];   // top-left
            byte heightB = heights[px1 + pz  * this.width];  // top-right
            byte heightC = heights[px + pz1 * this.width];   // bottom-left
            byte heightD = heights[px1 + pz1 * this.width];  // bottom-right

            int fracX = lx;
            int fracZ = lz;

            // Bilinear blend over patchSize squared: with patchSize 8, fracX 4, fracZ 0, A 10 and
            // B 20, the blend is (40 + 80) * 8 = 960, and 960 >> 6 = 15.
            int top    = (heightA * (patchSize - fracX) + heightB * fracX) * (patchSize - fracZ);
            int bottom = (heightC * (patchSize - fracX) + heightD * fracX) * fracZ;

            return (top + bottom) >> 2 * this.patchShift;
        } else {
            return patch.byteAt(lx + (lz << this.patchShift));
        }
    }

    /**
     * lightLevel is taken from the primary texture's width, so primary must not be null; shadow
     * may be null.
     */
    public final void setLights(Texture primary, Texture shadow) throws Exception {
        this.lightSource = primary;
        this.shadowLight = shadow;
        this.lightLevel = this.lightSource.width;

        if (this.shadowLight == null) {
            return;
        }
    }

    /**
     * Clears slot (px, pz), with wrapped coordinates, and recycles its patch. flatPatch is never
     * pooled, and once 40 patches are pooled any further patch has its data array dropped. A
     * caller still holding a released patch may see a later createPatch call rewrite it.
     */
    public final void releasePatch(int px, int pz) {
        px &= this.lastX;
        pz &= this.lastY;

        ByteGrid  patch = patches[px + pz * this.width];
        patches[px + pz * this.width] = null;

        if (patch == null || patch == this.flatPatch) {
            return;
        }

        if (this.poolCount >= this.poolCapacity) {
            patch.data = null;
            return;
        }

        this.patchPool[this.poolCount++] = patch;
    }

    /**
     * Builds, stores and returns the patch between cells (px, pz) and (px + 1, pz + 1), with
     * wrapping. Land cells shade through edgeTable; other cells use shadeTable and share flatPatch
     * when all four corners shade to 0. The pixels come from quadratic spline halves that match
     * the corner heights and slopes.
     */
    public final ByteGrid createPatch(int px, int pz) {
        px &= this.lastX;
        pz &= this.lastY;

        int index00 = px + pz * this.width;
        int index10 = ((px + 1) & this.lastX) + pz * this.width;
        int index01 = px + ((pz + 1) & this.lastY) * this.width;
        int index11 = ((px + 1) & this.lastX) + ((pz + 1) & this.lastY) * this.width;

        int fixShift = 16 - this.patchShift - 1;

        byte[] lut;

        // bFirstX, bFirstY, bNextX and bNextY are the heights at (px, pz), (px + 1, pz), (px, pz +
        // 1) and (px + 1, pz + 1).
        int bFirstX = heights[index00];
        int bFirstY = heights[index10];
        int bNextX = heights[index01];
        int bNextY = heights[index11];

        if (this.flags[index00] < SEA) {
            lut = this.edgeTable;
        } else {
            lut = this.shadeTable;

            if (lut[bFirstX + 128] == 0 && lut[bFirstY + 128] == 0 && lut[bNextX + 128] == 0 && lut[bNextY + 128] == 0) {
                patches[px + pz * this.width] = this.flatPatch;
                return this.flatPatch;
            }
        }

        byte[] pixels;
        ByteGrid patch;
        
        if (this.poolCount == 0) {
            pixels = new byte[this.patchArea];
            patch = new ByteGrid(pixels, this.patchShift);
        } else {
            patch = patchPool[--this.poolCount];
            pixels = patch.data;
        }

        // Normals span two cells, so shifting by fixShift gives a 16.16 per-pixel slope: normal *
        // 65536 / (2 * patchSize).
        int startX = normalX[index00] << fixShift;
        int endX   = normalX[index10] << fixShift;
        int startY = normalX[index01] << fixShift;
        int endY   = normalX[index11] << fixShift;
        int slope00 = normalY[index00] << fixShift;
        int slope10 = normalY[index10] << fixShift;
        int slope01 = normalY[index01] << fixShift;
        int slope11 = normalY[index11] << fixShift;

        // Curve along the edge through index11 and index10
        int slapX = (bFirstY - bNextY << fixShift + 2) - (slope10 + slope11 >> 1);
        // dx changes by rateX over the first half of the rows and by rateY over the second, so the
        // edge height x1 traces two quadratics that meet at slope slapX; y1 and dy do the same
        // along the other edge.
        int rateX = slapX - slope11 >> this.fracShift;
        int rateY = slope10 - slapX >> this.fracShift;
        int dx = slope11;
        int x1 = bNextY << 16;

        // Curve along the edge through index01 and index00
        int slapY = (bFirstX - bNextX << fixShift + 2) - (slope00 + slope01 >> 1);
        int rateX2 = slapY - slope01 >> this.fracShift;
        int rateY2 = slope00 - slapY >> this.fracShift;
        int dy = slope01;
        int y1 = bNextX << 16;

        // Pixels are written from the last index backwards, last row first and each row right to
        // left, so every step moves left or up. This matches the signs of normalX = left - right
        // and normalY = above - below.
        int row = this.patchArea - 1;
        // The row end slopes move linearly, by one patchSize-th of the corner difference per row,
        // from the pz + 1 corners toward the pz corners.
        int dx0 = (endX - endY) >> this.patchShift;
        int dy0 = (startX - startY) >> this.patchShift;
        int rowX0 = endY;
        int rowY0 = startY;

        int yy = this.patchSize - 1;
        while (yy >= this.patchHalf) {
            int curve = (y1 - x1 >> this.fracShift) - (rowX0 + rowY0 >> 1);
            int stepNear = curve - rowX0 >> this.fracShift;
            int stepFar = rowY0 - curve >> this.fracShift;
            int delta = rowX0;
            int cols = x1;
            int xx = this.patchSize - 1;

            while (xx >= this.patchHalf) {
                pixels[row] = lut[(cols >> 16) + 128];
                xx--;
                cols += delta;
                row--;
                delta += stepNear;
            }

            while (xx >= 0) {
                pixels[row] = lut[(cols >> 16) + 128];
                xx--;
                cols += delta;
                row--;
                delta += stepFar;
            }

            rowY0 += dy0;
            rowX0 += dx0;
            x1 += dx;
            y1 += dy;
            dx += rateX;
            dy += rateX2;
            yy--;
        }

        while (yy >= 0) {
            int curve = (y1 - x1 >> this.fracShift) - (rowX0 + rowY0 >> 1);
            int stepNear = curve - rowX0 >> this.fracShift;
            int stepFar = rowY0 - curve >> this.fracShift;
            int delta = rowX0;
            int rows = x1;
            int yy2 = this.patchSize - 1;

            while (yy2 >= this.patchHalf) {
                pixels[row] = lut[(rows >> 16) + 128];
                yy2--;
                rows += delta;
                row--;
                delta += stepNear;
            }

            while (yy2 >= 0) {
                pixels[row] = lut[(rows >> 16) + 128];
                yy2--;
                rows += delta;
                row--;
                delta += stepFar;
            }

            rowY0 += dy0;
            rowX0 += dx0;
            x1 += dx;
            y1 += dy;
            dx += rateY;
            dy += rateY2;
            yy--;
        }

        // Ditch pixels near height 0 shade to 0. In each row, and then each column, whose two end
        // pixels are both non-zero, every 0 between them becomes 1: for example, -3, 0, 0, 2
        // becomes -3, 1, 1, 2.
        if (this.flags[index00] == DITCH) {
            // Fill zero gaps between non-zero borders of rows and columns
            for (int y = 0; y < this.patchSize; y++) {
                int first = pixels[y * this.patchSize];
                int last = pixels[y * this.patchSize + this.patchSize - 1];

                if (first == 0 || last == 0) {
                    continue;
                }

                int in = y * this.patchSize;
                int out = y * this.patchSize + this.patchSize - 1;

                while (in <= out) {
                    if (pixels[in] == 0) {
                        pixels[in] = 1;
                    }
                    in++;
                }
            }

            for (int x = 0; x < this.patchSize; x++) {
                int first = pixels[x];
                int last = pixels[this.patchArea - this.patchSize + x];

                if (first == 0 || last == 0) {
                    continue;
                }

                int in = x;
                int out = this.patchArea - this.patchSize + x;

                while (in <= out) {
                    if (pixels[in] == 0) {
                        pixels[in] = 1;
                    }
                    in += this.patchSize;
                }
            }
        }
        
        // Only land flags 0..5 reach the else branch, within the six-entry step arrays; flag 0
        // also gives spriteId 0.
        if (this.flags[index00] >= SEA) {
            patch.spriteId = 0;
        } else {
        	patch.spriteId = this.flags[index00];
            // baseHeight is read through byteAtRow at this slot's stepsX and stepsY, after all
            // pixels are final.
            patch.baseHeight = patch.byteAtRow(stepsX[this.flags[index00]], stepsY[this.flags[index00]]);
        }
        
        patches[px + pz * width] = patch;
   
        return patch;
    }
}
