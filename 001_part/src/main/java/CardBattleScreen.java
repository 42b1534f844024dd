import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class CardBattleScreen extends WheelGame implements DataListener {
			public static int scrollY = 0;
			public static int bonusSlotA = 6;
			public static int bonusSlotB = 20;
			public static final int[] colorPalette = new int[35];
			public static final byte[] trackDataA = new byte[24];
			public static final byte[] trackDataB = new byte[24];
			public static final byte[] trackDataC = new byte[24];
			public static final byte[] trackDataD = new byte[24];
			public static final short[] trackOffsetsA = new short[24];
			public static final short[] trackOffsetsB = new short[24];
			public static final short[] trackOffsetsC = new short[24];
			public static final short[] trackOffsetsD = new short[24];
			public static int bufferCount = 10;
			public static int levelCount = 12;
			public static int slotCount = 10;
			public static final int[] chipX = new int[]{
						45, 120, 195
			};
			public static final int[] amountX = new int[]{
						49, 119, 189
			};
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
			 * Each dial is centred over its chip column and shares one y from Layout, so moving
			 * chipX also moves the dials.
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
			public static final int[] letterRows = new int[]{
						80, 90, 165
			};
			public static final int[] iconSizes = new int[]{
						34, 57, 30, 32
			};
			public static final int[] counterTable = new int[]{
						0, 1, 4, 7, 13, 17, 23, 29, 35
			};
			public static final int[] bonusLimits = new int[]{
						0, 66, 136
			};
			public static final int[] timeLimits = new int[]{
						60, 65, 65
			};
			public static final int[] lineWidths = new int[]{
						0, 14, 12, 14, 13, 11, 11, 11
			};
			public static final int[] innerSteps = new int[]{
						0, 16, 18, 17, 14, 14
			};
			public static byte[] cardScores = new byte[26];
			public static byte[] digitBuffer = new byte[7];
			public static byte[] stackRanks = new byte[7];
			public static byte[] nameBuffer = new byte[11];
			/**
			 * Only the outer array is made here; loadStage fills row i with i + 1 bytes, so rows
			 * run from 1 to bufferCount bytes long.
			 */
			public static byte[][] bufferRows = new byte[bufferCount][];
			/**
			 * Four offset tables, read in the same order as hourWeights; index i in both refers to
			 * the same track.
			 */
			public static short[][] hourTable = new short[][]{
						trackOffsetsA, trackOffsetsB, trackOffsetsC, trackOffsetsD
			};
			/**
			 * Paired row by row with hourTable; loadStage reads hourTable[i] and then
			 * hourWeights[i], so the two lists must stay in the same order.
			 */
			public static byte[][] hourWeights = new byte[][]{
						trackDataA, trackDataB, trackDataC, trackDataD
			};
			public static int maxEntries = 50;
			public static boolean[] burstActive = new boolean[6];
			public static int[] particleX = new int[360];
			public static int[] cosTable = new int[360];
			public static int[] arcTableA = new int[360];
			public static int[] arcTableB = new int[360];
			public static int[] arcTableC = new int[360];
			public static int[] arcTableD = new int[360];
			public static short[] angleShortTable = new short[360];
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
			public static byte[] packBuffer;
			public static char[] cardFaces = new char[52];
			public static char[] cardAltLabels;
			public static String pendingText;
			public static byte[] letterFlags = new byte[26];
			public static int[] cardCounts = new int[6];
			public int currentIndex;
			public int lastResult;
			public int timeLimit = 5000;
			public int pauseTicks;
			public static byte[] cardStates = new byte[52];
			public int selectedIndex = -1;
			public static String message;
			public static String bodyText;
			public static String messageTitle;
			public static String bottomLabel;
			public static int reserveCount;
			public static int selectedCard;
			public static int lastStage;
			public static int previousPlayer;
			public static int bonusTimer;
			public static int stage = 0;
			public static boolean confirmPending;
			public static boolean cancelPending;
			public static boolean gameOver = false;
			public static boolean forcedEnd = false;
			public static boolean bounceUp = true;
			public static int baseValue = -1;
			public static int bonusKind = 0;
			public static boolean isGameOver = false;
			public static int cursorCell = 0;
			public static int hintsB = 0;
			public static int bonusCount = 0;
			public static int discardCount = 0;
			public static int comboCount = 0;
			public static int progress;
			public static int levelTimer;
			public static int cursor;
			public int cursorX = 0;
			public int cursorY = 0;
			public int drawSlotX;
			public int drawSlotY;
			public int dragDeltaX;
			public int dragDeltaY;
			public static int accelX = 0;
			public static int accelY;
			public static boolean fadeActive;
			public static boolean active;
			public static boolean finished;
			public static int fadeTime = 0;
			public static int clipHeight;
			public static int clipOffset;
			public static int cardFlips;
			public static boolean flagX;
			public static int ballX;
			public static int ballY = 0;
			public static int ballVx = 0;
			public static int angle = 0;
			public static int ballRadius;
			public static int bounceCount = 0;
			public static int hitCount = 0;
			public static byte[][] cardStats = new byte[3][14];
			public static short[] frameOffsets = new short[24];
			public static byte[] frameFlags = new byte[24];
			public static boolean firstRoundOpen;
			public static boolean flagB;
			public static boolean canUseItem;
			public static boolean canPlayAgain;
			public int[] bonusSlots;
			public int bonusCount2;
			public int[] progressLevels = new int[24];
			public static int[] buttonCornerA;
			public static int[] buttonCornerB;
			public static int[] buttonCornerC;
			public static int[] bestTimes;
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
			public static Image background;
			public static AnimatedSprite[] aboutTexts;
			public static AnimatedSprite[] cellSprites;
			public static AnimatedSprite[] barSprites;
			public static AnimatedSprite[] errorTexts;
			public static AnimatedSprite[] fontSet;
			public static int bottomBarY;
			public static SensorConnection accelConnection;
			public static SensorInfo accelInfo;
			public static ChannelInfo[] accelChannels;
			public static String channelName;
			public static String sensorUrl;
			public static int accumulated = 0;
			public static boolean finished2 = false;
			public static int currentVolume = 0;
			public static int divisor = 100;
			public static boolean isDirty = false;
			public static boolean isDebug = false;
			public static int handshakeState = 3;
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
			 * Note events written for a set bit; they match the tail of headerBytes, with velocity
			 * 127 on the first note.
			 */
			private static final byte[] bitOnBytes = new byte[]{
						-103, 74, 127, 0, -112, 65, 0, 0, -111, 0, 0
			};
			/**
			 * Same events as bitOnBytes except the first note has velocity 0, which makes a
			 * cleared bit silent.
			 */
			private static final byte[] bitOffBytes = new byte[]{
						-103, 74, 0, 0, -112, 65, 0, 0, -111, 0, 0
			};
			/**
			 * Length of the note stream without its per-bit blocks: header bytes plus trailer
			 * bytes, 40 + 16 = 56.
			 */
			private static final int fixedLength = headerBytes.length + trailerBytes.length;
			/**
			 * Bytes added for each encoded bit: 2 leading bytes, the 11-byte "on" block, the
			 * 11-byte "off" block and 1 trailing byte, 2 + 11 + 11 + 1 = 25.
			 */
			private static final int noteBlockLength = 2 + bitOnBytes.length + bitOffBytes.length + 1;
			
			public CardBattleScreen(MIDlet midlet)
			{
				super(midlet);
				// Throws if no user acceleration sensor is found, because element 0 of the result
				// is taken without a check, and the screen then fails to construct.
				this.accelInfo = SensorManager.findSensors("acceleration", "user")[0];
				this.sensorUrl = this.accelInfo.getUrl();
				this.accelChannels = this.accelInfo.getChannelInfos();
				this.channelName = this.accelChannels[0].getName();
				// If opening the sensor or adding the listener fails, the exception is dropped and
				// the game runs without tilt input; accelConnection may then be null.
				try
				{
					this.accelConnection = (SensorConnection)Connector.open(this.sensorUrl);
					// A buffer size of 1 sends each accelerometer sample to the listener as soon
					// as it arrives.
					this.accelConnection.setDataListener(this, 1);
				}
				catch (Exception exception)
				{
				}
			}

			/**
			 * Binds font slots to loaded fonts; it runs again after every resetLayout, so each
			 * slot it assigns must be set here again.
			 */
			public void layoutMenu()
			{
				super.assignFont(7, 1028, 0);

				super.setSlotSpacing(7, 5);
				super.assignFont(36, 1026, 1);
				super.assignFont(29, 1026, 6);
				// Slot 0 uses font 1025 for the special wheel type and 1024 for all others;
				// loadStage stage 3 must have loaded both first.
				super.assignFont(0, this.settings[0] == WheelGame.avatarTypeA ? 1025
						: 1024, 0);
				super.assignFont(3, 1029, 1);
				if (WheelGame.demoMode)
				{
					super.assignFont(57, 1026, 14);
					super.measureText(this.bannerTexts, 57, 0, 0, 0, this.layoutRect);
					// Vertical offset that centres the font inside the measured banner box, e.g. a
					// box 30 high and a font 12 high gives (30 - 12) / 2 = 9.
					this.centerOffsetY = this.layoutRect[3] - super.getFontHeight() >> 1;
				}
			}

			/**
			 * Loads one stage for each call so the splash screen can keep drawing; it returns true
			 * only once splashFrames has passed the last stage.
			 */
			public boolean loadStage()
			{
				switch (WheelGame.loadStep)
				{
					case 0:
						this.backgroundImageA = RpArchive.getImage(1045);
						this.backgroundImageB = RpArchive.getImage(1044);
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
						// The binary blob is read in a fixed order, and each read starts where the
						// previous one stopped; changing the order or any array length moves every
						// later field.
						super.loadLevelData(1031);
						byte[] data = RpArchive.loadBytes(1030);
						int offset = 0;
						this.wheelOffsets = new short[5][3];
						this.wheelOffsetsAlt = new short[24][5];
						// Reads 5 rows of 3 shorts from the start of the blob.
						int pos = super.readShortTable(this.wheelOffsets,
								5, 3, data, offset);
						pos = super.readShortTable(this.wheelOffsetsAlt,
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
						for (int i = 0; i < this.bufferCount; i++)
						{
							// The row lengths grow by one per row (1, 2, ... bufferCount) and must
							// match the layout in the blob.
							this.bufferRows[i] = new byte[i + 1];
							pos = super.readBytes(data, this.bufferRows[i], pos);
						}
						break;
					case 2:
						this.settingsData = super.loadRecord(0);
						this.settings = super.loadRecord(1);
						if (this.settings == null)
						{
							// Builds fresh save data when record 1 is missing, so the indexes
							// below can be read safely.
							super.resetSaveData(false);
						}
						if (this.settings[1] == -1 || this.settings[11] == 1)
						{
							WheelGame.avatarNeeded = true;
						}
						System.out.println("avatarNeeded_wofcanvas = "
								+ WheelGame.avatarNeeded);
						this.dataReady = this.settings[9] == 1;
						this.gameDataOffset = super.readInt(this.settings, 15);
						this.gamesLeft = super.readInt(this.settings, 10);
						this.gameIndex = super.readInt(this.settings, 19);
						// With dataReady set, the built-in data block is used and record 2 is
						// never read.
						if (this.dataReady)
						{
							this.recordData1 = RpArchive.loadBytes(1048);
							break;
						}
						this.recordData2 = super.loadRecord(2);
						if (this.recordData2 == null)
						{
							// With no stored record, gamesLeft is set to 0, so no saved games are
							// offered.
							this.gamesLeft = 0;
						}
						break;
					case 3:
						super.loadFont(1025);
						super.loadFont(1024);
						super.setFontActive(1025, true);
						super.setFontActive(1024, true);
						this.wheelSprites = RpArchive.loadSpriteSet(1036);
						super.loadFont(1027);
						super.assignFont(4, 1027, 0);
						this.wheelEntriesB = RpArchive.loadSpriteSet(1033);
						this.headerEntries = RpArchive.loadSpriteSet(1035);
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
						// Stage 4 repeats while loadTextStage keeps working; splashFrames only
						// moves on once it returns false.
						if (this.loadTextStage(false))
						{
							return false;
						}
						break;
					case 5:
						this.refreshWheels();
						break;
					default:
						return true;
				}
				// Only stages that finish without returning early move on to the next stage.
				WheelGame.loadStep++;
				return false;
			}

			/**
			 * Loads one step of play-screen assets for each call; it returns false once every step
			 * is done and true while steps remain.
			 */
			public boolean loadDataStage(boolean reset)
			{
				// Output box from measureText; element 3 is the height this method reads.
				int[] timing = new int[4];
				switch (WheelGame.auxCounter)
				{
					case 0:
						if (reset)
						{
							this.releaseText();
							super.resetLayout();
							layoutMenu();
						}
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
						this.panelSprites = RpArchive.loadSpriteSet(3103);
						this.footerEntries = RpArchive.loadSpriteSet(3099);
						break;
					case 4:
					{
						this.wheelEntriesA = RpArchive.loadSpriteSet(3092);
						this.creditTitles = RpArchive.loadSpriteSet(3091);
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
						// scrollY holds the score text height, cut down when the current line
						// height is under the layout minimum.
						super.measureText(this.scoreTexts, 47, 0, 0, 0, timing);
						scrollY = timing[3];
						if (super.getLineHeight() < Layout.minLineHeight)
						{
							scrollY -= Layout.minLineHeight - super.getLineHeight();
						}
						// The upper two buttons sit 6 pixels above the score text line and the
						// lower two sit 2 pixels below it, all measured up from the bottom margin.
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
						// Builds a packed record for the value 120 once the sounds are loaded;
						// releaseData clears it.
						this.packBuffer = CardBattleScreen.buildPackedRecord(120);
						break;
					default:
						return false;
				}
				WheelGame.auxCounter++;
				return true;
			}

			/**
			 * Frees every asset that loadDataStage loaded and sets its step counter back to 0, so
			 * the next load starts from step 0.
			 */
			public void releaseData()
			{
				for (int i = 0; i <= 7; i++)
				{
					this.soundPlayer.releaseSound(i);
				}
				this.menuIcons = null;
				this.helpTexts = null;
				this.panelSprites = null;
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
				// Starts at 1, so wheel entry 0 stays loaded.
				for (int i = 1; i < WheelGame.activeWheelCount; i++)
				{
					WheelGame.avatarSprites[i] = null;
				}
				for (int i = 0; i <= 7; i++)
				{
					this.soundPlayer.releaseSound(i);
				}
				WheelGame.auxCounter = 0;
				this.packBuffer = null;
				WheelGame.auxCounter = 0;
				this.footerEntries = null;
			}

			/**
			 * Loads one step of text and menu assets for each call; it returns false once every
			 * step is done.
			 */
			public boolean loadTextStage(boolean reset)
			{
				switch (WheelGame.auxTimer)
				{
					case 0:
						if (reset)
						{
							// Frees the play-screen assets before the text assets load, so the two
							// sets are never held in memory together.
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
						// The about text joins strings 9, 8 with the app version, and 4, using
						// line breaks between parts.
						this.labelTextA = new StringBuffer(
								String.valueOf(super.getString(9)))
								.append("\n").append(super.getString(8))
								.append(super.midlet
										.getAppProperty("MIDlet-Version"))
								.append("\n").append(super.getString(4))
								.toString();
						this.labelTextB = super.getString(5);
						this.labelTextC = super.getString(6);
						this.labelTextD = super.getString(7);
						// Puts the soft-key names from strings 2 and 3 in place of the LSK and RSK
						// markers.
						this.labelTextD = WheelGame.replaceAll(this.labelTextD, "LSK",
								super.getString(2));
						this.labelTextD = WheelGame.replaceAll(this.labelTextD, "RSK",
								super.getString(3));
						// Loads the shared string table 1049 again, because loading 2068 replaced
						// it.
						super.loadStrings(1049);
						break;
					default:
						return false;
				}
				WheelGame.auxTimer++;
				return true;
			}

			/**
			 * Undoes loadTextStage and sets its step counter back to 0.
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

			public void allocateSaveBuffer()
			{
				this.settingsData = new byte[214];
			}

			public void handleKey(int key)
			{
				if (key == 8)
				{
					showPopup(4);
				}
				else if (key == 2)
				{
					this.setMenuMode(23);
				}
			}

			public void handleKeyAction(int key, int action)
			{
				// Keys 8 and 2 always go to screen 16; any other key uses the screen number given
				// as the action.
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
			 * Every step up to 12 counts as playable, and above 12 only steps 22, 23, 25, 28 and
			 * 29 do.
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
}
