package weltera;

/**
 * A song reached by its url; for a SoundCloud song the url is the track id.
 */
public class MediaItem {

    private String url;

    /**
     * For a SoundCloud song, pass the track id as text, as the search results do.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
