// Stand-in for the SoundCloud Java library's Track (de.voidplus.soundcloud).
package de.voidplus.soundcloud;

public class Track {
    Integer id;
    String title;
    Integer duration;
    Boolean streamable;
    String streamUrl;
    String waveformUrl;
    String clientId;

    public Track() {
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Length in milliseconds. */
    public Integer getDuration() {
        return duration;
    }

    public Boolean isStreamable() {
        return Boolean.TRUE.equals(streamable);
    }

    public String getWaveformUrl() {
        return waveformUrl;
    }

    public String getStreamUrl() {
        if (!Boolean.TRUE.equals(streamable) || streamUrl == null) {
            throw new IllegalStateException("Track " + id + " is not streamable");
        }
        String separator = streamUrl.indexOf('?') < 0 ? "?" : "&";
        return streamUrl + separator + "client_id=" + clientId;
    }
}
