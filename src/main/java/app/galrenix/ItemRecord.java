/*
 * Holds one serializable record of five public fields; equals and hashCode both take in all five
 * and treat two nulls in the same field as equal, so equal records always hash alike in hash-based
 * collections.
 */
package app.galrenix;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

public class ItemRecord implements Serializable {
    /**
     * Starts at -1 on every new instance.
     */
    public long number = -1;
    public UUID uuid;
    public Date created;
    public String title;
    public String note;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || ItemRecord.class != o.getClass()) return false;
        final ItemRecord that = (ItemRecord) o;
        if (number != that.number) return false;
        if (!Objects.equals(uuid, that.uuid)) return false;
        if (!Objects.equals(created, that.created)) return false;
        if (!Objects.equals(title, that.title)) return false;
        return Objects.equals(note, that.note);
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of number into the low ones before each further field is mixed in
        // with the multiplier 31.
        int result = (int) (number ^ (number >>> 32));
        result = 31 * result + (null != uuid ? uuid.hashCode() : 0);
        result = 31 * result + (null != created ? created.hashCode() : 0);
        result = 31 * result + (null != title ? title.hashCode() : 0);
        result = 31 * result + (null != note ? note.hashCode() : 0);
        return result;
    }
}
