import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/** What Sprite.render draws with: set by GameScreen from the current level before the actors draw. */
final class RenderContext {
    /**
     * Static and shared by every sprite; each field keeps its last assigned value.
     */
    static Graphics3D graphics3D;
    static AffineTrans view;
    static FigureLayout projection;
    static Effect3D lighting;
}
