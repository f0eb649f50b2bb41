/*
 * Animates one player's token along a shared Vector of PieceRing cells and draws it. A move begins
 * with setDelay: update counts the delay down, then fills pendingMoves with the cells to visit. On
 * each later tick update either plays one queued MoveStep frame from pendingSteps or, when none
 * remain, hands the next hop to AppResources.applyMove and moves the piece's ring membership.
 * Landing frames trigger capture checks, which can queue a held finish frame or a burst of arrow
 * frames, or send this piece back to its start. draw renders the token, capture marker, arrow and
 * badges from the fields update leaves behind, and records the hit area that hitTest uses.
 */
package com.hk.quaralia.android.games.ludo.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.hk.quaralia.android.games.ludo.board.PieceRing;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

public final class PlayerPiece implements Piece {

    /**
     * 0 draws the token rotated into an offscreen square bitmap, 1 swaps between the original and
     * a mirrored copy, and other values use the bitmap as given.
     */
    private int renderMode;
    private Paint paint;
    private Vector pieces;
    private Bitmap baseBitmap;
    private Bitmap currentBitmap;
    private Bitmap flippedBitmap;
    private Bitmap[] markerImages;
    /**
     * Set to 1 when a move starts or by markMoving, 4 by sendHome, and 5 when a hop from the
     * path's last cell back to the start is queued.
     */
    private int state = 0;
    /**
     * Smallest hit area, 115 by 115 board units, used when the bitmap is smaller.
     */
    private Rect minBounds = new Rect(0, 0, 115, 115);
    private int angle = 0;
    /**
     * Angle the offscreen image was last drawn at; draw redraws only when angle differs, so -1
     * forces the first redraw.
     */
    private int lastAngle = -1;
    /**
     * Image shown in render mode 1: 1 is the base bitmap, 2 the flipped one, and 0 means neither
     * has been chosen yet.
     */
    private int imageMode = 0;
    private float scaleX = 1f;
    private float scaleY = 1f;

    private Matrix rotationMatrix;
    private Canvas offscreenCanvas;
    /**
     * Places the base bitmap inside the square canvas so that both share a centre.
     */
    private int offsetX;
    private int offsetY;
    private Rect pieceRect = new Rect();
    private Rect tmpRect = new Rect();
    private Rect hitRect = new Rect();
    private Rect drawRect = new Rect();
    private Rect clipRect = new Rect();

    /**
     * Animation frames, one consumed per update tick from index 0; the same object may appear many
     * times in a row.
     */
    private Vector pendingSteps = new Vector();
    /**
     * Cells still to visit. Before a hop, element 0 is the source and element 1 the destination;
     * once the hop is queued the source is removed, so element 0 is the cell being reached.
     */
    private Vector pendingMoves = new Vector();
    /**
     * Mode passed to applyMove and addPiece for the next hop; reset to 0 after each hop is queued.
     */
    private int moveMode = 0;

    private MoveStep currentStep = null;
    /**
     * True from the first landing frame that meets an opposing piece until a frame of another type
     * plays.
     */
    private boolean capturing = false;
    private int captureFrames = 0;
    private int captures = 0;

    private Vector path;

    private int homeIndex, x, y, pathIndex, startIndex, quadrant;

    private int delayTicks, extraSteps;
    private PieceListener listener = null;
    private boolean highlighted = false;

    private boolean selected = false;

    /**
     * Filled by burst frames and drained by takeBonusCount.
     */
    private int bonusCount;
    /**
     * Once true, captures by player 0's pid 0 piece use burst kind 4; re-rolled with even odds for
     * player 0 at each move end that has a listener.
     */
    private boolean boosted;
    private Profile profile = null;
    /**
     * pid taken from the profile's moveLog on a kind 6 burst; -1 when none is waiting.
     */
    private int pendingCapturedPid = -1;
    private int playerIndex;
    private int pid;

    private Bitmap[] arrowImages;

    /**
     * Short form for a piece with no profile, arrow or marker images, using player, pid and start
     * index 0 in render mode 0.
     */
    public PlayerPiece(int homeIndex, Bitmap bitmap, Vector path,
                       Vector pieces, Paint paint) {
        this(null, 0, 0, homeIndex, bitmap, 0, path, pieces, null, null, paint, 0);
    }

    /**
     * The path must hold a PieceRing at startIndex, because the angle and position are read from
     * it; x and y use slot mode 3, the same mode moveTo passes to addPiece.
     */
    public PlayerPiece(Profile profile, int playerIndex, int pid, int homeIndex, Bitmap bitmap, int startIndex,
                       Vector path, Vector pieces, Bitmap[] images, Bitmap[] markerImages,
                       Paint paint, int renderMode) {
        this.profile = profile;
        this.playerIndex = playerIndex;
        this.homeIndex = homeIndex;
        this.pathIndex = startIndex;
        this.startIndex = startIndex;
        this.path = path;
        this.angle = ((PieceRing) path.elementAt(startIndex)).getAngle();
        this.pieces = pieces;
        this.markerImages = markerImages;
        // Integer division gives the quadrant: an angle of 135 gives (135 - 45) / 90 = 1, and 315
        // gives 3.
        this.quadrant = (this.angle - 45) / 90;
        this.paint = paint;
        this.renderMode = renderMode;
        this.pid = pid;

        this.rotationMatrix = new Matrix();

        this.baseBitmap = bitmap;
        this.currentBitmap = bitmap;

        if (this.renderMode == 1) {
            // mirrored copy used instead of rotating
            this.rotationMatrix.reset();
            this.rotationMatrix.preScale(-1f, 1f);
            this.flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), this.rotationMatrix, true);
        } else if (this.renderMode == 0) {
            // square canvas large enough to hold the bitmap at any rotation
            int i = (int) Math.sqrt(Math.pow(bitmap.getWidth(), 2.0)
                    + Math.pow(bitmap.getHeight(), 2.0));
            // The side is the diagonal, rounded down: a 60 by 80 bitmap gives 100, so offsetX is
            // 20 and offsetY is 10.
            this.currentBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
            this.offscreenCanvas = new Canvas(this.currentBitmap);
            this.offsetX = (this.currentBitmap.getWidth() - bitmap.getWidth()) / 2;
            this.offsetY = (this.currentBitmap.getHeight() - bitmap.getHeight()) / 2;
            this.offscreenCanvas.drawBitmap(bitmap, this.offsetX, this.offsetY, paint);
        }

        this.x = ((PieceRing) path.elementAt(startIndex)).xOffset(3, this);
        this.y = ((PieceRing) path.elementAt(startIndex)).yOffset(3, this);

        // pieceRect is centred on the starting position and sized to the unrotated bitmap;
        // setPosition keeps it in step.
        int w = this.baseBitmap.getWidth() / 2;
        int h = this.baseBitmap.getHeight() / 2;
        this.pieceRect.left = this.x - w;
        this.pieceRect.top = this.y - h;
        this.pieceRect.bottom = (this.pieceRect.top + this.baseBitmap.getHeight());
        this.pieceRect.right = (this.pieceRect.left + this.baseBitmap.getWidth());

        this.arrowImages = images;
    }

    /**
     * Inserts the same MoveStep object finishSteps times at the front. The piece therefore holds
     * this frame, showing arrow kind 2, for that many ticks. At 60 frames per second that is 30 *
     * 60 / 40 = 45 ticks; it is never below 30.
     */
    private void queueFinish(MoveStep next) {
        next.arrowX = next.x;
        next.arrowY = next.y;
        next.kind = 2;

        int finishSteps = Math.max(30, (int) (30 * AppResources.framesPerSecond / 40f));
        for (int i = 0; i < finishSteps; i++) {
            pendingSteps.insertElementAt(next, 0);
        }
    }

    /**
     * Appends frames copied from anchor, each of type 4 so update treats them as non-landing
     * frames, with the arrow growing in over the first half. Kind 4 becomes 5 half the time when
     * AppResources.UNLOCKED is set.
     */
    private void queueBurst(MoveStep anchor, int burstKind) {
        if (burstKind == 4 && AppResources.UNLOCKED && (int) (Math.random() * 2.0D) == 0) {
            burstKind = 5;
        }

        // Same count as queueFinish, so 45 frames at 60 frames per second.
        int frames = Math.max(30, (int) (30 * AppResources.framesPerSecond / 40f));
        for (int i = 0; i < frames; i++) {
            MoveStep frame = new MoveStep(anchor.rotation, anchor.x, anchor.y, anchor.scaleX, anchor.scaleY, anchor.type);
            frame.type = 4;
            frame.kind = burstKind;
            frame.arrowX = anchor.x;
            frame.arrowY = anchor.y;
            // Scale is 0.3 + (i + 1) / (frames / 2), capped at 1: with 45 frames the first frame
            // is about 0.34 and the cap is reached at i = 15.
            frame.arrowScaleX = 1.0f * Math.min(1.0f, 0.3f + (i + 1) / (frames / 2.0f));
            frame.arrowScaleY = 1.0f * Math.min(1.0f, 0.3f + (i + 1) / (frames / 2.0f));

            // Only the first frame plays the burst sound; kind 4 adds 1 bonus and kind 5 adds 2,
            // kind 6 adds none, and kind 3 neither sounds nor adds.
            if (i == 0 && burstKind == 4) {
                frame.marker = AppResources.SoundPlayer.soundBurst;
                bonusCount += 1;
            } else if (i == 0 && burstKind == 5) {
                frame.marker = AppResources.SoundPlayer.soundBurst;
                bonusCount += 2;
            } else if (i == 0 && burstKind == 6) {
                frame.marker = AppResources.SoundPlayer.soundBurst;
            }

            // Appended after every frame already queued, so the burst plays after the finish hold
            // and the rest of the hop.
            pendingSteps.add(frame);
        }
    }

    public final void setCaptures(int captures) {
        this.captures = captures;
    }

    /**
     * Predicts where a move of steps lands without changing state. A piece below index 4 lands on
     * 4. Past 60 it bounces: from 58 with 5 steps, 63 becomes 60 - 3 = 57. Exactly 60 maps to
     * startIndex. Landing on an index with (index - 2) % 4 == 0 whose ring allSameTeam accepts
     * jumps ahead: 18 becomes 22, 22 becomes 34 and then 38, and 54 or above stays put.
     */
    public final int targetIndex(int steps) {
        int result = 4;
        if (pathIndex >= 4) {
            result = pathIndex + steps;
            if (result > 60) {
                result -= 60;
                result = 60 - result;
            } else if (result == 60) {
                result = startIndex;
            } else {
                PieceRing ring = (PieceRing) path.elementAt(result);
                if ((result - 2) % 4 == 0 && ring.allSameTeam(this)) {
                    if (result == 22) {
                        result = 34;
                    }
                    if (result < 54) {
                        result += 4;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Jumps straight to index i with no animation: leaves the current ring, takes position and
     * angle from the new one, then joins it with slot mode 3. Index 54 turns the piece a further
     * 90 degrees.
     */
    public final void moveTo(int i) {
        ((PieceRing) path.elementAt(pathIndex)).removePiece(this);
        pathIndex = i;
        x = ((PieceRing) path.elementAt(i)).xOffset(3, this);
        y = ((PieceRing) path.elementAt(i)).yOffset(3, this);
        angle = ((PieceRing) path.elementAt(i)).getAngle();

        if (i == 54) {
            angle += 90;
        }
        ((PieceRing) path.elementAt(i)).addPiece(this, pieces, 3);
    }

    /**
     * Refreshes currentBitmap for the current angle, then draws the capture marker, the token, the
     * current step's arrow, the capture-count badge and the highlight in that order, and last
     * stores the hit area. An alpha of 255 lets the capture marker fade on its own; any other
     * alpha is applied to every layer.
     */
    public final synchronized void draw(Canvas canvas, Rect bounds, float scale, int alpha) {
        // A multiple of 360 draws the bitmap with no matrix; both mode 0 branches skip the redraw
        // when the angle has not changed since the last call.
        if (angle % 360 == 0 && renderMode == 0) {
            if (angle != lastAngle) {
                lastAngle = angle;
                currentBitmap.eraseColor(0x00000000);
                offscreenCanvas.setMatrix(null);
                offscreenCanvas.drawBitmap(baseBitmap, offsetX, offsetY, paint);
            }
        } else if (renderMode == 0) {
            if (angle != lastAngle) {
                lastAngle = angle;
                currentBitmap.eraseColor(0x00000000);
                // Rotation is about the base bitmap's centre inside the canvas, which is why the
                // canvas is as wide as the bitmap's diagonal.
                rotationMatrix.setRotate(angle, offsetX + baseBitmap.getWidth() / 2, offsetY + baseBitmap.getHeight() / 2);
                offscreenCanvas.setMatrix(rotationMatrix);
                offscreenCanvas.drawBitmap(baseBitmap, offsetX, offsetY, paint);
            }
        } else if (renderMode == 1 && getCurrentCell() != null) {
            lastAngle = angle;
            int mode = 1;

            // Angles strictly between 0 and 180, or a multiple of 180 on a cell whose base angle
            // is 2, show the flipped copy; 90 flips, 270 does not.
            if ((angle > 0 && angle < 180)
                    || (angle % 180 == 0 && getCurrentCell().getBaseAngle() == 2)) {
                mode = 2;
            }

            // Quadrant 0 pieces past index 54 use the base image whatever their angle.
            if (quadrant == 0 && pathIndex > 54) {
                mode = 1;
            }

            // Only the reference is swapped, and only on change; nothing is redrawn in this mode.
            if (imageMode != mode) {
                if (mode == 1) {
                    currentBitmap = baseBitmap;
                } else {
                    currentBitmap = flippedBitmap;
                }
                imageMode = mode;
            }
        }

        if (capturing && markerImages != null) {
            // Marker scale goes from 0.8 at captureFrames 1 to 1.2 from captureFrames 5. Alpha
            // fades to 0 by captureFrames 30; captureFrames 15 gives 128. An explicit alpha
            // overrides the fade.
            float highlightScale = 0.7f + Math.min(0.5f, captureFrames / 10f);
            int highlightAlpha = 255 - Math.min(255, (int) (255f * captureFrames / 30f));

            AppResources.drawBitmap(this.markerImages[0], x, y, canvas, bounds, scale,
                    highlightScale, highlightScale, alpha != 255 ? alpha : highlightAlpha,
                    drawRect, clipRect, hitRect, paint);
        }

        AppResources.drawBitmap(currentBitmap, x, y, canvas, bounds, scale, scaleX, scaleY,
                alpha != 255 ? alpha : 255, drawRect, clipRect, hitRect, paint);

        // Kind -1, the MoveStep default, shows no arrow; any other kind indexes arrowImages.
        if (currentStep != null && currentStep.kind >= 0) {
            int arrowOffsetY = 0;

            // For a mode 0 piece turned between 120 and 250 degrees, the arrow moves to the other
            // side of the token.
            int offsetDirection = angle >= 120 && angle <= 250 && renderMode == 0 ? -1 : 1;

            if (!currentStep.skipOffset && arrowImages != null) {
                // Half the scaled token height plus a quarter of the scaled arrow height: a 100
                // high token and a 40 high arrow at scale 1 give 50 + 10 = 60, so the arrow is
                // drawn 60 above, or 60 below when flipped.
                arrowOffsetY = ((int) (currentBitmap.getHeight() / 2 * scaleY) + (int) (arrowImages[currentStep.kind].getHeight() / 4 * currentStep.arrowScaleY)) * offsetDirection;
            }

            if (arrowImages != null) {
                AppResources.drawBitmap(arrowImages[currentStep.kind], currentStep.arrowX,
                        currentStep.arrowY - arrowOffsetY, canvas, bounds, scale, currentStep.arrowScaleX,
                        currentStep.arrowScaleY, alpha != 255 ? alpha : 255, drawRect, clipRect, hitRect, paint);
            }
        }

        // The capture-count badge shows only while the piece sits on its start cell.
        if (pathIndex == startIndex && captures > 0 && markerImages != null) {
            int offsetX = -20;

            // The badge sits 20 units up and 20 to the left, moved to the right for quadrant 3,
            // for quadrant 1 in mode 0 and for quadrant 2 in mode 1.
            switch (quadrant) {
                case 1:
                    if (renderMode == 0) {
                        offsetX = 20;
                    }
                    break;

                case 2:
                    if (renderMode == 1) {
                        offsetX = 20;
                    }
                    break;

                case 3:
                    offsetX = 20;
                    break;

                default:
                    offsetX = -20;
                    break;
            }

            AppResources.drawBitmap(markerImages[1], x + offsetX, y - 20, canvas, bounds, scale, 1f, 1f,
                    alpha != 255 ? alpha : 255, drawRect, clipRect, hitRect, paint);
        }

        // Uses the same marker image as the badge, centred on the piece.
        if (highlighted) {
            AppResources.drawBitmap(markerImages[1], x, y, canvas, bounds, scale, 1f, 1f,
                    alpha != 255 ? alpha : 255, drawRect, clipRect, hitRect, paint);
        }

        // The hit box is centred on the piece and is at least minBounds in size, so a 60 by 80
        // token still gets 115 by 115.
        drawRect.left = x - (Math.max(minBounds.width(), baseBitmap.getWidth()) / 2);
        drawRect.top = y - (Math.max(minBounds.height(), baseBitmap.getHeight()) / 2);
        drawRect.right = drawRect.left + Math.max(minBounds.width(), baseBitmap.getWidth());
        drawRect.bottom = drawRect.top + Math.max(minBounds.height(), baseBitmap.getHeight());

        // Converts board units to screen pixels by subtracting the view origin and multiplying by
        // scale; hitTest compares against this, so it reflects the last draw.
        hitRect.left = (int) ((drawRect.left - bounds.left) * scale);
        hitRect.top = (int) ((drawRect.top - bounds.top) * scale);
        hitRect.right = (int) (drawRect.width() * scale) + hitRect.left;
        hitRect.bottom = (int) (drawRect.height() * scale) + hitRect.top;
    }

    public final void setListener(PieceListener listener) {
        this.listener = listener;
    }

    /**
     * Full alpha lets the capture marker fade on its own schedule.
     */
    @Override
    public final synchronized void draw(Canvas canvas,
                                        Rect rect, float scale) {
        draw(canvas, rect, scale, 255);
    }

    /**
     * Recycles the bitmaps and drops queued cells and frames; draw and setPosition read these
     * bitmaps, so neither should run afterwards. In mode 1 currentBitmap can be the same object as
     * baseBitmap or flippedBitmap, and the isRecycled checks skip a bitmap already recycled
     * through it.
     */
    @Override
    public final void release() {
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
            currentBitmap = null;
        }

        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            baseBitmap.recycle();
            baseBitmap = null;
        }

        if (flippedBitmap != null && !flippedBitmap.isRecycled()) {
            flippedBitmap.recycle();
            flippedBitmap = null;
        }

        pendingSteps.clear();
        pendingMoves.clear();
    }

    /**
     * Call once per frame: the delay is handled first, then either one frame from pendingSteps
     * plays or, when none remain, the next hop from pendingMoves is queued.
     */
    @Override
    public final void update() {
        // The route is built only when the delay ends on a tick with no pending cells, so a delay
        // set mid-move adds no second route.
        if (this.delayTicks > 0) {
            this.delayTicks -= 1;
            if ((this.delayTicks == 0) && (pendingMoves.size() == 0)) {
                PieceRing obj;
                state = 1;

                if (listener != null) {
                    listener.onMoveStart(this);
                }

                // Moves this piece to the end of the shared pieces vector, but only if it was
                // already in it.
                if (pieces.remove(this)) {
                    pieces.add(this);
                }

                if (pathIndex >= 4) {
                    int i = pathIndex;
                    obj = null;
                    // Runs from pathIndex to pathIndex + extraSteps, so the current cell comes
                    // first and extraSteps hops follow.
                    for (; i <= pathIndex + extraSteps; i++) {
                        // For the bounce, with 61 cells, i = 61 maps to 61 - 0 - 2 = 59 and i = 62
                        // maps to 58.
                        if (i < path.size()) {
                            obj = (PieceRing) path.elementAt(i);
                        } else {
                            // past the end of the path: bounce back
                            obj = (PieceRing) path.elementAt(path.size() - (i % path.size()) - 2);
                        }
                        pendingMoves.add(obj);
                    }
                    // obj is the last counted cell: a path end adds a hop to the start cell, and a
                    // same-team cell with (index - 2) % 4 == 0 adds a jump, through two parent
                    // rings from index 22 or four cells ahead below 54.
                    int cellIndex = path.indexOf(obj);

                    if (obj == path.lastElement()) {
                        pendingMoves.add((PieceRing) path.elementAt(startIndex));
                    } else if ((cellIndex - 2) % 4 == 0 && obj.allSameTeam(this)) {
                        if (cellIndex == 22) {
                            PieceRing parent = obj.getParent();
                            pendingMoves.add(parent);
                            parent = parent.getParent();
                            pendingMoves.add(parent);
                        } else if (cellIndex < 54) {
                            pendingMoves.add((PieceRing) path.elementAt(cellIndex + 4));
                        }
                    }
                } else {
                    // From below index 4 the piece makes a single hop to index 4, whatever
                    // extraSteps is.
                    pendingMoves.add((PieceRing) path.elementAt(pathIndex));
                    pendingMoves.add((PieceRing) path.elementAt(4));
                }
            }
        }

        // One action per tick: a queued frame takes priority over starting the next hop.
        if (pendingMoves.size() > 0 || pendingSteps.size() > 0) {
            if (pendingSteps.size() > 0) {
                MoveStep current = (MoveStep) pendingSteps.elementAt(0);
                currentStep = current;
                // The frame's values replace the piece's own angle, position and scale, which draw
                // then uses.
                angle = current.rotation % 360;
                x = current.x;
                y = current.y;
                scaleX = current.scaleX;
                scaleY = current.scaleY;

                // A marker of -1 means the frame plays no sound.
                if (current.marker != -1) {
                    AppResources.SoundPlayer.playSound(current.marker);
                }

                if (current.type == 2 || current.type == 7) {
                    // Capture check on a landing frame. pendingMoves[0] is the cell this hop is
                    // heading to, because the hop's source was removed when the hop was queued.
                    // While capturing stays true, later landing frames only advance captureFrames.
                    if (!capturing) {
                        PieceRing nextCell = (PieceRing) pendingMoves.elementAt(0);
                        capturing = nextCell.hasOpposingPiece(this);

                        if (capturing) {
                            AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.soundCapture);
                            captureFrames = 1;
                            // Read before clearOpposing changes the ring; more than 2 makes player
                            // 0's pid 0 piece boosted.
                            int enemyCount = nextCell.getPieceCount();

                            if (nextCell.clearOpposing(this)) {
                                // remove(0) at the end of this tick takes off one of the inserted
                                // copies, so the landing frame stays on screen for finishSteps
                                // more ticks, and each of those ticks advances captureFrames.
                                queueFinish(current);

                                if (path.indexOf(nextCell) >= 0) {
                                    if (!boosted) {
                                        boosted = playerIndex == 0 && pid == 0 && enemyCount > 2;
                                    }

                                    int burstKind = boosted ? 4 : 3;

                                    if (burstKind != 4 && playerIndex == 0 && pid == 0
                                            && profile != null && profile.moveLog.size() > 0) {
                                        // One chance in ten, for player 0's pid 0 with a non-empty
                                        // move log, to use kind 6 and store the log's first pid
                                        // for takePendingCapturedPid.
                                        int roll = (int) (Math.random() * 10.0D);
                                        if (roll == 0) {
                                            burstKind = 6;
                                            pendingCapturedPid = (Integer) profile.moveLog.firstElement();
                                        }
                                    }

                                    // Anchored on the last queued frame, so the burst copies that
                                    // frame's rotation, position and scale.
                                    queueBurst((MoveStep) pendingSteps.lastElement(), burstKind);
                                } else if (playerIndex == 0 && pid == 0) {
                                    queueBurst((MoveStep) pendingSteps.lastElement(), 4);
                                }
                            } else {
                                // When clearOpposing returns false, this piece is the one sent
                                // back: it holds the frame, takes nextCell's index, drops the rest
                                // of its route and queues a hop from there to its start.
                                queueFinish(current);
                                pathIndex = path.indexOf(nextCell);
                                pendingMoves.clear();
                                sendHome();
                            }
                        } else if (current.type == 2 && path.indexOf(pendingMoves.elementAt(0)) > 4) {
                            AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.soundStep);
                        }
                    } else {
                        // Later landing frames, including the held finish copies, advance the
                        // marker fade.
                        captureFrames++;
                    }
                } else {
                    switch (current.type) {
                        case 5:
                            AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.soundStep);
                            break;
                        case 6:
                            AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.soundAltStep);
                            break;
                    }

                    // Any non-landing frame ends the capture state and hides the marker.
                    capturing = false;
                }

                // Frames are consumed from the front, so queueFinish's front inserts play next.
                pendingSteps.remove(0);
            } else {
                currentStep = null;

                // A single cell left means the last hop's frames are done: the piece settles there
                // and the listener is told.
                if (pendingMoves.size() == 1) {
                    // pathIndex becomes -1 when the cell is not an element of path, and
                    // getCurrentCell then returns null.
                    pathIndex = path.indexOf(pendingMoves.remove(0));

                    if (listener != null) {
                        listener.onMoveEnd(this);
                        boosted = playerIndex == 0 && (int) (Math.random() * 2.0D) == 0;
                    }
                } else if (pendingMoves.size() > 1) {
                    // A hop from the path's last cell to the start cell marks the piece finished
                    // with state 5, increments captures and uses mode 2.
                    if (pendingMoves.elementAt(0) == path.lastElement()
                            && pendingMoves.elementAt(1) == path.elementAt(startIndex)) {
                        state = 5;

                        if (listener != null) {
                            listener.onMoveStart(this);
                        }

                        captures++;
                        moveMode = 2;
                    } else if (pendingMoves.size() == 2 && moveMode == 0) {
                        moveMode = 3;
                    } else if (path.indexOf(((PieceRing) pendingMoves.elementAt(1)).getParent()) == 34) {
                        moveMode = 4;
                    }

                    // applyMove is given both cells and the frame queue. Ring membership then
                    // moves from source to destination, and the source is removed, so element 0 is
                    // the destination while the hop's frames play.
                    AppResources.applyMove(this, (PieceRing) pendingMoves.elementAt(0),
                            (PieceRing) pendingMoves.elementAt(1), pendingSteps, moveMode);
                    ((PieceRing) pendingMoves.elementAt(0)).removePiece(this);
                    ((PieceRing) pendingMoves.elementAt(1)).addPiece(this, pieces, moveMode);
                    pathIndex = path.indexOf(pendingMoves.remove(0));
                    moveMode = 0;
                }
            }
        }
    }

    public final int getState() {
        return state;
    }

    @Override
    public final void settle() {
    }

    @Override
    public final boolean isAnimating() {
        // Reflects frames only, not cells still waiting in pendingMoves.
        return pendingSteps.size() > 0;
    }

    @Override
    public final int getX() {
        return x;
    }

    @Override
    public final int getY() {
        return y;
    }

    @Override
    public final int getAngle() {
        return angle;
    }

    public final int getHomeIndex() {
        return homeIndex;
    }

    /**
     * Returns the bonus gathered from bursts and resets it, so each bonus is read once.
     */
    public final int takeBonusCount() {
        int total = bonusCount;
        bonusCount = 0;
        return total;
    }

    /**
     * Moves the piece without touching its ring or path index; pieceRect follows, centred on the
     * new point.
     */
    public final void setPosition(int newX, int newY) {
        int posx = this.baseBitmap.getWidth() / 2;
        int posy = this.baseBitmap.getHeight() / 2;
        this.x = newX;
        this.y = newY;
        this.pieceRect.left = (newX - posx);
        this.pieceRect.top = (newY - posy);
        this.pieceRect.bottom = (this.pieceRect.top + this.baseBitmap.getHeight());
        this.pieceRect.right = (this.pieceRect.left + this.baseBitmap.getWidth());
    }

    /**
     * Returns -1 when no kind 6 burst has stored a pid since the last call.
     */
    public final int takePendingCapturedPid() {
        int pending = pendingCapturedPid;
        pendingCapturedPid = -1;
        return pending;
    }

    public final int getCaptures() {
        return captures;
    }

    public final int getPlayerId() {
        return pid;
    }

    /**
     * Uses the hit area from the last draw; before any draw the rect is empty, so nothing hits.
     */
    @Override
    public final synchronized boolean hitTest(int x, int y) {
        return hitRect.contains(x, y);
    }

    public final boolean isHighlighted() {
        return highlighted;
    }

    public final void clearHighlight() {
        highlighted = false;
    }

    public final boolean isSelected() {
        return selected;
    }

    /**
     * Queues a hop from the current cell to the start cell in mode 1, which update animates on
     * later ticks; the piece also moves to the end of pieces.
     */
    public final void sendHome() {
        if (pieces.remove(this)) {
            pieces.add(this);
        }

        state = 4;
        moveMode = 1;
        pendingMoves.add((PieceRing) path.elementAt(pathIndex));
        pendingMoves.add((PieceRing) path.elementAt(startIndex));
    }

    public final int getPathIndex() {
        return pathIndex;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    /**
     * Null when pathIndex is -1.
     */
    public final PieceRing getCurrentCell() {
        return pathIndex != -1 ? (PieceRing) path.elementAt(pathIndex) : null;
    }

    /**
     * Position of this piece within its ring, or -1 when there is no current cell.
     */
    public final int getCellSlot() {
        PieceRing cell = getCurrentCell();
        return cell != null ? cell.indexOf(this) : -1;
    }

    public final Vector getPath() {
        return path;
    }

    public final void markMoving() {
        state = 1;
    }

    /**
     * Returns the live pendingMoves vector, so a caller's changes alter the route.
     */
    public final Vector getRings() {
        return pendingMoves;
    }

    public final Vector getPendingSteps() {
        return pendingSteps;
    }

    /**
     * A delay of 0 or less becomes 1, so the route is built on the next update; extra is the
     * number of hops past the current cell.
     */
    public final void setDelay(int extra, int delay) {
        delayTicks = delay > 0 ? delay : 1;
        extraSteps = extra;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
}
