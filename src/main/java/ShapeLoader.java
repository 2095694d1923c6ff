import com.mascotcapsule.micro3d.v3.Figure;

/**
 * The shapes archive "shapes" (resource archive format, one simple prop figure per entry; blank
 * placeholders made by the build from src/main/data/shapes.txt), loaded on first use and kept.
 */
final class ShapeLoader {
    /**
     * There are 256 slots because any byte index, masked to 0..255, names a slot.
     */
    private static Figure[] shapes = new Figure[256];

    static Figure getShape(byte index) {
        // Bytes above 127 arrive negative; the mask maps -1 to slot 255.
        int i = index & 255;
        if (shapes[i] == null) {
            // The archive is opened again before each slot's first load.
            GameScreen.openArchive("shapes");
            shapes[i] = new Figure(GameScreen.readResource(i, null));
        }
        return shapes[i];
    }
}
