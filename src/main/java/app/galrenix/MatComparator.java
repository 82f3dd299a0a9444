package app.galrenix;

import java.util.Comparator;

import org.opencv.core.Mat;

/**
 * Orders Mats in descending order of size().width, so the largest value comes first.
 */
public class MatComparator implements Comparator {
    public MatComparator(PlateRecognizer detector) {}

    @Override
    public int compare(Object o1, Object o2) {
        double area1 = ((Mat) o1).size().width;
        double area2 = ((Mat) o2).size().width;
        // The arguments are swapped to give descending order.
        return Double.compare(area2, area1);
    }
}
