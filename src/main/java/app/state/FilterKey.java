/*
 * Immutable key made of two ZXing RSS DataCharacter values and a Candidate. It is meant for
 * hash-based lookups, so equality and hashing compare all three fields, treating nulls as equal to
 * each other.
 */
package app.state;

import com.google.zxing.oned.rss.DataCharacter;

import app.detect.Candidate;

final public class FilterKey {

    public final DataCharacter first;
    public final DataCharacter second;
    public final Candidate extra;

    /**
     * The references are stored as given and no copies are made.
     */
    public FilterKey(final DataCharacter first, final DataCharacter second, final Candidate extra, final boolean clone) {
        this.first = first;
        this.second = second;
        this.extra = extra;
    }

    public static boolean equalsNullSafe(final Object a, final Object b) {

        if (a == null) return b == null;
        else return a.equals(b);
    }

    public static int hashCodeNullSafe(final Object a) {

        if (a == null) return 0;
        else return a.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {

        if (!(obj instanceof FilterKey)) return false;

        final FilterKey other = (FilterKey) obj;
        return equalsNullSafe(this.first, other.first) &&
                equalsNullSafe(this.second, other.second) &&
                equalsNullSafe(this.extra, other.extra);
    }

    @Override
    public int hashCode() {
        // XOR of the three field hashes, with null counting as 0. Equal fields give equal hashes,
        // which keeps this consistent with equals.
        return hashCodeNullSafe(this.first) ^ hashCodeNullSafe(this.second) ^ hashCodeNullSafe(this.extra);
    }

    @Override
    public String toString() {
        // Prints extra by its index field, or "null".
        return "[ " + this.first + " , " + this.second + " : " + (this.extra == null ? "null" : this.extra.index) + " ]";
    }
}
