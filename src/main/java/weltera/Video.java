package weltera;

import java.io.Serializable;

/**
 * Adds nothing to MediaItem except the Serializable marker.
 */
public class Video extends MediaItem implements Serializable {
}
