/*
 * Serializable map point holding float latitude and longitude, a comment, a row id that starts at
 * -1 and a dirty flag. Equality and hash code use all five fields, so points at the same place
 * differ when rowId or dirty differ.
 */
package app.galrenix;

import java.io.Serializable;
import java.util.Objects;

public class PhotoPoint implements Serializable {
    public String comment;
    public float latitude;
    public float longitude;
    public long rowId = -1L;
    public boolean dirty = false;


    public PhotoPoint(float lat, float lng, String cmt){
        comment = cmt;
        latitude = lat;
        longitude = lng;

    }

    public PhotoPoint(){
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhotoPoint that = (PhotoPoint) o;
        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, unlike ==.
        return rowId == that.rowId && Float.compare(that.latitude, latitude) == 0 && Float.compare(that.longitude, longitude) == 0 && dirty == that.dirty && Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rowId, comment, latitude, longitude, dirty);
    }


}
