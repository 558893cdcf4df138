import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiHelper {
	static int[][] layers;
	private static String[] labels = null;
	static int[][] extraRecords = null;
	public static String[] messages = new String[1];
	private static int[][] buildings = null;
	private static byte[][] blobs = null;
	static int[][] slots = new int[4][12];
	private static int counter = 0;
	private static Vector pendingEvents = new Vector();
	public static int defaultSlot = -5;

	private static void drawSelectionPanel(Graphics g) {
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		// Anchor 33 is HCENTER | BOTTOM and 17 is HCENTER | TOP, so both side frames hang from the
		// panel's top edge.
		g.drawImage(GameCanvas.images[59], GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight, 33);
		short frameWidth = HG.layoutData[60][3];
		g.drawImage(GameCanvas.images[60], (GameCanvas.canvasWidth + frameWidth + 32 >> 1) + 5, GameCanvas.canvasHeight - HG.layoutData[59][4] + 3, 17);
		g.drawImage(GameCanvas.images[60], (GameCanvas.canvasWidth - frameWidth - 32 >> 1) - 5, GameCanvas.canvasHeight - HG.layoutData[59][4] + 3, 17);
		// The frame stays drawn, but the cell contents are skipped when the cursor cell fails
		// isWalkable.
		if (!isWalkable(GameCanvas.cursorCol[GameCanvas.activePlayer], GameCanvas.cursorRow[GameCanvas.activePlayer], getActiveIndex())) {
			return;
		} else {
			int groundSprite;
			if ((groundSprite = GameCanvas.cellIndex[0][GameCanvas.cursorRow[GameCanvas.activePlayer]][GameCanvas.cursorCol[GameCanvas.activePlayer]]) >= 0) {
				GameCanvas.drawSprite(g, GameCanvas.iconSetA, groundSprite, GameCanvas.canvasWidth - 32 >> 1, GameCanvas.canvasHeight - 32 - 7, false);
			}

			int overlaySprite;
			if ((overlaySprite = GameCanvas.cellIndex[1][GameCanvas.cursorRow[GameCanvas.activePlayer]][GameCanvas.cursorCol[GameCanvas.activePlayer]]) >= 0) {
				GameCanvas.drawSprite(g, GameCanvas.iconSetB, overlaySprite, GameCanvas.canvasWidth - 32 >> 1, GameCanvas.canvasHeight - 32 - 7, false);
			}

			int objectIndex;
			if ((objectIndex = findObjectAt(GameCanvas.cursorCol[GameCanvas.activePlayer], GameCanvas.cursorRow[GameCanvas.activePlayer])) >= 0) {
				GameCanvas.drawSprite(g, 64, GameCanvas.unitData[objectIndex * 9 + 4], GameCanvas.canvasWidth - 32 >> 1, GameCanvas.canvasHeight - 32 - 7, false);
			}

			if (GameCanvas.selected == -1) {
				short iconWidth = HG.layoutData[61][3];
				short iconHeight = HG.layoutData[61][4];
				int leftX = (GameCanvas.canvasWidth - frameWidth - 32 - iconWidth >> 1) - 5;
				int iconY = GameCanvas.canvasHeight - HG.layoutData[59][4] + 3 + 4;
				GameCanvas.drawSprite(g, 61, 1, leftX, iconY, false);
				// layers is indexed by the cell's terrain value in cellIndex[2]: field 0 is shown
				// on the left, field 1 on the right and field 2 is the name text id.
				int attack = layers[GameCanvas.cellIndex[2][GameCanvas.cursorRow[GameCanvas.activePlayer]][GameCanvas.cursorCol[GameCanvas.activePlayer]]][0];
				if (GameCanvas.overrideSlot >= 0) {
					attack = GameCanvas.overrideValue;
				}

				if (attack >= 0) {
					drawNumberLabel(g, attack, leftX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 1, 42);
				} else {
					// A negative value is shown as glyph 10 of set 0 of sprite 42, the minus sign.
					GameCanvas.drawSprite(g, 42, 10 + 0 * HG.layoutData[42][1], leftX + (iconWidth - HG.layoutData[42][3] >> 1), iconY + iconHeight + 5, false);
				}

				int rightX = (GameCanvas.canvasWidth + frameWidth + 32 - iconWidth >> 1) + 5;
				GameCanvas.drawSprite(g, 61, 2, rightX, iconY, false);
				int defense = layers[GameCanvas.cellIndex[2][GameCanvas.cursorRow[GameCanvas.activePlayer]][GameCanvas.cursorCol[GameCanvas.activePlayer]]][1];
				if (objectIndex >= 0) {
					defense += getHealthBarWidth(objectIndex);
				}

				// The right value is replaced by the minus glyph whenever the left one is.
				if (defense >= 0 && attack >= 0) {
					drawNumberLabel(g, defense, rightX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 1, 42);
				} else {
					GameCanvas.drawSprite(g, 42, 10 + 0 * HG.layoutData[42][1], rightX + (iconWidth - HG.layoutData[42][3] >> 1), iconY + iconHeight + 5, false);
				}

				String name;
				if (objectIndex >= 0) {
					name = HG.getText(GameCanvas.unitData[objectIndex * 9 + 3]);
				} else {
					name = HG.getText(layers[GameCanvas.cellIndex[2][GameCanvas.cursorRow[GameCanvas.activePlayer]][GameCanvas.cursorCol[GameCanvas.activePlayer]]][2]);
				}

				// the label region is only laid out again when another string instance is shown
				if (name != messages[0]) {
					messages[0] = name;
					int lineHeight = getFontHeight(2) + 4;
					GameCanvas.fonts[2].stringWidth(messages[0]);
					HG.setRegion(3, 0, iconY - lineHeight - 5, GameCanvas.canvasWidth, lineHeight, 20);
				}

				if (messages != null) {
					HG.drawLabelLines(messages, 3, 2, g, 3, GameCanvas.colors[45], GameCanvas.colors[46]);
				}

			} else {
				short iconWidth = HG.layoutData[61][3];
				short iconHeight = HG.layoutData[61][4];
				int leftX = (GameCanvas.canvasWidth - frameWidth - 32 - iconWidth >> 1) - 5;
				int iconY = GameCanvas.canvasHeight - HG.layoutData[59][4] + 3 + 4;
				GameCanvas.drawSprite(g, 61, 1, leftX, iconY, false);
				// selected packs two indices: the low 16 bits pick the unitTable row, and the high
				// bits pick a 22-int record inside it.
				drawNumberLabel(g, GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 17], leftX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 1, 42);
				int rightX = (GameCanvas.canvasWidth + frameWidth + 32 - iconWidth >> 1) + 5;
				GameCanvas.drawSprite(g, 61, 3, rightX, iconY, false);
				int power = GameCanvas.typeTable[GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 2] * 18 + 4];
				if (GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 7] >= 0) {
					power += GameCanvas.bonusTable[GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 7] * 10 + 4];
				}

				drawNumberLabel(g, power, rightX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 1, 42);
				int armor;
				// Only values above 1 get a third frame, placed one frame width further right.
				if ((armor = getUnitArmor(GameCanvas.selected)) > 1) {
					g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
					g.drawImage(GameCanvas.images[60], (GameCanvas.canvasWidth + frameWidth + 32 >> 1) + frameWidth + 5, GameCanvas.canvasHeight - HG.layoutData[59][4] + 3, 17);
					int extraX = (GameCanvas.canvasWidth + frameWidth + 32 - iconWidth >> 1) + frameWidth + 5;
					GameCanvas.drawSprite(g, 61, 0, extraX, iconY, false);
					drawNumberLabel(g, armor, extraX + (iconWidth >> 1), iconY + iconHeight + 5, 0, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 1, 42);
				}

				int unitSprite = GameCanvas.typeTable[GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 2] * 18];
				int offsetX = 32 - HG.layoutData[unitSprite][3] >> 1;
				short spriteHeight;
				int offsetY;
				// Sprites taller than the 32 px box are bottom-aligned, others centred. Height 40
				// gives -8, height 20 gives 6.
				if ((spriteHeight = HG.layoutData[unitSprite][4]) > 32) {
					offsetY = 0 + (32 - spriteHeight);
				} else {
					offsetY = 0 + (32 - spriteHeight >> 1);
				}

				GameCanvas.drawSprite(g, unitSprite, 5 * HG.layoutData[unitSprite][1], (GameCanvas.canvasWidth - 32 >> 1) + offsetX, GameCanvas.canvasHeight - 32 - 7 + offsetY, GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 3] > 0);
				String name = HG.getText(GameCanvas.typeTable[GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 20] * 18 + 2]);
				String subtitle = null;
				int lineHeight = getFontHeight(2) + 2;
				if (name != messages[0]) {
					messages[0] = name;
					GameCanvas.fonts[2].stringWidth(messages[0]);
					HG.setRegion(3, 0, iconY - lineHeight - 5, GameCanvas.canvasWidth, lineHeight, 20);
				}

				if ((GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 21] & 2) > 0) {
					subtitle = HG.getText(GameCanvas.typeTable[GameCanvas.unitTable[(short) GameCanvas.selected][(short) (GameCanvas.selected >> 16) * 22 + 2] * 18 + 2]);
				} else if (objectIndex >= 0) {
					subtitle = HG.getText(GameCanvas.unitData[objectIndex * 9 + 3]);
				}

				if (subtitle != null) {
					// The subtitle sits one line above the name region.
					HG.setRegion(6, 0, iconY - 2 * lineHeight - 5, GameCanvas.canvasWidth, lineHeight, 20);
				}

				if (messages != null) {
					HG.drawLabelLines(messages, 3, 2, g, 3, GameCanvas.colors[45], GameCanvas.colors[46]);
				}

				if (subtitle != null) {
					HG.drawLabel(subtitle, 6, 2, g, 3, GameCanvas.colors[45], GameCanvas.colors[46]);
				}

			}
		}
	}

	private static void drawCounter(Graphics g) {
		short panelWidth = HG.layoutData[51][3];
		int gold = GameCanvas.playerGold[GameCanvas.activePlayer];
		// The background is tiled 15 px at a time, with one tile more than the digits need. For
		// 1234 with 9 px digits: 4*9/15 + 1 = 3 tiles.
		int tileCount = String.valueOf(gold).getBytes().length * HG.layoutData[41][3] / 15 + 1;
		int tileX = GameCanvas.canvasWidth - panelWidth;

		for(int i = 0; i < tileCount; ++i) {
			GameCanvas.drawSprite(g, 51, 1, tileX, 0, false);
			tileX -= 15;
		}

		// The cap goes left of the last tile, and the digits are drawn right-aligned from 8 px
		// inside the right edge.
		GameCanvas.drawSprite(g, 51, 0, tileX - (panelWidth - 15), 0, false);
		int textY = HG.layoutData[51][4] - HG.layoutData[41][4] >> 1;
		drawDigits(g, gold, GameCanvas.canvasWidth - 8, textY, 1, 41);
	}

	static void drawUnits(Graphics g) {
		// unitData is flat with 9 ints per unit. Field 0 is column, 1 row, 2 flame set, 4
		// definition index, 5 health, 6 a per-cell bit mask, 7 packed smoke counters and 8 flags
		// (1 smoking, 4 show markers).
		int count = GameCanvas.unitData.length / 9;

		for(int index = 0; index < count; ++index) {
			boolean visible = false;
			// Everything below reads selectionList as this unit's cells, so this call must come
			// first for each index.
			getAdjacentCells(index);

			// cells are packed as (row << 16) | column
			for(int cell = 0; cell < GameCanvas.selectionList.length; ++cell) {
				if (isWalkable((short)GameCanvas.selectionList[cell], (short)(GameCanvas.selectionList[cell] >> 16), getActiveIndex())) {
					visible = true;
					break;
				}
			}

			if (visible) {
				int x = (GameCanvas.unitData[index * 9] - GameCanvas.cameraX) * 25 - 7;
				// Hex layout: columns are 25 px apart and rows 32 px, and odd columns are pushed
				// down by half a row (16 px).
				int y = (GameCanvas.unitData[index * 9 + 1] - GameCanvas.cameraY << 5) + ((GameCanvas.unitData[index * 9] & 1) == 1 ? 16 : 0) - 16;
				int sprite = GameCanvas.unitDefs[GameCanvas.unitData[index * 9 + 4] * 9];
				int maxFrame = HG.layoutData[sprite][1] - 1;
				// The maximum health in unitDefs (stride 9, field 3) is the divisor, so it must
				// not be zero.
				int healthPercent = GameCanvas.unitData[index * 9 + 5] * 100 / GameCanvas.unitDefs[GameCanvas.unitData[index * 9 + 4] * 9 + 3];
				int rounding = 0;
				if (healthPercent * maxFrame % 100 >= 50) {
					rounding = 1;
				}

				// Health maps to a damage frame, with frame 0 at full health. With 5 frames
				// (maxFrame 4) and 70% health: 70*4 = 280, 280 % 100 = 80 rounds up, so the frame
				// is 4 - 1 - 2 = 1. At 100% it is 0 and at 0% it is 4.
				int frame = maxFrame - rounding - healthPercent * maxFrame / 100;
				if ((GameCanvas.activePlayer == 0 || GameCanvas.mode == 3) && (GameCanvas.unitData[index * 9 + 8] & 4) > 0) {
					for(int cell = 0; cell < GameCanvas.selectionList.length; ++cell) {
						// Bit n of field 6 marks selectionList[n], so it only covers as many cells
						// as there are bits.
						if ((GameCanvas.unitData[index * 9 + 6] >> cell & 1) == 1) {
							GameCanvas.drawSprite(g, 36, 4, ((short)GameCanvas.selectionList[cell] - GameCanvas.cameraX) * 25 - 7, ((short)(GameCanvas.selectionList[cell] >> 16) - GameCanvas.cameraY << 5) + (((short)GameCanvas.selectionList[cell] & 1) == 1 ? 16 : 0) - 16, false);
						}
					}
				}

				// The flame offsets below are relative to this shifted x.
				x -= 32;
				GameCanvas.drawSprite(g, sprite, frame, x, y, false);
				short flameFrames = HG.layoutData[5][1];
				// The flame animation cycles with frameCounter inside the frame set chosen by
				// field 2.
				int flameFrame = GameCanvas.frameCounter % flameFrames + GameCanvas.unitData[index * 9 + 2] * flameFrames;
				if (GameCanvas.unitData[index * 9 + 4] == 0) {
					if (frame <= 1) {
						GameCanvas.drawSprite(g, 5, flameFrame, x + 42, y + 7, false);
						GameCanvas.drawSprite(g, 5, flameFrame, x + 72, y + 27, false);
					}
				} else if (GameCanvas.unitData[index * 9 + 4] == 1 && frame <= 2) {
					if (frame <= 1) {
						GameCanvas.drawSprite(g, 5, flameFrame, x + 18, y + 13, false);
						GameCanvas.drawSprite(g, 5, flameFrame, x + 40, y, false);
						GameCanvas.drawSprite(g, 5, flameFrame, x + 63, y + 13, false);
					}

					GameCanvas.drawSprite(g, 5, flameFrame, x + 40, y + 27, false);
				}

				boolean smoking = (GameCanvas.unitData[index * 9 + 8] & 1) > 0;

				// one 8-bit animation counter per cell is kept in unitData[index * 9 + 7]
				for(int cell = 0; cell < GameCanvas.selectionList.length; ++cell) {
					if (isWalkable((short)GameCanvas.selectionList[cell], (short)(GameCanvas.selectionList[cell] >> 16), getActiveIndex()) && smoking) {
						// Each cell's smoke counter sits in its own 8 bits of this int, so only
						// four cells fit and a counter must stay below 256.
						int smokeFrame = GameCanvas.unitData[index * 9 + 7] >> (cell << 3) & 255;
						int cellX = ((short)GameCanvas.selectionList[cell] - GameCanvas.cameraX) * 25 - 7;
						int cellY = ((short)(GameCanvas.selectionList[cell] >> 16) - GameCanvas.cameraY << 5) + (((short)GameCanvas.selectionList[cell] & 1) == 1 ? 16 : 0) - 16;
						if (smokeFrame < HG.layoutData[35][1]) {
							GameCanvas.drawSprite(g, 35, smokeFrame, cellX, cellY, false);
						}

						// XOR with the value just read clears that cell's 8 bits, so the OR below
						// can write the new counter without touching the other cells.
						GameCanvas.unitData[index * 9 + 7] ^= smokeFrame << (cell << 3);
						// The counter falls by one every second frame. Below zero it reloads past
						// the last smoke frame plus a random delay, and line 235 skips drawing
						// while it is that high.
						if (GameCanvas.frameCounter % 2 == 0 && --smokeFrame < 0) {
							smokeFrame = HG.layoutData[35][1] + GameCanvas.randomInt(3, 10);
						}

						GameCanvas.unitData[index * 9 + 7] |= smokeFrame << (cell << 3);
					}
				}

				for(int cell = 0; cell < GameCanvas.selectionList.length; ++cell) {
					int[] neighbours = buildCoordList((short)GameCanvas.selectionList[cell], (short)(GameCanvas.selectionList[cell] >> 16), 1);

					for(int n = 0; n < neighbours.length; ++n) {
						if (!isWalkable((short)neighbours[n], (short)(neighbours[n] >> 16), getActiveIndex())) {
							GameCanvas.drawSprite(g, 36, 0, ((short)neighbours[n] - GameCanvas.cameraX) * 25 - 7, ((short)(neighbours[n] >> 16) - GameCanvas.cameraY << 5) + (((short)neighbours[n] & 1) == 1 ? 16 : 0) - 16, false);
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
			g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			// Subtracting 48 ('0') turns the ASCII digit into a glyph index. frameSet selects a
			// whole set of layoutData[spriteId][1] frames, and glyph 10 of a set is the minus
			// sign.
			GameCanvas.drawSprite(g, spriteId, digits[digits.length - 1 - i] - 48 + frameSet * HG.layoutData[spriteId][1], x, y, false);
			x -= HG.layoutData[spriteId][3];
			++i;
			++glyphCount;
		}

		if (negative) {
			GameCanvas.drawSprite(g, spriteId, 10 + frameSet * HG.layoutData[spriteId][1], x, y, false);
		}

		// The returned width includes the minus sign.
		return glyphCount * HG.layoutData[spriteId][3];
	}

	static int drawNumberLabel(Graphics g, int number, int x, int y, int frame, int clipX, int clipY, int clipW, int clipH, int alignFlags, int spriteId) {
		int extraRight = 0;
		boolean negative;
		if (number < 0) {
			number = -number;
			negative = true;
			extraRight++;
		} else {
			negative = false;
		}
		byte[] digits = String.valueOf(number).getBytes();
		int digitCount = extraRight + digits.length;
		int rightEdge = x;
		// Frames and digit width always come from sprite 42.
		int frameOffset = frame * HG.layoutData[42][1];
		int digitW = HG.layoutData[42][3];
		// Flag 2 right-aligns and flag 1 centres on x, otherwise x is the left edge. Three 8 px
		// digits centred on 100 start at 88.
		if ((alignFlags & 2) > 0) {
			rightEdge = x - digitCount * digitW;
		} else if ((alignFlags & 1) > 0) {
			rightEdge = x - (digitCount * digitW >> 1);
		}
		if (negative) {
			GameCanvas.drawSpriteRegion(g, 42, frameOffset + 10, rightEdge, y, clipX, clipY, clipW, clipH);
			rightEdge += digitW;
		}
		for (int i = 0; i < digits.length; i++) {
			int digit = digits[i] - 48;
			GameCanvas.drawSpriteRegion(g, 42, frameOffset + digit, rightEdge, y, clipX, clipY, clipW, clipH);
			rightEdge += digitW;
		}
		return digitCount * digitW;
	}

	static int drawPanel(Graphics g, int x, int y, boolean withScrollBar) {
		int offset = 0;
		short tileWidth = HG.layoutData[46][3];
		short tileHeight;
		int headerHeight = (tileHeight = HG.layoutData[46][4]) + (tileHeight >> 1);
		int rightX = GameCanvas.canvasWidth - x - tileWidth;
		GameCanvas.drawSprite(g, 46, 3, x, y, false);
		int innerX = x + tileWidth;
		int columns = (GameCanvas.canvasWidth - x * 2 - tileWidth * 2) / tileWidth + 1;
		g.setColor(GameCanvas.colors[13]);
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.fillRect(innerX, y + 1, GameCanvas.canvasWidth - x * 2 - tileWidth * 2, (byte) (GameCanvas.fontMetrics[1] >> 16) + 4 + 3);
		for (int tileX = innerX; tileX < rightX; tileX += tileWidth) {
			// The last tile is pulled left so it ends exactly at rightX rather than running under
			// the right corner.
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
		// The body rows fill what remains between the header and the bottom border, and the loop
		// draws one row more (row <= rows).
		int rows = (GameCanvas.canvasHeight - y * 2 - headerBottom - tileHeight) / tileHeight;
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

		int bottomY = GameCanvas.canvasHeight - y - (tileHeight >> 1);
		GameCanvas.drawSprite(g, 46, 0, x, bottomY, false);
		int bottomX = x + tileWidth;
		for (int col = 0; col < columns; col++) {
			GameCanvas.drawSprite(g, 46, 1, bottomX + col * tileWidth, bottomY, false);
		}

		GameCanvas.drawSprite(g, 46, 2, rightX, bottomY, false);
		if (withScrollBar) {
			short borderWidth = HG.layoutData[46][3];
			short barTileHeight = HG.layoutData[54][4];
			short barTileWidth = HG.layoutData[54][3];
			int barTop = dividerY + 1;
			int barBottom;
			int trackEnd = (barBottom = HG.listTop + 5) - barTileHeight;
			int barX = HG.listX + borderWidth - barTileWidth;
			for (int barY = barTop; barY < trackEnd; barY += barTileHeight) {
				GameCanvas.drawSprite(g, 54, 1, barX, barY, false);
			}

			GameCanvas.drawSprite(g, 54, 0, barX, barBottom - barTileHeight, false);
			// The guard keeps the division from hitting zero when the list cannot scroll.
			if (HG.listMax > HG.listMin) {
				short thumbHeight = HG.layoutData[56][4];
				GameCanvas.drawSprite(g, 56, 0, barX + 3, -HG.listScale * (barBottom - barTop - thumbHeight) / (HG.listMax - HG.listMin) + barTop, false);
			}
		}

		// The header height is 1.5 tile heights plus the 3 px steps added for the font.
		return headerBottom;
	}

	static int getFontHeight(int fontIndex) {
		// fontMetrics packs signed bytes per font: height in bits 16-23, y offset in bits 8-15 and
		// x offset in bits 0-7.
		return (byte)(GameCanvas.fontMetrics[fontIndex] >> 16);
	}

	static void drawText(Graphics g, String text, int x, int y, int fontIndex, int flags, int style, int primaryColor, int secondaryColor) {
		if (text == null) {
			return;
		}
		// Values of 255 and above mean no alignment.
		if (flags >= 255) {
			flags = 0;
		}
		Font font = GameCanvas.fonts[fontIndex];
		g.setFont(font);
		// Flag 4 centres vertically, flag 1 horizontally, and flag 2 right-aligns.
		if ((flags & 4) == 4) {
			y -= getFontHeight(fontIndex) >> 1;
		}
		if ((flags & 1) == 1) {
			x -= font.stringWidth(text) >> 1;
		} else if ((flags & 2) == 2) {
			x -= font.stringWidth(text);
		}
		int yOffset = y + ((byte) (GameCanvas.fontMetrics[fontIndex] >> 8) + 1);
		int xOffset = x + (byte) GameCanvas.fontMetrics[fontIndex];
		// Style 3 outlines in secondaryColor and style 1 adds a secondaryColor shadow, both then
		// drawing the text in primaryColor. Style 2 returns early because it draws its own top
		// layer.
		switch (style) {
		case 3:
			g.setColor(secondaryColor);
			// Anchor 20 is TOP | LEFT.
			g.drawString(text, xOffset - 1, yOffset - 1, 20);
			g.drawString(text, xOffset + 1, yOffset - 1, 20);
			g.drawString(text, xOffset + 1, yOffset + 1, 20);
			g.drawString(text, xOffset - 1, yOffset + 1, 20);
			g.drawString(text, xOffset, yOffset - 1, 20);
			g.drawString(text, xOffset, yOffset + 1, 20);
			g.drawString(text, xOffset - 1, yOffset, 20);
			g.drawString(text, xOffset + 1, yOffset, 20);
			break;
		case 2:
			g.setColor(primaryColor);
			g.drawString(text, xOffset + 1, yOffset + 1, 20);
			g.setColor(secondaryColor);
			g.drawString(text, xOffset, yOffset, 20);
			return;
		case 1:
			g.setColor(secondaryColor);
			g.drawString(text, xOffset + 1, yOffset + 1, 20);
			break;
		}
		g.setColor(primaryColor);
		g.drawString(text, xOffset, yOffset, 20);
	}

	private static void drawItems(Graphics g) {
		GameCanvas.activeCount = 0;

		for(int i = 0; i < GameCanvas.markers.length; ++i) {
			short col = (short)GameCanvas.markers[i][0];
			short row = (short)(GameCanvas.markers[i][0] >> 16);

			// Column 0 marks an unused marker. One extra column and row are allowed for partly
			// visible cells.
			if (col != 0 && isWalkable(col, row, getActiveIndex()) && col >= GameCanvas.cameraX && col <= GameCanvas.cameraX + (GameCanvas.canvasWidth / 25 + 1) && row >= GameCanvas.cameraY && row <= GameCanvas.cameraY + (GameCanvas.canvasHeight / 32 + 1)) {
				int cellX = (col - GameCanvas.cameraX) * 25 - 7;
				int cellY = (row - GameCanvas.cameraY << 5) + ((col & 1) == 1 ? 16 : 0) - 16;
				int itemX = cellX + (32 - HG.layoutData[33][3] >> 1);
				int itemY = cellY + (32 - HG.layoutData[33][4] >> 1);
				GameCanvas.drawSprite(g, 33, 0, itemX, itemY, false);
				// markers[i][2] is the smoke frame. It advances every second frame, and
				// activeCount counts markers still animating this frame.
				if (GameCanvas.markers[i][2] < HG.layoutData[35][1]) {
					GameCanvas.drawSprite(g, 35, GameCanvas.markers[i][2], itemX, itemY, false);
					++GameCanvas.activeCount;
					if (GameCanvas.frameCounter % 2 == 0) {
						++GameCanvas.markers[i][2];
						if (GameCanvas.markers[i][2] >= HG.layoutData[35][1]) {
							--GameCanvas.activeCount;
						}
					}
				}
			}
		}

	}

	public static final boolean startEffect(int type, int x, int y, int value, boolean runNow) {
		// Effects do not start or run when the low 4 bits of mode equal 3.
		if ((GameCanvas.mode & 15) == 3) {
			return false;
		} else {
			boolean started = false;
			int index = buildings.length;

			while (--index >= 0) {
				int[] building;
				// Records are searched from the last down and must match type, position and value
				// and have field 1 equal to 1. Each match takes its own slot.
				if ((building = buildings[index])[0] == type && building[2] == x && building[3] == y && building[4] == value && building[1] == 1) {
					int[] slot = null;

					int slotIndex = 4;
					// Slots are taken from index 3 down. When none is free it returns at once, and
					// matches already started stay started.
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
					slot[2] = building[5];
					slot[3] = 0;
					slot[4] = 0;
					slot[7] = 8;
					// runNow runs the first step immediately. updateEffects keeps running the slot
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

	public static final void updateEffects() {
		if (buildings != null && buildings.length > 0 && (GameCanvas.mode & 15) != 3) {
			int slotIndex = 4;

			while (--slotIndex >= 0) {
				int[] slot;
				if ((slot = slots[slotIndex])[0] != 0) {
					runScript(slot);
				}
			}
		}
	}
}
