/*
 * Holds one device audio file's url, title, size and duration, set through setters with no other
 * logic; only the url, title and duration can be read back.
 */
package selmero;

/**
 * An audio file of the device, as MediaStore lists it.
 */
public class LVideo {
    private String videoURL;
    private String videoTitle;
    private long videoSize;
    private long videoDuration;

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }
}
