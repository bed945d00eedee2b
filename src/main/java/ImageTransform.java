/*
 * Emulates Graphics.drawRegion in software for a source rectangle of an image under any of the
 * eight MIDP transforms. It first checks its arguments as drawRegion does: a null graphics or
 * image throws NullPointerException, and a bad anchor, transform or source rectangle throws
 * IllegalArgumentException. It then moves the anchor point to a top-left corner and clips to the
 * destination rectangle. For any transform other than 0 it copies each visible pixel by drawing
 * the whole image through a 1x1 clip, then restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTransform {

    public static void drawTransformed(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (graphics != null && image != null) {
            boolean anchorValid;
            if (anchor == 0) {
                anchorValid = true;
            } else {
                // Anchor bits follow the Graphics constants. BASELINE (64) is refused, as
                // drawRegion refuses it, and no value above 127 is accepted.
                boolean valid = anchor > 0 && anchor < 128 && (anchor & 64) == 0;
                if (valid) {
                    // exactly one vertical anchor bit
                    int verticalBits = anchor & 114;
                    valid = verticalBits != 0 && (verticalBits & verticalBits - 1) == 0;
                }

                if (valid) {
                    // exactly one horizontal anchor bit
                    int horizontalBits = anchor & 13;
                    valid = horizontalBits != 0 && (horizontalBits & horizontalBits - 1) == 0;
                }

                anchorValid = valid;
            }

            if (!anchorValid) {
                throw new IllegalArgumentException();
            } else if (transform >= 0 && transform <= 7) {
                if (width >= 0 && height >= 0 && srcX >= 0 && srcY >= 0 && srcX + width <= image.getWidth() && srcY + height <= image.getHeight()) {
                    // The clip is saved before clipRect narrows it, and it is put back on both
                    // drawing paths.
                    int savedClipX = graphics.getClipX();
                    int savedClipY = graphics.getClipY();
                    int savedClipWidth = graphics.getClipWidth();
                    int savedClipHeight = graphics.getClipHeight();
                    // Transforms 4 to 7 turn the region a quarter turn, so it lands height wide
                    // and width tall, and the anchor shift uses the swapped sizes.
                    if ((4 & transform) != 0) {
                        if (anchor != 0) {
                            if ((anchor & 32) != 0) {
                                y -= width;
                            }

                            if ((anchor & 8) != 0) {
                                x -= height;
                            }

                            if ((anchor & 1) != 0) {
                                x -= height / 2;
                            }

                            if ((anchor & 2) != 0) {
                                y -= width / 2;
                            }
                        }

                        // clipRect intersects with the caller's clip, so nothing is drawn outside
                        // either rectangle.
                        graphics.clipRect(x, y, height, width);
                    } else {
                        if (anchor != 0) {
                            if ((anchor & 32) != 0) {
                                y -= height;
                            }

                            if ((anchor & 8) != 0) {
                                x -= width;
                            }

                            if ((anchor & 1) != 0) {
                                x -= width / 2;
                            }

                            if ((anchor & 2) != 0) {
                                y -= height / 2;
                            }
                        }

                        graphics.clipRect(x, y, width, height);
                    }

                    int offsetX = 0;
                    int offsetY = 0;
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    // offsetX and offsetY locate the region's top-left inside the whole image
                    // after the transform. For a mirror (2) of a 32-wide image with srcX 4 and
                    // width 8, offsetX is 32 - 12 = 20, so the mirrored image starts 20 pixels
                    // left of x.
                    switch(transform) {
                    case 0:
                        // With no transform, the whole image is shifted back by srcX, srcY, and
                        // the clip trims it to the region.
                        graphics.drawImage(image, x - srcX, y - srcY, 20);
                        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                        return;
                    case 1:
                        offsetX = srcX;
                        offsetY = imageHeight - (srcY + height);
                        break;
                    case 2:
                        offsetX = imageWidth - (srcX + width);
                        offsetY = srcY;
                        break;
                    case 3:
                        offsetX = imageWidth - (srcX + width);
                        offsetY = imageHeight - (srcY + height);
                        break;
                    case 4:
                        offsetX = srcY;
                        offsetY = srcX;
                        break;
                    case 5:
                        offsetX = imageHeight - (srcY + height);
                        offsetY = srcX;
                        break;
                    case 6:
                        offsetX = srcY;
                        offsetY = imageWidth - (srcX + width);
                        break;
                    case 7:
                        offsetX = imageHeight - (srcY + height);
                        offsetY = imageWidth - (srcX + width);
                    }

                    // originX and originY are where the transformed image's top-left falls so that
                    // the region lands at x, y.
                    int originX = x - offsetX;
                    int originY = y - offsetY;
                    int clipLeft = graphics.getClipX();
                    int clipTop = graphics.getClipY();
                    int clipRight = graphics.getClipX() + graphics.getClipWidth();
                    int clipBottom = graphics.getClipY() + graphics.getClipHeight();
                    // After a quarter turn, the transformed image is as wide as the source is
                    // tall.
                    if ((4 & transform) != 0) {
                        int swap = imageWidth;
                        imageWidth = imageHeight;
                        imageHeight = swap;
                    }

                    // skipX and skipY count the transformed columns and rows hidden left of and
                    // above the clip. columns and rows shrink further by whatever passes the right
                    // and bottom clip edges, and they drop to zero or below when nothing shows,
                    // leaving the loops idle.
                    int skipX = Math.max(0, clipLeft - originX);
                    int skipY = Math.max(0, clipTop - originY);
                    int startX = Math.max(clipLeft, originX);
                    int startY = Math.max(clipTop, originY);
                    int endX = originX + imageWidth;
                    int endY = originY + imageHeight;
                    int columns = imageWidth - skipX;
                    int rows = imageHeight - skipY;
                    columns -= Math.max(0, endX - clipRight);
                    rows -= Math.max(0, endY - clipBottom);
                    int pixelX = 0;
                    int pixelY = 0;

                    // Draw the visible part one pixel at a time through a 1x1 clip.
                    for(int row = 0; row < rows; ++row) {
                        for(int column = 0; column < columns; ++column) {
                            // Maps each destination pixel back to the source pixel it shows,
                            // indexing with the swapped sizes for transforms 4 to 7. For 180
                            // degrees (3) on a 10-wide image with skipX 0, column 0 reads source
                            // column 9.
                            switch(transform) {
                            case 1:
                                pixelX = skipX + column;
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

                            // The 1x1 clip lets exactly one pixel of the shifted whole image
                            // through, so source pixel pixelX, pixelY lands on that spot; this
                            // costs one drawImage per visible pixel.
                            graphics.setClip(startX + column, startY + row, 1, 1);
                            graphics.drawImage(image, startX + column - pixelX, startY + row - pixelY, 20);
                        }
                    }

                    // Restores the caller's clip, which the per-pixel loop replaced.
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
