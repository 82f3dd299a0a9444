/*
 * Orders PlateRecognizer.CharBox items by area, width times height, smallest first; the
 * constructor argument is ignored.
 */
package app.galrenix;

import java.util.Comparator;

public class ValueComparator implements Comparator {
    public ValueComparator(PlateRecognizer detector) {}

    @Override
    public int compare(Object o1, Object o2) {
        PlateRecognizer.CharBox i1 = (PlateRecognizer.CharBox) o1;
        PlateRecognizer.CharBox i2 = (PlateRecognizer.CharBox) o2;
        double s1 = i1.width * i1.height;
        double s2 = i2.width * i2.height;
        return Double.compare(s1, s2);
    }
}
