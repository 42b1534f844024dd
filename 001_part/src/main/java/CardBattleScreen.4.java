import javax.microedition.sensor.DataListener;

public class CardBattleScreen extends WheelGame implements DataListener {
	public static int bonusSlotA = 6;
	public static int bonusSlotB = 20;
	/** Capacity of the per-column arrays. */
	public static int columnCount = 12;

	// Game data.
	public static byte[] cardScores;
	public static byte[] digitBuffer;
	public static byte[] stackRanks;
	public static char[] cardFaces;
	public static char[] cardAltLabels;
	public static String pendingText;
	public static byte[] letterFlags;
	public int lastResult;
	public int spinValue;
	public int timeLimit = 5000;
	public static byte[] cardStates;
	/** Wheel whose marker was last taken, or -1. */
	public int selectedIndex = -1;
	public static String messageTitle;
	public static String bottomLabel;
	public static int reserveCount;
	public static int selectedCard;
	public static int highlightIndex;
	public static int lastStage;

	// Game state
	public static boolean confirmPending;
	public static boolean gameOver;
	public static boolean forcedEnd;
	public static int baseValue;
	public static int bonusKind;
	public static boolean isGameOver;
	public static int hintsB;
	public static int bonusCount;
	public static int discardCount;
	public static int goldenCount;
	public static int progress;
	public static int cursor;
	public int cursorX = 0;
	public int cursorY = 0;
	public int drawSlotY;
	public int dragDeltaX;
	public int drawSlotX;
	public int dragDeltaY;
	public static int accelX;
	public static boolean active;
	public static boolean finished;
	public static int clipOffset;
	public static int cardFlips;
	public static boolean flagX;
	public static int ballY;
	public static int ballVx;
	public static int bounceCount;
	public static boolean firstRoundOpen;
	public static boolean flagB;
	public static boolean canUseItem;
	public static boolean canPlayAgain;
	public int[] progressLevels = new int[24];
	public static int[] buttonCornerA;
	public static byte[] columnSizes;
	public static byte[] columnHidden;
	public static byte[] cardSuits;
	public static int columnIndex;
	public static int totalLetterScore;
	public static int standardLetterScore;
	public static int digitBufferScore;
	public static int stackRankScore;

	public void handleInput() {
		// Input is ignored until the layout tick reaches clipOffset, except on the computer's
		// turn.
		if (clipOffset < Layout.tick && !isGameOver)
			return;

		int oldValue = WheelGame.scoreA;
		boolean moveForward = true;

		// Left/right pick the board option.
		if (!isGameOver) {
			if (isKeyPressed((byte) 2, false)) {
				WheelGame.scoreA--;
				moveForward = false;
			} else if (isKeyPressed((byte) 5, false)) {
				WheelGame.scoreA++;
			}

			moveSelection(WheelGame.scoreA, oldValue, moveForward, false);

			for (int i = 0; i < 4; i++)
				updateRect(21 + i, WheelGame.frameDelta);
		} else {
			// Computer turn: wait a moment before it acts.
			WheelGame.introTimer += WheelGame.frameDelta;
		}

		// On the computer's turn the choice comes from decideTurnAction only after 500 ms have
		// built up in introTimer.
		if (isTileDone(true) || (isGameOver && WheelGame.introTimer > 500)) {
			if (isGameOver)
				WheelGame.scoreA = decideTurnAction();

			if (WheelGame.scoreA == 0) {
				setState(2);
			} else if (WheelGame.scoreA == 2) {
				// Taking option 2 costs 250 points; getAvailableMoves enables it only when the
				// wheel has at least that much.
				addScore(WheelGame.totalWins, -250);
				setState(3);
			} else if (WheelGame.scoreA == 1) {
				setState(17);
			} else if (WheelGame.scoreA == 3) {
				// Option 3 clears the 2 flag of value 13 that getAvailableMoves requires, so it
				// can be used once per grant; the -999 marker makes collectCard score this turn.
				WheelGame.wheelValues[WheelGame.totalWins][13] -= 2;
				lastResult = -999;
				spinValue = baseValue;
				setState(4);
			}
		}
	}

	/** Reveals the selected card and resolves its effect. */
	public void collectCard() {
		boolean isBonusCard = isSpecialSlot(selectedCard);
		// The letter's weight is taken out of all running totals before the reveal, so the totals
		// keep covering only unrevealed letters.
		totalLetterScore -= cardScores[selectedCard];
		char cardName = (char) (65 + selectedCard);

		if (!isBonusCard)
			standardLetterScore -= cardScores[selectedCard];

		digitBufferScore -= weightIfListed(selectedCard, digitBuffer);
		stackRankScore -= weightIfListed(selectedCard, stackRanks);

		cardFlips = letterFlags[selectedCard];

		if (cardFlips > 0) {
			if (!isBonusCard)
				baseValue = spinValue;

			if (isBonusCard) {
				bonusCount--;
				goldenCount++;
				// bonusKind records which pool emptied first-hand: 1 for the special letters, 2
				// for the standard ones; case 37 of setState reports it and sets it back to 0.
				if (bonusCount == 0)
					bonusKind = 1;
			} else {
				hintsB--;
				discardCount++;
				if (hintsB == 0)
					bonusKind = 2;
			}

			removeLetter(selectedCard);
			setState(6);

			if (cardFlips == 1)
				showMessage(getText(165) + cardName + getText(166));
			else {
				recordStat(WheelGame.totalWins, (short) 14);
				showMessage(getText(162) + cardFlips + getText(163) + cardName + getText(164));
			}

			// Scores only for a non-negative spin result that does not point to a bonus slot still
			// unclaimed; -999 is the one negative result that also scores, and it is set back to
			// -1.
			if (lastResult >= 0
					&& (lastResult != -4 || !canPlayAgain)
					&& (lastResult != bonusSlotA || !firstRoundOpen)
					&& (lastResult != bonusSlotB || !flagB)) {
				addScore(WheelGame.totalWins, cardFlips * spinValue);
			} else if (lastResult == -999) {
				lastResult = -1;
				addScore(WheelGame.totalWins, cardFlips * spinValue);
			}
		} else {
			// A letter not in the puzzle is marked -1, which selectCard skips later.
			letterFlags[selectedCard] = -1;

			WheelGame.playSoundAndHide(6);
			showMessage(getText(160) + cardName + getText(161));

			beginRound(true);
		}
	}

	/** Adds to a wheel's score. */
	public void addScore(int wheel, int delta) {
		WheelGame.pressedFlags |= 0x100;
		WheelGame.wheelValues[wheel][11] += delta;
	}

	/** Lets the player move over the grid and confirms the chosen letter. */
	public void pickCard(boolean special) {
		moveCursor(special, !special);
		if (isTileDone(true)) {
			WheelGame.inputFlags -= 2048;
			clearHighlight();
			selectedCard = WheelGame.scoreA;
			setState(5);
		}
	}

	/** Handles typing letters into the grid while solving. */
	public void handleSolveEntry() {
		if (isGameOver) {
			WheelGame.introTimer -= WheelGame.frameDelta;
			if (WheelGame.introTimer < 0) {
				processTurn();
			}
			return;
		}

		moveCursor(true, true);
		// Key 8 enters the highlighted letter at the cursor; once the cursor reaches 52 every cell
		// is filled and the turn is processed.
		if (getLastKey() == 8) {
			cardStates[cursor] = 26;
			cardAltLabels[cursor] = (char) (65 + WheelGame.scoreA);
			findNextFreeCard();
			if (cursor >= 52) {
				processTurn();
				return;
			}
			setSoftKeys(7, 8);
		} else if (isTileDone(false)) {
			if (WheelGame.activeLayout != 12) {
				boolean stepped = false;
				boolean moreEntered = false;
				// Step back to the most recently entered letter.
				for (int i = cursor - 1; i >= 0; i--) {
					if (cardStates[i] == 10) {
						if (!stepped) {
							cardStates[i] = 21;
							cardStates[cursor] = 21;
							cursor = 0;
							findNextFreeCard();
							stepped = true;
						} else {
							moreEntered = true;
						}
					}
				}
				if (!moreEntered) {
					setSoftKeys(12, 8);
				}
				return;
			}
			submitSolution(true);
		}
	}

	/**
	 * Updates the 4 option buttons in the right column.
	 * The hovered option shows its highlighted frame (odd index),
	 * the others their plain frame (even index).
	 */
	public void updateButtons() {
		for (int i = 0; i < 4; i++) {
			// 21, 22, 23, 24 - rect index of corresponding option.
			int idx = 21 + i;
			// If this option is hovered.
			if (WheelGame.scoreA == i) {
				setRectFrame(idx, 3072, 2 * i + 1);
			} else {
				setRectFrame(idx, 3072, 2 * i);
			}
		}

		setSoftKeys(2, 8);
	}

	/**
	 * Moves focus to the available option nearest the intended one, or back to
	 * the old one if none is available; the buttons are refreshed when it changes.
	 */
	public void moveSelection(int intended, int oldValue, boolean forward, boolean forceRefresh) {
		// The intended option is clamped to 0..3 first so that getAvailableMoves can be indexed
		// without bounds errors.
		WheelGame.scoreA = Math.min(3, Math.max(0, intended));
		boolean[] options = getAvailableMoves();

		if (!options[WheelGame.scoreA]) {
			if (forward) {
				for (int i = WheelGame.scoreA + 1; i < options.length; i++) {
					if (options[i]) {
						WheelGame.scoreA = i;
						break;
					}
				}
			} else {
				for (int i = WheelGame.scoreA - 1; i >= 0; i--) {
					if (options[i]) {
						WheelGame.scoreA = i;
						break;
					}
				}
			}

			// If the search in the given direction finds nothing, focus goes back to the old
			// option, which is assumed to be available.
			if (!options[WheelGame.scoreA])
				WheelGame.scoreA = oldValue;
		}

		if (forceRefresh || WheelGame.scoreA != oldValue)
			updateButtons();
	}

	/**
	 * Raises every unlocked level up to 100; a level passing 40 unlocks the next one.
	 */
	public void addProgress(int value) {
		for (int i = 0; i < 24; i++) {
			// Level 0 is always open; any other level is open once set above zero, and a full
			// level (100) is skipped.
			if ((progressLevels[i] > 0 || i == 0)
					&& progressLevels[i] < 100) {
				boolean wasLocked = progressLevels[i] < 40;
				// Only an eighth of the value counts, so value 7 adds nothing here; e.g. 40 at
				// level 35 gives 40, which unlocks the next level.
				progressLevels[i] += value / 8;
				progressLevels[i] = Math.min(100, progressLevels[i]);

				// Unlocking happens only on the call that crosses 40, and level 23 has no
				// successor.
				if (wasLocked & progressLevels[i] >= 40 && i < 23)
					progressLevels[i + 1] = 1;
			}
		}

		WheelGame.introTimer += value;
		WheelGame.scoreB += value;
	}

	/** Moves the cursor to the first unrevealed letter of the requested kinds. */
	public void selectCard(boolean isSpecial, boolean isStandard) {
		// Kinds with no remaining letters are dropped, so if both counters are zero the cursor
		// stays where it was.
		isSpecial &= bonusCount > 0;
		isStandard &= hintsB > 0;
		for (int i = 0; i < 26; i++) {
			boolean special = isSpecialSlot(i);
			if (letterFlags[i] >= 0
					&& ((isSpecial && special) || (isStandard && !special))) {
				WheelGame.scoreA = i;
				cursorX = Layout.slotLeft + WheelGame.scoreA % 13 * Layout.slotSpacing;
				drawSlotX = cursorX;
				drawSlotY = drawSlotX;
				// Indices 0..12 are on the top row and 13..25 on the bottom row, 13 per row, which
				// matches the % 13 column step.
				cursorY = WheelGame.scoreA <= 12 ? Layout.topRowY : Layout.bottomRowY;
				dragDeltaY = cursorY;
				dragDeltaX = dragDeltaY;
				return;
			}
		}
	}

	/**
	 * In each of the four rows, the cell at column {@code search} whose state is
	 * {@code replace} gets state {@code find}; a state-5 cell without a letter gets 25 instead.
	 */
	public void replaceCardState(int search, byte replace, byte find) {
		for (int q = 0; q < 4; ++q) {
			// The grid is four rows stored in 52 cells: row 0 holds 12 cells (0..11), rows 1 and 2
			// hold 14 each (12..25 and 26..39), row 3 holds 12 (40..51).
			int index = 0;
			if (q != 0 && q != 3) {
				if (q == 1 || q == 2) {
					index = q * 14 + search - 2;
				}
			} else {
				if (search == 0 || search == 13)
					continue;
				// Outer rows have no cell at columns 0 or 13; for search 5, row 0 gives index 4
				// and row 3 gives 44, while row 1 gives 1*14+5-2 = 17.
				index = q / 3 * 40 + search - 1;
			}

			if (cardStates[index] == replace) {
				cardStates[index] = find;

				// Masking out 0x10 means states 5 and 21 both count here, so a non-letter cell
				// asked to become either is set to 25.
				if ((find & ~0x10) == 5
						&& (cardFaces[index] < 'A' || cardFaces[index] > 'Z'))
					cardStates[index] = 25;
			}
		}
	}

	/** Mirrors the four right-column playability rules. */
	public boolean[] getAvailableMoves() {
		boolean[] itemsAvailable = new boolean[4];
		itemsAvailable[0] = hintsB > 0;
		itemsAvailable[1] = true;
		itemsAvailable[2] = bonusCount > 0 && WheelGame.wheelValues[WheelGame.totalWins][11] >= 250;
		itemsAvailable[3] = hintsB > 0 && baseValue > 0
				&& (WheelGame.wheelValues[WheelGame.totalWins][13] & 2) != 0;

		return itemsAvailable;
	}

	/** Gives the wheel the flag of a claimed bonus slot, then goes to the pending state. */
	public void claimBonus() {
		if (lastResult == bonusSlotA && firstRoundOpen) {
			firstRoundOpen = false;
			WheelGame.wheelValues[WheelGame.totalWins][13] |= 1;
		} else if (lastResult == bonusSlotB && flagB) {
			flagB = false;
			WheelGame.wheelValues[WheelGame.totalWins][13] |= 2;
		}

		setState(WheelGame.nextScreen);
	}

	public void beginPlay() {
		setState(26);
		showMessageById(168);
		clipOffset = Layout.tick;
		active = true;
		WheelGame.nextScreen = 28;
		resetEffects();
	}

	public void setState(int nextFrame) {
		// Any wheel other than 0 is driven by the computer, so each state change first works out
		// whose turn it is and clears the per-state cursor and timers.
		isGameOver = WheelGame.totalWins > 0;
		cursor = 0;
		WheelGame.scoreA = 0;
		WheelGame.introTimer = 0;
		WheelGame.scoreB = 0;
		WheelGame.heldFlags = 12;

		switch (nextFrame) {
			case 0:
				WheelGame.playSoundAndHide(3);

				resetAllWheels();

				setRectFrame(10, 1028, 5);
				setRectFrame(11, 1028, 6);
				setRectFrame(12, 1028, 7);
				setIndicator(2);
				setRectFrame(15, 1028, 8);
				setRectFrame(16, 1028, 9);
				setRectFrame(14, 1028, 10);

				confirmPending = true;
				setSoftKeys(-1, 8);
				WheelGame.inputFlags = 9;

				if (isFinalStage()) {
					WheelGame.heldFlags = 1;
					WheelGame.inputFlags = 8200;
				}

				break;
			case 1:
				// With one wheel left and no reserve, play ends at state 21.
				if (WheelGame.activeWheelCount <= 1 && reserveCount <= 0) {
					setState(21);
					showMessageById(126);
					hideAllCards();
					return;
				}

				resetAllWheels();

				requestHandshake();

				selectedIndex = -1;
				WheelGame.pressedFlags |= 0x100;

				// A pool that emptied is announced in state 37 first, and nextScreen brings play
				// back here afterwards.
				if (bonusKind > 0 && progress > 0) {
					WheelGame.nextScreen = 1;
					setState(37);
					return;
				}

				if (hintsB == 0 && bonusCount == 0) {
					processTurn();
					return;
				}

				selectedIndex = -1;
				lastResult = -1;
				spinValue = -1;
				canUseItem = false;

				resetAllWheels();
				resetHintLabels();

				if (isGameOver) {
					WheelGame.inputFlags = 9;
					setSoftKeys(-1, 8);
					break;
				}

				showMessage("");
				WheelGame.inputFlags = 137;
				setSoftKeys(2, 8);

				moveSelection(0, 1, true, true);
				break;
			case 2:
				if (isGameOver) {
					// The shift binds after the addition, so the value is (20 + r/5) * 256, i.e.
					// 20..39 in 8.8 fixed point.
					bounceCount = 20 + WheelGame.randomInt(100) / 5 << 8;
					setState(8);
					return;
				}

				resetFade();
				setIndicator(7);
				ballVx = 0;
				ballY = 0;
				setSoftKeys(131, 8);

				WheelGame.inputFlags = 9;
				break;
			case 3:
				if (isGameOver) {
					setState(5);
					return;
				}

				showMessage("");
				setSoftKeys(2, 8);

				selectCard(true, false);

				WheelGame.inputFlags = 2089;

				break;
			case 4:
				if (isGameOver) {
					setState(5);
					return;
				}

				showMessage("");
				setSoftKeys(2, 8);

				selectCard(false, true);

				WheelGame.inputFlags = 2073;

				break;
			case 5:
				resetFade();
				WheelGame.inputFlags = 131081;
				beginHandshake(String.valueOf(selectedCard));
				setSoftKeys(130, 8);
				break;
			case 6:
				WheelGame.inputFlags = 131081;
				setSoftKeys(130, 8);
				break;
			case 7:
				requestHandshake();
				highlightIndex = -1;
				break;
			case 8:
				setSoftKeys(-1, 8);
				WheelGame.heldFlags |= 0x10;

				spinAllWheels();

				recordStat(WheelGame.totalWins, (short) 8);

				WheelGame.introTimer = 500;
				break;
			case 9:
				gameOver = true;
				WheelGame.heldFlags |= 0x10;
				resetFade();
				setSoftKeys(130, 8);

				accelX = 0;
				WheelGame.inputFlags = 9;
				break;
			case 10:
				resetEffects();
				resetAllWheels();
				WheelGame.heldFlags |= 0x12;

				setRectFrame(25, 3078, 0);
				setIndicator(5);
				WheelGame.inputFlags = 14;
				break;
			case 11:
				WheelGame.inputFlags = 1033;
				if (isGameOver) {
					WheelGame.wheelValues[WheelGame.totalWins][13]--;
					setSoftKeys(-1, 8);
					showMessage(getLabelText(WheelGame.totalWins) +
							getText(120));
				} else {
					setSoftKeys(4, 5);
					showMessageById(114);
				}

				WheelGame.heldFlags |= 2;
				break;
			case 12:
				if (progress == 0) {
					forcedEnd = true;
					processTurn();
					return;
				}

				if (bonusKind > 0) {
					WheelGame.nextScreen = 12;
					setState(37);
					return;
				}

				WheelGame.inputFlags = 66569;

				if (isGameOver) {
					if (recordHitIfWon(
							WheelGame.totalWins,
							countExhaustedSlots(WheelGame.totalWins))) {
						forcedEnd = true;
						setState(17);
						return;
					}

					setSoftKeys(130, 8);
					showMessage(getLabelText(WheelGame.totalWins)
							+ getText(155));
				} else {
					setSoftKeys(4, 5);
					showMessageById(121);
				}

				WheelGame.heldFlags |= 2;
				break;
			case 13:
				WheelGame.inputFlags = 9;
				setSoftKeys(130, 8);
				break;
			case 14:
				WheelGame.heldFlags = 1;
				WheelGame.inputFlags = 66569;
				if (isGameOver) {
					setSoftKeys(130, 8);
					if (needsRestock(WheelGame.totalWins))
						showMessage(getLabelText(WheelGame.totalWins)
								+ getText(119));
					else
						showMessage(getLabelText(WheelGame.totalWins)
								+ getText(118));
				} else {
					setSoftKeys(4, 5);
					showMessageById(115);
				}

				WheelGame.heldFlags |= 2;
				break;
			case 15:
				showMessage(getLabelText(WheelGame.totalWins)
						+ getText(112));
				setSoftKeys(130, 8);
				WheelGame.heldFlags |= 2;
				break;
			case 16:
				WheelGame.playSoundAndHide(1);
				WheelGame.wheelValues[WheelGame.totalWins][11] = 0;
				WheelGame.wheelValues[WheelGame.totalWins][13] &= 1;
				WheelGame.heldFlags |= 0x100;
				selectedIndex = WheelGame.totalWins;
				setRectFrame(48, 3079, 6 + WheelGame.totalWins);
				showMessage(getLabelText(WheelGame.totalWins) +
						getText(113));
				setSoftKeys(130, 8);
				WheelGame.heldFlags |= 2;
				if (WheelGame.activeWheelCount == 1
						&& WheelGame.wheelMode == 0
						&& !canUseItem)
					reserveCount--;
				break;
			case 17:
			case 18:
				if (isGameOver) {
					setSoftKeys(130, 8);
					showMessage(getLabelText(WheelGame.totalWins)
							+ getText(149));
					WheelGame.inputFlags = 1033;
					break;
				}

				showMessage("");

				resetHintLabels();

				WheelGame.introTimer = 1500;

				selectCard(true, true);
				setSoftKeys(12, 8);

				WheelGame.inputFlags = 2103369;
				finished = true;

				if (progress <= 0) {
					processTurn();
					return;
				}

				findNextFreeCard();
				break;
			case 19:
				setRectFrame(15, 1028, 8);
				setRectFrame(16, 1028, 9);
				if (WheelGame.wheelMode == 3 && !flagX)
					setSoftKeys(9, -1);
				else
					setSoftKeys(9, 8);

				WheelGame.inputFlags = 9;

				WheelGame.pressedFlags |= 0x100;
				requestHandshake();

				if ((WheelGame.wheelMode == 0
						|| WheelGame.wheelMode == 2)
						&& WheelGame.totalWins == 0) {
					int index = WheelGame.activeWheelCount == 1 ? 59 : 63;

					// Single-wheel and multi-wheel games keep their best scores in separate save
					// slots, 59 and 63.
					int oldValue = readSaveInt(super.saveData, index);

					// New high score.
					if (WheelGame.wheelValues[0][11] > oldValue) {
						WheelGame.writeSaveInt(super.saveData, index, WheelGame.wheelValues[0][11]);

						messageTitle = getText(175);
						bottomLabel = getText(140);
						WheelGame.inputFlags |= 0x100000;
						clearBursts();
						WheelGame.heldFlags = 1;
						setIndicator(4);
					}
				}

				showMessage(getLabelText(WheelGame.totalWins) +
						getText(151));

				confirmPending = true;
				break;
			case 20:
				WheelGame.inputFlags = 9;

				if (WheelGame.wheelMode == 3)
					timeLimit = 5000;

				resetAllWheels();

				setHintLabels();

				WheelGame.nextScreen = 20;
				if (WheelGame.wheelValues[0][14] != 0) {
					setSoftKeys(132, 8);
					break;
				}
				setSoftKeys(-1, 8);
				break;
			case 21:
			case 32:
				resetAllWheels();
				WheelGame.inputFlags = 1033;
				if (nextFrame == 21)
					showMessageById(122);
				else
					showMessageById(174);
				setSoftKeys(9, -1);
				break;
			case 22:
				showMessageById(167);
				setIndicator(7);
				if (lastStage == 5 && WheelGame.wheelMode != 3)
					for (int i = 1; i < digitBuffer.length; ++i)
						removeLetter(digitBuffer[i]);
				setSoftKeys(131, 8);

				WheelGame.inputFlags = 8200;
				break;
			case 23:
				setIndicator(6);
				WheelGame.heldFlags |= 0x12;
				resetFade();
				setSoftKeys(130, 8);

				WheelGame.inputFlags = 262154;

				writeScoreRecords(bounceCount);

				accelX = 0;
				break;
			case 24:
				WheelGame.inputFlags |= 0x80000;
				WheelGame.heldFlags |= 0x10;
				break;
			case 26:
				WheelGame.inputFlags = 548872;
				setSoftKeys(130, 8);
				break;
			case 27:
				highlightIndex = -1;
				break;
			case 28:
				WheelGame.inputFlags = 550936;
				setSoftKeys(2, 8);
				selectCard(false, true);
				break;
			case 29:
				WheelGame.idleTimer2 = 0;
				showMessage("");

				finished = true;

				setSoftKeys(12, 8);

				selectCard(true, true);

				WheelGame.inputFlags = 2633800;

				if (progress <= 0) {
					processTurn();
					return;
				}

				findNextFreeCard();
				break;
			case 30:
			case 31:
				setSoftKeys(9, -1);
				WheelGame.inputFlags = 533512;

				WheelGame.heldFlags |= 2;
				break;
			case 33:
				WheelGame.inputFlags = 533512;
				showMessage(getText(127) + WheelGame.wheelValues[0][12]
						+ getText(129));
				setSoftKeys(9, -1);
				break;
			case 34:
				WheelGame.heldFlags = 1;

				if (isFinalStage()) {
					showMessageById(173);

					clipOffset = Layout.tick;
					active = true;

					setSoftKeys(9, 8);
				} else {
					resetFade();
					setSoftKeys(130, 8);
				}

				gameOver = true;

				spinAllWheels();

				setHintLabels();

				if (lastStage > 0) {
					setIndicator(1);
				}

				WheelGame.inputFlags = 32777;

				if (isFinalStage()) {
					WheelGame.inputFlags = 40968;
				}

				for (int i = 0; i < 24; ++i) {
					progressLevels[i] = 0;
				}
				break;
			case 35:
				buttonCornerA = null;
				WheelGame.inputFlags = 65545;
				setSoftKeys(130, 8);
				WheelGame.heldFlags |= 2;
				break;
			case 36:
				WheelGame.heldFlags |= 2;
				break;
			case 37:
				if (bonusKind == 1) {
					WheelGame.playSoundAndHide(5);

					showMessageById(177);
				} else {
					showMessageById(178);
				}

				setSoftKeys(9, -1);

				WheelGame.inputFlags = 1033;
				bonusKind = 0;

				break;
			default:
				break;
		}

		// frameCounter is set last, so a nested setState that returned early keeps its own state
		// rather than this one.
		WheelGame.frameCounter = nextFrame;
	}

	public boolean isSpecialSlot(int idx) {
		// The letters A, E, I, O and U.
		return idx == 0 || idx == 4 || idx == 8 || idx == 14 || idx == 20;
	}

	/**
	 * Reads the next puzzle line: text before ';' is kept in {@code pendingText},
	 * the rest fills the letter grid.
	 */
	public void parseCards() {
		byte[] data = (super.dataReady ? super.dataBlockA : super.dataBlockB);
		CardBattleScreen.pendingText = "";

		boolean parseComment = false;
		int count = -1, skip = 0;

		int offset;
		if (WheelGame.wheelMode == 2) {
			offset = WheelGame.bonusCounter;
			data = super.dataBlockC;
		} else {
			offset = super.gameDataOffset;
		}

		super.gamesPlayed = offset;

		// The line runs until a newline with no bound check, so every puzzle line in the data
		// block must end in '\n'; the offset after it is saved so the next call starts on the
		// following line.
		while (true) {
			char c = (char) data[offset];

			if (c == '\n') {
				offset++;
				break;
			}

			if (c == ';')
				parseComment = true;
			else if (parseComment) {
				// Once count reaches 52 further characters are ignored, so a line longer than the
				// grid cannot write past cardFaces.
				if (c != ' ' && count < 52) {
					int n = 0;

					// A hex digit stands for a run of that many empty cells.
					if (c >= '0' && c <= '9')
						n = c - 48;
					else if (c >= 'a' && c <= 'f')
						n = c - 'a' + 10;

					if (n > 0) {
						while (n-- > 0) {
							// count starts at -1, so a run before the first letter only advances
							// the count and writes nothing.
							if (count >= 0 && count < 52)
								cardFaces[count] = (char) 0;

							if (skip > 0)
								skip--;
							else
								++count;
						}
					} else {
						// A letter that comes before any counted cell would write at index -1, so
						// the first non-space character after ';' is expected to be a hex run or
						// to come after one.
						cardFaces[count] = c;

						if (skip > 0)
							skip--;
						else
							++count;
					}
				} else if (count == 13) {
					count--;
				} else if (count == 40) {
					skip = 1;
				}
			} else {
				CardBattleScreen.pendingText = pendingText + c;
			}

			offset++;
		}

		if (WheelGame.wheelMode == 2) {
			WheelGame.bonusCounter = offset;
		} else {
			super.gameDataOffset = offset;
		}
	}

	/**
	 * Splits the grid into runs of non-empty cells. Records each run's size
	 * ({@code columnSizes}), its cells that are not letters or already solved
	 * ({@code columnHidden}) and each cell's run ({@code cardSuits}), and clears
	 * {@code cardAltLabels}. Optionally records the already solved cells again.
	 */
	public void buildColumns(boolean includeSolved) {
		boolean pending = false;
		columnIndex = 0;
		columnHidden = new byte[columnCount];
		columnSizes = new byte[columnCount];
		cardSuits = new byte[52];
		for (int i = 0; i < columnCount; i++) {
			columnHidden[i] = 0;
			columnSizes[i] = 0;
		}

		// cardSuits is sized 52 while the loop runs over cardStates, so cardStates must hold no
		// more than 52 cells and cardFaces at least as many.
		cardAltLabels = new char[cardFaces.length];
		for (int i = 0; i < cardStates.length; ++i) {
			cardAltLabels[i] = (char) 0;
			char c = cardFaces[i];

			if (c == (char) 0) {
				// Empty cell
				cardSuits[i] = -1;
				// A run ends at the first empty cell after it; if the grid has more than
				// columnCount runs, writing columnSizes fails.
				if (pending)
					++columnIndex;
				pending = false;
			} else {
				pending = true;

				cardSuits[i] = (byte) columnIndex;
				++columnSizes[columnIndex];

				// Non-letter cells and cells already solved (state 9) count as hidden because the
				// player cannot guess them.
				if (c < 'A' || c > 'Z' ||
						cardStates[i] == 9)
					++columnHidden[columnIndex];
			}
		}

		if (includeSolved)
			for (int i = 0; i < cardStates.length; ++i)
				if (cardStates[i] == 9)
					recordHit(cardSuits[i]);
	}

}
