/*
 * Adds counter adjustment, ratio checking and pattern matching on top of ZXing's OneDReader for
 * subclasses that decode one-dimensional patterns. The public arrays are per-instance scratch
 * buffers, and each half-counter array has half the length of longCounters, which is four.
 */
package app.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.OneDReader;

public abstract class RatioScorer extends OneDReader {
    public final int[] shortCounters = new int[4];
    public final int[] longCounters = new int[8];
    public final float[] firstDeviations = new float[4];
    public final float[] secondDeviations = new float[4];
    public final int[] firstHalfCounters = new int[longCounters.length / 2];
    public final int[] secondHalfCounters = new int[longCounters.length / 2];

    /**
     * Decrements the count whose distance is smallest; ties go to the earliest index, and
     * distances must hold at least counts.length entries.
     */
    public static void decrementMin(int[] counts, float[] distances) {
        int minIndex = 0;
        float min = distances[0];
        for (int i = 1; i < counts.length; i++) {
            if (distances[i] < min) {
                min = distances[i];
                minIndex = i;
            }
        }
        counts[minIndex]--;
    }

    /**
     * Increments the count whose distance is largest; on a tie the first index wins.
     */
    public static void incrementMax(int[] counts, float[] distances) {
        int maxIndex = 0;
        float max = distances[0];
        for (int i = 1; i < counts.length; i++) {
            if (distances[i] > max) {
                max = distances[i];
                maxIndex = i;
            }
        }
        counts[maxIndex]++;
    }

    // The first two counts must make up a bounded share of the total, and no count may reach ten times the smallest.
    public static boolean hasPatternRatio(int[] counts) {
        // For example, {4,4,1,1} gives r = 8/10 = 0.8, which is inside the band, and 4 < 10, so
        // the result is true; {3,3,1,1} gives 0.75 and fails. All-zero counts make r NaN, which
        // fails both comparisons.
        int sum = counts[0] + counts[1];
        float r = (float) sum / (sum + counts[2] + counts[3]);

        if (r >= 0.7916667f && r <= 0.89285713f) {
            int minV = Integer.MAX_VALUE;
            int maxV = Integer.MIN_VALUE;

            for (int n : counts) {
                if (n > maxV) {
                    maxV = n;
                }
                if (n < minV) {
                    minV = n;
                }
            }

            // If the counts are non-negative, a zero count makes this false, because maxV cannot
            // be below 0.
            if (maxV < 10 * minV) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first kind whose variance falls below 0.2, not the closest one, so the order of
     * kinds decides; if none matches, the shared NotFoundException instance is thrown.
     */
    public static int findMatch(int[] counters, int[][] kinds) throws NotFoundException {
        for (int i = 0; i < kinds.length; i++) {
            if (patternMatchVariance(counters, kinds[i], 0.45f) < 0.2f) {
                return i;
            }
        }

        throw NotFoundException.getNotFoundInstance();
    }
}
