package unnamed;

// Type of GameCanvas.textBox, a field nothing reads yet; text boxes are drawn by Scroller
public class TextBox {
}
