package app.galrenix;

import java.util.Comparator;

/**
 * Largest radius first. Double.compare ranks NaN above everything, so NaN radii sort to the front.
 */
public class DescendingRankComparator implements Comparator<ObjectDetector.Candidate> {

    public DescendingRankComparator(ObjectDetector owner) {}

    @Override
    public int compare(ObjectDetector.Candidate lhs, ObjectDetector.Candidate rhs) {
        // Notice that the return value is the opposite of what you'd expect.
        // This is what achieves *descending* order.
        return Double.compare(rhs.radius, lhs.radius);
    }
}
