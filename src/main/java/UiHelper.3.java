import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Static helper that reads level and type data from the "/d" resource into GameCanvas, keeps saved
 * progress in record 0, and draws units.
 */
public final class UiHelper {
    static int[][] layers;
    static int[] slotCounts;
    static int[] scratch;

    private static String[] labels = null;
    private static int[][] buildings = null;
    private static byte[][] blobs = null;

    static int[][] slots = new int[4][12];
    private static int counter = 0;
    private static Vector pendingEvents = new Vector();
    private static int cursorIndex;
    public static int activeEntry = -5;

    static boolean hasRecord(int id) {
        return HG.recordExists(id);
    }

    static void deleteRecord(int id) {
        if (HG.recordExists(id)) HG.removeRecord(id);
    }

    public static boolean loadLevel(int levelIndex, boolean useDifficulty) {
        DataInputStream in = null;
        InputStream raw = null;

        // Selection and combat state is cleared before parsing, so a failed load still leaves it
        // reset.
        GameCanvas.turnPhase = 0;
        GameCanvas.selectedUnit = GameCanvas.targetUnit = GameCanvas.hoveredUnit = GameCanvas.attackerUnit = GameCanvas.combatUnit = -1;
        GameCanvas.unitMoving = false;
        GameCanvas.combatRunning = false;

        for (int i = 0; i < slots.length; i++) slots[i][0] = 0;
        pendingEvents.removeAllElements();

        try {
            HG.modeFlags[1] = false;
            HG.modeFlags[4] = false;
            // Mode 4 sets flag 4, any other positive mode sets flag 1, and mode 0 or less leaves
            // both cleared.
            if (GameCanvas.gameMode > 0) {
                if (GameCanvas.gameMode == 4) HG.modeFlags[4] = true;
                else HG.modeFlags[1] = true;
            }

            HG.prepareLoad();
            raw = HG.instance.getClass().getResourceAsStream("/d");
            in = new DataInputStream(raw);
            in.readShort();
            int levelCount = in.readShort();

            int skip = 0;
            // An out-of-range index returns false before levelFinished is touched. The finally
            // block still closes the stream.
            if (levelIndex >= levelCount) return false;

            GameCanvas.levelFinished = false;

            // A negative index loads no map and only positions the stream at the type tables.
            if (levelIndex >= 0) {
                // Each level record starts with its byte length, so earlier levels are passed over
                // without parsing.
                for (; skip != levelIndex; skip++) in.skip(in.readShort());
                // The current level's length is read and dropped.
                in.readShort();
                GameCanvas.mapWidth = in.readShort();
                GameCanvas.mapHeight = in.readShort();

                // The larger map dimension minus its two border cells is fitted into the free
                // height or the screen width, whichever is smaller. Example: a 320 by 240 screen
                // with a band of 20 leaves 215, and a 12 by 10 map gives 215 / 10 = 21. A map no
                // larger than 2 in both dimensions divides by zero and the load returns false.
                GameCanvas.tileSize = (GameCanvas.screenWidth) > (GameCanvas.screenHeight - (byte) (GameCanvas.layoutInfo[1] >> 16) - 5) ?
                        ((GameCanvas.screenHeight - (byte) (GameCanvas.layoutInfo[1] >> 16) - 5) / (GameCanvas.mapHeight > GameCanvas.mapWidth ? GameCanvas.mapHeight - 2 : GameCanvas.mapWidth - 2)) :
                        (GameCanvas.screenWidth / (GameCanvas.mapHeight > GameCanvas.mapWidth ? GameCanvas.mapHeight - 2 : GameCanvas.mapWidth - 2));
                // Tiles are kept even and at least 2 pixels, so 21 becomes 20.
                if ((GameCanvas.tileSize & 1) == 1) GameCanvas.tileSize--;
                if (GameCanvas.tileSize < 2) GameCanvas.tileSize = 2;

                GameCanvas.startColumn = in.readByte();
                GameCanvas.startRow = in.readByte();

                int layerCount = in.readByte();
                // At least two layers must be present, each no smaller than the map, because the
                // loop below indexes layers 0 and 1 by mapWidth and mapHeight.
                for (int i = 0; i < layerCount; i++) GameCanvas.mapLayers[i] = readGrid(in);

                // Border cells get 9; inner cells are mapped from the first two layers
                GameCanvas.mapLayers[2] = new int[GameCanvas.mapHeight][GameCanvas.mapWidth];
                for (int i = 0; i < GameCanvas.mapHeight; i++) {
                    for (int j = 0; j < GameCanvas.mapWidth; j++) {
                        if ((j == 0) || (j == GameCanvas.mapWidth - 1) || (i == 0) || (i == GameCanvas.mapHeight - 1)) {
                            GameCanvas.mapLayers[2][i][j] = 9;
                        } else {
                            int v = GameCanvas.mapLayers[0][i][j];
                            if (v != -1) GameCanvas.mapLayers[2][i][j] = slotCounts[v];
                            v = GameCanvas.mapLayers[1][i][j];
                            // A value in layer 1 overrides the one from layer 0. Cells where both
                            // are -1 keep 0.
                            if (v != -1) GameCanvas.mapLayers[2][i][j] = scratch[v];
                        }
                    }
                }

                in.readByte();
                in.readByte();

                GameCanvas.levelType = in.readByte();
                GameCanvas.goalFlags = in.readInt();
                GameCanvas.ruleFlags = in.readInt();

                readUnits(in, true, useDifficulty);

                int bCount = in.readByte();
                buildings = new int[bCount][6];
                for (int i = 0; i < bCount; i++) {
                    int[] r = buildings[i];
                    byte t = (byte) (r[0] = in.readByte());
                    r[3] = 0;
                    r[2] = 0;
                    r[1] = 1;

                    // Types not listed carry no extra bytes, or every later record would be
                    // misaligned. r[4] is set only for type 6.
                    switch (t) {
                        case 1:
                            r[2] = in.readByte();
                            r[3] = in.readByte();
                            break;
                        case 18:
                            r[2] = in.readByte();
                            break;
                        case 2:
                            // The byte goes in the high half and the short in the low half, so
                            // byte 2 and short 5 give 131077. This holds only while the short is
                            // non-negative, because readShort sign-extends.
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
                blobs = new byte[blobCount][];
                for (int i = 0; i < blobCount; i++) {
                    short len = in.readShort();
                    blobs[i] = new byte[len];
                    in.read(blobs[i], 0, len);
                }
                // Counts the level just parsed, so the skip below resumes at the next record and
                // reaches the type tables after the last level.
                skip++;
            }

            // The type tables are parsed only on the first load. Later calls skip them, and these
            // unit records take 25 bytes each.
            if (GameCanvas.unitTypes == null) {
                for (; skip != levelCount; skip++) in.skip(in.readShort());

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
                    // The four byte fields at slots 5 to 8 are stored scaled by ten, so 7 becomes
                    // 70.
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
                    // Slot 17 is read before slot 16, and this order must match the file.
                    GameCanvas.unitTypes[idx + 17] = in.readByte();
                    GameCanvas.unitTypes[idx + 16] = in.readByte();
                }
            } else {
                int n = in.readShort();
                in.skip(n * 25);
            }

            if (GameCanvas.itemTypes == null) {
                int n = in.readShort();
                GameCanvas.itemTypes = new int[n * 10];
                for (int i = 0; i < n; i++) {
                    int idx = i * 10;
                    // Each record takes 3 + 1 + 2 + 1 + 1 + 1 + 1 + 1 = 11 bytes. Slots 1 and 9
                    // stay 0.
                    GameCanvas.itemTypes[idx] = (in.readByte() << 16 | in.readShort());
                    GameCanvas.itemTypes[idx + 2] = in.readByte();
                    GameCanvas.itemTypes[idx + 3] = in.readShort();
                    GameCanvas.itemTypes[idx + 8] = in.readByte();
                    GameCanvas.itemTypes[idx + 4] = in.readByte();
                    GameCanvas.itemTypes[idx + 5] = in.readByte();
                    GameCanvas.itemTypes[idx + 6] = in.readByte();
                    GameCanvas.itemTypes[idx + 7] = in.readByte();
                }
            } else {
                int n = in.readShort();
                in.skip(n * 11);
            }

            if (GameCanvas.effectTypes == null) {
                int n = in.readShort();
                GameCanvas.effectTypes = new int[n * 9];
                for (int i = 0; i < n; i++) {
                    int idx = i * 9;
                    in.readByte();
                    GameCanvas.effectTypes[idx] = in.readByte();
                    GameCanvas.effectTypes[idx + 1] = (in.readByte() << 16 | in.readShort());
                    GameCanvas.effectTypes[idx + 2] = in.readShort();
                    GameCanvas.effectTypes[idx + 3] = in.readByte();
                    GameCanvas.effectTypes[idx + 4] = in.readByte();
                    GameCanvas.effectTypes[idx + 5] = in.readByte();
                    GameCanvas.effectTypes[idx + 6] = in.readByte();
                    GameCanvas.effectTypes[idx + 7] = in.readShort();
                    GameCanvas.effectTypes[idx + 8] = in.readByte();
                }
            } else {
                int n = in.readShort();
                in.skip(n * 11);
            }

            return true;
        } catch (Exception e) {
            // Any failure, including a missing resource or a malformed record, yields false.
            // Fields already assigned keep their new values.
            return false;
        } finally {
            try {
                // If the resource was never opened, raw is null, and the empty catch absorbs the
                // resulting exception.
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

                // Runs must end exactly at the last cell. One that overshoots indexes row h and
                // throws, and loadLevel turns that into a false return.
                while (y < h) {
                    int b = in.readByte();
                    if (b < 0) {
                        // A count of -3 writes three empty cells (b goes -2, -1, 0). A run that
                        // passes the row end continues on the next row.
                        while (++b <= 0) {
                            g[y][x] = -1;
                            if (++x >= w) {
                                x = 0;
                                y++;
                            }
                        }
                    } else {
                        // A count of 3 copies the next three bytes. A count of 0 consumes its one
                        // byte and writes nothing.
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

    public static void saveState() {
        ByteArrayOutputStream bos = null;
        DataOutputStream out = null;

        try {
            bos = new ByteArrayOutputStream();
            out = new DataOutputStream(bos);

            // Record 0 holds a presence flag, then slots 0 to 5 as short, short, byte, byte,
            // short, short. loadState reads the same order, so both must change together.
            if (GameCanvas.savedProgress != null) {
                out.writeBoolean(true);
                out.writeShort(GameCanvas.savedProgress[0]);
                out.writeShort(GameCanvas.savedProgress[1]);
                out.writeByte(GameCanvas.savedProgress[2]);
                out.writeByte(GameCanvas.savedProgress[3]);
                out.writeShort(GameCanvas.savedProgress[4]);
                out.writeShort(GameCanvas.savedProgress[5]);
            } else {
                out.writeBoolean(false);
            }

            // If anything fails before this write, the failure is ignored and record 0 keeps its
            // previous contents.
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

    public static void loadState() {
        // Without record 0, savedProgress keeps whatever value it had.
        if (HG.recordExists(0)) {
            ByteArrayInputStream bis = null;
            DataInputStream in = null;

            try {
                byte[] data = HG.readRecord(0);
                bis = new ByteArrayInputStream(data);
                in = new DataInputStream(bis);

                if (in.readBoolean()) {
                    // The array is assigned before its fields are read, so a short record leaves
                    // it partly zero. Bytes come back sign-extended: 200 saved in slot 2 reads
                    // back as -56.
                    GameCanvas.savedProgress = new int[6];
                    GameCanvas.savedProgress[0] = in.readShort();
                    GameCanvas.savedProgress[1] = in.readShort();
                    GameCanvas.savedProgress[2] = in.readByte();
                    GameCanvas.savedProgress[3] = in.readByte();
                    GameCanvas.savedProgress[4] = in.readShort();
                    GameCanvas.savedProgress[5] = in.readShort();
                } else {
                    GameCanvas.savedProgress = null;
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
        int tmp = 0;
        int g1 = 0;
        int g2 = 0;

        // Each unit takes 22 ints in units[side]: offset 0 is the column and offset 1 the row.
        if (GameCanvas.units[0] != null) g1 = GameCanvas.units[0].length / 22;
        if (GameCanvas.units[1] != null) g2 = GameCanvas.units[1].length / 22;

        // Each entry holds the side in the low 16 bits and the unit index in the high 16 bits
        int[] s = new int[g1 + g2];
        int idx = 0;

        int i;
        for (i = 0; i < g1; i++) {
            // The index is kept as a short, so an index of 32768 or more would come back negative
            // when unpacked with (short)(entry >> 16).
            s[idx] = ((0) | ((short) i << 16 & -65536));
            idx++;
        }

        for (i = 0; i < g2; i++) {
            s[idx] = ((1) | ((short) i << 16 & -65536));
            idx++;
        }

        // Sort by row so that lower units are drawn on top
        for (; ; ) {
            boolean done = true;

            for (i = 1; i < s.length; i++) {
                // Only a strictly greater row causes a swap, so this bubble sort is stable: units
                // on the same row keep side 0 before side 1 and ascending index order.
                if (GameCanvas.units[(short) s[i - 1]][((short) (s[i - 1] >> 16) * 22 + 1)] > GameCanvas.units[(short) s[i]][((short) (s[i] >> 16) * 22 + 1)]) {
                    tmp = s[i - 1];
                    s[i - 1] = s[i];
                    s[i] = tmp;
                    done = false;
                }
            }

            if (done == true) {
                break;
            }
        }

        int[] sorted = s;

        for (i = 0; i < sorted.length; i++) {
            int entry = sorted[i];
            drawSprite(g, entry);
        }

        // The selected unit is drawn a second time so it ends up above all others. It uses the
        // same packed side and index form.
        if (GameCanvas.selectedUnit != -1) drawSprite(g, GameCanvas.selectedUnit);

    }

    private static void drawSprite(Graphics g, int sprite) {
        if (sprite == -1) {
            return;
        }

        int x = GameCanvas.units[(short) sprite][(short) (sprite >> 16) * 22];
        int y = GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 1)];

        if (isWalkable(x, y, getActiveIndex()) == false) return;

        // Columns are 25 pixels apart and rows 32 apart, with odd columns shifted down 16. Fields
        // 12 and 13 add per-unit offsets. Example: x 3, y 2, scroll 1 and 0 give xPos 43 and yPos
        // 64.
        int xPos = (x - GameCanvas.scrollX) * 25 - 7 + GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 12)];
        int yPos = (y - GameCanvas.scrollY << 5) + ((x & 1) == 1 ? 16 : 0) - 16 + GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 13)];
        int index = GameCanvas.unitTypes[GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 2)] * 18];

        // Flags 8 and 16 add overlays only in turn phase 0 or game mode 3, and never in game state
        // 9.
        if (GameCanvas.turnPhase == 0 || GameCanvas.gameMode == 3) {
            if ((GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 21)] & 8) > 0 && GameCanvas.gameState != 9)
                GameCanvas.drawFrame(g, 36, 4, xPos, yPos, false);
            if ((GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 21)] & 16) > 0 && GameCanvas.gameState != 9)
                GameCanvas.drawFrame(g, 36, 3, xPos, yPos, false);
        }

        // This parses as (32 - width) >> 1, centring the sprite in a 32-pixel cell, so width 20
        // gives 6.
        int offsetX = 32 - HG.spriteInfo[index][3] >> 1;
        short height;
        int offsetY;

        // Sprites taller than 32 are bottom-aligned and rise above the cell (height 40 gives -8).
        // Shorter ones are centred.
        if ((height = HG.spriteInfo[index][4]) > 32) {
            offsetY = 0 + (32 - height);
        } else {
            offsetY = 0 + (32 - height >> 1);
        }

        int badge;
        if ((badge = GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 7)]) >= 0) {
            int badgeX = 32 - HG.spriteInfo[52][3] >> 1;
            int badgeY = -HG.spriteInfo[52][4] + 8;
            GameCanvas.drawFrame(g, 52, GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 3)], xPos + badgeX, yPos + badgeY, false);
        }

        int spriteY = yPos + offsetY;
        int spriteX = xPos + offsetX;

        if (sprite >= 0) {
            int frameSet = GameCanvas.unitTypes[GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 2)] * 18];
            // Field 18 packs the animation kind in the low 16 bits and a frame offset in the high
            // 16 bits.
            short anim = (short) GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 18)];
            short animOffset = (short) (GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 18)] >> 16);
            boolean flipped = GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 3)] != 0;
            int frame;

            switch (anim) {
                case 3: {
                    GameCanvas.drawFrame(g, frameSet, GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 5)] * HG.spriteInfo[frameSet][1], spriteX, spriteY, flipped);
                    // This reads the unit in combatUnit, so combatUnit must hold a valid packed
                    // entry whenever a unit is in animation 3.
                    int damage = GameCanvas.units[(short) GameCanvas.combatUnit][((short) (GameCanvas.combatUnit >> 16) * 22 + 16)];
                    if (sprite == GameCanvas.attackerUnit) {
                        damage = GameCanvas.units[(short) GameCanvas.combatUnit][((short) (GameCanvas.combatUnit >> 16) * 22 + 15)];
                    }

                    int digitStyle = 0;
                    if ((GameCanvas.units[(short) GameCanvas.combatUnit][((short) (GameCanvas.combatUnit >> 16) * 22 + 21)] & 16) > 0) {
                        digitStyle = 1;
                    } else {
                        // The damage is shown negated unless the combat unit has flag 16, which
                        // also switches the digit style.
                        damage = -damage;
                    }

                    drawDigits(g, damage, spriteX + (HG.spriteInfo[frameSet][3] >> 1), spriteY - animOffset + (HG.spriteInfo[frameSet][4] >> 1), digitStyle, 38);
                    break;
                }
                case 1:
                    frameSet += 18;
                    frame = animOffset + GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 5)] * HG.spriteInfo[frameSet][1];
                    // The alternative frame set is centred on the base one by half the size
                    // difference. A base width of 30 and an alternative of 20 shift it 5 pixels
                    // right.
                    spriteX += (HG.spriteInfo[GameCanvas.unitTypes[GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 2)] * 18]][3] - HG.spriteInfo[frameSet][3]) >> 1;
                    spriteY += (HG.spriteInfo[GameCanvas.unitTypes[GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 2)] * 18]][4] - HG.spriteInfo[frameSet][4]) >> 1;
                    GameCanvas.drawFrame(g, frameSet, frame, spriteX, spriteY, flipped);
                    break;
                case 2:
                    frameSet += 9;
                    frame = animOffset + HG.spriteInfo[frameSet][1] * GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 5)];
                    spriteX += (HG.spriteInfo[GameCanvas.unitTypes[GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 2)] * 18]][3] - HG.spriteInfo[frameSet][3]) >> 1;
                    spriteY += (HG.spriteInfo[GameCanvas.unitTypes[GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 2)] * 18]][4] - HG.spriteInfo[frameSet][4]) >> 1;
                    GameCanvas.drawFrame(g, frameSet, frame, spriteX, spriteY, flipped);
                    break;
                case 4:
                    GameCanvas.drawFrame(g, frameSet, GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 5)] * HG.spriteInfo[frameSet][1], spriteX, spriteY, flipped);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawText(g, HG.getString(196673), spriteX + (HG.spriteInfo[frameSet][3] >> 1), spriteY - animOffset + (HG.spriteInfo[frameSet][4] >> 1), 2, 1, 3, GameCanvas.palette[0], GameCanvas.palette[3]);
                    break;
                default:
                    tickEntity(sprite);
                    // the animation offset is read again, as the tick may have changed it
                    frame = (short) (GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 18)] >> 16)
                            + GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 5)] * HG.spriteInfo[frameSet][1];
                    GameCanvas.drawFrame(g, frameSet, frame, spriteX, spriteY, flipped);
            }
        }

        if ((GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 21)] & 64) > 0) {
            GameCanvas.drawFrame(g, 45, 0, xPos, yPos, false);
        }

        int ally = (GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 21)] & 1) > 0 ? 1 : 0;
        int digitColor = ally != 0 ? 0 : 1;
        int hpFrame = ally != 0 ? 0 : 2;
        // Flag 4 forces frame 1 of sprite 43, overriding the frame chosen from flag 1.
        if ((GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 21)] & 4) > 0) {
            GameCanvas.drawFrame(g, 43, 1, xPos + 4, yPos + 24, false);
        } else {
            GameCanvas.drawFrame(g, 43, hpFrame, xPos + 4, yPos + 24, false);
        }

        GameCanvas.drawFrame(g, 57, GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 3)], xPos + 4 + HG.spriteInfo[43][3], yPos + 24, false);
        drawDigits(g, GameCanvas.units[(short) sprite][((short) (sprite >> 16) * 22 + 11)], xPos + 15, yPos + 25, digitColor, 41);
        int rankLevel = getRankLevel(sprite);
        int rankX = xPos + 2;
        int rankY = yPos + 24 - 2;

        // Rank marks stack upward from two pixels above the bar, each by the height of sprite 58.
        for (int r = 0; r < rankLevel; r++) {
            rankY -= HG.spriteInfo[58][4];
            GameCanvas.drawFrame(g, 58, 0, rankX, rankY, false);
        }

    }

}
