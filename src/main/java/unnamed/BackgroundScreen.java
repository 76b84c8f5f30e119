package unnamed;

final class BackgroundScreen extends MenuScreen {
   public final void render(GraphicsWrapper graphics) {
      GraphicsWrapper g = graphics;
      graphics.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
   }
}
