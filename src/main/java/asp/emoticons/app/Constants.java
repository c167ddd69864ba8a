/*
 * Shared static settings for the app: the share counter that paces interstitial ads, the id and
 * timing of the status notification, the intent extra keys passed to the grid screen, preference
 * keys with their defaults, and the grid thumbnail size.
 */
package asp.emoticons.app;

public class Constants {

    // for ads
    public static Boolean TO_SHOW = false;
    /**
     * EmoGrid requests an interstitial when the stored count reaches SHOW_EVERY - 1, so with 19
     * shares one through eighteen raise the count to 18 and the nineteenth resets it to 0 and
     * shows an ad.
     */
    public static final int SHOW_EVERY = 19;
    public static final String KEY_SHARE_COUNT = "shareCount";

    // for notifications
    public static final int NOTIFICATION_ID = 537773498;
    public static final String INITIAL_VIEW_FAVS = "startView";
    public static final long[] NOTIF_VIBRATION_DURATION = new long[]{200};
    /**
     * Milliseconds EmoGrid waits before cancelling its notification.
     */
    public static final int NOTIF_DISPLAY_DURATION = 2000;
    /**
     * Extra holding the name of a string-array resource of drawable names; EmoGrid also reads the
     * array with "_t" appended as the titles.
     */
    public static final String ARRAY_FROM_MAIN = "ARRAY_FROM_MAIN";
    public static final String TITLE_FROM_MAIN = "TITLE_FROM_MAIN";

    // for app preferences keys
    public static final String KEY_APP_PREFS = "EmoPrefs";
    public static final String PREF_KEY_GALLERY = "showAsGalelry";
    public static final String PREF_KEY_CAMERA = "showAsCamera";
    public static final String PREF_KEY_USE_ALTERNATE_WRITE_PATCH = "gotError";
    public static final String PREF_KEY_QUALITY = "shareQuality";
    public static final String PREF_KEY_SORT = "prefsSort";

    // others
    public static final int IMG_SIZE_GRID = 100;
    public static final int TAB_TEXT_SIZE = 16;
    public static final boolean SHOWS_GALLERY_DEFAULT = true;
    public static final boolean SHOWS_CAMERA_DEFAULT = true;
    public static final String AD_CODE = "ca-app-pub-0000000000000000/0000000000";
    public static final String AD_INTER = "ca-app-pub-0000000000000000/1111111111";
}
