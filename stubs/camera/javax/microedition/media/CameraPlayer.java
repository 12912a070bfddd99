// Stand-in for the phone's camera (a device, not rebuilt here): a Player that is its own VideoControl.
// Each snapshot is the next picture file of the folder named by the system property camera.frames
// (default stubs/frames), in name order; once the folder is used up the last one is taken again.
package javax.microedition.media;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl {

    private final File folder = new File(System.getProperty("camera.frames", "stubs/frames"));
    private int next;

    // imageType is "encoding=E&quality=Q&width=W&height=H"
    public byte[] getSnapshot(String imageType) throws MediaException {
        Hashtable type = new Hashtable();
        String[] pairs = imageType.split("&");
        for (int i = 0; i < pairs.length; i++) {
            type.put(pairs[i].substring(0, pairs[i].indexOf('=')), pairs[i].substring(pairs[i].indexOf('=') + 1));
        }
        File[] frames = folder.listFiles();
        if (frames == null || frames.length == 0) {
            throw new MediaException("no pictures in " + folder);
        }
        Arrays.sort(frames);
        try {
            BufferedImage frame = ImageIO.read(frames[Math.min(next++, frames.length - 1)]);
            BufferedImage picture = new BufferedImage(Integer.parseInt((String) type.get("width")),
                    Integer.parseInt((String) type.get("height")), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = picture.createGraphics();
            graphics.drawImage(frame, 0, 0, picture.getWidth(), picture.getHeight(), null);
            graphics.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!ImageIO.write(picture, (String) type.get("encoding"), bytes)) {
                throw new MediaException("no encoder for " + type.get("encoding"));
            }
            Thread.sleep(200); // a snapshot takes a moment, as a camera's does
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        } catch (InterruptedException e) {
            throw new MediaException(e.getMessage());
        }
    }

    public void close() {
    }

    public String getContentType() {
        return "video/raw";
    }

    public Control getControl(String controlType) {
        return "VideoControl".equals(controlType) ? this : null;
    }

    public Control[] getControls() {
        return new Control[]{this};
    }
}
