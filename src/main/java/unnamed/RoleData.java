package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A timed scene event in GameCanvas.roleList (addTimedEvent, updateTimedEvents): it counts up to
 * duration, then runs scriptPath; blocking 1 holds the script meanwhile. Saved with the game.
 */
public class RoleData {
    public int duration, elapsed, eventCode, targetCode, blocking;
    /** null when nothing runs at the end. */
    public String scriptPath;

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(duration);
        out.writeInt(elapsed);
        out.writeInt(eventCode);
        out.writeInt(targetCode);
        out.writeInt(blocking);
        out.writeUTF(scriptPath == null ? "" : scriptPath);
    }

    public void readFrom(DataInputStream in) throws IOException {
        duration = in.readInt();
        elapsed = in.readInt();
        eventCode = in.readInt();
        targetCode = in.readInt();
        blocking = in.readInt();
        scriptPath = in.readUTF();
        if (scriptPath.length() == 0) {
            scriptPath = null;
        }
    }
}
