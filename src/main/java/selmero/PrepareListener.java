package selmero;

/**
 * PlayerService's callbacks to the screen that shows the player.
 */
public interface PrepareListener {
    void onPrepared();

    void onCompletion();

    /**
     * Each position arrives with the duration, so the receiver needs no separate query.
     */
    void onSeek(int position, int duration);
}
