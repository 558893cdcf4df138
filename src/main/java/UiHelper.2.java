import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class UiHelper {
    static int[][] layoutTable;
    static int[][] extraRecords = null;
    public static String[] messageText = new String[1];
    private static int[][] switches = null;
    private static byte[][] tileBytes = null;
    static int[][] orderSlots = new int[4][12];
    private static int savedCounter = 0;
    private static Vector pendingItems = new Vector<>();
    public static int baseOffset = -5;
    public static boolean enabled = false;
    private static boolean revealAll = false;

    // Builds the cells of a hex area around a centre; each entry packs x in the low
    // 16 bits and y in the high 16 bits.
    private static int[] buildCoordList(int centerX, int centerY, int radius) {
        // Cell count for radius r is (2r+1)*(r+1) for the central block plus r*r for the strips
        // above and below. For r = 1 that is 3*2 + 1 = 7, and for r = 2 it is 5*3 + 4 = 19. The
        // strip loops below must add up to exactly r*r cells.
        int[] coords = new int[(radius * 2 + 1) * (radius + 1) + radius * radius];
        int shift = 0;
        // The parity of centerX against radius decides which side gets the (2r-1)-wide strip:
        // above when sameParity is 1, below otherwise.
        int sameParity = (centerX & 1) == 1 && (radius & 1) == 1 || (centerX & 1) == 0 && (radius & 1) == 0 ? 1 : 0;
        int left = centerX - radius;
        // shift counts the strips above the block. The block's top row is raised by that many rows
        // less than radius. For example, r = 2 with even centerX gives shift 1, so top = centerY -
        // 1.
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
                // Casting to short keeps negative coordinates intact in each 16-bit half, and the
                // masks stop a negative x from spilling into the y half.
                coords[pos] = (short) (col + left) & 0xffff | (short) (row + top) << 16 & ~0xffff;
                pos++;
            }
        }
        // Strips step two cells inward per row and shrink by 4. For r = 2 this gives widths 3
        // above and 1 below: 3 + 1 = 4 = r*r.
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
        // With no visibility table, every cell counts as visible.
        if (GameState.visibility == null) {
            return true;
        }
        // Cells off the map are never visible, even when revealAll is set.
        if (x >= 0 && x < GameState.mapWidth && y >= 0 && y < GameState.mapHeight) {
            // The stored value is read as a signed byte, so any value of zero or below hides the
            // cell.
            if ((byte) GameState.visibility[layer][y][x] <= 0 && !revealAll) {
                return false;
            }
            return true;
        }
        return false;
    }

    // A city whose neighbours hold only enemy units changes owner (records are 9 ints each).
    private static void captureCities() {
        int count = GameState.cities.length / 9;
        for (int city = 0; city < count; city++) {
            int owner = GameState.cities[city * 9 + 2];
            int otherOwner = -1;
            int defended = 0;
            int attackers = 0;
            // This fills GameState.neighbours with packed cells (x low 16 bits, y high 16 bits).
            getAdjacentCells(city);
            for (int n = 0; n < GameState.neighbours.length; n++) {
                int unit;
                // findUnitAt returns a packed unit reference: side in the low short, unit index in
                // the high short. A negative result means no unit was found.
                if ((unit = findUnitAt((short) GameState.neighbours[n], (short) (GameState.neighbours[n] >> 16), 3)) >= 0) {
                    // One unit of the owner's side next to the city cancels the capture, whatever
                    // else is around it.
                    if (GameState.units[(short) unit][(short) (unit >> 16) * 22 + 3] == owner) {
                        defended = 1;
                        attackers = 0;
                        break;
                    }
                    attackers++;
                    // If enemies of more than one side surround the city, the last one scanned
                    // becomes the new owner.
                    otherOwner = GameState.units[(short) unit][(short) (unit >> 16) * 22 + 3];
                }
            }
            if (defended == 0 && attackers > 0) {
                int captured = 1;
                int newOwner = otherOwner;
                int index = city;
                // The old owner is read before the owner field is overwritten, so its marking is
                // cleared first and then the new owner's marking is applied.
                markTiles(GameState.cities[index * 9], GameState.cities[index * 9 + 1], 2, -1, 2, GameState.cities[index * 9 + 2]);
                markTiles(GameState.cities[index * 9], GameState.cities[index * 9 + 1], 2, 1, 2, newOwner);
                GameState.cities[index * 9 + 2] = newOwner;
                if (GameState.gameMode != 3) {
                    if (GameState.cities[index * 9 + 2] > 0) {
                        startEffect(5, GameState.cities[index * 9 + 3], 0, 0, true);
                    } else {
                        startEffect(2, GameState.cities[index * 9 + 3], 0, 0, true);
                    }
                }
                // Only one city changes hands per call, because the method returns after the first
                // capture and its dialog.
                if (GameState.gameMode != 3 && GameState.cities[city * 9 + 2] > 0) {
                    HG.prepareDialog(6);
                    HG.dialogData[9][0] = GameState.cities[city * 9 + 3];
                    HG.dialogData[9][4] = 196676 + GameState.cities[city * 9 + 4];
                } else {
                    HG.prepareDialog(5);
                    HG.dialogData[9][0] = GameState.cities[city * 9 + 3];
                    HG.dialogData[9][4] = 196674 + GameState.cities[city * 9 + 4];
                }
                HG.showDialog(9);
                HG.dirty = true;
                return;
            }
        }
    }

    static boolean loadGame(int slot) {
        int recordId = slot;
        // The read order below must mirror writeSave field for field, or every later value shifts.
        if (HG.hasRecord(slot)) {
            ByteArrayInputStream stream = null;
            DataInputStream input = null;
            try {
                byte[] data = HG.loadRecord(slot);
                stream = new ByteArrayInputStream(data);
                GameState.profile = (input = new DataInputStream(stream)).readByte();
                GameState.level = input.readByte();
                GameState.score = input.readInt();
                GameState.playerScores[0] = input.readInt();
                GameState.playerScores[1] = input.readInt();
                GameState.turn = input.readInt();
                if (input.readBoolean()) {
                    short unlockBits = input.readShort();
                    for (int n = 0; n < 12; n++) {
                        GameState.unlockedItems[n] = (unlockBits >> n & 1) == 1;
                    }
                    GameState.campaignStats[0] = input.readShort();
                    GameState.campaignStats[1] = input.readShort();
                    GameState.campaignStats[2] = input.readByte();
                    GameState.campaignStats[3] = input.readByte();
                    GameState.campaignStats[4] = input.readShort();
                    GameState.campaignStats[5] = input.readShort();
                    byte carriedLength;
                    // The length byte counts ints, not pairs: each pair is one short followed by
                    // one int.
                    GameState.carriedUnits = new int[carriedLength = input.readByte()];
                    for (int n = 0; n < GameState.carriedUnits.length; n += 2) {
                        GameState.carriedUnits[n] = input.readShort();
                        GameState.carriedUnits[n + 1] = input.readInt();
                    }
                }
                savedCounter = input.readShort();
                GameState.levelFlag = input.readBoolean();
                // The level is rebuilt before the saved map state is read, so readMapState (not
                // fresh) only overwrites the fields it stores.
                loadLevel(GameState.level, true);
                if (GameState.units != null) {
                    // Unit arrays are dropped here because readMapState allocates them again from
                    // the save.
                    GameState.units[0] = null;
                    GameState.units[1] = null;
                }
                GameState.turnPhase = input.readByte();
                GameState.currentPlayer = input.readByte();
                readMapState(input, false, true);
                GameState.moneyPlayer = input.readInt();
                GameState.moneyEnemy = input.readInt();
                GameState.timer = input.readInt();
                GameState.bonus = input.readInt();
                GameState.fogOfWar = input.readBoolean();
                int switchBits = input.readInt();
                // Bit n holds switch n. Java masks int shifts to 5 bits, so only the first 32
                // switches round-trip distinctly.
                for (int n = 0; n < switches.length; n++) {
                    switches[n][1] = switchBits >> n & 1;
                }
                for (int n = 0; n < 4; n++) {
                    int[] order = orderSlots[n];
                    if (input.readBoolean()) {
                        order[0] = 1;
                        order[1] = input.readByte();
                        order[2] = input.readByte();
                        order[3] = input.readShort();
                        // order[4] is not stored, so it keeps whatever value the slot held before.
                        order[5] = input.readShort();
                        order[6] = input.readShort();
                        order[7] = input.readByte();
                        // order[7] is the last filled index of the list starting at 8. Values
                        // below 8 mean an empty list, and the slot length of 12 caps it at 11.
                        for (int k = 8; k <= order[7]; k++) {
                            order[k] = input.readShort();
                        }
                    } else {
                        order[0] = 0;
                    }
                }
                for (int n = 0; n < GameState.settings.length; n++) {
                    GameState.settings[n] = input.readByte();
                }
                GameState.gameLoaded = true;
            } catch (Exception ex) {
                // Any read error returns false. Fields assigned before the error keep their new
                // values.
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
        // When fresh is true, the full city layout is read. Otherwise only fields 2, 4, 5 and 8
        // are restored, on top of cities built by loadLevel.
        if (fresh) {
            GameState.cities = new int[cityCount * 9];
            for (int n = 0; n < cityCount; n++) {
                GameState.cities[n * 9] = stream.readByte();
                GameState.cities[n * 9 + 1] = stream.readByte();
                GameState.cities[n * 9 + 2] = stream.readByte();
                GameState.cities[n * 9 + 3] = stream.readByte() << 16 | stream.readShort();
                GameState.cities[n * 9 + 4] = stream.readByte();
            }
        } else {
            for (int n = 0; n < cityCount; n++) {
                GameState.cities[n * 9 + 2] = stream.readByte();
                GameState.cities[n * 9 + 4] = stream.readByte();
                GameState.cities[n * 9 + 5] = stream.readByte();
                GameState.cities[n * 9 + 8] = stream.readInt();
            }
            if (stream.readBoolean()) {
                byte recordCount;
                // Each extra record has exactly 10 ints, matching writeSave.
                extraRecords = new int[recordCount = stream.readByte()][10];
                for (int n = 0; n < extraRecords.length; n++) {
                    for (int k = 0; k < 10; k++) {
                        extraRecords[n][k] = stream.readInt();
                    }
                }
            }
        }
        GameState.units = new int[2][];
        for (int player = 0; player < 2; player++) {
            GameState.baseX[player] = stream.readByte();
            GameState.baseY[player] = stream.readByte();
            int[][] units = GameState.units;
            int target = player;
            int ownerId = player;
            boolean initial = fresh;
            DataInputStream in = stream;
            byte unitCount;
            // Each unit takes 22 ints.
            int[] records = new int[(unitCount = stream.readByte()) * 22];
            for (int n = 0; n < unitCount; n++) {
                int base = n * 22;
                // On initial load, field 3 is the side, not a stored byte, and field 6 is derived
                // from a facing byte.
                if (initial) {
                    records[base] = in.readByte();
                    records[base + 1] = in.readByte();
                    records[base + 2] = in.readByte();
                    records[base + 3] = ownerId;
                    records[base + 4] = in.readByte();
                    records[base + 5] = in.readByte();
                    int facingIndex = base + 6;
                    byte facing;
                    int direction;
                    // Facing bytes 0 to 3 become 0, 8, 16 and 24. Any other byte falls back to 0.
                    switch (facing = in.readByte()) {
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
                    records[facingIndex] = direction;
                    records[base + 7] = in.readByte();
                    records[base + 8] = in.readByte();
                    records[base + 9] = in.readByte();
                    records[base + 21] = in.readByte();
                } else {
                    // Saved units list fields in the order 0 to 9, 11 to 17, 20, 21, 18, 19. Field
                    // 10 is never stored. This order must match writeUnits.
                    records[base] = in.readByte();
                    records[base + 1] = in.readByte();
                    records[base + 2] = in.readByte();
                    records[base + 3] = in.readByte();
                    records[base + 4] = in.readByte();
                    records[base + 5] = in.readByte();
                    records[base + 6] = in.readShort();
                    records[base + 7] = in.readByte();
                    records[base + 8] = in.readByte();
                    records[base + 9] = in.readByte();
                    records[base + 11] = in.readShort();
                    records[base + 12] = in.readByte();
                    records[base + 13] = in.readByte();
                    records[base + 14] = in.readByte();
                    records[base + 15] = in.readShort();
                    records[base + 16] = in.readShort();
                    records[base + 17] = in.readByte();
                    records[base + 20] = in.readByte();
                    records[base + 21] = in.readInt();
                    records[base + 18] = in.readInt();
                    records[base + 19] = in.readInt();
                    int effect;
                    // A unit holding a non-negative effect index sets bit 0 of that effect slot's
                    // entry 9.
                    if ((effect = records[base + 7]) >= 0) {
                        GameState.effectSlots[effect * 10 + 9] |= 1;
                    }
                }
            }
            units[target] = records;
            // Only for a new campaign level: carried-over units fill player 0's units flagged in
            // bit 0 of field 21, in order.
            if (player == 0 && !restoring && GameState.gameMode == 1 && GameState.carriedUnits != null) {
                int count = GameState.units[player].length / 22;
                int carriedCount = GameState.carriedUnits.length / 2;
                int used = 0;
                for (int n = 0; n < count; n++) {
                    int ref = 0 | (short) n << 16 & ~0xffff;
                    if ((GameState.units[(short) ref][(short) (ref >> 16) * 22 + 21] & 1) > 0) {
                        if (used < carriedCount) {
                            GameState.units[(short) ref][(short) (ref >> 16) * 22 + 6] = GameState.carriedUnits[used << 1];
                            // The carried int splits in two: its low short goes to field 2 and its
                            // high short to field 7.
                            GameState.units[(short) ref][(short) (ref >> 16) * 22 + 2] = (short) GameState.carriedUnits[(used << 1) + 1];
                            GameState.units[(short) ref][(short) (ref >> 16) * 22 + 7] = (short) (GameState.carriedUnits[(used << 1) + 1] >> 16);
                            used++;
                        } else {
                            // Flagged units beyond the carried list are removed. n and count step
                            // back so the same index is checked again with one fewer unit.
                            removeUnit(ref, false);
                            count--;
                            n--;
                        }
                    }
                }
            }
        }
        if (GameState.gameMode == 3) {
            // Split the cities between both sides, starting from the westmost and eastmost ones.
            int count;
            int[] distances = new int[count = GameState.cities.length / 9];
            int minX = GameState.mapWidth;
            int maxX = -1;
            int westCity = -1;
            int eastCity = -1;
            for (int n = 0; n < count; n++) {
                GameState.cities[n * 9 + 2] = -1;
                if (GameState.cities[n * 9] < minX) {
                    minX = GameState.cities[n * 9];
                    westCity = n;
                }
                if (GameState.cities[n * 9] > maxX) {
                    maxX = GameState.cities[n * 9];
                    eastCity = n;
                }
            }
            for (int n = 0; n < count; n++) {
                distances[n] = hexDistance(GameState.cities[westCity * 9], GameState.cities[westCity * 9 + 1], GameState.cities[n * 9], GameState.cities[n * 9 + 1]);
            }
            // The west city itself counts as one, so with 7 cities westShare is 2, or 3 when
            // random(1) returns 1. West then holds 3 or 4 cities.
            int westShare = count / 2 - 1;
            if (count % 2 == 1 && GameState.random(1) == 1) {
                westShare++;
            }
            GameState.cities[westCity * 9 + 2] = 0;
            GameState.cities[westCity * 9 + 4] = 1;
            GameState.cities[eastCity * 9 + 2] = 1;
            GameState.cities[eastCity * 9 + 4] = 1;
            distances[westCity] = -1;
            distances[eastCity] = -1;
            for (int n = 0; n < westShare; n++) {
                // The nearest unassigned city to the west city goes west. On equal distance, the
                // lowest index wins because of the strict <.
                int best = 9999;
                int bestIndex = -1;
                for (int m = 0; m < count; m++) {
                    if (distances[m] >= 0 && distances[m] < best && GameState.cities[m * 9 + 2] == -1) {
                        bestIndex = m;
                        best = distances[m];
                    }
                }
                if (bestIndex >= 0) {
                    GameState.cities[bestIndex * 9 + 2] = 0;
                    distances[bestIndex] = -1;
                }
            }
            // Every city not taken for west goes east.
            for (int n = 0; n < count; n++) {
                if (GameState.cities[n * 9 + 2] == -1) {
                    GameState.cities[n * 9 + 2] = 1;
                }
            }
            GameState.baseX[0] = GameState.cities[westCity * 9];
            GameState.baseY[0] = GameState.cities[westCity * 9 + 1];
            GameState.baseX[1] = GameState.cities[eastCity * 9];
            GameState.baseY[1] = GameState.cities[eastCity * 9 + 1];
        }
        // This centres the view on the current player's base. For a screenWidth of 240: (240/25 +
        // 1)/2 = 5, so cameraX = baseX - 5. Only the lower bound is clamped.
        GameState.cameraX = GameState.baseX[GameState.currentPlayer] - (GameState.screenWidth / 25 + 1) / 2;
        GameState.cameraY = GameState.baseY[GameState.currentPlayer] - (GameState.screenHeight / 32 + 1) / 2;
        if (GameState.cameraX < 0) {
            GameState.cameraX = 0;
        }
        if (GameState.cameraY < 0) {
            GameState.cameraY = 0;
        }
    }

    static boolean saveGame() {
        boolean saved = true;
        // Only the low 4 bits of gameMode pick the save slot.
        switch (GameState.gameMode & 0xf) {
            case 1:
                {
                    // Campaign saves go to slot 2 + profile, and only up to level 12. Modes
                    // without a slot report success without writing.
                    int slot = 2 + GameState.profile;
                    if (GameState.level <= 12) {
                        saved = writeSave(slot);
                    }
                    break;
                }
            case 2:
                // Mode 2 writes slot 5 only when profile is zero or below.
                if (GameState.profile > 0) {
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
            boolean campaign = (GameState.gameMode & 0xf) == 1;
            output.writeByte(GameState.profile);
            output.writeByte(GameState.level);
            output.writeInt(GameState.score);
            output.writeInt(GameState.playerScores[0]);
            output.writeInt(GameState.playerScores[1]);
            output.writeInt(GameState.turn);
            // The loader checks this flag, not the game mode, before reading the campaign block.
            output.writeBoolean(campaign);
            if (campaign) {
                int unlockBits = 0;
                for (int n = 0; n < 12; n++) {
                    if (GameState.unlockedItems[n]) {
                        unlockBits |= 1 << n;
                    }
                }
                output.writeShort(unlockBits);
                output.writeShort(GameState.campaignStats[0]);
                output.writeShort(GameState.campaignStats[1]);
                output.writeByte(GameState.campaignStats[2]);
                output.writeByte(GameState.campaignStats[3]);
                output.writeShort(GameState.campaignStats[4]);
                output.writeShort(GameState.campaignStats[5]);
                // writeByte keeps only the low 8 bits and readByte reads them back signed. This
                // length, and the city, record and unit counts, must stay within 0..127 to load
                // back.
                output.writeByte(GameState.carriedUnits.length);
                for (int n = 0; n < GameState.carriedUnits.length; n += 2) {
                    output.writeShort(GameState.carriedUnits[n]);
                    output.writeInt(GameState.carriedUnits[n + 1]);
                }
            }
            output.writeShort(savedCounter);
            output.writeBoolean(GameState.levelFlag);
            output.writeByte(GameState.turnPhase);
            output.writeByte(GameState.currentPlayer);
            // Cities save only owner and fields 4, 5 and 8. Position and id come from the level
            // data on load.
            int cityCount = GameState.cities.length / 9;
            output.writeByte(cityCount);
            for (int n = 0; n < cityCount; n++) {
                output.writeByte(GameState.cities[n * 9 + 2]);
                output.writeByte(GameState.cities[n * 9 + 4]);
                output.writeByte(GameState.cities[n * 9 + 5]);
                output.writeInt(GameState.cities[n * 9 + 8]);
            }
            if (extraRecords != null) {
                output.writeBoolean(true);
                output.writeByte(extraRecords.length);
                for (int n = 0; n < extraRecords.length; n++) {
                    for (int k = 0; k < 10; k++) {
                        output.writeInt(extraRecords[n][k]);
                    }
                }
            } else {
                output.writeBoolean(false);
            }
            for (int player = 0; player < 2; player++) {
                output.writeByte(GameState.baseX[player]);
                output.writeByte(GameState.baseY[player]);
                writeUnits(output, player);
            }
            output.writeInt(GameState.moneyPlayer);
            output.writeInt(GameState.moneyEnemy);
            output.writeInt(GameState.timer);
            output.writeInt(GameState.bonus);
            output.writeBoolean(GameState.fogOfWar);
            int switchBits = 0;
            for (int n = 0; n < switches.length; n++) {
                switchBits |= switches[n][1] << n;
            }
            output.writeInt(switchBits);
            for (int n = 0; n < 4; n++) {
                int[] order;
                if ((order = orderSlots[n])[0] == 1) {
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
            for (int n = 0; n < GameState.settings.length; n++) {
                output.writeByte(GameState.settings[n]);
            }
            // The record is written only after the whole buffer is built, so an exception leaves
            // the previous save in that slot.
            HG.saveRecord(slot, stream.toByteArray());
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
        int count = GameState.units[player].length / 22;
        stream.writeByte(count);
        for (int n = 0; n < count; n++) {
            // The reference packs the side in the low short and the unit index in the high short,
            // the same form findUnitAt returns.
            int ref = (short) player & 0xffff | (short) n << 16 & ~0xffff;
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 1]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 2]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 3]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 4]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 5]);
            stream.writeShort(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 6]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 7]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 8]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 9]);
            stream.writeShort(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 11]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 12]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 13]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 14]);
            stream.writeShort(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 15]);
            stream.writeShort(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 16]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 17]);
            stream.writeByte(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 20]);
            stream.writeInt(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 21]);
            stream.writeInt(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 18]);
            stream.writeInt(GameState.units[(short) ref][(short) (ref >> 16) * 22 + 19]);
        }
    }
}
