import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Unit records hold 22 ints per unit; the low 16 bits of a unit handle select the record
// array and the high 16 bits the entry in it. Unit stats hold 18 ints per type, building
// records 9 ints per building.
public final class GameLogic
{
	private static String[] labels = null;
	private static int cachedIconId = -1;

	// Draws the info panel of a unit (unit >= 0) or of a unit type (unit < 0); with a null
	// Graphics only the height is measured. Returns the height the panel takes.
	static int drawUnitPanel(Graphics g, int unit, int spriteType, int y)
	{
		int startY = y;
		int x = HG.drawX + 5;

		int iconId, frameIdx, labelId;
		if (unit >= 0) {
			iconId = MainCanvas.unitStats[MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] * 18];
			frameIdx = MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2];
			labelId = MainCanvas.unitStats[MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] * 18 + 3];
		} else {
			iconId = MainCanvas.unitStats[spriteType * 18];
			frameIdx = spriteType;
			labelId = MainCanvas.unitStats[spriteType * 18 + 3];
		}

		// Text is wrapped again only when the label changes. The cache is keyed on labelId despite
		// the field's name.
		if (labelId != cachedIconId) {
			cachedIconId = labelId;
			labels = HG.wrapText(HG.getText(labelId), MainCanvas.fontIds[2], HG.clipRight - HG.drawX, 0);
		}

		if (g != null) {
			y += 2;
			MainCanvas.drawIcon(g, iconId, 5 * HG.layoutData[iconId][1], x, y, HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
			HG.drawSelectionBar(g, unit, frameIdx, x + HG.layoutData[iconId][3] + 5, HG.clipRight, y,
					y + HG.layoutData[iconId][4], HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight, false, 18);
			y += HG.layoutData[iconId][4] + 7;

			g.setClip(0, HG.drawY, MainCanvas.viewWidth, MainCanvas.viewHeight);
			g.setColor(MainCanvas.palette[3]);
			g.drawLine(HG.drawX, y, HG.clipRight, y);
			y += 7;

			int saveX = HG.drawX, saveY = HG.drawY, saveW = MainCanvas.viewWidth, saveH = HG.clipHeight;

			g.setClip(0, saveY, saveW, saveH);
			for (int i = 0; i < labels.length; i++) {
				drawText(g, labels[i], HG.drawX, y, 2, 0, 0, MainCanvas.palette[3], MainCanvas.palette[3]);
				y += getFontHeight(2);
			}

			if (unit >= 0) {
				int slot = MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 7];
				// While the unit is substituted (flag 2 in field 21), the panel of its stored type
				// is drawn below its own. The flag is cleared first so the nested call cannot
				// recurse again, and field 7 is set to -1 so the slot section is drawn only once,
				// by this outer call.
				if ((MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] & 2) > 0) {
					g.setClip(saveX, saveY, saveW, saveH);
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] -= 2;
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] = MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 20];
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 7] = -1;
					y += 7;
					g.drawLine(HG.drawX, y, HG.clipRight, y);
					y += 2;
					g.drawLine(HG.drawX, y, HG.clipRight, y);
					y += 7;
					y += drawUnitPanel(g, unit, spriteType, y);
					// Recomputes the substituted type from the restored one the same way sleepUnit
					// does, then puts the flag and field 7 back. The record is left as it was
					// found, but the label cache now holds the stored type's text.
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] = MainCanvas.unitStats[MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] * 18 + 15];
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] |= 2;
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 7] = slot;
				}
				if (slot >= 0) {
					g.setClip(0, saveY, saveW, saveH);
					int left = HG.drawX;
					y += 7;
					g.drawLine(left, y, HG.clipRight, y);
					y += 2;
					g.drawLine(left, y, HG.clipRight, y);
					y += 7;
					MainCanvas.drawIcon(g, 52, MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 3], left, y, saveX, saveY, saveW, saveH);
					int textX = left + (HG.layoutData[iconId][3] + 5);

					g.setClip(0, saveY, saveW, saveH);
					HG.setRegion(1, textX, y, HG.clipRight - textX, getFontHeight(2) << 1, 273);
					HG.drawLabel(HG.getText(MainCanvas.unitTypeIds[slot * 10]), 1, 2, g, 0, MainCanvas.palette[3], MainCanvas.palette[3]);
					y += getFontHeight(2);
					HG.drawUnitIcon(g, slot, textX, HG.clipRight, y, HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight, false);
				}
			}
		} else {
			// Measuring must follow the same spacing steps as the drawing branch above; change
			// both together or callers reserve the wrong height.
			y += 2;
			y += HG.layoutData[iconId][4] + 7 + 7 + labels.length * getFontHeight(2);

			if (unit >= 0) {
				int slot = MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 7];
				// Same temporary restore as in the drawing branch, so the measured height includes
				// the nested panel.
				if ((MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] & 2) > 0) {
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] -= 2;
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] = MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 20];
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 7] = -1;
					y += 7 + 7 + drawUnitPanel(null, unit, spriteType, y);
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] = MainCanvas.unitStats[MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] * 18 + 15];
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] |= 2;
					MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 7] = slot;
				}
				if (slot >= 0) {
					y += 7 + 7 + HG.layoutData[52][4] + 5;
				}
			}
		}

		return y - startY + 7;
	}

	static boolean markReachable(int mover, int sourceUnit)
	{
		boolean found = false;

		if (sourceUnit == -1) {
			int unitCount = MainCanvas.unitRecords[mover].length / 22;
			for (int i = 0; i < unitCount; i++) {
				// Builds a handle with record array mover in the low 16 bits and entry i in the
				// high 16 bits. For example, mover 1 and i 3 give 0x00030001. (short)
				// sign-extends, so both parts must stay below 32768.
				int obj = (short) mover & 0xffff | (short) i << 16 & ~0xffff;
				// Subtracting is only valid because the bit was just tested as set. Without the
				// test, the subtraction would borrow into other flags.
				if ((MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] & 8) > 0)
					MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] -= 8;
			}
			int buildingCount = MainCanvas.buildingRecords.length / 9;
			for (int i = 0; i < buildingCount; i++) {
				if ((MainCanvas.buildingRecords[i * 9 + 8] & 4) > 0)
					MainCanvas.buildingRecords[i * 9 + 8] -= 4;
			}
		} else {
			if ((MainCanvas.unitStats[MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 14] & 1) == 0)
				return false;

			int srcX = MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22];
			int srcY = MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 1];
			int unitCount = MainCanvas.unitRecords[mover].length / 22;

			for (int i = 0; i < unitCount; i++) {
				int obj = (short) mover & 0xffff | (short) i << 16 & ~0xffff;
				// Old reach marks are cleared before re-evaluation, so units now out of range lose
				// them.
				if ((MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] & 8) > 0)
					MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] -= 8;

				int x = MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22];
				int y = MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 1];
				int dist = hexDistance(srcX, srcY, x, y);

				// Both terrain bytes are read as signed, so a low byte of 0x80 to 0xFF counts as
				// negative and fails the > 0 test. terrainFlags is indexed [map][y][x].
				if (((byte) MainCanvas.terrainFlags[MainCanvas.currentMap][y][x] > 0 || (byte) (MainCanvas.terrainFlags[MainCanvas.currentMap][y][x] >> 8) == 1 || dist <= getUnitAttack(sourceUnit))
					&& dist <= getUnitArmor(sourceUnit)) {

					// Damage preview for an exchange between sourceUnit and obj
					int atkDmg = getUnitStatByType(sourceUnit, MainCanvas.unitStats[MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 2] * 18 + 1])
					             * getHealthFactor(sourceUnit) * 25 / 100;
					// Preview only: unlike resolveCombat, it has no random roll and no veterancy
					// factor. For example, with attacker stat 8 and health factor 100, atkDmg =
					// 8*100*25/100 = 200. With a target of stat 6, defense 4 and health factor 50,
					// defRed = 10*50/100 = 5, so dealt = 40.
					int atkRed = (getUnitStatByType(sourceUnit, MainCanvas.unitStats[MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 2] * 18 + 1])
					             + getUnitDefenseRating(sourceUnit)) * getHealthFactor(sourceUnit) / 100;
					int defDmg = getUnitStatByType(obj, MainCanvas.unitStats[MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 1])
					             * getHealthFactor(obj) * 25 / 100;
					int defRed = (getUnitStatByType(obj, MainCanvas.unitStats[MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 1])
					             + getUnitDefenseRating(obj)) * getHealthFactor(obj) / 100;
					// A zero divisor is forced to 1 to avoid division by zero.
					if (atkRed == 0) atkRed = 1;
					if (defRed == 0) defRed = 1;
					int dealt = atkDmg / defRed;
					int received = defDmg / atkRed;
					// Each side deals at least 1 and at most the other's field 11. If field 11 is
					// 0, the result is 0.
					if (dealt <= 0) dealt = 1;
					if (received <= 0) received = 1;
					if (dealt > MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 11])
						dealt = MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 11];
					if (received > MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 11])
						received = MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 11];

					int combatDist = hexDistance(MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22],
							MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 1],
							MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22],
							MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 1]);
					if (combatDist > getUnitArmor(sourceUnit))
						dealt = 0;
					// received becomes 0 when obj's own range cannot reach back to sourceUnit.
					if (combatDist > getUnitArmor(obj))
						received = 0;

					MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] |= 8;
					// Field 15 holds damage to sourceUnit and field 16 damage to obj, the same
					// layout resolveCombat writes.
					MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 15] = received;
					MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 16] = dealt;
					MainCanvas.dirtyFlags = 3;
					found = true;
				}
			}

			if (MainCanvas.unitStats[MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 9] > 0) {
				int buildingCount = MainCanvas.buildingRecords.length / 9;
				for (int i = 0; i < buildingCount; i++) {
					if (MainCanvas.buildingRecords[i * 9 + 2]
					    != MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 3]) {
						getAdjacentCells(i);
						// Field 6 is rebuilt as a bitmask over the entries getAdjacentCells left
						// in targetList. Java masks shift counts to 5 bits, so only the first 32
						// entries get distinct bits.
						MainCanvas.buildingRecords[i * 9 + 6] = 0;
						for (int j = 0; j < MainCanvas.targetList.length; j++) {
							short x = (short) MainCanvas.targetList[j];
							short y = (short) (MainCanvas.targetList[j] >> 16);
							int dist = hexDistance(srcX, srcY, x, y);
							if (((byte) MainCanvas.terrainFlags[MainCanvas.currentMap][y][x] > 0 || (byte) (MainCanvas.terrainFlags[MainCanvas.currentMap][y][x] >> 8) == 1 || dist <= getUnitAttack(sourceUnit))
							    && dist <= getUnitArmor(sourceUnit)) {
								// Flag 4 on buildings is only cleared by a call with sourceUnit ==
								// -1, so call that first or stale marks remain.
								MainCanvas.buildingRecords[i * 9 + 8] |= 4;
								MainCanvas.buildingRecords[i * 9 + 6] |= 1 << j;
								MainCanvas.dirtyFlags = 3;
								found = true;
							}
						}
					}
				}
			}
		}

		return found;
	}

	static boolean markThreatened(int mover, int sourceUnit)
	{
		boolean found = false;

		if (sourceUnit == -1) {
			int unitCount = MainCanvas.unitRecords[mover].length / 22;
			for (int i = 0; i < unitCount; i++) {
				int obj = (short) mover & 0xffff | (short) i << 16 & ~0xffff;
				if ((MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] & 0x10) > 0)
					MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] -= 16;
			}
		} else {
			if ((MainCanvas.unitStats[MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 2] * 18 + 14] & 4) == 0)
				return false;

			int srcX = MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22];
			int srcY = MainCanvas.unitRecords[(short) sourceUnit][(short) (sourceUnit >> 16) * 22 + 1];
			int unitCount = MainCanvas.unitRecords[mover].length / 22;

			for (int i = 0; i < unitCount; i++) {
				int obj = (short) mover & 0xffff | (short) i << 16 & ~0xffff;
				if ((MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] & 0x10) > 0)
					MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] -= 16;

				// Only units other than the source whose field 11 is below getUnitSpeedMod are
				// considered.
				if (obj != sourceUnit && MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 11] < getUnitSpeedMod(obj)) {
					int x = MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22];
					int y = MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 1];
					int dist = hexDistance(srcX, srcY, x, y);

					if (((byte) MainCanvas.terrainFlags[MainCanvas.currentMap][y][x] > 0 || (byte) (MainCanvas.terrainFlags[MainCanvas.currentMap][y][x] >> 8) == 1 || dist <= getUnitAttack(sourceUnit))
					    && dist <= getUnitArmor(sourceUnit)) {
						MainCanvas.unitRecords[(short) obj][(short) (obj >> 16) * 22 + 21] |= 0x10;
						MainCanvas.dirtyFlags = 3;
						found = true;
					}
				}
			}
		}

		return found;
	}

	static void selectUnit(int unit)
	{
		if (unit < 0)
			return;

		MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] |= 4;
		// Clears reach marks on the opposing record array (field 3 ^ 1) and on all buildings, and
		// clears threat marks on the unit's own array.
		markReachable(MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 3] ^ 1, -1);
		markThreatened(MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 3], -1);
		resetBlocking(unit);
		MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 17] = 0;
		MainCanvas.dirtyFlags = 2;
		MainCanvas.hasSelection = false;
		if (unit == MainCanvas.focusUnit)
			MainCanvas.focusUnit = -1;
	}

	static void deselectUnit(int unit)
	{
		if (unit < 0)
			return;

		// The flag is set before selectUnit runs, which leaves it in place.
		MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] |= 0x40;
		selectUnit(unit);
	}

	public static void resolveCombat(int attacker, int defender)
	{
		// -1 means no unit. Other handles are used unchecked.
		if (attacker == -1 || defender == -1)
			return;

		int attRng = MainCanvas.randomRange(80, 120);
		int defRng = MainCanvas.randomRange(80, 120);

		// Products are evaluated left to right in int, so they must stay below 2^31 before the
		// division. For example, stat 8, health 100, veterancy 100 and roll 100 give
		// 8*100*25*100*100/1000000 = 20. Against (6+4)*100*100/10000 = 10, this yields 2 damage.
		int rawDmgAtk = getUnitStatByType(attacker, MainCanvas.unitStats[MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 2] * 18 + 1]) * getHealthFactor(attacker) * 25 * getVeterancyBonus(attacker) * attRng / 1000000;
		int defValAtk = (getUnitStatByType(attacker, MainCanvas.unitStats[MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 2] * 18 + 1]) + getUnitDefenseRating(attacker)) * getHealthFactor(attacker) * getVeterancyBonus(attacker) / 10000;
		int rawDmgDef = getUnitStatByType(defender, MainCanvas.unitStats[MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 2] * 18 + 1]) * getHealthFactor(defender) * 25 * getVeterancyBonus(defender) * defRng / 1000000;
		int defValDef = (getUnitStatByType(defender, MainCanvas.unitStats[MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 2] * 18 + 1]) + getUnitDefenseRating(defender)) * getHealthFactor(defender) * getVeterancyBonus(defender) / 10000;
		if (defValAtk == 0) defValAtk = 1;
		if (defValDef == 0) defValDef = 1;

		int dmgToDefender = rawDmgAtk / defValDef;
		int dmgToAttacker = rawDmgDef / defValAtk;
		if (dmgToDefender <= 0) dmgToDefender = 1;
		if (dmgToAttacker <= 0) dmgToAttacker = 1;
		if (dmgToDefender > MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 11])
			dmgToDefender = MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 11];
		if (dmgToAttacker > MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 11])
			dmgToAttacker = MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 11];

		int combatDist = hexDistance(MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22],
				MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 1],
				MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22],
				MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 1]);
		if (combatDist > getUnitArmor(attacker))
			dmgToDefender = 0;
		if (combatDist > getUnitArmor(defender))
			dmgToAttacker = 0;

		// The result is stored on the defender even when the attack below does not go ahead.
		MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 21] |= 8;
		MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 15] = dmgToAttacker;
		MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 16] = dmgToDefender;

		if (attacker != -1 && defender != -1
		    && hexDistance(MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22],
		                   MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 1],
		                   MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22],
		                   MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 1]) <= getUnitArmor(attacker)
		    && MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 3]
		       != MainCanvas.unitRecords[(short) defender][(short) (defender >> 16) * 22 + 3]) {
			MainCanvas.selectedUnit = attacker;
			MainCanvas.targetUnit = defender;
			MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22 + 9] = 1;

			if (MainCanvas.state == 10) {
				MainCanvas.pathX[MainCanvas.currentMap] = MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22];
				MainCanvas.pathY[MainCanvas.currentMap] = MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22 + 1];
				// Centres the view on the target. For example, viewWidth 240 gives (240/25+1)/2 =
				// 5 cells left of the target, and clampCamera then keeps it on the map.
				MainCanvas.cameraX = MainCanvas.pathX[MainCanvas.currentMap] - (MainCanvas.viewWidth / 25 + 1) / 2;
				MainCanvas.cameraY = MainCanvas.pathY[MainCanvas.currentMap] - (MainCanvas.viewHeight / 32 + 1) / 2;
				clampCamera();
			}

			MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22 + 5] = facingBetween(
					MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22],
					MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22 + 1],
					MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22],
					MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22 + 1]);
			MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22 + 5] = facingBetween(
					MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22],
					MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22 + 1],
					MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22],
					MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22 + 1]);

			if (HG.getSettingFlag(3)) {
				int count = 4;
				boolean atkCont = true, defCont = true;
				int dist = hexDistance(
						MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22],
						MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22 + 1],
						MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22],
						MainCanvas.unitRecords[(short) MainCanvas.targetUnit][(short) (MainCanvas.targetUnit >> 16) * 22 + 1]);
				// atkCont always stays true here because the enclosing test already required this
				// distance. Only the counter-attack pair is optional, so count is 4 or 2.
				if (dist > getUnitArmor(MainCanvas.selectedUnit)) {
					count -= 2;
					atkCont = false;
				}
				if (dist > getUnitArmor(MainCanvas.targetUnit)) {
					count -= 2;
					defCont = false;
				}

				int slot = allocateSlotTable(count);
				// Each pair is the acting unit under type 1 followed by its target under type 3.
				if (atkCont) {
					addSlotEntry(slot, 1, MainCanvas.selectedUnit);
					addSlotEntry(slot, 3, MainCanvas.targetUnit);
				}
				if (defCont) {
					addSlotEntry(slot, 1, MainCanvas.targetUnit);
					addSlotEntry(slot, 3, MainCanvas.selectedUnit);
				}
				triggerHead(slot);
			}

			MainCanvas.unitRecords[(short) MainCanvas.selectedUnit][(short) (MainCanvas.selectedUnit >> 16) * 22 + 21] |= 4;
			// The current state is saved before switching to state 9 so it can be returned to.
			MainCanvas.previousState = MainCanvas.state;
			MainCanvas.state = 9;
		}
	}

	static void applyDamage(int attacker, int targetBuilding, boolean showAnim)
	{
		MainCanvas.buildingRecords[targetBuilding * 9 + 5] -= MainCanvas.unitStats[MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 2] * 18 + 9];
		// Building field 5 is floored at 0.
		if (MainCanvas.buildingRecords[targetBuilding * 9 + 5] < 0)
			MainCanvas.buildingRecords[targetBuilding * 9 + 5] = 0;

		MainCanvas.buildingRecords[targetBuilding * 9 + 8] |= 2;

		if (showAnim) {
			MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 5] = facingBetween(
					MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22],
					MainCanvas.unitRecords[(short) attacker][(short) (attacker >> 16) * 22 + 1],
					MainCanvas.buildingRecords[targetBuilding * 9], MainCanvas.buildingRecords[targetBuilding * 9 + 1]);
			int slot = allocateSlotTable(1);
			addSlotEntry(slot, 1, attacker);
			triggerHead(slot);
		}
	}

	static void sleepUnit(int unit)
	{
		// Blocking is removed with the old type and added again with the new one. Keep this order
		// around the type change.
		removeBlocking(unit);
		// Overwrites the saved type, so call this only while flag 2 is clear. A second call would
		// lose the original type.
		MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 20] = MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2];
		MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] = MainCanvas.unitStats[MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] * 18 + 15];
		MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] |= 2;
		MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 17] = getAgility(unit);
		addBlocking(unit);
	}

	static void restoreUnit(int unit)
	{
		// Only a substituted unit is touched. Field 20 holds the type it is restored to.
		if ((MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] & 2) > 0) {
			removeBlocking(unit);
			MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 21] -= 2;
			MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 2] = MainCanvas.unitRecords[(short) unit][(short) (unit >> 16) * 22 + 20];
			addBlocking(unit);
		}
	}

	static int[][] gridData;
	static int[] animBuffer;
	public static String[] messages = new String[1];
	private static int[][] cachedGrid = null;
	private static byte[][] cachedBytes = null;
	static int[][] groupTable = new int[4][12];
	private static Vector pendingEvents = new Vector();
	private static int[] neighbourCosts = new int[8];
	public static int defaultSlot = -5;
	private static boolean allowBlocked = false;
}
