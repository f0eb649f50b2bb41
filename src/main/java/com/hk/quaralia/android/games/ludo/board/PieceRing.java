/*
 * Slots are Hashtable keys made with String.valueOf(slot) and may have gaps after removals. Most
 * scans therefore walk slot numbers upward from 0, counting non-null entries until pieces.size()
 * of them have been seen. Two pieces count as one team when getPath() returns the identical
 * object. addPiece, hasOpposingPiece, clearOpposing and allSameTeam sort entries by that test and
 * by highlight state. xOffset and yOffset turn a piece's slot into a position on a 15-unit grid
 * measured from offsetX and offsetY. The parent ring and the two angles are only stored and
 * returned here.
 */
package com.hk.quaralia.android.games.ludo.board;

import java.util.Hashtable;
import java.util.Vector;

import com.hk.quaralia.android.games.ludo.piece.Piece;
import com.hk.quaralia.android.games.ludo.piece.PieceListener;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;

/**
 * Tracks the {@link PlayerPiece}s standing on one board position, each kept in a numbered slot.
 */
public final class PieceRing {

    /**
     * Keys are decimal slot strings and values are PlayerPiece; as a Hashtable, it accepts no null
     * keys or values.
     */
    private Hashtable pieces = new Hashtable();

    private int offsetX;
    private int offsetY;

    private PieceRing parent = null;

    private int angle;
    private int baseAngle;

    public PieceRing(int offsetX, int offsetY) {

        this(offsetX, offsetY, 90, 0);
    }

    public PieceRing(int offsetX, int offsetY, int angle, int baseAngle) {

        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.angle = angle;
        this.baseAngle = baseAngle;
    }

    /**
     * Returns target's slot if it is already present. Otherwise, when occupied is 3, it returns
     * the first slot that is empty or holds a piece of another path; in every other case it
     * returns the lowest empty slot. Example: slots 0 and 2 filled, target absent, occupied 1
     * gives 1. When occupied is 3, target must be a PlayerPiece for the cast below.
     */
    private int findSlot(int occupied, Piece target) {
        int listSize = pieces.size();
        int visited = 0;
        int slot = 0;
        int nullCount = 0;
        if (listSize > 0) {
            for (;; slot++) {
                PlayerPiece element = (PlayerPiece) pieces.get(String.valueOf(slot));
                if (element != null) {
                    if (element == target)
                        return slot;
                    // The loop has no upper bound of its own; it ends once every stored entry has
                    // been visited, however sparse the keys are.
                    if (++visited == listSize) break;
                }
            }
        }
        if (occupied == 3) {
            for (slot = 0;; slot++) {
                PlayerPiece element = (PlayerPiece) pieces.get(String.valueOf(slot));
                if (element != null && element.getPath() == ((PlayerPiece) target).getPath()) continue;
                return slot;
            }
        }
        while (pieces.get(String.valueOf(nullCount)) != null) nullCount++;
        return nullCount;
    }

    public final void setParent(PieceRing parent) {
        this.parent = parent;
    }

    /**
     * Does nothing if any piece of another path is highlighted. When occupied is 3, the new piece
     * may take over an opponent's slot, and the displaced piece moves to the lowest empty slot.
     * Otherwise the new piece goes to the lowest empty slot. Finally, every piece of the new
     * piece's path is moved to the end of uiDrawOrder so they draw last.
     */
    public final void addPiece(PlayerPiece piece, Vector uiDrawOrder, int occupied) {
        boolean insertOk = true;
        int size;
        int position;
        int index;
        {
            size = pieces.size();
            index = 0;
            while (size > 0) {
                PlayerPiece entry = (PlayerPiece) pieces.get(String.valueOf(index));
                if (entry != null) {
                    // Same-path or unhighlighted entries are passed over; the first highlighted
                    // opponent blocks the insert.
                    if ((piece.getPath() == entry.getPath()) || !entry.isHighlighted()) {
                        size--;
                        index++;
                        continue;
                    }
                    insertOk = false;
                    break;
                }
                index++;
            }
        }
        if (insertOk) {
            PlayerPiece target = null;
            // Example: slot 0 holds a same-path piece and slot 1 an opponent. findSlot returns 1,
            // the new piece takes slot 1, and the opponent is reinserted at slot 2.
            if (occupied == 3) {
                position = findSlot(occupied, piece);
                target = (PlayerPiece) pieces.get(String.valueOf(position));
                if (target != null)
                    pieces.put(String.valueOf(position), piece);
            }
            if (target == null) target = piece;
            index = 0;
            while (pieces.get(String.valueOf(index)) != null) index++;
            pieces.put(String.valueOf(index), target);
            size = pieces.size();
            position = 0;
            while (size > 0) {
                PlayerPiece entry = (PlayerPiece) pieces.get(String.valueOf(position));
                if (entry != null) {
                    // Vector.remove(Object) does nothing when the entry is absent, so
                    // remove-then-add both moves existing entries and appends new ones to the end.
                    if (entry.getPath() == piece.getPath()) {
                        uiDrawOrder.remove(entry);
                        uiDrawOrder.add(entry);
                    }
                    size--;
                    position++;
                }
                else
                    position++;
            }
        }
    }

    /**
     * Returns true as soon as an entry that is neither contestant nor on its path is found; an
     * empty ring returns false.
     */
    public final boolean hasOpposingPiece(PlayerPiece contestant) {
        int listSize = pieces.size();
        int slot = 0;
        while (listSize > 0) {
            PlayerPiece current;
            if ((current = (PlayerPiece) pieces.get(String.valueOf(slot))) != null) {
                if ((contestant == current) || (contestant.getPath() == current.getPath())) {
                    listSize--;
                    slot++;
                    continue;
                }
                return true;
            }
            slot++;
        }
        return false;
    }

    /**
     * Slots 0 and 2 add 0, slots 1 and 3 add 15, and any slot n of 4 or more adds 15·(n−2), e.g.
     * slot 5 adds 45. listSize is passed on as findSlot's occupied argument and then reused to
     * hold the result.
     */
    public final int xOffset(int listSize, Piece entry) {
        switch (findSlot(listSize, entry)) {
            case 0x00:
            case 0x02: listSize = 0x00; break;
            case 0x01:
            case 0x03: listSize = 0x0F; break;
            default: listSize = 15 * (findSlot(listSize, entry) - 2);
        }
        return offsetX + listSize;
    }

    /**
     * Highlighted entries only lose their highlight. Every other entry is sent home and, if
     * listener is non-null, given that listener. Paths are not checked here. Returns how many
     * entries were sent home.
     */
    public final int updateAll(PieceListener listener) {
        int seen = 0;
        int visited = 0;
        int slot = 0;
        int listSize = pieces.size();
        if (listSize > 0) {
            for (;; slot++) {
                PlayerPiece target = (PlayerPiece) pieces.get(String.valueOf(slot));
                if (target != null) {
                    if (target.isHighlighted()) target.clearHighlight();
                    else {
                        target.sendHome();
                        if (listener != null)
                            target.setListener(listener);
                        visited++;
                    }
                    if (++seen == listSize) break;
                }
            }
        }
        return visited;
    }

    /**
     * Only entries of other paths are affected: unhighlighted ones are sent home and highlighted
     * ones lose their highlight. Returns true only if at least one was sent home and none was
     * highlighted, e.g. one plain plus one highlighted opponent gives false.
     */
    public final boolean clearOpposing(PlayerPiece piece) {
        boolean removeMarker = false;
        int processed = 0;
        int listSize = pieces.size();
        int slot = 0;
        while (listSize > 0) {
            PlayerPiece target;
            if ((target = (PlayerPiece) pieces.get(String.valueOf(slot))) != null) {
                if ((piece != target) && (piece.getPath() != target.getPath())) {
                    if (!target.isHighlighted()) {
                        target.sendHome();
                        processed++;
                    }
                    else {
                        target.clearHighlight();
                        removeMarker = true;
                    }
                }
                listSize--;
            }
            slot++;
        }
        return ((processed > 0) && !removeMarker);
    }

    /**
     * Slots 0 and 1 add 0, and every slot from 2 upward adds 15; with xOffset this lays the first
     * four slots out as a 2×2 grid.
     */
    public final int yOffset(int listSize, Piece entry) {
        switch (findSlot(listSize, entry)) {
            case 0x00:
            case 0x01: listSize = 0x00; break;
            case 0x02:
            case 0x03: listSize = 0x0F; break;
            default: listSize = 0x0F;
        }
        return offsetY + listSize;
    }

    /**
     * True when every entry shares piece's path; an empty ring gives true.
     */
    public final boolean allSameTeam(PlayerPiece piece) {
        int listSize = pieces.size();
        int slot = 0;
        while (listSize > 0) {
            PlayerPiece target;
            if ((target = (PlayerPiece) pieces.get(String.valueOf(slot))) != null) {
                if (piece.getPath() == target.getPath()) {
                    listSize--;
                    slot++;
                    continue;
                }
                return false;
            }
            slot++;
        }
        return true;
    }

    /**
     * Clears every slot holding piece, since the same piece can occupy more than one slot. Returns
     * true if it was found and false otherwise, because slot stays 0 when nothing matches.
     */
    public final boolean removePiece(PlayerPiece piece) {
        int slot = 0;
        if (pieces.containsValue(piece)) {
            while (true) {
                if (pieces.get(String.valueOf(slot)) == piece)
                    pieces.remove(String.valueOf(slot));
                else if (!pieces.containsValue(piece))
                    return true;
                slot++;
            }
        }
        return slot != 0;
    }

    /**
     * Returns the lowest slot holding piece, or -1 once every entry has been checked without a
     * match.
     */
    public final int indexOf(PlayerPiece piece) {
        int listSize = pieces.size();
        int visited = 0;
        int slot = 0;
        if (listSize > 0) {
            while (true) {
                PlayerPiece target = (PlayerPiece)(pieces.get(String.valueOf(slot)));
                if (target != null) {
                    if (target == piece) break;
                    if (++visited == listSize) return -1;
                }
                slot++;
            }
            return slot;
        }
        return -1;
    }

    public final boolean isOccupiedBy(PlayerPiece piece) {
        return indexOf(piece) != -1;
    }

    public final int getBaseAngle() {
        return baseAngle;
    }

    public final int getPieceCount() {
        return pieces.size();
    }

    public final int getAngle() {
        return angle;
    }

    public final PieceRing getParent() {
        return parent;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    /**
     * Returns the entry in the highest occupied slot, or null when the ring is empty.
     */
    public final PlayerPiece getLastPiece() {
        int listSize = pieces.size();
        int visited = 0;
        int slot = 0;
        if (listSize > 0) {
            while (true) {
                PlayerPiece target = (PlayerPiece) pieces.get(String.valueOf(slot));
                if (target != null) {
                    if (++visited == listSize) return target;
                }
                slot++;
            }
        }
        return null;
    }

    /**
     * Moves the base position that xOffset and yOffset add their slot offsets to.
     */
    public final void setPosition(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
