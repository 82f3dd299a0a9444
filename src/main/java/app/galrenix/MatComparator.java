package app.galrenix;

import java.util.Comparator;

import org.opencv.core.Mat;

/**
 * Orders Mats in descending order of o().a, so the largest value comes first.
 */
public class MatComparator implements Comparator {
    public MatComparator(CharDetector detector) {}

    @Override
    public int compare(Object o1, Object o2) {
        double area1 = ((Mat) o1).o().a;
        double area2 = ((Mat) o2).o().a;
        // The arguments are swapped to give descending order.
        return Double.compare(area2, area1);
    }
}
