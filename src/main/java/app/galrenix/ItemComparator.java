package app.galrenix;

import java.util.Comparator;

public class ItemComparator implements Comparator {
    public ItemComparator(CharDetector detector) {}

    @Override
    public int compare(Object o1, Object o2) {
        CharDetector.CharBox i1 = (CharDetector.CharBox) o1;
        CharDetector.CharBox i2 = (CharDetector.CharBox) o2;
        double x_1 = i1.min.a;
        double x_2 = i2.min.a;
        return Double.compare(x_1, x_2);
    }
}
