/*
 * Holds one character's slide-in layer: its part images, pose swaps, slide animation and a camera
 * target that pickTarget draws at random. The constructor loads images from the data bytes and
 * selects a pair of shared presets by the variant byte. advance moves slideOffset between
 * -slideLimit (hidden) and -10 (fully in) and ticks any scene renderer. render draws through that
 * renderer once setScene has supplied one, and otherwise draws the six images at fixed offsets.
 * pickTarget scores the set bits of a lane mask, picks a target position from the strongest
 * chains, then fills angleX, angleY, scale and distance with Gaussian offsets from currentPreset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneLayer {
    public static int[] presetA;
    public static int[] presetB;
    public static int[] presetC;
    public static int[] presetD;
    public static int[] presetE;
    public static int[] presetF;
    public static int[] presetG;
    public static int[] presetH;
    public static int[] presetI;
    public static int[] presetJ;
    public static int[] presetK;
    public static int[] presetL;
    public static int[] presetM;
    public static int[] presetN;
    public static int[] presetO;
    public static int[] presetP;
    public static int[] presetQ;
    public static int[] presetR;
    public static int[] presetS;
    public static int[] presetT;
    public static int[] presetU;
    public static int[] presetV;
    public static int[] presetW;
    public static int[] presetX;
    public Vector presetChoices;
    public static boolean enabled;
    /**
     * Static, so each new instance and each pickTarget call replaces the preset that every
     * instance sees.
     */
    public static int[] currentPreset;
    public int mode;
    public String caption;
    /**
     * Horizontal shift of the drawn images: -slideLimit is hidden and -10 is fully in.
     */
    public int slideOffset;
    private boolean visible;
    public boolean showCaption;
    public int poseIndex;
    public Image[] images;
    private Image[] posedImages;
    public int angleX;
    public int angleY;
    public int distance;
    public int scale;
    public boolean ready;
    private Animation scene;
    private SceneRenderer renderer;
    private GameEngine engine;
    public HudPanel hud;
    /**
     * Taken from data[11]; it picks presets 2*variant and 2*variant+1, so only values 0 to 11
     * index the 24 presets.
     */
    public int variant;
    public int slideLimit;

    public SceneLayer(GameEngine gameEngine, int mode, String caption, byte[] data) {
        // The shared presets are built once, by the first instance. Each holds 8 fixed-point
        // values: [0,1] angleY base and spread, [2,3] angleX base and spread, [4,5] distance base
        // and spread, [6,7] scale base and spread. pickTarget reads them through presetChoices.
        if (presetA == null) {
            presetA = new int[]{80, 4, FixedMath.fromString("-1.92846"), FixedMath.fromString("4.0"), FixedMath.fromString("92.0"), FixedMath.fromString("4.0"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetB = new int[]{80, 4, FixedMath.fromString("-1.92846"), FixedMath.fromString("4.0"), FixedMath.fromString("92.0"), FixedMath.fromString("4.0"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetC = new int[]{20, 4, FixedMath.fromString("-1.92871"), FixedMath.fromString("4.0"), FixedMath.fromString("92.0"), FixedMath.fromString("4.0"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetD = new int[]{20, 4, FixedMath.fromString("-1.92871"), FixedMath.fromString("4.0"), FixedMath.fromString("92.0"), FixedMath.fromString("4.0"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetE = new int[]{20, 3, FixedMath.fromString("-1.92871"), FixedMath.fromString("3.0"), FixedMath.fromString("92.0"), FixedMath.fromString("3.0"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetF = new int[]{20, 3, FixedMath.fromString("-1.92871"), FixedMath.fromString("3.0"), FixedMath.fromString("92.0"), FixedMath.fromString("3.0"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetG = new int[]{20, 2, FixedMath.fromString("-1.92871"), FixedMath.fromString("2.0"), FixedMath.fromString("92.0"), FixedMath.fromString("2.0"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetH = new int[]{20, 2, FixedMath.fromString("-1.92871"), FixedMath.fromString("2.0"), FixedMath.fromString("92.0"), FixedMath.fromString("2.0"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetI = new int[]{20, 2, FixedMath.fromString("-1.92871"), FixedMath.fromString("1.75"), FixedMath.fromString("92.0"), FixedMath.fromString("1.75"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetJ = new int[]{20, 2, FixedMath.fromString("-1.92871"), FixedMath.fromString("1.75"), FixedMath.fromString("92.0"), FixedMath.fromString("1.75"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetK = new int[]{20, 2, FixedMath.fromString("-1.92871"), FixedMath.fromString("1.5"), FixedMath.fromString("92.0"), FixedMath.fromString("1.5"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetL = new int[]{20, 2, FixedMath.fromString("-1.92871"), FixedMath.fromString("1.5"), FixedMath.fromString("92.0"), FixedMath.fromString("1.5"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetM = new int[]{20, 1, FixedMath.fromString("-1.92871"), FixedMath.fromString("1.25"), FixedMath.fromString("92.0"), FixedMath.fromString("1.25"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetN = new int[]{20, 1, FixedMath.fromString("-1.92871"), FixedMath.fromString("1.25"), FixedMath.fromString("92.0"), FixedMath.fromString("1.25"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetO = new int[]{20, 1, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.75"), FixedMath.fromString("92.0"), FixedMath.fromString("0.75"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetP = new int[]{20, 1, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.75"), FixedMath.fromString("92.0"), FixedMath.fromString("0.75"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetQ = new int[]{20, 1, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.5"), FixedMath.fromString("92.0"), FixedMath.fromString("0.5"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetR = new int[]{20, 1, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.5"), FixedMath.fromString("92.0"), FixedMath.fromString("0.5"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetS = new int[]{20, 0, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.3"), FixedMath.fromString("92.0"), FixedMath.fromString("0.3"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetT = new int[]{20, 0, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.3"), FixedMath.fromString("92.0"), FixedMath.fromString("0.3"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetU = new int[]{20, 0, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.2"), FixedMath.fromString("92.0"), FixedMath.fromString("0.2"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetV = new int[]{20, 0, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.2"), FixedMath.fromString("92.0"), FixedMath.fromString("0.2"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetW = new int[]{20, 0, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.15"), FixedMath.fromString("92.0"), FixedMath.fromString("0.15"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
            presetX = new int[]{20, 0, FixedMath.fromString("-1.92871"), FixedMath.fromString("0.15"), FixedMath.fromString("92.0"), FixedMath.fromString("0.15"), FixedMath.fromString("0.0"), FixedMath.fromString("0.0")};
        }

        this.engine = gameEngine;
        this.presetChoices = new Vector(2);
        // Every construction resets the shared currentPreset to zeros until pickTarget assigns
        // one.
        currentPreset = new int[8];
        this.mode = mode;
        this.caption = caption;
        // Without data, images stays null and variant and slideLimit stay 0, which selects the
        // first preset pair.
        if (data != null) {
            this.images = SpriteSheetLoader.loadImages(data);
            this.posedImages = SpriteSheetLoader.loadPoseImages(data);
            this.variant = data[11];
            // slideLimit matches where render draws the reference part: images[4] at x+1, else
            // images[1] at x+19, so an offset of -slideLimit puts that part's right edge at
            // originX; a 40-pixel images[4] gives 41.
            this.slideLimit = this.images[4] != null ? this.images[4].getWidth() + 1 : this.images[1].getWidth() + 19;
            this.images[1].getHeight();
        }

        // The presets come in equal pairs, one pair for each variant of character.
        int[][] presets = {presetA, presetB, presetC, presetD, presetE, presetF, presetG, presetH, presetI, presetJ, presetK, presetL,
                presetM, presetN, presetO, presetP, presetQ, presetR, presetS, presetT, presetU, presetV, presetW, presetX};
        this.presetChoices.addElement(presets[this.variant << 1]);
        this.presetChoices.addElement(presets[(this.variant << 1) + 1]);

        // Starts fully slid out.
        this.slideOffset = -this.slideLimit;
        this.hud = new HudPanel(this.engine, this.variant);
    }

    public final void setScene(Animation animation) {
        if (animation == null) {
            this.scene = null;
            this.renderer = null;
        } else {
            this.scene = animation;
            // The scene's third table must hold at least as many SpriteSlot entries as there are
            // images. Each slot gets this layer's image reference as it stands now, so later
            // setPose changes do not reach these slots until setScene runs again.
            SpriteSlot[] slots = (SpriteSlot[]) this.scene.tables[2];

            for (int index = 0; index < this.images.length; ++index) {
                slots[index].image = this.images[index];
            }

            // Built for this scene at start 0; advance updates it and render prefers it over the
            // images.
            this.renderer = new SceneRenderer(this.scene, 0, true);
        }
    }

    public final void setPose(int pose) {
        // Pose p in 0 to 2 takes posedImages[p], [p+3] and [p+6] for parts 2, 3 and 5, and part 5
        // is swapped only if this character has one. Other values change no image but still set
        // poseIndex.
        switch (pose) {
            case 0:
                this.images[2] = this.posedImages[0];
                this.images[3] = this.posedImages[3];
                if (this.images[5] != null) {
                    this.images[5] = this.posedImages[6];
                }
                break;
            case 1:
                this.images[2] = this.posedImages[1];
                this.images[3] = this.posedImages[4];
                if (this.images[5] != null) {
                    this.images[5] = this.posedImages[7];
                }
                break;
            case 2:
                this.images[2] = this.posedImages[2];
                this.images[3] = this.posedImages[5];
                if (this.images[5] != null) {
                    this.images[5] = this.posedImages[8];
                }
        }

        this.poseIndex = pose;
    }

    public final void advance(int amount, boolean forward) {
        // Motion is a tenth of amount, so amounts under 10 move nothing; with slideLimit 60 and
        // amount 100 forward, the offset goes -60, -50 and so on, and snaps at -10.
        int step = amount / 10;
        // Forward moves only while not yet fully in; backward moves only while some part is still
        // in.
        if (forward && this.slideOffset < -10 || !forward && this.isPartlyIn()) {
            this.slideOffset += forward ? step : -step;
            this.visible = true;
            // Crossing either end snaps to it: at or past -slideLimit the layer hides, and at -10
            // or more it stops there.
            if (!this.isPartlyIn()) {
                this.slideOffset = -this.slideLimit;
                this.visible = false;
            } else if (this.isFullyIn()) {
                this.slideOffset = -10;
            }
        }

        // The renderer advances by the full amount whether or not the slide moved.
        if (this.renderer != null) {
            this.renderer.update(amount);
        }

    }

    public final boolean isFullyIn() {
        if (this.slideOffset >= -10) {
            return true;
        }
        return false;
    }

    public final boolean isPartlyIn() {
        if (this.slideOffset > -this.slideLimit) {
            return true;
        }
        return false;
    }

    public final void render(Graphics graphics, int originX, int originY, boolean forceDraw) {
        // forceDraw draws even when hidden, and at shift 0 rather than the slide offset.
        if (this.visible || forceDraw) {
            if (this.renderer != null) {
                if (this.renderer != null) {
                    // The renderer path ignores slideOffset and measures y up from the engine's
                    // height.
                    this.renderer.draw(graphics, originX, this.engine.getHeight() - originY);
                }
            } else if (this.slideOffset > -this.slideLimit || forceDraw) {
                int shift = forceDraw ? 0 : this.slideOffset;
                int baseY = originY;
                int baseX = originX + shift;
                Image part0;
                if ((part0 = this.images[0]) != null) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets place each part's
                    // top-left corner.
                    graphics.drawImage(part0, baseX + 3, baseY + 137, 20);
                }

                Image part1;
                if ((part1 = this.images[1]) != null) {
                    graphics.drawImage(part1, baseX + 19, baseY + 79, 20);
                }

                Image part2;
                if ((part2 = this.images[2]) != null) {
                    this.engine.getRandom().nextInt();
                    graphics.drawImage(part2, baseX + 25, baseY + 98, 20);
                }

                Image part3;
                if ((part3 = this.images[3]) != null) {
                    graphics.drawImage(part3, baseX + 45, baseY + 126, 20);
                }

                Image part4;
                if ((part4 = this.images[4]) != null) {
                    graphics.drawImage(part4, baseX + 1, baseY + 48, 20);
                }

                Image part5;
                if ((part5 = this.images[5]) != null) {
                    graphics.drawImage(part5, baseX + 34, baseY + 89, 20);
                }
            }

            if (this.showCaption) {
                char[] chars = this.caption.toCharArray();
                this.engine.getFont().drawChars(graphics, chars, 0, chars.length, 120, 160, 33);
            }
        }

        // The hint is drawn outside the visibility check, so it shows for mode 1 in the aim state
        // even while the layer is slid out.
        if (this.mode == 1 && !GameFlags.hintSeen && this.engine.getState() == GameEngine.STATE_AIM) {
            char[] hint = this.engine.getEntry(135, this.engine.getTable(), 0);
            this.engine.getFont().drawPromptChars(graphics, hint, 0, hint.length, this.engine.getWidth() >> 1, 284, 33);
        }

    }

    public final void pickTarget(int mask, Target[] targets) {
        // One of the two presets is chosen at random unless GameEngine.deterministic pins it to
        // the first; abs of nextInt % 2 gives 0 or 1.
        currentPreset = (int[]) this.presetChoices.elementAt(GameEngine.deterministic ? 0 : Math.abs(this.engine.getRandom().nextInt() % this.presetChoices.size()));
        int target = 0;
        // 1023 is the low ten bits all set; that case aims at the first target without scoring.
        if (mask == 1023) {
            target = targets[0].positions[0];
        } else {
            int logValue;
            // When log returns a whole number (no fraction bits), its integer part indexes the
            // target directly and scoring is skipped.
            if (((logValue = FixedMath.log(mask << 12)) & 4095) == 0) {
                target = targets[logValue >> 12].positions[0];
            } else {
                byte bestIndex = 0;
                byte secondIndex = 0;
                byte bestValue = 0;
                byte secondValue = 0;

                // Only set bits below targets.length are scored, and only those not reachable from
                // a set bit in the row above, so each chain is scored once from its top.
                for (byte bit = 0; bit < targets.length; ++bit) {
                    if ((mask & 1 << bit) != 0) {
                        byte lane = bit;
                        int maskValue = mask;
                        // a lane is blocked when a set bit of the row above feeds into it
                        boolean blocked;
                        if (lane < LevelTable.rowStarts[1]) {
                            blocked = false;
                        } else {
                            byte rangeStart;
                            byte rangeEnd;
                            if (lane < LevelTable.rowStarts[2]) {
                                rangeStart = LevelTable.rowStarts[0];
                                rangeEnd = LevelTable.rowStarts[1];
                            } else if (lane < LevelTable.rowStarts[3]) {
                                rangeStart = LevelTable.rowStarts[1];
                                rangeEnd = LevelTable.rowStarts[2];
                            } else {
                                rangeStart = LevelTable.rowStarts[2];
                                rangeEnd = LevelTable.rowStarts[3];
                            }

                            blocked = false;
                            // A set bit in row g feeds lanes bitIndex+g+1 and bitIndex+g+2, the
                            // same children that countChain follows.
                            for (int bitIndex = rangeStart; bitIndex < rangeEnd; bitIndex++) {
                                if ((maskValue & 1 << bitIndex) != 0) {
                                    int group = bitIndex < LevelTable.rowStarts[1] ? 0 : bitIndex < LevelTable.rowStarts[2] ? 1 : bitIndex < LevelTable.rowStarts[3] ? 2 : 3;
                                    if (lane == bitIndex + group + 2 || lane == bitIndex + group + 1) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (!blocked) {
                            byte candidate = bit;
                            byte count;
                            // Each root is counted with a fresh visited mask. A strictly larger
                            // count pushes the old best into second place, so ties keep the
                            // earlier bit as best.
                            if ((count = this.countChain(mask, new int[1], candidate)) > bestValue) {
                                secondIndex = bestIndex;
                                secondValue = bestValue;
                                bestIndex = candidate;
                                bestValue = count;
                            } else if (count > secondValue) {
                                secondIndex = candidate;
                                secondValue = count;
                            }
                        }
                    }
                }


                // With no unblocked set bit, bestIndex stays 0 and the first target is used.
                target = targets[bestIndex].positions[0];
                if (secondValue > 0) {
                    int secondTarget = targets[secondIndex].positions[0];
                    // Shifts the target by best/(best+second) of its gap from the second: best 3,
                    // second 1 and positions 8192 and 4096 give 8192 + 0.75*4096 = 11264.
                    target += FixedMath.div(FixedMath.mul(bestValue << 12, target - secondTarget), (bestValue + secondValue) << 12);
                }
            }
        }

        // Each value is a Gaussian draw around its preset base, clamped to a fixed range; angleX
        // is centred on the chosen target plus preset[2].
        this.angleX = randomOffset(target + currentPreset[2], currentPreset[3]);
        if (this.angleX > 17377) {
            this.angleX = 17377;
        } else if (this.angleX < -17377) {
            this.angleX = -17377;
        }

        this.angleY = randomOffset(0 + currentPreset[0], currentPreset[1]);
        if (this.angleY > 256) {
            this.angleY = 256;
        } else if (this.angleY < -256) {
            this.angleY = -256;
        }

        this.scale = randomOffset(0 + currentPreset[6], currentPreset[7]);
        if (this.scale > 98304) {
            this.scale = 98304;
        } else if (this.scale < -98304) {
            this.scale = -98304;
        }

        this.distance = randomOffset(currentPreset[4], currentPreset[5]);
        if (this.distance > 384526) {
            this.distance = 384526;
        } else if (this.distance < 219730) {
            this.distance = 219730;
        }

        // Set only here, after all four values are drawn.
        this.ready = true;
    }

    /**
     * Counts set bits reachable downward from bit, each once: visited is a one-int mask shared
     * across the recursion, so a child reached from two parents is counted once. Row r's children
     * are bit+r+1 and bit+r+2, and bits in the last row count 1. Returns 0 for an unset or already
     * visited bit.
     */
    private byte countChain(int mask, int[] visited, int bit) {
        if ((mask & 1 << bit) != 0 && (visited[0] & 1 << bit) == 0) {
            visited[0] |= 1 << bit;
            if (bit < LevelTable.rowStarts[1]) {
                return (byte)(1 + this.countChain(mask, visited, bit + 2) + this.countChain(mask, visited, bit + 1));
            } else if (bit < LevelTable.rowStarts[2]) {
                return (byte)(1 + this.countChain(mask, visited, bit + 1 + 2) + this.countChain(mask, visited, bit + 1 + 1));
            } else {
                return bit < LevelTable.rowStarts[3] ? (byte)(1 + this.countChain(mask, visited, bit + 2 + 2) + this.countChain(mask, visited, bit + 2 + 1)) : 1;
            }
        } else {
            return 0;
        }
    }

    // gaussian-distributed offset (Box-Muller) scaled by range around base
    private static int randomOffset(int base, int range) {
        // 2147479552 is 524287 << 12, so each part is the remainder over 524287 as a fraction in
        // [0, 1) with 12 bits; partB below 4096 keeps the ln argument positive.
        int partA = FixedMath.div(Math.abs(GameEngine.instance.getRandom().nextInt() % 524287) << 12, 2147479552);
        int partB = FixedMath.div(Math.abs(GameEngine.instance.getRandom().nextInt() % 524287) << 12, 2147479552);
        // The result is scaled by range and added to base, so a spread of 0 returns base exactly.
        return FixedMath.mul(range, FixedMath.mul(FixedMath.cos(FixedMath.mul(25735, partA)), FixedMath.sqrt(FixedMath.mul(-8192, FixedMath.ln(4096 - partB))))) + base;
    }
}
