/*
 * Serializable record of a named, coded session with dates, a comment and a done flag.
 */
package app.galrenix;

import java.io.Serializable;
import java.util.Date;

public class Session implements Serializable {
    public String name;
    public String code;
    public Date start;
    public Date end;
    public String comment;
    public boolean done = false;
}
