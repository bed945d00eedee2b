/*
 * Static drawing helpers built on shared GameCanvas state: wrapText measures lines with
 * GameCanvas.font, and drawWindowFrame tiles GameCanvas.frameImages, flipping copies through
 * drawImageRegion.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
   private static Random random = new Random();

   /**
    * The range includes both ends. For min 3 and max 5, nextInt modulo 3 lies in -2..2, so its
    * absolute value lies in 0..2 and the result is 3 to 5.
    */
   public static int randomRange(int min, int max) {
      return min + Math.abs(random.nextInt() % (max - min + 1));
   }

   /**
    * With max 5, the value 4 becomes 5 and the value 5 wraps to 0.
    */
   public static int wrapIncrement(int value, int max) {
      return value + 1 > max?0:value + 1;
   }

   // The outline is always black and the text always white; the color arguments are not used.
   public static void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor) {
      g.setColor(0);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(0xFFFFFFFF);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Wraps greedily, measuring with GameCanvas.font; lines collect in a 128-slot buffer and are
    * then copied to an array of exact length.
    */
   public static String[] wrapText(String text, int maxWidth, int maxHeight) {
      String[] lines = new String[128];
      int lineCount = 0;
      int pos = 0;

      while(pos < text.length()) {
         StringBuffer buffer = new StringBuffer();
         char current;

         do {
            current = text.charAt(pos);
            buffer.append(text.charAt(pos++));
         } while(GameCanvas.font.stringWidth(buffer.toString()) < maxWidth && pos < text.length() && current != '\n');

         // A line that went past maxWidth gives its last character back to the next line. A line
         // exactly maxWidth wide keeps that character, and a lone too-wide character stays so pos
         // always advances.
         if(GameCanvas.font.stringWidth(buffer.toString()) > maxWidth && buffer.length() > 1) {
            buffer.deleteCharAt(buffer.length() - 1);
            --pos;
         }

         // A line holding only a newline, as after a width break, adds no empty line; newlines
         // inside longer lines become spaces.
         if(buffer.charAt(0) != '\n' || buffer.length() != 1) {
            lines[lineCount++] = buffer.toString().replace('\n', ' ');
         }
      }

      String[] result = new String[lineCount];
      System.arraycopy(lines, 0, result, 0, lineCount);
      return result;
   }

   /**
    * Draws the whole image with its top-left at x, y. Modes 0 to 7 pass through as drawRegion
    * transforms (1 flips vertically, 2 mirrors, 3 turns 180 degrees), and any other mode draws
    * untransformed.
    */
   private static void drawImageRegion(Graphics g, Image image, byte mode, int x, int y) {
      int width = image.getWidth();
      int height = image.getHeight();
      int transform;
      switch(mode) {
         case 0:
            transform = 0;
            break;
         case 1:
            transform = 1;
            break;
         case 2:
            transform = 2;
            break;
         case 3:
            transform = 3;
            break;
         case 4:
            transform = 4;
            break;
         case 5:
            transform = 5;
            break;
         case 6:
            transform = 6;
            break;
         case 7:
            transform = 7;
            break;
         default:
            transform = 0;
      }

      g.drawRegion(image, 0, 0, width, height, transform, x, y, 0);
   }

   /**
    * The frame size is clamped to 32..320 pixels wide and 16..240 pixels high before tiling.
    */
   public static void drawWindowFrame(Graphics g, int x, int y, int width, int height) {
      int frameWidth = width;
      int frameHeight = height;
      if(width < 32) {
         frameWidth = 32;
      } else if(width > 320) {
         frameWidth = 320;
      }

      if(height <= 16) {
         frameHeight = 16;
      } else if(height > 240) {
         frameHeight = 240;
      }

      // Tiles step by 16 pixels and the count rounds down, so width 100 gives 6 top tiles while
      // the right-hand pieces sit at x+84. The bottom row is the top tile flipped, placed 8 pixels
      // down when the frame is 16 high so the two halves meet.
      for(int index = 0; index < frameWidth / 16; ++index) {
         g.drawImage(GameCanvas.frameImages[1], x + index * 16, y, 20);
         if(frameHeight == 16) {
            drawImageRegion(g, GameCanvas.frameImages[1], (byte)1, x + index * 16, y + 8);
         } else {
            drawImageRegion(g, GameCanvas.frameImages[1], (byte)1, x + index * 16, y + frameHeight - 16);
         }
      }

      for(int index = 0; index < frameHeight / 16; ++index) {
         GameCanvas.screenGraphics.drawImage(GameCanvas.frameImages[2], x, y + (index << 4), 20);
         drawImageRegion(g, GameCanvas.frameImages[2], (byte)2, x + frameWidth - 16, y + (index << 4));
      }

      // Corners are drawn last so they cover the ends of the edge tiles; the left-hand pieces go
      // through GameCanvas.screenGraphics rather than g.
      GameCanvas.screenGraphics.drawImage(GameCanvas.frameImages[0], x, y, 20);
      drawImageRegion(g, GameCanvas.frameImages[0], (byte)2, x + frameWidth - 16, y);
      if(frameHeight == 16) {
         drawImageRegion(g, GameCanvas.frameImages[0], (byte)1, x, y + 8);
         drawImageRegion(g, GameCanvas.frameImages[0], (byte)3, x + frameWidth - 16, y + 8);
      } else {
         drawImageRegion(g, GameCanvas.frameImages[0], (byte)1, x, y + frameHeight - 16);
         drawImageRegion(g, GameCanvas.frameImages[0], (byte)3, x + frameWidth - 16, y + frameHeight - 16);
      }

      // The fill uses the unclamped width and height, inset 8 pixels on the left and right and 10
      // on the top and bottom.
      g.setColor(72749);
      g.fillRect(x + 8, y + 10, width - 16, height - 20);
   }
}
