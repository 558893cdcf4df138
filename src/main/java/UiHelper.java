import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class UiHelper {
    static int[][] layers;
    static int[] scratch;
    static int[] cells;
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
    public static int[][] roadTable = new int[][]{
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
    private static String[] labels = null;
    private static int cachedIconId = -1;
    static int[][] extraRecords = null;
    public static String[] messages = new String[1];
    private static int[][] buildings = null;
    private static byte[][] blobs = null;
    static int[][] slots = new int[4][12];
    private static int counter = 0;
    private static Vector pendingEvents = new Vector();
    private static int[] distances = new int[8];
    private static int hashIndex;
    public static int defaultSlot = -5;
    public static boolean cheatMode = false;
    private static boolean allowBlocked = false;

    /**
     * Only game mode 3 uses the current player's grid; every other mode shows player 0's.
     */
    public static int getActiveIndex() {
        int index = Game.currentPlayer;
        if (Game.gameMode != 3) {
            index = 0;
        }
        return index;
    }

    /**
     * The view spans screenWidth/25+1 columns and screenHeight/32+1 rows. With width 176 that is 8
     * columns, and the camera moves only when the cursor leaves columns cameraX+2..cameraX+6. Each
     * axis moves at most one step per call.
     */
    public static boolean followCursor() {
        boolean moved = false;
        if (Game.cursorX[Game.currentPlayer] > Game.cameraX + ((Game.screenWidth / 25 + 1 >> 1) + (Game.screenWidth / 25 + 1 >> 2))
                && Game.cameraX < Game.mapWidth - (Game.screenWidth / 25 + 1)) {
            Game.cameraX++;
            moved = true;
        } else if (Game.cursorX[Game.currentPlayer] < Game.cameraX + ((Game.screenWidth / 25 + 1 >> 1) - (Game.screenWidth / 25 + 1 >> 2))
                && Game.cameraX > 0) {
            Game.cameraX--;
            moved = true;
        }
        if (Game.cursorY[Game.currentPlayer] > Game.cameraY + ((Game.screenHeight / 32 + 1 >> 1) + (Game.screenHeight / 32 + 1 >> 2))
                && Game.cameraY < Game.mapHeight - (Game.screenHeight / 32 + 1)) {
            Game.cameraY++;
            moved = true;
        } else if (Game.cursorY[Game.currentPlayer] < Game.cameraY + ((Game.screenHeight / 32 + 1 >> 1) - (Game.screenHeight / 32 + 1 >> 2))
                && Game.cameraY > 0) {
            Game.cameraY--;
            moved = true;
        }
        clampCamera();
        return moved;
    }

    static void paintScene(Graphics graphics, int state) {
        if (Game.minimapMode) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setColor(Game.colors[35]);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            // The map is shown only in game mode 3 or on player 0's turn; otherwise only the
            // caption is drawn in mid-screen.
            int showMap = Game.gameMode != 3 && Game.currentPlayer != 0 ? 0 : 1;
            if (showMap != 0 && Game.mapLayers != null) {
                // The panel height is the low byte of the high half of layoutSizes[1], plus a 5
                // pixel margin.
                int panelTop = Game.screenHeight - (byte) (Game.layoutSizes[1] >> 16) - 5;
                int left = (Game.screenWidth - Game.mapWidth * Game.minimapScale) / 2;
                int top = (Game.screenHeight - (Game.mapHeight - 1) * Game.minimapScale) / 2;
                int half = Game.minimapScale / 2;
                // A map too tall to fit above the panel is aligned to the panel's top edge instead
                // of centred.
                if ((Game.mapHeight - 2) * Game.minimapScale > panelTop) {
                    top = panelTop - (Game.mapHeight - 2) * Game.minimapScale;
                }
                graphics.setColor(Game.colors[22]);
                // The clip leaves out two columns on each side and the top row, and ends half a
                // cell short at the bottom.
                graphics.setClip(left + 2 * Game.minimapScale, top + Game.minimapScale, (Game.mapWidth - 4) * Game.minimapScale,
                        (Game.mapHeight - 2) * Game.minimapScale - half);
                graphics.fillRect(left + 2 * Game.minimapScale, top + Game.minimapScale, (Game.mapWidth - 4) * Game.minimapScale,
                        (Game.mapHeight - 2) * Game.minimapScale - half);
                // Objects are stored as 9 ints each: column, row, owner, ...
                int objectCount = Game.objects.length / 9;
                for (int object = 0; object < objectCount; object++) {
                    int objectX = Game.objects[object * 9] * Game.minimapScale;
                    int objectY = Game.objects[object * 9 + 1] * Game.minimapScale;
                    if ((Game.objects[object * 9] & 1) == 2) {
                        objectX += half;
                    }
                    if ((Game.objects[object * 9 + 1] & 1) == 0) {
                        objectY -= half;
                    }
                    graphics.setColor(Game.colors[16 + Game.objects[object * 9 + 2]]);
                    // Objects are drawn as 3x3 cell blocks centred on their column and row.
                    graphics.fillRect(left + objectX - Game.minimapScale, top + objectY - Game.minimapScale,
                            Game.minimapScale * 3, Game.minimapScale * 3);
                }
                // Even columns are drawn half a cell higher; on the last inner row only even
                // columns get full cells.
                for (int row = 1; row < Game.mapHeight - 1; row++) {
                    for (int column = 1; column < Game.mapWidth - 1; column++) {
                        if (column > 0 && column < Game.mapWidth - 1 && row > 0
                                && (row < Game.mapHeight - 2 || row == Game.mapHeight - 2 && (column & 1) == 0)) {
                            if (Game.mapLayers[2][row][column] == 0) {
                                int cellY = row * Game.minimapScale;
                                if ((column & 1) == 0) {
                                    cellY -= Game.minimapScale / 2;
                                }
                                graphics.setColor(Game.colors[24]);
                                graphics.fillRect(left + column * Game.minimapScale, top + cellY, Game.minimapScale, Game.minimapScale);
                            } else if (Game.mapLayers[2][row][column] == 8 || Game.mapLayers[2][row][column] == 4) {
                                int cellY = row * Game.minimapScale;
                                if ((column & 1) == 0) {
                                    cellY -= half;
                                }
                                graphics.setColor(Game.colors[23]);
                                graphics.fillRect(left + column * Game.minimapScale, top + cellY, Game.minimapScale, Game.minimapScale);
                            }
                        } else if ((row == 1 || row == Game.mapHeight - 2) && column > 1
                                && (Game.mapLayers[2][row][column] == 8 || Game.mapLayers[2][row][column] == 4)) {
                            int cellY = row * Game.minimapScale;
                            graphics.setColor(Game.colors[23]);
                            graphics.fillRect(left + column * Game.minimapScale, top + cellY, Game.minimapScale, half);
                        }
                    }
                }
                for (int player = 0; player < 2; player++) {
                    graphics.setColor(Game.colors[player + 14]);
                    // Units are stored as 22 values each; a unit handle packs the player in the low and the index in the high half.
                    int unitCount = Game.units[player].length / 22;
                    for (int index = 0; index < unitCount; index++) {
                        int unit = (short) player & 0xffff | (short) index << 16 & ~0xffff;
                        // Enemy units appear only on cells whose viewer count for the current
                        // player is above 0.
                        if ((byte) Game.visibility[Game.currentPlayer][Game.units[(short) unit][(short) (unit >> 16) * 22 + 1]][Game.units[(short) unit][(short) (unit
                                >> 16) * 22]] > 0) {
                            int unitX = Game.units[(short) unit][(short) (unit >> 16) * 22] * Game.minimapScale;
                            int unitY = Game.units[(short) unit][(short) (unit >> 16) * 22 + 1] * Game.minimapScale;
                            if ((Game.units[(short) unit][(short) (unit >> 16) * 22] & 1) == 0) {
                                unitY -= half;
                            }
                            graphics.fillRect(left + unitX, top + unitY, Game.minimapScale, Game.minimapScale);
                        }
                    }
                }
                graphics.setColor(Game.colors[3]);
                int cursorTop = Game.cursorY[Game.currentPlayer] * Game.minimapScale;
                if ((Game.cursorX[Game.currentPlayer] & 1) == 0) {
                    cursorTop -= half;
                }
                graphics.fillRect(left + Game.cursorX[Game.currentPlayer] * Game.minimapScale, top + cursorTop,
                        Game.minimapScale, Game.minimapScale);
                HG.setRegion(2, 0, panelTop, Game.screenWidth, 50, 20);
                graphics.setColor(Game.colors[35]);
                graphics.fillRect(0, panelTop, Game.screenWidth, (byte) (Game.layoutSizes[1] >> 16) - 5);
            } else {
                HG.setRegion(2, 0, Game.screenHeight / 2, Game.screenWidth, 50, 20);
            }
            graphics.setColor(Game.colors[36]);
            HG.drawText(new StringBuffer().append(HG.getText(64)).append(" - ").append(HG.getText(65)).append(": ")
                    .append(HG.getText(131121)).toString(), 2, 1, graphics, 0, Game.colors[36], Game.colors[37]);
            return;
        }
        paintTerrain(graphics, Game.cameraX, Game.cameraY, -7, -16);
        drawSprites(graphics);
        // Columns are 25 pixels apart, rows 32, and odd columns sit 16 pixels lower. With the
        // cursor two columns right of the camera: x = 2*25-7 = 43.
        int screenX = (Game.cursorX[Game.currentPlayer] - Game.cameraX) * 25 - 7;
        int screenY = (Game.cursorY[Game.currentPlayer] - Game.cameraY << 5) + ((Game.cursorX[Game.currentPlayer] & 1) == 1 ? 16 : 0) - 16;
        if (state == 7) {
            if (!HG.menuOpen) {
                drawCursor(graphics, 0, screenX, screenY, 0, 0);
            }
        } else if (state == 8) {
            if (!HG.menuOpen && !Game.animating) {
                drawCursor(graphics, 0, screenX, screenY, 0, 0);
            }
            if (Game.selectedUnit != -1 && !Game.animating) {
                drawPathMarkers(graphics);
            }
        }
        drawItems(graphics);
        drawOverlays(graphics);
        if (Game.hoveredUnit != -1 && Game.actionMode == 8) {
            // Bit 8 of field 21 picks cursor frame 1, else bit 0x10 picks frame 2.
            if ((Game.units[(short) Game.hoveredUnit][(short) (Game.hoveredUnit >> 16) * 22 + 21] & 8) > 0) {
                Game.drawSprite(graphics, 39, 1, screenX, screenY, false);
            } else if ((Game.units[(short) Game.hoveredUnit][(short) (Game.hoveredUnit >> 16) * 22 + 21] & 0x10) > 0) {
                Game.drawSprite(graphics, 39, 2, screenX, screenY, false);
            }
        } else if (Game.selectedObject != -1
                && findObjectAt(Game.cursorX[Game.currentPlayer], Game.cursorY[Game.currentPlayer]) == Game.selectedObject
                && (Game.objects[Game.selectedObject * 9 + 8] & 4) > 0) {
            Game.drawSprite(graphics, 39, 1, screenX, screenY, false);
        }
        if (state == 10) {
            Game.drawSprite(graphics, 37, HG.statusFrame, Game.screenWidth - HG.spriteInfo[37][3], 32, false);
        }
        // When the attack preview panel is drawn, the counter is not.
        int panelShown = 0;
        if (state == 8) {
            int selected = Game.selectedUnit;
            int target = Game.hoveredUnit;
            int shown;
            // The preview shows the attacker with frame from its field 3 and the target with field
            // 3 plus 2, and the target's fields 16 and 15 as numbers.
            if (target >= 0 && (Game.units[(short) target][(short) (target >> 16) * 22 + 21] & 8) > 0) {
                int panelX = (Game.screenWidth - HG.spriteInfo[62][3]) / 2;
                Game.drawSprite(graphics, 62, 0, panelX, 0, false);
                if (selected >= 0) {
                    Game.drawSprite(graphics, 63, Game.units[(short) selected][(short) (selected >> 16) * 22 + 3], panelX + 14, 5, false);
                }
                Game.drawSprite(graphics, 63, Game.units[(short) target][(short) (target >> 16) * 22 + 3] + 2, panelX + 99, 5, false);
                drawNumber(graphics, Game.units[(short) target][(short) (target >> 16) * 22 + 16], panelX + 49, 8, 1, 41);
                drawNumber(graphics, Game.units[(short) target][(short) (target >> 16) * 22 + 15], panelX + 82, 8, 1, 41);
                shown = 1;
            } else {
                shown = 0;
            }
            panelShown = shown;
        }
        if (state == 7) {
            if (Game.markerIndex >= 0) {
                // Centres the marker in the 32 pixel cell and raises it by its height less 8.
                int markerX = (Game.cursorX[Game.currentPlayer] - Game.cameraX) * 25 - 7 + (32 - HG.spriteInfo[52][3] >> 1);
                int markerOffset = -HG.spriteInfo[52][4] + 8;
                int rowY = Game.cursorY[Game.currentPlayer] - Game.cameraY << 5;
                int columnShift = (Game.cursorX[Game.currentPlayer] & 1) == 1 ? 16 : 0;
                Game.drawSprite(graphics, 52, Game.currentPlayer, markerX, rowY + columnShift - 16 + markerOffset, false);
            }
            if (!HG.menuOpen && !HG.dialogOpen && Game.showPanel) {
                drawSelectionPanel(graphics);
            }
        }
        if (state == 8 && !HG.menuOpen && !HG.dialogOpen && Game.showPanel) {
            drawSelectionPanel(graphics);
            if (panelShown == 0) {
                drawCounter(graphics);
            }
        }
    }

    private static void paintTerrain(Graphics graphics, int firstColumn, int firstRow, int originX, int originY) {
        int tileX = -7;
        graphics.setColor(Game.colors[29]);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        for (int column = firstColumn; column <= firstColumn + (Game.screenWidth / 25 + 1) && column < Game.mapWidth && column >= 0; column++) {
            // Odd columns of the hex grid are shifted down by half a tile.
            int tileY = (column & 1) == 1 ? 0 : -16;
            for (int row = firstRow; row <= firstRow + (Game.screenHeight / 32 + 1) && row < Game.mapHeight && row >= 0; row++) {
                graphics.setColor(Game.colors[29]);
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                if (row < Game.mapHeight && Game.mapLayers[2][row][column] != -1) {
                    byte visible = (byte) Game.visibility[getActiveIndex()][row][column];
                    byte explored = (byte) (Game.visibility[getActiveIndex()][row][column] >> 8);
                    // Tiles are drawn if currently seen, ever explored, or allowBlocked is set;
                    // tileY still advances for skipped tiles so later rows keep their positions.
                    if (visible > 0 || allowBlocked || explored > 0) {
                        int terrain = Game.mapLayers[0][row][column];
                        if (terrain != -1) {
                            int spriteSet = Game.terrainSpriteSet;
                            int entry = 0;
                            while (entry < terrainTable.length) {
                                if (terrainTable[entry][0] != terrain) {
                                    entry++;
                                    continue;
                                }
                                // Each frame lasts 3 ticks and index 0 is the base tile itself.
                                // For {18, 30, 31, 30} the cycle is 12 ticks: ticks 0-2 draw 18
                                // from the default set, ticks 3-5 draw 30 from set 2.
                                int frame = Game.frameCounter % (terrainTable[entry].length * 3) / 3;
                                terrain = terrainTable[entry][frame];
                                // Positive frames come from sprite set 2; negative frames are
                                // negated and stay in the default set, as does frame 0.
                                if (frame > 0 && terrain >= 0) {
                                    spriteSet = 2;
                                }
                                if (terrain < 0) {
                                    terrain = -terrain;
                                }
                                break;
                            }
                            Game.drawSprite(graphics, spriteSet, terrain, tileX, tileY, false);
                        }
                        int overlay = Game.mapLayers[1][row][column];
                        if (overlay != -1) {
                            int spriteSet = Game.overlaySpriteSet;
                            int entry = 0;
                            while (entry < roadTable.length) {
                                if (roadTable[entry][0] != overlay) {
                                    entry++;
                                    continue;
                                }
                                int frame = Game.frameCounter % (roadTable[entry].length * 3) / 3;
                                overlay = roadTable[entry][frame];
                                if (frame > 0 && overlay >= 0) {
                                    spriteSet = 2;
                                }
                                if (overlay < 0) {
                                    overlay = -overlay;
                                }
                                break;
                            }
                            Game.drawSprite(graphics, spriteSet, overlay, tileX, tileY, false);
                        }
                        // Explored states 1 and 3 get the same shading sprite over the tile.
                        if (explored == 1) {
                            Game.drawSprite(graphics, 36, 2, tileX, tileY, false);
                        } else if (explored == 3) {
                            Game.drawSprite(graphics, 36, 2, tileX, tileY, false);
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
     * are zeroed in place before counting. Mode 0 rebuilds only player 0; modes other than 0 and 1
     * rebuild both.
     */
    public static void buildTileOverlay(boolean create, int mode) {
        if (create) {
            Game.visibility = new short[2][Game.mapHeight][Game.mapWidth];
        }
        for (int player = 0; player < 2 && (mode != 0 || player <= 0); player++) {
            if (mode != 1 || player > 1) {
                if (!create) {
                    for (int row = 0; row < Game.visibility[player].length; row++) {
                        for (int column = 0; column < Game.visibility[player][row].length; column++) {
                            Game.visibility[player][row][column] = 0;
                        }
                    }
                }
                // Units see as far as getAttack; owned objects always use radius 2.
                int unitCount = Game.units[player].length / 22;
                for (int index = 0; index < unitCount; index++) {
                    int unit = (short) player & 0xffff | (short) index << 16 & ~0xffff;
                    markTiles(Game.units[(short) unit][(short) (unit >> 16) * 22], Game.units[(short) unit][(short) (unit >> 16) * 22 + 1],
                            getAttack(unit), 1, 2, player);
                }
                int objectCount = Game.objects.length / 9;
                for (int object = 0; object < objectCount; object++) {
                    if (Game.objects[object * 9 + 2] == player) {
                        markTiles(Game.objects[object * 9], Game.objects[object * 9 + 1], 2, 1, 2, player);
                    }
                }
            }
        }
    }

    // Low byte of a visibility cell counts the viewers, the high byte holds the explored state.
    private static void markTiles(int column, int row, int radius, int delta, int mode, int layer) {
        int[] area = getCellsInRange(column, row, radius);
        for (int k = 0; k < area.length; k++) {
            // Cells come packed as column in the low 16 bits and row in the high 16 bits; off-map
            // cells are skipped, so a radius near an edge is safe.
            short cellX = (short) area[k];
            short cellY = (short) (area[k] >> 16);
            if (cellX >= 0 && cellY >= 0 && cellY < Game.visibility[layer].length && cellX < Game.visibility[layer][cellY].length) {
                int viewers = (byte) Game.visibility[layer][cellY][cellX] + delta;
                if (viewers <= 0) {
                    viewers = 0;
                    Game.visibility[layer][cellY][cellX] &= ~0xff00;
                    short[] cellRow = Game.visibility[layer][cellY];
                    cellRow[cellX] = (short) cellRow[cellX];
                } else {
                    Game.visibility[layer][cellY][cellX] &= ~0xff00;
                    Game.visibility[layer][cellY][cellX] |= 0x200;
                }
                Game.visibility[layer][cellY][cellX] &= ~0xff;
                Game.visibility[layer][cellY][cellX] |= (byte) viewers & 0xff;
            }
        }
    }

    /**
     * Must mirror an earlier addBlocking with the same position, field 3 layer and getAttack
     * radius; moving the unit or changing its attack between the two calls leaves viewer counts
     * that never return to 0.
     */
    public static void removeBlocking(int unit) {
        if (unit == -1) {
            return;
        }
        markTiles(Game.units[(short) unit][(short) (unit >> 16) * 22], Game.units[(short) unit][(short) (unit >> 16) * 22 + 1], getAttack(unit), -1, 2,
                Game.units[(short) unit][(short) (unit >> 16) * 22 + 3]);
    }

    public static void addBlocking(int unit) {
        if (unit == -1) {
            return;
        }
        markTiles(Game.units[(short) unit][(short) (unit >> 16) * 22], Game.units[(short) unit][(short) (unit >> 16) * 22 + 1], getAttack(unit), 1, 2,
                Game.units[(short) unit][(short) (unit >> 16) * 22 + 3]);
    }

    /**
     * Recomputes only the explored byte over the getAgility radius and never changes viewer
     * counts.
     */
    public static void resetBlocking(int unit) {
        if (unit == -1) {
            return;
        }
        refreshTileFlags(Game.units[(short) unit][(short) (unit >> 16) * 22], Game.units[(short) unit][(short) (unit >> 16) * 22 + 1], getAgility(unit),
                Game.units[(short) unit][(short) (unit >> 16) * 22 + 3]);
    }

    static void refreshTileFlags(int column, int row, int radius, int layer) {
        int[] area = getCellsInRange(column, row, radius);
        for (int k = 0; k < area.length; k++) {
            short cellX = (short) area[k];
            short cellY = (short) (area[k] >> 16);
            if (cellX >= 0 && cellY >= 0 && cellY < Game.visibility[layer].length && cellX < Game.visibility[layer][cellY].length) {
                // Cells still seen by someone get explored state 2; the rest get a cleared high
                // byte.
                if ((byte) Game.visibility[layer][cellY][cellX] > 0) {
                    Game.visibility[layer][cellY][cellX] &= ~0xff00;
                    Game.visibility[layer][cellY][cellX] |= 0x200;
                } else {
                    Game.visibility[layer][cellY][cellX] &= ~0xff00;
                    short[] cellRow = Game.visibility[layer][cellY];
                    cellRow[cellX] = (short) cellRow[cellX];
                }
            }
        }
    }

    static void clampCamera() {
        if (Game.cameraX > Game.mapWidth - (Game.screenWidth / 25 + 1)) {
            Game.cameraX = Game.mapWidth - (Game.screenWidth / 25 + 1);
        } else if (Game.cameraX < 0) {
            Game.cameraX = 0;
        }
        if (Game.cameraY > Game.mapHeight - (Game.screenHeight / 32 + 1)) {
            Game.cameraY = Game.mapHeight - (Game.screenHeight / 32 + 1);
        }
        if (Game.cameraY < 0) {
            Game.cameraY = 0;
        }
    }

    /**
     * Bar width is the type's field 8 scaled by the object's field 5 over the type's field 3, in
     * whole percent. Width 20 with 37 of 50 gives 74% and 14 pixels.
     */
    static int getHealthBarWidth(int object) {
        // An object index of -1 gives an empty bar.
        if (object == -1) {
            return 0;
        }
        return Game.objectTypes[Game.objects[object * 9 + 4] * 9 + 8]
                * (Game.objects[object * 9 + 5] * 100 / Game.objectTypes[Game.objects[object * 9 + 4] * 9 + 3]) / 100;
    }

    /**
     * An object covers four cells: for an even column, columns x-1..x+1 on row y plus (x, y+1);
     * for an odd column, columns x-1..x+1 on row y+1 plus (x, y). Returns the first match or -1.
     */
    static int findObjectAt(int column, int row) {
        int found = -1;
        int objectCount = Game.objects.length / 9;
        for (int object = 0; object < objectCount; object++) {
            int objectX = Game.objects[object * 9];
            int objectY = Game.objects[object * 9 + 1];
            if (objectX % 2 == 0) {
                if (column >= objectX - 1 && column <= objectX + 1 && row == objectY || column == objectX && row == objectY + 1) {
                    return object;
                }
            } else if (column >= objectX - 1 && column <= objectX + 1 && row == objectY + 1 || column == objectX && row == objectY) {
                return object;
            }
        }
        return found;
    }

    /**
     * Writes the same four cells as findObjectAt into Game.adjacentCells, packed column low and
     * row high: the three-wide row first, then the single cell.
     */
    private static void getAdjacentCells(int object) {
        int objectX = Game.objects[object * 9];
        int objectY = Game.objects[object * 9 + 1];
        if (objectX % 2 == 0) {
            Game.adjacentCells[0] = (short) (objectX - 1) & 0xffff | (short) objectY << 16 & ~0xffff;
            Game.adjacentCells[1] = (short) objectX & 0xffff | (short) objectY << 16 & ~0xffff;
            Game.adjacentCells[2] = (short) (objectX + 1) & 0xffff | (short) objectY << 16 & ~0xffff;
            Game.adjacentCells[3] = (short) objectX & 0xffff | (short) (objectY + 1) << 16 & ~0xffff;
            return;
        }
        Game.adjacentCells[0] = (short) (objectX - 1) & 0xffff | (short) (objectY + 1) << 16 & ~0xffff;
        Game.adjacentCells[1] = (short) objectX & 0xffff | (short) (objectY + 1) << 16 & ~0xffff;
        Game.adjacentCells[2] = (short) (objectX + 1) & 0xffff | (short) (objectY + 1) << 16 & ~0xffff;
        Game.adjacentCells[3] = (short) objectX & 0xffff | (short) objectY << 16 & ~0xffff;
    }

    /**
     * Distance on offset columns, where odd columns sit half a tile lower. From (2,5) to (5,3): 3
     * columns, row shift 3/2 + 1 = 2 for even to odd, reachable rows 3..6, so distance 3; to (5,1)
     * it adds 2 for 5.
     */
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

    /**
     * True only when the current player has no units and owns no objects.
     */
    static boolean isCellFree() {
        if (Game.units[Game.currentPlayer].length > 0) {
            return false;
        }
        int objectCount = Game.objects.length / 9;
        for (int object = 0; object < objectCount; object++) {
            if (Game.objects[object * 9 + 2] == Game.currentPlayer) {
                return false;
            }
        }
        return true;
    }
}
