import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiHelper {
    /**
     * Terrain class table indexed by the class value in mapLayers[2]. Column 0 is the movement
     * cost read by computePath, updateUnitMove and canEnterTile, where a negative cost closes the
     * cell to land units. Column 1 is the defence bonus used by getUnitDefenseRating, and column 2
     * is the text id of the name drawSelectionPanel shows.
     */
    static int[][] terrainClasses;
    /**
     * Maps a ground tile id from mapLayers[0] to the terrain class that loadLevel writes into
     * mapLayers[2].
     */
    static int[] groundClasses;
    /**
     * Maps an overlay tile id from mapLayers[1] to a terrain class. loadLevel applies it after
     * groundClasses, so where both exist the overlay decides the class of the cell.
     */
    static int[] overlayClasses;
    // Animated terrain tiles: the base tile id followed by its frames; negative frames keep the default sprite set.
    public static int[][] terrainTable = {{8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, 0, 1, 2},
            {9, -9, -9, -9, -9, -9, -9, -9, -9, 3, 4, 5}, {10, -10, -10, -10, -10, 6, 7, 8},
            {11, -11, -11, -11, -11, -11, -11, 9, 10, 11}, {12, -12, -12, -12, -12, 12, 13, 14},
            {13, -13, -13, -13, -13, -13, -13, -13, -13, -13, -13, -13, -13, -13, 15, 16, 17},
            {14, -14, -14, -14, -14, -14, -14, -14, -14, -14, 18, 19, 20},
            {15, -15, -15, -15, -15, -15, -15, -15, -15, 21, 22, 23}, {16, -16, -16, -16, -16, -16, 24, 25, 26},
            {17, -17, -17, -17, -17, -17, 27, 28, 29}, {18, 30, 31, 30}, {19, 32, 33, 32}, {20, 34, 35, 34},
            {21, 36, 37, 36}, {22, 38, 39, 38}, {23, 40, 41, 40}, {24, 42, 43, 42}, {25, 44, 45, 44}, {27, 67, 68},
            {28, 69, 70}, {29, 71, 72}, {30, 73, 74}, {31, 75, 76}, {32, 77, 78}, {33, 79, 80}, {34, 81, 82},
            {35, 83, 84}, {36, 85, 86}, {51, 46, 47, 48}, {52, 49, 50, 51}, {53, 52, 53, 54}, {38, 55, 56, 57},
            {39, 58, 59, 60}, {40, 61, 62, 63}, {41, 64, 65, 66}};
    // Animated overlay tiles: the base tile id followed by its frames.
    public static int[][] overlayTable = new int[][]{
            {12, 87, 88, 89},
            {13, 90, 91, 92},
            {14, 93, 94, 95},
            {15, 96, 97, 98},
            {16, 99, 100, 101},
            {17, 102, 103, 104},
            {18, 105, 106, 107},
            {19, 108, 109, 110},
            {20, 111, 112, 113},
            {21, 114, 115, 116}
    };
    /**
     * Lines of the wrapped description text that drawUnitPanel last laid out. They are rebuilt
     * only when the text id changes.
     */
    private static String[] labels = null;
    /**
     * Text id that labels was wrapped from. It starts at -1, so the first panel always wraps its
     * text.
     */
    private static int cachedLabelId = -1;
    /**
     * One row of 10 ints per side-1 group, laid out as listed above planUnitAction. readMapState
     * restores it from a save and updateEntities reallocates it; until one of them runs it is
     * null.
     */
    static int[][] aiGroups = null;
    /**
     * Single-entry line array passed to HG.drawTextLines by drawSelectionPanel. Entry 0 is
     * replaced only when a different String object is to be shown, which saves redoing the region
     * layout on every frame.
     */
    public static String[] messages = new String[1];
    /**
     * Trigger records loaded by loadLevel, 6 ints each: [0] trigger type, [1] 1 while enabled, [2]
     * to [4] the values fireTrigger compares, [5] the index of the script in scriptCode. While
     * this is null, fireTrigger and updateScripts do nothing.
     */
    private static int[][] scriptStates = null;
    /**
     * Bytecode of each level script, read by loadLevel as length-prefixed byte arrays and executed
     * by runScript.
     */
    private static byte[][] scriptCode = null;
    /**
     * Four script run slots of 12 ints, laid out as described above runScript. Field 0 is 1 while
     * the slot runs and 0 when it is free, and the operand stack starts at index 8, which leaves
     * room for four stack entries.
     */
    static int[][] slots = new int[4][12];
    /**
     * Script variable number 2 of opcodes 49 to 51. It is saved and restored with the game.
     */
    private static int scriptCounter = 0;
    /**
     * Animation queues made by createQueue, each an int[n][2] of animation number and unit handle,
     * where an animation of -1 marks an empty or used entry. updateQueues removes a queue once its
     * last entry has ended.
     */
    private static Vector animationQueues = new Vector();
    /**
     * Eight rolling key-sequence hashes kept by handleKey; one of them is restarted on each key
     * press.
     */
    private static int[] distances = new int[8];
    /**
     * Index of the hash in distances that the next key press restarts, cycling from 0 to 7.
     */
    private static int hashIndex;
    public static int defaultSlot = -5;
    /**
     * Toggled by one of the key sequences handled in handleKey.
     */
    public static boolean debugEnabled = false;
    /**
     * When true, isCellVisible and paintTerrain treat every map cell as seen. It is toggled by a
     * key sequence in handleKey.
     */
    private static boolean revealAll = false;

    /**
     * Picks the tileStates layer used for drawing and for visibility tests. Only in gameMode 3 is
     * it the current player's own layer; in every other mode it is layer 0, so the view keeps
     * showing side 0's knowledge while side 1 acts.
     */
    public static int getActiveIndex() {
        int index = GameCanvas.currentPlayer;
        if (GameCanvas.gameMode != 3) {
            index = 0;
        }
        return index;
    }

    /**
     * The view spans screenWidth/25+1 columns and screenHeight/32+1 rows. With width 176 that is 8
     * columns, and the camera moves only when the cursor leaves columns viewX+2..viewX+6. Each
     * axis moves at most one step per call.
     */
    public static boolean followCursor() {
        boolean moved = false;
        if (GameCanvas.cursorX[GameCanvas.currentPlayer] > GameCanvas.viewX + ((GameCanvas.screenWidth / 25 + 1 >> 1) + (GameCanvas.screenWidth / 25 + 1 >> 2))
                && GameCanvas.viewX < GameCanvas.mapWidth - (GameCanvas.screenWidth / 25 + 1)) {
            GameCanvas.viewX++;
            moved = true;
        } else if (GameCanvas.cursorX[GameCanvas.currentPlayer] < GameCanvas.viewX + ((GameCanvas.screenWidth / 25 + 1 >> 1) - (GameCanvas.screenWidth / 25 + 1 >> 2))
                && GameCanvas.viewX > 0) {
            GameCanvas.viewX--;
            moved = true;
        }
        // The vertical rule treats screenHeight/32+1 rows the same way. With height 208 that is 7
        // rows, 7>>1 is 3 and 7>>2 is 1, so the camera moves down when the cursor row passes
        // viewY+4 and up when it is below viewY+2.
        if (GameCanvas.cursorY[GameCanvas.currentPlayer] > GameCanvas.viewY + ((GameCanvas.screenHeight / 32 + 1 >> 1) + (GameCanvas.screenHeight / 32 + 1 >> 2))
                && GameCanvas.viewY < GameCanvas.mapHeight - (GameCanvas.screenHeight / 32 + 1)) {
            GameCanvas.viewY++;
            moved = true;
        } else if (GameCanvas.cursorY[GameCanvas.currentPlayer] < GameCanvas.viewY + ((GameCanvas.screenHeight / 32 + 1 >> 1) - (GameCanvas.screenHeight / 32 + 1 >> 2))
                && GameCanvas.viewY > 0) {
            GameCanvas.viewY--;
            moved = true;
        }
        // Runs after both axes, so a view that is already out of range is also pulled back inside
        // the map, not only one that just moved.
        clampCamera();
        return moved;
    }

    /**
     * Draws one frame of the battlefield. In minimap mode it paints a scaled overview and returns.
     * Otherwise it draws in layers: terrain, units, cursor and path markers, death markers,
     * buildings, target markers, then the panels. The state argument is the game state; only
     * values 7, 8 and 10 change what appears.
     */
    static void paintScene(Graphics graphics, int state) {
        if (GameCanvas.minimapMode) {
            // The minimap first clears the whole screen with colors[35], so nothing of the normal
            // view shows through it.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(GameCanvas.colors[35]);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The map itself is hidden only outside gameMode 3 while a side other than 0 is
            // current; the caption below is drawn in either case.
            int showMap = GameCanvas.gameMode != 3 && GameCanvas.currentPlayer != 0 ? 0 : 1;
            if (showMap != 0 && GameCanvas.mapLayers != null) {
                // The panel height is the low byte of the high half of fontMetrics[1], plus a 5
                // pixel margin.
                int panelTop = GameCanvas.screenHeight - (byte) (GameCanvas.fontMetrics[1] >> 16) - 5;
                // Each hex cell becomes a tileSize square. With screenWidth 176, mapWidth 20 and
                // tileSize 8, left is (176 - 160) / 2 = 8, which centres the map horizontally; top
                // centres mapHeight - 1 rows in the same way.
                int left = (GameCanvas.screenWidth - GameCanvas.mapWidth * GameCanvas.tileSize) / 2;
                int top = (GameCanvas.screenHeight - (GameCanvas.mapHeight - 1) * GameCanvas.tileSize) / 2;
                int half = GameCanvas.tileSize / 2;
                // When the playable rows would reach the text panel, the map moves up so that row
                // mapHeight - 2 ends exactly at panelTop.
                if ((GameCanvas.mapHeight - 2) * GameCanvas.tileSize > panelTop) {
                    top = panelTop - (GameCanvas.mapHeight - 2) * GameCanvas.tileSize;
                }
                graphics.setColor(GameCanvas.colors[22]);
                // The background rectangle starts two columns and one row in from the map corner
                // and is mapWidth - 4 columns wide, which leaves out the border columns. The clip
                // set with it also trims the building squares drawn next.
                graphics.setClip(left + 2 * GameCanvas.tileSize, top + GameCanvas.tileSize, (GameCanvas.mapWidth - 4) * GameCanvas.tileSize,
                        (GameCanvas.mapHeight - 2) * GameCanvas.tileSize - half);
                graphics.fillRect(left + 2 * GameCanvas.tileSize, top + GameCanvas.tileSize, (GameCanvas.mapWidth - 4) * GameCanvas.tileSize,
                        (GameCanvas.mapHeight - 2) * GameCanvas.tileSize - half);
                // Objects are stored as 9 ints each: column, row, owner, ...
                int objectCount = GameCanvas.buildings.length / 9;
                // Each building shows as a 3 by 3 tile square in its owner's colour, colors[16 +
                // owner], centred on its anchor cell.
                for (int object = 0; object < objectCount; object++) {
                    int objectX = GameCanvas.buildings[object * 9] * GameCanvas.tileSize;
                    int objectY = GameCanvas.buildings[object * 9 + 1] * GameCanvas.tileSize;
                    if ((GameCanvas.buildings[object * 9] & 1) == 2) {
                        objectX += half;
                    }
                    // Even columns are drawn half a tile higher than odd ones; cells, units and
                    // the cursor below use the same stagger.
                    if ((GameCanvas.buildings[object * 9] & 1) == 0) {
                        objectY -= half;
                    }
                    graphics.setColor(GameCanvas.colors[16 + GameCanvas.buildings[object * 9 + 2]]);
                    graphics.fillRect(left + objectX - GameCanvas.tileSize, top + objectY - GameCanvas.tileSize,
                            GameCanvas.tileSize * 3, GameCanvas.tileSize * 3);
                }
                // Cells inside the enterable area, with the same bounds canEnterTile checks, are
                // drawn in colors[24] for terrain class 0 and in colors[23] for classes 4 and 8.
                // Any other class leaves the background colour.
                for (int row = 1; row < GameCanvas.mapHeight - 1; row++) {
                    for (int column = 1; column < GameCanvas.mapWidth - 1; column++) {
                        if (column > 0 && column < GameCanvas.mapWidth - 1 && row > 0
                                && (row < GameCanvas.mapHeight - 2 || row == GameCanvas.mapHeight - 2 && (column & 1) == 0)) {
                            if (GameCanvas.mapLayers[2][row][column] == 0) {
                                int cellY = row * GameCanvas.tileSize;
                                if ((column & 1) == 0) {
                                    cellY -= GameCanvas.tileSize / 2;
                                }
                                graphics.setColor(GameCanvas.colors[24]);
                                graphics.fillRect(left + column * GameCanvas.tileSize, top + cellY, GameCanvas.tileSize, GameCanvas.tileSize);
                            } else if (GameCanvas.mapLayers[2][row][column] == 8 || GameCanvas.mapLayers[2][row][column] == 4) {
                                int cellY = row * GameCanvas.tileSize;
                                if ((column & 1) == 0) {
                                    cellY -= half;
                                }
                                graphics.setColor(GameCanvas.colors[23]);
                                graphics.fillRect(left + column * GameCanvas.tileSize, top + cellY, GameCanvas.tileSize, GameCanvas.tileSize);
                            }
                        } else if ((row == 1 || row == GameCanvas.mapHeight - 2) && column > 1
                                && (GameCanvas.mapLayers[2][row][column] == 8 || GameCanvas.mapLayers[2][row][column] == 4)) {
                            // Reached for the bottom playable row in odd columns, which
                            // canEnterTile excludes. A class 4 or 8 cell there is drawn at its
                            // unshifted row position and only half a tile high.
                            int cellY = row * GameCanvas.tileSize;
                            graphics.setColor(GameCanvas.colors[23]);
                            graphics.fillRect(left + column * GameCanvas.tileSize, top + cellY, GameCanvas.tileSize, half);
                        }
                    }
                }
                // Units of both sides appear only on cells whose viewer count, the low byte on the
                // current player's tileStates layer, is positive, so units hidden from that player
                // stay off the minimap.
                for (int player = 0; player < 2; player++) {
                    graphics.setColor(GameCanvas.colors[player + 14]);
                    // Units are stored as 22 values each; a unit handle packs the player in the low and the index in the high half.
                    int unitCount = GameCanvas.units[player].length / 22;
                    for (int index = 0; index < unitCount; index++) {
                        // Builds the unit handle: player 1 with index 3 gives 0x00030001. The
                        // reads below take (short) unit as the side and (short) (unit >> 16) as
                        // the record index.
                        int unit = (short) player & 0xffff | (short) index << 16 & ~0xffff;
                        if ((byte) GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1]][GameCanvas.units[(short) unit][(short) (unit
                                >> 16) * 22]] > 0) {
                            int unitX = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22] * GameCanvas.tileSize;
                            int unitY = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1] * GameCanvas.tileSize;
                            if ((GameCanvas.units[(short) unit][(short) (unit >> 16) * 22] & 1) == 0) {
                                unitY -= half;
                            }
                            graphics.fillRect(left + unitX, top + unitY, GameCanvas.tileSize, GameCanvas.tileSize);
                        }
                    }
                }
                // The cursor is drawn last, in colors[3], so it stays on top of units and
                // buildings.
                graphics.setColor(GameCanvas.colors[3]);
                int cursorTop = GameCanvas.cursorY[GameCanvas.currentPlayer] * GameCanvas.tileSize;
                if ((GameCanvas.cursorX[GameCanvas.currentPlayer] & 1) == 0) {
                    cursorTop -= half;
                }
                graphics.fillRect(left + GameCanvas.cursorX[GameCanvas.currentPlayer] * GameCanvas.tileSize, top + cursorTop,
                        GameCanvas.tileSize, GameCanvas.tileSize);
                // Passes region number 2 at panelTop to HG.setRegion for the caption drawn next,
                // then fills a band there with the background colour.
                HG.setRegion(2, 0, panelTop, GameCanvas.screenWidth, 50, 20);
                graphics.setColor(GameCanvas.colors[35]);
                graphics.fillRect(0, panelTop, GameCanvas.screenWidth, (byte) (GameCanvas.fontMetrics[1] >> 16) - 5);
            } else {
                HG.setRegion(2, 0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, 50, 20);
            }
            graphics.setColor(GameCanvas.colors[36]);
            // The caption joins the texts with ids 64, 65 and 131121 as "a - b: c" and draws it
            // into region 2 with colours 36 and 37.
            HG.drawTextItem(new StringBuffer().append(HG.getText(64)).append(" - ").append(HG.getText(65)).append(": ")
                    .append(HG.getText(131121)).toString(), 2, 1, graphics, 0, GameCanvas.colors[36], GameCanvas.colors[37]);
            return;
        }
        // Terrain is painted first and all units next, so each later layer (cursor, markers,
        // buildings, panels) is drawn over them.
        paintTerrain(graphics, GameCanvas.viewX, GameCanvas.viewY, -7, -16);
        drawSprites(graphics);
        // Screen position of the cursor cell on the same 25 by 32 pixel grid paintTerrain uses.
        // Cursor (5, 3) with view (2, 1) gives x = 3 * 25 - 7 = 68 and y = 2 * 32 + 16 - 16 = 64;
        // the 16 is added because column 5 is odd.
        int screenX = (GameCanvas.cursorX[GameCanvas.currentPlayer] - GameCanvas.viewX) * 25 - 7;
        int screenY = (GameCanvas.cursorY[GameCanvas.currentPlayer] - GameCanvas.viewY << 5) + ((GameCanvas.cursorX[GameCanvas.currentPlayer] & 1) == 1 ? 16 : 0) - 16;
        // In state 7 the cursor is hidden while a menu is open. In state 8 it is also hidden
        // during a move, and the planned path is shown for a selected unit that has not started
        // moving.
        if (state == 7) {
            if (!HG.menuOpen) {
                drawCursor(graphics, 0, screenX, screenY, 0, 0);
            }
        } else if (state == 8) {
            if (!HG.menuOpen && !GameCanvas.unitMoving) {
                drawCursor(graphics, 0, screenX, screenY, 0, 0);
            }
            if (GameCanvas.selectedUnit != -1 && !GameCanvas.unitMoving) {
                drawPathMarkers(graphics);
            }
        }
        // Death markers and buildings are drawn after the units, so a building sprite covers any
        // unit standing on its cells.
        drawDeathMarkers(graphics);
        drawBuildings(graphics);
        // When gameState is 8, a hovered unit with flag 8 (set by markAttackTargets) gets marker
        // frame 1 and one with flag 0x10 (set by markHealTargets) gets frame 2. Otherwise a
        // selected building under the cursor gets frame 1 when bit 4 of its field 8 marks it as
        // attackable.
        if (GameCanvas.hoveredUnit != -1 && GameCanvas.gameState == 8) {
            if ((GameCanvas.units[(short) GameCanvas.hoveredUnit][(short) (GameCanvas.hoveredUnit >> 16) * 22 + 21] & 8) > 0) {
                GameCanvas.drawSprite(graphics, 39, 1, screenX, screenY, false);
            } else if ((GameCanvas.units[(short) GameCanvas.hoveredUnit][(short) (GameCanvas.hoveredUnit >> 16) * 22 + 21] & 0x10) > 0) {
                GameCanvas.drawSprite(graphics, 39, 2, screenX, screenY, false);
            }
        } else if (GameCanvas.selectedBuilding != -1
                && findObjectAt(GameCanvas.cursorX[GameCanvas.currentPlayer], GameCanvas.cursorY[GameCanvas.currentPlayer]) == GameCanvas.selectedBuilding
                && (GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 8] & 4) > 0) {
            GameCanvas.drawSprite(graphics, 39, 1, screenX, screenY, false);
        }
        if (state == 10) {
            // While state 10 is active, sprite 37 cycles through its frames by frameCounter at the
            // top right of the screen.
            GameCanvas.drawSprite(graphics, 37, GameCanvas.frameCounter % HG.layoutData[37][1], GameCanvas.screenWidth - HG.layoutData[37][3], 32, false);
        }
        int panelShown = 0;
        if (state == 8) {
            int selected = GameCanvas.selectedUnit;
            int target = GameCanvas.hoveredUnit;
            if (target >= 0 && (GameCanvas.units[(short) target][(short) (target >> 16) * 22 + 21] & 8) > 0) {
                int panelX = (GameCanvas.screenWidth - HG.layoutData[62][3]) / 2;
                GameCanvas.drawSprite(graphics, 62, 0, panelX, 0, false);
                if (selected >= 0) {
                    GameCanvas.drawSprite(graphics, 63, GameCanvas.units[(short) selected][(short) (selected >> 16) * 22 + 3], panelX + 14, 5, false);
                }
                GameCanvas.drawSprite(graphics, 63, GameCanvas.units[(short) target][(short) (target >> 16) * 22 + 3] + 2, panelX + 99, 5, false);
                drawDigits(graphics, GameCanvas.units[(short) target][(short) (target >> 16) * 22 + 16], panelX + 49, 8, 1, 41);
                drawDigits(graphics, GameCanvas.units[(short) target][(short) (target >> 16) * 22 + 15], panelX + 82, 8, 1, 41);
                panelShown = 1;
            }
        }
        if (state == 7) {
            if (GameCanvas.selectedEquipment >= 0) {
                int markerX = (GameCanvas.cursorX[GameCanvas.currentPlayer] - GameCanvas.viewX) * 25 - 7 + (32 - HG.layoutData[52][3] >> 1);
                int markerOffset = -HG.layoutData[52][4] + 8;
                int rowY = GameCanvas.cursorY[GameCanvas.currentPlayer] - GameCanvas.viewY << 5;
                int columnShift = (GameCanvas.cursorX[GameCanvas.currentPlayer] & 1) == 1 ? 16 : 0;
                GameCanvas.drawSprite(graphics, 52, GameCanvas.currentPlayer, markerX, rowY + columnShift - 16 + markerOffset, false);
            }
            if (!HG.menuOpen && !HG.menuActive && GameCanvas.showPanel) {
                drawSelectionPanel(graphics);
            }
        }
        if (state == 8 && !HG.menuOpen && !HG.menuActive && GameCanvas.showPanel) {
            drawSelectionPanel(graphics);
            if (panelShown == 0) {
                drawCounter(graphics);
            }
        }
    }

    private static void paintTerrain(Graphics graphics, int firstColumn, int firstRow, int originX, int originY) {
        int tileX = -7;
        graphics.setColor(GameCanvas.colors[29]);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int column = firstColumn; column <= firstColumn + (GameCanvas.screenWidth / 25 + 1) && column < GameCanvas.mapWidth && column >= 0; column++) {
            // Odd columns of the hex grid are shifted down by half a tile.
            int tileY = (column & 1) == 1 ? 0 : -16;
            for (int row = firstRow; row <= firstRow + (GameCanvas.screenHeight / 32 + 1) && row < GameCanvas.mapHeight && row >= 0; row++) {
                graphics.setColor(GameCanvas.colors[29]);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (row < GameCanvas.mapHeight && GameCanvas.mapLayers[2][row][column] != -1) {
                    byte visible = (byte) GameCanvas.tileStates[getActiveIndex()][row][column];
                    byte explored = (byte) (GameCanvas.tileStates[getActiveIndex()][row][column] >> 8);
                    // Tiles are drawn if currently seen, ever explored, or revealAll is set;
                    // tileY still advances for skipped tiles so later rows keep their positions.
                    if (visible > 0 || revealAll || explored > 0) {
                        int terrain = GameCanvas.mapLayers[0][row][column];
                        if (terrain != -1) {
                            int spriteSet = GameCanvas.GROUND_SHEET;
                            int entry = 0;
                            while (entry < terrainTable.length) {
                                if (terrainTable[entry][0] != terrain) {
                                    entry++;
                                    continue;
                                }
                                int frame = GameCanvas.frameCounter % (terrainTable[entry].length * 3) / 3;
                                terrain = terrainTable[entry][frame];
                                if (frame > 0 && terrain >= 0) {
                                    spriteSet = 2;
                                }
                                if (terrain < 0) {
                                    terrain = -terrain;
                                }
                                break;
                            }
                            GameCanvas.drawSprite(graphics, spriteSet, terrain, tileX, tileY, false);
                        }
                        int overlay = GameCanvas.mapLayers[1][row][column];
                        if (overlay != -1) {
                            int spriteSet = GameCanvas.OVERLAY_SHEET;
                            int entry = 0;
                            while (entry < overlayTable.length) {
                                if (overlayTable[entry][0] != overlay) {
                                    entry++;
                                    continue;
                                }
                                int frame = GameCanvas.frameCounter % (overlayTable[entry].length * 3) / 3;
                                overlay = overlayTable[entry][frame];
                                if (frame > 0 && overlay >= 0) {
                                    spriteSet = 2;
                                }
                                if (overlay < 0) {
                                    overlay = -overlay;
                                }
                                break;
                            }
                            GameCanvas.drawSprite(graphics, spriteSet, overlay, tileX, tileY, false);
                        }
                        if (explored == 1) {
                            GameCanvas.drawSprite(graphics, 36, 2, tileX, tileY, false);
                        } else if (explored == 3) {
                            GameCanvas.drawSprite(graphics, 36, 2, tileX, tileY, false);
                        }
                    }
                }
                tileY += 32;
            }
            tileX += 25;
        }
    }

    /**
     * With create, fresh zeroed grids for both players replace the old ones; otherwise the grids
     * are zeroed in place before counting. Mode 0 rebuilds only player 0, mode 1 only player 1;
     * other modes rebuild both.
     */
    public static void buildTileOverlay(boolean create, int mode) {
        if (create) {
            GameCanvas.tileStates = new short[2][GameCanvas.mapHeight][GameCanvas.mapWidth];
        }
        for (int player = 0; player < 2 && (mode != 0 || player <= 0); player++) {
            if (mode != 1 || player > 0) {
                if (!create) {
                    for (int row = 0; row < GameCanvas.tileStates[player].length; row++) {
                        for (int column = 0; column < GameCanvas.tileStates[player][row].length; column++) {
                            GameCanvas.tileStates[player][row][column] = 0;
                        }
                    }
                }
                // Units see as far as getSightRange; owned objects always use radius 2.
                int unitCount = GameCanvas.units[player].length / 22;
                for (int index = 0; index < unitCount; index++) {
                    int unit = (short) player & 0xffff | (short) index << 16 & ~0xffff;
                    markTiles(GameCanvas.units[(short) unit][(short) (unit >> 16) * 22], GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1],
                            getSightRange(unit), 1, 2, player);
                }
                int objectCount = GameCanvas.buildings.length / 9;
                for (int object = 0; object < objectCount; object++) {
                    if (GameCanvas.buildings[object * 9 + 2] == player) {
                        markTiles(GameCanvas.buildings[object * 9], GameCanvas.buildings[object * 9 + 1], 2, 1, 2, player);
                    }
                }
            }
        }
    }

    // Low byte of a visibility cell counts the viewers, the high byte holds the explored state.
    private static void markTiles(int column, int row, int radius, int delta, int mode, int layer) {
        int[] area = buildCoordList(column, row, radius);
        for (int k = 0; k < area.length; k++) {
            short cellX = (short) area[k];
            short cellY = (short) (area[k] >> 16);
            if (cellX >= 0 && cellY >= 0 && cellY < GameCanvas.tileStates[layer].length && cellX < GameCanvas.tileStates[layer][cellY].length) {
                int viewers = (byte) GameCanvas.tileStates[layer][cellY][cellX] + delta;
                if (viewers <= 0) {
                    viewers = 0;
                    GameCanvas.tileStates[layer][cellY][cellX] &= ~0xff00;
                } else {
                    GameCanvas.tileStates[layer][cellY][cellX] &= ~0xff00;
                    GameCanvas.tileStates[layer][cellY][cellX] |= 0x200;
                }
                GameCanvas.tileStates[layer][cellY][cellX] &= ~0xff;
                GameCanvas.tileStates[layer][cellY][cellX] |= viewers & 0xff;
            }
        }
    }

    /**
     * Must mirror an earlier addSight with the same position, field 3 layer and getSightRange
     * radius; moving the unit or changing its sight between the two calls leaves viewer counts
     * that never return to 0.
     */
    public static void removeSight(int unit) {
        if (unit == -1) {
            return;
        }
        markTiles(GameCanvas.units[(short) unit][(short) (unit >> 16) * 22], GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1], getSightRange(unit), -1, 2,
                GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 3]);
    }

    public static void addSight(int unit) {
        if (unit == -1) {
            return;
        }
        markTiles(GameCanvas.units[(short) unit][(short) (unit >> 16) * 22], GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1], getSightRange(unit), 1, 2,
                GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 3]);
    }

    /**
     * Recomputes only the explored byte over the getMovePoints radius and never changes viewer
     * counts.
     */
    public static void refreshExplored(int unit) {
        if (unit == -1) {
            return;
        }
        refreshTileFlags(GameCanvas.units[(short) unit][(short) (unit >> 16) * 22], GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1], getMovePoints(unit),
                GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 3]);
    }

    static void refreshTileFlags(int column, int row, int radius, int layer) {
        int[] area = buildCoordList(column, row, radius);
        for (int k = 0; k < area.length; k++) {
            short cellX = (short) area[k];
            short cellY = (short) (area[k] >> 16);
            if (cellX >= 0 && cellY >= 0 && cellY < GameCanvas.tileStates[layer].length && cellX < GameCanvas.tileStates[layer][cellY].length) {
                if ((byte) GameCanvas.tileStates[layer][cellY][cellX] > 0) {
                    GameCanvas.tileStates[layer][cellY][cellX] &= ~0xff00;
                    GameCanvas.tileStates[layer][cellY][cellX] |= 0x200;
                } else {
                    GameCanvas.tileStates[layer][cellY][cellX] &= ~0xff00;
                }
            }
        }
    }

    static void clampCamera() {
        if (GameCanvas.viewX > GameCanvas.mapWidth - (GameCanvas.screenWidth / 25 + 1)) {
            GameCanvas.viewX = GameCanvas.mapWidth - (GameCanvas.screenWidth / 25 + 1);
        } else if (GameCanvas.viewX < 0) {
            GameCanvas.viewX = 0;
        }
        if (GameCanvas.viewY > GameCanvas.mapHeight - (GameCanvas.screenHeight / 32 + 1)) {
            GameCanvas.viewY = GameCanvas.mapHeight - (GameCanvas.screenHeight / 32 + 1);
        }
        if (GameCanvas.viewY < 0) {
            GameCanvas.viewY = 0;
        }
    }

    /**
     * The defence bonus is the type's field 8 scaled by the object's field 5 over the type's field 3, in
     * whole percent. A bonus of 20 with 37 of 50 gives 74% and 14.
     */
    static int getBuildingDefense(int object) {
        // An object index of -1 gives no bonus.
        if (object == -1) {
            return 0;
        }
        return GameCanvas.buildingTypes[GameCanvas.buildings[object * 9 + 4] * 9 + 8]
                * (GameCanvas.buildings[object * 9 + 5] * 100 / GameCanvas.buildingTypes[GameCanvas.buildings[object * 9 + 4] * 9 + 3]) / 100;
    }

    static int findObjectAt(int column, int row) {
        int objectCount = GameCanvas.buildings.length / 9;
        for (int object = 0; object < objectCount; object++) {
            int objectX = GameCanvas.buildings[object * 9];
            int objectY = GameCanvas.buildings[object * 9 + 1];
            if (objectX % 2 == 0) {
                if (column >= objectX - 1 && column <= objectX + 1 && row == objectY || column == objectX && row == objectY + 1) {
                    return object;
                }
            } else if (column >= objectX - 1 && column <= objectX + 1 && row == objectY + 1 || column == objectX && row == objectY) {
                return object;
            }
        }
        return -1;
    }

    /**
     * Writes the same four cells as findObjectAt into GameCanvas.objectCells, packed column low and
     * row high: the three-wide row first, then the single cell.
     */
    private static void getObjectCells(int object) {
        int objectX = GameCanvas.buildings[object * 9];
        int objectY = GameCanvas.buildings[object * 9 + 1];
        if (objectX % 2 == 0) {
            GameCanvas.objectCells[0] = (short) (objectX - 1) & 0xffff | (short) objectY << 16 & ~0xffff;
            GameCanvas.objectCells[1] = (short) objectX & 0xffff | (short) objectY << 16 & ~0xffff;
            GameCanvas.objectCells[2] = (short) (objectX + 1) & 0xffff | (short) objectY << 16 & ~0xffff;
            GameCanvas.objectCells[3] = (short) objectX & 0xffff | (short) (objectY + 1) << 16 & ~0xffff;
            return;
        }
        GameCanvas.objectCells[0] = (short) (objectX - 1) & 0xffff | (short) (objectY + 1) << 16 & ~0xffff;
        GameCanvas.objectCells[1] = (short) objectX & 0xffff | (short) (objectY + 1) << 16 & ~0xffff;
        GameCanvas.objectCells[2] = (short) (objectX + 1) & 0xffff | (short) (objectY + 1) << 16 & ~0xffff;
        GameCanvas.objectCells[3] = (short) objectX & 0xffff | (short) objectY << 16 & ~0xffff;
    }

    private static int hexDistance(int fromColumn, int fromRow, int toColumn, int toRow) {
        int columnDistance = fromColumn - toColumn < 0 ? 0 - (fromColumn - toColumn) : fromColumn - toColumn;
        int rowShift = columnDistance / 2;
        if ((fromColumn & 1) == 0 && (toColumn & 1) == 1) {
            rowShift++;
        }
        int minRow = fromRow - rowShift;
        int maxRow = minRow + columnDistance;
        int extra = 0;
        if (toRow < minRow) {
            extra = minRow - toRow;
        }
        if (toRow > maxRow) {
            extra = toRow - maxRow;
        }
        return columnDistance + extra;
    }

    static boolean isGameOver() {
        if (GameCanvas.units[GameCanvas.currentPlayer].length > 0) {
            return false;
        }
        int objectCount = GameCanvas.buildings.length / 9;
        for (int object = 0; object < objectCount; object++) {
            if (GameCanvas.buildings[object * 9 + 2] == GameCanvas.currentPlayer) {
                return false;
            }
        }
        return true;
    }


    // Builds the cells of a hex area around a centre; each entry packs x in the low
    // 16 bits and y in the high 16 bits.
    private static int[] buildCoordList(int centerX, int centerY, int radius) {
        int[] coords = new int[(radius * 2 + 1) * (radius + 1) + radius * radius];
        int shift = 0;
        int sameParity = (centerX & 1) == 1 && (radius & 1) == 1 || (centerX & 1) == 0 && (radius & 1) == 0 ? 1 : 0;
        int left = centerX - radius;
        if (sameParity != 0) {
            int width = radius * 2 + 1 - 2 - 4;
            shift++;
            for (; width > 0; width -= 4) {
                shift++;
            }
        } else {
            for (int width = radius * 2 + 1 - 4; width > 0; width -= 4) {
                shift++;
            }
        }
        int top = centerY - (radius - shift);
        int columns = radius * 2 + 1;
        int rows = radius + 1;
        int pos = 0;
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                coords[pos] = (short) (col + left) & 0xffff | (short) (row + top) << 16 & ~0xffff;
                pos++;
            }
        }
        if (sameParity != 0) {
            int rowY = top - 1;
            int rowX = left + 1;
            for (int k = 0; k < radius * 2 - 1; k++) {
                coords[pos] = (short) (rowX + k) & 0xffff | (short) rowY << 16 & ~0xffff;
                pos++;
            }
            for (int width = columns - 4 - 2; width > 0; width -= 4) {
                rowY--;
                rowX += 2;
                for (int k = 0; k < width; k++) {
                    coords[pos] = (short) (rowX + k) & 0xffff | (short) rowY << 16 & ~0xffff;
                    pos++;
                }
            }
            int lowY = top + radius;
            int lowX = left;
            for (int width = columns - 4; width > 0; width -= 4) {
                lowY++;
                lowX += 2;
                for (int k = 0; k < width; k++) {
                    coords[pos] = (short) (lowX + k) & 0xffff | (short) lowY << 16 & ~0xffff;
                    pos++;
                }
            }
        } else {
            int rowY = top;
            int rowX = left;
            for (int width = columns - 4; width > 0; width -= 4) {
                rowY--;
                rowX += 2;
                for (int k = 0; k < width; k++) {
                    coords[pos] = (short) (rowX + k) & 0xffff | (short) rowY << 16 & ~0xffff;
                    pos++;
                }
            }
            int lowY = top + radius + 1;
            int lowX = left + 1;
            for (int k = 0; k < radius * 2 - 1; k++) {
                coords[pos] = (short) (lowX + k) & 0xffff | (short) lowY << 16 & ~0xffff;
                pos++;
            }
            for (int width = columns - 4 - 2; width > 0; width -= 4) {
                lowY++;
                lowX += 2;
                for (int k = 0; k < width; k++) {
                    coords[pos] = (short) (lowX + k) & 0xffff | (short) lowY << 16 & ~0xffff;
                    pos++;
                }
            }
        }
        return coords;
    }

    static boolean isCellVisible(int x, int y, int layer) {
        if (GameCanvas.tileStates == null) {
            return true;
        }
        if (x >= 0 && x < GameCanvas.mapWidth && y >= 0 && y < GameCanvas.mapHeight) {
            if ((byte) GameCanvas.tileStates[layer][y][x] <= 0 && !revealAll) {
                return false;
            }
            return true;
        }
        return false;
    }

    // A city whose neighbours hold only enemy units changes owner (records are 9 ints each).
    private static void captureCities() {
        int count = GameCanvas.buildings.length / 9;
        for (int city = 0; city < count; city++) {
            int owner = GameCanvas.buildings[city * 9 + 2];
            int otherOwner = -1;
            int defended = 0;
            int attackers = 0;
            // This fills GameCanvas.objectCells with packed cells (x low 16 bits, y high 16 bits).
            getObjectCells(city);
            for (int n = 0; n < GameCanvas.objectCells.length; n++) {
                int unit;
                if ((unit = findUnitAt((short) GameCanvas.objectCells[n], (short) (GameCanvas.objectCells[n] >> 16), 3)) >= 0) {
                    if (GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 3] == owner) {
                        defended = 1;
                        attackers = 0;
                        break;
                    }
                    attackers++;
                    otherOwner = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 3];
                }
            }
            if (defended == 0 && attackers > 0) {
                markTiles(GameCanvas.buildings[city * 9], GameCanvas.buildings[city * 9 + 1], 2, -1, 2, GameCanvas.buildings[city * 9 + 2]);
                markTiles(GameCanvas.buildings[city * 9], GameCanvas.buildings[city * 9 + 1], 2, 1, 2, otherOwner);
                GameCanvas.buildings[city * 9 + 2] = otherOwner;
                // The triggers run from the next frame on, so a win or loss they raise waits for the
                // capture message below instead of being covered by it.
                if (GameCanvas.gameMode != 3) {
                    if (GameCanvas.buildings[city * 9 + 2] > 0) {
                        fireTrigger(5, GameCanvas.buildings[city * 9 + 3], 0, 0, false);
                    } else {
                        fireTrigger(2, GameCanvas.buildings[city * 9 + 3], 0, 0, false);
                    }
                }
                if (GameCanvas.gameMode != 3 && GameCanvas.buildings[city * 9 + 2] > 0) {
                    HG.playSoundGroup(6);
                    HG.menuData[9][0] = GameCanvas.buildings[city * 9 + 3];
                    HG.menuData[9][4] = 196676 + GameCanvas.buildings[city * 9 + 4];
                } else {
                    HG.playSoundGroup(5);
                    HG.menuData[9][0] = GameCanvas.buildings[city * 9 + 3];
                    HG.menuData[9][4] = 196674 + GameCanvas.buildings[city * 9 + 4];
                }
                HG.openMenu(9);
                HG.menuActive = true;
                return;
            }
        }
    }

    static boolean loadGame(int slot) {
        if (HG.recordStoreExists(slot)) {
            ByteArrayInputStream stream = null;
            DataInputStream input = null;
            try {
                byte[] data = HG.readRecord(slot);
                stream = new ByteArrayInputStream(data);
                GameCanvas.campaignId = (input = new DataInputStream(stream)).readByte();
                GameCanvas.scenarioIndex = input.readByte();
                GameCanvas.score = input.readInt();
                GameCanvas.money[0] = input.readInt();
                GameCanvas.money[1] = input.readInt();
                GameCanvas.turnNumber = input.readInt();
                if (input.readBoolean()) {
                    short unlockBits = input.readShort();
                    for (int n = 0; n < 12; n++) {
                        GameCanvas.eventFlags[n] = (unlockBits >> n & 1) == 1;
                    }
                    GameCanvas.campaignStats[0] = input.readShort();
                    GameCanvas.campaignStats[1] = input.readShort();
                    GameCanvas.campaignStats[2] = input.readByte();
                    GameCanvas.campaignStats[3] = input.readByte();
                    GameCanvas.campaignStats[4] = input.readShort();
                    GameCanvas.campaignStats[5] = input.readShort();
                    GameCanvas.unitSnapshot = new int[input.readByte()];
                    for (int n = 0; n < GameCanvas.unitSnapshot.length; n += 2) {
                        GameCanvas.unitSnapshot[n] = input.readShort();
                        GameCanvas.unitSnapshot[n + 1] = input.readInt();
                    }
                }
                scriptCounter = input.readShort();
                GameCanvas.levelFlag = input.readBoolean();
                loadLevel(GameCanvas.scenarioIndex, true);
                if (GameCanvas.units != null) {
                    GameCanvas.units[0] = null;
                    GameCanvas.units[1] = null;
                }
                GameCanvas.currentPlayer = input.readByte();
                GameCanvas.currentPlayer = input.readByte();
                readMapState(input, false, true);
                GameCanvas.turnLimit = input.readInt();
                GameCanvas.startingMoney = input.readInt();
                GameCanvas.objectiveText = input.readInt();
                GameCanvas.secondaryText = input.readInt();
                GameCanvas.fogOfWar = input.readBoolean();
                int switchBits = input.readInt();
                for (int n = 0; n < scriptStates.length; n++) {
                    scriptStates[n][1] = switchBits >> n & 1;
                }
                for (int n = 0; n < 4; n++) {
                    int[] order = slots[n];
                    if (input.readBoolean()) {
                        order[0] = 1;
                        order[1] = input.readByte();
                        order[2] = input.readByte();
                        order[3] = input.readShort();
                        order[5] = input.readShort();
                        order[6] = input.readShort();
                        order[7] = input.readByte();
                        for (int k = 8; k <= order[7]; k++) {
                            order[k] = input.readShort();
                        }
                    } else {
                        order[0] = 0;
                    }
                }
                for (int n = 0; n < GameCanvas.scriptVars.length; n++) {
                    GameCanvas.scriptVars[n] = input.readByte();
                }
                GameCanvas.gameLoaded = true;
            } catch (Exception ex) {
                return false;
            } finally {
                try {
                    input.close();
                    stream.close();
                } catch (Exception ex) {}
            }
            return true;
        }
        return false;
    }

    private static void readMapState(DataInputStream stream, boolean fresh, boolean restoring) throws IOException {
        byte cityCount = stream.readByte();
        if (fresh) {
            GameCanvas.buildings = new int[cityCount * 9];
            for (int n = 0; n < cityCount; n++) {
                GameCanvas.buildings[n * 9] = stream.readByte();
                GameCanvas.buildings[n * 9 + 1] = stream.readByte();
                GameCanvas.buildings[n * 9 + 2] = stream.readByte();
                GameCanvas.buildings[n * 9 + 3] = stream.readByte() << 16 | stream.readShort();
                GameCanvas.buildings[n * 9 + 4] = stream.readByte();
            }
        } else {
            for (int n = 0; n < cityCount; n++) {
                GameCanvas.buildings[n * 9 + 2] = stream.readByte();
                GameCanvas.buildings[n * 9 + 4] = stream.readByte();
                GameCanvas.buildings[n * 9 + 5] = stream.readByte();
                GameCanvas.buildings[n * 9 + 8] = stream.readInt();
            }
            if (stream.readBoolean()) {
                aiGroups = new int[stream.readByte()][10];
                for (int n = 0; n < aiGroups.length; n++) {
                    for (int k = 0; k < 10; k++) {
                        aiGroups[n][k] = stream.readInt();
                    }
                }
            }
        }
        GameCanvas.units = new int[2][];
        for (int player = 0; player < 2; player++) {
            GameCanvas.cursorX[player] = stream.readByte();
            GameCanvas.cursorY[player] = stream.readByte();
            byte unitCount;
            // Each unit takes 22 ints.
            int[] records = new int[(unitCount = stream.readByte()) * 22];
            for (int n = 0; n < unitCount; n++) {
                int base = n * 22;
                if (fresh) {
                    records[base] = stream.readByte();
                    records[base + 1] = stream.readByte();
                    records[base + 2] = stream.readByte();
                    records[base + 3] = player;
                    records[base + 4] = stream.readByte();
                    records[base + 5] = stream.readByte();
                    int direction;
                    switch (stream.readByte()) {
                        case 0:
                            direction = 0;
                            break;
                        case 1:
                            direction = 8;
                            break;
                        case 2:
                            direction = 16;
                            break;
                        case 3:
                            direction = 24;
                            break;
                        default:
                            direction = 0;
                            break;
                    }
                    records[base + 6] = direction;
                    records[base + 7] = stream.readByte();
                    records[base + 8] = stream.readByte();
                    records[base + 9] = stream.readByte();
                    records[base + 21] = stream.readByte();
                } else {
                    records[base] = stream.readByte();
                    records[base + 1] = stream.readByte();
                    records[base + 2] = stream.readByte();
                    records[base + 3] = stream.readByte();
                    records[base + 4] = stream.readByte();
                    records[base + 5] = stream.readByte();
                    records[base + 6] = stream.readShort();
                    records[base + 7] = stream.readByte();
                    records[base + 8] = stream.readByte();
                    records[base + 9] = stream.readByte();
                    records[base + 11] = stream.readShort();
                    records[base + 12] = stream.readByte();
                    records[base + 13] = stream.readByte();
                    records[base + 14] = stream.readByte();
                    records[base + 15] = stream.readShort();
                    records[base + 16] = stream.readShort();
                    records[base + 17] = stream.readByte();
                    records[base + 20] = stream.readByte();
                    records[base + 21] = stream.readInt();
                    records[base + 18] = stream.readInt();
                    records[base + 19] = stream.readInt();
                    int item;
                    // A unit holding a non-negative equipment index sets bit 0 of that equipment's
                    // entry 9.
                    if ((item = records[base + 7]) >= 0) {
                        GameCanvas.equipment[item * 10 + 9] |= 1;
                    }
                }
            }
            GameCanvas.units[player] = records;
            if (player == 0 && !restoring && GameCanvas.gameMode == 1 && GameCanvas.unitSnapshot != null) {
                int count = GameCanvas.units[player].length / 22;
                int carriedCount = GameCanvas.unitSnapshot.length / 2;
                int used = 0;
                for (int n = 0; n < count; n++) {
                    int ref = 0 | (short) n << 16 & ~0xffff;
                    if ((GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 21] & 1) > 0) {
                        if (used < carriedCount) {
                            GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 6] = GameCanvas.unitSnapshot[used << 1];
                            GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 2] = (short) GameCanvas.unitSnapshot[(used << 1) + 1];
                            GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 7] = (short) (GameCanvas.unitSnapshot[(used << 1) + 1] >> 16);
                            used++;
                        } else {
                            removeUnit(ref, false);
                            count--;
                            n--;
                        }
                    }
                }
            }
        }
        if (GameCanvas.gameMode == 3 && !restoring) {
            // Split the cities between both sides, starting from the westmost and eastmost ones.
            int count;
            int[] distances = new int[count = GameCanvas.buildings.length / 9];
            int minX = GameCanvas.mapWidth;
            int maxX = -1;
            int westCity = -1;
            int eastCity = -1;
            for (int n = 0; n < count; n++) {
                GameCanvas.buildings[n * 9 + 2] = -1;
                if (GameCanvas.buildings[n * 9] < minX) {
                    minX = GameCanvas.buildings[n * 9];
                    westCity = n;
                }
                if (GameCanvas.buildings[n * 9] > maxX) {
                    maxX = GameCanvas.buildings[n * 9];
                    eastCity = n;
                }
            }
            for (int n = 0; n < count; n++) {
                distances[n] = hexDistance(GameCanvas.buildings[westCity * 9], GameCanvas.buildings[westCity * 9 + 1], GameCanvas.buildings[n * 9], GameCanvas.buildings[n * 9 + 1]);
            }
            int westShare = count / 2 - 1;
            if (count % 2 == 1 && GameCanvas.random(1) == 1) {
                westShare++;
            }
            GameCanvas.buildings[westCity * 9 + 2] = 0;
            GameCanvas.buildings[westCity * 9 + 4] = 1;
            GameCanvas.buildings[eastCity * 9 + 2] = 1;
            GameCanvas.buildings[eastCity * 9 + 4] = 1;
            distances[westCity] = -1;
            distances[eastCity] = -1;
            for (int n = 0; n < westShare; n++) {
                int best = 9999;
                int bestIndex = -1;
                for (int m = 0; m < count; m++) {
                    if (distances[m] >= 0 && distances[m] < best && GameCanvas.buildings[m * 9 + 2] == -1) {
                        bestIndex = m;
                        best = distances[m];
                    }
                }
                if (bestIndex >= 0) {
                    GameCanvas.buildings[bestIndex * 9 + 2] = 0;
                    distances[bestIndex] = -1;
                }
            }
            for (int n = 0; n < count; n++) {
                if (GameCanvas.buildings[n * 9 + 2] == -1) {
                    GameCanvas.buildings[n * 9 + 2] = 1;
                }
            }
            GameCanvas.cursorX[0] = GameCanvas.buildings[westCity * 9];
            GameCanvas.cursorY[0] = GameCanvas.buildings[westCity * 9 + 1];
            GameCanvas.cursorX[1] = GameCanvas.buildings[eastCity * 9];
            GameCanvas.cursorY[1] = GameCanvas.buildings[eastCity * 9 + 1];
        }
        GameCanvas.viewX = GameCanvas.cursorX[GameCanvas.currentPlayer] - (GameCanvas.screenWidth / 25 + 1) / 2;
        GameCanvas.viewY = GameCanvas.cursorY[GameCanvas.currentPlayer] - (GameCanvas.screenHeight / 32 + 1) / 2;
        if (GameCanvas.viewX < 0) {
            GameCanvas.viewX = 0;
        }
        if (GameCanvas.viewY < 0) {
            GameCanvas.viewY = 0;
        }
    }

    static boolean saveGame() {
        boolean saved = true;
        switch (GameCanvas.gameMode & 0xf) {
            case 1:
                {
                    int slot = 2 + GameCanvas.campaignId;
                    if (GameCanvas.scenarioIndex <= 12) {
                        saved = writeSave(slot);
                    }
                    break;
                }
            case 2:
                if (GameCanvas.campaignId > 0) {
                    break;
                }
                saved = writeSave(5);
                break;
            case 3:
                saved = writeSave(6);
                break;
            default:
                break;
        }
        return saved;
    }

    private static boolean writeSave(int slot) {
        ByteArrayOutputStream stream = null;
        DataOutputStream output = null;
        try {
            stream = new ByteArrayOutputStream();
            output = new DataOutputStream(stream);
            boolean campaign = (GameCanvas.gameMode & 0xf) == 1;
            output.writeByte(GameCanvas.campaignId);
            output.writeByte(GameCanvas.scenarioIndex);
            output.writeInt(GameCanvas.score);
            output.writeInt(GameCanvas.money[0]);
            output.writeInt(GameCanvas.money[1]);
            output.writeInt(GameCanvas.turnNumber);
            output.writeBoolean(campaign);
            if (campaign) {
                int unlockBits = 0;
                for (int n = 0; n < 12; n++) {
                    if (GameCanvas.eventFlags[n]) {
                        unlockBits |= 1 << n;
                    }
                }
                output.writeShort(unlockBits);
                output.writeShort(GameCanvas.campaignStats[0]);
                output.writeShort(GameCanvas.campaignStats[1]);
                output.writeByte(GameCanvas.campaignStats[2]);
                output.writeByte(GameCanvas.campaignStats[3]);
                output.writeShort(GameCanvas.campaignStats[4]);
                output.writeShort(GameCanvas.campaignStats[5]);
                output.writeByte(GameCanvas.unitSnapshot.length);
                for (int n = 0; n < GameCanvas.unitSnapshot.length; n += 2) {
                    output.writeShort(GameCanvas.unitSnapshot[n]);
                    output.writeInt(GameCanvas.unitSnapshot[n + 1]);
                }
            }
            output.writeShort(scriptCounter);
            output.writeBoolean(GameCanvas.levelFlag);
            output.writeByte(GameCanvas.currentPlayer);
            output.writeByte(GameCanvas.currentPlayer);
            int cityCount = GameCanvas.buildings.length / 9;
            output.writeByte(cityCount);
            for (int n = 0; n < cityCount; n++) {
                output.writeByte(GameCanvas.buildings[n * 9 + 2]);
                output.writeByte(GameCanvas.buildings[n * 9 + 4]);
                output.writeByte(GameCanvas.buildings[n * 9 + 5]);
                output.writeInt(GameCanvas.buildings[n * 9 + 8]);
            }
            if (aiGroups != null) {
                output.writeBoolean(true);
                output.writeByte(aiGroups.length);
                for (int n = 0; n < aiGroups.length; n++) {
                    for (int k = 0; k < 10; k++) {
                        output.writeInt(aiGroups[n][k]);
                    }
                }
            } else {
                output.writeBoolean(false);
            }
            for (int player = 0; player < 2; player++) {
                output.writeByte(GameCanvas.cursorX[player]);
                output.writeByte(GameCanvas.cursorY[player]);
                writeUnits(output, player);
            }
            output.writeInt(GameCanvas.turnLimit);
            output.writeInt(GameCanvas.startingMoney);
            output.writeInt(GameCanvas.objectiveText);
            output.writeInt(GameCanvas.secondaryText);
            output.writeBoolean(GameCanvas.fogOfWar);
            int switchBits = 0;
            for (int n = 0; n < scriptStates.length; n++) {
                switchBits |= scriptStates[n][1] << n;
            }
            output.writeInt(switchBits);
            for (int n = 0; n < 4; n++) {
                int[] order;
                if ((order = slots[n])[0] == 1) {
                    output.writeBoolean(true);
                    output.writeByte(order[1]);
                    output.writeByte(order[2]);
                    output.writeShort(order[3]);
                    output.writeShort(order[5]);
                    output.writeShort(order[6]);
                    output.writeByte(order[7]);
                    for (int k = 8; k <= order[7]; k++) {
                        output.writeShort(order[k]);
                    }
                } else {
                    output.writeBoolean(false);
                }
            }
            for (int n = 0; n < GameCanvas.scriptVars.length; n++) {
                output.writeByte(GameCanvas.scriptVars[n]);
            }
            HG.writeRecord(slot, stream.toByteArray());
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                output.close();
                stream.close();
            } catch (Exception ex) {}
        }
        return true;
    }

    private static void writeUnits(DataOutputStream stream, int player) throws IOException {
        int count = GameCanvas.units[player].length / 22;
        stream.writeByte(count);
        for (int n = 0; n < count; n++) {
            int ref = (short) player & 0xffff | (short) n << 16 & ~0xffff;
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 1]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 2]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 3]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 4]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 5]);
            stream.writeShort(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 6]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 7]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 8]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 9]);
            stream.writeShort(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 11]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 12]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 13]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 14]);
            stream.writeShort(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 15]);
            stream.writeShort(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 16]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 17]);
            stream.writeByte(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 20]);
            stream.writeInt(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 21]);
            stream.writeInt(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 18]);
            stream.writeInt(GameCanvas.units[(short) ref][(short) (ref >> 16) * 22 + 19]);
        }
    }


    static boolean hasRecord(int id) {
        return HG.recordStoreExists(id);
    }

    static void deleteRecord(int id) {
        if (HG.recordStoreExists(id)) HG.deleteRecordStore(id);
    }

    public static boolean loadLevel(int levelIndex, boolean restoring) {
        DataInputStream in = null;
        InputStream raw = null;

        GameCanvas.currentPlayer = 0;
        GameCanvas.selectedUnit = GameCanvas.targetUnit = GameCanvas.hoveredUnit = GameCanvas.attackerUnit = GameCanvas.combatUnit = -1;
        GameCanvas.unitMoving = false;
        GameCanvas.combatRunning = false;

        for (int i = 0; i < slots.length; i++) slots[i][0] = 0;
        animationQueues.removeAllElements();

        try {
            HG.langWanted[1] = false;
            HG.langWanted[4] = false;
            if (GameCanvas.gameMode > 0) {
                if (GameCanvas.gameMode == 4) HG.langWanted[4] = true;
                else HG.langWanted[1] = true;
            }

            HG.loadLanguages();
            raw = HG.instance.getClass().getResourceAsStream("/d");
            in = new DataInputStream(raw);
            in.readShort();
            int levelCount = in.readShort();

            int skip = 0;
            if (levelIndex >= levelCount) return false;

            GameCanvas.levelFinished = false;

            if (levelIndex >= 0) {
                for (; skip != levelIndex; skip++) in.skip(in.readShort());
                in.readShort();
                GameCanvas.mapWidth = in.readShort();
                GameCanvas.mapHeight = in.readShort();

                GameCanvas.tileSize = (GameCanvas.screenWidth) > (GameCanvas.screenHeight - (byte) (GameCanvas.fontMetrics[1] >> 16) - 5) ?
                        ((GameCanvas.screenHeight - (byte) (GameCanvas.fontMetrics[1] >> 16) - 5) / (GameCanvas.mapHeight > GameCanvas.mapWidth ? GameCanvas.mapHeight - 2 : GameCanvas.mapWidth - 2)) :
                        (GameCanvas.screenWidth / (GameCanvas.mapHeight > GameCanvas.mapWidth ? GameCanvas.mapHeight - 2 : GameCanvas.mapWidth - 2));
                if ((GameCanvas.tileSize & 1) == 1) GameCanvas.tileSize--;
                if (GameCanvas.tileSize < 2) GameCanvas.tileSize = 2;

                GameCanvas.startColumn = in.readByte();
                GameCanvas.startRow = in.readByte();

                int layerCount = in.readByte();
                for (int i = 0; i < layerCount; i++) GameCanvas.mapLayers[i] = readGrid(in);

                // Border cells get 9; inner cells are mapped from the first two layers
                GameCanvas.mapLayers[2] = new int[GameCanvas.mapHeight][GameCanvas.mapWidth];
                for (int i = 0; i < GameCanvas.mapHeight; i++) {
                    for (int j = 0; j < GameCanvas.mapWidth; j++) {
                        if ((j == 0) || (j == GameCanvas.mapWidth - 1) || (i == 0) || (i == GameCanvas.mapHeight - 1)) {
                            GameCanvas.mapLayers[2][i][j] = 9;
                        } else {
                            int v = GameCanvas.mapLayers[0][i][j];
                            if (v != -1) GameCanvas.mapLayers[2][i][j] = groundClasses[v];
                            v = GameCanvas.mapLayers[1][i][j];
                            if (v != -1) GameCanvas.mapLayers[2][i][j] = overlayClasses[v];
                        }
                    }
                }

                in.readByte();
                in.readByte();

                GameCanvas.levelTurnLimit = in.readByte();
                GameCanvas.levelObjectiveText = in.readInt();
                GameCanvas.levelSecondaryText = in.readInt();

                readMapState(in, true, restoring);

                int bCount = in.readByte();
                scriptStates = new int[bCount][6];
                for (int i = 0; i < bCount; i++) {
                    int[] r = scriptStates[i];
                    byte t = (byte) (r[0] = in.readByte());
                    r[3] = 0;
                    r[2] = 0;
                    r[1] = 1;

                    switch (t) {
                        case 1:
                            r[2] = in.readByte();
                            r[3] = in.readByte();
                            break;
                        case 18:
                            r[2] = in.readByte();
                            break;
                        case 2:
                            r[2] = (in.readByte() << 16 | in.readShort());
                            break;
                        case 4:
                            r[2] = (in.readByte() << 16 | in.readShort());
                            break;
                        case 5:
                            r[2] = (in.readByte() << 16 | in.readShort());
                            break;
                        case 3:
                            r[2] = (in.readByte() << 16 | in.readShort());
                            r[3] = in.readByte();
                            break;
                        case 6:
                            r[2] = in.readByte();
                            r[3] = in.readByte();
                            r[4] = in.readByte();
                            break;
                        case 83:
                            r[2] = in.readByte();
                            break;
                        case 98:
                            r[2] = in.readByte();
                            break;
                    }

                    r[5] = in.readByte();
                }

                int blobCount = in.readByte();
                scriptCode = new byte[blobCount][];
                for (int i = 0; i < blobCount; i++) {
                    short len = in.readShort();
                    scriptCode[i] = new byte[len];
                    in.readFully(scriptCode[i], 0, len);
                }
                skip++;
            }

            for (; skip != levelCount; skip++) in.skip(in.readShort());
            if (GameCanvas.unitTypes == null) {
                int n = in.readShort();
                GameCanvas.unitTypes = new int[n * 18];
                for (int i = 0; i < n; i++) {
                    int idx = i * 18;
                    in.readByte();
                    GameCanvas.unitTypes[idx] = in.readByte();
                    GameCanvas.unitTypes[idx + 1] = in.readByte();
                    GameCanvas.unitTypes[idx + 2] = (in.readByte() << 16 | in.readShort());
                    GameCanvas.unitTypes[idx + 3] = (in.readByte() << 16 | in.readShort());
                    GameCanvas.unitTypes[idx + 4] = in.readByte();
                    GameCanvas.unitTypes[idx + 5] = in.readByte() * 10;
                    GameCanvas.unitTypes[idx + 6] = in.readByte() * 10;
                    GameCanvas.unitTypes[idx + 7] = in.readByte() * 10;
                    GameCanvas.unitTypes[idx + 8] = in.readByte() * 10;
                    GameCanvas.unitTypes[idx + 9] = in.readByte();
                    GameCanvas.unitTypes[idx + 10] = in.readShort();
                    GameCanvas.unitTypes[idx + 11] = in.readByte();
                    GameCanvas.unitTypes[idx + 12] = in.readByte();
                    GameCanvas.unitTypes[idx + 13] = in.readByte();
                    GameCanvas.unitTypes[idx + 14] = in.readByte();
                    GameCanvas.unitTypes[idx + 15] = in.readShort();
                    GameCanvas.unitTypes[idx + 17] = in.readByte();
                    GameCanvas.unitTypes[idx + 16] = in.readByte();
                }
            } else {
                int n = in.readShort();
                in.skip(n * 25);
            }

            if (GameCanvas.equipment == null) {
                int n = in.readShort();
                GameCanvas.equipment = new int[n * 10];
                for (int i = 0; i < n; i++) {
                    int idx = i * 10;
                    GameCanvas.equipment[idx] = (in.readByte() << 16 | in.readShort());
                    GameCanvas.equipment[idx + 2] = in.readByte();
                    GameCanvas.equipment[idx + 3] = in.readShort();
                    GameCanvas.equipment[idx + 8] = in.readByte();
                    GameCanvas.equipment[idx + 4] = in.readByte();
                    GameCanvas.equipment[idx + 5] = in.readByte();
                    GameCanvas.equipment[idx + 6] = in.readByte();
                    GameCanvas.equipment[idx + 7] = in.readByte();
                }
            } else {
                int n = in.readShort();
                in.skip(n * 11);
            }

            if (GameCanvas.buildingTypes == null) {
                int n = in.readShort();
                GameCanvas.buildingTypes = new int[n * 9];
                for (int i = 0; i < n; i++) {
                    int idx = i * 9;
                    in.readByte();
                    GameCanvas.buildingTypes[idx] = in.readByte();
                    GameCanvas.buildingTypes[idx + 1] = (in.readByte() << 16 | in.readShort());
                    GameCanvas.buildingTypes[idx + 2] = in.readShort();
                    GameCanvas.buildingTypes[idx + 3] = in.readByte();
                    GameCanvas.buildingTypes[idx + 4] = in.readByte();
                    GameCanvas.buildingTypes[idx + 5] = in.readByte();
                    GameCanvas.buildingTypes[idx + 6] = in.readByte();
                    GameCanvas.buildingTypes[idx + 7] = in.readShort();
                    GameCanvas.buildingTypes[idx + 8] = in.readByte();
                }
            } else {
                int n = in.readShort();
                in.skip(n * 11);
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                raw.close();
            } catch (Exception e) {
            }
        }
    }

    private static int[][] readGrid(DataInputStream in) throws IOException {
        short w = in.readShort();
        short h = in.readShort();
        byte mode = in.readByte();
        int[][] g;

        switch (mode) {
            case 0:
                g = new int[h][w];
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        g[i][j] = in.readByte();
                    }
                }
                break;
            case 1:
                // Run-length coded: a negative count is a run of empty cells, a positive one a run of literal values
                g = new int[h][w];
                int x = 0;
                int y = 0;

                while (y < h) {
                    int b = in.readByte();
                    if (b < 0) {
                        while (++b <= 0) {
                            g[y][x] = -1;
                            if (++x >= w) {
                                x = 0;
                                y++;
                            }
                        }
                    } else {
                        while (--b >= 0) {
                            g[y][x] = in.readByte();
                            if (++x >= w) {
                                x = 0;
                                y++;
                            }
                        }
                    }
                }
                break;
            default:
                throw new IOException();
        }

        return g;
    }

    public static void saveStats() {
        ByteArrayOutputStream bos = null;
        DataOutputStream out = null;

        try {
            bos = new ByteArrayOutputStream();
            out = new DataOutputStream(bos);

            // Record 0 holds a presence flag, then slots 0 to 5 as short, short, byte, byte,
            // short, short. loadStats reads the same order, so both must change together.
            if (GameCanvas.scenarioStats != null) {
                out.writeBoolean(true);
                out.writeShort(GameCanvas.scenarioStats[0]);
                out.writeShort(GameCanvas.scenarioStats[1]);
                out.writeByte(GameCanvas.scenarioStats[2]);
                out.writeByte(GameCanvas.scenarioStats[3]);
                out.writeShort(GameCanvas.scenarioStats[4]);
                out.writeShort(GameCanvas.scenarioStats[5]);
            } else {
                out.writeBoolean(false);
            }

            HG.writeRecord(0, bos.toByteArray());
        } catch (Exception ignored) {
        } finally {
            try {
                out.close();
                bos.close();
            } catch (Exception e) {
            }
        }
    }

    public static void loadStats() {
        // Without record 0, scenarioStats keeps whatever value it had.
        if (HG.recordStoreExists(0)) {
            ByteArrayInputStream bis = null;
            DataInputStream in = null;

            try {
                byte[] data = HG.readRecord(0);
                bis = new ByteArrayInputStream(data);
                in = new DataInputStream(bis);

                if (in.readBoolean()) {
                    GameCanvas.scenarioStats = new int[6];
                    GameCanvas.scenarioStats[0] = in.readShort();
                    GameCanvas.scenarioStats[1] = in.readShort();
                    GameCanvas.scenarioStats[2] = in.readByte();
                    GameCanvas.scenarioStats[3] = in.readByte();
                    GameCanvas.scenarioStats[4] = in.readShort();
                    GameCanvas.scenarioStats[5] = in.readShort();
                } else {
                    GameCanvas.scenarioStats = null;
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    in.close();
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void drawSprites(Graphics g) {
        int swap = 0;
        int sideZeroCount = 0;
        int sideOneCount = 0;

        if (GameCanvas.units[0] != null) sideZeroCount = GameCanvas.units[0].length / 22;
        if (GameCanvas.units[1] != null) sideOneCount = GameCanvas.units[1].length / 22;

        // Each entry holds the side in the low 16 bits and the unit index in the high 16 bits
        int[] order = new int[sideZeroCount + sideOneCount];
        int idx = 0;

        int i;
        for (i = 0; i < sideZeroCount; i++) {
            order[idx] = ((0) | ((short) i << 16 & -65536));
            idx++;
        }

        for (i = 0; i < sideOneCount; i++) {
            order[idx] = ((1) | ((short) i << 16 & -65536));
            idx++;
        }

        // Sort by row so that lower units are drawn on top
        for (; ; ) {
            boolean done = true;

            for (i = 1; i < order.length; i++) {
                if (GameCanvas.units[(short) order[i - 1]][((short) (order[i - 1] >> 16) * 22 + 1)] > GameCanvas.units[(short) order[i]][((short) (order[i] >> 16) * 22 + 1)]) {
                    swap = order[i - 1];
                    order[i - 1] = order[i];
                    order[i] = swap;
                    done = false;
                }
            }

            if (done == true) {
                break;
            }
        }

        for (i = 0; i < order.length; i++) {
            drawUnit(g, order[i]);
        }

        if (GameCanvas.selectedUnit != -1) drawUnit(g, GameCanvas.selectedUnit);

    }

    private static void drawUnit(Graphics g, int unit) {
        if (unit == -1) {
            return;
        }

        int x = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22];
        int y = GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 1)];

        if (isCellVisible(x, y, getActiveIndex()) == false) return;

        int xPos = (x - GameCanvas.viewX) * 25 - 7 + GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 12)];
        int yPos = (y - GameCanvas.viewY << 5) + ((x & 1) == 1 ? 16 : 0) - 16 + GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 13)];
        int index = GameCanvas.unitTypes[GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 2)] * 18];

        if (GameCanvas.currentPlayer == 0 || GameCanvas.gameMode == 3) {
            if ((GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 21)] & 8) > 0 && GameCanvas.gameState != 9)
                GameCanvas.drawSprite(g, 36, 4, xPos, yPos, false);
            if ((GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 21)] & 16) > 0 && GameCanvas.gameState != 9)
                GameCanvas.drawSprite(g, 36, 3, xPos, yPos, false);
        }

        int offsetX = 32 - HG.layoutData[index][3] >> 1;
        short height;
        int offsetY;

        if ((height = HG.layoutData[index][4]) > 32) {
            offsetY = 0 + (32 - height);
        } else {
            offsetY = 0 + (32 - height >> 1);
        }

        if (GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 7)] >= 0) {
            int badgeX = 32 - HG.layoutData[52][3] >> 1;
            int badgeY = -HG.layoutData[52][4] + 8;
            GameCanvas.drawSprite(g, 52, GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 3)], xPos + badgeX, yPos + badgeY, false);
        }

        int spriteY = yPos + offsetY;
        int spriteX = xPos + offsetX;

        if (unit >= 0) {
            int frameSet = GameCanvas.unitTypes[GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 2)] * 18];
            short anim = (short) GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 18)];
            short animOffset = (short) (GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 18)] >> 16);
            boolean flipped = GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 3)] != 0;
            int frame;

            switch (anim) {
                case 3: {
                    GameCanvas.drawSprite(g, frameSet, GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 5)] * HG.layoutData[frameSet][1], spriteX, spriteY, flipped);
                    int damage = GameCanvas.units[(short) GameCanvas.combatUnit][((short) (GameCanvas.combatUnit >> 16) * 22 + 16)];
                    if (unit == GameCanvas.attackerUnit) {
                        damage = GameCanvas.units[(short) GameCanvas.combatUnit][((short) (GameCanvas.combatUnit >> 16) * 22 + 15)];
                    }

                    int digitStyle = 0;
                    if ((GameCanvas.units[(short) GameCanvas.combatUnit][((short) (GameCanvas.combatUnit >> 16) * 22 + 21)] & 16) > 0) {
                        digitStyle = 1;
                    } else {
                        damage = -damage;
                    }

                    drawDigits(g, damage, spriteX + (HG.layoutData[frameSet][3] >> 1), spriteY - animOffset + (HG.layoutData[frameSet][4] >> 1), digitStyle, 38);
                    break;
                }
                case 1:
                    frameSet += 18;
                    frame = animOffset + GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 5)] * HG.layoutData[frameSet][1];
                    spriteX += (HG.layoutData[GameCanvas.unitTypes[GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 2)] * 18]][3] - HG.layoutData[frameSet][3]) >> 1;
                    spriteY += (HG.layoutData[GameCanvas.unitTypes[GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 2)] * 18]][4] - HG.layoutData[frameSet][4]) >> 1;
                    GameCanvas.drawSprite(g, frameSet, frame, spriteX, spriteY, flipped);
                    break;
                case 2:
                    frameSet += 9;
                    frame = animOffset + HG.layoutData[frameSet][1] * GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 5)];
                    spriteX += (HG.layoutData[GameCanvas.unitTypes[GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 2)] * 18]][3] - HG.layoutData[frameSet][3]) >> 1;
                    spriteY += (HG.layoutData[GameCanvas.unitTypes[GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 2)] * 18]][4] - HG.layoutData[frameSet][4]) >> 1;
                    GameCanvas.drawSprite(g, frameSet, frame, spriteX, spriteY, flipped);
                    break;
                case 4:
                    GameCanvas.drawSprite(g, frameSet, GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 5)] * HG.layoutData[frameSet][1], spriteX, spriteY, flipped);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawText(g, HG.getText(196673), spriteX + (HG.layoutData[frameSet][3] >> 1), spriteY - animOffset + (HG.layoutData[frameSet][4] >> 1), 2, 1, 3, GameCanvas.colors[0], GameCanvas.colors[3]);
                    break;
                default:
                    advanceObjectAnimation(unit);
                    // the animation offset is read again, as the tick may have changed it
                    frame = (short) (GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 18)] >> 16)
                            + GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 5)] * HG.layoutData[frameSet][1];
                    GameCanvas.drawSprite(g, frameSet, frame, spriteX, spriteY, flipped);
            }
        }

        if ((GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 21)] & 64) > 0) {
            GameCanvas.drawSprite(g, 45, 0, xPos, yPos, false);
        }

        int ally = (GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 21)] & 1) > 0 ? 1 : 0;
        int digitColor = ally != 0 ? 0 : 1;
        int hpFrame = ally != 0 ? 0 : 2;
        if ((GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 21)] & 4) > 0) {
            GameCanvas.drawSprite(g, 43, 1, xPos + 4, yPos + 24, false);
        } else {
            GameCanvas.drawSprite(g, 43, hpFrame, xPos + 4, yPos + 24, false);
        }

        GameCanvas.drawSprite(g, 57, GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 3)], xPos + 4 + HG.layoutData[43][3], yPos + 24, false);
        drawDigits(g, GameCanvas.units[(short) unit][((short) (unit >> 16) * 22 + 11)], xPos + 15, yPos + 25, digitColor, 41);
        int rankLevel = getRankLevel(unit);
        int rankX = xPos + 2;
        int rankY = yPos + 24 - 2;

        for (int r = 0; r < rankLevel; r++) {
            rankY -= HG.layoutData[58][4];
            GameCanvas.drawSprite(g, 58, 0, rankX, rankY, false);
        }

    }


	// Unit handles pack the owner in the low 16 bits and the slot index in the high 16 bits.

	static void buildUnitList(int index) {
		int types = GameCanvas.unitTypes.length / 18;
		int count = 0;
		for (int u = 0; u < types; u++) {
			if ((GameCanvas.unitTypes[u * 18 + 14] & 2) > 0) {
				count++;
			}
		}
		int[] result = new int[(count + 2) << 2];
		HG.screenData[index] = result;
		
		int i = 4;
		result[0] = 196668;
		result[2] = 58;
		
		if (count > 0) {
			for (int u = 0; u < types; u++) {
				if ((GameCanvas.unitTypes[u * 18 + 14] & 2) != 0) {
					result[i] = GameCanvas.unitTypes[u * 18 + 2];
					result[i + 1] = getPurchaseAction(u, false);
					result[i + 2] = 106;
					result[i + 3] = u;
					i += 4;
				}
			}
		}
			
		result[i + 1] = 18; result[i + 2] = 52; result[i + 3] = 2;
	}
	
	static void buildEquipmentList(int index) {
		int items = GameCanvas.equipment.length / 10;
		int inUse = 0;
		int listed = 0;
		
		// Owned equipment is split by bit 0 of field 9: items with it clear are listed, and items
		// with it set are counted in inUse.
		for (int b = 0; b < items; b++) {
			if (GameCanvas.equipment[b * 10 + 2] == GameCanvas.currentPlayer) {
				if ((GameCanvas.equipment[b * 10 + 9] & 1) == 0) {
					listed++;
				}
				else {
					inUse++;
				}
			}
		}
		
		int[] result = new int[(listed + 2) << 2];
		HG.screenData[index] = result;
				
		result[0] = 196655;
		result[2] = 58;
		
		int c = 4;
		if (listed > 0) {
			for (int b = 0; b < items; b++) {
				if (GameCanvas.equipment[b * 10 + 2] == GameCanvas.currentPlayer && (GameCanvas.equipment[b * 10 + 9] & 1) <= 0) {
					int reason;
					// Once three or more owned items have bit 0 set, every listed item gets reason
					// 20 without calling getPurchaseAction.
					if (inUse >= 3) {
						reason = 20;
					}
					else {
						reason = getPurchaseAction(b, true);
					}
					result[c] = GameCanvas.equipment[b * 10];
					result[c + 1] = reason;
					result[c + 2] = 107;
					result[c + 3] = b;
					c += 4;
				}
			}
		}
			
		result[c + 1] = 18; result[c + 2] = 52; result[c + 3] = 2;
	}
	
	private static int getPurchaseAction(int type, boolean isEquipment) {
		if (isEquipment) {
			if (GameCanvas.money[GameCanvas.currentPlayer] < GameCanvas.equipment[type * 10 + 3]) {
				return 17;
			}
			boolean unitWithoutItem = false;
			int count = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
			for (int u = 0; u < count; u++) {
				int unit = (short)GameCanvas.currentPlayer & 0xffff | (short)u << 16 & ~0xffff;
				if ((GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 21] & 1) > 0
						&& GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7] == -1) {
					unitWithoutItem = true;
					break;
				}
			}
			if (unitWithoutItem) {
				return 7;
			}
			else {
				return 20;
			}
		}
		else {
			boolean free = false;
			int structureCount = GameCanvas.buildings.length / 9;
			for (int b = 0; b < structureCount; b++) {
				if (GameCanvas.selectedBuilding == b && GameCanvas.buildings[b * 9 + 2] == GameCanvas.currentPlayer) {
					getObjectCells(b);
					
					for (int a = 0; a < GameCanvas.objectCells.length; a++) {
						int[] hexes = buildCoordList((short)GameCanvas.objectCells[a], (short)(GameCanvas.objectCells[a] >> 16), 1);
						for (int h = 0; h < hexes.length; h++) {
							short x = (short)hexes[h], y = (short)(hexes[h] >> 16);
							if (x > 0 && x < GameCanvas.mapWidth - 1 && y > 0
									&& (y < GameCanvas.mapHeight - 2 || y == GameCanvas.mapHeight - 2 && (x & 1) == 0)
									&& findUnitAt(x, y, 3) == -1) {
								free = true;
								break;
							}
						}
					}
				}
			}
			
			if (!free) {
				return 19;
			}
			if (GameCanvas.money[GameCanvas.currentPlayer] < GameCanvas.unitTypes[type * 18 + 10]) {
				return 17;
			}
			int units = 0;
			int count = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
			for (int u = 0; u < count; u++) {
				int unit = (short)GameCanvas.currentPlayer & 0xffff | (short)u << 16 & ~0xffff;
				if ((GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 21] & 1) > 0) {
					units++;
				}
			}
			if (units >= 10) {
				return 18;
			}
			else {
				return 5;
			}
		}
	}
	
	static void spawnUnit(int type) {
		int[] units = new int[GameCanvas.units[GameCanvas.currentPlayer].length + 22];
		System.arraycopy(GameCanvas.units[GameCanvas.currentPlayer], 0, units, 22, GameCanvas.units[GameCanvas.currentPlayer].length);
		GameCanvas.units[GameCanvas.currentPlayer] = units;
		
		int unit = (short)GameCanvas.currentPlayer & 0xffff;
		
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] = type;
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22] = GameCanvas.cursorX[GameCanvas.currentPlayer];
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1] = GameCanvas.cursorY[GameCanvas.currentPlayer];
		// Field 7 is set to -1 before the two calls below, so they read base values. The maximum health
		// is then exactly 100, and that becomes the starting value of field 11.
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7] = -1;
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 17] = getMovePoints(unit);
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] = getMaxHealth(unit);
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 3] = GameCanvas.currentPlayer;
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 21] = 1;
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 20] = type;
		
		GameCanvas.money[GameCanvas.currentPlayer] -= GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 10];
		
		int structureCount = GameCanvas.buildings.length / 9;
		for (int b = 0; b < structureCount; b++) {
			if (GameCanvas.selectedBuilding == b && GameCanvas.buildings[b * 9 + 2] == GameCanvas.currentPlayer) {
				if ((GameCanvas.buildingTypes[GameCanvas.buildings[b * 9 + 4] * 9 + 5] & 1) <= 0) {
					continue;
				}
				getObjectCells(b);
				
				for (int a = 0; a < GameCanvas.objectCells.length; a++) {
					int[] hexes = buildCoordList((short)GameCanvas.objectCells[a], (short)(GameCanvas.objectCells[a] >> 16), 1);
					for (int h = 0; h < hexes.length; h++) {
						short x = (short)hexes[h], y = (short)(hexes[h] >> 16);
						
						if (!canEnterTile(x, y, unit)) {
							continue;
						}
						int occupant = findUnitAt(x, y, 3);
						if (occupant == -1 || occupant == unit) {
							GameCanvas.tileStates[GameCanvas.currentPlayer][y][x] &= ~0xff00;
							GameCanvas.tileStates[GameCanvas.currentPlayer][y][x] |= 3 << 8;
						}
					}
				}
			}
		}
	}
	
	static void unequipUnit(int unit) {
		// Sight is removed before the record changes and added back afterwards, so it always
		// matches the final state.
		removeSight(unit);
		
		int weapon;
		if ((weapon = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7]) >= 0) {
			if (GameCanvas.equipment[weapon * 10 + 7] > 0) {
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] -= GameCanvas.equipment[weapon * 10 + 7];
				if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] <= 0) {
					GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] = 1;
				}
			}
			if (GameCanvas.equipment[weapon * 10 + 5] > 0) {
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 17] -= GameCanvas.equipment[weapon * 10 + 5];
				if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 17] < 0) {
					GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 17] = 0;
				}
			}
			
			if ((GameCanvas.equipment[weapon * 10 + 9] & 1) > 0) {
				GameCanvas.equipment[weapon * 10 + 9]--;
			}
		}
		
		if (weapon >= 0 && GameCanvas.gameMode != 3 && GameCanvas.equipment[weapon * 10 + 2] != 0) {
			fireTrigger(98, weapon, 0, 0, true);
		}
		
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7] = -1;
		
		addSight(unit);
	}
	
	public static void removeUnit(int unit, boolean checks) {
		int owner = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 3];
		if (GameCanvas.activeUnit == unit) {
			finishUnitAction(unit);
		}
		
		if (GameCanvas.selectedUnit == unit) {
			GameCanvas.selectedUnit = -1;
		}
		if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7] != -1) {
			unequipUnit(unit);
		}
		removeSight(unit);
		
		int type = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2];
		
		int[] units = new int[GameCanvas.units[owner].length - 22];
		int offset = (short)(unit >> 16) * 22;
		System.arraycopy(GameCanvas.units[owner], 0, units, 0, offset);
		System.arraycopy(GameCanvas.units[owner], offset + 22, units, offset, units.length - offset);
		GameCanvas.units[owner] = units;
		
		if (GameCanvas.gameMode != 3) {
			if (owner == 0) {
				for (int t = 0; t < aiGroups.length; t++) {
					if (aiGroups[t][8] == unit) {
						aiGroups[t][8] = -1;
					}
				}
			}
			else {
				resetGroups(false);
			}
		}
		
		if (checks) {
			if (GameCanvas.gameMode != 3 && owner > 0) {
				fireTrigger(82, 0, 0, 0, true); 
				fireTrigger(83, type, 0, 0, true);
			}
			
			captureCities();
			
			GameCanvas.selectedUnit = findUnitAt(GameCanvas.cursorX[GameCanvas.currentPlayer], GameCanvas.cursorY[GameCanvas.currentPlayer], 3);
		}
	}
	
	public static void selectNextUnit() {
		int units = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
		GameCanvas.unitCursor++;
		if (GameCanvas.unitCursor >= units) {
			GameCanvas.unitCursor = 0;
		}
		
		bl: {for (int a = GameCanvas.unitCursor, m = 0; a < units; a++) {
			int unit = (short)GameCanvas.currentPlayer & 0xffff | (short)a << 16 & ~0xffff;
			if ((GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 21] & 0x44) != 0) {
				if (a >= units - 1 && m == 0) {
					a = -1;
					m = 1;
				}
				continue;
			}
			
			GameCanvas.activeUnit = -1;
			GameCanvas.selectedUnit = unit;
			GameCanvas.actionMode = 2;
			GameCanvas.cursorX[GameCanvas.currentPlayer] = GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22];
			GameCanvas.cursorY[GameCanvas.currentPlayer] = GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22 + 1];
			
			GameCanvas.viewX = GameCanvas.cursorX[GameCanvas.currentPlayer] - ((GameCanvas.screenWidth / 25 + 1) / 2);
			GameCanvas.viewY = GameCanvas.cursorY[GameCanvas.currentPlayer] - ((GameCanvas.screenHeight / 32 + 1) / 2);
			
			clampCamera();
			
			GameCanvas.unitCursor = a;
			
			break bl;
		}}		
	}
	
	public static void selectNextBuilding() {
		int buildings = GameCanvas.buildings.length / 9;
		GameCanvas.structureCursor++;
		if (GameCanvas.structureCursor >= buildings) {
			GameCanvas.structureCursor = 0;
		}
			
		bl: {for (int a = GameCanvas.structureCursor, m = 0; a < buildings; a++) {
			if (GameCanvas.buildings[a * 9 + 2] == GameCanvas.currentPlayer) {
				GameCanvas.activeUnit = -1;
				GameCanvas.selectedUnit = findUnitAt(GameCanvas.buildings[a * 9], GameCanvas.buildings[a * 9 + 1], 3);
				GameCanvas.selectedBuilding = a;
				GameCanvas.actionMode = 2;
				GameCanvas.cursorX[GameCanvas.currentPlayer] = GameCanvas.buildings[a * 9];
				GameCanvas.cursorY[GameCanvas.currentPlayer] = GameCanvas.buildings[a * 9 + 1];
				
				GameCanvas.viewX = GameCanvas.cursorX[GameCanvas.currentPlayer] - ((GameCanvas.screenWidth / 25 + 1) / 2);
				GameCanvas.viewY = GameCanvas.cursorY[GameCanvas.currentPlayer] - ((GameCanvas.screenHeight / 32 + 1) / 2);
				
				clampCamera();
				
				GameCanvas.structureCursor = a;
				
				break bl;
			}
			else if (a >= buildings - 1 && m == 0) {
				a = -1;
				m = 1;
			}
		}}
	}
	
	static int getSightRange(int unit) {
		if (unit == -1) {
			return 0;
		}
		
		int attack = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 12];
		
		int weapon;
		if ((weapon = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7]) != -1) {
			attack += GameCanvas.equipment[weapon * 10 + 6];
		}
		
		return attack;
	}
	
	private static int getAttackRange(int unit) {
		if (unit == -1) {
			return 0;
		}
		
		return GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 13];
	}
	
	static int getMovePoints(int unit) {
		int moves = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 11];
		
		int weapon;
		if ((weapon = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7]) != -1) {
			moves += GameCanvas.equipment[weapon * 10 + 5];
		}
		
		return moves;
	}
	
	private static int getMaxHealth(int unit) {
		int maxHealth = 100;
		
		int weapon;
		if ((weapon = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7]) != -1) {
			maxHealth += GameCanvas.equipment[weapon * 10 + 7];
		}
		
		return maxHealth;
	}
	
	static int computeUnitValue(int unit) {
		int unitCost;
		
		if ((GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 21] & 2) > 0) {
			unitCost = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 20] * 18 + 10];
		}
		else {
			unitCost = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 10];
		}
		
		return unitCost * 70 * getHealthFactor(unit) * getVeterancyBonus(unit) / 1000000;
	}
	
	private static int getUnitStatByType(int unit, int type) {
		if (unit == -1) {
			return 0;
		}
		
		int stat = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 4];
		switch (type) {
			case 0:
				stat = (stat * GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 5]) / 100;
				break;
			case 1:
				stat = (stat * GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 6]) / 100;
				break;
			case 2:
				stat = (stat * GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 7]) / 100;
				break;
			case 3:
				stat = (stat * GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 8]) / 100;
				break;
		}
		
		int weapon;
		if ((weapon = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7]) >= 0) {
			stat += GameCanvas.equipment[weapon * 10 + 4];
		}
		
		return stat;
	}
	
	private static int getUnitDefenseRating(int unit) {
		if (unit == -1) {
			return 0;
		}
		// The terrain bonus comes from column 1 of terrainClasses, indexed by the map layer 2 value at the
		// unit's cell.
		int defense = terrainClasses[GameCanvas.mapLayers[2][GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1]][GameCanvas.units[(short)unit][(short)(unit >> 16) * 22]]][1];
		int cid;
		if ((cid = findObjectAt(GameCanvas.units[(short)unit][(short)(unit >> 16) * 22], GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1])) >= 0) {
			defense += getBuildingDefense(cid);
		}
		if ((GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 21] & 64) > 0) {
			defense += 7;
		}
		return defense;
	}
	
	private static int getVeterancyBonus(int unit) {
		if (unit == -1) {
			return 0;
		}
		if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6] < 8) {
			return 80;
		}
		else if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6] < 16) {
			return 100;
		}
		else if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6] < 24) {
			return 120;
		}
		else {
			return 130;
		}
	}
	
	private static int getHealthFactor(int unit) {
		int health = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11];
		int damageMod = 100;
		if (health <= 9) {
			damageMod = 10;
		}
		else if (health <= 19) {
			damageMod = 30;
		}
		else if (health <= 39) {
			damageMod = 50;
		}
		else if (health <= 59) {
			damageMod = 60;
		}
		else if (health <= 79) {
			damageMod = 80;
		}
		
		return damageMod;
	}
	
	private static int getRankLevel(int unit) {
		if (unit == -1) {
			return 0;
		}
		if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6] < 8) {
			return 0;
		}
		else if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6] < 16) {
			return 1;
		}
		else if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6] < 24) {
			return 2;
		}
		else {
			return 3;
		}
	}
	
	static void damageUnit(int unit, int damage) {
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] -= damage;
		
		if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] <= 0) {
			if (unit == GameCanvas.attackerUnit) {
				GameCanvas.attackerUnit = -1;
			}
			if (unit == GameCanvas.defenderUnit) {
				GameCanvas.defenderUnit = -1;
			}
			
			int owner = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 3]; 
			if (GameCanvas.gameMode == 1) {
				if (owner == 0) {
					GameCanvas.campaignStats[5] += 1;
				}
				else {
					GameCanvas.campaignStats[4] += 1;
				}
			}
			
			for (int a = 0; a < GameCanvas.deathMarkers.length; a++) {
				if (GameCanvas.deathMarkers[a][0] == 0) {
					GameCanvas.deathMarkers[a][0] = (char)GameCanvas.units[(short)unit][(short)(unit >> 16) * 22] | (char)GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1] << 16;
					GameCanvas.deathMarkers[a][1] = owner;
					GameCanvas.deathMarkers[a][2] = 0;
					GameCanvas.deathMarkerCount++;
					break;
				}
			}
			
			removeUnit(unit, true);
			
			if (GameCanvas.currentPlayer == owner && GameCanvas.gameState != 10 && GameCanvas.returnState != 10) {
				selectNextUnit();
			}
			else if ((GameCanvas.gameState == 10 || GameCanvas.returnState == 10) && owner == 0) {
				GameCanvas.viewX = GameCanvas.cursorX[0] - ((GameCanvas.screenWidth / 25 + 1) / 2);
				GameCanvas.viewY = GameCanvas.cursorY[0] - ((GameCanvas.screenHeight / 32 + 1) / 2);
			
				clampCamera();
			}
		}
		else {
			if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] > getMaxHealth(unit)) {
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] = getMaxHealth(unit);
 			}
		}
	}
	
	// Bit 0 of groups searches player 0, bit 1 searches player 1.
	static int findUnitAt(int x, int y, int groups) {
		int first = 0;
		if ((groups & 1) == 0) {
			first++;
		}
		int last = 2;
		if ((groups & 2) == 0) {
			last--;
		}
		for (int g = first; g < last; g++) {
			for (int u = GameCanvas.units[g].length / 22 - 1; u >= 0; u--) {
				int unit = (short)g & 0xffff | (short)u << 16 & ~0xffff;
				if (x == GameCanvas.units[(short)unit][(short)(unit >> 16) * 22]
						&& y == GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1]) {
					return unit;
				}
			}
		}
		return -1;
	}
	
	static boolean advanceRank(int unit, int reason) {
		if (unit == -1) {
			return false;
		}
		int rank = getRankLevel(unit);
		switch (reason) {
			case 0:
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6]++;
				break;
			case 1:
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6]++;
				break;
		}
		return getRankLevel(unit) > rank;
	}
	
	static void snapshotCarriedUnits() {
		if (GameCanvas.gameMode == 1) {
			int carried = 0;
			for (int u = 0; u < GameCanvas.units[0].length / 22; u++) {
				if ((GameCanvas.units[0][u * 22 + 21] & 1) > 0) {
					carried++;
				}
			}
			GameCanvas.unitSnapshot = new int[carried << 1];
			for (int u = 0, v = 0; u < GameCanvas.units[0].length / 22; u++) {
				if ((GameCanvas.units[0][u * 22 + 21] & 1) <= 0) {
					continue;
				}
				GameCanvas.unitSnapshot[(v << 1)] = GameCanvas.units[0][u * 22 + 6];
				GameCanvas.unitSnapshot[(v << 1) + 1] = (short)GameCanvas.units[0][u * 22 + 20] & 0xffff | (short)GameCanvas.units[0][u * 22 + 7] << 16;
				v++;
			}
		}
	}
	
	static int findBestTarget(int unit) {
		if (unit == -1) {
			return -1;
		}
		
		int opposition = (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 3] ^ 1) + 1;
		
		int range = getAttackRange(unit);
		int[] hexes = buildCoordList(GameCanvas.units[(short)unit][(short)(unit >> 16) * 22], GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1], range);
		int targetid = -1;
		int bestDist = 0;
		int bestAttack = 0;
		for (int h = 0; h < hexes.length; h++) {
			int enemy;
			if ((enemy = findUnitAt((short)hexes[h], (short)(hexes[h] >> 16), opposition)) >= 0) {
				int dist;
				if ((dist = hexDistance(GameCanvas.units[(short)unit][(short)(unit >> 16) * 22], GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1],
						GameCanvas.units[(short)enemy][(short)(enemy >> 16) * 22], GameCanvas.units[(short)enemy][(short)(enemy >> 16) * 22 + 1])) > bestDist) {
					targetid = enemy;
					bestDist = dist;
					bestAttack = GameCanvas.unitTypes[GameCanvas.units[(short)enemy][(short)(enemy >> 16) * 22 + 2] * 18 + 4];
				}
				else if (dist == bestDist && bestAttack > GameCanvas.unitTypes[GameCanvas.units[(short)enemy][(short)(enemy >> 16) * 22 + 2] * 18 + 4]) {
					targetid = enemy;
					bestDist = dist;
					bestAttack = GameCanvas.unitTypes[GameCanvas.units[(short)enemy][(short)(enemy >> 16) * 22 + 2] * 18 + 4];
				}
			}
		}
		
		return targetid;
	}


	// ==== Pathfinding ====
	// Index (in the list of tiles within range) of the last tile holding a unit of the same side that is below its limit, or -1
	static int findAllyIndexInRange(int unitIdx) {
		if (unitIdx == -1) {
			return -1;
		}
		// The range comes from getAttackRange and the side filter is field 3 plus 1. The result is a
		// position in the coordinate list, not a unit index.
		int range = getAttackRange(unitIdx);
		int sideFilter = GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 3] + 1;
		int[] coords = buildCoordList(GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22], GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 1], range);
		int foundIndex = -1;
		for (int i = 0; i < coords.length; i++) {
			int otherUnit;
			if ((otherUnit = findUnitAt((short) coords[i], (short) (coords[i] >> 16), sideFilter)) >= 0
					&& GameCanvas.units[(short) otherUnit][(short) (otherUnit >> 16) * 22 + 11] < getMaxHealth(otherUnit)) {
				foundIndex = i;
			}
		}
		return foundIndex;
	}
	static final int computePath(int unitIdx, int targetX, int targetY, boolean force) {
		// ... (the destination must be enterable)
		if (!canEnterTile(targetX, targetY, unitIdx)) {
			GameCanvas.path = new int[2];
			GameCanvas.pathStatus = 2;
			return -1;
		}
		// ... (only empty destinations)
		if ((byte) GameCanvas.tileStates[GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 3]][targetY][targetX] > 0 && findUnitAt(targetX, targetY, 3) != -1) {
			GameCanvas.path = new int[2];
			GameCanvas.pathStatus = 2;
			return -1;
		}
		int startX = GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22];
		int startY = GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 1];
		// ... (maybe we're already there)
		if (startX == targetX && startY == targetY) {
			// This returns 0 without touching pathStatus or GameCanvas.path, so callers that test
			// pathStatus see whatever the previous call left there.
			return 0;
		}
		// ... (a unit that has not moved yet may always step onto an adjacent tile, spending all its moves)
		if ((GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 21] & 0x80) == 0 && hexDistance(targetX, targetY, startX, startY) == 1
				&& terrainClasses[GameCanvas.mapLayers[2][targetY][targetX]][0] > GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 17]) {
			GameCanvas.pathStatus = 1;
			GameCanvas.path = new int[0x4];
			GameCanvas.path[0] = targetX;
			GameCanvas.path[1] = targetY;
			GameCanvas.pathCost = GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 17];
			return GameCanvas.pathCost;
		}
		int startEstimate = (Math.abs(targetX - startX) + Math.abs(targetY - startY)) * 10;
		int pathCost = 0;
		int pathTrail = 0;
		int minX = GameCanvas.mapWidth;
		int minY = GameCanvas.mapHeight;
		short maxX = -1;
		short maxY = -1;
		int currentX = startX;
		int currentY = startY;
		// ... (start the algorithm)
		// ... (node: [0] 1 = closed, 2 = open; [1] cost so far; [2] estimate to the target; [3] previous tile as x | y << 16)
		// ... (initialise the first node)
		int[][][] pathTable = new int[GameCanvas.mapWidth][GameCanvas.mapHeight][0x4];
		pathTable[currentX][currentY][0] = 1;
		pathTable[currentX][currentY][1] = pathCost;
		pathTable[currentX][currentY][2] = startEstimate;
		pathTable[currentX][currentY][3] = -1;
		boolean pathFound = false;
		while (!pathFound) {
			// ... (examine the neighbours of the current node)
			int[] coords = buildCoordList(currentX, currentY, 1);
			for (int i = 0; i < coords.length; i++) {
				short x = (short)(coords[i]);
				short y = (short)(coords[i] >> 16);
				boolean isObstructed = false;
				if ((byte) GameCanvas.tileStates[GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 3]][y][x] > 0) {
					int enemyMask = 1;
					if (GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 3] == 0) {
						enemyMask = 2;
					}
					isObstructed = !(findUnitAt(x, y, enemyMask) == -1);
				}
				boolean isNeighbour = !isObstructed && canEnterTile(x, y, unitIdx);
				// ... (a neighbour is free to move on?)
				if (isNeighbour && pathTable[x][y][0] != 1) {
					// ... (the new cost is the current cost + move cost)
					int newOffset = pathTable[currentX][currentY][1] + terrainClasses[GameCanvas.mapLayers[2][y][x]][0];
					// ... (to even bother, one must be new, obstructed, or of lower cost)
					if (pathTable[x][y][0] != 2 || isObstructed || newOffset < pathTable[x][y][1]) {
						// ... (calculate the offset to the destination)
						int newPathTrail = hexDistance(x, y, targetX, targetY);
						pathTable[x][y][0] = 2;
						pathTable[x][y][1] = newOffset;
						pathTable[x][y][2] = newPathTrail;
						pathTable[x][y][3] = ((short) currentX& 0xFFFF)|(((short) currentY)<< 16)&~0xFFFF;
						if (x < minX) {
							minX = x;
						}
						if (x > maxX) {
							maxX = x;
						}
						if (y < minY) {
							minY = y;
						}
						if (y > maxY) {
							maxY = y;
						}
					}
				}
			}
			int lowestCost = -1;
			// ... (find the overall cheapest open node)
			for (int x = minX; x <= maxX; x++) {
				for (int y = minY; y <= maxY; y++) {
					if (pathTable[x][y][0] == 2) {
						int newOffset = pathTable[x][y][1] +pathTable[x][y][2];
						if (lowestCost > newOffset || lowestCost < 0) {
							lowestCost = newOffset;
							currentX = x;
							currentY = y;
						}
					}
				}
			}
			// ... (or does the cheapest node not exist?)
			if (lowestCost == -1) {
				GameCanvas.pathStatus = 2;
				break;
			} else if (currentX == targetX && currentY == targetY) {
				pathFound = true;
				GameCanvas.pathCost = pathTable[currentX][currentY][1];
			}
			pathTable[currentX][currentY][0] = 1;
		}
		// ... (time to collect the path data)
		pathCost = 0;
		GameCanvas.pathStatus = 2;
		// ... (if path cost exceeds our move, the path is invalid)
		boolean withinMoves = GameCanvas.pathCost <= GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 17] ? true : false;
		// ... (skip the cost check when forced)
		if (force) {
			withinMoves = true;
		}
		// ... (count the steps, then fill the path array backwards starting at targetX/Y)
		if (pathFound && withinMoves) {
			pathTrail = pathTable[currentX][currentY][3];
			while (pathTrail >= 0) {
				pathTrail = pathTable[(short) pathTrail][(short) (pathTrail >> 16)][3];
				pathCost += 0x2;
			}
			// GameCanvas.path holds the steps from the first tile after the start up to the target,
			// two ints per step. Its last pair stays 0,0 and acts as the end marker that
			// updateUnitMove tests for. Example: a one-step path counts to pathCost 2, so the
			// array is [tx, ty, 0, 0].
			GameCanvas.path = new int[pathCost + 0x2];
			currentX = targetX;
			currentY = targetY;
			pathCost -= 0x2;
			while (pathCost >= 0) {
				GameCanvas.path[pathCost] = currentX;
				GameCanvas.path[pathCost + 0x1] = currentY;
				int newPathTrail = pathTable[currentX][currentY][3];
				currentX = (short) newPathTrail;
				currentY = (short) (newPathTrail >> 16);
				pathCost -= 0x2;
			}
			GameCanvas.pathStatus = 1;
			return GameCanvas.pathCost;
		} else {
			GameCanvas.path = new int[0x2];
			GameCanvas.pathStatus = 2;
		}
		return -1;
	}
	private static int getStepIndex(int currentX, int currentY, int newX, int newY) {
		int[] offsets = GameCanvas.neighbourOffsets[currentX & 1];
		int difX = newX - currentX;
		int difY = newY - currentY;
		for (int i = 0; i < offsets.length; i += 0x2) {
			if (offsets[i] == difX && offsets[i + 0x1] == difY) {
				return i / 0x2;
			}
		}
		return 0;
	}
	// Direction (0-5) of the step from the current tile to the new one
	private static int getFacing(int currentX, int currentY, int newX, int newY) {
		if (currentX == newX) {
			if (currentY < newY) {
				return 0;
			} else {
				return 3;
			}
		} else if (currentX < newX) {
			if (currentY < newY) {
				return 5;
			} else if (currentY > newY) {
				return 4;
			} else {
				if ((currentX & 1) == 0) {
					return 5;
				} else {
					return 4;
				}
			}
		} else {
			if (currentY < newY) {
				return 1;
			} else if (currentY > newY) {
				return 2;
			} else {
				if ((currentX & 1) == 0) {
					return 1;
				} else {
					return 2;
				}
			}
		}
	}
	/**
	 * Border tiles are never enterable. x must be 1..mapWidth-2 and y must be 1..mapHeight-3, and
	 * row mapHeight-2 is open only in even columns. Because 0 is never a valid coordinate, a 0 in
	 * GameCanvas.path can mark the end of the path.
	 */
	private static boolean canEnterTile(int endX, int endY, int unitIdx) {
		if (endX > 0 && endX < GameCanvas.mapWidth - 1 && endY > 0) {
			if (endY < GameCanvas.mapHeight - 2 || (endY == GameCanvas.mapHeight - 2 && ((endX & 1) == 0))) {
				int newTerrainType = GameCanvas.mapLayers[2][endY][endX];
				boolean isWaterUnit = (GameCanvas.unitTypes[GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 2] * 18 + 14] & 0x10) > 0;
				boolean isLandUnit = (GameCanvas.unitTypes[GameCanvas.units[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 2] * 18 + 14] & 8) > 0;
				// The unit type is field 2, and each type has 18 entries in unitTypes, with entry
				// 14 holding movement bits. Types 8 and 6 are open to bit 0x10. Any type except 8
				// and 4 with a nonnegative cost in terrainClasses is open to bit 0x8, so type 4 is never
				// enterable.
				boolean isWaterTerrain = newTerrainType == 8 || newTerrainType == 6 ? true : false;
				boolean isLandTerrain = newTerrainType != 8 && newTerrainType != 4 && terrainClasses[GameCanvas.mapLayers[2][endY][endX]][0] >= 0 ? true : false;
				// ... (is this a valid path?)
				if ((isWaterUnit && isWaterTerrain) || (isLandUnit && isLandTerrain)) {
					return true;
				}
			}
		}
		return false;
	}
	// ==== Orders ====
	static void beginHeal(int healer, int patient) {
		if (healer == -1 || patient == -1) {
			return;
		}
		GameCanvas.selectedUnit = healer;
		GameCanvas.targetUnit = patient;
		// ... (the heal depends on the patient's field 11, both units' factors and a random 80-120 percent)
		int patientHealth = GameCanvas.units[(short) patient][(short) (patient >> 16) * 22 + 11];
		int healAmount = (patientHealth <= 19 ? 60 : patientHealth <= 39 ? 60 : patientHealth <= 59 ? 45 : patientHealth <= 79 ? 45 : 30)
				* getVeterancyBonus(healer) * getVeterancyBonus(patient) * GameCanvas.randomRange(80, 120) / 1000000;
		GameCanvas.units[(short) patient][(short) (patient >> 16) * 22 + 21] |= 0x10;
		// ... (never more than the patient's missing health)
		// The cap is the getMaxHealth limit minus field 11. The capped amount is stored negated
		// in field 16.
		int missingHealth = getMaxHealth(patient) - GameCanvas.units[(short) patient][(short) (patient >> 16) * 22 + 11];
		if (healAmount > missingHealth) {
			healAmount = missingHealth;
		}
		GameCanvas.units[(short) patient][(short) (patient >> 16) * 22 + 16] = -healAmount;
		// ... (centre the view on the target)
		if (GameCanvas.gameState == 10) {
			GameCanvas.cursorX[GameCanvas.currentPlayer] = GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22];
			GameCanvas.cursorY[GameCanvas.currentPlayer] = GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 1];
			// Example: a screenWidth of 240 gives (9 + 1) / 2 = 5, so the target sits 5 columns from
			// the camera's left edge. The 25 and 32 match the per-tile steps used for drawing
			// offsets in updateUnitMove.
			GameCanvas.viewX = GameCanvas.cursorX[GameCanvas.currentPlayer] - (GameCanvas.screenWidth / 25 + 1) / 2;
			GameCanvas.viewY = GameCanvas.cursorY[GameCanvas.currentPlayer] - (GameCanvas.screenHeight / 32 + 1) / 2;
			clampCamera();
		}
		// ... (event)
		if (HG.getSettingFlag(3)) {
			int newSlot = createQueue(2);
			addToQueue(newSlot, 5, GameCanvas.selectedUnit);
			addToQueue(newSlot, 3, GameCanvas.targetUnit);
			startQueue(newSlot);
		}
		GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 21] |= 4;
		GameCanvas.returnState = GameCanvas.gameState;
		// returnState keeps the mode to return to when mode 18 ends.
		GameCanvas.gameState = 18;
	}
	static int updateUnitMove(int selectedUnit) {
		// ... (are we allowed to move the selected unit?)
		if (GameCanvas.unitMoving && selectedUnit != -1) {
			// Field 14 is the even index of the next step pair in GameCanvas.path. It is set to 0
			// when a path starts and advances by 2 for each tile entered.
			int nextX = GameCanvas.path[GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 14]];
			int nextY = GameCanvas.path[GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 14] + 1];
			if (GameCanvas.gameState == 10) {
				// ... (can a unit that has already moved not pay for the next tile?)
				if (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 17] - terrainClasses[GameCanvas.mapLayers[2][nextY][nextX]][0] < 0 && (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x80) > 0) {
					if ((GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x20) > 0) {
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 32;
					}
					UiHelper.finishUnitTurn(selectedUnit);
					finishUnitAction(selectedUnit);
					return -1;
					// ... (any units on our path, or are we safe so far?)
				} else if (findUnitAt(nextX, nextY, 3) != -1) {
					int freeTileAhead = 0;
					if (nextX != 0) {
						int possibleLeft = GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 17] - terrainClasses[GameCanvas.mapLayers[2][nextY][nextX]][0];
						int aheadIndex = GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 14] + 2;
						int aheadX = GameCanvas.path[aheadIndex];
						int aheadY = GameCanvas.path[aheadIndex + 1];
						// ... (look for a free tile on the part of the path the unit can still pay for)
						while (aheadX != 0 && (possibleLeft -= terrainClasses[GameCanvas.mapLayers[2][aheadY][aheadX]][0]) >= 0) {
							if (findUnitAt(aheadX, aheadY, 3) == -1) {
								freeTileAhead = 1;
								break;
							} else {
								aheadIndex += 2;
								aheadX = GameCanvas.path[aheadIndex];
								aheadY = GameCanvas.path[aheadIndex + 0x1];
							}
						}
					}
					if (freeTileAhead == 0) {
						if ((GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x20) > 0) {
							GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 32;
						}
						UiHelper.finishUnitTurn(selectedUnit);
						finishUnitAction(selectedUnit);
						return -1;
					}
				}
			}
			int enemyMask = 1;
			if (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 3] == 0) {
				enemyMask = 2;
			}
			boolean enemyInViableSpot = findUnitAt(nextX, nextY, enemyMask) != -1 ? true : false;
			// A zero coordinate is the end marker of GameCanvas.path, so this means the unit has
			// used up its path.
			boolean pathEnded = nextX == 0 || nextY == 0;
			if (!enemyInViableSpot && !pathEnded) {
				// ... (turn towards the next tile)
				if (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] != nextX && GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] != nextY) {
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] = getFacing(GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22], GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1], nextX, nextY);
				}
				// Offsets move by 32 / animationSpeed pixels per call. At 16 that is 2 pixels, so
				// one tile takes 16 calls; at 2 it takes two calls. Setting flag 4, or isCellVisible
				// being false for both tiles, switches to the fast rate.
				int animationSpeed = 16;
				if (HG.getSettingFlag(4)) {
					animationSpeed = 2;
				}
				if (!isCellVisible(GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22], GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1], getActiveIndex())
						&& !isCellVisible(nextX, nextY, getActiveIndex())) {
					animationSpeed = 2;
				}
				// ... (shift the drawing offset towards the next tile)
				switch (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5]) {
					case 0:
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] += 32 / animationSpeed;
						break;
					case 1:
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] -= 32 / animationSpeed;
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] += 16 / animationSpeed;
						break;
					case 2:
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] -= 32 / animationSpeed;
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] -= 16 / animationSpeed;
						break;
					case 3:
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] -= 32 / animationSpeed;
						break;
					case 4:
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] += 32 / animationSpeed;
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] -= 16 / animationSpeed;
						break;
					case 5:
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] += 32 / animationSpeed;
						GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] += 16 / animationSpeed;
						break;
				}
				// ... (horizontal overshoot past the next tile?)
				int nextPixelX = nextX * 25 - 7;
				int unitPixelX = GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22] * 25 - 7 + GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12];
				if ((unitPixelX > nextPixelX && (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] == 5 || GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] == 4)) || (unitPixelX < nextPixelX && (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] == 1 || GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] == 2))) {
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] = 0;
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] = 0;
				}
				// ... (vertical overshoot?)
				if (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] > 32 - 32 / animationSpeed
						|| GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] < -32 + 32 / animationSpeed) {
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] = 0;
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] = 0;
				}
				// ... (did an entire tile shift just get completed?)
				if (GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] == 0 && GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] == 0 && nextX != 0 && nextY != 0) {
					GameCanvas.prevX = GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22];
					GameCanvas.prevY = GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1];
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] |= 0x80;
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 17] -= terrainClasses[GameCanvas.mapLayers[2][nextY][nextX]][0];
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22] = nextX;
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1] = nextY;
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 14] += 2;
					// ... (visibilities)
					// These are read after the position update, so they hold the new tile. Sight
					// is removed around prevX/prevY before it is added at the new tile.
					int newX = GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22];
					int newY = GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1];
					int sightRange = UiHelper.getSightRange(selectedUnit);
					int moveRange = UiHelper.getMovePoints(selectedUnit);
					UiHelper.markTiles(GameCanvas.prevX, GameCanvas.prevY, sightRange, -1, 2, GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 3]);
					UiHelper.refreshTileFlags(GameCanvas.prevX, GameCanvas.prevY, moveRange, GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 3]);
					UiHelper.markTiles(newX, newY, sightRange, 1, 2, GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 3]);
				}
				// ... (event)
				if ((GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x20) == 0) {
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] |= 0x20;
					int newSlot = createQueue(1);
					addToQueue(newSlot, 2, selectedUnit);
					startQueue(newSlot);
				}
			} else {
				// ... (arrived or blocked: clear the moving flags)
				if ((GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x20) > 0) {
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 32;
				}
				if ((GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x40) > 0) {
					GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 64;
				}
				GameCanvas.activeUnit = selectedUnit;
				// ... (is there anything left for this unit to do?)
				boolean canAttack = markAttackTargets(GameCanvas.currentPlayer ^ 1, GameCanvas.activeUnit);
				boolean canHeal = markHealTargets(GameCanvas.currentPlayer, GameCanvas.activeUnit);
				if (canAttack || canHeal) {
					return 1;
				}
				return -1;
			}
		}
		return 0;
	}
	private static boolean tryAdvanceUnit(int mover, int target) {
		int candidateRange = UiHelper.getAttackRange(mover);
		boolean foundMove = false;
		int[] coords = UiHelper.buildCoordList(GameCanvas.units[(short)target][(short)(target>>16)*22], GameCanvas.units[(short)target][(short)(target>>16)*22 + 1], candidateRange);
		int lowestDis = -1;
		int lowestCoord = -1;
		// Start walking the length of the array...
		do {
			// to find the free tile in range of the target unit that is closest to our unit.
			lowestCoord = -1;
			for (int i = 0; i < coords.length; i++) {
				if (coords[i] != -1) {
					short x = (short)(coords[i]);
					short y = (short)(coords[i]>>16);
					int tarDis = hexDistance(GameCanvas.units[(short)target][(short)(target>>16)*22], GameCanvas.units[(short)target][(short)(target>>16)*22 + 1], x, y);
					if (tarDis >= candidateRange && UiHelper.canEnterTile(x, y, mover) && UiHelper.findUnitAt(x, y, 3) == -1) {
						int unitDis = UiHelper.hexDistance(GameCanvas.units[(short)mover][(short)(mover>>16)*22], GameCanvas.units[(short)mover][(short)(mover>>16)*22 + 1], x, y);
						if (unitDis < lowestDis || lowestDis == -1) {
							lowestDis = unitDis;
							lowestCoord = i;
						}
					// If this tile is NOT an option, we set it to -1.
					} else {
						coords[i] = -1;
					}
				}
			}
			// Now, see if we found a coord in the array...
			if (lowestCoord >= 0) {
				// Attempt to generate a path...
				UiHelper.computePath(mover, (short) coords[lowestCoord], (short) (coords[lowestCoord]>>16), true);
				// If we have a valid path...
				if (GameCanvas.pathStatus == 1) {
					// ...start moving along it.
					foundMove = true;
					GameCanvas.unitMoving = true;
					GameCanvas.units[(short)mover][(short)(mover>>16)*22 + 14] = 0;
					break;
				// If we don't, invalidate the coord and continue.
				} else {
					coords[lowestCoord] = -1;
				}
			}
		// Repeat while there are tiles left to try.
		} while (lowestCoord >= 0);
		return foundMove;
	}
	private static boolean moveToStoredTarget(int unitIndex) {
		UiHelper.computePath(unitIndex, (short) GameCanvas.units[(short)unitIndex][(short)(unitIndex>>16)*22 + 10], (short) (GameCanvas.units[(short)unitIndex][(short)(unitIndex>>16)*22 + 10]>>16), true);
		boolean foundMove = false;
		if (GameCanvas.pathStatus == 1) {
			foundMove = true;
			GameCanvas.unitMoving = true;
			GameCanvas.units[(short)unitIndex][(short)(unitIndex>>16)*22 + 14] = 0;
		}
		return foundMove;
	}
	// ==== Finalizers ====
	static void finishUnitTurn(int selectedUnit) {
		if (selectedUnit == -1) {
			return;
		}
		// Effect 1 plays only when the low nibble of gameMode is 4, and effect 6 plays unless
		// gameMode is 3. Both play only for side 0.
		if ((GameCanvas.gameMode & 0xF) == 4 && GameCanvas.currentPlayer == 0) {
			fireTrigger(1, GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22], GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1], 0, true);
		}
		if (GameCanvas.gameMode != 3 && GameCanvas.currentPlayer == 0) {
			fireTrigger(6, GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22], GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1], GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 2], true);
		}
		captureCities();
		if ((GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x40) > 0) {
			GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 64;
		}
		// This marks the unit as moved and drops the current path. hoveredUnit then becomes whatever
		// stands on the current player's cursor tile.
		GameCanvas.units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] |= 0x80;
		GameCanvas.pathStatus = 2;
		GameCanvas.unitMoving = false;
		GameCanvas.hoveredUnit = findUnitAt(GameCanvas.cursorX[GameCanvas.currentPlayer], GameCanvas.cursorY[GameCanvas.currentPlayer], 3);
	}
	// ==== Pathfinding helpers ====
	private static int findWalkableIndex(int unitIdx, int[] coords) {
		for (int i = 0; i < coords.length; i++) {
			if (coords[i] != -1) {
				short x = (short)(coords[i]);
				short y = (short)(coords[i]>>16);
				if (canEnterTile(x, y, unitIdx) && findUnitAt(x, y, 3) == -1) {
					GameCanvas.units[(short)unitIdx][(short)(unitIdx>>16)*22 + 10] = coords[i];
					return i;
				}
			}
		}
		return -1;
	}
	private static int[] collectUnitsOfGroup(int groupIndex) {
		// The array length comes from aiGroups[groupIndex][7], and only row 1 of GameCanvas.units is
		// scanned. Unused entries stay 0. More matches than that count throw
		// ArrayIndexOutOfBoundsException.
		int[] groupMembers = new int[aiGroups[groupIndex][7]];
		int unitCount = GameCanvas.units[1].length / 22;
		int targetCount = 0;
		for (int i = 0; i < unitCount; i++) {
			int unitIdx = 1 | (short) i << 16 & ~0xFFFF;
			if (GameCanvas.units[(short)unitIdx][(short)(unitIdx>>16)*22 + 8] == groupIndex) {
				groupMembers[targetCount] = unitIdx;
				targetCount += 0x1;
			}
		}
		return groupMembers;
	}
	static void clearGroupStrategies() {
		for (int i = 0; i < aiGroups.length; i++) {
			// This clears only bit 0x2 of field 6 in every record. aiGroups must be set before
			// this is called.
			if ((aiGroups[i][6] & 0x2) > 0) {
				aiGroups[i][6] -= 0x2;
			}
		}
	}


  // =========================================================================
  // planUnitAction — group AI: pick a strategy for the group once, then act
  //
  // aiGroups[idx][0]  = leader unit (-1 if none)
  // aiGroups[idx][1]  = unit whose type has flag 4 (-1 if none)
  // aiGroups[idx][2]  = packed target cell (x | y << 16, -1 if none)
  // aiGroups[idx][3]  = commanding group idx (-1 if independent)
  // aiGroups[idx][4]  = summed strength of the group's units
  // aiGroups[idx][5]  = enemy strength the group rallies against
  // aiGroups[idx][6]  = flags: bit0 = has a flag-4 unit, bit1 = strategy decided
  // aiGroups[idx][7]  = number of units in the group
  // aiGroups[idx][8]  = cached target unit (-1 if none)
  // aiGroups[idx][9]  = strategy: 1=attack, 2=rally, 3=seek, 4=idle
  //
  // Returns false after a step was taken, true when the group is done.
  // =========================================================================
  static boolean planUnitAction(int idx) {
    int groupLeader = aiGroups[idx][0];
    // group has no leader
    if (groupLeader == -1) return true;

    int strategy = aiGroups[idx][9];

    // ---- one-time strategy assignment (flags bit1 not yet set) ----
    if ((aiGroups[idx][6] & 2) == 0) {
      int leaderSlot  = (short)(groupLeader >> 16);
      int leaderSide  = (short)groupLeader;
      int leaderGroup = GameCanvas.units[leaderSide][leaderSlot * 22 + 8];  // group of the leader
      int leaderX     = GameCanvas.units[leaderSide][leaderSlot * 22 + 0];
      int leaderY     = GameCanvas.units[leaderSide][leaderSlot * 22 + 1];
      // Strength, commanded groups and the enemy scan all use leaderGroup (the leader's group), and
      // rally strength goes into its field 5. The chosen strategy is stored under idx.
      int groupStr    = aiGroups[leaderGroup][4];
      int homeOwner   = GameCanvas.units[leaderSide][leaderSlot * 22 + 3];  // side of the leader
      int enemyMask   = (homeOwner ^ 1) + 1;                                // opposing side

      // total strength of the group and of the groups it commands, plus enemies nearby
      int nearbyEnemyCount = 0;
      int nearbyEnemyStr   = 0;
      int totalStr         = groupStr;
      for (int j = 0; j < aiGroups.length; j++)
        if (aiGroups[j][3] == leaderGroup) totalStr += aiGroups[j][4];

      if (leaderGroup > 0) {
        int[] nbrCoords = buildCoordList(leaderX, leaderY, 5);
        for (int n = 0; n < nbrCoords.length; n++) {
          short nX = (short)nbrCoords[n], nY = (short)(nbrCoords[n] >> 16);
          int enemyIdx = findUnitAt(nX, nY, enemyMask);
          if (enemyIdx >= 0) {
            nearbyEnemyCount++;
            nearbyEnemyStr += GameCanvas.unitTypes[GameCanvas.units[(short)enemyIdx][(short)(enemyIdx >> 16) * 22 + 2] * 18 + 4];
          }
        }
      }

      // ---- decide strategy ----
      if (leaderGroup > 0) {
        if (leaderGroup > 0 && leaderGroup < 10) {
          // home group: attack if superior, rally help if outmatched
          if (nearbyEnemyCount != 0) {
            if (nearbyEnemyCount > 0 && nearbyEnemyStr < totalStr) {
              strategy = 1; // attack
            } else {
              aiGroups[leaderGroup][5] = nearbyEnemyStr; // enemy strength to rally against
              strategy = 2; // rally
            }
          } else {
            strategy = 4; // idle
          }
        } else if (aiGroups[leaderGroup][3] >= 0) {
          strategy = 3; // already under orders, stick with it
        } else if (nearbyEnemyCount > 0) {
          int defAdvantage = nearbyEnemyStr - totalStr;
          strategy = (defAdvantage > 0 && aiGroups[leaderGroup][3] < 0)
                     ? 2   // enemies too strong, rally help
                     : 1;  // clear the surrounding area
        } else {
          // area is clear – head for the nearest structure of another side
          aiGroups[leaderGroup][3] = -1;
          int closestDist = -1, closestIdx = -1;
          for (int b = 0, n2 = GameCanvas.buildings.length / 9; b < n2; b++) {
            // buildings hold 9 ints per entry: 0/1 position and 2 side. Structures of the
            // leader's own side are skipped, and ties keep the first one found.
            if (GameCanvas.buildings[b * 9 + 2] == homeOwner) continue;
            int d = hexDistance(GameCanvas.units[leaderSide][leaderSlot * 22], GameCanvas.units[leaderSide][leaderSlot * 22 + 1],
                                GameCanvas.buildings[b * 9], GameCanvas.buildings[b * 9 + 1]);
            if (d < closestDist || closestDist == -1) { closestDist = d; closestIdx = b; }
          }
          if (closestIdx >= 0) {
            GameCanvas.units[(short)aiGroups[leaderGroup][0]][(short)(aiGroups[leaderGroup][0] >> 16) * 22 + 10] = -1;
            aiGroups[leaderGroup][2] = (((short)GameCanvas.buildings[closestIdx * 9 + 1]) << 16) & 0xffff0000
                                       | (((short)GameCanvas.buildings[closestIdx * 9])     & 0x00ffff);
            strategy = 3;
          } else {
            strategy = 4; // idle
          }
        }
      } else {
        strategy = 4; // idle
      }

      // cache and mark as decided
      aiGroups[idx][9] = strategy;
      aiGroups[idx][6] |= 2;
    }

    // ================================================================
    // ACTION PHASE – execute the chosen strategy
    // ================================================================
    switch (strategy) {

      case 1: { // ---- ATTACK: engage the nearest reachable enemy ----
        int[] subordinates = collectUnitsOfGroup(idx);
        int leader     = aiGroups[idx][0];
        int threatIdx  = -1, threatDist = -1;
        int enemyMask  = (GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 3] ^ 1) + 1;
        int enemyCount = GameCanvas.units[GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 3] ^ 1].length / 22;

        // read or refresh cached target unit
        if (aiGroups[idx][8] == -1
            || (short)(aiGroups[idx][8] >> 16) >= enemyCount) {

          int[] nbrs = buildCoordList(GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 0],
                                      GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 1], 5);
          for (int n = 0; n < nbrs.length; n++) {
            short nX = (short)nbrs[n], nY = (short)(nbrs[n] >> 16);
            if (!canEnterTile(nX, nY, leader)) continue;
            int enemyIdx = findUnitAt(nX, nY, enemyMask);
            if (enemyIdx < 0) continue;
            int d = hexDistance(GameCanvas.units[(short)leader][(short)(leader >> 16) * 22],
                                GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 1],
                                GameCanvas.units[(short)enemyIdx][(short)(enemyIdx >> 16) * 22],
                                GameCanvas.units[(short)enemyIdx][(short)(enemyIdx >> 16) * 22 + 1]);
            if (d < threatDist || threatDist == -1) { threatDist = d; threatIdx = enemyIdx; }
          }
          if (threatIdx >= 0) aiGroups[idx][8] = threatIdx; // cache it
        } else {
          threatIdx = aiGroups[idx][8]; // reuse cache
        }

        if (threatIdx == -1) { aiGroups[idx][9] = 4; break; } // nothing to fight, idle

        // first pass: units whose reach beats the target's
        for (int i = 0; i < subordinates.length; i++) {
          GameCanvas.selectedUnit = subordinates[i];
          if ((GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 21] & 4) > 0) continue;
          if ((GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 14] & 1) == 0) continue;

          int unitRange = getAttackRange(subordinates[i]);
          // home groups hold back units that cannot reach the target
          boolean holdBack = idx < 10 && (threatDist > unitRange
             || threatDist == -1
                && unitRange < hexDistance(GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22],
                                           GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 1],
                                           GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22],
                                           GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22 + 1]));
          if (holdBack) {
            guardUnit(subordinates[i]); continue;
          }
          // getAttackRange is compared against hex distance as reach. This pass takes only units
          // that outreach the target.
          if (unitRange > getAttackRange(threatIdx)) {
            int distToThreat = hexDistance(GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22],
                                           GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 1],
                                           GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22],
                                           GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22 + 1]);
            if (unitRange < distToThreat) {
              // out of reach – move closer
              if (!tryAdvanceUnit(subordinates[i], threatIdx)) { guardUnit(subordinates[i]); continue; }
              if (isCellVisible(GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22],
                             GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 1],
                             getActiveIndex())) {
                HG.playSoundGroup(GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 16]);
              }
              return false;
            }
            // in range – fight
            resolveCombat(subordinates[i], threatIdx);
            int splashTarget;
            if (GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 9] > 0
                && (splashTarget = findObjectAt(GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22],
                                                GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22 + 1])) >= 0) {
              applyDamage(subordinates[i], splashTarget, false);
            }
            return false;
          }
        }

        // second pass: units whose stat against the target's type exceeds their strength
        for (int i = 0; i < subordinates.length; i++) {
          GameCanvas.selectedUnit = subordinates[i];
          if ((GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 21] & 4) > 0) continue;
          if ((GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 14] & 1) == 0) continue;

          int targetType = GameCanvas.unitTypes[GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22 + 2] * 18 + 1];
          int matchup = getUnitStatByType(subordinates[i], targetType);
          if (matchup <= GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 4]) continue;
          int distToThreat = hexDistance(GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22],
                                         GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 1],
                                         GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22],
                                         GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22 + 1]);
          int unitRange = getAttackRange(subordinates[i]);
          if (unitRange >= distToThreat) {
            resolveCombat(subordinates[i], threatIdx);
            int splashTarget;
            if (GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 9] > 0
                && (splashTarget = findObjectAt(GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22],
                                                GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22 + 1])) >= 0) {
              applyDamage(subordinates[i], splashTarget, false);
            }
            return false;
          }
          if (tryAdvanceUnit(subordinates[i], threatIdx)) {
            if (isCellVisible(GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22],
                           GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 1],
                           getActiveIndex())) {
              HG.playSoundGroup(GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 16]);
            }
            return false;
          }
          // A unit that can neither hit nor approach holds (0x40) and is finished by guardUnit,
          // and the pass continues with the next unit.
          guardUnit(subordinates[i]);
        }

        // third pass: any remaining unit attacks or closes in
        for (int i = 0; i < subordinates.length; i++) {
          GameCanvas.selectedUnit = subordinates[i];
          if ((GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 21] & 4) > 0) continue;
          if ((GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 14] & 1) == 0) continue;

          int dist2 = hexDistance(GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22],
                                  GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 1],
                                  GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22],
                                  GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22 + 1]);
          if (getAttackRange(subordinates[i]) >= dist2) {
            resolveCombat(subordinates[i], threatIdx);
            int splashTarget;
            if (GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 9] > 0
                && (splashTarget = findObjectAt(GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22],
                                                GameCanvas.units[(short)threatIdx][(short)(threatIdx >> 16) * 22 + 1])) >= 0) {
              applyDamage(subordinates[i], splashTarget, false);
            }
            return false;
          }
          if (tryAdvanceUnit(subordinates[i], threatIdx)) {
            if (isCellVisible(GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22],
                           GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 1],
                           getActiveIndex())) {
              HG.playSoundGroup(GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 16]);
            }
            return false;
          }
          guardUnit(subordinates[i]);
        }
        return true;
      }

      case 2: { // ---- RALLY: call other groups toward the leader's cell ----
        int gatheredStr = aiGroups[idx][4];
        int enemyStr    = aiGroups[idx][5];
        int leader      = aiGroups[idx][0];
        boolean stopRallying = false;

        // add strength from groups already assigned to this one
        for (int i = 10; i < aiGroups.length; i++) {
          if (aiGroups[i][3] == idx) gatheredStr += aiGroups[i][4];
        }

        while (gatheredStr < enemyStr && !stopRallying) {
          stopRallying = false;
          int bestDist  = -1, bestGroup = -1;
          for (int i = 10; i < aiGroups.length; i++) {
            if (aiGroups[i][9] == 1) continue; // already attacking
            if (aiGroups[i][3] == idx || i == idx) continue;
            int candidateLeader = aiGroups[i][0];
            if (candidateLeader == -1) continue;
            int d = hexDistance(GameCanvas.units[(short)leader][(short)(leader >> 16) * 22],
                                GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 1],
                                GameCanvas.units[(short)candidateLeader][(short)(candidateLeader >> 16) * 22],
                                GameCanvas.units[(short)candidateLeader][(short)(candidateLeader >> 16) * 22 + 1]);
            int travelNeeded = aiGroups[i][2];
            if (travelNeeded > 0)
              travelNeeded = hexDistance((short)travelNeeded, (short)(travelNeeded >> 16),
                                         GameCanvas.units[(short)candidateLeader][(short)(candidateLeader >> 16) * 22],
                                         GameCanvas.units[(short)candidateLeader][(short)(candidateLeader >> 16) * 22 + 1]);
            if (travelNeeded > 0 && travelNeeded < d) continue;
            if (bestDist != -1 && d >= bestDist) continue;
            bestGroup = i; bestDist = d;
          }
          if (bestGroup == -1) { stopRallying = true; continue; }
          aiGroups[bestGroup][2] = (((short)GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 1]) << 16) & 0xffff0000
                                    | (((short)GameCanvas.units[(short)leader][(short)(leader >> 16) * 22])     & 0x00ffff);
          aiGroups[bestGroup][3] = idx;
          gatheredStr += aiGroups[bestGroup][4];
        }

        if (idx >= 10) {
          aiGroups[idx][9] = 1;
        } else {
          aiGroups[idx][9] = 4; // home groups idle after rallying
        }
        return false; // rally sets move targets; the group is processed again
      }

      case 3: { // ---- SEEK: move the group to its target cell ----
        int[] subordinates = collectUnitsOfGroup(idx);
        int leader = aiGroups[idx][0];

        // leader has no route yet: pick one toward the target cell
        if (GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 10] <= 0) {
          if (aiGroups[idx][3] < 0) {
            // independent: head for the cells around the object at the target cell
            int objectIdx = findObjectAt((short)aiGroups[idx][2], (short)(aiGroups[idx][2] >> 16));
            if (objectIdx >= 0) {
              getObjectCells(objectIdx);
              findWalkableIndex(leader, GameCanvas.objectCells);
            }
            if ((short)GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 10] == -1) {
              findWalkableIndex(leader, buildCoordList((short)aiGroups[idx][2], (short)(aiGroups[idx][2] >> 16), 3));
            }
          } else {
            // commanded: head for the cells around the target cell
            findWalkableIndex(leader, buildCoordList((short)aiGroups[idx][2], (short)(aiGroups[idx][2] >> 16), 3));
          }
        }

        // leader free to move: stop when arrived, else step along the route
        if ((GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 21] & 0x84) == 0) {
          short routeX = (short)GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 10];
          short routeY = (short)(GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 10] >> 16);
          boolean nearTarget = (routeX == GameCanvas.units[(short)leader][(short)(leader >> 16) * 22] && routeY == GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 1])
                            || (aiGroups[idx][3] >= 0
                                && hexDistance(GameCanvas.units[(short)leader][(short)(leader >> 16) * 22], GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 1],
                                               routeX, routeY) <= 3);
          if (nearTarget) {
            aiGroups[idx][9] = 1;
            GameCanvas.units[(short)aiGroups[idx][0]][(short)(aiGroups[idx][0] >> 16) * 22 + 10] = 0;
            return false;
          }
          GameCanvas.selectedUnit = leader;
          if (moveToStoredTarget(leader)) {
            if (isCellVisible(GameCanvas.units[(short)leader][(short)(leader >> 16) * 22],
                           GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 1],
                           getActiveIndex())) {
              HG.playSoundGroup(GameCanvas.unitTypes[GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 2] * 18 + 16]);
            }
            return false;
          }
          aiGroups[idx][9] = 1;
        }

        // move the other units to the cells around the leader
        int[] subNbrs = buildCoordList(GameCanvas.units[(short)leader][(short)(leader >> 16) * 22],
                                       GameCanvas.units[(short)leader][(short)(leader >> 16) * 22 + 1], 3);
        for (int i = 0; i < subordinates.length; i++) {
          if (subordinates[i] == leader) continue;
          if ((GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 21] & 0x84) > 0) continue;
          int n;
          // Each tried cell is marked -1 so no later unit picks it. The loop keeps trying cells
          // until one move succeeds, and a unit left with none is finished and the call ends.
          do {
            if ((n = findWalkableIndex(subordinates[i], subNbrs)) < 0) {
              finishUnitAction(subordinates[i]);
              return false;
            }
            subNbrs[n] = -1;
            GameCanvas.selectedUnit = subordinates[i];
            if (moveToStoredTarget(subordinates[i])) {
              if (isCellVisible(GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22],
                             GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 1],
                             getActiveIndex())) {
                HG.playSoundGroup(GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][(short)(subordinates[i] >> 16) * 22 + 2] * 18 + 16]);
              }
              return false;
            }
          } while (n >= 0);
        }
        return true;
      }

      case 4: // ---- IDLE ----
        return true;
    }
    return true;
  }

  // Rebuilds every group record from the units of side 1; a full reset also clears the
  // target cell, commander, rally strength, flags and cached target.
  private static void resetGroups(boolean fullReset) {
    for (int i = 0; i < aiGroups.length; i++) {
      aiGroups[i][0] = -1;
      aiGroups[i][1] = -1;
      aiGroups[i][4] = 0;
      aiGroups[i][7] = 0;
      if (fullReset) {
        aiGroups[i][2] = -1;
        aiGroups[i][5] = 0;
        aiGroups[i][6] = 0;
        aiGroups[i][8] = -1;
        aiGroups[i][3] = -1;
      }
      if ((aiGroups[i][6] & 1) > 0) {
        aiGroups[i][6]--;
      }
      int leader = -1;
      int leaderValue = -1;
      int unitCount = GameCanvas.units[1].length / 22;
      for (int n = 0; n < unitCount; n++) {
        int unit = 1 | (short)n << 16 & ~0xffff;
        if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 8] == i) {
          aiGroups[i][7]++;
          aiGroups[i][4] += GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 4];
          if ((GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 14] & 4) > 0) {
            aiGroups[i][1] = unit;
            aiGroups[i][6] |= 1;
          }
          // the unit with the lowest value leads the group
          int moves;
          // The fewest moves lead and ties keep the earlier slot. A group with no units gets
          // leader -1.
          if ((moves = getMovePoints(unit)) < leaderValue || leaderValue == -1) {
            leaderValue = moves;
            leader = unit;
          }
        }
      }
      aiGroups[i][0] = leader;
    }
  }

  public static void drawCursor(Graphics g, int mode, int x, int y, int width, int height) {
    int cx, cy;
    if (GameCanvas.selectedUnit != -1 && !GameCanvas.unitMoving && !HG.screenPaused) {
      // marker on the selected unit's tile
      cx = (GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22] - GameCanvas.viewX) * 25 - 7;
      cy = ((GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22 + 1] - GameCanvas.viewY) << 5)
           + ((GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22] & 1) == 1 ? 16 : 0);
      cy -= 16;
      GameCanvas.drawSprite(g, 36, 2, cx, cy, false);
    }
    cx = x;
    cy = y;
    if (GameCanvas.selectedUnit != -1 && GameCanvas.actionMode == 2 && GameCanvas.selectedUnit != GameCanvas.hoveredUnit) {
      if (GameCanvas.hoveredUnit != -1
          && (GameCanvas.units[(short)GameCanvas.hoveredUnit][(short)(GameCanvas.hoveredUnit >> 16) * 22 + 21] & 0x18) != 0) {
        return;
      }
      GameCanvas.drawSprite(g, 36, 5, cx, cy, false);
      return;
    }
    GameCanvas.drawSprite(g, 39, 0, cx, cy, false);
  }

  private static void drawPathMarkers(Graphics g) {
    if (GameCanvas.actionMode == 2) return;

    int prevDirIdx = 0;

    for (int i = 0; i < GameCanvas.path.length; i += 2) {
      int currX = GameCanvas.path[i];
      int currY = GameCanvas.path[i + 1];
      if (currX == 0 || currY == 0) return;

      // incoming direction: from the selected unit for the first cell, else the previous step's
      int inDir;
      if (i == 0) {
        inDir = getStepIndex(
            GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22],
            GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22 + 1],
            currX, currY);
      } else {
        inDir = prevDirIdx;
      }

      // combine incoming and outgoing direction into one sprite frame
      int nextX = GameCanvas.path[i + 2];
      int nextY = GameCanvas.path[i + 3];
      int frame;
      if (nextX != 0 && nextY != 0) {
        prevDirIdx = getStepIndex(currX, currY, nextX, nextY);
        frame = GameCanvas.pathFrames[prevDirIdx][inDir];
      } else {
        frame = inDir;
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Subtraction binds tighter than the shift, so this is (currY - viewY) * 32.
      int py = currY - GameCanvas.viewY << 5;
      GameCanvas.drawSprite(g, 34, frame, (currX - GameCanvas.viewX) * 25 - 7, py + ((currX & 1) == 1 ? 16 : 0) - 16, false);
    }
  }


	private static void drawSelectionPanel(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(GameCanvas.sprites[59], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 33);
		short frameWidth = HG.layoutData[60][3];
		g.drawImage(GameCanvas.sprites[60], (GameCanvas.screenWidth + frameWidth + 32 >> 1) + 5, GameCanvas.screenHeight - HG.layoutData[59][4] + 3, 17);
		g.drawImage(GameCanvas.sprites[60], (GameCanvas.screenWidth - frameWidth - 32 >> 1) - 5, GameCanvas.screenHeight - HG.layoutData[59][4] + 3, 17);
		// The frame stays drawn, but the cell contents are skipped when the cursor cell fails
		// isCellVisible.
		if (!isCellVisible(GameCanvas.cursorX[GameCanvas.currentPlayer], GameCanvas.cursorY[GameCanvas.currentPlayer], getActiveIndex())) {
			return;
		} else {
			int groundSprite;
			if ((groundSprite = GameCanvas.mapLayers[0][GameCanvas.cursorY[GameCanvas.currentPlayer]][GameCanvas.cursorX[GameCanvas.currentPlayer]]) >= 0) {
				GameCanvas.drawSprite(g, GameCanvas.GROUND_SHEET, groundSprite, GameCanvas.screenWidth - 32 >> 1, GameCanvas.screenHeight - 32 - 7, false);
			}

			int overlaySprite;
			if ((overlaySprite = GameCanvas.mapLayers[1][GameCanvas.cursorY[GameCanvas.currentPlayer]][GameCanvas.cursorX[GameCanvas.currentPlayer]]) >= 0) {
				GameCanvas.drawSprite(g, GameCanvas.OVERLAY_SHEET, overlaySprite, GameCanvas.screenWidth - 32 >> 1, GameCanvas.screenHeight - 32 - 7, false);
			}

			int objectIndex;
			if ((objectIndex = findObjectAt(GameCanvas.cursorX[GameCanvas.currentPlayer], GameCanvas.cursorY[GameCanvas.currentPlayer])) >= 0) {
				GameCanvas.drawSprite(g, 64, GameCanvas.buildings[objectIndex * 9 + 4], GameCanvas.screenWidth - 32 >> 1, GameCanvas.screenHeight - 32 - 7, false);
			}

			if (GameCanvas.selectedUnit == -1) {
				short iconWidth = HG.layoutData[61][3];
				short iconHeight = HG.layoutData[61][4];
				int leftX = (GameCanvas.screenWidth - frameWidth - 32 - iconWidth >> 1) - 5;
				int iconY = GameCanvas.screenHeight - HG.layoutData[59][4] + 3 + 4;
				GameCanvas.drawSprite(g, 61, 1, leftX, iconY, false);
				// terrainClasses is indexed by the cell's terrain value in mapLayers[2]: field 0 is shown
				// on the left, field 1 on the right and field 2 is the name text id.
				int moveCost = terrainClasses[GameCanvas.mapLayers[2][GameCanvas.cursorY[GameCanvas.currentPlayer]][GameCanvas.cursorX[GameCanvas.currentPlayer]]][0];
				if (GameCanvas.overrideSlot >= 0) {
					moveCost = GameCanvas.overrideValue;
				}

				if (moveCost >= 0) {
					drawNumberLabel(g, moveCost, leftX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 42);
				} else {
					GameCanvas.drawSprite(g, 42, 10 + 0 * HG.layoutData[42][1], leftX + (iconWidth - HG.layoutData[42][3] >> 1), iconY + iconHeight + 5, false);
				}

				int rightX = (GameCanvas.screenWidth + frameWidth + 32 - iconWidth >> 1) + 5;
				GameCanvas.drawSprite(g, 61, 2, rightX, iconY, false);
				int defense = terrainClasses[GameCanvas.mapLayers[2][GameCanvas.cursorY[GameCanvas.currentPlayer]][GameCanvas.cursorX[GameCanvas.currentPlayer]]][1];
				if (objectIndex >= 0) {
					defense += getBuildingDefense(objectIndex);
				}

				if (defense >= 0 && moveCost >= 0) {
					drawNumberLabel(g, defense, rightX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 42);
				} else {
					GameCanvas.drawSprite(g, 42, 10 + 0 * HG.layoutData[42][1], rightX + (iconWidth - HG.layoutData[42][3] >> 1), iconY + iconHeight + 5, false);
				}

				String name;
				if (objectIndex >= 0) {
					name = HG.getText(GameCanvas.buildings[objectIndex * 9 + 3]);
				} else {
					name = HG.getText(terrainClasses[GameCanvas.mapLayers[2][GameCanvas.cursorY[GameCanvas.currentPlayer]][GameCanvas.cursorX[GameCanvas.currentPlayer]]][2]);
				}

				// the label region is only laid out again when another string instance is shown
				if (name != messages[0]) {
					messages[0] = name;
					int lineHeight = getFontHeight(2) + 4;
					GameCanvas.fonts[2].stringWidth(messages[0]);
					HG.setRegion(3, 0, iconY - lineHeight - 5, GameCanvas.screenWidth, lineHeight, 20);
				}

				if (messages != null) {
					HG.drawTextLines(messages, 3, 2, g, 3, GameCanvas.colors[45], GameCanvas.colors[46]);
				}

			} else {
				short iconWidth = HG.layoutData[61][3];
				short iconHeight = HG.layoutData[61][4];
				int leftX = (GameCanvas.screenWidth - frameWidth - 32 - iconWidth >> 1) - 5;
				int iconY = GameCanvas.screenHeight - HG.layoutData[59][4] + 3 + 4;
				GameCanvas.drawSprite(g, 61, 1, leftX, iconY, false);
				// selectedUnit packs two indices: the low 16 bits pick the units row, and the high
				// bits pick a 22-int record inside it.
				drawNumberLabel(g, GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 17], leftX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 42);
				int rightX = (GameCanvas.screenWidth + frameWidth + 32 - iconWidth >> 1) + 5;
				GameCanvas.drawSprite(g, 61, 3, rightX, iconY, false);
				int power = GameCanvas.unitTypes[GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 2] * 18 + 4];
				if (GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 7] >= 0) {
					power += GameCanvas.equipment[GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 7] * 10 + 4];
				}

				drawNumberLabel(g, power, rightX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 42);
				int range;
				if ((range = getAttackRange(GameCanvas.selectedUnit)) > 1) {
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.drawImage(GameCanvas.sprites[60], (GameCanvas.screenWidth + frameWidth + 32 >> 1) + frameWidth + 5, GameCanvas.screenHeight - HG.layoutData[59][4] + 3, 17);
					int extraX = (GameCanvas.screenWidth + frameWidth + 32 - iconWidth >> 1) + frameWidth + 5;
					GameCanvas.drawSprite(g, 61, 0, extraX, iconY, false);
					drawNumberLabel(g, range, extraX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 42);
				}

				int unitSprite = GameCanvas.unitTypes[GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 2] * 18];
				int offsetX = 32 - HG.layoutData[unitSprite][3] >> 1;
				short spriteHeight;
				int offsetY;
				if ((spriteHeight = HG.layoutData[unitSprite][4]) > 32) {
					offsetY = 0 + (32 - spriteHeight);
				} else {
					offsetY = 0 + (32 - spriteHeight >> 1);
				}

				GameCanvas.drawSprite(g, unitSprite, 5 * HG.layoutData[unitSprite][1], (GameCanvas.screenWidth - 32 >> 1) + offsetX, GameCanvas.screenHeight - 32 - 7 + offsetY, GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 3] > 0);
				String name = HG.getText(GameCanvas.unitTypes[GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 20] * 18 + 2]);
				String subtitle = null;
				int lineHeight = getFontHeight(2) + 2;
				if (name != messages[0]) {
					messages[0] = name;
					GameCanvas.fonts[2].stringWidth(messages[0]);
					HG.setRegion(3, 0, iconY - lineHeight - 5, GameCanvas.screenWidth, lineHeight, 20);
				}

				if ((GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 21] & 2) > 0) {
					subtitle = HG.getText(GameCanvas.unitTypes[GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 2] * 18 + 2]);
				} else if (objectIndex >= 0) {
					subtitle = HG.getText(GameCanvas.buildings[objectIndex * 9 + 3]);
				}

				if (subtitle != null) {
					HG.setRegion(6, 0, iconY - 2 * lineHeight - 5, GameCanvas.screenWidth, lineHeight, 20);
				}

				if (messages != null) {
					HG.drawTextLines(messages, 3, 2, g, 3, GameCanvas.colors[45], GameCanvas.colors[46]);
				}

				if (subtitle != null) {
					HG.drawTextItem(subtitle, 6, 2, g, 3, GameCanvas.colors[45], GameCanvas.colors[46]);
				}

			}
		}
	}

	private static void drawCounter(Graphics g) {
		short panelWidth = HG.layoutData[51][3];
		int gold = GameCanvas.money[GameCanvas.currentPlayer];
		int tileCount = String.valueOf(gold).getBytes().length * HG.layoutData[41][3] / 15 + 1;
		int tileX = GameCanvas.screenWidth - panelWidth;

		for(int i = 0; i < tileCount; ++i) {
			GameCanvas.drawSprite(g, 51, 1, tileX, 0, false);
			tileX -= 15;
		}

		GameCanvas.drawSprite(g, 51, 0, tileX - (panelWidth - 15), 0, false);
		int textY = HG.layoutData[51][4] - HG.layoutData[41][4] >> 1;
		drawDigits(g, gold, GameCanvas.screenWidth - 8, textY, 1, 41);
	}

	static void drawBuildings(Graphics g) {
		// buildings is flat with 9 ints per building. Field 0 is column, 1 row, 2 flame set, 4
		// definition index, 5 health, 6 a per-cell bit mask, 7 packed smoke counters and 8 flags
		// (1 smoking, 4 show markers).
		int count = GameCanvas.buildings.length / 9;

		for(int index = 0; index < count; ++index) {
			boolean visible = false;
			// Everything below reads objectCells as this building's cells, so this call must come
			// first for each index.
			getObjectCells(index);

			// cells are packed as (row << 16) | column
			for(int cell = 0; cell < GameCanvas.objectCells.length; ++cell) {
				if (isCellVisible((short)GameCanvas.objectCells[cell], (short)(GameCanvas.objectCells[cell] >> 16), getActiveIndex())) {
					visible = true;
					break;
				}
			}

			if (visible) {
				int x = (GameCanvas.buildings[index * 9] - GameCanvas.viewX) * 25 - 7;
				int y = (GameCanvas.buildings[index * 9 + 1] - GameCanvas.viewY << 5) + ((GameCanvas.buildings[index * 9] & 1) == 1 ? 16 : 0) - 16;
				int sprite = GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9];
				int maxFrame = HG.layoutData[sprite][1] - 1;
				// The maximum health in buildingTypes (stride 9, field 3) is the divisor, so it must
				// not be zero.
				int healthPercent = GameCanvas.buildings[index * 9 + 5] * 100 / GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 3];
				int rounding = 0;
				if (healthPercent * maxFrame % 100 >= 50) {
					rounding = 1;
				}

				int frame = maxFrame - rounding - healthPercent * maxFrame / 100;
				if ((GameCanvas.currentPlayer == 0 || GameCanvas.gameMode == 3) && (GameCanvas.buildings[index * 9 + 8] & 4) > 0) {
					for(int cell = 0; cell < GameCanvas.objectCells.length; ++cell) {
						// Bit n of field 6 marks objectCells[n], so it only covers as many cells
						// as there are bits.
						if ((GameCanvas.buildings[index * 9 + 6] >> cell & 1) == 1) {
							GameCanvas.drawSprite(g, 36, 4, ((short)GameCanvas.objectCells[cell] - GameCanvas.viewX) * 25 - 7, ((short)(GameCanvas.objectCells[cell] >> 16) - GameCanvas.viewY << 5) + (((short)GameCanvas.objectCells[cell] & 1) == 1 ? 16 : 0) - 16, false);
						}
					}
				}

				x -= 32;
				GameCanvas.drawSprite(g, sprite, frame, x, y, false);
				short flameFrames = HG.layoutData[5][1];
				int flameFrame = GameCanvas.frameCounter % flameFrames + GameCanvas.buildings[index * 9 + 2] * flameFrames;
				if (GameCanvas.buildings[index * 9 + 4] == 0) {
					if (frame <= 1) {
						GameCanvas.drawSprite(g, 5, flameFrame, x + 42, y + 7, false);
						GameCanvas.drawSprite(g, 5, flameFrame, x + 72, y + 27, false);
					}
				} else if (GameCanvas.buildings[index * 9 + 4] == 1 && frame <= 2) {
					if (frame <= 1) {
						GameCanvas.drawSprite(g, 5, flameFrame, x + 18, y + 13, false);
						GameCanvas.drawSprite(g, 5, flameFrame, x + 40, y, false);
						GameCanvas.drawSprite(g, 5, flameFrame, x + 63, y + 13, false);
					}

					GameCanvas.drawSprite(g, 5, flameFrame, x + 40, y + 27, false);
				}

				boolean smoking = (GameCanvas.buildings[index * 9 + 8] & 1) > 0;

				// one 8-bit animation counter per cell is kept in buildings[index * 9 + 7]
				for(int cell = 0; cell < GameCanvas.objectCells.length; ++cell) {
					if (isCellVisible((short)GameCanvas.objectCells[cell], (short)(GameCanvas.objectCells[cell] >> 16), getActiveIndex()) && smoking) {
						int smokeFrame = GameCanvas.buildings[index * 9 + 7] >> (cell << 3) & 255;
						int cellX = ((short)GameCanvas.objectCells[cell] - GameCanvas.viewX) * 25 - 7;
						int cellY = ((short)(GameCanvas.objectCells[cell] >> 16) - GameCanvas.viewY << 5) + (((short)GameCanvas.objectCells[cell] & 1) == 1 ? 16 : 0) - 16;
						if (smokeFrame < HG.layoutData[35][1]) {
							GameCanvas.drawSprite(g, 35, smokeFrame, cellX, cellY, false);
						}

						GameCanvas.buildings[index * 9 + 7] ^= smokeFrame << (cell << 3);
						// The counter falls by one every second frame. Below zero it reloads past
						// the last smoke frame plus a random delay, and the
						// smokeFrame < HG.layoutData[35][1] check above skips drawing while it is
						// that high.
						if (GameCanvas.frameCounter % 2 == 0 && --smokeFrame < 0) {
							smokeFrame = HG.layoutData[35][1] + GameCanvas.randomRange(3, 10);
						}

						GameCanvas.buildings[index * 9 + 7] |= smokeFrame << (cell << 3);
					}
				}

				for(int cell = 0; cell < GameCanvas.objectCells.length; ++cell) {
					int[] neighbours = buildCoordList((short)GameCanvas.objectCells[cell], (short)(GameCanvas.objectCells[cell] >> 16), 1);

					for(int n = 0; n < neighbours.length; ++n) {
						if (!isCellVisible((short)neighbours[n], (short)(neighbours[n] >> 16), getActiveIndex())) {
							GameCanvas.drawSprite(g, 36, 0, ((short)neighbours[n] - GameCanvas.viewX) * 25 - 7, ((short)(neighbours[n] >> 16) - GameCanvas.viewY << 5) + (((short)neighbours[n] & 1) == 1 ? 16 : 0) - 16, false);
						}
					}
				}
			}
		}

	}

	private static int drawDigits(Graphics g, int value, int x, int y, int frameSet, int spriteId) {
		int glyphCount = 0;
		boolean negative = false;
		if (value < 0) {
			value = -value;
			negative = true;
			++glyphCount;
		}

		int i = 0;
		byte[] digits = String.valueOf(value).getBytes();
		// digits are drawn right to left starting at x
		while (i < digits.length) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawSprite(g, spriteId, digits[digits.length - 1 - i] - 48 + frameSet * HG.layoutData[spriteId][1], x, y, false);
			x -= HG.layoutData[spriteId][3];
			++i;
			++glyphCount;
		}

		if (negative) {
			GameCanvas.drawSprite(g, spriteId, 10 + frameSet * HG.layoutData[spriteId][1], x, y, false);
		}

		return glyphCount * HG.layoutData[spriteId][3];
	}

	static int drawNumberLabel(Graphics g, int number, int x, int y, int frame, int clipX, int clipY, int clipW, int clipH, int alignFlags, int spriteId) {
		int signGlyphs = 0;
		boolean negative;
		if (number < 0) {
			number = -number;
			negative = true;
			signGlyphs++;
		} else {
			negative = false;
		}
		byte[] digits = String.valueOf(number).getBytes();
		int digitCount = signGlyphs + digits.length;
		int glyphX = x;
		int frameOffset = frame * HG.layoutData[42][1];
		int digitW = HG.layoutData[42][3];
		if ((alignFlags & 2) > 0) {
			glyphX = x - digitCount * digitW;
		} else if ((alignFlags & 1) > 0) {
			glyphX = x - (digitCount * digitW >> 1);
		}
		if (negative) {
			GameCanvas.drawSpriteClipped(g, 42, frameOffset + 10, glyphX, y, clipX, clipY, clipW, clipH);
			glyphX += digitW;
		}
		for (int i = 0; i < digits.length; i++) {
			int digit = digits[i] - 48;
			GameCanvas.drawSpriteClipped(g, 42, frameOffset + digit, glyphX, y, clipX, clipY, clipW, clipH);
			glyphX += digitW;
		}
		return digitCount * digitW;
	}

	static int drawPanel(Graphics g, int x, int y, boolean withScrollBar) {
		short tileWidth = HG.layoutData[46][3];
		short tileHeight;
		int headerHeight = (tileHeight = HG.layoutData[46][4]) + (tileHeight >> 1);
		int rightX = GameCanvas.screenWidth - x - tileWidth;
		GameCanvas.drawSprite(g, 46, 3, x, y, false);
		int innerX = x + tileWidth;
		int columns = (GameCanvas.screenWidth - x * 2 - tileWidth * 2) / tileWidth + 1;
		g.setColor(GameCanvas.colors[13]);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.fillRect(innerX, y + 1, GameCanvas.screenWidth - x * 2 - tileWidth * 2, (byte) (GameCanvas.fontMetrics[1] >> 16) + 4 + 3);
		for (int tileX = innerX; tileX < rightX; tileX += tileWidth) {
			if (tileX + tileWidth > rightX) {
				tileX = rightX - tileWidth;
			}
			GameCanvas.drawSprite(g, 46, 4, tileX, y, false);
		}

		GameCanvas.drawSprite(g, 46, 5, rightX, y, false);
		int rowY = y + tileWidth;
		int extra;
		// the header grows in steps of 3 pixels until the title font fits
		for (extra = 0; (byte) (GameCanvas.fontMetrics[1] >> 16) + 4 >= tileHeight + extra; extra += 3) {
			GameCanvas.drawSprite(g, 46, 7, x, rowY, false);
			GameCanvas.drawSprite(g, 46, 7, rightX, rowY, false);
			rowY += 3;
		}

		int headerBottom = headerHeight + extra;
		int dividerY = rowY;
		GameCanvas.drawSprite(g, 46, 6, x, rowY, false);
		int lineX = x + tileWidth;
		for (int col = 0; col < columns; col++) {
			GameCanvas.drawSprite(g, 46, 7, lineX + col * tileWidth, rowY, false);
		}

		GameCanvas.drawSprite(g, 46, 8, rightX, rowY, false);
		int columnX = x;
		int bodyY = rowY + tileHeight;
		int rows = (GameCanvas.screenHeight - y * 2 - headerBottom - tileHeight) / tileHeight;
		for (int col = 0; col <= columns + 1; col++) {
			int frame = 10;
			if (col == 0) {
				frame = 9;
			} else if (col == columns + 1) {
				frame = 11;
				columnX = rightX;
			}

			for (int row = 0; row <= rows; row++) {
				GameCanvas.drawSprite(g, 46, frame, columnX, bodyY + row * tileHeight, false);
			}

			columnX += tileWidth;
		}

		int bottomY = GameCanvas.screenHeight - y - (tileHeight >> 1);
		GameCanvas.drawSprite(g, 46, 0, x, bottomY, false);
		int bottomX = x + tileWidth;
		for (int col = 0; col < columns; col++) {
			GameCanvas.drawSprite(g, 46, 1, bottomX + col * tileWidth, bottomY, false);
		}

		GameCanvas.drawSprite(g, 46, 2, rightX, bottomY, false);
		if (withScrollBar) {
			short barTileHeight = HG.layoutData[54][4];
			short barTileWidth = HG.layoutData[54][3];
			int barTop = dividerY + 1;
			int barBottom;
			int trackEnd = (barBottom = HG.menuBottom + 5) - barTileHeight;
			int barX = HG.menuRight + tileWidth - barTileWidth;
			for (int barY = barTop; barY < trackEnd; barY += barTileHeight) {
				GameCanvas.drawSprite(g, 54, 1, barX, barY, false);
			}

			GameCanvas.drawSprite(g, 54, 0, barX, barBottom - barTileHeight, false);
			if (HG.menuMaxScroll > HG.menuHeight) {
				short thumbHeight = HG.layoutData[56][4];
				GameCanvas.drawSprite(g, 56, 0, barX + 3, -HG.menuScroll * (barBottom - barTop - thumbHeight) / (HG.menuMaxScroll - HG.menuHeight) + barTop, false);
			}
		}

		return headerBottom;
	}

	static int getFontHeight(int fontIndex) {
		return (byte)(GameCanvas.fontMetrics[fontIndex] >> 16);
	}

	static void drawText(Graphics g, String text, int x, int y, int fontIndex, int flags, int style, int primaryColor, int secondaryColor) {
		if (text == null) {
			return;
		}
		if (flags >= 255) {
			flags = 0;
		}
		Font font = GameCanvas.fonts[fontIndex];
		g.setFont(font);
		if ((flags & 4) == 4) {
			y -= getFontHeight(fontIndex) >> 1;
		}
		if ((flags & 1) == 1) {
			x -= font.stringWidth(text) >> 1;
		} else if ((flags & 2) == 2) {
			x -= font.stringWidth(text);
		}
		int textY = y + ((byte) (GameCanvas.fontMetrics[fontIndex] >> 8) + 1);
		int textX = x + (byte) GameCanvas.fontMetrics[fontIndex];
		switch (style) {
		case 3:
			g.setColor(secondaryColor);
			g.drawString(text, textX - 1, textY - 1, 20);
			g.drawString(text, textX + 1, textY - 1, 20);
			g.drawString(text, textX + 1, textY + 1, 20);
			g.drawString(text, textX - 1, textY + 1, 20);
			g.drawString(text, textX, textY - 1, 20);
			g.drawString(text, textX, textY + 1, 20);
			g.drawString(text, textX - 1, textY, 20);
			g.drawString(text, textX + 1, textY, 20);
			break;
		case 2:
			g.setColor(primaryColor);
			g.drawString(text, textX + 1, textY + 1, 20);
			g.setColor(secondaryColor);
			g.drawString(text, textX, textY, 20);
			return;
		case 1:
			g.setColor(secondaryColor);
			g.drawString(text, textX + 1, textY + 1, 20);
			break;
		}
		g.setColor(primaryColor);
		g.drawString(text, textX, textY, 20);
	}

	private static void drawDeathMarkers(Graphics g) {
		GameCanvas.deathMarkerCount = 0;

		for(int i = 0; i < GameCanvas.deathMarkers.length; ++i) {
			short col = (short)GameCanvas.deathMarkers[i][0];
			short row = (short)(GameCanvas.deathMarkers[i][0] >> 16);

			if (col != 0 && isCellVisible(col, row, getActiveIndex()) && col >= GameCanvas.viewX && col <= GameCanvas.viewX + (GameCanvas.screenWidth / 25 + 1) && row >= GameCanvas.viewY && row <= GameCanvas.viewY + (GameCanvas.screenHeight / 32 + 1)) {
				int cellX = (col - GameCanvas.viewX) * 25 - 7;
				int cellY = (row - GameCanvas.viewY << 5) + ((col & 1) == 1 ? 16 : 0) - 16;
				int markerX = cellX + (32 - HG.layoutData[33][3] >> 1);
				int markerY = cellY + (32 - HG.layoutData[33][4] >> 1);
				GameCanvas.drawSprite(g, 33, 0, markerX, markerY, false);
				// deathMarkers[i][2] is the smoke frame. It advances every second frame, and
				// deathMarkerCount counts markers still animating this frame.
				if (GameCanvas.deathMarkers[i][2] < HG.layoutData[35][1]) {
					GameCanvas.drawSprite(g, 35, GameCanvas.deathMarkers[i][2], markerX, markerY, false);
					++GameCanvas.deathMarkerCount;
					if (GameCanvas.frameCounter % 2 == 0) {
						++GameCanvas.deathMarkers[i][2];
						if (GameCanvas.deathMarkers[i][2] >= HG.layoutData[35][1]) {
							--GameCanvas.deathMarkerCount;
						}
					}
				}
			}
		}

	}

	public static final boolean fireTrigger(int type, int x, int y, int value, boolean runNow) {
		// Triggers do not fire or run when the low 4 bits of gameMode equal 3, or before a level
		// has loaded its trigger records.
		if ((GameCanvas.gameMode & 15) == 3 || scriptStates == null) {
			return false;
		} else {
			boolean started = false;
			int index = scriptStates.length;

			while (--index >= 0) {
				int[] trigger;
				if ((trigger = scriptStates[index])[0] == type && trigger[2] == x && trigger[3] == y && trigger[4] == value && trigger[1] == 1) {
					int[] slot = null;

					int slotIndex = 4;
					while (--slotIndex >= 0) {
						if (slots[slotIndex][0] == 0) {
							slot = slots[slotIndex];
							break;
						}
					}

					if (slot == null) {
						return started;
					}

					slot[0] = 1;
					slot[1] = index;
					slot[2] = trigger[5];
					slot[3] = 0;
					slot[4] = 0;
					slot[7] = 8;
					// runNow runs the first step immediately. updateScripts keeps running the slot
					// while field 0 is non-zero.
					if (runNow) {
						runScript(slot);
					}
					started = true;
				}
			}

			return started;
		}
	}

	public static final void updateScripts() {
		if (scriptStates != null && scriptStates.length > 0 && (GameCanvas.gameMode & 15) != 3) {
			int slotIndex = 4;

			while (--slotIndex >= 0) {
				int[] slot;
				if ((slot = slots[slotIndex])[0] != 0) {
					runScript(slot);
				}
			}
		}
	}


    // Runs a script until it waits, yields or reaches the end of its code.
    // state: [0] active, [1] script slot, [2] code index, [3] pc, [4] opcode,
    // [5] first argument, [6] second argument, [7] stack pointer; the stack follows in the same array.
    private static void runScript(int[] state) {
        int[] script = scriptStates[state[1]];
        byte[] code = scriptCode[state[2]];
        int pc = state[3];
        int opcode = state[4];
        int arg1 = state[5];
        int arg2 = state[6];
        int sp = state[7];
        int finished = 0;
        int suspend = 0;

        do {
            if(opcode == 0) {
                if(pc >= code.length) {
                    finished = 1;
                    break;
                }

                switch(opcode = code[pc++]) {
                    case 1:
                    case 49:
                    case 52:
                    case 53:
                    case 55:
                    case 66:
                    case 67:
                    case 85:
                    case 86:
                    case 88:
                    case 89:
                    case 98:
                        arg1 = code[pc++];
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 34:
                    case 84:
                        arg1 = code[pc++] << 8 & 0xff00 | code[pc++] & 0xff;
                        break;
                    case 40:
                    case 41:
                        arg1 = code[pc++] << 16 & 0xff0000 | (code[pc++] << 8 & 0xff00 | code[pc++] & 0xff);
                        arg2 = code[pc++];
                        break;
                    case 50:
                    case 51:
                    case 54:
                    case 56:
                    case 57:
                    case 87:
                        arg1 = code[pc++];
                        arg2 = code[pc++];
                        break;
                    case 81:
                        arg1 = code[pc++] << 16 & 0xff0000 | (code[pc++] << 8 & 0xff00 | code[pc++] & 0xff);
                        break;
                    default:
                        break;
                }
            }

            int advance = 1;
            switch(opcode) {
                case 1:
                    if(--arg1 >= 0) {
                        advance = 0;
                        suspend = 1;
                    }
                    break;
                case 17:
                    pc = arg1;
                    break;
                case 18:
                    sp--;
                    if(state[sp] != 0) {
                        pc = arg1;
                    }
                    break;
                case 19:
                    sp--;
                    if(state[sp] == 0) {
                        pc = arg1;
                    }
                    break;
                case 20:
                    sp--;
                    if(state[sp] < 0) {
                        pc = arg1;
                    }
                    break;
                case 21:
                    sp--;
                    if(state[sp] > 0) {
                        pc = arg1;
                    }
                    break;
                case 33:
                    sp--;
                    arg1 = state[sp];
                case 34:
                    {
                        sp--;
                        arg2 = state[sp];
                        int result = 0;
                        if(arg2 > arg1) {
                            result = 1;
                        }
                        else if(arg2 < arg1) {
                            result = -1;
                        }

                        state[sp++] = result;
                        break;
                    }
                case 41:
                    {
                        int buildingCount = GameCanvas.buildings.length / 9;
                        int found = 0;
                        for(int index = 0; index < buildingCount; index++) {
                            // beginTurn matches field 2 against the current player. This pushes 1
                            // when some building with field 2 equal to arg2 has field 3 equal to
                            // arg1.
                            if(GameCanvas.buildings[index * 9 + 3] == arg1 && GameCanvas.buildings[index * 9 + 2] == arg2) {
                                found = 1;
                                break;
                            }
                        }

                        state[sp++] = found;
                        break;
                    }
                case 42:
                    state[sp++] = GameCanvas.eventFlags[GameCanvas.scenarioIndex] ? 1 : 0;
                    break;
                case 49:
                    {
                        int result = 0;
                        switch(arg1) {
                            case 0:
                                result = GameCanvas.turnNumber;
                                break;
                            case 1:
                                result = GameCanvas.money[0];
                                break;
                            case 2:
                                result = scriptCounter;
                                break;
                            default:
                                break;
                        }

                        state[sp++] = result;
                        break;
                    }
                case 50:
                    switch(arg1) {
                        case 0:
                            GameCanvas.turnNumber = arg2;
                            break;
                        case 1:
                            GameCanvas.money[0] = arg2;
                            break;
                        case 2:
                            scriptCounter = arg2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 51:
                    switch(arg1) {
                        case 0:
                            GameCanvas.turnNumber += arg2;
                            break;
                        case 1:
                            GameCanvas.money[0] += arg2;
                            break;
                        case 2:
                            scriptCounter += arg2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 53:
                    {
                        int buildingCount = GameCanvas.buildings.length / 9;
                        int count = 0;
                        for(int index = 0; index < buildingCount; index++) {
                            if(GameCanvas.buildings[index * 9 + 2] == arg1) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 54:
                    {
                        int objectCount = GameCanvas.units[arg1].length / 22;
                        int count = 0;
                        for(int index = 0; index < objectCount; index++) {
                            // object handles keep the list in the low 16 bits and the entry in the high 16 bits
                            int handle = (short) arg1 & 0xffff | (short) index << 16 & ~0xffff;
                            if(GameCanvas.unitTypes[GameCanvas.units[(short) handle][(short) (handle >> 16) * 22 + 2] * 18 + 1] == arg2) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 55:
                    {
                        int objectCount = GameCanvas.units[arg1].length / 22;
                        int count = 0;
                        for(int index = 0; index < objectCount; index++) {
                            int handle = (short) arg1 & 0xffff | (short) index << 16 & ~0xffff;
                            if(GameCanvas.units[(short) handle][(short) (handle >> 16) * 22 + 7] != -1) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 56:
                    {
                        int objectCount = GameCanvas.units[arg1].length / 22;
                        int count = 0;
                        for(int index = 0; index < objectCount; index++) {
                            int handle = (short) arg1 & 0xffff | (short) index << 16 & ~0xffff;
                            if(GameCanvas.units[(short) handle][(short) (handle >> 16) * 22 + 2] == arg2) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 57:
                    {
                        int count = 0;
                        int objectCount = GameCanvas.units[arg1].length / 22;
                        for(int index = 0; index < objectCount; index++) {
                            int handle = (short) arg1 & 0xffff | (short) index << 16 & ~0xffff;
                            if(GameCanvas.units[(short) handle][(short) (handle >> 16) * 22 + 4] == arg2) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 65:
                    script[1] = 0;
                    break;
                case 66:
                    scriptStates[arg1][1] = 0;
                    break;
                case 67:
                    scriptStates[arg1][1] = 1;
                    break;
                case 81:
                    if(!HG.menuOpen && !HG.menuActive && GameCanvas.pendingEvent < 0 && !GameCanvas.eventActive) {
                        GameCanvas.eventReady = false;
                        GameCanvas.dialogId = 26;
                        if(GameCanvas.eventActive) {
                            GameCanvas.pendingEvent = arg1;
                        }
                        else {
                            HG.screenData[26][4] = arg1;
                            GameCanvas.pendingEvent = -1;
                        }

                        GameCanvas.eventActive = true;
                    }
                    else {
                        advance = 0;
                    }

                    suspend = 1;
                    break;
                case 82:
                    if(!HG.menuOpen && !HG.menuActive && GameCanvas.pendingEvent < 0 && !GameCanvas.eventActive) {
                        completeLevel();
                        break;
                    }

                    advance = 0;
                    suspend = 1;
                    break;
                case 83:
                    if(!HG.menuOpen && !HG.menuActive && GameCanvas.pendingEvent < 0 && !GameCanvas.eventActive) {
                        loseLevel();
                        break;
                    }

                    advance = 0;
                    suspend = 1;
                    break;
                case 84:
                    GameCanvas.money[0] += arg1;
                    break;
                case 85:
                    if(GameCanvas.gameMode == 1) {
                        GameCanvas.campaignStats[3]++;
                    }
                    break;
                case 87:
                    GameCanvas.scriptVars[arg1] = (byte)arg2;
                    break;
                case 98:
                    if(!HG.menuOpen && !HG.menuActive && GameCanvas.pendingEvent < 0 && !GameCanvas.eventActive) {
                        HG.stopAllSounds();
                        HG.playSoundGroup(arg1);
                        break;
                    }

                    advance = 0;
                    suspend = 1;
                    break;
                default:
                    break;
            }

            if(advance != 0) {
                opcode = 0;
            }
        } while(suspend == 0);

        if(finished != 0) {
            state[0] = 0;
            return;
        }

        state[3] = pc;
        state[4] = opcode;
        state[5] = arg1;
        state[6] = arg2;
    }

    private static void completeLevel() {
        GameCanvas.levelFinished = true;
        // Past the turn limit only levelFinished is set, and nothing else changes.
        if(GameCanvas.turnNumber <= GameCanvas.turnLimit) {
            if(GameCanvas.gameMode == 1) {
                GameCanvas.campaignStats[2]++;
                // In mode 1, campaignStats[1] rises on every finished level, won or lost, while
                // campaignStats[2] rises only on a win.
                GameCanvas.campaignStats[1]++;
                // After this, scenarioStats refers to the same array as campaignStats.
                GameCanvas.scenarioStats = GameCanvas.campaignStats;
                saveStats();
            }

            HG.menuStack.removeAllElements();
            HG.closeMenu(true);
            HG.screenStack.removeAllElements();
            HG.menuOpen = false;
            HG.currentScreen = -1;
            GameCanvas.pendingEvent = -1;
            GameCanvas.dialogId = -1;
            GameCanvas.eventActive = false;
            GameCanvas.selectedIndex = -1;
            GameCanvas.returnState = 8;
            if(GameCanvas.gameMode == 1 && GameCanvas.scenarioIndex < 12) {
                GameCanvas.scenarioMask |= 1 << GameCanvas.scenarioIndex;
                HG.setSettingByte(5, GameCanvas.scenarioMask);
                HG.saveSettings();
            }

            GameCanvas.scenarioIndex++;
            if(GameCanvas.gameMode == 4) {
                // In mode 4 without showTutorial, this shows menu 10 and skips the change to
                // state 17.
                if(!GameCanvas.showTutorial) {
                    HG.openMenu(10);
                    HG.menuActive = true;
                    return;
                }
            }
            else if(GameCanvas.gameMode == 2 && GameCanvas.campaignId <= 0) {
                deleteRecord(5);
            }
            else if(GameCanvas.gameMode == 3) {
                deleteRecord(6);
            }
            else if(GameCanvas.gameMode == 1 && GameCanvas.campaignId <= 0 && GameCanvas.scenarioIndex < 12) {
                snapshotCarriedUnits();
                GameCanvas.unitsUpdated = true;
            }

            HG.handleCommand(17);
            return;
        }
    }

    public static void loseLevel() {
        GameCanvas.levelFinished = true;
        if(GameCanvas.gameMode == 1) {
            GameCanvas.campaignStats[1]++;
            GameCanvas.scenarioStats = GameCanvas.campaignStats;
            saveStats();
        }

        HG.handleCommand(30);
    }

    static int createQueue(int size) {
        int[][] queue = new int[size][2];

        for(int index = 0; index < size; ++index) {
            queue[index][0] = -1;
        }

        animationQueues.addElement(queue);
        return animationQueues.size() - 1;
    }

    static void addToQueue(int queueIndex, int animation, int handle) {
        int[][] queue = (int[][])animationQueues.elementAt(queueIndex);

        for(int index = 0; index < queue.length; ++index) {
            if(queue[index][0] == -1) {
                queue[index][0] = animation;
                queue[index][1] = handle;
                return;
            }
        }
    }

    static void startQueue(int queueIndex) {
        int[][] queue = (int[][])animationQueues.elementAt(queueIndex);
        setObjectAnimation(queue[0][0], queue[0][1]);
    }

    // Advances every queue; returns true when all of them are idle.
    static boolean updateQueues() {
        boolean done = true;

        for(int queueIndex = 0; queueIndex < animationQueues.size(); ++queueIndex) {
            int[][] queue = (int[][])animationQueues.elementAt(queueIndex);
            int index = 0;

            while(index < queue.length) {
                if(queue[index][0] < 0) {
                    ++index;
                    continue;
                }

                if(advanceObjectAnimation(queue[index][1])) {
                    if(index + 1 < queue.length) {
                        queue[index][0] = -1;
                        setObjectAnimation(queue[index + 1][0], queue[index + 1][1]);
                        done = false;
                    }
                    else {
                        animationQueues.removeElementAt(queueIndex);
                        queueIndex--;
                    }
                }
                else {
                    done = false;
                }
                break;
            }
        }

        return done;
    }

    private static void setObjectAnimation(int animation, int handle) {
        if(handle < 0) {
            return;
        }

        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] = (short)animation & 0xffff;
        switch(animation) {
            case 1:
                HG.playSoundGroup(GameCanvas.unitTypes[GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 2] * 18 + 17]);
                break;
            case 3:
                GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = 196608;
                if(HG.getSettingFlag(1) && HG.getSettingFlag(1)) {
                    Display.getDisplay(HG.instance).vibrate(500);
                    return;
                }
                return;
            case 5:
                GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] = 1;
                HG.playSoundGroup(11);
                break;
            default:
                break;
        }

        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = 0;
    }

    // Slot 18 holds the animation in the low half and its frame in the high half;
    // slot 19 holds the tick counter in the low half and extra state in the high half.
    private static boolean advanceObjectAnimation(int handle) {
        if(handle < 0) {
            return true;
        }

        short animation = (short)GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18];
        int frame = (short)(GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] >> 16);
        // unitTypes holds 18 ints per type. Field 0 is the type's first animation in
        // HG.layoutData; animation 2 uses +9 and animation 1 uses +18, and element [1] of each is
        // its frame count.
        int baseAnimation = GameCanvas.unitTypes[GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 2] * 18];
        switch(animation) {
            case 1:
                {
                    int ticks = (short)GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19];
                    if(++ticks == 3) {
                        short frameCount = HG.layoutData[baseAnimation + 18][1];
                        int loops = (short)(GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] >> 16);
                        if(++frame == frameCount) {
                            loops++;
                            frame = 0;
                            if(loops == 2) {
                                GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] = 0;
                                GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = -GameCanvas.randomRange(10, 40);
                                return true;
                            }
                        }

                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)frame << 16 & ~0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = 0 | (short)loops << 16 & ~0xffff;
                    }
                    else {
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] &= ~0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] |= (short)ticks & 0xffff;
                    }

                    return false;
                }
            case 2:
                {
                    if((GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 21] & 0x20) == 0) {
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] = 0;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = -GameCanvas.randomRange(10, 40);
                        return true;
                    }

                    int ticks = GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19];
                    if(++ticks == 2) {
                        short frameCount = HG.layoutData[baseAnimation + 9][1];
                        if(++frame == frameCount) {
                            frame = 0;
                        }

                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = 0;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)frame << 16 & ~0xffff;
                    }
                    else {
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = ticks;
                    }

                    return false;
                }
            case 3:
                {
                    int ticks = (short)GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19];
                    if(++ticks == 1) {
                        short step = (short)(GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] >> 16);
                        int offset = frame + step;
                        int nextTicks = 0;
                        if(offset >= 15) {
                            GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] &= 0xffff;
                            GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] |= (short)-step << 16 & ~0xffff;
                            nextTicks = -5;
                        }
                        else if(offset <= 0) {
                            GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] = 0;
                            return true;
                        }

                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] &= ~0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] |= (short)nextTicks & 0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)offset << 16 & ~0xffff;
                    }
                    else {
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] &= ~0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] |= (short)ticks & 0xffff;
                    }

                    return false;
                }
            case 4:
                {
                    int ticks = GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19];
                    if(++ticks == 1) {
                        if(++frame >= 20) {
                            GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] = 0;
                            return true;
                        }

                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = 0;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)frame << 16 & ~0xffff;
                    }
                    else {
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = ticks;
                    }

                    return false;
                }
            default:
                {
                    int ticks = GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19];
                    if(++ticks >= 3) {
                        frame++;
                        int nextTicks;
                        if(frame == HG.layoutData[baseAnimation][1]) {
                            frame = 0;
                            nextTicks = -GameCanvas.randomRange(10, 40);
                        }
                        else {
                            nextTicks = 0;
                        }

                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = nextTicks;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)frame << 16 & ~0xffff;
                    }
                    else {
                        GameCanvas.units[(short)handle][(short)(handle >> 16) * 22 + 19] = ticks;
                    }

                    return true;
                }
        }
    }

    public static void beginTurn() {
        int buildingCount = GameCanvas.buildings.length / 9;
        GameCanvas.income = 0;
        GameCanvas.selectedX = -1;
        GameCanvas.selectedY = -1;
        if(GameCanvas.currentPlayer == 0 && GameCanvas.gameMode == 3) {
            ++GameCanvas.turnNumber;
        }

        if(GameCanvas.currentPlayer == 0 && GameCanvas.gameMode != 3) {
            GameCanvas.viewX = GameCanvas.cursorX[GameCanvas.currentPlayer] - (GameCanvas.screenWidth / 25 + 1) / 2;
            GameCanvas.viewY = GameCanvas.cursorY[GameCanvas.currentPlayer] - (GameCanvas.screenHeight / 32 + 1) / 2;
            clampCamera();
        }

        for(int index = 0; index < buildingCount; ++index) {
            if(GameCanvas.buildings[index * 9 + 2] == GameCanvas.currentPlayer) {
                // Flag value 1 in field 8 marks a pending upgrade. The building becomes
                // buildingTypes[type*9+6], the flag is cleared, and the building earns nothing
                // this turn.
                // The upgrade comes first so healing is capped by the new type's maximum.
                int upgraded = (GameCanvas.buildings[index * 9 + 8] & 1) > 0 ? 1 : 0;
                if(upgraded != 0) {
                    int newType = GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 6];
                    GameCanvas.buildings[index * 9 + 4] = newType;
                    GameCanvas.buildings[index * 9 + 8]--;
                }

                if(upgraded == 0) {
                    int healthPercent = GameCanvas.buildings[index * 9 + 5] * 100 / GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 3];
                    GameCanvas.income += GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 2] * healthPercent / 100;
                }

                if((GameCanvas.buildings[index * 9 + 8] & 2) > 0) {
                    GameCanvas.buildings[index * 9 + 8] -= 2;
                }
                else if(GameCanvas.buildings[index * 9 + 5] < GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 3]) {
                    GameCanvas.buildings[index * 9 + 5] += GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 4];
                    if(GameCanvas.buildings[index * 9 + 5] > GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 3]) {
                        GameCanvas.buildings[index * 9 + 5] = GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 3];
                    }
                }
            }
        }

        if(GameCanvas.gameMode == 3 && GameCanvas.turnNumber > 1 || GameCanvas.gameMode != 3) {
            GameCanvas.money[GameCanvas.currentPlayer] += GameCanvas.income;
        }

        updateEntities(GameCanvas.currentPlayer, false);
        if(GameCanvas.gameMode != 3 && GameCanvas.currentPlayer != 0) {
            GameCanvas.selectedUnit = -1;
            return;
        }
    }

    static void restoreUnits(boolean newRound) {
        if(newRound) {
            int equipmentCount = GameCanvas.equipment.length / 10;

            for(int index = 0; index < equipmentCount; ++index) {
                // At a new round, flag value 1 of field 9 is cleared on every equipment entry.
                if((GameCanvas.equipment[index * 10 + 9] & 1) > 0) {
                    GameCanvas.equipment[index * 10 + 9]--;
                }
            }

            for(int player = 0; player < 2; ++player) {
                updateEntities(player, true);
            }
        }

        int buildingCount = GameCanvas.buildings.length / 9;

        // Every building returns to its type's maximum health whether or not a new round starts.
        for(int index = 0; index < buildingCount; ++index) {
            GameCanvas.buildings[index * 9 + 5] = GameCanvas.buildingTypes[GameCanvas.buildings[index * 9 + 4] * 9 + 3];
        }
    }


   private static void updateEntities(int side, boolean isNewDay) {
      int len = GameCanvas.units[side].length / 22;

      for(int i = 0; i < len; ++i) {
         int uIndex = (short)side & '\uffff' | (short)i << 16 & -65536;
         if((GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] & 4) > 0) {
            GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] -= 4;
         }

         if((GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] & 128) > 0) {
            GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] -= 128;
         }

         if((GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] & 64) > 0) {
            GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] -= 64;
         }

         GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -4] = getMovePoints(uIndex);
         if(isNewDay) {
            GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -1] = GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 2];
            GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -10] = getMaxHealth(uIndex);
            // Stores the negated result of GameCanvas.randomRange(10, 40).
            GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -2] = -GameCanvas.randomRange(10, 40);
            GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -3] &= '\uffff';
            int equipmentSlot = GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -14];
            // A negative index means there is no entry in GameCanvas.equipment to mark.
            if(equipmentSlot >= 0) {
               GameCanvas.equipment[equipmentSlot * 10 + 9] |= 1;
            }

            // Layer 2 of mapLayers is indexed with the field at -20 first and the field at -21
            // second.
            int terrainTile = GameCanvas.mapLayers[2][GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -20]][GameCanvas.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -21]];
            if(terrainTile == 8) {
               substituteUnit(uIndex);
            }

            // aiGroups is sized to the largest value of field -13 on this side plus one, so
            // every such value is a valid row index.
            if(GameCanvas.gameMode != 3 && side != 0) {
               int maxGroup = 0;
               int lenx = GameCanvas.units[side].length / 22;
               int j = 0;

               while(true) {
                  if(j >= lenx) {
                     ++maxGroup;
                     aiGroups = new int[maxGroup][10];
                     resetGroups(true);
                     break;
                  }

                  int memberRef = (short)side & '\uffff' | (short)j << 16 & -65536;
                  if(GameCanvas.units[(short)memberRef][(short)(memberRef >> 16) * 22 + 21 + -13] > maxGroup) {
                     maxGroup = GameCanvas.units[(short)memberRef][(short)(memberRef >> 16) * 22 + 21 + -13];
                  }

                  ++j;
               }
            }
         }
      }

   }

   // Keeps rolling hashes of the recent key presses; a hash that matches a known code triggers its effect.
   static final void handleKey(int key) {
      hashIndex = (hashIndex + 1) % 8;
      distances[hashIndex] = 889855;

      for(int i = 0; i < 8; ++i) {
         int num;
         switch(key) {
         case -4:
            num = 12;
            break;
         case -3:
            num = 11;
            break;
         case -2:
            num = 10;
            break;
         case -1:
            num = 9;
            break;
         case 49:
            num = 0;
            break;
         case 50:
            num = 1;
            break;
         case 51:
            num = 2;
            break;
         case 52:
            num = 3;
            break;
         case 53:
            num = 4;
            break;
         case 54:
            num = 5;
            break;
         case 55:
            num = 6;
            break;
         case 56:
            num = 7;
            break;
         case 57:
            num = 8;
            break;
         default:
            return;
         }

         distances[i] = (distances[i] << 4 ^ num) & -536870913;
         boolean isCheatCode = true;
         switch(distances[i]) {
         case -1811991727:
            for(int k = 0, count = GameCanvas.units[GameCanvas.currentPlayer].length / 22; k < count; ++k) {
               int unitRef = (short)GameCanvas.currentPlayer & '\uffff' | (short)k << 16 & -65536;
               if((GameCanvas.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21] & 4) > 0) {
                  GameCanvas.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21] -= 4;
               }
               GameCanvas.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -4] = getMovePoints(unitRef);
            }
            break;
         case -751745272:
            for(int bit = 0; bit < 12; ++bit) {
               GameCanvas.scenarioMask |= 1 << bit;
            }

            for(int k = 0; k < 3; ++k) {
               HG.setSettingByte(5, GameCanvas.scenarioMask);
            }

            HG.saveSettings();
            break;
         case -751741578:
            for(int index = 0; index < GameCanvas.counters.length; ++index) {
               GameCanvas.counters[index] = 50;
            }
            break;
         case -751598768:
            GameCanvas.scenarioIndex = GameCanvas.levelCount;
            completeLevel();
            break;
         case -550297262:
            GameCanvas.money[GameCanvas.currentPlayer] += 10000;    //==增加奖金===//
            break;
         case -550297210:
            ++GameCanvas.scenarioIndex;
            if(GameCanvas.gameMode == 4 && GameCanvas.scenarioIndex >= GameCanvas.levelCount) {
               GameCanvas.scenarioIndex = GameCanvas.levelCount - 1;
            }
            break;
         case 287782176:
            for(int k = 0, count = GameCanvas.units[GameCanvas.currentPlayer].length / 22; k < count; ++k) {
               int unitRef = (short)GameCanvas.currentPlayer & '\uffff' | (short)k << 16 & -65536;
               GameCanvas.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -10] = 1;
            }
            break;
         case 287782177:
            for(int k = 0, count = GameCanvas.units[GameCanvas.currentPlayer ^ 1].length / 22; k < count; ++k) {
               int unitRef = (short)(GameCanvas.currentPlayer ^ 1) & '\uffff' | (short)k << 16 & -65536;
               GameCanvas.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -10] = 1;
            }
            break;
         case 320041810:
            debugEnabled = !debugEnabled;
            break;
         case 322196834:
            loseLevel();
            break;
         case 325149221:
            if(revealAll) {
               revealAll = false;
            } else {
               revealAll = true;
            }
            break;
         case 355885909:
            GameCanvas.scenarioIndex = GameCanvas.levelCount;
            GameCanvas.gameState = 9;
            completeLevel();
            break;
         case 357725010:
            for(int k = 0, count = GameCanvas.units[GameCanvas.currentPlayer].length / 22; k < count; ++k) {
               int unitRef = (short)GameCanvas.currentPlayer & '\uffff' | (short)k << 16 & -65536;
               GameCanvas.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -10] = getMaxHealth(unitRef);
            }
            break;
         case 536032885:
            for(int k = 0, count = GameCanvas.units[GameCanvas.currentPlayer].length / 22; k < count; ++k) {
               int unitRef = (short)GameCanvas.currentPlayer & '\uffff' | (short)k << 16 & -65536;
               GameCanvas.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -4] = GameCanvas.unitTypes[GameCanvas.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 2] * 18 + 11];
            }
            break;
         default:
            isCheatCode = false;
         }

         if(isCheatCode) {
            if(HG.getSettingFlag(1)) {
               if(HG.getSettingFlag(1)) {
                  Display.getDisplay(HG.instance).vibrate(100);
               }
            }

            for(i = 0; i < 8; ++i) {
               distances[i] = 889855;
            }
            break;
         }
      }

   }


	// Draws the info panel of a unit (unit >= 0) or of the type unitType (unit < 0); with a null
	// Graphics only the height is measured. Returns the height the panel takes.
	static int drawUnitPanel(Graphics g, int unit, int unitType, int y)
	{
		int startY = y;
		int x = HG.drawX + 5;

		int iconId, type, labelId;
		if (unit >= 0) {
			iconId = GameCanvas.unitTypes[GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] * 18];
			type = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2];
			labelId = GameCanvas.unitTypes[GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] * 18 + 3];
		} else {
			iconId = GameCanvas.unitTypes[unitType * 18];
			type = unitType;
			labelId = GameCanvas.unitTypes[unitType * 18 + 3];
		}

		// Text is wrapped again only when the label changes.
		if (labelId != cachedLabelId) {
			cachedLabelId = labelId;
			labels = HG.wrapText(HG.getText(labelId), GameCanvas.fonts[2], HG.clipRight - HG.drawX, 0);
		}

		if (g != null) {
			y += 2;
			GameCanvas.drawSpriteClipped(g, iconId, 5 * HG.layoutData[iconId][1], x, y, HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
			HG.drawUnitStats(g, unit, type, x + HG.layoutData[iconId][3] + 5, HG.clipRight, y,
					y + HG.layoutData[iconId][4], HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight, false, 18);
			y += HG.layoutData[iconId][4] + 7;

			g.setClip(0, HG.drawY, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(GameCanvas.colors[3]);
			g.drawLine(HG.drawX, y, HG.clipRight, y);
			y += 7;

			int saveX = HG.drawX, saveY = HG.drawY, saveW = GameCanvas.screenWidth, saveH = HG.clipHeight;

			g.setClip(0, saveY, saveW, saveH);
			for (int i = 0; i < labels.length; i++) {
				drawText(g, labels[i], HG.drawX, y, 2, 0, 0, GameCanvas.colors[3], GameCanvas.colors[3]);
				y += getFontHeight(2);
			}

			if (unit >= 0) {
				int slot = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7];
				if ((GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] & 2) > 0) {
					g.setClip(saveX, saveY, saveW, saveH);
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] -= 2;
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 20];
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7] = -1;
					y += 7;
					g.drawLine(HG.drawX, y, HG.clipRight, y);
					y += 2;
					g.drawLine(HG.drawX, y, HG.clipRight, y);
					y += 7;
					y += drawUnitPanel(g, unit, unitType, y);
					// Recomputes the substituted type from the restored one the same way substituteUnit
					// does, then puts the flag and field 7 back. The record is left as it was
					// found, but the label cache now holds the stored type's text.
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] = GameCanvas.unitTypes[GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] * 18 + 15];
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] |= 2;
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7] = slot;
				}
				if (slot >= 0) {
					g.setClip(0, saveY, saveW, saveH);
					int left = HG.drawX;
					y += 7;
					g.drawLine(left, y, HG.clipRight, y);
					y += 2;
					g.drawLine(left, y, HG.clipRight, y);
					y += 7;
					GameCanvas.drawSpriteClipped(g, 52, GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 3], left, y, saveX, saveY, saveW, saveH);
					int textX = left + (HG.layoutData[iconId][3] + 5);

					g.setClip(0, saveY, saveW, saveH);
					HG.setRegion(1, textX, y, HG.clipRight - textX, getFontHeight(2) << 1, 273);
					HG.drawTextItem(HG.getText(GameCanvas.equipment[slot * 10]), 1, 2, g, 0, GameCanvas.colors[3], GameCanvas.colors[3]);
					y += getFontHeight(2);
					HG.drawEquipmentStats(g, slot, textX, HG.clipRight, y, HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight, false);
				}
			}
		} else {
			y += 2;
			y += HG.layoutData[iconId][4] + 7 + 7 + labels.length * getFontHeight(2);

			if (unit >= 0) {
				int slot = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7];
				if ((GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] & 2) > 0) {
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] -= 2;
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 20];
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7] = -1;
					y += 7 + 7 + drawUnitPanel(null, unit, unitType, y);
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] = GameCanvas.unitTypes[GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] * 18 + 15];
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] |= 2;
					GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7] = slot;
				}
				if (slot >= 0) {
					y += 7 + 7 + HG.layoutData[52][4] + 5;
				}
			}
		}

		return y - startY + 7;
	}

	static boolean markAttackTargets(int targetSide, int sourceUnit)
	{
		boolean found = false;

		if (sourceUnit == -1) {
			int unitCount = GameCanvas.units[targetSide].length / 22;
			for (int i = 0; i < unitCount; i++) {
				// Builds a handle with record array targetSide in the low 16 bits and entry i in the
				// high 16 bits. For example, targetSide 1 and i 3 give 0x00030001. (short)
				// sign-extends, so both parts must stay below 32768.
				int obj = (short) targetSide & 0xffff | (short) i << 16 & ~0xffff;
				if ((GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] & 8) > 0)
					GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] -= 8;
			}
			int buildingCount = GameCanvas.buildings.length / 9;
			for (int i = 0; i < buildingCount; i++) {
				if ((GameCanvas.buildings[i * 9 + 8] & 4) > 0)
					GameCanvas.buildings[i * 9 + 8] -= 4;
			}
		} else {
			if ((GameCanvas.unitTypes[GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 14] & 1) == 0)
				return false;

			int srcX = GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22];
			int srcY = GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 1];
			int unitCount = GameCanvas.units[targetSide].length / 22;

			for (int i = 0; i < unitCount; i++) {
				int obj = (short) targetSide & 0xffff | (short) i << 16 & ~0xffff;
				// Old attack marks are cleared before re-evaluation, so units now out of range lose
				// them.
				if ((GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] & 8) > 0)
					GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] -= 8;

				int x = GameCanvas.units[(short) obj][(short) (obj >> 16) * 22];
				int y = GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 1];
				int dist = hexDistance(srcX, srcY, x, y);

				// Both terrain bytes are read as signed, so a low byte of 0x80 to 0xFF counts as
				// negative and fails the > 0 test. tileStates is indexed [player][y][x].
				if (((byte) GameCanvas.tileStates[GameCanvas.currentPlayer][y][x] > 0 || (byte) (GameCanvas.tileStates[GameCanvas.currentPlayer][y][x] >> 8) == 1 || dist <= getSightRange(sourceUnit))
					&& dist <= getAttackRange(sourceUnit)) {

					// Damage preview for an exchange between sourceUnit and obj
					int atkDmg = getUnitStatByType(sourceUnit, GameCanvas.unitTypes[GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 2] * 18 + 1])
					             * getHealthFactor(sourceUnit) * 25 / 100;
					int atkRed = (getUnitStatByType(sourceUnit, GameCanvas.unitTypes[GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 2] * 18 + 1])
					             + getUnitDefenseRating(sourceUnit)) * getHealthFactor(sourceUnit) / 100;
					int defDmg = getUnitStatByType(obj, GameCanvas.unitTypes[GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 1])
					             * getHealthFactor(obj) * 25 / 100;
					int defRed = (getUnitStatByType(obj, GameCanvas.unitTypes[GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 1])
					             + getUnitDefenseRating(obj)) * getHealthFactor(obj) / 100;
					if (atkRed == 0) atkRed = 1;
					if (defRed == 0) defRed = 1;
					int dealt = atkDmg / defRed;
					int received = defDmg / atkRed;
					if (dealt <= 0) dealt = 1;
					if (received <= 0) received = 1;
					if (dealt > GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 11])
						dealt = GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 11];
					if (received > GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 11])
						received = GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 11];

					int combatDist = hexDistance(GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22],
							GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 1],
							GameCanvas.units[(short) obj][(short) (obj >> 16) * 22],
							GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 1]);
					if (combatDist > getAttackRange(sourceUnit))
						dealt = 0;
					if (combatDist > getAttackRange(obj))
						received = 0;

					GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] |= 8;
					GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 15] = received;
					GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 16] = dealt;
					GameCanvas.actionMode = 3;
					found = true;
				}
			}

			if (GameCanvas.unitTypes[GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 9] > 0) {
				int buildingCount = GameCanvas.buildings.length / 9;
				for (int i = 0; i < buildingCount; i++) {
					if (GameCanvas.buildings[i * 9 + 2]
					    != GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 3]) {
						getObjectCells(i);
						// Field 6 is rebuilt as a bitmask over the entries getObjectCells left
						// in objectCells. Java masks shift counts to 5 bits, so only the first 32
						// entries get distinct bits.
						GameCanvas.buildings[i * 9 + 6] = 0;
						for (int j = 0; j < GameCanvas.objectCells.length; j++) {
							short x = (short) GameCanvas.objectCells[j];
							short y = (short) (GameCanvas.objectCells[j] >> 16);
							int dist = hexDistance(srcX, srcY, x, y);
							if (((byte) GameCanvas.tileStates[GameCanvas.currentPlayer][y][x] > 0 || (byte) (GameCanvas.tileStates[GameCanvas.currentPlayer][y][x] >> 8) == 1 || dist <= getSightRange(sourceUnit))
							    && dist <= getAttackRange(sourceUnit)) {
								GameCanvas.buildings[i * 9 + 8] |= 4;
								GameCanvas.buildings[i * 9 + 6] |= 1 << j;
								GameCanvas.actionMode = 3;
								found = true;
							}
						}
					}
				}
			}
		}

		return found;
	}

	static boolean markHealTargets(int targetSide, int sourceUnit)
	{
		boolean found = false;

		if (sourceUnit == -1) {
			int unitCount = GameCanvas.units[targetSide].length / 22;
			for (int i = 0; i < unitCount; i++) {
				int obj = (short) targetSide & 0xffff | (short) i << 16 & ~0xffff;
				if ((GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] & 0x10) > 0)
					GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] -= 16;
			}
		} else {
			if ((GameCanvas.unitTypes[GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 14] & 4) == 0)
				return false;

			int srcX = GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22];
			int srcY = GameCanvas.units[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 1];
			int unitCount = GameCanvas.units[targetSide].length / 22;

			for (int i = 0; i < unitCount; i++) {
				int obj = (short) targetSide & 0xffff | (short) i << 16 & ~0xffff;
				if ((GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] & 0x10) > 0)
					GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] -= 16;

				// Only units other than the source whose field 11 is below getMaxHealth are
				// considered.
				if (obj != sourceUnit && GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 11] < getMaxHealth(obj)) {
					int x = GameCanvas.units[(short) obj][(short) (obj >> 16) * 22];
					int y = GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 1];
					int dist = hexDistance(srcX, srcY, x, y);

					if (((byte) GameCanvas.tileStates[GameCanvas.currentPlayer][y][x] > 0 || (byte) (GameCanvas.tileStates[GameCanvas.currentPlayer][y][x] >> 8) == 1 || dist <= getSightRange(sourceUnit))
					    && dist <= getAttackRange(sourceUnit)) {
						GameCanvas.units[(short) obj][(short) (obj >> 16) * 22 + 21] |= 0x10;
						GameCanvas.actionMode = 3;
						found = true;
					}
				}
			}
		}

		return found;
	}

	static void finishUnitAction(int unit)
	{
		if (unit < 0)
			return;

		GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] |= 4;
		// Clears attack marks on the opposing record array (field 3 ^ 1) and on all buildings, and
		// clears heal marks on the unit's own array.
		markAttackTargets(GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 3] ^ 1, -1);
		markHealTargets(GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 3], -1);
		refreshExplored(unit);
		GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 17] = 0;
		GameCanvas.actionMode = 2;
		GameCanvas.unitMoving = false;
		if (unit == GameCanvas.activeUnit)
			GameCanvas.activeUnit = -1;
	}

	static void guardUnit(int unit)
	{
		if (unit < 0)
			return;

		// The flag is set before finishUnitAction runs, which leaves it in place.
		GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] |= 0x40;
		finishUnitAction(unit);
	}

	static void holdUnit(int unit)
	{
		if (unit < 0)
			return;

		// Unlike guardUnit, the unit is not finished and can still be ordered. selectNextUnit
		// skips it (0x44) and the end-of-turn prompt counts it (0xc4); a move clears the flag
		// again (updateUnitMove, finishUnitTurn).
		GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] |= 0x40;
	}

	public static void resolveCombat(int attacker, int defender)
	{
		if (attacker == -1 || defender == -1)
			return;

		int attRng = GameCanvas.randomRange(80, 120);
		int defRng = GameCanvas.randomRange(80, 120);

		int rawDmgAtk = getUnitStatByType(attacker, GameCanvas.unitTypes[GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 2] * 18 + 1]) * getHealthFactor(attacker) * 25 * getVeterancyBonus(attacker) * attRng / 1000000;
		int defValAtk = (getUnitStatByType(attacker, GameCanvas.unitTypes[GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 2] * 18 + 1]) + getUnitDefenseRating(attacker)) * getHealthFactor(attacker) * getVeterancyBonus(attacker) / 10000;
		int rawDmgDef = getUnitStatByType(defender, GameCanvas.unitTypes[GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 2] * 18 + 1]) * getHealthFactor(defender) * 25 * getVeterancyBonus(defender) * defRng / 1000000;
		int defValDef = (getUnitStatByType(defender, GameCanvas.unitTypes[GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 2] * 18 + 1]) + getUnitDefenseRating(defender)) * getHealthFactor(defender) * getVeterancyBonus(defender) / 10000;
		if (defValAtk == 0) defValAtk = 1;
		if (defValDef == 0) defValDef = 1;

		int dmgToDefender = rawDmgAtk / defValDef;
		int dmgToAttacker = rawDmgDef / defValAtk;
		if (dmgToDefender <= 0) dmgToDefender = 1;
		if (dmgToAttacker <= 0) dmgToAttacker = 1;
		if (dmgToDefender > GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 11])
			dmgToDefender = GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 11];
		if (dmgToAttacker > GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 11])
			dmgToAttacker = GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 11];

		int combatDist = hexDistance(GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22],
				GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 1],
				GameCanvas.units[(short) defender][(short) (defender >> 16) * 22],
				GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 1]);
		if (combatDist > getAttackRange(attacker))
			dmgToDefender = 0;
		if (combatDist > getAttackRange(defender))
			dmgToAttacker = 0;

		GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 21] |= 8;
		GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 15] = dmgToAttacker;
		GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 16] = dmgToDefender;

		if (attacker != -1 && defender != -1
		    && hexDistance(GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22],
		                   GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 1],
		                   GameCanvas.units[(short) defender][(short) (defender >> 16) * 22],
		                   GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 1]) <= getAttackRange(attacker)
		    && GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 3]
		       != GameCanvas.units[(short) defender][(short) (defender >> 16) * 22 + 3]) {
			GameCanvas.selectedUnit = attacker;
			GameCanvas.targetUnit = defender;
			GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 9] = 1;

			if (GameCanvas.gameState == 10) {
				GameCanvas.cursorX[GameCanvas.currentPlayer] = GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22];
				GameCanvas.cursorY[GameCanvas.currentPlayer] = GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 1];
				// Centres the view on the target. For example, screenWidth 240 gives (240/25+1)/2 =
				// 5 cells left of the target, and clampCamera then keeps it on the map.
				GameCanvas.viewX = GameCanvas.cursorX[GameCanvas.currentPlayer] - (GameCanvas.screenWidth / 25 + 1) / 2;
				GameCanvas.viewY = GameCanvas.cursorY[GameCanvas.currentPlayer] - (GameCanvas.screenHeight / 32 + 1) / 2;
				clampCamera();
			}

			GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 5] = getFacing(
					GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22],
					GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 1],
					GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22],
					GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 1]);
			GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 5] = getFacing(
					GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22],
					GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 1],
					GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22],
					GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 1]);

			if (HG.getSettingFlag(3)) {
				int count = 4;
				boolean atkCont = true, defCont = true;
				int dist = hexDistance(
						GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22],
						GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 1],
						GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22],
						GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 1]);
				if (dist > getAttackRange(GameCanvas.selectedUnit)) {
					count -= 2;
					atkCont = false;
				}
				if (dist > getAttackRange(GameCanvas.targetUnit)) {
					count -= 2;
					defCont = false;
				}

				int slot = createQueue(count);
				if (atkCont) {
					addToQueue(slot, 1, GameCanvas.selectedUnit);
					addToQueue(slot, 3, GameCanvas.targetUnit);
				}
				if (defCont) {
					addToQueue(slot, 1, GameCanvas.targetUnit);
					addToQueue(slot, 3, GameCanvas.selectedUnit);
				}
				startQueue(slot);
			}

			GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 21] |= 4;
			GameCanvas.returnState = GameCanvas.gameState;
			GameCanvas.gameState = 9;
		}
	}

	static void applyDamage(int attacker, int targetBuilding, boolean showAnim)
	{
		GameCanvas.buildings[targetBuilding * 9 + 5] -= GameCanvas.unitTypes[GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 2] * 18 + 9];
		if (GameCanvas.buildings[targetBuilding * 9 + 5] < 0)
			GameCanvas.buildings[targetBuilding * 9 + 5] = 0;

		GameCanvas.buildings[targetBuilding * 9 + 8] |= 2;

		if (showAnim) {
			GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 5] = getFacing(
					GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22],
					GameCanvas.units[(short) attacker][(short) (attacker >> 16) * 22 + 1],
					GameCanvas.buildings[targetBuilding * 9], GameCanvas.buildings[targetBuilding * 9 + 1]);
			int slot = createQueue(1);
			addToQueue(slot, 1, attacker);
			startQueue(slot);
		}
	}

	static void substituteUnit(int unit)
	{
		// Sight is removed with the old type and added again with the new one. Keep this order
		// around the type change.
		removeSight(unit);
		GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 20] = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2];
		GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] = GameCanvas.unitTypes[GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] * 18 + 15];
		GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] |= 2;
		GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 17] = getMovePoints(unit);
		addSight(unit);
	}

	static void restoreUnit(int unit)
	{
		if ((GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] & 2) > 0) {
			removeSight(unit);
			GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] -= 2;
			GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2] = GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 20];
			addSight(unit);
		}
	}
}
