/*
 * Orders PlateRecognizer.CharBox items by the x of their min point, ascending, which gives
 * left-to-right order; the constructor argument is ignored.
 */
package app.galrenix;

import java.util.Comparator;

public class ItemComparator implements Comparator {
    public ItemComparator(PlateRecognizer detector) {}

    @Override
    public int compare(Object o1, Object o2) {
        PlateRecognizer.CharBox i1 = (PlateRecognizer.CharBox) o1;
        PlateRecognizer.CharBox i2 = (PlateRecognizer.CharBox) o2;
        double x_1 = i1.min.x;
        double x_2 = i2.min.x;
        return Double.compare(x_1, x_2);
    }
}
