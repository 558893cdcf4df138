import javax.microedition.lcdui.Display;

public final class UiHelper {
   static int[][] tableData;
   static int[] rowData;
   static int[][] extraRecords = null;
   private static int[] distances;
   private static int hashIndex;
   public static boolean debugEnabled = false;
   private static boolean cheatFlag = false;

   /**
    * Walks every unit record of one side. It always refreshes the status bits and the field at
    * offset -4, and on a new day also resets the per-day fields.
    */
   private static void updateEntities(int lastManWithRangedPrior, boolean isNewDay) {
      int len = GameData.units[lastManWithRangedPrior].length / 22;

      for(int i = 0; i < len; ++i) {
         // A unit reference packs the side into the low 16 bits and the slot into the high 16
         // bits. For example, side 1 and slot 3 give 0x00030001. Each record is 22 ints, so that
         // unit's flags sit at 3*22+21 = 87.
         int uIndex = (short)lastManWithRangedPrior & '\uffff' | (short)i << 16 & -65536;
         // Each bit is subtracted only when it is set, so this clears it without touching other
         // bits.
         if((GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] & 4) > 0) {
            GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] -= 4;
         }

         if((GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] & 128) > 0) {
            GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] -= 128;
         }

         if((GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] & 64) > 0) {
            GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + 0] -= 64;
         }

         GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -4] = getUnitAgility(uIndex);
         if(isNewDay) {
            GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -1] = GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 2];
            GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -10] = getUnitSpeedMod(uIndex);
            // Stores the negated result of randomInRange(10, 40).
            GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -2] = -GameData.randomInRange(10, 40);
            // Keeps only the low 16 bits of this field.
            GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -3] &= '\uffff';
            GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -3] = GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -3];
            int fIndex = GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -14];
            // A negative index means there is no entry in GameData.flags to mark.
            if(fIndex >= 0) {
               GameData.flags[fIndex * 10 + 9] |= 1;
            }

            // Layer 2 of tileMap is indexed with the field at -20 first and the field at -21
            // second.
            int terrainTile = GameData.tileMap[2][GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -20]][GameData.units[(short)uIndex][(short)(uIndex >> 16) * 22 + 21 + -21]];
            if(terrainTile == 8) {
               sleepUnit(uIndex);
            }

            // extraRecords is sized to the largest value of field -13 on this side plus one, so
            // every such value is a valid row index.
            if(GameData.gameMode != 3 && lastManWithRangedPrior != 0) {
               int maxOwner = 0;
               int mothership = lastManWithRangedPrior;
               int lenx = GameData.units[mothership].length / 22;
               int j = 0;

               while(true) {
                  if(j >= lenx) {
                     ++maxOwner;
                     extraRecords = new int[maxOwner][10];
                     resetUnitStates(true);
                     break;
                  }

                  int memberRef = (short)mothership & '\uffff' | (short)j << 16 & -65536;
                  if(GameData.units[(short)memberRef][(short)(memberRef >> 16) * 22 + 21 + -13] > maxOwner) {
                     maxOwner = GameData.units[(short)memberRef][(short)(memberRef >> 16) * 22 + 21 + -13];
                  }

                  ++j;
               }
            }
         }
      }

   }

   // Keeps rolling hashes of the recent key presses; a hash that matches a known code triggers its effect.
   static final void handleKey(int key) {
      // Each press restarts one of the 8 hash slots in turn, so each slot covers key sequences
      // that start at a different press.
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
         // Unmapped keys return before any hash changes. The slot restarted above stays restarted.
         default:
            return;
         }

         // Each key adds 4 bits, and the mask clears bit 29. Nibbles older than 8 presses shift
         // out of the int.
         distances[i] = (distances[i] << 4 ^ num) & -536870913;
         boolean isCheatCode = true;
         switch(distances[i]) {
         case -1811991727:
            for(int k = 0, count = GameData.units[GameData.side].length / 22; k < count; ++k) {
               int unitRef = (short)GameData.side & '\uffff' | (short)k << 16 & -65536;
               if((GameData.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21] & 4) > 0) {
                  GameData.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21] -= 4;
               }
               GameData.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -4] = getUnitAgility(unitRef);
            }
            break;
         case -751745272:
            for(int bit = 0; bit < 12; ++bit) {
               GameData.unlockedMask |= 1 << bit;
            }

            for(int k = 0; k < 3; ++k) {
               HG.loadTemplate(5, GameData.unlockedMask);
            }

            HG.saveTemplate();
            break;
         case -751741578:
            for(int index = 0; index < GameData.counters.length; ++index) {
               GameData.counters[index] = 50;
            }
            break;
         case -751598768:
            GameData.level = GameData.levelCount;
            advanceLevel();
            break;
         case -550297262:
            GameData.gold[GameData.side] += 10000;    //==增加奖金===//
            break;
         case -550297210:
            ++GameData.level;
            // In game mode 4 the level is clamped to the last valid index.
            if(GameData.gameMode == 4 && GameData.level >= GameData.levelCount) {
               GameData.level = GameData.levelCount - 1;
            }
            break;
         case 287782176:
            for(int k = 0, count = GameData.units[GameData.side].length / 22; k < count; ++k) {
               int unitRef = (short)GameData.side & '\uffff' | (short)k << 16 & -65536;
               GameData.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -10] = 1;
            }
            break;
         case 287782177:
            for(int k = 0, count = GameData.units[GameData.side ^ 1].length / 22; k < count; ++k) {
               int unitRef = (short)(GameData.side ^ 1) & '\uffff' | (short)k << 16 & -65536;
               GameData.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -10] = 1;
            }
            break;
         case 320041810:
            debugEnabled = !debugEnabled;
            break;
         case 322196834:
            returnToMenu();
            break;
         case 325149221:
            if(cheatFlag) {
               cheatFlag = false;
            } else {
               cheatFlag = true;
            }
            break;
         case 355885909:
            GameData.level = GameData.levelCount;
            GameData.state = 9;
            advanceLevel();
            break;
         case 357725010:
            for(int k = 0, count = GameData.units[GameData.side].length / 22; k < count; ++k) {
               int unitRef = (short)GameData.side & '\uffff' | (short)k << 16 & -65536;
               GameData.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -10] = getUnitSpeedMod(unitRef);
            }
            break;
         case 536032885:
            for(int k = 0, count = GameData.units[GameData.side].length / 22; k < count; ++k) {
               int unitRef = (short)GameData.side & '\uffff' | (short)k << 16 & -65536;
               GameData.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 21 + -4] = GameData.costTable[GameData.units[(short)unitRef][(short)(unitRef >> 16) * 22 + 2] * 18 + 11];
            }
            break;
         default:
            isCheatCode = false;
         }

         if(isCheatCode) {
            if(HG.isSettingOn(1)) {
               if(HG.isSettingOn(1)) {
                  Display.getDisplay(GameData.midlet).vibrate(100);
               }
            }

            // Every slot is reset so the same key sequence cannot fire again on the next press.
            // Reusing i also ends the outer loop.
            for(i = 0; i < 8; ++i) {
               distances[i] = 889855;
            }
            break;
         }
      }

   }

   static {
	      distances = new int[8];
   }
}
