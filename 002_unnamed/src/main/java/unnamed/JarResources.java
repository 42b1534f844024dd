package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the jar. Images asked for by load are kept, since screens ask
 * for them on every frame.
 */
public final class JarResources {
    /**
     * Images are never removed, so every image loaded stays for the life of the class.
     */
    private static final Hashtable images = new Hashtable();

    /** A kept image, or null if it cannot be read. */
    public static Image load(String name) {
        Image image = (Image) images.get(name);
        // A failed read is not stored, so the same name is tried again on the next call.
        if (image == null && (image = readImage(name)) != null) {
            images.put(name, image);
        }
        return image;
    }

    public static DataInputStream openStream(String name) throws IOException {
        // getResourceAsStream gives null rather than throwing, so the check turns a missing
        // resource into an IOException carrying its name.
        InputStream in = JarResources.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        return new DataInputStream(in);
    }

    public static byte[] loadBytes(String name) throws IOException {
        DataInputStream in = openStream(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read gives -1 at the end; with a non-empty buffer it does not give 0 before then.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The bytes of a resource, or null if it cannot be read. */
    public static byte[] readBytes(String name) {
        try {
            return loadBytes(name);
        } catch (IOException e) {
            return null;
        }
    }

    /** An image, or null if it cannot be read. */
    public static Image readImage(String name) {
        // Any exception, not only IOException, gives null, so a malformed image is treated like a
        // missing one.
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }
}
