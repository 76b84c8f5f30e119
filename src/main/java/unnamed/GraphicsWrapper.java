/*
 * Forwards drawing calls to the MIDP Graphics object given to setGraphics, unwrapping ImageHolder
 * images on the way. setGraphics must run before any drawing call, since the field is null until
 * then.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsWrapper {
   Graphics graphics;

   public final void setGraphics(Object target) {
      this.graphics = (Graphics)target;
   }

   public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
      this.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   public final void drawRect(int x, int y, int width, int height) {
      this.graphics.drawRect(x, y, width, height);
   }

   public final void drawRegion(ImageHolder image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      // Passes the holder's inner image, so the holder itself must not be null.
      this.graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   public final void drawRgb(Object pixels, int scanLength, int x, int y, int width, int height) {
      // pixels must be an int[]; rows are read from offset 0, scanLength apart, and processAlpha
      // is true, so each pixel's alpha is honoured.
      this.graphics.drawRGB((int[])pixels, 0, scanLength, x, y, width, height, true);
   }

   public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
      this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x, y, width, height);
   }

   public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public final void setClip(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   /**
    * anchor uses the MIDP Graphics anchor flags, e.g. 3 centres the image on x,y.
    */
   public final void drawImage(ImageHolder image, int x, int y, int anchor) {
      this.graphics.drawImage(image.image, x, y, anchor);
   }

   /**
    * Package-private, so only classes in this package create wrappers.
    */
   GraphicsWrapper() {
   }
}
