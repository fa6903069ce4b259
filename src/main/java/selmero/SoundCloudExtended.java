/*
 * Passes the client id and secret straight to the SoundCloud constructor.
 */
package selmero;

import de.voidplus.soundcloud.SoundCloud;

/**
 * The app's SoundCloud client.
 */
public class SoundCloudExtended extends SoundCloud {

    public SoundCloudExtended(String clientId, String clientSecret) {
        super(clientId, clientSecret);
    }
}
