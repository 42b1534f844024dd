/*
 * Runs the play screen of a wheel-and-letter puzzle game on top of WheelGame. It loads assets a
 * step at a time, drives a menu state machine on wheelMode and a play state machine on
 * frameCounter, and plays the computer opponents. It also paints the wheel, letter board and
 * message panel, reads an accelerometer shake as a spin, and builds a MIDI tick track for each
 * spin. setState enters a play state once, resetting timers and input flags, and updateState2 then
 * runs that state every frame, often calling setState again to move on. The board lives in shared
 * static arrays (cardFaces, cardStates, letterFlags) that the logic methods change and paintCards
 * draws.
 */
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Reads and writes much of WheelGame's static state directly (frameCounter, wheelMode,
 * wheelValues, choice, introTimer, inputFlags, heldFlags), so the order in which these methods set
 * it matters. As a DataListener it receives accelerometer samples in dataReceived.
 */
public class CardBattleScreen extends WheelGame implements DataListener {
    // Vertical slide offset of the bottom panel.
			public static int scrollY = 0;
    // The two wheel slots reserved for bonus symbols.
			public static int bonusSlotA = 6;
			public static int bonusSlotB = 20;
    // Wheel segment colors.
			public static final int[] colorPalette = new int[35];
			/**
			 * Four rows of per-segment color indexes, one per segment table. loadStage fills them
			 * and hourWeights groups them, so loadTables can copy one row into frameFlags.
			 */
			public static final byte[] trackDataA = new byte[24];
			public static final byte[] trackDataB = new byte[24];
			public static final byte[] trackDataC = new byte[24];
			public static final byte[] trackDataD = new byte[24];
			/**
			 * Four rows of per-segment values, read alongside trackDataA to D. Negative values (-1
			 * to -5) mark the segments that getHourCost and drawWheel handle apart from plain
			 * amounts.
			 */
			public static final short[] trackOffsetsA = new short[24];
			public static final short[] trackOffsetsB = new short[24];
			public static final short[] trackOffsetsC = new short[24];
			public static final short[] trackOffsetsD = new short[24];
			/**
			 * Row count of bufferRows, whose row i holds i + 1 bytes. recordHit and
			 * countExhaustedSlots clamp run sizes and shown counts to bufferCount - 1, so both
			 * stay valid indexes into it.
			 */
			public static int bufferCount = 10;
			/**
			 * recordHit and pickUnlockedCard clamp a run number to levelCount - 1, so every run
			 * past the eleventh shares the last entry of columnHidden and of the cardStats run
			 * odds.
			 */
			public static int levelCount = 12;
			public static int slotCount = 10;
    // Horizontal positions of the player chips and their amounts.
			public static final int[] chipX = new int[]{
						45, 120, 195
			};
			/**
			 * X of each wheel's amount text in drawAmount, indexed by wheel 0 to 2.
			 */
			public static final int[] amountX = new int[]{
						49, 119, 189
			};
			/**
			 * The dial button's four corner anchors (this one, anchorLeft, anchorTopRight and
			 * anchorRight) are interpolated by drawDialButton towards the wheel's entry in
			 * dialLayouts as its timer grows.
			 */
			public static final int[] anchorTopLeft = new int[]{
						110, 242
			};
			public static final int[] anchorLeft = new int[]{
						95, 128
			};
			public static final int[] anchorTopRight = new int[]{
						130, 242
			};
			public static final int[] anchorRight = new int[]{
						145, 128
			};
			/**
			 * Start point of the overlay sprite or value column in drawDialButton. labelPosB takes
			 * its place when the landed segment is bonusSlotB while flagB holds.
			 */
			public static final int[] labelPosA = new int[]{
						120, 148
			};
			public static final int[] labelPosB = new int[]{
						120, 156
			};
			public static final int[][] laneBounds = new int[][]{
						{
									74, 241
						},{
									120, 240
						},{
									166, 241
						}
			};
			/**
			 * Per-wheel end point for drawDialButton: that wheel's chipX with Layout.dialY, so the
			 * button closes in on the chip of the wheel that spun.
			 */
			public static final int[][] dialLayouts = new int[][]{
						{
									chipX[0], Layout.dialY
						},{
									chipX[1], Layout.dialY
						},{
									chipX[2], Layout.dialY
						}
			};
			/**
			 * X of the letter indicator in drawLetterIndicator, indexed by difficulty, which
			 * beginHandshake sets to the current wheel.
			 */
			public static final int[] letterRows = new int[]{
						80, 90, 165
			};
			/**
			 * Widths of the four move icons. drawSlots subtracts the shown ones from 240 to work
			 * out even gaps between them.
			 */
			public static final int[] iconSizes = new int[]{
						34, 57, 30, 32
			};
			/**
			 * drawBanner uses only its length: the last index, 8, is the number of 30-tick steps
			 * its animation clamps to.
			 */
			public static final int[] counterTable = new int[]{
						0, 1, 4, 7, 13, 17, 23, 29, 35
			};
			public static final int[] bonusLimits = new int[]{
						0, 66, 136
			};
			public static final int[] timeLimits = new int[]{
						60, 65, 65
			};
    // Radial spacing between the sprites of the lettered wedges.
			public static final int[] lineWidths = new int[]{
						0, 14, 12, 14, 13, 11, 11, 11
			};
			/**
			 * Radial spacing of the six sprites of a -2 segment in drawWheel, as lineWidths is for
			 * the eight sprites of a -1 segment.
			 */
			public static final int[] innerSteps = new int[]{
						0, 16, 18, 17, 14, 14
			};
	// Game data.
			public static byte[] cardScores = new byte[26];
			/**
			 * Seven letter indexes that tryPickCardA draws from by weight. In stage 5 outside game
			 * mode 3, setState(22) removes entries 1 to 6 from play before the final choice.
			 */
			public static byte[] digitBuffer = new byte[7];
			/**
			 * Seven letter indexes that tryPickCardB draws from by weight.
			 */
			public static byte[] stackRanks = new byte[7];
			/**
			 * Eleven thresholds that shouldPlayCard indexes by 10 * exhausted / columnIndex, so
			 * the index runs 0 to 10 as the share of given-up runs grows.
			 */
			public static byte[] nameBuffer = new byte[11];
			/**
			 * Triangular table built in loadStage, row i holding i + 1 bytes. countExhaustedSlots
			 * reads it as [run size][cells of the run already shown], with both clamped to 9.
			 */
			public static byte[][] bufferRows = new byte[bufferCount][];
			/**
			 * Groups the four offset rows so loadStage can read them in one loop and loadTables
			 * can pick one by level; hourWeights does the same for the color rows.
			 */
			public static short[][] hourTable = new short[][]{
						trackOffsetsA, trackOffsetsB, trackOffsetsC, trackOffsetsD
			};
			public static byte[][] hourWeights = new byte[][]{
						trackDataA, trackDataB, trackDataC, trackDataD
			};
			/**
			 * Milliseconds per particle step in updateParticles; time left over carries to the
			 * next frame in menuIndex.
			 */
			public static int maxEntries = 50;
			/**
			 * One flag per burst. Six bursts of 60 particles fill the 360-entry particle tables
			 * below, burst b using entries b * 60 to b * 60 + 59.
			 */
			public static boolean[] burstActive = new boolean[6];
			/**
			 * Particle x in 8.8 fixed point (pixels times 256). updateParticles copies it into
			 * arcTableA before adding the x velocity, so drawBursts can draw a trail from the old
			 * position.
			 */
			public static int[] particleX = new int[360];
			/**
			 * Particle y in 8.8 fixed point, paired with particleX; arcTableB keeps its value from
			 * the step before.
			 */
			public static int[] cosTable = new int[360];
			/**
			 * Previous x of each particle, where the dimmer trail in drawBursts starts.
			 */
			public static int[] arcTableA = new int[360];
			/**
			 * Previous y of each particle, paired with arcTableA.
			 */
			public static int[] arcTableB = new int[360];
			/**
			 * X velocity in 8.8 fixed point, fixed for the particle's whole life.
			 */
			public static int[] arcTableC = new int[360];
			/**
			 * Y velocity in 8.8 fixed point. updateParticles adds 32 to it every step, which pulls
			 * the particles down like gravity.
			 */
			public static int[] arcTableD = new int[360];
			/**
			 * Particle life, starting at 192 to 239 and falling by 3 per step. drawBursts draws a
			 * particle only while this is above 80 and uses it as the brightness.
			 */
			public static short[] angleShortTable = new short[360];
			/**
			 * Color bits per particle, bit 4 red, bit 2 green and bit 1 blue. spawnBurst always
			 * gives 1 to 7, so a particle is never black.
			 */
			public static byte[] angleByteTable = new byte[360];
			public int activeIndex;
			public static AnimatedSprite[] menuIcons;
			public static AnimatedSprite[] helpTexts;
			public static AnimatedSprite[] panelSprites;
			public static AnimatedSprite[] hotSprites;
			public static AnimatedSprite[] hotSpritesAlt;
			public static AnimatedSprite[] bonusSprites;
			public static AnimatedSprite[] coinSprites;
			public static AnimatedSprite[] hudCounters;
			public static AnimatedSprite[] headerImage;
			public static AnimatedSprite[] chipSprites;
			public static AnimatedSprite[] markerSprites;
			public static AnimatedSprite[][] arrowSprites2D;
			public static AnimatedSprite[] arrowSprites;
			public static AnimatedSprite[][] achievementTexts;
			public static AnimatedSprite[] footerSprites;
			public static AnimatedSprite[] dimFont;
			public static AnimatedSprite[][] creditTexts;
			public static AnimatedSprite[] creditTitles;
			public static AnimatedSprite[] statBars;
			public static AnimatedSprite[] scoreTexts;
			public static AnimatedSprite[] letterLabels;
			public static AnimatedSprite[] bannerTexts;
			/**
			 * Created by buildPackedRecord(120) in loadDataStage step 12 and refilled by
			 * writeScoreRecords before each spin's track is loaded into sound slot 8. releaseData
			 * drops it.
			 */
			public static byte[] packBuffer;
			/**
			 * The 52 board cells in row order, rows 12, 14, 14 and 12 cells wide, filled by
			 * parseCards. A 0 char marks an empty cell; any other char is shown, and only 'A' to
			 * 'Z' count as letters to guess.
			 */
			public static char[] cardFaces = new char[52];
			/**
			 * Letters typed while solving, one per cell. paintCards shows them for cells in state
			 * 10, and processTurn compares them with cardFaces.
			 */
			public static char[] cardAltLabels;
			/**
			 * Text before the ';' of the current puzzle line, built by parseCards and drawn in the
			 * status bar by paintStatus.
			 */
			public static String pendingText;
			/**
			 * How many cells hold each letter, counted by initLetterCounts. removeLetter and a
			 * missed guess set an entry to -1, which marks the letter as used for every picker and
			 * for the letter grid.
			 */
			public static byte[] letterFlags = new byte[26];
			/**
			 * Score banked per stage. It is saved in settingsData and listed by buildMenuLabels.
			 */
			public static int[] cardCounts = new int[6];
			/**
			 * Segment index the wheel stopped on, from getHourIndex. chooseNextAction, claimBonus
			 * and drawDialButton test it against the bonus slots and the special segment values.
			 */
			public int currentIndex;
			/**
			 * Value of the landed segment from getHourCost. -1 and -2 end the turn, -999 marks a
			 * consonant bought at baseValue, and setState(1) resets it to -1.
			 */
			public int lastResult;
			/**
			 * Amount drawn by drawFunds, which hides it at 0 or below. setupStage sets -1 except
			 * in stage 3, addToTimer grows it by positive segment values, and in game mode 3 state
			 * 20 recomputes it each draw.
			 */
			public int timeLimit = 5000;
			/**
			 * Prize picked by setupStage for the final stage; showPenalty adds it to player 0's
			 * total.
			 */
			public int pauseTicks;
			/**
			 * Display state of each cell. Bit 16 marks a cell to redraw and paintCards clears it,
			 * so 21, 25 and 26 are states 5, 9 and 10 with that bit. 0 is empty, 1 covered, 2 to 4
			 * intro frames, 5 a hidden letter, 6 picked but unshown, 7 and 8 flipping, 9 shown, 10
			 * a typed guess.
			 */
			public static byte[] cardStates = new byte[52];
	/** Wheel whose marker was last taken, or -1. */
			public int selectedIndex = -1;
			public static String message;
			public static String bodyText;
			public static String messageTitle;
			public static String bottomLabel;
			/**
			 * Lives in one-wheel play. setupStage sets 5, and loseLife takes one and ends the game
			 * when none are left.
			 */
			public static int reserveCount;
			/**
			 * Letter index 0 to 25 ('A' + selectedCard) chosen by the player or a computer.
			 * collectCard and drawLetterIndicator read it.
			 */
			public static int selectedCard;
			public static int previousPlayer;
			/**
			 * Wheel that starts the next stage. setupStage gives it to currentPlayer and then
			 * advances it, wrapping at activeWheelCount; processTurn sets it to the wheel that won
			 * stage 1.
			 */
			public static int bonusTimer;
			/**
			 * Stage 0 to 5 of a game. Reaching 6 in setupStage ends the game, and stage 5 is the
			 * final stage outside game mode 3.
			 */
			public static int stage = 0;
	// Game state
			public static boolean confirmPending;
			public static boolean cancelPending;
			/**
			 * Set while the wheel spins, in states 9 and 34. updateState2 then runs animation 51,
			 * and drawScene draws the wheel top over the spinning wheel.
			 */
			public static boolean gameOver = false;
			/**
			 * When set, processTurn adds timeLimit to the round score. setState(12) and state 12
			 * set it; setupStage clears it.
			 */
			public static boolean forcedEnd = false;
			/**
			 * Direction of the power meter ballY in states 2 and 22, flipping at 0 and at 100.
			 */
			public static boolean bounceUp = true;
			/**
			 * Value of the last segment that found a consonant. getAvailableMoves offers option 3
			 * only when it is above 0; beginRound and setupStage reset it to -1.
			 */
			public static int baseValue = -1;
			/**
			 * Set by collectCard when the last vowel is found (1) or the last consonant is found
			 * (2). setState(37) shows the matching message and clears it.
			 */
			public static int bonusKind = 0;
			/**
			 * Set in setState whenever currentPlayer is above 0, so wheels 1 and 2 take the
			 * computer code paths and wheel 0 is played by keys.
			 */
			public static boolean isGameOver = false;
			public static int cursorCell = 0;
			/**
			 * Number of distinct consonants still in play. collectCard decrements it, and
			 * getAvailableMoves needs it above 0 for spinning.
			 */
			public static int hintsB = 0;
			/**
			 * Number of distinct vowels still in play, the isSpecialSlot letters counted by
			 * initLetterCounts.
			 */
			public static int bonusCount = 0;
			public static int discardCount = 0;
			public static int comboCount = 0;
			/**
			 * Letter cells still hidden. initLetterCounts sets it to levelTimer, and removeLetter
			 * subtracts each found letter's cell count.
			 */
			public static int progress;
			/**
			 * Total letter cells in the puzzle, the 100% base for the computer odds and the game
			 * mode 3 time limit.
			 */
			public static int levelTimer;
			/**
			 * Board index being typed while solving, 100 once no cell is free. In state 0 it is
			 * the column step of the intro animation. setState resets it to 0.
			 */
			public static int cursor;
			public int cursorX = 0;
			public int cursorY = 0;
			public int drawSlotX;
			public int drawSlotY;
			public int dragDeltaX;
			public int dragDeltaY;
			/**
			 * Milliseconds not yet turned into wheel steps in states 9, 10 and 23. Each 50 ms
			 * moves the wheel once, and a select sets 20000 so the rest of the spin runs at once.
			 */
			public static int accelX = 0;
			/**
			 * paintStatus draws the header only when this is 7, and the puzzle text when it is not
			 * 0, 1 or 2.
			 */
			public static int accelY;
			/**
			 * Slide state of the message panel, together with active. fadeActive false with active
			 * true slides it shut, fadeActive true with active false slides it open, and both true
			 * means it is open.
			 */
			public static boolean fadeActive;
			public static boolean active;
			public static boolean finished;
			/**
			 * Milliseconds into the current slide. Once the panel is open it keeps counting up to
			 * 500, the time drawMessageText takes to type out a message.
			 */
			public static int fadeTime = 0;
			/**
			 * Panel height last drawn, copied from clipOffset by drawMessageText. drawScene uses
			 * it to repaint the strip a closing panel uncovers.
			 */
			public static int clipHeight;
			/**
			 * How far the message panel is open, from 0 to Layout.messageHeight. clipRegion
			 * shortens the clip by it.
			 */
			public static int clipOffset;
			/**
			 * Number of cells holding the chosen letter, from collectCard. State 14 pays 1000 for
			 * each of them.
			 */
			public static int cardFlips;
			/**
			 * In game mode 3, cleared when the funds run out or a solve fails. State 19 then calls
			 * showResult rather than starting the next stage.
			 */
			public static boolean flagX;
			/**
			 * Toggled between 0 and 1 each time animation 17 ends, choosing frame 14 or 13 for the
			 * next loop. loadDataStage resets it to 0.
			 */
			public static int ballX;
			/**
			 * Spin power from 0 to 100, from the meter in states 2 and 22 or from the shake
			 * strength. drawHeader shows it as a bar.
			 */
			public static int ballY = 0;
			/**
			 * Milliseconds gathered for the power meter. Each whole 15 ms moves it one step, and
			 * the remainder is kept for the next frame.
			 */
			public static int ballVx = 0;
			/**
			 * Wheel rotation in degrees, kept within 0 to 359 by subtracting 360.
			 */
			public static int angle = 0;
			/**
			 * Y of the wheel face centre: Layout.zoomedCenterY in state 10, Layout.faceCenterY
			 * otherwise.
			 */
			public static int ballRadius;
			/**
			 * Spin speed in degrees per 50 ms step with 8 fractional bits, so 10700 is about 41.8
			 * degrees per step.
			 */
			public static int bounceCount = 0;
			public static int hitCount = 0;
			/**
			 * Three wheels' 14 random odds from 0 to 99, drawn again each stage. Entry 0 feeds
			 * shouldPlayCard, entry 1 needsRestock, and entries 2 to 13 one run each, where -1
			 * marks a run countExhaustedSlots has given up on.
			 */
			public static byte[][] cardStats = new byte[3][14];
			/**
			 * The 24 segment values for this stage, copied by loadTables from hourTable.
			 * chooseRandomEvent overwrites a used -4 segment with 500.
			 */
			public static short[] frameOffsets = new short[24];
			/**
			 * Color index of each segment into colorPalette, copied alongside frameOffsets.
			 */
			public static byte[] frameFlags = new byte[24];
			/**
			 * Whether bonusSlotA still holds its prize. Stage 4 clears it, and saveState stores
			 * it.
			 */
			public static boolean firstRoundOpen;
			public static boolean flagB;
			/**
			 * True when the turn has ended but the wheel may spend a bit-0 item to go on; set by
			 * beginRound.
			 */
			public static boolean canUseItem;
			/**
			 * Whether a -4 segment still offers its event. chooseRandomEvent clears it and
			 * setupStage sets it again.
			 */
			public static boolean canPlayAgain;
			/**
			 * Letters chosen in the final round, -1 while empty. The last slot is kept for the one
			 * vowel.
			 */
			public int[] bonusSlots;
			/**
			 * Consonants chosen so far in state 28, which is also the next free slot.
			 */
			public int bonusCount2;
			/**
			 * Fade level 0 to 100 of the ring pieces. drawRingAndBody reads entries 0 to 5, and
			 * addProgress raises the unlocked ones.
			 */
			public int[] progressLevels = new int[24];
			/**
			 * These three and bestTimes are the dial button corners computed by drawDialButton
			 * each frame; setState(35) clears buttonCornerA.
			 */
			public static int[] buttonCornerA;
			public static int[] buttonCornerB;
			public static int[] buttonCornerC;
			public static int[] bestTimes;
			/**
			 * Cells per run, counted by buildColumns.
			 */
			public static byte[] columnSizes;
			/**
			 * Cells per run already shown: non-letters and solved cells from buildColumns plus
			 * later reveals through recordHit, capped at bufferCount - 1.
			 */
			public static byte[] columnHidden;
			/**
			 * Run number of each board cell, or -1 for empty cells.
			 */
			public static byte[] cardSuits;
			/**
			 * After buildColumns, the number of runs that an empty cell has closed. It serves as
			 * the run count and as the divisor in shouldPlayCard.
			 */
			public static int columnIndex;
			/**
			 * setupStage resets dialogX to 423 and dialogY to 314. pickFallbackCard rolls below
			 * dialogX when vowels are allowed and below dialogY otherwise.
			 */
			public static int dialogX;
			public static int dialogY;
			/**
			 * Roll limits of tryPickCardA (countA) and tryPickCardB (cellBonus), reset by
			 * setupStage to 228 and 121.
			 */
			public static int countA;
			public static int cellBonus;
			/**
			 * Bounds of sprite slot 57 measured by layoutMenu in demo mode; paintScene draws the
			 * demo timer inside them.
			 */
			public int[] layoutRect = new int[4];
			public int centerOffsetY;
			public static Image background;
			public static AnimatedSprite[] aboutTexts;
			public static AnimatedSprite[] cellSprites;
			public static AnimatedSprite[] barSprites;
			public static AnimatedSprite[] errorTexts;
			public static AnimatedSprite[] fontSet;
			public static int bottomBarY;
			/**
			 * Stays null when no acceleration sensor is found or when opening it throws.
			 */
			public static SensorConnection accelConnection;
			public static SensorInfo accelInfo;
			public static ChannelInfo[] accelChannels;
			public static String channelName;
			public static String sensorUrl;
			/**
			 * Peak shake strength, capped at 2300. updateState2 turns it into power and speed and
			 * then resets it.
			 */
			public static int accumulated = 0;
			/**
			 * Set by dataReceived once a full shake is seen. updateState2 then starts the spin and
			 * clears it.
			 */
			public static boolean finished2 = false;
			public static int currentVolume = 0;
			/**
			 * Shake strength above 300 per speed unit: a peak of 1300 adds (1300 - 300) / 100 = 10
			 * units.
			 */
			public static int divisor = 100;
			/**
			 * Sign of the first strong swing, true when positive, so only a swing the other way
			 * ends the shake.
			 */
			public static boolean isDirty = false;
			/**
			 * True while a shake is in progress in dataReceived.
			 */
			public static boolean isDebug = false;
			/**
			 * Letter indicator phase: 0 showing, 1 shown, 2 hiding, 3 hidden. drawLetterIndicator
			 * draws nothing in phase 3.
			 */
			public static int handshakeState = 3;
			/**
			 * Wheel whose letter indicator is shown, set by beginHandshake. drawLetterIndicator
			 * mirrors the sprite for every wheel but 0.
			 */
			public static int difficulty;
			// MIDI file header ("MThd") followed by the start of a track chunk ("MTrk")
			private static final byte[] headerBytes = new byte[]{
						77, 84, 104, 100, 0, 0, 0, 6, 0, 0,
						0, 1, 1, -12, 77, 84, 114, 107, 0, 0,
						0, 0, 0, -64, 116, 0, -63, 116, 0, -103,
						74, 127, 0, -112, 65, 0, 0, -111, 0, 0
			};
			// last note events followed by the end-of-track meta event
			private static final byte[] trailerBytes = new byte[]{
						20, -103, 74, 0, 0, -112, 65, 0, 0, -111,
						0, 0, 0, -1, 47, 0
			};
			/**
			 * Block that writeRecordHeader writes for an audible tick. bitOffBytes is written in
			 * its place for a silent tick, so the two must keep the same length.
			 */
			private static final byte[] bitOnBytes = new byte[]{
						-103, 74, 127, 0, -112, 65, 0, 0, -111, 0, 0
			};
			private static final byte[] bitOffBytes = new byte[]{
						-103, 74, 0, 0, -112, 65, 0, 0, -111, 0, 0
			};
			/**
			 * 40 header bytes plus 16 trailer bytes, 56 in all.
			 */
			private static final int fixedLength = headerBytes.length + trailerBytes.length;
			/**
			 * Two delay bytes, an 11-byte block, one separator byte and another 11-byte block: 25
			 * bytes per tick, exactly what writeRecordHeader writes.
			 */
			private static final int noteBlockLength = 2 + bitOnBytes.length + bitOffBytes.length + 1;

	// flag bit in a tile's flags byte, also passed to the tile search
	private static final int TILE_CATEGORY = 2;

	// offsets inside a menuItems entry
	private static final int TILE_MODE = 0;
	/**
	 * An action byte of 1 makes menu labels show the sound state, and 23 makes them show
	 * optionFlag.
	 */
	private static final int TILE_ACTION = 1;
	/**
	 * Flag byte of a tile. drawMain shows a tile in the label strip only when it is 1 or 3, and
	 * the cursor needs bit TILE_CATEGORY set.
	 */
	private static final int TILE_FLAG = 3;

	// number of bytes per tile in menuItems
	public static final int TILE_SIZE = 4;

	/**
	 * Level whose owner lookup checkDone runs on a separate thread.
	 */
	private static final int STATE_SUBSCRIBETOKEN_LOOKUP = 41;

	/**
	 * Mode entered through showOptions. setMenuMode resets stateTime on entering it, and
	 * drawBanner plays its animation backwards there.
	 */
	private static final int STATE_PAUSE = 27;

  /**
   * Last indicator chosen by setIndicator. updatePose switches 2 to 6 and 1 to 0 when animation 19
   * ends.
   */
  public static int poseState;

	/** Capacity of the per-column arrays. */
	public static int columnCount = 12;
	/**
	 * Amount each found consonant pays, copied from lastResult by prepareReveal or from baseValue
	 * for option 3.
	 */
	public int spinValue;
	/**
	 * Board cell currently flipping in states 7 and 27, -1 when none is.
	 */
	public static int highlightIndex;
	/**
	 * Vowels found this game; collectCard increments it.
	 */
	public static int goldenCount;
	/**
	 * collectCard subtracts the chosen letter's weight from this and the next three totals.
	 */
	public static int totalLetterScore;
	public static int standardLetterScore;
	public static int digitBufferScore;
	public static int stackRankScore;


   /**
    * Milliseconds not yet used by updateParticles.
    */
   public int menuIndex;

    public static AnimatedSprite[] frameSprites;
			
			/**
			 * Looks up the first user acceleration sensor and registers for its samples with a
			 * buffer of one. An exception while opening or registering is caught, so no samples
			 * arrive and play goes on without shaking.
			 */
			public CardBattleScreen(MIDlet midlet)
			{
				super(midlet);
				// A device with no user acceleration sensor leaves accelConnection null and plays
				// without shaking.
				SensorInfo[] sensors = SensorManager.findSensors("acceleration", "user");
				if (sensors.length == 0)
				{
					return;
				}
				// Only the first sensor and its first channel are used; dataReceived skips samples
				// from any other channel.
				this.accelInfo = sensors[0];
				this.sensorUrl = this.accelInfo.getUrl();
				this.accelChannels = this.accelInfo.getChannelInfos();
				this.channelName = this.accelChannels[0].getName();
				try
				{
					this.accelConnection = (SensorConnection)Connector.open(this.sensorUrl);
					this.accelConnection.setDataListener(this, 1);
				}
				catch (Exception exception)
				{
				}
			}

			/**
			 * Sets up the font slots the splash and menus need. loadStage step 3 calls it, and so
			 * do the reload paths of loadDataStage and loadTextStage after resetLayout.
			 */
			public void layoutMenu()
			{
				super.assignFont(7, 1028, 0);

				super.setSlotSpacing(7, 5);
				super.assignFont(36, 1026, 1);
				super.assignFont(29, 1026, 6);
				// Slot 0 takes font 1025 when settings[0] is WheelGame.avatarTypeA and 1024
				// otherwise, the same choice resetScreen makes for wheels 1 and 2.
				super.assignFont(0, this.settings[0] == WheelGame.avatarTypeA ? 1025
						: 1024, 0);
				super.assignFont(3, 1029, 1);
				if (WheelGame.demoMode)
				{
					super.assignFont(57, 1026, 14);
					super.measureText(this.bannerTexts, 57, 0, 0, 0, this.layoutRect);
					// Centres the demo timer text vertically: a box 20 high with a font 12 high
					// gives (20 - 12) >> 1 = 4.
					this.centerOffsetY = this.layoutRect[3] - super.getFontHeight() >> 1;
				}
			}

			/**
			 * Loads one stage for each call so the splash screen can keep drawing; it returns true
			 * only once loadStep has passed the last stage.
			 */
			public boolean loadStage()
			{
				switch (WheelGame.loadStep)
				{
					case 0:
						this.logoLeft = RpArchive.getImage(1045);
						this.logoRight = RpArchive.getImage(1044);
						super.loadFont(1029);
						super.setFontActive(1029, true);
						super.assignFont(3, 1029, 1);
						this.wheelEntriesD = RpArchive.loadSpriteSet(1038);
						break;
					case 1:
						if (!WheelGame.debugFlag)
						{
							super.loadStrings(1049);
							WheelGame.debugFlag = true;
						}
						super.loadLevelData(1031);
						// Asset 1030 is read strictly in order, each read returning the next
						// position. The reads must match the file: 15 frame colors, 120 layer
						// colors, 35 palette ints, four pairs of 24 shorts and 24 bytes, the four
						// letter tables, then bufferRows.
						byte[] data = RpArchive.loadBytes(1030);
						int offset = 0;
						this.frameColorTable = new short[5][3];
						this.layerColorTable = new short[24][5];
						int pos = super.readShortTable(this.frameColorTable,
								5, 3, data, offset);
						pos = super.readShortTable(this.layerColorTable,
								24, 5, data, pos);
						pos = super.readInts(data, this.colorPalette, pos);
						for (int i = 0; i < this.hourTable.length; i++)
						{
							pos = super.readShorts(data, this.hourTable[i], pos);
							pos = super.readBytes(data, this.hourWeights[i], pos);
						}
						pos = super.readBytes(data, this.cardScores, pos);
						pos = super.readBytes(data, this.digitBuffer, pos);
						pos = super.readBytes(data, this.stackRanks, pos);
						pos = super.readBytes(data, this.nameBuffer, pos);
						// Row i gets i + 1 bytes, so the ten rows take 1 + 2 + ... + 10 = 55
						// bytes.
						for (int i = 0; i < this.bufferCount; i++)
						{
							this.bufferRows[i] = new byte[i + 1];
							pos = super.readBytes(data, this.bufferRows[i], pos);
						}
						break;
					case 2:
						// Record 0 holds the saved game and record 1 the settings. A missing
						// settings record leads to resetSaveData(false) before the fields below
						// are read.
						this.settingsData = super.loadRecord(0);
						this.settings = super.loadRecord(1);
						if (this.settings == null)
						{
							super.resetSaveData(false);
						}
						// settings[1] of -1 or settings[14] of 1 asks for the avatar screen.
						if (this.settings[1] == -1 || this.settings[14] == 1)
						{
							WheelGame.avatarNeeded = true;
						}
						System.out.println("avatarNeeded_wofcanvas = "
								+ WheelGame.avatarNeeded);
						// settings[9] of 1 selects the bundled puzzle data, asset 1048. Otherwise
						// record 2 is used, and if it is missing no games are left.
						this.dataReady = this.settings[9] == 1;
						this.gameDataOffset = super.readInt(this.settings, 15);
						this.gamesLeft = super.readInt(this.settings, 10);
						this.gameIndex = super.readInt(this.settings, 19);
						if (this.dataReady)
						{
							this.recordData1 = RpArchive.loadBytes(1048);
							break;
						}
						this.recordData2 = super.loadRecord(2);
						if (this.recordData2 == null)
						{
							this.gamesLeft = 0;
						}
						break;
					case 3:
						super.loadFont(1025);
						super.loadFont(1024);
						super.setFontActive(1025, true);
						super.setFontActive(1024, true);
						this.splashSprites = RpArchive.loadSpriteSet(1036);
						super.loadFont(1027);
						super.assignFont(4, 1027, 0);
						this.wheelEntriesB = RpArchive.loadSpriteSet(1033);
						this.softkeyFont = RpArchive.loadSpriteSet(1035);
						this.tileImage = RpArchive.getImage(1046);
						this.bannerTexts = RpArchive.loadSpriteSet(1032);
						this.wheelEntriesC = RpArchive.loadSpriteSet(1034);
						super.loadFont(1026);
						super.setFontActive(1026, true);
						super.loadFont(1028);
						super.setFontActive(1028, true);
						layoutMenu();
						break;
					case 4:
						// Stage 4 repeats while loadTextStage keeps working; loadStep only
						// moves on once it returns false.
						if (this.loadTextStage(false))
						{
							return false;
						}
						break;
					case 5:
						// Step 5 is the last real step. The next call reaches default and returns
						// true, ending the loading.
						this.refreshWheels();
						break;
					default:
						return true;
				}
				// Only reached when a step has finished, so loadStep advances by at most one per
				// call.
				WheelGame.loadStep++;
				return false;
			}

			/**
			 * One loading step per call, counted by WheelGame.auxCounter. There are 13 steps, 0 to
			 * 12: it returns true while a step ran and false once all are done. drawSidePanel's
			 * progress bar divides auxCounter by the same 13.
			 */
			public boolean loadDataStage(boolean reset)
			{
				int[] timing = new int[4];
				switch (WheelGame.auxCounter)
				{
					case 0:
						// With reset set, the text assets are released first, so the two asset
						// groups are not held at the same time.
						if (reset)
						{
							this.releaseText();
							super.resetLayout();
							layoutMenu();
						}
						// settings[8] of 0 means no game is in progress (see resetScreen); the
						// settings are saved in that case.
						if (this.settings[8] == 0)
						{
							this.saveSettings();
						}
						break;
					case 1:
						this.menuIcons = RpArchive.loadSpriteSet(3104);
						break;
					case 2:
						this.helpTexts = RpArchive.loadSpriteSet(3105);
						break;
					case 3:
						this.boardSprites = RpArchive.loadSpriteSet(3103);
						this.frameSprites = RpArchive.loadSpriteSet(3099);
						break;
					case 4:
					{
						this.wheelEntriesA = RpArchive.loadSpriteSet(3092);
						this.creditTitles = RpArchive.loadSpriteSet(3091);
						// Three variants of sprite set 3095, the second and third built with extra
						// data. The index matches the wheel, as drawAmount reads
						// creditTexts[slot].
						this.creditTexts = new AnimatedSprite[3][];
						this.creditTexts[0] = RpArchive.loadSpriteSet(3095);
						byte[] auxdataA = RpArchive.loadBytes(3135);
						this.creditTexts[1] = RpArchive.loadSprites(3095,
								auxdataA);
						byte[] auxdataB = RpArchive.loadBytes(3134);
						this.creditTexts[2] = RpArchive.loadSprites(3095,
								auxdataB);
						this.dimFont = RpArchive.loadSpriteSet(3094);
						break;
					}
					case 5:
						this.hotSprites = RpArchive.loadSpriteSet(3086);
						break;
					case 6:
						this.hotSpritesAlt = RpArchive.loadSpriteSet(3097);
						this.bonusSprites = RpArchive.loadSpriteSet(3108);
						this.coinSprites = RpArchive.loadSpriteSet(3098);
						this.hudCounters = RpArchive.loadSpriteSet(3093);
						this.headerImage = RpArchive.loadSpriteSet(3090);
						super.loadFont(3082);
						super.assignFont(56, 3082, 0);
						this.wheelEntriesE = RpArchive.loadSpriteSet(3106);
						break;
					case 7:
						this.chipSprites = RpArchive.loadSpriteSet(3089);
						this.markerSprites = RpArchive.loadSpriteSet(3087);
						this.statBars = RpArchive.loadSpriteSet(3107);
						break;
					case 8:
					{
						this.achievementTexts = new AnimatedSprite[3][];
						this.achievementTexts[0] = RpArchive.loadSpriteSet(3100);
						byte[] auxdataA = RpArchive.loadBytes(3138);
						this.achievementTexts[1] = RpArchive.loadSprites(3100,
								auxdataA);
						byte[] auxdataB = RpArchive.loadBytes(3136);
						this.achievementTexts[2] = RpArchive.loadSprites(3100,
								auxdataB);
						break;
					}
					case 9:
					{
						this.arrowSprites2D = new AnimatedSprite[3][];
						this.arrowSprites2D[0] = RpArchive.loadSpriteSet(3101);
						byte[] auxdataA = RpArchive.loadBytes(3141);
						this.arrowSprites2D[1] = RpArchive.loadSprites(3101,
								auxdataA);
						byte[] auxdataB = RpArchive.loadBytes(3139);
						this.arrowSprites2D[2] = RpArchive.loadSprites(3101,
								auxdataB);
						this.arrowSprites = RpArchive.loadSpriteSet(3102);
						this.scoreTexts = RpArchive.loadSpriteSet(3088);
						break;
					}
					case 10:
						this.footerSprites = RpArchive.loadSpriteSet(3096);
						this.letterLabels = RpArchive.loadSpriteSet(3109);
						break;
					case 11:
						super.loadFont(3075);
						super.loadFont(3076);
						super.loadFont(3072);
						super.loadFont(3078);
						super.loadFont(3079);
						super.loadFont(3083);
						super.loadFont(3074);
						super.loadFont(3085);
						super.loadFont(3073);
						super.loadFont(3077);
						super.assignFont(8, 1028, 0);
						super.assignFont(9, 1028, 2);
						super.assignFont(13, 1028, 2);
						super.assignFont(14, 1028, 4);
						super.assignFont(17, 1028, 14);
						this.ballX = 0;
						super.assignFont(20, 3075, 0);
						super.assignFont(38, 1029, 0);
						super.assignFont(40, 3083, 0);
						super.assignFont(46, 3083, 1);
						super.assignFont(47, 3074, 0);
						// measureText fills timing with the bounds of slot 47. Index 3 is its
						// height, which becomes scrollY.
						super.measureText(this.scoreTexts, 47, 0, 0, 0, timing);
						scrollY = timing[3];
						if (super.getLineHeight() < Layout.minLineHeight)
						{
							scrollY -= Layout.minLineHeight - super.getLineHeight();
						}
						// All four button rows sit above the bottom margin by the panel height;
						// the first two rise 6 pixels more and the last two drop 2.
						Layout.buttonPositions[0][1] = Layout.screenHeight - Layout.bottomMargin - scrollY - 6;
						Layout.buttonPositions[1][1] = Layout.screenHeight - Layout.bottomMargin - scrollY - 6;
						Layout.buttonPositions[2][1] = Layout.screenHeight - Layout.bottomMargin - scrollY + 2;
						Layout.buttonPositions[3][1] = Layout.screenHeight - Layout.bottomMargin - scrollY + 2;
						super.assignFont(50, 3085, 1);
						super.measureText(this.letterLabels, 50, 0, 0, 0, timing);
						this.bottomBarY = timing[3];
						super.assignFont(51, 3073, 0);
						super.assignFont(52, 1026, 8);
						super.assignFont(54, 3077, 0);
						break;
					case 12:
						this.soundPlayer.loadSound(1, 3142, 1, 0);
						this.soundPlayer.loadSound(2, 3143, 1, 0);
						this.soundPlayer.loadSound(4, 3146, 1, 0);
						this.soundPlayer.loadSound(5, 3147, 1, 0);
						this.soundPlayer.loadSound(6, 3148, 1, 0);
						this.soundPlayer.loadSound(3, 3145, 1, 0);
						this.soundPlayer.loadSound(7, 3150, 1, 0);
						this.soundPlayer.loadSound(3, 3145, 1, 0);
						// Leaves room for 120 ticks, which writeScoreRecords fills before each
						// spin.
						this.packBuffer = CardBattleScreen.buildPackedRecord(120);
						break;
					default:
						return false;
				}
				// Advances only after a step ran; default returns false without moving on.
				WheelGame.auxCounter++;
				return true;
			}

			/**
			 * Drops everything loadDataStage loaded so that loader can run again from step 0.
			 * Wheel 0's avatar sprite is kept, and those of wheels 1 and up are dropped.
			 */
			public void releaseData()
			{
				for (int i = 0; i <= 7; i++)
				{
					this.soundPlayer.releaseSound(i);
				}
				this.menuIcons = null;
				this.helpTexts = null;
				this.boardSprites = null;
				this.wheelEntriesA = null;
				this.creditTitles = null;
				this.creditTexts = null;
				this.achievementTexts = null;
				this.arrowSprites2D = null;
				this.arrowSprites = null;
				this.hotSprites = null;
				this.hotSpritesAlt = null;
				this.bonusSprites = null;
				this.coinSprites = null;
				this.hudCounters = null;
				this.headerImage = null;
				this.chipSprites = null;
				this.markerSprites = null;
				this.footerSprites = null;
				this.statBars = null;
				this.scoreTexts = null;
				this.letterLabels = null;
				this.dimFont = null;
				for (int i = 1; i < WheelGame.activeWheelCount; i++)
				{
					WheelGame.avatarSprites[i] = null;
				}
				for (int i = 0; i <= 7; i++)
				{
					this.soundPlayer.releaseSound(i);
				}
				// auxCounter back at 0 makes the next loadDataStage call start over.
				WheelGame.auxCounter = 0;
				this.packBuffer = null;
				WheelGame.auxCounter = 0;
				this.frameSprites = null;
			}

			/**
			 * Loads the menu assets one step per call, counted by auxTimer over 10 steps,
			 * returning false once all are done. drawBottomPanel shows progress out of the same
			 * 10.
			 */
			public boolean loadTextStage(boolean reset)
			{
				switch (WheelGame.auxTimer)
				{
					case 0:
						if (reset)
						{
							// With reset set, the game assets are released first.
							this.releaseData();
							super.resetLayout();
							layoutMenu();
						}
						break;
					case 1:
						this.saveSettings();
						break;
					case 2:
						this.barSprites = RpArchive.loadSpriteSet(2057);
						this.errorTexts = RpArchive.loadSpriteSet(2053);
						break;
					case 3:
						this.cellSprites = RpArchive.loadSpriteSet(2058);
						break;
					case 4:
						this.background = RpArchive.getImage(2065);
						this.aboutTexts = RpArchive.loadSpriteSet(2054);
						break;
					case 5:
						this.fontSet = RpArchive.loadSpriteSet(2056);
						break;
					case 6:
						super.loadFont(2050);
						super.loadFont(2051);
						super.assignFont(32, 2051, 5);
						super.assignFont(33, 2051, 6);
						super.assignFont(34, 2051, 7);
						super.assignFont(35, 2051, 8);
						super.assignFont(52, 1026, 7);
						break;
					case 7:
						super.loadFont(2048);
						super.assignFont(37, 2048, 0);
						break;
					case 8:
						this.soundPlayer.loadSound(8, 3144, 1, 0);
						break;
					case 9:
						super.loadStrings(2068);
						// Builds the about text: text 9, a new line, text 8 with the
						// MIDlet-Version property appended, a new line, and text 4.
						this.labelTextA = new StringBuffer(
								String.valueOf(super.getText(9)))
								.append("\n").append(super.getText(8))
								.append(super.midlet
										.getAppProperty("MIDlet-Version"))
								.append("\n").append(super.getText(4))
								.toString();
						this.labelTextB = super.getText(5);
						this.labelTextC = super.getText(6);
						this.labelTextD = super.getText(7);
						// Replaces the placeholders LSK and RSK with the soft key names from texts
						// 2 and 3.
						this.labelTextD = WheelGame.replaceAll(this.labelTextD, "LSK",
								super.getText(2));
						this.labelTextD = WheelGame.replaceAll(this.labelTextD, "RSK",
								super.getText(3));
						super.loadStrings(1049);
						break;
					default:
						return false;
				}
				WheelGame.auxTimer++;
				return true;
			}

			/**
			 * Undoes loadTextStage and resets auxTimer so it restarts from step 0. Sound 8 is the
			 * only sound that loader loaded.
			 */
			public void releaseText()
			{
				this.background = null;
				this.cellSprites = null;
				this.barSprites = null;
				this.errorTexts = null;
				this.fontSet = null;
				this.labelTextA = null;
				this.labelTextB = null;
				this.labelTextC = null;
				this.labelTextD = null;
				WheelGame.auxTimer = 0;
				this.soundPlayer.releaseSound(8);
			}

			public int getItemCount()
			{
				return 15;
			}

			/**
			 * 214 bytes matches saveState's layout: 34 header bytes plus 3 wheels × 15 ints × 4
			 * bytes = 180.
			 */
			public void allocateSaveBuffer()
			{
				this.settingsData = new byte[214];
			}

			/**
			 * Called when mode 16's delay ends. Level class 8 opens screen 4 and class 2 enters
			 * mode 23.
			 */
			public void enterLevelClass(int key)
			{
				if (key == 8)
				{
					setScreen(4);
				}
				else if (key == 2)
				{
					this.setMenuMode(23);
				}
			}

			/**
			 * Classes 8 and 2 go through mode 16, a 270-tick pause that then calls
			 * enterLevelClass. Every other class goes straight to the given mode.
			 */
			public void startScreenTransition(int key, int action)
			{
				if (key == 8 || key == 2)
				{
					this.setMenuMode(16);
				}
				else
				{
					this.setMenuMode(action);
				}
			}

			/**
			 * Menu modes up to 12, and modes 22, 23, 25, 28 and 29, count as playable.
			 */
			public boolean isPlayableState()
			{
				if (WheelGame.wheelMode > 12
						&& WheelGame.wheelMode != 22
						&& WheelGame.wheelMode != 23
						&& WheelGame.wheelMode != 28
						&& WheelGame.wheelMode != 29
						&& WheelGame.wheelMode != 25)
				{
					return false;
				}
				return true;
			}

	/**
	 * Runs one menu frame: it finishes or advances the wheelMode transitions, moves the current
	 * tile on left and right, and drives the subscription levels whose network calls checkDone
	 * runs on threads. Only one branch of the wheelMode chain below runs per call, so a mode that
	 * a branch sets is handled in the next call.
	 */
	public boolean handleInput(boolean left, boolean right, boolean down, boolean up) {
		// Mode 26 becomes 28 on the first call; the pause mode resumes the game and sets frame
		// flag 1.
		if (WheelGame.wheelMode == 26) {
			setMenuMode(28);
			return true;
		}

		if (WheelGame.wheelMode == STATE_PAUSE) {
			resumeGame();
			WheelGame.frameFlags |= 1;
			return true;
		}

		if (WheelGame.levelFlag) {
			WheelGame.levelFlag = updateAnimation(49, WheelGame.frameDelta);
		}

		// Mode 25 adjusts the current tile's setting with up and down through handleWheelKey,
		// switching the arrow fonts 5 and 6 to their pressed frames.
		if (WheelGame.wheelMode == 25) {
			int currentTileIndex = WheelGame.currentTile * TILE_SIZE;
			byte lvType = WheelGame.menuItems[currentTileIndex + TILE_ACTION];

			if (up) {
				assignFont(6, 1026, 11);
				handleWheelKey(lvType, -1);
			} else if (down) {
				assignFont(5, 1026, 10);
				handleWheelKey(lvType, 1);
			}

			updateAnimation(5, WheelGame.frameDelta);
			updateAnimation(6, WheelGame.frameDelta);

		}

		// Modes 18 and 19 chain. When animation 30 ends in 18 the transition starts with action
		// 19; when animation 31 ends in 19 the menu opens in mode 25 for class 7, else 22.
		if (WheelGame.wheelMode == 19) {
			if (!updateAnimation(31, WheelGame.frameDelta)) {
				if (WheelGame.levelType == 7) {
					setMenuMode(25);
				} else {
					setMenuMode(22);
				}
			}
		} else if (WheelGame.wheelMode == 18) {
			if (!updateAnimation(30, WheelGame.frameDelta)) {
				WheelGame.stateTime = 0;
				startScreenTransition(WheelGame.levelType,
						19);
			}
		} else if (WheelGame.wheelMode == 20 || WheelGame.wheelMode == 21) {
			if (WheelGame.stateTime > 0 && !updateAnimation(31, WheelGame.frameDelta)) {
				startScreenTransition(WheelGame.levelType,
						15);
			}
		} else if (WheelGame.wheelMode == 15) {
			if (!updateAnimation(30, WheelGame.frameDelta)) {
				setMenuMode(0);
			}
		} else if (WheelGame.wheelMode == 16) {
			// Modes 16 and 17 wait 270 ticks of stateTime before moving on.
			if (WheelGame.stateTime > 3 * 90) {
				enterLevelClass(WheelGame.levelType);
				return true;
			}
		} else if (WheelGame.wheelMode == 17) {
			if (WheelGame.stateTime > 3 * 90) {
				startScreenTransition(WheelGame.levelType,
						15);
				return true;
			}
		} else if (WheelGame.wheelMode < 13) {
			if (WheelGame.wheelMode != 12) {
				// Each 75 ticks of stateTime advance wheelMode by one until it reaches 12, with
				// any leftover kept. A large jump can advance several steps in one call.
				while (WheelGame.stateTime > 75
						&& WheelGame.wheelMode != 12) {
					// Worked case: stateTime 200 in mode 10 drops to 125 with mode 11, then to 50
					// with mode 12, where the loop stops.
					WheelGame.stateTime -= 75;
					WheelGame.wheelMode++;
				}
			}

			// Modes 13 and 14 start only when findPrevTile or findNextTile really moved, so at
			// either end of the list nothing slides.
			int previousTile = WheelGame.currentTile;

			if (left) {
				WheelGame.currentTile = WheelGame.findPrevTile(WheelGame.currentTile,
						TILE_CATEGORY);

				if (previousTile != WheelGame.currentTile) {
					setMenuMode(13);
				}
			}

			if (right) {
				WheelGame.currentTile = WheelGame.findNextTile(WheelGame.currentTile,
						TILE_CATEGORY);

				if (previousTile != WheelGame.currentTile) {
					setMenuMode(14);
				}
			}
		} else if (WheelGame.wheelMode == 13 || WheelGame.wheelMode == 14) {
			// Modes 13 and 14 run the five label animations and return to 12 when animation 30
			// ends.
			updateAnimation(41, WheelGame.frameDelta);
			updateAnimation(42, WheelGame.frameDelta);
			updateAnimation(43, WheelGame.frameDelta);
			updateAnimation(44, WheelGame.frameDelta);
			updateAnimation(45, WheelGame.frameDelta);

			if (!updateAnimation(30, WheelGame.frameDelta)) {
				setMenuMode(12);
			}
		}

		// Level classes 3 and 7 also move the tile here, and class 7 steps the wheels each frame.
		if (WheelGame.levelType == 3 || WheelGame.levelType == 7) {
			if (WheelGame.levelType == 7) {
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

		// Saves with avatarVersion set to 1, then puts it back to 0 before loading level 3, so only
		// that one save sees the variant.
		if (WheelGame.currentLevel == 31) {
			// Applies to level 31 on every call while it is current; loadLevel(3) then moves away
			// from it.
			avatarVersion = 1;
			resetSaveData(true);

			avatarVersion = 0;

			loadLevel(3);
		}

		// checkDone starts the lookup thread on the first call for this level and returns true
		// only after the thread ends, so this block runs once per finished call.
		if (WheelGame.currentLevel == STATE_SUBSCRIBETOKEN_LOOKUP && checkDone()) {
			// ownerCheckPending is one-shot: it is cleared before the platform request, so a later
			// pass through this level builds the subscription request and goes on to level 32.
			if (ownerCheckPending) {
				ownerCheckPending = false;

				// Adds instanceIdentifier with '&' when purchaseUrl already has a '?' and with '?'
				// otherwise, then adds ownerIdentifier.
				String v = new StringBuffer(String.valueOf(WheelGame.purchaseUrl))
						.append(
								WheelGame.purchaseUrl.indexOf("?") != -1 ? "&instanceIdentifier="
										: "?instanceIdentifier=")
						.append(WheelGame.instanceId).append("&ownerIdentifier=").append(
								ownerId).toString();

				System.out.println(v);

				platformRequest(v);
				signalState(3);
			} else {
				WheelGame.subscription.buildRequestUrl(ownerId);

				loadLevel(32);
			}
		}

		if (WheelGame.currentLevel == 32
				&& (WheelGame.wheelMode == 23 || WheelGame.wheelMode == 22) && checkDone()) {
			// The status category picks the next level together with entryMode. For entryMode 3,
			// categories 2 and 3 set demo mode and save the flags before loading.
			byte o = WheelGame.subscription.statusCategory();

			if (o == 2) {
				if (WheelGame.entryMode == 1 || WheelGame.entryMode == 2) {
					loadLevel(33);
				} else if (WheelGame.entryMode == 3) {
					WheelGame.demoMode = true;

					updateSaveFlags();
					loadLevel(34);
				}
			} else if (o == 1) {
				if (WheelGame.entryMode == 1) {
					WheelGame.gameMode = 2;
					WheelGame.activeWheelCount = 1;

					loadLevel(22);

					WheelGame.pendingRequest = 1;
					WheelGame.selectedRequest = 1;
				} else if (WheelGame.entryMode == 2) {
					loadLevel(22);

					WheelGame.pendingRequest = 0;
					WheelGame.selectedRequest = 0;
				} else if (WheelGame.entryMode == 3) {
					WheelGame.demoMode = false;
					loadLevel(0);
				}
			} else if (o == 3) {
				if (WheelGame.entryMode == 1 || WheelGame.entryMode == 2) {
					loadLevel(33);
				} else if (WheelGame.entryMode == 3) {
					WheelGame.demoMode = true;
					updateSaveFlags();
					loadLevel(36);
				}
			}
		}

		// In demo mode the first tile's flag byte becomes 3 and four entries of levelTable point
		// at levels 38 and 39; this is applied again every frame.
		if (WheelGame.demoMode) {
			WheelGame.menuItems[3] = 3;

			WheelGame.levelTable[86] = 38;
			WheelGame.levelTable[89] = 38;

			WheelGame.levelTable[95] = 39;
			WheelGame.levelTable[98] = 39;
		}

		return false;
	}

	public void onEnter() {
	}

	// The blocking calls of levels 41 (owner lookup) and 32 (subscription request) run once per
	// visit, each on its own thread; true once the call of the current level has ended.
	private Thread checkThread;
	/**
	 * Level whose call was last started, or -1 once its result has been taken.
	 */
	private int checkLevel = -1;

	/**
	 * Returns true once per started call and then sets checkLevel back to -1, so calling again on
	 * the same level starts a new thread.
	 */
	private boolean checkDone() {
		if (checkLevel != WheelGame.currentLevel) {
			final int level = WheelGame.currentLevel;
			checkLevel = level;
			checkThread = new Thread() {
				public void run() {
					// The thread tests the captured copy of the level, so a level change while it
					// runs does not change which call it makes.
					if (level == STATE_SUBSCRIBETOKEN_LOOKUP) {
						ownerId = WheelGame.subscription
								.fetchResponse(subscriptionUrl);
					} else {
						WheelGame.subscription.sendRequest();
					}
				}
			};
			checkThread.start();
		}
		if (checkThread.isAlive()) {
			return false;
		}
		checkLevel = -1;
		return true;
	}

	/**
	 * Enters a new level class. It picks the wheelMode to open with and, for text screens, wraps
	 * the level's items into textLines at 256 pixels.
	 */
	public void updateState() {
		switch (WheelGame.levelType) {

		case 0:

			if (WheelGame.wheelMode == 23 || WheelGame.wheelMode == 24) {
				setMenuMode(17);
			} else if (WheelGame.wheelMode < 18) {
				setMenuMode(0);
			} else if (WheelGame.wheelMode >= 18) {
				setMenuMode(20);
			}

			// A tile whose flag byte lacks bit TILE_CATEGORY cannot hold the cursor, so it moves
			// to the next tile that has the bit.
			if ((WheelGame.menuItems[WheelGame.currentTile * TILE_SIZE + TILE_FLAG] & TILE_CATEGORY) == 0) {
				WheelGame.currentTile = WheelGame.findNextTile(WheelGame.currentTile,
						TILE_CATEGORY);
			}

			break;

		case 1:
			if (WheelGame.wheelMode >= 0 && WheelGame.wheelMode < 18) {
				setMenuMode(18);
			} else {
				setMenuMode(22);
			}

			setFont(WheelGame.wheelEntriesB);

			WheelGame.textLines = wrapText(WheelGame.firstItem,
					WheelGame.lastItem, 256);
			break;

		case 2:
			if (WheelGame.wheelMode >= 0 && WheelGame.wheelMode < 18) {
				setMenuMode(18);
			} else {
				if (WheelGame.wheelMode < 23) {
					setMenuMode(21);
				} else {
					setMenuMode(23);
				}
			}

			setFont(WheelGame.wheelEntriesB);

			WheelGame.textLines = wrapText(WheelGame.firstItem,
					WheelGame.lastItem, 256);
			break;

		case 3:
			assignFont(5,
					1026, 12);
			assignFont(6,
					1026, 13);
			if (WheelGame.wheelMode < 0) {
				setMenuMode(26);
			} else {
				setMenuMode(28);
			}

			if ((WheelGame.menuItems[WheelGame.currentTile * TILE_SIZE + TILE_FLAG] & TILE_CATEGORY) == 0) {
				WheelGame.currentTile = WheelGame.findNextTile(WheelGame.currentTile,
						TILE_CATEGORY);
			}

			break;

		case 4:
			setMenuMode(29);
			setFont(WheelGame.wheelEntriesB);

			WheelGame.textLines = wrapText(WheelGame.firstItem,
					WheelGame.lastItem, 256);
			break;

		case 5:
			setMenuMode(18);

			initLabels();
			break;

		case 6:
			setMenuMode(18);

			buildMenuLabels();
			break;

		case 7:
			// Class 7 resets the wheels, opens as the settings panel when the mode was 22, and
			// marks the screen dirty while an avatar is still needed.
			resetAllWheels();
			if (WheelGame.wheelMode == 22) {
				setMenuMode(25);
			} else {
				setMenuMode(18);
			}

			if (WheelGame.avatarNeeded) {
				markDirty();
			}

			break;

		case 8:
			if (WheelGame.wheelMode >= 0 && WheelGame.wheelMode < 18) {
				setMenuMode(18);
			} else {
				setMenuMode(21);
			}

			break;

		case 9:
			// Class 9 blocks requests; drawMain allows them again when it draws mode 24.
			WheelGame.requestAllowed = false;
			setMenuMode(24);

			break;

		default:
			break;
		}

		// Only level class 0 keeps levelFlag; every other class clears it on entry.
		if (WheelGame.levelType != 0) {
			WheelGame.levelFlag = false;
		}
	}

	/**
	 * Loads the font frames the target mode needs before storing it, so the next draw sees frames
	 * that match the new mode.
	 */
	public void setMenuMode(int targetWheelMode) {

		switch (targetWheelMode) {
		// Modes 13 and 14 slide the tile labels one way or the other, each with its own frames for
		// slot 30 and slots 41 to 45.
		case 13:
			assignFont(30,
					2051, 2);
			assignFont(41, 2051,
					18);
			assignFont(42, 2051,
					18);
			assignFont(43, 2051,
					14);
			assignFont(44, 2051,
					15);
			assignFont(45, 2051,
					21);
			break;

		case 14:
			assignFont(30,
					2051, 1);
			assignFont(41, 2051,
					20);
			assignFont(42, 2051,
					17);
			assignFont(43, 2051,
					16);
			assignFont(44, 2051,
					19);
			assignFont(45, 2051,
					19);
			break;

		case 15:
			assignFont(30,
					2051, 3);
			break;

		case 18:
			assignFont(30,
					2051, 4);
			break;

		case 19:
			assignFont(31,
					2050, 0);
			break;

		case 20:
		case 21:
			assignFont(31,
					2050, 1);
			break;

		case 0:
		case 12:
			assignFont(30,
					2051, 0);
			assignFont(42, 2051,
					11);
			assignFont(43, 2051,
					12);
			assignFont(44, 2051,
					13);

			// Modes 0 and 12 turn on levelFlag, which timer 49 clears in handleInput once it
			// runs out.
			WheelGame.levelFlag = true;

			assignFont(49,
					2050,
					2);
			break;

		// Mode 25 puts the arrow fonts back on their plain frames 10 and 11 and advances both by
		// 500.
		case 25:

			assignFont(5,
					1026, 10);
			updateAnimation(5, 500);
			assignFont(6,
					1026, 11);
			updateAnimation(6, 500);

			break;

		// Entering the pause mode restarts stateTime, which drawBanner counts down from.
		case 27:
			WheelGame.stateTime = 0;
			break;

		default:
			break;
		}

		WheelGame.wheelMode = targetWheelMode;
	}

	/**
	 * Modes 12, 25 and 28 (a menu fully shown) count as idle, ready for an item to be chosen;
	 * every other mode, the transitions included, is busy.
	 */
	public boolean isIdle() {
		if (WheelGame.wheelMode == 12
				|| WheelGame.wheelMode == 25 || WheelGame.wheelMode == 28) {
			return true;
		}

		return false;
	}

	public void showStartScreen() {
		setMenuMode(26);
	}

	public void showOptions() {
		setMenuMode(STATE_PAUSE);
	}

	public void showMainMenu() {
		setMenuMode(12);
	}

	/**
	 * events shifts everything vertically; the callers shown pass 0.
	 */
	public void drawTopPanel(Graphics g, int events) {
		int frameColor = 0xcde9f4;
		int innerColor = 0xb8c4ce;

		fillFrame(g, Layout.rectX, Layout.rectY
				+ events, Layout.rectW, Layout.rectH, frameColor, innerColor);

		drawSprite(g, bannerTexts, 29,
				Layout.panelX, 0 + events, 0);
	}

	/**
	 * Loading screen for loadDataStage: banner 36 with its inside filled, text 1 one line above
	 * it, and a bar showing auxCounter out of its 13 steps.
	 */
	public void drawSidePanel(Graphics g) {
		int events = 0;

		fillBackground(g);

		g.setColor(0xbed3df);

		int panelBase = Layout.panelBase;
		int lastY = counterTable[counterTable.length - 1];
		int eventY = 0;
		int[] bounds = new int[4];
		measureText(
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

		setFont(WheelGame.wheelEntriesB);

		drawText(g, getText(1), Layout.boxX + 0,
				Layout.boxY
						- getLineHeight()
						+ eventY, WheelGame.defaultTextColor);

		drawProgressBar(g, 3, Layout.boxX + 0,
				Layout.boxY + getLineHeight() + eventY, WheelGame.auxCounter, 13);
	}

	/**
	 * The same layout for loadTextStage, with auxTimer out of its 10 steps.
	 */
	public void drawBottomPanel(Graphics g) {
		int events = 0;

		fillBackground(g);

		g.setColor(0xbed3df);

		int panelBase = Layout.panelBase;
		int lastY = counterTable[counterTable.length - 1];
		int eventY = 0;
		int[] bounds = new int[4];
		measureText(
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

		setFont(WheelGame.wheelEntriesB);

		drawText(g, getText(1), Layout.boxX + 0,
				Layout.boxY
						- getLineHeight()
						+ eventY, WheelGame.defaultTextColor);

		drawProgressBar(g, 3, Layout.boxX + 0,
				Layout.boxY + getLineHeight() + eventY, WheelGame.auxTimer, 10);
	}

	/**
	 * Draws frame sprite barIndex, then whole ticks of sprite 6 from the bar's left edge, then cap
	 * sprite 10 after the last tick. For example, a bar 100 wide with ticks 4 wide at progress 5
	 * of 13 gives 38 pixels and 9 ticks.
	 */
	public void drawProgressBar(Graphics g, int barIndex, int x, int y, int progress, int maxKeys) {
		drawSprite(g, WheelGame.wheelEntriesD, barIndex, x, y, 0);

		AnimatedSprite barSprite = WheelGame.wheelEntriesD[6];
		int barWidth = Layout.barWidth * progress / maxKeys;
		int totalTicks = barWidth / barSprite.regionWidth;
		// x is the bar's centre, so the ticks start half the bar width to its left.
		int startX = x - (Layout.barWidth >> 1);

		for (int i = 0; i < totalTicks; i++) {
			barSprite.paint(g, startX, y, 0);

			startX += barSprite.regionWidth;
		}

		WheelGame.wheelEntriesD[10].paint(g, startX, y, 0);
	}

	/**
	 * Paints the menu screens: the background on a dirty frame, then the main layout for modes 0
	 * to 25 or the banner for modes 26 to 30.
	 */
	public void drawScreen(Graphics g, boolean isDirty) {
		int events = 0;

		if (isDirty) {
			g.drawImage(background, 0, 0, WheelGame.textColor);

			if (WheelGame.demoMode) {
				aboutTexts[0].paint(g, 0, 0, 0);
			}

			// With header 148, the part of the screen past the scroll extent is filled black.
			if (WheelGame.levelHeader == 148) {
				if (Layout.scrollExtent > Layout.scrollOffset) {
					g.setColor(0x000000);
					g.fillRect(0, Layout.screenBottom
							- (Layout.scrollExtent - Layout.scrollOffset)
							+ 1, getScreenWidth(), Layout.screenBottom);
				}
			}
		}

		if (WheelGame.wheelMode < 0) {
			return;
		}

		if (WheelGame.wheelMode >= 0
				&& WheelGame.wheelMode <= 25) {
			drawMain(g);
		} else if (WheelGame.wheelMode >= 26
				&& WheelGame.wheelMode <= 30) {
			drawBanner(g, events);

			if (WheelGame.wheelMode == 28) {
				drawMenu(g, isDirty,
						events);
			} else if (WheelGame.wheelMode == 29) {
				drawTextBox(g, false,
						events);
			}
		}
	}

	/**
	 * Draws one menu item centred in the box. The current item gets the highlight sprite and
	 * arrows at both ends of its text, with the two arrow sprites swapped for level class 7.
	 */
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

		// Action 1 shows the soundPlayer state and action 23 shows optionFlag. Mode 28 uses
		// a different pair of on/off texts.
		if (action == 23) {
			if (WheelGame.wheelMode == 28) {
				text += (WheelGame.optionFlag ? getText(43) : getText(44));
			} else {
				text += (WheelGame.optionFlag ? getText(45) : getText(46));
			}
		}

		int centerX = WheelGame.boxX + (WheelGame.boxWidth >> 1);

		if (index == WheelGame.currentTile) {
			drawSprite(g, bannerTexts,
					52, centerX, y, 0);

			int w = stringWidth(text) >> 1;
			int leftX = centerX - w;
			int rightX = centerX + w;

			if (WheelGame.levelType == 7) {
				drawSprite(g, bannerTexts, 5, leftX, y, 0);
				drawSprite(g, bannerTexts, 6, rightX, y, 0);
			} else {
				drawSprite(g, bannerTexts, 6, leftX, y, 0);
				drawSprite(g, bannerTexts, 5, rightX, y, 0);
			}
		}

		drawText(g, text, centerX, y, WheelGame.defaultTextColor);
	}

	/**
	 * Paints the main menu: a 13-cell label strip that fills column by column while wheelMode
	 * climbs to 12, a panel that slides open in modes 19 to 25, the settings panel in mode 25 and
	 * wrapped text when scrollable.
	 */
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
					setFont(WheelGame.wheelEntriesB);

					int offsetX = 0;
					drawText(g, getText(93), 120 + offsetX,
							Layout.titleY + Layout.messageOffset / 3
							+ events, WheelGame.defaultTextColor);

					// Loops every 2000 ticks of stateTime, giving 0 to 99 against a maximum of
					// 100. Math.abs keeps a negative timer from producing negative progress.
					int progress = Math.abs(WheelGame.stateTime % 2000) / 20;
					drawProgressBar(g, 3, 120 + offsetX,
							Layout.hintY + events, progress,
							100);

					WheelGame.requestAllowed = true;
					return;
				}

				if (WheelGame.wheelMode < 19) {
					for (int i = 0; i < 13; i++) {
						drawSprite(g, cellSprites, 30, sx, Layout.rowY
								+ events, 0);
						sx += Layout.cellStep;
					}

					if (WheelGame.levelFlag) {
						drawSprite(g, barSprites, 49, 0, 0 + events,
								0);
					}
				} else {
					// In modes 19 to 25 the panel grows one step every 30 ticks. Modes 20 and 21
					// count down to close it, and modes 22 and 25 draw it fully open.
					int ss = WheelGame.stateTime / 30;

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

					int elapsed = Math.min(Math.max(0, ss), Layout.maxSteps);

					if (WheelGame.wheelMode == 21) {
						g.setColor(0xbed3df);
					} else {
						// The fill blends from 0xbed3df towards 0x003008 as the panel opens,
						// elapsed being scaled to a weight from 0 to 256.
						g.setColor(blendColor(0xbed3df, 0x003008,
								(elapsed << 8) / Layout.maxSteps));
					}

					if (elapsed == Layout.maxSteps) {
						fillFrame(g, Layout.rectX, y + 0,
								Layout.rectW, height + 1, 0xcde9f4, 0xb8c4ce);
					} else {
						g.fillRect(Layout.rectX, y + 0, Layout.rectW, height + 1);
					}

					drawSprite(g, barSprites, 31,
							Layout.panelX, 0 + events, 0);
				}
			}
		} else {
			int elapsed = WheelGame.stateTime / 30;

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
			setFont(fontSet);

			drawText(g, getText(WheelGame.levelHeader),
					WheelGame.panelX, WheelGame.panelY + 0 + events,
					WheelGame.defaultTextColor);

			g.setColor(0x20aeff);
			g.fillRect(Layout.errX, Layout.errY + events, Layout.errW,
					Layout.errH);

			drawSprite(g, WheelGame.avatarSprites[0],
					0, Layout.iconX, Layout.iconY + events, 0);

			drawSprite(g, errorTexts, 37, Layout.panelX, 0 + events,
					0);

			drawMenu(g, true, events);
			return;
		}

		if (WheelGame.scrollable) {

			if (WheelGame.wheelMode == 22 || WheelGame.wheelMode == 23) {
				setFont(fontSet);

				if (WheelGame.levelHeader > 0 && WheelGame.wheelMode != 23) {
					drawText(g,
							getText(WheelGame.levelHeader),
							WheelGame.panelX,
							WheelGame.panelY + 0 + events,
							WheelGame.defaultTextColor);
				}

				drawTextBox(g,
						(WheelGame.wheelMode != 23), events);
			}
			return;
		}

		setFont(WheelGame.wheelEntriesC);

		if (WheelGame.wheelMode > 14) {
			return;
		}

		int previousTile = WheelGame.findPrevTile(WheelGame.currentTile,
				TILE_CATEGORY);

		int nextTile = WheelGame.findNextTile(WheelGame.currentTile,
				TILE_CATEGORY);

		// In modes 13 and 14 the arrow sprites are offset by -1 or 1.
		int prevOffset = (WheelGame.wheelMode == 13 ? -1 : 0) + 0;
		int nextOffset = (WheelGame.wheelMode == 14 ? 1 : 0) + 0;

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

		// labels holds five rows: 0 and 1 above the current tile, 2 the tile itself, 3 and 4
		// below. Rows with no tile stay empty strings.
		String[] labels = { "", "", getText(WheelGame.menuItems[type
				+ TILE_MODE]), "", "" };

		if (WheelGame.menuItems[type + TILE_ACTION] == 1) {
			labels[2] += (WheelGame.soundPlayer.isEnabled() ? getText(45) : getText(46));
		}

		if (WheelGame.menuItems[type + TILE_ACTION] == 23) {
			labels[2] += (WheelGame.optionFlag ? getText(45) : getText(46));
		}

		// fill the two slots above the current tile with the nearest visible tiles
		int type1 = 1;
		int type3 = 0;
		int segIdx;

		do {
			// segIdx is how many tiles back the search looks. It starts at 1 and grows by one per
			// pass, whether a hidden tile was skipped (type3 up) or a row was filled (type1 down),
			// so the two nearest visible tiles are found past any hidden ones.
			segIdx = 2 + type3 - type1;

			if (WheelGame.currentTile - segIdx >= WheelGame.firstItem) {
				byte flags = WheelGame.menuItems[type - segIdx * TILE_SIZE
						+ TILE_FLAG];

				// Only flag bytes 1 and 3 make a tile visible in the strip.
				if (flags != 1 && flags != 3) {
					type3++;
				} else {
					labels[type1] = getText(WheelGame.menuItems[type
							- segIdx * TILE_SIZE + TILE_MODE]);
					if (WheelGame.menuItems[type - segIdx * TILE_SIZE
							+ TILE_ACTION] == 1) {
						labels[type1] += (WheelGame.soundPlayer.isEnabled() ? getText(45) : getText(46));
					}

					if (WheelGame.menuItems[type - segIdx * TILE_SIZE
							+ TILE_ACTION] == 23) {
						labels[type1] += (WheelGame.optionFlag ? getText(45) : getText(46));
					}

					type1--;
				}
			}
		} while (type1 >= 0
				&& WheelGame.currentTile - segIdx >= WheelGame.firstItem);

		// and the two slots below it
		type1 = 3;
		type3 = 0;

		do {
			// The same search downwards: segIdx starts at 1 and rows 3 and then 4 are filled.
			segIdx = type1 + type3 - 2;

			if (WheelGame.currentTile + segIdx <= WheelGame.lastItem) {
				byte flags = WheelGame.menuItems[type + segIdx * TILE_SIZE
						+ TILE_FLAG];

				if (flags != 1 && flags != 3) {
					type3++;
				} else {
					labels[type1] = getText(WheelGame.menuItems[type
							+ segIdx * TILE_SIZE
							+ TILE_MODE]);
					if (WheelGame.menuItems[type + segIdx * TILE_SIZE
							+ TILE_ACTION] == 1) {
						labels[type1] += (WheelGame.soundPlayer.isEnabled() ? getText(45) : getText(46));
					}

					if (WheelGame.menuItems[type + segIdx * TILE_SIZE
							+ TILE_ACTION] == 23) {
						labels[type1] += (WheelGame.optionFlag ? getText(45) : getText(46));
					}

					type1++;
				}
			}
		} while (type1 <= 4
				&& WheelGame.currentTile + segIdx <= WheelGame.lastItem);

		int firstDraw = 1;
		int lastDraw = 3;

		// Mode 13 also draws the row above and mode 14 the row below, as the rows slide into view.
		if (WheelGame.wheelMode == 13) {
			firstDraw = 0;
		} else if (WheelGame.wheelMode == 14) {
			lastDraw = 4;
		}

		// Until wheelMode reaches 12 only columns 0 to wheelMode are drawn, so the strip fills one
		// column per 75 ticks.
		int ssC = Math.min(12, WheelGame.wheelMode);
		int cellX = Layout.cellStartX;

		for (int column = 0; column <= ssC; column++) {
			for (int s = firstDraw; s <= lastDraw; s++) {
				// Centres each label in 13 columns: a 5-character label starts at column (13 - 5)
				// >> 1 = 4 and fills columns 4 to 8.
				int i = column - (13 - labels[s].length() >> 1);
				String label = labels[s];

				if (i >= 0 && i < label.length() && label.charAt(i) != ' ') {
					drawSprite(g, cellSprites,
							41 + s, cellX
									+ Layout.cellIconX + 1, Layout.rowY + events,
							0);

					// Only the current row's characters are drawn, and only once the strip is
					// complete; the other rows show just the cell sprites.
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

  /**
   * Fills the banner box and draws banner 36. The step is stateTime / 30 clamped to 8; it is held
   * at 8 from mode 28 on and counted down in the pause mode.
   */
  public void drawBanner(Graphics graphics, int offsetY) {
    graphics.setColor(12506079);
    int steps = stateTime / 30;
    int length = counterTable.length - 1;
    int min = Math.min(steps, length);
    if (wheelMode >= 28) {
      min = length;
    } else if (wheelMode == STATE_PAUSE) {
      min = length - min;
    }
    int offsetX = 0;
    if (min >= 0) {
      int max = Layout.barHalfWidth;
      int counter = counterTable[min];
      int halfHeight = 38;
      graphics.fillRect(Layout.centerX - offsetX - max, Layout.centerY - halfHeight + 2 + offsetY, (max << 1) + 1, (halfHeight << 1) + 1);
    }
    drawSprite(graphics, bannerTexts, 36, Layout.centerX - offsetX, Layout.centerY + offsetY, 0);
  }

  public void toggleButton() {
    soundPlayer.setEnabled(!soundPlayer.isEnabled());
  }

  /**
   * Runs one frame of the play state in frameCounter. It first updates the shared parts (pose,
   * wheels, particles, message panel, letter indicator, confirm and cancel), then runs the case
   * for the current state. Most cases wait on introTimer, a select press or the end of an
   * animation and then call setState, which resets introTimer and stateElapsed for the next state.
   */
  public void updateState2() {
    updatePose();
    stepWheels();
    // While held flag 4 is set, a change of animation 25's frame sets frame flag 32 so that part
    // is redrawn.
    if (hasHeldFlag(4)) {
      int frame = getAnimationFrame(25);
      updateAnimation(25, frameDelta);
      if (frame != getAnimationFrame(25)) {
        WheelGame.frameFlags |= 32;
      }
    }
    if (hasHeldFlag(1048576)) {
      updateParticles();
    }
    updateMessageSlide();
    updateHandshake();
    if (gameOver) {
      updateAnimation(51, frameDelta);
    }
    updateAnimation(14, frameDelta);
    if (confirmPending) {
      boolean confirmEnded = !updateAnimation(15, frameDelta);
      if (confirmEnded) {
        assignFont(15, 1028, 8);
        assignFont(16, 1028, 9);
        cancelPending = true;
        // In state 19 confirmPending is not cleared, so animation 15 keeps restarting and
        // cancelPending is never cleared either.
        if (frameCounter != 19) {
          confirmPending = false;
        }
      }
      WheelGame.frameFlags |= 128;
    }
    if (cancelPending) {
      boolean cancelEnded = !updateAnimation(16, frameDelta);
      if (cancelEnded && !confirmPending) {
        cancelPending = false;
        assignFont(14, 1028, 4);
      }
      WheelGame.frameFlags |= 128;
    }
    if (selectedIndex >= 0) {
      updateAnimation(48, frameDelta);
    }
    switch (frameCounter) {
      // State 0 opens the board. Each time animation 10 ends the cascade moves one column: cells
      // go 1 to 2 at cursor, 2 to 3 one column behind, 3 to 4 two behind and 4 to 21 three behind.
      // The call that handles cursor 16 turns column 13 to 21 and then moves on to nextScreen.
      case 0: {
        boolean animationEnded = !updateAnimation(10, frameDelta);
        updateAnimation(11, frameDelta);
        updateAnimation(12, frameDelta);
        if (animationEnded) {
          assignFont(10, 1028, 5);
          assignFont(11, 1028, 6);
          assignFont(12, 1028, 7);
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
        // States 2 and 22 set the spin power, either by the meter or, with optionFlag, by a shake.
        clearPressedKeys();
        if (!optionFlag) {
          setSoftKeys(131, 8);
          // step grows with ballY, so the meter speeds up near the top: ballY 50 with ballVx 30
          // gives (100 + 150) * 2 / 100 = 5.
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
            // Power becomes the starting speed: ballY 0 gives 700 and ballY 100 gives 10700, about
            // 41 degrees per step.
            bounceCount = 700 + ballY * 100;
            if (frameCounter == 2) {
              setState(8);
            } else {
              setState(23);
            }
            clearPressedKeys();
            return;
          }
          ballVx += frameDelta;
          return;
        }
        updateAnimation(56, frameDelta);
        setSoftKeys(0, 8);
        if (finished2) {
          clearPressedKeys();
          // A shake maps a peak of 0 to 2300 onto power 0 to 100. The speed is (20 + (peak - 300)
          // / divisor) << 8, so a peak of 1300 with divisor 100 gives power 56 and speed 30 << 8 =
          // 7680.
          ballY = (int) (accumulated / 2300.0F * 100.0F);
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
        // State 5 shows the chosen letter for 1.5 s, or until select, before collectCard resolves
        // it.
        introTimer += frameDelta;
        if (introTimer > 1500 || isSelectPressed(true)) {
          collectCard();
          return;
        }
        return;
      // State 6 reveals one picked cell (6 to 7) every 800 ms; when none are left, state 7 flips
      // them.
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
        } else if (!updateAnimation(13, frameDelta) || highlightIndex < 0) {
          assignFont(13, 1028, 2);
          if (highlightIndex >= 0) {
            cardStates[highlightIndex] = 25;
            recordHit(cardSuits[highlightIndex]);
          }
          highlightIndex = setSlotState((byte) 7, (byte) 8, true);
          if (highlightIndex < 0) {
            chooseNextAction();
            return;
          }
          return;
        } else {
          return;
        }
      case 8:
        // State 8 waits out the 500 ms that setState(8) set before the spin starts.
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
        // States 9, 10 and 23 advance the spin. A select skips its animation by adding 20000 ms at
        // once and stopping the tick sound.
        accelX += frameDelta;
        if (isSelectPressed(false)) {
          accelX = 20000;
          soundPlayer.stopSound(0);
          if (!isFinalStage() && frameCounter != 10) {
            setState(10);
          }
        }
        if (frameCounter == 9) {
          introTimer += frameDelta;
          if (introTimer < 850) {
            WheelGame.frameFlags |= 64;
          }
        }
        // bounceCount is a speed with 8 fractional bits; hitCount carries the fraction
        while (accelX >= 50 && bounceCount > 64) {
          accelX -= 50;
          // Worked step: speed 10700 with no carried fraction moves 41 degrees, keeps 204 as the
          // fraction and slows to 10290.
          int degrees = (bounceCount + hitCount) >> 8;
          angle += degrees;
          if (angle >= 360) {
            angle -= 360;
          }
          hitCount = (bounceCount + hitCount) % 256;
          bounceCount -= 10 * degrees;
        }
        // At 64 or below the wheel stops. After one more second the landed segment is resolved,
        // except in state 23, which goes to state 24.
        if (bounceCount <= 64) {
          introTimer += frameDelta;
          bounceCount = 0;
          if (introTimer > 1000) {
            gameOver = false;
            setIndicator(6);
            clearPressedKeys();
            if (frameCounter == 23) {
              setIndicator(6);
              clearPressedKeys();
              setState(24);
              return;
            }
            clearPressedKeys();
            currentIndex = getHourIndex(currentPlayer);
            this.lastResult = getHourCost(currentPlayer);
            addToTimer(this.lastResult);
            // -1 clears the wheel's round score, keeps only bit 0 of its items and ends the turn;
            // -2 just ends the turn. Both mark the wheel with animation 48.
            if (this.lastResult == -1) {
              playSoundAndHide(1);
              wheelValues[currentPlayer][11] = 0;
              wheelValues[currentPlayer][13] &= 1;
              beginRound(true);
              heldFlags |= 256;
              selectedIndex = currentPlayer;
              assignFont(48, 3079, 6 + currentPlayer);
              showMessage(new StringBuffer(String.valueOf(getLabelText(currentPlayer))).append(getText(159)).toString());
            } else if (this.lastResult == -2) {
              beginRound(true);
              heldFlags |= 256;
              selectedIndex = currentPlayer;
              assignFont(48, 3079, 9 + currentPlayer);
              showMessage(new StringBuffer(String.valueOf(getLabelText(currentPlayer))).append(getText(158)).toString());
            } else {
              prepareReveal();
              setState(4);
            }
          }
        }
        // State 9 switches to the zoomed state 10 once the speed drops below 6 degrees per step.
        if (bounceCount >> 8 < 6 && frameCounter == 9) {
          setState(10);
        }
        return;
      // State 11 asks whether to spend a kept item. Select spends one and the turn goes on in
      // state 1; the end of the level ends the turn.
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
          wheelValues[currentPlayer][13]--;
          setState(1);
        } else if (isLevelEnd()) {
          resetFade();
          beginRound(false);
        }
        clearPressedKeys();
        return;
      // State 12 offers a solve: select starts solving with forcedEnd set.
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
        } else if (isLevelEnd()) {
          setState(1);
        }
        clearPressedKeys();
        return;
      // State 13 passes the turn. After 1.5 s, or on select, the same wheel goes on with an item;
      // otherwise the next wheel plays, wrapping at activeWheelCount.
      case 13:
        introTimer += frameDelta;
        if (introTimer > 1500 || isSelectPressed(true)) {
          if (canUseItem) {
            setState(11);
            return;
          } else {
            currentPlayer = wrapIndex(currentPlayer + 1, activeWheelCount);
            setState(1);
            return;
          }
        }
        return;
      // State 14 follows a -4 segment. Select calls chooseRandomEvent, and the end of the level
      // pays 1000 per found cell; a computer chooses through needsRestock.
      case 14:
        if (isGameOver) {
          introTimer += frameDelta;
          if (introTimer >= 1500) {
            if (needsRestock(currentPlayer)) {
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
        } else if (isLevelEnd()) {
          addScore(currentPlayer, 1000 * cardFlips);
          setState(1);
        }
        clearPressedKeys();
        return;
      case 15:
        introTimer += frameDelta;
        if (isSelectPressed(true) || introTimer > 2000) {
          // Adds 4 to value 13, which processTurn later turns into 10000 extra.
          wheelValues[currentPlayer][13] += 4;
          setState(1);
          return;
        }
        return;
      case 16:
        introTimer += frameDelta;
        if (introTimer > 2000) {
          // Keeps only bit 0 of value 13, so the other items are lost.
          wheelValues[currentPlayer][13] &= 1;
          beginRound(true);
          return;
        }
        return;
      // States 17, 18 and 29 are solving. stateElapsed allows 60 s, the same time drawTimer counts
      // down, and animation 17 alternates frames 13 and 14.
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
        stateElapsed += frameDelta;
        if (stateElapsed > 60000) {
          endTurn(true);
        }
        if (!updateAnimation(17, frameDelta)) {
          if (ballX == 0) {
            assignFont(17, 1028, 14);
          } else {
            assignFont(17, 1028, 13);
          }
          ballX = 1 - ballX;
        }
        handleSolveEntry();
        return;
      // State 19 closes a stage. Select moves to the next stage unless game mode 3 has cleared
      // flagX.
      case 19:
        if (isSelectPressed(true)) {
          gameOver = false;
          if (gameMode != 3 || flagX) {
            stage++;
            setupStage();
            return;
          } else {
            showResult(false, false);
            return;
          }
        }
        return;
      // State 20 is the timed bonus round. Every second one hidden cell is picked at random and
      // flipped, until a wheel that still may buzz presses select.
      case 20: {
        int drawInterval = 1000;
        int flipTime = 500;
        // flipStarts is true only in the one frame where introTimer crosses 500, so the flip animation and
        // the 7 to 8 change happen once.
        boolean flipStarts = introTimer > flipTime && introTimer - frameDelta <= flipTime;
        introTimer -= frameDelta;
        boolean flipPassed = introTimer <= flipTime;
        boolean drawDue = introTimer < 0 && progress > 0;
        int pickCount = -1;
        int picked = -1;
        boolean flipDone = false;
        if (flipStarts) {
          assignFont(13, 1028, 2);
        } else if (flipPassed) {
          flipDone = !updateAnimation(13, frameDelta);
        }
        if (drawDue) {
          if (gameMode == 3) {
            // In game mode 3 the funds fall with the share of letters shown. Stage 0 with 12 of 20
            // hidden gives 60% against threshold 20, and 50 * 40 / 80 * 100 = 2500; at 20% or less
            // the round is lost.
            int percentLeft = 100 * progress / levelTimer;
            int threshold = 20 + stage * 5;
            timeLimit = 50 * (percentLeft - threshold) / (100 - threshold) * 100;
            if (timeLimit <= 0) {
              flagX = false;
              playSoundAndHide(6);
              setState(19);
              showMessageById(126);
              hideAllCards();
              return;
            }
          }
          // pickCount picks the n-th card still in state 5; the loop counts it down at each such card and
          // picked takes the first index where it goes negative.
          pickCount = randomInt(progress);
        }
        int midFlip = 0;
        // One pass over the board: flips start (7 to 8) at the 500 ms mark, flipped cells finish
        // as 25 once animation 13 ends, and the random pick is located.
        for (int card = 0; card < 52; card++) {
          if (cardStates[card] == 7) {
            if (flipStarts) {
              cardStates[card] = 8;
            }
            midFlip = 1;
          }
          if (cardStates[card] == 8) {
            if (flipPassed && flipDone) {
              progress--;
              cardStates[card] = 25;
              recordHit(cardSuits[card]);
            } else {
              midFlip = 1;
            }
          }
          if (cardStates[card] == 5) {
            pickCount--;
          }
          if (pickCount < 0 && picked < 0) {
            picked = card;
          }
        }
        if (drawDue) {
          if (picked >= 0) {
            midFlip = 1;
            clearPressedKeys();
            playSoundAndHide(2);
            cardStates[picked] = 7;
          }
          // The next pick is due after another 1000 ms.
          introTimer = drawInterval;
        }
        // Value 14 is a wheel's right to buzz in this round; setupStage sets it and a press here
        // uses it up.
        if (isSelectPressed(true) && wheelValues[cursorCell][14] != 0) {
          wheelValues[cursorCell][14] = 0;
          currentPlayer = cursorCell;
          isGameOver = false;
          resetSlots();
          // A card still mid-flip (midFlip = 1) is counted as taken when the round is interrupted by a
          // select.
          progress -= midFlip;
          setState(18);
          return;
        } else if (gameMode != 3) {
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
      // States 24 and 25 show the final round's panel opening, each for at most a second, before
      // beginPlay.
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
      // State 26 reveals cells in state 6 one every 800 ms, then state 27 flips them. Select skips
      // straight to nextScreen.
      case 26:
        if (isSelectPressed(true)) {
          resetSlots();
          setState(nextScreen);
          return;
        }
        introTimer += frameDelta;
        stateElapsed += frameDelta;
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
        } else if (!updateAnimation(13, frameDelta) || highlightIndex < 0) {
          assignFont(13, 1028, 2);
          if (highlightIndex >= 0) {
            cardStates[highlightIndex] = 25;
            recordHit(cardSuits[highlightIndex]);
          }
          highlightIndex = setSlotState((byte) 7, (byte) 8, true);
          if (highlightIndex < 0) {
            // After the final reveals, letters still hidden lead on to nextScreen; none hidden
            // pays the prize through showPenalty.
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
      // State 28 is the final letter choice: consonants until bonusCount2 reaches the last slot,
      // then one vowel. idleTimer2 cycles every 600 ms for drawCodeLine's blinking cursor.
      case 28: {
        idleTimer2 += frameDelta;
        if (idleTimer2 > 600) {
          idleTimer2 = 0;
        }
        stateElapsed += frameDelta;
        int length = bonusSlots.length - 1;
        boolean ordinaryOpen = bonusCount2 < length;
        moveSelection(!ordinaryOpen, ordinaryOpen);
        if (isSelectPressed(true)) {
          removeLetter(choice);
          // A vowel fills the last slot and ends the choice. setState(26) then reveals the picks,
          // and nextScreen 29 starts solving after that.
          if (isSpecialSlot(choice)) {
            bonusSlots[length] = choice;
            setState(26);
            showMessageById(169);
            nextScreen = 29;
            return;
          }
          bonusSlots[bonusCount2] = choice;
          bonusCount2++;
          if (bonusCount2 >= length) {
            ordinaryOpen = !ordinaryOpen;
            inputFlags = 550952;
          }
          selectCard(!ordinaryOpen, ordinaryOpen);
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
      // State 34 raises the ring levels and moves on after 3 s or on select.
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
      // State 38 follows a computer's solve attempt: one hidden cell is shown every 350 ms, and
      // processTurn runs once none are left.
      case 38:
        if (isSelectPressed(true)) {
          processTurn();
          return;
        }
        introTimer += frameDelta;
        if (introTimer > 350) {
          introTimer = 0;
          boolean noneLeft = true;
          for (int card = 0; card < 52; card++) {
            if (cardStates[card] == 5) {
              cardStates[card] = 25;
              noneLeft = false;
              break;
            }
          }
          if (noneLeft) {
            processTurn();
          }
        }
        return;
      default:
        return;
    }
  }

  /**
   * When animation 19 ends, a finished indicator 2 is followed by 6 and indicator 1 by 0.
   */
  public void updatePose() {
    if (!updateAnimation(19, frameDelta)) {
      if (poseState == 2) {
        setIndicator(6);
      }
      if (poseState == 1) {
        setIndicator(0);
      }
    }
  }

  /**
   * Chooses the frame of font slot 19 for indicator i and sets frame flag 512 so the status bar is
   * redrawn; indicators 4 and 7 share frame 3.
   */
  public void setIndicator(int i) {
    WheelGame.frameFlags |= 512;
    switch (i) {
      case 0:
        assignFont(19, 3076, 2);
        break;
      case 1:
        assignFont(19, 3076, 6);
        break;
      case 2:
        assignFont(19, 3076, 4);
        break;
      case 3:
        assignFont(19, 3076, 0);
        break;
      case 4:
      case 7:
        assignFont(19, 3076, 3);
        break;
      case 5:
        assignFont(19, 3076, 1);
        break;
      case 6:
        assignFont(19, 3076, 5);
        break;
    }
    poseState = i;
  }

  /**
   * Moves the message panel one frame. Opening takes 300 ms from 0 to Layout.messageHeight, after
   * which fadeTime keeps counting to 500 for the typing; closing takes 300 ms back to 0.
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
          // Closing: at 150 ms of the 300 the panel is half open.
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

  /**
   * Starts closing the panel: with active still true, updateMessageSlide now slides it shut.
   */
  public void resetFade() {
    fadeTime = 0;
    fadeActive = false;
    finished = false;
  }

  public void showMessageById(int i) {
    showMessage(getText(i));
  }

  /**
   * Replaces the message and opens the panel. fadeTime restarts only when the panel was closing or
   * shut; an open panel keeps its fadeTime, so the new text appears as far typed as the old text
   * was.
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
    // Held flag 16384 marks the message finished at once.
    if (hasHeldFlag(16384)) {
      finished = true;
    }
    message = str;
  }

  /**
   * Shows the letter indicator beside the current wheel by starting animation 50 on frame 0.
   */
  public void beginHandshake(String str) {
    handshakeState = 0;
    difficulty = currentPlayer;
    assignFont(50, 3085, 0);
  }

  /**
   * Starts hiding the indicator; it does nothing when the indicator is already hiding or hidden.
   */
  public void requestHandshake() {
    if (handshakeState == 3 || handshakeState == 2) {
      return;
    }
    handshakeState = 2;
    assignFont(50, 3085, 2);
  }

  /**
   * Moves phase 0 to 1 and phase 2 to 3 when animation 50 ends.
   */
  public void updateHandshake() {
    if (handshakeState == 0) {
      if (!updateAnimation(50, frameDelta)) {
        handshakeState = 1;
      }
    } else if (handshakeState == 2 && !updateAnimation(50, frameDelta)) {
      handshakeState = 3;
    }
  }

  /**
   * Walks up to 25 letters in the given direction, wrapping through 26, and stops at the first enabled
   * letter of an allowed kind; if none is found choice is left as it is.
   */
  public void stepLetter(int direction, boolean allowSpecial, boolean allowOrdinary) {
    // From choice 24 moving right, letters 25, 0, 1 and so on are tried in turn.
    int first = choice + direction;
    for (int step = 0; step < 25; step++) {
      int letter = first + (direction * step);
      // Since direction is plus or minus one and choice is within 0..25, letter never goes below -25, so
      // adding 26 once is enough.
      if (letter < 0) {
        letter += 26;
      } else {
        letter %= 26;
      }
      boolean isSpecialSlot = isSpecialSlot(letter);
      if (letterFlags[letter] >= 0 && ((allowSpecial && isSpecialSlot) || (allowOrdinary && !isSpecialSlot))) {
        choice = letter;
        return;
      }
    }
  }

  /**
   * Directions 3 and 1 step right and left through all 26 letters. Directions 0 and 2 jump to the
   * same column of the top row (0 to 12) or the bottom row (13 to 25), searching outwards from it.
   */
  public void moveLetterCursor(int direction, boolean allowSpecial, boolean allowOrdinary) {
    // currentTile is also moveSelection's key-repeat timer; clearing it on each move makes a held
    // key wait another 300 ms before it repeats.
    currentTile = 0;
    // A kind of letter with none left cannot be chosen even when allowed.
    boolean specialOk = allowSpecial & (bonusCount > 0);
    boolean ordinaryOk = allowOrdinary & (hintsB > 0);
    if (direction == 3) {
      stepLetter(1, specialOk, ordinaryOk);
      return;
    }
    if (direction == 1) {
      stepLetter(-1, specialOk, ordinaryOk);
      return;
    }
    int rowFirst;
    int rowLast;
    int start;
    if (direction == 0) {
      rowFirst = 0;
      rowLast = 12;
      start = choice - 13;
    } else {
      rowFirst = 13;
      rowLast = 25;
      start = choice + 13;
    }
    // A start outside the target row means the cursor is already in that row, so nothing moves.
    // For choice 15 going up, start is 2, and 2, 3, 1, 4, 0 and so on are tried.
    if (start >= rowFirst && start <= rowLast) {
      for (int offset = 0; offset < 13; offset++) {
        int ahead = start + offset;
        boolean isSpecialSlot = isSpecialSlot(ahead);
        if (ahead >= rowFirst && ahead <= rowLast && letterFlags[ahead] >= 0 && ((specialOk && isSpecialSlot) || (ordinaryOk && !isSpecialSlot))) {
          choice = ahead;
          return;
        }
        int behind = start - offset;
        boolean isSpecialSlotBehind = isSpecialSlot(behind);
        if (behind >= rowFirst && behind <= rowLast && letterFlags[behind] >= 0 && ((specialOk && isSpecialSlotBehind) || (ordinaryOk && !isSpecialSlotBehind))) {
          choice = behind;
          return;
        }
      }
      return;
    }
  }

  /**
   * Key codes 2 and 5 step left and right, 6 jumps to the bottom row and 1 to the top row; only
   * the first key found pressed is handled.
   */
  public void moveSelection(boolean allowSpecial, boolean allowOrdinary) {
    int oldLetter = choice;
    currentTile += frameDelta;
    // After 300 ms of held direction, isKey receives true, letting a held key repeat.
    boolean repeat = currentTile > 300;
    if (isKey((byte) 2, repeat)) {
      moveLetterCursor(1, allowSpecial, allowOrdinary);
    } else if (isKey((byte) 5, repeat)) {
      moveLetterCursor(3, allowSpecial, allowOrdinary);
    } else if (isKey((byte) 6, repeat)) {
      moveLetterCursor(2, allowSpecial, allowOrdinary);
    } else if (isKey((byte) 1, repeat)) {
      moveLetterCursor(0, allowSpecial, allowOrdinary);
    }
    if (oldLetter != choice) {
      // Letters sit in two rows of 13, so choice 15 lands in column 2 of the bottom row.
      cursorX = Layout.letterGridX + ((choice % 13) * Layout.letterSpacing);
      int rowY = Layout.letterRowTopY;
      if (choice > 12) {
        rowY = Layout.letterRowBottomY;
      }
      cursorY = rowY;
    }
  }

	/**
	 * Runs the turn menu. A player moves among the four options and selects; a computer waits 500
	 * ms and takes decideTurnAction's choice. Option 0 spins, 1 solves, 2 buys a vowel for 250 and
	 * 3 takes a consonant at baseValue using item bit 2.
	 */
	public void handleInput() {
		// Input is ignored until clipOffset, as the message panel slides open, reaches the layout
		// tick, except on the computer's turn.
		if (clipOffset < Layout.tick && !isGameOver)
			return;

		int oldValue = WheelGame.choice;
		boolean moveForward = true;

		// Left/right pick the board option.
		if (!isGameOver) {
			if (isKey((byte) 2, false)) {
				WheelGame.choice--;
				moveForward = false;
			} else if (isKey((byte) 5, false)) {
				WheelGame.choice++;
			}

			moveSelection(WheelGame.choice, oldValue, moveForward, false);

			for (int i = 0; i < 4; i++)
				updateAnimation(21 + i, WheelGame.frameDelta);
		} else {
			// Computer turn: wait a moment before it acts.
			WheelGame.introTimer += WheelGame.frameDelta;
		}

		if (isSelectPressed(true) || (isGameOver && WheelGame.introTimer > 500)) {
			if (isGameOver)
				WheelGame.choice = decideTurnAction();

			if (WheelGame.choice == 0) {
				setState(2);
			} else if (WheelGame.choice == 2) {
				addScore(WheelGame.currentPlayer, -250);
				setState(3);
			} else if (WheelGame.choice == 1) {
				setState(17);
			} else if (WheelGame.choice == 3) {
				// Subtracting 2 clears bit 2, which getAvailableMoves required for this option.
				WheelGame.wheelValues[WheelGame.currentPlayer][13] -= 2;
				// -999 tells collectCard to pay this consonant at baseValue even though no spin
				// set lastResult.
				lastResult = -999;
				spinValue = baseValue;
				setState(4);
			}
		}
	}

	public void clearHighlight() {
		highlightIndex = -1;
	}

	/** Reveals the selected card and resolves its effect. */
	public void collectCard() {
		boolean isBonusCard = isSpecialSlot(selectedCard);
		totalLetterScore -= cardScores[selectedCard];
		char cardName = (char) (65 + selectedCard);

		if (!isBonusCard)
			standardLetterScore -= cardScores[selectedCard];

		// weightIfListed returns the weight only for listed letters, so each total drops only for
		// the letters it counts.
		digitBufferScore -= weightIfListed(selectedCard, digitBuffer);
		stackRankScore -= weightIfListed(selectedCard, stackRanks);

		cardFlips = letterFlags[selectedCard];

		// A found consonant's segment value becomes baseValue for a later option 3.
		if (cardFlips > 0) {
			if (!isBonusCard)
				baseValue = spinValue;

			if (isBonusCard) {
				bonusCount--;
				goldenCount++;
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
				setWheelState(WheelGame.currentPlayer, (short) 14);
				showMessage(getText(162) + cardFlips + getText(163) + cardName + getText(164));
			}

			// Pays the count times the value, so 3 cells at 500 give 1500. After setState(1)
			// lastResult is -1, so a bought vowel pays nothing here; a bonus slot still holding
			// its prize is also skipped.
			if (lastResult >= 0
					&& (lastResult != -4 || !canPlayAgain)
					&& (currentIndex != bonusSlotA || !firstRoundOpen)
					&& (currentIndex != bonusSlotB || !flagB)) {
				addScore(WheelGame.currentPlayer, cardFlips * spinValue);
			} else if (lastResult == -999) {
				lastResult = -1;
				addScore(WheelGame.currentPlayer, cardFlips * spinValue);
			}
		} else {
			// A letter not on the board is used up and the turn ends.
			letterFlags[selectedCard] = -1;

			WheelGame.playSoundAndHide(6);
			showMessage(getText(160) + cardName + getText(161));

			beginRound(true);
		}
	}

	/** Adds to a wheel's score. */
	public void addScore(int wheel, int delta) {
		// Frame flag 0x100 makes the amounts redraw; value 11 is the round score.
		WheelGame.frameFlags |= 0x100;
		WheelGame.wheelValues[wheel][11] += delta;
	}

	/** Lets the player move over the grid and confirms the chosen letter. */
	public void pickCard(boolean special) {
		moveSelection(special, !special);
		if (isSelectPressed(true)) {
			// Both 2089 and 2073, set by setState(3) and setState(4), include 2048, so this clears
			// that bit.
			WheelGame.inputFlags -= 2048;
			clearHighlight();
			selectedCard = WheelGame.choice;
			setState(5);
		}
	}

	/** Handles typing letters into the grid while solving. */
	public void handleSolveEntry() {
		// A computer waits until introTimer, set to 1500 by setState, runs out and then submits.
		if (isGameOver) {
			WheelGame.introTimer -= WheelGame.frameDelta;
			if (WheelGame.introTimer < 0) {
				processTurn();
			}
			return;
		}

		moveSelection(true, true);
		// Key 8 types the chosen letter into the cursor cell (26 is state 10 with the redraw bit)
		// and moves to the next free cell; filling the last one submits.
		if (getLastKey() == 8) {
			cardStates[cursor] = 26;
			cardAltLabels[cursor] = (char) (65 + WheelGame.choice);
			findNextFreeCard();
			if (cursor >= 52) {
				processTurn();
				return;
			}
			setSoftKeys(7, 8);
		} else if (isSelectPressed(false)) {
			// With leftLabelId other than 12, select removes the most recent typed letter; with
			// 12, select ends the turn through endTurn(true).
			if (WheelGame.leftLabelId != 12) {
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
			endTurn(true);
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
			if (WheelGame.choice == i) {
				assignFont(idx, 3072, 2 * i + 1);
			} else {
				assignFont(idx, 3072, 2 * i);
			}
		}

		setSoftKeys(2, 8);
	}

	/**
	 * Moves focus to the available option nearest the intended one, or back to
	 * the old one if none is available; the buttons are refreshed when it changes.
	 */
	public void moveSelection(int intended, int oldValue, boolean forward, boolean forceRefresh) {
		// For example, intended 2 unavailable while moving forward tries 3; if 3 is also
		// unavailable the old choice stays.
		WheelGame.choice = Math.min(3, Math.max(0, intended));
		boolean[] options = getAvailableMoves();

		if (!options[WheelGame.choice]) {
			if (forward) {
				for (int i = WheelGame.choice + 1; i < options.length; i++) {
					if (options[i]) {
						WheelGame.choice = i;
						break;
					}
				}
			} else {
				for (int i = WheelGame.choice - 1; i >= 0; i--) {
					if (options[i]) {
						WheelGame.choice = i;
						break;
					}
				}
			}

			if (!options[WheelGame.choice])
				WheelGame.choice = oldValue;
		}

		if (forceRefresh || WheelGame.choice != oldValue)
			updateButtons();
	}

	/**
	 * Raises every unlocked level up to 100; a level passing 40 unlocks the next one.
	 */
	public void addProgress(int value) {
		for (int i = 0; i < 24; i++) {
			if ((progressLevels[i] > 0 || i == 0)
					&& progressLevels[i] < 100) {
				boolean wasLocked = progressLevels[i] < 40;
				// Each call adds value / 8, so a 33 ms frame adds 4. Level 0 at 38 then reaches 42
				// and sets level 1 to 1, which unlocks it. Frames shorter than 8 ms add nothing.
				progressLevels[i] += value / 8;
				progressLevels[i] = Math.min(100, progressLevels[i]);

				if (wasLocked & progressLevels[i] >= 40 && i < 23)
					progressLevels[i + 1] = 1;
			}
		}

		WheelGame.introTimer += value;
		WheelGame.stateElapsed += value;
	}

	/** Moves the cursor to the first unrevealed letter of the requested kinds. */
	public void selectCard(boolean isSpecial, boolean isStandard) {
		isSpecial &= bonusCount > 0;
		isStandard &= hintsB > 0;
		for (int i = 0; i < 26; i++) {
			boolean special = isSpecialSlot(i);
			if (letterFlags[i] >= 0
					&& ((isSpecial && special) || (isStandard && !special))) {
				WheelGame.choice = i;
				// Column choice % 13 and the row chosen by choice <= 12 place the cursor on the
				// letter grid.
				cursorX = Layout.slotLeft + WheelGame.choice % 13 * Layout.slotSpacing;
				drawSlotX = cursorX;
				drawSlotY = drawSlotX;
				cursorY = WheelGame.choice <= 12 ? Layout.topRowY : Layout.bottomRowY;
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
			int index = 0;
			if (q != 0 && q != 3) {
				if (q == 1 || q == 2) {
					// Rows 1 and 2 hold 14 cells starting at indexes 12 and 26, so column 5 is
					// cells 17 and 31.
					index = q * 14 + search - 2;
				}
			} else {
				if (search == 0 || search == 13)
					continue;
				// Rows 0 and 3 hold 12 cells covering columns 1 to 12, starting at indexes 0 and
				// 40. Column 5 is cells 4 and 44, and columns 0 and 13 do not exist in those rows.
				index = q / 3 * 40 + search - 1;
			}

			if (cardStates[index] == replace) {
				cardStates[index] = find;

				// Masking bit 16 makes 21 count as 5, so a non-letter face such as punctuation is
				// shown at once as 25.
				if ((find & ~0x10) == 5
						&& (cardFaces[index] < 'A' || cardFaces[index] > 'Z'))
					cardStates[index] = 25;
			}
		}
	}

	/** Mirrors the four right-column playability rules. */
	public boolean[] getAvailableMoves() {
		// Option 0 needs a consonant left. Option 2 needs a vowel and 250 in the round score,
		// option 3 needs a consonant, a baseValue and item bit 2, and option 1 is always offered.
		boolean[] itemsAvailable = new boolean[4];
		itemsAvailable[0] = hintsB > 0;
		itemsAvailable[1] = true;
		itemsAvailable[2] = bonusCount > 0 && WheelGame.wheelValues[WheelGame.currentPlayer][11] >= 250;
		itemsAvailable[3] = hintsB > 0 && baseValue > 0
				&& (WheelGame.wheelValues[WheelGame.currentPlayer][13] & 2) != 0;

		return itemsAvailable;
	}

	/** Gives the wheel the flag of a claimed bonus slot, then goes to the pending state. */
	public void claimBonus() {
		// Only a slot that still holds its prize pays, and its flag is cleared so it pays once per
		// game.
		if (currentIndex == bonusSlotA && firstRoundOpen) {
			firstRoundOpen = false;
			WheelGame.wheelValues[WheelGame.currentPlayer][13] |= 1;
		} else if (currentIndex == bonusSlotB && flagB) {
			flagB = false;
			WheelGame.wheelValues[WheelGame.currentPlayer][13] |= 2;
		}

		setState(WheelGame.nextScreen);
	}

	/**
	 * Starts the final round. State 26 reveals the starting letters with the panel already open,
	 * and then state 28 lets the player choose.
	 */
	public void beginPlay() {
		setState(26);
		showMessageById(168);
		clipOffset = Layout.tick;
		active = true;
		WheelGame.nextScreen = 28;
		clearPressedKeys();
	}

	/**
	 * Enters play state nextFrame. It resets the cursor, choice, timers and held flags, recomputes
	 * isGameOver, and runs the state's setup. Some cases hand over by calling setState again and
	 * returning, so the inner call's frameCounter is the one that stands.
	 */
	public void setState(int nextFrame) {
		// Wheel 0 is the player; any other currentPlayer is a computer.
		isGameOver = WheelGame.currentPlayer > 0;
		cursor = 0;
		WheelGame.choice = 0;
		WheelGame.introTimer = 0;
		WheelGame.stateElapsed = 0;
		WheelGame.heldFlags = 12;

		switch (nextFrame) {
			case 0:
				WheelGame.playSoundAndHide(3);

				resetAllWheels();

				assignFont(10, 1028, 5);
				assignFont(11, 1028, 6);
				assignFont(12, 1028, 7);
				setIndicator(2);
				assignFont(15, 1028, 8);
				assignFont(16, 1028, 9);
				assignFont(14, 1028, 10);

				confirmPending = true;
				setSoftKeys(-1, 8);
				WheelGame.inputFlags = 9;

				if (isFinalStage()) {
					WheelGame.heldFlags = 1;
					WheelGame.inputFlags = 8200;
				}

				break;
			// State 1 starts a turn. A lone wheel with no lives left ends the game, a pending
			// bonusKind message is shown first, and with no letters left at all the puzzle is
			// submitted.
			case 1:
				if (WheelGame.activeWheelCount <= 1 && reserveCount <= 0) {
					setState(21);
					showMessageById(126);
					hideAllCards();
					return;
				}

				resetAllWheels();

				requestHandshake();

				selectedIndex = -1;
				WheelGame.frameFlags |= 0x100;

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

				// From choice 0 with old value 1, moveSelection lands on option 0 or the next
				// available one, which exists since option 1 always does, and it always refreshes
				// the buttons.
				moveSelection(0, 1, true, true);
				break;
			case 2:
				if (isGameOver) {
					// A computer spins with power randomInt(100) / 5: 50 gives (20 + 10) << 8 =
					// 7680.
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

				// State 8 sets the wheels spinning; introTimer 500 delays the start of the spin.
				spinAllWheels();

				setWheelState(WheelGame.currentPlayer, (short) 8);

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
				clearPressedKeys();
				resetAllWheels();
				WheelGame.heldFlags |= 0x12;

				assignFont(25, 3078, 0);
				setIndicator(5);
				WheelGame.inputFlags = 14;
				break;
			case 11:
				WheelGame.inputFlags = 1033;
				if (isGameOver) {
					WheelGame.wheelValues[WheelGame.currentPlayer][13]--;
					setSoftKeys(-1, 8);
					showMessage(getLabelText(WheelGame.currentPlayer) +
							getText(120));
				} else {
					setSoftKeys(4, 5);
					showMessageById(114);
				}

				WheelGame.heldFlags |= 2;
				break;
			case 12:
				// State 12: with nothing hidden the puzzle is solved at once. A computer decides
				// through shouldPlayCard whether to solve.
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
					if (shouldPlayCard(
							WheelGame.currentPlayer,
							countExhaustedSlots(WheelGame.currentPlayer))) {
						forcedEnd = true;
						setState(17);
						return;
					}

					setSoftKeys(130, 8);
					showMessage(getLabelText(WheelGame.currentPlayer)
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
					if (needsRestock(WheelGame.currentPlayer))
						showMessage(getLabelText(WheelGame.currentPlayer)
								+ getText(119));
					else
						showMessage(getLabelText(WheelGame.currentPlayer)
								+ getText(118));
				} else {
					setSoftKeys(4, 5);
					showMessageById(115);
				}

				WheelGame.heldFlags |= 2;
				break;
			case 15:
				showMessage(getLabelText(WheelGame.currentPlayer)
						+ getText(112));
				setSoftKeys(130, 8);
				WheelGame.heldFlags |= 2;
				break;
			case 16:
				WheelGame.playSoundAndHide(1);
				// State 16 clears the round score and keeps only item bit 0. A lone wheel in game
				// mode 0 without an item loses a life.
				WheelGame.wheelValues[WheelGame.currentPlayer][11] = 0;
				WheelGame.wheelValues[WheelGame.currentPlayer][13] &= 1;
				WheelGame.heldFlags |= 0x100;
				selectedIndex = WheelGame.currentPlayer;
				assignFont(48, 3079, 6 + WheelGame.currentPlayer);
				showMessage(getLabelText(WheelGame.currentPlayer) +
						getText(113));
				setSoftKeys(130, 8);
				WheelGame.heldFlags |= 2;
				if (WheelGame.activeWheelCount == 1
						&& WheelGame.gameMode == 0
						&& !canUseItem)
					reserveCount--;
				break;
			case 17:
			case 18:
				if (isGameOver) {
					setSoftKeys(130, 8);
					showMessage(getLabelText(WheelGame.currentPlayer)
							+ getText(149));
					WheelGame.inputFlags = 1033;
					break;
				}

				showMessage("");

				resetHintLabels();

				// Solving: introTimer 1500 is the computer's wait before it submits in
				// handleSolveEntry.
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
				assignFont(15, 1028, 8);
				assignFont(16, 1028, 9);
				if (WheelGame.gameMode == 3 && !flagX)
					setSoftKeys(9, -1);
				else
					setSoftKeys(9, 8);

				WheelGame.inputFlags = 9;

				WheelGame.frameFlags |= 0x100;
				requestHandshake();

				// When player 0's total beats the saved best, at settings offset 59 with one wheel
				// or 63 with several, it is stored and the high-score message with bursts is set
				// up.
				if ((WheelGame.gameMode == 0
						|| WheelGame.gameMode == 2)
						&& WheelGame.currentPlayer == 0) {
					int index = WheelGame.activeWheelCount == 1 ? 59 : 63;

					int oldValue = readInt(super.settings, index);

					// New high score.
					if (WheelGame.wheelValues[0][11] > oldValue) {
						WheelGame.writeInt(super.settings, index, WheelGame.wheelValues[0][11]);

						messageTitle = getText(175);
						bottomLabel = getText(140);
						WheelGame.inputFlags |= 0x100000;
						clearBursts();
						WheelGame.heldFlags = 1;
						setIndicator(4);
					}
				}

				showMessage(getLabelText(WheelGame.currentPlayer) +
						getText(151));

				confirmPending = true;
				break;
			case 20:
				WheelGame.inputFlags = 9;

				if (WheelGame.gameMode == 3)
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
				// In stage 5 outside game mode 3, the digitBuffer letters from index 1 on are
				// given away before the final choice.
				if (stage == 5 && WheelGame.gameMode != 3)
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

				// State 23 builds the tick track for the spin at once.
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

				if (stage > 0) {
					setIndicator(1);
				}

				WheelGame.inputFlags = 32777;

				if (isFinalStage()) {
					WheelGame.inputFlags = 40968;
				}

				// State 34 starts the ring from 0; addProgress always raises level 0, which then
				// unlocks the others.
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
		// Reads one line of puzzle data from the saved offset and stores the offset after its
		// '\n', so each call moves to the next line. Game mode 2 reads recordData3 from
		// bonusCounter; the other modes read the main data from gameDataOffset.
		byte[] data = (super.dataReady ? super.recordData1 : super.recordData2);
		CardBattleScreen.pendingText = "";

		boolean parseComment = false;
		// count is the cell the next character fills; starting at -1, the first cell of a leading
		// digit run only brings it to 0.
		int count = -1, skip = 0;

		int offset;
		if (WheelGame.gameMode == 2) {
			offset = WheelGame.bonusCounter;
			data = super.recordData3;
		} else {
			offset = super.gameDataOffset;
		}

		super.gamesPlayed = offset;

		while (true) {
			char c = (char) data[offset];

			if (c == '\n') {
				offset++;
				break;
			}

			if (c == ';')
				parseComment = true;
			else if (parseComment) {
				// Once 52 cells are filled, further characters are read but ignored.
				if (c != ' ' && count < 52) {
					int n = 0;

					// A hex digit stands for a run of that many empty cells.
					if (c >= '0' && c <= '9')
						n = c - 48;
					else if (c >= 'a' && c <= 'f')
						n = c - 'a' + 10;

					if (n > 0) {
						while (n-- > 0) {
							if (count >= 0 && count < 52)
								cardFaces[count] = (char) 0;

							if (skip > 0)
								skip--;
							else
								++count;
						}
					} else {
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
				// Characters before ';' build pendingText one at a time.
				CardBattleScreen.pendingText = pendingText + c;
			}

			offset++;
		}

		if (WheelGame.gameMode == 2) {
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

		cardAltLabels = new char[cardFaces.length];
		for (int i = 0; i < cardStates.length; ++i) {
			cardAltLabels[i] = (char) 0;
			char c = cardFaces[i];

			// Cells C, A, T, empty, D, O give runs 0 and 1 of sizes 3 and 2; the second run counts
			// in columnIndex only once an empty cell follows it.
			if (c == (char) 0) {
				// Empty cell
				cardSuits[i] = -1;
				if (pending)
					++columnIndex;
				pending = false;
			} else {
				pending = true;

				cardSuits[i] = (byte) columnIndex;
				++columnSizes[columnIndex];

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

    /**
     * Parses the next puzzle line and rebuilds all letter counts. Every non-empty cell becomes
     * state 1, each 'A' to 'Z' cell counts towards levelTimer and its letter, and bonusCount and
     * hintsB count the distinct vowels and consonants. "BANANA" gives levelTimer 6, B 1, A 3, N 2,
     * bonusCount 1 and hintsB 2.
     */
    public void initLetterCounts() {
        parseCards();
        cardAltLabels = new char[cardFaces.length];
        for (int index = 0; index < 26; index++)
            letterFlags[index] = 0;
        levelTimer = 0;
        progress = 0;
        for (int index = 0; index < cardStates.length; index++) {
            int letter = cardFaces[index];
            if (letter == 0)
                cardStates[index] = 0;
            else {
                cardStates[index] = 1;
                if (letter >= 65) {
                    if (letter <= 90) {
                        levelTimer++;
                        letter -= 65;
                        cardStates[index] = 1;
                        letterFlags[letter]++;
                    }
                }
            }
        }
        progress = levelTimer;
        buildColumns(false);
        bonusCount = 0;
        hintsB = 0;
        for (int index = 0; index < 26; index++) {
            if (letterFlags[index] > 0) {
                if (isSpecialSlot(index))
                    bonusCount++;
                else hintsB++;
            }
        }
    }

    // the spin's value is what each letter found scores
    public void prepareReveal() {
        spinValue = lastResult;
    }

    /**
     * Shows every non-empty cell as 25, state 9 with the redraw bit, when a round or game ends.
     */
    public void hideAllCards() {
        for (int index = 0; index < 52; index++) {
            if (cardStates[index] != 0)
                cardStates[index] = 25;
        }
    }

    /**
     * Hides the letter indicator and turns every cell still picked, revealing or flipping (6, 7,
     * 8) into a shown cell at once.
     */
    public void resetSlots() {
        requestHandshake();
        setSlotState((byte)6,(byte)9, false);
        setSlotState((byte)7,(byte)9, false);
        setSlotState((byte)8,(byte)9, false);
    }

    /**
     * Marks the letter used. Its cells go to state 6 for the reveal states, and progress drops by
     * their count.
     */
    public void removeLetter(int letter) {
        byte count = letterFlags[letter];
        if (count > 0) {
            progress -= count;
            for (int index = 0; index < 52; index++) {
            if (cardFaces[index] == letter + 65)
                cardStates[index] = 6;
            }
        }
        letterFlags[letter] = -1;
    }

    /**
     * Moves cells from state from to state to, all of them or only the first when returnFirst is
     * set. A target of 9 records the hit and becomes 25, so the cell redraws.
     */
    public int setSlotState(byte from, byte to, boolean returnFirst) {
        for (int index = 0; index < 52; index++) {
            if (cardStates[index] == from) {
                if (to == 9) {
                    recordHit(cardSuits[index]);
                    to += 16;
                }
                cardStates[index] = to;
                if (returnFirst)
                    return index;
            }
        }
        return -1;
    }

    /**
     * Runs after a letter is revealed. A vowel always returns to state 1. A consonant on a bonus
     * slot still holding its prize offers it (state 35), a -3 segment offers a solve (12), and a
     * -4 segment with its event unused goes to state 14.
     */
    public void chooseNextAction() {
        if (isSpecialSlot(selectedCard)) {
            setState(1);
            return;
        }
        if (currentIndex == bonusSlotA && firstRoundOpen) {
            nextScreen = 1;
            setState(35);
            showMessage(new StringBuffer().append(getLabelText(currentPlayer)).append(getText(116)).toString());
            return;
        } else if (currentIndex == bonusSlotB && flagB) {
            nextScreen = 1;
            setState(35);
            showMessage(new StringBuffer().append(getLabelText(currentPlayer)).append(getText(117)).toString());
            return;
        } else if (currentIndex >= 0 && frameOffsets[currentIndex] == -3)
            setState(12);
        else if (currentIndex >= 0 && frameOffsets[currentIndex] == -4 && canPlayAgain)
            setState(14);
        else setState(1);
    }

    /**
     * Ends a solve that was wrong, timed out or dropped. Typed cells are cleared; then game mode 3
     * loses, the final stage shows all cells (or keeps solving when reset is false), and a bonus
     * stage returns to the bonus round with the player's buzz used. Otherwise the turn passes.
     */
    public void endTurn(boolean reset) {
        clearPressedKeys();
        updateSelection(true);
        if (!isFinalStage())
            setWheelState(currentPlayer, (short)15);
        playSoundAndHide(6);
        if (gameMode == 3) {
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

    /**
     * markDone true puts typed and hidden cells back to hidden (21) and clears their typed
     * letters; false shows them (25).
     */
    public void updateSelection(boolean markDone) {
        for (int index = 0; index < cardFaces.length; index++) {
            if (cardStates[index] == 10 || cardStates[index] == 5 || cardStates[index] == 26 || cardStates[index] == 21) {
                if (markDone) {
                    cardStates[index] = 21;
                    cardAltLabels[index] = 0;
                    sound.playSound(12, 8);
                } else cardStates[index] = 25;
            } 
        }
    }

    /**
     * Pays the final prize: pauseTicks is added to player 0's total and stored as the current
     * stage's score, with a message giving both amounts.
     */
    public void showPenalty() {
        playSoundAndHide(7);
        setState(30);
        wheelValues[0][12] += pauseTicks;
        showMessage(new StringBuffer().append(getText(123)).append(formatThousands(pauseTicks)).append(getText(124)).append(formatThousands(wheelValues[0][12])).append(getText(125)).toString());
        cardCounts[stage] = pauseTicks;
    }

    /**
     * Checks a solve. On the player's turn, any typed cell that differs from cardFaces fails it
     * through endTurn(false); otherwise the stage's score is banked and state 19 closes the stage.
     * A computer's solve is not checked.
     */
    public void processTurn() {
        clearPressedKeys();
        boolean anyBad = false;
        if (!isGameOver) {
            for (int index = 0; index < cardFaces.length; index++) {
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
            resetHintLabels();
            setWheelState(currentPlayer, (short)13);
            int cost = 0;
            // Stage scores: game mode 3 banks timeLimit, and stages 0 and 1 pay 1000 and 2000
            // outside game mode 1. Later stages bank the round score plus timeLimit if forcedEnd
            // and 10000 for bit 4, at least 1000. A round score of 300 banks 1000; 600 with bit 4
            // banks 10600.
            if (gameMode == 3) {
                wheelValues[currentPlayer][12] += timeLimit;
                cost = timeLimit;
                wheelValues[currentPlayer][11] = cost;
            } else if (stage == 0 && gameMode != 1) {
                wheelValues[currentPlayer][12] += 1000;
                cost = 1000;
            } else if (stage == 1 && gameMode != 1) {
                wheelValues[currentPlayer][12] += 2000;
                cost = 2000;
                bonusTimer = currentPlayer;
            } else {
            
                cost = wheelValues[currentPlayer][11];
                if (forcedEnd)
                    cost += timeLimit;
                if ((wheelValues[currentPlayer][13] & 4) != 0) {
                    wheelValues[currentPlayer][13] -= 4;
                    cost += 10000;
                }
                cost = Math.max(cost, 1000);
                wheelValues[currentPlayer][11] = cost;
                wheelValues[currentPlayer][12] += cost;
            }
            if (!isGameOver)
                cardCounts[stage] = cost;
            playSoundAndHide(7);
            setState(19);
        }
    }

    // Maps the wheel angle, shifted per player, to one of the 24 segments.
    public int getHourIndex(int index) {
        // Worked: wheel 1 at angle 0 gives offset -2, wrapped to 358, and 358 / 15 = 23, so (18 +
        // 23) % 24 = 17. Each wheel sits 30 degrees, two segments, further along.
        int offset = angle + (currentPlayer + -1) * -30 + -2;
        if (offset < 0)
            offset += 360;
        else if (offset >= 360)
            offset -= 360;
        return (18 + offset / 15) % 24;
    }

    /**
     * -3 and -4 pay 500 and 1000. Other values, -1 and -2 included, pass through unchanged.
     */
    public int getHourCost(int index) {
        short value = frameOffsets[getHourIndex(index)];
        if (value == -3)
            return 500;
        if (value == -4)
            return 1000;
        return value;
    }

    /**
     * Only a positive timeLimit grows, so -1 stays off.
     */
    public void addToTimer(int delta) {
        if (timeLimit > 0 && delta > 0)
            timeLimit += delta;
    }

    /**
     * Takes a life. With none left the game ends in state 21 with every cell shown; otherwise the
     * turn passes through state 13.
     */
    public void loseLife() {
        requestHandshake();
        reserveCount--;
        if (reserveCount <= 0) {
            setState(21);
            showMessageById(126);
            hideAllCards();
        } else setState(13);
    }

    /**
     * fresh with item bit 0 lets the wheel keep playing (state 13, then 11). A lone wheel without
     * one loses a life; with several wheels the turn passes in state 13.
     */
    public void beginRound(boolean fresh) {
        canUseItem = fresh && (wheelValues[currentPlayer][13] & 1) != 0;
        if (fresh)
            setWheelState(currentPlayer, (short)15);
        baseValue = -1;
        if (activeWheelCount == 1 && !canUseItem)
            loseLife();
        else setState(13);
    }

    /**
     * Scans from cursor for a hidden cell (5, or 21 with the redraw bit). 100 means none is left,
     * which callers treat as at or past 52.
     */
    public void findNextFreeCard() {
        for (int index = cursor; index < cardStates.length; index++) {
            if (cardStates[index] == 5 || cardStates[index] == 21) {
                cursor = index;
                return;
            }
        }
        cursor = 100;
    }

    /**
     * Starts a game. With settings[8] 0 a new game is set up and its start recorded; otherwise the
     * saved one is read back. Either way the current stage restarts through setupStage.
     */
    public void resetScreen() {
        inMenu = false;
        flagX = true;
        wheelValues[0][2] = super.settings[0];
        wheelValues[0][3] = super.settings[1];
        wheelValues[0][4] = super.settings[3];
        wheelValues[0][6] = super.settings[2];
        for (int index = 0; index < 6; index++)
            cardCounts[index] = 0;
        fadeActive = false;
        active = false;
        finished = false;
        clipOffset = 0;
        if (super.settings[8] == 0) {
            super.settingsData = new byte[214];
            // A single wheel skips stages 0 and 1 and starts at 2, except in game mode 3.
            stage = activeWheelCount > 1 ? 0 : 2;
            if (gameMode == 3)
                stage = 0;
            for (int index = 0; index < activeWheelCount; index++) {
                wheelValues[index][13] = 0;
                wheelValues[index][11] = 0;
                wheelValues[index][12] = 0;
                wheelValues[index][10] = randomInt(31);
                // A computer's skill offset: gameVariant 1 gives -10 plus randomInt(6).
                wheelValues[index][9] = -20 + 10 * gameVariant + randomInt(3 * (gameVariant + 1));
                if (index > 0)
                    avatarSprites[index] = buildWheel(index);
            }
            bonusTimer = 0;
            firstRoundOpen = true;
            flagB = true;
            forcedEnd = false;
            super.gameDataOffset = super.gameIndex;
            super.gamesLeft--;
            super.gameIndex = -1;
            byte[] data = super.dataReady ? super.recordData1 : super.recordData2;
            int lines = 0;
            int pos = super.gameDataOffset;
            // The next game starts after six lines of the current one.
            while (pos < data.length && pos >= 0) {
                if ((char)data[pos] == '\n' && ++lines == 6) {
                    if (pos + 1 < data.length)
                        super.gameIndex = pos + 1;
                    break;
                } else pos++;
            }
            if (gameMode == 2)
                writeInt(super.settings,23,contentVersion);
            writeInt(super.settings,19,super.gameIndex);
            writeInt(super.settings,10,super.gamesLeft);
            // Game mode 0 with one or two wheels reads two puzzle lines here, moving
            // gameDataOffset past them.
            if (activeWheelCount < 3 && gameMode == 0) {
                parseCards();
                parseCards();
            }
        } else {
            // Resuming rebuilds wheels 1 and up from their saved values 2 to 8.
            readSaveData();
            for (int index = 1; index < activeWheelCount; index++)
                avatarSprites[index] = buildWheelParts(wheelValues[index][2], wheelValues[index][4], wheelValues[index][3], wheelValues[index][5], wheelValues[index][7], wheelValues[index][6], wheelValues[index][8] == 1);
        }
        setupStage();
        confirmPending = false;
        cancelPending = false;
        handshakeState = 3;
        for (int index = 0; index < activeWheelCount; index++) {
            if (index > 0)
                assignFont(0 + index, wheelValues[index][2] == avatarTypeA ? 1025 : 1024, wheelValues[index][0]);
        }
        setIndicator(0);
    }

    public void loadTables() {
        // Stages 2 to 5 use rows 0 to 3 and bonus stages use row 0, so stage 4 copies row 2.
        int level = Math.max(0, stage - 2);
        if (isBonusStage())
            level = 0;
        for (int index = 0; index < 24; index++) {
            frameOffsets[index] = hourTable[level][index];
            frameFlags[index] = hourWeights[level][index];
        }
    }

    public boolean isFinalStage() {
        if (gameMode == 3)
            return false;
        if (stage == 5)
            return true;
        return false;
    }

    /**
     * True in game mode 3, otherwise only with several wheels in stages 0 and 1.
     */
    public boolean isBonusStage() {
        if (gameMode != 3 && (activeWheelCount <= 1 || stage >= 2))
            return false;
        return true;
    }

    /**
     * Prepares the current stage. It picks the intro text and next state, resets the round
     * counters and the wheels' round values, chooses who starts, parses the next puzzle, loads the
     * segment table and saves, then enters state 34.
     */
    public void setupStage() {
        bonusKind = 0;
        clearBursts();
        if (stage >= 6) {
            setState(32);
            return;
        }
        if (isFinalStage()) {
            bodyText = new StringBuffer().append(getText(142)).append("\n").append(getText(140)).toString();
            // In the final stage, any computer wheel with a larger total than player 0 ends the
            // game with state 21.
            if (activeWheelCount > 1) {
                for (int index = 1; index < activeWheelCount; index++) {
                    if (wheelValues[index][12] > wheelValues[0][12]) {
                        setState(21);
                        return;
                    }
                }
            }
            // Item bit 2 adds a fifth slot: four letters and a vowel rather than three letters and
            // a vowel.
            if ((wheelValues[0][13] & 2) != 0)
                bonusSlots = new int[5];
            else bonusSlots = new int[4];
            for (int index = 0; index < bonusSlots.length; index++)
                bonusSlots[index] = -1;
            bonusCount2 = 0;
            nextScreen = 22;
            // Final prize: rolls 0 to 15 pay 25000, 16 to 18 pay 30000, 19 to 22 pay 30000 to
            // 45000 in steps of 5000, and 23 pays 100000.
            int roll = randomInt(24);
            if (roll < 16) pauseTicks = 25000;
            else if (roll < 19) pauseTicks = 30000;
            else if (roll < 23) pauseTicks = 30000 + 5000 * (roll - 19);
            else pauseTicks = 100000;
        } else if (isBonusStage()) {
            if (gameMode == 3)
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
            // Value 14 set to 1 gives every wheel its buzz for a bonus round, and cardStats gets
            // fresh odds.
            wheelValues[index][14] = 1;
            for (int k = 0; k < 14; k++)
                cardStats[index][k] = (byte)randomInt(100);
            selectedIndex = -1;
        }
        // The final stage is always player 0's. Otherwise the rotation in bonusTimer decides, and
        // previousPlayer keeps who started for saveState.
        if (stage == 5 && gameMode != 3)
            currentPlayer = 0;
        else currentPlayer = bonusTimer;
        previousPlayer = bonusTimer;
        bonusTimer++;
        if (bonusTimer >= activeWheelCount)
            bonusTimer = 0;
        initLetterCounts();
        timeLimit = -1;
        if (stage == 3)
            timeLimit = 5000;
        loadTables();
        if (stage == 4)
            firstRoundOpen = false;
        setState(34);
        saveState();
        setSaveFlag(false,true);
    }

    /**
     * Sends the -4 segment to state 15 or 16 at random, then turns that segment into a plain 500
     * segment with color 6.
     */
    public void chooseRandomEvent() {
        if (randomInt(2) == 0)
            setState(15);
        else setState(16);
        canPlayAgain = false;
        frameOffsets[currentIndex] = 500;
        frameFlags[currentIndex] = 6;
    }

    /**
     * Layout: byte 0 stage, 1 starting wheel, 2 gameMode, 3 wheel count, 4 flagB, 5
     * firstRoundOpen, 6 to 9 the data offset, 10 to 33 six stage scores, and 34 to 213 the 15
     * values of each of the 3 wheels.
     */
    public void saveState() {
        super.settingsData[0] = (byte)stage;
        super.settingsData[2] = (byte)gameMode;
        super.settingsData[3] = (byte)activeWheelCount;
        super.settingsData[4] = (byte)(flagB ? 1 : 0);
        super.settingsData[5] = (byte)(firstRoundOpen ? 1 : 0);
        super.settingsData[1] = (byte)previousPlayer;
        writeInt(super.settingsData,6,super.gamesPlayed);
        for (int i = 0; i < 6; i++)
            writeInt(super.settingsData,10 + i * 4,cardCounts[i]);
        int offset = 34;
        for (int n = 0; n < 3; n++) {
            for (int k = 0; k < 15; k++) {
                writeInt(super.settingsData,offset,wheelValues[n][k]);
                offset += 4;
            }
        }
    }

    /**
     * Reads saveState's layout back. Byte 1 goes to bonusTimer, so setupStage restarts the stage
     * with the wheel that started it.
     */
    public void readSaveData() {
        stage = super.settingsData[0];
        gameMode = super.settingsData[2];
        activeWheelCount = super.settingsData[3];
        flagB = super.settingsData[4] == 1;
        firstRoundOpen = super.settingsData[5] == 1;
        bonusTimer = super.settingsData[1];
        // In game mode 2 the offset points into record 3, which is loaded here when needed.
        if (gameMode == 2) {
            bonusCounter = readInt(super.settingsData,6);
            if (super.recordData3 == null)
                super.recordData3 = loadRecord(3);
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
        stopSound();
        // The game screen ends: screen 6 loads the menus' assets, then opens returnLevel.
        setScreen(6);
        if (won) {
            setSaveFlag(false,true);
            returnLevel = 0;
            return;
        }
        recordRoundStats(countRound);
        returnLevel = 18;
    }

    // Reads "KEY=value" lines; each TYPE 7 or 8 record is followed by puzzle lines copied into the buffer.
    public byte[] parseResponse(byte[] raw) {
        // failed starts at 1 and only a complete set of records clears it: ten records of six
        // lines, or one record of four lines in game mode 2.
        int failed = 1;
        responseLength = 0;
        contentVersion = -1;
        int records = 0;
        int linesPerRecord = 6;
        byte[] buffer = null;
        if (gameMode == 2) {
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
            // Characters up to '=' build the key, skipping line ends, and the value runs to the
            // next '\n'.
            if (inValue == 0 && ch == '=')
                inValue = 1;
            else if (inValue == 0) {
                if (ch != '\r' && ch != '\n')
                    key = new StringBuffer().append(key).append(ch).toString();
                if (key.equals("Missing PuzzleID")) {
                    failed = 1;
                    break;
                }
            } else if (((inValue != 0) && (valueEnded == 0))) {
                if (ch == '\n')
                    valueEnded = 1;
                else value = new StringBuffer().append(value).append(ch).toString();
            } else if (((inValue != 0) && (valueEnded != 0))) {
                // The character after a value's '\n' arrives here, so it is not lost: it starts
                // the next key below, or is the first byte a TYPE record copies.
                if (key.equals("TYPE")) {
                    if (value.equals("8") || value.equals("7")) {
                        // The record's lines are copied byte for byte, line ends included,
                        // starting with the character after the TYPE value.
                        int copiedLines = 0;
                        while (copiedLines < linesPerRecord) {
                            if (pos >= raw.length) {
                                failed = 1;
                                break;
                            }
                            if (responseLength >= buffer.length) {
                                failed = 1;
                                break;
                            }
                            byte b = raw[pos];
                            buffer[responseLength] = b;
                            responseLength++;
                            pos++;
                            if ((char)b == '\n')
                                copiedLines++;
                        }
                        // A record cut short by the end of the response or a full buffer stops
                        // parsing with failed still set, so null is returned.
                        if (copiedLines < linesPerRecord)
                            break;
                        if (++records >= 10 || gameMode == 2) {
                            failed = 0;
                            break;
                        }
                        // A response that ends after fewer records fails too.
                        if (pos >= raw.length)
                            break;
                    } else if (!value.equals("9")) {
                        failed = 1;
                        break;
                    }
                } else if (key.equals("EXP"))
                    contentVersion = parseInt(value,0);
                else if (key.equals("SN") && super.settings[83] == 0)
                    for (int index = 0; index < value.length() && 83 + index < super.settings.length; index++)
                        super.settings[83 + index] = (byte)value.charAt(index);
                else if (key.equals("ALERT"))
                    serverMessage = value;
                key = new StringBuffer().append("").append((char)raw[pos]).toString();
                value = "";
                valueEnded = 0;
                inValue = 0;
            }
        }
        // cancelRequest runs on both success and failure.
        cancelRequest();
        if (failed != 0) {
            buffer = null;
            return null;
        }
        return buffer;
    }

    // the number in text, or the fallback when it is none
    public int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Fills the nine statistics lines from texts 94 to 102 and from settings. Money figures get
     * thousands separators, and the counts are shown as a/b.
     */
    public void initLabels() {
            lineSubtexts = new String[9];
            textLines = new String[9];
            for (int i = 0; i < 9; i++)
            textLines[i] = getText(94 + i);
            // Entry 0 sums the totals at 71, 75 and 79, one per kind of game that recordRoundStats
            // writes.
            lineSubtexts[0] = new StringBuffer().append("$").append(formatThousands(readInt(super.settings,71) + readInt(super.settings,75) + readInt(super.settings,79))).toString();
        lineSubtexts[1] = new StringBuffer().append(readInt(super.settings,39)).append("/").append(readInt(super.settings,27)).toString();
        lineSubtexts[2] = new StringBuffer().append("$").append(formatThousands(readInt(super.settings,59))).toString();
        lineSubtexts[3] = new StringBuffer().append("$").append(formatThousands(readInt(super.settings,47))).toString();
        lineSubtexts[4] = new StringBuffer().append(readInt(super.settings,43)).append("/").append(readInt(super.settings,31)).toString();
        lineSubtexts[5] = new StringBuffer().append("$").append(formatThousands(readInt(super.settings,63))).toString();
        lineSubtexts[6] = new StringBuffer().append("$").append(formatThousands(readInt(super.settings,51))).toString();
        lineSubtexts[7] = new StringBuffer().append(readInt(super.settings,35)).toString();
        lineSubtexts[8] = new StringBuffer().append("$").append(formatThousands(readInt(super.settings,55))).toString();
        lineCount = 9;
        scrollLine = 0;
        canScrollDown = false;
    }

   /**
    * Builds the result lists. Game mode 3 shows the total, the stage reached (at most 6) and the
    * best stage score; other modes show one line per wheel total and one per stage score.
    */
   public void buildMenuLabels() {
      if (WheelGame.gameMode == 3) {
         WheelGame.lineSubtexts = new String[3];
         WheelGame.textLines[0] = getText(103);
         WheelGame.textLines[1] = getText(171);
         WheelGame.textLines[2] = getText(172);
         WheelGame.lineSubtexts[0] = "$" + WheelGame.formatThousands(WheelGame.wheelValues[0][12]);
         WheelGame.lineSubtexts[1] = "" + Math.min(6, stage + 1);
         int maxCard = 0;

         for (int i = 0; i < 6; i++) {
            if (cardCounts[i] > maxCard) {
               maxCard = cardCounts[i];
            }
         }

         WheelGame.lineSubtexts[2] = "$" + WheelGame.formatThousands(maxCard);
         WheelGame.lineCount = 3;
         WheelGame.canScrollDown = false;
      } else {
         if (WheelGame.textLines == null) {
            WheelGame.textLines = new String[9];
         }

         boolean listPull = WheelGame.activeWheelCount > 1;
         if (listPull) {
            WheelGame.lineSubtexts = new String[9];
         } else {
            WheelGame.lineSubtexts = new String[5];
         }

         int textIndex = 0;

         // With one wheel, text 103 is followed by 108 to 111, skipping the four lines for several
         // wheels, for five lines; with several wheels all of 103 to 111 are used.
         for (int slot = 0; textIndex < 9; slot++) {
            WheelGame.textLines[slot] = getText(103 + textIndex);
            if (textIndex == 0 && !listPull) {
               textIndex += 4;
            }

            textIndex++;
         }

         for (int s = 0; s < WheelGame.activeWheelCount; s++) {
            WheelGame.lineSubtexts[s] = "$" + WheelGame.formatThousands(WheelGame.wheelValues[s][12]);
         }

         int j = listPull ? 3 : 1;
         int end = listPull ? 8 : 4;
         int offset = listPull ? 0 : 2;

         for (int s = j; s <= end; s++) {
            WheelGame.lineSubtexts[s] = "$" + WheelGame.formatThousands(cardCounts[s + offset - j]);
         }

         WheelGame.lineCount = WheelGame.lineSubtexts.length;
         WheelGame.canScrollDown = false;
      }

      if (WheelGame.gameMode == 2) {
         setSoftKeys(-1, 8);
         WheelGame.selectAction = 100;
      }

      WheelGame.scrollLine = 0;
   }

   /**
    * Updates the statistics for the kind of game just ended. It counts the game, raises the second
    * counter when the argument is true, keeps the best total and adds to the running total.
    */
   public void recordRoundStats(boolean won) {
      int offset1;
      int offset2;
      int offset3;
      int offset4;
      if (WheelGame.gameMode == 0 && WheelGame.activeWheelCount > 1) {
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

      int rounds = readInt(this.settings, offset3);
      WheelGame.writeInt(this.settings, offset3, rounds + 1);
      if (offset4 >= 0) {
         rounds = readInt(this.settings, offset4);
         WheelGame.writeInt(this.settings, offset4, rounds + (won ? 1 : 0));
      }

      rounds = WheelGame.wheelValues[0][12];
      int bestRoundScore = readInt(this.settings, offset2);
      if (WheelGame.wheelValues[0][12] > bestRoundScore) {
         WheelGame.writeInt(this.settings, offset2, rounds);
      }

      int totalRoundScore = readInt(this.settings, offset1);
      WheelGame.writeInt(this.settings, offset1, totalRoundScore + rounds);
      // settings[8] of 0 marks no game in progress, so resetScreen starts afresh next time.
      this.settings[8] = 0;
   }

   public void setHintLabels() {
      for (int s = 0; s < 3; s++) {
         assignFont(26 + s, 3079, 3 + s);
      }
   }

   public void resetHintLabels() {
      this.setHintLabels();
      assignFont(26 + WheelGame.currentPlayer, 3079, 0 + WheelGame.currentPlayer);
   }

   /**
    * Counts one more shown cell in the given run. Runs past levelCount - 1 share the last entry,
    * and the count stops at bufferCount - 1.
    */
   public void recordHit(int column) {
      int s = Math.min(levelCount - 1, column);
      columnHidden[s]++;
      columnHidden[s] = (byte)Math.min(columnHidden[s], bufferCount - 1);
   }

   /**
    * Moves base towards 100 by percent of the gap, or away for a negative percent: base 60 with 50
    * gives 80, and with -50 gives 40.
    */
   public int applyBonusPercent(int base, int percent) {
      if (percent >= 0) {
         return base + (100 - base) * percent / 100;
      } else {
         return base - (100 - base) * -percent / 100;
      }
   }

   /**
    * Decides whether a computer solves: always with fewer than 2 letters hidden. Otherwise its
    * chance rises from stat 0 towards 100 with the share hidden: stat 40 with 10 of 20 hidden
    * gives 40 + 60 * 5 / 20 = 55, and it solves when that is below the target.
    */
   public boolean shouldPlayCard(int player, int exhausted) {
      if (progress < 2) {
         return true;
      } else {
         int target = applyBonusPercent(nameBuffer[10 * exhausted / columnIndex], WheelGame.wheelValues[player][9]);
         int chance = cardStats[player][0] + (100 - cardStats[player][0]) * (progress >> 1) / levelTimer;
         return chance < target;
      }
   }

   /**
    * Worked: a round score of 3000 requires (3000 - 1000) / 40 = 50, so stat 1 below 50 returns
    * true. At 1000 or less the need is 0 or below.
    */
   public boolean needsRestock(int player) {
      int required = (WheelGame.wheelValues[player][11] - 1000) / 40;
      return cardStats[player][1] < required;
   }

   /**
    * For each run not given up, compares odds against bufferRows for the run's size and shown
    * count, adjusted by the wheel's skill; a run falling below is marked -1 for good. The odds
    * move from the stat towards 100 above half hidden and towards 0 below: half 10, progress 5,
    * stat 60 gives 30.
    */
   public int countExhaustedSlots(int player) {
      int count = 0;

      for (int slot = 0; slot < columnIndex; slot++) {
         if (cardStats[player][2 + slot] < 0) {
            count++;
         } else {
            int half;
            int chance;
            if ((chance = (half = levelTimer >> 1) < progress ? cardStats[player][2 + slot] + (100 - cardStats[player][2 + slot]) * (progress - half) / half : cardStats[player][2 + slot] - cardStats[player][2 + slot] * (half - progress) / half) < applyBonusPercent(
               bufferRows[Math.min(bufferCount - 1, columnSizes[slot])][Math.min(bufferCount - 1, columnHidden[slot])],
               WheelGame.wheelValues[player][9]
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
         int roll = WheelGame.randomInt(total);

         for (int i = 0; i < letters.length; i++) {
            int letter = letters[i];
            if (letterFlags[letter] >= 0) {
               roll -= cardScores[letter];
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
            int letter = cardFaces[i] - 65;
            if ((anySlot || cardStats[WheelGame.currentPlayer][2 + slot] < 0) && (!this.isSpecialSlot(letter) || allowSpecial)) {
               candidates.addElement(new Integer(letter));
            }
         }
      }

      int count = candidates.size();
      if (count > 0) {
         selectedCard = (Integer)candidates.elementAt(WheelGame.randomInt(count));
         return true;
      } else {
         return false;
      }
   }

   public boolean tryPickCardA(boolean allowSpecial) {
      if (WheelGame.wheelValues[WheelGame.currentPlayer][9] > -18 && (countA >= 65 || WheelGame.randomInt(countA + cellBonus) < countA)) {
         selectedCard = this.pickCardFrom(digitBuffer, countA, allowSpecial);
         return selectedCard != -1;
      } else {
         return false;
      }
   }

   public boolean tryPickCardB(boolean allowSpecial) {
      if (WheelGame.wheelValues[WheelGame.currentPlayer][9] > -11 && cellBonus >= 36) {
         selectedCard = this.pickCardFrom(stackRanks, cellBonus, allowSpecial);
         return selectedCard != -1;
      } else {
         return false;
      }
   }

   public void pickFallbackCard(boolean allowSpecial) {
      int roll = WheelGame.randomInt(allowSpecial ? dialogX : dialogY);

      for (int letter = 0; letter < 26; letter++) {
         if (letterFlags[letter] >= 0 && (!this.isSpecialSlot(letter) || allowSpecial) && (roll -= cardScores[letter]) <= 0) {
            selectedCard = letter;
            return;
         }
      }
   }

   public void chooseCard(boolean allowSpecial, boolean anySlot, int exhausted) {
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
      if (hintsB <= 0 || canPlay && restock) {
         return 1;
      } else {
         boolean allowSpecial = !canPlay && WheelGame.wheelValues[WheelGame.currentPlayer][11] >= 250 && bonusCount > 0;
         this.chooseCard(allowSpecial, canPlay, exhausted);
         return this.isSpecialSlot(selectedCard) ? 2 : 0;
      }
   }

   public void selectFirstAvailable() {
      if (progress < 2) {
         // Early in a level a random player 1 or 2 is started.
         WheelGame.currentPlayer = 1 + WheelGame.randomInt(2);
         this.resetSlots();
         this.setState(17);
         return;
      }

      for (int player = 1; player < WheelGame.activeWheelCount; player++) {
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
      int steps = this.menuIndex / maxEntries;
      this.menuIndex = this.menuIndex % maxEntries;

      for (int burst = 0; burst < 6; burst++) {
         if (burstActive[burst]) {
            for (int step = 0; step < steps; step++) {
               int first = burst * 60;

               for (int p = first; p < first + 60; p++) {
                  if (angleShortTable[p] > 0) {
                     arcTableA[p] = particleX[p];
                     arcTableB[p] = cosTable[p];
                     particleX[p] = particleX[p] + arcTableC[p];
                     cosTable[p] = cosTable[p] + arcTableD[p];
                     arcTableD[p] = arcTableD[p] + 32;
                     angleShortTable[p] = (short)(angleShortTable[p] - 3);
                  }
               }
            }
         } else if (WheelGame.randomInt(30) == 0) {
            this.spawnBurst(burst);
         }
      }
   }

   public void spawnBurst(int burst) {
      burstActive[burst] = true;
      int first = burst * 60;
      int direction = WheelGame.randomInt(45);
      int dirX = WheelGame.negCosine(direction);
      int dirY = WheelGame.sine(direction);
      int speed = 1 + WheelGame.randomInt(2);
      int startX = (Layout.burstLeft + WheelGame.randomInt(Layout.burstWidth)) * 256;
      int startY = (Layout.burstTop + WheelGame.randomInt(Layout.burstHeight)) * 256;
      int velocityX = (WheelGame.randomInt(2) * 2 - 1) * speed * dirX;
      int velocityY = -speed * dirY;
      byte color = (byte)(1 + WheelGame.randomInt(7));

      for (int p = first; p < first + 60; p++) {
         int spreadAngle = WheelGame.randomInt(120);
         int spreadX = WheelGame.negCosine(spreadAngle);
         int spreadY = WheelGame.sine(spreadAngle);
         int spread = 2 * (WheelGame.randomInt(2) * 2 - 1) * spreadX;
         int mix = WheelGame.randomInt(256);
         particleX[p] = arcTableA[p] = startX;
         cosTable[p] = arcTableB[p] = startY;
         arcTableC[p] = velocityX + (mix * spread + (256 - mix) * -spread >> 8);
         arcTableD[p] = -(velocityY - 2 * spreadY);
         angleShortTable[p] = (short)(192 + WheelGame.randomInt(48));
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

               if (!alive) {
                  burstActive[burst] = false;
               }
            }
         }
      }

      setFont(footerSprites);
      drawText(graphics, messageTitle, 120, Layout.titleY, WheelGame.defaultTextColor);
      drawText(graphics, bottomLabel, 120, Layout.subtitleY, WheelGame.defaultTextColor);
   }

   private static byte[] buildPackedRecord(int count) {
      // One slot is already covered by the header and footer lengths, so only count - 1 extra
      // records of noteBlockLength bytes are added.
      count--;
      byte[] record = new byte[fixedLength + noteBlockLength * count];

      for (int i = 0; i < headerBytes.length; i++) {
         record[i] = headerBytes[i];
      }

      WheelGame.writeInt(record, 18, record.length - 22);
      int footerStart = record.length - trailerBytes.length;

      for (int i = 0; i < trailerBytes.length; i++) {
         record[i + footerStart] = trailerBytes[i];
      }

      return record;
   }

   private static void writeRecordHeader(byte[] buffer, int pos, int delay, boolean silent) {
      // delay is stored as a two-byte variable-length quantity
      buffer[pos++] = (byte)(128 | (delay >> 7 & 127));
      buffer[pos++] = (byte)(delay & 127);

      // A silent record writes the "off" bytes in place of the "on" bytes, keeping the same
      // length so padding records line up with real ones.
      for (int i = 0; i < bitOnBytes.length; i++) {
         buffer[pos++] = silent ? bitOffBytes[i] : bitOnBytes[i];
      }

      // This zero byte separates the first event block from the second; removing it shifts every
      // later record by one and breaks the fixed noteBlockLength stride.
      buffer[pos++] = 0;

      for (int i = 0; i < bitOffBytes.length; i++) {
         buffer[pos++] = bitOffBytes[i];
      }
   }

   private static void writeScoreRecords(int speed) {
      WheelGame.stopSound();
      int pos = headerBytes.length;
      int tickPhase = angle % 15;
      int delay = 0;
      int remainder = 0;
      int ticksWritten = 0;
      int steps = 0;
      int totalDelay = 0;
      int minDelay = 100;
      int advance;

      for (; speed > 64; speed -= 10 * advance) {
         steps++;
         delay += 50;
         advance = speed + remainder >> 8;
         tickPhase += advance;
         if (tickPhase >= 5 && delay >= minDelay) {
            totalDelay += delay;
            minDelay = Math.max(minDelay, delay);
            ticksWritten++;
            tickPhase %= 5;
            writeRecordHeader(packBuffer, pos, delay, false);
            pos += noteBlockLength;
            delay = 0;
         }

         remainder = (speed + remainder) % 256;
      }

      for (int i = ticksWritten; i < 80; i++) {
         writeRecordHeader(packBuffer, pos, delay, true);
         pos += noteBlockLength;
      }

      WheelGame.soundPlayer.releaseSound(8);
      WheelGame.soundPlayer.loadSoundData(8, packBuffer, (byte)0, 1, 0);
      WheelGame.playSoundAndHide(8);
   }

   public void paintScene(Graphics graphics) {
      WheelGame.fullRepaint |= WheelGame.frameCounter == 27 && WheelGame.paused;
      if (Layout.screenHeight > 320 || Layout.screenWidth > 240) {
         if (WheelGame.fullRepaint && Layout.sidePanelMode > 0) {
            graphics.setColor(0);
            fillFrame(graphics, 0, 0, Layout.sidePanelWidth, Layout.sidePanelHeight, 170, 0);
            fillFrame(graphics, Layout.screenWidth - Layout.sidePanelWidth, 0, Layout.sidePanelWidth, Layout.sidePanelHeight, 170, 0);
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

         graphics.translate(Layout.contentOffsetX, 0);
      }

      WheelGame.frameFlags |= 512;
      if (!WheelGame.paused || WheelGame.fullRepaint) {
         resetClip(graphics);
         if (WheelGame.hasFrameFlag(8)) {
            this.paintCards(graphics);
         }

         this.paintStatus(graphics);
         this.drawFunds(graphics);
         if (WheelGame.hasFrameFlag(1)) {
            this.drawScene(graphics);
         }

         if (WheelGame.hasFrameFlag(2)) {
            this.drawWheel(graphics);
         }

         if (WheelGame.hasFrameFlag(8192)) {
            this.drawBottomPanel2(graphics);
         }

         resetClip(graphics);
         if (WheelGame.hasFrameFlag(32768)) {
            this.drawRingAndBody(graphics);
         }

         if (WheelGame.hasFrameFlag(65536)) {
            this.drawDialButton(graphics);
         }

         if (WheelGame.hasFrameFlag(1048576)) {
            this.drawBursts(graphics);
         }

         if (WheelGame.screenLayout == 5 && Layout.sidePanelMode < 0) {
            graphics.translate(-Layout.contentOffsetX, 0);
         }

         this.drawMessageText(graphics);
         if (WheelGame.screenLayout == 5 && Layout.sidePanelMode < 0) {
            graphics.translate(Layout.contentOffsetX, 0);
         }

         if (WheelGame.hasFrameFlag(524288)) {
            this.updateButtons(graphics);
         }
      }

      if (WheelGame.timerVisible) {
         setFont(WheelGame.timerFont);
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
         fillFrame(graphics, this.layoutRect[0] + 2, this.layoutRect[1] + 1, this.layoutRect[2] - 4, this.layoutRect[3] - 2, 13758201, 13427953);
         drawSprite(graphics, bannerTexts, 57, 0, 0, 0);
         drawText(graphics, text, this.layoutRect[2] >> 1, this.centerOffsetY - 1, 17);
      }
   }

   public void paintCards(Graphics graphics) {
      int y = Layout.boardTop;
      int card = 0;
      boolean redrawBoard = WheelGame.fullRepaint || WheelGame.hasFrameFlag(128);
      if (redrawBoard) {
         if (Layout.skyMode < 0) {
            graphics.setColor(1067676);
            graphics.fillRect(0, 0, 240, Layout.skyHeight);
            graphics.setColor(2200807);
            graphics.fillRect(0, Layout.statusBarY - Layout.floorHeight, 240, Layout.floorHeight);
         }

         drawSprite(graphics, WheelGame.boardSprites, 14, 0, Layout.boardFrameY, 0);
      }

      for (int row = 0; row < 4; row++) {
         int columns;
         int x;
         if (row != 0 && row != 3) {
            columns = 14;
            x = Layout.boardLeft;
         } else {
            columns = 12;
            x = Layout.boardLeft + Layout.tileWidth;
         }

         setFont(WheelGame.wheelEntriesC);

         for (int column = 0; column < columns; column++) {
            if (WheelGame.hasFrameFlag(4096) && card == cursor && !WheelGame.paused) {
               drawSprite(graphics, WheelGame.boardSprites, 17, x, y, 0);
            } else {
               boolean changed = WheelGame.fullRepaint || (cardStates[card] & 16) != 0;
               cardStates[card] = (byte)(cardStates[card] & -17);
               byte state = cardStates[card];
               if (WheelGame.paused) {
                  state = 1;
               }

               switch (state) {
                  case 0:
                  case 1:
                     if (changed || row == 3 && column >= columns - 3) {
                        drawSprite(graphics, WheelGame.boardSprites, 8, x, y, 0);
                     }
                     break;
                  case 2:
                     drawSprite(graphics, WheelGame.boardSprites, 10, x, y, 0);
                     break;
                  case 3:
                     drawSprite(graphics, WheelGame.boardSprites, 11, x, y, 0);
                     break;
                  case 4:
                     drawSprite(graphics, WheelGame.boardSprites, 12, x, y, 0);
                     break;
                  case 5:
                  case 6:
                     if (changed || row == 3 && column >= columns - 3) {
                        drawSprite(graphics, WheelGame.boardSprites, 7, x, y, 0);
                     }
                     break;
                  case 7:
                     drawSprite(graphics, WheelGame.boardSprites, 9, x, y, 0);
                     break;
                  case 8:
                     drawSprite(graphics, WheelGame.boardSprites, 13, x, y, 0);
                     break;
                  case 9:
                  case 10:
                     if (changed || row == 3 && column >= columns - 3) {
                        drawSprite(graphics, WheelGame.boardSprites, 7, x, y, 0);
                        char letter = cardStates[card] == 9 ? cardFaces[card] : cardAltLabels[card];
                        drawChar(graphics, letter, x + (Layout.tileWidth + 1 >> 1), y + Layout.letterOffsetY, WheelGame.defaultTextColor);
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
         drawSprite(graphics, WheelGame.boardSprites, 15, 120, Layout.boardFrameY, 0);
         drawSprite(graphics, WheelGame.boardSprites, 15, 120 + 1, Layout.boardFrameY, 2);
      }

      if (cancelPending) {
         drawSprite(graphics, WheelGame.boardSprites, 16, 120, Layout.boardFrameY, 0);
         drawSprite(graphics, WheelGame.boardSprites, 16, 120 + 1, Layout.boardFrameY, 2);
      }
   }

   public void paintStatus(Graphics graphics) {
      if (WheelGame.fullRepaint || WheelGame.hasFrameFlag(512)) {
         drawSprite(graphics, hudCounters, 19, 0, Layout.statusBarY, 0);
         if (accelY == 7) {
            this.drawHeader(graphics);
         } else {
            if (accelY != 0 && accelY != 1 && accelY != 2) {
               setFont(WheelGame.statusFont);
               drawText(graphics, pendingText, 120, Layout.statusBarY + Layout.statusTextY, 17);
            }
         }
      }
   }

// Draws the wheel screen: the header, sky backdrop, wheel, tick marks,
// control panels, bet and funds text, and the timer.
    public void drawHeader(Graphics graphics) {
        // In states 2 and 22 with shaking on, only slot 56 is drawn and the progress bar is
        // skipped.
        if (WheelGame.optionFlag && (WheelGame.frameCounter == 2 || WheelGame.frameCounter == 22)) {
            drawSprite(graphics, WheelGame.wheelEntriesE, 56, 0, 0, 0);
            return;
        }
        drawProgressBar(graphics, 38, Layout.headerBarX, Layout.headerTop + Layout.headerBarOffset, ballY, 100);
        setFont(WheelGame.wheelEntriesA);
        drawText(graphics, getText(176)+":", Layout.headerLabelX, Layout.headerTop + Layout.headerLabelOffset, WheelGame.textColor);
    }

    public void drawScene(Graphics graphics) {
        if (WheelGame.fullRepaint || WheelGame.hasFrameFlag(2)) {
            drawSky(graphics);
            drawWheelBase(graphics);
            drawTicks(graphics);
            drawWheelTop(graphics);
            drawBetPanel(graphics);
        } else {
            if (WheelGame.hasFrameFlag(16) || WheelGame.hasFrameFlag(256)) {
                drawWheelBase(graphics);
                drawTicks(graphics);
                int yOffset =0;
                drawSprites(graphics, frameSprites, 6, 9, 0, Layout.panelY + Layout.panelSpriteOffset + yOffset, 0);
                drawSprites(graphics, frameSprites, 6, 9, 240, Layout.panelY + Layout.panelSpriteOffset + yOffset, 2);
            }
            if (WheelGame.hasFrameFlag(4)||handshakeState != 3) {
                drawSky(graphics);
            }
            if (WheelGame.hasFrameFlag(4)) {
                drawBetPanel(graphics);
            }
            if (gameOver) {
                drawWheelTop(graphics);
            }
            if ((clipOffset < Layout.panelHeight || !fadeActive) && clipHeight > clipOffset) {
                graphics.setClip(0, Layout.panelY - clipHeight, 240, clipHeight - clipOffset);
                if (WheelGame.hasFrameFlag(16)) {
                    frameSprites[10].paint(graphics, 0, Layout.panelY + Layout.panelSpriteOffset, 0);
                    frameSprites[10].paint(graphics, 240, Layout.panelY + Layout.panelSpriteOffset, 2);
                } else {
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

    public void drawSky(Graphics graphics) {
        graphics.setColor(2141951);
        graphics.fillRect(0, Layout.skyTop, 240, Layout.skyHeight);
        for (int row = 0; row < Layout.skyGradientRows; row++) {
            int y = Layout.skyGradientTop + row;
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

    public int[] projectQuad(int angleIn, int offX, int offY, int ax, int ay, int div) {
        int[] pts = new int[4];
        int sinA = WheelGame.negCosine(angleIn), cosA = WheelGame.sine(angleIn);
        pts[0] = (ax * sinA >> 8) + offX;
        pts[1] = (ay * sinA >> 8) + offX;
        pts[2] = (ax * cosA >> 8) / div + offY;
        pts[3] = (ay * cosA >> 8) / div + offY;
        return pts;
    }

    public int[] projectSlot(int angleIn) {
        int[] pts = new int[4];
        int sinA = WheelGame.negCosine(angleIn), cosA = WheelGame.sine(angleIn);
        int depth = ((cosA + 256) * Layout.wheelNearScale + (256 - cosA) * Layout.wheelFarScale) / 512;
        int sx = (sinA * depth) / 100, sy = (cosA * depth) / 100;
        pts[0] = (Layout.wheelInnerRadius * sx >> 8) + Layout.wheelCenterX;
        pts[1] = (Layout.wheelOuterRadius * sx >> 8) + Layout.wheelCenterX;
        pts[2] = (Layout.wheelInnerRadius * sy >> 8) / Layout.wheelTilt + Layout.wheelCenterY;
        pts[3] = (Layout.wheelOuterRadius * sy >> 8) / Layout.wheelTilt + Layout.wheelCenterY;
        return pts;
    }

    public int[] projectSlotFlat(int angleIn) {
        int[] pts = new int[4];
        int sinA = WheelGame.negCosine(angleIn), cosA = WheelGame.sine(angleIn);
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
            int theta = i * 360 / 24 - angle;
            if (theta < 0) {
                theta = theta + 360;
            }
            int[] pts = projectSlot(theta);
            theta += 15;
            int[] pts1 = projectSlot(theta);
            int colorIdx = frameFlags[i];
            if (colorIdx < 28) {
                colorIdx += 14;
            }

            graphics.setColor(colorPalette[colorIdx]);
            fillTriangle(graphics, pts[0], pts[2], pts[1], pts[3], pts1[0], pts1[2]);
            fillTriangle(graphics, pts[1], pts[3], pts1[1], pts1[3], pts1[0], pts1[2]);
        }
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
            wheelAngle += (WheelGame.currentPlayer - 1) * -30;
        } else if (WheelGame.fullRepaint) {
            drawSky(graphics);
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

            int theta = i * 15 + 7 - wheelAngle;
            if (theta < 0) {
                theta += 360;
            }

            if (theta <= 210 || theta >= 330) {
                continue;
            }

            int sinA = WheelGame.negCosine(theta), cosA = WheelGame.sine(theta), value = frameOffsets[i],
                    scale = value >= 1000 ? Layout.largeDigitRadius : Layout.digitRadius, step = value >= 1000 ? Layout.largeDigitStep : Layout.digitStep,
                    max = Math.max(0, Math.min(6, 7 - (theta - 218) / 15 - 1));
            if (value > 0 || value == -4) {
                int count = value;
                if (value == -4) {
                    count = 1000;
                    scale = Layout.specialDigitRadius;
                    step = Layout.specialDigitStep;
                }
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
                    int trail = scale + Layout.currencyGap;
                    int px = (trail * sinA >> 8) + Layout.wheelCenterX,
                            py = (trail * cosA >> 8) + ballRadius;
                    AnimatedSprite sprite = chipSprites[75 + max];
                    if (px + sprite.regionWidth > 0
                            && px < 240 && py <= Layout.viewBottom) {
                        sprite.paint(graphics, px, py, 0);
                    }
                }
            } else {
                if (value == -3) {
                    int ax = (Layout.markerInnerRadius * sinA >> 8) + Layout.wheelCenterX,
                            ay = (Layout.markerInnerRadius * cosA >> 8) + ballRadius;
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
                    for (int j = segs - 1; j >= 0; j--) {
                        if (j == 0 && value == -2) {
                            int ang2 = theta - 6;
                            for (int q = 0; q < 4; q++) {

                                int sx2 = WheelGame.negCosine(ang2),
                                        cy2 = WheelGame.sine(ang2);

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

            if (theta < 210 || theta > 330) {
                continue;
            }

            int sinA = WheelGame.negCosine(theta), cosA = WheelGame.sine(theta);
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
        int idx = WheelGame.currentPlayer;
        if (idx == 0) {
            if (WheelGame.fullRepaint) {
                drawSprites(graphics, frameSprites, 0, 3, 0, Layout.controlsY, 0);
            }
        } else {
            drawSprites(graphics, frameSprites, 4, 5, 0, Layout.controlsY, 0);
            boolean menuOn = WheelGame.fullRepaint;
            drawSprites(graphics, achievementTexts[idx - 1], 2, 5, 0, Layout.controlsY, 0);
            clipRegion(graphics);
        }

        if (!WheelGame.fullRepaint && !WheelGame.hasFrameFlag(32)) {
            graphics.setClip(Layout.leftClipX, Layout.leftClipY, Layout.leftClipWidth, Layout.leftClipHeight);
        }
        clipRegion(graphics);
        drawSprite(graphics, achievementTexts[idx], 25, 120, Layout.controlsY, 0);
        drawSprite(graphics, achievementTexts[idx], 25, 120, Layout.controlsY, 2);
        clipRegion(graphics);

        if (idx == 2) {
            if (WheelGame.fullRepaint) {
                drawSprites(graphics, frameSprites, 0, 3, 240, Layout.controlsY, 2);
            }
        } else {

            if (!WheelGame.fullRepaint) {
                graphics.setClip(Layout.rightClipX, Layout.rightClipY, Layout.rightClipWidth, Layout.rightClipHeight);
            }
            drawSprites(graphics, frameSprites, 4, 5, 240, Layout.controlsY, 2);
            drawSprites(graphics, achievementTexts[idx + 1], 2, 5, 240, Layout.controlsY, 2);
            clipRegion(graphics);
        }

        drawSprite(graphics, statBars, 40, 0, Layout.controlsY, 0);
        if (idx > 0) {
            arrowSprites2D[idx - 1][frame].paint(graphics, 0, Layout.controlsY, 0);
        }
        arrowSprites2D[idx][3 + frame].paint(graphics, 0, Layout.controlsY, 0);
        if (idx < 2) {
            arrowSprites2D[idx + 1][6 + frame].paint(graphics, 0, Layout.controlsY, 0);
        }
    }

    public void drawBoardSprite(Graphics graphics, int slot, int x, int y) {
        drawSprite(graphics, WheelGame.avatarSprites[slot], 0 + slot, x, y, 0);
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
        if (WheelGame.fullRepaint || WheelGame.hasFrameFlag(2)) {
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
        drawText(graphics, text, 120, Layout.messageY,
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
            char letter = (char) ('A' + bonusSlots[i]);
            if (letter >= 'A') {
                code += letter;
            } else {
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
        int width = stringWidth(label) + charWidth('_') * (bonusSlots.length + 1);


        drawText(graphics, label + code, fullWidth - width >> 1, Layout.messageY,
                WheelGame.textColor);
    }

    public void drawTimer(Graphics graphics) {
        // The countdown runs from 60 seconds in milliseconds. For example, stateElapsed 5000 gives 55
        // seconds, shown as "0:55", and stateElapsed 51000 gives "0:09".
        int totalSec = (60000 - WheelGame.stateElapsed) / 1000;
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
            if (WheelGame.frameCounter == 19 || WheelGame.frameCounter == 21) {
                amount = WheelGame.wheelValues[slot][12];
            } else {
                amount = WheelGame.wheelValues[slot][11];
            }
            if (amount > 0) {
                if (amount < 1000) {
                    drawText(graphics, "$" + amount, amountX[slot], Layout.amountY,
                            WheelGame.defaultTextColor);
                } else {
                    String text = Integer.toString(amount % 1000 + 1000)
                            .substring(1);
                    drawText(graphics, "$" + amount / 1000 + "," + text, amountX[slot],
                            Layout.amountY, WheelGame.defaultTextColor);
                }
            }
        } else {
            drawSprite(graphics, menuIcons, 48, amountX[slot], Layout.amountY, 0);
        }
    }

    public void drawBetPanel(Graphics graphics) {
        clipFull(graphics);
        if (!WheelGame.fullRepaint) {
            int y = Layout.panelY + Layout.panelSpriteOffset;
            menuIcons[2].paint(graphics, 0, y, 0);
        }
        drawLetterIndicator(graphics);
        int bonus = WheelGame.wheelValues[0][13];
        if (bonus > 0) {
            assignFont(53, 3077, 1 + bonus - 1);
            drawSprite(graphics, bonusSprites, 53, 0, Layout.pointerY, 0);
        }
        for (int i = 0; i < WheelGame.activeWheelCount; i++) {
            drawChip(graphics, i);
        }
    }

    public void drawFunds(Graphics graphics) {
        // Funds are hidden when no time is left or in state 34, unless game mode 3 is in state
        // 19.
        if ((timeLimit <= 0 || WheelGame.frameCounter == 34)
                && (WheelGame.gameMode != 3 || WheelGame.frameCounter != 19)) {
            return;
        }
        if (WheelGame.fullRepaint || WheelGame.hasFrameFlag(512) || WheelGame.gameMode == 3) {
            int count = 4;
            drawSprite(graphics, bonusSprites, 54, 0, Layout.fundsTop + Layout.fundsRowHeight * count - 2, 0);
            setFont(coinSprites);
            int[] pts = new int[4];
            drawText(graphics, "$" + WheelGame.formatThousands(Math.max(0, timeLimit)),
                    Layout.fundsX, Layout.fundsTop + Layout.fundsRowHeight * count + 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

  public void updateButtons(Graphics graphics)
  {
    int corner3[] = null;
    int corner4[] = null;
    int openness = (100 * Math.min(1000, introTimer)) / 1000;
    int topLeft[];
    int topRight[];
    int bottomRight[];
    int bottomLeft[];
    if (frameCounter == 24)
    {
      int pos[] = projectSlotFlat(277 - ((angle - 2) % 15 + 2));
      int pos1[] = {
        pos[0], pos[2]
      };
      int pos2[] = {
        pos[1], pos[3]
      };
      topLeft = interpolate(pos1, Layout.panelRaised[0], openness);
      topRight = interpolate(pos2, Layout.panelRaised[1], openness);
      bottomRight = interpolate(pos2, Layout.panelRaised[2], openness);
      bottomLeft = interpolate(pos1, Layout.panelRaised[3], openness);
    } else
    if (frameCounter == 25)
    {
      topLeft = interpolate(Layout.panelRaised[0], Layout.panelResting[0], openness);
      topRight = interpolate(Layout.panelRaised[1], Layout.panelResting[1], openness);
      bottomRight = interpolate(Layout.panelRaised[2], Layout.panelResting[2], openness);
      bottomLeft = interpolate(Layout.panelRaised[3], Layout.panelResting[3], openness);
    } else
    if (frameCounter == 30)
    {
      topLeft = interpolate(Layout.panelResting[0], Layout.panelRaised[0], openness);
      topRight = interpolate(Layout.panelResting[1], Layout.panelRaised[1], openness);
      bottomRight = interpolate(Layout.panelResting[2], Layout.panelRaised[2], openness);
      bottomLeft = interpolate(Layout.panelResting[3], Layout.panelRaised[3], openness);
    } else
    if (frameCounter == 31)
    {
      topLeft = Layout.panelRaised[0];
      topRight = Layout.panelRaised[1];
      bottomRight = Layout.panelRaised[2];
      bottomLeft = Layout.panelRaised[3];
      // First half folds the lower edge down, second half completes the fold
      if (openness <= 50)
      {
        openness <<= 1;
        corner3 = interpolate(bottomLeft, Layout.panelFolded[0], openness);
        corner4 = interpolate(bottomRight, Layout.panelFolded[1], openness);
      } else
      {
        openness = (openness - 50) << 1;
        corner3 = interpolate(Layout.panelFolded[0], Layout.panelFolded[2], openness);
        corner4 = interpolate(Layout.panelFolded[1], Layout.panelFolded[3], openness);
      }
    } else
    if (finished)
    {
      if (Layout.panelResting[2][1] >= Layout.barTop)
        return;
      topLeft = Layout.panelResting[0];
      topRight = Layout.panelResting[1];
      bottomRight = Layout.panelResting[2];
      bottomLeft = Layout.panelResting[3];
    } else
    {
      topLeft = Layout.panelResting[0];
      topRight = Layout.panelResting[1];
      bottomRight = Layout.panelResting[2];
      bottomLeft = Layout.panelResting[3];
    }
    graphics.setColor(0xffdc3b);
    fillTriangle(graphics, topLeft[0], topLeft[1], topRight[0], topRight[1], bottomRight[0], bottomRight[1]);
    fillTriangle(graphics, bottomRight[0], bottomRight[1], bottomLeft[0], bottomLeft[1], topLeft[0], topLeft[1]);
    graphics.setColor(averageColor(0xffdc3b, 0));
    graphics.drawLine(topLeft[0], topLeft[1], topRight[0], topRight[1]);
    graphics.drawLine(topRight[0], topRight[1], bottomRight[0], bottomRight[1]);
    graphics.drawLine(bottomRight[0], bottomRight[1], bottomLeft[0], bottomLeft[1]);
    graphics.drawLine(bottomLeft[0], bottomLeft[1], topLeft[0], topLeft[1]);
    if (corner3 != null)
    {
      setFont(creditTitles);
      drawText(graphics, new StringBuffer("$").append(pauseTicks / 1000).append(",000").toString(), 120, Layout.amountTextY, defaultTextColor);
      if (corner3[1] > topLeft[1])
        graphics.setColor(0xffdc3b);
      else
        graphics.setColor(0xc8ac2d);
      fillTriangle(graphics, topLeft[0], topLeft[1], topRight[0], topRight[1], corner4[0], corner4[1]);
      fillTriangle(graphics, corner3[0], corner3[1], corner4[0], corner4[1], topLeft[0], topLeft[1]);
      graphics.setColor(averageColor(0xffdc3b, 0));
      graphics.drawLine(topLeft[0], topLeft[1], topRight[0], topRight[1]);
      graphics.drawLine(topRight[0], topRight[1], corner4[0], corner4[1]);
      graphics.drawLine(corner3[0], corner3[1], corner4[0], corner4[1]);
      graphics.drawLine(topLeft[0], topLeft[1], corner3[0], corner3[1]);
    }
  }

  public void drawRingAndBody(Graphics graphics)
  {
    int i;
    for (int idx = 0; idx < 24; idx++)
    {
      int alpha = 100 - progressLevels[idx % 6];
      if (alpha >= 100)
        continue;
      int ang = (idx * 360) / 24 - introTimer / 15 % 360 + Layout.segmentAngleOffset;
      if (ang < 0)
        ang += 360;
      int pos1[] = projectQuad(ang, Layout.ringCenterX, Layout.ringCenterY, Layout.ringInnerRadius, Layout.ringOuterRadius, 1);
      int ang2 = ang + (15 - Layout.segmentAngleOffset);
      int pos2[] = projectQuad(ang2, Layout.ringCenterX, Layout.ringCenterY, Layout.ringInnerRadius, Layout.ringOuterRadius, 1);
      int faderGrad[] = new int[2];
      lerpInPlace(pos1, 0, faderGrad, alpha);
      lerpInPlace(pos1, 1, faderGrad, alpha);
      lerpInPlace(pos2, 0, faderGrad, alpha);
      lerpInPlace(pos2, 1, faderGrad, alpha);
      // After three seconds the segments fly outwards from the centre
      if (introTimer > 3000)
      {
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
      int endDist = Math.abs(90 - ang2 % 180);
      int endShade = (endDist * 128) / 90;
      int litGreen = 144 + (endDist * 111) / 90;
      int shadeGreen = 255 - litGreen;
      int rightColor = 255 + (litGreen << 8) + (endShade << 16);
      int rightSide = 255 + (shadeGreen << 8);
      endDist = 90 - endDist;
      endShade = (endDist * 128) / 90;
      litGreen = 144 + (endDist * 111) / 90;
      shadeGreen = 255 - litGreen;
      int topColor = 255 + (litGreen << 8) + (endShade << 16);
      int bottomColor = 255 + (shadeGreen << 8);
      graphics.setColor(rightColor);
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

    if (introTimer > 3000)
      return;
    // Reveal the body text one character at a time, centring each line
    setFont(footerSprites);
    int alpha = Math.min(256, stateElapsed / 8);
    int totalChars = bodyText.length();
    // snip is totalChars * alpha / 256, so alpha reaches 256 (at stateElapsed 2048) before all
    // characters show; at alpha 128 half the text is drawn.
    int snip = (totalChars * alpha) >> 8;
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
    fullRepaint = true;
    markFullRepaint();
    // currentPlayer picks one of the three dial layouts, so it must stay in 0..2.
    int layout[] = dialLayouts[currentPlayer];
    int p = Math.min(100, introTimer / 8);
    if (frameCounter == 35 || frameCounter == 12 || frameCounter == 14 || frameCounter == 16)
      p = 0;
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
    graphics.setColor(averageColor(col, 0xffffff));
    graphics.drawLine(buttonCornerA[0], buttonCornerA[1], buttonCornerB[0], buttonCornerB[1]);
    graphics.drawLine(buttonCornerB[0], buttonCornerB[1], bestTimes[0], bestTimes[1]);
    graphics.drawLine(buttonCornerC[0], buttonCornerC[1], bestTimes[0], bestTimes[1]);
    graphics.drawLine(buttonCornerC[0], buttonCornerC[1], buttonCornerA[0], buttonCornerA[1]);
    AnimatedSprite overlay = null;
    AnimatedSprite overlayAdditive = null;
    int tp[] = interpolate(labelPosA, layout, p);
    if (frameCounter == 14 || frameCounter == 15)
    {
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
    if (clipOffset <= 0)
      return;
    drawBackdrop(graphics);
    if (active && fadeActive)
    {
      if (choice == 1 && !finished && !isFinalStage() && gameMode != 3)
        drawScoreLine(graphics);
      if (hasInputFlag(2097152))
        drawTimer(graphics);
      if (hasInputFlag(16384))
        drawCodeLine(graphics);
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
          drawText(graphics, line1.substring(0, chars), x1, Layout.messageLine1Y, textColor);
        } else
        {
          drawText(graphics, line1, x1, Layout.messageLine1Y, textColor);
          drawText(graphics, line2.substring(0, chars - sp), x2, Layout.messageLine2Y, textColor);
        }
      } else
      {
        int x = (240 - txtW) >> 1;
        drawText(graphics, message.substring(0, chars), x, Layout.messageSingleLineY, textColor);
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
    drawSprite(graphics, headerImage, 20, 0, Layout.backdropBaseY + Layout.backdropHeight - clipOffset, 0);
    markFullRepaint();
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
        drawSprite(graphics, helpTexts, 21 + j, x + (iconSizes[j] >> 1), Layout.slotIconY, 0);
        x += iconSizes[j] + pad;
      }

  }

  public void drawLetterGrid(Graphics graphics, boolean allowLetters, boolean allowSpecial)
  {
    resetClip(graphics);
    boolean hasSpecial = allowSpecial & bonusCount > 0;
    boolean hasLetter = allowLetters & hintsB > 0;
    cursorY = choice <= 12 ? Layout.letterRow1Y : Layout.letterRow2Y;
    assignFont(18, 3075, 1);
    drawSprite(graphics, headerImage, 18, cursorX, cursorY, 0);
    int y0 = Layout.letterRow1Y;
    int x = Layout.letterStartX;
    for (int i = 0; i < 26; i++)
    {
      boolean isBonus = isSpecialSlot(i);
      if (letterFlags[i] >= 0 && ((!isBonus || bonusCount != 0) && (!isBonus && hasLetter || isBonus && hasSpecial)))
        setFont(wheelEntriesB);
      else
        setFont(dimFont);
      drawChar(graphics, (char)(65 + i), x, y0, 17);
      x += Layout.letterSpacing;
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
    char c = (char)(selectedCard + 65);
    drawSprite(graphics, letterLabels, 50, x, y, side);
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
    // Readings are only taken with shaking on and on frame 22 or 2; only the channel matching
    // channelName is used.
    if (optionFlag && (frameCounter == 22 || frameCounter == 2))
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i].getChannelInfo().getName().compareTo(channelName) != 0)
          continue;
        int val = data[i].getIntValues()[0];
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
