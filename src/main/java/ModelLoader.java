import com.mascotcapsule.micro3d.v3.Figure;

import java.io.IOException;
import java.io.InputStream;

/**
 * The models archive "models" (resource archive format, one model per entry; blank placeholders
 * made by the build from src/main/data/models.txt). open() reads every model in entry order from
 * one stream, which close() ends; the models stay for the whole game.
 */
final class ModelLoader {
    private static InputStream stream;
    private static Figure[] models;

    static void open() {
        try {
            stream = ResourceLoader.open("models");
            // The count includes the closing offset, hence count - 1 models. Models of 10, 20 and
            // 30 bytes give a count of 4 and offsets 0, 10, 30, 60.
            int count = read(2);
            int[] offsets = new int[count];
            for (int i = 0; i < count; ++i) {
                offsets[i] = read(4);
            }

            models = new Figure[count - 1];
            for (int i = 0; i < models.length; ++i) {
                // Entries are read back to back, so only the gaps between offsets matter.
                byte[] data = new byte[offsets[i + 1] - offsets[i]];
                stream.read(data);
                models[i] = new Figure(data);
            }
        } catch (IOException e) {
        }
    }

    /** Reads a little-endian value of the given byte length. */
    private static int read(int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; ++i) {
            value |= (stream.read() & 255) << (i << 3);
        }
        return value;
    }

    static void close() {
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
    }

    static Figure getModel(int index) {
        return models[index];
    }
}
