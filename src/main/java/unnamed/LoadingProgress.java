package unnamed;

/** Counts the tables loaded so far while a game is being set up. */
public class LoadingProgress {
    public static int step;

    public static void advance() {
        step++;
    }
}
