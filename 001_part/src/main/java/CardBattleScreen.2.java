import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public class CardBattleScreen extends WheelGame implements DataListener {
	// flag bit in a tile's flags byte, also passed to the tile search
	private static final int TILE_CATEGORY = 2;

	// offsets inside a tileData entry
	private static final int TILE_MODE = 0;
	private static final int TILE_ACTION = 1;
	private static final int TILE_FLAG = 3;

	// number of bytes per tile in tileData
	public static final int TILE_SIZE = 4;

	public static int[] counterTable;

	public static Image background;

	public static AnimatedSprite[] cellSprites;
	public static AnimatedSprite[] bannerTexts;

	public static AnimatedSprite[] barSprites;
	public static AnimatedSprite[] aboutTexts;
	public static AnimatedSprite[] errorTexts;
	public static AnimatedSprite[] fontSet;

	private static final int STATE_SUBSCRIBETOKEN_LOOKUP = 41;

	private static final int STATE_PAUSE = 27;

	public boolean handleInput(boolean left, boolean right, boolean down, boolean up) {
		// These early checks return true and skip all the per-mode timers below for this call.
		if (WheelGame.wheelMode == 26) {
			setScreen(28);
			return true;
		}

		if (WheelGame.wheelMode == STATE_PAUSE) {
			resumeGame();
			WheelGame.pressedFlags |= 1;
			return true;
		}

		if (WheelGame.paused) {
			WheelGame.paused = updateTimer(49, WheelGame.frameDelta);
		}

		if (WheelGame.wheelMode == 25) {
			int currentTileIndex = WheelGame.currentTile * TILE_SIZE;
			byte lvType = WheelGame.tileData[currentTileIndex + TILE_ACTION];

			if (up) {
				setOption(6, 1026, 11);
				handleWheelKey(lvType, -1);
			} else if (down) {
				setOption(5, 1026, 10);
				handleWheelKey(lvType, 1);
			}

			updateTimer(5, WheelGame.frameDelta);
			updateTimer(6, WheelGame.frameDelta);

		}

		if (WheelGame.wheelMode == 19) {
			if (!updateTimer(31, WheelGame.frameDelta)) {
				if (WheelGame.currentLevelClass == 7) {
					setScreen(25);
				} else {
					setScreen(22);
				}
			}
		} else if (WheelGame.wheelMode == 18) {
			if (!updateTimer(30, WheelGame.frameDelta)) {
				WheelGame.idleTimer = 0;
				startScreenTransition(WheelGame.currentLevelClass,
						19);
			}
		} else if (WheelGame.wheelMode == 20 || WheelGame.wheelMode == 21) {
			if (WheelGame.idleTimer > 0 && !updateTimer(31, WheelGame.frameDelta)) {
				startScreenTransition(WheelGame.currentLevelClass,
						15);
			}
		} else if (WheelGame.wheelMode == 15) {
			if (!updateTimer(30, WheelGame.frameDelta)) {
				setScreen(0);
			}
		} else if (WheelGame.wheelMode == 16) {
			if (WheelGame.idleTimer > 3 * 90) {
				enterLevelClass(WheelGame.currentLevelClass);
				return true;
			}
		} else if (WheelGame.wheelMode == 17) {
			if (WheelGame.idleTimer > 3 * 90) {
				startScreenTransition(WheelGame.currentLevelClass,
						15);
				return true;
			}
		} else if (WheelGame.wheelMode < 13) {
			if (WheelGame.wheelMode != 12) {
				// Each 75 ticks of idleTimer advance wheelMode by one until it reaches 12, with
				// any leftover kept. A large jump can advance several steps in one call.
				while (WheelGame.idleTimer > 75
						&& WheelGame.wheelMode != 12) {
					WheelGame.idleTimer -= 75;
					WheelGame.wheelMode++;
				}
			}

			int previousTile = WheelGame.currentTile;

			if (left) {
				WheelGame.currentTile = WheelGame.findPrevTile(WheelGame.currentTile,
						TILE_CATEGORY);

				// The slide screens (13 back, 14 forward) start only when the search actually
				// moved, so pressing at the first or last tile does nothing visible.
				if (previousTile != WheelGame.currentTile) {
					setScreen(13);
				}
			}

			if (right) {
				WheelGame.currentTile = WheelGame.findNextTile(WheelGame.currentTile,
						TILE_CATEGORY);

				if (previousTile != WheelGame.currentTile) {
					setScreen(14);
				}
			}
		} else if (WheelGame.wheelMode == 13 || WheelGame.wheelMode == 14) {
			updateTimer(41, WheelGame.frameDelta);
			updateTimer(42, WheelGame.frameDelta);
			updateTimer(43, WheelGame.frameDelta);
			updateTimer(44, WheelGame.frameDelta);
			updateTimer(45, WheelGame.frameDelta);

			if (!updateTimer(30, WheelGame.frameDelta)) {
				setScreen(12);
			}
		}

		// Level classes 3 and 7 also move the selection here. When wheelMode is also below 13, a
		// single press moves it twice: once above and once here.
		if (WheelGame.currentLevelClass == 3 || WheelGame.currentLevelClass == 7) {
			if (WheelGame.currentLevelClass == 7) {
				stepWheels();
			}

			if (left) {
				WheelGame.currentTile = WheelGame.findPrevTile(WheelGame.currentTile,
						TILE_CATEGORY);
			} else if (right) {
				WheelGame.currentTile = WheelGame.findNextTile(WheelGame.currentTile,
						TILE_CATEGORY);
			}
		}

		// Saves with savedVariant set to 1, then puts it back to 0 before loading level 3, so only
		// that one save sees the variant.
		if (WheelGame.currentLevel == 31) {
			savedVariant = 1;
			refreshSave(true);

			savedVariant = 0;

			loadLevel(3);
		}

		if (WheelGame.currentLevel == STATE_SUBSCRIBETOKEN_LOOKUP) {
			ownerIdentifier = WheelGame.subscriptionChecker
					.fetchResponse(subscriptionUrl);

			// requestAfterOwner is one-shot: it is cleared before the platform request, so a later
			// pass through this level builds the subscription request and goes on to level 32.
			if (requestAfterOwner) {
				requestAfterOwner = false;

				// Appends instanceIdentifier with '&' if purchaseUrl already has a query string
				// and with '?' otherwise, then adds ownerIdentifier.
				String v = new StringBuffer(String.valueOf(WheelGame.purchaseUrl))
						.append(
								WheelGame.purchaseUrl.indexOf("?") != -1 ? "&instanceIdentifier="
										: "?instanceIdentifier=")
						.append(WheelGame.instanceId).append("&ownerIdentifier=").append(
								ownerIdentifier).toString();

				System.out.println(v);

				platformRequest(v);
				showWaiting(3);
			} else {
				WheelGame.subscriptionChecker.buildRequestUrl(ownerIdentifier);

				loadLevel(32);
			}
		}

		if (WheelGame.currentLevel == 32
				&& (WheelGame.wheelMode == 23 || WheelGame.wheelMode == 22)) {
			WheelGame.subscriptionChecker.sendRequest();

			// The status category picks the next level together with introMode. For introMode 3,
			// categories 2 and 3 set demo mode and save the flags before loading.
			byte o = WheelGame.subscriptionChecker.statusCategory();

			if (o == 2) {
				if (WheelGame.introMode == 1 || WheelGame.introMode == 2) {
					loadLevel(33);
				} else if (WheelGame.introMode == 3) {
					WheelGame.isDemo = true;

					updateSaveFlags();
					loadLevel(34);
				}
			} else if (o == 1) {
				if (WheelGame.introMode == 1) {
					WheelGame.playMode = 2;
					WheelGame.activeWheelCount = 1;

					// The pending request type is set after loadLevel, so whatever loadLevel
					// leaves in these fields is overwritten.
					loadLevel(22);

					WheelGame.pendingRequestType = 1;
					WheelGame.pendingRequestTypeAlt = 1;
				} else if (WheelGame.introMode == 2) {
					loadLevel(22);

					WheelGame.pendingRequestType = 0;
					WheelGame.pendingRequestTypeAlt = 0;
				} else if (WheelGame.introMode == 3) {
					WheelGame.isDemo = false;
					loadLevel(0);
				}
			} else if (o == 3) {
				if (WheelGame.introMode == 1 || WheelGame.introMode == 2) {
					loadLevel(33);
				} else if (WheelGame.introMode == 3) {
					WheelGame.isDemo = true;
					updateSaveFlags();
					loadLevel(36);
				}
			}
		}

		// Demo mode rewrites these table entries on every call, so anything loaded into them
		// afterwards is patched again next frame.
		if (WheelGame.isDemo) {
			WheelGame.tileData[3] = 3;

			WheelGame.levelData[86] = 38;
			WheelGame.levelData[89] = 38;

			WheelGame.levelData[95] = 39;
			WheelGame.levelData[98] = 39;
		}

		return false;
	}

	public void onEnter() {
	}

	public void updateState() {
		switch (WheelGame.currentLevelClass) {

		case 0:

			if (WheelGame.wheelMode == 23 || WheelGame.wheelMode == 24) {
				setScreen(17);
			} else if (WheelGame.wheelMode < 18) {
				setScreen(0);
			} else if (WheelGame.wheelMode >= 18) {
				setScreen(20);
			}

			// If the current tile lacks the category bit in its flags byte, the selection moves to
			// the next tile that has it, so the menu never opens on an unselectable entry.
			if ((WheelGame.tileData[WheelGame.currentTile * TILE_SIZE + TILE_FLAG] & TILE_CATEGORY) == 0) {
				WheelGame.currentTile = WheelGame.findNextTile(WheelGame.currentTile,
						TILE_CATEGORY);
			}

			break;

		case 1:
			if (WheelGame.wheelMode >= 0 && WheelGame.wheelMode < 18) {
				setScreen(18);
			} else {
				setScreen(22);
			}

			useSprites(WheelGame.wheelEntriesB);

			WheelGame.textLines = findPrevTileCount(WheelGame.levelMinTile,
					WheelGame.levelMaxTile, 256);
			break;

		case 2:
			if (WheelGame.wheelMode >= 0 && WheelGame.wheelMode < 18) {
				setScreen(18);
			} else {
				if (WheelGame.wheelMode < 23) {
					setScreen(21);
				} else {
					setScreen(23);
				}
			}

			useSprites(WheelGame.wheelEntriesB);

			WheelGame.textLines = findPrevTileCount(WheelGame.levelMinTile,
					WheelGame.levelMaxTile, 256);
			break;

		case 3:
			setOption(5,
					1026, 12);
			setOption(6,
					1026, 13);
			if (WheelGame.wheelMode < 0) {
				setScreen(26);
			} else {
				setScreen(28);
			}

			if ((WheelGame.tileData[WheelGame.currentTile * TILE_SIZE + TILE_FLAG] & TILE_CATEGORY) == 0) {
				WheelGame.currentTile = WheelGame.findNextTile(WheelGame.currentTile,
						TILE_CATEGORY);
			}

			break;

		case 4:
			setScreen(29);
			useSprites(WheelGame.wheelEntriesB);

			WheelGame.textLines = findPrevTileCount(WheelGame.levelMinTile,
					WheelGame.levelMaxTile, 256);
			break;

		case 5:
			setScreen(18);

			initLabels();
			break;

		case 6:
			setScreen(18);

			buildMenuLabels();
			break;

		case 7:
			resetAllWheels();
			if (WheelGame.wheelMode == 22) {
				setScreen(25);
			} else {
				setScreen(18);
			}

			if (WheelGame.avatarNeeded) {
				markDirty();
			}

			break;

		case 8:
			if (WheelGame.wheelMode >= 0 && WheelGame.wheelMode < 18) {
				setScreen(18);
			} else {
				setScreen(21);
			}

			break;

		case 9:
			WheelGame.hasPendingRequest = false;
			setScreen(24);

			break;

		default:
			break;
		}

		// Only level class 0 keeps the paused flag; every other class clears it on entry.
		if (WheelGame.currentLevelClass != 0) {
			WheelGame.paused = false;
		}
	}

	public void setScreen(int targetWheelMode) {

		// Each target mode sets up the timers that handleInput later counts down; reaching zero on
		// timer 30 or 31 moves on to the next screen. wheelMode is assigned last, after the setup.
		switch (targetWheelMode) {
		case 13:
			setOption(30,
					2051, 2);
			setOption(41, 2051,
					18);
			setOption(42, 2051,
					18);
			setOption(43, 2051,
					14);
			setOption(44, 2051,
					15);
			setOption(45, 2051,
					21);
			break;

		case 14:
			setOption(30,
					2051, 1);
			setOption(41, 2051,
					20);
			setOption(42, 2051,
					17);
			setOption(43, 2051,
					16);
			setOption(44, 2051,
					19);
			setOption(45, 2051,
					19);
			break;

		case 15:
			setOption(30,
					2051, 3);
			break;

		case 18:
			setOption(30,
					2051, 4);
			break;

		case 19:
			setOption(31,
					2050, 0);
			break;

		case 20:
		case 21:
			setOption(31,
					2050, 1);
			break;

		case 0:
		case 12:
			setOption(30,
					2051, 0);
			setOption(42, 2051,
					11);
			setOption(43, 2051,
					12);
			setOption(44, 2051,
					13);

			// Modes 0 and 12 turn on the paused flag, which timer 49 clears in handleInput once it
			// runs out.
			WheelGame.paused = true;

			setOption(49,
					2050,
					2);
			break;

		case 25:

			setOption(5,
					1026, 10);
			// Timers 5 and 6 are advanced by 500 right after being set, so they start part-way
			// through rather than from zero.
			updateTimer(5, 500);
			setOption(6,
					1026, 11);
			updateTimer(6, 500);

			break;

		case 27:
			WheelGame.idleTimer = 0;
			break;

		default:
			break;
		}

		WheelGame.wheelMode = targetWheelMode;
	}

	/**
	 * Modes 12, 25 and 28 count as busy; every other mode, including the transitions, reports
	 * idle.
	 */
	public boolean isIdle() {
		if (WheelGame.wheelMode == 12
				|| WheelGame.wheelMode == 25 || WheelGame.wheelMode == 28) {
			return false;
		}

		return true;
	}

	public void showStartScreen() {
		setScreen(26);
	}

	public void showOptions() {
		setScreen(STATE_PAUSE);
	}

	public void showMainMenu() {
		setScreen(12);
	}

	public void drawTopPanel(Graphics g, int events) {
		int frameColor = 0xcde9f4;
		int innerColor = 0xb8c4ce;

		drawFramedRect(g, Layout.rectX, Layout.rectY
				+ events, Layout.rectW, Layout.rectH, frameColor, innerColor);

		drawSprite(g, bannerTexts, 29,
				Layout.panelX, 0 + events, 0);
	}

	public void drawSidePanel(Graphics g) {
		int events = 0;

		fillBackground(g);

		g.setColor(0xbed3df);

		int panelBase = Layout.panelBase;
		int lastY = counterTable[counterTable.length - 1];
		int eventY = 0;
		int[] bounds = new int[4];
		getSpriteBounds(
				bannerTexts, 36,
				Layout.boxX + 0,
				Layout.boxY + eventY,
				0, bounds);

		g.fillRect(bounds[0] + 1, bounds[1] + 1,
				bounds[2] - 2, bounds[3] - 2);

		drawSprite(g, bannerTexts, 36,
				Layout.boxX + 0,
				Layout.boxY + eventY,
				0);

		useSprites(WheelGame.wheelEntriesB);

		drawText(g, getText(1), Layout.boxX + 0,
				Layout.boxY
						- getLineHeight()
						+ eventY, WheelGame.defaultTextColor);

		drawProgressBar(g, 3, Layout.boxX + 0,
				Layout.boxY + getLineHeight() + eventY, WheelGame.lastInput, 13);
	}

	public void drawBottomPanel(Graphics g) {
		int events = 0;

		fillBackground(g);

		g.setColor(0xbed3df);

		int panelBase = Layout.panelBase;
		int lastY = counterTable[counterTable.length - 1];
		int eventY = 0;
		int[] bounds = new int[4];
		getSpriteBounds(
				bannerTexts, 36,
				Layout.boxX + 0,
				Layout.boxY + eventY,
				0, bounds);

		g.fillRect(bounds[0] + 1, bounds[1] + 1,
				bounds[2] - 2, bounds[3] - 2);

		drawSprite(g, bannerTexts, 36,
				Layout.boxX + 0,
				Layout.boxY + eventY,
				0);

		useSprites(WheelGame.wheelEntriesB);

		drawText(g, getText(1), Layout.boxX + 0,
				Layout.boxY
						- getLineHeight()
						+ eventY, WheelGame.defaultTextColor);

		drawProgressBar(g, 3, Layout.boxX + 0,
				Layout.boxY + getLineHeight() + eventY, WheelGame.pendingInput, 10);
	}

	public void drawProgressBar(Graphics g, int barIndex, int x, int y, int progress, int maxKeys) {
		drawSprite(g, WheelGame.wheelEntriesD, barIndex, x, y, 0);

		AnimatedSprite barSprite = WheelGame.wheelEntriesD[6];
		// Bar length scales to progress out of maxKeys; for example 5 of 10 with barWidth 100
		// gives 50. It is drawn in whole ticks of regionWidth starting from the centre minus half
		// the width, then the end cap is drawn where the last tick stopped.
		int barWidth = Layout.barWidth * progress / maxKeys;
		int totalTicks = barWidth / barSprite.regionWidth;
		int startX = x - (Layout.barWidth >> 1);

		for (int i = 0; i < totalTicks; i++) {
			barSprite.paint(g, startX, y, 0);

			startX += barSprite.regionWidth;
		}

		WheelGame.wheelEntriesD[10].paint(g, startX, y, 0);
	}

	public void drawScreen(Graphics g, boolean isDirty) {
		int events = 0;

		if (isDirty) {
			g.drawImage(background, 0, 0, WheelGame.textColor);

			if (WheelGame.isDemo) {
				aboutTexts[0].paint(g, 0, 0, 0);
			}

			// When the scroll extent exceeds the offset, the strip below the visible content is
			// blacked out.
			if (getScreenId() == 148) {
				if (Layout.scrollExtent > Layout.scrollOffset) {
					g.setColor(0x000000);
					g.fillRect(0, Layout.screenBottom
							- (Layout.scrollExtent - Layout.scrollOffset)
							+ 1, getScreenWidth(), Layout.screenBottom);
				}
			}
		}

		// A negative wheelMode draws only the background when dirty.
		if (WheelGame.wheelMode < 0) {
			return;
		}

		if (WheelGame.wheelMode >= 0
				&& WheelGame.wheelMode <= 25) {
			drawMain(g);
		} else if (WheelGame.wheelMode >= 26
				&& WheelGame.wheelMode <= 30) {
			drawHighlight(g, events);

			if (WheelGame.wheelMode == 28) {
				drawLevelPanel(g, isDirty,
						events);
			} else if (WheelGame.wheelMode == 29) {
				drawLevelStrip(g, false,
						events);
			}
		}
	}

	public void drawMenuItem(Graphics g, int y, int key, int action, int index) {
		String text = getText(key);
		boolean isStart = action == 1;

		if (isStart) {
			if (WheelGame.wheelMode == 28) {
				text += (WheelGame.soundPlayer.isEnabled() ? getText(43) : getText(44));
			} else {
				text += (WheelGame.soundPlayer.isEnabled() ? getText(45) : getText(46));
			}
		}

		// Action 1 shows the soundPlayer state and action 23 shows the soundOn flag. Mode 28 uses
		// a different pair of on/off texts.
		if (action == 23) {
			if (WheelGame.wheelMode == 28) {
				text += (WheelGame.soundOn ? getText(43) : getText(44));
			} else {
				text += (WheelGame.soundOn ? getText(45) : getText(46));
			}
		}

		int centerX = WheelGame.menuX + (WheelGame.menuWidth >> 1);

		if (index == WheelGame.currentTile) {
			drawSprite(g, bannerTexts,
					52, centerX, y, 0);

			// The arrow markers sit at the two ends of the measured text; class 7 swaps which
			// sprite goes on which side.
			int w = measureText(text) >> 1;
			int leftX = centerX - w;
			int rightX = centerX + w;

			if (WheelGame.currentLevelClass == 7) {
				drawSprite(g, bannerTexts, 5, leftX, y, 0);
				drawSprite(g, bannerTexts, 6, rightX, y, 0);
			} else {
				drawSprite(g, bannerTexts, 6, leftX, y, 0);
				drawSprite(g, bannerTexts, 5, rightX, y, 0);
			}
		}

		drawText(g, text, centerX, y, WheelGame.defaultTextColor);
	}

	public void drawMain(Graphics g) {
		int sx = Layout.cellStartX;
		int events = 0;
		if (WheelGame.wheelMode != 16
				&& WheelGame.wheelMode != 17) {
			if (WheelGame.wheelMode == 23) {
				drawTopPanel(g, events);
			} else {
				if (WheelGame.wheelMode == 24) {
					drawTopPanel(g, events);
					useSprites(WheelGame.wheelEntriesB);

					int offsetX = 0;
					drawText(g, getText(93), 120 + offsetX,
							Layout.titleY + Layout.messageOffset / 3
							+ events, WheelGame.defaultTextColor);

					// Loops every 2000 ticks of idleTimer, giving 0 to 99 against a maximum of
					// 100. Math.abs keeps a negative timer from producing negative progress.
					int progress = Math.abs(WheelGame.idleTimer % 2000) / 20;
					drawProgressBar(g, 3, 120 + offsetX,
							Layout.hintY + events, progress,
							100);

					WheelGame.hasPendingRequest = true;
					return;
				}

				if (WheelGame.wheelMode < 19) {
					for (int i = 0; i < 13; i++) {
						drawSprite(g, cellSprites, 30, sx, Layout.rowY
								+ events, 0);
						sx += Layout.cellStep;
					}

					if (WheelGame.paused) {
						drawSprite(g, barSprites, 49, 0, 0 + events,
								0);
					}
				} else {
					// One gauge step per 30 ticks. Modes 20 and 21 run the steps backwards, and
					// modes 22 and 25 hold at the full maxSteps.
					int ss = WheelGame.idleTimer / 30;

					if (WheelGame.wheelMode != 22 && WheelGame.wheelMode != 25) {
						if (WheelGame.wheelMode == 20 || WheelGame.wheelMode == 21) {
							ss = Layout.maxSteps - ss;
						}
					} else {
						ss = Layout.maxSteps;
					}

					int y = Layout.titleY + (ss * Layout.barStep) + events;
					int height = Layout.messageOffset + (ss * Layout.gaugeStep);

					if (ss >= 1) {
						height += Layout.gaugeGap;
					}

					// The clamp keeps the blend weight within 0 to 256, where (elapsed << 8) /
					// maxSteps reaches 256 at full; for example, halfway gives 128.
					int elapsed = Math.min(Math.max(0, ss), Layout.maxSteps);

					if (WheelGame.wheelMode == 21) {
						g.setColor(0xbed3df);
					} else {
						g.setColor(blendColor(0xbed3df, 0x003008,
								(elapsed << 8) / Layout.maxSteps));
					}

					// The frame is drawn only once the gauge is fully open; before that the area
					// is a plain fill.
					if (elapsed == Layout.maxSteps) {
						drawFramedRect(g, Layout.rectX, y + 0,
								Layout.rectW, height + 1, 0xcde9f4, 0xb8c4ce);
					} else {
						g.fillRect(Layout.rectX, y + 0, Layout.rectW, height + 1);
					}

					drawSprite(g, barSprites, 31,
							Layout.panelX, 0 + events, 0);
				}
			}
		} else {
			// Mode 16 fades in and mode 17 fades out, by the same 30-ticks-per-step count.
			int elapsed = WheelGame.idleTimer / 30;

			if (WheelGame.wheelMode == 17) {
				elapsed = Layout.maxSteps - elapsed;
			}

			g.setColor(blendColor(0xbed3df, 0x003008,
					(Math.min(Math.max(0, elapsed), Layout.maxSteps) << 8) / Layout.maxSteps));
			g.fillRect(Layout.rectX, Layout.rectY + events, Layout.rectW, Layout.rectH);
			drawSprite(g, bannerTexts, 29, Layout.panelX, 0 + events,
					0);
		}

		if (WheelGame.wheelMode == 25) {
			useSprites(fontSet);

			drawText(g, getText(WheelGame.currentLevelType),
					WheelGame.menuExtraA, WheelGame.menuExtraB + 0 + events,
					WheelGame.defaultTextColor);

			g.setColor(0x20aeff);
			g.fillRect(Layout.errX, Layout.errY + events, Layout.errW,
					Layout.errH);

			drawSprite(g, WheelGame.wheelEntryTable[0],
					0, Layout.iconX, Layout.iconY + events, 0);

			drawSprite(g, errorTexts, 37, Layout.panelX, 0 + events,
					0);

			drawLevelPanel(g, true, events);
			return;
		}

		if (WheelGame.isSpecialLevel) {

			if (WheelGame.wheelMode == 22 || WheelGame.wheelMode == 23) {
				useSprites(fontSet);

				if (WheelGame.currentLevelType > 0 && WheelGame.wheelMode != 23) {
					drawText(g,
							getText(WheelGame.currentLevelType),
							WheelGame.menuExtraA,
							WheelGame.menuExtraB + 0 + events,
							WheelGame.defaultTextColor);
				}

				drawLevelStrip(g,
						(WheelGame.wheelMode != 23), events);
			}
			return;
		}

		useSprites(WheelGame.wheelEntriesC);

		if (WheelGame.wheelMode > 14) {
			return;
		}

		int previousTile = WheelGame.findPrevTile(WheelGame.currentTile,
				TILE_CATEGORY);

		int nextTile = WheelGame.findNextTile(WheelGame.currentTile,
				TILE_CATEGORY);

		// The arrow sprites shift by one pixel in the direction of the slide animation (13 moves
		// back, 14 moves forward).
		int prevOffset = (WheelGame.wheelMode == 13 ? -1 : 0) + 0;
		int nextOffset = (WheelGame.wheelMode == 14 ? 1 : 0) + 0;

		// Both the tile search and this comparison treat getting the same tile back as meaning
		// there is no neighbour in that direction, so the alternate arrow sprite is drawn.
		if (previousTile == WheelGame.currentTile) {
			drawSprite(g, cellSprites, 33,
					Layout.panelX, prevOffset + events, 0);
		} else {
			drawSprite(g, cellSprites, 32,
					Layout.panelX, prevOffset + events, 0);
		}

		if (nextTile == WheelGame.currentTile) {
			drawSprite(g, cellSprites, 35,
					Layout.panelX, nextOffset + events, 0);
		} else {
			drawSprite(g, cellSprites, 34,
					Layout.panelX, nextOffset + events, 0);
		}

		int type = WheelGame.currentTile * TILE_SIZE;

		String[] labels = { "", "", getText(WheelGame.tileData[type
				+ TILE_MODE]), "", "" };

		if (WheelGame.tileData[type + TILE_ACTION] == 1) {
			labels[2] += (WheelGame.soundPlayer.isEnabled() ? getText(45) : getText(46));
		}

		if (WheelGame.tileData[type + TILE_ACTION] == 23) {
			labels[2] += (WheelGame.soundOn ? getText(45) : getText(46));
		}

		// fill the two slots above the current tile with the nearest visible tiles
		int type1 = 1;
		int type3 = 0;
		int segIdx;

		// Slots are filled upward from label index 1 toward 0; segIdx is the distance back from
		// the current tile. Each tile whose flags byte is neither 1 nor 3 bumps type3 and is
		// skipped, so the next visible tile lands in the same slot. With type1=1 and type3=0 the
		// first probe is one tile back.
		do {
			segIdx = 2 + type3 - type1;

			if (WheelGame.currentTile - segIdx >= WheelGame.levelMinTile) {
				byte flags = WheelGame.tileData[type - segIdx * TILE_SIZE
						+ TILE_FLAG];

				if (flags != 1 && flags != 3) {
					type3++;
				} else {
					labels[type1] = getText(WheelGame.tileData[type
							- segIdx * TILE_SIZE + TILE_MODE]);
					if (WheelGame.tileData[type - segIdx * TILE_SIZE
							+ TILE_ACTION] == 1) {
						labels[type1] += (WheelGame.soundPlayer.isEnabled() ? getText(45) : getText(46));
					}

					if (WheelGame.tileData[type - segIdx * TILE_SIZE
							+ TILE_ACTION] == 23) {
						labels[type1] += (WheelGame.soundOn ? getText(45) : getText(46));
					}

					type1--;
				}
			}
		} while (type1 >= 0
				&& WheelGame.currentTile - segIdx >= WheelGame.levelMinTile);

		// and the two slots below it
		type1 = 3;
		type3 = 0;

		do {
			// Mirror of the upper loop. Slots 3 then 4 take the nearest visible tiles after the
			// current one, and the probe starts one tile ahead (3+0-2).
			segIdx = type1 + type3 - 2;

			if (WheelGame.currentTile + segIdx <= WheelGame.levelMaxTile) {
				byte flags = WheelGame.tileData[type + segIdx * TILE_SIZE
						+ TILE_FLAG];

				if (flags != 1 && flags != 3) {
					type3++;
				} else {
					labels[type1] = getText(WheelGame.tileData[type
							+ segIdx * TILE_SIZE
							+ TILE_MODE]);
					if (WheelGame.tileData[type + segIdx * TILE_SIZE
							+ TILE_ACTION] == 1) {
						labels[type1] += (WheelGame.soundPlayer.isEnabled() ? getText(45) : getText(46));
					}

					if (WheelGame.tileData[type + segIdx * TILE_SIZE
							+ TILE_ACTION] == 23) {
						labels[type1] += (WheelGame.soundOn ? getText(45) : getText(46));
					}

					type1++;
				}
			}
		} while (type1 <= 4
				&& WheelGame.currentTile + segIdx <= WheelGame.levelMaxTile);

		int firstDraw = 1;
		int lastDraw = 3;

		if (WheelGame.wheelMode == 14) {
			firstDraw = 0;
		} else if (WheelGame.wheelMode == 14) {
			lastDraw = 4;
		}

		// While wheelMode counts up from 0 toward 12, one more column is revealed per mode step;
		// from 13 on, all 13 columns show.
		int ssC = Math.min(12, WheelGame.wheelMode);
		int cellX = Layout.cellStartX;

		for (int column = 0; column <= ssC; column++) {
			for (int s = firstDraw; s <= lastDraw; s++) {
				// Centres each label in the 13 columns: with a 5-character label the offset is
				// (13-5)>>1 = 4, so columns 4 to 8 show characters 0 to 4. A negative or too-large
				// index leaves that cell empty.
				int i = column - (13 - labels[s].length() >> 1);
				String label = labels[s];

				// Spaces get no cell sprite, and only the middle label (slot 2) gets its
				// characters drawn, and only while wheelMode is at most 12.
				if (i >= 0 && i < label.length() && label.charAt(i) != ' ') {
					drawSprite(g, cellSprites,
							41 + s, cellX
									+ Layout.cellIconX + 1, Layout.rowY + events,
							0);

					if (WheelGame.wheelMode <= 12 && s == 2) {
						drawChar(g, labels[2].charAt(i), cellX
								+ Layout.cellTextX, Layout.rowY + Layout.cellTextY
								+ events, WheelGame.defaultTextColor);
					}
				}
			}

			cellX += Layout.cellStep;
		}
	}
}
