import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: a frame loop on its own thread (updateFrame, then paintFrame into a
 * buffer), key state, animation slots, bitmap text, string tables, the record store and HTTP.
 *
 * State changes passed to onStateChange: 0 start, 1 hidden, 3 exit, 4 size changed, 5 shown.
 *
 * Key codes: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8 (Canvas game actions), digit n 16 + n,
 * '*' 26, '#' 28, left soft key 27, right soft key 29, clear 15, back 4.
 *
 * Animation set (RpArchive entry read by loadFont), big-endian: u8 sequence count; per
 * sequence u8 frame count; per frame u16 time in ms (0 holds the frame and ends the sequence),
 * u8 part count, per part u8 part index, s16 dx, s16 dy. A slot plays one sequence of a loaded
 * set; it draws its frame's parts from the sprites passed to drawSprite. A sequence that has
 * run its course starts again.
 *
 * String table (loadStrings): u16 count, then count strings as DataInput UTF.
 *
 * Bitmap font (setFont): a sprite set whose sprite i is the character 32 + i; glyph 0 gives the
 * font height, and a character takes its region width plus 1.
 */
public abstract class GameDisplay extends Canvas implements Runnable
{
    // the store holds the game's records 0 to 3 and record 4, the sound setting
    private static final String STORE_NAME = "WheelGame";
    /**
     * Slot numbers passed to the slot methods must be 0 to 63.
     */
    private static final int SLOT_COUNT = 64;

    public MIDlet midlet;
    public static SoundPlayer soundPlayer;
    public boolean soundEnabled = true;
    public boolean keepSoundData = false;
    private boolean settingsLoaded = false;

    private Thread thread;
    private volatile boolean running;
    private boolean destroyed = false;
    private Vector states = new Vector();
    private int frameRate = 15;
    private long lastFrame;
    private int frameTime;
    private boolean fullRepaintFlag;
    private Image buffer;

    // one bit for each key code
    private int keysDown;
    private int keysLatched;
    private int keysPressed;
    private int keysHeld;
    private int latchedKey;
    private int lastKey;
    private int keyRepeat;
    /**
     * Indexed by key code. All codes fit in 1 to 31, like the bit masks.
     */
    private long downTime[] = new long[32];

    private Hashtable sets = new Hashtable();
    private Hashtable keptSets = new Hashtable();
    private short slotFrames[][][] = new short[SLOT_COUNT][][];
    private int slotFrame[] = new int[SLOT_COUNT];
    private int slotTime[] = new int[SLOT_COUNT];

    private AnimatedSprite font[];
    private String strings[];

    private int requestId;
    private boolean loaded;
    private int loadedId;
    private byte loadedData[];

    public abstract void updateFrame();
    public abstract void paintFrame(Graphics g);
    public abstract void onLoad(int id, byte data[]);

    public GameDisplay(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    // life cycle

    public void showNotify()
    {
        // The game thread starts on the first showNotify only, because thread is never cleared.
        // Later calls just queue state 5.
        if (thread == null)
        {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
        else
            signalState(5);
    }

    public void hideNotify()
    {
        signalState(1);
    }

    protected void sizeChanged(int w, int h)
    {
        // The next frame makes a buffer of the new size.
        buffer = null;
        signalState(4);
    }

    // called by the MIDlet (3 when it is destroyed)
    public void changeState(int state)
    {
        // Setting destroyed first keeps onStateChange from calling notifyDestroyed for a MIDlet
        // the platform is already destroying.
        if (state == 3)
            destroyed = true;
        onStateChange(state);
    }

    // handled by the game thread before the next frame
    public void signalState(int state)
    {
        // The Vector is synchronized. Other threads add to it, and only the game thread removes
        // from it.
        states.addElement(new Integer(state));
    }

    public void onStateChange(int state)
    {
        if (state == 3)
        {
            running = false;
            if (soundPlayer != null)
                soundPlayer.shutdown();
            // notifyDestroyed is called at most once.
            if (!destroyed)
            {
                destroyed = true;
                midlet.notifyDestroyed();
            }
        }
    }

    public void platformRequest(String url)
    {
        try
        {
            midlet.platformRequest(url);
        }
        catch (Exception e) { }
    }

    public void run()
    {
        onStateChange(0);
        lastFrame = System.currentTimeMillis();
        while (running)
        {
            long start = System.currentTimeMillis();
            frameTime = (int)(start - lastFrame);
            lastFrame = start;
            // Queued changes are handled before the frame. Draining stops once a change has
            // cleared running.
            while (running && states.size() > 0)
            {
                int state = ((Integer)states.elementAt(0)).intValue();
                states.removeElementAt(0);
                onStateChange(state);
            }
            int id = 0;
            byte data[] = null;
            boolean answered;
            // The answer is taken and cleared under the lock, so onLoad runs once per answer and
            // outside the lock.
            synchronized (this)
            {
                answered = loaded;
                loaded = false;
                id = loadedId;
                data = loadedData;
                loadedData = null;
            }
            if (answered)
                onLoad(id, data);
            if (running)
                updateFrame();
            // updateFrame may itself end the loop, and then nothing more is drawn.
            if (!running)
                break;
            Image frame = buffer;
            // The buffer is rebuilt at the current size after sizeChanged drops it.
            if (frame == null)
                buffer = frame = Image.createImage(getWidth(), getHeight());
            paintFrame(frame.getGraphics());
            // serviceRepaints waits until paint has copied the buffer, so the next paintFrame
            // cannot draw into it during the copy.
            repaint();
            serviceRepaints();
            if (soundPlayer != null)
                soundPlayer.run();
            // The frame budget is 1000 / frameRate ms, so frameRate must be above 0. At 15 fps it
            // is 66 ms, and a 50 ms frame sleeps 16. An overrun still sleeps 1 ms so other threads
            // get to run.
            long wait = 1000 / frameRate - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e) { }
        }
    }

    protected void paint(Graphics g)
    {
        if (buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public void setFrameRate(int fps)
    {
        frameRate = fps;
    }

    // ms since the frame before
    public int getFrameTime()
    {
        return frameTime;
    }

    public int getScreenWidth()
    {
        return getWidth();
    }

    public int getScreenHeight()
    {
        return getHeight();
    }

    public void markFullRepaint()
    {
        fullRepaintFlag = true;
    }

    // true once after markFullRepaint
    public boolean needsFullRepaint()
    {
        boolean full = fullRepaintFlag;
        fullRepaintFlag = false;
        return full;
    }

    // keys

    private int keyCodeOf(int keyCode)
    {
        // KEY_NUM0 to KEY_NUM9 are consecutive, so digits map to codes 16 to 25.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 16 + keyCode - KEY_NUM0;
        switch (keyCode)
        {
        case KEY_STAR: return 26;
        case KEY_POUND: return 28;
        case -6: return 27;
        case -7: return 29;
        case -8: return 15;
        case -11: return 4;
        }
        try
        {
            // getGameAction throws for a code that is not a key. The result 0 means the key is
            // ignored.
            return getGameAction(keyCode);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int code = keyCodeOf(keyCode);
        if (code > 0)
        {
            keysDown |= 1 << code;
            // The latched bit stays until pollInput. A press and release between two polls is
            // therefore still seen.
            keysLatched |= 1 << code;
            downTime[code] = System.currentTimeMillis();
            // Of several presses between polls, only the last is reported by getLastKey.
            latchedKey = code;
        }
    }

    protected synchronized void keyReleased(int keyCode)
    {
        int code = keyCodeOf(keyCode);
        if (code > 0)
            keysDown &= ~(1 << code);
    }

    // takes the keys pressed since the last call; a key counts as held once down keyRepeat ms
    public synchronized void pollInput()
    {
        long now = System.currentTimeMillis();
        keysPressed = keysLatched;
        keysLatched = 0;
        lastKey = keysPressed != 0 ? latchedKey : 0;
        keysHeld = 0;
        for (int code = 1; code < 32; code++)
            if ((keysDown & (1 << code)) != 0 && now - downTime[code] >= keyRepeat)
                keysHeld |= 1 << code;
    }

    public boolean isKeyPressed(byte code)
    {
        return (keysPressed & (1 << code)) != 0;
    }

    public boolean isKeyHeld(byte code)
    {
        return (keysHeld & (1 << code)) != 0;
    }

    // the key pressed in this frame, 0 for none
    public int getLastKey()
    {
        return lastKey;
    }

    // forgets all keys, held ones too, until they are pressed again
    public synchronized void clearPressedKeys()
    {
        // Clearing keysDown means a key still held down is no longer held until it is released and
        // pressed again.
        keysDown = 0;
        keysLatched = 0;
        keysPressed = 0;
        keysHeld = 0;
        lastKey = 0;
    }

    public void setKeyRepeat(int ms)
    {
        keyRepeat = ms;
    }

    // animation sets and slots

    public void loadFont(int setId)
    {
        Integer key = new Integer(setId);
        // A loaded set is never read again. The table only receives a complete set, so a failed
        // read stores nothing and a later call tries again.
        if (sets.get(key) != null)
            return;
        try
        {
            DataInputStream is = RpArchive.openStream(setId);
            short set[][][] = new short[is.readUnsignedByte()][][];
            for (int s = 0; s < set.length; s++)
            {
                set[s] = new short[is.readUnsignedByte()][];
                for (int f = 0; f < set[s].length; f++)
                {
                    int time = is.readUnsignedShort();
                    // The layout is time, then part, dx and dy for each part. Two parts give a
                    // length of 7.
                    short frame[] = new short[1 + 3 * is.readUnsignedByte()];
                    frame[0] = (short)time;
                    for (int p = 1; p < frame.length; p += 3)
                    {
                        frame[p] = (short)is.readUnsignedByte();
                        frame[p + 1] = is.readShort();
                        frame[p + 2] = is.readShort();
                    }
                    set[s][f] = frame;
                }
            }
            sets.put(key, set);
        }
        catch (Exception e) { }
    }

    // a kept set stays loaded through resetLayout
    public void setFontActive(int setId, boolean keep)
    {
        if (keep)
            keptSets.put(new Integer(setId), Boolean.TRUE);
        else
            keptSets.remove(new Integer(setId));
    }

    // unbinds every slot and drops the sets that are not kept
    public void resetLayout()
    {
        for (int slot = 0; slot < SLOT_COUNT; slot++)
            slotFrames[slot] = null;
        // Slots are unbound first because they may point into sets that are dropped here.
        Hashtable kept = new Hashtable();
        for (java.util.Enumeration e = keptSets.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            if (sets.get(key) != null)
                kept.put(key, sets.get(key));
        }
        sets = kept;
    }

    // binds the slot to a sequence of a loaded set and starts it
    public void assignFont(int slot, int setId, int sequence)
    {
        short set[][][] = (short[][][])sets.get(new Integer(setId));
        // An unknown set leaves the slot unbound. The sequence must be within the set.
        slotFrames[slot] = set == null ? null : set[sequence];
        slotFrame[slot] = 0;
        slotTime[slot] = 0;
    }

    // moves the slot's sequence on by time ms; false once it has run its course
    public boolean updateAnimation(int slot, int time)
    {
        short frames[][] = slotFrames[slot];
        if (frames == null)
            return false;
        boolean playing = true;
        int frame = slotFrame[slot];
        slotTime[slot] += time;
        // This steps over every frame the added time covers. Example: frame times 100 and 50,
        // slotTime 0 plus 170. Frame 0 leaves 70, frame 1 leaves 20 and wraps to frame 0, so the
        // result is false with slotTime 20.
        while (slotTime[slot] >= frames[frame][0])
        {
            // A frame time of 0 always passes the loop test. The slot then stays on that frame and
            // returns false on every later call.
            if (frames[frame][0] == 0)
            {
                slotTime[slot] = 0;
                playing = false;
                break;
            }
            slotTime[slot] -= frames[frame][0];
            // Running past the last frame restarts at frame 0 and still reports the end for this
            // call.
            if (++frame == frames.length)
            {
                frame = 0;
                playing = false;
            }
        }
        slotFrame[slot] = frame;
        return playing;
    }

    public int getAnimationFrame(int slot)
    {
        return slotFrame[slot];
    }

    // puts the slot's sequence at the given frame
    public void setSlotSpacing(int slot, int frame)
    {
        if (slotFrames[slot] != null)
        {
            // A frame past the end wraps: 7 in a 5 frame sequence gives 2.
            slotFrame[slot] = frame % slotFrames[slot].length;
            slotTime[slot] = 0;
        }
    }

    // draws the slot's current frame; transform is Sprite.TRANS_NONE, TRANS_MIRROR or
    // TRANS_MIRROR_ROT180
    public void drawSprite(Graphics g, AnimatedSprite parts[], int slot, int x, int y, int transform)
    {
        short frames[][] = slotFrames[slot];
        if (frames == null)
            return;
        short frame[] = frames[slotFrame[slot]];
        for (int p = 1; p < frame.length; p += 3)
        {
            // TRANS_MIRROR is bit 2 and TRANS_MIRROR_ROT180, a vertical flip, is bit 1. Each bit
            // negates one offset, and the part gets the same transform.
            int px = (transform & Sprite.TRANS_MIRROR) == 0 ? x + frame[p + 1] : x - frame[p + 1];
            int py = (transform & Sprite.TRANS_MIRROR_ROT180) == 0 ? y + frame[p + 2] : y - frame[p + 2];
            parts[frame[p]].paint(g, px, py, transform);
        }
    }

    // the box the slot's current frame covers, as x, y, width, height
    public void measureText(AnimatedSprite parts[], int slot, int x, int y, int transform, int out[])
    {
        int left = x, top = y, right = x, bottom = y;
        short frames[][] = slotFrames[slot];
        if (frames != null)
        {
            short frame[] = frames[slotFrame[slot]];
            for (int p = 1; p < frame.length; p += 3)
            {
                AnimatedSprite s = parts[frame[p]];
                // Mirrored, the part's box flips about x. For x 100, dx 10, offsetX 2 and width 20
                // it spans 112 to 132 plain and 68 to 88 mirrored.
                int px = (transform & Sprite.TRANS_MIRROR) == 0 ? x + frame[p + 1] + s.offsetX : x - frame[p + 1] - s.offsetX - s.regionWidth;
                int py = (transform & Sprite.TRANS_MIRROR_ROT180) == 0 ? y + frame[p + 2] + s.offsetY : y - frame[p + 2] - s.offsetY - s.regionHeight;
                // The first part seeds the box so the origin is not counted. With no parts the box
                // is empty, at x, y.
                if (p == 1)
                {
                    left = right = px;
                    top = bottom = py;
                }
                left = Math.min(left, px);
                top = Math.min(top, py);
                right = Math.max(right, px + s.regionWidth);
                bottom = Math.max(bottom, py + s.regionHeight);
            }
        }
        out[0] = left;
        out[1] = top;
        out[2] = right - left;
        out[3] = bottom - top;
    }

    // bitmap text

    public void setFont(AnimatedSprite glyphs[])
    {
        font = glyphs;
    }

    private AnimatedSprite glyph(char c)
    {
        // Characters below the space or past the table draw as glyph 0. setFont must be called
        // before any text method.
        int i = c - 32;
        return font[i >= 0 && i < font.length ? i : 0];
    }

    public int charWidth(char c)
    {
        return glyph(c).regionWidth + 1;
    }

    public int substringWidth(String s, int offset, int length)
    {
        int w = 0;
        for (int i = offset; i < offset + length; i++)
            w += charWidth(s.charAt(i));
        return w;
    }

    public int stringWidth(String s)
    {
        return substringWidth(s, 0, s.length());
    }

    public int getFontHeight()
    {
        return font[0].regionHeight;
    }

    public int getLineHeight()
    {
        return getFontHeight() + 2;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        int w = stringWidth(s);
        // Example: "AB" with 6 px glyphs is 14 wide, so HCENTER at x 100 starts at 93. Any other
        // vertical anchor is treated as TOP.
        x -= (anchor & Graphics.HCENTER) != 0 ? w >> 1 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? getFontHeight() >> 1 : (anchor & Graphics.BOTTOM) != 0 ? getFontHeight() : 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            glyph(c).paint(g, x, y, 0);
            x += charWidth(c);
        }
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        drawText(g, String.valueOf(c), x, y, anchor);
    }

    // strings

    public void loadStrings(int resId)
    {
        try
        {
            DataInputStream is = RpArchive.openStream(resId);
            // Replaces any table loaded before.
            strings = new String[is.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = is.readUTF();
        }
        catch (Exception e) { }
    }

    public String getText(int id)
    {
        return strings[id];
    }

    // drawing helpers

    public void resetClip(Graphics g)
    {
        // The clip is in translated coordinates, so the translation is undone to cover the whole
        // screen.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), getWidth(), getHeight());
    }

    public void fillFrame(Graphics g, int x, int y, int w, int h, int frameColor, int fillColor)
    {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(frameColor);
        // drawRect with w - 1 outlines exactly the w pixels that were filled.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // rows blend from the top colour to the bottom one
    public void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom)
    {
        for (int row = 0; row < h; row++)
        {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8)
                color |= (((top >> shift & 0xff) * (h - row) + (bottom >> shift & 0xff) * row) / h) << shift;
            g.setColor(color);
            g.drawLine(x, y + row, x + w - 1, y + row);
        }
    }

    // sets the CRC at the end of a changed PLTE chunk body (as RpArchive.loadRaw reads it)
    public void fixPalette(byte palette[])
    {
        // The last 4 bytes receive the CRC-32 of the chunk type "PLTE" followed by the body, as
        // PNG requires. The negative indexes feed the four type letters first, so length is the
        // body size without the CRC.
        int length = palette.length - 4;
        int crc = 0xffffffff;
        for (int i = -4; i < length; i++)
        {
            crc ^= (i < 0 ? "PLTE".charAt(i + 4) : palette[i]) & 0xff;
            for (int k = 0; k < 8; k++)
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
        }
        crc = ~crc;
        // The CRC is stored big-endian: the low byte goes last, at palette[length + 3].
        for (int i = 3; i >= 0; i--)
        {
            palette[length + i] = (byte)crc;
            crc >>>= 8;
        }
    }

    // record store

    // the record, or null when it is missing or empty
    public byte[] loadRecord(int id)
    {
        RecordStore rs = null;
        byte data[] = null;
        try
        {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // RecordStore ids start at 1, so game record n is store record n + 1. An id the store
            // has not reached gives null, and so does a record holding no data.
            if (id < rs.getNumRecords())
                data = rs.getRecord(id + 1);
        }
        catch (Exception e) { }
        // The store is closed on every path, failed ones too.
        closeStore(rs);
        return data;
    }

    public boolean saveRecord(int id, byte data[])
    {
        RecordStore rs = null;
        boolean saved = false;
        try
        {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // This pads with empty records until record id + 1 exists, which relies on the store
            // numbering new records 1, 2, 3 in order. The padding records later read back as null.
            while (rs.getNumRecords() <= id)
                rs.addRecord(null, 0, 0);
            // Null data throws here, so the result is false, and the padding records already added
            // stay.
            rs.setRecord(id + 1, data, 0, data.length);
            saved = true;
        }
        catch (Exception e) { }
        closeStore(rs);
        return saved;
    }

    private void closeStore(RecordStore rs)
    {
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception e) { }
    }

    // sound setting: save writes it, otherwise it is read once
    public void syncSettings(boolean save)
    {
        if (save)
            saveRecord(4, new byte[] { (byte)(soundEnabled ? 1 : 0) });
        else if (!settingsLoaded)
        {
            byte data[] = loadRecord(4);
            // With no record the sound is on. A record read back is never empty, since loadRecord
            // returns null then, so data[0] exists.
            soundEnabled = data == null || data[0] != 0;
            settingsLoaded = true;
        }
    }

    // HTTP: the request runs on its own thread; onLoad gets the response code (-1 on failure)
    // and the body in the game thread

    public void sendRequest(final String url, final byte body[])
    {
        final int id;
        synchronized (this)
        {
            // Every request gets a new id, so only the newest one can deliver an answer.
            id = ++requestId;
        }
        new Thread()
        {
            public void run()
            {
                int code = -1;
                byte data[] = null;
                HttpConnection c = null;
                try
                {
                    c = (HttpConnection)Connector.open(url);
                    if (body != null)
                    {
                        c.setRequestMethod(HttpConnection.POST);
                        OutputStream os = c.openOutputStream();
                        os.write(body);
                        os.close();
                    }
                    InputStream is = c.openInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int b;
                    while ((b = is.read()) != -1)
                        bytes.write(b);
                    is.close();
                    // The code is read after the body. Any exception gives -1 and a null body.
                    code = c.getResponseCode();
                    data = bytes.toByteArray();
                }
                catch (Exception e)
                {
                    code = -1;
                    data = null;
                }
                try
                {
                    if (c != null)
                        c.close();
                }
                catch (Exception e) { }
                synchronized (GameDisplay.this)
                {
                    // Older answers and cancelled requests are dropped here. Only one answer waits
                    // at a time.
                    if (id == requestId)
                    {
                        loadedId = code;
                        loadedData = data;
                        loaded = true;
                    }
                }
            }
        }.start();
    }

    // the answer of the pending request is dropped
    public synchronized void cancelRequest()
    {
        // Moving the id on makes the pending answer fail the check in sendRequest.
        requestId++;
    }
}
