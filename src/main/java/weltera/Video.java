package weltera;

import java.io.Serializable;

/**
 * Adds nothing to GHHH except the Serializable marker.
 */
public class Video extends GHHH implements Serializable {
}
