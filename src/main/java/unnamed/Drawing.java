/*
 * Static image helpers for MIDP graphics: nearest-neighbour scaling through an ARGB pixel array,
 * and a gradient fill drawn one line at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// this class provides a few usefull utilities to modify image content and draw some stuff
public final class Drawing {
	  public static Image scaleImage(Image img, int newWidth, int newHeight) {
	    int srcWidth = img.getWidth();
	    int srcHeight = img.getHeight();
	    // A negative size on one side keeps the aspect ratio: scaling 200x100 with width -1 and
	    // height 50 gives width 200*50/100 = 100.
	    if (newWidth < 0 && newHeight > 0) {
	        newWidth = srcWidth * newHeight / srcHeight;
	    } else if (newWidth > 0 && newHeight < 0) {
	        newHeight = srcHeight * newWidth / srcWidth;
	    } else if (newWidth < 0 && newHeight < 0) {
	        throw new IllegalArgumentException("Negative width and height");
	    }
	   
	    int[] srcRgb = new int[srcWidth * srcHeight];
	    int[] destRgb = new int[newWidth * newHeight];
	   
	    img.getRGB(srcRgb, 0, srcWidth, 0, 0, srcWidth, srcHeight);
	   
	    for (int y = 0; y < newHeight; y++) {
	        for (int x = 0; x < newWidth; x++) {
	          // translation x, y in coordinates of original image
	            int index = x * srcWidth / newWidth + srcWidth * (y * srcHeight / newHeight);
	            destRgb[x + newWidth * y] = srcRgb[index];
	        }
	    }
	   
	    // Passing true keeps each pixel's alpha as read by getRGB.
	    return Image.createRGBImage(destRgb, newWidth, newHeight, true);
	  }
	  
	  public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean horizontal) {
		  int r1 = (c1 >> 16) & 0xff;
		  int g1 = (c1 >>  8) & 0xff;
		  int b1 = (c1      ) & 0xff;

		  int r2 = (c2 >> 16) & 0xff;
		  int g2 = (c2 >>  8) & 0xff;
		  int b2 = (c2      ) & 0xff;
		  int xx;
		  int yy;

		  int prevColor = g.getColor();

		  if (horizontal) {
		    for (xx = x; xx < (x + w); xx++) {
		      // Each channel moves linearly but never quite reaches c2: red going from 255 to 0
		      // over w=4 gives 255, 192, 128, 64.
		      g.setColor(
		          r1 + (r2-r1) * (xx - x) / w,
		          g1 + (g2-g1) * (xx - x) / w,
		          b1 + (b2-b1) * (xx - x) / w);
		      g.drawLine(xx, y, xx, y+h-1);
		    }
		  } else {
		    for (yy = y; yy < (y + h); yy++) {
		      g.setColor(
		          r1 + (r2-r1) * (yy - y) / h,
		          g1 + (g2-g1) * (yy - y) / h,
		          b1 + (b2-b1) * (yy - y) / h);
		      g.drawLine(xx=x, yy, xx+w-1, yy);
		    }
		  }

		  // Restores the caller's colour so the fill leaves the Graphics colour as it found it.
		  g.setColor(prevColor);
		}

	  // prevent from instantiation
	  private Drawing() {}
}
