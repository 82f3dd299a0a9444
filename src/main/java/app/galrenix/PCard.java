/*
 * A serializable card record that is passed between screens, holding shipping and volume data plus
 * timestamps; equality and hashing cover every field.
 */
package app.galrenix;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

public class PCard implements Serializable {

    /**
     * Stays -1 until a stored id is assigned; PCardFragment loads photos only when the id is above
     * 0.
     */
    public long id = -1;
    /**
     * Each instance gets a fresh random UUID, so two cards created separately are unequal even
     * when all their other fields match.
     */
    public UUID uuid = UUID.randomUUID();
    public Date shippingDate = new Date();
    public String owner, driver, carNum;
    public int volumeMethod = 0,
            logsCount;
    public double volume;
    public String comment;
    public Date created;
    public Date updated;

    public PCard() {
    }

    /**
     * Only the volume method is taken from the defaults; shippingDate still holds the moment of
     * construction.
     */
    public PCard(ParamsRecord defaults) {
        volumeMethod = defaults.stepMode;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PCard.class != o.getClass()) return false;
        PCard that = (PCard) o;
        if (id != that.id) return false;
        if (volumeMethod != that.volumeMethod) return false;
        if (logsCount != that.logsCount) return false;
        if (Double.compare(that.volume, volume) != 0) return false;
        if (!uuid.equals(that.uuid)) return false;
        if (!shippingDate.equals(that.shippingDate)) return false;
        if (!Objects.equals(owner, that.owner)) return false;
        if (!Objects.equals(driver, that.driver)) return false;
        if (!Objects.equals(carNum, that.carNum)) return false;
        if (!Objects.equals(comment, that.comment)) return false;
        if (!Objects.equals(created, that.created)) return false;
        return Objects.equals(updated, that.updated);
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + uuid.hashCode();
        result = 31 * result + shippingDate.hashCode();
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + (driver != null ? driver.hashCode() : 0);
        result = 31 * result + (carNum != null ? carNum.hashCode() : 0);
        result = 31 * result + volumeMethod;
        result = 31 * result + logsCount;
        long temp;
        temp = Double.doubleToLongBits(volume);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (updated != null ? updated.hashCode() : 0);
        return result;
    }
}
