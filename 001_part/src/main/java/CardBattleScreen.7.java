import javax.microedition.lcdui.Graphics;
import javax.microedition.sensor.DataListener;

// Draws the wheel screen: the header, sky backdrop, wheel, tick marks,
// control panels, bet and funds text, and the timer.
public class CardBattleScreen extends WheelGame implements DataListener {

    // Vertical slide offset of the bottom panel.
    public static int scrollY;

    // The two wheel slots reserved for bonus symbols.
    public static int bonusSlotA = 6, bonusSlotB = 20;

    // Wheel segment colors.
    public static final int[] colorPalette = new int[35];

    // Horizontal positions of the player chips and their amounts.
    public static final int[] chipX = {45, 120, 195};
    public static final int[] amountX = {49, 119, 189};

    // Radial spacing between the sprites of the lettered wedges.
    public static int[] lineWidths;
    public static int[] innerSteps;

    public static AnimatedSprite[] chipSprites;
    public static AnimatedSprite[] markerSprites;
    public static AnimatedSprite[] menuIcons;
    public static AnimatedSprite[] hotSprites, hotSpritesAlt;
    public static AnimatedSprite[] bonusSprites;
    public static AnimatedSprite[] coinSprites;

    public static AnimatedSprite[] frameSprites;
    public static AnimatedSprite[][] arrowSprites2D;
    public static AnimatedSprite[] arrowSprites;
    public static AnimatedSprite[][] achievementTexts;
    public static AnimatedSprite[][] creditTexts;
    public static AnimatedSprite[] statBars;
    public static AnimatedSprite[] scoreTexts;

    public int timeLimit = 5000;
    public int selectedIndex = -1;
    public static int reserveCount;
    public static boolean gameOver;

    public static boolean fadeActive;
    public static int clipHeight, clipOffset;
    public static int ballY, angle, ballRadius, bounceCount;
    public static short[] frameOffsets;
    public static byte[] frameFlags;
    public static boolean firstRoundOpen, flagB;
    public int[] bonusSlots;

    public static int handshakeState;

    public void drawHeader(Graphics graphics) {
        // In states 2 and 22 with sound on, only the sound icon is drawn and the progress bar is
        // skipped.
        if (WheelGame.soundOn && (WheelGame.frameCounter == 2 || WheelGame.frameCounter == 22)) {
            drawSprite(graphics, WheelGame.wheelEntriesE, 56, 0, 0, 0);
            return;
        }
        drawProgressBar(graphics, 38, Layout.headerBarX, Layout.headerTop + Layout.headerBarOffset, ballY, 100);
        setFont(WheelGame.wheelEntriesA);
        drawString(graphics, getText(176)+":", Layout.headerLabelX, Layout.headerTop + Layout.headerLabelOffset, WheelGame.textColor);
    }

    public void drawScene(Graphics graphics) {
        if (WheelGame.drawMenu || WheelGame.hasFlag(2)) {
            drawBackground(graphics);
            drawWheelBase(graphics);
            drawTicks(graphics);
            drawWheelTop(graphics);
            drawBetPanel(graphics);
        } else {
            if (WheelGame.hasFlag(16) || WheelGame.hasFlag(256)) {
                drawWheelBase(graphics);
                drawTicks(graphics);
                int yOffset =0;
                drawSprites(graphics, frameSprites, 6, 9, 0, Layout.panelY + Layout.panelSpriteOffset + yOffset, 0);
                drawSprites(graphics, frameSprites, 6, 9, 240, Layout.panelY + Layout.panelSpriteOffset + yOffset, 2);
            }
            if (WheelGame.hasFlag(4)||handshakeState != 3) {
                drawBackground(graphics);
            }
            if (WheelGame.hasFlag(4)) {
                drawBetPanel(graphics);
            }
            if (gameOver) {
                drawWheelTop(graphics);
            }
            // The panel region is revealed as a strip of height clipHeight - clipOffset above
            // panelY. Nothing is drawn once the offset reaches the height.
            if ((clipOffset < Layout.panelHeight || !fadeActive) && clipHeight > clipOffset) {
                graphics.setClip(0, Layout.panelY - clipHeight, 240, clipHeight - clipOffset);
                if (WheelGame.hasFlag(16)) {
                    frameSprites[10].paint(graphics, 0, Layout.panelY + Layout.panelSpriteOffset, 0);
                    frameSprites[10].paint(graphics, 240, Layout.panelY + Layout.panelSpriteOffset, 2);
                } else {
                    // The base is redrawn only when the strip's top edge rises above the wheel
                    // center.
                    if (Layout.panelY-clipHeight<Layout.wheelCenterY) {
                        drawWheelBase(graphics);
                    }
                    drawTicks(graphics);
                    if (!gameOver) {
                        drawWheelTop(graphics);
                    }
                }
            }
        }
        clipFull(graphics);
    }

    public void drawBackground(Graphics graphics) {
        graphics.setColor(2141951);
        graphics.fillRect(0, Layout.skyTop, 240, Layout.skyHeight);
        for (int row = 0; row < Layout.skyGradientRows; row++) {
            int y = Layout.skyGradientTop + row;
            // The blend weight runs from 0 up to just under 256 across the gradient rows, so the
            // band fades from the first color toward the second.
            graphics.setColor(blendColor(98512, 2141951, (row << 8) / Layout.skyGradientRows));
            graphics.drawLine(0, y, 239, y);
        }
    }

    public void drawWheelBase(Graphics graphics) {
        int y = Layout.panelY + Layout.panelSpriteOffset;
        drawSprites(graphics, menuIcons, 0, 7, 0, y, 0);
        for (int i = 0; i < 3; i++) {
            drawSprite(graphics, menuIcons, 26 + i, 0, y, 0);
        }
        for (int i = 0; i < WheelGame.activeWheelCount; i++) {
            drawAmount(graphics, i);
        }
    }

    public void drawWheelTop(Graphics graphics) {
        int yOffset = 0;
        drawSprites(graphics, frameSprites, 6, 10, 0, Layout.panelY + Layout.panelSpriteOffset + yOffset, 0);
        drawSprites(graphics, frameSprites, 6, 10, 240, Layout.panelY + Layout.panelSpriteOffset + yOffset, 2);
        if (gameOver) {
            drawSprite(graphics, frameSprites, 51, 0, Layout.panelY + Layout.panelSpriteOffset, 0);
        }
    }

    /**
     * Maps a pair of radii ax and ay at one angle to screen points, the same as projectSlot but
     * with caller-given center and tilt divisor. Both x values are offset by offX and both y
     * values by offY; the sin and cos values are fixed-point with 256 as one, which the >> 8
     * shifts undo.
     */
    public int[] projectQuad(int angleIn, int offX, int offY, int ax, int ay, int div) {
        int[] pts = new int[4];
        int sinA = WheelGame.angleToSinTable(angleIn), cosA = WheelGame.sinFromDegrees(angleIn);
        pts[0] = (ax * sinA >> 8) + offX;
        pts[1] = (ay * sinA >> 8) + offX;
        pts[2] = (ax * cosA >> 8) / div + offY;
        pts[3] = (ay * cosA >> 8) / div + offY;
        return pts;
    }

    public int[] projectSlot(int angleIn) {
        int[] pts = new int[4];
        int sinA = WheelGame.angleToSinTable(angleIn), cosA = WheelGame.sinFromDegrees(angleIn);
        // Blends near and far scale by cosA so the wedges facing the viewer draw larger. cosA =
        // 256 gives wheelNearScale, cosA = -256 gives wheelFarScale, and cosA = 0 gives their
        // average. Both scales are percentages, which is why sx and sy are divided by 100.
        int depth = ((cosA + 256) * Layout.wheelNearScale + (256 - cosA) * Layout.wheelFarScale) / 512;
        int sx = (sinA * depth) / 100, sy = (cosA * depth) / 100;
        pts[0] = (Layout.wheelInnerRadius * sx >> 8) + Layout.wheelCenterX;
        pts[1] = (Layout.wheelOuterRadius * sx >> 8) + Layout.wheelCenterX;
        // The tilt divisor squashes the vertical extent so the ring reads as an ellipse seen at an
        // angle. pts holds inner x, outer x, inner y, outer y.
        pts[2] = (Layout.wheelInnerRadius * sy >> 8) / Layout.wheelTilt + Layout.wheelCenterY;
        pts[3] = (Layout.wheelOuterRadius * sy >> 8) / Layout.wheelTilt + Layout.wheelCenterY;
        return pts;
    }

    /**
     * Unlike projectSlot, there is no depth scaling or tilt here. The y values are centered on
     * ballRadius, which drawWheel sets to the zoomed or normal face center before calling.
     */
    public int[] projectSlotFlat(int angleIn) {
        int[] pts = new int[4];
        int sinA = WheelGame.angleToSinTable(angleIn), cosA = WheelGame.sinFromDegrees(angleIn);
        pts[0] = (Layout.faceInnerRadius * sinA >> 8) + Layout.wheelCenterX;
        pts[1] = (Layout.faceOuterRadius * sinA >> 8) + Layout.wheelCenterX;
        pts[2] = (Layout.faceInnerRadius * cosA >> 8) + ballRadius;
        pts[3] = (Layout.faceOuterRadius * cosA >> 8) + ballRadius;
        return pts;
    }

    public void drawTicks(Graphics graphics) {
        graphics.setColor(34816);
        graphics.fillRect(Layout.wheelCenterX - Layout.wheelInnerRadius, Layout.wheelBaseTop - 3, Layout.wheelInnerRadius << 1, Layout.wheelBaseHeight + 3);
        for (int i = 0; i < 24; i++) {
            // Each of the 24 wedges spans 15 degrees. Adding 360 once brings theta back into range
            // only while angle stays within 0..360.
            int theta = i * 360 / 24 - angle;
            if (theta < 0) {
                theta = theta + 360;
            }
            int[] pts = projectSlot(theta);
            // This is the far edge of the same wedge, and it can reach 375. The two triangles
            // below fill the quad between the two edges.
            theta += 15;
            int[] pts1 = projectSlot(theta);
            int colorIdx = frameFlags[i];
            // Indices below 28 are moved up 14 places, so the side band uses a different palette
            // range than the face drawn in drawWheel.
            if (colorIdx < 28) {
                colorIdx += 14;
            }

            graphics.setColor(colorPalette[colorIdx]);
            fillTriangle(graphics, pts[0], pts[2], pts[1], pts[3], pts1[0], pts1[2]);
            fillTriangle(graphics, pts[1], pts[3], pts1[1], pts1[3], pts1[0], pts1[2]);
        }
        // 72 ticks are drawn, one every 5 degrees. Ticks off the sides or below viewBottom are
        // skipped.
        for (int i = 0; i < 72; i++) {
            int theta = i * 5 - angle;
            if (theta < 0) {
                theta += 360;
            }

            int[] pts = projectSlot(theta);
            int x = pts[1];
            int y = pts[3];
            if (x <= 0 || x >= 240 || y >= Layout.viewBottom) {
                continue;
            }

            int len, shift = 0;
            // Tick length shrinks by 0 to 3 pixels depending on the quadrant: the lower half-turn
            // near 90 degrees is longest, the upper half-turn near 270 degrees is shortest. Only
            // the two longer kinds get the darker second line.
            if (theta < 180) {
                if (Math.abs(theta - 90) <= 45) {
                    len = 0;
                } else {
                    len = 1;
                }
            } else {
                theta -= 180;
                if (Math.abs(theta - 90) <= 45) {
                    len = 3;
                } else {
                    len = 2;
                }
            }
            int tickLen = Layout.tickLength - len;
            graphics.setColor(8947848);
            graphics.drawLine(x, y, x, y - tickLen);
            if (len < 2) {
                graphics.setColor(4934475);
                graphics.drawLine(x - 1, y, x - 1, y - tickLen);
            }
        }
    }

    public void drawWheel(Graphics graphics) {

        // State 10 is the zoomed view. It moves the face center down and turns the wheel by 30
        // degrees per win beyond the first.
        if (WheelGame.frameCounter == 10) {
            ballRadius = Layout.zoomedCenterY;
        } else {
            ballRadius = Layout.faceCenterY;
        }
        clipRegion(graphics);
        graphics.setColor(34816);
        graphics.fillRect(Layout.faceBackX, Layout.faceBackY, Layout.faceBackWidth, Layout.faceBackHeight);
        if ((isFinalStage()) && WheelGame.frameCounter != 23) {
            drawTableBackground(graphics);
        }
        int wheelAngle = angle;
        if (WheelGame.frameCounter == 10) {
            wheelAngle += (WheelGame.totalWins - 1) * -30;
        } else if (WheelGame.drawMenu) {
            drawBackground(graphics);
        }
        for (int i = 0; i < 24; i++) {
            int theta = i * 360 / 24 - wheelAngle;
            if (theta < 0) {
                theta = theta + 360;
            }

            int[] pts = projectSlotFlat(theta);
            theta += 15;
            int[] pts1 = projectSlotFlat(theta);

            graphics.setColor(colorPalette[frameFlags[i]]);
            fillTriangle(graphics, pts[0], pts[2], pts[1], pts[3], pts1[0], pts1[2]);
            fillTriangle(graphics, pts[1], pts[3], pts1[1], pts1[3], pts1[0], pts1[2]);
        }
        for (int i = 0; i < 24; i++) {

            // The 7 degrees lands each label near the middle of its 15-degree wedge. Only labels
            // strictly between 210 and 330 degrees, the visible arc, are drawn.
            int theta = i * 15 + 7 - wheelAngle;
            if (theta < 0) {
                theta += 360;
            }

            if (theta <= 210 || theta >= 330) {
                continue;
            }

            // max picks one of 7 rotated frames for the label angle, clamped to 0..6. For example,
            // theta 218 gives 6, theta 263 gives 3, and theta 308 or more gives 0. Values of 1000
            // or more use a larger radius and step so four digits fit.
            int sinA = WheelGame.angleToSinTable(theta), cosA = WheelGame.sinFromDegrees(theta), value = frameOffsets[i],
                    scale = value >= 1000 ? Layout.largeDigitRadius : Layout.digitRadius, step = value >= 1000 ? Layout.largeDigitStep : Layout.digitStep,
                    max = Math.max(0, Math.min(6, 7 - (theta - 218) / 15 - 1));
            // Codes in frameOffsets: a positive value is an amount, -4 is a special slot drawn as
            // 1000 with its own icon, -3 and -5 are marker slots, and -1 and -2 are lettered
            // wedges. Any other value draws nothing.
            if (value > 0 || value == -4) {
                int count = value;
                if (value == -4) {
                    count = 1000;
                    scale = Layout.specialDigitRadius;
                    step = Layout.specialDigitStep;
                }
                // Digits are drawn least significant first, one per pass, moving outward by step
                // each time. At most 4 digits show. The loop stops placing sprites once count
                // reaches 0, so 500 draws three sprites.
                for (int j = 0; j < 4; j++) {
                    if (count > 0) {
                        AnimatedSprite sprite;
                        int px = (scale * sinA >> 8) + Layout.wheelCenterX, py = (scale * cosA >> 8) + ballRadius;
                        if (j == 2 && i == bonusSlotA && firstRoundOpen) {
                            sprite = hotSprites[max];
                        } else if (j == 2 && i == bonusSlotB && flagB) {
                            sprite = hotSpritesAlt[0 + max];
                            px = (Layout.hotSpriteRadius * sinA >> 8) + Layout.wheelCenterX;
                            py = (Layout.hotSpriteRadius * cosA >> 8) + ballRadius;
                        } else {
                            // Chip sprites are laid out 7 angle frames per digit, starting at
                            // index 5. For example, digit 3 at max 2 is 5 + 21 + 2 = 28.
                            sprite = chipSprites[5 + (count % 10) * 7 + max];
                        }
                        count /= 10;
                        if (px + sprite.regionWidth > 0 && px < 240
                                && py <= Layout.viewBottom) {
                            sprite.paint(graphics, px, py, 0);
                        }
                        scale += step;
                    }
                }
                if (value == -4) {
                    int rx = (Layout.specialIconRadius * sinA >> 8) + Layout.wheelCenterX,
                            ry = (Layout.specialIconRadius * cosA >> 8) + ballRadius;
                    markerSprites[14].paint(graphics, rx, ry, 0);
                    markerSprites[15 + max].paint(graphics, rx, ry, 0);
                } else if (i != bonusSlotB || !flagB) {
                    // The currency sprite sits one gap beyond the last digit, because scale has
                    // already advanced past it. It is left out for the bonus B slot, whose hot
                    // sprite takes that place.
                    int trail = scale + Layout.currencyGap;
                    int px = (trail * sinA >> 8) + Layout.wheelCenterX,
                            py = (trail * cosA >> 8) + Layout.zoomedCenterY;
                    AnimatedSprite sprite = chipSprites[75 + max];
                    if (px + sprite.regionWidth > 0
                            && px < 240 && py <= Layout.viewBottom) {
                        sprite.paint(graphics, px, py, 0);
                    }
                }
            } else {
                if (value == -3) {
                    int ax = (Layout.markerInnerRadius * sinA >> 8) + Layout.wheelCenterX,
                            ay = (Layout.markerInnerRadius * cosA >> 8) + Layout.zoomedCenterY;
                    markerSprites[0 + max].paint(graphics, ax, ay, 0);
                    int bx = (Layout.markerOuterRadius * sinA >> 8) + Layout.wheelCenterX,
                            by = (Layout.markerOuterRadius * cosA >> 8) + ballRadius;
                    markerSprites[7 + max].paint(graphics, bx, by,
                            0);
                } else if (value == -5) {
                    int ax = (Layout.markerInnerRadius * sinA >> 8) + Layout.wheelCenterX,
                            ay = (Layout.markerInnerRadius * cosA >> 8) + ballRadius;
                    chipSprites[75 + max].paint(graphics, ax, ay,
                            0);
                } else {
                    int extra = 0;
                    int[] noPts = null;
                    int extra2 = 0;

                    int baseIdx, segs, cursor;
                    int[] widths;
                    if (value == -1) {
                        baseIdx = 77 + 6;
                        widths = lineWidths;
                        cursor = Layout.letterRadius;
                        segs = 8;
                    } else {
                        if (value != -2) {
                            continue;
                        }
                        baseIdx = 160;
                        widths = innerSteps;
                        cursor = Layout.letterRadius;

                        segs = 6;
                    }
                    // Letter sprites are placed from the last segment inward to segment 0. Each
                    // one moves the cursor out by that segment's width.
                    for (int j = segs - 1; j >= 0; j--) {
                        // Segment 0 of a -2 wedge is spread over four sub-angles 4 degrees apart,
                        // starting 6 degrees before the label angle. The frame is recomputed for
                        // each sub-angle, and the sprite index steps back 7 per sub-angle.
                        if (j == 0 && value == -2) {
                            int ang2 = theta - 6;
                            for (int q = 0; q < 4; q++) {

                                int sx2 = WheelGame.angleToSinTable(ang2),
                                        cy2 = WheelGame.sinFromDegrees(ang2);

                                int px2 = (cursor * sx2 >> 8) + Layout.wheelCenterX,
                                        py2 = (cursor * cy2 >> 8) + ballRadius;
                                max = Math.max(0, Math.min(6, 7
                                        - ((ang2 - 218) / 15)
                                        - 1));
                                chipSprites[baseIdx - q * 7 + max].paint(
                                        graphics, px2, py2 + 0, 0);
                                ang2 += 4;
                            }
                        } else {
                            AnimatedSprite sprite = chipSprites[baseIdx
                                    + j * 7 + max];
                            int px = (cursor * sinA >> 8) + Layout.wheelCenterX;
                            int py = baseIdx == 86 || baseIdx == 170 ? (cursor * cosA >> 8) + ballRadius + 0
                                    : (cursor * cosA >> 8) + ballRadius;

                            sprite.paint(graphics, px, py, 0);
                            cursor += widths[j];
                        }
                    }
                }
            }
        }
        if (WheelGame.frameCounter == 10) {
            drawControls(graphics);
        } else {
            drawIdleSprite(graphics);
        }
        for (int i = 0; i < 72; i++) {
            int theta = i * 5 - wheelAngle;
            if (theta < 0) {
                theta += 360;
            }

            // Pegs are drawn only on the visible arc, 210 to 330 degrees inclusive. They are
            // skipped if off-screen or if they would sit under the bottom panel.
            if (theta < 210 || theta > 330) {
                continue;
            }

            int sinA = WheelGame.angleToSinTable(theta), cosA = WheelGame.sinFromDegrees(theta);
            short spriteHeight = chipSprites[0].regionHeight;
            int x = (Layout.pegRadius * sinA >> 8) + Layout.wheelCenterX,
                    y = (Layout.pegRadius * cosA >> 8) + ballRadius;

            if (x <= 0 || x >= 240 || y - spriteHeight >= Layout.panelY) {
                continue;
            }

            graphics.setColor(13092807);
            graphics.drawLine(x, y + 2, x, y + 4);

        }
        clipFull(graphics);
    }

    public int animFrame() {
        int frame = 0;
        if (angle % 5 == 0) {
            frame = 1;
        } else if (angle % 5 == 1) {
            frame = 2;
        }
        // bounceCount is fixed-point with 256 as one, so 768 or more forces frame 2 whatever the
        // angle.
        if (bounceCount >> 8 > 2) {
            frame = 2;
        }
        return frame;
    }

    public void drawIdleSprite(Graphics graphics) {
        int frame = animFrame();
        drawSprite(graphics, statBars, 46, 0, Layout.idleSpriteY, 0);
        if (Layout.viewBottom >= 169) {
        }
        arrowSprites[frame].paint(graphics, 0, Layout.pointerY, 0);
    }

    public void drawControls(Graphics graphics) {
        int frame = animFrame();
        int idx = WheelGame.totalWins;
        // idx is the win count, 0 to 2. It selects the centre texts, and its neighbors idx - 1 and
        // idx + 1 are drawn only where they exist.
        if (idx == 0) {
            if (WheelGame.drawMenu) {
                drawSprites(graphics, frameSprites, 0, 3, 0, Layout.controlsY, 0);
            }
        } else {
            drawSprites(graphics, frameSprites, 4, 5, 0, Layout.controlsY, 0);
            boolean menuOn = WheelGame.drawMenu;
            drawSprites(graphics, achievementTexts[idx - 1], 2, 5, 0, Layout.controlsY, 0);
            clipRegion(graphics);
        }

        if (!WheelGame.drawMenu && !WheelGame.hasFlag(32)) {
            graphics.setClip(Layout.leftClipX, Layout.leftClipY, Layout.leftClipWidth, Layout.leftClipHeight);
        }
        clipRegion(graphics);
        drawSprite(graphics, achievementTexts[idx], 25, 120, Layout.controlsY, 0);
        drawSprite(graphics, achievementTexts[idx], 25, 120, Layout.controlsY, 2);
        clipRegion(graphics);

        if (idx == 2) {
            if (WheelGame.drawMenu) {
                drawSprites(graphics, frameSprites, 0, 3, 240, Layout.controlsY, 2);
            }
        } else {

            if (!WheelGame.drawMenu) {
                graphics.setClip(Layout.rightClipX, Layout.rightClipY, Layout.rightClipWidth, Layout.rightClipHeight);
            }
            drawSprites(graphics, frameSprites, 4, 5, 240, Layout.controlsY, 2);
            drawSprites(graphics, achievementTexts[idx + 1], 2, 5, 240, Layout.controlsY, 2);
            clipRegion(graphics);
        }

        drawSprite(graphics, statBars, 40, 0, Layout.controlsY, 0);
        if (idx > 0) {
            // Each row of arrowSprites2D holds three groups of three frames: left neighbor at 0,
            // centre at 3, right neighbor at 6.
            arrowSprites2D[idx - 1][frame].paint(graphics, 0, Layout.controlsY, 0);
        }
        arrowSprites2D[idx][3 + frame].paint(graphics, 0, Layout.controlsY, 0);
        if (idx < 2) {
            arrowSprites2D[idx + 1][6 + frame].paint(graphics, 0, Layout.controlsY, 0);
        }
    }

    public void drawBoardSprite(Graphics graphics, int slot, int x, int y) {
        drawSprite(graphics, WheelGame.wheelEntryTable[slot], 0 + slot, x, y, 0);
    }

    public void drawChip(Graphics graphics, int slot) {
        drawBoardSprite(graphics, slot, chipX[slot], Layout.chipY);
    }

    public void drawTableBackground(Graphics graphics) {
        clipHalf(graphics);
        graphics.setColor(2141951);
        graphics.fillRect(0, Layout.skyTop, 240, Layout.tableSkyHeight);
    }

    public void drawBottomPanel2(Graphics graphics) {
        drawTableBackground(graphics);
        if (WheelGame.drawMenu || WheelGame.hasFlag(2)) {
            fillGradient(graphics, 0, Layout.skyGradientTop+Layout.skyGradientRows, 240, Layout.gradientHeight, 2141951, 27577);
            graphics.setColor(27577);
            graphics.fillRect(0, Layout.floorTop + Layout.skyGradientRows, 240, Layout.floorHeight);
            graphics.setColor(65793);
            graphics.fillRect(0, Layout.shadowTop + Layout.skyGradientRows, 240, Layout.shadowHeight);
        }
        clipHalf(graphics);
        int slot = 0, y = Layout.panelY - Layout.panelHeight - scrollY;
        drawBoardSprite(graphics, slot, Layout.scoreChipX,  y + 4);
        drawSprite(graphics, scoreTexts, 47, getScreenWidth() >> 1, y, 0);
    }

    public void drawCenteredText(Graphics graphics, String text) {
        setFont(WheelGame.wheelEntriesB);
        drawString(graphics, text, 120, Layout.messageY,
                WheelGame.defaultTextColor);
    }

    public void drawScoreLine(Graphics graphics) {
        drawHeaderBar(graphics);
        drawCenteredText(graphics, getText(170) + reserveCount);
    }

    public void drawCodeLine(Graphics graphics) {
        String label = "R S T L N E    ", code = "";
        boolean first = true;
        for (int i = 0; i < bonusSlots.length; i++) {
            // A negative slot value gives a char below 'A' and marks the slot as not yet filled.
            char letter = (char) ('A' + bonusSlots[i]);
            if (letter >= 'A') {
                code += letter;
            } else {
                // The first empty letter slot shows an underscore only while idleTimer2 is under
                // 300, giving a blinking cursor. Other empty slots show a space.
                if (first && WheelGame.idleTimer2 < 300) {
                    code += '_';
                    first = false;
                } else {
                    code += ' ';
                }
            }
            if (i < bonusSlots.length - 1) {
                code += ' ';
            }
        }
        setFont(WheelGame.wheelEntriesB);
        int fullWidth = 240;
        // The width is measured with underscores for every slot plus one, not with the actual
        // code, so the line stays at a fixed position as letters fill in.
        int width = stringWidth(label) + charWidth('_') * (bonusSlots.length + 1);


        drawString(graphics, label + code, fullWidth - width >> 1, Layout.messageY,
                WheelGame.textColor);
    }

    public void drawTimer(Graphics graphics) {
        // The countdown runs from 60 seconds in milliseconds. For example, scoreB 5000 gives 55
        // seconds, shown as "0:55", and scoreB 51000 gives "0:09".
        int totalSec = (60000 - WheelGame.scoreB) / 1000;
        int minutes = totalSec / 60;
        int seconds = totalSec % 60;
        String text = Integer.toString(seconds);
        if (seconds < 10) {
            text = "0" + text;
        }
        drawCenteredText(graphics, minutes + ":" + text);
    }

    public void drawAmount(Graphics graphics, int slot) {
        setFont(creditTexts[slot]);
        if (selectedIndex != slot) {
            int amount;
            // States 19 and 21 show the amount from column 12, and every other state uses column
            // 11. Zero or negative amounts are not drawn.
            if (WheelGame.frameCounter == 19 || WheelGame.frameCounter == 21) {
                amount = WheelGame.wheelValues[slot][12];
            } else {
                amount = WheelGame.wheelValues[slot][11];
            }
            if (amount > 0) {
                if (amount < 1000) {
                    drawString(graphics, "$" + amount, amountX[slot], Layout.amountY,
                            WheelGame.defaultTextColor);
                } else {
                    // Adding 1000 and dropping the first char pads the low part to three digits.
                    // For example, 1005 gives "005", shown as "$1,005". Only one comma is ever
                    // inserted.
                    String text = Integer.toString(amount % 1000 + 1000)
                            .substring(1);
                    drawString(graphics, "$" + amount / 1000 + "," + text, amountX[slot],
                            Layout.amountY, WheelGame.defaultTextColor);
                }
            }
        } else {
            // The selected slot shows an icon in place of its amount.
            drawSprite(graphics, menuIcons, 48, amountX[slot], Layout.amountY, 0);
        }
    }

    public void drawBetPanel(Graphics graphics) {
        clipFull(graphics);
        if (!WheelGame.drawMenu) {
            int y = Layout.panelY + Layout.panelSpriteOffset;
            menuIcons[2].paint(graphics, 0, y, 0);
        }
        drawLetterIndicator(graphics);
        int bonus = WheelGame.wheelValues[0][13];
        if (bonus > 0) {
            setSpriteValue(53, 3077, 1 + bonus - 1);
            drawSprite(graphics, bonusSprites, 53, 0, Layout.pointerY, 0);
        }
        for (int i = 0; i < WheelGame.activeWheelCount; i++) {
            drawChip(graphics, i);
        }
    }

    public void drawFunds(Graphics graphics) {
        // Funds are hidden when no time is left or in state 34, unless wheel mode 3 is in state
        // 19.
        if ((timeLimit <= 0 || WheelGame.frameCounter == 34)
                && (WheelGame.wheelMode != 3 || WheelGame.frameCounter != 19)) {
            return;
        }
        if (WheelGame.drawMenu || WheelGame.hasFlag(512) || WheelGame.wheelMode == 3) {
            int count = 4;
            drawSprite(graphics, bonusSprites, 54, 0, Layout.fundsTop + Layout.fundsRowHeight * count - 2, 0);
            setFont(coinSprites);
            int[] pts = new int[4];
            drawString(graphics, "$" + WheelGame.formatThousands(Math.max(0, timeLimit)),
                    Layout.fundsX, Layout.fundsTop + Layout.fundsRowHeight * count + 2, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
