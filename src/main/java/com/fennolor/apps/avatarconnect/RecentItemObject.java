package com.fennolor.apps.avatarconnect;

/**
 * One row of the recent screen: a header or separator, a played track, a source or a sound
 * profile. type says which kind of row it is and state how it is shown; the other values are what
 * the row shows and what it opens.
 */
public class RecentItemObject {
    private final String title;
    private final String subtitle;
    private final String alphabet;
    private final int imageResId;
    private final int sourceIconResId;
    private final int index;
    private int state;
    private final int type;
    private final int historyId;
    private final String urlPath;
    private final String key;
    private final int source;

    /**
     * @param alphabet        the letter shown for a track
     * @param imageResId      the row's image: a track's background, a source's or profile's icon
     * @param sourceIconResId the icon of the source a track was played from
     * @param index           the track's id on the speaker
     * @param historyId       the track's row in the music history
     * @param key             the track's file name
     * @param urlPath         where the row leads: the path a track plays from (the history's play
     *                        address), or the code name of the source card, sound profile or toggle
     * @param source          the DeviceSourceDefinition.MODES value a track was played from
     */
    public RecentItemObject(String title, String subtitle, String alphabet, int imageResId, int sourceIconResId,
                            int index, int state, int type, int historyId, String key, String urlPath, int source) {
        this.title = title;
        this.subtitle = subtitle;
        this.alphabet = alphabet;
        this.imageResId = imageResId;
        this.sourceIconResId = sourceIconResId;
        this.index = index;
        this.state = state;
        this.type = type;
        this.historyId = historyId;
        this.urlPath = urlPath;
        this.key = key;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAlphabet() {
        return alphabet;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getSourceIconResId() {
        return sourceIconResId;
    }

    public int getIndex() {
        return index;
    }

    public int getState() {
        return state;
    }

    /** The state of an item the user has played from a list of its own (QuickPlayFragment). */
    public static final int STATE_PLAYED = 2;

    /** Marks the item as played from its list: its state becomes STATE_PLAYED. */
    public void markPlayed() {
        state = STATE_PLAYED;
    }

    public int getType() {
        return type;
    }

    public int getHistoryId() {
        return historyId;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getKey() {
        return key;
    }

    public int getSource() {
        return source;
    }
}
