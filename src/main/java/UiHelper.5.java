import java.util.Vector;

/**
 * Unit references are ints. The low 16 bits pick a row of GameState.unitTable and the high 16 bits
 * pick a 22-int record in that row, so field f of unit u is unitTable[(short) u][(u >> 16) * 22 +
 * f]. Tile coordinates are packed the same way, as x | y << 16.
 */
public final class UiHelper {

	private static int selectedIndex = -1;
	
	public static String[] messages = new String[1];
	
	static int[] scratch;
	private static int[] neighbourCosts = new int[8];
	public static int noTarget = -5;
	
	/**
	 * layers[t][0] is the cost of entering terrain type t. It is charged per tile by computePath
	 * and updateUnitMove, and a negative value closes the tile to bit-0x8 movement in
	 * canEnterTile.
	 */
	static int[][] layers;

	// ==== Pathfinding ====
	// Index (in the list of tiles within range) of the last tile holding a unit of the same side that is below its limit, or -1
	static int findAllyIndexInRange(int unitIdx) {
		if (unitIdx == -1) {
			return -1;
		}
		// The range comes from getUnitArmor and the side filter is field 3 plus 1. The result is a
		// position in the coordinate list, not a unit index.
		int range = getUnitArmor(unitIdx);
		int sideFilter = GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 3] + 1;
		int[] coords = buildCoordList(GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22], GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 1], range);
		int foundIndex = -1;
		for (int i = 0; i < coords.length; i++) {
			int otherUnit;
			if ((otherUnit = findUnitAt((short) coords[i], (short) (coords[i] >> 16), sideFilter)) >= 0
					&& GameState.unitTable[(short) otherUnit][(short) (otherUnit >> 16) * 22 + 11] < getUnitSpeedMod(otherUnit)) {
				foundIndex = i;
			}
		}
		return foundIndex;
	}
	static final int computePath(int unitIdx, int targetX, int targetY, boolean force) {
		// ... (the destination must be enterable)
		if (!canEnterTile(targetX, targetY, unitIdx)) {
			GameState.pathCoords = new int[2];
			GameState.pathStatus = 2;
			return -1;
		}
		// ... (only empty destinations)
		if ((byte) GameState.terrain[GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 3]][targetY][targetX] > 0 && findUnitAt(targetX, targetY, 3) != -1) {
			GameState.pathCoords = new int[2];
			GameState.pathStatus = 2;
			return -1;
		}
		int startX = GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22];
		int startY = GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 1];
		// ... (maybe we're already there)
		if (startX == targetX && startY == targetY) {
			// This returns 0 without touching pathStatus or pathCoords, so callers that test
			// pathStatus see whatever the previous call left there.
			return 0;
		}
		// ... (a unit that has not moved yet may always step onto an adjacent tile, spending all its moves)
		if ((GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 21] & 0x80) == 0 && hexDistance(targetX, targetY, startX, startY) == 1
				&& layers[GameState.tileTypes[2][targetY][targetX]][0] > GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 17]) {
			GameState.pathStatus = 1;
			GameState.pathCoords = new int[0x4];
			GameState.pathCoords[0] = targetX;
			GameState.pathCoords[1] = targetY;
			GameState.pathCost = GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 17];
			return GameState.pathCost;
		}
		// This value is stored only on the start node, which is closed at once and never selected.
		// Its scale, Manhattan distance times 10, therefore never mixes with the hexDistance
		// estimates of the other nodes. Example: from (3,4) to (6,2) it is (3 + 2) * 10 = 50.
		int offsetConst = (Math.abs(targetX - startX) + Math.abs(targetY - startY)) * 10;
		int movedCount = 0;
		int pathCost = 0;
		int pathTrail = 0;
		int maxTrail = 0;
		int minX = GameState.mapWidth;
		int minY = GameState.mapHeight;
		short maxX = -1;
		short maxY = -1;
		int currentX = startX;
		int currentY = startY;
		// ... (start the algorithm)
		// ... (node: [0] 1 = closed, 2 = open; [1] cost so far; [2] estimate to the target; [3] previous tile as x | y << 16)
		// ... (initialise the first node)
		int[][][] pathTable = new int[GameState.mapWidth][GameState.mapHeight][0x4];
		pathTable[currentX][currentY][0] = 1;
		pathTable[currentX][currentY][1] = pathCost;
		pathTable[currentX][currentY][2] = offsetConst;
		pathTable[currentX][currentY][3] = -1;
		boolean pathFound = false;
		while (!pathFound) {
			// ... (examine the neighbours of the current node)
			int[] coords = buildCoordList(currentX, currentY, 1);
			for (int i = 0; i < coords.length; i++) {
				short x = (short)(coords[i]);
				short y = (short)(coords[i] >> 16);
				boolean isObstructed = false;
				// Tiles holding a unit that findUnitAt matches are left out as neighbours. The
				// filter is 2 for side 0 and 1 for any other side.
				if ((byte) GameState.terrain[GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 3]][y][x] > 0) {
					int obstacleType = 1;
					if (GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 3] == 0) {
						obstacleType = 2;
					}
					isObstructed = !(findUnitAt(x, y, obstacleType) == -1);
				}
				boolean isNeighbour = !isObstructed && canEnterTile(x, y, unitIdx);
				// ... (a neighbour is free to move on?)
				if (isNeighbour && pathTable[x][y][0] != 1) {
					// ... (the new cost is the current cost + move cost)
					int newOffset = pathTable[currentX][currentY][1] + layers[GameState.tileTypes[2][y][x]][0];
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
						// The comparison is strict, so on ties the first node in x-then-y order
						// wins.
						if (lowestCost > newOffset || lowestCost < 0) {
							lowestCost = newOffset;
							currentX = (int) x;
							currentY = (int) y;
						}
					}
				}
			}
			// ... (or does the cheapest node not exist?)
			if (lowestCost == -1) {
				GameState.pathStatus = 2;
				break;
			} else if (currentX == targetX && currentY == targetY) {
				pathFound = true;
				GameState.pathCost = pathTable[currentX][currentY][1];
			}
			// Closing the chosen node keeps it from being reopened. On success that node is the
			// target itself.
			pathTable[currentX][currentY][0] = 1;
		}
		// ... (time to collect the path data)
		pathCost = 0;
		GameState.pathStatus = 2;
		// ... (if path cost exceeds our move, the path is invalid)
		boolean tookTooLong = GameState.pathCost <= GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 17] ? true : false;
		// ... (skip the cost check when forced)
		if (force) {
			tookTooLong = true;
		}
		// ... (count the steps, then fill the path array backwards starting at targetX/Y)
		if (pathFound && tookTooLong) {
			pathTrail = pathTable[currentX][currentY][3];
			// The start node links to -1. Every other link is x | y << 16 with y below 32768, so
			// it is never negative, and the walk stops at the start without counting it.
			while (pathTrail >= 0) {
				pathTrail = pathTable[(short) pathTrail][(short) (pathTrail >> 16)][3];
				pathCost += 0x2;
			}
			// pathCoords holds the steps from the first tile after the start up to the target, two
			// ints per step. Its last pair stays 0,0 and acts as the end marker that
			// updateUnitMove tests for. Example: a one-step path counts to pathCost 2, so the
			// array is [tx, ty, 0, 0].
			GameState.pathCoords = new int[pathCost + 0x2];
			currentX = targetX;
			currentY = targetY;
			pathCost -= 0x2;
			while (pathCost >= 0) {
				GameState.pathCoords[pathCost] = currentX;
				GameState.pathCoords[pathCost + 0x1] = currentY;
				int newPathTrail = pathTable[currentX][currentY][3];
				currentX = (short) newPathTrail;
				currentY = (short) (newPathTrail >> 16);
				pathCost -= 0x2;
			}
			GameState.pathStatus = 1;
			return GameState.pathCost;
		} else {
			GameState.pathCoords = new int[0x2];
			GameState.pathStatus = 2;
		}
		return -1;
	}
	/**
	 * The offset table depends on column parity. The result is the pair index, and a tile that is
	 * not a neighbour also gives 0.
	 */
	private static int getStepIndex(int currentX, int currentY, int newX, int newY) {
		int[] offsets = GameState.neighbourOffsets[currentX & 1];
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
	 * pathCoords can mark the end of the path.
	 */
	private static boolean canEnterTile(int endX, int endY, int unitIdx) {
		if (endX > 0 && endX < GameState.mapWidth - 1 && endY > 0) {
			if (endY < GameState.mapHeight - 2 || (endY == GameState.mapHeight - 2 && ((endX & 1) == 0))) {
				int newTerrainType = GameState.tileTypes[2][endY][endX];
				boolean canWalkThere = (GameState.tileFlags[GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 2] * 18 + 14] & 0x10) > 0;
				boolean canRoadThere = (GameState.tileFlags[GameState.unitTable[(short) unitIdx][(short) (unitIdx >> 16) * 22 + 2] * 18 + 14] & 8) > 0;
				// The unit type is field 2, and each type has 18 entries in tileFlags, with entry
				// 14 holding movement bits. Types 8 and 6 are open to bit 0x10. Any type except 8
				// and 4 with a nonnegative cost in layers is open to bit 0x8, so type 4 is never
				// enterable.
				boolean isRoad = newTerrainType == 8 || newTerrainType == 6 ? true : false;
				boolean hasMoved = newTerrainType != 8 && newTerrainType != 4 && layers[GameState.tileTypes[2][endY][endX]][0] >= 0 ? true : false;
				// ... (is this a valid path?)
				if ((canWalkThere && isRoad) || (canRoadThere && hasMoved)) {
					return true;
				}
			}
		}
		return false;
	}
	// ==== Orders ====
	static void beginMove(int unitIdxA, int unitIdxB) {
		if (unitIdxA == -1 || unitIdxB == -1) {
			return;
		}
		GameState.selectedUnit = unitIdxA;
		GameState.targetUnit = unitIdxB;
		unitIdxA = GameState.selectedUnit;
		unitIdxB = GameState.targetUnit;
		// ... (damage depends on the target's value 11, both units' factors and a random 80-120 percent)
		int unitImpHp = GameState.unitTable[(short) unitIdxB][(short) (unitIdxB >> 16) * 22 + 11];
		// The base is 60 when field 11 is below 40, 45 when it is below 80, and 30 otherwise.
		// Example: field 11 = 50, factors 100 and 100, roll 100 gives 45 * 100 * 100 * 100 /
		// 1000000 = 45. The whole product is formed before the division, so 60 * 120 * both
		// factors must fit in an int, and the division truncates.
		int eventDamageModifier = (unitImpHp <= 19 ? 60 : unitImpHp <= 39 ? 60 : unitImpHp <= 59 ? 45 : unitImpHp <= 79 ? 45 : 30)
				* getCombatFactor(unitIdxA) * getCombatFactor(unitIdxB) * GameState.randomBetween(80, 120) / 1000000;
		GameState.unitTable[(short) unitIdxB][(short) (unitIdxB >> 16) * 22 + 21] |= 0x10;
		// ... (never more than the target can take)
		int unitImpHpMax = getUnitSpeedMod(unitIdxB);
		// The cap is the getUnitSpeedMod limit minus field 11. The capped amount is stored negated
		// in field 16.
		int clampDamage = unitImpHpMax - GameState.unitTable[(short) unitIdxB][(short) (unitIdxB >> 16) * 22 + 11];
		if (eventDamageModifier > clampDamage) {
			eventDamageModifier = clampDamage;
		}
		GameState.unitTable[(short) unitIdxB][(short) (unitIdxB >> 16) * 22 + 16] = -eventDamageModifier;
		// ... (centre the view on the target)
		if (GameState.inputMode == 10) {
			GameState.startXs[GameState.activeSide] = GameState.unitTable[(short) GameState.targetUnit][(short) (GameState.targetUnit >> 16) * 22];
			GameState.startYs[GameState.activeSide] = GameState.unitTable[(short) GameState.targetUnit][(short) (GameState.targetUnit >> 16) * 22 + 1];
			// Example: a viewWidth of 240 gives (9 + 1) / 2 = 5, so the target sits 5 columns from
			// the camera's left edge. The 25 and 32 match the per-tile steps used for drawing
			// offsets in updateUnitMove.
			GameState.cameraX = GameState.startXs[GameState.activeSide] - (GameState.viewWidth / 25 + 1) / 2;
			GameState.cameraY = GameState.startYs[GameState.activeSide] - (GameState.viewHeight / 32 + 1) / 2;
			clampCamera();
		}
		// ... (event)
		if (HG.getSettingFlag(3)) {
			int newSlot = allocateSlotTable(2);
			addSlotEntry(newSlot, 5, GameState.selectedUnit);
			addSlotEntry(newSlot, 3, GameState.targetUnit);
			triggerHead(newSlot);
		}
		GameState.unitTable[(short) GameState.selectedUnit][(short) (GameState.selectedUnit >> 16) * 22 + 21] |= 4;
		GameState.previousMode = GameState.inputMode;
		// previousMode keeps the mode to return to when mode 18 ends.
		GameState.inputMode = 18;
	}
	static int updateUnitMove(int selectedUnit) {
		// ... (are we allowed to move the selected unit?)
		if (GameState.pathFound && selectedUnit != -1) {
			// Field 14 is the even index of the next step pair in pathCoords. It is set to 0 when
			// a path starts and advances by 2 for each tile entered.
			int newIndex = GameState.pathCoords[GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 14]];
			int newIndexB = GameState.pathCoords[GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 14] + 1];
			if (GameState.inputMode == 10) {
				// ... (can a unit that has already moved not pay for the next tile?)
				if (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 17] - layers[GameState.tileTypes[2][newIndexB][newIndex]][0] < 0 && (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x80) > 0) {
					if ((GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x20) > 0) {
						// Subtracting 32 only when bit 0x20 is set clears just that bit.
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 32;
					}
					UiHelper.finishUnitTurn(selectedUnit);
					stopUnit(selectedUnit);
					return -1;
					// ... (any units on our path, or are we safe so far?)
				} else if (findUnitAt(newIndex, newIndexB, 3) != -1) {
					int keepColour = 0;
					if (newIndex != 0) {
						// possibleLeft starts with the occupied tile already paid for. The loop
						// subtracts each further tile and stops at the end marker or when the
						// moves run out.
						int possibleLeft = GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 17] - layers[GameState.tileTypes[2][newIndexB][newIndex]][0];
						int tempIndex = GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 14] + 2;
						int ultraTempX = GameState.pathCoords[tempIndex];
						int ultraTempY = GameState.pathCoords[tempIndex + 1];
						// ... (look for a free tile on the part of the path the unit can still pay for)
						while (ultraTempX != 0 && (possibleLeft -= layers[GameState.tileTypes[2][ultraTempY][ultraTempX]][0]) >= 0) {
							if (findUnitAt(ultraTempX, ultraTempY, 3) == -1) {
								keepColour = 1;
								break;
							} else {
								tempIndex += 2;
								ultraTempX = GameState.pathCoords[tempIndex];
								ultraTempY = GameState.pathCoords[tempIndex + 0x1];
							}
						}
					}
					if (keepColour == 0) {
						if ((GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x20) > 0) {
							GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 32;
						}
						UiHelper.finishUnitTurn(selectedUnit);
						stopUnit(selectedUnit);
						return -1;
					}
				}
			}
			int offsetX = 1;
			if (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 3] == 0) {
				offsetX = 2;
			}
			boolean enemyInViableSpot = findUnitAt(newIndex, newIndexB, offsetX) != -1 ? true : false;
			// A zero coordinate is the end marker of pathCoords, so this means the unit has used
			// up its path.
			boolean hasDestination = newIndex == 0 || newIndexB == 0;
			if (!enemyInViableSpot && !hasDestination) {
				// ... (turn towards the next tile)
				if (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] != newIndex && GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] != newIndexB) {
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] = getFacing(GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22], GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1], newIndex, newIndexB);
				}
				// Offsets move by 32 / animationSpeed pixels per call. At 16 that is 2 pixels, so
				// one tile takes 16 calls; at 2 it takes two calls. Setting flag 4, or isWalkable
				// being false for both tiles, switches to the fast rate.
				int animationSpeed = 16;
				if (HG.getSettingFlag(4)) {
					animationSpeed = 2;
				}
				if (!isWalkable(GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22], GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1], getActiveIndex())
						&& !isWalkable(newIndex, newIndexB, getActiveIndex())) {
					animationSpeed = 2;
				}
				// ... (shift the drawing offset towards the next tile)
				switch (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5]) {
					case 0:
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] += 32 / animationSpeed;
						break;
					case 1:
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] -= 32 / animationSpeed;
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] += 16 / animationSpeed;
						break;
					case 2:
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] -= 32 / animationSpeed;
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] -= 16 / animationSpeed;
						break;
					case 3:
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] -= 32 / animationSpeed;
						break;
					case 4:
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] += 32 / animationSpeed;
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] -= 16 / animationSpeed;
						break;
					case 5:
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] += 32 / animationSpeed;
						GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] += 16 / animationSpeed;
						break;
				}
				// ... (horizontal overshoot past the next tile?)
				int dirTile = newIndex * 25 - 7;
				int dirTileC = GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22] * 25 - 7 + GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12];
				if ((dirTileC > dirTile && (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] == 5 || GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] == 4)) || (dirTileC < dirTile && (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] == 1 || GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 5] == 2))) {
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] = 0;
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] = 0;
				}
				// ... (vertical overshoot?)
				if (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] > 32 - 32 / animationSpeed
						|| GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] < -32 + 32 / animationSpeed) {
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] = 0;
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] = 0;
				}
				// ... (did an entire tile shift just get completed?)
				if (GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 12] == 0 && GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 13] == 0 && newIndex != 0 && newIndexB != 0) {
					GameState.prevX = GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22];
					GameState.prevY = GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1];
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] |= 0x80;
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 17] -= layers[GameState.tileTypes[2][newIndexB][newIndex]][0];
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22] = newIndex;
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1] = newIndexB;
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 14] += 2;
					// ... (visibilities)
					int indexTemp = selectedUnit;
					// These are read after the position update, so they hold the new tile. Sight
					// is removed around prevX/prevY before it is added at the new tile.
					int oldX = GameState.unitTable[(short) indexTemp][(short) (indexTemp >> 16) * 22];
					int oldY = GameState.unitTable[(short) indexTemp][(short) (indexTemp >> 16) * 22 + 1];
					int distVis = UiHelper.getUnitAttack(indexTemp);
					int distIntVis = UiHelper.getUnitAgility(indexTemp);
					UiHelper.markTiles(GameState.prevX, GameState.prevY, distVis, -1, 2, GameState.unitTable[(short) indexTemp][(short) (indexTemp >> 16) * 22 + 3]);
					UiHelper.refreshTileFlags(GameState.prevX, GameState.prevY, distIntVis, GameState.unitTable[(short) indexTemp][(short) (indexTemp >> 16) * 22 + 3]);
					UiHelper.markTiles(oldX, oldY, distVis, 1, 2, GameState.unitTable[(short) indexTemp][(short) (indexTemp >> 16) * 22 + 3]);
				}
				// ... (event)
				if ((GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x20) == 0) {
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] |= 0x20;
					int newSlot = allocateSlotTable(1);
					addSlotEntry(newSlot, 2, selectedUnit);
					triggerHead(newSlot);
				}
			} else {
				// ... (arrived or blocked: clear the moving flags)
				if ((GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x20) > 0) {
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 32;
				}
				if ((GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x40) > 0) {
					GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 64;
				}
				GameState.candidateUnit = selectedUnit;
				// ... (is there anything left for this unit to do?)
				boolean canAttackAtAll1 = markReachable(GameState.activeSide ^ 1, GameState.candidateUnit);
				boolean canAttackAtAll2 = markThreatened(GameState.activeSide, GameState.candidateUnit);
				if (canAttackAtAll1 || canAttackAtAll2) {
					return 1;
				}
				return -1;
			}
		}
		return 0;
	}
	private static boolean tryAdvanceUnit(int unitIdxA, int unitIdxB) {
		int candidateRange = UiHelper.getUnitArmor(unitIdxA);
		boolean foundMove = false;
		int[] coords = UiHelper.buildCoordList(GameState.unitTable[(short)unitIdxB][(short)(unitIdxB>>16)*22], GameState.unitTable[(short)unitIdxB][(short)(unitIdxB>>16)*22 + 1], candidateRange);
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
					int tarDis = hexDistance(GameState.unitTable[(short)unitIdxB][(short)(unitIdxB>>16)*22], GameState.unitTable[(short)unitIdxB][(short)(unitIdxB>>16)*22 + 1], x, y);
					// Only tiles at least candidateRange from the target that are enterable and
					// empty are kept. Rejected tiles become -1, so later passes skip them.
					if (tarDis >= candidateRange && UiHelper.canEnterTile(x, y, unitIdxA) && UiHelper.findUnitAt(x, y, 3) == -1) {
						int unitDis = UiHelper.hexDistance(GameState.unitTable[(short)unitIdxA][(short)(unitIdxA>>16)*22], GameState.unitTable[(short)unitIdxA][(short)(unitIdxA>>16)*22 + 1], x, y);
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
				UiHelper.computePath(unitIdxA, (short) coords[lowestCoord], (short) (coords[lowestCoord]>>16), true);
				// If we have a valid path...
				if (GameState.pathStatus == 1) {
					// ...start moving along it.
					foundMove = true;
					GameState.pathFound = true;
					GameState.unitTable[(short)unitIdxA][(short)(unitIdxA>>16)*22 + 14] = 0;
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
		// Field 10 holds a target packed as x | y << 16, as stored by findWalkableIndex.
		UiHelper.computePath(unitIndex, (short) GameState.unitTable[(short)unitIndex][(short)(unitIndex>>16)*22 + 10], (short) (GameState.unitTable[(short)unitIndex][(short)(unitIndex>>16)*22 + 10]>>16), true);
		boolean foundMove = false;
		if (GameState.pathStatus == 1) {
			foundMove = true;
			GameState.pathFound = true;
			GameState.unitTable[(short)unitIndex][(short)(unitIndex>>16)*22 + 14] = 0;
		}
		return foundMove;
	}
	// ==== Finalizers ====
	static void finishUnitTurn(int selectedUnit) {
		if (selectedUnit == -1) {
			return;
		}
		// Effect 1 plays only when the low nibble of turnPhase is 4, and effect 6 plays unless
		// turnPhase is 3. Both play only for side 0.
		if ((GameState.turnPhase & 0xF) == 4 && GameState.activeSide == 0) {
			startEffect(1, GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22], GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1], 0, true);
		}
		if (GameState.turnPhase != 3 && GameState.activeSide == 0) {
			startEffect(6, GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22], GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1], GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 2], true);
		}
		assignTargets();
		if ((GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] & 0x40) > 0) {
			GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] -= 64;
		}
		// This marks the unit as moved and drops the current path. hoverUnit then becomes whatever
		// stands on the side's start tile.
		GameState.unitTable[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 21] |= 0x80;
		GameState.pathStatus = 2;
		GameState.pathFound = false;
		GameState.hoverUnit = findUnitAt(GameState.startXs[GameState.activeSide], GameState.startYs[GameState.activeSide], 3);
	}
	// ==== Pathfinding helpers ====
	private static int findWalkableIndex(int unitIdx, int[] coords) {
		for (int i = 0; i < coords.length; i++) {
			if (coords[i] != -1) {
				short x = (short)(coords[i]);
				short y = (short)(coords[i]>>16);
				if (canEnterTile(x, y, unitIdx) && findUnitAt(x, y, 3) == -1) {
					// As a side effect, the chosen tile is stored packed in field 10 for
					// moveToStoredTarget.
					GameState.unitTable[(short)unitIdx][(short)(unitIdx>>16)*22 + 10] = coords[i];
					return i;
				}
			}
		}
		return -1;
	}
	private static int[] collectUnitsOfGroup(int groupIndex) {
		// The array length comes from extraRecords[groupIndex][7], and only row 1 of unitTable is
		// scanned. Unused entries stay 0. More matches than that count throw
		// ArrayIndexOutOfBoundsException.
		int[] groupMembers = new int[extraRecords[groupIndex][7]];
		int unitCount = GameState.unitTable[1].length / 22;
		int targetCount = 0;
		for (int i = 0; i < unitCount; i++) {
			int unitIdx = 1 | (short) i << 16 & ~0xFFFF;
			if (GameState.unitTable[(short)unitIdx][(short)(unitIdx>>16)*22 + 8] == groupIndex) {
				groupMembers[targetCount] = unitIdx;
				targetCount += 0x1;
			}
		}
		return groupMembers;
	}
	static void clearExtraFlags() {
		for (int i = 0; i < extraRecords.length; i++) {
			// This clears only bit 0x2 of field 6 in every record. extraRecords must be set before
			// this is called.
			if ((extraRecords[i][6] & 0x2) > 0) {
				extraRecords[i][6] -= 0x2;
			}
		}
	}
	// ==== Data ====
	private static Vector pendingEvents = new Vector();
	private static int phase;
	static int[][] extraRecords = null;
	static int[][] slots = new int[4][12];
}
