package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The game screen: the one concrete class of the canvas chain. GameEngine.instance,
 * GameEngine.current and GameMidlet.screen are this one object. GameMidlet shows it once the
 * subscription check lets the game run; the loop thread then calls onFrame and drawContent for
 * the current state.
 */
public class GameEngine extends MenuScreen implements ResourceLoader {
    /** The string table, read a section at a time by loadStrings. */
    static final String TEXT_FILE = "/strings.dat";

    /** The first state; the menus and the game add theirs (in state 8 the player aims). */
    public static final int STATE_START = 0;
    /** The menus' states. The main menu's "play" leads to STATE_NEW_GAME, where a game begins. */
    public static final int STATE_TITLE = 1;
    public static final int STATE_MENU = 2;
    public static final int STATE_OPTIONS = 3;
    public static final int STATE_HELP = 4;
    public static final int STATE_ABOUT = 5;
    /** Switches the sound on or off and shows the options again. */
    public static final int STATE_SOUND = 6;
    public static final int STATE_NEW_GAME = 7;
    /** The game: the player aims (hint 135), sets the power, the ball rolls, a scorecard shows. */
    public static final int STATE_AIM = 8;
    public static final int STATE_POWER = 9;
    public static final int STATE_ROLL = 10;
    public static final int STATE_SCORECARD = 11;
    /**
     * Before the first frame: the player's name (multi-tap), the player's character (screen 55),
     * the other's profile (screen 57). After the last: the result, the banner, the overview.
     */
    public static final int STATE_NAME = 12;
    public static final int STATE_INTRO = 13;
    public static final int STATE_PROFILE = 14;
    public static final int STATE_RESULT = 15;
    public static final int STATE_BANNER = 16;
    public static final int STATE_OVERVIEW = 17;
    /** Ends the game loop, and with it the MIDlet. */
    public static final int STATE_EXIT = -1;

    /**
     * Texts of the menus in section 0: the title page (9, its text 10), the soft-key labels
     * (11-13), the main menu (14, entries 15-19), the options (20, sound on 21 or off 22), help
     * (23, paragraphs 24-39) and about (40, its text 41).
     */
    static final int TEXT_TITLE = 9;
    static final int TEXT_SELECT = 11;
    static final int TEXT_BACK = 12;
    static final int TEXT_EXIT = 13;
    static final int TEXT_MENU = 14;
    static final int TEXT_OPTIONS = 20;
    static final int TEXT_SOUND_ON = 21;
    static final int TEXT_SOUND_OFF = 22;
    static final int TEXT_HELP = 23;
    static final int HELP_PARAGRAPHS = 16;
    static final int TEXT_ABOUT = 40;
    /** The name of a player who has none. */
    static final int TEXT_NAME = 5;
    /** Titles of the name entry (42), the intro (43, its text 44) and the profile (45). */
    static final int TEXT_ENTER_NAME = 42;
    static final int TEXT_INTRO = 43;
    static final int TEXT_PROFILE = 45;
    /** The match's texts in section 1: the header of the results, read by the overview too. */
    static final int TEXT_RESULTS = 345;

    /** Players of SoundPlayer: the music of the title and the ball rolling, silent placeholders. */
    static final int SOUND_MUSIC = 0;
    static final int SOUND_ROLL = 1;

    /**
     * The lane from above in feet (4096 is 1 ft): x across from its middle, y down from the foul
     * line. The head pin stands 60 ft down, its rows 0.866 ft apart; the pit begins at 64 ft.
     */
    static final int FT = 4096;
    static final int LANE = 7168;
    static final int WALL = 10445;
    static final int HEAD_PIN = 60 * FT;
    static final int PIN_ROW = 3547;
    static final int PIT = 64 * FT;
    /** One step of the physics, 0.02 s; a frame takes three. */
    static final int STEP = 82;
    /**
     * The aim (SceneLayer.angleX) is how far across the ball's line goes from the foul line to the
     * head pin's row, in half feet; the ball leaves 1.93 half feet right of the middle. A pin's
     * Target position is its x in half feet, so pickTarget's aim (target - 1.93) meets it.
     */
    static final int RELEASE = 7900;
    /** The aim reaches as far as 5 half feet either side of the middle, the gutters. */
    static final int AIM_LIMIT = 20480;
    static final int AIM_STEP = 819;
    /** The power (SceneLayer.distance) runs between 50 and 100; 100 bowls the ball at 20 ft/s. */
    static final int MIN_POWER = 50 * FT;
    static final int MAX_POWER = 100 * FT;
    static final int POWER_STEP = 10240;
    static final int SPEED = 819;

    public static GameEngine instance;
    public static GameEngine current;
    /** The soft-key labels are drawn. */
    public static boolean showLabels;
    /** The opponent always takes its first preset, so that a game can be replayed. */
    public static boolean deterministic;

    public GameFlags flags = new GameFlags();
    public AnimationCache cache = new AnimationCache();
    /** Set by the JAD attribute UNITYDEMOMODE=Y. */
    public boolean demoMode;
    private int state = STATE_START;
    private int screenId;
    private int resultType;
    private final Random random = new Random();
    private final TextMeasure bodyFont = new TextMeasure(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    private final TextMeasure smallFont = new TextMeasure(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    private final TextMeasure narrowFont = new TextMeasure(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    /** The menu or text page of the menu states. */
    private RecordBuffer page = new RecordBuffer();
    /** Whose turn it is: the slot of flags.slots and flags.layers (1 the player, 0 the other). */
    public int player;
    /** The ten pins (pin i in row r of LevelTable.rowStarts), the ball and the gutters' walls. */
    private final Body[] bodies = new Body[13];
    private final Body ball;
    /** The pins as places to aim at. */
    public final Target[] targets = new Target[10];
    private BallPhysics physics;
    /** The pins standing before the roll, bit i for pin i. */
    public int standing;
    private int powerStep;
    private int rollTime;
    /** The frame the last roll was bowled in. */
    private int frame;
    /** Strikes in a row of each player; the third is a turkey. */
    private final int[] strikes = new int[2];

    public GameEngine() {
        // Runs before GameMidlet's constructor, so GameMidlet.instance is not set yet.
        instance = this;
        current = this;
        lock = new Object();
        players = new Player[2];
        currentIndex = -1;
        enabled = true;
        showLabels = true;
        setFont(bodyFont);
        for (int n = 0; n < 10; ++n) {
            // A pin is a single circle of radius 0.2 ft (819) at its centre.
            bodies[n] = new Body(1, new int[] {1, 0, 0, 0, 819, 1, 0, 0, 0, 819});
            // Both fields are inverses: a pin's inverse mass is 1.0, and the ball's 0.25, four
            // times a pin's mass.
            bodies[n].mass = FT;
            bodies[n].invMass = 50 * FT;
        }
        // The ball's radius is 0.35 ft (1434).
        ball = bodies[10] = new Body(0, BallPhysics.vectorOf(1434));
        ball.mass = FT / 4;
        ball.invMass = 5 * FT;
        // Each gutter wall is a line at x = +/-WALL (2.55 ft) whose normal points into the lane.
        bodies[11] = new Body(3, BallPhysics.concatState(new int[] {WALL, 0, 0}, new int[] {-FT, 0, 0}));
        bodies[12] = new Body(3, BallPhysics.concatState(new int[] {-WALL, 0, 0}, new int[] {FT, 0, 0}));
        // rack must run before the targets are made, as they read the pins' positions.
        rack();
        for (int n = 0; n < 10; ++n) {
            targets[n] = new Target();
            // x in half feet: the first pin of the back row, at -1.5 ft (-6144), gives -12288.
            targets[n].positions = new int[] {bodies[n].pos[0] << 1};
        }
    }

    public void enableDemoMode() {
        demoMode = true;
    }

    public int getState() {
        return state;
    }

    /** The screen MenuScreen draws: -4096 is the title, 54-60 the scorecard and profile screens. */
    public int getScreenId() {
        return screenId;
    }

    /** The match result: 0, 1 or 2 (texts 342-344). */
    public int getResultType() {
        return resultType;
    }

    public Random getRandom() {
        return random;
    }

    public TextMeasure getFont() {
        return bodyFont;
    }

    public TextMeasure getSmallFont() {
        return smallFont;
    }

    public TextMeasure getNarrowFont() {
        return narrowFont;
    }

    public Image getIcon() {
        return JarResources.load("/header.png");
    }

    /** No page has a splash image. */
    protected Image getBackgroundImage() {
        return null;
    }

    /** Draws the header and gives its bottom edge. */
    public int getTopOffset(Graphics g) {
        g.drawImage(getIcon(), 0, 0, 20);
        return getIcon().getHeight();
    }

    public Image getImage(int id) {
        return cache.getImage(id);
    }

    public byte[] loadResource(int id) {
        return cache.getBytes(id);
    }

    /** The name of a player who has none. */
    public String getDefaultName() {
        return new String(getEntry(TEXT_NAME, getTable(), 0));
    }

    public char[][] loadStrings(int section) {
        return loadSection(TEXT_FILE, section);
    }

    public void onFrame(int interval) {
        switch (state) {
            case STATE_START:
                // Images load once the MIDlet runs: MicroEmulator finds none in its constructor.
                cache.loadBytes(26, "/26.png");
                cache.loadImage(130, "/arrowLeft.png");
                cache.loadImage(131, "/arrowRight.png");
                loadPlayer("/music.wav", "audio/x-wav", SOUND_MUSIC);
                loadPlayer("/roll.wav", "audio/x-wav", SOUND_ROLL);
                setState(STATE_TITLE);
                break;
            case STATE_TITLE:
                if (isPressed(22)) {
                    setState(STATE_EXIT);
                } else if (isPressed(14) || isPressed(21)) {
                    setState(STATE_MENU);
                }
                break;
            case STATE_MENU:
            case STATE_OPTIONS:
                // UP and DOWN move the selection as far as the first or last entry; FIRE takes it.
                if (isPressed(15) || isPressed(16)) {
                    int entry = page.getOffset() + (isPressed(15) ? -1 : 1);
                    // The selection stops at the first and last entry; it does not wrap.
                    page.setOffset(Math.max(0, Math.min(entry, page.getGroups().length - 1)));
                } else if (isPressed(14) || isPressed(21)) {
                    setState(page.getCurrent());
                } else if (isPressed(22) && state == STATE_OPTIONS) {
                    setState(STATE_MENU);
                }
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                if (isPressed(15) || isPressed(16)) {
                    scroll(isPressed(15) ? -1 : 1);
                } else if (isPressed(14) || isPressed(21) || isPressed(22)) {
                    setState(STATE_MENU);
                }
                break;
            case STATE_AIM:
                // FIRE takes the aim; LEFT and RIGHT, while held, move it along the pins' row
                SceneLayer layer = flags.layers[player];
                layer.advance(interval, true);
                if (player == 0) {
                    // the computer aims at the pins standing and bowls at once
                    layer.pickTarget(standing, targets);
                    roll(layer);
                } else if (isPressed(14) || isPressed(21)) {
                    layer.distance = MIN_POWER;
                    powerStep = POWER_STEP;
                    setState(STATE_POWER);
                } else if (wasPressed(17) || wasPressed(18)) {
                    int aim = layer.angleX + (wasPressed(17) ? -AIM_STEP : AIM_STEP);
                    // The line ends at RELEASE + angleX, so this bound keeps its end within 5 half
                    // feet either side of the middle.
                    layer.angleX = Math.max(-AIM_LIMIT - RELEASE, Math.min(aim, AIM_LIMIT - RELEASE));
                }
                break;
            case STATE_POWER:
                // the power runs up and down until FIRE bowls
                layer = flags.layers[player];
                layer.advance(interval, true);
                layer.distance += powerStep;
                // A step past a bound is reversed twice over: from 97.5, 102.5 would be too high,
                // so the power goes back to 97.5 and never shows outside 50-100.
                if (layer.distance > MAX_POWER || layer.distance < MIN_POWER) {
                    powerStep = -powerStep;
                    layer.distance += 2 * powerStep;
                }
                if (isPressed(14) || isPressed(21)) {
                    roll(layer);
                }
                break;
            case STATE_ROLL:
                flags.layers[player].advance(interval, false);
                if (sceneRenderer != null) {
                    // the roll's animation plays over the lane, then the game goes on
                    sceneRenderer.update(interval);
                    if (sceneRenderer.isFinished()) {
                        sceneRenderer = null;
                        nextRoll();
                    }
                    break;
                }
                // Three steps of 0.02 s, 0.06 s of play, in each frame.
                for (int i = 0; i < 3; ++i) {
                    // past the lane's edge the ball runs down the gutter, past the pins
                    if (Math.abs(ball.pos[0]) > LANE) {
                        // A resting ball that knocks nothing down counts as a gutter ball in
                        // endRoll.
                        ball.resting = true;
                        ball.vel[0] = 0;
                    }
                    physics.simulateStep(STEP);
                }
                for (int n = 0; n < 11; ++n) {
                    // A body past the pit or the walls leaves play; endRoll counts a pin that is
                    // no longer active as down.
                    if (bodies[n].pos[1] > PIT || Math.abs(bodies[n].pos[0]) > WALL) {
                        bodies[n].active = false;
                    }
                }
                // the roll ends a second after the ball has gone, or after twelve seconds
                rollTime -= interval;
                if (!ball.active) {
                    // The remaining time is cut to a second once the ball is gone, but never
                    // raised.
                    rollTime = Math.min(rollTime, 1000);
                }
                if (rollTime <= 0) {
                    endRoll();
                }
                break;
            case STATE_SCORECARD:
                // LEFT and RIGHT switch between the cards, FIRE goes on, the right soft key leaves
                if (GameFlags.slotCount > 1 && (isPressed(17) || isPressed(18))) {
                    currentSlot = (currentSlot + 1) % GameFlags.slotCount;
                    // Screen 54 stays as it is; the players' own screens (59, 60) follow the slot.
                    screenId = screenId == 54 ? 54 : 59 + currentSlot;
                } else if (isPressed(14) || isPressed(21)) {
                    nextTurn();
                } else if (isPressed(22)) {
                    setState(STATE_MENU);
                }
                break;
            case STATE_NAME:
                // digits type the name, LEFT deletes; FIRE (not key 5) or the left soft key takes it
                if (isPressed(21) || isPressed(14) && !isPressed(5)) {
                    // An empty name is stored as null, so endMatch shows the default name.
                    flags.layers[1].caption = text.length == 0 ? null : new String(text);
                    setState(STATE_INTRO);
                } else {
                    updateKeys(interval);
                }
                break;
            case STATE_INTRO:
            case STATE_PROFILE:
                // the player's character slides in; FIRE goes on, the right soft key leaves
                flags.layers[1].advance(interval, true);
                if (isPressed(14) || isPressed(21)) {
                    if (state == STATE_INTRO) {
                        setState(STATE_PROFILE);
                    } else {
                        nextTurn();
                    }
                } else if (isPressed(22)) {
                    setState(STATE_MENU);
                }
                break;
            case STATE_RESULT:
            case STATE_BANNER:
            case STATE_OVERVIEW:
                // the other's character and the match's animation; FIRE goes on
                flags.layers[0].advance(interval, true);
                if (sceneRenderer != null) {
                    sceneRenderer.update(interval);
                }
                if (isPressed(14) || isPressed(21)) {
                    if (state != STATE_OVERVIEW) {
                        setState(state + 1);
                    } else if (GameFlags.currentEntry < GameFlags.entryTitles.size()) {
                        ++GameFlags.currentEntry;
                    } else {
                        // The match's images are dropped before the menu comes back.
                        cache.clearTransient();
                        setState(STATE_MENU);
                    }
                }
                break;
        }
    }

    /** Bowls the ball as the layer aims: angleX across from the ball, distance its power. */
    public final void roll(SceneLayer layer) {
        // The speed is the power times 0.2 ft/s: a power of 100 gives 20 ft/s.
        int speed = FixedMath.mul(layer.distance, SPEED);
        // angleX >> 1 is the distance across in feet, covered over the 60 ft to the head pin. At
        // angleX = -RELEASE the ball starts 0.96 ft right and reaches x = 0 at the head pin.
        ball.vel[0] = FixedMath.div(FixedMath.mul(speed, layer.angleX >> 1), HEAD_PIN);
        ball.vel[1] = speed;
        ball.angle = ball.angularVel = 0;
        ball.resting = false;
        ball.refresh();
        // The rolling sound plays until endRoll stops it.
        loop(SOUND_ROLL, -1);
        play(SOUND_ROLL, 1);
        // A new BallPhysics is made for each roll, from the bodies as they stand now.
        physics = new BallPhysics();
        physics.partitionBodies(bodies);
        rollTime = 12000;
        if (layer.mode == 1) {
            GameFlags.hintSeen = true;
        }
        setState(STATE_ROLL);
    }

    /**
     * Counts the pins the roll knocked over and clears them away; a strike (the third in a row a
     * turkey), a spare, a gutter ball, or pins left standing at the end of a frame (a miss) each
     * play an animation and set the bowler's pose.
     */
    private void endRoll() {
        stop(SOUND_ROLL);
        int before = standing;
        int down = 0;
        for (int n = 0; n < 10; ++n) {
            // A pin counts as down if it was standing and has left play or is still moving when
            // the roll ends.
            if ((standing & 1 << n) != 0 && (!bodies[n].active || !bodies[n].isStatic())) {
                bodies[n].active = false;
                standing &= ~(1 << n);
                ++down;
            }
        }
        SaveSlot slot = flags.slots[player];
        // The frame is read before addRoll, so nextRoll can tell whether this roll closed the
        // frame.
        frame = slot.frame;
        slot.addRoll(down);
        // A strike is all ten standing before and none after; any other roll sets the count back
        // to 0.
        strikes[player] = before == 1023 && standing == 0 ? strikes[player] + 1 : 0;
        // 169-170 gutter, 167-168 pins left when the frame ends, 0 no animation mid-frame, 171-173
        // spare, 181 third strike, 164-166 strike.
        int id = ball.resting && down == 0 ? 169 + random.nextInt(2)
                : standing != 0 ? (slot.frame != frame ? 167 + random.nextInt(2) : 0)
                : before != 1023 ? 171 + random.nextInt(3) : strikes[player] == 3 ? 181 : 164 + random.nextInt(3);
        // Ids below 171 take pose 2, a spare or a turkey pose 1, and no animation pose 0.
        flags.layers[player].setPose(id == 0 ? 0 : id < 171 ? 2 : 1);
        if (id != 0) {
            // STATE_ROLL plays this and calls nextRoll once it has finished.
            sceneRenderer = new SceneRenderer(AnimationCache.createAnimation(id), 0, false);
        } else {
            nextRoll();
        }
    }

    /** After a roll: the scorecard once the frame is over, else the next ball. */
    private void nextRoll() {
        if (flags.slots[player].frame != frame) {
            currentSlot = player;
            setState(STATE_SCORECARD);
        } else {
            // All ten down before the frame is over stands them up again for the next ball.
            if (standing == 0) {
                rack();
            }
            setState(STATE_AIM);
        }
    }

    /**
     * The next frame goes to whoever has bowled fewer, the player first; once both have bowled
     * ten, the game is over.
     */
    private void nextTurn() {
        SaveSlot[] slots = flags.slots;
        if (slots[0].frame == 10 && slots[1].frame == 10) {
            endMatch();
            return;
        }
        // On equal frames the player (slot 1) bowls next, so the player bowls first.
        player = slots[1].frame <= slots[0].frame ? 1 : 0;
        rack();
        setState(STATE_AIM);
    }

    /**
     * The match's result from the totals, its animation (win 176-179, lose 174-175) and the
     * overview's entries, the player's first: name, total, the frames' average and the total.
     */
    private void endMatch() {
        // Slot 1 is the player, so 0 means the player has won.
        resultType = resultType(flags.slots[1].total(), flags.slots[0].total());
        if (resultType != 2) {
            int id = resultType == 0 ? 176 + random.nextInt(4) : 174 + random.nextInt(2);
            sceneRenderer = new SceneRenderer(AnimationCache.createAnimation(id), 0, true);
        }
        GameFlags.useSessionTitle = true;
        GameFlags.entryTitles.removeAllElements();
        GameFlags.entryValues.removeAllElements();
        GameFlags.entryStats.removeAllElements();
        // From slot 1 down, so the player's entries come first; each player adds two stats.
        for (int i = 1; i >= 0; --i) {
            String name = flags.layers[i].caption;
            int total = flags.slots[i].total();
            GameFlags.entryTitles.addElement((name != null ? name : getDefaultName()).toCharArray());
            GameFlags.entryValues.addElement(Integer.toString(total).toCharArray());
            // total / 10 is the average of the ten frames.
            GameFlags.entryStats.addElement(new Integer(total / 10));
            GameFlags.entryStats.addElement(new Integer(total));
        }
        GameFlags.currentEntry = 1;
        // The overview's texts come from section 1.
        strings = loadStrings(1);
        setState(STATE_RESULT);
    }

    /** 0 the player has won, 1 lost, 2 a draw (texts 342-344). */
    static int resultType(int player, int other) {
        return player > other ? 0 : player < other ? 1 : 2;
    }

    /** Stands the ten pins up again. */
    private void rack() {
        for (int row = 0, n = 0; row < 4; ++row) {
            for (int i = 0; i <= row; ++i, ++n) {
                Body pin = bodies[n];
                // A pin stands i ft across from the left end of its row: row 3 gives -1.5, -0.5,
                // 0.5 and 1.5 ft.
                pin.pos[0] = (i << 12) - (row << 11);
                pin.pos[1] = HEAD_PIN + row * PIN_ROW;
                pin.vel[0] = pin.vel[1] = pin.angle = pin.angularVel = pin.phase = 0;
                pin.resting = false;
                pin.active = true;
                pin.refresh();
                // The pin's outline is placed at its new position.
                BallPhysics.applyState(pin.shape, pin.outline, 0, pin.pos);
            }
        }
        // Ten bits set, one for each pin.
        standing = 1023;
    }

    /** Enters a state; a menu state lays out its page. */
    private void setState(int next) {
        if (next == STATE_EXIT) {
            running = false;
            // Leaving changes neither the state nor the page.
            return;
        }
        if (next == STATE_SOUND) {
            setEnabled(!enabled);
            // The sound is switched first, so that the options page shows the new label.
            next = STATE_OPTIONS;
        }
        if (next == STATE_TITLE || next == STATE_MENU) {
            // the music loops on the title and the menus; a game stops it
            loop(SOUND_MUSIC, -1);
            play(SOUND_MUSIC, 0);
        }
        // The state is set before the page is laid out, because the cases below can call setState
        // again.
        state = next;
        titleText = null;
        footerText = getEntry(TEXT_BACK, getTable(), 0);
        switch (next) {
            case STATE_TITLE:
                titleText = getEntry(TEXT_SELECT, getTable(), 0);
                footerText = getEntry(TEXT_EXIT, getTable(), 0);
                showPage(-4096, -3, TEXT_TITLE, new int[] {TEXT_TITLE + 1}, new int[1]);
                break;
            case STATE_MENU:
                showPage(-2, -2, TEXT_MENU, new int[] {TEXT_MENU + 1, TEXT_MENU + 2, TEXT_MENU + 3, TEXT_MENU + 4, TEXT_MENU + 5},
                        new int[] {STATE_NEW_GAME, STATE_OPTIONS, STATE_HELP, STATE_ABOUT, STATE_EXIT});
                break;
            case STATE_OPTIONS:
                showPage(-2, -2, TEXT_OPTIONS, new int[] {enabled ? TEXT_SOUND_ON : TEXT_SOUND_OFF, TEXT_BACK},
                        new int[] {STATE_SOUND, STATE_MENU});
                break;
            case STATE_HELP:
                int[] texts = new int[HELP_PARAGRAPHS];
                for (int i = 0; i < texts.length; ++i) {
                    texts[i] = TEXT_HELP + 1 + i;
                }
                showPage(-8, -8, TEXT_HELP, texts, new int[texts.length]);
                break;
            case STATE_ABOUT:
                showPage(-3, -3, TEXT_ABOUT, new int[] {TEXT_ABOUT + 1}, new int[1]);
                break;
            case STATE_NEW_GAME:
                // The player's card and layer are slot 1: a layer of mode 1 draws hint 135 while
                // its player aims. Both aim at the head pin first. The characters' sheets are
                // blank; the other's variant picks its profile text and its aim.
                stopCurrent();
                sceneRenderer = null;
                flags.slots = new SaveSlot[] {new SaveSlot(), new SaveSlot()};
                flags.layers = new SceneLayer[] {new SceneLayer(this, 0, null, new byte[12]), new SceneLayer(this, 1, null, new byte[12])};
                GameFlags.slotCount = flags.slots.length;
                GameFlags.variant = flags.layers[0].variant;
                // The line's end, RELEASE + angleX, is 0, the head pin.
                flags.layers[0].angleX = flags.layers[1].angleX = -RELEASE;
                strikes[0] = strikes[1] = 0;
                // The new game goes straight on to the name entry.
                setState(STATE_NAME);
                break;
            case STATE_NAME:
                // the default name to keep, or to delete with LEFT; the left soft key takes it
                titleText = getEntry(TEXT_SELECT, getTable(), 0);
                footerText = null;
                initialize();
                text = getDefaultName().toCharArray();
                onTextChanged();
                break;
            case STATE_INTRO:
                showPage(55, -3, TEXT_INTRO, new int[] {TEXT_INTRO + 1}, new int[1]);
                break;
            case STATE_PROFILE:
                // the profile's text (128 or 130) is drawn beside the other's character
                showPage(57, -3, TEXT_PROFILE, new char[][] {{}}, new int[1]);
                break;
            case STATE_AIM:
                // The ball starts 1.93 half feet (0.96 ft) right of the middle.
                ball.pos[0] = RELEASE >> 1;
                ball.pos[1] = 0;
                ball.active = true;
                break;
            case STATE_OVERVIEW:
                // the images of an entry: a rank, or a medal and a ribbon from an average of 19
                cache.loadImage(133, "/133.png");
                cache.loadImage(134, "/134.png");
                cache.loadImage(135, "/135.png");
                rankImage = getImage(133);
                medalImage = getImage(134);
                ribbonImage = getImage(135);
                // There is no break here: the overview goes on to lay out the same blank page as
                // the scorecard.
                titleText = getEntry(TEXT_RESULTS, strings, 1);
            case STATE_SCORECARD:
            case STATE_RESULT:
            case STATE_BANNER:
                // the card of the frame just bowled; once the game is over, each player's own
                // screen. The results lay out the same blank page, whose rows the banner reads.
                RecordBuffer card = new RecordBuffer();
                card.setBase(-3);
                card.setGroupCount(1);
                card.setGroup(0, new char[0][], 0);
                // The old page's base is read before page is replaced.
                layoutItems(card, page.getBase());
                page = card;
                // While frames are left, screen 54; once both players have bowled ten, 59 +
                // currentSlot.
                screenId = flags.slots[0].frame == 10 && flags.slots[1].frame == 10 ? 59 + currentSlot : 54;
                break;
        }
    }

    /**
     * Lays out a page of the given base under its title text: one group a text, wrapped, each
     * with the state its entry leads to.
     */
    private void showPage(int screen, int base, int title, int[] texts, int[] states) {
        char[][] entries = new char[texts.length][];
        for (int i = 0; i < texts.length; ++i) {
            entries[i] = getEntry(texts[i], getTable(), 0);
        }
        showPage(screen, base, title, entries, states);
    }

    private void showPage(int screen, int base, int title, char[][] texts, int[] states) {
        RecordBuffer buffer = new RecordBuffer();
        buffer.setBase(base);
        buffer.setNames(new char[][] {getEntry(title, getTable(), 0)});
        buffer.setGroupCount(texts.length);
        for (int i = 0; i < texts.length; ++i) {
            buffer.setGroup(i, wrapText(texts[i], null), states[i]);
        }
        layoutItems(buffer, page.getBase());
        page = buffer;
        screenId = screen;
    }

    public void drawContent(Graphics g) {
        // States 8-10, aiming, power and the roll, draw the lane.
        if (state >= STATE_AIM && state < STATE_SCORECARD) {
            drawLane(g);
        } else if (state == STATE_RESULT) {
            paintRows(g);
        } else if (state == STATE_BANNER) {
            paintBanner(g);
        } else if (state == STATE_OVERVIEW) {
            paintOverview(g);
        } else if (state > STATE_START) {
            drawScreen(g, page, screenId);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * The lane from above, 40 px a foot across; its first 56 ft take 120 px, the pin deck 15 px a
     * foot. While the player aims, a line shows the ball's way and a bar its power.
     */
    private void drawLane(Graphics g) {
        int top = drawHeader(g) + 3;
        g.setClip(3, top, 234, 290 - top);
        g.setColor(0x303030);
        g.fillRect(laneX(-WALL), top, laneX(WALL) - laneX(-WALL), 290 - top);
        g.setColor(0xD0A060);
        g.fillRect(laneX(-LANE), top, laneX(LANE) - laneX(-LANE), 290 - top);
        for (int n = 0; n < 11; ++n) {
            Body body = bodies[n];
            int r = n < 10 ? 5 : 8;
            if (body.active) {
                // The ball is blue; a pin still moving is grey, a pin at rest white.
                g.setColor(n == 10 ? 0x2030A0 : body.isStatic() ? 0xFFFFFF : 0xA0A0A0);
                g.fillArc(laneX(body.pos[0]) - r, laneY(body.pos[1]) - r, 2 * r, 2 * r, 0, 360);
            }
        }
        g.setClip(0, 0, 240, 320);
        SceneLayer layer = flags.layers[player];
        g.setColor(0xFFFFFF);
        if (state == STATE_AIM) {
            // + binds before >>, so the line ends at (RELEASE + angleX) / 2 ft across, on the head
            // pin's row.
            g.drawLine(laneX(RELEASE >> 1), 290, laneX(RELEASE + layer.angleX >> 1), laneY(HEAD_PIN));
        } else if (state == STATE_POWER) {
            // 3 px for each unit above 50, up to 150 px at full power.
            int height = (layer.distance - MIN_POWER) / FT * 3;
            g.fillRect(229, 290 - height, 6, height);
        }
        layer.render(g, 7, 14, false);
        if (sceneRenderer != null) {
            sceneRenderer.draw(g, 0, getHeight());
        }
    }

    private static int laneX(int x) {
        // laneX(LANE), 1.75 ft, is 120 + 70 = 190.
        return 120 + x * 40 / FT;
    }

    private static int laneY(int y) {
        // 7 ft take 15 px up to 56 ft, then 15 px a foot: laneY(0) = 290, laneY(56 ft) = 170, the
        // head pin 110 and the pit 50.
        return y < 56 * FT ? 290 - y * 15 / (7 * FT) : 170 - (y - 56 * FT) * 15 / FT;
    }

    public int frameInterval() {
        // 50 ms a frame.
        return 50;
    }

    /** Only the two codes of GameLoop are registered. */
    public void onItemSelected(String code) {
    }

    /** UP, DOWN, LEFT, RIGHT and FIRE also answer to the keys 2, 8, 4, 6 and 5. */
    public int parentKey(int key) {
        switch (key) {
            case 14:
                return 5;
            case 15:
                return 2;
            case 16:
                return 8;
            case 17:
                return 4;
            case 18:
                return 6;
            default:
                return -1;
        }
    }

    /** Redraws the screen while the loop is paused. */
    public void draw() {
        repaint();
    }

    public void release() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                players[i].close();
            }
        }
    }

    /** Shows the name being typed, with a mark where the next letter goes. */
    public void onTextChanged() {
        // There is room for the '_' mark only while the name can still grow.
        char[] name = new char[isFull() ? text.length : text.length + 1];
        System.arraycopy(text, 0, name, 0, text.length);
        if (!isFull()) {
            name[text.length] = '_';
        }
        showPage(-3, -3, TEXT_ENTER_NAME, new char[][] {name}, new int[1]);
    }

    public void onSoftLeftKey() {
    }

    public void onSoftRightKey() {
    }
}
