package unnamed;

/** The element type of GameCanvas.sceneObjects, which nothing fills or reads. */
public class SceneObject {
}
