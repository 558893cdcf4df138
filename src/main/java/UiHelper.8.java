import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class UiHelper {
    static int[][] tables;
    static int[] values;
    private static String[] texts = null;
    public static String[] lines = new String[1];
    private static int[][] scriptStates = null;
    private static byte[][] scriptCode = null;
    private static int scriptCounter = 0;
    private static Vector animationQueues = new Vector();
    private static int counter;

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

        // The loop ends only when an instruction suspends or the code runs out. A backward jump
        // with no wait, event or blocked step between it and its target keeps this call running
        // forever.
        do {
            // A nonzero opcode here is an instruction that suspended on an earlier call. It runs
            // again with its saved operands instead of decoding a new instruction.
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
                        // Jump targets are 16-bit big-endian offsets into code, so bytes 0x01 0x2C
                        // give 300. One-byte operands elsewhere are sign-extended, so 0xFF reads
                        // as -1.
                        arg1 = code[pc++] << 8 & 0xff00 | code[pc++] & 0xff;
                        break;
                    case 40:
                    case 41:
                        // A 24-bit big-endian unsigned value, followed by a signed byte.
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
                    // Wait: arg1 counts down across calls and is kept in state[5]. An operand of 3
                    // suspends on three calls and continues on the fourth; an operand of 0 does
                    // not suspend at all.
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
                // 33 takes the right operand from the stack and falls into 34, which takes it from
                // the instruction instead.
                case 33:
                    sp--;
                    arg1 = state[sp];
                case 34:
                    {
                        sp--;
                        arg2 = state[sp];
                        // Pushes the sign of the lower value minus the right operand. For example,
                        // 5 against 3 pushes 1, so 20 and 21 can branch on less or greater.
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
                        int unitCount = GameState.units.length / 9;
                        int found = 0;
                        for(int index = 0; index < unitCount; index++) {
                            // beginTurn matches field 2 against the current player. This pushes 1
                            // when some unit with field 2 equal to arg2 has field 3 equal to arg1.
                            if(GameState.units[index * 9 + 3] == arg1 && GameState.units[index * 9 + 2] == arg2) {
                                found = 1;
                                break;
                            }
                        }

                        state[sp++] = found;
                        break;
                    }
                case 42:
                    state[sp++] = GameState.levelFlags[GameState.level] ? 1 : 0;
                    break;
                case 49:
                    {
                        int result = 0;
                        // Variable 0 is the turn, 1 is player 0's money and 2 is the script
                        // counter. Any other number pushes 0, and 50 and 51 ignore it.
                        switch(arg1) {
                            case 0:
                                result = GameState.turn;
                                break;
                            case 1:
                                result = GameState.money[0];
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
                            GameState.turn = arg2;
                            break;
                        case 1:
                            GameState.money[0] = arg2;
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
                            GameState.turn += arg2;
                            break;
                        case 1:
                            GameState.money[0] += arg2;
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
                        int unitCount = GameState.units.length / 9;
                        int count = 0;
                        for(int index = 0; index < unitCount; index++) {
                            if(GameState.units[index * 9 + 2] == arg1) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 54:
                    {
                        int objectCount = GameState.objects[arg1].length / 22;
                        int count = 0;
                        for(int index = 0; index < objectCount; index++) {
                            // object handles keep the list in the low 16 bits and the entry in the high 16 bits
                            int handle = (short) arg1 & 0xffff | (short) index << 16 & ~0xffff;
                            // Matches field 1 of the entry's type record (18 ints per type) rather
                            // than a field of the entry itself.
                            if(GameState.objectTypes[GameState.objects[(short) handle][(short) (handle >> 16) * 22 + 2] * 18 + 1] == arg2) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 55:
                    {
                        int objectCount = GameState.objects[arg1].length / 22;
                        int count = 0;
                        for(int index = 0; index < objectCount; index++) {
                            int handle = (short) arg1 & 0xffff | (short) index << 16 & ~0xffff;
                            if(GameState.objects[(short) handle][(short) (handle >> 16) * 22 + 7] != -1) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 56:
                    {
                        int objectCount = GameState.objects[arg1].length / 22;
                        int count = 0;
                        for(int index = 0; index < objectCount; index++) {
                            int handle = (short) arg1 & 0xffff | (short) index << 16 & ~0xffff;
                            if(GameState.objects[(short) handle][(short) (handle >> 16) * 22 + 2] == arg2) {
                                count++;
                            }
                        }

                        state[sp++] = count;
                        break;
                    }
                case 57:
                    {
                        int count = 0;
                        int objectCount = GameState.objects[arg1].length / 22;
                        for(int index = 0; index < objectCount; index++) {
                            int handle = (short) arg1 & 0xffff | (short) index << 16 & ~0xffff;
                            if(GameState.objects[(short) handle][(short) (handle >> 16) * 22 + 4] == arg2) {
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
                    // Events, level endings and sounds wait until no dialog, popup or event is
                    // open. When blocked, the opcode is kept and retried on the next call.
                    if(!HG.dialogActive && !HG.popupActive && GameState.pendingEvent < 0 && !GameState.eventActive) {
                        GameState.eventReady = false;
                        GameState.dialogId = 26;
                        if(GameState.eventActive) {
                            GameState.pendingEvent = arg1;
                        }
                        else {
                            HG.dialogs[26][4] = arg1;
                            GameState.pendingEvent = -1;
                        }

                        GameState.eventActive = true;
                    }
                    else {
                        advance = 0;
                    }

                    // Suspends even when the dialog opens, so the script pauses while the dialog
                    // is shown.
                    suspend = 1;
                    break;
                case 82:
                    if(!HG.dialogActive && !HG.popupActive && GameState.pendingEvent < 0 && !GameState.eventActive) {
                        // On success the script keeps running in this same call.
                        completeLevel();
                        break;
                    }

                    advance = 0;
                    suspend = 1;
                    break;
                case 83:
                    if(!HG.dialogActive && !HG.popupActive && GameState.pendingEvent < 0 && !GameState.eventActive) {
                        loseLevel();
                        break;
                    }

                    advance = 0;
                    suspend = 1;
                    break;
                case 84:
                    GameState.money[0] += arg1;
                    break;
                case 85:
                    if(GameState.gameMode == 1) {
                        GameState.stats[3]++;
                    }
                    break;
                case 87:
                    // Only the low 8 bits of arg2 are kept.
                    GameState.scriptVars[arg1] = (byte)arg2;
                    break;
                case 98:
                    if(!HG.dialogActive && !HG.popupActive && GameState.pendingEvent < 0 && !GameState.eventActive) {
                        HG.stopSound();
                        HG.playSound(arg1);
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

        // A finished script is only marked inactive; its saved position is left as it was.
        if(finished != 0) {
            state[0] = 0;
            return;
        }

        // Saving the opcode and operands lets a suspended wait or a blocked event resume exactly
        // where it stopped on the next call.
        state[3] = pc;
        state[4] = opcode;
        state[5] = arg1;
        state[6] = arg2;
    }

    private static void completeLevel() {
        GameState.levelEnded = true;
        // Past the turn limit only levelEnded is set, and nothing else changes.
        if(GameState.turn <= GameState.turnLimit) {
            if(GameState.gameMode == 1) {
                GameState.stats[2]++;
                // In mode 1, stats[1] rises on every finished level, won or lost, while stats[2]
                // rises only on a win.
                GameState.stats[1]++;
                // After this, savedStats refers to the same array as stats.
                GameState.savedStats = GameState.stats;
                saveStats();
            }

            HG.effects.removeAllElements();
            HG.resetState(true);
            HG.messages.removeAllElements();
            HG.dialogActive = false;
            HG.activeDialog = -1;
            GameState.pendingEvent = -1;
            GameState.dialogId = -1;
            GameState.eventActive = false;
            GameState.selectedIndex = -1;
            GameState.phase = 8;
            if(GameState.gameMode == 1 && GameState.level < 12) {
                // Sets one bit per level below 12, before level is incremented, so the bit marks
                // the level just won; for example, level 3 sets bit value 8.
                GameState.completedLevels |= 1 << GameState.level;
                HG.storeSetting(5, GameState.completedLevels);
                HG.saveSettings();
            }

            GameState.level++;
            if(GameState.gameMode == 4) {
                // In mode 4 without modeFlag, this shows menu 10 and skips the change to state 17.
                if(!GameState.modeFlag) {
                    HG.showMenu(10);
                    return;
                }
            }
            else if(GameState.gameMode == 2 && GameState.remainingCount <= 0) {
                deleteRecord(5);
            }
            else if(GameState.gameMode == 3) {
                deleteRecord(6);
            }
            else if(GameState.gameMode == 1 && GameState.remainingCount <= 0 && GameState.level < 12) {
                updateVisibleUnits();
                GameState.unitsUpdated = true;
            }

            HG.changeState(17);
            return;
        }
    }

    public static void loseLevel() {
        GameState.levelEnded = true;
        if(GameState.gameMode == 1) {
            GameState.stats[1]++;
            saveStats();
        }

        HG.changeState(30);
    }

    /**
     * Builds a queue of size [animation, handle] slots, all marked empty with -1, and returns its
     * index. That index is a position in animationQueues, so it shifts when updateQueues removes
     * an earlier finished queue.
     */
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
        // Only the first slot starts here; updateQueues starts each later slot as the one before
        // finishes. A queue of size 0 throws here.
        setObjectAnimation(queue[0][0], queue[0][1]);
    }

    // Advances every queue; returns true when all of them are idle.
    static boolean updateQueues() {
        boolean done = true;

        for(int queueIndex = 0; queueIndex < animationQueues.size(); ++queueIndex) {
            int[][] queue = (int[][])animationQueues.elementAt(queueIndex);
            int index = 0;

            // Finished slots are cleared to -1, so the first non-empty slot is the one playing.
            // Only that slot is advanced per call.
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
                        // When the last slot finishes, the whole queue is removed. The decrement
                        // keeps the following queue from being skipped after the shift.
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

        // The animation goes into the low half, and the high half, which holds the frame, is
        // cleared.
        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] = (short)animation & 0xffff;
        switch(animation) {
            case 1:
                HG.playSound(GameState.objectTypes[GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 2] * 18 + 17]);
                break;
            case 3:
                // 196608 is 3 << 16, which means a step of 3 in the high half with tick 0. The
                // return skips the reset below so the step survives.
                GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = 196608;
                if(HG.isOptionEnabled(1) && HG.isOptionEnabled(1)) {
                    Display.getDisplay(GameState.midlet).vibrate(500);
                    return;
                }
                return;
            case 5:
                // Animation 5 is stored as 1, so after its own sound it runs as animation 1,
                // without the type sound that case 1 plays.
                GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] = 1;
                HG.playSound(11);
                break;
            default:
                break;
        }

        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = 0;
    }

    // Slot 18 holds the animation in the low half and its frame in the high half;
    // slot 19 holds the tick counter in the low half and extra state in the high half.
    private static boolean advanceObjectAnimation(int handle) {
        if(handle < 0) {
            return true;
        }

        short animation = (short)GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18];
        int frame = (short)(GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] >> 16);
        // objectTypes holds 18 ints per type. Field 0 is the type's first animation in
        // HG.animations; animation 2 uses +9 and animation 1 uses +18, and element [1] of each is
        // its frame count.
        int baseAnimation = GameState.objectTypes[GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 2] * 18];
        switch(animation) {
            case 1:
                {
                    int ticks = (short)GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19];
                    // Advances one frame every 3 calls, keeping ticks in the low half and loops in
                    // the high half. After two full loops the object goes idle.
                    if(++ticks == 3) {
                        short frameCount = HG.animations[baseAnimation + 18][1];
                        int loops = (short)(GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] >> 16);
                        if(++frame == frameCount) {
                            loops++;
                            frame = 0;
                            if(loops == 2) {
                                GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] = 0;
                                // Returning to animation 0 with a negative tick count makes the
                                // default branch pause before its next frame: -25 takes 28 calls.
                                GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = -GameState.random(10, 40);
                                return true;
                            }
                        }

                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)frame << 16 & ~0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = 0 | (short)loops << 16 & ~0xffff;
                    }
                    else {
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] &= ~0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] |= (short)ticks & 0xffff;
                    }

                    return false;
                }
            case 2:
                {
                    // Runs only while the 0x20 bit of field 21 is set; once it is cleared the
                    // object goes idle on the next call.
                    if((GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 21] & 0x20) == 0) {
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] = 0;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = -GameState.random(10, 40);
                        return true;
                    }

                    int ticks = GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19];
                    if(++ticks == 2) {
                        short frameCount = HG.animations[baseAnimation + 9][1];
                        if(++frame == frameCount) {
                            frame = 0;
                        }

                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = 0;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)frame << 16 & ~0xffff;
                    }
                    else {
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = ticks;
                    }

                    return false;
                }
            case 3:
                {
                    int ticks = (short)GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19];
                    // Moves frame by the step on each call. From a step of 3 the frame goes 3, 6,
                    // 9, 12, 15; the step then turns to -3 after a 5-call pause, and the frame
                    // falls 12, 9, 6, 3, 0, which ends the animation.
                    if(++ticks == 1) {
                        short step = (short)(GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] >> 16);
                        int offset = frame + step;
                        int nextTicks = 0;
                        if(offset >= 15) {
                            GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] &= 0xffff;
                            GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] |= (short)-step << 16 & ~0xffff;
                            nextTicks = -5;
                        }
                        else if(offset <= 0) {
                            GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] = 0;
                            return true;
                        }

                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] &= ~0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] |= (short)nextTicks & 0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)offset << 16 & ~0xffff;
                    }
                    else {
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] &= ~0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] |= (short)ticks & 0xffff;
                    }

                    return false;
                }
            case 4:
                {
                    int ticks = GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19];
                    if(++ticks == 1) {
                        // Advances one frame per call and finishes after 20 frames.
                        if(++frame >= 20) {
                            GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] = 0;
                            return true;
                        }

                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = 0;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)frame << 16 & ~0xffff;
                    }
                    else {
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = ticks;
                    }

                    return false;
                }
            default:
                {
                    int ticks = GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19];
                    if(++ticks >= 3) {
                        frame++;
                        int nextTicks;
                        if(frame == HG.animations[baseAnimation][1]) {
                            frame = 0;
                            nextTicks = -GameState.random(10, 40);
                        }
                        else {
                            nextTicks = 0;
                        }

                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = nextTicks;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] &= 0xffff;
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 18] |= (short)frame << 16 & ~0xffff;
                    }
                    else {
                        GameState.objects[(short)handle][(short)(handle >> 16) * 22 + 19] = ticks;
                    }

                    // Reports finished on every call, so an idle animation never holds up a queue.
                    return true;
                }
        }
    }

    public static void beginTurn() {
        int unitCount = GameState.units.length / 9;
        // Income is rebuilt from zero each turn.
        GameState.income = 0;
        GameState.selectedX = -1;
        GameState.selectedY = -1;
        // In mode 3 the turn count rises when player 0 begins.
        if(GameState.currentPlayer == 0 && GameState.gameMode == 3) {
            ++GameState.turn;
        }

        if(GameState.currentPlayer == 0 && GameState.gameMode != 3) {
            // Centres the view on the player, with 25 and 32 splitting the screen into columns and
            // rows. A width of 176 gives (7 + 1) / 2 = 4, so viewX is playerX - 4.
            GameState.viewX = GameState.playerX[GameState.currentPlayer] - (GameState.screenWidth / 25 + 1) / 2;
            GameState.viewY = GameState.playerY[GameState.currentPlayer] - (GameState.screenHeight / 32 + 1) / 2;
            updateView();
        }

        for(int index = 0; index < unitCount; ++index) {
            if(GameState.units[index * 9 + 2] == GameState.currentPlayer) {
                // Flag value 1 in field 8 marks a pending upgrade. The unit becomes
                // unitTypes[type*9+6], the flag is cleared, and the unit earns nothing this turn.
                // The upgrade comes first so healing is capped by the new type's maximum.
                int upgraded = (GameState.units[index * 9 + 8] & 1) > 0 ? 1 : 0;
                if(upgraded != 0) {
                    int newType = GameState.unitTypes[GameState.units[index * 9 + 4] * 9 + 6];
                    GameState.units[index * 9 + 4] = newType;
                    GameState.units[index * 9 + 8]--;
                }

                if(upgraded == 0) {
                    // Income scales with health: a value of 50 at 30 of 60 health gives 50%, so
                    // 25. Division truncates, and a type with maximum health 0 would throw.
                    int healthPercent = GameState.units[index * 9 + 5] * 100 / GameState.unitTypes[GameState.units[index * 9 + 4] * 9 + 3];
                    GameState.income += GameState.unitTypes[GameState.units[index * 9 + 4] * 9 + 2] * healthPercent / 100;
                }

                // Flag value 2 skips healing for one turn and is then cleared. Otherwise health
                // rises by field 4 of the type, capped at the type's maximum.
                if((GameState.units[index * 9 + 8] & 2) > 0) {
                    GameState.units[index * 9 + 8] -= 2;
                }
                else if(GameState.units[index * 9 + 5] < GameState.unitTypes[GameState.units[index * 9 + 4] * 9 + 3]) {
                    GameState.units[index * 9 + 5] += GameState.unitTypes[GameState.units[index * 9 + 4] * 9 + 4];
                    if(GameState.units[index * 9 + 5] > GameState.unitTypes[GameState.units[index * 9 + 4] * 9 + 3]) {
                        GameState.units[index * 9 + 5] = GameState.unitTypes[GameState.units[index * 9 + 4] * 9 + 3];
                    }
                }
            }
        }

        // In mode 3 no income is paid on turn 1.
        if(GameState.gameMode == 3 && GameState.turn > 1 || GameState.gameMode != 3) {
            GameState.money[GameState.currentPlayer] += GameState.income;
        }

        updateEntities(GameState.currentPlayer, false);
        if(GameState.gameMode != 3 && GameState.currentPlayer != 0) {
            GameState.selectedUnit = -1;
            return;
        }
    }

    static void restoreUnits(boolean newRound) {
        if(newRound) {
            int buildingCount = GameState.buildings.length / 10;

            for(int index = 0; index < buildingCount; ++index) {
                // At a new round, flag value 1 of field 9 is cleared on every building.
                if((GameState.buildings[index * 10 + 9] & 1) > 0) {
                    GameState.buildings[index * 10 + 9]--;
                }
            }

            for(int player = 0; player < 2; ++player) {
                updateEntities(player, true);
            }
        }

        int unitCount = GameState.units.length / 9;

        // Every unit returns to its type's maximum health whether or not a new round starts.
        for(int index = 0; index < unitCount; ++index) {
            GameState.units[index * 9 + 5] = GameState.unitTypes[GameState.units[index * 9 + 4] * 9 + 3];
        }
    }
}
