import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the entries of one pack. A pack is a folder of jar resources named after it, so entry
 * "/mo.i" of "/ma.pak" is the resource /ma.pak/mo.i. Images are PNG files and text is UTF-8. An
 * absent entry gives null, or a negative index from findEntry, so callers can try the other pack.
 */
public final class ResourceLoader {
    private final String pack;

    public ResourceLoader(String pack) {
        this.pack = pack;
    }

    public final InputStream openStream(String entry) {
        return getClass().getResourceAsStream(pack + entry);
    }

    // 0 when the pack holds the entry, -1 when it does not
    public final int findEntry(String entry) {
        InputStream in = openStream(entry);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (IOException ex) {
        }
        return 0;
    }

    public final byte[] loadBytes(String entry) {
        InputStream in = openStream(entry);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    public final Image loadImage(String entry) {
        byte[] data = loadBytes(entry);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public final String getText(String entry) {
        byte[] data = loadBytes(entry);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException ex) {
            return null;
        }
    }
}
