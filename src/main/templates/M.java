import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runtime of the compiled program. Its static methods whose names start with '_' become the
 * language's built-in routines; drawing goes to an image that this canvas shows.
 */
public class M extends Canvas {
    private static M screen;
    private static Image image;

    static M screen() {
        if (screen == null) {
            screen = new M();
            // The image is made once, at the canvas size it has then.
            image = Image.createImage(screen.getWidth(), screen.getHeight());
            Graphics g = image.getGraphics();
            // Starts white so black text shows.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        return screen;
    }

    protected void paint(Graphics g) {
        // Only shows the image; the routines draw off screen.
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; null never equals an object.
        return a == null ? b == null : a.equals(b);
    }

    public static void _drawtext(String text, int x, int y) {
        // Makes sure image exists even when called before the screen is shown.
        M canvas = screen();
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        // repaint only asks for a paint, so several calls may appear together.
        canvas.repaint();
    }

    public static void _delay(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }
}
