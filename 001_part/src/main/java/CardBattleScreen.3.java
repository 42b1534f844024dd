import javax.microedition.lcdui.Graphics;
import javax.microedition.sensor.DataListener;

public class CardBattleScreen extends WheelGame implements DataListener {
  public static int[] counterTable;
  public static AnimatedSprite[] bannerTexts;
  public static byte[] letterFlags;
  public int currentIndex;
  public int lastResult;
  public int timeLimit = 5000;
  public static byte[] cardStates;
  public int selectedIndex = -1;
  public static String message;
  public static int lastStage;
  public static int stage;
  public static boolean confirmPending;
  public static boolean cancelPending;
  public static boolean gameOver;
  public static boolean forcedEnd;
  public static boolean bounceUp;
  public static boolean isGameOver;
  public static int cursorCell;
  public static int hintsB;
  public static int bonusCount;
  public static int progress;
  public static int levelTimer;
  public static int cursor;
  public int cursorX = 0;
  public int cursorY = 0;
  public static int accelX;
  public static int poseState;
  public static boolean fadeActive;
  public static boolean active;
  public static boolean finished;
  public static int fadeTime;
  public static int clipOffset;
  public static int cardFlips;
  public static boolean flagX;
  public static int ballX;
  public static int ballY;
  public static int ballVx;
  public static int angle;
  public static int bounceCount;
  public static int hitCount;
  public static boolean canUseItem;
  public int[] bonusSlots;
  public int bonusCount2;
  public static byte[] cardSuits;
  public static int accumulated;
  public static boolean finished2;
  public static int divisor;
  public static int handshakeState;
  public static int difficulty;

  public void drawBanner(Graphics graphics, int i) {
    graphics.setColor(12506079);
    // One counter entry per 30 ms, capped at the last; step 27 plays the sequence backwards and
    // step 28 and later hold the last entry.
    int i2 = animationTime / 30;
    int length = counterTable.length - 1;
    int min = Math.min(i2, length);
    if (animationStep >= 28) {
      min = length;
    } else if (animationStep == 27) {
      min = length - min;
    }
    int i3 = 0;
    if (min >= 0) {
      int max = Layout.barHalfWidth;
      int i4 = counterTable[min];
      int i5 = 0;
      int i6 = 38;
      graphics.fillRect(Layout.centerX - i3 - max, Layout.centerY - i6 + 2 + i, (max << 1) + 1, (i6 << 1) + 1);
    }
    ((GameDisplay) this).drawSprites(graphics, bannerTexts, 36, Layout.centerX - i3, Layout.centerY + i, 0);
  }

  public void toggleSound() {
    soundPlayer.setEnabled(!soundPlayer.isEnabled());
  }

  public void updateFrame() {
    updatePose();
    ((WheelGame) this).updateCommon();
    if (hasFeature(4)) {
      int frame = ((GameDisplay) this).getAnimationFrame(25);
      ((GameDisplay) this).updateAnimation(25, frameDelta);
      if (frame != ((GameDisplay) this).getAnimationFrame(25)) {
        pressedFlags |= 32;
      }
    }
    if (hasFeature(1048576)) {
      updateParticles();
    }
    updateMessageSlide();
    updateHandshake();
    if (gameOver) {
      ((GameDisplay) this).updateAnimation(51, frameDelta);
    }
    ((GameDisplay) this).updateAnimation(14, frameDelta);
    if (confirmPending) {
      boolean z = !((GameDisplay) this).updateAnimation(15, frameDelta);
      if (z) {
        ((GameDisplay) this).startAnimation(15, 1028, 8);
        ((GameDisplay) this).startAnimation(16, 1028, 9);
        cancelPending = true;
        // In state 19 confirmPending is kept set, so the confirm and cancel animations keep
        // restarting in turn until the state changes.
        if (frameCounter != 19) {
          confirmPending = false;
        }
      }
      pressedFlags |= 128;
    }
    if (cancelPending) {
      boolean z2 = !((GameDisplay) this).updateAnimation(16, frameDelta);
      // Cancel only finishes and restarts animation 14 once no confirm is pending, so the two
      // never overlap.
      if (z2 && !confirmPending) {
        cancelPending = false;
        ((GameDisplay) this).startAnimation(14, 1028, 4);
      }
      pressedFlags |= 128;
    }
    if (selectedIndex >= 0) {
      ((GameDisplay) this).updateAnimation(48, frameDelta);
    }
    switch (frameCounter) {
      case 0: {
        boolean z3 = !((GameDisplay) this).updateAnimation(10, frameDelta);
        ((GameDisplay) this).updateAnimation(11, frameDelta);
        ((GameDisplay) this).updateAnimation(12, frameDelta);
        if (z3) {
          ((GameDisplay) this).startAnimation(10, 1028, 5);
          ((GameDisplay) this).startAnimation(11, 1028, 6);
          ((GameDisplay) this).startAnimation(12, 1028, 7);
          // Each step moves cards one state further along a four-stage chain behind the cursor,
          // and the bounds keep cursor - k inside 0..13 for that stage; after cursor passes 16
          // every stage has been applied and the screen moves on.
          if (cursor < 14) {
            replaceCardState(cursor, (byte) 1, (byte) 2);
          }
          if (cursor > 0 && cursor < 15) {
            replaceCardState(cursor - 1, (byte) 2, (byte) 3);
          }
          if (cursor > 1 && cursor < 16) {
            replaceCardState(cursor - 2, (byte) 3, (byte) 4);
          }
          if (cursor > 2) {
            replaceCardState(cursor - 3, (byte) 4, (byte) 21);
          }
          introTimer = 0;
          cursor++;
          if (cursor > 16) {
            gameOver = false;
            setState(nextScreen);
            return;
          }
          return;
        }
        return;
      }
      case 1:
        handleInput();
        return;
      case 2:
      case 22: {
        ((GameDisplay) this).resetInputState();
        if (!soundOn) {
          setSoftKeys(131, 8);
          // The step grows with ballY: at ballY 0 it is 1 per 15 ms of ballVx, at ballY 100 it is
          // 4; ballVx keeps its remainder mod 15 below so leftover time is not lost.
          int step = (100 + 3 * ballY) * (ballVx / 15) / 100;
          if (bounceUp) {
            ballY += step;
            if (ballY > 100) {
              ballY = 100;
              bounceUp = false;
            }
          } else {
            ballY -= step;
            if (ballY < 0) {
              ballY = 0;
              bounceUp = true;
            }
          }
          ballVx %= 15;
          introTimer -= frameDelta;
          if (isSelectPressed(true) || (isGameOver && introTimer < 0)) {
            // The starting spin speed comes from where the meter stopped: ballY 0 gives 700, ballY
            // 100 gives 10700 (about 41 degrees per step).
            bounceCount = 700 + ballY * 100;
            if (frameCounter == 2) {
              setState(8);
            } else {
              setState(23);
            }
            ((GameDisplay) this).clearPressedKeys();
            return;
          }
          ballVx += frameDelta;
          return;
        }
        ((GameDisplay) this).updateAnimation(56, frameDelta);
        setSoftKeys(0, 8);
        if (finished2) {
          ((GameDisplay) this).resetInputState();
          // Maps accumulated onto the 0..100 meter scale, with 2300 as full; e.g. 1150 gives 50.
          ballY = (int) (accumulated / 2300.0F * 100.0F);
          // The shift binds after the addition, so the whole sum becomes the 8.8 speed: with
          // accumulated 1300 and divisor 100 it is 30 << 8 = 7680. divisor must not be zero.
          bounceCount = 20 + (accumulated - 300) / divisor << 8;
          accumulated = 0;
          finished2 = false;
          if (frameCounter == 2) {
            setState(8);
            return;
          } else {
            setState(23);
            return;
          }
        }
        return;
      }
      case 3:
        pickCard(true);
        return;
      case 4:
        pickCard(false);
        return;
      case 5:
        introTimer += frameDelta;
        if (introTimer > 1500 || isSelectPressed(true)) {
          collectCard();
          return;
        }
        return;
      case 6:
        if (isSelectPressed(true)) {
          resetSlots();
          chooseNextAction();
          return;
        }
        introTimer += frameDelta;
        if (introTimer > 800) {
          introTimer = 0;
          if (setSlotState((byte) 6, (byte) 7, true) < 0) {
            setState(7);
            return;
          } else {
            playSoundAndHide(2);
            return;
          }
        }
        return;
      case 7:
        if (isSelectPressed(true)) {
          resetSlots();
          chooseNextAction();
          return;
        } else if (!((GameDisplay) this).updateAnimation(13, frameDelta) || lastStage < 0) {
          ((GameDisplay) this).startAnimation(13, 1028, 2);
          if (lastStage >= 0) {
            cardStates[lastStage] = 25;
            recordHit(cardSuits[lastStage]);
          }
          lastStage = setSlotState((byte) 7, (byte) 8, true);
          if (lastStage < 0) {
            chooseNextAction();
            return;
          }
          return;
        } else {
          return;
        }
      case 8:
        introTimer -= frameDelta;
        if (introTimer < 0) {
          setState(9);
          writeScoreRecords(bounceCount);
          return;
        }
        return;
      case 9:
      case 10:
      case 23:
        accelX += frameDelta;
        if (isSelectPressed(false)) {
          // Setting 20000 lets the loop below run up to 400 steps in this frame, so a press makes
          // the spin run out at once.
          accelX = 20000;
          soundPlayer.stop(0);
          if (!isFinalStage() && frameCounter != 10) {
            setState(10);
          }
        }
        if (frameCounter == 9) {
          introTimer += frameDelta;
          if (introTimer < 850) {
            pressedFlags |= 64;
          }
        }
        // bounceCount is a speed with 8 fractional bits; hitCount carries the fraction
        while (accelX >= 50 && bounceCount > 64) {
          accelX -= 50;
          // Adding the carried fraction before shifting keeps sub-degree speed from being lost;
          // e.g. bounceCount 1000 and hitCount 100 give 1100 >> 8 = 4 degrees, with 1100 % 256 =
          // 76 carried.
          int degrees = (bounceCount + hitCount) >> 8;
          angle += degrees;
          if (angle >= 360) {
            angle -= 360;
          }
          hitCount = (bounceCount + hitCount) % 256;
          // Each whole degree turned costs 10 units of speed, so the faster the spin, the faster
          // it slows.
          bounceCount -= 10 * degrees;
        }
        // At or below 64 (a quarter degree per step) the spin counts as stopped; the result is
        // only settled once it has rested for over 1000 ms.
        if (bounceCount <= 64) {
          introTimer += frameDelta;
          bounceCount = 0;
          if (introTimer > 1000) {
            gameOver = false;
            setPose(6);
            ((GameDisplay) this).clearPressedKeys();
            if (frameCounter == 23) {
              setPose(6);
              ((GameDisplay) this).clearPressedKeys();
              setState(24);
              return;
            }
            ((GameDisplay) this).resetInputState();
            currentIndex = findSegment(totalWins);
            this.lastResult = evaluateSegment(totalWins);
            applySegment(this.lastResult);
            if (this.lastResult == -1) {
              playSoundAndHide(1);
              wheelValues[totalWins][11] = 0;
              wheelValues[totalWins][13] &= 1;
              finishRound(true);
              heldFlags |= 256;
              selectedIndex = totalWins;
              ((GameDisplay) this).startAnimation(48, 3079, 6 + totalWins);
              showMessage(new StringBuffer(String.valueOf(((WheelGame) this).getPlayerName(totalWins))).append(((GameDisplay) this).getText(159)).toString());
            } else if (this.lastResult == -2) {
              finishRound(true);
              heldFlags |= 256;
              selectedIndex = totalWins;
              ((GameDisplay) this).startAnimation(48, 3079, 9 + totalWins);
              showMessage(new StringBuffer(String.valueOf(((WheelGame) this).getPlayerName(totalWins))).append(((GameDisplay) this).getText(158)).toString());
            } else {
              ((WheelGame) this).prepareReveal();
              setState(4);
            }
          }
        }
        // Once the spin falls under 6 degrees per step, the fast spin state 9 hands over to state
        // 10.
        if (bounceCount >> 8 < 6 && frameCounter == 9) {
          setState(10);
        }
        return;
      case 11:
        if (isGameOver) {
          introTimer += frameDelta;
          if (introTimer > 1500) {
            setState(1);
            return;
          }
          return;
        }
        if (isSelectPressed(true)) {
          wheelValues[totalWins][13]--;
          setState(1);
        } else if (((WheelGame) this).isCancelPressed()) {
          resetHintLabels();
          finishRound(false);
        }
        ((GameDisplay) this).clearPressedKeys();
        return;
      case 12:
        if (isGameOver) {
          introTimer += frameDelta;
          if (introTimer > 1500) {
            setState(1);
            return;
          }
          return;
        }
        if (isSelectPressed(true)) {
          forcedEnd = true;
          setState(17);
        } else if (((WheelGame) this).isCancelPressed()) {
          setState(1);
        }
        ((GameDisplay) this).clearPressedKeys();
        return;
      case 13:
        introTimer += frameDelta;
        if (introTimer > 1500 || isSelectPressed(true)) {
          if (canUseItem) {
            setState(11);
            return;
          } else {
            totalWins = ((WheelGame) this).nextPlayer(totalWins + 1, activeWheelCount);
            setState(1);
            return;
          }
        }
        return;
      case 14:
        if (isGameOver) {
          introTimer += frameDelta;
          if (introTimer >= 1500) {
            if (isPlayerDone(totalWins)) {
              setState(1);
              return;
            } else {
              chooseRandomEvent();
              return;
            }
          }
          return;
        }
        if (isSelectPressed(true)) {
          chooseRandomEvent();
        } else if (((WheelGame) this).isCancelPressed()) {
          addScore(totalWins, 1000 * cardFlips);
          setState(1);
        }
        ((GameDisplay) this).clearPressedKeys();
        return;
      case 15:
        introTimer += frameDelta;
        if (isSelectPressed(true) || introTimer > 2000) {
          wheelValues[totalWins][13] += 4;
          setState(1);
          return;
        }
        return;
      case 16:
        introTimer += frameDelta;
        if (introTimer > 2000) {
          wheelValues[totalWins][13] &= 1;
          finishRound(true);
          return;
        }
        return;
      case 17:
      case 18:
      case 29:
        if (isGameOver) {
          introTimer += frameDelta;
          if (isSelectPressed(true)) {
            processTurn();
            return;
          } else if (introTimer >= 1500) {
            setState(38);
            return;
          } else {
            return;
          }
        }
        scoreB += frameDelta;
        if (scoreB > 60000) {
          endTurn(true);
        }
        if (!((GameDisplay) this).updateAnimation(17, frameDelta)) {
          if (ballX == 0) {
            ((GameDisplay) this).startAnimation(17, 1028, 14);
          } else {
            ((GameDisplay) this).startAnimation(17, 1028, 13);
          }
          // ballX flips between 0 and 1 so animation 17 alternates between the two sequences.
          ballX = 1 - ballX;
        }
        confirmAction();
        return;
      case 19:
        if (isSelectPressed(true)) {
          gameOver = false;
          if (wheelMode != 3 || flagX) {
            stage++;
            setupStage();
            return;
          } else {
            showResult(false, false);
            return;
          }
        }
        return;
      case 20: {
        int i1 = 1000;
        int i4 = 500;
        // z4 is true only in the one frame where introTimer crosses 500, so the flip animation and
        // the 7 to 8 change happen once.
        boolean z4 = introTimer > i4 && introTimer - frameDelta <= i4;
        introTimer -= frameDelta;
        boolean z5 = introTimer <= i4;
        boolean z6 = introTimer < 0 && progress > 0;
        int i6 = -1;
        int i7 = -1;
        boolean flipDone = false;
        if (z4) {
          ((GameDisplay) this).startAnimation(13, 1028, 2);
        } else if (z5) {
          flipDone = !((GameDisplay) this).updateAnimation(13, frameDelta);
        }
        if (z6) {
          if (wheelMode == 3) {
            // Percent of cards left against the level total; the threshold rises 5 points per
            // stage from 20. timeLimit drops to zero or below once the percent is at or under the
            // threshold, which ends the round.
            int i8 = 100 * progress / levelTimer;
            int i9 = 20 + stage * 5;
            timeLimit = 50 * (i8 - i9) / (100 - i9) * 100;
            if (timeLimit <= 0) {
              flagX = false;
              playSoundAndHide(6);
              setState(19);
              showMessage(126);
              hideAllCards();
              return;
            }
          }
          // i6 picks the n-th card still in state 5; the loop counts it down at each such card and
          // i7 takes the first index where it goes negative.
          i6 = randomInt(progress);
        }
        int i5 = 0;
        for (int i10 = 0; i10 < 52; i10++) {
          if (cardStates[i10] == 7) {
            if (z4) {
              cardStates[i10] = 8;
            }
            i5 = 1;
          }
          if (cardStates[i10] == 8) {
            if (z5 && flipDone) {
              progress--;
              cardStates[i10] = 25;
              recordHit(cardSuits[i10]);
            } else {
              i5 = 1;
            }
          }
          if (cardStates[i10] == 5) {
            i6--;
          }
          if (i6 < 0 && i7 < 0) {
            i7 = i10;
          }
        }
        if (z6) {
          if (i7 >= 0) {
            i5 = 1;
            ((GameDisplay) this).resetInputState();
            playSoundAndHide(2);
            cardStates[i7] = 7;
          }
          introTimer = i1;
        }
        if (isSelectPressed(true) && wheelValues[cursorCell][14] != 0) {
          wheelValues[cursorCell][14] = 0;
          totalWins = cursorCell;
          isGameOver = false;
          resetSlots();
          // A card still mid-flip (i5 = 1) is counted as taken when the round is interrupted by a
          // select.
          progress -= i5;
          setState(18);
          return;
        } else if (wheelMode != 3) {
          selectFirstAvailable();
          return;
        } else {
          return;
        }
      }
      case 21:
      case 32:
      case 33:
        if (isSelectPressed(true)) {
          showResult(false, frameCounter != 21);
          return;
        }
        return;
      case 24:
        introTimer += frameDelta;
        if (isSelectPressed(true)) {
          beginPlay();
          return;
        } else if (introTimer >= 1000) {
          setState(25);
          return;
        } else {
          return;
        }
      case 25:
        introTimer += frameDelta;
        if (introTimer >= 1000 || isSelectPressed(true)) {
          beginPlay();
          return;
        }
        return;
      case 26:
        if (isSelectPressed(true)) {
          resetSlots();
          setState(nextScreen);
          return;
        }
        introTimer += frameDelta;
        scoreB += frameDelta;
        if (introTimer > 800) {
          introTimer = 0;
          if (setSlotState((byte) 6, (byte) 7, true) < 0) {
            setState(27);
            return;
          } else {
            playSoundAndHide(2);
            return;
          }
        }
        return;
      case 27:
        if (isSelectPressed(true)) {
          resetSlots();
          setState(nextScreen);
          return;
        } else if (!((GameDisplay) this).updateAnimation(13, frameDelta) || lastStage < 0) {
          ((GameDisplay) this).startAnimation(13, 1028, 2);
          if (lastStage >= 0) {
            cardStates[lastStage] = 25;
            recordHit(cardSuits[lastStage]);
          }
          lastStage = setSlotState((byte) 7, (byte) 8, true);
          if (lastStage < 0) {
            if (progress > 0) {
              setState(nextScreen);
              return;
            } else {
              showPenalty();
              return;
            }
          }
          return;
        } else {
          return;
        }
      case 28: {
        idleTimer2 += frameDelta;
        if (idleTimer2 > 600) {
          idleTimer2 = 0;
        }
        scoreB += frameDelta;
        // The last bonus slot is kept for the special letter; ordinary letters fill 0..length-1,
        // and once they are full only special slots stay selectable.
        int length = bonusSlots.length - 1;
        boolean z7 = bonusCount2 < length;
        moveSelection(!z7, z7);
        if (isSelectPressed(true)) {
          removeLetter(scoreA);
          if (isSpecialSlot(scoreA)) {
            bonusSlots[length] = scoreA;
            setState(26);
            showMessage(169);
            nextScreen = 29;
            return;
          }
          bonusSlots[bonusCount2] = scoreA;
          bonusCount2++;
          // After the last ordinary slot is filled the allowed letter kinds swap, so only a
          // special letter can be chosen next.
          if (bonusCount2 >= length) {
            z7 = !z7;
            inputFlags = 550952;
          }
          updateLetterSelection(!z7, z7);
          return;
        }
        return;
      }
      case 30:
        introTimer += frameDelta;
        if (introTimer >= 1000) {
          setState(31);
        }
        if (isSelectPressed(false)) {
          showResult(false, true);
          return;
        }
        return;
      case 31:
        introTimer += frameDelta;
        if (isSelectPressed(false)) {
          showResult(false, true);
          return;
        }
        return;
      case 34:
        addProgress(frameDelta);
        if (isSelectPressed(true) || introTimer > 3000) {
          setState(0);
          return;
        }
        return;
      case 35:
        introTimer += frameDelta;
        if (introTimer > 2500) {
          setState(36);
        }
        if (isSelectPressed(true)) {
          claimBonus();
          return;
        }
        return;
      case 36:
        introTimer += frameDelta;
        if (isSelectPressed(true) || introTimer > 2000) {
          claimBonus();
          return;
        }
        return;
      case 37:
        if (isSelectPressed(true)) {
          setState(nextScreen);
          return;
        }
        return;
      case 38:
        if (isSelectPressed(true)) {
          processTurn();
          return;
        }
        introTimer += frameDelta;
        if (introTimer > 350) {
          introTimer = 0;
          boolean z8 = true;
          for (int i11 = 0; i11 < 52; i11++) {
            // Clears one remaining card per 350 ms; processTurn runs only once no card in state 5
            // is left.
            if (cardStates[i11] == 5) {
              cardStates[i11] = 25;
              z8 = false;
              break;
            }
          }
          if (z8) {
            processTurn();
          }
        }
        return;
      default:
        return;
    }
  }

  /**
   * When the pose animation ends, pose 2 settles into 6 and pose 1 into 0; other poses hold their
   * last frame.
   */
  public void updatePose() {
    if (!((GameDisplay) this).updateAnimation(19, frameDelta)) {
      if (poseState == 2) {
        setPose(6);
      }
      if (poseState == 1) {
        setPose(0);
      }
    }
  }

  public void setPose(int i) {
    pressedFlags |= 512;
    switch (i) {
      case 0:
        ((GameDisplay) this).startAnimation(19, 3076, 2);
        break;
      case 1:
        ((GameDisplay) this).startAnimation(19, 3076, 6);
        break;
      case 2:
        ((GameDisplay) this).startAnimation(19, 3076, 4);
        break;
      case 3:
        ((GameDisplay) this).startAnimation(19, 3076, 0);
        break;
      case 4:
      case 7:
        ((GameDisplay) this).startAnimation(19, 3076, 3);
        break;
      case 5:
        ((GameDisplay) this).startAnimation(19, 3076, 1);
        break;
      case 6:
        ((GameDisplay) this).startAnimation(19, 3076, 5);
        break;
    }
    poseState = i;
  }

  /**
   * The message panel slides in over 300 ms, then fadeTime is reused as a display timer capped at
   * 500; slide-out runs over 300 ms once fadeActive is cleared, and clipOffset returns to 0.
   */
  public void updateMessageSlide() {
    if (!fadeActive) {
      if (active) {
        fadeTime += frameDelta;
        if (fadeTime >= 300) {
          clipOffset = 0;
          active = false;
          return;
        } else {
          clipOffset = Layout.messageHeight - ((Layout.messageHeight * fadeTime) / 300);
          return;
        }
      }
      return;
    }
    if (!active) {
      fadeTime += frameDelta;
      if (fadeTime >= 300) {
        fadeActive = true;
        active = true;
        fadeTime = 0;
        clipOffset = Layout.messageHeight;
        return;
      }
      clipOffset = (Layout.messageHeight * fadeTime) / 300;
      return;
    }
    fadeTime = Math.min(500, fadeTime + frameDelta);
  }

  public void resetHintLabels() {
    fadeTime = 0;
    fadeActive = false;
    finished = false;
  }

  public void showMessage(int i) {
    showMessage(((GameDisplay) this).getText(i));
  }

  /**
   * A message arriving mid-slide keeps its slide time, and one arriving before the panel is fully
   * open restarts the open phase.
   */
  public void showMessage(String str) {
    if (!fadeActive) {
      fadeTime = 0;
    }
    fadeActive = true;
    if (clipOffset < Layout.messageHeight) {
      active = false;
    }
    finished = false;
    if (hasFeature(16384)) {
      finished = true;
    }
    message = str;
  }

  public void beginHandshake(String str) {
    handshakeState = 0;
    difficulty = totalWins;
    ((GameDisplay) this).startAnimation(50, 3085, 0);
  }

  /**
   * Ending twice, or after it finished, does nothing, so the closing animation is not restarted.
   */
  public void endHandshake() {
    if (handshakeState == 3 || handshakeState == 2) {
      return;
    }
    handshakeState = 2;
    ((GameDisplay) this).startAnimation(50, 3085, 2);
  }

  /**
   * Handshake states run 0 opening, 1 open, 2 closing, 3 closed, each step taken when animation 50
   * ends.
   */
  public void updateHandshake() {
    if (handshakeState == 0) {
      if (!((GameDisplay) this).updateAnimation(50, frameDelta)) {
        handshakeState = 1;
      }
    } else if (handshakeState == 2 && !((GameDisplay) this).updateAnimation(50, frameDelta)) {
      handshakeState = 3;
    }
  }

  /**
   * Walks up to 25 letters in direction i, wrapping through 26, and stops at the first enabled
   * letter of an allowed kind; if none is found scoreA is left as it is.
   */
  public void stepLetter(int i, boolean z, boolean z2) {
    int i2 = scoreA + i;
    for (int i3 = 0; i3 < 25; i3++) {
      int i4 = i2 + (i * i3);
      // Since i is plus or minus one and scoreA is within 0..25, i4 never goes below -25, so
      // adding 26 once is enough.
      if (i4 < 0) {
        i4 += 26;
      } else {
        i4 %= 26;
      }
      boolean isSpecialSlot = isSpecialSlot(i4);
      if (letterFlags[i4] >= 0 && ((z && isSpecialSlot) || (z2 && !isSpecialSlot))) {
        scoreA = i4;
        return;
      }
    }
  }

  /**
   * Directions 0 and 2 jump between the rows 0..12 and 13..25, then search outward from the
   * matching column for the nearest allowed letter; 1 and 3 step within the alphabet. A letter
   * kind is allowed only while its counter is above zero.
   */
  public void moveLetterCursor(int i, boolean z, boolean z2) {
    selectedItem = 0;
    boolean z3 = z & (bonusCount > 0);
    boolean z4 = z2 & (hintsB > 0);
    if (i == 3) {
      stepLetter(1, z3, z4);
      return;
    }
    if (i == 1) {
      stepLetter(-1, z3, z4);
      return;
    }
    int i2;
    int i3;
    int start;
    if (i == 0) {
      i2 = 0;
      i3 = 12;
      start = scoreA - 13;
    } else {
      i2 = 13;
      i3 = 25;
      start = scoreA + 13;
    }
    // A jump that would leave the grid, such as up from the top row, does nothing.
    if (start >= i2 && start <= i3) {
      for (int i4 = 0; i4 < 12; i4++) {
        int i5 = start + i4;
        boolean isSpecialSlot = isSpecialSlot(i5);
        if (i5 >= i2 && i5 <= i3 && letterFlags[i5] >= 0 && ((z3 && isSpecialSlot) || (z4 && !isSpecialSlot))) {
          scoreA = i5;
          return;
        }
        int i6 = start - i4;
        boolean isSpecialSlot2 = isSpecialSlot(i6);
        if (i6 >= i2 && i6 <= i3 && letterFlags[i6] >= 0 && ((z3 && isSpecialSlot2) || (z4 && !isSpecialSlot2))) {
          scoreA = i6;
          return;
        }
      }
      return;
    }
  }

  public void moveSelection(boolean z, boolean z2) {
    int i = scoreA;
    selectedItem += frameDelta;
    // After 300 ms of held direction, isDirectionPressed receives true, letting a held key repeat.
    boolean z3 = selectedItem > 300;
    if (((WheelGame) this).isDirectionPressed((byte) 2, z3)) {
      moveLetterCursor(1, z, z2);
    } else if (((WheelGame) this).isDirectionPressed((byte) 5, z3)) {
      moveLetterCursor(3, z, z2);
    } else if (((WheelGame) this).isDirectionPressed((byte) 6, z3)) {
      moveLetterCursor(2, z, z2);
    } else if (((WheelGame) this).isDirectionPressed((byte) 1, z3)) {
      moveLetterCursor(0, z, z2);
    }
    if (i != scoreA) {
      // Letters sit in two rows of 13, so scoreA 15 lands in column 2 of the bottom row.
      cursorX = Layout.letterGridX + ((scoreA % 13) * Layout.letterSpacing);
      int i2 = Layout.letterRowTopY;
      if (scoreA > 12) {
        i2 = Layout.letterRowBottomY;
      }
      cursorY = i2;
    }
  }
}
