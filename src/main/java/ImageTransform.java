import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTransform {
    private static final int[][] INVERSE_TRANSFORM = {{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};
    private static final int[][] COMPOSE_TWO_TRANSFORMS = {{6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2}, {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4}, {2, 1, 6, 5}};

    static {
        new Vector();
    }

    /**
     * Draws a width x height region of the image at (x, y), honouring transform codes 0-7 by
     * copying one pixel per 1x1 clip; the caller's clip is always restored on the normal path.
     * Throws NullPointerException for a null graphics or image and IllegalArgumentException for a
     * bad anchor or a region outside the image.
     */
    public static void drawTransformed(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        int drawAnchor = anchor;
        int drawTransform = transform;
        int sourceY = srcY;
        if (graphics != null && image != null) {
            int anchorValid;
            if (drawAnchor == 0) {
                anchorValid = 1;
            } else {
                // Bit 64 is rejected outright, and 128 or more is out of range.
                boolean valid = drawAnchor > 0 && drawAnchor < 128 && (drawAnchor & 64) == 0;
                if (valid) {
                    // exactly one vertical anchor bit
                    int verticalBits = drawAnchor & 114;
                    // x & (x - 1) clears the lowest set bit, so it is zero only when one bit is
                    // set; with 20 this leaves 16 and passes.
                    valid = verticalBits != 0 && (verticalBits & verticalBits - 1) == 0;
                }

                if (valid) {
                    // exactly one horizontal anchor bit
                    int horizontalBits = drawAnchor & 13;
                    // With 20 this leaves 4, a single bit, so the check passes.
                    valid = horizontalBits != 0 && (horizontalBits & horizontalBits - 1) == 0;
                }

                anchorValid = valid ? 1 : 0;
            }

            if (anchorValid == 0) {
                throw new IllegalArgumentException();
            } else if (drawTransform >= 0 && drawTransform <= 7) {
                // The region must lie wholly inside the image, e.g. srcX 10 with width 20 needs an
                // image at least 30 wide.
                if (width >= 0 && height >= 0 && srcX >= 0 && sourceY >= 0 && srcX + width <= image.getWidth() && sourceY + height <= image.getHeight()) {
                    // Saved before clipRect narrows the clip, so both the early return and the end
                    // of the method can put it back.
                    int savedClipX = graphics.getClipX();
                    int savedClipY = graphics.getClipY();
                    int savedClipWidth = graphics.getClipWidth();
                    int savedClipHeight = graphics.getClipHeight();
                    // Transforms 4-7 swap axes, so the on-screen box is height wide and width tall
                    // and the anchor shifts use the swapped sizes.
                    if ((4 & drawTransform) != 0) {
                        if (drawAnchor != 0) {
                            if ((drawAnchor & 32) != 0) {
                                y -= width;
                            }

                            if ((drawAnchor & 8) != 0) {
                                x -= height;
                            }

                            if ((drawAnchor & 1) != 0) {
                                x -= height / 2;
                            }

                            if ((drawAnchor & 2) != 0) {
                                y -= width / 2;
                            }
                        }

                        // clipRect intersects with the current clip, so nothing is drawn outside
                        // the caller's clip either.
                        graphics.clipRect(x, y, height, width);
                    } else {
                        if (drawAnchor != 0) {
                            if ((drawAnchor & 32) != 0) {
                                y -= height;
                            }

                            if ((drawAnchor & 8) != 0) {
                                x -= width;
                            }

                            if ((drawAnchor & 1) != 0) {
                                x -= width / 2;
                            }

                            if ((drawAnchor & 2) != 0) {
                                y -= height / 2;
                            }
                        }

                        graphics.clipRect(x, y, width, height);
                    }

                    int offsetX = 0;
                    int offsetY = 0;
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    switch(drawTransform) {
                    case 0:
                        // With no transform a single drawImage through the clip is enough.
                        graphics.drawImage(image, x - srcX, y - sourceY, 20);
                        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                        return;
                    case 1:
                        // Offsets place the whole transformed image so the chosen region lands at
                        // (x, y); e.g. transform 2 on a 100-wide image with srcX 10 and width 20
                        // gives offsetX 70.
                        offsetX = srcX;
                        offsetY = imageHeight - (sourceY + height);
                        break;
                    case 2:
                        offsetX = imageWidth - (srcX + width);
                        offsetY = sourceY;
                        break;
                    case 3:
                        offsetX = imageWidth - (srcX + width);
                        offsetY = imageHeight - (sourceY + height);
                        break;
                    case 4:
                        offsetX = sourceY;
                        offsetY = srcX;
                        break;
                    case 5:
                        offsetX = imageHeight - (sourceY + height);
                        offsetY = srcX;
                        break;
                    case 6:
                        offsetX = sourceY;
                        offsetY = imageWidth - (srcX + width);
                        break;
                    case 7:
                        offsetX = imageHeight - (sourceY + height);
                        offsetY = imageWidth - (srcX + width);
                    }

                    int originX = x - offsetX;
                    int originY = y - offsetY;
                    // Read after clipRect, so these are the bounds of the region box intersected
                    // with the caller's clip.
                    int clipLeft = graphics.getClipX();
                    int clipTop = graphics.getClipY();
                    int clipRight = graphics.getClipX() + graphics.getClipWidth();
                    int clipBottom = graphics.getClipY() + graphics.getClipHeight();
                    // Past this point imageWidth and imageHeight are the transformed image's
                    // screen size.
                    if ((4 & drawTransform) != 0) {
                        int swap = imageWidth;
                        imageWidth = imageHeight;
                        imageHeight = swap;
                    }

                    // skipX and skipY count the transformed-image pixels to the left of and above
                    // the clip; a negative clip-minus-origin means nothing is skipped.
                    int skipX = Math.max(0, clipLeft - originX);
                    int skipY = Math.max(0, clipTop - originY);
                    int startX = Math.max(clipLeft, originX);
                    int startY = Math.max(clipTop, originY);
                    int endX = originX + imageWidth;
                    int endY = originY + imageHeight;
                    int columns = imageWidth - skipX;
                    int rows = imageHeight - skipY;
                    // Trims the pixels past the right and bottom clip edges; if the clip is empty,
                    // columns or rows go to zero or below and the loops draw nothing.
                    columns -= Math.max(0, endX - clipRight);
                    rows -= Math.max(0, endY - clipBottom);
                    int pixelX = 0;
                    int pixelY = 0;

                    // Draw the visible part one pixel at a time through a 1x1 clip.
                    for(int row = 0; row < rows; ++row) {
                        for(int column = 0; column < columns; ++column) {
                            switch(drawTransform) {
                            case 1:
                                pixelX = skipX + column;
                                // Row indices count from the bottom for vertical flips, e.g.
                                // imageHeight 10 with row 0 and skipY 0 reads source row 9.
                                pixelY = imageHeight - 1 - row - skipY;
                                break;
                            case 2:
                                pixelX = imageWidth - 1 - column - skipX;
                                pixelY = skipY + row;
                                break;
                            case 3:
                                pixelX = imageWidth - 1 - column - skipX;
                                pixelY = imageHeight - 1 - row - skipY;
                                break;
                            // Axis-swapping cases take the source x from the screen row and the
                            // source y from the screen column.
                            case 4:
                                pixelX = skipY + row;
                                pixelY = skipX + column;
                                break;
                            case 5:
                                pixelX = skipY + row;
                                pixelY = imageWidth - 1 - column - skipX;
                                break;
                            case 6:
                                pixelX = imageHeight - 1 - row - skipY;
                                pixelY = skipX + column;
                                break;
                            case 7:
                                pixelX = imageHeight - 1 - row - skipY;
                                pixelY = imageWidth - 1 - column - skipX;
                            }

                            graphics.setClip(startX + column, startY + row, 1, 1);
                            // Shifting the whole image by the source pixel position puts exactly
                            // that pixel under the 1x1 clip.
                            graphics.drawImage(image, startX + column - pixelX, startY + row - pixelY, 20);
                        }
                    }

                    // Restores the caller's clip, replaced by the per-pixel clips.
                    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                } else {
                    throw new IllegalArgumentException();
                }
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new NullPointerException();
        }
    }
}
