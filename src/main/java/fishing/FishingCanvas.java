/*
 * Runs a fishing game on a MIDP GameCanvas. A timer calls run every 80 ms; each call reads the one
 * key held, advances a top-level state (loading, menu, play) and a nested stage machine for each
 * round, then asks paint to draw that tick's frame. Fish live in one flat int array in 8-bit fixed
 * point; updateFish and updateHooked move them, and checkBite tests them against the hook. Music
 * requests pass through nextTrack and queuedTrack: run applies them at the end of each tick, and
 * playerUpdate refills the queue when a clip ends. Drawing maps a 128 by 128 logical space onto a
 * 240 by 320 screen, except where Graphics is called directly with pixel values.
 */
package fishing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runnable is the tick body that startTimer's TimerTask drives. PlayerListener receives media
 * events, so a finished clip can queue the track that follows it.
 */
public final class FishingCanvas extends GameCanvas implements Runnable, PlayerListener {

    /**
     * state is 0 while sprites load, 1 on the menu and 2 in play. subState lets paint clear the
     * screen once on entering a state before falling through to the steady drawing.
     */
    private int fishCount, state, subState, countdown;
    /**
     * keyState is this tick's copy of pressedKeys, and prevKeys is the previous tick's keyState.
     * keysPressed holds high flag bits built in run: 65536 for left, 262144 for right, 524288 for
     * down and 1048576 for fire.
     */
    private int keyState, keysPressed, prevKeys;
    /**
     * stage drives the round: 0 level intro, 1 bait choice, 2 boat moving, 3 cast, 4 line in
     * water, 5 fish hooked, 9 catch shown, 10 time over, 11 to 13 level results, 14 tension
     * overflow, 15 fish lost. totalScore and bestCatch are gram values that saveScores writes out.
     */
    private int stage, timeOfDay, totalScore, bestCatch, fishIndex, drawIndex;
    /**
     * musicTrack is the track now playing, with 0 meaning silence. nextTrack is this tick's
     * request and queuedTrack is a request carried into the next tick. 127 in either of them means
     * no change.
     */
    private int blinkTimer, musicTrack, nextTrack, queuedTrack;
    /**
     * tension is in 8-bit fixed point, so 2560 is 10 bar units. swayOffset swings between 0 and
     * swayRange and adds to the bar. timeLeft counts ticks and is shown divided by 10.
     * selectedFish is the biting or hooked fish, or -1 when there is none.
     */
    private int level, tension, swayRange, swayOffset, timeLeft, selectedFish;
    /**
     * boatX is the boat's world x in 0..256 and scrolls everything on screen. hookOffset is the
     * hook's x relative to boatX. lineDepth uses the same units as the integer part of a fish's
     * depth. bait is 0..2. cooldown counts checkBite calls that are skipped after a bite.
     */
    private int flashTimer, boatX, bait, hitWindow, stageFrame, lineDepth, hookOffset, cooldown;

    private boolean needRepaint;
    private boolean paused;
    private boolean soundOn;

    /**
     * Grams caught on each of the three levels. A new game replaces the array, and each round's
     * start zeroes its own level's entry.
     */
    private int[] catches = new int[3];
    // five ints per fish: x position, depth, move timer, weight, flags
    private int[] fishData = new int[90];

    /**
     * Filled one image per tick while state is 0, from /0.png to /51.png. An entry stays null if
     * its image failed to load.
     */
    private Image[] sprites = new Image[52];

    /**
     * Math.abs(nextInt() % n) is used throughout to get a value in 0..n-1.
     */
    private static Random random = new Random();
    /**
     * Logical view size. The drawing helpers multiply x by 1.875 and y by 2.5 to reach 240 by 320,
     * so logical (64, 10) lands on pixel (120, 25).
     */
    int viewWidth = 128;
    int viewHeight = 128;
    int centerX = viewWidth >> 1;
    /**
     * Starts at -1 so the first loading tick loads sprite 0. After loading, drawBackground reuses
     * it as a 0..5 counter for the wave animation.
     */
    private int loadIndex = -1;
    /**
     * Sprite indices drawn in the bottom soft-key bar, with -1 meaning no icon.
     */
    private int leftKeyIcon = -1;
    private int rightKeyIcon = -1;
    /**
     * Written by keyPressed and keyReleased. It holds a single key bit, because each press
     * replaces the previous value.
     */
    private int pressedKeys;

    private Timer ticker = new Timer();
    private TimerTask task;
    private Player player;
    private FishingMidlet midlet;
    private Graphics g;
    Image copyImage; // could be null

    /**
     * Counts ticks spent in the current stage. Most stages ignore the select key until this
     * exceeds 10, so a press carried over from the previous stage does not act at once.
     */
    private int idleTicks;
    private String soundLabel = " ";
    private Image splashImage;
    /**
     * Advanced once per run. Stage 4 measures its move rhythm in this counter, and paint uses its
     * bits for blinking.
     */
    private long tick;
    private boolean waveFlip;
    private boolean facingLeft;

    /**
     * The total a level must strictly exceed, one entry per level.
     */
    private int[] levelGoals = new int[] { 5000, 7000, 10000 };
    /**
     * Time bonus in displayed timer units for each weight band, from 1000 g or less (index 0) to
     * 9000 g or more (index 5). run multiplies the value by 10 to get ticks.
     */
    private int[] bonusTable = new int[] { 0, 3, 3, 5, 8, 10 };
    /**
     * Chance out of 100 for each of five fish kinds, five entries per level. run adds the
     * time-of-day modifier to these values to build chances.
     */
    private int[] baseChances = new int[] { 10, 25, 30, 30, 5, 10, 20, 25, 35, 10, 10, 15, 20, 40, 15 };
    /**
     * Five rows of five: one row per timeOfDay and one column per kind, and the same column
     * applies on every level. For example, at timeOfDay 0, kind 1 on level 0 gets 25 - 5 = 20.
     */
    private int[] timeModifiers = new int[] { 0, -5, -10, 0, 10, 0, 0, -5, 0, 5, 0, 0, 0, 0, 0, 0, 0, 10, -10, 0, 5, 0,
            -5, -5, 5 };
    /**
     * Rebuilt on every tick by run. resetFish reads entries level*5 through level*5+4.
     */
    private int[] chances = new int[15];
    /**
     * Fish per level before the time-of-day offset is added. The largest sum, 15 + 3 = 18, exactly
     * fills the 90-int fishData at five ints per fish.
     */
    private int[] fishPerLevel = new int[] { 15, 12, 10 };
    private int[] timeOffsets = new int[] { -3, -2, 0, 2, 3 };
    /**
     * Pairs of (spread, base) for kinds 0..5, giving weight = base + 0..spread-1. Kind 0 always
     * weighs 0, kind 1 weighs 1000..1998, kind 2 2000..3998, kind 3 4000..5998, kind 4 6000..7998
     * and kind 5 9000..9998.
     */
    private int[] weightRanges = new int[] { 1, 0, 999, 1000, 1999, 2000, 1999, 4000, 1999, 6000, 999, 9000 };

    private boolean loaded;
    /**
     * The tick of the last counted line move in stage 4, or 0 while no rhythm is running.
     */
    private long markTick;
    /**
     * checkBite sets biting for the fish it picks. tugging chooses the hook sprite. swayingBack
     * gives the sway's direction in stage 5. inWindow marks two moves spaced within the bait's
     * rhythm window and raises the bite chance.
     */
    private boolean biting, tugging, swayingBack, inWindow;

    /**
     * Switches to full screen, loads /copy.png (left null if missing) and the splash /100.png, and
     * reads the saved scores.
     */
    public FishingCanvas(FishingMidlet midlet) {
        // Passing false lets key events reach keyPressed and keyReleased. The class relies on
        // those events because it never polls getKeyStates.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        try {
            copyImage = Image.createImage("/copy.png");
        } catch (Exception e) {
        }

        // Record 1 holds totalScore and then bestCatch as two ints, in the order saveScores writes
        // them. Any failure, including no record yet, starts both at zero.
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(loadRecord("SonicFishing", 1));
            DataInputStream input = new DataInputStream(bytes);
            totalScore = input.readInt();
            bestCatch = input.readInt();
        } catch (Exception e) {
            bestCatch = totalScore = 0;
        }

        // Sound is switched on at every launch and is never stored.
        soundOn = true;
        splashImage = loadImage(100);
    }

    /**
     * One game tick. It snapshots input, refreshes the fish odds and advances the state machine.
     * Then it applies any music change and repaints before returning.
     */
    public final void run() {
        // Copied once so every test in this tick sees the same keys, even if keyPressed changes
        // pressedKeys in the meantime.
        keyState = pressedKeys;

        // Maps the hour to timeOfDay: hours 5-6 give 0, 7-11 give 1, 12-18 give 2, 19-23 give 3
        // and 0-4 give 4.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 5 && hour < 7) {
            timeOfDay = 0;
        } else if (hour >= 7 && hour < 12) {
            timeOfDay = 1;
        } else if (hour >= 12 && hour < 19) {
            timeOfDay = 2;
        } else if (hour >= 19) {
            timeOfDay = 3;
        } else {
            timeOfDay = 4;
        }

        // Worked example: at hour 14 (timeOfDay 2) the modifiers at indices 10..14 are all 0, so
        // chances ends up equal to baseChances.
        for (fishIndex = 0; fishIndex < 15; ++fishIndex) {
            chances[fishIndex] = baseChances[fishIndex] + timeModifiers[timeOfDay * 5 + fishIndex % 5];
        }

        // Picks up a track that playerUpdate queued. Any setMusic call later in this tick
        // overwrites it.
        nextTrack = queuedTrack;
        switch (state) {
        case 0:
            // Loads one sprite per tick so paint can show progress between loads. Once the index
            // reaches 52, the menu opens.
            ++loadIndex;
            if (loadIndex < sprites.length) {
                sprites[loadIndex] = loadImage(loadIndex);
            } else {
                showMenu();
            }
            break;

        case 1:
            // Bit 4194304 comes from key code -7. It stops the music and exits through the midlet.
            if ((keyState & 4194304) != 0) {
                keyReleased(0);
                setMusic(0);
                midlet.destroyApp(true);
                break;
            }

            // Bit 2097152 comes from key code -6. It starts a new game at level 0 in the level
            // intro, with a 50-tick countdown and start track 4.
            if ((keyState & 2097152) != 0) {
                keyReleased(0);
                state = 2;
                subState = 0;
                stage = 0;
                level = 0;
                catches = new int[3];
                countdown = 50;
                setIcon(false, 41);
                setIcon(true, 43);
                setMusic(4);
                break;
            }

            // While blinkTimer runs, the star key is ignored, and paint shows soundLabel in place
            // of copyImage for 8 ticks.
            if (blinkTimer == 0) {
                soundLabel = " ";
                // The star key toggles soundOn and builds the label from a fixed prefix plus one
                // of two suffixes, chosen by the new state.
                if ((keyState & 1024) != 0) {
                    soundLabel = "\u0417\u0432\u0443\u043a";
                    if (soundOn) {
                        soundOn = false;
                        soundLabel = (new StringBuffer()).append(soundLabel).append("\u0412\u042b\u041a\u041b").toString();
                    } else {
                        soundOn = true;
                        soundLabel = (new StringBuffer()).append(soundLabel).append("\u0412\u041a\u041b").toString();
                    }
                    blinkTimer = 8;
                }
            } else {
                --blinkTimer;
            }
            break;

        case 2:
            // Key code -7 returns to the menu mid-game. The round is dropped and nothing is saved.
            if ((keyState & 4194304) != 0) {
                showMenu();
                break;
            }

            // Key code -6 toggles pause. On resume the track is chosen by stage: 1 for stages 2 to
            // 4, 2 for stage 5, and no change otherwise.
            if ((keyState & 2097152) != 0) {
                keyReleased(0);
                if (paused) {
                    paused = false;
                    setIcon(false, 41);
                    if (stage >= 2 && stage <= 4) {
                        nextTrack = 1;
                    } else if (stage == 5) {
                        nextTrack = 2;
                    }
                } else {
                    paused = true;
                    setIcon(false, 42);
                    nextTrack = 0;
                }
                break;
            }

            if (!paused) {
                // Left and right set their flags on every tick the key is held. Down and fire set
                // theirs only on the first tick held, because their prevKeys masks test the same
                // bits as keyState.
                keysPressed = 0;
                if ((keyState & 65552) != 0 && (prevKeys & 65536) == 0) {
                    keysPressed += 65536;
                }

                if ((keyState & 262208) != 0 && (prevKeys & 262144) == 0) {
                    keysPressed += 262144;
                }

                if ((keyState & 524544) != 0 && (prevKeys & 524544) == 0) {
                    keysPressed += 524288;
                }

                if ((keyState & 1048608) != 0 && (prevKeys & 1048608) == 0) {
                    keysPressed += 1048576;
                }

                prevKeys = keyState;
                // Fish wander in every unpaused stage, including the intro and the result panels.
                updateFish();
                boolean moved;
                switch (stage) {
                case 0:
                    // After 10 ticks, the intro ends when countdown reaches 0 or fire is held, and
                    // fishCount fish are then spawned. Example: level 0 at hour 6 (timeOfDay 0)
                    // gives 15 - 3 = 12 fish.
                    if (++idleTicks > 10 && (--countdown == 0 || (keyState & 1048608) != 0)) {
                        stage = 1;
                        fishCount = fishPerLevel[level] + timeOffsets[timeOfDay];
                        for (fishIndex = 0; fishIndex < fishCount; ++fishIndex) {
                            resetFish(fishIndex);
                        }
                        idleTicks = 0;
                    }
                    break;

                case 1:
                    // Each else-if increments idleTicks again, so while fire is not held the
                    // counter can rise by up to three per tick. A bait change sets it back to 0.
                    if (++idleTicks > 10 && (keyState & 1048608) != 0) {
                        keyReleased(0);
                        // Bait 0, 1 and 2 give rhythm windows of 3, 4 and 5 ticks for stage 4.
                        hitWindow = (new int[] { 3, 4, 5 })[bait];
                        stage = 2;
                        catches[level] = 0;
                        // 209 ticks shows as 20 on the timer, about 16.7 seconds at 80 ms per
                        // tick.
                        timeLeft = 209;
                        boatX = 128;
                        countdown = 5;
                        paused = false;
                        setIcon(false, 41);
                        setMusic(1);
                        idleTicks = 0;
                    } else if (++idleTicks > 4 && (keyState & 65552) != 0) {
                        // Bait wraps in both directions: left from 0 goes to 2, and right from 2
                        // goes to 0. Track 3 plays once as feedback.
                        if (--bait == -1) {
                            bait = 2;
                        }

                        setMusic(3);
                        idleTicks = 0;
                    } else if (++idleTicks > 4 && (keyState & 262208) != 0) {
                        if (++bait == 3) {
                            bait = 0;
                        }

                        setMusic(3);
                        idleTicks = 0;
                    }
                    break;

                case 2:
                    // Stages 2 to 4 each check timeLeft first, so time can run out even mid-cast.
                    // Stage 10 then waits 30 ticks before judging the level.
                    if (--timeLeft == 0) {
                        countdown = 30;
                        stage = 10;
                        setMusic(0);
                    } else if (countdown == 0) {
                        if ((keyState & 1048608) != 0) {
                            // Casting sets stageFrame to 2, which gives a two-tick cast animation
                            // in stage 3.
                            countdown = 4;
                            markTick = 0L;
                            stageFrame = 2;
                            facingLeft = false;
                            stage = 3;
                        } else if ((keyState & 65552) != 0) {
                            // boatX stays within 0..256, the width of the looping world that
                            // drawBackground and drawScenery tile.
                            boatX -= 2;
                            if (boatX < 0) {
                                boatX = 0;
                            }
                        } else if ((keyState & 262208) != 0) {
                            boatX += 2;
                            if (boatX > 256) {
                                boatX = 256;
                            }
                        }
                    } else {
                        --countdown;
                    }
                    break;

                case 3:
                    if (--timeLeft == 0) {
                        countdown = 30;
                        stage = 10;
                        setMusic(0);
                    } else if (--stageFrame == 0) {
                        // The line starts at depth 85 with the hook straight below the boat, and
                        // rhythm tracking restarts.
                        lineDepth = 85;
                        hookOffset = 0;
                        markTick = 0L;
                        inWindow = false;
                        stage = 4;
                    }
                    break;

                case 4:
                    if (--timeLeft == 0) {
                        countdown = 30;
                        stage = 10;
                        setMusic(0);
                        break;
                    }

                    // checkBite may snap hookOffset to a fish and set biting before the keys are
                    // read.
                    checkBite();
                    moved = false;
                    tugging = false;
                    // Holding fire reels in one unit per tick. On the first tick of a press, the
                    // ++ here, the -- below and the move's -- net to -1 as well, and that tick
                    // also counts as a rhythm move.
                    if ((keyState & 1048608) != 0) {
                        if ((keysPressed & 1048576) != 0) {
                            ++lineDepth;
                            moved = true;
                        }

                        // Once lineDepth falls below 50 the line is out. Play returns to stage 2
                        // with a 10-tick delay before moving or casting.
                        if (!biting) {
                            if (--lineDepth < 50) {
                                countdown = 10;
                                stage = 2;
                            }
                            tugging = true;
                        } else {
                            // Hooking a fish sets tension to 10 bar units (2560), shows the flash
                            // sprite for 10 frames and plays track 8 once.
                            flashTimer = 10;
                            tension = 2560;
                            swayRange = 2;
                            stage = 5;
                            setMusic(8);
                        }
                    } else if ((keysPressed & 524288) == 0) {
                        if ((keyState & 65552) != 0) {
                            keyReleased(0);
                            if (--hookOffset < -3) {
                                hookOffset = -3;
                            }

                            facingLeft = false;
                            moved = true;
                        } else if ((keyState & 262208) != 0) {
                            keyReleased(0);
                            if (++hookOffset > 2) {
                                hookOffset = 2;
                            }

                            facingLeft = true;
                            moved = true;
                        }
                    } else {
                        moved = true;
                    }

                    // Every move reels in one unit and feeds the rhythm: two moves whose tick gap
                    // is hitWindow or hitWindow+1 set inWindow. With bait 0 (window 3), moves at
                    // ticks 100 and 103 or 104 set it, while a move at 102 clears markTick and
                    // inWindow.
                    if (moved) {
                        tugging = true;
                        if (--lineDepth < 50) {
                            countdown = 10;
                            stage = 2;
                        } else if (markTick == 0L) {
                            markTick = tick;
                        } else if (tick - markTick >= hitWindow && tick - markTick <= hitWindow + 1) {
                            markTick = tick;
                            inWindow = true;
                        } else {
                            markTick = 0L;
                            inWindow = false;
                        }
                    } else if (markTick != 0L && tick - markTick > hitWindow + 1) {
                        inWindow = false;
                    }
                    break;

                case 5:
                    // updateHooked moves the fish and updates hookOffset before the pull is
                    // applied.
                    updateHooked();
                    if ((keyState & 1048608) != 0) {
                        // Pulling against the fish (left while hookOffset > 0, or right while
                        // hookOffset <= 0) adds 3 bar units. Any other pull adds 5 units plus one
                        // per 2000 g. For 4500 g that is (5 + 2) << 8 = 1792, since + binds before
                        // <<.
                        if ((keyState & 65552) != 0 && !facingLeft || (keyState & 262208) != 0 && facingLeft) {
                            tension += 768;
                        } else {
                            tension += 5 + fishData[3 + selectedFish * 5] / 2000 << 8;
                        }

                        // Each pulling tick reels in one unit. At 0 the fish is landed, and a new
                        // bestCatch is saved at once.
                        --lineDepth;
                        if (lineDepth == 0) {
                            stage = 9;
                            flashTimer = 0;
                            if (bestCatch < fishData[3 + selectedFish * 5]) {
                                bestCatch = fishData[3 + selectedFish * 5];
                                saveScores();
                            }

                            setMusic(5);
                        } else {
                            // Otherwise the fish's depth follows the line, in the same fixed point
                            // that resetFish uses.
                            fishData[1 + selectedFish * 5] = lineDepth + 1 << 8;
                        }
                    } else {
                        // Releasing fire drops tension by 4 bar units per tick, never below 0.
                        tension -= 1024;
                        if (tension < 0) {
                            tension = 0;
                        }
                    }

                    // A steady sway range of 5 applies while the fish is within -10..9 of the
                    // boat, or while the player leans against it. Otherwise the range comes from
                    // fishData[2], the move timer. updateHooked keeps that timer at 17 or less, so
                    // the result is 0 + 10.
                    if (hookOffset >= -10 && hookOffset <= 9
                            || (keyState & 65552) != 0 && !facingLeft
                            || (keyState & 262208) != 0 && facingLeft) {
                        swayRange = 5;
                    } else {
                        swayRange = fishData[2 + selectedFish * 5] / 200 + 10;
                    }

                    // swayOffset climbs in random steps of 1 to swayRange/3 + 2 until it reaches
                    // swayRange, then falls back to 0. With swayRange 5 the step is 1..3, and with
                    // 10 it is 1..5.
                    if (!swayingBack) {
                        swayOffset += Math.abs(random.nextInt() % (swayRange / 3 + 2)) + 1;
                        if (swayOffset >= swayRange) {
                            swayingBack = true;
                        }

                        // The bar value is swayOffset plus tension in units; reaching 240 moves to
                        // stage 14. Tension is then pinned at 240 units (61440) so the drawn bar
                        // stays full.
                        if (swayOffset + (tension >> 8) >= 240) {
                            tension = 61440;
                            swayOffset = 0;
                            stage = 14;
                            setMusic(6);
                        }
                    } else {
                        swayOffset -= Math.abs(random.nextInt() % (swayRange / 3 + 2)) + 1;
                        // The fish escapes (stage 15) only when the sway returns to 0 while
                        // tension is exactly 0.
                        if (swayOffset <= 0) {
                            swayOffset = 0;
                            swayingBack = false;
                            if (tension == 0) {
                                stage = 15;
                                setMusic(6);
                            }
                        }
                    }

                    facingLeft = hookOffset <= 0;
                    // stageFrame picks the rod pose from how far the line is in: above 25 gives 1,
                    // 11..25 gives 2 and 10 or less gives 3.
                    if (lineDepth > 25) {
                        stageFrame = 1;
                    } else if (lineDepth > 10) {
                        stageFrame = 2;
                    } else {
                        stageFrame = 3;
                    }
                    break;

                case 9:
                    // Confirming adds the weight to the level total and grants time by weight
                    // band. Example: 5000 g is above 4000, so it gets bonusTable[3] = 5, which is
                    // +50 ticks and shows as +5.
                    if (++idleTicks > 10 && (keyState & 1048608) != 0) {
                        catches[level] += fishData[3 + selectedFish * 5];
                        if (fishData[3 + selectedFish * 5] >= 9000) {
                            timeLeft += bonusTable[5] * 10;
                        } else if (fishData[3 + selectedFish * 5] > 6000) {
                            timeLeft += bonusTable[4] * 10;
                        } else if (fishData[3 + selectedFish * 5] > 4000) {
                            timeLeft += bonusTable[3] * 10;
                        } else if (fishData[3 + selectedFish * 5] > 2000) {
                            timeLeft += bonusTable[2] * 10;
                        } else if (fishData[3 + selectedFish * 5] > 1000) {
                            timeLeft += bonusTable[1] * 10;
                        } else {
                            timeLeft += bonusTable[0] * 10;
                        }

                        // Time is capped at 999 ticks, which shows as 99.
                        if (timeLeft > 999) {
                            timeLeft = 999;
                        }

                        // The caught fish's slot is refilled with a new random fish.
                        resetFish(selectedFish);
                        countdown = 10;
                        stage = 2;
                        setMusic(1);
                        idleTicks = 0;
                    }
                    break;

                case 10:
                    if (--countdown == 0) {
                        // Passing needs strictly more than the goal. A pass on the third level
                        // (index 2) goes to the final results.
                        if (catches[level] > levelGoals[level]) {
                            stage = level == 2 ? 13 : 11;
                            setMusic(5);
                        } else {
                            // On failure, the game total is saved only if it beats the stored
                            // total.
                            if (totalScore < catches[0] + catches[1] + catches[2]) {
                                totalScore = catches[0] + catches[1] + catches[2];
                                saveScores();
                            }

                            stage = 12;
                            setMusic(6);
                        }
                    }
                    break;

                case 11:
                    if (++idleTicks > 10 && (keyState & 1048608) != 0) {
                        // Moves to the next level's intro. Only levels 0 and 1 reach stage 11, so
                        // level never passes 2.
                        stage = 0;
                        countdown = 50;
                        ++level;
                        idleTicks = 0;
                    }
                    break;

                case 12:
                    if (++idleTicks > 10 && (keyState & 1048608) != 0) {
                        showMenu();
                        idleTicks = 0;
                    }
                    break;

                case 13:
                    if (++idleTicks > 10 && (keyState & 1048608) != 0) {
                        setMusic(4);
                        if (totalScore < catches[0] + catches[1] + catches[2]) {
                            totalScore = catches[0] + catches[1] + catches[2];
                            saveScores();
                        }

                        showMenu();
                        idleTicks = 0;
                    }
                    break;

                case 14:
                case 15:
                    if (++idleTicks > 10 && (keyState & 1048608) != 0) {
                        // The lost fish is respawned, and the round continues.
                        resetFish(selectedFish);
                        countdown = 10;
                        stage = 2;
                        setMusic(1);
                        idleTicks = 0;
                    }
                }
            }
        }

        // With sound off nothing is started or stopped. A setMusic request then lasts only until
        // the next tick resets nextTrack from queuedTrack.
        if (soundOn && nextTrack != 127) {
            if (musicTrack != nextTrack) {
                // The old player is closed only when a track is recorded as playing; musicTrack 0
                // means none.
                if (musicTrack != 0) {
                    try {
                        player.stop();
                        player.close();
                    } catch (Exception e) {
                    }

                    player = null;
                }

                if (nextTrack != 0) {
                    try {
                        // Tracks load from /s<n>.mid. Tracks 1 and 2 loop forever (loop count -1);
                        // others play once and raise endOfMedia for playerUpdate. Any error leaves
                        // the track silent.
                        player = Manager.createPlayer(this.getClass().getResourceAsStream((new StringBuffer())
                                .append("/s").append(nextTrack).append(".mid").toString()), "audio/midi");
                        player.realize();
                        player.addPlayerListener(this);
                        ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                        player.setLoopCount(nextTrack < 3 ? -1 : 1);
                        player.start();
                    } catch (Exception e) {
                    }
                }
            }

            // Recorded even if creating the player failed, so the same request is not retried on
            // every tick.
            musicTrack = nextTrack;
            queuedTrack = 127;
            nextTrack = 127;
        }

        // serviceRepaints makes paint draw this tick's frame before run returns.
        ++tick;
        needRepaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Places the fish at a random x of -10..249 and depth 49..77, each shifted left by 8, then
     * rolls its kind. Example: on level 0 at timeOfDay 2 a roll of 40 gives 30, then 5, then -25,
     * so kind 2, weighing 2000..3998. When the five chances sum below 100, a high roll passes them
     * all and leaves kind 5.
     */
    private void resetFish(int index) {
        fishData[0 + index * 5] = Math.abs(random.nextInt() % 260) - 10 << 8;
        fishData[1 + index * 5] = Math.abs(random.nextInt() % 29) + 49 << 8;
        fishData[2 + index * 5] = 0;

        int roll = Math.abs(random.nextInt() % 100);
        int kind;
        for (kind = 0; kind < 5; ++kind) {
            roll -= chances[level * 5 + kind];
            if (roll <= 0) {
                break;
            }
        }

        fishData[3 + index * 5] = Math.abs(random.nextInt() % weightRanges[kind * 2]) + weightRanges[kind * 2 + 1];
        // Flags are cleared: direction right, frame 0 (not drawn) and no bite mark.
        fishData[4 + index * 5] = 0;
        // Clearing biting here ends any bite when a fish is respawned.
        biting = false;
    }

    /**
     * While its timer runs, each fish with weight above 0 moves half a unit (128) per tick in the
     * direction of flag bit 0. It respawns past x 260 (66560) or below -20 (-5120). When the timer
     * reaches 0, a new timer of 0, 4, 8 or 12 ticks is drawn, bit 3 gives a new direction, and the
     * frame in bits 2..3 steps up or down within 0..3.
     */
    private void updateFish() {
        for (fishIndex = 0; fishIndex < fishCount; ++fishIndex) {
            int rnd;
            if (fishData[3 + fishIndex * 5] != 0) {
                // Flag bit 1 marks the fish that checkBite chose. That fish is held still here and
                // moved by updateHooked instead.
                if ((fishData[4 + fishIndex * 5] & 2) == 0) {
                    if (fishData[2 + fishIndex * 5] != 0) {
                        --fishData[2 + fishIndex * 5];
                        if ((fishData[4 + fishIndex * 5] & 1) == 0) {
                            fishData[0 + fishIndex * 5] += 128;
                            if (fishData[0 + fishIndex * 5] > 66560) {
                                resetFish(fishIndex);
                            }
                        } else {
                            fishData[0 + fishIndex * 5] -= 128;
                            if (fishData[0 + fishIndex * 5] < -5120) {
                                resetFish(fishIndex);
                            }
                        }
                    } else {
                        rnd = random.nextInt();
                        fishData[2 + fishIndex * 5] = rnd & 12;
                        fishData[4 + fishIndex * 5] = (fishData[4 + fishIndex * 5] & -2) + (rnd >> 3 & 1);
                        int size = fishData[4 + fishIndex * 5] >> 2 & 3;
                        if (rnd < 0) {
                            if (size > 0) {
                                fishData[4 + fishIndex * 5] -= 4;
                            }
                        } else if (size < 3) {
                            fishData[4 + fishIndex * 5] += 4;
                        }
                    }
                }
            } else {
                // Weight-0 fish never move sideways. They only cycle their frame, which never
                // drops below 1 once raised.
                if (fishData[0 + fishIndex * 5] < -5120) {
                    resetFish(fishIndex);
                }

                if (fishData[2 + fishIndex * 5] == 0) {
                    rnd = random.nextInt();
                    fishData[2 + fishIndex * 5] = rnd & 0xc;
                    int size = fishData[4 + fishIndex * 5] >> 2 & 3;
                    if (rnd < 0) {
                        if (size > 1) {
                            fishData[4 + fishIndex * 5] -= 4;
                        }
                    } else if (size < 3) {
                        fishData[4 + fishIndex * 5] += 4;
                    }
                } else {
                    --fishData[2 + fishIndex * 5];
                }
            }
        }

    }

    /**
     * After a bite, the next five calls only count cooldown down, leaving biting and selectedFish
     * as they were. Otherwise, every fish's bit 1 is cleared, and the first fish within 4 units of
     * the hook sideways and 2 units in depth may bite.
     */
    private void checkBite() {
        if (cooldown == 0) {
            biting = false;
            selectedFish = -1;

            for (fishIndex = 0; fishIndex < fishCount; ++fishIndex) {
                fishData[4 + fishIndex * 5] &= -3;
                if (!biting && boatX + hookOffset > (fishData[0 + fishIndex * 5] >> 8) - 5
                        && boatX + hookOffset < (fishData[0 + fishIndex * 5] >> 8) + 5
                        && lineDepth > (fishData[1 + fishIndex * 5] >> 8) - 3
                        && lineDepth < (fishData[1 + fishIndex * 5] >> 8) + 3) {
                    // chance starts in 2000..6999 and roll in 0..1999. Bait 1 shifts both down by
                    // 2000 with divisor 1, bait 2 shifts both up by 2000 with divisor 8, and bait
                    // 0 keeps them with divisor 3.
                    int chance = Math.abs(random.nextInt() % 5000) + 2000;
                    int roll = Math.abs(random.nextInt() % 2000);
                    int divisor;
                    if (bait == 1) {
                        chance -= 2000;
                        roll -= 2000;
                        divisor = 1;
                    } else if (bait == 2) {
                        chance += 2000;
                        roll += 2000;
                        divisor = 8;
                    } else {
                        divisor = 3;
                    }

                    // The fish bites if chance exceeds its weight, roll is below it and chance
                    // divides evenly by divisor. It also bites if inWindow and roll divides by 2 +
                    // divisor, or if it weighs 0 and roll is even. Example: with bait 0 and 1500
                    // g, chance always exceeds the weight, roll is below it 75% of the time, and
                    // about a third of chances divide by 3.
                    if (chance > fishData[3 + fishIndex * 5] && roll < fishData[3 + fishIndex * 5] && chance % divisor == 0
                            || inWindow && roll % (2 + divisor) == 0 || fishData[3 + fishIndex * 5] == 0
                                    && (roll & 1) == 0) {
                        biting = true;
                        selectedFish = fishIndex;
                        cooldown = 5;
                    }
                }
            }

            if (selectedFish != -1) {
                // -15 clears bits 1..3 and +14 sets them, while bit 0, the direction, is kept. The
                // fish is marked and shown at frame 3.
                fishData[4 + selectedFish * 5] = (fishData[4 + selectedFish * 5] & -15) + 14;
                // The hook jumps to the fish so the drawn line meets it.
                hookOffset = (fishData[0 + selectedFish * 5] >> 8) - boatX;
            }
        } else {
            --cooldown;
        }
    }

    /**
     * Each tick the hooked fish moves by (weight/1000 + 1) << 7; 4500 g moves 640, which is 2.5
     * units. It turns back when more than 28 units from the boat, and the timer is redrawn as an
     * odd value in 3..17 with a new direction and frame. hookOffset then follows the fish. A
     * weight-0 fish stays where it is.
     */
    private void updateHooked() {
        if (fishData[3 + selectedFish * 5] != 0) {
            int rnd;
            if (fishData[2 + selectedFish * 5] == 0) {
                rnd = random.nextInt();
                fishData[2 + selectedFish * 5] = (rnd & 7) * 2 + 3;
                fishData[4 + selectedFish * 5] = (fishData[4 + selectedFish * 5] & -2) + (rnd >> 3 & 1);
                int size = fishData[4 + selectedFish * 5] >> 2 & 3;
                if (rnd < 0) {
                    if (size > 0) {
                        fishData[4 + selectedFish * 5] -= 4;
                    }
                } else if (size < 3) {
                    fishData[4 + selectedFish * 5] += 4;
                }
            } else {
                --fishData[2 + selectedFish * 5];
                if ((fishData[4 + selectedFish * 5] & 1) == 0) {
                    fishData[0 + selectedFish * 5] += fishData[3 + selectedFish * 5] / 1000 + 1 << 7;
                    if ((fishData[0 + selectedFish * 5] >> 8) - boatX > 28) {
                        fishData[4 + selectedFish * 5] = (fishData[4 + selectedFish * 5] & -2) + 1;
                    }
                } else {
                    fishData[0 + selectedFish * 5] -= fishData[3 + selectedFish * 5] / 1000 + 1 << 7;
                    if ((fishData[0 + selectedFish * 5] >> 8) - boatX < -28) {
                        fishData[4 + selectedFish * 5] = fishData[4 + selectedFish * 5] & -2;
                    }
                }
            }

            hookOffset = (fishData[0 + selectedFish * 5] >> 8) - boatX;
        }
    }

    /**
     * Stops the music, clears input, sets menu icons 39 and 40 and parks boatX at 240 as the menu
     * backdrop. subState 0 makes paint clear the screen once.
     */
    private void showMenu() {
        setMusic(0);
        keyReleased(0);
        setIcon(false, 39);
        setIcon(true, 40);
        boatX = 240;
        state = 1;
        subState = 0;
        blinkTimer = 0;
    }

    /**
     * Draws only after run has flagged a new tick. The key state*2+subState gives 0-1 for loading,
     * 2-3 for the menu and 4-5 for play. Cases 2 and 4 clear the screen once, bump subState and
     * fall through.
     */
    public final synchronized void paint(Graphics graphics) {
        if (needRepaint) {
            try {
                g = graphics;
                graphics.setColor(0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                switch (state * 2 + subState) {
                case 0:
                    // The loading screen in logical units: the splash at the top and a frame for
                    // the progress bar.
                    fillRectScaled(graphics, 0, 0, 240, 320);
                    drawSprite(graphics, splashImage, centerX, 10, 17);
                    graphics.setColor(16777215);
                    drawRectScaled(graphics, 10, 80, 109, 9);
                    if (!loaded) {
                        drawText("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", centerX, 64);
                        ++subState;
                    }
                    break;

                case 1:
                    fillRectScaled(graphics, 0, 0, 240, 320);
                    drawSprite(graphics, splashImage, centerX, 10, 17);
                    graphics.setColor(16777215);
                    drawRectScaled(graphics, 10, 80, 109, 9);
                    drawText("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", centerX, 64);
                    graphics.setColor(16711680);
                    // The bar width grows with loadIndex; 26 of 52 sprites gives 54 of 108 logical
                    // units.
                    fillRectScaled(graphics, 11, 81, 108 * loadIndex / sprites.length, 8);
                    break;

                case 2:
                    fillRectScaled(graphics, 0, 0, 120, 130);
                    ++subState;

                case 3:
                    drawBackground();
                    drawSprite(graphics, sprites[38], centerX, 15, 17);
                    graphics.setColor(16777215);
                    drawText((new StringBuffer()).append("\u0423\u041b\u041e\u0412 ").append(bestCatch).append(" \u0433\u0440\u0430\u043c\u043c")
                            .toString(), centerX, 75);
                    drawText((new StringBuffer()).append("\u0418\u0422\u041e\u0413  ").append(totalScore).append(" \u0433\u0440\u0430\u043c\u043c")
                            .toString(), centerX, 90);
                    // For 8 ticks after the star key, the sound label replaces copyImage.
                    if (blinkTimer == 0) {
                        drawSprite(graphics, copyImage, centerX, 108, 17);
                    } else {
                        drawText(soundLabel, centerX, 108);
                    }
                    break;

                case 4:
                    fillRectScaled(graphics, 0, 0, viewWidth, viewHeight);
                    ++subState;

                case 5:
                    drawBackground();
                    // The timer, the level total and the fish are drawn from stage 2 on. The timer
                    // sprite and color change once 100 ticks or fewer remain.
                    if (stage >= 2) {
                        if (timeLeft > 100) {
                            drawSprite(graphics, sprites[27], 0, 0, 20);
                            graphics.setColor(16777215);
                        } else {
                            drawSprite(graphics, sprites[28], 0, 0, 20);
                            graphics.setColor(16711680);
                        }

                        drawText((new StringBuffer()).append("").append(timeLeft / 10).toString(), 40, 4);
                        graphics.setColor(16777215);
                        drawText((new StringBuffer()).append("").append(catches[level]).append(" \u0433\u0440\u0430\u043c\u043c").toString(), 100,
                                4);

                        for (drawIndex = 0; drawIndex < fishCount; ++drawIndex) {
                            // The frame from bits 2..3 is reduced for lighter fish: under 4000 g
                            // only 0 or 1, and under 7000 g at most 2. Frame 0 is not drawn, and
                            // frames 1..3 use sprites 14..16.
                            int frame = fishData[4 + drawIndex * 5] >> 2 & 3;
                            if (fishData[3 + drawIndex * 5] < 4000) {
                                if (frame != 0) {
                                    frame = 1;
                                }
                            } else if (fishData[3 + drawIndex * 5] < 7000 && frame > 1) {
                                --frame;
                            }

                            // Screen x is the fish's world x relative to the boat plus 53, and
                            // fish outside -10..129 are skipped. Example: a fish at 150 with boatX
                            // 128 is drawn at 75.
                            int x = 53 + (fishData[0 + drawIndex * 5] >> 8) - boatX;
                            if (frame != 0 && x > -10 && x < 130) {
                                drawSprite(graphics, sprites[14 + frame - 1], x,
                                        108 - (fishData[1 + drawIndex * 5] >> 8), 20);
                            }
                        }
                    }

                    // Scenery is drawn over the fish, and the stage overlay over both.
                    drawScenery(graphics);
                    graphics.setColor(0);
                    switch (stage) {
                    case 14:
                    case 15:
                        // From here most panels call Graphics directly in 240 by 320 pixels
                        // instead of going through the scaled helpers.
                        graphics.drawRect(40, 65, 160, 180);
                        graphics.setColor(16777215);
                        graphics.fillRect(41, 66, 159, 179);
                        graphics.setColor(0);
                        // The lost fish's sprite is chosen by weight band; at 1000 g or less no
                        // sprite is drawn.
                        if (fishData[3 + selectedFish * 5] >= 9000) {
                            drawSprite(graphics, sprites[37], 27, 50, 20);
                        } else if (fishData[3 + selectedFish * 5] > 6000) {
                            drawSprite(graphics, sprites[29], 33, 52, 20);
                        } else if (fishData[3 + selectedFish * 5] > 4000) {
                            drawSprite(graphics, sprites[26], 33, 52, 20);
                        } else if (fishData[3 + selectedFish * 5] > 2000) {
                            drawSprite(graphics, sprites[19], 33, 52, 20);
                        } else if (fishData[3 + selectedFish * 5] > 1000) {
                            drawSprite(graphics, sprites[18], 39, 54, 20);
                        }

                        drawText("? \u0433\u0440\u0430\u043c\u043c", 65, 80);
                        if (stage == 14) {
                            drawText("\u041e\u0431\u0440\u044b\u0432 \u043b\u0435\u0441\u043a\u0438.", 65, 35);
                            graphics.setColor(16711680);
                            // After tension overflow the bar is drawn full.
                            graphics.fillRect(216, 53, 15, 240);
                        } else {
                            drawText("\u0420\u044b\u0431\u0430 \u0441\u043e\u0440\u0432\u0430\u043b\u0430\u0441\u044c.", 65, 35);
                        }

                        graphics.drawImage(sprites[25], 210, 44, 20);
                        break;

                    case 0:
                        graphics.drawRect(40, 65, 160, 180);
                        graphics.setColor(16777215);
                        graphics.fillRect(41, 66, 159, 179);
                        graphics.setColor(0);
                        graphics.drawString((new StringBuffer()).append("\u0423\u0420\u041e\u0412\u0415\u041d\u042c ").append(level + 1)
                                .toString(), 120, 80, 17);
                        drawText("\u0422\u0440\u0435\u0431\u043e\u0432\u0430\u043d\u0438\u0435", centerX, 55);
                        drawText((new StringBuffer()).append("").append(levelGoals[level]).append(" \u0433\u0440\u0430\u043c\u043c").toString(),
                                centerX, 75);
                        break;

                    case 1:
                        graphics.drawRect(40, 65, 160, 180);
                        graphics.setColor(16777215);
                        graphics.fillRect(41, 66, 159, 179);
                        graphics.setColor(0);
                        drawText("\u0412\u042b\u0411\u041e\u0420 \u041d\u0410\u0416\u0418\u0412\u041a\u0418", centerX, 30);
                        graphics.drawImage(sprites[20 + bait], 120, 118, 17);
                        // The bait arrows blink: bit 3 of tick is set for 8 ticks out of every 16.
                        if ((tick & 8L) != 0L) {
                            drawSprite(graphics, sprites[23], 27, 61, 20);
                            drawSprite(graphics, sprites[24], 96, 61, 20);
                        }
                        break;

                    case 2:
                        drawSprite(graphics, sprites[0], 27, 72, 20);
                        break;

                    case 10:
                        graphics.drawImage(sprites[31], 118, 157, 17);
                        break;

                    case 3:
                        // sprite index and x position for each cast frame
                        int[] frames = new int[] { 1, 52, 2, 38, 0, 38 };
                        // stageFrame 2 shows sprite 0 and stageFrame 1 shows sprite 2, both at x
                        // 38. Stage 4 begins when stageFrame reaches 0.
                        drawSprite(graphics, sprites[frames[stageFrame * 2]], frames[stageFrame * 2 + 1], 72, 20);
                        break;

                    case 4:
                        graphics.setColor(16777215);
                        // Hook sprite 13 shows while a fish bites, 12 while reeling or moving, and
                        // 11 at rest. The hook sits at 110 - lineDepth, in the same frame where
                        // fish are drawn at 108 - depth.
                        if (biting) {
                            drawSprite(graphics, sprites[13], 50 + hookOffset, 110 - lineDepth - 4, 20);
                        } else if (tugging) {
                            drawSprite(graphics, sprites[12], 56 + hookOffset, 110 - lineDepth - 1, 20);
                        } else {
                            drawSprite(graphics, sprites[11], 57 + hookOffset, 110 - lineDepth - 1, 20);
                        }

                        // The rod sprite and the line's origin depend on facingLeft. The line
                        // always ends at the hook.
                        if (!facingLeft) {
                            drawSprite(graphics, sprites[0], 27, 72, 20);
                            drawLineScaled(graphics, 57, 71, 60 + hookOffset, 110 - lineDepth);
                        } else {
                            drawSprite(graphics, sprites[4], 58, 72, 20);
                            drawLineScaled(graphics, 67, 71, 60 + hookOffset, 110 - lineDepth);
                        }

                        // Sprite 34 marks an open rhythm window.
                        if (inWindow) {
                            drawSprite(graphics, sprites[34], 3, 102, 20);
                        }
                        break;

                    case 5:
                        if (flashTimer != 0) {
                            // flashTimer counts down here in paint, once per drawn frame.
                            --flashTimer;
                            drawSprite(graphics, sprites[30], 23, 61, 20);
                        }

                        graphics.setColor(16711680);
                        // This is the same sum that run tests against 240. It is drawn up from
                        // pixel row 290, so a full bar spans rows 50..289.
                        int bar = swayOffset + (tension >> 8);
                        if (bar > 240) {
                            bar = 240;
                        }

                        graphics.fillRect(216, 290 - bar, 15, bar);
                        graphics.drawImage(sprites[25], 210, 44, 20);
                        graphics.setColor(16777215);
                        // The rod sprite is chosen by stageFrame (1..3, or 5..7 when facing left),
                        // with a line origin matched to each pose.
                        if (!facingLeft) {
                            drawSprite(graphics, sprites[stageFrame], 38, 72, 20);
                            switch (stageFrame) {
                            case 1:
                                drawLineScaled(graphics, 69, 71, 60 + hookOffset, 110 - lineDepth);
                                break;

                            case 2:
                                drawLineScaled(graphics, 66, 82, 60 + hookOffset, 110 - lineDepth);
                                break;

                            case 3:
                                drawLineScaled(graphics, 73, 95, 60 + hookOffset, 110 - lineDepth);
                                break;
                            }
                        } else {
                            drawSprite(graphics, sprites[stageFrame + 4], 65, 72, 20);
                            switch (stageFrame) {
                            case 1:
                                drawLineScaled(graphics, 72, 71, 60 + hookOffset, 110 - lineDepth);
                                break;

                            case 2:
                                drawLineScaled(graphics, 73, 83, 60 + hookOffset, 110 - lineDepth);
                                break;

                            case 3:
                                drawLineScaled(graphics, 68, 95, 60 + hookOffset, 110 - lineDepth);
                            }
                        }

                        // The arrows blink when the fish has strayed outside -10..9, the range
                        // beyond which swayRange grows to 10.
                        if ((tick & 2L) != 0L) {
                            if (hookOffset > 9) {
                                drawSprite(graphics, sprites[35], 52, 40, 20);
                            } else if (hookOffset < -10) {
                                drawSprite(graphics, sprites[36], 52, 40, 20);
                            }
                        }
                        break;

                    case 9:
                        graphics.drawRect(40, 65, 160, 180);
                        graphics.setColor(16777215);
                        graphics.fillRect(41, 66, 159, 179);
                        graphics.setColor(0);
                        // Uses the same weight bands as the time bonus in run. The +value shown is
                        // bonusTable's entry, in displayed timer units.
                        if (fishData[3 + selectedFish * 5] >= 9000) {
                            graphics.drawString("\u0420\u0435\u0434\u043a\u0430\u044f \u0440\u044b\u0431\u0430!", 120, 74, 17);
                            graphics.drawImage(sprites[37], 120, 113, 17);
                            graphics.drawString((new StringBuffer()).append("\u0412\u0420\u0415\u041c\u042f +").append(bonusTable[5]).toString(),
                                    120, 207, 17);
                        } else if (fishData[3 + selectedFish * 5] > 6000) {
                            graphics.drawString("\u0411\u043e\u043b\u044c\u0448\u043e\u0439 \u0443\u043b\u043e\u0432!", 120, 74, 17);
                            graphics.drawImage(sprites[29], 120, 117, 17);
                            graphics.drawString((new StringBuffer()).append("\u0412\u0420\u0415\u041c\u042f +").append(bonusTable[4]).toString(),
                                    120, 207, 17);
                        } else if (fishData[3 + selectedFish * 5] > 4000) {
                            graphics.drawString("\u0421\u0440\u0435\u0434\u043d\u0438\u0439 \u0443\u043b\u043e\u0432.", 120, 74, 17);
                            graphics.drawImage(sprites[26], 120, 117, 17);
                            graphics.drawString((new StringBuffer()).append("\u0412\u0420\u0415\u041c\u042f +").append(bonusTable[3]).toString(),
                                    120, 207, 17);
                        } else if (fishData[3 + selectedFish * 5] > 2000) {
                            graphics.drawString("\u041c\u0430\u043b\u0435\u043d\u044c\u043a\u0438\u0439 \u0443\u043b\u043e\u0432.", 120, 74, 17);
                            graphics.drawImage(sprites[19], 120, 117, 17);
                            graphics.drawString((new StringBuffer()).append("\u0412\u0420\u0415\u041c\u042f +").append(bonusTable[2]).toString(),
                                    120, 207, 17);
                        } else if (fishData[3 + selectedFish * 5] > 1000) {
                            graphics.drawString("\u041c\u0430\u043b\u0435\u043d\u044c\u043a\u0438\u0439 \u0443\u043b\u043e\u0432.", 120, 74, 17);
                            graphics.drawImage(sprites[18], 120, 121, 17);
                            graphics.drawString((new StringBuffer()).append("\u0412\u0420\u0415\u041c\u042f +").append(bonusTable[1]).toString(),
                                    120, 207, 17);
                        } else {
                            graphics.drawString("\u041c\u0443\u0441\u043e\u0440.", 120, 74, 17);
                            graphics.drawImage(sprites[17], 120, 113, 17);
                            graphics.drawString((new StringBuffer()).append("\u0412\u0420\u0415\u041c\u042f +").append(bonusTable[0]).toString(),
                                    120, 207, 17);
                        }

                        graphics.drawString((new StringBuffer()).append(fishData[3 + selectedFish * 5]).append(" \u0433\u0440\u0430\u043c\u043c")
                                .toString(), 120, 182, 17);
                        break;

                    case 11:
                    case 12:
                        graphics.drawRect(40, 65, 160, 180);
                        graphics.setColor(16777215);
                        graphics.fillRect(41, 66, 159, 179);
                        graphics.setColor(0);
                        graphics.drawString((new StringBuffer()).append("\u0423\u0420\u041e\u0412\u0415\u041d\u042c ").append(level + 1).toString(),
                                120, 80, 17);
                        // Sprite 32 is shown for a passed level and 33 for a failed one.
                        graphics.drawImage(stage == 11 ? sprites[32] : sprites[33], 49, 126, 20);
                        drawText((new StringBuffer()).append(catches[level]).append(" \u0433\u0440\u0430\u043c\u043c").toString(), centerX, 80);
                        break;

                    case 13:
                        graphics.drawRect(40, 65, 160, 180);
                        graphics.setColor(16777215);
                        graphics.fillRect(41, 66, 159, 179);
                        graphics.setColor(0);
                        graphics.drawString("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442", 120, 85, 17);
                        graphics.drawString("\u0423\u0420\u041e\u0412\u0415\u041d\u042c 1", 45, 117, 20);
                        // Anchor 24 right-aligns the weights at x 195, against labels left-aligned
                        // at x 45.
                        graphics.drawString((new StringBuffer()).append("").append(catches[0]).append(" \u0433\u0440\u0430\u043c\u043c").toString(), 195,
                                117, 24);
                        graphics.drawString("\u0423\u0420\u041e\u0412\u0415\u041d\u042c 2", 45, 140, 20);
                        graphics.drawString((new StringBuffer()).append("").append(catches[1]).append(" \u0433\u0440\u0430\u043c\u043c").toString(), 195,
                                140, 24);
                        graphics.drawString("\u0423\u0420\u041e\u0412\u0415\u041d\u042c 3", 45, 163, 20);
                        graphics.drawString((new StringBuffer()).append("").append(catches[2]).append(" \u0433\u0440\u0430\u043c\u043c").toString(), 195,
                                163, 24);
                        graphics.drawLine(45, 183, 195, 183);
                        graphics.drawString("\u0418\u0442\u043e\u0433", 45, 195, 20);
                        graphics.drawString((new StringBuffer()).append("").append(catches[0] + catches[1] + catches[2])
                                .append(" \u0433\u0440\u0430\u043c\u043c").toString(), 195, 195, 24);
                    }
                    break;

                default:
                    break;
                }
            } catch (Exception e) {
            }

            // Drawing errors above are swallowed, so the soft-key bar in the bottom 11 pixel rows
            // is still drawn.
            graphics.setColor(0);
            graphics.fillRect(0, 309, 240, 11);
            if (leftKeyIcon != -1) {
                // Anchor 20 (TOP|LEFT) at x 1 and anchor 24 (TOP|RIGHT) at x 239 pin the icons to
                // the two corners.
                graphics.drawImage(sprites[leftKeyIcon], 1, 311, 20);
            }

            if (rightKeyIcon != -1) {
                graphics.drawImage(sprites[rightKeyIcon], 239, 311, 24);
            }

            // Cleared so further paint calls draw nothing until run sets it again.
            needRepaint = false;
        }
    }

    /**
     * Draws text anchored at its top center (17), scaled like drawSprite. It uses g, so it may
     * only run inside paint after g is set.
     */
    private void drawText(String text, int x, int y) {
        g.drawString(text, x * 1875 / 1000, y * 2500 / 1000, 17);
    }

    private void drawBackground() {
        // Every sixth call flips waveFlip, which alternates the water tiles between 9 and 10.
        if (++loadIndex > 5) {
            loadIndex = 0;
            waveFlip = !waveFlip;
        }

        // The tiles scroll with boatX modulo 16. Example: boatX 20 gives -(4) * 1.875, which
        // truncates to -7 pixels.
        int x = -(boatX % 16) * 1875 / 1000;

        for (; x < 240; x += 16) {
            for (int y = 0; y < 320; y += 16) {
                // Rows at pixel y 0 and 16 use sprite 49, and the other rows use the water tiles.
                g.drawImage(sprites[y != 0 && y != 16 ? (waveFlip ? 9 : 10) : 49], x, y, 20);
            }
        }

        // The landmark pair sits at world x 128. It is drawn again one 256-unit world width away,
        // on the side the boat is nearer, so it appears to wrap around.
        g.drawImage(sprites[8], (128 - boatX) * 1875 / 1000, 16, 20);
        g.drawImage(sprites[44], (20 + (128 - boatX)) * 1875 / 1000, 0, 20);
        if (boatX < 128) {
            g.drawImage(sprites[8], (0 - boatX) * 1875 / 1000, 16, 20);
            g.drawImage(sprites[44], (20 - boatX) * 1875 / 1000, 0, 20);
        } else {
            g.drawImage(sprites[8], (256 - boatX) * 1875 / 1000, 16, 20);
            g.drawImage(sprites[44], (276 - boatX) * 1875 / 1000, 0, 20);
        }

    }

    /**
     * Writes totalScore and then bestCatch to record 1, in the order the constructor reads them.
     */
    private void saveScores() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);

        try {
            output.writeInt(totalScore);
            output.writeInt(bestCatch);
        } catch (Exception e) {
        }

        saveRecord("SonicFishing", bytes.toByteArray(), 1);
    }

    /**
     * Loads /<index>.png and returns null on any failure. Setting needRepaint lets the next paint
     * show loading progress.
     */
    private Image loadImage(int index) {
        needRepaint = true;

        try {
            return Image.createImage((new StringBuffer()).append("/").append(index).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws seven scenery sprites at fixed world positions starting at 128, repeated 256 units to
     * the left or right as in drawBackground. Example: with boatX 200 the first sprite sits at 128
     * - 200 = -72, and its copy at 256 - 200 = 56.
     */
    private void drawScenery(Graphics graphics) {
        drawSprite(graphics, sprites[45], 128 - boatX, 70, 20);
        drawSprite(graphics, sprites[46], 133 - boatX, 20, 20);
        drawSprite(graphics, sprites[47], 148 - boatX, 40, 20);
        drawSprite(graphics, sprites[48], 208 - boatX, 45, 20);
        drawSprite(graphics, sprites[45], 158 - boatX, 80, 20);
        drawSprite(graphics, sprites[45], 188 - boatX, 80, 20);
        drawSprite(graphics, sprites[45], 228 - boatX, 90, 20);
        if (boatX < 128) {
            drawSprite(graphics, sprites[45], 0 - boatX, 70, 20);
            drawSprite(graphics, sprites[46], 5 - boatX, 20, 20);
            drawSprite(graphics, sprites[47], 20 - boatX, 40, 20);
            drawSprite(graphics, sprites[48], 80 - boatX, 45, 20);
            drawSprite(graphics, sprites[45], 30 - boatX, 80, 20);
            drawSprite(graphics, sprites[45], 60 - boatX, 80, 20);
            drawSprite(graphics, sprites[45], 100 - boatX, 90, 20);
        } else {
            drawSprite(graphics, sprites[45], 256 - boatX, 70, 20);
            drawSprite(graphics, sprites[46], 261 - boatX, 20, 20);
            drawSprite(graphics, sprites[47], 276 - boatX, 40, 20);
            drawSprite(graphics, sprites[48], 336 - boatX, 45, 20);
            drawSprite(graphics, sprites[45], 286 - boatX, 80, 20);
            drawSprite(graphics, sprites[45], 316 - boatX, 80, 20);
            drawSprite(graphics, sprites[45], 356 - boatX, 90, 20);
        }

    }

    /**
     * Runs a first tick after 1 ms and then one every 80 ms on the Timer's thread. Each call
     * schedules a new task on the same Timer.
     */
    public final void startTimer() {
        task = new TimerTask() {
            public final synchronized void run() {
                FishingCanvas.this.run();
            }
        };
        ticker.schedule(task, 1L, 80L);
    }

    /**
     * false sets the left soft-key icon and true sets the right one; paint reads both.
     */
    private void setIcon(boolean right, int icon) {
        if (right) {
            rightKeyIcon = icon;
        } else {
            leftKeyIcon = icon;
        }

    }

    /**
     * Maps a key code to a single bit in pressedKeys, replacing any earlier key. Key codes -5 and
     * 5 share 1048576, -3 and 4 share 16, -4 and 6 share 64, -2 and 8 share 256, and -1 and 2
     * share 4.
     */
    protected final synchronized void keyPressed(int keyCode) {
        switch (keyCode) {
        case -7:
            pressedKeys = 4194304;
            break;

        case -6:
            pressedKeys = 2097152;
            break;

        case -5:
        case KEY_NUM5:
            pressedKeys = 1048576;
            break;

        case -4:
        case KEY_NUM6:
            pressedKeys = 64;
            break;

        case -3:
        case KEY_NUM4:
            pressedKeys = 16;
            break;

        case -2:
        case KEY_NUM8:
            pressedKeys = 256;
            break;

        case -1:
        case KEY_NUM2:
            pressedKeys = 4;
            break;

        case KEY_STAR:
            pressedKeys = 1024;
            break;

        case KEY_NUM0:
            pressedKeys = 1;
            break;

        case KEY_NUM7:
            pressedKeys = 128;
            break;

        case KEY_NUM9:
            pressedKeys = 512;
        }

    }

    /**
     * Any release clears all input, since only one key is tracked. run calls keyReleased(0) to
     * consume a press.
     */
    protected final synchronized void keyReleased(int keyCode) {
        pressedKeys = 0;
    }

    /**
     * On endOfMedia, and only when no request is pending, queues the follow-up track for the next
     * run. Tracks 1 and 2 queue themselves again. Track 3 is set to 127 so that asking for it
     * again restarts it. Track 4 leads to 1 once play has begun, and track 8 leads to 2 while
     * still in stage 5.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        if (event.equals("endOfMedia") && nextTrack == 127) {
            if (musicTrack == 3) {
                musicTrack = 127;
            }

            if (musicTrack == 1) {
                queuedTrack = 1;
            }

            if (musicTrack == 2) {
                queuedTrack = 2;
            } else if (stage >= 2 && musicTrack == 4) {
                queuedTrack = 1;
                return;
            }

            if (stage == 5 && musicTrack == 8) {
                queuedTrack = 2;
            }
        }

    }

    /**
     * Hiding the canvas during play pauses the game, shows the pause icon and stops the music.
     * Errors from stop, including a null player, are ignored.
     */
    protected final void hideNotify() {
        if (state == 2) {
            paused = true;
            setIcon(false, 42);
            setMusic(0);
            try {
                player.stop();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Zeroing musicTrack makes the next non-zero request create a new player without first
     * stopping or closing the current one.
     */
    protected final void showNotify() {
        musicTrack = 0;
        repaint();
        try {
            serviceRepaints();
        } catch (Exception e) {
        }
    }

    /**
     * Records a track request for run to apply at the end of the tick; 0 means silence.
     */
    private void setMusic(int track) {
        nextTrack = track;
    }

    /**
     * Returns record id of the named store, creating the store if it is absent. Returns null if
     * the store or the record cannot be read.
     */
    private static byte[] loadRecord(String name, int id) {
        byte[] data = null;

        try {
            RecordStore store = RecordStore.openRecordStore(name, true);

            try {
                data = store.getRecord(id);
            } catch (Exception e) {
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Adds empty records until the store holds at least id of them, so setRecord has an existing
     * id to overwrite. Errors are ignored.
     */
    private static void saveRecord(String name, byte[] data, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);

            try {
                while (store.getNumRecords() < id) {
                    store.addRecord(null, 0, 0);
                }

                store.setRecord(id, data, 0, data.length);
            } catch (Exception e) {
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Scales a logical point by 1.875 in x and 2.5 in y, truncating the result. Example: (27, 72)
     * becomes (50, 180).
     */
    private static void drawSprite(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x * 1875 / 1000, y * 2500 / 1000, anchor);
    }

    /**
     * Position and size are scaled the same way.
     */
    private static void drawRectScaled(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x * 1875 / 1000, y * 2500 / 1000, width * 1875 / 1000, height * 2500 / 1000);
    }

    private static void fillRectScaled(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x * 1875 / 1000, y * 2500 / 1000, width * 1875 / 1000, height * 2500 / 1000);
    }

    /**
     * Both ends are scaled like the sprites, so lines meet the scaled sprites.
     */
    private static void drawLineScaled(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 * 1875 / 1000, y1 * 2500 / 1000, x2 * 1875 / 1000, y2 * 2500 / 1000);
    }
}
