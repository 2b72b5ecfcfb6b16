/*
 * Loads tile graphics and map layouts from bundled resources, builds a per-cell flag table of
 * islands and platforms from level data, and renders tiles into a 16-bit framebuffer 112 pixels
 * wide and 128 rows tall that wraps horizontally. stepForward and stepBackward move scrollPos by
 * one pixel and redraw a few rows of the column just coming into view. phase counts 8-pixel
 * columns modulo 14 and stepOffset counts pixels within a column. drawWindow copies the wrapped
 * buffer to the screen starting at that column. loadLevel must run before any stepping, because
 * drawIsland, drawPlatform and the occupancy queries read the arrays it builds.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

//noinspection ALL
public class TileMap {

    short                           viewTop;
    public  short framebuffer[];
    /**
     * Buffer size in pixels, 112 wide by 128 rows; drawTile stops writing at this bound.
     */
    int                             pixelCount = 14336;
    /**
     * Vertical scroll in rows, kept between 0 and 63 by moveView; it shifts the start row and
     * shrinks the height that drawWindow copies.
     */
    public  int                     viewY;
    boolean                         hasBackground;

    byte                            bitDepth[];
    /**
     * Pixel position inside the current 8-pixel column, from -7 to 7; its sign tells which branch
     * stepForward and stepBackward take.
     */
    public  int                     stepOffset;
    int                             tick;

    private short                   tileImages[][][];      // [tileset][palette][colour index]
    private byte                    tileData[][];          // [tileset] tile pixel data
    private byte                    mapData[][];           // [tileset] map layout data
    private byte                    tileLookup[][];        // [tileset] palette index per tile
    /**
     * Current left map column for map layers 0 and 1, wrapped by each layer's width whenever phase
     * changes.
     */
    private int                     columnOffsets[];       // [tileset]
    /**
     * Index of the 8-pixel buffer column that lines up with the view, 0 to 13.
     */
    private byte                    phase;

    public  int                     mapWidths[];           // [tileset]
    public  int                     mapHeights[];          // [tileset]
    byte                            blockRows[];           // [tileset]
    byte                            blockCols[];           // [tileset]
    private int                     rowStride[];           // [tileset]
    /**
     * Widths and heights for map ids 3 to 6, indexed by id minus 3.
     */
    private byte mapBlockWidths[]                  = {
        28, 28, 22, 16
    };
    private byte mapBlockHeights[]                 = {
        14, 14, 8, 7
    };
    /**
     * One flag byte per 8-pixel cell of the level: bit 6 marks an island and bit 7 a platform;
     * bits 3-5 hold the index and the low bits the depth or type.
     */
    byte                            tileFlags[];
    /**
     * Per-platform pixel drop added to the drawn y; advanceAnim cycles it 0-7.
     */
    private byte                    animFrame[];
    private byte                    animCounter[];
    /**
     * Absolute pixel position of the scroll; edge cells are looked up from it.
     */
    int                             scrollPos;
    public  int                     manipulation;

    byte[][]                        islandData;
    byte                            islandCount;
    byte                            platformCount;
    short                           islandX[];
    short                           treeSpacing[];
    short                           platformX[];
    short                           platformWidth[];
    int                             islandWidth[];
    byte                            variant;
    byte                            platformType[];

Image backgroundImage;



    /**
     * Cleared while drawWindow or a step runs, so other threads can wait for the buffer to be
     * idle.
     */
    static volatile boolean         drawIdle  = true;
    static volatile boolean         stepIdle = true;

    /**
     * Loads tileset 3 first, then 0, then 1, with garbage collection after each so peak memory
     * stays low. Loading tileset 0 also resets scrollPos.
     */
    public TileMap () {
        allocateArrays();
        setLevel((byte) 3);
        System.gc();
        setLevel((byte) 0);
        System.gc();
        setLevel((byte) 1);
        System.gc();
    }

    private void allocateArrays () {
        bitDepth = new byte[8];
        mapWidths = new int[8];
        mapHeights = new int[8];
        blockRows = new byte[8];
        blockCols = new byte[8];
        rowStride = new int[8];
        columnOffsets = new int[8];
        tileImages = new short[8][][];
        tileData = new byte[8][];
        mapData = new byte[8][];
        tileLookup = new byte[8][];
        framebuffer = new short[pixelCount];
        stepOffset = 0;
        phase = (byte) 1;
        scrollPos = 0;
    }

    /**
     * Drops the cached background image and clears hasBackground. A new framebuffer is allocated
     * only when the buffer is currently null and keepFramebuffer is false.
     */
    void releaseBuffers (boolean keepFramebuffer) {
        if (backgroundImage != null) {
            hasBackground = false;
            backgroundImage = null;
            System.gc();
        }

        if (!keepFramebuffer && framebuffer == null) {
            framebuffer = new short[pixelCount];
        }

        System.gc();
    }

    public void setLevel (byte tilesetId) {
        switch (tilesetId) {

        case 0:
            scrollPos = 0;
            loadTileset((byte) 0);
            break;

        case 1:
            loadTileset((byte) 1);
            break;

        case 2:
            loadTileset((byte) 2);
            break;

        case 3:
            loadTileset((byte) 3);
            break;

        default:
            break;
        }
    }

    /**
     * Reads one tileset from tbg.bin at a fixed offset for each id; for tileset 2 the offset
     * depends on the current variant, which loadLevel sets. The header holds one size byte used
     * for both block rows and columns, big-endian map width and height, bit depth, palette count
     * and tile count. Palettes, the per-tile palette lookup and the packed pixel data follow. Any
     * exception is swallowed, so a failed read leaves the arrays partly filled.
     */
    public void loadTileset (byte tilesetId) {

        try {
            InputStream is = getClass().getResourceAsStream("/tbg.bin");

            switch (tilesetId) { // tileset index

            case 0:
                is.skip(3423L);
                break;

            case 1:
                is.skip(825L);
                break;

            case 2:
                switch (variant) {

                case 1:
                    is.skip(550L);
                    break;

                case 2:
                    is.skip(275L);
                    break;

                default:
                    break; // variant 0 – no skip
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                is.skip(971L);
                break;
            }

            blockCols[tilesetId] = (byte) is.read();
            blockRows[tilesetId] = blockCols[tilesetId];
            mapWidths[tilesetId] = (is.read() << 8) + is.read();
            mapHeights[tilesetId] = (is.read() << 8) + is.read();

            if (tilesetId == 3) { // fixed map size from the first table entry
                mapHeights[tilesetId] = mapBlockHeights[0];
                mapWidths[tilesetId] = mapBlockWidths[0];
            }

            bitDepth[tilesetId] = (byte) is.read();
            int tileCount = (is.read() << 8) + is.read();
            is.read(); // skip byte
            int tileIndexCount = (is.read() << 8) + is.read();
            is.read(); // skip byte

            // tileCount here is the number of palettes, each holding bitDepth 16-bit colours read
            // big-endian.
            tileImages[tilesetId] = new short[tileCount][bitDepth[tilesetId]];

            for (int tile = 0; tile < tileCount; tile++) {
                for (int px = 0; px < bitDepth[tilesetId]; px++) {
                    tileImages[tilesetId][tile][px] = (short) ((is.read() << 8) + is.read());
                }
            }

            tileLookup[tilesetId] = new byte[tileIndexCount];
            is.read(tileLookup[tilesetId]);
            // Each tile takes 16 bytes when bitDepth is 4 and 32 otherwise, matching the shift
            // drawTile uses to find a tile.
            tileData[tilesetId] = new byte[tileIndexCount << (bitDepth[tilesetId] == 4 ? 4 : 5)];
            is.read(tileData[tilesetId]);

            // Bytes in one framebuffer row: with 8-column tiles this is 8 * 14 = 112, the row
            // width drawWindow uses.
            rowStride[tilesetId] = blockCols[tilesetId] * 14;

            // Tileset 3 gets no map here; map ids 3 to 6 are filled by loadMapBlock when
            // buildTileMap needs them.
            if (tilesetId == 3) {
                is.close();
                return;
            }

            // Tilesets 0 and 1 keep reading the same stream, so their map follows the tile data;
            // other ids reopen map.bin, and tileset 2 reads it from the start.
            if (tilesetId != 1 && tilesetId != 0) {
                is.close();
                is = getClass().getResourceAsStream("/map.bin");

                switch (tilesetId) {

                case 3:
                    is.skip(10L);
                    break;

                case 4:
                    is.skip(402L);
                    break;

                case 5:
                    is.skip(794L);
                    break;

                case 6:
                    is.skip(970L);
                    break;
                }
            }

            // Map bytes are stored row by row, width times height; drawTile reads them as x + y *
            // width.
            mapData[tilesetId] = new byte[mapWidths[tilesetId] * mapHeights[tilesetId]];
            is.read(mapData[tilesetId]);
            is.close();
        } catch (Exception ignored) {
        }

        System.gc();
    }

    /**
     * Loads the map for ids 3 to 6 only once, taking size from the block tables; for example, id 5
     * gets 22 by 8 cells. Errors are swallowed and leave the map array zeroed but allocated.
     */
    private void loadMapBlock (int mapBlockIndex) {
        if (mapData[mapBlockIndex] != null) {
            return;
        }

        try {
            InputStream is = getClass().getResourceAsStream("/map.bin");
            mapWidths[mapBlockIndex] = mapBlockWidths[mapBlockIndex - 3];
            mapHeights[mapBlockIndex] = mapBlockHeights[mapBlockIndex - 3];
            mapData[mapBlockIndex] = new byte[mapWidths[mapBlockIndex] * mapHeights[mapBlockIndex]];

            switch (mapBlockIndex) {

            case 3:
                is.skip(10L);
                break;

            case 4:
                is.skip(402L);
                break;

            case 5:
                is.skip(794L);
                break;

            case 6:
                is.skip(970L);
                break;
            }

            is.read(mapData[mapBlockIndex]);
            is.close();
        } catch (Exception ignored) {
        }
    }

    public void clearFramebuffer () {
        framebuffer = null;
        System.gc();
    }

    /**
     * Decodes one 8x8 tile of the given map at map cell (tileX, tileY) and writes it into the
     * framebuffer at pixel (pixelX, pixelY). The map byte's low 7 bits pick the tile and bit 7
     * mirrors it. Map ids above 3 keep their own map and width but use tileset 3's graphics,
     * palettes and stride.
     */
    public void drawTile (int tilesetId, int tileX, int tileY, int pixelX, int pixelY, boolean flip) {

        int bufferTileIndex, tileOffset, flipped[][] = null;
        int mapId = tilesetId;
        if (tilesetId > 3) {
            tilesetId = 3;
        }

        int pixelIndices[][] = new int[blockRows[tilesetId]][blockCols[tilesetId]];
        flipped = new int[blockRows[tilesetId]][blockCols[tilesetId]]; // mirrored copy of the tile
        int rowBytes[] = new int[4]; // packed bytes of one tile row
        int tileDataOffset = 0;
        int mapIdx = tileX + tileY * mapWidths[mapId];
        int tileIndex = mapData[mapId][mapIdx] & 127;
        // The lookup gives the palette to use for this tile's colour indices.
        int tileTypeIndex = tileLookup[tilesetId][tileIndex] & 255;
        int flipBits = mapData[mapId][mapIdx] & 128;

        tileDataOffset = tileIndex << (bitDepth[tilesetId] == 4 ? 4 : 5);

        for (int row = 0; row < blockRows[tilesetId]; row++) {

            for (int i = 0; i < 4; i++) {
                rowBytes[i] = tileData[tilesetId][tileDataOffset + i] & 255;
            }

            tileDataOffset += 4;

            for (bufferTileIndex = 0; bufferTileIndex < 2; bufferTileIndex++) {
                // Each byte packs two 4-bit pixels, high nibble first: a shift of 4 gives the left
                // pixel and a shift of 0 the right one, so byte 0xA3 gives indices 10 then 3.
                pixelIndices[row][bufferTileIndex] = rowBytes[0] >> 4 - (bufferTileIndex << 2) & 15;
                pixelIndices[row][2 + bufferTileIndex] = rowBytes[1] >> 4 - (bufferTileIndex << 2) & 15;
                pixelIndices[row][4 + bufferTileIndex] = rowBytes[2] >> 4 - (bufferTileIndex << 2) & 15;
                pixelIndices[row][6 + bufferTileIndex] = rowBytes[3] >> 4 - (bufferTileIndex << 2) & 15;
            }
        }

        // Mirrors when exactly one of the map's flip bit and the flip argument is set, so both set
        // cancel out.
        if (flipBits != 0 && !flip
                || flipBits == 0 && flip) { // flip horizontally
            for (bufferTileIndex = 0; bufferTileIndex < 8; bufferTileIndex++) {
                for (tileOffset = 0; tileOffset < 8; tileOffset++) {
                    flipped[bufferTileIndex][7 - tileOffset] = pixelIndices[bufferTileIndex][tileOffset];
                }
            }

            pixelIndices = flipped;
        }

        // Start index in the buffer; pixelY counts pixel rows, so y = 8 with stride 112 puts the
        // tile 896 entries in.
        bufferTileIndex = pixelX + rowStride[tilesetId] * pixelY;
        tileOffset = bufferTileIndex;
        short tilePixels[] = tileImages[tilesetId][tileTypeIndex];

        for (int pixelRow = 0; pixelRow < 8; pixelRow++) {
            for (int pixelCol = 0; pixelCol < 8; pixelCol++) {

                // Writing stops at the first pixel past the buffer end, so a tile that runs off
                // the bottom is cut off there.
                if (tileOffset + pixelCol >= pixelCount) {
                    return;
                }

                short pixelColor = tilePixels[pixelIndices[pixelRow][pixelCol]];

                // 1008 marks a transparent pixel
                if (pixelColor != 1008) {
                    framebuffer[tileOffset + pixelCol] = pixelColor;
                }
            }

            tileOffset += rowStride[tilesetId];
        }
    }

    /**
     * Copies the visible part of the circular buffer to the screen, keeping drawIdle false while
     * it does.
     */
    public void drawWindow () {
        drawIdle = false;

        // Adding 112 keeps the column non-negative when stepOffset is negative; for example, phase
        // 1 and stepOffset -3 gives (112 + 8 - 3) % 112 = 5.
        int viewOffset = (112 + phase * 8 + stepOffset) % 112;

        // At offset 16 or less, the 96 visible columns fit before the buffer edge, so one copy is
        // enough.
        if (viewOffset <= 16) {
            BarrowsCanvas.directGraphics
                    .drawPixels(framebuffer, false, viewTop * 112 + viewY * 112 + viewOffset, 112, 0, viewTop, 96,
                            128 - viewTop - viewY, manipulation, 444);
        } else {
            // Otherwise the view wraps: first copy columns offset to 111 to screen x 0, then
            // columns from 0 onward placed after them. At offset 40, the copies are 72 and 40
            // columns wide.
            BarrowsCanvas.directGraphics
                    .drawPixels(framebuffer, false, viewTop * 112 + viewY * 112 + viewOffset, 112, 0, viewTop,
                            112 - viewOffset, 128 - viewTop - viewY, manipulation, 444);
            BarrowsCanvas.directGraphics
                    .drawPixels(framebuffer, false, viewTop * 112 + viewY * 112, 112, 112 - viewOffset, viewTop,
                            112 - (112 - viewOffset), 128 - viewTop - viewY, manipulation, 444);
        }

        drawIdle = true;
    }

    /**
     * Draws the cached image when one loaded; otherwise draws the framebuffer as a 128 by 128
     * block with scan length 128.
     */
    public void drawBackground () {
        if (hasBackground) {

            BarrowsCanvas.directGraphics
                    .drawImage(backgroundImage, 0, 0, 0, 0);
        } else {
            BarrowsCanvas.directGraphics
                    .drawPixels(framebuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
        }
    }

    void moveView (int direction) {
        if (direction < 0) {
            viewY--;
            if (viewY < 0) {
                viewY = 0;
            }
        } else if (direction > 0) {
            viewY++;
            if (viewY > 63) {
                viewY = 63;
            }
        }
    }

    /**
     * Redraws one cell row of the buffer column that comes into view. Rows within layer 0's height
     * use map 0; the rows after them use map 1, aligned so its last row lands on cell row 15. Rows
     * past both layers draw nothing.
     */
    void drawColumn (int row, boolean leftToRight) {
        int pixelX, pixelY = 0, mapColumn;

        if (leftToRight) {
            // With phase 1, a leftToRight call gives x = 13 * 8 = 104 and the other direction
            // gives x = 0, the two buffer columns beside the view.
            pixelX = (phase + 12) % 14 << 3;
        } else {
            pixelX = (phase + 12 + 1) % 14 << 3;
        }

        pixelY = row << 3;

        if (row < mapHeights[0]) {
            if (leftToRight) {
                // The map column is one step to either side of columnOffsets, wrapped by the layer
                // width; adding the width first keeps the value non-negative.
                mapColumn = (columnOffsets[0] + mapWidths[0] - 1) % mapWidths[0];
            } else {
                mapColumn = (columnOffsets[0] + mapWidths[0] + 1) % mapWidths[0];
            }

            drawTile(0, mapColumn, row, pixelX, pixelY, false);
        } else if (row < mapHeights[0] + mapHeights[1]) {
            if (leftToRight) {
                mapColumn = (columnOffsets[1] + mapWidths[1] - 1) % mapWidths[1];
            } else {
                mapColumn = (columnOffsets[1] + mapWidths[1] + 1) % mapWidths[1];
            }

            drawTile(1, mapColumn, row - (16 - mapHeights[1]), pixelX, pixelY, false);
        }
    }

    /**
     * Returns the island or platform index stored in the cell under pixelX, or -1 when pixelX is
     * negative, past the table, or none of the bitmask bits are set.
     */
    int getIndexAt (int pixelX, int bitmask) {
        int tileIndex = pixelX >> 3;

        if (pixelX < 0 || tileIndex > tileFlags.length - 1 ||
                (tileFlags[tileIndex] & bitmask) == 0) {
            return -1;
        }

        // bits 3-5 hold the island or platform index
        tileIndex = (tileFlags[tileIndex] & 56) >> 3;
        return tileIndex;
    }

    /**
     * Draws the island tile for cell row blockColumn at level x mapX, using map 2. The surface row
     * picks edge or pattern tiles from the neighbouring depths 8 pixels to each side. Later,
     * blockColumn is reused to hold the tile column in map 2.
     */
    void drawIsland (int blockColumn, int mapX, boolean leftToRight) {
        // height counts rows from the bottom of the 16-row area and is compared against the depth at
        // this x.
        int height = 16 - blockColumn, depth, leftType, pixelX, pixelY = 0, rightType, island;

        // getDepthAt returns 1 outside islands, so a neighbour reading 0 can only be an island
        // cell of depth 0, which counts as an island end here.
        leftType = getDepthAt(mapX - 8);
        depth = getDepthAt(mapX);
        rightType = getDepthAt(mapX + 8);

        // Rows above the island's depth at this x stay empty; for example, depth 3 draws only rows
        // 13 to 15.
        if (height > depth) {
            return;
        }

        island = getIndexAt(mapX, 64);
        if (island == -1) {
            return;
        }
        if (height < 0) {
            return;
        }

        pixelY = blockColumn << 3;
        if (leftToRight) {
            pixelX = (phase + 12) % 14 << 3;
        } else {
            pixelX = (phase + 12 + 1) % 14 << 3;
        }

        // Top surface: columns 4 and 0 are the right and left ends, using map row 1 when the
        // island is one row tall. Inner surface cells cycle through columns 1 to 3 by scroll
        // distance from the island start; for example, a distance of 5 gives (5 + 112) % 3 = 0,
        // which is column 1.
        if (height == depth) {
            if (rightType == 0) {
                if (height == 1) {
                    depth = 1;
                    blockColumn = 4;
                } else {
                    depth = 0;
                    blockColumn = 4;
                }
            } else if (leftType == 0) {
                if (height == 1) {
                    depth = 1;
                    blockColumn = 0;
                } else {
                    depth = 0;
                    blockColumn = 0;
                }
            } else if (rightType < depth) {
                depth = 0;
                blockColumn = 4;
            } else if (leftType < depth) {
                depth = 0;
                blockColumn = 0;
            } else {
                if (blockColumn == 15) {
                    depth = 1;
                } else {
                    depth = 0;
                }

                leftType = (scrollPos - islandX[island] + 112) % 3;
                int patternIndex = leftType % 3;
                blockColumn = patternIndex + 1;
            }

            drawTile(2, blockColumn, depth, pixelX, pixelY, false);
        } else if (depth > height) {
            if (blockColumn == 15) {
                depth = 1;
                if (rightType == 0) {
                    blockColumn = 4;
                } else if (leftType == 0) {
                    blockColumn = 0;
                } else {
                    leftType = (scrollPos - islandX[island] + 112) % 3;
                    blockColumn = leftType % 3 + 1;
                }
            } else {
                depth = 0;
                if (rightType == 0) {
                    blockColumn = 2;
                } else if (leftType == 0) {
                    blockColumn = 2;
                } else {
                    leftType = (scrollPos - islandX[island] + 112) % 3;
                    blockColumn = leftType % 3 + 1;
                }
            }

            drawTile(2, blockColumn, depth, pixelX, pixelY, false);
        }
    }

    /**
     * Draws one cell row of the platform under level x pixelX. Its type picks map id 3 to 6, and
     * its sink state moves it down whole cells plus animFrame pixels.
     */
    void drawPlatform (int blockColumn, int pixelX, boolean leftToRight) {
        int segmentIndex, tileIndex, pixelY, platformState, platformIndex, screenX;
        boolean active;
        pixelY = blockColumn << 3;
        platformIndex = (tileFlags[pixelX >> 3] & 56) >> 3;
        tileIndex = platformType[platformIndex] + 3;
        // Cell offset from the platform's left edge, used to choose the tile column.
        segmentIndex = (pixelX - platformX[platformIndex]) >> 3;
        // Map row to draw. The map is bottom-aligned in the 16-row area, then lowered by
        // animCounter rows. For id 3 (height 14), row 5 with counter 0 gives map row 3; a negative
        // result means the row is above the platform.
        platformState = blockColumn - animCounter[platformIndex] - (16 - mapHeights[tileIndex]);

        if (platformState < 0) {
            return;
        }

        screenX = (phase + 12 + (leftToRight ? 0 : 1)) % 14 << 3;
        // Ids 3 and 4: the last 22 cells use columns 6 to 27, and the middle cycles columns 2 to
        // 5. For a 320-pixel platform (40 cells), segment 18 maps to column 6 and segment 10 to
        // column 2.
        if (tileIndex == 3 || tileIndex == 4) {
            // two start segments, repeating middle segments, end segments
            if (segmentIndex < 2) {
                blockColumn = segmentIndex;
            } else {
                if (segmentIndex >= (platformWidth[platformIndex] >> 3) - 22) {
                    blockColumn = 6 + (segmentIndex - ((platformWidth[platformIndex] >> 3) - 22));
                } else {
                    blockColumn = (segmentIndex - 2) % 4 + 2;
                }
            }
        } else {
            // Other ids draw one cell higher and take the tile column straight from the segment.
            pixelY -= 8;
            blockColumn = segmentIndex;
        }

        active = false;
        // bit 2 marks a mirrored platform
        if ((tileFlags[pixelX >> 3] & 4) != 0) {
            // Mirrored platforms reverse the column order, 21 for the 22-wide id 5 and 15
            // otherwise, and pass flip so drawTile also mirrors each tile's pixels.
            if (tileIndex == 5) {
                blockColumn = 21 - blockColumn;
            } else {
                blockColumn = 15 - blockColumn;
            }

            active = true;
        }

        drawTile(tileIndex, blockColumn, platformState, screenX, pixelY + animFrame[platformIndex], active);
    }

    /**
     * Moves platform animIndex one frame. While animCounter is below 3, the frame cycles 0-7 and
     * each wrap adds one to the counter, so 24 calls from zero reach 3; it returns true while this
     * runs. After that, types above 1 advance the frame up to 4 and return false.
     */
    public boolean advanceAnim (int animIndex) {
        if (animCounter[animIndex] < 3) {
            animFrame[animIndex]++;
            animFrame[animIndex] %= 8;
            if (animFrame[animIndex] == 0) {
                animCounter[animIndex]++;
            }

            return true;
        } else if (platformType[animIndex] > 1 && animFrame[animIndex] < 4) {
            animFrame[animIndex]++;
            return false;
        }

        return false;
    }

    /**
     * Puts the platform back to its unsunk state.
     */
    public void resetAnim (int animIndex) {
        animFrame[animIndex] = 0;
        animCounter[animIndex] = 0;
    }

    /**
     * Moves the view one pixel forward and draws part of the column at edgeX, 103 pixels past
     * scrollPos. Each call draws three rows starting at 2 * stepOffset, so eight calls cover all
     * 16 rows of a column.
     */
    void stepForward () {
        stepIdle = false;
        scrollPos++;
        if (stepOffset >= 0) {
            int row = stepOffset << 1;

            drawColumn(row, false);
            drawColumn(row + 1, false);
            drawColumn(row + 2, false);
            int edgeX = (scrollPos + 112) - 9;
            if (isOccupied(edgeX)) {
                drawIsland(row, edgeX, false);
                drawIsland(row + 1, edgeX, false);
            }
            if (hasPlatformAt(edgeX)) {
                drawPlatform(row - 1, edgeX, false);
                drawPlatform(row, edgeX, false);
                drawPlatform(row + 1, edgeX, false);
            }
        } else if (stepOffset <= -1) {
            // A negative stepOffset is left over from moving the other way; for example, -3 gives
            // rows 4 to 6, drawn into that side's column.
            int row = ((0 - stepOffset) - 1) * 2;

            drawColumn(row, true);
            drawColumn(row + 1, true);
            drawColumn(row + 2, true);
            int edgeX = (scrollPos + 112) - 9;
            if (isOccupied(edgeX)) {
                drawIsland(row, edgeX, true);
                drawIsland(row + 1, edgeX, true);
                drawIsland(row + 2, edgeX, true);
            }
            if (hasPlatformAt(edgeX)) {
                drawPlatform(row, edgeX, true);
                drawPlatform(row + 1, edgeX, true);
                drawPlatform(row + 2, edgeX, true);
            }
        }

        // After eight pixels, move to the next buffer column and advance both layers' map columns.
        if (stepOffset == 7) {
            phase++;
            phase %= 14;
            stepOffset = 0;
            for (int k = 0; k < 2; k++) {
                columnOffsets[k] = ++columnOffsets[k] % mapWidths[k];
            }
        } else {
            stepOffset++;
        }
        stepIdle = true;
    }

    /**
     * Mirror of stepForward: draws at 8 pixels before scrollPos and counts stepOffset down to -7.
     */
    void stepBackward () {
        stepIdle = false;
        scrollPos--;
        if (stepOffset <= 0) {
            int row = (0 - stepOffset) * 2;

            drawColumn(row, true);
            drawColumn(row + 1, true);
            drawColumn(row + 2, true);
            int edgeX = (scrollPos - 8);

            if (isOccupied(edgeX)) {
                drawIsland(row, edgeX, true);
                drawIsland(row + 1, edgeX, true);
            }
            if (hasPlatformAt(edgeX)) {
                drawPlatform(row - 1, edgeX, true);
                drawPlatform(row, edgeX, true);
                drawPlatform(row + 1, edgeX, true);
            }
        } else if (stepOffset >= 1) {
            int row = (stepOffset - 1) * 2;

            drawColumn(row, false);
            drawColumn(row + 1, false);
            drawColumn(row + 2, false);
            int edgeX = (scrollPos - 8);

            if (isOccupied(edgeX)) {
                drawIsland(row, edgeX, false);
                drawIsland(row + 1, edgeX, false);
                drawIsland(row + 2, edgeX, false);
            }
            if (hasPlatformAt(edgeX)) {
                drawPlatform(row, edgeX, false);
                drawPlatform(row + 1, edgeX, false);
                drawPlatform(row + 2, edgeX, false);
            }
        }

        // (phase + 13) % 14 is phase minus one wrapped, so phase 0 becomes 13; adding the width
        // keeps the column modulo non-negative.
        if (stepOffset == -7) {
            phase = (byte) ((phase - 1 + 12 + 2) % 14);
            stepOffset = 0;
            for (int k = 0; k < 2; k++) {
                columnOffsets[k] = (columnOffsets[k] - 1 + mapWidths[k]) % mapWidths[k];
            }
        } else {
            stepOffset--;
        }
        stepIdle = true;
    }

    /**
     * With no framebuffer, this only records the position. Otherwise it starts 112 pixels past the
     * target on the far side and takes 112 single steps back, so every buffer column is redrawn
     * and scrollPos ends at targetPixel.
     */
    public void scrollTo (int targetPixel, int viewY, boolean leftToRight) {
        if (framebuffer == null) {
            this.scrollPos = targetPixel;
            this.viewY = viewY;
            return;
        }

        if (leftToRight) {
            this.scrollPos = targetPixel + 112;
        } else {
            this.scrollPos = targetPixel - 112;
        }

        // Starts the pixel offset in line with scrollPos; Java's % keeps the sign, so a negative
        // position gives a negative offset.
        stepOffset = scrollPos % 8;
        this.viewY = viewY;
        phase = (byte) 1;

        // redraw the whole window one pixel step at a time
        for (int step = 0; step < 112; step++) {
            if (leftToRight) {
                stepBackward();
            } else {
                stepForward();
            }
        }
    }

    /**
     * Always frees the framebuffer. When canCache is set, it loads the image and returns false,
     * with hasBackground cleared, if that fails.
     */
    public boolean loadBackground (String filename, boolean canCache) {
        hasBackground = canCache;
        System.gc();
        clearFramebuffer();

        if (canCache) {
            try {
                backgroundImage = Image.createImage(filename);
            } catch (Exception ignored) {
                hasBackground = false;
                return false;
            }
        }

        return true;
    }

    /**
     * Reads platform and island records for one level from Levels.bin and builds the cell flag
     * table. Any failure is printed, and the earlier arrays are left in place.
     */
    void loadLevel (int levelId) {
        try {
            // Level 0 starts the view 13 rows lower than other levels.
            viewTop = (short) (levelId == 0 ? 13 : 0);
            int maxX = 0;
            InputStream is = getClass().getResourceAsStream("/Levels.bin");
            // Skips to this level's two-byte little-endian entry; the offset it holds is skipped
            // from the byte after that entry.
            is.skip(levelId << 1);

            is.skip(is.read() + (is.read() << 8));
            is.skip(2L);
            platformCount = (byte) is.read();
            platformX = new short[platformCount];
            platformWidth = new short[platformCount];
            platformType = new byte[platformCount];

            int index = 0;

            // Each platform record is a type byte, then little-endian x and width; maxX keeps the
            // farthest right edge so the flag table can hold it.
            while (index < platformCount) {
                platformType[index] = (byte) is.read();
                platformX[index] = (short) (is.read() + (is.read() << 8));
                platformWidth[index] = (short) (is.read() + (is.read() << 8));
                if (maxX < platformX[index] + platformWidth[index]) {
                    maxX = platformX[index] + platformWidth[index];
                }
                index++;
            }

            variant = (byte) is.read();
            // Level 0 ignores the stored variant and picks 0, 1 or 2 at random; the sign is
            // dropped because nextInt can be negative.
            if (levelId == 0) {
                variant = (byte) (new Random(System.currentTimeMillis())
                        .nextInt() % 3);
                variant = (byte) (variant < 0 ? -variant : variant);
            }

            islandCount = (byte) is.read();
            islandX = new short[islandCount];
            islandData = new byte[islandCount][];
            islandWidth = new int[islandCount];
            treeSpacing = new short[islandCount];
            index = 0;

            while (index < islandCount) {
                treeSpacing[index] = (short) (is.read() + (is.read() << 8));
                islandX[index] = (short) (is.read() + (is.read() << 8));
                int cellCount = is.read() + (is.read() << 8);
                // Depths are packed two per byte, so 5 cells need 3 bytes; the width in pixels is
                // the cell count times 8.
                islandData[index] = new byte[(cellCount + 1) / 2];
                is.read(islandData[index]);
                islandWidth[index] = cellCount << 3;
                if (maxX < islandX[index] + islandWidth[index]) {
                    maxX = islandX[index] + islandWidth[index];
                }
                index++;
            }

            is.close();
            buildTileMap(maxX);
        } catch (Exception e) {
            System.out.println((new StringBuilder("Cant load island info ")).append(e).toString());
        }

    }

    /**
     * Fills tileFlags from the island and platform records, then loads the map block each platform
     * type needs.
     */
    private void buildTileMap (int maxX) {
        System.gc();
        // Pixels are converted to 8-pixel cells, rounding up so the last partly covered cell fits.
        maxX = maxX + 7 >> 3;
        tileFlags = new byte[maxX];

        // island cells: 0x40 | island index << 3 | depth
        for (byte island = 0; island < islandCount; island++) {
            int k = 0;
            for (int cell = islandX[island] >> 3; cell << 3 < islandX[island]
                    + islandWidth[island]; cell++) {
                byte flags = (byte) (64 | island << 3);
                byte nibble = islandData[island][k / 2];
                int depth;
                // Even cells take the high nibble and odd cells the low nibble; only the low 3
                // bits are kept as depth.
                if ((k & 1) == 0) {
                    depth = nibble >> 4;
                } else {
                    depth = nibble & 0xf;
                }
                flags |= (byte) (depth & 7);
                k++;
                tileFlags[cell] = flags;
            }

        }

        // One animation slot per platform, indexed like the platform arrays.
        animCounter = new byte[platformWidth.length];
        animFrame = new byte[platformWidth.length];

        // platform cells: 0x80 | platform index << 3 | mirrored (4) | type
        for (byte platform = 0; platform < platformCount; platform++) {
            int cell = platformX[platform] >> 3;
            byte flags = (byte) (0xffffff80 | platform << 3);
            // Types above 10 mean mirrored, with the real type in the tens digit; for example, 12
            // becomes mirrored type 1.
            if (platformType[platform] > 10) {
                flags |= 4;
                platformType[platform] /= 10;
            }
            // Platforms are written after islands, so a cell shared by both keeps the platform
            // flags.
            for (flags |= (byte) (platformType[platform] & 7); cell << 3 < platformX[platform]
                    + platformWidth[platform]; cell++) {
                tileFlags[cell] = flags;
            }

            loadMapBlock(platformType[platform] + 3);
            animCounter[platform] = 0;
            // Types 2 and 3 (map ids 5 and 6) start at frame 4 and the others at frame 0.
            if (platformType[platform] + 3 > 4) {
                animFrame[platform] = 4;
            } else {
                animFrame[platform] = 0;
            }
        }

        // The packed depths are now in tileFlags, so the raw island bytes are released.
        islandData = null;
        System.gc();
    }

    /**
     * True when the cell under pixelX has the island bit; out-of-range x gives false.
     */
    public boolean isOccupied (int pixelX) {
        if (pixelX >> 3 > tileFlags.length - 1 || pixelX < 0) {
            return false;
        } else {
            return (tileFlags[pixelX >> 3] & 64) != 0;
        }
    }

    /**
     * True when the cell under pixelX has bit 7, the platform bit.
     */
    public boolean hasPlatformAt (int pixelX) {
        if (pixelX >> 3 > tileFlags.length - 1 || pixelX < 0) {
            return false;
        }
        int cell = pixelX >> 3;
        return (tileFlags[cell] & 0xffffff80) != 0;
    }

    /**
     * Island depth 0-7 for the cell under pixelX, or 1 when there is no island or x is out of
     * range.
     */
    public int getDepthAt (int pixelX) {
        if (pixelX < 0 || pixelX >> 3 > tileFlags.length - 1) {
            return 1;
        }
        byte bits = tileFlags[pixelX >> 3];
        return (bits & 64) == 0 ? 1 : bits & 7;
    }
}
