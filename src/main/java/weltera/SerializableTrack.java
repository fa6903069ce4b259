/*
 * Subclass of Track that adds only the Serializable marker and no members.
 */
package weltera;

import de.voidplus.soundcloud.Track;

import java.io.Serializable;

public class SerializableTrack extends Track implements Serializable {

}
