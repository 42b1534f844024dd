/*
 * Runs a MIDlet game as a state machine on screenState. Each frame, updateFrame moves through the
 * loading stages (1), splash (2), table-driven menus (3), content loading (4), play (5) and text
 * loading (6), and paintFrame draws the view that matches. loadLevelData splits one resource into
 * levelTable, nine bytes per level, and menuItems, four bytes per item. loadLevel copies one
 * level's row into static fields, and keys read in updateGame end in handleCommand or
 * handleTileAction. Player settings are a byte array at fixed offsets, written with saveRecord,
 * and avatar sprites are built from recoloured resources. Subclasses supply loading, drawing and
 * play through the abstract methods, and nearly all state is static and shared.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class WheelGame extends GameDisplay
{
    /**
     * Milliseconds of play left in demo mode. updateFrame subtracts frameDelta from it on the
     * unpaused play screen, and at zero it switches to screen 6 with return level 35.
     */
    public static int demoTimeLeft = 90000;
    /**
     * This and the next two values are passed as anchors to drawText and drawImage. In MIDP
     * Graphics terms 0x11 is TOP|HCENTER, 20 is TOP|LEFT and 24 is TOP|RIGHT.
     */
    public static int defaultTextColor = 0x11;
    public static int textColor = 20;
    public static int labelColor = 24;
    public static int maxAvatars = 3;
    /**
     * Sticky: once any saveRecord returns false it stays true, and saveSettings and setSaveFlag
     * stop writing.
     */
    public static boolean storageFailed = false;
    /**
     * 0 means no request, 1 means just sent, 2 means waiting while requestTimer counts, and 3
     * means timed out; updateRequestTimeout moves it through these values.
     */
    public static int requestState = 0;
    public static int requestTimer = 0;
    /**
     * Length of the settings array. The offsets used are 0 to 6 for avatar parts, 7 for whether
     * storage works, 8 for the game-left flag, 9, four-byte ints at 10, 15, 19 and 23, 14 for the
     * avatar version, and 83 to 114 for a 32-byte serial sent with requests.
     */
    public static int settingsSize = 116;
    /**
     * The two avatar type values. The type chooses the resource ids and the part count (48 or 51)
     * in buildWheelParts.
     */
    public static int avatarTypeA = 0;
    public static int avatarTypeB = 1;
    public static String serverUrl = "http://server.example/PuzzleServer/Wheel2008.php";
    /**
     * Rows of hue, saturation and lightness changes indexed by frame colour 0 to 4.
     * layerColorTable rows are indexed by type * 12 + colour and hold five values, the last two
     * being stretchLevels bounds.
     */
    public static short frameColorTable[][];
    public static short layerColorTable[][];
    public static int screenState = 0;
    public static int pendingScreen;
    public static int gameMode;
    public static int gameVariant = 0;
    public static int levelCounter;
    public static int stateTime;
    public static boolean levelFlag = false;
    public static int keyRepeatTime;
    /**
     * Progress shown on screen 1: the bar draws loadStep - 1 out of loadStepCount - 1, and nothing
     * is drawn while loadStep is 0 or less.
     */
    public static int loadStep = 0;
    public static int auxCounter = 0;
    public static int auxTimer = 0;
    public static int loadStepCount = 6;
    /**
     * Written as record 0 by setSaveFlag; settings below is written as record 1 by saveSettings.
     */
    public byte settingsData[] = null;
    public byte settings[] = null;
    public static boolean settingsDirty;
    public static boolean avatarNeeded;
    public static boolean soundSelected = false;
    /**
     * Normalised key codes for this frame, rebuilt by updateKeys and read through getKeyState and
     * getKeyStateAlt.
     */
    public static byte pressedKey = 0;
    public static byte heldKey = 0;
    public static SoundController sound;
    public static Image logoLeft;
    public static Image logoRight;
    public static AnimatedSprite splashSprites[];
    public static Image tileImage;
    public static AnimatedSprite titleSprites[];
    public static AnimatedSprite wheelEntriesB[];
    public static AnimatedSprite softkeyFont[];
    public static AnimatedSprite iconSprites[];
    /**
     * Sprite parts for up to three avatars. Slot 0 is the player's avatar, built from settings
     * bytes; the other slots are random.
     */
    public static AnimatedSprite avatarSprites[][] = new AnimatedSprite[3][];
    public static AnimatedSprite boardSprites[];
    public static AnimatedSprite buttonSprites[];
    public static AnimatedSprite arrowSprites[];
    /**
     * One row per avatar. Column 1 is the animation state, 2 the type, 3 the layer set, 4 the
     * frame set, 5 the header set, 6 the layer colour, 7 the frame colour and 8 the header flag.
     */
    public static int wheelValues[][];
    public static int focusIndex;
    /**
     * Number of avatars that resetAllWheels, spinAllWheels and stepWheels touch: 3 in game mode 0
     * and 1 for single-avatar modes and level type 7.
     */
    public static int activeWheelCount;
    /**
     * Level loaded after leaving the avatar editor (command 107) or after text loading on screen 6
     * finishes.
     */
    public static int returnLevel;
    public static boolean softkeysDirty;
    public static int heldFlags = 0;
    public static int frameFlags;
    public static int inputFlags;
    public static boolean fullRepaint;
    public static boolean resumed;
    /**
     * Milliseconds of the last frame, taken from getFrameTime at the start of updateFrame; all
     * timers here add it.
     */
    public static int frameDelta;
    public static int tickCount;
    public static int splashTime;
    public static int splashFrame;
    public static int pendingCommand = 0;
    /**
     * Text ids of the softkey labels; -1 gives an empty label in setSoftKeys. The saved pair holds
     * the ids across a pause.
     */
    public static int rightLabelId = -1;
    public static int leftLabelId = -1;
    public static int savedLeftLabelId = -1;
    public static int savedRightLabelId = -1;
    public static String rightLabel;
    public static String leftLabel;
    public static Random random;
    public byte recordData1[];
    /**
     * Copies of downloaded content, saved as records 2 and 3 by onLoad.
     */
    public byte recordData2[];
    public byte recordData3[];
    public boolean dataReady;
    public int gameDataOffset;
    public static int gameIndex;
    public int gamesPlayed;
    public int roundIndex;
    public int gamesLeft;
    public static String labelTextB;
    public static String labelTextC;
    public static String labelTextD;
    public static String infoText5;
    /**
     * Output of wrapText. lineCount lines are valid, and drawing starts at scrollLine.
     */
    public static String textLines[];
    public static int lineCount;
    public static int scrollLine;
    /**
     * Set by the last drawTextLines when the lines from scrollLine onward are taller than the box;
     * scrollText moves down only while it is set.
     */
    public static boolean canScrollDown;
    public static String labelTextA;
    /**
     * When not null, drawTextLines left-aligns the lines and draws each entry right-aligned at the
     * box's right edge on the same row.
     */
    public static String lineSubtexts[];
    /**
     * Nine bytes per level: 0 is a header (above 0 leaves room for a title), 1 the type, 2 and 3
     * the inclusive item range, 4 the softkey label ids in two nibbles, and 5 to 8 the select,
     * back, clear and fire commands.
     */
    public static byte levelTable[];
    /**
     * Four bytes per item: 0 is the icon, 1 the action, 2 its parameter and 3 the flags. Flag bit
     * 1 makes the item drawn and bit 2 makes it selectable.
     */
    public static byte menuItems[];
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int panelX;
    public static int panelY;
    public static int levelHeader;
    public static int currentLevel;
    public static int currentTile;
    public static int levelType = -1;
    /**
     * Inclusive range of menuItems entries that belong to the current level.
     */
    public static int firstItem;
    public static int lastItem;
    /**
     * Command numbers for handleCommand: values below 100 load that level, and a fireAction of 100
     * lets the fire key run handleTileAction instead.
     */
    public static int selectAction;
    public static int backAction;
    public static int clearAction;
    public static int fireAction;
    /**
     * True for level types 1, 2, 4, 5 and 6; up and down then scroll text instead of moving
     * between items.
     */
    public static boolean scrollable = false;
    /**
     * Height of avatar 0, taken from bounds[3] after measureText in refreshWheels.
     */
    public static int avatarHeight;
    public static String serverMessage;
    public static int contentVersion;
    /**
     * Number of bytes of the parseResponse result that onLoad copies and saves.
     */
    public static int responseLength;
    public static boolean requestAllowed;
    public static boolean responseReceived;
    /**
     * -1 means no request waiting; 0 and 1 choose the query that requestSubscription builds.
     */
    public static int pendingRequest = -1;
    public static int selectedRequest = -1;
    public static SubscriptionClient subscription = null;
    public static boolean demoMode;
    public static String purchaseUrl;
    public static String instanceId;
    /**
     * Records how level 41 or 32 was reached: 1 from a menu tile, 2 from command 32, and 3 after
     * the sound choice.
     */
    public static int entryMode;
    public boolean checkPending = false;
    public boolean ownerCheckPending = false;
    /**
     * An empty value means the owner is not yet known, so command 117 first goes to level 41 to
     * look it up.
     */
    public String ownerId = "";
    public String subscriptionUrl = "http://server.example/PuzzleServer/xupsubno.php";
    /**
     * Shaking option; it can only become true while CardBattleScreen.accelConnection is not null.
     */
    public static boolean optionFlag;
    private boolean soundInitialized = false;
    public static boolean wasPaused;
    /**
     * Stored at settings[14] whenever refreshWheels rebuilds avatar 0.
     */
    public byte avatarVersion = 0;
    private MIDlet ownerMidlet = null;
    public static boolean paused;
    /**
     * Per avatar, the number of animations finished since its last setWheelState. Above 5,
     * stepWheels draws from wider random ranges.
     */
    public int animSteps[] = new int[3];
    /**
     * Milliseconds since the last key press. updateFrame turns the backlight on and restarts it
     * after 15000.
     */
    public static int idleTime = 20000;
    // menu animation mode (negative before the first menu)
    public static int wheelMode = -1;
    // play: state, its timers, the state after a message, the player whose turn it is, the
    // letter or option cursor
    public static int frameCounter;
    public static int introTimer;
    public static int stateElapsed;
    public static int idleTimer2;
    public static int nextScreen;
    public static int currentPlayer;
    public static int choice;
    // read offset in the downloaded content (mode 2)
    public static int bonusCounter;
    public static boolean debugFlag;
    public static boolean inMenu;
    public static AnimatedSprite wheelEntriesA[];
    public static AnimatedSprite wheelEntriesC[];
    public static AnimatedSprite wheelEntriesD[];
    public static AnimatedSprite wheelEntriesE[];
    public static AnimatedSprite statusFont[];
    public static AnimatedSprite timerFont[];
    public static boolean timerVisible;
    public static int elapsedTime;
    public static int screenLayout;

    public abstract boolean loadTextStage(boolean paramBoolean);
    public abstract boolean loadDataStage(boolean paramBoolean);
    public abstract boolean loadStage();
    public abstract void allocateSaveBuffer();
    public abstract int getItemCount();
    public abstract void updateState();
    public abstract void onEnter();
    public abstract boolean handleInput(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4);
    public abstract boolean isPlayableState();
    public abstract boolean isIdle();
    public abstract void showMainMenu();
    public abstract void toggleButton();
    public abstract void drawScreen(Graphics paramGraphics, boolean paramBoolean);
    public abstract void drawMenuItem(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4);
    public abstract void drawProgressBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5);
    public abstract void drawSidePanel(Graphics paramGraphics);
    public abstract void drawBottomPanel(Graphics paramGraphics);
    public abstract void updateState2();
    public abstract void resetScreen();
    public abstract void showStartScreen();
    public abstract void showOptions();
    public abstract void showResult(boolean paramBoolean1, boolean paramBoolean2);
    public abstract byte[] parseResponse(byte paramArrayOfByte[]);
    public abstract void paintScene(Graphics paramGraphics);
    public abstract void prepareReveal();

    /**
     * Reads two application descriptor properties that command 117 later joins into the purchase
     * link.
     */
    public WheelGame(MIDlet midlet)
    {
        super(midlet);
        ownerMidlet = midlet;
        purchaseUrl = midlet.getAppProperty("Purchase-Game-WAP-URL");
        instanceId = midlet.getAppProperty("sony.motricity.instanceIdentifier");
    }

    /**
     * Returns a value from 0 to range - 1, and 0 for a range of 0 or less. nextInt() % range can
     * be negative, so abs folds it back; for example, -7 % 3 is -1, which becomes 1.
     */
    public static int randomInt(int range)
    {
        if(range <= 0)
            return 0;
        else
            return Math.abs(random.nextInt() % range);
    }

    /**
     * Does the entry work for the new screen, then clears pressed keys so the key that caused the
     * switch is not read again, and forces a full repaint.
     */
    public void setScreen(int state)
    {
        switch(state)
        {
        case 3:
            updateSaveFlags();
            loadLevel(0);
            // Sound 8 plays only after the player has chosen sound on or off (commands 105 and
            // 106).
            if(soundSelected)
                playSoundAndHide(8);
            showMainMenu();
            break;

        case 4:
            // Stores the downloaded content version at offset 23, so onLoad later rejects a
            // download whose version is not newer.
            if(gameMode == 2)
                writeInt(settings, 23, contentVersion);
            setSoftKeys(-1, -1);
            break;

        case 5:
            resetScreen();
            break;

        case 6:
            setSoftKeys(-1, -1);
            break;
        }
        clearPressedKeys();
        screenState = state;
        markFullRepaint();
    }

    /**
     * Wraps by one step in either direction: with count 3, a value of 3 becomes 0 and -1 becomes
     * 2. Any value at or above count becomes 0, not value modulo count.
     */
    public int wrapIndex(int value, int count)
    {
        if(value >= count)
            value = 0;
        if(value < 0)
            value = count - 1;
        return value;
    }

    public void fillBackground(Graphics gr)
    {
        gr.setColor(0);
        gr.fillRect(0, 0, Layout.width, Layout.height);
    }

    // sine of the angle shifted by 270 degrees
    public static int negCosine(int angle)
    {
        angle += 270;
        for(; angle > 360; angle -= 360);
        // Folds the angle back into 1 to 360. For example, 0 becomes 270, and sine(270) gives
        // -257, which is -1.0 at the 1/256 scale.
        return sine(angle);
    }

    // fixed-point sine (series approximation), angle in degrees
    public static int sine(int angle)
    {
        // The result is positive for 0 to 180 degrees; the next line folds the angle into 0 to 90
        // and keeps only its size.
        int positive = angle <= 180 ? 1 : 0;
        angle = angle <= 90 ? angle : angle >= 270 ? 360 - angle : angle >= 180 ? angle - 180 : 180 - angle;
        // Converts degrees to radians with 8 fraction bits, since 804 / 180 is about pi * 256 /
        // 180. The series then runs x - x^3/6 + x^5/120 with shifts that keep the 1/256 scale. For
        // 90, x is 402, the cube term is 991 and the fifth term is 20, so the result is 402 - 165
        // + 20 = 257.
        angle = (angle * 804) / 180;
        int cube = (angle * angle * angle) >> 16;
        int fifth = (cube * ((angle * angle) >> 8)) / 120 >> 8;
        angle = angle - cube / 6 + fifth;
        return positive == 0 ? -angle : angle;
    }

    // 16.16 fixed-point multiply
    public static long fixedMul(long la, long lb)
    {
        // Example: 0.5 times 2.0 is (32768 * 131072) >> 16 = 65536, which is 1.0.
        return (la * lb) >> 0x10;
    }

    // 16.16 fixed-point divide
    public static long fixedDiv(long la, long lb)
    {
        // A divisor of 0 throws ArithmeticException, because long division is used.
        return (la << 0x10) / lb;
    }

    public int[] interpolate(int from[], int to[], int percent)
    {
        return interpolate(from[0], from[1], to[0], to[1], percent);
    }

    /**
     * Moves from (x, y) toward (toX, toY) by a percentage, truncating toward zero. From (0, 0) to
     * (10, 20) at 50 this gives (5, 10); 0 returns the start and 100 returns the target.
     */
    public int[] interpolate(int x, int y, int toX, int toY, int percent)
    {
        int point[] = new int[2];
        point[0] = x + (percent * (toX - x)) / 100;
        point[1] = y + (percent * (toY - y)) / 100;
        return point;
    }

    /**
     * Treats coords[index] as x and coords[index + 2] as y, and overwrites both with the
     * interpolated point.
     */
    public void lerpInPlace(int coords[], int index, int target[], int percent)
    {
        int point[] = interpolate(coords[index], coords[index + 2], target[0], target[1], percent);
        coords[index] = point[0];
        coords[index + 2] = point[1];
    }

    /**
     * weight runs from 0 to 256 and gives the share of first; second gets the rest. Each channel
     * sum is at most 255 * 256 and is shifted back down by 8. Blending white and black at 128
     * gives 32640 per channel and returns 0x7f7f7f.
     */
    public int blendColor(int first, int second, int weight)
    {
        int rest = 256 - weight;
        int red = weight * ((first & 0xff0000) >> 16) + rest * ((second & 0xff0000) >> 16);
        int green = weight * ((first & 0xff00) >> 8) + rest * ((second & 0xff00) >> 8);
        int blue = weight * (first & 0xff) + rest * (second & 0xff);
        return ((red << 8) & 0xff0000) + (green & 0xff00) + (blue >> 8);
    }

    public int averageColor(int first, int second)
    {
        // Halves each colour before adding, so no sum carries into the next channel; the mask
        // clears the bit shifted in from the channel above. 0xffffff and 0 give 0x7f7f7f.
        int result = (0x7f7f7f & (first >> 1)) + (0x7f7f7f & (second >> 1));
        return result;
    }

    /**
     * Inserts commas from the right. For 1234567, a comma goes in at position 4 ("1234,567") and
     * then at position 1, giving "1,234,567".
     */
    public static String formatThousands(int value)
    {
        StringBuffer s = new StringBuffer(Integer.toString(value));
        // step of 4 accounts for the comma just inserted
        for(int i = 3; i < s.length(); i += 4)
            s.insert(s.length() - i, ',');
        return s.toString();
    }

    /**
     * end is inclusive, so start 2 and end 4 paints three sprites at the same position and anchor.
     */
    public void drawSprites(Graphics g, AnimatedSprite sprites[], int start, int end, int x, int y, int anchor)
    {
        for(int i = start; i <= end; i++)
            sprites[i].paint(g, x, y, anchor);
    }

    /**
     * Big-endian: buffer[offset] gets the most significant byte, so 20 is written as 0, 0, 0, 20.
     */
    public static void writeInt(byte buffer[], int offset, int value)
    {
        for(int i = 3; i >= 0; i--)
        {
            buffer[offset + i] = (byte)(value & 0xff);
            value >>= 8;
        }
    }

    /**
     * Joins len big-endian bytes. With len 4 a set top bit yields a negative int, and readShort
     * cuts the result to 16 bits, so 0xFFFF reads as -1.
     */
    public int readUnsigned(byte buffer[], int offset, int len)
    {
        int value = 0;
        for(int i = 0; i < len; i++)
            value = (value << 8) | buffer[offset + i] & 0xff;
        return value;
    }

    public int readInt(byte buffer[], int offset)
    {
        return readUnsigned(buffer, offset, 4);
    }

    public short readShort(byte buffer[], int offset)
    {
        return (short)readUnsigned(buffer, offset, 2);
    }

    /**
     * Stops whatever plays on channel 0 before starting sound id on the same channel, so sounds
     * never overlap there.
     */
    public static void playSoundAndHide(int id)
    {
        stopSound();
        sound.playSound(0, id);
    }

    public static void stopSound()
    {
        if(sound.isEnabled())
            sound.stopSound(0);
    }

    /**
     * Fills the table row by row from two-byte values and returns the offset just past them, so
     * reads can be chained. A 5 by 3 table read from offset 10 returns 40.
     */
    public int readShortTable(short table[][], int major, int minor, byte data[], int offset)
    {
        for(int x = 0; x < major; x++)
        {
            for(int y = 0; y < minor; y++)
            {
                table[x][y] = readShort(data, offset);
                offset += 2;
            }
        }

        return offset;
    }

    /**
     * Copies exactly target.length bytes, starting at offset in source, and returns the next
     * offset.
     */
    public int readBytes(byte source[], byte target[], int offset)
    {
        for(int k = 0; k < target.length; k++)
        {
            target[k] = source[offset];
            offset++;
        }

        return offset;
    }

    public int readShorts(byte buffer[], short table[], int offset)
    {
        for(int i = 0; i < table.length; i++)
        {
            table[i] = readShort(buffer, offset);
            offset += 2;
        }

        return offset;
    }

    public int readInts(byte buffer[], int table[], int offset)
    {
        for(int i = 0; i < table.length; i++)
        {
            table[i] = readInt(buffer, offset);
            offset += 4;
        }

        return offset;
    }

    public void saveSettings()
    {
        if(!storageFailed)
            storageFailed |= !saveRecord(1, settings);
    }

    /**
     * Writes record 0, then sets settings[8] to 0 when flag is true and 1 otherwise. Settings are
     * saved only when that byte changed, saveIfChanged is set and the game is not in demo mode.
     */
    public void setSaveFlag(boolean flag, boolean saveIfChanged)
    {
        if(!storageFailed)
            storageFailed |= !saveRecord(0, settingsData);
        if(settings != null)
        {
            byte previous = settings[8];
            byte value = (byte)(flag ? 0 : 1);
            settings[8] = value;
            if(previous != value && saveIfChanged && !demoMode)
                saveSettings();
        }
    }

    /**
     * Builds a fresh settings array. The record 0 buffer is prepared and written first, while
     * settings may still be the old array or null.
     */
    public void resetSaveData(boolean full)
    {
        allocateSaveBuffer();
        setSaveFlag(true, false);
        settings = new byte[settingsSize];
        for(int i = 0; i < settingsSize; i++)
            settings[i] = 0;

        // -1 marks that no avatar has been chosen yet, so refreshWheels builds a random one
        // instead of reading stored parts.
        settings[1] = -1;
        settings[9] = 1;
        avatarNeeded = true;
        // The int at offset 10 holds the number of games, here 20, which matches gamesLeft below.
        writeInt(settings, 10, 20);
        settings[7] = (byte)(storageFailed ? 0 : 1);
        if(!storageFailed)
            saveSettings();
        if(full)
        {
            // refreshWheels sees settings[1] = -1, so buildWheel(0) picks random parts and writes
            // them into settings before the counters are reset and saved again.
            refreshWheels();
            writeInt(settings, 10, 20);
            writeInt(settings, 15, 0);
            writeInt(settings, 19, 0);
            gameDataOffset = 0;
            gameIndex = 0;
            settings[19] = 0;
            gamesLeft = 20;
            settings[8] = 0;
            if(!storageFailed)
                saveSettings();
            updateSaveFlags();
        }
    }

    public void markDirty()
    {
        settingsDirty = true;
    }

    /**
     * Rebuilds avatar 0 from the stored part bytes, or randomly when no avatar is stored. The new
     * sprites are then measured to set avatarHeight.
     */
    public void refreshWheels()
    {
        if(settings[1] >= 0)
        {
            avatarSprites[0] = buildWheelParts(settings[0], settings[3], settings[1], settings[5], settings[4], settings[2], settings[6] == 1);
            assignFont(0, settings[0] == avatarTypeA ? 1025 : 1024, 0);
            settings[14] = avatarVersion;
        } else
        {
            avatarSprites[0] = buildWheel(0);
            settings[14] = avatarVersion;
        }
        int bounds[] = new int[4];
        measureText(avatarSprites[0], 0, 0, 0, 0, bounds);
        avatarHeight = bounds[3];
    }

    // RGB bytes to 16.16 hue, saturation, lightness; null for grey
    public long[] rgbToHsl(byte rgb[])
    {
        // Each channel is shifted into 8.8 form, so 255 becomes 65280, which is about 1.0 in the
        // 16.16 scale used here.
        long red = (rgb[0] & 0xff) << 8;
        long green = (rgb[1] & 0xff) << 8;
        long blue = (rgb[2] & 0xff) << 8;
        long max = Math.max(red, Math.max(green, blue));
        long min = Math.min(red, Math.min(green, blue));
        if(max == min)
            return null;
        long hue;
        // Hue runs from 0 to 65536 for the full circle: 10922 is one sixth (60 degrees), 21845 one
        // third and 43690 two thirds. Pure red (255, 0, 0) gives hue 0, lightness 32640 and
        // saturation fixedDiv(65280, 65280) = 65536.
        if(max == red)
        {
            if(green >= blue)
                hue = (10922L * (green - blue)) / (max - min);
            else
                hue = ((10922L * (green - blue)) / (max - min)) + 65536L;
        } else
        if(max == green)
            hue = ((10922L * (blue - red)) / (max - min)) + 21845L;
        else
            hue = ((10922L * (red - green)) / (max - min)) + 43690L;
        long lightness = (max + min) >> 1;
        long saturation;
        if(lightness <= 32768L)
            saturation = fixedDiv(max - min, lightness << 1);
        else
            saturation = fixedDiv(max - min, 131072L - (lightness << 1));
        return (new long[] {
            hue, saturation, lightness
        });
    }

    /**
     * The inverse of rgbToHsl in 16.16 form. Red sits one third of the circle ahead of hue and
     * blue one third behind it. For hue 0, saturation 65536 and lightness 32640, high is 65280 and
     * low is 0. Red at 21845 takes high, giving byte 255, while green and blue take low, giving
     * (255, 0, 0).
     */
    public byte[] hslToRgb(long hue, long saturation, long lightness)
    {
        long high;
        if(lightness < 32768L)
            high = fixedMul(lightness, 65536L + saturation);
        else
            high = lightness + saturation - fixedMul(lightness, saturation);
        long low = fixedMul(131072L, lightness) - high;
        long channels[] = new long[3];
        channels[0] = hue + 21845L;
        channels[1] = hue;
        channels[2] = hue - 21845L;
        // Wraps each channel's offset hue back into 0 to 65536.
        for(int i = 0; i < 3; i++)
            if(channels[i] < 0L)
                channels[i] += 65536L;
            else
            if(channels[i] > 65536L)
                channels[i] -= 65536L;

        byte rgb[] = new byte[3];
        for(int i = 0; i < 3; i++)
        {
            // The four ranges are under one sixth (ramp up, 393216 being 6.0), under one half
            // (high), under two thirds (ramp down) and the rest (low). The shift by 8 turns the
            // 16.16 value back into a byte.
            if(channels[i] < 10922L)
                channels[i] = low + fixedMul(high - low, fixedMul(393216L, channels[i]));
            else if(channels[i] < 32768L)
                channels[i] = high;
            else if(channels[i] < 43690L)
                channels[i] = low + fixedMul(high - low, fixedMul(43690L - channels[i], 393216L));
            else
                channels[i] = low;
            rgb[i] = (byte)(channels[i] >> 8);
        }

        return rgb;
    }

    // shifts hue and scales saturation and lightness of every palette entry
    public void shiftPalette(byte data[], int tail, int hueShift, int saturationChange, int lightnessChange)
    {
        // Skips the first three bytes and stops tail bytes before the end, treating each triple in
        // between as one RGB entry. Grey entries have no hue and are left as they are.
        for(int pos = 3; pos + 3 <= data.length - tail; pos += 3)
        {
            long hsl[] = rgbToHsl(new byte[] {
                data[pos], data[pos + 1], data[pos + 2]
            });
            if(hsl == null)
                continue;
            // Converts degrees to the 65536 circle; a shift of 90 adds 16384.
            hsl[0] += (hueShift * 65536) / 360;
            if(hsl[0] < 0L)
                hsl[0] += 65536L;
            else
            if(hsl[0] > 65536L)
                hsl[0] -= 65536L;
            // Negative percentages scale toward 0, and positive ones move the value that share of
            // the way toward 1.0. For example, saturation 32768 with +50 becomes 49152.
            if(saturationChange < 0)
                hsl[1] = (hsl[1] * (100 + saturationChange)) / 100L;
            else
                hsl[1] += ((65536L - hsl[1]) * saturationChange) / 100L;
            if(lightnessChange < 0)
                hsl[2] = (hsl[2] * (100 + lightnessChange)) / 100L;
            else
                hsl[2] += ((65536L - hsl[2]) * lightnessChange) / 100L;
            byte rgb[] = hslToRgb(hsl[0], hsl[1], hsl[2]);
            data[pos] = rgb[0];
            data[pos + 1] = rgb[1];
            data[pos + 2] = rgb[2];
        }

    }

    // stretches byte values between low and high to the full 0..255 range
    public void stretchLevels(byte data[], int start, int end, int low, int high, int extra)
    {
        // Equal bounds leave the bytes unchanged, which is how loadWheelFrames, with bounds 0 and
        // 0, skips stretching. With low 64 and high 192, a byte of 128 becomes 127, bytes at or
        // below 64 become 0, and bytes at or above 192 become 255.
        int range = high - low;
        if(range == 0)
            return;
        for(int pos = start; pos < end; pos++)
        {
            int value = data[pos] & 0xff;
            if(value <= low)
                data[pos] = 0;
            else
            if(value >= high)
                data[pos] = -1;
            else
                data[pos] = (byte)(((value - low) * 255) / range);
        }

    }

    /**
     * Loads the raw bytes for the chosen variant, recolours every entry except the last four
     * bytes, then builds the sprites from the edited bytes under the matching sprite id.
     */
    public AnimatedSprite[] loadWheelSet(int type, int variant, int hue, int saturation, int lightness, int low, int high, int extra)
    {
        int spriteId = type == avatarTypeA ? 4119 : 4112;
        byte wheel[] = RpArchive.loadRaw((type == avatarTypeA ? 4149 : 4142) + variant);
        shiftPalette(wheel, 4, hue, saturation, lightness);
        stretchLevels(wheel, 3, wheel.length - 4, low, high, extra);
        fixPalette(wheel);
        return RpArchive.loadSprites(spriteId + variant, wheel);
    }

    /**
     * Same steps as loadWheelSet, with other resource ids and 55 trailing bytes left unedited.
     */
    public AnimatedSprite[] loadTileSet(int type, int variant, int hue, int saturation, int lightness, int low, int high, int extra)
    {
        int rawId = type == avatarTypeA ? 4131 : 4126;
        int spriteId = type == avatarTypeA ? 4101 : 4096;
        byte wheel[] = RpArchive.loadRaw(rawId + variant);
        shiftPalette(wheel, 55, hue, saturation, lightness);
        stretchLevels(wheel, 3, wheel.length - 55, low, high, extra);
        fixPalette(wheel);
        return RpArchive.loadSprites(spriteId + variant, wheel);
    }

    // picks a random value not yet used in the given column by earlier avatars
    public int pickUniqueValue(int count, int column, int range)
    {
        // Compares only against rows 0 to count - 1, so avatar 0 may take any value and later
        // avatars avoid earlier ones. This ends only while count is below range; buildWheel passes
        // at most 2 against ranges of 5, 7 and 12.
        int value = randomInt(range);
        boolean retry = true;
        while(retry)
        {
            retry = false;
            for(int i = 0; i < count; i++)
                if(wheelValues[i][column] == value)
                {
                    retry = true;
                    value = randomInt(range);
                }
        }
        return value;
    }

    /**
     * Picks random parts for one avatar, keeping the frame set, layer set and layer colour
     * different from avatars with a lower index. Only the player's avatar (index 0) also writes
     * its picks into settings, so refreshWheels can rebuild it after a restart.
     */
    public AnimatedSprite[] buildWheel(int index)
    {
        int type = randomInt(2);
        int frameSet = pickUniqueValue(index, 4, 7);
        int layerSet = pickUniqueValue(index, 3, 5);
        int headerSet = randomInt(3);
        int frameColor = randomInt(5);
        int layerColor = pickUniqueValue(index, 6, 12);
        int flag = randomInt(2);
        if(index == 0)
        {
            settings[3] = (byte)frameSet;
            settings[1] = (byte)layerSet;
            settings[5] = (byte)headerSet;
            settings[6] = (byte)flag;
            settings[4] = (byte)frameColor;
            settings[2] = (byte)layerColor;
            settings[0] = (byte)type;
        }
        wheelValues[index][2] = type;
        wheelValues[index][3] = layerSet;
        wheelValues[index][4] = frameSet;
        wheelValues[index][5] = headerSet;
        wheelValues[index][7] = frameColor;
        wheelValues[index][6] = layerColor;
        wheelValues[index][8] = flag;
        assignFont(0 + index, type == avatarTypeA ? 1025 : 1024, 0);
        return buildWheelParts(type, frameSet, layerSet, headerSet, frameColor, layerColor, flag != 0);
    }

    /**
     * Part slots: 0 and 1 hold the frame, 2 up to 20 (type A) or 21 (type B) hold the header, and
     * the remaining slots up to 47 or 50 hold the layers.
     */
    public AnimatedSprite[] buildWheelParts(int type, int frameSet, int layerSet, int headerSet, int frameColor, int layerColor, boolean flag)
    {
        int count;
        if(type == avatarTypeA)
            count = 48;
        else
            count = 51;
        AnimatedSprite parts[] = new AnimatedSprite[count];
        loadWheelHeaders(parts, type, headerSet, flag);
        loadWheelFrames(parts, type, frameSet, frameColor);
        loadWheelLayers(parts, type, layerSet, layerColor);
        return parts;
    }

    /**
     * destEnd is inclusive, so copying into 4 to 20 moves 17 elements taken from srcPos onward.
     */
    public void copyArray(Object src[], int srcPos, Object dest[], int destPos, int destEnd)
    {
        System.arraycopy(src, srcPos, dest, destPos, (destEnd - destPos) + 1);
    }

    /**
     * The third argument selects the sprite set. Its entries from 3 onward fill slots 4 to end,
     * and slots 2 and 3 get set[2] twice when flag is false, or set[0] and set[1] when it is true.
     */
    public void loadWheelHeaders(AnimatedSprite out[], int type, int frameSet, boolean flag)
    {
        int index;
        int start;
        int end;
        int src;
        int lo;
        int hi;
        if(type == avatarTypeA)
        {
            index = 4109;
            start = 4; end = 20;
            src = 3;
            lo = 2; hi = 3;
        } else
        {
            index = 4106;
            start = 4; end = 21;
            src = 3;
            lo = 2; hi = 3;
        }
        AnimatedSprite set[] = RpArchive.loadSpriteSet(index + frameSet);
        copyArray(set, src, out, start, end);
        if(!flag)
        {
            for(int i = lo; i <= hi; i++)
                out[i] = set[2];

        } else
        {
            copyArray(set, 0, out, lo, hi);
        }
        set = null;
    }

    public void loadWheelFrames(AnimatedSprite out[], int type, int frameSet, int frameIdx)
    {
        int start = 0;
        int end = 1;
        // The frame colour row supplies the hue, saturation and lightness changes, and the stretch
        // bounds of 0 leave the levels untouched; only the first two sprites are kept.
        short colors[] = frameColorTable[frameIdx];
        copyArray(loadWheelSet(type, frameSet, colors[0], colors[1], colors[2], 0, 0, 0), 0, out, start, end);
    }

    public void loadWheelLayers(AnimatedSprite out[], int type, int layerSet, int layerColor)
    {
        int start, end;
        if(type == avatarTypeA)
        {
            start = 21;
            end = 47;
        } else
        {
            start = 22;
            end = 50;
        }
        // Type B's colours start after type A's twelve rows; for example, type 1 with colour 3
        // reads row 15. Columns 3 and 4 are the stretchLevels bounds.
        short colors[] = layerColorTable[type * 12 + layerColor];
        AnimatedSprite layers[] = loadTileSet(type, layerSet, colors[0], colors[1], colors[2], colors[3], colors[4], 0);
        copyArray(layers, 0, out, start, end);
        layers = null;
    }

    public void loadLevelData(int id)
    {
        byte data[] = RpArchive.loadBytes(id);
        // data[0] is the number of levels. The next data[0] * 9 bytes form the level table, and
        // everything after them is the item table. With 42 levels, bytes 1 to 378 are levels and
        // item data starts at 379.
        int size = data[0] * 9;
        levelTable = new byte[size * 9];
        for(int k = 1; k < size + 1; k++)
            levelTable[k - 1] = data[k];

        size++;
        menuItems = new byte[data.length - size];
        for(int k = size; k < data.length; k++)
            menuItems[k - size] = data[k];

        // Patches the flag bytes of items 25, 15 and 23 to 3 (drawn and selectable) and clears the
        // flags of item 21, which hides it.
        menuItems[103] = 3;
        menuItems[63] = 3;
        menuItems[95] = 3;
        menuItems[87] = 0;
    }

    /**
     * type is the level type. Menu types 0 and 2 use the menu box, the text types use the text
     * box, and types 3 and 4 use the game box; any other type keeps the previous box.
     */
    public void setupTextBox(int type)
    {
        switch(type)
        {
        case 0:
        case 2:
            boxX = Layout.menuBoxX;
            boxY = Layout.menuBoxY;
            boxWidth = Layout.menuBoxWidth;
            boxHeight = Layout.menuBoxHeight;
            break;

        case 1:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
            boxX = Layout.textBoxX;
            boxY = Layout.textBoxY;
            boxWidth = Layout.textBoxWidth;
            boxHeight = Layout.textBoxHeight;
            panelX = Layout.textPanelX;
            panelY = Layout.textPanelY;
            // A positive header byte means the level shows a title, so the text box starts below
            // it and loses that height.
            if(levelTable[currentLevel * 9 + 0] > 0)
            {
                boxY += Layout.titleHeight;
                boxHeight -= Layout.titleHeight;
            }
            if(type == 7)
                boxWidth = Layout.wideBoxWidth;
            break;

        case 3:
        case 4:
            boxX = Layout.gameBoxX;
            boxY = Layout.gameBoxY;
            boxWidth = Layout.gameBoxWidth;
            boxHeight = Layout.gameBoxHeight;
            panelX = Layout.gamePanelX;
            panelY = Layout.gamePanelY;
            break;
        }
    }

    /**
     * Copies a level's nine-byte row into the static fields, places the cursor, sizes the box and
     * sets the softkeys. updateState then runs with all of these in place.
     */
    public void loadLevel(int level)
    {
        markFullRepaint();
        stateTime = 0;
        int base = level * 9;
        currentLevel = level;
        levelHeader = levelTable[base];
        firstItem = levelTable[base + 2];
        lastItem = levelTable[base + 3];
        levelType = levelTable[base + 1];
        // Level 41 is always shown as a single-item text level at item 187, whatever its table row
        // says.
        if(level == 41)
        {
            levelType = 2;
            firstItem = 187;
            lastItem = 187;
        }
        selectAction = levelTable[base + 5];
        backAction = levelTable[base + 6];
        clearAction = levelTable[base + 7];
        fireAction = levelTable[base + 8];
        scrollable = levelType == 1 || levelType == 4 || levelType == 5 || levelType == 6 || levelType == 2;
        System.out.println(levelType);
        // On a menu whose first item lacks the selectable bit, the cursor starts at the next
        // selectable item.
        if(!scrollable && (menuItems[firstItem * 4 + 3] & 0x2) == 0)
            currentTile = findNextTile(firstItem, 2);
        else
            currentTile = firstItem;
        setupTextBox(levelType);
        byte labels = levelTable[base + 4];
        // The high nibble is the left label id and the low nibble the right, so 0x35 gives left 3
        // and right 5.
        setSoftKeys((labels & 0xf0) >> 4, labels & 0xf);
        updateState();
        if(levelType == 7)
            activeWheelCount = 1;
        // Entering level 1 clears the game-left flag and updates the main menu entry that depends
        // on it.
        if(level == 1)
        {
            settings[8] = 0;
            updateSaveFlags();
        }
    }

    /**
     * Returns the next item in the current level that has a mask bit set. With none before
     * lastItem, it returns the starting item, so callers detect the end by equality. For example,
     * if item 11 lacks bit 2 and item 12 has it, findNextTile(10, 2) returns 12.
     */
    public static int findNextTile(int item, int mask)
    {
        int start = item;
        do
        {
            item++;
            if(item > lastItem)
                return start;
        } while((menuItems[item * 4 + 3] & mask) == 0);
        return item;
    }

    /**
     * Mirror of findNextTile, searching backward down to firstItem.
     */
    public static int findPrevTile(int item, int mask)
    {
        int start = item;
        do
        {
            item--;
            if(item < firstItem)
                return start;
        } while((menuItems[item * 4 + 3] & mask) == 0);
        return item;
    }

    /**
     * flagA is set for the clear key and flagB for a back or clear key. Any command below 100
     * loads that level directly, and the switch still runs afterward.
     */
    public void handleCommand(int command, boolean flagA, boolean flagB)
    {
        if(command < 100)
        {
            loadLevel(command);
        }
        switch(command)
        {
        case 32:
            // Level 32 has already been loaded by the branch above; this case also sets entryMode
            // 2.
            loadLevel(32);
            entryMode = 2;
            break;

        case 101:
            handleTileAction();
            break;

        case 102:
            // Leaving from the play screen sets and saves the game-left flag (settings[8] = 1),
            // which updateSaveFlags and handleTileAction later read.
            if(screenState == 5)
                setSaveFlag(false, true);
            onStateChange(3);
            break;

        case 103:
            avatarNeeded = true;
            settingsDirty = false;
            loadLevel(31);
            break;

        case 104:
            showOptions();
            break;

        case 105:
        case 106:
            // A back or clear key on the sound question does nothing; 105 turns sound on and 106
            // turns it off.
            if(flagB)
                return;
            sound.setEnabled(command == 105);
            playSoundAndHide(8);
            soundInitialized = true;
            soundSelected = true;
            if(storageFailed)
            {
                entryMode = 3;
                // Bytes 185, 187 and 188 are level 20's select, clear and fire commands (20 * 9 +
                // 5, 7 and 8), so every one of those keys on level 20 then runs command 32.
                levelTable[185] = 32;
                levelTable[187] = 32;
                levelTable[188] = 32;
                loadLevel(20);
                break;
            }
            entryMode = 3;
            checkPending = true;
            loadLevel(41);
            break;

        case 107:
            // a contestant taken from the editor is no longer asked for at the next start
            if(!flagA && !flagB)
                settings[14] = 0;
            if(settingsDirty)
                saveSettings();
            settingsDirty = false;
            if(!flagA && !flagB)
            {
                avatarNeeded = false;
                loadLevel(returnLevel);
                break;
            }
            // After a back or clear key, the editor returns to level 3 when it was opened from
            // there, and to level 0 otherwise.
            if(returnLevel == 3)
            {
                loadLevel(3);
                break;
            }
            loadLevel(0);
            break;

        case 108:
            if(demoMode)
            {
                loadLevel(35);
                break;
            }
            startGame();
            break;

        case 111:
            loadLevel(22);
            // Queues the request that was selected; updateGame sends it once a level of type 9 is
            // shown and requestAllowed is set.
            pendingRequest = selectedRequest;
            stateTime = 0;
            break;

        case 112:
            showResult(true, false);
            break;

        case 113:
            // Resets the game counters the same way resetSaveData(true) does, then goes to the
            // data loading screen.
            settings[9] = 1;
            writeInt(settings, 10, 20);
            writeInt(settings, 15, 0);
            writeInt(settings, 19, 0);
            gameDataOffset = 0;
            gameIndex = 0;
            settings[19] = 0;
            gamesLeft = 20;
            settings[8] = 0;
            saveSettings();
            setScreen(4);
            break;

        case 114:
            setScreen(4);
            break;

        case 115:
            cancelRequest();
            requestState = 0;
            loadLevel(0);
            break;

        case 117:
        {
            if(ownerId.length() == 0)
            {
                ownerCheckPending = true;
                loadLevel(41);
                break;
            }
            // Adds the identifiers with '&' when the purchase link already has a query and with
            // '?' otherwise.
            String s = (new StringBuffer(String.valueOf(purchaseUrl))).append(purchaseUrl.indexOf("?") != -1 ? "&instanceIdentifier=" : "?instanceIdentifier=").append(instanceId).append("&ownerIdentifier=").append(ownerId).toString();
            System.out.println(s);
            platformRequest(s);
            signalState(3);
            break;
        }

        case 119:
            optionFlag = CardBattleScreen.accelConnection != null;
            loadLevel(16);
            break;

        case 120:
            optionFlag = false;
            loadLevel(16);
            break;

        case 121:
            if(demoMode)
            {
                loadLevel(39);
                break;
            }
            // Outside demo mode, commands 121 and 122 behave like 102.
            handleCommand(102, false, false);
            break;

        case 122:
            if(demoMode)
            {
                loadLevel(38);
                break;
            }
            handleCommand(102, false, false);
            break;
        }
        if(command == 116)
        {
            showResult(true, false);
            returnLevel = 4;
        }
    }

    /**
     * key is an editor action code from 15 to 22 and step is the change to apply. Each code edits
     * one settings byte, wrapping it, and reloads only the parts of avatar 0 that depend on it.
     * Any recognised code marks settings dirty. For example, a frame set of 6 with step 1 wraps to
     * 0.
     */
    public void handleWheelKey(int key, int step)
    {
        boolean flag = true;
        switch(key)
        {
        case 15:
            // Flipping the type changes every resource id, so the whole avatar is rebuilt.
            settings[0] = (byte)(1 - settings[0]);
            refreshWheels();
            break;

        case 16:
            settings[5] = (byte)wrapIndex(settings[5] + step, 3);
            loadWheelHeaders(avatarSprites[0], settings[0], settings[5], settings[6] != 0);
            break;

        case 17:
        {
            byte type = settings[0];
            settings[3] = (byte)wrapIndex(settings[3] + step, 7);
            loadWheelFrames(avatarSprites[0], type, settings[3], settings[4]);
            break;
        }

        case 18:
            settings[1] = (byte)wrapIndex(settings[1] + step, 5);
            loadWheelLayers(avatarSprites[0], settings[0], settings[1], settings[2]);
            break;

        case 19:
            settings[2] = (byte)wrapIndex(settings[2] + step, 12);
            loadWheelLayers(avatarSprites[0], settings[0], settings[1], settings[2]);
            break;

        case 20:
            settings[4] = (byte)wrapIndex(settings[4] + step, 5);
            loadWheelFrames(avatarSprites[0], settings[0], settings[3], settings[4]);
            break;

        case 21:
            settings[6] = (byte)(1 - settings[6]);
            loadWheelHeaders(avatarSprites[0], settings[0], settings[5], settings[6] != 0);
            break;

        case 22:
            avatarSprites[0] = buildWheel(0);
            break;

        default:
            flag = false;
            break;
        }
        if(flag)
            markDirty();
    }

    /**
     * Runs the action stored for the item under the cursor, using byte 1 as the action and byte 2
     * as its parameter. Nothing happens unless isIdle reports true.
     */
    public void handleTileAction()
    {
        if(!isIdle())
            return;
        int index = currentTile * 4;
        byte action = menuItems[index + 1];
        byte param = menuItems[index + 2];
        switch(action)
        {
        case 0:
            loadLevel(param);
            break;

        case 1:
            toggleButton();
            break;

        case 2:
            System.out.println((new StringBuffer("basecanvas avatar needed = ")).append(avatarNeeded).toString());
            // Play first requires an avatar, through editor level 25 with a return to level 1. A
            // game left mid-play then leads to level 26 instead of level 1, except in demo mode.
            if(avatarNeeded)
            {
                loadLevel(25);
                returnLevel = 1;
                settingsDirty = true;
                return;
            }
            if(settings[8] > 0 && !demoMode)
            {
                loadLevel(26);
                break;
            }
            loadLevel(1);
            break;

        case 3:
            gameMode = 0;
            activeWheelCount = 3;
            loadLevel(2);
            break;

        case 4:
            checkPending = true;
            loadLevel(41);
            entryMode = 1;
            break;

        case 5:
            settings[8] = 0;
            gameMode = 3;
            activeWheelCount = 1;
            startGame();
            break;

        case 10:
            activeWheelCount = 1;
            // falls through
        case 7:
        case 8:
        case 9:
            settings[8] = 0;
            // Maps actions 7 to 10 to variants 0 to 3; action 10 also limits play to one avatar.
            gameVariant = action - 7;
            startGame();
            break;

        case 11:
            loadLevel(6);
            if(avatarNeeded)
                markDirty();
            returnLevel = 3;
            break;

        case 12:
            showOptions();
            break;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            handleWheelKey(action, 1);
            break;

        case 23:
            // shaking stays off on a device with no acceleration sensor
            optionFlag = !optionFlag && CardBattleScreen.accelConnection != null;
            break;

        default:
            break;
        }
    }

    /**
     * Goes to level 19 while games remain and to level 40 when none are left. Demo mode skips both
     * and starts content loading from the first game.
     */
    public void startGame()
    {
        if(gamesLeft > 0 && !demoMode)
            loadLevel(19);
        else
        if(!demoMode)
            loadLevel(40);
        else
        {
            System.out.println((new StringBuffer("gameDataOffset = ")).append(gameDataOffset).toString());
            System.out.println((new StringBuffer("gamesLeft = ")).append(gamesLeft).toString());
            gameDataOffset = 0;
            gameIndex = 0;
            settings[9] = 1;
            setScreen(4);
        }
    }

    /**
     * Builds the query from pendingRequest rather than the argument; updateGame clears
     * pendingRequest only after this returns. The serial is taken from settings 83 to 114, or
     * "NULL" when its first byte is 0.
     */
    public void requestSubscription(int request)
    {
        serverMessage = null;
        responseReceived = false;
        String s;
        if(settings[83] == 0)
            s = "NULL";
        else
            s = new String(settings, 83, 32);
        if(pendingRequest == 0)
        {
            sendRequest((new StringBuffer(String.valueOf(serverUrl))).append("?SN=").append(s).append("&BKT=").append(10).toString(), null);
            // Setting state 1 makes updateRequestTimeout restart its timer on the next frame.
            requestState = 1;
        } else
        if(pendingRequest == 1)
        {
            sendRequest((new StringBuffer(String.valueOf(serverUrl))).append("?SN=").append(s).append("&BKT=").append(0).append("&GOTD=").append(1).toString(), null);
            requestState = 1;
        }
    }

    public void updateGame()
    {
        // Milliseconds a direction key must be held before it repeats: shorter for scrolling text
        // than for moving between items.
        int repeatDelay = scrollable ? 150 : 400;
        stateTime += frameDelta;
        // A direction counts on a fresh press, or while held once keyRepeatTime exceeds the delay.
        // Each hit resets the timer, so holding down on a text screen repeats about every 150 ms.
        boolean up = getKeyState() == 1 || getKeyStateAlt() == 1 && keyRepeatTime > repeatDelay;
        boolean down = getKeyState() == 6 || getKeyStateAlt() == 6 && keyRepeatTime > repeatDelay;
        boolean left = getKeyState() == 2 || getKeyStateAlt() == 2 && keyRepeatTime > repeatDelay;
        boolean right = getKeyState() == 5 || getKeyStateAlt() == 5 && keyRepeatTime > repeatDelay;
        keyRepeatTime += frameDelta;
        if(up || down || right || left)
            keyRepeatTime = 0;
        // A request that timed out ends on error level 23.
        if(requestState != 0 && updateRequestTimeout())
            loadLevel(23);
        if(levelType == 9)
        {
            if(isKeyHeld((byte)29) || isKeyHeld((byte)15) || isKeyHeld((byte)4))
            {
                System.out.println("hey");
                // On request screens, back and clear leave at once through the back command; flagB
                // tells it a back or clear key was used.
                handleCommand(backAction, false, isKeyHeld((byte)15) | isKeyHeld((byte)4));
                return;
            }
            if(requestAllowed && pendingRequest >= 0)
            {
                requestSubscription(pendingRequest);
                pendingRequest = -1;
            }
        }
        if(handleInput(up, down, left, right))
            return;
        if(!isPlayableState())
            return;
        boolean altClear = getKeyStateAlt() == 15;
        // Order of priority: clear, select, back, then fire. A pressed key of 15 is caught here
        // first, so the back branch below acts on key 29.
        if(getKeyState() == 15)
            handleCommand(clearAction, true, false);
        else
        if(isSelectPressed(false))
            handleCommand(selectAction, false, false);
        else
        if(isLevelEnd())
            handleCommand(backAction, false, altClear);
        else
        if(getKeyState() == 8 && fireAction != 100)
            handleCommand(fireAction, false, false);
        else
        if(getKeyState() == 8 && !scrollable)
            handleTileAction();
        if(scrollable)
            if(up)
                scrollText(true);
            else
            if(down)
                scrollText(false);
    }

    /**
     * Bytes 5 and 6 are the action and parameter of item 1. In demo mode or with no game left
     * mid-play it runs action 2 (the play path in handleTileAction); otherwise it loads level 7.
     */
    public void updateSaveFlags()
    {
        if(demoMode)
        {
            menuItems[5] = 2;
            return;
        }
        if(settings[8] > 0)
        {
            menuItems[5] = 0;
            menuItems[6] = 7;
        } else
        {
            menuItems[5] = 2;
        }
    }

    /**
     * Rescans from the start after each replacement, so ("a-b-c", "-", "+") returns "a+b+c".
     */
    public static final String replaceAll(String text, String target, String replacement)
    {
        for(int i = text.indexOf(target); i != -1; i = text.indexOf(target))
            text = (new StringBuffer(String.valueOf(text.substring(0, i)))).append(replacement).append(text.substring(i + target.length())).toString();

        return text;
    }

    /**
     * Wraps the texts for ids start to end into pixel-width lines in one array, which must have
     * room for every line. Ids -1 to -5, 77 and 51 take their text from fields or fixed strings,
     * and all other ids use getText. The scroll state is reset.
     */
    public String[] wrapText(int start, int end, int capacity)
    {
        lineSubtexts = null;
        String output[] = new String[capacity];
        int lineIdx = 0;
        for(int id = start; id <= end; id++)
        {
            String text;
            if(id == -1)
                text = labelTextA;
            else if(id == -2)
                text = labelTextB;
            else if(id == -3)
                text = labelTextC;
            else if(id == -4)
                text = labelTextD;
            else if(id == -5)
                text = infoText5;
            else if(id == 77)
                text = serverMessage;
            else if(id == 51)
            {
                if(subscription.statusCategory() == 3)
                    text = "Unable to connect to verify subscription. You do not have access to online content.";
                else
                    text = getText(id);
            }
            else if(id == 90)
                text = getText(id);
            else
                text = getText(id);
            int len = text.length();
            int subStart = 0;
            int subEnd = 0;
            // Usable pixel width: for a box 200 wide with a 6-pixel scroll bar, this is 190.
            int width = boxWidth - 1 - Layout.scrollBarWidth - 3;
            while(subStart < len)
            {
                boolean newline = false;
                char c;
                // Adds character widths until the width is exceeded, the text ends or a newline is
                // found; subEnd ends just past the last character that fit.
                for(int used = 0; used <= width && subEnd < len; used += charWidth(c), subEnd++)
                {
                    c = text.charAt(subEnd);
                    if(c == '\n')
                    {
                        newline = true;
                        break;
                    }
                }

                // A break that falls on a space steps back one, so the space search below can find
                // that same space.
                if(subEnd < len && text.charAt(subEnd) == ' ' && subEnd > 0)
                    subEnd--;
                int lineEnd;
                if(newline)
                {
                    lineEnd = subEnd;
                } else
                if(subEnd == len)
                {
                    lineEnd = len - 1;
                } else
                {
                    // break after the last space, '@' or '.'
                    int breakPos = Math.max(text.lastIndexOf(64, subEnd), text.lastIndexOf(46, subEnd - 1));
                    lineEnd = Math.max(text.lastIndexOf(32, subEnd), breakPos);
                    // With no break character at all, the line is cut at subEnd. A break found
                    // only before this line started is ignored, and the cut is made just before
                    // subEnd.
                    if(lineEnd == -1)
                        lineEnd = Math.min(subEnd, len - 1);
                    else if(lineEnd < subStart)
                        lineEnd = subEnd - 1;
                }
                // trim drops the spaces and newline left at the line edges; the next line starts
                // right after lineEnd.
                output[lineIdx] = text.substring(subStart, lineEnd + 1).trim();
                subStart = lineEnd + 1;
                subEnd = subStart;
                lineIdx++;
            }
        }

        lineCount = lineIdx;
        scrollLine = 0;
        canScrollDown = false;
        return output;
    }

    /**
     * Up moves while scrollLine is above 0. Down moves only while the last draw found more text
     * below the box, so at least one draw must happen before down scrolling works.
     */
    public final void scrollText(boolean up)
    {
        if(up)
        {
            if(scrollLine > 0)
            {
                if(lineCount > 1)
                    scrollLine--;
                else
                    scrollLine--;
            }
        } else
        if(scrollLine < lineCount - 1 && canScrollDown)
        {
            if(lineCount > 1)
                scrollLine++;
            else
                scrollLine++;
        }
    }

    public final void drawTextBox(Graphics gr, boolean flag, int yOffset)
    {
        drawTextLines(gr, textLines, flag, yOffset);
    }

    /**
     * Draws the lines from scrollLine that fit in the box, clipped to it. Short text is centred
     * vertically; overflowing text starts at the top, shifts left by half the scroll bar width and
     * gets a scroll bar.
     */
    public final void drawTextLines(Graphics gr, String lines[], boolean flag, int yOffset)
    {
        int yPos = (flag ? 0 : 0) + yOffset;
        gr.setClip(0, boxY + yPos, getScreenWidth(), boxHeight);
        int xAdjust = 0;
        setFont(wheelEntriesB);
        int lineHeight = getLineHeight();
        int spaceBetween = boxHeight - lineCount * lineHeight;
        int y = boxY + yPos;
        if(spaceBetween < 0)
            xAdjust = -((Layout.scrollBarWidth + 1) >> 1);
        else
            y = boxY + yPos + (spaceBetween >> 1);
        // Without subtexts, x is the box's horizontal centre for the TOP|HCENTER anchor; with
        // subtexts it is the left edge.
        int x = boxX + xAdjust + (lineSubtexts == null ? (boxWidth - Layout.scrollBarWidth) / 2 + 1 : 0);
        // On screens narrower than 240, two-column text moves by a quarter of the width shortfall.
        if(getScreenWidth() < 240 && lineSubtexts != null)
        {
            if(xAdjust == 0)
                xAdjust += (240 - Layout.width) >> 1;
            else
                xAdjust -= (240 - Layout.width) >> 1;
            x = boxX - (xAdjust >> 2) + (lineSubtexts == null ? (boxWidth - Layout.scrollBarWidth) / 2 + 1 : 0);
        }
        int line = scrollLine;
        for(; line < lineCount && y < boxY + boxHeight + yOffset; line++)
        {
            if(lines[line] != null)
            {
                int anchor = defaultTextColor;
                if(lineSubtexts != null)
                    anchor = textColor;
                drawText(gr, lines[line], x, y, anchor);
                if(lineSubtexts != null && lineSubtexts[line] != null)
                    drawText(gr, lineSubtexts[line], boxX + xAdjust + boxWidth, y, labelColor);
            }
            y += lineHeight;
        }

        // Works out whether the remaining lines overflow the box; scrollText uses this to allow
        // down scrolling.
        canScrollDown = (lineCount - scrollLine) * lineHeight > boxHeight;
        if(canScrollDown)
            line--;
        resetClip(gr);
        if(spaceBetween < 0)
        {
            // scroll bar
            int barHeight = boxHeight - 1;
            // The bar's ends are proportional to the first and last lines drawn. With 20 lines,
            // scrollLine 5 and a bar height of 99, the top sits 5 * 99 / 20 = 24 pixels down.
            int top = boxY + yPos + (scrollLine * barHeight) / lineCount;
            int bottom = boxY + yPos + (line * barHeight) / lineCount;
            gr.setColor(0x4444ff);
            gr.fillRect(boxX + boxWidth - Layout.scrollBarWidth, top, Layout.scrollBarWidth - 1, bottom - top);
            gr.setColor(0xaaaaaa);
            gr.drawRect(boxX + boxWidth - Layout.scrollBarWidth - 1, boxY + yPos, Layout.scrollBarWidth, barHeight);
        }
    }

    public static boolean hasFrameFlag(int mask)
    {
        return (frameFlags & mask) != 0 ? true : false;
    }

    public static boolean hasInputFlag(int mask)
    {
        return (inputFlags & mask) != 0;
    }

    public static boolean hasHeldFlag(int mask)
    {
        return (heldFlags & mask) != 0 ? true : false;
    }

    /**
     * Stops the sound, saves the softkey labels for resumeGame and shows pause level 5; calling it
     * again while paused does nothing.
     */
    public void pauseGame()
    {
        if(!paused)
        {
            sound.stopSound(0);
            paused = true;
            fullRepaint = true;
            saveLabels();
            loadLevel(5);
            showStartScreen();
        }
    }

    public void resumeGame()
    {
        if(paused)
        {
            paused = false;
            restoreLabels();
            // Bit 1 of frameFlags makes paintFrame repaint the whole play scene.
            frameFlags |= 1;
        }
    }

    /**
     * Index 0 gives text 147; any other index gives text 148 followed by index + 1, so 2 adds "3".
     */
    public String getLabelText(int index)
    {
        if(index == 0)
            return getText(147);
        else
            return (new StringBuffer(String.valueOf(getText(148)))).append(index + 1).toString();
    }

    /**
     * Resets the avatar's step count, records the new state in column 1 and starts its first
     * animation from sprite set 1025 (type A) or 1024. States with no case keep the current
     * animation until stepWheels finishes it.
     */
    public void setWheelState(int index, short state)
    {
        animSteps[index] = 0;
        wheelValues[index][1] = state;
        int slot = 0 + index;
        int set;
        if(index > 0)
            set = wheelValues[index][2] == avatarTypeA ? 1025 : 1024;
        else
            set = settings[0] == avatarTypeA ? 1025 : 1024;
        switch(state)
        {
        case 0:
            assignFont(slot, set, 1 + randomInt(2));
            break;

        case 8:
            assignFont(slot, set, 31);
            break;

        case 10:
            assignFont(slot, set, 0);
            break;

        case 11:
            assignFont(slot, set, 32);
            break;

        case 12:
            assignFont(slot, set, 36);
            break;

        case 14:
            assignFont(slot, set, 35);
            break;

        case 15:
            assignFont(slot, set, 33 + randomInt(2));
            break;

        default:
            break;
        }
    }

    public void resetWheel(int index)
    {
        setWheelState(index, (short)0);
    }

    public void resetAllWheels()
    {
        for(int i = 0; i < activeWheelCount; i++)
            resetWheel(i);

    }

    public void spinAllWheels()
    {
        for(int i = 0; i < activeWheelCount; i++)
            setWheelState(i, (short)10);

    }

    // advances each avatar to its next animation once the current one has finished
    public void stepWheels()
    {
        boolean idleStarted = false;
        boolean spinStarted = false;
        for(int i = 0; i < activeWheelCount; i++)
        {
            boolean finished = !updateAnimation(0 + i, frameDelta);
            // Avatar 0 takes its type from settings and the others from wheelValues, matching
            // setWheelState.
            int type = i == 0 ? settings[0] : wheelValues[i][2];
            int slot = 0 + i;
            int set;
            if(type == avatarTypeA)
                set = 1025;
            else
                set = 1024;
            boolean extended = animSteps[i] > 5;
            if(!finished)
                continue;
            switch(wheelValues[i][1])
            {
            // Only the first finished avatar in state 0 in a frame moves on (to state 1, 2 or 3);
            // the others wait for a later frame.
            case 0:
                if(!spinStarted)
                {
                    spinStarted = true;
                    setWheelState(i, (short)(1 + randomInt(3)));
                }
                break;

            case 1:
            {
                // Before six steps the pick is 0 to 3, animations 1 to 4, with no change of state.
                // Later, picks 4, 5 and 6 also move to states 5, 2 and 3.
                int pick = extended ? randomInt(7) : randomInt(4);
                assignFont(slot, set, 1 + pick);
                if(pick == 4)
                    setWheelState(i, (short)5);
                if(pick == 5)
                    setWheelState(i, (short)2);
                if(pick == 6)
                    setWheelState(i, (short)3);
                break;
            }

            case 2:
            {
                int pick = extended ? randomInt(4) : randomInt(2);
                assignFont(slot, set, 8 + pick);
                if(pick == 2)
                    setWheelState(i, (short)4);
                else
                if(pick == 3)
                    setWheelState(i, (short)1);
                break;
            }

            case 5:
            {
                int pick = extended ? randomInt(5) : randomInt(4);
                assignFont(slot, set, 22 + pick);
                if(pick == 4)
                    setWheelState(i, (short)1);
                break;
            }

            case 3:
            {
                int pick = extended ? randomInt(6) : randomInt(4);
                assignFont(slot, set, 12 + pick);
                if(pick == 4)
                    setWheelState(i, (short)1);
                else
                if(pick == 5)
                    setWheelState(i, (short)7);
                break;
            }

            case 4:
            {
                int pick = extended ? randomInt(4) : randomInt(3);
                assignFont(slot, set, 18 + pick);
                if(pick == 3)
                    setWheelState(i, (short)2);
                break;
            }

            case 7:
            {
                int pick = extended ? randomInt(4) : randomInt(3);
                assignFont(slot, set, 27 + pick);
                if(pick == 3)
                    setWheelState(i, (short)3);
                break;
            }

            case 8:
            case 13:
                setWheelState(i, (short)10);
                break;

            case 10:
                // At most one idle avatar per frame, with a one-in-three chance, starts state 11
                // or 12.
                if(!idleStarted && randomInt(3) == 0)
                {
                    idleStarted = true;
                    setWheelState(i, (short)(11 + randomInt(2)));
                }
                break;

            default:
                resetWheel(i);
                break;
            }
            // Counts only finished animations; avatars still animating were skipped above.
            animSteps[i]++;
        }

    }

    /**
     * Centres the menu vertically when it fits, using every item in the range including hidden
     * ones. It then draws only items with flag bit 1, stepping with findNextTile until the item
     * stops changing.
     */
    public void drawMenu(Graphics gr, boolean flag, int yOffset)
    {
        int y = boxY + ((flag ? 0 : 0) + yOffset);
        setFont(wheelEntriesB);
        int lineHeight = getLineHeight();
        int total = (lastItem - firstItem + 1) * lineHeight;
        if(total < boxHeight)
            y += (boxHeight - total) >> 1;
        int item = firstItem;
        int previous;
        do
        {
            previous = item;
            int index = item * 4;
            byte action = menuItems[index + 1];
            byte flags = menuItems[index + 3];
            byte icon = menuItems[index];
            if((flags & 1) != 0)
            {
                drawMenuItem(gr, y, icon, action, item);
                y += lineHeight;
            }
            item = findNextTile(item, 1);
        } while(previous != item);
    }

    public void clipFull(Graphics gr)
    {
        gr.setClip(0, 0, Layout.width, Layout.contentHeight);
    }

    /**
     * Clips to a fixed 240 pixels wide, whatever the screen width.
     */
    public void clipHalf(Graphics gr)
    {
        gr.setClip(0, 0, 240, Layout.contentHeight);
    }

    public void drawBackground(Graphics graphics)
    {
        // On the play screen with a negative offset, the bar is shifted by screenShift; the
        // matching translate at the end undoes this.
        if(screenState == 5 && Layout.screenOffset < 0)
            graphics.translate(-Layout.screenShift, 0);
        graphics.setClip(0, 0, Layout.width, Layout.height);
        int tileWidth = tileImage.getWidth();
        // Tiles the softkey bar image across the full width below the content area.
        for(int i = 0; i < Layout.width; i += tileWidth)
            graphics.drawImage(tileImage, i, Layout.contentHeight, textColor);

        int y = Layout.contentHeight + Layout.softkeyTextOffset;
        setFont(softkeyFont);
        String left = leftLabel;
        String right = rightLabel;
        drawText(graphics, left, Layout.softkeyMargin, y, textColor);
        drawText(graphics, right, Layout.width - Layout.softkeyMargin, y, labelColor);
        softkeysDirty = false;
        if(screenState == 5 && Layout.screenOffset < 0)
            graphics.translate(Layout.screenShift, 0);
    }

    /**
     * A negative id gives an empty label; the bar is marked so the next paint redraws it.
     */
    public void setSoftKeys(int left, int right)
    {
        softkeysDirty = true;
        rightLabelId = right;
        leftLabelId = left;
        if(leftLabelId >= 0)
            leftLabel = getText(leftLabelId);
        else
            leftLabel = "";
        if(rightLabelId >= 0)
            rightLabel = getText(rightLabelId);
        else
            rightLabel = "";
    }

    public void saveLabels()
    {
        savedLeftLabelId = leftLabelId;
        savedRightLabelId = rightLabelId;
    }

    public void restoreLabels()
    {
        setSoftKeys(savedLeftLabelId, savedRightLabelId);
    }

    /**
     * Select is key 27, or fire as well when flag is true.
     */
    public boolean isSelectPressed(boolean flag)
    {
        return getKeyState() == 27 || flag && getKeyState() == 8;
    }

    public boolean isLevelEnd()
    {
        return getKeyState() == 29 || getKeyState() == 15;
    }

    public boolean isKey(byte key, boolean includeHeld)
    {
        return getKeyState() == key || includeHeld && getKeyStateAlt() == key;
    }

    // returns true once a pending request has timed out
    public boolean updateRequestTimeout()
    {
        boolean flag = false;

        // The timer restarts on the first call after a send. After 50000 ms the request is
        // cancelled, and true is returned once, on the call after that, before the state goes back
        // to 0.
        if(requestState == 1)
        {
            requestTimer = 0;
            requestState = 2;
        }
        else if(requestState == 2 && requestTimer < 50000)
            requestTimer += frameDelta;
        else if(requestState == 2 && requestTimer >= 50000)
        {
            requestState = 3;
            cancelRequest();
        }
        else if(requestState == 3)
        {
            requestState = 0;
            flag = true;
        }

        return flag;
    }

    /**
     * Any key press restarts the backlight idle timer before normal key handling.
     */
    public void keyPressed(int keyCode)
    {
        idleTime = 0;
        super.keyPressed(keyCode);
    }

    public void updateFrame()
    {
        frameDelta = getFrameTime();
        idleTime += frameDelta;

        // After 15 seconds without a key press, DeviceControl.setLights turns the backlight on,
        // and the count starts again.
        if(idleTime > 15000)
        {
            DeviceControl.setLights(0, 100);
            idleTime = 0;
            System.out.println("turn backlight on");
        }

        if(subscription == null)
        {
            // Created on the first frame and kept for the rest of the run.
            subscription = new SubscriptionClient(super.midlet);
        }

        pollInput();
        updateKeys();
        markFullRepaint();
        if(screenState <= 0)
        {
            setScreen(1);
            return;
        }
        if(screenState == 1)
        {
            // The logo images are released once loading reports it is done.
            if(loadStage())
            {
                setScreen(2);
                logoLeft = null;
                logoRight = null;
            }
            return;
        }
        if(screenState == 4)
        {
            // Play starts once loadDataStage returns false; until then it runs again on each
            // frame.
            if(!loadDataStage(true))
                setScreen(5);
            return;
        }
        if(screenState == 6)
        {
            if(!loadTextStage(true))
            {
                setScreen(3);
                loadLevel(returnLevel);
            }
            return;
        }
        if(screenState == 2)
        {
            splashTime += frameDelta;
            updateAnimation(4, frameDelta);
            if(splashTime >= 2000)
            {
                // There is no return here, so the menu update below also runs in the same frame
                // the splash ends.
                setScreen(3);
                loadLevel(37);
                splashSprites = null;
            }
        }
        if(screenState == 3)
        {
            onEnter();
            updateGame();
            return;
        }
        if(screenState == 5)
        {
            // Each play frame starts from the current input flags; paintFrame adds to them.
            frameFlags = inputFlags;
            if(demoMode && !paused)
            {
                demoTimeLeft -= frameDelta;
                if(demoTimeLeft <= 0)
                {
                    System.out.println("demo ended!");
                    setScreen(6);
                    returnLevel = 35;
                }
            }
            if(paused)
            {
                updateGame();
                return;
            }
            // The pause key only works while the right softkey shows label 8.
            if(rightLabelId == 8 && (isLevelEnd() || isKeyPressed((byte)4)))
            {
                pauseGame();
                return;
            }
            updateState2();
        }
    }

    /**
     * Draws the view for the current screen. The softkey bar is drawn last, and only when its
     * labels changed or a full repaint is needed.
     */
    public void paintFrame(Graphics gr)
    {
        fullRepaint = needsFullRepaint();
        if(screenState <= 0)
            return;
        if(screenState == 1)
        {
            if(loadStep <= 0)
                return;
            fillBackground(gr);
            // Centres the two logo halves side by side, and puts the progress bar at one and a
            // half times the centre height.
            int x = (Layout.width - logoLeft.getWidth()) >> 1;
            int y = (Layout.height - logoLeft.getHeight()) >> 1;
            gr.drawImage(logoLeft, x, y, textColor);
            gr.drawImage(logoRight, x + logoLeft.getWidth(), y, textColor);
            drawProgressBar(gr, 3, Layout.centerX, (3 * Layout.centerY) >> 1, loadStep - 1, loadStepCount - 1);
            return;
        }
        if(screenState == 2)
        {
            fillBackground(gr);
            drawSprite(gr, splashSprites, 4, Layout.centerX, getScreenHeight() >> 1, 0);
            return;
        }
        clipFull(gr);
        if(screenState == 4)
            drawSidePanel(gr);
        else
        if(screenState == 6)
            drawBottomPanel(gr);
        else
        if(screenState == 3)
            drawScreen(gr, true);
        else
        if(screenState == 5)
        {
            frameFlags |= inputFlags;
            if(hasFrameFlag(1) && !paused)
                fullRepaint = true;
            paintScene(gr);
            if(paused)
                drawScreen(gr, false);
        }
        resumed = false;
        if(softkeysDirty || fullRepaint)
            drawBackground(gr);
    }

    /**
     * Handles a finished download. A missing or negative id, null data, or a null parse result
     * shows level 23. Mode 2 saves new content to record 3; other modes save to record 2 and reset
     * the counters to 10 games.
     */
    public void onLoad(int id, byte data[])
    {
        requestState = 0;
        responseReceived = true;
        byte response[] = null;
        if(id >= 0 && data != null)
            response = parseResponse(data);
        if(response != null)
        {
            if(gameMode == 2)
            {
                // A stored version of the same or higher number means the content is already
                // present, so level 27 is shown instead.
                if(contentVersion > 0 && contentVersion <= readInt(settings, 23))
                {
                    loadLevel(27);
                    return;
                }
                recordData3 = new byte[responseLength];
                for(int i = 0; i < responseLength; i++)
                    recordData3[i] = response[i];

                if(!saveRecord(3, recordData3))
                {
                    contentVersion = 0;
                    loadLevel(24);
                    return;
                }
                // A server message is shown on level 29 before the content is loaded.
                if(serverMessage != null && serverMessage.length() > 0)
                {
                    loadLevel(29);
                    return;
                }
                setScreen(4);
                return;
            }
            recordData2 = new byte[responseLength];
            for(int i = 0; i < responseLength; i++)
                recordData2[i] = response[i];

            if(!saveRecord(2, recordData2))
            {
                loadLevel(24);
                return;
            }
            writeInt(settings, 10, 10);
            settings[9] = 0;
            writeInt(settings, 15, 0);
            writeInt(settings, 19, 0);
            settings[8] = 0;
            saveSettings();
            gamesLeft = 10;
            gameDataOffset = 0;
            gameIndex = 0;
            dataReady = false;
            setScreen(4);
            return;
        }
        loadLevel(23);
    }

    /**
     * State 0 does the one-time setup of layout, sound, avatar rows, frame rate, key repeat and
     * random source. State 1 pauses a game in play, state 5 replays the menu sound and state 4
     * measures the screen again. super.onStateChange always runs last.
     */
    public void onStateChange(int state)
    {
        markFullRepaint();
        if(state == 0)
        {
            Layout.init(getScreenWidth(), getScreenHeight());
            sound = new SoundPlayer(this, 10);
            // This must run before avatars are built, because buildWheel and pickUniqueValue index
            // wheelValues.
            wheelValues = new int[3][getItemCount()];
            setFrameRate(15);
            setKeyRepeat(200);
            random = new Random();
        } else
        if(state == 1)
        {
            resumed = true;
            if(screenState == 5 && rightLabelId == 8)
                pauseGame();
        } else
        if(state != 2)
        {
            if(state == 5)
            {
                System.out.println(currentLevel);
                if(screenState == 3 && soundInitialized)
                    playSoundAndHide(8);
            } else
            if(state == 4)
            {
                Layout.init(getScreenWidth(), getScreenHeight());
            }
        }
        super.onStateChange(state);
    }

    /**
     * Folds each pair of raw key codes into one code, for example 18 into 1, checking up, down,
     * left, right, fire, clear, 27 and 29 in that order. Only the first match counts, done once
     * for presses and once for held keys.
     */
    public void updateKeys()
    {
        pressedKey = 0;
        heldKey = 0;
        if(isKeyPressed((byte)1) || isKeyPressed((byte)18))
            pressedKey = 1;
        else
        if(isKeyPressed((byte)6) || isKeyPressed((byte)24))
            pressedKey = 6;
        else
        if(isKeyPressed((byte)2) || isKeyPressed((byte)20))
            pressedKey = 2;
        else
        if(isKeyPressed((byte)5) || isKeyPressed((byte)22))
            pressedKey = 5;
        else
        if(isKeyPressed((byte)8) || isKeyPressed((byte)21))
            pressedKey = 8;
        else
        if(isKeyPressed((byte)15) || isKeyPressed((byte)4))
            pressedKey = 15;
        else
        if(isKeyPressed((byte)27))
            pressedKey = 27;
        else
        if(isKeyPressed((byte)29))
            pressedKey = 29;
        if(isKeyHeld((byte)1) || isKeyHeld((byte)18))
            heldKey = 1;
        else
        if(isKeyHeld((byte)6) || isKeyHeld((byte)24))
            heldKey = 6;
        else
        if(isKeyHeld((byte)2) || isKeyHeld((byte)20))
            heldKey = 2;
        else
        if(isKeyHeld((byte)5) || isKeyHeld((byte)22))
            heldKey = 5;
        else
        if(isKeyHeld((byte)8) || isKeyHeld((byte)21))
            heldKey = 8;
        else
        if(isKeyHeld((byte)15) || isKeyHeld((byte)4))
            heldKey = 15;
        else
        if(isKeyHeld((byte)27))
            heldKey = 27;
        else
        if(isKeyHeld((byte)29))
            heldKey = 29;
    }

    public byte getKeyState()
    {
        return pressedKey;
    }

    public byte getKeyStateAlt()
    {
        return heldKey;
    }
}
