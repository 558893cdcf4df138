import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Excerpt from the UiHelper class: this part holds the group planning, target selection and
// group-state reset logic, plus the drawing of path markers and cursors. Other parts of the
// class hold the remaining members.

public final class UiHelper {

  static int[][] table;
  static int[] values;
  /**
   * planUnitAction treats indices below 10 as home groups, and each row needs at least 10 fields.
   */
  static int[][] extraRecords = null;

  private static int[][] buildings = null;
  static int[][] slots = new int[4][12];
  private static Vector moveQueue = new Vector();
  private static int[] distances = new int[8];
  private static boolean allowBlocked = false;

  public static int noTarget = -5;

  // =========================================================================
  // planUnitAction — group AI: pick a strategy for the group once, then act
  //
  // extraRecords[idx][0]  = leader unit (-1 if none)
  // extraRecords[idx][1]  = unit whose type has flag 4 (-1 if none)
  // extraRecords[idx][2]  = packed target cell (x | y << 16, -1 if none)
  // extraRecords[idx][3]  = commanding group idx (-1 if independent)
  // extraRecords[idx][4]  = summed strength of the group's units
  // extraRecords[idx][5]  = enemy strength the group rallies against
  // extraRecords[idx][6]  = flags: bit0 = has a flag-4 unit, bit1 = strategy decided
  // extraRecords[idx][7]  = number of units in the group
  // extraRecords[idx][8]  = cached target unit (-1 if none)
  // extraRecords[idx][9]  = strategy: 1=attack, 2=rally, 3=seek, 4=idle
  //
  // Returns false after a step was taken, true when the group is done.
  // =========================================================================
  static boolean planUnitAction(int idx) {
    // A unit reference packs the side in the low 16 bits and the slot in the high 16 bits, and
    // each slot spans 22 ints of GameCanvas.units[side]. For example, 0x00020001 reads
    // units[1][44] to units[1][65]. The offsets used here are 0/1 position, 2 type, 3 side, 8
    // group, 10 packed route target and 21 state bits.
    int cellIdx = extraRecords[idx][0];
    // group has no leader
    if (cellIdx == -1) return true;

    int strategy = extraRecords[idx][9];

    // ---- one-time strategy assignment (flags bit1 not yet set) ----
    if ((extraRecords[idx][6] & 2) == 0) {
      int nodeRow    = (short)(cellIdx >> 16);
      int nodeCol    = (short)cellIdx;
      int stratPIdx  = GameCanvas.units[nodeCol][nodeRow * 22 + 8];        // group of the leader
      int homePX     = GameCanvas.units[nodeCol][nodeRow * 22 + 0];
      int homePY     = GameCanvas.units[nodeCol][nodeRow * 22 + 1];
      // Strength, commanded groups and the enemy scan all use the leader's group stratPIdx, and
      // rally strength goes into its field 5. The chosen strategy is stored under idx.
      int unitStr    = extraRecords[stratPIdx][4];
      int homeOwner  = GameCanvas.units[nodeCol][nodeRow * 22 + 3];        // side of the leader
      // Flipping the side bit and adding one turns side 0 into 2 and side 1 into 1. findUnitAt
      // receives this value as its side filter.
      int allyStr    = (homeOwner ^ 1) + 1;                                // opposing side

      // total strength of the group and of the groups it commands, plus enemies nearby
      int defenderCount = 0;
      int defenderStr   = 0;
      int totalDefense  = unitStr;
      for (int j = 0; j < extraRecords.length; j++)
        if (extraRecords[j][3] == stratPIdx) totalDefense += extraRecords[j][4];

      // Group 0 skips the enemy scan and goes idle below.
      if (stratPIdx > 0) {
        int[] nbrCoords = buildCoordList(homePX, homePY, 5);
        for (int n = 0; n < nbrCoords.length; n++) {
          short nX = (short)nbrCoords[n], nY = (short)(nbrCoords[n] >> 16);
          int enemyIdx = findUnitAt(nX, nY, allyStr);
          if (enemyIdx >= 0) {
            defenderCount++;
            defenderStr += GameCanvas.unitTypes[GameCanvas.units[(short)enemyIdx][((int)(short)(enemyIdx >> 16)) * 22 + 2] * 18 + 4];
          }
        }
      }

      // ---- decide strategy ----
      if (stratPIdx > 0) {
        if (stratPIdx > 0 && stratPIdx < 10) {
          // home group: attack if superior, rally help if outmatched
          if (defenderCount != 0) {
            if (defenderCount > 0 && defenderStr < totalDefense) {
              strategy = 1; // attack
            } else {
              extraRecords[stratPIdx][5] = defenderStr; // enemy strength to rally against
              strategy = 2; // rally
            }
          } else {
            strategy = 4; // idle
          }
        } else if (extraRecords[stratPIdx][3] >= 0) {
          strategy = 3; // already under orders, stick with it
        } else if (defenderCount > 0) {
          int defAdvantage = defenderStr - totalDefense;
          // The group rallies only when enemies outweigh it; equal strength attacks.
          strategy = (defAdvantage > 0 && extraRecords[stratPIdx][3] < 0)
                     ? 2   // enemies too strong, rally help
                     : 1;  // clear the surrounding area
        } else {
          // area is clear – head for the nearest structure of another side
          extraRecords[stratPIdx][3] = -1;
          int myBType = GameCanvas.units[nodeCol][nodeRow * 22 + 3];
          int closestDist = -1, closestIdx = -1;
          for (int b = 0, n2 = GameCanvas.structures.length / 9; b < n2; b++) {
            // structures hold 9 ints per entry: 0/1 position and 2 side. Structures of the
            // leader's own side are skipped, and ties keep the first one found.
            if (GameCanvas.structures[b * 9 + 2] == myBType) continue;
            int d = hexDistance(GameCanvas.units[nodeCol][nodeRow * 22], GameCanvas.units[nodeCol][nodeRow * 22 + 1],
                                GameCanvas.structures[b * 9], GameCanvas.structures[b * 9 + 1]);
            if (d < closestDist || closestDist == -1) { closestDist = d; closestIdx = b; }
          }
          if (closestIdx >= 0) {
            // Setting the leader's route to -1 makes the seek phase choose a fresh route toward
            // the new target.
            GameCanvas.units[(short)extraRecords[stratPIdx][0]][((int)(short)(extraRecords[stratPIdx][0] >> 16)) * 22 + 10] = -1;
            // This packs y into the high half and x into the low half. The 0xffff mask keeps a
            // negative x from filling the high half with sign bits. x=5, y=3 gives 0x00030005.
            extraRecords[stratPIdx][2] = (((short)GameCanvas.structures[closestIdx * 9 + 1]) << 16) & 0xffff0000
                                       | (((short)GameCanvas.structures[closestIdx * 9])     & 0x00ffff);
            strategy = 3;
          } else {
            strategy = 4; // idle
          }
        }
      } else {
        strategy = 4; // idle
      }

      // cache and mark as decided
      extraRecords[idx][9] = strategy;
      // Bit1 survives a partial resetGroups, so the strategy is decided again only after a full
      // reset clears field 6. The action cases still rewrite field 9 themselves.
      extraRecords[idx][6] |= 2;
    }

    // ================================================================
    // ACTION PHASE – execute the chosen strategy
    // ================================================================
    switch (strategy) {

      case 1: { // ---- ATTACK: engage the nearest reachable enemy ----
        int[] subordinates = getGroupUnits(idx);
        int curCellIdx = extraRecords[idx][0];
        int threatIdx  = -1, threatDist = -1;
        int ruleMask   = (GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 3] ^ 1) + 1;
        // The cached target stays valid only while its slot (high half) is below the opposing
        // side's current unit count. When that side's array shrinks, the target is searched for
        // again.
        int enemyCount = GameCanvas.units[GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 3] ^ 1].length / 22;

        // read or refresh cached target unit
        if (extraRecords[idx][8] == -1
            || (short)(extraRecords[idx][8] >> 16) >= enemyCount) {

          int[] nbrs = buildCoordList(GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 0],
                                      GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 1], 5);
          for (int n = 0; n < nbrs.length; n++) {
            short nX = (short)nbrs[n], nY = (short)(nbrs[n] >> 16);
            if (!isReachable(nX, nY, curCellIdx)) continue;
            int enemyIdx = findUnitAt(nX, nY, ruleMask);
            if (enemyIdx < 0) continue;
            int d = hexDistance(GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22],
                                GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 1],
                                GameCanvas.units[(short)enemyIdx][((int)(short)(enemyIdx >> 16)) * 22],
                                GameCanvas.units[(short)enemyIdx][((int)(short)(enemyIdx >> 16)) * 22 + 1]);
            if (d < threatDist || threatDist == -1) { threatDist = d; threatIdx = enemyIdx; }
          }
          // Only a found target is cached. With none, field 8 stays -1 and the group goes idle.
          if (threatIdx >= 0) extraRecords[idx][8] = threatIdx; // cache it
        } else {
          threatIdx = extraRecords[idx][8]; // reuse cache
        }

        if (threatIdx == -1) { extraRecords[idx][9] = 4; break; } // nothing to fight, idle

        // first pass: units whose reach beats the target's
        for (int i = 0; i < subordinates.length; i++) {
          // selectedUnit is what drawCursor marks, so it follows the unit being tried.
          GameCanvas.selectedUnit = subordinates[i];
          // All three passes skip units with bit 4 in state field 21, and units whose type lacks
          // bit 1 in type flags (offset 14).
          if ((GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 21] & 4) > 0) continue;
          if ((GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 14] & 1) == 0) continue;

          // A target taken from the cache leaves threatDist at -1, so holdBack falls back to the
          // per-unit distance check, since && binds tighter than ||. Only groups below 10 hold
          // units back.
          int unitArmor = getUnitArmor(subordinates[i]);
          // home groups hold back units that cannot reach the target
          boolean holdBack = idx < 10 && (threatDist > unitArmor
             || threatDist == -1
                && unitArmor < hexDistance(GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22],
                                           GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 1],
                                           GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22],
                                           GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22 + 1]));
          if (holdBack) {
            killUnit(subordinates[i]); continue;
          }
          // getUnitArmor is compared against hex distance as reach. This pass takes only units
          // that outreach the target.
          if (unitArmor > getUnitArmor(threatIdx)) {
            int distToThreat = hexDistance(GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22],
                                           GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 1],
                                           GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22],
                                           GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22 + 1]);
            if (unitArmor < distToThreat) {
              // out of reach – move closer
              if (!moveTowards(subordinates[i], threatIdx)) { killUnit(subordinates[i]); continue; }
              if (isWalkable(GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22],
                             GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 1],
                             getActiveIndex())) {
                HG.playSound(GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 16]);
              }
              // Each call performs at most one unit action and returns false, so the group is
              // processed again.
              return false;
            }
            // in range – fight
            resolveCombat(subordinates[i], threatIdx);
            int splashTarget;
            // A type with a positive field 9 also damages any object on the target's cell, after
            // the normal combat.
            if (GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 9] > 0
                && (splashTarget = findObjectAt(GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22],
                                                GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22 + 1])) >= 0) {
              applyDamage(subordinates[i], splashTarget, false);
            }
            return false;
          }
        }

        // second pass: units whose stat against the target's type exceeds their strength
        for (int i = 0; i < subordinates.length; i++) {
          GameCanvas.selectedUnit = subordinates[i];
          if ((GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 21] & 4) > 0) continue;
          if ((GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 14] & 1) == 0) continue;

          int targetType = GameCanvas.unitTypes[GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22 + 2] * 18 + 1];
          int matchup = getUnitStatByType(subordinates[i], targetType);
          // This pass takes only units whose stat against the target's category (type field 1)
          // exceeds their own strength (type field 4).
          if (matchup <= GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 4]) continue;
          int distToThreat = hexDistance(GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22],
                                         GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 1],
                                         GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22],
                                         GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22 + 1]);
          int unitArmor = getUnitArmor(subordinates[i]);
          if (unitArmor >= distToThreat) {
            resolveCombat(subordinates[i], threatIdx);
            int splashTarget;
            if (GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 9] > 0
                && (splashTarget = findObjectAt(GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22],
                                                GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22 + 1])) >= 0) {
              applyDamage(subordinates[i], splashTarget, false);
            }
            return false;
          }
          if (moveTowards(subordinates[i], threatIdx)) {
            if (isWalkable(GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22],
                           GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 1],
                           getActiveIndex())) {
              HG.playSound(GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 16]);
            }
            return false;
          }
          // A unit that can neither hit nor approach goes to killUnit, and the pass continues with
          // the next unit.
          killUnit(subordinates[i]);
        }

        // third pass: any remaining unit attacks or closes in
        for (int i = 0; i < subordinates.length; i++) {
          GameCanvas.selectedUnit = subordinates[i];
          if ((GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 21] & 4) > 0) continue;
          if ((GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 14] & 1) == 0) continue;

          int dist2 = hexDistance(GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22],
                                  GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 1],
                                  GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22],
                                  GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22 + 1]);
          if (getUnitArmor(subordinates[i]) >= dist2) {
            resolveCombat(subordinates[i], threatIdx);
            int splashTarget;
            if (GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 9] > 0
                && (splashTarget = findObjectAt(GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22],
                                                GameCanvas.units[(short)threatIdx][((int)(short)(threatIdx >> 16)) * 22 + 1])) >= 0) {
              applyDamage(subordinates[i], splashTarget, false);
            }
            return false;
          }
          if (moveTowards(subordinates[i], threatIdx)) {
            if (isWalkable(GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22],
                           GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 1],
                           getActiveIndex())) {
              HG.playSound(GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 16]);
            }
            return false;
          }
          killUnit(subordinates[i]);
        }
        // This returns true only when no unit in any pass could fight or move.
        return true;
      }

      case 2: { // ---- RALLY: call other groups toward the leader's cell ----
        int ownerIdx   = idx;
        int neededStr  = extraRecords[ownerIdx][4];
        int blockThreat = extraRecords[ownerIdx][5];
        int curCellIdx = extraRecords[ownerIdx][0];
        boolean stopRallying = false;

        // add strength from groups already assigned to this one
        for (int i = 10; i < extraRecords.length; i++) {
          // Groups below 10 never join a rally; only groups from 10 up are summed and recruited.
          if (extraRecords[i][3] == ownerIdx) neededStr += extraRecords[i][4];
        }

        // Groups are recruited one at a time, nearest first, until the summed strength reaches the
        // enemy strength or no candidate remains.
        while (neededStr < blockThreat && !stopRallying) {
          stopRallying = false;
          int bestDist  = -1, bestUnit = -1;
          for (int i = 10; i < extraRecords.length; i++) {
            if (extraRecords[i][9] == 1) continue; // already attacking
            if (extraRecords[i][3] == ownerIdx || i == ownerIdx) continue;
            int rallyCell = extraRecords[i][0];
            if (rallyCell == -1) continue;
            int d = hexDistance(GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22],
                                GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 1],
                                GameCanvas.units[(short)rallyCell][((int)(short)(rallyCell >> 16)) * 22],
                                GameCanvas.units[(short)rallyCell][((int)(short)(rallyCell >> 16)) * 22 + 1]);
            // A target of -1 or 0 counts as none. A candidate whose own target lies nearer than
            // this leader keeps that target.
            int travelNeeded = extraRecords[i][2];
            if (travelNeeded > 0)
              travelNeeded = hexDistance((short)travelNeeded, (short)(travelNeeded >> 16),
                                         GameCanvas.units[(short)rallyCell][((int)(short)(rallyCell >> 16)) * 22],
                                         GameCanvas.units[(short)rallyCell][((int)(short)(rallyCell >> 16)) * 22 + 1]);
            if (travelNeeded > 0 && travelNeeded < d) continue;
            // Ties in distance keep the first group found.
            if (bestDist != -1 && d >= bestDist) continue;
            bestUnit = i; bestDist = d;
          }
          // continue re-checks the loop condition, and stopRallying now ends the loop.
          if (bestUnit == -1) { stopRallying = true; continue; }
          extraRecords[bestUnit][2] = (((short)GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 1]) << 16) & 0xffff0000
                                    | (((short)GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22])     & 0x00ffff);
          // The recruited group becomes commanded, so its seek phase heads for the cells around
          // this leader's position.
          extraRecords[bestUnit][3] = ownerIdx;
          neededStr += extraRecords[bestUnit][4];
        }

        // After rallying, groups from 10 up switch to attack and home groups go idle. Bit1 stays
        // set, so no new strategy is picked.
        if (ownerIdx >= 10) {
          extraRecords[ownerIdx][9] = 1;
        } else {
          extraRecords[ownerIdx][9] = 4; // home groups idle after rallying
        }
        return false; // rally sets move targets; the group is processed again
      }

      case 3: { // ---- SEEK: move the group to its target cell ----
        int[] subordinates = getGroupUnits(idx);
        int curCellIdx = extraRecords[idx][0];

        // leader has no route yet: pick one toward the target cell
        if (GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 10] <= 0) {
          // A route value of 0 or less means no route: -1 comes from the strategy step and 0 from
          // arrival.
          if (extraRecords[idx][3] < 0) {
            // independent: head for the cells around the object at the target cell
            int ownerUnit = findObjectAt((short)extraRecords[idx][2], (short)(extraRecords[idx][2] >> 16));
            Object marker = null;
            if (ownerUnit >= 0) {
              getAdjacentCells(ownerUnit);
              pickTargetCell(curCellIdx, GameCanvas.adjacentCells);
            }
            // If the object's adjacent cells gave no route, the leader falls back to cells within
            // 3 of the target.
            if ((short)GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 10] == -1) {
              pickTargetCell(curCellIdx, buildCoordList((short)extraRecords[idx][2], (short)(extraRecords[idx][2] >> 16), 3));
            }
          } else {
            // commanded: head for the cells around the target cell
            pickTargetCell(curCellIdx, buildCoordList((short)extraRecords[idx][2], (short)(extraRecords[idx][2] >> 16), 3));
          }
        }

        // leader free to move: stop when arrived, else step along the route
        if ((GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 21] & 0x84) == 0) {
          // Bits 2 and 7 of the state field (mask 0x84) keep a unit from moving.
          short ownerPX = (short)GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 10];
          short ownerPY = (short)(GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 10] >> 16);
          // Arrival means standing on the route cell; commanded groups also stop within 3 cells of
          // it.
          boolean nearTarget = (ownerPX == GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22] && ownerPY == GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 1])
                            || (extraRecords[idx][3] >= 0
                                && hexDistance(GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22], GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 1],
                                               ownerPX, ownerPY) <= 3);
          if (nearTarget) {
            extraRecords[idx][9] = 1;
            GameCanvas.units[(short)extraRecords[idx][0]][((int)(short)(extraRecords[idx][0] >> 16)) * 22 + 10] = 0;
            return false;
          }
          GameCanvas.selectedUnit = curCellIdx;
          if (moveAlongRoute(curCellIdx)) {
            if (isWalkable(GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22],
                           GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 1],
                           getActiveIndex())) {
              HG.playSound(GameCanvas.unitTypes[GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 2] * 18 + 16]);
            }
            return false;
          }
          // A leader that cannot step further switches the group to attack, and the other units
          // still gather below.
          extraRecords[idx][9] = 1;
        }

        // move the other units to the cells around the leader
        int[] subNbrs = buildCoordList(GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22],
                                       GameCanvas.units[(short)curCellIdx][((int)(short)(curCellIdx >> 16)) * 22 + 1], 3);
        for (int i = 0; i < subordinates.length; i++) {
          if (subordinates[i] == curCellIdx) continue;
          if ((GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 21] & 0x84) > 0) continue;
          int steps = 0;
          int n;
          // Each tried cell is marked -1 so no later unit picks it. The loop keeps trying cells
          // until one move succeeds, and a unit left with none is removed and the call ends.
          do {
            if ((n = pickTargetCell(subordinates[i], subNbrs)) < 0) {
              removeUnit(subordinates[i]);
              return false;
            }
            subNbrs[n] = -1;
            GameCanvas.selectedUnit = subordinates[i];
            if (moveAlongRoute(subordinates[i])) {
              if (isWalkable(GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22],
                             GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 1],
                             getActiveIndex())) {
                HG.playSound(GameCanvas.unitTypes[GameCanvas.units[(short)subordinates[i]][((int)(short)(subordinates[i] >> 16)) * 22 + 2] * 18 + 16]);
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
    for (int i = 0; i < extraRecords.length; i++) {
      extraRecords[i][0] = -1;
      extraRecords[i][1] = -1;
      // Strength and count are rebuilt every time. Target, commander, rally strength and cached
      // target survive unless fullReset is set.
      extraRecords[i][4] = 0;
      extraRecords[i][7] = 0;
      if (fullReset) {
        extraRecords[i][2] = -1;
        extraRecords[i][5] = 0;
        extraRecords[i][6] = 0;
        extraRecords[i][8] = -1;
        extraRecords[i][3] = -1;
      }
      // Subtracting 1 clears bit0 alone, so 3 becomes 2. The strategy-decided bit survives a
      // partial reset while the flag-4 bit is recomputed below.
      if ((extraRecords[i][6] & 1) > 0) {
        extraRecords[i][6]--;
      }
      int leader = -1;
      int leaderValue = -1;
      // Only units of side 1 are grouped, so side 0 units never appear in the records.
      int unitCount = GameCanvas.units[1].length / 22;
      for (int n = 0; n < unitCount; n++) {
        // Slot n goes in the high half and side 1 in the low half, so n=3 gives 0x00030001. The
        // shift runs before the mask.
        int unit = 1 | (short)n << 16 & ~0xffff;
        if (GameCanvas.units[(short)unit][((int)(short)(unit >> 16)) * 22 + 8] == i) {
          extraRecords[i][7]++;
          extraRecords[i][4] += GameCanvas.unitTypes[GameCanvas.units[(short)unit][((int)(short)(unit >> 16)) * 22 + 2] * 18 + 4];
          if ((GameCanvas.unitTypes[GameCanvas.units[(short)unit][((int)(short)(unit >> 16)) * 22 + 2] * 18 + 14] & 4) > 0) {
            extraRecords[i][1] = unit;
            extraRecords[i][6] |= 1;
          }
          // the unit with the lowest value leads the group
          int agility;
          // The lowest agility leads and ties keep the earlier slot. A group with no units gets
          // leader -1.
          if ((agility = getUnitAgility(unit)) < leaderValue || leaderValue == -1) {
            leaderValue = agility;
            leader = unit;
          }
        }
      }
      extraRecords[i][0] = leader;
    }
  }

  public static void drawCursor(Graphics g, int mode, int x, int y, int width, int height) {
    int cx, cy;
    if (GameCanvas.selectedUnit != -1 && !GameCanvas.unitMoving && !HG.paused) {
      // marker on the selected unit's tile
      cx = (GameCanvas.units[(short)GameCanvas.selectedUnit][((int)(short)(GameCanvas.selectedUnit >> 16)) * 22] - GameCanvas.scrollX) * 25 - 7;
      cy = ((GameCanvas.units[(short)GameCanvas.selectedUnit][((int)(short)(GameCanvas.selectedUnit >> 16)) * 22 + 1] - GameCanvas.scrollY) << 5)
           + ((GameCanvas.units[(short)GameCanvas.selectedUnit][((int)(short)(GameCanvas.selectedUnit >> 16)) * 22] & 1) == 1 ? 16 : 0);
      cy -= 16;
      GameCanvas.drawFrame(g, 36, 2, cx, cy, false);
    }
    cx = x;
    cy = y;
    if (GameCanvas.selectedUnit != -1 && GameCanvas.inputMode == 2 && GameCanvas.selectedUnit != GameCanvas.hoveredUnit) {
      // In input mode 2 with a different unit hovered, nothing is drawn if the hovered unit has
      // bit 3 or 4 (0x18) set.
      if (GameCanvas.hoveredUnit != -1
          && (GameCanvas.units[(short)GameCanvas.hoveredUnit][((int)(short)(GameCanvas.hoveredUnit >> 16)) * 22 + 21] & 0x18) != 0) {
        return;
      }
      GameCanvas.drawFrame(g, 36, 5, cx, cy, false);
      return;
    }
    GameCanvas.drawFrame(g, 39, 0, cx, cy, false);
  }

  private static void drawPathMarkers(Graphics g) {
    // No path markers are drawn in input mode 2.
    if (GameCanvas.inputMode == 2) return;

    int prevX = 0, prevDirIdx = 0, prevY = 0, baseDirIdx = 0, combinedFrame = 0;

    for (int i = 0; i < GameCanvas.path.length; i += 2) {
      int currX = GameCanvas.path[i];
      int currY = GameCanvas.path[i + 1];
      // A zero x or y ends the path, so column 0 and row 0 cannot appear as path cells.
      if (currX == 0 || currY == 0) return;

      // incoming direction: from the selected unit for the first cell, else the previous step's
      int inDir;
      if (i == 0) {
        inDir = directionBetween(
            GameCanvas.units[(short)GameCanvas.selectedUnit][((int)(short)(GameCanvas.selectedUnit >> 16)) * 22],
            GameCanvas.units[(short)GameCanvas.selectedUnit][((int)(short)(GameCanvas.selectedUnit >> 16)) * 22 + 1],
            currX, currY);
      } else {
        // Each later cell takes the previous cell's outgoing direction as its incoming direction.
        inDir = prevDirIdx;
      }

      // combine incoming and outgoing direction into one sprite frame
      int nextX = GameCanvas.path[i + 2];
      int nextY = GameCanvas.path[i + 3];
      int frame;
      if (nextX != 0 && nextY != 0) {
        prevDirIdx = directionBetween(currX, currY, nextX, nextY);
        // pathFrames is indexed by outgoing direction, then incoming direction. The last cell uses
        // its incoming direction as the frame.
        frame = GameCanvas.pathFrames[prevDirIdx][inDir];
      } else {
        frame = inDir;
      }

      // The clip is reset to the full screen before each marker.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Subtraction binds tighter than the shift, so this is (currY - scrollY) * 32.
      int py = currY - GameCanvas.scrollY << 5;
      GameCanvas.drawFrame(g, 34, frame, (currX - GameCanvas.scrollX) * 25 - 7, py + ((currX & 1) == 1 ? 16 : 0) - 16, false);
    }
  }

}
