package unnamed;

import com.hakuna.midlet.Tradition;

/**
 * The more-games link, the web portal and the about text, read from the application properties
 * by init(); and pay(), which the paid offers must pass.
 */
public class ChatState {
    // More-Games: adds the main menu's link entry and the exit prompt (state 105)
    public static boolean enabled;
    public static String label;
    public static String link;
    // Portal-URL: the site the in-game page view (GameMap) reads
    public static String baseUrl;
    public static String aboutText;
    public static String text;
    // Kept in every save slot
    public static String chatText;
    // Splash-Images (0-2): /sp1.png and /sp2.png still to be shown at start
    public static boolean firstImagePending;
    public static boolean secondImagePending;

    public static void init() {
        enabled = "true".equals(Tradition.getProperty("More-Games"));
        label = Tradition.getProperty("More-Games-Label");
        link = Tradition.getProperty("More-Games-URL");
        baseUrl = Tradition.getProperty("Portal-URL");
        aboutText = Tradition.getProperty("About-Text");
        int splashes = Integer.parseInt(Tradition.getProperty("Splash-Images"));
        firstImagePending = splashes >= 1;
        secondImagePending = splashes >= 2;
        text = "";
        chatText = "";
    }

    // True only when the fee is paid; no setting or key gets past the billing service.
    public static boolean pay(int fee) {
        return Billing.pay(fee);
    }
}
