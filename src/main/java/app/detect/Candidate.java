package app.detect;

import s5.o_2;

public final class Candidate {
    public final int index;
    public final int[] levels;
    public final o_2[] ranges;

    public Candidate(int index, int[] levels, int begin, int end, int level) {
        this.index = index;
        this.levels = levels;
        this.ranges = new o_2[] {new o_2(begin, level), new o_2(end, level)};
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
