package selmero;

/**
 * One song of the player's queue or of a playlist. songType "offline" means videoURL is a file
 * path; otherwise videoURL is a SoundCloud track id.
 */
public class PlistSong {
    private String videoTitle;
    /**
     * Shown through Utilities.getDurationString, the same as search results.
     */
    private long videoDuration;
    private String videoURL;
    private String songType;
    /**
     * The playlist row's own id as text. Removing a song from a playlist parses it back to an int.
     */
    private String songId;
    private String plistId;

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getSongType() {
        return songType;
    }

    public void setSongType(String songType) {
        this.songType = songType;
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setPlistId(String plistId) {
        this.plistId = plistId;
    }
}
