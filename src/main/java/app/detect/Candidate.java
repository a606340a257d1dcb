/*
 * Holds one detection candidate: its index, a levels array stored by reference, and a horizontal
 * segment from begin to end at height level, kept as two ResultPoints.
 */
package app.detect;

import com.google.zxing.ResultPoint;

public final class Candidate {
    public final int index;
    public final int[] levels;
    public final ResultPoint[] ranges;

    public Candidate(int index, int[] levels, int begin, int end, int level) {
        this.index = index;
        this.levels = levels;
        this.ranges = new ResultPoint[] {new ResultPoint(begin, level), new ResultPoint(end, level)};
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Candidate)) {
            return false;
        }
        Candidate source = (Candidate) object;
        return this.index == source.index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
