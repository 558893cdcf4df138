import java.util.Vector;

/**
 * Static helpers over the shared tables in GameCanvas. Unit records are 22 ints, unit types 18,
 * equipment 10 and structures 9, each addressed as index * stride + field.
 */
public final class UiHelper {

	static int[][] layers;
	static int[] scratch;
	private static int savedIndex = -1;
	static int[][] linkedEntries = null;
	public static String[] messages = new String[1];
	private static int[][] cachedTable = null;
	private static byte[][] cachedBytes = null;
	static int[][] slotGrid = new int[4][12];
	private static Vector pendingItems = new Vector<>();
	private static int[] valueBuffer = new int[8];
	private static boolean pendingFlag = false;

	// Unit handles pack the owner in the low 16 bits and the slot index in the high 16 bits.

	static void buildUnitScript(int index) {
		// The list gets one entry per unit type whose field 14 has bit value 2 set.
		int types = GameCanvas.unitTypes.length / 18;
		int count = 0;
		for (int u = 0; u < types; u++) {
			if ((GameCanvas.unitTypes[u * 18 + 14] & 2) > 0) {
				count++;
			}
		}
		// Sized as a 4-int header, 4 ints per entry and a 4-int closing entry. For example, 3
		// entries give 20 ints.
		int[] result = new int[(count + 2) << 2];
		GameMidlet.screenData[index] = result;
		
		int i = 4;
		result[0] = 196668;
		result[2] = 58;
		
		if (count > 0) {
			for (int u = 0; u < types; u++) {
				if ((GameCanvas.unitTypes[u * 18 + 14] & 2) != 0) {
					result[i] = GameCanvas.unitTypes[u * 18 + 2];
					result[i + 1] = getAttackReason(u, false);
					result[i + 2] = 106;
					result[i + 3] = u;
					i += 4;
				}
			}
		}
			
		// The closing entry fills only its last three ints, and its first int stays 0. The sizing
		// above reserves exactly this room.
		result[i + 1] = 18; result[i + 2] = 52; result[i + 3] = 2;
	}
	
	static void buildBuildingScript(int index) {
		int items = GameCanvas.equipment.length / 10;
		int o = 0;
		int space = 0;
		
		// Owned equipment is split by bit 0 of field 9: items with it clear are listed, and items
		// with it set are counted in o.
		for (int b = 0; b < items; b++) {
			if (GameCanvas.equipment[b * 10 + 2] == GameCanvas.currentPlayer) {
				if ((GameCanvas.equipment[b * 10 + 9] & 1) == 0) {
					space++;
				}
				else {
					o++;
				}
			}
		}
		
		int[] result = new int[(space + 2) << 2];
		GameMidlet.screenData[index] = result;
				
		result[0] = 196655;
		result[2] = 58;
		
		int c = 4;
		if (space > 0) {
			for (int b = 0; b < items; b++) {
				if (GameCanvas.equipment[b * 10 + 2] == GameCanvas.currentPlayer && (GameCanvas.equipment[b * 10 + 9] & 1) <= 0) {
					int reason;
					// Once three or more owned items have bit 0 set, every listed item gets reason
					// 20 without calling getAttackReason.
					if (o >= 3) {
						reason = 20;
					}
					else {
						reason = getAttackReason(b, true);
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
	
	/**
	 * The checks run in a fixed order and the first failure wins. Units: 19 (no free cell), 17
	 * (funds), 18 (10 or more units), 5. Equipment: 17 (funds), then 7 or 20.
	 */
	private static int getAttackReason(int type, boolean buildings) {
		if (buildings) {
			if (GameCanvas.funds[GameCanvas.currentPlayer] < GameCanvas.equipment[type * 10 + 3]) {
				return 17;
			}
			boolean locked = false;
			int count = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
			for (int u = 0; u < count; u++) {
				int unit = (short)GameCanvas.currentPlayer & 0xffff | (short)u << 16 & ~0xffff;
				if ((GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 21] & 1) > 0
						&& GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7] == -1) {
					locked = true;
					break;
				}
			}
			if (locked) {
				return 7;
			}
			else {
				return 20;
			}
		}
		else {
			boolean free = false;
			int structureCount = GameCanvas.structures.length / 9;
			for (int b = 0; b < structureCount; b++) {
				if (GameCanvas.selectedStructure == b && GameCanvas.structures[b * 9 + 2] == GameCanvas.currentPlayer) {
					focusSlot(b);
					
					for (int a = 0; a < GameCanvas.focusCells.length; a++) {
						int[] hexes = buildCoordList((short)GameCanvas.focusCells[a], (short)(GameCanvas.focusCells[a] >> 16), 1);
						for (int h = 0; h < hexes.length; h++) {
							short x = (short)hexes[h], y = (short)(hexes[h] >> 16);
							// A cell counts only inside the border columns and rows. On row
							// mapHeight - 2 only even x is allowed, and the cell must hold no unit
							// of either player.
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
			if (GameCanvas.funds[GameCanvas.currentPlayer] < GameCanvas.unitTypes[type * 18 + 10]) {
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
	
	/**
	 * The new record goes in at slot 0, and the existing records move up one slot. Every handle
	 * already held for this player's units then points at the next older unit.
	 */
	static void spawnUnit(int type) {
		int[] units = new int[GameCanvas.units[GameCanvas.currentPlayer].length + 22];
		System.arraycopy(GameCanvas.units[GameCanvas.currentPlayer], 0, units, 22, GameCanvas.units[GameCanvas.currentPlayer].length);
		GameCanvas.units[GameCanvas.currentPlayer] = units;
		
		int gid = (short)GameCanvas.currentPlayer & 0xffff;
		
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 2] = type;
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22] = GameCanvas.cursorX[GameCanvas.currentPlayer];
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 1] = GameCanvas.cursorY[GameCanvas.currentPlayer];
		// Field 7 is set to -1 before the two calls below, so they read base values. The speed mod
		// is then exactly 100, and that becomes the starting value of field 11.
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 7] = -1;
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 17] = getUnitAgility(gid);
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 11] = getUnitSpeedMod(gid);
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 3] = GameCanvas.currentPlayer;
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 21] = 1;
		GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 20] = type;
		
		GameCanvas.funds[GameCanvas.currentPlayer] -= GameCanvas.unitTypes[GameCanvas.units[(short)gid][(short)(gid >> 16) * 22 + 2] * 18 + 10];
		
		int structureCount = GameCanvas.structures.length / 9;
		for (int b = 0; b < structureCount; b++) {
			if (GameCanvas.selectedStructure == b && GameCanvas.structures[b * 9 + 2] == GameCanvas.currentPlayer) {
				// Skipped unless the structure's type has bit 0 set in field 5.
				if ((GameCanvas.structureTypes[GameCanvas.structures[b * 9 + 4] * 9 + 5] & 1) <= 0) {
					continue;
				}
				focusSlot(b);
				
				for (int a = 0; a < GameCanvas.focusCells.length; a++) {
					int[] hexes = buildCoordList((short)GameCanvas.focusCells[a], (short)(GameCanvas.focusCells[a] >> 16), 1);
					for (int h = 0; h < hexes.length; h++) {
						short x = (short)hexes[h], y = (short)(hexes[h] >> 16);
						
						if (!canPlace(x, y, gid)) {
							continue;
						}
						int u2 = findUnitAt(x, y, 3);
						if (u2 == -1 || u2 == gid) {
							// Sets the second byte of the cell flags to 3 on cells next to the
							// structure that are empty or hold the new unit.
							GameCanvas.cellFlags[GameCanvas.currentPlayer][y][x] &= ~0xff00;
							GameCanvas.cellFlags[GameCanvas.currentPlayer][y][x] |= 3 << 8;
						}
					}
				}
			}
		}
	}
	
	static void releaseUnit(int unit) {
		// Blocking is removed before the record changes and added back afterwards, so it always
		// matches the final state.
		removeBlocking(unit);
		
		int weapon;
		if ((weapon = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7]) >= 0) {
			if (GameCanvas.equipment[weapon * 10 + 7] > 0) {
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] -= GameCanvas.equipment[weapon * 10 + 7];
				// Field 11 never drops below 1 here, and field 17 never drops below 0.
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
				// This runs only when bit 0 is set, so the value is odd and subtracting 1 clears
				// that bit.
				GameCanvas.equipment[weapon * 10 + 9]--;
			}
		}
		
		if (GameCanvas.gameMode != 3 && GameCanvas.equipment[weapon * 10 + 2] != 0) {
			startEffect(98, weapon, 0, 0, true);
		}
		
		GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7] = -1;
		
		addBlocking(unit);
	}
	
	public static void removeUnit(int unit, boolean checks) {
		// Owner and type are read before the record is cut out, because the handle is invalid
		// afterwards.
		int gid = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 3];
		if (GameCanvas.activeUnit == unit) {
			removeUnit(unit);
		}
		
		if (GameCanvas.selectedUnit == unit) {
			GameCanvas.selectedUnit = -1;
		}
		// Equipment is released while the handle still addresses this record.
		if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7] != -1) {
			releaseUnit(unit);
		}
		removeBlocking(unit);
		
		int type = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2];
		
		int[] units = new int[GameCanvas.units[gid].length - 22];
		int offset = (short)(unit >> 16) * 22;
		System.arraycopy(GameCanvas.units[gid], 0, units, 0, offset);
		// Removing slot k moves every later slot of this owner down by one, so handles to those
		// units shift too.
		System.arraycopy(GameCanvas.units[gid], offset + 22, units, offset, units.length - offset);
		GameCanvas.units[gid] = units;
		
		if (GameCanvas.gameMode != 3) {
			if (gid == 0) {
				for (int t = 0; t < linkedEntries.length; t++) {
					if (linkedEntries[t][8] == unit) {
						linkedEntries[t][8] = -1;
					}
				}
			}
			else {
				resetUnitStates(false);
			}
		}
		
		if (checks) {
			if (GameCanvas.gameMode != 3 && gid > 0) {
				startEffect(82, 0, 0, 0, true); 
				startEffect(83, type, 0, 0, true);
			}
			
			assignTargets();
			
			// Looked up again by position because the old selection may now be stale.
			GameCanvas.selectedUnit = findUnitAt(GameCanvas.cursorX[GameCanvas.currentPlayer], GameCanvas.cursorY[GameCanvas.currentPlayer], 3);
		}
	}
	
	public static void selectNextUnit() {
		int units = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
		GameCanvas.unitCursor++;
		if (GameCanvas.unitCursor >= units) {
			GameCanvas.unitCursor = 0;
		}
		
		// Units whose field 21 has any bit of 0x44 are skipped. Reaching the last slot with m == 0
		// restarts once from slot 0. If every unit is skipped, nothing changes.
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
			GameCanvas.inputState = 2;
			GameCanvas.cursorX[GameCanvas.currentPlayer] = GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22];
			GameCanvas.cursorY[GameCanvas.currentPlayer] = GameCanvas.units[(short)GameCanvas.selectedUnit][(short)(GameCanvas.selectedUnit >> 16) * 22 + 1];
			
			// Centres the camera on the cursor. For example, a width of 240 gives (240 / 25 + 1) /
			// 2 = 5 columns to the left.
			GameCanvas.cameraX = GameCanvas.cursorX[GameCanvas.currentPlayer] - ((GameCanvas.screenWidth / 25 + 1) / 2);
			GameCanvas.cameraY = GameCanvas.cursorY[GameCanvas.currentPlayer] - ((GameCanvas.screenHeight / 32 + 1) / 2);
			
			clampCamera();
			
			GameCanvas.unitCursor = a;
			
			break bl;
		}}		
	}
	
	public static void selectNextBuilding() {
		int buildings = GameCanvas.structures.length / 9;
		GameCanvas.structureCursor++;
		if (GameCanvas.structureCursor >= buildings) {
			GameCanvas.structureCursor = 0;
		}
			
		// Wraps once from the last structure back to 0, like selectNextUnit, and stops at the
		// first one the current player owns.
		bl: {for (int a = GameCanvas.structureCursor, m = 0; a < buildings; a++) {
			if (GameCanvas.structures[a * 9 + 2] == GameCanvas.currentPlayer) {
				GameCanvas.activeUnit = -1;
				GameCanvas.selectedUnit = findUnitAt(GameCanvas.structures[a * 9], GameCanvas.structures[a * 9 + 1], 3);
				GameCanvas.selectedStructure = a;
				GameCanvas.inputState = 2;
				GameCanvas.cursorX[GameCanvas.currentPlayer] = GameCanvas.structures[a * 9];
				GameCanvas.cursorY[GameCanvas.currentPlayer] = GameCanvas.structures[a * 9 + 1];
				
				GameCanvas.cameraX = GameCanvas.cursorX[GameCanvas.currentPlayer] - ((GameCanvas.screenWidth / 25 + 1) / 2);
				GameCanvas.cameraY = GameCanvas.cursorY[GameCanvas.currentPlayer] - ((GameCanvas.screenHeight / 32 + 1) / 2);
				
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
	
	static int getUnitAttack(int unit) {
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
	
	private static int getUnitArmor(int unit) {
		if (unit == -1) {
			return 0;
		}
		
		int armor = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 13];
		
		return armor;
	}
	
	static int getUnitAgility(int unit) {
		int agility = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 11];
		
		int weapon;
		if ((weapon = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7]) != -1) {
			agility += GameCanvas.equipment[weapon * 10 + 5];
		}
		
		return agility;
	}
	
	private static int getUnitSpeedMod(int unit) {
		int mod = 100;
		
		int weapon;
		if ((weapon = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 7]) != -1) {
			mod += GameCanvas.equipment[weapon * 10 + 7];
		}
		
		return mod;
	}
	
	static int computeUnitValue(int unit) {
		int unitCost;
		
		// With bit value 2 set in field 21, the cost comes from the type in field 20 instead of
		// field 2.
		if ((GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 21] & 2) > 0) {
			unitCost = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 20] * 18 + 10];
		}
		else {
			unitCost = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 10];
		}
		
		// For example, cost 300, health factor 60 and bonus 100 give 300 * 70 * 60 * 100 / 1000000
		// = 126. At the top factors (100 and 130), a cost above about 2359 overflows int.
		int value = unitCost * 70 * getHealthFactor(unit) * getVeterancyBonus(unit) / 1000000;
		
		return value;
	}
	
	private static int getUnitStatByType(int unit, int type) {
		if (unit == -1) {
			return 0;
		}
		
		int stat = GameCanvas.unitTypes[GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 2] * 18 + 4];
		// Types 0 to 3 scale the base stat by the percentage in fields 5 to 8, with truncation: 45
		// at 150 becomes 67. Any other type keeps the base stat.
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
		// The terrain bonus comes from column 1 of layers, indexed by the map layer 2 value at the
		// unit's cell.
		int defense = layers[GameCanvas.mapLayers[2][GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1]][GameCanvas.units[(short)unit][(short)(unit >> 16) * 22]]][1];
		int cid;
		if ((cid = findObjectAt(GameCanvas.units[(short)unit][(short)(unit >> 16) * 22], GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1])) >= 0) {
			defense += getHealthBarWidth(cid);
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
		// Uses the same 8, 16 and 24 thresholds on field 6 as getRankLevel.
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
		// Field 11 maps to a percentage. At 80 or more it stays 100.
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
			
			int dgid = GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 3]; 
			if (GameCanvas.gameMode == 1) {
				if (dgid == 0) {
					GameCanvas.statistics[5] += 1;
				}
				else {
					GameCanvas.statistics[4] += 1;
				}
			}
			
			// Position is packed as x in the low 16 bits and y in the high 16 bits. A slot is free
			// when its first int is 0. With no free slot, no marker is recorded.
			for (int a = 0; a < GameCanvas.deathMarkers.length; a++) {
				if (GameCanvas.deathMarkers[a][0] == 0) {
					GameCanvas.deathMarkers[a][0] = (char)GameCanvas.units[(short)unit][(short)(unit >> 16) * 22] | (char)GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1] << 16;
					GameCanvas.deathMarkers[a][1] = dgid;
					GameCanvas.deathMarkers[a][2] = 0;
					GameCanvas.deathMarkerCount++;
					break;
				}
			}
			
			// Attacker and defender are cleared before this call, because the handle is invalid
			// once the record is removed.
			removeUnit(unit, true);
			
			if (GameCanvas.currentPlayer == dgid && GameCanvas.screenState != 10 && GameCanvas.overlayState != 10) {
				selectNextUnit();
			}
			else if ((GameCanvas.screenState == 10 || GameCanvas.overlayState == 10) && dgid == 0) {
				GameCanvas.cameraX = GameCanvas.cursorX[0] - ((GameCanvas.screenWidth / 25 + 1) / 2);
				GameCanvas.cameraY = GameCanvas.cursorY[0] - ((GameCanvas.screenHeight / 32 + 1) / 2);
			
				clampCamera();
			}
		}
		else {
			// A surviving unit's field 11 is capped at 100 plus its equipment's field 7.
			if (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] > getUnitSpeedMod(unit)) {
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 11] = getUnitSpeedMod(unit);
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
			// Slots are scanned from highest to lowest, so the highest slot at the cell wins.
			// Groups 0 searches nothing and returns -1.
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
		boolean up;
		int rank = getRankLevel(unit);
		switch (reason) {
			case 0:
				// Only reasons 0 and 1 add a point. The result is true only when field 6 crosses
				// 8, 16 or 24.
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6]++;
				break;
			case 1:
				GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 6]++;
				break;
		}
		up = getRankLevel(unit) > rank;
		
		return up;
	}
	
	static void updateVisibleUnits() {
		if (GameCanvas.gameMode == 1) {
			int visible = 0;
			for (int u = 0; u < GameCanvas.units[0].length / 22; u++) {
				if ((GameCanvas.units[0][u * 22 + 21] & 1) > 0) {
					visible++;
				}
			}
			GameCanvas.unitSnapshot = new int[visible << 1];
			for (int u = 0, v = 0; u < GameCanvas.units[0].length / 22; u++) {
				if ((GameCanvas.units[0][u * 22 + 21] & 1) <= 0) {
					continue;
				}
				GameCanvas.unitSnapshot[(v << 1)] = GameCanvas.units[0][u * 22 + 6];
				// Each pair holds field 6, then field 20 in the low half and field 7 in the high
				// half. Reading it back with (short)(v >> 16) gives -1 when no equipment is set.
				GameCanvas.unitSnapshot[(v << 1) + 1] = (short)GameCanvas.units[0][u * 22 + 20] & 0xffff | (short)GameCanvas.units[0][u * 22 + 7] << 16;
				v++;
			}
		}
	}
	
	static int findBestTarget(int unit) {
		if (unit == -1) {
			return -1;
		}
		
		// Turns owner 0 into group mask 2 and owner 1 into mask 1, so only the other player's
		// units are searched.
		int opposition = (GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 3] ^ 1) + 1;
		
		// The unit type's field 13 serves as the search radius.
		int range = getUnitArmor(unit);
		int[] hexes = buildCoordList(GameCanvas.units[(short)unit][(short)(unit >> 16) * 22], GameCanvas.units[(short)unit][(short)(unit >> 16) * 22 + 1], range);
		int targetid = -1;
		int bestDist = 0;
		int bestAttack = 0;
		for (int h = 0; h < hexes.length; h++) {
			int enemy;
			if ((enemy = findUnitAt((short)hexes[h], (short)(hexes[h] >> 16), opposition)) >= 0) {
				int dist;
				// The farthest enemy wins. At equal distance, the one whose type has the lower
				// field 4 wins. An enemy at distance 0 is never chosen.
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
}
