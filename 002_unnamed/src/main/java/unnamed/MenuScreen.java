package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for scrollable dialog and menu screens.
 */

public abstract class MenuScreen extends Session {

	/**
	 * Bottom edge of the list area, set by layoutItems and read by drawScreen; it keeps its last
	 * value for base types that layoutItems does not handle.
	 */
	private int listBottom;
	
	/**
	 * Index into flags.slots and flags.layers for the slot panel; drawScreen and drawSaveNameUI
	 * read it without a bounds check, so it must stay below the length of both arrays.
	 */
	public static int currentSlot = 0;
	
	/**
	 * Calculate the list area for the given buffer and, for list
	 * screens, push a new scroll state entry.
	 *
	 * @param buffer The menu buffer to lay out
	 * @param previousBase The base type of the previously shown buffer
	 */
	public final void layoutItems(RecordBuffer buffer, int previousBase) {
		
		int footerHeight = getFont().getHeight() + 4;
		switch(buffer.getBase()) {
		case -10:
		case -3:
			this.listBottom = 320 - footerHeight - getIcon().getHeight();
			break;
		case -9:
		case -8: {
			int extraHeight = 0;
			if(hasItems() && buffer.getBase() == -9) {
				extraHeight = lines.length * (getFont().getHeight() + 3);
			}

			this.listBottom = 320 - footerHeight - getIcon().getHeight() - extraHeight;
			break;
		}
		case -5:
		case -4:
		case -2:
			this.listBottom = 320 - getIcon().getHeight() - footerHeight;
			break;
		default:
			break;
		}

		// Scroll state is cleared unless the previous screen was a base -1, -2, -4 or -5 screen.
		if(previousBase != -1 && previousBase != -2 && previousBase != -4 && previousBase != -5) {
			resetScroll();
		}

		// Only base types other than -1, -2, -4 and -5 get a scroll state entry; those four types
		// handle scrolling in drawList by the selected group instead.
		if(buffer.getBase() != -1 && buffer.getBase() != -2 && buffer.getBase() != -4 && buffer.getBase() != -5) {
			// One font height above and one below the list is kept free for the scroll hints.
			int available = this.listBottom - 2 * getFont().getHeight();
			int total = buffer.totalLength();
			int rowHeight = getFont().getHeight() + 3;
			// each scroll state entry occupies 8 shorts of the table
			int base = (count = Math.min(count + 1, 4)) << 3;
			if(rowHeight != 0) {
				// Example: available 200 and rowHeight 15 give 13 rows; with total 20 the stored
				// overflow is 7, and it goes negative when everything fits.
				short rows = (short) (available / rowHeight);
				table[base + 1] = rows;
				table[base + 2] = (short) (total - rows);
			} else {
				table[base + 2] = 0;
				table[base + 1] = 0;
			}
			table[base + 3] = (short) rowHeight;
			table[base + 4] = (short) total;
			// Entry index 0 is the current scroll position, which drawList multiplies by the row
			// height in entry index 3.
			table[base] = 0;
			table[base + 5] = 0;
			table[base + 7] = 0;
			table[base + 6] = 0;
		}
	}

	/**
	 * Render a dialog or menu screen with its title and item list.
	 *
	 * Draws the background, header, list of items with highlight
	 * support, and for certain screen IDs additional content such
	 * as the slot grid, the slot name panel and layer images.
	 *
	 * @param g The Graphics context to render on
	 * @param buffer The menu buffer containing the list data
	 * @param screenId The screen ID
	 */
	public final void drawScreen(Graphics g, RecordBuffer buffer, int screenId) {
		// Reset the clip first, since drawSaveNameUI and drawList leave a narrower clip behind.
		g.setClip(0, 0, 240, 320);
		switch(buffer.getBase()) {
		case -10:
		case -3: {
			int top = this.drawHeader(g);
			if(buffer.getNames() != null) {
				int namesHeight = buffer.getNames().length * (getSmallFont().getHeight() + 3) + 3;
				g.setColor(16777215);
				top += 3;

				for(int n = 0; n < buffer.getNames().length; ++n) {
					// Anchor 17 is HCENTER|TOP, so each name is centred on x = 120; every name is
					// drawn at the same y, one over another.
					getSmallFont().drawChars(g, buffer.getNames()[n], 0, buffer.getNames()[n].length, 120, 3 + (namesHeight - getSmallFont().getHeight() >> 1), 17);
				}
			}

			int textHeight;
			// Caps the text block at visibleRows() so a long group is centred by the height that
			// is actually drawn; the trailing -3 drops the gap after the last line.
			if(buffer.getGroups()[0].length > visibleRows()) {
				textHeight = visibleRows() * (getFont().getHeight() + 3) - 3;
			} else {
				textHeight = buffer.getGroups()[0].length * (getFont().getHeight() + 3) - 3;
			}

			int textTop;
			// Screens 54, 55, 59 and 60 start the text at the header top instead of centring it in
			// the list area.
			if(screenId != 55 && screenId != 54 && screenId != 59 && screenId != 60) {
				textTop = (this.listBottom - textHeight) / 2;
			} else {
				textTop = top;
			}

			if(screenId != 55) {
				drawLines(g, getFont(), buffer.getGroups()[0], 3, textTop + getIcon().getHeight(), 234, highlight(), visibleRows(), true);
			} else {
				drawLines(g, getFont(), buffer.getGroups()[0], 3, textTop, 234, highlight(), visibleRows(), true);
			}

			int hintX = 240 - getFont().charsWidth(getLeftHints(), 0, getLeftHints().length);
			int upHintY = getIcon().getHeight() + 3;
			int downHintY = top + this.listBottom - getFont().getHeight();
			if(!hasTop()) {
				getFont().drawChars(g, getLeftHints(), 0, getLeftHints().length, hintX, upHintY, 20);
			}

			if(!hasBottom()) {
				getFont().drawChars(g, getRightHints(), 0, getRightHints().length, hintX, downHintY, 36);
			}

			if(screenId == 57 || screenId == 58) {
				int variant = GameFlags.variant;
				GameEngine engine = (GameEngine) this;
				SceneLayer layer = engine.flags.layers[0];
				// 212 is subtracted from the footer top; it matches the offset used for screen 55
				// below.
				layer.render(g, 7, 320 - (getFont().getHeight() + 4 + 3) - 212, true);
				int textX = 7 + layer.slideLimit;
				// Variant 5 uses table entry 130 for the side text and all other variants use 128.
				int entry = variant != 5 ? 128 : 130;
				int textWidth = 234 - textX;
				char[][] wrapped = TextResource.formatText(getFont(), getEntry(entry, getTable(), 0), textWidth, null);
				drawLines(g, getFont(), wrapped, textX, engine.getIcon().getHeight() + getFont().getHeight(), textWidth, highlight(), visibleRows(), textX == 0);
				SceneRenderer overlayRenderer = this.sceneRenderer;
				if(overlayRenderer != null) {
					overlayRenderer.draw(g, 0, engine.getHeight());
				}

				SceneRenderer[] extraRenderers = GameEngine.current.sceneRenderers;
				if(extraRenderers != null) {
					for(int n = 0; n < extraRenderers.length; ++n) {
						SceneRenderer renderer = extraRenderers[n];
						if(renderer != null) {
							renderer.draw(g, renderer.getX(), engine.getHeight() + renderer.getY());
						}
					}
				}
			}

			if(screenId != 54 && screenId != 59 && screenId != 60) {
				if(screenId == 55) {
					SceneLayer layer = ((GameEngine) this).flags.layers[1];
					layer.showCaption = false;
					int footerHeight = getFont().getHeight() + 4 + 3;
					layer.render(g, 240 - layer.slideLimit >> 1, 320 - footerHeight - 212, false);
				}
			} else {
				Image cell = JarResources.load("/scrdark.png");
				GameFlags flags = ((GameEngine) this).flags;
				int slotsX = 120 - (cell.getWidth() >> 1) * 3;
				SaveSlot slot = flags.slots[currentSlot];
				int mode = flags.layers[currentSlot].mode;
				// Screens 59 and 60 always show slot 0 and slot 1 with modes 0 and 1, whatever
				// currentSlot holds.
				if(screenId == 59 || screenId == 60) {
					mode = screenId == 59 ? 0 : 1;
					slot = screenId == 59 ? flags.slots[0] : flags.slots[1];
				}

				this.drawSlots(g, slot, slotsX, textTop);
				this.drawSaveNameUI(g, mode);
			}

			char[] title = GameEngine.showLabels ? titleText : null;
			drawTitles(g, title, footerText);
			return;
		}
		case -9:
		case -8:
		case -5:
		case -4:
		case -2: {
			int top = this.drawHeader(g);
			Image icon;
			int headerHeight;
			if((icon = getIcon()) != null) {
				headerHeight = 0 + icon.getHeight();
			} else {
				headerHeight = 0 + getSmallFont().getHeight();
			}

			if(buffer.getNames() != null) {
				for(int n = 0; n < buffer.getNames().length; ++n) {
					// 273 is HCENTER|BOTTOM; drawChars is used with the anchor values of Graphics.
					getSmallFont().drawChars(g, buffer.getNames()[n], 0, buffer.getNames()[n].length, 120, 3 + (headerHeight - getSmallFont().getHeight() >> 1), 273);
				}
			}

			if(buffer.getGroups() != null) {
				top = this.drawList(g, buffer, this.listBottom, top, getFont());
			}

			if(buffer.getBase() == -9) {
				int lineY = top + this.listBottom;

				for(int n = 0; n < lines.length; ++n) {
					getFont().drawChars(g, lines[n], 0, lines[n].length, 120, lineY, 273);
					lineY += getFont().getHeight() + 3;
				}
			}
			break;
		}
		case -7: {
			g.setColor(16777215);
			g.fillRect(0, 0, 240, 320);
			if(showFooter) {
				// Lines are stacked upward from the bottom edge; rows are spaced by font height
				// only, so any group longer than visibleRows() starts above the visible start.
				int linesY = 320 - getFont().getHeight() * buffer.getGroups()[0].length;
				drawLines(g, getFont(), buffer.getGroups()[0], 0, linesY, 240, highlight(), visibleRows(), true);
			}

			char[] title = GameEngine.showLabels ? titleText : null;
			drawTitles(g, title, footerText);
			return;
		}
		case -6: {
			Image background;
			if((background = this.getBackgroundImage()) != null) {
				// Anchor 20 is TOP|LEFT, so the half-size offsets centre the image on 120,160, the
				// middle of a 240x320 screen.
				g.drawImage(background, 120 - background.getWidth() / 2, 160 - background.getHeight() / 2, 20);
			}

			if(showFooter) {
				char[][] footerLines = buffer.getGroups()[0];
				int linesY = 320 - getFont().getHeight() * footerLines.length;
				drawLines(g, getFont(), footerLines, 0, linesY, 240, highlight(), visibleRows(), true);
			}

			char[] title = GameEngine.showLabels ? titleText : null;
			drawTitles(g, title, footerText);
			return;
		}
		default:
			break;
		}

	}

	/**
	 * Draw the grid of ten slot cells with their marks and scores,
	 * followed by the total.
	 *
	 * @param g Graphics context
	 * @param slot Slot whose values are shown
	 * @param x Left X coordinate of the grid area
	 * @param y Top Y coordinate of the grid area
	 */
	private void drawSlots(Graphics g, SaveSlot slot, int x, int y) {
		GameEngine engine = (GameEngine) this;
		TextMeasure font = engine.getNarrowFont();
		Image cell = JarResources.load("/scrdark.png");
		char[] markChars = slot.marks != null ? slot.marks.toCharArray() : null;
		int markIndex = -1;
		int rowStartX = x;
		// The grid starts 55 px right of the given x; each row of three cells restarts at that
		// same column.
		x += 55;
		y += 5;
		for(int n = 0; n < 10; ++n) {
			// Each cell advances markIndex by 2 and then by one more per mark, so cells 1 to 9 use
			// marks 2-3, 6-7, ... 34-35 and cell 10 uses 37, 38, 39; marks must hold at least 40
			// chars.
			markIndex += 2;
			if(n == 9) {
				// The tenth cell uses a wider image with three mark positions instead of two.
				g.drawImage(JarResources.load("/scr10d.png"), x, y, 20);
				char[] number = Integer.toString(n + 1).toCharArray();
				font.drawChars(g, number, 0, number.length, x + 27, y + 15, 33);
				if(markChars != null) {
					font.drawChars(g, markChars, markIndex, 1, x + 13, y + 29, 40);
					markIndex++;
					font.drawChars(g, markChars, markIndex, 1, x + 30, y + 29, 40);
					markIndex++;
					font.drawChars(g, markChars, markIndex, 1, x + 46, y + 29, 40);
				}
			} else {
				g.drawImage(cell, x, y, 20);
				font.drawChars(g, Integer.toString(n + 1).toCharArray(), 0, 1, x + (cell.getWidth() >> 1), y + 15, 33);
				if(markChars != null) {
					markIndex++;
					font.drawChars(g, markChars, markIndex, 1, x + 13, y + 29, 40);
					markIndex++;
					font.drawChars(g, markChars, markIndex, 1, x + 30, y + 29, 40);
				}
			}

			int score;
			// A score of -1 means the cell has no score and nothing is drawn.
			if((score = slot.scores[n]) != -1) {
				char[] digits = Integer.toString(score).toCharArray();
				font.drawChars(g, digits, 0, digits.length, x + (n == 9 ? 37 : 28), y + 41, 40);
			}

			// three cells per row
			if((n + 1) % 3 == 0 && n != 0) {
				x = rowStartX + 55;
				y += cell.getHeight() + 5;
			} else {
				x += cell.getWidth() + 3;
			}
		}

		// After the loop, x is one cell step past the tenth cell; the total panel sits 15 px
		// further right.
		x += 15;
		g.drawImage(JarResources.load("/scrttl.png"), x, y, 20);
		int labelY = y + 5;
		char[] label = engine.getEntry(8, engine.getTable(), 0);
		font.drawChars(g, label, 0, label.length, x + 26, labelY, 17);
		// A total of zero or below is shown as 0.
		char[] totalChars = slot.total() > 0 ? Integer.toString(slot.total()).toCharArray()
				: Integer.toString(0).toCharArray();
		font.drawChars(g, totalChars, 0, totalChars.length, x + 26, labelY + font.getHeight(), 17);
	}

	/**
	 * Draw the slot name panel, the switch arrows and the framed
	 * layer image.
	 *
	 * @param g Graphics context
	 * @param mode Index of the layer drawn inside the frame
	 */
	private void drawSaveNameUI(Graphics g, int mode) {
		GameEngine engine = (GameEngine) this;
		g.setColor(5544899);
		g.fillRect(7, 220, 101, 60);
		// the name and the switch hint in white: TextMeasure draws in the current colour
		g.setColor(16777215);
		String name = engine.flags.layers[currentSlot].caption;
		if(name == null) {
			name = engine.getDefaultName();
		}
		// Switches to the narrow font when the name is wider than the 101 px panel in the normal
		// font.
		TextMeasure font = 101 < engine.getFont().charsWidth(name.toCharArray(), 0, name.length()) ? engine.getNarrowFont() : engine.getFont();
		if(engine.flags.layers[currentSlot].mode == 1) {
			// split the name into two lines at the first space
			int space;
			// 32 is the space character; the second line keeps that leading space.
			char[] firstLine = (space = name.indexOf(32)) == -1 ? name.toCharArray()
					: name.substring(0, space).toCharArray();
			char[] secondLine = space == -1 ? null : name.substring(space).toCharArray();
			font.drawChars(g, firstLine, 0, firstLine.length, 57, 220, 17);
			if(secondLine != null) {
				font.drawChars(g, secondLine, 0, secondLine.length, 57, 220 + getFont().getHeight(), 17);
			}
		} else {
			char[] nameChars = name.toCharArray();
			if(101 < font.charsWidth(nameChars, 0, name.length())) {
				// With a too-wide name, this keeps the first 6 chars plus an ellipsis.
				nameChars = name.substring(0, Math.min(6, name.length())).concat("...").toCharArray();
			}

			font.drawChars(g, nameChars, 0, nameChars.length, 57, 220, 17);
		}

		// Switch arrows and their hint appear only when more than one slot exists.
		if(GameFlags.slotCount > 1) {
			char[] hint = engine.getEntry(7, engine.getTable(), 0);
			int hintHeight = font.getHeight() - 1;
			font.drawChars(g, hint, 0, hint.length, 57, 220 + (60 - hintHeight), 17);
			// Anchor 6 is VCENTER|LEFT and 10 is VCENTER|RIGHT, placing the arrows at the panel's
			// two edges.
			g.drawImage(engine.getImage(130), 7, 280 - (hintHeight >> 1), 6);
			g.drawImage(engine.getImage(131), 108, 280 - (hintHeight >> 1), 10);
		}

		g.setColor(5880818);
		// Three nested rectangles drawn from outside in form two 1 px borders around the layer
		// frame.
		g.fillRect(5, 75, 104, 129);
		g.setColor(5544899);
		g.fillRect(6, 76, 102, 127);
		g.setColor(4158610);
		g.fillRect(7, 77, 100, 125);
		// The clip is narrowed to the frame so the layer cannot draw outside it; drawScreen resets
		// it on the next frame.
		g.setClip(7, 77, 100, 125);
		SceneLayer layer = engine.flags.layers[mode];
		layer.showCaption = false;
		layer.render(g, 7, 14, true);
	}

	/**
	 * Draw the dialog frame: header, content area and footer panel.
	 * Titles are only drawn on the opening screen (-4096).
	 * 
	 * @param g Graphics context
	 * @return Y coordinate where the content area begins
	 */
	public final int drawHeader(Graphics g) {
		int headerBottom = this.getTopOffset(g);
		// Example: a header ending at 20 gives a content top of 26, leaving two 3 px border
		// strips.
		int contentTop = 3 + (headerBottom + 3);
		int footerHeight = getFont().getHeight() + 4;
		g.setColor(5880818);
		g.fillRect(0, headerBottom, 240, 320);
		g.setColor(5544899);
		g.fillRect(0, contentTop, 240, 320 - contentTop - footerHeight);
		g.setColor(4158610);
		g.fillRect(3, contentTop + 3, 234, 320 - contentTop - footerHeight - 6);
		g.fillRect(0, 320 - (footerHeight - 4), 240, footerHeight);
		char[] title = GameEngine.current.getScreenId() == -4096 && GameEngine.showLabels ? titleText : null;
		char[] footer = GameEngine.current.getScreenId() == -4096 ? footerText : null;
		drawTitles(g, title, footer);
		return contentTop;
	}

	/**
	 * Draw the groups of a list buffer on screen.
	 *
	 * Handles scrolling for lists with more rows than fit, highlights
	 * the selected group and draws the scroll hints.
	 *
	 * @param g Graphics context for drawing
	 * @param buffer Buffer containing the groups to display
	 * @param height Height available for the list area
	 * @param top Y coordinate of the list area
	 * @param font Font to use for rendering
	 * @return Y coordinate after the last group drawn
	 */
	private int drawList(Graphics g, RecordBuffer buffer, int height, int top, TextMeasure font) {
		int available = height - 2 * font.getHeight();
		int y = top + font.getHeight();
		boolean showUp = false;
		boolean showDown = false;
		int rows = available / (font.getHeight() + 3);
		int total = buffer.totalLength();
		g.clipRect(0, y, 240, rows * (font.getHeight() + 3) - 3);
		if(buffer.getBase() != -8 && buffer.getBase() != -9) {
			if(total > rows) {
				// Element 7 of the first slot's int array is read as the index of the selected
				// group.
				int selected = ((int[]) buffer.slots[0])[7];
				int selectedY = (font.getHeight() + 3) * selected;
				showDown = true;
				showUp = true;
				// keep the selected group centred once it passes the middle
				if(selectedY > available / 2) {
					// Example: selected 10 with 8 rows gives first row 6; the scroll is then
					// limited to (total - rows) rows, so the end of the list stays at the bottom.
					int firstRow = selected - rows / 2;
					int halfGroup = (buffer.getGroups()[buffer.getOffset()].length - 1) * (font.getHeight() + 3) / 2;
					int scroll = (font.getHeight() + 3) * firstRow + halfGroup;
					int maxScroll = (total - rows) * (font.getHeight() + 3);
					if(scroll < maxScroll) {
						y -= scroll;
					} else {
						y -= maxScroll;
					}
				}
			}
		} else {
			int base = count << 3;
			// Base -8 and -9 lists scroll by the position stored in the current scroll state entry
			// times its row height.
			y -= table[base] * table[base + 3];
			if(!hasTop()) {
				showUp = true;
			}

			if(!hasBottom()) {
				showDown = true;
			}
		}

		for(int n = 0; n < buffer.getGroups().length; ++n) {
			boolean highlighted = buffer.getOffset() == n && buffer.getBase() == -2;
			if(buffer.getBase() == -8 || buffer.getBase() == -9) {
				// n is never -1, so lists with base -8 or -9 never draw a highlight.
				highlighted = n == -1;
			}

			int widest = 0;

			for(int k = 0; k < buffer.getGroups()[n].length; ++k) {
				widest = Math.max(widest, font.charsWidth(buffer.getGroups()[n][k], 0, buffer.getGroups()[n][k].length));
			}

			if(highlighted) {
				int lineHeight = font.getHeight();
				int rowY = y;
				// The highlighted group is drawn black on white.
				g.setColor(16777215);

				for(int k = 0; k < buffer.getGroups()[n].length; ++k) {
					g.fillRect(3, rowY, 234, lineHeight);
					rowY += font.getHeight();
				}
			}

			g.setColor(highlighted ? 0 : 16777215);
			int rowY = y;

			for(int k = 0; k < buffer.getGroups()[n].length; ++k) {
				font.drawChars(g, buffer.getGroups()[n][k], 0, buffer.getGroups()[n][k].length, 120, rowY, 17);
				rowY += font.getHeight();
			}

			y += buffer.getGroups()[n].length * (font.getHeight() + 3);
		}

		// The clip from the top of drawList is dropped so the scroll hints can draw outside the
		// list area.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		if(showUp) {
			int hintX = 240 - font.charsWidth(getLeftHints(), 0, getLeftHints().length);
			font.drawChars(g, getLeftHints(), 0, getLeftHints().length, hintX, top, 20);
		}

		if(showDown) {
			int hintX = 240 - font.charsWidth(getRightHints(), 0, getRightHints().length);
			int hintY = top + height - font.getHeight();
			font.drawChars(g, getRightHints(), 0, getRightHints().length, hintX, hintY, 36);
		}

		return y;
	}

	/**
	 * Wrap text to fit the dialog text area width (230 pixels).
	 *
	 * @param text Raw text to wrap
	 * @param target Optional array passed on to the wrapper
	 * @return Pre-wrapped lines
	 */
	public final char[][] wrapText(char[] text, char[][] target) {
		return TextResource.formatText(getFont(), text, 230, target);
	}

	/**
	 * Draw pre-wrapped text lines with optional center alignment.
	 *
	 * @param g Graphics context for drawing
	 * @param font Font to use for rendering text
	 * @param text Pre-wrapped text lines to draw
	 * @param x Left X coordinate of the text area
	 * @param y Starting Y coordinate for the first line
	 * @param width Width of the text area in pixels
	 * @param first Starting line to draw from within the array
	 * @param maxLines Maximum number of lines to draw
	 * @param center Whether to center each line horizontally
	 * @return Y coordinate after the last line drawn
	 */
	protected static int drawLines(Graphics g, TextMeasure font, char[][] text, int x, int y, int width, int first, int maxLines, boolean center) {
		int length = text.length;
		int lineY = y;
		int index = first;

		for(int drawn = 0; index < length && drawn < maxLines; ++drawn, ++index) {
			int lineX = x;
			if(center) {
				// Centring shifts each line by half the unused width; the shift is negative for a
				// line wider than width.
				lineX = x + (width - font.charsWidth(text[index], 0, text[index].length) >> 1);
			}

			font.drawChars(g, text[index], 0, text[index].length, lineX, lineY, 20);
			lineY += font.getHeight() + 3;
		}

		return lineY;
	}

	/**
	 * Draw a word-wrapped text block, each line centered horizontally.
	 *
	 * @param g Graphics context
	 * @param font Font for rendering
	 * @param text Text to display
	 * @param x X offset (not used)
	 * @param y Starting Y coordinate
	 * @param width Text area width
	 * @param flag Not used
	 */
	public static void drawWrappedText(Graphics g, TextMeasure font, char[] text, int x, int y, int width, boolean flag) {
		if(GameEngine.current != null) {
			char[][] wrapped = TextResource.formatText(font, text, width, null);
			drawLines(g, font, wrapped, 3, y, width, 0, wrapped.length, true);
			return;
		}
		// Nothing is drawn when there is no current engine.
		System.out.println("null canvas can't render wrapped text");
	}

	public abstract int getTopOffset(Graphics g);

	protected abstract Image getBackgroundImage();

}
