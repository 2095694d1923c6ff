import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a resource archive of the jar by name. The archive is read whole, so that a single read or
 * skip on the returned stream always goes as far as asked.
 */
final class ResourceLoader {
    static InputStream open(String name) throws IOException {
        // The leading slash makes the name absolute from the jar's root rather than relative to
        // this class's package.
        InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The source is closed even when a read fails; only the in-memory copy is handed out.
            in.close();
        }

        return new ByteArrayInputStream(out.toByteArray());
    }
}
