import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.sensor.DataListener;

public class CardBattleScreen extends WheelGame implements DataListener {
   public static int bufferCount = 10;
   public static int levelCount = 12;
   public static byte[] cardScores;
   public static byte[] digitBuffer;
   public static byte[] stackRanks;
   public static byte[] nameBuffer;
   public static byte[][] bufferRows;
   public static int maxEntries;
   public static boolean[] burstActive;
   public static int[] particleX;
   public static int[] cosTable;
   public static int[] arcTableA;
   public static int[] arcTableB;
   public static int[] arcTableC;
   public static int[] arcTableD;
   public static short[] angleShortTable;
   public static byte[] angleByteTable;
   public int menuIndex;
   public static SpriteBase[] hudCounters;
   public static SpriteBase[] footerSprites;
   public static SpriteBase[] bannerTexts;
   public static byte[] packBuffer;
   public static char[] cardFaces;
   public static char[] cardAltLabels;
   public static String pendingText;
   public static byte[] letterFlags;
   public static int[] cardCounts;
   public static byte[] cardStates;
   public static String messageTitle;
   public static String bottomLabel;
   public static int selectedCard;
   public static int stage;
   public static boolean confirmPending;
   public static boolean cancelPending;
   public static int hintsB;
   public static int bonusCount;
   public static int progress;
   public static int levelTimer;
   public static int cursor;
   public static int accelY;
   public static int angle;
   public static byte[][] cardStats;
   public static byte[] columnSizes;
   public static byte[] columnHidden;
   public static byte[] cardSuits;
   public static int columnIndex;
   public static int dialogX;
   public static int dialogY;
   public static int countA;
   public static int cellBonus;
   public int[] layoutRect = new int[4];
   public int centerOffsetY;
   private static final byte[] headerBytes;
   private static final byte[] footerBytes;
   private static final byte[] bitOffBytes;
   private static final byte[] bitOnBytes;
   private static final int headerLength;
   private static final int recordLength;

   public void buildMenuLabels() {
      if (WheelGame.gameMode == 3) {
         WheelGame.menuValues = new String[3];
         WheelGame.menuLabels[0] = ((CanvasBase)this).getText(103);
         WheelGame.menuLabels[1] = ((CanvasBase)this).getText(171);
         WheelGame.menuLabels[2] = ((CanvasBase)this).getText(172);
         WheelGame.menuValues[0] = "$" + WheelGame.formatMoney(WheelGame.playerStats[0][12]);
         WheelGame.menuValues[1] = "" + Math.min(6, stage + 1);
         int maxCard = 0;

         for (int i = 0; i < 6; i++) {
            if (cardCounts[i] > maxCard) {
               maxCard = cardCounts[i];
            }
         }

         WheelGame.menuValues[2] = "$" + WheelGame.formatMoney(maxCard);
         WheelGame.menuItemCount = 3;
         WheelGame.menuScrollable = false;
      } else {
         if (WheelGame.menuLabels == null) {
            WheelGame.menuLabels = new String[9];
         }

         boolean listPull = WheelGame.playerCount > 1;
         if (listPull) {
            WheelGame.menuValues = new String[9];
         } else {
            WheelGame.menuValues = new String[5];
         }

         int textIndex = 0;

         // Labels fill consecutive slots while the text index skips four entries after the first
         // in single-player mode, giving five labels instead of nine.
         for (int slot = 0; textIndex < 9; slot++) {
            WheelGame.menuLabels[slot] = ((CanvasBase)this).getText(103 + textIndex);
            if (textIndex == 0 && !listPull) {
               textIndex += 4;
            }

            textIndex++;
         }

         for (int s = 0; s < WheelGame.playerCount; s++) {
            WheelGame.menuValues[s] = "$" + WheelGame.formatMoney(WheelGame.playerStats[s][12]);
         }

         int j = listPull ? 3 : 1;
         int end = listPull ? 8 : 4;
         int offset = listPull ? 0 : 2;

         // Card totals go after the player money rows; in single-player mode they start at
         // cardCounts[2], leaving the first two out.
         for (int s = j; s <= end; s++) {
            WheelGame.menuValues[s] = "$" + WheelGame.formatMoney(cardCounts[s + offset - j]);
         }

         WheelGame.menuItemCount = WheelGame.menuValues.length;
         WheelGame.menuScrollable = false;
      }

      if (WheelGame.gameMode == 2) {
         ((WheelGame)this).selectMenuItem(-1, 8);
         WheelGame.menuTimer = 100;
      }

      WheelGame.menuCursor = 0;
   }

   public void recordRoundStats(boolean won) {
      int offset1;
      int offset2;
      int offset3;
      int offset4;
      if (WheelGame.gameMode == 0 && WheelGame.playerCount > 1) {
         offset1 = 75;
         offset2 = 51;
         offset3 = 31;
         offset4 = 43;
      } else if (WheelGame.gameMode != 0 && WheelGame.gameMode != 2) {
         offset1 = 79;
         offset2 = 55;
         offset3 = 35;
         offset4 = -1;
      } else {
         offset1 = 71;
         offset2 = 47;
         offset3 = 27;
         offset4 = 39;
      }

      // Offsets select per-mode counters in the save data; an offset4 of -1 means this mode keeps
      // no win count.
      int rounds = ((WheelGame)this).readInt(this.saveData, offset3);
      WheelGame.writeInt(this.saveData, offset3, rounds + 1);
      if (offset4 >= 0) {
         rounds = ((WheelGame)this).readInt(this.saveData, offset4);
         WheelGame.writeInt(this.saveData, offset4, rounds + (won ? 1 : 0));
      }

      rounds = WheelGame.playerStats[0][12];
      int bestRoundScore = ((WheelGame)this).readInt(this.saveData, offset2);
      if (WheelGame.playerStats[0][12] > bestRoundScore) {
         WheelGame.writeInt(this.saveData, offset2, rounds);
      }

      int totalRoundScore = ((WheelGame)this).readInt(this.saveData, offset1);
      WheelGame.writeInt(this.saveData, offset1, totalRoundScore + rounds);
      // This save-data flag is cleared after every recorded round.
      this.saveData[8] = 0;
   }

   public void setHintLabels() {
      for (int s = 0; s < 3; s++) {
         ((CanvasBase)this).bindResource(26 + s, 3079, 3 + s);
      }
   }

   public void resetHintLabels() {
      this.setHintLabels();
      ((CanvasBase)this).bindResource(26 + WheelGame.currentPlayer, 3079, 0 + WheelGame.currentPlayer);
   }

   public void recordHit(int column) {
      int s = Math.min(levelCount - 1, column);
      columnHidden[s]++;
      // The hit count is capped at bufferCount - 1 so it stays a valid row index into bufferRows.
      columnHidden[s] = (byte)Math.min(columnHidden[s], bufferCount - 1);
   }

   public int applyBonusPercent(int base, int percent) {
      if (percent >= 0) {
         // A positive percent moves base toward 100 and a negative one moves it away by the same
         // share of the gap; e.g. base 60 at +50 gives 80 and at -50 gives 40.
         return base + (100 - base) * percent / 100;
      } else {
         return base - (100 - base) * -percent / 100;
      }
   }

   public boolean shouldPlayCard(int player, int exhausted) {
      if (progress < 2) {
         return true;
      } else {
         // The exhausted fraction of columns picks one of ten thresholds, so exhausted must be at
         // most columnIndex and columnIndex above zero, and nameBuffer must hold at least eleven
         // entries when all columns are exhausted.
         int target = applyBonusPercent(nameBuffer[10 * exhausted / columnIndex], WheelGame.playerStats[player][9]);
         // Chance rises linearly from the player's base stat toward 100 as progress goes from 0 to
         // 2 * levelTimer; e.g. base 40, progress 10, levelTimer 10 gives 40 + 60 * 5 / 10 = 70.
         int chance = cardStats[player][0] + (100 - cardStats[player][0]) * (progress >> 1) / levelTimer;
         return chance < target;
      }
   }

   public boolean needsRestock(int player) {
      // The threshold grows by one for every 40 points above 1000, so e.g. 1400 requires 10 and
      // anything below 1040 requires zero or less.
      int required = (WheelGame.playerStats[player][11] - 1000) / 40;
      return cardStats[player][1] < required;
   }

   public int countExhaustedSlots(int player) {
      int count = 0;

      for (int slot = 0; slot < columnIndex; slot++) {
         if (cardStats[player][2 + slot] < 0) {
            count++;
         } else {
            int half;
            int chance;
            // Before the halfway point the slot's stat is scaled down toward 0, after it scaled up
            // toward 100; a slot whose result falls below its table threshold is marked -1 and
            // stays counted as exhausted on later calls.
            if ((chance = (half = levelTimer >> 1) < progress ? cardStats[player][2 + slot] + (100 - cardStats[player][2 + slot]) * (progress - half) / half : cardStats[player][2 + slot] - cardStats[player][2 + slot] * (half - progress) / half) < applyBonusPercent(
               bufferRows[Math.min(bufferCount - 1, columnSizes[slot])][Math.min(bufferCount - 1, columnHidden[slot])],
               WheelGame.playerStats[player][9]
            )) {
               cardStats[player][2 + slot] = -1;
               count++;
            }
         }
      }

      return count;
   }

   public int pickCardFrom(byte[] letters, int total, boolean allowSpecial) {
      if (total == 0) {
         return -1;
      } else {
         // The roll is weighted by cardScores, so total should equal the summed weights of the
         // listed letters for every letter to be reachable.
         int roll = WheelGame.random(total);

         for (int i = 0; i < letters.length; i++) {
            int letter = letters[i];
            if (letterFlags[letter] >= 0) {
               roll -= cardScores[letter];
               // Special slots still consume their weight from the roll even when skipped, so
               // disallowed letters shrink the chance of those after them, and the pick can fall
               // through to -1.
               if ((!this.isSpecialSlot(letter) || allowSpecial) && roll <= 0) {
                  return letter;
               }
            }
         }

         return -1;
      }
   }

   public boolean pickUnlockedCard(boolean allowSpecial, boolean anySlot) {
      Vector candidates = new Vector<>();

      for (int i = 0; i < 52; i++) {
         if (cardStates[i] == 5) {
            int slot = Math.min(levelCount - 1, cardSuits[i]);
            // Faces are upper-case letters, so subtracting 'A' gives an index 0 to 25 into the
            // letter tables.
            int letter = cardFaces[i] - 65;
            if ((anySlot || cardStats[WheelGame.currentPlayer][2 + slot] < 0) && (!this.isSpecialSlot(letter) || allowSpecial)) {
               candidates.addElement(new Integer(letter));
            }
         }
      }

      int count = candidates.size();
      if (count > 0) {
         selectedCard = (Integer)candidates.elementAt(WheelGame.random(count));
         return true;
      } else {
         return false;
      }
   }

   public boolean tryPickCardA(boolean allowSpecial) {
      // Above 65 weight in the first list it is always tried; otherwise it is chosen in proportion
      // to its share of countA + cellBonus.
      if (WheelGame.playerStats[WheelGame.currentPlayer][9] > -18 && (countA >= 65 || WheelGame.random(countA + cellBonus) < countA)) {
         selectedCard = this.pickCardFrom(digitBuffer, countA, allowSpecial);
         return selectedCard != -1;
      } else {
         return false;
      }
   }

   public boolean tryPickCardB(boolean allowSpecial) {
      if (WheelGame.playerStats[WheelGame.currentPlayer][9] > -11 && cellBonus >= 36) {
         selectedCard = this.pickCardFrom(stackRanks, cellBonus, allowSpecial);
         return selectedCard != -1;
      } else {
         return false;
      }
   }

   public void pickFallbackCard(boolean allowSpecial) {
      int roll = WheelGame.random(allowSpecial ? dialogX : dialogY);

      for (int letter = 0; letter < 26; letter++) {
         if (letterFlags[letter] >= 0 && (!this.isSpecialSlot(letter) || allowSpecial) && (roll -= cardScores[letter]) <= 0) {
            selectedCard = letter;
            return;
         }
      }
   }

   public void chooseCard(boolean allowSpecial, boolean anySlot, int exhausted) {
      // Unlocked cards are preferred only when some slot is exhausted; the weighted lists come
      // next, and the fallback pick always runs last.
      if (exhausted <= 0 || !this.pickUnlockedCard(allowSpecial, anySlot)) {
         if (!this.tryPickCardA(allowSpecial) && !this.tryPickCardB(allowSpecial)) {
            this.pickFallbackCard(allowSpecial);
         }
      }
   }

   public int decideTurnAction() {
      this.updateButtons();
      int exhausted = this.countExhaustedSlots(WheelGame.currentPlayer);
      boolean canPlay = this.shouldPlayCard(WheelGame.currentPlayer, exhausted);
      boolean restock = this.needsRestock(WheelGame.currentPlayer);
      // With no hints left, or when a play is due and a restock is needed, action 1 is taken
      // without choosing a card.
      if (hintsB <= 0 || canPlay && restock) {
         return 1;
      } else {
         boolean allowSpecial = !canPlay && WheelGame.playerStats[WheelGame.currentPlayer][11] >= 250 && bonusCount > 0;
         this.chooseCard(allowSpecial, canPlay, exhausted);
         return this.isSpecialSlot(selectedCard) ? 2 : 0;
      }
   }

   public void selectFirstAvailable() {
      if (progress < 2) {
         // Early in a level a random player 1 or 2 is started, and the loop below may still
         // override the choice.
         WheelGame.currentPlayer = 1 + WheelGame.random(2);
         this.resetSlots();
         this.setState(17);
      }

      for (int player = 1; player < WheelGame.playerCount; player++) {
         int exhausted = this.countExhaustedSlots(player);
         if (this.shouldPlayCard(player, exhausted)) {
            WheelGame.currentPlayer = player;
            this.resetSlots();
            this.setState(17);
            return;
         }
      }
   }

   public int weightIfListed(int letter, byte[] list) {
      for (int i = 0; i < list.length; i++) {
         if (letter == list[i]) {
            return cardScores[letter];
         }
      }

      return 0;
   }

   public void updateParticles() {
      this.menuIndex = this.menuIndex + WheelGame.frameDelta;
      // Time accumulates in menuIndex so whole physics steps run at a fixed rate whatever the
      // frame length, with the leftover carried to the next frame.
      int steps = this.menuIndex / maxEntries;
      this.menuIndex = this.menuIndex % maxEntries;

      for (int burst = 0; burst < 6; burst++) {
         if (burstActive[burst]) {
            for (int step = 0; step < steps; step++) {
               // Each burst owns a fixed block of 60 particles in the shared tables.
               int first = burst * 60;

               for (int p = first; p < first + 60; p++) {
                  if (angleShortTable[p] > 0) {
                     // The previous position is saved before moving so drawBursts can draw a trail
                     // segment from it.
                     arcTableA[p] = particleX[p];
                     arcTableB[p] = cosTable[p];
                     particleX[p] = particleX[p] + arcTableC[p];
                     cosTable[p] = cosTable[p] + arcTableD[p];
                     // Positions and velocities are in 1/256 pixels; adding 32 each step is
                     // gravity of one eighth of a pixel per step squared.
                     arcTableD[p] = arcTableD[p] + 32;
                     angleShortTable[p] = (short)(angleShortTable[p] - 3);
                  }
               }
            }
         } else if (WheelGame.random(30) == 0) {
            this.spawnBurst(burst);
         }
      }
   }

   public void spawnBurst(int burst) {
      burstActive[burst] = true;
      int first = burst * 60;
      int direction = WheelGame.random(45);
      int dirX = WheelGame.cosine(direction);
      int dirY = WheelGame.sine(direction);
      int speed = 1 + WheelGame.random(2);
      int startX = (Layout.burstLeft + WheelGame.random(Layout.burstWidth)) * 256;
      int startY = (Layout.burstTop + WheelGame.random(Layout.burstHeight)) * 256;
      int velocityX = (WheelGame.random(2) * 2 - 1) * speed * dirX;
      int velocityY = -speed * dirY;
      byte color = (byte)(1 + WheelGame.random(7));

      for (int p = first; p < first + 60; p++) {
         int spreadAngle = WheelGame.random(120);
         int spreadX = WheelGame.cosine(spreadAngle);
         int spreadY = WheelGame.sine(spreadAngle);
         int spread = 2 * (WheelGame.random(2) * 2 - 1) * spreadX;
         int mix = WheelGame.random(256);
         particleX[p] = arcTableA[p] = startX;
         cosTable[p] = arcTableB[p] = startY;
         // The mix blends +spread and -spread, giving each particle a random horizontal offset
         // between them around the burst velocity.
         arcTableC[p] = velocityX + (mix * spread + (256 - mix) * -spread >> 8);
         arcTableD[p] = -(velocityY - 2 * spreadY);
         // Life starts between 192 and 239 and loses 3 per step; drawing stops below 81, so a
         // particle shows for roughly 37 to 53 steps.
         angleShortTable[p] = (short)(192 + WheelGame.random(48));
         angleByteTable[p] = color;
      }
   }

   public void clearBursts() {
      for (int burst = 0; burst < 6; burst++) {
         burstActive[burst] = false;
      }
   }

   public void drawBursts(Graphics graphics) {
      for (int burst = 0; burst < 6; burst++) {
         if (burstActive[burst]) {
            int first = burst * 60;

            for (int p = first; p < first + 60; p++) {
               short life = angleShortTable[p];
               // The three low bits of the colour byte select red, green and blue, so colours 1 to
               // 7 are never black.
               int red = (angleByteTable[p] & 4) >> 2;
               int green = (angleByteTable[p] & 2) >> 1;
               int blue = angleByteTable[p] & 1;
               boolean alive = false;
               if (life > 80) {
                  alive = true;
                  int x = particleX[p] >> 8;
                  int y = cosTable[p] >> 8;
                  int prevX = arcTableA[p] >> 8;
                  int prevY = arcTableB[p] >> 8;
                  int nextX = particleX[p] + arcTableC[p] >> 8;
                  int nextY = cosTable[p] + arcTableD[p] >> 8;
                  graphics.setColor(red * 3 * life / 4, green * 3 * life / 4, blue * 3 * life / 4);
                  graphics.drawLine(prevX, prevY, x, y);
                  graphics.drawLine(prevX + 1, prevY, x + 1, y);
                  graphics.setColor(red * life, green * life, blue * life);
                  graphics.drawLine(x, y, nextX, nextY);
                  graphics.drawLine(x + 1, y, nextX + 1, nextY);
               }

               // A burst turns off as soon as any one of its particles is no longer drawn, since
               // all particles in a burst fade at nearly the same pace.
               if (!alive) {
                  burstActive[burst] = false;
               }
            }
         }
      }

      ((CanvasBase)this).setFont(footerSprites);
      ((CanvasBase)this).drawText(graphics, messageTitle, 120, Layout.titleY, WheelGame.centerAnchor);
      ((CanvasBase)this).drawText(graphics, bottomLabel, 120, Layout.subtitleY, WheelGame.centerAnchor);
   }

   private static byte[] buildPackedRecord(int count) {
      // One slot is already covered by the header and footer lengths, so only count - 1 extra
      // records of recordLength bytes are added.
      count--;
      byte[] record = new byte[headerLength + recordLength * count];

      for (int i = 0; i < headerBytes.length; i++) {
         record[i] = headerBytes[i];
      }

      // The size field at offset 18 counts every byte after the 22-byte prefix, so it must be
      // written after the record length is fixed; e.g. a 400-byte record stores 378.
      WheelGame.writeInt(record, 18, record.length - 22);
      int footerStart = record.length - footerBytes.length;

      for (int i = 0; i < footerBytes.length; i++) {
         record[i + footerStart] = footerBytes[i];
      }

      return record;
   }

   private static void writeRecordHeader(byte[] buffer, int pos, int delay, boolean silent) {
      // delay is stored as a two-byte variable-length quantity
      buffer[pos++] = (byte)(128 | (delay >> 7 & 127));
      buffer[pos++] = (byte)(delay & 127);

      for (int i = 0; i < bitOnBytes.length; i++) {
         buffer[pos++] = bitOnBytes[i];
      }

      // This zero byte separates the first event block from the second; removing it shifts every
      // later record by one and breaks the fixed recordLength stride.
      buffer[pos++] = 0;

      for (int i = 0; i < bitOffBytes.length; i++) {
         // A silent record repeats the "on" bytes instead of the "off" bytes, keeping the same
         // length so padding records line up with real ones.
         if (silent) {
            buffer[pos++] = bitOnBytes[i];
         } else {
            buffer[pos++] = bitOffBytes[i];
         }
      }
   }

   private static void writeScoreRecords(int speed) {
      WheelGame.stopSounds();
      int pos = headerBytes.length;
      int tickPhase = angle % 15;
      int delay = 0;
      int remainder = 0;
      int ticksWritten = 0;
      int steps = 0;
      int totalDelay = 0;
      int minDelay = 100;
      int advance;

      // Speed decays by ten times the whole-step advance each pass, so a speed that yields advance
      // 0 never decreases; the loop relies on speed staying at or above 256 until it drops to 64
      // or below.
      for (; speed > 64; speed -= 10 * advance) {
         steps++;
         delay += 50;
         // Speed is in 1/256 units; the carried remainder keeps fractional steps so that, e.g.,
         // speed 384 advances 1, 2, 1, 2 on alternating passes.
         advance = speed + remainder >> 8;
         tickPhase += advance;
         // A tick is emitted only every fifth step and never sooner than the longest gap so far,
         // so clicks can only slow down as the wheel decelerates.
         if (tickPhase >= 5 && delay >= minDelay) {
            totalDelay += delay;
            minDelay = Math.max(minDelay, delay);
            ticksWritten++;
            tickPhase %= 5;
            writeRecordHeader(packBuffer, pos, delay, false);
            pos += recordLength;
            delay = 0;
         }

         remainder = (speed + remainder) % 256;
      }

      // The sound buffer always holds 80 records; any not used by ticks are filled with silent
      // records so the data length set by buildPackedRecord stays valid.
      for (int i = ticksWritten; i < 80; i++) {
         writeRecordHeader(packBuffer, pos, delay, true);
         pos += recordLength;
      }

      // The previous clip in slot 8 is released before loading the rebuilt buffer into the same
      // slot.
      WheelGame.soundPlayer.release(8);
      WheelGame.soundPlayer.load(8, packBuffer, (byte)0, 1, 0);
      WheelGame.playSound(8);
   }

   public void paintScene(Graphics graphics) {
      // A hidden board in state 27 forces a full redraw so the board is repainted when it
      // reappears.
      WheelGame.fullRedraw |= WheelGame.currentState == 27 && WheelGame.boardHidden;
      if (Layout.screenHeight > 320 || Layout.screenWidth > 240) {
         if (WheelGame.fullRedraw && Layout.sidePanelMode > 0) {
            graphics.setColor(0);
            ((CanvasBase)this).fillFrame(graphics, 0, 0, Layout.sidePanelWidth, Layout.sidePanelHeight, 170, 0);
            ((CanvasBase)this).fillFrame(graphics, Layout.screenWidth - Layout.sidePanelWidth, 0, Layout.sidePanelWidth, Layout.sidePanelHeight, 170, 0);
            int rightEdge = Layout.screenWidth - Layout.sidePanelWidth - 1;
            graphics.setColor(0);
            graphics.drawLine(Layout.sidePanelWidth, 0, Layout.sidePanelWidth, Layout.sidePanelHeight);
            graphics.drawLine(rightEdge, 0, rightEdge, Layout.sidePanelHeight);
            graphics.setColor(12511231);
            graphics.drawLine(Layout.sidePanelWidth + 1, 0, Layout.sidePanelWidth + 1, Layout.sidePanelHeight);
            graphics.drawLine(rightEdge - 1, 0, rightEdge - 1, Layout.sidePanelHeight);
            graphics.setColor(8105430);
            graphics.drawLine(Layout.sidePanelWidth + 2, 0, Layout.sidePanelWidth + 2, Layout.sidePanelHeight);
            graphics.drawLine(rightEdge - 2, 0, rightEdge - 2, Layout.sidePanelHeight);
         }

         // Larger screens shift all content right past the side panels; the shift is undone around
         // drawMessageText for layout 5.
         graphics.translate(Layout.contentOffsetX, 0);
      }

      WheelGame.redrawFlags |= 512;
      if (!WheelGame.boardHidden || WheelGame.fullRedraw) {
         ((WheelGame)this).resetClip(graphics);
         if (WheelGame.isLayerOn(8)) {
            this.paintCards(graphics);
         }

         this.paintStatus(graphics);
         this.drawFunds(graphics);
         if (WheelGame.isLayerOn(1)) {
            this.drawScene(graphics);
         }

         if (WheelGame.isLayerOn(2)) {
            this.drawWheel(graphics);
         }

         if (WheelGame.isLayerOn(8192)) {
            this.drawBottomPanel2(graphics);
         }

         ((WheelGame)this).resetClip(graphics);
         if (WheelGame.isLayerOn(32768)) {
            this.drawRingAndBody(graphics);
         }

         if (WheelGame.isLayerOn(65536)) {
            this.drawDialButton(graphics);
         }

         if (WheelGame.isLayerOn(1048576)) {
            this.drawBursts(graphics);
         }

         if (WheelGame.screenLayout == 5 && Layout.sidePanelMode < 0) {
            graphics.translate(-Layout.contentOffsetX, 0);
         }

         this.drawMessageText(graphics);
         if (WheelGame.screenLayout == 5 && Layout.sidePanelMode < 0) {
            graphics.translate(Layout.contentOffsetX, 0);
         }

         if (WheelGame.isLayerOn(524288)) {
            this.drawPrizeFrame(graphics);
         }
      }

      if (WheelGame.timerVisible) {
         ((CanvasBase)this).setFont(WheelGame.timerFont);
         // Elapsed time is in milliseconds; e.g. 125000 shows as 2:05.
         int totalSeconds = WheelGame.elapsedTime / 1000;
         int minutes = totalSeconds / 60;
         int seconds = totalSeconds - minutes * 60;
         StringBuffer buffer;
         (buffer = new StringBuffer()).append(Integer.toString(minutes));
         buffer.append(":");
         if (seconds < 10) {
            buffer.append("0");
         }

         buffer.append(Integer.toString(seconds));
         String text = buffer.toString();
         ((CanvasBase)this).fillFrame(graphics, this.layoutRect[0] + 2, this.layoutRect[1] + 1, this.layoutRect[2] - 4, this.layoutRect[3] - 2, 13758201, 13427953);
         ((CanvasBase)this).drawSprite(graphics, bannerTexts, 57, 0, 0, 0);
         ((CanvasBase)this).drawText(graphics, text, this.layoutRect[2] >> 1, this.centerOffsetY - 1, 17);
      }
   }

   public void paintCards(Graphics graphics) {
      int y = Layout.boardTop;
      int card = 0;
      boolean redrawBoard = WheelGame.fullRedraw || WheelGame.isLayerDirty(128);
      if (redrawBoard) {
         if (Layout.skyMode < 0) {
            graphics.setColor(1067676);
            graphics.fillRect(0, 0, 240, Layout.skyHeight);
            graphics.setColor(2200807);
            graphics.fillRect(0, Layout.statusBarY - Layout.floorHeight, 240, Layout.floorHeight);
         }

         ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 14, 0, Layout.boardFrameY, 0);
      }

      for (int row = 0; row < 4; row++) {
         int columns;
         int x;
         // Rows 0 and 3 hold 12 tiles indented by one tile, the middle rows 14, so the board has
         // 52 tiles in all.
         if (row != 0 && row != 3) {
            columns = 14;
            x = Layout.boardLeft;
         } else {
            columns = 12;
            x = Layout.boardLeft + Layout.tileWidth;
         }

         ((CanvasBase)this).setFont(WheelGame.letterFont);

         for (int column = 0; column < columns; column++) {
            if (WheelGame.isLayerOn(4096) && card == cursor && !WheelGame.boardHidden) {
               ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 17, x, y, 0);
            } else {
               boolean changed = WheelGame.fullRedraw || (cardStates[card] & 16) != 0;
               // Bit 16 marks a tile as changed; it is cleared here once read so the tile is drawn
               // only on the frame after it changes.
               cardStates[card] = (byte)(cardStates[card] & -17);
               byte state = cardStates[card];
               if (WheelGame.boardHidden) {
                  state = 1;
               }

               switch (state) {
                  case 0:
                  case 1:
                     // The last three tiles of the bottom row are always repainted even when
                     // unchanged.
                     if (changed || row == 3 && column >= columns - 3) {
                        ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 8, x, y, 0);
                     }
                     break;
                  case 2:
                     ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 10, x, y, 0);
                     break;
                  case 3:
                     ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 11, x, y, 0);
                     break;
                  case 4:
                     ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 12, x, y, 0);
                     break;
                  case 5:
                  case 6:
                     if (changed || row == 3 && column >= columns - 3) {
                        ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 7, x, y, 0);
                     }
                     break;
                  case 7:
                     ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 9, x, y, 0);
                     break;
                  case 8:
                     ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 13, x, y, 0);
                     break;
                  case 9:
                  case 10:
                     if (changed || row == 3 && column >= columns - 3) {
                        ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 7, x, y, 0);
                        char letter = cardStates[card] == 9 ? cardFaces[card] : cardAltLabels[card];
                        ((CanvasBase)this).drawChar(graphics, letter, x + (Layout.tileWidth + 1 >> 1), y + Layout.letterOffsetY, WheelGame.centerAnchor);
                     }
                     break;
                  default:
                     break;
               }
            }

            x += Layout.tileWidth;
            card++;
         }

         y += Layout.tileHeight;
      }

      if (confirmPending) {
         ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 15, 120, Layout.boardFrameY, 0);
         ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 15, 120 + 1, Layout.boardFrameY, 2);
      }

      if (cancelPending) {
         ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 16, 120, Layout.boardFrameY, 0);
         ((CanvasBase)this).drawSprite(graphics, WheelGame.boardSprites, 16, 120 + 1, Layout.boardFrameY, 2);
      }
   }

   public void paintStatus(Graphics graphics) {
      if (WheelGame.fullRedraw || WheelGame.isLayerDirty(512)) {
         ((CanvasBase)this).drawSprite(graphics, hudCounters, 19, 0, Layout.statusBarY, 0);
         if (accelY == 7) {
            this.drawHeader(graphics);
         } else {
            if (accelY != 0 && accelY != 1 && accelY != 2) {
               ((CanvasBase)this).setFont(WheelGame.statusFont);
               ((CanvasBase)this).drawText(graphics, pendingText, 120, Layout.statusBarY + Layout.statusTextY, 17);
            }
         }
      }
   }
}
