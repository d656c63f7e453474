/*
 * Scores how much of a view is drawn by projecting frame records onto the x and y axes.
 * FrameCollector fills two record lists. Each list becomes x spans (left..right) and y spans
 * (top..bottom), sorted by start, and the spans of the second list are merged. computeUncovered
 * measures the union length of the first list's spans, minus their overlap with the merged spans
 * when inverted is set. The width and height ratios combine into the score, then every record and
 * range goes back to its pool.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;

import com.taobao.monitor.impl.data.calculator.ICalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DrawCalculator implements ICalculator {

    public static final String TAG = "DrawCalculator2";

    /**
     * Above this x-axis ratio, the x contribution becomes a flat 0.4 instead of ratio × 0.5.
     */
    public static final float OVERLAP_RATIO = 0.6f;
    /**
     * Above this y-axis ratio, the y contribution becomes a flat 0.4 instead of ratio × 0.5.
     */
    public static final float COVER_RATIO = 0.8f;

    /**
     * drawRanges and drawRangesAlt hold the x and y spans of the first record list, and
     * frameRanges and frameRangesAlt those of the second. They are reused across calls and emptied
     * by the recycle step in calculate.
     */
    public final List<Range> drawRanges = new ArrayList<>();
    public final List<Range> drawRangesAlt = new ArrayList<>();
    public final List<Range> frameRanges = new ArrayList<>();
    public final List<Range> frameRangesAlt = new ArrayList<>();

    public final View rootView;
    public final View targetView;
    public final boolean inverted;
    public final PageInfo tracker;

    public DrawCalculator(PageInfo tracker, View rootView, View targetView, boolean inverted) {
        this.rootView = rootView;
        this.targetView = targetView;
        this.inverted = inverted;
        this.tracker = tracker;
    }

    /**
     * Compute uncovered content.
     * NOTE: given uncoveredRanges must be sorted by start.
     */
    public final int computeUncovered(List<Range> uncoveredRanges, List<Range> coveredFrames, boolean inverted) {
        // start and end bound the current group of overlapping ranges, and current is that group's
        // length. The initial [0,0] group adds nothing.
        int start = 0, end = 0;
        int uncovered = 0, current = 0;

        for (int i = 0; i < uncoveredRanges.size(); ++i) {
            Range range = uncoveredRanges.get(i);
            // Trace for [0,10], [5,20], [30,40] with no covered ranges: [0,10] opens a group,
            // [5,20] extends it to 20, [30,40] closes it adding 20 and opens a group of 10, and
            // the final step adds 10, for 30 in total.
            if (end <= range.start) {
                // ranges are not overlapped
                int overlap = overlapLength(start, end, coveredFrames, inverted);
                uncovered += current - overlap;

                // start a new group
                start = range.start;
                end = range.end;
                current = end - start;
            } else if (end < range.end) {
                current = (end = range.end) - start;
            }
        }

        // Closes the last group, which the loop never reaches.
        int overlap = overlapLength(start, end, coveredFrames, inverted);
        uncovered += current - overlap;

        return uncovered;
    }

    /**
     * Sums the intersection of [start,end] with each covered range, and returns 0 unless inverted
     * is set and the list is non-null. The early break requires coveredRanges sorted by start.
     * Example: group [10,30] with [0,15], [20,25], [40,50] gives 5 + 5 = 10, stopping at [40,50].
     */
    public final int overlapLength(int start, int end, List<Range> coveredRanges, boolean inverted) {
        int length = 0;

        if (!inverted || coveredRanges == null) {
            return length;
        }

        for (Range r : coveredRanges) {
            if (r.end < start) {
                continue;
            } else if (end < r.start) {
                break;
            }

            length += Math.min(r.end, end) - Math.max(r.start, start);
        }

        return length;
    }

    /**
     * Appends pooled ranges, so the target lists must be empty on entry; sorting uses compareTo,
     * which orders by start only.
     */
    public final void fillRanges(List<FrameRecord> frameRecords, List<Range> startSortedRanges, List<Range> endSortedRanges) {
        if (frameRecords == null) {
            return;
        }

        Range startRange;
        Range endRange;
        FrameRecord record;
        for (FrameRecord frameRecord : frameRecords) {
            record = frameRecord;
            startRange = Range.obtain(record.left, record.right);
            endRange = Range.obtain(record.top, record.bottom);

            startSortedRanges.add(startRange);
            endSortedRanges.add(endRange);
        }

        Collections.sort(startSortedRanges);
        Collections.sort(endSortedRanges);
    }

    /**
     * Collects frames, builds and merges the spans, scores both axes, then recycles everything.
     * The invisible child view is reported as null when it is the target view itself.
     */
    @Override
    public TabItem calculate() {
        PageInfo tracker = this.tracker;
        View view = this.rootView;
        View view2 = this.targetView;
        View findInvisibleChildComponentView;
        float f;
        float f2;
        FrameCollector frameCollector = new FrameCollector(tracker, view, view2);
        ArrayList<FrameRecord> arrayList = new ArrayList<>();
        ArrayList<FrameRecord> arrayList2 = new ArrayList<>();
        frameCollector.collectFrames(arrayList, arrayList2);
        findInvisibleChildComponentView = frameCollector.findInvisibleChildComponentView();
        fillRanges(arrayList, this.drawRanges, this.drawRangesAlt);
        fillRanges(arrayList2, this.frameRanges, this.frameRangesAlt);
        List<Range> mergeRanges = mergeRanges(this.frameRanges);
        List<Range> mergeRanges2 = mergeRanges(this.frameRangesAlt);
        // When root-view sizing is configured and the tracker's custom page root is this root
        // view, the ratios use the root view's size; otherwise they use the screen size.
        if (MonitorConfig.useRootViewSize && this.tracker != null && this.tracker.isCustomRoot() && this.tracker.getPageRootView() != null && this.tracker.getPageRootView() == this.rootView) {
            f = computeUncovered(this.drawRanges, mergeRanges, this.inverted) / ScreenMetrics.getWidth(this.rootView);
            f2 = computeUncovered(this.drawRangesAlt, mergeRanges2, this.inverted) / ((float) ScreenMetrics.getHeight(this.rootView));
        } else {
            f = computeUncovered(this.drawRanges, mergeRanges, this.inverted) / ((float) ScreenMetrics.screenWidth);
            f2 = computeUncovered(this.drawRangesAlt, mergeRanges2, this.inverted) / ((float) ScreenMetrics.screenHeight);
        }

        // Recycling must come after the computeUncovered calls, because recycle zeroes the ranges
        // and hands them to later obtain calls.
        recycleFrames(arrayList, this.drawRanges, this.drawRangesAlt);
        recycleFrames(arrayList2, this.frameRanges, this.frameRangesAlt);
        recycleRanges(mergeRanges);
        recycleRanges(mergeRanges2);
        frameCollector.recycle();
        // Example: x ratio 0.5 and y ratio 0.9 give 0.25 + 0.4 = 0.65. The score never exceeds
        // 0.8.
        return new TabItem(DrawCalculator.class, (f > OVERLAP_RATIO ? 0.4f : f * 0.5f) + (f2 > COVER_RATIO ? 0.4f : f2 * 0.5f), frameCollector.isCompleted(), frameCollector.getLastView(), findInvisibleChildComponentView == view2 ? null : findInvisibleChildComponentView);
    }

    /**
     * Unions overlapping ranges, which must be sorted by start. The first range with start ≥ 0
     * triggers the add branch, so the output begins with the initial [0,0] group, which adds no
     * length in overlapLength. Ranges that only touch start a new group, so [0,10], [5,20],
     * [20,30] gives [0,0], [0,20], [20,30].
     */
    public final List<Range> mergeRanges(List<Range> ranges) {
        List<Range> mergeRanges = new ArrayList<>();
        int start = 0, end = 0;

        for (int i = 0; i < ranges.size(); ++i) {
            Range range = ranges.get(i);
            if (end <= range.start) {
                // ranges are not overlapped
                // add a new group
                mergeRanges.add(Range.obtain(start, end));
                start = range.start;
                end = range.end;
            } else {
                if (end < range.end) {
                    end = range.end;
                }
            }
        }

        // The trailing group is added only when it has length.
        if (start != end) {
            mergeRanges.add(Range.obtain(start, end));
        }

        return mergeRanges;
    }

    /**
     * Pooled span. Equal starts compare as equal whatever the ends, and the pool is one static
     * queue shared by every caller.
     */
    public static class Range implements Comparable<Range> {

        public int start;
        public int end;

        public static Queue<Range> pool = new LinkedList<>();
        public static final int MAX_POOL_SIZE = 100;

        /**
         * Reuses a pooled instance when one is available; otherwise it allocates.
         */
        public static Range obtain(int start, int end) {
            Range range = pool.poll();

            if (range == null) {
                range = new Range();
            }

            range.start = start;
            range.end = end;

            return range;
        }

        @Override
        public int compareTo(@NonNull Range r) {

            return start > r.start ? 1 : start == r.start ? 0 : -1;
        }

        /**
         * The pool keeps at most 100 ranges; extra ones are dropped. Fields are zeroed either way,
         * so a recycled range must not be read again.
         */
        public void recycle() {
            if (pool.size() < MAX_POOL_SIZE) {
                pool.add(this);
            }
            start = 0;
            end = 0;
        }
    }

    public final void recycleRanges(List<Range> ranges) {
        if (ranges != null) {
            for (Range r : ranges) {
                r.recycle();
            }
            ranges.clear();
        }
    }

    /**
     * Returns every frame record and both span lists to their pools, then clears the lists so the
     * next call starts empty.
     */
    public final void recycleFrames(List<FrameRecord> list, List<Range> list2, List<Range> list3) {
        if (list != null) {
            for (FrameRecord frameRecord : list) {
                frameRecord.recycle();
            }
            list.clear();
        }
        recycleRanges(list2);
        recycleRanges(list3);
    }
}
