/*
 * Defines ordered levels 0 to 10, each paired with a flag. LEVELS holds them so that the index
 * equals the level number, except the last slot, which holds LEVEL_10_ALT. next and previous step
 * by array position. isBefore orders by level number, and at equal levels it puts an unflagged
 * level, or LEVEL_9, first.
 */
package unnamed;

public class Level2 {
    public static final Level2 LEVEL_0 = new Level2(0, false);
    public static final Level2 LEVEL_1 = new Level2(1, true);
    public static final Level2 LEVEL_2 = new Level2(2, false);
    public static final Level2 LEVEL_3 = new Level2(3, true);
    public static final Level2 LEVEL_4 = new Level2(4, false);
    public static final Level2 LEVEL_5 = new Level2(5, true);
    public static final Level2 LEVEL_6 = new Level2(6, false);
    public static final Level2 LEVEL_7 = new Level2(7, true);
    public static final Level2 LEVEL_8 = new Level2(8, false);
    public static final Level2 LEVEL_9 = new Level2(9, true);
    public static final Level2 LEVEL_10 = new Level2(10, false);
    public static final Level2 LEVEL_10_ALT = new Level2(10, true);

    /**
     * all levels.
     */
    public static final Level2[] LEVELS = {
            LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3,
            LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7,
            LEVEL_8, LEVEL_9, LEVEL_10, LEVEL_10_ALT
    };

    public final int level;
    public final boolean flagged;

    public Level2(int level, boolean flagged) {
        this.level = level;
        this.flagged = flagged;
    }

    public boolean isBefore(Level2 other) {
        return ((level < other.level) || ((LEVEL_9 == this || !flagged) && (level == other.level)));
    }

    public Level2 next() {
        // An unflagged level moves to the next array slot, so LEVEL_2 gives LEVEL_3 and LEVEL_10
        // gives LEVEL_10_ALT at index 11. A flagged level stays put.
        return (!flagged) ? LEVELS[level + 1] : this;
    }

    public Level2 previous() {
        if (flagged) {
            // A flagged level steps to the previous slot, but if that slot is also flagged it
            // drops to LEVEL_0. LEVEL_3 gives LEVEL_2, while LEVEL_10_ALT finds LEVEL_9 flagged
            // and gives LEVEL_0.
            Level2 level2 = LEVELS[level - 1];
            return (!level2.flagged) ? level2 : LEVEL_0;
        }
        return this;
    }
}
