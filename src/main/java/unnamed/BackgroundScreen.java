/*
 * Fills the whole 240 by 320 clip with black as a menu backdrop.
 */
package unnamed;

final class BackgroundScreen extends MenuScreen {
   public final void render(GraphicsWrapper graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
   }
}
