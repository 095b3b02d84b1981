/*
 * Runs a two-car ball match in a world 10000 units wide, split by a barrier at x = 5000, together
 * with its in-game menu, its end screens and a two-peer link mode. Each tick reads keys, scores a
 * finished point, merges peer packets in link play (syncNetwork), applies gravity, lets the
 * computer steer car 0, and then advances the ball and the cars with moveBodies. moveBodies splits
 * the step at each wall, ground, barrier-top or car contact that clipSegment and solveCollision
 * find. A flying bonus sprite is then moved and hit-tested, the camera follows the ball, and in
 * link play the local state is sent. render draws everything from the same static fields in
 * pixels, scaled by scaleFactor / unitScale, while screenState picks the active input branch and
 * overlay and changeState and showScreen switch it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All match state is static, so every instance shares it. World y grows upward from the ground,
 * speeds are in units per second and times are in milliseconds.
 */
public final class ClientState extends GameContext {
    /**
     * Points needed to end a match outside mode 1. enter lowers it to 2 when the cheat application
     * property is on and the game is not in link play.
     */
    private static int winningScore = 11; // points
    /**
     * Apex height of a serve. gravity, netTop and hitSpeed are all derived from it.
     */
    private static int peakHeight = 4000;
    /**
     * Ball radius, used for walls, ground and contacts. The computer also uses it as a margin
     * around the barrier and the left wall.
     */
    private static int nearDistance = 500;
    /**
     * Car size along x. Half of it, 700, is the car's horizontal contact radius.
     */
    private static int carLength = 1400;
    /**
     * Car size along y. Half of it, 350, is the vertical contact radius, and it also sets laneX
     * and the jump speed.
     */
    private static int carWidth = 700;
    /**
     * −4000 · 4 = −16000 units/s². applyGravity adds gravity · delta / 1000 to the ball's vertical
     * speed.
     */
    private static int gravity = -peakHeight << 1 << 1;
    /**
     * Acceleration applied to a car while it is in the air.
     */
    private static int crabGravity = gravity;
    /**
     * Horizontal car speed while a direction key is held. It is also the size of the swing step
     * the computer tries.
     */
    private static int crabSpeed = 2500;
    /**
     * Launch speed that rises peakHeight − carWidth = 3300 against gravity = −16000: sqrt(2 ·
     * 3300 · 16000) = sqrt(105,600,000) ≈ 10276. Used as the ball speed off a car.
     */
    private static int hitSpeed = (int) sqrtLong((-((long) peakHeight - (long) carWidth) << 1) * gravity);
    /**
     * Height of a resting car's centre: 700 · 3 / 4 = 525. A car counts as grounded when its y is
     * at or below this.
     */
    private static int laneX = carWidth * 3 / 4;
    /**
     * Top of the barrier at x = 5000: 2000 + (525 − 350) = 2175.
     */
    private static int netTop = peakHeight / 2 + (laneX - carWidth / 2);

    /**
     * World width in pixels. A world x times scaleFactor / unitScale gives the pixel x before the
     * camera shift.
     */
    private static int scaleFactor;
    /**
     * World units across the field; resetMatch sets it to 10000.
     */
    private static int unitScale;
    /**
     * Pixel row of the ground line, 10 pixels above the screen bottom.
     */
    private static int screenBaseY;
    /**
     * Index of the local player's car in carStates, points and crabLooks. resetMatch sets it to 0
     * in mode 3 and to 1 otherwise.
     */
    private static int playerIndex = 1;

    /**
     * Ball centre x. With posY, accelRate and velocity it forms row 0 of the state that moveBodies
     * works on.
     */
    private static int posX;
    private static int posY;
    /**
     * Accumulated ball rotation. render wraps it into 0..1607 and maps it to 48 sprite steps.
     */
    private static int animPhase;
    /**
     * Horizontal ball speed, whatever the name suggests.
     */
    private static int accelRate;
    /**
     * Vertical ball speed; a negative value means the ball is falling.
     */
    private static int velocity;
    /**
     * Spin rate that moveBodies adds to animPhase per second. It takes the value of curveFactor
     * after each event.
     */
    private static int angleStep;
    /**
     * Left pixel edge of the visible part of the field.
     */
    private static int cameraOffset;
    /**
     * Bumped on every touch or landing in moveBodies. It seeds the computer's angle choice and its
     * aim noise.
     */
    private static int tickCounter;
    /**
     * Signed touch counter; a magnitude above 3 ends the point. See moveBodies for how it counts.
     */
    private static int steerDir;
    /**
     * Two rows of {x, y, horizontal speed, vertical speed}. Car 0 starts on the left half and car
     * 1 on the right.
     */
    private static int[][] carStates;
    /**
     * Points won by car 0 and by car 1. In mode 1, points[0] is the number of points the player
     * has lost.
     */
    private static int[] points;
    /**
     * Look code per car, passed to drawCrab. −1 hides a car, as done for the peer until its look
     * packet arrives.
     */
    private static int[] crabLooks = new int[2];

    /**
     * Level, 0 to 6. It selects levelData, the computer's look and how carefully the computer
     * aims.
     */
    public static int difficultyLevel;

    /**
     * Take-off speed for a jump that rises carWidth = 700: sqrt(2 · 700 · 16000) ≈ 4732.
     */
    private static int jumpSpeed = (int) sqrtLong((-(long) carWidth << 1) * crabGravity);
    /**
     * Look codes for the computer's car, indexed by difficultyLevel.
     */
    private static int[] computerLooks = {237, 37, 479, 514, 1023, 592, 1654};
    /**
     * Bonus sprites hit in this match; each one adds 100 to scoreValue.
     */
    private static int bonusHits;
    /**
     * Milliseconds left before the next serve once a point is over. While it still equals 2000,
     * the point has not been counted.
     */
    private static int countdown;
    /**
     * Milliseconds spent on the current screen. It times the result panel's blinking.
     */
    private static int screenTimer;
    /**
     * Contact code of the event currently chosen in moveBodies: ±1 for a car touch, ±4 for a
     * landing, 0 otherwise.
     */
    private static int pendingSteer;
    /**
     * Spin rate the chosen event leaves behind. It is copied into angleStep when the event is
     * applied.
     */
    private static int curveFactor;
    /**
     * State of all bodies at the earliest event found so far in moveBodies. Each helper that finds
     * an earlier event replaces it.
     */
    private static int[][] trackCopy;
    /**
     * Points won in a row by the local player. From the second one on, the count is shown as a
     * hint.
     */
    private static int consecutiveHits;
    /**
     * Resource ids for the bonus sprite: its flying frames, its frames after a hit and, if
     * present, a hazard animation.
     */
    private static int[] trackIds;
    /**
     * Four bytes per body, read by drawCrab: two dot x offsets, a dot y offset and the hole size.
     */
    private static byte[] spriteTable = loadBytes(25);
    /**
     * Frame records of six bytes each. As drawFrame and drawCrab use them, byte 2 is the width, 3
     * the height, 4 the x offset and 5 the y offset.
     */
    public static byte[] configData = loadBytes(26);
    /**
     * Level table. Entry 0 picks the background, then each decoration takes five ints.
     */
    private static int[] levelData;

    /**
     * The stored x excludes the drift that shakeOffset adds at draw time. Variants 0..7 select
     * frames 111 to 118.
     */
    private static long[] scoreRows; // { x, y, sprite variant, ... }

    /**
     * Six-byte frame records of the bonus sprite's current animation.
     */
    private static byte[] trackData;
    /**
     * First frame ids of the flying set, the hit set and the hazard set.
     */
    private static int[] trackThresholds;
    private static int[] bonusState; // { x, y, frame, direction }
    private static int[] hazardState; // { x, y, frame, frame base, direction }
    /**
     * Six-byte frame records of the hazard animation.
     */
    private static byte[] hazardData;
    /**
     * Pairs of x and y offsets for result-panel frames 96 and up, loaded when the panel is first
     * drawn.
     */
    private static byte[] resultData;

    /**
     * The star key cycles it between 0 and 1.
     */
    private static int viewMode = 0;
    private static boolean replayMode = false;
    /**
     * Wall-clock time of the last tick. delta is measured from it, and bubbles use it on screen 5.
     */
    private static long nowMillis;
    /**
     * Match time that runs only while a point is open. Every 100 ms costs one score point.
     */
    private static long elapsedMillis;

    /**
     * Active overlay. 0 is play and 1 the in-game menu; 6, 10 and 11 are panels drawn here; other
     * values are MenuScreen text screens.
     */
    private static int screenState;
    /**
     * 0 is levels against the computer. 1 is play against the computer until six points are lost.
     * 2 and 3 are link play, with the local car as 1 or 0.
     */
    public static int gameMode = 0;
    /**
     * Points won when only the local car had touched the ball since the serve (hintKind 1).
     */
    private static int blockedCount;
    /**
     * Touch tally since the serve: a local car touch adds 1 and a touch by the other car adds 2.
     */
    private static int hintKind;
    /**
     * Message drawn mid-screen during play. placeForServe clears it.
     */
    private static String hintText;
    /**
     * Makes enter show screen 7 once, on the first entry at level 0.
     */
    private static boolean firstRun = true;

    /**
     * Clock offset estimate for link play: the largest peer send time minus local time seen so
     * far.
     */
    private static long syncBase;

    /**
     * Set when local input or state changes. It forces a link packet on this tick.
     */
    private static boolean dirty;
    /**
     * True while this peer simulates the ball on its own half. Remote ball data is ignored while
     * it is set.
     */
    private static boolean chasing;
    /**
     * Time the last packet was sent. Packets go out at least every 100 ms.
     */
    private static long lastSyncMillis;
    /**
     * Time the last packet arrived. After 1500 ms without one, the link counts as lost.
     */
    private static long lastPacketMillis;

    ClientState() {

    }

    /**
     * Runs when the state becomes active. It resets the menu and the match, then opens the link
     * start screen in link play, or screen 7 once at level 0.
     */
    public final void enter() {
        // Outside link play, the cheat application property set to on shortens matches to 2
        // points.
        if (!isLinkPlay() && GameMidlet.instance.getAppProperty("Glu-Cheat") != null
            && GameMidlet.instance.getAppProperty("Glu-Cheat").toLowerCase().compareTo("on") == 0) {
            winningScore = 2;
        }
        MenuScreen.menuPage = 0;
        MenuScreen.itemIndex = 0;
        // Nulling scoreRows makes render scatter the sky rows again.
        scoreRows = null;
        applySoundSetting();
        resetMatch();
        hintText = null;
        if (isLinkPlay()) {
            // Hides the peer's car until its look arrives in a −1 packet.
            crabLooks[1 - playerIndex] = -1;
            showScreen(4);
            return;
        }
        if (firstRun && difficultyLevel == 0) {
            firstRun = false;
            showScreen(7);
            cameraOffset = 0;
        }
    }

    /**
     * Starts a new match: it loads the level, sets the scaling, clears scores and counters, and
     * places the serve over car 1. In link play it also resets the clock sync so the first packet
     * sets syncBase.
     */
    private static void resetMatch() {
        // Level play uses table 10 + difficulty; every other mode uses table 16.
        levelData = loadTable(10 + (gameMode == 0 ? difficultyLevel : 6));
        // Caps the world at two screen widths. For example, a 500-pixel background on a 176-pixel
        // screen gives scaleFactor 352.
        scaleFactor = Math.min(glyphWidth(105 + levelData[0]), 2 * width);
        unitScale = 10000;
        screenBaseY = screenHeight - 10;
        points = new int[2];
        playerIndex = gameMode == 3 ? 0 : 1;
        placeForServe(1);
        nowMillis = System.currentTimeMillis();
        elapsedMillis = 0;
        tickCounter = 0;
        if (isLinkPlay()) {
            dirty = false;
            chasing = gameMode == 2;
            // So negative that the first packet's packetT − nowMillis replaces it.
            syncBase = -nowMillis;
            replayMode = isLinkPlay();
        } else {
            // The computer's car wears the look for this level; the local look is read from stored
            // value 1 below.
            crabLooks[0] = computerLooks[difficultyLevel];
        }
        screenState = 0;
        crabLooks[playerIndex] = valueAt(1);
        blockedCount = 0;
        consecutiveHits = 0;
        bonusHits = 0;
        bonusState = null;
        hazardState = null;
        updateSoftkeys();
        updateCamera();
    }

    private static void placeForServe(int i) { // place cars at their resume points
        hintText = null;
        hintKind = 0;
        // i = 0 gives x 2500 and i = 1 gives 7500, directly above the start spot of car i.
        posX = 10000 * (1 + (i << 1)) / 4;
        posY = peakHeight / 2;
        // Time for the ball to fall from peakHeight to posY: sqrt(2 · 2000 · 10⁶ / 16000) = 500
        // ms. The matching upward velocity of 8000 makes the serve peak exactly at peakHeight.
        int fallTime = (int) sqrtLong(-2L * (peakHeight - posY) * 1000L * 1000L /
            gravity);
        velocity = -gravity * fallTime / 1000;
        animPhase = 0;
        steerDir = 0;
        accelRate = 0;
        // Starting spin for the serve. After each event, moveBodies takes the spin from
        // curveFactor.
        angleStep = 804;
        carStates = new int[][]{
            {
                2500, laneX, 0, 0
            }, {
            7500, laneX, 0, 0
        }
        };
        // With countdown at 2000, a point that ends later is counted on its first tick.
        countdown = 2000;
        cameraOffset = 0;
    }

    /**
     * Advances one frame in a fixed order: input, point scoring, link merge, gravity, computer,
     * bodies, bonus sprite, camera and finally sending. This order makes a packet carry the
     * frame's final state.
     */
    public final void tick() {
        long now = System.currentTimeMillis();
        // Outside link play the step is capped at 130 ms. Link play keeps the real gap, which
        // syncNetwork aligns with the peer's clock.
        int delta = (int) (now - nowMillis);
        if (!isLinkPlay()) {
            delta = Math.min(130, delta);
        }
        nowMillis = now;
        if (frame > 1) {
            // Steering is rebuilt from the keys on every tick. The old value lets a change mark
            // the state dirty.
            int oldSteer = carStates[playerIndex][2];
            carStates[playerIndex][2] = 0;
            switch (screenState) {
                case 0: {
                    // lastAction, when set, takes the place of the held key code.
                    int hold = lastAction != 0 ? lastAction : key;
                    if (hold == 2 || leftHeld) {
                        carStates[playerIndex][2] = -crabSpeed;
                    }
                    if (hold == 5 || rightHeld) {
                        carStates[playerIndex][2] = crabSpeed;
                    }
                    // A jump starts only from the ground, where y is at or below laneX.
                    if ((hold == 1 || upHeld) && carStates[playerIndex][1] <= laneX) {
                        carStates[playerIndex][3] = jumpSpeed;
                        dirty = true;
                    }
                    // −7 opens the in-game menu. The pound and star keys toggle replayMode and
                    // viewMode.
                    switch (key) {
                        case -7:
                            changeState(201);
                            break;
                        case 35: // pound key
                            replayMode = !replayMode;
                            break;
                        case 42: // star key
                            viewMode = (viewMode + 1) % 2;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 1:
                    // Item 0 resumes play, item 1 toggles sound and item 2 opens screen 2.
                    switch (MenuScreen.pollSelection()) {
                        case 0:
                            screenState = 0;
                            updateSoftkeys();
                            break;
                        case 1:
                            // Flips the sound byte and relabels menu item 1 at once.
                            saveData[0] = (byte) (saveData[0] == 0 ? 1 : 0);
                            MenuScreen.items[1] = getString(saveData[0] != 0 ? 22 : 21); // sound on / off
                            applySoundSetting();
                            break;
                        case 2:
                            showScreen(2);
                            break;
                        default:
                            break;
                    }
                    if (key == -7) {
                        changeState(200);
                    }
                    break;
                // On screen 6, key 8 opens the result panel and restarts screenTimer for its
                // blinking.
                case 6:
                    if (key == 8) {
                        screenTimer = 0;
                        showScreen(11);
                    }
                    break;
                case 8:
                    if (key == 8) {
                        changeState(200);
                        break;
                    }
                default:
                    MenuScreen.handleSoftKey();
                    break;
                // On screen 10, key 8 requests screen 17 through nextScreen.
                case 10:
                    if (key == 8) {
                        nextScreen = 17;
                    }
                    break;
                case 11:
                    if (key == 8) {
                        // At the last level, the first press before 3500 ms only skips the
                        // blinking; the next press finishes the level through state 206.
                        if (difficultyLevel == 6 && screenTimer < 3500) {
                            screenTimer = 4000;
                            break;
                        }
                        changeState(206);
                    }
                    break;
            }
            // A change in local steering forces a link packet.
            if (oldSteer != carStates[playerIndex][2]) {
                dirty = true;
            }
        }
        screenTimer += delta;
        updateSoftkeys();
        // The world moves only during unpaused play, or always in link play. It never moves on
        // screen 5 or while a screen change is pending.
        if ((screenState == 0 && !GameMidlet.paused || isLinkPlay()) && screenState != 5 && nextScreen <= 0) {
            // Runs on every tick from the end of a point until the countdown expires.
            if (isPointOver() && countdown > 0) {
                // A negative touch count means car 1 won the point.
                int winner = steerDir < 0 ? 1 : 0;

                // Streak and hint bookkeeping happens once per point, on the tick that still sees
                // countdown at 2000, and never in link play.
                if (!isLinkPlay() && countdown == 2000) {
                    if (winner == playerIndex) {
                        consecutiveHits = Math.max(0, consecutiveHits) + 1;
                        if (consecutiveHits > 1) {
                            hintText = MenuScreen.replaceAllWithInt(getString(62), "<>", consecutiveHits);
                        }
                        // hintKind 1 means only the local car touched the ball since the serve.
                        if (hintKind == 1) {
                            blockedCount++;
                            hintText = getString(61);
                        }
                    } else {
                        consecutiveHits = 0;
                    }
                }

                winner = steerDir < 0 ? 1 : 0;
                // The point is counted exactly once. Because delta is raised to at least 1, the
                // decrement below always takes countdown under 2000.
                if (countdown == 2000) {
                    points[winner]++;
                    if (isMatchOver()) {
                        // A match-ending point plays cue 5 when the player lost outside mode 1,
                        // and cue 4 otherwise. Any other point plays 2 if the local car won it and
                        // 3 if not.
                        playCue(gameMode != 1 && winner != playerIndex ? 5 : 4);
                    } else {
                        playCue(winner == playerIndex ? 2 : 3);
                    }
                    delta = Math.max(delta, 1);
                }
                countdown -= delta;
                if (countdown <= 0) {
                    if (isMatchOver()) {
                        // In mode 0 the player is car 1, so this compares the player's points with
                        // the computer's.
                        if (gameMode == 0 && points[playerIndex] >= points[0]) {
                            showScreen(6);
                        } else {
                            showScreen(3);
                        }
                    } else if (!isLinkPlay() || winner != playerIndex) {
                        // placeForServe(winner) puts the ball over the winner's car. In link play
                        // only the peer whose car lost resets; the winner's peer receives the
                        // serve through packets.
                        placeForServe(winner);
                    }
                    // Forces a packet so the peer sees the new serve or the end screen at once.
                    dirty = true;
                }
            }

            // Peer packets may move bodies here and cut delta down to the part not yet simulated.
            if (isLinkPlay()) {
                delta = syncNetwork(delta);
            }

            // Gravity is applied for the whole step first; moveBodies then moves the bodies with
            // the updated speeds.
            applyGravity(delta, null);

            // Drives car 0. It is skipped in link play, where people drive both cars.
            aiBlock:
            {
                // computer car: predicts where the ball comes down and steers there
                if (!isLinkPlay()) {
                    // step is the time until the next decision.
                    long step = delta;
                    // After a point the computer stops steering only once it is on the ground; in
                    // the air it keeps its drift.
                    if (isPointOver()) {
                        if (carStates[0][1] <= laneX) {
                            carStates[0][2] = 0;
                        }
                    } else if (posY > nearDistance) {
                        // finish is the height at which the ball is first judged.
                        long finish = netTop;
                        // Time in ms until the falling ball reaches height netTop. This is the
                        // later root of y + v·t + g·t²/2 = netTop, since g is negative. A
                        // negative discriminant gives 0.
                        long tInter = velocity * velocity - 2 * gravity * (posY - finish) < 0L ? 0L
                            : (-velocity - sqrtLong(velocity * velocity - 2 * gravity * (posY - finish))) * 1000L
                            / gravity;
                        long curveX;
                        // Predicted x when the ball falls to netTop. A ball coming down beyond the
                        // barrier makes the computer stand still.
                        if ((curveX = posX + accelRate * tInter / 1000L) > 5000L) {
                            if (carStates[0][1] <= laneX) {
                                carStates[0][2] = 0;
                            }
                        } else {
                            // For a ball coming down near the left wall, the height is checked at
                            // x = −5000 + 2 · 500 = −4000. If it is still a ball radius above
                            // netTop, the ball is left alone.
                            if (curveX < nearDistance) {
                                int edgeX = -5000 + 2 * nearDistance;
                                long tEdge = (edgeX - posX) * 1000 / accelRate;
                                long edgeY = posY + velocity * tEdge / 1000L
                                    + gravity * tEdge / 1000L * tEdge / 1000L / 2L;
                                if (edgeY >= netTop + nearDistance) {
                                    if (carStates[0][1] <= laneX) {
                                        carStates[0][2] = 0;
                                    }
                                    break aiBlock;
                                }
                            }
                            // Five sixths of the time to a jump's apex: 4732 · 1000 / 16000 = 295
                            // ms, and 295 · 5 / 6 = 245 ms.
                            long tJump = -jumpSpeed * 1000 / crabGravity * 5 / 6;
                            // The jumping pass runs first and needs difficulty 2 or more. The
                            // ground pass needs the car to be on the ground.
                            for (int jump = 1; jump >= 0; jump--) {
                                if ((jump == 1 || carStates[0][1] <= laneX) && (jump == 0 || difficultyLevel >= 2)) {
                                    int found = 0;
                                    int shift = 0;
                                    // Up to 11 angles are tried. The first angle is spread over
                                    // 0..723 by tickCounter, so the choice varies between rallies.
                                    for (int attempt = 0; attempt <= 10 && found == 0; attempt++) {
                                        int angle = 804 * (Math.abs(attempt + tickCounter * 7) % 10) / 10;
                                        shift = difficultyLevel >= 1 ? crabSpeed : 0;
                                        // Car speeds from +crabSpeed down to −crabSpeed are tried
                                        // (0 only at difficulty 0). The angle must stay within 160
                                        // + difficulty · 67 of 402; at difficulty 6 this allows
                                        // ±562.
                                        while (found == 0 && shift >= (difficultyLevel >= 1 ? -crabSpeed : 0)
                                            && Math.abs(angle - 402) <= 160 + difficultyLevel * 804 / 2 / 6) {
                                            // Ball speed after contact: hitSpeed along the angle,
                                            // plus the car speed being tried as shift.
                                            long hitVx = (hitSpeed * cosOf(angle) >> 8) + shift;
                                            long hitVy = hitSpeed * sinOf(angle) >> 8;
                                            // Below difficulty 3 a backward shot aims at x =
                                            // −4000; every other shot aims at the barrier line x =
                                            // 5000.
                                            int targetX = hitVx <= 0L && difficultyLevel < 3 ? -5000 + 2 * nearDistance : 5000;
                                            if (hitVx != 0L) {
                                                // Angle of the contact point on the car's ellipse,
                                                // using half length 700 and half height 350.
                                                int carAngle = angleOf(carLength * cosOf(angle), carWidth * sinOf(angle));
                                                // Ball height at contact. With a jump it adds the
                                                // jump rise at tJump: 4733 · 245 / 1000 − 16000 ·
                                                // 245² / 2·10⁶ ≈ 1159 − 480 = 679.
                                                long hitY = (nearDistance * sinOf(angle) >> 8)
                                                    + (carWidth / 2 * sinOf(carAngle) >> 8) + laneX
                                                    + jump * (jumpSpeed * tJump / 1000L
                                                    + crabGravity * tJump / 1000L * tJump / 1000L / 2L);
                                                // Skipped when the ball never drops as low as hitY.
                                                if (velocity * velocity - 2 * gravity * (posY - hitY) >= 0L) {
                                                    tInter = (-velocity - sqrtLong(velocity * velocity
                                                        - 2 * gravity * (posY - hitY))) * 1000L / gravity;
                                                    long hitX;
                                                    // A contact left of x = 500 is mirrored as a
                                                    // left-wall bounce. For example, 300 becomes 700.
                                                    if ((hitX = posX + accelRate * tInter / 1000L) < nearDistance) {
                                                        hitX = 2 * nearDistance - hitX;
                                                    }
                                                    // Car centre x that puts its contact point under the
                                                    // ball.
                                                    curveX = hitX - (nearDistance * cosOf(angle) >> 8)
                                                        - (carLength / 2 * cosOf(carAngle) >> 8);
                                                    // Level play adds aim noise of up to ±1166 · (6 · (3
                                                    // − saveData[7]) − difficulty) / 18, cycling with
                                                    // tickCounter. That is ±1166 with saveData[7] 0 at
                                                    // difficulty 0, and ±388 with saveData[7] 3 at
                                                    // difficulty 6.
                                                    if (gameMode == 0) {
                                                        curveX += carLength * 10 / 12
                                                            * (6 * (3 - saveData[7]) - difficultyLevel) / 3 / 6
                                                            * ((tickCounter << 3) % 21 - 10) / 10;
                                                    }
                                                    // Time from contact until the shot reaches targetX.
                                                    long tTarget = (targetX - curveX) * 1000L / hitVx;
                                                    long yAtTarget = hitY + hitVy * tTarget / 1000L
                                                        + gravity * tTarget / 1000L * tTarget / 1000L / 2L;
                                                    // Up to difficulty 3 any angle passes this gate.
                                                    // Higher levels also need the shot to clear netTop
                                                    // by a ball radius at targetX, the car to fit inside
                                                    // its half, and a contact that still lies ahead.
                                                    if (difficultyLevel <= 3 || yAtTarget >= netTop + nearDistance
                                                        && curveX > carLength / 2 && curveX < 5000 - carLength / 2
                                                        && tInter >= 0L) {
                                                        // Final check for every level: at x = targetX − 500
                                                        // the ball must be at least netTop high.
                                                        long tNet = (targetX - nearDistance - curveX) * 1000L / hitVx;
                                                        if (hitY + hitVy * tNet / 1000L
                                                            + gravity * tNet / 1000L * tNet / 1000L / 2L >= netTop) {
                                                            found = 1;
                                                        }
                                                    }
                                                }
                                            }
                                            if (found == 0) {
                                                shift -= crabSpeed;
                                            }
                                        }
                                    }
                                    // With no valid shot, the computer heads for a quarter car
                                    // length left of the prediction.
                                    if (found == 0) {
                                        curveX -= carLength / 4;
                                    }
                                    // Leads the target by the car's own swing speed, over at most
                                    // 500 ms.
                                    curveX -= shift * Math.min(tInter - step, 500L) / 1000L;
                                    // Distance the car covers in one step. Within it, the car
                                    // moves at exactly the speed that lands it on the target.
                                    int tolerance = (int) (step * crabSpeed / 1000L);
                                    carStates[0][2] = 0;
                                    // Jumps only when contact is due within 245 ms plus one step.
                                    if (found != 0 && jump == 1 && carStates[0][1] <= laneX && tInter <= tJump + step) {
                                        carStates[0][3] = jumpSpeed;
                                    }
                                    if (carStates[0][0] < curveX - tolerance) {
                                        carStates[0][2] = crabSpeed;
                                    } else if (carStates[0][0] > curveX + tolerance) {
                                        carStates[0][2] = -crabSpeed;
                                    } else if (step != 0L) {
                                        carStates[0][2] = (int) (1000L * (curveX - carStates[0][0]) / step);
                                    }
                                    // In the last 150 ms before contact, the car moves at the
                                    // swing speed the shot assumed.
                                    if (tInter <= 150L) {
                                        carStates[0][2] = shift;
                                    }
                                    // A working jump shot ends the search; otherwise the ground
                                    // pass runs.
                                    if (found != 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            hazardBlock:
            {
                // Skipped on the link start screen (state 4).
                if (screenState != 4) {
                    // Bodies move after the computer has set its steering.
                    moveBodies(delta, null);
                    long tDelta = delta;
                    if (hazardState != null) {
                        // The hazard advances one frame each time the clock crosses a 142 ms
                        // boundary, and ends after its last six-byte record.
                        if ((nowMillis - tDelta) / 142 != nowMillis / 142) {
                            hazardState[2]++;
                        }
                        if (hazardState[2] * 6 >= hazardData.length) {
                            hazardState = null;
                        }
                    }
                    if (bonusState == null) {
                        // A bonus sprite spawns only on a tick that crosses a 15000 ms boundary.
                        if ((nowMillis - tDelta) / 15000 == nowMillis / 15000) {
                            break hazardBlock;
                        }
                        // Backgrounds 0 and 1 pick one of two sets at random. The second set has
                        // only two ids, so it has no hazard.
                        if (levelData[0] <= 1) {
                            if (randomBelow(2) == 0) {
                                trackIds = new int[]{
                                    20, 21, 22
                                };
                                trackThresholds = new int[]{
                                    150, 158, 164
                                };
                            } else {
                                trackIds = new int[]{
                                    23, 24
                                };
                                trackThresholds = new int[]{
                                    173, 181, 189
                                };
                            }
                        } else {
                            trackIds = new int[]{
                                17, 18, 19
                            };
                            trackThresholds = new int[]{
                                131, 136, 141
                            };
                        }
                        // A missing or empty resource leaves bonusState null, and spawning is
                        // tried again 15 s later.
                        if ((trackData = loadBytes(trackIds[0])) == null ||
                            trackData.length == 0) {
                            break hazardBlock;
                        }
                        bonusState = new int[4];
                        // Direction is ±1. A sprite moving right starts at x 0, one moving left at
                        // 10000.
                        bonusState[3] = 1 - 2 * randomBelow(2);
                        bonusState[0] = bonusState[3] > 0 ? 0 : 10000;
                        // Spawn height band in world units, converted from pixels. It runs from a
                        // ball radius plus the first frame's box above netTop, up to screenBaseY
                        // plus that frame's y offset.
                        int maxY = (screenBaseY + (trackData[5] & 0xff)) * unitScale / scaleFactor;
                        int minY = netTop + nearDistance +
                            ((trackData[3] & 0xff) + (trackData[5] & 0xff)) * unitScale /
                                scaleFactor;
                        bonusState[1] = minY + randomBelow(maxY - minY);
                        bonusState[2] = trackThresholds[0];
                    }
                    // The sprite flies 1000 units/s before a hit. After a hit it flies 6000 on
                    // backgrounds 0 and 1 and 3000 otherwise, animating at 28 instead of 7 frames
                    // per second.
                    int speed = bonusState[3] * 10000 / 10;
                    int fps = 7;
                    if (bonusState[2] >= trackThresholds[1]) {
                        speed *= levelData[0] <= 1 ? 6 : 3;
                        fps = 28;
                    }
                    bonusState[0] = (int) (bonusState[0] + speed * tDelta / 1000L);
                    int firstFrame =
                        bonusState[2] >= trackThresholds[1] ? trackThresholds[1] :
                            trackThresholds[0];
                    if ((nowMillis - tDelta) / (1000 / fps) != nowMillis / (1000 / fps)) {
                        // Cycles within the current set. For example, with three frames, first + 2
                        // wraps to first + 0.
                        bonusState[2] = firstFrame + (bonusState[2] - firstFrame + 1) % (trackData.length / 6);
                    }
                    // Only an unhit sprite can be hit.
                    if (bonusState[2] < trackThresholds[1]) {
                        int left = trackData[4] & 0xff;
                        int right = (trackData[4] & 0xff) + (trackData[2] & 0xff);
                        int top = trackData[5] & 0xff;
                        int bottom = (trackData[5] & 0xff) + (trackData[3] & 0xff);
                        // The hit box is the overlap of all frame boxes, so it stays fixed while
                        // the sprite animates.
                        for (int offset = 6; offset < trackData.length; offset += 6) {
                            left = Math.max(left, trackData[offset + 4] & 0xff);
                            right = Math.min(right, (trackData[offset + 4] & 0xff) +
                                (trackData[offset + 2] & 0xff));
                            top = Math.max(top, trackData[offset + 5] & 0xff);
                            bottom = Math.min(bottom, (trackData[offset + 5] & 0xff) +
                                (trackData[offset + 3] & 0xff));
                        }
                        // Offset from the ball centre to the hit-box centre in world units; the x
                        // part is mirrored by direction.
                        long dx = bonusState[0] -
                            bonusState[3] * (right + left) * unitScale / scaleFactor / 2 - posX;
                        long dy = bonusState[1] -
                            (bottom + top) * unitScale / scaleFactor / 2 - posY;
                        int radiusX = nearDistance + (right - left) * unitScale / scaleFactor / 2;
                        int radiusY = nearDistance + (bottom - top) * unitScale / scaleFactor / 2;
                        // Point-in-ellipse test with radii grown by the ball radius, multiplied
                        // out so no division is needed.
                        if (dx * dx * radiusY * radiusY + dy * dy * radiusX * radiusX <
                            (long) radiusX * radiusX * radiusY * radiusY) {
                            // Only sets with three ids spawn a hazard at the hit spot, positioned
                            // in pixels from the two frames' offsets.
                            if (trackIds.length > 2) {
                                hazardData = loadBytes(trackIds[2]);
                                hazardState = new int[5];
                                hazardState[4] = bonusState[3];
                                hazardState[2] = 1;
                                hazardState[3] = trackThresholds[2] - 1;
                                hazardState[0] = bonusState[0] * scaleFactor / unitScale -
                                    bonusState[3] *
                                        ((trackData[4] & 0xff) -
                                            (hazardData[4] & 0xff));
                                hazardState[1] = screenBaseY - bonusState[1] * scaleFactor /
                                    unitScale + (trackData[5] & 0xff) -
                                    (hazardData[5] & 0xff);
                            }
                            // Each hit counts toward the score.
                            bonusHits++;
                            // Maps the frame into the hit set in proportion. With thresholds 150,
                            // 158 and 164, frame 154 becomes 158 + 4 · 6 / 8 = 161.
                            bonusState[2] =
                                trackThresholds[1] + (bonusState[2] - trackThresholds[0]) *
                                    (trackThresholds[2] - trackThresholds[1]) /
                                    (trackThresholds[1] - trackThresholds[0]);
                            // Switches to the frames shown after a hit.
                            trackData = loadBytes(trackIds[1]);
                        }
                    }
                    int screenX = bonusState[0] * scaleFactor / unitScale;
                    int frame;
                    // Counts frames whose right extent (width plus x offset) is shorter than the
                    // distance the sprite has gone past the field edge. When all of them are, the
                    // sprite has left and is dropped.
                    for (frame = 0; frame < trackData.length / 6 && (trackData[frame * 6 + 2] & 0xff) +
                        (trackData[frame * 6 + 4] & 0xff) <
                        (bonusState[3] < 0 ? -screenX :
                            screenX - glyphWidth(105 + levelData[0])); frame++) {
                    }

                    if (frame >= trackData.length / 6) {
                        bonusState = null;
                    }
                }
            }
            updateCamera();
            // Sends when 100 ms have passed, or at once when dirty. Player 0 on the start screen
            // sends only when dirty.
            if (isLinkPlay() && screenState != 5 && (nowMillis - lastSyncMillis >= 100L &&
                (playerIndex != 0 || screenState != 4) || dirty)) {
                lastSyncMillis = nowMillis;
                dirty = false;
                try {
                    // On the start screen the packet is a −1 marker plus the local look. Otherwise
                    // it holds send time, syncBase, both scores as bytes, the ball as four shorts
                    // and the local car as four shorts: 34 bytes, in the order syncNetwork reads
                    // them.
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buf);
                    if (screenState == 4) {
                        out.writeLong(-1L);
                        out.writeInt(valueAt(1));
                    } else {
                        out.writeLong(nowMillis);
                        out.writeLong(syncBase);
                        // While a point this player has just won is still running, the own count
                        // is sent one lower. A peer that has already counted the point then sees a
                        // negative pointsDiff for this side and skips the ball fields.
                        int[] sentPoints = {points[0], points[1]};
                        if (isPointOver()) {
                            int winner = steerDir < 0 ? 1 : 0;
                            if (winner == playerIndex) {
                                sentPoints[playerIndex]--;
                            }
                        }
                        out.writeByte(sentPoints[0]);
                        out.writeByte(sentPoints[1]);
                        out.writeShort(posX);
                        out.writeShort(posY);
                        out.writeShort(accelRate);
                        out.writeShort(velocity);
                        for (int k = 0; k < 4; k++) {
                            out.writeShort(carStates[playerIndex][k]);
                        }
                    }
                    BluetoothLink.writeBytes(buf.toByteArray());
                } catch (Exception ex) {
                    // A failed write is handled like a lost link.
                    changeState(204);
                }
            }
            // When hasUpsell() holds and the demo time limit property is set, play ends through
            // state 202 once elapsedMillis reaches that many seconds.
            if (screenState == 0 && hasUpsell() && GameMidlet.instance.getAppProperty(
                "Glu-Demo-Time-Limit") != null && elapsedMillis >=
                Integer.parseInt(GameMidlet.instance.getAppProperty("Glu-Demo-Time-Limit")) *
                    1000) {
                changeState(202);
            }
            return;
        }
    }

    /**
     * Modes 2 and 3 are link play.
     */
    private static boolean isLinkPlay() {
        if (gameMode > 1) {
            return true;
        }
        return false;
    }

    /**
     * Adds gravity for delta ms to the vertical speeds. A non-null flags array selects the bodies
     * to update: index 0 is the ball, 1 and 2 are the cars.
     */
    private void applyGravity(int delta, boolean[] flags) {
        for (int j = 0; j < 2; j++) {
            // A car resting on the ground with zero vertical speed is left alone.
            if ((flags == null || flags[j + 1]) &&
                (carStates[j][1] > laneX || carStates[j][3] != 0)) {
                carStates[j][3] += crabGravity * delta / 1000;
            }
        }

        // A ball lying on the ground after a point stays still.
        if ((flags == null || flags[0]) &&
            (posY > nearDistance || !isPointOver())) {
            velocity += gravity * delta / 1000;
        }

        // In link play a low ball stops spinning.
        if ((flags == null || flags[0]) && isLinkPlay() &&
            posY <= nearDistance) {
            angleStep = 0;
        }
    }

    /**
     * Moves the ball and the cars by delta ms, one event at a time. Each pass advances a copy of
     * all bodies by the remaining time, lets each body cut that back to its earliest wall,
     * barrier, ground, barrier-top or car contact, and applies the response. The loop then repeats
     * with what is left. flags limits which rows move, indexed like vec.
     */
    private void moveBodies(int delta, boolean[] flags) {
        // Rows are the ball, car 0 and car 1, each holding {x, y, vx, vy, x radius, y radius}.
        int[][] vec = {
            {
                posX, posY, accelRate, velocity, nearDistance, nearDistance
            }, {
            carStates[0][0], carStates[0][1], carStates[0][2], carStates[0][3],
            carLength / 2, carWidth / 2
        }, {
            carStates[1][0], carStates[1][1], carStates[1][2], carStates[1][3],
            carLength / 2, carWidth / 2
        }
        };
        // Lets the end-of-call code tell whether this call ended the point.
        boolean pointWasOver = isPointOver();
        // Each pass consumes the time up to one event, until delta is used up.
        while (delta > 0) {
            // Reset on every pass. Each helper that accepts an earlier event overwrites it, so
            // only the earliest event's value survives.
            pendingSteer = 0;
            // curve holds the earliest event time. Each body's checks start from the bound left by
            // the previous body.
            int curve = delta;
            // Starts at the current spin, so a pass with no ball event keeps spinning.
            curveFactor = angleStep;
            // Default outcome: everything moves the full remaining time.
            trackCopy = cloneStates(vec, curve);
            for (int i = 0; i < vec.length; i++) {
                if (flags != null && !flags[i]) {
                    continue;
                }
                // Outer walls at x = 0 and 10000 (minY 10000 covers any height), then both faces
                // of the barrier at x = 5000, which count only below height netTop.
                int min = clipSegment(vec, i, 10000, 10000, true, clipSegment(vec, i, 0, 10000, false, curve));
                min = clipSegment(vec, i, 5000, netTop, false, min);
                min = clipSegment(vec, i, 5000, netTop, true, min);

                // ground collision
                int laneBase = i == 0 ? 0 : laneX - carWidth / 2;
                // Only a body moving vertically can land.
                if (vec[i][3] != 0) {
                    // The ball rests at y 500. Cars rest at 175 + 350 = 525, which equals laneX.
                    int groundY = laneBase + vec[i][5];
                    // Landing means crossing groundY downward during this step.
                    if (trackCopy[i][1] < groundY && vec[i][1] >= groundY) {
                        int dt = (groundY - vec[i][1]) * 1000 / vec[i][3];
                        // Accepted only if it comes before every event found so far.
                        if (dt >= 0 && dt < min) {
                            int[][] hit = cloneStates(vec, dt);
                            hit[i][1] = groundY;
                            if (i == 0) {
                                // The ball bounces only when falling faster than gravity / 5 =
                                // −3200. A bounce keeps a third of vx and reverses a third of vy;
                                // a slower ball stops dead.
                                if (hit[i][3] <= gravity / 5) {
                                    hit[i][2] /= 3;
                                    hit[i][3] = -hit[i][3] / 3;
                                    if (i == 0) {
                                        // Spin after a bounce follows the kept horizontal speed:
                                        // vx · 256 / 500.
                                        curveFactor = (hit[i][2] << 8) / nearDistance;
                                    }
                                } else {
                                    hit[i][2] = 0;
                                    hit[i][3] = 0;
                                    curveFactor = 0;
                                }
                            } else {
                                // A landing car stops falling but keeps its horizontal speed.
                                hit[i][3] = 0;
                            }
                            if (i == 0) {
                                // A landing adds 4 toward the side it falls on: −4 at or left of
                                // 5000, +4 to the right.
                                pendingSteer = (hit[i][0] <= 5000 ? -1 : 1) << 2;
                                if (Math.abs(steerDir) / pendingSteer >= 1) {
                                    pendingSteer = 0;
                                }
                            } else {
                                pendingSteer = 0;
                            }
                            // The whole state becomes the state at the landing moment.
                            trackCopy = hit;
                            min = dt;
                        }
                    }
                }
                if (i == 0) {
                    // The top of the barrier is a zero-size point at (5000, netTop). t = −1
                    // selects the push-out response in solveCollision.
                    min = solveCollision(vec, i, new int[]{
                        5000, netTop, 0, 0, 0, 0
                    }, min, -1);

                    // Cars hit the ball only while the point is open.
                    if (!isPointOver()) {
                        for (int k = 0; k < 2; k++) {
                            if ((flags == null || flags[k + 1]) && (-1 + (k << 1)) * steerDir <= 3) {
                                // Passing k tells solveCollision which car touched the ball.
                                min = solveCollision(vec, i, vec[k + 1], min, k);
                            }
                        }
                    }
                }
                curve = min;
            }

            // game-time elapsed by this frame
            if (!isPointOver()) {
                elapsedMillis += curve;
            }
            // Spin over this span uses the rate left by the previous event.
            animPhase += curve * angleStep / 1000;
            angleStep = curveFactor;
            delta -= curve;
            // In link play, a pass cut short by an event while this peer owns the ball forces a
            // packet.
            if (chasing && delta > 0 && flags == null) {
                dirty = true;
            }
            if (pendingSteer != 0) {
                tickCounter++;
            }
            // hintKind equals 1 only when, since placeForServe, the local player's car has touched the
            // ball once and the other car never.
            if (pendingSteer == 2 * playerIndex - 1) {
                hintKind++;
            } else if (pendingSteer == 1 - 2 * playerIndex) {
                hintKind += 2;
            }

            if (!isPointOver()) {
                // A contact by the other side clears the count before it is added.
                if (pendingSteer * steerDir < 0) {
                    steerDir = 0;
                }
                // steerDir counts consecutive ball contacts by one side. A car 1 touch adds +1 and
                // a car 0 touch adds −1 (solveCollision), a landing adds ±4 by half, and a contact
                // of the other sign first resets it to 0. Once |steerDir| exceeds 3 the point is
                // over (isPointOver), and a negative sign means car 1 won it. Example: car 0
                // touches three times (−3), then the ball lands left of 5000 (−4), giving −7 and a
                // point for car 1.
                steerDir += pendingSteer;
            }
            // Commits the event state. Only the first four columns change; the radii stay.
            for (int i = 0; i < vec.length; i++) {
                if (flags != null && !flags[i]) {
                    continue;
                }

                for (int j = 0; j < trackCopy[i].length; j++) {
                    vec[i][j] = trackCopy[i][j];
                }

            }

        }
        // In link play, a point won here by the local car is not ended locally. steerDir falls
        // back to one touch of the winner's sign, and syncNetwork closes the point when the peer
        // reports the raised score.
        if (isLinkPlay() && !pointWasOver && isPointOver() &&
            steerDir * (1 - 2 * playerIndex) > 0) {
            steerDir = 1 - 2 * playerIndex;
        }
        if (flags == null || flags[0]) {
            posX = vec[0][0];
            posY = vec[0][1];
            accelRate = vec[0][2];
            velocity = vec[0][3];
        }
        // isBallOnSide(i) is true when the ball is more than nearDistance / 2 = 250 into car i's
        // half (car 0 is left of 5000). So this fires once the ball reaches the remote player's
        // half.
        if (chasing && isBallOnSide(1 - playerIndex) && flags == null) {
            chasing = false;
            dirty = true;
        }
        // Copies car rows back to carStates, skipping those flags excludes.
        for (int k = 0; k < carStates.length; k++) {
            if (flags != null && !flags[k + 1]) {
                continue;
            }
            for (int l = 0; l < carStates[k].length; l++) {
                carStates[k][l] = vec[k + 1][l];
            }

        }
    }

    /**
     * Places the camera so the ball sits a quarter screen from the left for player 1, and a
     * quarter from the right for player 0.
     */
    private static void updateCamera() {
        cameraOffset = posX * scaleFactor / unitScale;
        int focusOffset = width / 4;
        if (playerIndex == 0) {
            cameraOffset += focusOffset - width;
        } else {
            cameraOffset -= focusOffset;
        }
        cameraOffset = Math.max(0, cameraOffset);
        // Clamped to the world. With scaleFactor 352, a 176-pixel screen and player 1, a ball at
        // 7500 gives 264 − 44 = 220, capped to 352 − 176 = 176.
        cameraOffset = Math.min(cameraOffset, 10000 * scaleFactor / unitScale - width);
    }

    /**
     * Tests whether body i meets a vertical wall at x during the current step. flag true means the
     * wall is approached from the left, false from the right. A hit with the body centre above
     * minY is ignored. Returns the hit time if it is earlier than delta, else delta.
     */
    private int clipSegment(int[][] vec, int i, int x, int minY, boolean flag, int delta) {
        // no horizontal movement
        if (vec[i][2] == 0) {
            return delta;
        }
        // The centre stops one radius short of the wall.
        int targetX = x + (flag ? -vec[i][4] : vec[i][4]);
        // It is a hit only if the start is on the near side and the candidate end is beyond the
        // wall.
        if (flag && (trackCopy[i][0] <= targetX || vec[i][0] > targetX) ||
            !flag && (trackCopy[i][0] >= targetX || vec[i][0] < targetX)) {
            return delta;
        }
        // Milliseconds until the centre reaches targetX.
        int dt = (targetX - vec[i][0]) * 1000 / vec[i][2];
        if (dt < 0 || dt >= delta) {
            return delta;
        }
        int[][] hit = cloneStates(vec, dt);
        // Passing above minY is no hit, which lets the ball cross the barrier above netTop.
        if (hit[i][1] > minY) {
            return delta;
        }
        hit[i][0] = targetX;
        // The ball bounces with its horizontal speed reversed in full; a car stops.
        hit[i][2] = i == 0 ? -hit[i][2] : 0;
        if (i == 0) {
            // Wall contact spins the ball from its vertical speed, vy · 256 / 500 / 2, with the
            // sign set by the wall side.
            curveFactor =
                (flag ? 1 : -1) * (hit[i][3] << 8) / nearDistance / 2;
        }
        // A wall contact counts neither as a touch nor as a landing.
        pendingSteer = 0;
        trackCopy = hit;
        return dt;
    }

    /**
     * Finds when body i meets vecB, treating the pair as one ellipse with summed radii around
     * their relative motion, and applies the response. t ≥ 0 is car t hitting the ball; t < 0 is
     * the fixed barrier top, which pushes the ball out and reflects it. Returns the contact time
     * if earlier than delta, else delta.
     */
    private int solveCollision(int[][] vec, int i, int[] vecB, int delta, int t) {

        long dx = vec[i][0] - vecB[0];
        long dy = vec[i][1] - vecB[1];
        long dvx = vec[i][2] - vecB[2];
        long dvy = vec[i][3] - vecB[3];
        // Radii are divided by 50, and the cross term by 50 twice, to keep the long products
        // small.
        long ra = (vec[i][4] + vecB[4]) / 50;
        long rb = (vec[i][5] + vecB[5]) / 50;
        // Discriminant of (dx + dvx·t)²/ra² + (dy + dvy·t)²/rb² = 1 at the reduced scale. A
        // negative value means the paths never meet.
        long detV = rb * rb * dvx * dvx + ra * ra * dvy * dvy - (dy * dvx - dx * dvy) / 50 * (dy * dvx - dx * dvy) / 50;

        if (detV < 0 || (dvx == 0 && dvy == 0)) {
            return delta;
        }
        // sign −1 tries the entering root first, +1 the leaving one.
        int sign = -1;
        while (true) {
            if (sign >= 2) {
                return delta;
            }
            long dt = (-rb * rb * dx * dvx - ra * ra * dy * dvy + sign * ra * rb * ((long) 50 * sqrtLong(detV))) * 1000L
                / (rb * rb * dvx * dvx + ra * ra * dvy * dvy);
            // At the barrier top, a ball that is already overlapping, with its entry in the past,
            // is handled now at dt 0.
            if (t < 0 && dx * dx + dy * dy < ra * ra * 50 * 50 && dt < 0L) {
                dt = 0L;
            }
            // A crab touches the ball only where it comes in: the exit root of a ball just sent
            // off, cut to whole milliseconds, is 0 and would count the same touch again.
            if (dt >= 0L && dt < delta && (t < 0 || sign < 0)) {
                // The candidate state moves to the contact moment.
                trackCopy = cloneStates(vec, (int) dt);
                // Contact normal from the relative position at dt, with each axis stretched by the
                // other radius so it is normal to the ellipse.
                int grazeAngle = angleOf((int) (rb * (dx + dvx * dt / 1000L)), (int) (ra * (dy + dvy * dt / 1000L)));

                int nx = (int) rb * cosOf(grazeAngle);
                int ny = (int) ra * sinOf(grazeAngle);
                // A car hit sends the ball along the contact normal at hitSpeed plus the
                // car's vx. If the ball is above the car's centre, it rises at least as fast as
                // the car.
                if (t >= 0) {
                    // After normalising, the ball leaves at hitSpeed before the car's vx is added.
                    int magn = (int) sqrtLong(nx * nx + ny * ny);
                    trackCopy[i][2] = hitSpeed * nx / magn + vecB[2];
                    trackCopy[i][3] = hitSpeed * ny / magn;
                    if (trackCopy[i][1] > vecB[1]) {
                        trackCopy[i][3] = Math.max(trackCopy[i][3], vecB[3]);
                    }
                    // Car 1 counts +1 and car 0 counts −1.
                    pendingSteer = t > 0 ? 1 : -1;
                    // A touch that ends the point leaves the ball at a fifth of that speed.
                    if (Math.abs(pendingSteer + steerDir) > 3) {
                        trackCopy[i][2] /= 5;
                        trackCopy[i][3] /= 5;
                    }
                    return (int) dt;
                }
                // The barrier-top response starts here.
                pendingSteer = 0;
                boolean flag = false;
                // push out until no longer overlapping
                for (int shift = 100; (trackCopy[i][0] - vecB[0]) * (trackCopy[i][0] - vecB[0]) * rb * rb +
                    ra * ra * (trackCopy[i][1] - vecB[1]) * (trackCopy[i][1] - vecB[1]) < ra * ra * rb * rb * 50 * 50; shift++) {
                    // Steps out along the normal in 1% of the radius until the ball no longer
                    // overlaps.
                    trackCopy[i][0] = vecB[0] + (int) (shift * ra * 50 / 100L * cosOf(grazeAngle) >> 8);
                    trackCopy[i][1] = vecB[1] + (int) (shift * rb * 50 / 100L * sinOf(grazeAngle) >> 8);
                    flag = true;
                }
                long pleaseConverge;
                // Only a ball moving into the barrier top is reflected.
                if ((pleaseConverge = dvx * nx + dvy * ny) <= 0L) {
                    long newDx = dvx - pleaseConverge * nx / (nx * nx + ny * ny);
                    long newDy = dvy - pleaseConverge * ny / (nx * nx + ny * ny);
                    // The tangential part keeps 90% and the normal part is reversed at 10%. A ball
                    // dropping straight down leaves upward at a tenth of its speed.
                    trackCopy[i][2] = (int) (newDx * 90 - pleaseConverge * nx / (nx * nx + ny * ny) * 10) / 100;
                    trackCopy[i][3] = (int) (newDy * 90 - pleaseConverge * ny / (nx * nx + ny * ny) * 10) / 100;
                    // Spin from the tangential speed, divided by the ellipse size and the ball
                    // radius.
                    curveFactor =
                        (int) ((-newDy * nx + newDx * ny) / sqrtLong(ra * ra + rb * rb) / nearDistance);
                    flag = true;
                }
                // A ball left with no horizontal speed is nudged toward the side it is on; a
                // falling or still ball is given an upward speed of 1.
                if (trackCopy[i][2] == 0) {
                    trackCopy[i][2] = trackCopy[i][0] >= 5000 ? 1 : -1;
                    flag = true;
                }
                if (trackCopy[i][3] < 1) {
                    flag = true;
                    trackCopy[i][3] = 1;
                }
                // No change at all counts as no event, and the candidate returns to a full step.
                if (!flag) {
                    dt = delta;
                    trackCopy = cloneStates(vec, (int) dt);
                }
                return (int) dt;
            }
            sign += 2;
        }

    }

    /**
     * Copies the first four columns of each row, advanced in a straight line by dt ms; speeds are
     * unchanged.
     */
    private static int[][] cloneStates(int[][] vec, int dt) {
        int[][] trackC = new int[vec.length][];
        for (int k = 0; k < vec.length; k++) {
            trackC[k] = new int[4];
            trackC[k][0] = vec[k][0] + vec[k][2] * dt / 1000;
            // A ball within 500 of the barrier whose move rounds down to zero still moves one
            // unit, so it cannot sit on the barrier top.
            if (k == 0 && vec[k][2] != 0 && dt != 0 &&
                vec[k][2] * dt / 1000 == 0 && Math.abs(vec[0][0] - 5000) <= nearDistance) {
                trackC[k][0] = vec[k][0] + (vec[k][2] > 0 ? 1 : -1);
            }
            trackC[k][1] = vec[k][1] + vec[k][3] * dt / 1000;
            trackC[k][2] = vec[k][2];
            trackC[k][3] = vec[k][3];

        }

        return trackC;
    }

    /**
     * The point is over once either side's count passes 3.
     */
    private static boolean isPointOver() {
        if (Math.abs(steerDir) > 3) {
            return true;
        }
        return false;
    }

    private static boolean isMatchOver() {
        if (gameMode == 1) {
            // Mode 1 ends after six lost points. Otherwise the race ends when either side reaches
            // winningScore.
            if (points[0] >= 6) {
                return true;
            }
            return false;
        }
        if (points[0] < winningScore && points[1] < winningScore) {
            return false;
        }
        return true;
    }

    private static int scoreValue() {
        if (gameMode == 1) {
            // For example, 3 points in 45 s with 2 bonus hits scores 3000 − 450 + 200 = 2750.
            return points[playerIndex] * 1000 - (int) (elapsedMillis / 100L) + bonusHits * 100;
        }
        // Level play adds the carried total and 1000 · (1 + saveData[7]) per point of lead. For
        // example, carried 5000, 11:7, saveData[7] 1, 60 s and one bonus give 5000 + 8000 − 600 +
        // 100 = 12500.
        return valueAt(8) + (points[playerIndex] - points[0]) * 1000 * (1 + saveData[7]) - (int) (elapsedMillis / 100L) + bonusHits * 100;
    }

    /**
     * Draws back to front: sky, background, decorations, bonus and hazard sprites, scores, ground
     * frames, then per half the ball, that half's car and its barrier piece, and last the active
     * overlay.
     */
    public final void render(Graphics g) {
        // Backgrounds above 1 get a sky band tiled with frame 110 and drifting rows.
        if (levelData[0] > 1) {
            int fogHeight = glyphHeight(110);
            for (int x = 0; x < width; x += glyphWidth(110)) {
                drawFrame(g, 110, x, 0, 20);
            }
            long now = System.currentTimeMillis();
            boolean unsorted = false;
            if (scoreRows == null) {
                scoreRows = new long[27];
                for (int k = 0; k < scoreRows.length; k += 3) {
                    scoreRows[k + 2] = randomBelow(8);
                    scoreRows[k + 1] = randomBelow(fogHeight);
                    // The stored x has the current drift subtracted, so each row first appears at
                    // a random spot on screen.
                    scoreRows[k] = randomBelow(width) - shakeOffset(k, now);
                }

                // New rows force a re-sort by height.
                unsorted = true;
            }
            for (int k = 0; k < scoreRows.length; k += 3) {
                long drawX;
                // A row that drifted half its frame past the right edge moves to just left of the
                // screen with a new height and variant.
                if ((drawX = scoreRows[k] + shakeOffset(k, now)) >= width + glyphWidth(111 + (int) scoreRows[k + 2]) / 2) {
                    scoreRows[k + 2] = randomBelow(8);
                    scoreRows[k + 1] = randomBelow(fogHeight);
                    scoreRows[k] = -glyphWidth(111 + (int) scoreRows[k + 2]) / 2 - shakeOffset(k, now) - 1L;
                    unsorted = true;
                    continue;
                }
                drawFrame(g, 111 + (int) scoreRows[k + 2], (int) drawX,
                    (int) scoreRows[k + 1], 33);
            }

            // keep rows ordered by y, farthest first
            while (unsorted) {
                // Bubble sort on triples by y, larger y first. It runs only when rows were added.
                unsorted = false;
                for (int row = 0; row < scoreRows.length - 3; row += 3) {
                    if (scoreRows[row + 1] < scoreRows[row + 4]) {
                        unsorted = true;
                        for (int col = 0; col < 3; col++) {
                            long tmp = scoreRows[row + col];
                            scoreRows[row + col] = scoreRows[row + col + 3];
                            scoreRows[row + col + 3] = tmp;
                        }

                    }
                }

            }
        }
        // Anchor 36 is bottom-left, so the background's bottom sits on the screen bottom.
        drawFrame(g, 105 + levelData[0], -cameraOffset, screenHeight, 36);
        int shiftY = glyphHeight(105 + levelData[0]) - screenHeight;
        // Each decoration has five ints: x, y, frame base, frame count and frame period. A
        // negative base instead means a bubble column whose last two ints are the spawn interval
        // and the sway bound.
        for (int item = 1; item < levelData.length; item += 5) {
            if (levelData[item + 2] < 0) {
                drawBubbles(g, levelData[item] - cameraOffset,
                    levelData[item + 1] - shiftY, levelData[item + 3],
                    levelData[item + 4]);
            } else {
                // Advances one frame every levelData[item + 4] game frames.
                drawFrame(g, 128 + levelData[item + 2] +
                    frame / levelData[item + 4] % levelData[item + 3], levelData[item] - cameraOffset,
                    levelData[item + 1] - shiftY, 33);
            }
        }

        if (bonusState != null) {
            int frame = bonusState[2] -
                (bonusState[2] >= trackThresholds[1] ? trackThresholds[1] : trackThresholds[0]);
            // Pixel position from the frame offsets. The x offset is mirrored for sprites moving
            // right, which are drawn flipped.
            int drawX = bonusState[0] * scaleFactor / unitScale -
                bonusState[3] * (trackData[frame * 6 + 4] & 0xff) - cameraOffset;
            int drawY = screenBaseY - bonusState[1] * scaleFactor / unitScale +
                (trackData[frame * 6 + 5] & 0xff);
            if (bonusState[3] < 0) {
                drawFrame(g, bonusState[2], drawX, drawY, 20);
            } else {
                drawFrame(g, glyphImage(bonusState[2]), drawX - (trackData[frame * 6 + 2] & 0xff), drawY);
            }
        }
        if (hazardState != null) {
            int frame = hazardState[2];
            int drawX = hazardState[0] - hazardState[4] * (hazardData[frame * 6 + 4] & 0xff) -
                cameraOffset;
            int drawY = hazardState[1] + (hazardData[frame * 6 + 5] & 0xff);
            if (hazardState[4] < 0) {
                drawFrame(g, hazardState[2] + hazardState[3], drawX, drawY, 20);
            } else {
                drawFrame(g, glyphImage(hazardState[2] + hazardState[3]),
                    drawX - (hazardData[frame * 6 + 2] & 0xff), drawY);
            }
        }

        if (gameMode != 1) {
            g.setColor(0xffff00);
            // The score uses font 3 during the first 500 ms of the countdown after a point.
            int font = countdown < 2000 && countdown > 1500 ? 3 : 2;
            drawText(g, points[0] + " : " + points[1], width / 2, 1 + metric(3) / 2,
                3, font);
        }
        if (gameMode <= 1) {
            int textY;
            if (gameMode == 1) {
                textY = 3;
            } else {
                textY = metric(3) + 2;
            }
            g.setColor(0xffff00);
            drawText(g, "" + scoreValue(), 1, textY, 20, 2);
            int livesY = textY + (metric(3) + 5);
            if (gameMode == 1) {
                // Remaining lives: 5 icons at no lost points, none at 5.
                for (int life = 0; life < 6 - points[0] - 1; life++) {
                    drawFrame(g, 82, 1 + life * (glyphWidth(82) + 1), livesY, 20);
                }

            }
        }
        // Ground frame set: 0 for backgrounds up to 1, then 1, then 2.
        int carBase = 0;
        if (levelData[0] == 2) {
            carBase = 1;
        }
        if (levelData[0] > 2) {
            carBase = 2;
        }
        // Frame carBase + 122 sits on the ground line under the ball, and carBase + 119 under each
        // visible car.
        drawFrame(g, carBase + 122, posX * scaleFactor / unitScale - cameraOffset, screenBaseY + 6, 3);
        for (int car = 0; car < carStates.length; car++) {
            if (crabLooks[car] != -1) {
                drawFrame(g, carBase + 119, carStates[car][0] * scaleFactor / unitScale - cameraOffset, screenBaseY + 6, 3);
            }
        }
        for (int side = 0; side < carStates.length; side++) {
            // The ball is drawn in the pass for the half it is in, before that half's car, so each
            // car covers the ball on its own side.
            if (posX / 5000 == side) {
                int ballX = posX * scaleFactor / unitScale - cameraOffset;
                int ballY = screenBaseY - posY * scaleFactor / unitScale;
                // Wrapped into 0..1607, which gives 48 steps of 33.5 units.
                if ((animPhase %= 1608) < 0) {
                    animPhase += 1608;
                }
                int spin;
                // For example, animPhase 1000 gives spin 29, which is frame 5 turned 180°.
                if ((spin = animPhase * 48 / 1608) < 12) {
                    // Ball frames start at 265 for computers below difficulty 3 and at 313
                    // otherwise.
                    drawFrame(g, (!isLinkPlay() && difficultyLevel < 3 ? 265 : 313) + spin, ballX, ballY, 3);
                } else {
                    // later quarters reuse the first twelve frames rotated
                    int transform = 0;
                    // Sprite transforms: 6 is TRANS_ROT270, 3 TRANS_ROT180 and 5 TRANS_ROT90.
                    if (spin >= 36) {
                        transform = 6;
                    } else if (spin >= 24) {
                        transform = 3;
                    } else if (spin >= 12) {
                        transform = 5;
                    }
                    int frame = (!isLinkPlay() && difficultyLevel < 3 ? 265 : 313) + spin % 12;
                    g.drawRegion(glyphImage(frame), 0, 0, glyphWidth(frame), glyphHeight(frame), transform, ballX, ballY, 3);
                }
            }
            if (crabLooks[side] != -1) {
                int wheelsFrame = -1;
                // After a point, or in link play once the ball is low, each car gets a fixed frame
                // chosen from the scores. The car on the ball's side gets 3 or 6, the other 0 or
                // 1.
                if (!isLinkPlay() && isPointOver() || isLinkPlay() &&
                    posY <= nearDistance * 3 / 2) {
                    if (posX / 5000 == side) {
                        wheelsFrame = gameMode != 1 && points[1 - side] < winningScore - 1 ||
                            gameMode == 1 && points[0] >= 5 ? 3 : 6;
                    } else {
                        wheelsFrame = gameMode != 1 && points[side] >= winningScore - 1 ? 0 : 1;
                    }
                }
                // Passes the ball's pixel position so the car's dots turn toward it.
                drawCrab(g, carStates[side][0] * scaleFactor / unitScale -
                    cameraOffset, screenBaseY - carStates[side][1] * scaleFactor /
                    unitScale, crabLooks[side], posX * scaleFactor / unitScale -
                    cameraOffset, screenBaseY - posY * scaleFactor / unitScale, wheelsFrame);
            }
            // Frames 125 and 126 hang from the barrier top with anchor 17, top-centre.
            drawFrame(g, side + 125, 5000 * scaleFactor / unitScale -
                cameraOffset, screenBaseY -
                netTop * scaleFactor / unitScale - 3, 17);
        }

        // Only one overlay is drawn, and the hint text appears only during play.
        if (screenState == 1) {
            MenuScreen.drawList(g, null, MenuScreen.items, MenuScreen.selectedItem);
            return;
        }
        if (screenState == 6) {
            drawHelpScreen(g);
            return;
        }
        if (screenState == 10) {
            drawPauseScreen(g);
            return;
        }
        if (screenState == 11) {
            drawResultScreen(g);
            return;
        }
        if (screenState != 0) {
            MenuScreen.drawTextScreen(g);
            return;
        }
        if (hintText != null) {
            g.setColor(0xffff00);
            drawText(g, hintText, width / 2, screenHeight / 2, 3, 1);
        }
    }

    /**
     * Width of config frame 38.
     */
    public static int crabDrawWidth() {
        return configData[230] & 0xff;
    }

    /**
     * Config frame 38's y offset plus its height, minus frame 26's y offset.
     */
    public static int crabDrawHeight() {
        return (configData[233] & 0xff) + (configData[231] & 0xff) -
            (configData[161] & 0xff);
    }

    /**
     * Draws a car centred at (x, y) from stacked config frames. carType is a mixed-radix code with
     * digit sizes spriteDims[0..3], choosing spriteSeed, the body and the wheel frame; wheelsFrame
     * ≥ 0 replaces the wheel digit. Two dots turn toward (playerX, playerY).
     */
    public static void drawCrab(Graphics g, int x, int y, int carType,
                               int playerX, int playerY, int wheelsFrame) {
        int frame = 33;
        // On screen 5 the base frame varies with world pixel x over frames 38 and up. A car above
        // ground level then picks a frame from 37 down to 34 by its height.
        if (screen == 5) {
            frame = 38 + (x + cameraOffset) % (configData.length / 6 - 38);
            if (y < screenBaseY - laneX * scaleFactor / unitScale) {
                int h = screenBaseY - laneX * scaleFactor / unitScale - y +
                    (configData[233] & 0xff) + (configData[231] & 0xff);
                // Stops at the first frame whose y offset plus height fits within h, or at 33.
                for (frame = 37; frame > 33 && h < (configData[frame * 6 + 5] & 0xff) +
                    (configData[frame * 6 + 3] & 0xff); frame--) {
                }
            }
        }
        // (x, y) is the centre of frame 0's box.
        int left = x - (configData[4] & 0xff) - (configData[2] & 0xff) / 2;
        int top = y - (configData[5] & 0xff) - (configData[3] & 0xff) / 2;
        // spriteSeed is static state that the drawFrame calls below depend on.
        spriteSeed = carType % spriteDims[0];

        drawFrame(g, frame, left, top);
        drawFrame(g, 0, left, top);
        drawFrame(g, 1, left, top);

        // With dims {4, 3, 4, 2}, carType 57 gives seed 1 and variant 14. The body is (2 << 2) + 4
        // % 4 = 8, and the wheel index 4 / 4 = 1 gives wheel frame 1.
        int variant = carType / spriteDims[0];
        int rest = variant / spriteDims[1];
        int bodyIndex = (variant % spriteDims[1] << 2) + rest % spriteDims[2];
        int wheelIndex = rest / spriteDims[2];

        drawFrame(g, (wheelsFrame < 0 ? wheelIndex % spriteDims[3] : wheelsFrame) + 26, left, top);

        // The back frame 2 + 2·body comes first and the front frame 3 + 2·body last, so the dots
        // sit between them.
        drawFrame(g, 2 + (bodyIndex << 1), left, top);

        // Angle from the dots' centre to (playerX, playerY).
        int lookAngle = angleOf(playerX - (left + (spriteTable[bodyIndex << 2] + spriteTable[(bodyIndex << 2) + 1]
                + spriteTable[(bodyIndex << 2) + 3]) / 2),
            playerY - (top + spriteTable[(bodyIndex << 2) + 2] + spriteTable[(bodyIndex << 2) + 3] / 2));

        for (int part = 0; part < 2; part++) {
            byte holeSize = spriteTable[(bodyIndex << 2) + 3];
            int dotX = left + (spriteTable[(bodyIndex << 2) + part] & 0xff);
            int dotY = top + spriteTable[(bodyIndex << 2) + 2];
            int dotSize;
            if ((dotSize = glyphWidth(189)) < holeSize) {
                // Divisor that lets the dot use the whole slack. Hole 9 and dot 5 give scale 2 +
                // 1024 / 5 = 206 and offset 4 · 256 / 206 = 4, so the dot's left edge moves
                // between 0 and 4.
                int scale = Math.min(256, 2 + (holeSize - dotSize << 8) / (holeSize - dotSize + 1));
                dotX += (holeSize + (holeSize - dotSize) * cosOf(lookAngle) / scale - dotSize) / 2;
                dotY += (holeSize + (holeSize - dotSize) * sinOf(lookAngle) / scale - dotSize) / 2;
            }
            drawFrame(g, 189, dotX, dotY, 20);
        }

        drawFrame(g, 2 + (bodyIndex << 1) + 1, left, top);
    }

    /**
     * Draws config frame frameId as glyph frameId + 190, at its record's offset from (localX,
     * localY), anchored top-left.
     */
    private static void drawFrame(Graphics g, int frameId, int localX, int localY) {
        drawFrame(g, frameId + 190,
            localX + (configData[frameId * 6 + 4] & 0xff),
            localY + (configData[frameId * 6 + 5] & 0xff), 20);
    }

    /**
     * Draws a column of rising bubbles. One starts every distance ms, rises half a screen per
     * second and sways left by up to 1 + startTime % delay pixels. Each bubble's start time fixes
     * its whole path, so it lines up from frame to frame.
     */
    public static void drawBubbles(Graphics g, int x, int y, int distance,
                                 int delay) {
        long millis = screen == 5 ? nowMillis : System.currentTimeMillis();
        // Walks back from the newest spawn time. Older bubbles are higher, and the loop ends at
        // the first one above the screen.
        long startTime = millis - millis % distance;

        while (true) {
            long age;
            // Each spawn is delayed by (startTime / distance % 7) fourteenths of an interval; a
            // bubble not yet started is skipped.
            if ((age = millis - startTime - startTime / distance % 7L * distance / 7L / 2L) >= 0L) {
                int drawY;
                if ((drawY = (int) (y - age * screenHeight / 2000L)) < -6) {
                    return;
                }
                int amplitude = (int) (1L + startTime % delay);
                // Triangle wave: the x shift moves between 0 and the amplitude at one unit per 17
                // to 39 ms, and the start time's parity picks the phase direction.
                drawFrame(g, 127,
                    x - (int) Math.abs(amplitude
                        - Math.abs(amplitude + age / (17L + startTime % 23L) * (startTime % 2L == 0L ? 1 : -1))
                        % (amplitude << 1)), drawY, 3);
            }
            startTime -= distance;
        }
    }

    // draws the image mirrored
    private static void drawFrame(Graphics g, Image imageSrc, int i,
                                  int j) {
        // Transform 2 is TRANS_MIRROR.
        g.drawRegion(imageSrc, 0, 0, imageSrc.getWidth(), imageSrc.getHeight(), 2,
            i, j, 20);
    }

    /**
     * Pixel drift of sky row k at time l: 0.5 to 3.5 pixels per second, faster nearer the top of
     * the band.
     */
    private static long shakeOffset(int k, long l) {
        int fogHeight = glyphHeight(110);
        return l * (50 + 300 * (fogHeight - (int) scoreRows[k + 1]) / fogHeight) / 1000L / 100L;
    }

    /**
     * Centred panel holding wrapped string 60, frame 83 + difficulty, and then string 53 +
     * difficulty.
     */
    private static void drawHelpScreen(Graphics g) {
        String[] lines = MenuScreen.wrapText(getString(60), width - 12, 1);
        int preHeaderLines = lines.length;

        lines = appendLines(lines,
            MenuScreen.wrapText(getString(53 + difficultyLevel), width - 12, 1));
        int totalHeight = metric(1) * lines.length +
            glyphHeight(83 + difficultyLevel);
        // The gap is the smaller of one line height and a sixth of the spare height. Four gaps are
        // used: above, on both sides of the frame, and below.
        int i = Math.min(metric(1), (screenHeight - 12 - totalHeight) / 6);
        totalHeight += i << 2;
        int maxWidth = 0;
        for (int j = 0; j < lines.length; j++) {
            maxWidth = Math.max(maxWidth, textWidth(lines[j], 1));
        }
        maxWidth =
            Math.max(maxWidth, glyphWidth(83 + difficultyLevel));
        // Side margin: the smaller of a tenth of the screen and a quarter of the spare width.
        int panWidth = maxWidth + Math.min(width / 10, (width - 12 - maxWidth) / 4);
        int left = screenHeight;
        left = (left - totalHeight) / 2;
        int x = width;
        drawPanel(g, (x - panWidth) / 2, left, panWidth, totalHeight);
        left += i;
        g.setColor(0xffffff);
        for (int r = 0; r < preHeaderLines; r++) {
            drawText(g, lines[r], width / 2, left, 17, 1);
            left += metric(1);
        }

        left += i;
        drawFrame(g, 83 + difficultyLevel, width / 2, left,
            17);
        left += glyphHeight(83 + difficultyLevel) + i;
        for (int r = preHeaderLines; r < lines.length; r++) {
            drawText(g, lines[r], width / 2, left, 17, 1);
            left += metric(1);
        }
    }

    /**
     * Same layout as drawHelpScreen, with frame 90 + saveData[7]. When selectedItem holds a rank
     * from recordScore, string 97 with rank + 1 is added.
     */
    private static void drawPauseScreen(Graphics g) {
        int helpGlyph = 90 + saveData[7];
        String[] lines = MenuScreen.wrapText(getString(52), width - 12, 1);
        int r = lines.length;
        if (MenuScreen.selectedItem >= 0) {
            lines = appendLines(lines,
                MenuScreen.wrapText(MenuScreen.replaceAllWithInt(getString(97), "<>",
                    MenuScreen.selectedItem + 1), width - 12, 1));
        }
        int totalHeight = metric(1) * lines.length + glyphHeight(helpGlyph);
        int i = Math.min(metric(1), (screenHeight - 12 - totalHeight) / 6);
        totalHeight += i << 2;
        int maxWidth = 0;
        for (int j = 0; j < lines.length; j++) {
            maxWidth = Math.max(maxWidth, textWidth(lines[j], 1));
        }
        maxWidth = Math.max(maxWidth, glyphWidth(helpGlyph));
        int panWidth = maxWidth + Math.min(width / 10, (width - 12 - maxWidth) / 4);
        int left = screenHeight;
        left = (left - totalHeight) / 2;
        int x = width;
        drawPanel(g, (x - panWidth) / 2, left, panWidth, totalHeight);
        left += i;
        g.setColor(0xffffff);
        for (int p = 0; p < r; p++) {
            drawText(g, lines[p], width / 2, left, 17, 1);
            left += metric(1);
        }

        left += i;
        drawFrame(g, helpGlyph, width / 2, left, 17);
        left += glyphHeight(helpGlyph) + i;
        for (int p = r; p < lines.length; p++) {
            drawText(g, lines[p], width / 2, left, 17, 1);
            left += metric(1);
        }
    }

    /**
     * Panel sized to hold frames 96 and up at their offsets: a title (96 or 97), then one frame
     * per level up to the current one.
     */
    private static void drawResultScreen(Graphics g) {
        if (resultData == null) {
            resultData = loadBytes(9);
        }
        int maxWidth = 0;
        int maxHeight = 0;
        for (int j = 0; j < resultData.length / 2; j++) {
            maxWidth = Math.max(glyphWidth(j + 96) +
                (resultData[j << 1] & 0xff), maxWidth);
            maxHeight = Math.max(glyphHeight(j + 96) +
                (resultData[(j << 1) + 1] & 0xff), maxHeight);
        }

        int top = (screenHeight - maxHeight) / 2;
        int left = (width - maxWidth) / 2;
        int title;
        drawPanel(g, left, top, maxWidth, maxHeight);
        // At the last level the title changes after 3500 ms.
        if (difficultyLevel == 6 && screenTimer >= 3500) {
            title = 1;
        } else {
            title = 0;
        }
        drawFrame(g, title + 96,
            left + (resultData[title << 1] & 0xff), top +
                (resultData[(title << 1) + 1] & 0xff), 20);

        // the newest entry blinks for a while
        for (int j = 2; j <= 2 + difficultyLevel; j++) {
            // The newest entry blinks on odd half-seconds until screenTimer reaches 3000.
            if (j < 2 + difficultyLevel || screenTimer >= 3000 || screenTimer / 500 % 2 == 1) {
                drawFrame(g, j + 96, left +
                    (resultData[j << 1] & 0xff), top +
                    (resultData[(j << 1) + 1] & 0xff), 20);
            }
        }
    }

    /**
     * During play outside link play, the soft key opens the in-game menu.
     */
    public static void handleSoftKey() {
        if (!isLinkPlay() && screenState == 0) {
            changeState(201);
        }
    }

    /**
     * Sets the soft key labels for play, the menu and panels 6 and 10; other screens keep what
     * MenuScreen set.
     */
    private static void updateSoftkeys() {
        if (screenState == 0) {
            setSoftKeys(-1, 12);
            return;
        }
        if (screenState == 1) {
            // The left key is blank while no menu item is selected.
            setSoftKeys(MenuScreen.selectedItem < 0 ? -1 : 9, 7);
            return;
        }
        if (screenState == 6 || screenState == 10) {
            setSoftKeys(10, -1);
        }
    }

    /**
     * Applies a state command and returns false for unknown codes.
     */
    public static boolean changeState(int state) {
        switch (state) {
            case 200:
                screenState = 0;
                updateSoftkeys();
                return true;
            // Builds the in-game menu: string 25, the sound label and string 28.
            case 201:
                MenuScreen.items =
                    (new String[]{
                        getString(25), getString(saveData[0] != 0 ? 22 : 21),
                        getString(28)
                    });
                MenuScreen.selectedItem = 0;
                MenuScreen.scrollOffset = MenuScreen.scrollTarget = 0;
                screenState = 1;
                updateSoftkeys();
                return true;
            // Leaves the match. In link play it first tells the peer.
            case 202:
                if (isLinkPlay()) {
                    try {
                        // These eight bytes read back as the long −2, which the peer's syncNetwork
                        // treats as leaving.
                        BluetoothLink.writeBytes(new byte[]{
                            -1, -1, -1, -1, -1, -1, -1, -2
                        });
                        // Waits 100 ms before disconnecting; failures of the write or the wait are
                        // ignored.
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                    BluetoothLink.disconnect();
                }
                nextScreen = hasUpsell() ? 41 : 4;
                return true;
            // Restarts: a new match alone, or back to the start screen in link play.
            case 203:
                if (isLinkPlay()) {
                    showScreen(4);
                } else {
                    resetMatch();
                }
                return true;
            // Lost link. It does nothing while a screen change is pending or screen 5 is up. An
            // unfinished match goes to screen 35; otherwise the end message with link text is
            // shown.
            case 204:
                if (nextScreen < 0 && screenState != 5) {
                    if (screenState != 3 && !isMatchOver()) {
                        nextScreen = 35;
                    } else {
                        showScreen(5);
                    }
                }
                return true;
            case 205:
                showScreen(8);
                return true;
            // Level done. saveData[6] counts levels; after the last level the score is recorded
            // and screen 9 follows.
            case 206:
                saveData[6]++;
                if (difficultyLevel >= 6) {
                    saveData[6] = 0;
                    MenuScreen.selectedItem = recordScore();
                    showScreen(9);
                } else if (saveData[6] > upsellCount()) {
                    saveData[6] = 0;
                    nextScreen = 41;
                } else {
                    nextScreen = 40;
                }
                // The total carries over to the next level; after the last one the corner score
                // already holds it.
                if (difficultyLevel < 6) {
                    storeValue(scoreValue(), 8);
                }
                saveProgress();
                return true;
            case 207:
                showScreen(10);
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens screen screenId. Keyed screens get their string and key-to-state pairs, 3 and 5 get a
     * composed end message, and screenState always becomes screenId.
     */
    private static void showScreen(int screenId) {
        if (screenId == 2) {
            MenuScreen.showKeyedScreen(-1, 72, 16, 201, 15, 202);
        }
        if (screenId == 4) {
            MenuScreen.showKeyedScreen(-1, 91, -1, -1, 11, 202);
        }
        if (screenId == 7) {
            MenuScreen.showKeyedScreen(-1, 94, 10, 205, -1, -1);
        }
        if (screenId == 9) {
            MenuScreen.showKeyedScreen(-1, 76, 10, 207, -1, -1);
        }
        if (screenId == 8) {
            screenTimer = 0;
            MenuScreen.showKeyedScreen(-1, 77, 10, 200, -1, -1);
        }
        // Screens 3 and 5 share one message: string 26, then either rank and score or a won/lost
        // line with a score such as 11:7.
        if (screenId == 3 || screenId == 5) {
            String msg = getString(26) + "\n\n";
            if (screenState != 4 && isMatchOver()) {
                // Rank and score appear in mode 1 always, and in mode 0 only when the player's
                // points are at least the other car's.
                if (gameMode <= 1 && (gameMode != 0 || points[playerIndex] >= points[1 - playerIndex])) {
                    int tScore = scoreValue();
                    int tPlace;
                    if ((tPlace = recordScore()) >= 0) {
                        msg = msg +
                            MenuScreen.replaceAllWithInt(getString(97), "<>", tPlace + 1) +
                            "\n\n";
                    }
                    msg = msg +
                        MenuScreen.replaceAllWithInt(getString(87), "<>", tScore) + "\n";
                } else {
                    // Otherwise string 85 if the local car leads and 86 if not, with the local
                    // score first.
                    String report =
                        MenuScreen.replaceAll(getString(points[playerIndex] > points[1 - playerIndex] ?
                                85 : 86),
                            "<>", "" + points[playerIndex] + ":" + points[1 - playerIndex]);
                    msg = msg + report + "\n";
                }
            }

            // Screen 3 offers play again (203) or quit (202). Screen 5 drops the link and offers
            // only quit.
            if (screenId != 5) {
                MenuScreen.showScreen(null, msg + getString(88), 10,
                    203, 11, 202);
            } else {
                BluetoothLink.disconnect();
                MenuScreen.showScreen(null, msg +
                    getString(89), -1, -1, 8, 202);
            }
        }
        screenState = screenId;
        if (screenId == 6) {
            updateSoftkeys();
        }
    }

    /**
     * Inserts scoreValue into a five-entry table of four-byte values at offset 12 (mode 1) or 32.
     * Returns the rank 0..4, or −1 if the score does not qualify; a tie stays below the older
     * entry.
     */
    private static int recordScore() {
        int i = scoreValue();
        int id = 5;
        int offset = gameMode == 1 ? 12 : 32;
        // For example, with 900, 800, 700, 600, 500 and a score of 750, id stops at 2. Then 700
        // and 600 move down, 500 drops out and 750 goes to slot 2.
        while (id > 0 && i > valueAt(offset + ((id - 1) << 2))) {
            id--;
        }
        if (id < 5) {
            for (int j = 3; j >= id; j--) {
                storeValue(valueAt(offset + (j << 2)), offset + ((j + 1) << 2));
            }

            storeValue(i, offset + (id << 2));
            // Level play also shifts one byte per entry at saveData[52..56] and stores saveData[7]
            // beside the new score.
            if (gameMode == 0) {
                for (int k = 3; k >= id; k--) {
                    saveData[k + 52 + 1] = saveData[k + 52];
                }
                saveData[id + 52] = saveData[7];
            }
            saveProgress();
            return id;
        }
        return -1;
    }

    /**
     * True when the ball centre is more than 250 into car i's half.
     */
    private static boolean isBallOnSide(int i) {
        if (i == 0) {
            if (posX < 5000 - nearDistance / 2) {
                return true;
            }
            return false;
        }
        if (posX > 5000 + nearDistance / 2) {
            return true;
        }
        return false;
    }

    /**
     * Reads all queued peer packets and merges them into local state. Returns the part of delta
     * the main step should still simulate.
     */
    private int syncNetwork(int delta) {
        if (screenState == 5) {
            return delta;
        }
        try {
            byte[] rawdata;
            // With no data, 1500 ms of silence counts as a lost link, except on screens 3 and 4.
            if ((rawdata = BluetoothLink.readBytes()) == null || rawdata.length == 0) {
                if (nowMillis > lastPacketMillis + 1500L &&
                    screenState != 4 && screenState != 3) {
                    changeState(204);
                }
                return delta;
            }

            lastPacketMillis = nowMillis;
            DataInputStream in =
                new DataInputStream(new ByteArrayInputStream(rawdata));
            boolean[] flags = null;
            long minT = 0L;
            long packetT = 0L;
            // The buffer may hold several packets; each state packet overwrites the one before, so
            // the newest wins.
            while (in.available() > 0) {
                long time;
                // −1 is a look packet. Player 1 restarts the match; player 0 marks the state dirty
                // so it answers with its own look.
                if ((time = in.readLong()) == -1L) {
                    if (playerIndex == 1) {
                        resetMatch();
                    } else {
                        dirty = true;
                    }
                    crabLooks[1 - playerIndex] = in.readInt();
                    continue;
                }
                // −2 means the peer has left.
                if (time == -2L) {
                    showScreen(5);
                    continue;
                }
                packetT = time;
                // syncBase only grows. As a peer send time minus a later local time, it falls
                // short of the clock offset by the travel time.
                syncBase = Math.max(syncBase, packetT - nowMillis);
                // The peer's syncBase, negated, bounds the offset from above by the peer's travel
                // time. If the two bounds disagree, or are more than 1000 ms apart, both restart
                // from this packet.
                minT = -in.readLong();
                if (minT < syncBase || minT > syncBase + 1000L) {
                    minT = syncBase = packetT - nowMillis;
                }
                // The peer's count minus the local count, for each car.
                int[] pointsDiff = new int[2];
                for (int k = 0; k < 2; k++) {
                    pointsDiff[k] = in.readByte() - points[k];
                }

                // On the start screen a 0:0 packet means the peer is in a fresh match, so this
                // side starts one too.
                if (screenState == 4 && points[0] + pointsDiff[0] == 0 && points[1] + pointsDiff[1] == 0) {
                    resetMatch();
                }

                // The peer has counted a point for the local car. The point closes here as a local
                // win, and countdown drops below 2000 so tick does not count it again.
                if (pointsDiff[playerIndex] > 0) {
                    steerDir = 4 * (1 - 2 * playerIndex);
                    chasing = false;
                    // The other car's count is not taken from the same packet.
                    pointsDiff[1 - playerIndex] = 0;
                    countdown = Math.min(countdown, 1999);
                    points[playerIndex] += pointsDiff[playerIndex];
                    if (isMatchOver()) {
                        playCue(4);
                    } else {
                        playCue(2);
                    }
                }
                // Rows whose state this packet sets: row 0 is the ball, rows 1 and 2 are cars 0
                // and 1.
                flags = (new boolean[]{
                    false, false, false
                });
                // The ball is taken from the peer only when this side does not own it and the peer
                // is not behind on the other car's points.
                if (!chasing && pointsDiff[1 - playerIndex] >= 0) {
                    flags[0] = true;
                    posX = in.readShort();
                    posY = in.readShort();
                    accelRate = in.readShort();
                    velocity = in.readShort();
                    // chasing means the ball is on this player's half, so this peer simulates it
                    // and ignores remote ball data. It clears in moveBodies once the ball is over
                    // the other half.
                    if (isBallOnSide(playerIndex)) {
                        chasing = true;
                        // If a point countdown is still running, the received ball is replaced at
                        // once by a serve over the local car.
                        if (countdown < 2000) {
                            placeForServe(playerIndex);
                        }
                    }
                    // When the ball is over the peer's half and moving further in while steerDir
                    // counts local touches, the count restarts.
                    if (isBallOnSide(1 - playerIndex) && (1 - 2 * playerIndex) * steerDir < 0 &&
                        (1 - 2 * playerIndex) * accelRate > 0) {
                        steerDir = 0;
                    }
                } else {
                    // Skips the four ball shorts.
                    in.read(new byte[8]);
                }
                for (int k = 0; k < 4; k++) {
                    carStates[1 - playerIndex][k] = in.readShort();
                }

                // Row 2 − playerIndex of moveBodies' vec is the remote car (row 0 is the ball, rows
                // 1 and 2 are cars 0 and 1).
                flags[2 - playerIndex] = true;
            }
            // The packet's send moment on the local clock, using the mean of the two offset
            // bounds, but never later than now.
            if (packetT > 0L) {
                long syncTime = Math.min(packetT -
                    (syncBase +
                        minT) / 2L, nowMillis);
                // For a packet older than the start of this tick, the peer's bodies are first run
                // forward to the tick start; the main step then advances everything.
                if (syncTime < nowMillis - delta) {
                    applyGravity((int) (nowMillis - delta - syncTime),
                        flags);
                    moveBodies((int) (nowMillis - delta - syncTime), flags);
                }
                // For a newer packet, the other bodies run up to syncTime and only the rest is
                // left. For example, with tick start 1000, now 1030 and syncTime 1020, the others
                // advance 20 ms and delta becomes 10.
                if (syncTime > nowMillis - delta) {
                    for (int k = 0; k < 3; k++) {
                        flags[k] = !flags[k];
                    }

                    applyGravity((int) (syncTime - (nowMillis - delta)),
                        flags);
                    moveBodies((int) (syncTime - (nowMillis - delta)),
                        flags);
                    delta = (int) (nowMillis - syncTime);
                }
            }
        } catch (Exception ex) {
            // Any read or parse failure counts as a lost link.
            changeState(204);
        }
        return delta;
    }


}
