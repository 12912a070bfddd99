// Stand-in for JSR-135's VideoControl, which MicroEmulator does not have: only what CaltaNix calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    byte[] getSnapshot(String imageType) throws MediaException;
}
