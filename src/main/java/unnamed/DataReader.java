package unnamed;

/** Holds the last .dat resource read; its first two bytes are the row count. */
public class DataReader {
    public static byte[] data;

    /** The big-endian u16 at the start of data. */
    public static int read() {
        return (data[0] & 0xff) << 8 | data[1] & 0xff;
    }
}
