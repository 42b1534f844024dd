import javax.microedition.sensor.DataListener;

public class CardBattleScreen extends WheelGame implements DataListener {

    public static int bonusSlotA = 6;
    public static int bonusSlotB = 20;
    public static short[][] hourTable;
    public static byte[][] hourWeights;
    public static char[] cardFaces;
    public static char[] cardAltLabels;
    public static byte[] letterCounts;
    public static int[] cardCounts;
    public int currentIndex;
    public int timeLimit = 5000;
    public int pauseTicks;
    public static byte[] cardStates;
    public int selectedIndex = -1;
    public static String bodyText;
    public static int reserveCount;
    public static int selectedCard;
    public static int previousPlayer;
    public static int bonusTimer;
    public static int stage;
    public static boolean confirmPending;
    public static boolean cancelPending;
    public static boolean forcedEnd;
    public static int baseValue;
    public static int bonusKind;
    public static boolean isGameOver;
    public static int hintsB;
    public static int bonusCount;
    public static int discardCount;
    public static int comboCount;
    public static int progress;
    public static int levelTimer;
    public static int cursor;
    public static boolean fadeActive;
    public static boolean active;
    public static boolean finished;
    public static int clipOffset;
    public static boolean flagX;
    public static int angle;
    public static byte[][] cardStats;
    public static short[] frameOffsets;
    public static byte[] frameFlags;
    public static boolean firstRoundOpen;
    public static boolean flagB;
    public static boolean canUseItem;
    public static boolean canPlayAgain;
    public int[] bonusSlots;
    public int bonusCount2;
    public static byte[] cardSuits;
    public static int dialogX;
    public static int dialogY;
    public static int countA;
    public static int cellBonus;
    public static int handshakeState;

    public void initLetterCounts() {
        parseCards();
        cardAltLabels = new char[cardFaces.length];
        for (int index = 0; index < 26; index++)
            letterCounts[index] = 0;
        levelTimer = 0;
        progress = 0;
        for (int index = 0; index < cardStates.length; index++) {
            int letter = (int)cardFaces[index];
            if (letter == 0)
                cardStates[index] = 0;
            else {
                cardStates[index] = 1;
                // Only uppercase A..Z count toward letters and progress; other nonzero characters
                // are still marked visible with state 1.
                if (letter >= 65) {
                    if (letter <= 90) {
                        levelTimer++;
                        // Letter codes become indexes 0..25; 'A' (65) maps to 0.
                        letter -= 65;
                        cardStates[index] = 1;
                        letterCounts[letter]++;
                    }
                }
            }
        }
        // progress starts as the number of letter cards still hidden.
        progress = levelTimer;
        buildColumns(false);
        bonusCount = 0;
        hintsB = 0;
        for (int index = 0; index < 26; index++) {
            if (letterCounts[index] > 0) {
                if (isSpecialSlot(index))
                    bonusCount++;
                else hintsB++;
            }
        }
    }
    
    public void hideAllCards() {
        for (int index = 0; index < 52; index++) {
            if (cardStates[index] != 0)
                cardStates[index] = 25;
        }
    }
    
    public void resetSlots() {
        requestHandshake();
        setSlotState((byte)6,(byte)9, false);
        setSlotState((byte)7,(byte)9, false);
        setSlotState((byte)8,(byte)9, false);
    }

    public void removeLetter(int letter) {
        byte count = letterCounts[letter];
        if (count > 0) {
            // Revealing a letter subtracts all its cards from progress at once; -1 marks it used,
            // so a later call adds no further count.
            progress -= count;
            for (int index = 0; index < 52; index++) {
            // Letters are passed as indexes 0..25, so 65 is added back to compare with the face.
            if (cardFaces[index] == letter + 65)
                cardStates[index] = 6;
            }
        }
        letterCounts[letter] = -1;
    }

    public int setSlotState(byte from, byte to, boolean returnFirst) {
        for (int index = 0; index < 52; index++) {
            if (cardStates[index] == from) {
                if (to == 9) {
                    recordHit(cardSuits[index]);
                    // Target 9 is stored as 25, the same state with bit 16 set, and the suit is
                    // recorded before that. Since to is then 25, only the first card ever triggers
                    // recordHit; later matches are written as 25 without it.
                    to += 16;
                }
                cardStates[index] = to;
                if (returnFirst)
                    return index;
            }
        }
        return -1;
    }

    public void chooseNextAction() {
        if (isSpecialSlot(selectedCard)) {
            setState(1);
            return;
        }
        // The two bonus segments pay out only while their flags are set.
        if (currentIndex == bonusSlotA && firstRoundOpen) {
            nextScreen = 1;
            setState(35);
            showMessage(new StringBuffer().append(getLabelText(totalWins)).append(getText(116)).toString());
            return;
        } else if (currentIndex == bonusSlotB && flagB) {
            nextScreen = 1;
            setState(35);
            showMessage(new StringBuffer().append(getLabelText(totalWins)).append(getText(117)).toString());
            return;
        } else if (currentIndex >= 0 && frameOffsets[currentIndex] == -3)
            setState(12);
        else if (currentIndex >= 0 && frameOffsets[currentIndex] == -4 && canPlayAgain)
            setState(14);
        else setState(1);
    }
    
    public void endTurn(boolean reset) {
        resetKeys();
        updateSelection(true);
        if (!isFinalStage())
            setPlayerAnimation(totalWins, (short)15);
        playSoundAndHide(6);
        if (wheelMode == 3) {
            flagX = false;
            setState(19);
            showMessageById(126);
            hideAllCards();
            return;
        }
        if (isFinalStage()) {
            if (reset) {
                hideAllCards();
                setState(33);
                return;
            }
            cursor = 0;
            findNextFreeCard();
            return;
        }
        if (isBonusStage()) {
            wheelValues[0][14] = 0;
            setState(20);
            clipOffset = 0;
            resetFade();
            introTimer = 2000;
            return;
        }
        beginRound(true);
        if (!reset) showMessageById(157);
        else resetFade();
    }
    
    public void updateSelection(boolean markDone) {
        for (int index = 0; index < cardFaces.length; index++) {
            // States 10 and 5 and their bit-16 forms 26 and 21 all count as selected cards.
            if (cardStates[index] == 10 || cardStates[index] == 5 || cardStates[index] == 26 || cardStates[index] == 21) {
                if (markDone) {
                    cardStates[index] = 21;
                    cardAltLabels[index] = 0;
                    playEffect(12, 8);
                } else cardStates[index] = 25;
            } 
        }
    }
    
    public void showPenalty() {
        playSoundAndHide(7);
        setState(30);
        // The penalty is added to the running total in slot 12 before the message shows the new
        // total.
        wheelValues[0][12] += pauseTicks;
        showMessage(new StringBuffer().append(getText(123)).append(formatThousands(pauseTicks)).append(getText(124)).append(formatThousands(wheelValues[0][12])).append(getText(125)).toString());
        cardCounts[stage] = pauseTicks;
    }
    
    public void processTurn() {
        resetKeys();
        boolean anyBad = false;
        if (!isGameOver) {
            for (int index = 0; index < cardFaces.length; index++) {
                // Clears bit 16 so a card marked 26 compares as 10 below and a card marked 25 as
                // 9.
                cardStates[index] &= -17;
                if (cardStates[index] == 10 && cardFaces[index] != cardAltLabels[index]) {
                    anyBad = true;
                    break;
                }
            }
        }
        updateSelection(anyBad);
        if (anyBad) endTurn(false);
        else {
            if (!isGameOver)
                cardCounts[stage] = wheelValues[0][11];
            if (frameCounter == 29) {
                showPenalty();
                return;
            }
            resetPrompt();
            setPlayerAnimation(totalWins, (short)13);
            int cost = 0;
            if (wheelMode == 3) {
                wheelValues[totalWins][12] += timeLimit;
                cost = timeLimit;
                wheelValues[totalWins][11] = cost;
            } else if (stage == 0 && wheelMode != 1) {
                wheelValues[totalWins][12] += 1000;
                cost = 1000;
            } else if (stage == 1 && wheelMode != 1) {
                wheelValues[totalWins][12] += 2000;
                cost = 2000;
                bonusTimer = totalWins;
            } else {
            
                cost = wheelValues[totalWins][11];
                if (forcedEnd)
                    cost += timeLimit;
                // Bit 4 of slot 13 is spent once here, adding 10000 and clearing the bit.
                if ((wheelValues[totalWins][13] & 4) != 0) {
                    wheelValues[totalWins][13] -= 4;
                    cost += 10000;
                }
                // Whatever the penalties and bonuses, a turn never records less than 1000.
                cost = Math.max(cost, 1000);
                wheelValues[totalWins][11] = cost;
                wheelValues[totalWins][12] += cost;
            }
            if (!isGameOver)
                cardCounts[stage] = cost;
            playSoundAndHide(7);
            setState(19);
        }
    }
    
    // Maps the wheel angle, shifted per player, to one of the 24 segments.
    public int getHourIndex(int index) {
        // Each player shifts the wheel by 30 degrees and the whole wheel by 2 more; one wrap into
        // 0..359 is enough only while angle itself stays within one turn of that range.
        int offset = angle + (totalWins + -1) * -30 + -2;
        if (offset < 0)
            offset += 360;
        else if (offset >= 360)
            offset -= 360;
        // Each segment spans 15 degrees, and the +18 rotates segment 0 of the table to where
        // offset 0 lands. Example: offset 90 gives (18 + 6) % 24 = 0.
        return (18 + offset / 15) % 24;
    }
    
    public int getHourCost(int index) {
        short value = frameOffsets[getHourIndex(index)];
        // The special segments -3 and -4 are valued at 500 and 1000.
        if (value == -3)
            return 500;
        if (value == -4)
            return 1000;
        return value;
    }
    
    public void addToTimer(int delta) {
        // A disabled limit (-1) or a non-positive delta leaves the timer unchanged.
        if (timeLimit > 0 && delta > 0)
            timeLimit += delta;
    }
    
    public void loseLife() {
        requestHandshake();
        reserveCount--;
        if (reserveCount <= 0) {
            setState(21);
            showMessageById(126);
            hideAllCards();
        } else setState(13);
    }
    
    public void beginRound(boolean fresh) {
        // An item can be used only at the start of a fresh round and only when bit 1 of slot 13 is
        // set.
        canUseItem = fresh && (wheelValues[totalWins][13] & 1) != 0;
        if (fresh)
            setPlayerAnimation(totalWins, (short)15);
        baseValue = -1;
        // A lone player without an item loses one of five reserves instead of getting another
        // spin.
        if (activeWheelCount == 1 && !canUseItem)
            loseLife();
        else setState(13);
    }

    public void findNextFreeCard() {
        for (int index = cursor; index < cardStates.length; index++) {
            if (cardStates[index] == 5 || cardStates[index] == 21) {
                cursor = index;
                return;
            }
        }
        // 100 is past every card index and means no free card is left.
        cursor = 100;
    }
    
    public void restoreState() {
        inMenu = false;
        flagX = true;
        wheelValues[0][2] = super.saveData[0];
        wheelValues[0][3] = super.saveData[1];
        wheelValues[0][4] = super.saveData[3];
        wheelValues[0][6] = super.saveData[2];
        for (int index = 0; index < 6; index++)
            cardCounts[index] = 0;
        fadeActive = false;
        active = false;
        finished = false;
        clipOffset = 0;
        if (super.saveData[8] == 0) {
            super.settingsData = new byte[214];
            // With several wheels play opens on the two bonus stages; a single wheel skips to
            // stage 2.
            stage = activeWheelCount > 1 ? 0 : 2;
            if (wheelMode == 3)
                stage = 0;
            for (int index = 0; index < activeWheelCount; index++) {
                wheelValues[index][13] = 0;
                wheelValues[index][11] = 0;
                wheelValues[index][12] = 0;
                wheelValues[index][10] = randomInt(31);
                wheelValues[index][9] = -20 + 10 * bonusType + randomInt(3 * (bonusType + 1));
                if (index > 0)
                    wheelEntryTable[index] = buildWheel(index);
            }
            bonusTimer = 0;
            firstRoundOpen = true;
            flagB = true;
            forcedEnd = false;
            super.gameDataOffset = super.gameIndex;
            super.gamesLeft--;
            super.gameIndex = -1;
            // Setting gamesLeft one lower and gameIndex to -1 comes before the scan, so a failed
            // scan leaves no next game.
            byte[] data = super.dataReady ? super.dataBlockA : super.dataBlockB;
            int lines = 0;
            int pos = super.gameDataOffset;
            // The next game starts after six lines of the current one.
            while (pos < data.length && pos >= 0) {
                // A record ends at its sixth newline; gameIndex is set just past it, or stays -1
                // when that newline is the last byte or fewer than six newlines remain.
                if ((char)data[pos] == '\n' && ++lines == 6) {
                    if (pos + 1 < data.length)
                        super.gameIndex = pos + 1;
                    break;
                } else pos++;
            }
            if (wheelMode == 2)
                writeInt(super.saveData,23,pendingBonus);
            writeInt(super.saveData,19,super.gameIndex);
            writeInt(super.saveData,10,super.gamesLeft);
            if (activeWheelCount < 3 && wheelMode == 0) {
                // parseCards is called twice when fewer than three wheels play in mode 0.
                parseCards();
                parseCards();
            }
        } else {
            readSaveData();
            for (int index = 1; index < activeWheelCount; index++)
                wheelEntryTable[index] = restoreWheel(wheelValues[index][2], wheelValues[index][4], wheelValues[index][3], wheelValues[index][5], wheelValues[index][7], wheelValues[index][6], wheelValues[index][8] == 1);
        }
        setupStage();
        confirmPending = false;
        cancelPending = false;
        handshakeState = 3;
        for (int index = 0; index < activeWheelCount; index++) {
            if (index > 0)
                assignIcon(0 + index, wheelValues[index][2] == specialWheelType ? 1025 : 1024, wheelValues[index][0]);
        }
        setIndicator(0);
    }
    
    public void loadTables() {
        // Stages 0..2 and every bonus stage share row 0; stages 3, 4 and 5 read rows 1, 2 and 3.
        int level = Math.max(0, stage - 2);
        if (isBonusStage())
            level = 0;
        for (int index = 0; index < 24; index++) {
            frameOffsets[index] = hourTable[level][index];
            frameFlags[index] = hourWeights[level][index];
        }
    }
    
    public boolean isFinalStage() {
        if (wheelMode == 3)
            return false;
        if (stage == 5)
            return true;
        return false;
    }
    
    public boolean isBonusStage() {
        if (wheelMode != 3 && (activeWheelCount <= 1 || stage >= 2))
            return false;
        return true;
    }
    
    public void setupStage() {
        bonusKind = 0;
        resetMessages();
        if (stage >= 6) {
            setState(32);
            return;
        }
        if (isFinalStage()) {
            bodyText = new StringBuffer().append(getText(142)).append("\n").append(getText(140)).toString();
            if (activeWheelCount > 1) {
                for (int index = 1; index < activeWheelCount; index++) {
                    // In the final stage, if any other wheel's total beats player 0's, the game
                    // ends at once.
                    if (wheelValues[index][12] > wheelValues[0][12]) {
                        setState(21);
                        return;
                    }
                }
            }
            // Bit 2 of slot 13 grants a fifth bonus slot.
            if ((wheelValues[0][13] & 2) != 0)
                bonusSlots = new int[5];
            else bonusSlots = new int[4];
            for (int index = 0; index < bonusSlots.length; index++)
                bonusSlots[index] = -1;
            bonusCount2 = 0;
            nextScreen = 22;
            // Roll 0..15 gives 25000, 16..18 gives 30000, 19..22 gives 30000 plus 5000 per step
            // (for example 21 gives 40000), and 23 gives 100000.
            int roll = randomInt(24);
            if (roll < 16) pauseTicks = 25000;
            else if (roll < 19) pauseTicks = 30000;
            else if (roll < 23) pauseTicks = 30000 + 5000 * (roll - 19);
            else pauseTicks = 100000;
        } else if (isBonusStage()) {
            if (wheelMode == 3)
                bodyText = new StringBuffer().append(getText(138)).append("\n").append(stage + 1).toString();
            else
                bodyText = new StringBuffer().append(getText(138)).append("\n$").append((stage + 1) * 1000).toString();
            nextScreen = 20;
        } else {
            int phase = stage - 2;
            if (phase == 0)
                bodyText = new StringBuffer().append(getText(140)).append("\n").append(1).toString();
            else if (phase == 1)
                bodyText = new StringBuffer().append(getText(145)).append("\n").append(getText(140)).toString();
            else
                bodyText = new StringBuffer().append(getText(143)).append("\n").append(getText(140)).toString();
            nextScreen = 1;
        }
        if (activeWheelCount == 1)
            reserveCount = 5;
        discardCount = 0;
        comboCount = 0;
        baseValue = -1;
        forcedEnd = false;
        dialogX = 423;
        dialogY = 314;
        countA = 228;
        cellBonus = 121;
        canPlayAgain = true;
        for (int index = 0; index < activeWheelCount; index++) {
            wheelValues[index][11] = 0;
            wheelValues[index][14] = 1;
            for (int k = 0; k < 14; k++)
                cardStats[index][k] = (byte)randomInt(100);
            selectedIndex = -1;
        }
        // The final stage always goes to player 0; other stages rotate the starting player through
        // the active wheels.
        if (stage == 5 && wheelMode != 3)
            totalWins = 0;
        else totalWins = bonusTimer;
        previousPlayer = bonusTimer;
        bonusTimer++;
        if (bonusTimer >= activeWheelCount)
            bonusTimer = 0;
        initLetterCounts();
        // Only stage 3 runs with a time limit; -1 elsewhere keeps addToTimer from changing it.
        timeLimit = -1;
        if (stage == 3)
            timeLimit = 5000;
        loadTables();
        if (stage == 4)
            firstRoundOpen = false;
        setState(34);
        saveState();
        refreshView(false,true);
    }
    
    public void chooseRandomEvent() {
        if (randomInt(2) == 0)
            setState(15);
        else setState(16);
        canPlayAgain = false;
        // A random event turns this segment into a plain 500 so it cannot fire again.
        frameOffsets[currentIndex] = 500;
        frameFlags[currentIndex] = 6;
    }
    
    public void saveState() {
        super.settingsData[0] = (byte)stage;
        super.settingsData[2] = (byte)wheelMode;
        super.settingsData[3] = (byte)activeWheelCount;
        super.settingsData[4] = (byte)(flagB ? 1 : 0);
        super.settingsData[5] = (byte)(firstRoundOpen ? 1 : 0);
        super.settingsData[1] = (byte)previousPlayer;
        writeInt(super.settingsData,6,super.gamesPlayed);
        for (int i = 0; i < 6; i++)
            writeInt(super.settingsData,10 + i * 4,cardCounts[i]);
        // Layout: stage, previous player, mode, wheel count and two flags in bytes 0..5, an int at
        // 6, six card counts at 10..33, then 3 wheels of 15 ints from 34, ending at byte 214.
        // readSaveData must keep the same offsets.
        int offset = 34;
        for (int n = 0; n < 3; n++) {
            for (int k = 0; k < 15; k++) {
                writeInt(super.settingsData,offset,wheelValues[n][k]);
                offset += 4;
            }
        }
    }
    
    public void readSaveData() {
        stage = super.settingsData[0];
        wheelMode = super.settingsData[2];
        activeWheelCount = super.settingsData[3];
        flagB = super.settingsData[4] == 1;
        firstRoundOpen = super.settingsData[5] == 1;
        bonusTimer = super.settingsData[1];
        // Mode 2 stores the bonus counter in the int at 6; other modes store the game data offset
        // there.
        if (wheelMode == 2) {
            bonusCounter = readInt(super.settingsData,6);
            if (super.dataBlockC == null)
                super.dataBlockC = loadData(3);
        } else super.gameDataOffset = readInt(super.settingsData,6);
        for (int i = 0; i < 6; i++)
            cardCounts[i] = readInt(super.settingsData,10 + i * 4);
        int offset = 34;
        for (int n = 0; n < 3; n++) {
            for (int k = 0; k < 15; k++) {
                wheelValues[n][k] = readInt(super.settingsData,offset);
                offset += 4;
            }
        }
    }
    
    public void showResult(boolean won, boolean countRound) {
        stopSound(6);
        if (won) {
            refreshView(false,true);
            nextScreen = 0;
            return;
        }
        recordRoundStats(countRound);
        nextScreen = 18;
    }
    
    // Reads "KEY=value" lines; each TYPE 7 or 8 record is followed by puzzle lines copied into the buffer.
    public byte[] parseResponse(byte[] raw) {
        int failed = 1;
        dataLength = 0;
        pendingBonus = -1;
        int records = 0;
        int linesPerRecord = 6;
        byte[] buffer = (byte[])null;
        if (wheelMode == 2) {
            linesPerRecord = 4;
            bonusCounter = 0;
            buffer = new byte[5160];
        } else buffer = new byte[5160];
        int inValue = 0;
        int valueEnded = 0;
        String key = "";
        String value = "";
        for (int pos = 0; pos < raw.length; pos++) {
            char ch = (char)raw[pos];
            if (inValue == 0 && ch == '=')
                inValue = 1;
            else if (inValue == 0) {
                if (ch != '\r' && ch != '\n')
                    key = new StringBuffer().append(key).append(ch).toString();
                // An unknown puzzle id aborts the whole parse and returns null.
                if (key.equals("Missing PuzzleID")) {
                    failed = 1;
                    break;
                }
            } else if (((inValue != 0) && (valueEnded == 0))) {
                if (ch == '\n')
                    valueEnded = 1;
                else value = new StringBuffer().append(value).append(ch).toString();
            } else if (((inValue != 0) && (valueEnded != 0))) {
                if (key.equals("TYPE")) {
                    if (value.equals("8") || value.equals("7")) {
                        int copiedLines = 0;
                        // Copies raw bytes, newlines included, until the record's line count is
                        // reached; mode 2 records have four lines, others six.
                        while (copiedLines < linesPerRecord) {
                            if (pos >= raw.length) {
                                failed = 1;
                                break;
                            }
                            if (dataLength >= buffer.length) {
                                failed = 1;
                                break;
                            }
                            byte b = raw[pos];
                            buffer[dataLength] = b;
                            dataLength++;
                            pos++;
                            if ((char)b == '\n')
                                copiedLines++;
                        }
                        // A buffer that fills before the record ends stops parsing with failed
                        // still set, so null is returned.
                        if (dataLength >= buffer.length && copiedLines < linesPerRecord)
                            break;
                        // Parsing succeeds after ten records, or after the first one in mode 2.
                        if (++records >= 10 || wheelMode == 2) {
                            failed = 0;
                            break;
                        }
                    } else if (!value.equals("9")) {
                        failed = 1;
                        break;
                    }
                } else if (key.equals("EXP"))
                    pendingBonus = parseInt(value,0);
                else if (key.equals("SN") && super.saveData[83] == 0)
                    for (int index = 0; index < value.length() && 83 + index < super.saveData.length; index++)
                        super.saveData[83 + index] = (byte)value.charAt(index);
                else if (key.equals("ALERT"))
                    statusText = value;
                // The byte that ended the value starts the next key.
                key = new StringBuffer().append("").append((char)raw[pos]).toString();
                value = "";
                valueEnded = 0;
                inValue = 0;
            }
        }
        // finishLoading runs on both success and failure.
        finishLoading();
        if (failed != 0) {
            buffer = (byte[])null;
            return null;
        }
        return buffer;
    }
    
    public void initLabels() {
            lineSubtexts = new String[9];
            textLines = new String[9];
            for (int i = 0; i < 9; i++)
            textLines[i] = getText(94 + i);
            lineSubtexts[0] = new StringBuffer().append("$").append(formatThousands(readInt(super.saveData,71) + readInt(super.saveData,75) + readInt(super.saveData,79))).toString();
        lineSubtexts[1] = new StringBuffer().append(readInt(super.saveData,39)).append("/").append(readInt(super.saveData,27)).toString();
        lineSubtexts[2] = new StringBuffer().append("$").append(formatThousands(readInt(super.saveData,59))).toString();
        lineSubtexts[3] = new StringBuffer().append("$").append(formatThousands(readInt(super.saveData,47))).toString();
        lineSubtexts[4] = new StringBuffer().append(readInt(super.saveData,43)).append("/").append(readInt(super.saveData,31)).toString();
        lineSubtexts[5] = new StringBuffer().append("$").append(formatThousands(readInt(super.saveData,63))).toString();
        lineSubtexts[6] = new StringBuffer().append("$").append(formatThousands(readInt(super.saveData,51))).toString();
        lineSubtexts[7] = new StringBuffer().append(readInt(super.saveData,35)).toString();
        lineSubtexts[8] = new StringBuffer().append("$").append(formatThousands(readInt(super.saveData,55))).toString();
        lineCount = 9;
        scrollOffset = 0;
        canScrollDown = false;
    }
}
