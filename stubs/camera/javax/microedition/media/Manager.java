// Stand-in for JSR-135's Manager: MicroEmulator's returns no player for the camera. It shadows
// MicroEmulator's class, as the build's classes come before its jar on every class path.
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("no player for " + locator);
        }
        return new CameraPlayer();
    }
}
