import javax.microedition.lcdui.Graphics;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

public class CardBattleScreen extends WheelGame implements DataListener

{
  public static int bonusSlotA = 6;
  public static int bonusSlotB = 20;
  public static final int colorPalette[] = new int[35];
  public static final int anchorTopLeft[] = {
    110,
    242
  };
  public static final int anchorLeft[] = {
    95,
    128
  };
  public static final int anchorTopRight[] = {
    130,
    242
  };
  public static final int anchorRight[] = {
    145,
    128
  };
  public static final int labelPosA[] = {
    120,
    148
  };
  public static final int labelPosB[] = {
    120,
    156
  };
  public static final int dialLayouts[][] = {
    {
      CardBattleScreen.chipX[0],
      Layout.dialY
    },
    {
      CardBattleScreen.chipX[1],
      Layout.dialY
    },
    {
      CardBattleScreen.chipX[2],
      Layout.dialY
    }
  };
  public static final int letterRows[] = {
    80,
    90,
    165
  };
  public static final int iconSizes[] = {
    34,
    57,
    30,
    32
  };
  public static int lineWidths[];
  public static AnimatedSprite chipSprites[];
  public static AnimatedSprite markerSprites[];
  public static AnimatedSprite helpTexts[];
  public static AnimatedSprite hotSprites[];
  public static AnimatedSprite hotSpritesAlt[];
  public static AnimatedSprite headerImage[];
  public static AnimatedSprite footerSprites[];
  public static AnimatedSprite dimFont[];
  public static AnimatedSprite creditTitles[];
  public static AnimatedSprite letterLabels[];
  public static byte letterFlags[];
  public int currentIndex;
  public int pauseTicks;
  public static String message;
  public static String bodyText;
  public static int selectedCard;
  public static int hintsB;
  public static int bonusCount;
  public int cursorX;
  public int cursorY;
  public static boolean fadeActive;
  public static boolean active;
  public static boolean finished;
  public static int fadeTime;
  public static int clipHeight;
  public static int clipOffset;
  public static int angle;
  public static byte frameFlags[];
  public static boolean firstRoundOpen;
  public static boolean flagB;
  public int progressLevels[] = new int[24];
  public static int buttonCornerA[];
  public static int buttonCornerB[];
  public static int buttonCornerC[];
  public static int bestTimes[];
  public static String channelName;
  public static int accumulated;
  public static boolean finished2;
  public static boolean isDirty;
  public static boolean isDebug;
  public static int handshakeState;
  public static int difficulty;

  public void updateButtons(Graphics graphics)
  {
    int corner3[] = null;
    int corner4[] = null;
    // openness is a percentage: introTimer is capped at 1000 ms, so 500 ms gives 50.
    int openness = (100 * Math.min(1000, introTimer)) / 1000;
    int c1[];
    int c2[];
    int c3[];
    int c4[];
    if (frameCounter == 24)
    {
      // The panel starts from a slot position derived from angle; (angle - 2) % 15 + 2 stays in
      // 2..16 for angle of 2 or more.
      int pos[] = projectSlotFlat(277 - ((angle - 2) % 15 + 2));
      int pos1[] = {
        pos[0], pos[2]
      };
      int pos2[] = {
        pos[1], pos[3]
      };
      c1 = interpolate(pos1, Layout.panelRaised[0], openness);
      c2 = interpolate(pos2, Layout.panelRaised[1], openness);
      c3 = interpolate(pos2, Layout.panelRaised[2], openness);
      c4 = interpolate(pos1, Layout.panelRaised[3], openness);
    } else
    if (frameCounter == 25)
    {
      c1 = interpolate(Layout.panelRaised[0], Layout.panelResting[0], openness);
      c2 = interpolate(Layout.panelRaised[1], Layout.panelResting[1], openness);
      c3 = interpolate(Layout.panelRaised[2], Layout.panelResting[2], openness);
      c4 = interpolate(Layout.panelRaised[3], Layout.panelResting[3], openness);
    } else
    if (frameCounter == 30)
    {
      c1 = interpolate(Layout.panelResting[0], Layout.panelRaised[0], openness);
      c2 = interpolate(Layout.panelResting[1], Layout.panelRaised[1], openness);
      c3 = interpolate(Layout.panelResting[2], Layout.panelRaised[2], openness);
      c4 = interpolate(Layout.panelResting[3], Layout.panelRaised[3], openness);
    } else
    if (frameCounter == 31)
    {
      c1 = Layout.panelRaised[0];
      c2 = Layout.panelRaised[1];
      c3 = Layout.panelRaised[2];
      c4 = Layout.panelRaised[3];
      // First half folds the lower edge down, second half completes the fold
      if (openness <= 50)
      {
        // openness is doubled so each half of the fold runs from 0 to 100; at 30 the first half is
        // at 60.
        openness <<= 1;
        corner3 = interpolate(c4, Layout.panelFolded[0], openness);
        corner4 = interpolate(c3, Layout.panelFolded[1], openness);
      } else
      {
        openness = (openness - 50) << 1;
        corner3 = interpolate(Layout.panelFolded[0], Layout.panelFolded[2], openness);
        corner4 = interpolate(Layout.panelFolded[1], Layout.panelFolded[3], openness);
      }
    } else
    if (finished)
    {
      // When finished, the panel is not drawn once its resting lower edge reaches the bar.
      if (Layout.panelResting[2][1] >= Layout.barTop)
        return;
      c1 = Layout.panelResting[0];
      c2 = Layout.panelResting[1];
      c3 = Layout.panelResting[2];
      c4 = Layout.panelResting[3];
    } else
    {
      c1 = Layout.panelResting[0];
      c2 = Layout.panelResting[1];
      c3 = Layout.panelResting[2];
      c4 = Layout.panelResting[3];
    }
    graphics.setColor(0xffdc3b);
    fillTriangle(graphics, c1[0], c1[1], c2[0], c2[1], c3[0], c3[1]);
    fillTriangle(graphics, c3[0], c3[1], c4[0], c4[1], c1[0], c1[1]);
    graphics.setColor(blendColor(0xffdc3b, 0));
    graphics.drawLine(c1[0], c1[1], c2[0], c2[1]);
    graphics.drawLine(c2[0], c2[1], c3[0], c3[1]);
    graphics.drawLine(c3[0], c3[1], c4[0], c4[1]);
    graphics.drawLine(c4[0], c4[1], c1[0], c1[1]);
    if (corner3 != null)
    {
      setFont(creditTitles);
      // The amount is shown in thousands, so 25000 pauseTicks reads "$25,000".
      drawString(graphics, new StringBuffer("$").append(pauseTicks / 1000).append(",000").toString(), 120, Layout.amountTextY, defaultTextColor);
      // The folded flap takes the light colour while it hangs below the top edge and the darker
      // shade once it is folded past it.
      if (corner3[1] > c1[1])
        graphics.setColor(0xffdc3b);
      else
        graphics.setColor(0xc8ac2d);
      fillTriangle(graphics, c1[0], c1[1], c2[0], c2[1], corner4[0], corner4[1]);
      fillTriangle(graphics, corner3[0], corner3[1], corner4[0], corner4[1], c1[0], c1[1]);
      graphics.setColor(blendColor(0xffdc3b, 0));
      graphics.drawLine(c1[0], c1[1], c2[0], c2[1]);
      graphics.drawLine(c2[0], c2[1], corner4[0], corner4[1]);
      graphics.drawLine(corner3[0], corner3[1], corner4[0], corner4[1]);
      graphics.drawLine(c1[0], c1[1], corner3[0], corner3[1]);
    }
  }

  public void drawRingAndBody(Graphics graphics)
  {
    int i;
    for (int idx = 0; idx < 24; idx++)
    {
      int alpha = 0;
      // Segments share the six progress levels of idx % 6; a segment whose level is 0 or less is
      // fully faded and skipped.
      if ((alpha = 100 - progressLevels[idx % 6]) >= 100)
        continue;
      // Each of the 24 segments covers 15 degrees, and the ring turns one degree every 15 ms of
      // introTimer; the result is brought back into the 0..359 range.
      int ang = (idx * 360) / 24 - introTimer / 15 % 360 + Layout.segmentAngleOffset;
      if (ang < 0)
        ang += 360;
      int pos1[] = projectQuad(ang, Layout.ringCenterX, Layout.ringCenterY, Layout.ringInnerRadius, Layout.ringOuterRadius, 1);
      // The trailing edge sits 15 degrees past the start, less the segmentAngleOffset already
      // added to ang.
      int ang2 = ang + (15 - Layout.segmentAngleOffset);
      int pos2[] = projectQuad(ang2, Layout.ringCenterX, Layout.ringCenterY, Layout.ringInnerRadius, Layout.ringOuterRadius, 1);
      int faderGrad[] = new int[2];
      scaleCoordinate(pos1, 0, faderGrad, alpha);
      scaleCoordinate(pos1, 1, faderGrad, alpha);
      scaleCoordinate(pos2, 0, faderGrad, alpha);
      scaleCoordinate(pos2, 1, faderGrad, alpha);
      // After three seconds the segments fly outwards from the centre
      if (introTimer > 3000)
      {
        // t grows by 3 per millisecond after 3000 ms, so 1000 ms later each segment has moved
        // three times its distance from the centre.
        int t = 3 * (introTimer - 3000);
        int dx = (t * (pos1[0] - Layout.ringCenterX)) / 1000;
        int dy = (t * (pos1[2] - Layout.ringCenterY)) / 1000;
        for (int k = 0; k < 2; k++)
        {
          pos1[k] += dx;
          pos2[k] += dx;
          pos1[2 + k] += dy;
          pos2[2 + k] += dy;
        }

      }
      int colorIdx = frameFlags[idx];
      int frontColor = colorPalette[colorIdx];
      graphics.setColor(Layout.segmentFillColor);
      fillTriangle(graphics, pos1[0], pos1[2], pos1[1], pos1[3], pos2[0], pos2[2]);
      fillTriangle(graphics, pos1[1], pos1[3], pos2[1], pos2[3], pos2[0], pos2[2]);
      graphics.setColor(Layout.segmentEdgeColor);
      // endDist is 0 when the edge points at 90 or 270 degrees and 90 at 0 or 180; it sets the
      // shading of the two edge colours. At endDist 45, green is 144 + 55 = 199 and red is 64.
      int endDist = Math.abs(90 - ang2 % 180);
      int endShade = (endDist * 128) / 90;
      int g2 = 144 + (endDist * 111) / 90;
      int b2 = 255 - g2;
      int rightColor = 255 + (g2 << 8) + (endShade << 16);
      int rightSide = 255 + (b2 << 8);
      // The top and bottom edges use the complementary distance, so they are lit in the opposite
      // way to the side edges.
      endDist = 90 - endDist;
      endShade = (endDist * 128) / 90;
      g2 = 144 + (endDist * 111) / 90;
      b2 = 255 - g2;
      int topColor = 255 + (g2 << 8) + (endShade << 16);
      int bottomColor = 255 + (b2 << 8);
      graphics.setColor(rightColor);
      // The edge that faces the light is chosen by angle, so the bright pair of lines is always
      // drawn on the visible side.
      if (ang2 <= 90 || ang2 > 270)
      {
        graphics.drawLine(pos1[0], pos1[2], pos1[1], pos1[3]);
        graphics.drawLine(pos1[0] + 1, pos1[2], pos1[1] + 1, pos1[3]);
        graphics.setColor(rightSide);
        graphics.drawLine(pos2[0], pos2[2], pos2[1], pos2[3]);
        graphics.drawLine(pos2[0] - 1, pos2[2], pos2[1] - 1, pos2[3]);
      } else
      {
        graphics.drawLine(pos2[0], pos2[2], pos2[1], pos2[3]);
        graphics.drawLine(pos2[0], pos2[2] + 1, pos2[1], pos2[3] + 1);
        graphics.setColor(rightSide);
        graphics.drawLine(pos1[0], pos1[2], pos1[1], pos1[3]);
        graphics.drawLine(pos1[0], pos1[2] - 1, pos1[1], pos1[3] - 1);
      }
      graphics.setColor(topColor);
      if (ang2 <= 180)
      {
        graphics.drawLine(pos1[0], pos1[2], pos2[0], pos2[2]);
        graphics.drawLine(pos1[0] - 1, pos1[2], pos2[0] - 1, pos2[2]);
        graphics.setColor(bottomColor);
        graphics.drawLine(pos1[1], pos1[3], pos2[1], pos2[3]);
        graphics.drawLine(pos1[1], pos1[3] + 1, pos2[1], pos2[3] + 1);
      } else
      {
        graphics.drawLine(pos1[1], pos1[3], pos2[1], pos2[3]);
        graphics.drawLine(pos1[1], pos1[3] + 1, pos2[1], pos2[3] + 1);
        graphics.setColor(bottomColor);
        graphics.drawLine(pos1[0], pos1[2], pos2[0], pos2[2]);
        graphics.drawLine(pos1[0] - 1, pos1[2], pos2[0] - 1, pos2[2]);
      }
    }

    // Once the segments start flying out, the body text is no longer drawn.
    if (introTimer > 3000)
      return;
    // Reveal the body text one character at a time, centring each line
    setFont(footerSprites);
    int alpha = Math.min(256, scoreB / 8);
    int totalChars = bodyText.length();
    // snip is totalChars * alpha / 256, so alpha reaches 256 (at scoreB 2048) before all
    // characters show; at alpha 128 half the text is drawn.
    int snip = (totalChars * alpha) >> 8;
    // The first line is centred on a 240-pixel width, using only the characters before the first
    // newline.
    int x = (240 - substringWidth(bodyText, 0, bodyText.indexOf('\n'))) >> 1;
    int y = Layout.bodyTextY;
    for (i = 0; i < snip; i++)
    {
      char c = bodyText.charAt(i);
      if (c != '\n')
      {
        drawChar(graphics, c, x, y, textColor);
        x += charWidth(c);
      }
      // A newline or the last revealed character ends the line; every later line is drawn at
      // bodyTextNextY, so the text fills at most two rows.
      if (c == '\n' || i == snip - 1)
      {
        y = Layout.bodyTextNextY;
        if (i < totalChars - 1)
          x = (240 - substringWidth(bodyText, i + 1, (totalChars - 1) - i)) >> 1;
      }
    }

  }

  public void drawDialButton(Graphics graphics)
  {
    drawMenu = true;
    restoreDrawState();
    // totalWins picks one of the three dial layouts, so it must stay in 0..2.
    int layout[] = dialLayouts[totalWins];
    // p is the percentage of the move from the anchor to the dial, reaching 100 at 800 ms; these
    // frames hold the button at its start position.
    int p = Math.min(100, introTimer / 8);
    if (frameCounter == 35 || frameCounter == 12 || frameCounter == 14 || frameCounter == 16)
      p = 0;
    // Once fully moved the button is no longer drawn here.
    if (p >= 100)
      return;
    buttonCornerA = interpolate(anchorTopLeft, layout, p);
    buttonCornerB = interpolate(anchorLeft, layout, p);
    buttonCornerC = interpolate(anchorTopRight, layout, p);
    bestTimes = interpolate(anchorRight, layout, p);
    int col = colorPalette[frameFlags[currentIndex]];
    if (frameCounter == 16)
      col = colorPalette[8];
    else
    if (frameCounter == 15)
      col = colorPalette[13];
    graphics.setColor(col);
    fillTriangle(graphics, buttonCornerA[0], buttonCornerA[1], buttonCornerB[0], buttonCornerB[1], buttonCornerC[0], buttonCornerC[1]);
    fillTriangle(graphics, buttonCornerC[0], buttonCornerC[1], bestTimes[0], bestTimes[1], buttonCornerB[0], buttonCornerB[1]);
    graphics.setColor(blendColor(col, 0xffffff));
    graphics.drawLine(buttonCornerA[0], buttonCornerA[1], buttonCornerB[0], buttonCornerB[1]);
    graphics.drawLine(buttonCornerB[0], buttonCornerB[1], bestTimes[0], bestTimes[1]);
    graphics.drawLine(buttonCornerC[0], buttonCornerC[1], bestTimes[0], bestTimes[1]);
    graphics.drawLine(buttonCornerC[0], buttonCornerC[1], buttonCornerA[0], buttonCornerA[1]);
    AnimatedSprite overlay = null;
    AnimatedSprite overlayAdditive = null;
    int tp[] = interpolate(labelPosA, layout, p);
    if (frameCounter == 14 || frameCounter == 15)
    {
      // From p = 11 the marker frame steps every 10 percent, so p = 99 uses frame 30.
      if (p <= 10)
        overlay = markerSprites[22];
      else
        overlay = markerSprites[22 + (p - 11) / 10];
    } else
    if (frameCounter == 12)
      overlay = markerSprites[31];
    else
    if (currentIndex == bonusSlotA && firstRoundOpen)
    {
      if (p <= 10)
        overlay = hotSprites[3];
      else
        overlay = hotSprites[7 + (p - 11) / 10];
    } else
    if (currentIndex == bonusSlotB && flagB)
    {
      tp = interpolate(labelPosB, layout, p);
      if (p <= 10)
        overlay = hotSpritesAlt[3];
      else
        overlay = hotSpritesAlt[7 + (p * 6) / 100];
    }
    if (overlay == null)
    {
      int px = tp[0];
      int py = tp[1];
      // Eight chip frames are stacked downward, each shifted by its own lineWidths entry and taken
      // from every seventh chip sprite.
      for (int i = 0; i <= 7; i++)
      {
        py += lineWidths[i];
        chipSprites[86 + i * 7].paint(graphics, px, py, 0);
      }

    } else
    {
      overlay.paint(graphics, tp[0], tp[1], 0);
      if (overlayAdditive != null)
        overlayAdditive.paint(graphics, tp[0], tp[1], 0);
    }
  }

  public void drawMessageText(Graphics graphics)
  {

    resetClip(graphics);
    clipHeight = clipOffset;
    // clipHeight follows clipOffset; when it is 0 or less nothing is drawn.
    if (clipOffset <= 0)
      return;
    drawBackdrop(graphics);
    if (active && fadeActive)
    {
      if (scoreA == 1 && !finished && !isFinalStage() && wheelMode != 3)
        drawScoreLine(graphics);
      if (hasInputFlag(2097152))
        drawTimer(graphics);
      if (hasInputFlag(16384))
        drawCodeLine(graphics);
      // The input flags are checked in order, and slot or letter-grid modes replace the message
      // text entirely.
      if (hasInputFlag(128))
      {
        drawSlots(graphics);
        return;
      }
      if (hasInputFlag(16))
      {
        drawLetterGrid(graphics, true, false);
        return;
      }
      if (hasInputFlag(32))
      {
        drawLetterGrid(graphics, false, true);
        return;
      }
      if (hasInputFlag(64))
      {
        drawLetterGrid(graphics, true, true);
        return;
      }
      setFont(wheelEntriesB);
      int txtW = stringWidth(message);
      // fadeTime of 500 or more shows the whole message; at 250 half of its characters appear.
      int chars = (fadeTime * message.length()) / 500;
      if (txtW >= Layout.maxSingleLineWidth)
      {
        // Too wide for one line: break at the first space past half the width
        int sp = 0;
        int width = 0;
        for (int end = 0; end < message.length(); end++)
        {
          char c = message.charAt(end);
          width += charWidth(c);
          // If no space is found past half the width, sp stays 0 and the whole message goes on the
          // second line.
          if (width >= txtW >> 1 && c == ' ')
          {
            sp = end;
            break;
          }
        }

        String line1 = message.substring(0, sp);
        String line2 = message.substring(sp);
        int x1 = (240 - stringWidth(line1)) >> 1;
        int x2 = (240 - stringWidth(line2)) >> 1;
        if (chars <= sp)
        {
          drawString(graphics, line1.substring(0, chars), x1, Layout.messageLine1Y, textColor);
        } else
        {
          drawString(graphics, line1, x1, Layout.messageLine1Y, textColor);
          drawString(graphics, line2.substring(0, chars - sp), x2, Layout.messageLine2Y, textColor);
        }
      } else
      {
        int x = (240 - txtW) >> 1;
        drawString(graphics, message.substring(0, chars), x, Layout.messageSingleLineY, textColor);
      }
    }
  }

  public void drawHeaderBar(Graphics graphics)
  {
    clipHeight = clipOffset + Layout.barHeight;
    graphics.setColor(0x9fbdc9);
    int y = Layout.barTop + 1;
    resetClip(graphics);
    graphics.fillRect(0, y, 240, Layout.barHeight - 1);
    graphics.setColor(0xcddee6);
    graphics.drawLine(0, y - 1, 240, y - 1);
  }

  public void drawBackdrop(Graphics graphics)
  {
    resetClip(graphics);
    drawFrame(graphics, headerImage, 20, 0, Layout.backdropBaseY + Layout.backdropHeight - clipOffset, 0);
    restoreDrawState();
    resetClip(graphics);
    if (finished != false && clipOffset == Layout.backdropHeight)
      drawHeaderBar(graphics);
  }

  public void drawSlots(Graphics graphics)
  {
    boolean moves[] = getAvailableMoves();
    int totalWidth = 240;
    int count = 0;
    for (int i = 0; i < moves.length; i++)
      if (moves[i])
      {
        totalWidth -= iconSizes[i];
        count++;
      }

    // Spread the visible icons evenly across the screen width
    int pad = totalWidth / (count + 1);
    int x = pad;
    for (int j = 0; j < moves.length; j++)
      if (moves[j])
      {
        drawFrame(graphics, helpTexts, 21 + j, x + (iconSizes[j] >> 1), Layout.slotIconY, 0);
        x += iconSizes[j] + pad;
      }

  }

  public void drawLetterGrid(Graphics graphics, boolean allowLetters, boolean allowSpecial)
  {
    resetClip(graphics);
    // The non-short-circuit & evaluates both sides, which makes no difference here since both are
    // plain reads.
    boolean hasSpecial = allowSpecial & bonusCount > 0;
    boolean hasLetter = allowLetters & hintsB > 0;
    cursorY = selectedLetter <= 12 ? Layout.letterRow1Y : Layout.letterRow2Y;
    configureFrame(18, 3075, 1);
    drawFrame(graphics, headerImage, 18, cursorX, cursorY, 0);
    int y0 = Layout.letterRow1Y;
    int x = Layout.letterStartX;
    for (int i = 0; i < 26; i++)
    {
      boolean isBonus = isSpecialSlot(i);
      // A letter is bright only if its flag is not negative and the matching allowance (letters or
      // special slots) is still available.
      if (letterFlags[i] >= 0 && ((!isBonus || bonusCount != 0) && (!isBonus && hasLetter || isBonus && hasSpecial)))
        setFont(wheelEntriesB);
      else
        setFont(dimFont);
      drawChar(graphics, (char)(65 + i), x, y0, 17);
      x += Layout.letterSpacing;
      // Letters A to M fill the first row and N to Z the second.
      if (i == 12)
      {
        x = Layout.letterStartX;
        y0 = Layout.letterRow2Y;
      }
    }

  }

  public void drawLetterIndicator(Graphics graphics)
  {
    if (handshakeState == 3)
      return;
    int x = letterRows[difficulty];
    int side;
    int offset;
    if (difficulty == 0)
    {
      side = 0;
      offset = Layout.indicatorOffset;
    } else
    {
      side = 2;
      offset = -Layout.indicatorOffset;
    }
    int y = Layout.indicatorY;
    // selectedCard 0 maps to 'A'.
    char c = (char)(selectedCard + 65);
    drawFrame(graphics, letterLabels, 50, x, y, side);
    if (handshakeState == 1)
    {
      setFont(wheelEntriesC);
      drawChar(graphics, c, x + offset, y + Layout.indicatorLetterOffsetY, defaultTextColor);
    }
  }

  public void clipRegion(Graphics graphics)
  {
    graphics.setClip(0, Layout.clipTop, 240, Layout.screenHeight - Layout.clipTop - clipOffset);
  }

  // Detects a shake: a swing past the threshold one way followed by a swing the other way
  public void dataReceived(SensorConnection sensorconnection, Data data[], boolean flag)
  {
    // Readings are only taken with sound on and on frame 22 or 2; only the channel matching
    // channelName is used.
    if (soundOn && (frameCounter == 22 || frameCounter == 2))
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i].getChannelInfo().getName().compareTo(channelName) != 0)
          continue;
        int val = data[i].getIntValues()[0];
        // A swing past 300 in either direction starts a shake and records its direction in
        // isDirty; once finished2 is set no new shake begins.
        if (Math.abs(val) > 300 && !isDebug && !finished2)
        {
          isDirty = val > 0;
          isDebug = true;
        }
        if (!isDebug)
          continue;
        if (isDirty)
        {
          if (val > 300)
            accumulated = Math.min(2300, Math.max(accumulated, val));
          // A swing past -300 after the peak completes the shake and ends tracking.
          if (val < -300 && accumulated > 300)
          {
            finished2 = true;
            isDebug = false;
          }
          continue;
        }
        if (val < -300)
          accumulated = Math.min(2300, Math.max(accumulated, Math.abs(val)));
        if (val > 300 && accumulated > 300)
        {
          finished2 = true;
          isDebug = false;
        }
      }

    }
  }
}
