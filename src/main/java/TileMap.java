/*
 * Loads a binary tile map into static arrays, answers tile-type queries and draws a scrolling
 * view. Drawing goes through an off-screen image that wraps in both directions. drawView redraws
 * only the rows and columns that scrolled in, via drawTiles, then copies the view to
 * GameCanvas.screenGraphics in up to four pieces with drawClipped. The constructor must run first
 * to create that image and the tilesets, and loadMap must run before drawing, getTileType or
 * setTile, which index the map data. All map and image state is static, so every instance and
 * Monster.canWalk share it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	// Chooses the DirectGraphics transforms over the plain transform codes
	private static boolean rotationEnabled = true;
	// Source offset of the tile currently being drawn
	private static int sourceX;
	private static int sourceY;
	/**
	 * Index 0 picks the tileset file names.
	 */
	private int[] tileFlags;
	/**
	 * True makes the next drawView redraw the whole cache.
	 */
	public boolean dirty = true;
	private static int cacheWidth;
	private static int cacheHeight;
	private static int tileWidth = 16;
	private static int tileHeight = 16;
	private int viewStartCol;
	private int viewEndCol;
	private int viewStartRow;
	private int viewEndRow;
	private static Image tileImageBuffer;
	private int viewWidth;
	private int viewHeight;
	private static Graphics bufferGraphics;
	private static DirectGraphics directGraphics;
	/**
	 * tileData[0] holds both layers at two bytes per cell: a flags byte, then the low eight bits
	 * of the tile index.
	 */
	private static byte[][] tileData = new byte[1][];
	public static int[] mapWidthTiles;
	public static int[] mapHeightTiles;
	/**
	 * Byte length of one layer, which is where the second layer starts.
	 */
	private static int[] tileOffsets;
	private static int[] tileSetColumns = new int[2];
	private static Image[] tileImages;

	public TileMap()
	{
		this.tileFlags = new int[] {0, 0, 0, 0, 0, 3, 3, 3, 3, 1, 1, 1, 1, 4, 4, 4, 4, 1, 1, 5, 1, 0, 5, 0};
		this.dirty = true;
		this.viewWidth = 320;
		this.viewHeight = 192;
		// Wrap-around tile cache, a little larger than the view and aligned to whole tiles
		cacheWidth = this.viewWidth + (TileMap.tileWidth << 1) & ~(TileMap.tileWidth - 1);
		cacheHeight = this.viewHeight - 16 + (TileMap.tileHeight << 1) & ~(TileMap.tileHeight - 1);
		TileMap.tileImageBuffer = Image.createImage(cacheWidth, cacheHeight);
		TileMap.bufferGraphics = TileMap.tileImageBuffer.getGraphics();
		TileMap.directGraphics = DirectUtils.getDirectGraphics(TileMap.bufferGraphics);
		TileMap.tileImages = new Image[2];
		// Load failures are swallowed, so a missing image makes the getWidth calls below throw a
		// NullPointerException.
		try
		{
			if(TileMap.tileImages[0] == null)
			{
				TileMap.tileImages[0] = Image.createImage("/level" + this.tileFlags[0] + "_tile.png");
			}
			if(TileMap.tileImages[1] == null)
			 {
			 	TileMap.tileImages[1] = Image.createImage("/level" + this.tileFlags[0] + "_0_tile.png");
			 }
		}
		catch(Exception e)
		{
		}
		// Tiles per row in each tileset, used to turn a tile index into a source offset.
		TileMap.tileSetColumns[0] = TileMap.tileImages[0].getWidth() / TileMap.tileWidth;
		TileMap.tileSetColumns[1] = TileMap.tileImages[1].getWidth() / TileMap.tileWidth;
	}

	/**
	 * pixelX and pixelY are the view's top-left corner in map pixels; at pixelX 40 the range is
	 * columns 2 to 22 inclusive.
	 */
	public final void drawView(int pixelX, int pixelY)
	{
		GameCanvas.setColor(0xffffff);
		Graphics gfx = TileMap.bufferGraphics;
		int startCol = pixelX / TileMap.tileWidth;
		int endCol = startCol + this.viewWidth / TileMap.tileWidth;
		int startRow = pixelY / TileMap.tileHeight;
		int endRow = startRow + this.viewHeight / TileMap.tileHeight;
		if (this.dirty)
		{
			this.dirty = false;
			drawTiles(gfx, startCol, startRow, endCol, endRow);
			this.viewStartCol = startCol;
			this.viewEndCol = endCol;
			this.viewStartRow = startRow;
			this.viewEndRow = endRow;
		}
		
		// Only the columns and rows that scrolled into view are redrawn
		if (this.viewStartCol != startCol)
		{
			int from, to;
			if (this.viewStartCol < startCol)
			{
				from = this.viewEndCol + 1;
				to = endCol;
			}
			else
			{
				from = startCol;
				to = this.viewStartCol - 1;
			}
			drawTiles(gfx, from, startRow, to, endRow);
			this.viewStartCol = startCol;
			this.viewEndCol = endCol;
		}
		// Uses the updated column range, so after a diagonal move the corner cells are covered
		// too.
		if (this.viewStartRow != startRow)
		{
			int from, to;
			if (this.viewStartRow < startRow)
			{
				from = this.viewEndRow + 1;
				to = endRow;
			}
			else
			{
				from = startRow;
				to = this.viewStartRow - 1;
			}
			drawTiles(gfx, startCol, from, endCol, to);
			this.viewStartRow = startRow;
			this.viewEndRow = endRow;
		}
		// Where the view starts and ends inside the wrapped cache: pixelX 40 gives offX 40 and
		// endX 360 % 352 = 8, so the view wraps horizontally.
		int offX = pixelX % TileMap.cacheWidth;
		int offY = pixelY % TileMap.cacheHeight;
		int endX = (pixelX + this.viewWidth) % TileMap.cacheWidth;
		int endY = (pixelY + this.viewHeight) % TileMap.cacheHeight;

		// The cache wraps, so the view may be copied in up to four pieces
		if (endX > offX)
		{
			if (endY > offY)
				drawClipped(offX, offY, this.viewWidth, this.viewHeight, 0, 0);
			else
			{
				drawClipped(offX, offY, this.viewWidth, this.viewHeight - endY, 0, 0);
				drawClipped(offX, 0, this.viewWidth, endY, 0, this.viewHeight - endY);
			}
		}
		else if (endY > offY)
		{
			// For a horizontal-only wrap with offX 40 and endX 8, this copies 312 pixels from
			// cache x 40 to screen x 0, then 8 pixels from cache x 0 to screen x 312.
			drawClipped(offX, offY, this.viewWidth - endX, this.viewHeight, 0, 0);
			drawClipped(0, offY, endX, this.viewHeight, this.viewWidth - endX, 0);
		}
		else
		{
			drawClipped(offX, offY, this.viewWidth - endX, this.viewHeight - endY, 0, 0);
			drawClipped(offX, 0, this.viewWidth - endX, endY, 0, this.viewHeight - endY);
			drawClipped(0, offY, endX, this.viewHeight - endY, this.viewWidth - endX, 0);
			drawClipped(0, 0, endX, endY, this.viewWidth - endX, this.viewHeight - endY);
		}
	}

	/**
	 * Clips the screen to the destination rectangle and draws the whole cache shifted so cache
	 * point (srcX, srcY) lands on (dstX, dstY); 20 is the TOP | LEFT anchor.
	 */
	private static void drawClipped(int srcX, int srcY, int width, int height, int dstX, int dstY)
	{
		GameCanvas.screenGraphics.setClip(dstX, dstY, width, height);
		GameCanvas.screenGraphics.clipRect(dstX, dstY, width, height);
		GameCanvas.screenGraphics.drawImage(TileMap.tileImageBuffer, dstX - srcX, dstY - srcY, 20);
	}

	/**
	 * Draws an inclusive range of cells into the cache at their wrapped positions. Cells off the
	 * map are skipped, which leaves whatever the cache held there, and a flags byte of -1 draws
	 * nothing for that layer.
	 */
	private static void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow)
	{
		DirectGraphics dg = TileMap.directGraphics;
		int y = startRow * TileMap.tileHeight % TileMap.cacheHeight;
		for (int row = startRow; row <= endRow; row++)
		{
			int x = startCol * TileMap.tileWidth % TileMap.cacheWidth;
			for (int col = startCol; col <= endCol; col++)
			{
				int tileIndex;
				if (col >= 0 && col < TileMap.mapWidthTiles[0] && row >= 0 && row < TileMap.mapHeightTiles[0])
				{
					// Shift binds looser than +, so this is (row * width + col) * 2: width 40, row
					// 2 and col 3 give 166.
					tileIndex = row * TileMap.mapWidthTiles[0] + col << 1;
				}
				else
				{
					tileIndex = -1;
				}
				// The clip limits each whole-image draw below to this one cell.
				graphics.setClip(x, y, TileMap.tileWidth, TileMap.tileHeight);
				if (tileIndex != -1)
				{
					// Layer 0 lies in the second half of the tile data, layer 1 in the first
					for (int i = 0; i <= 1; i++)
					{
						// i = 0 reads the second half and draws it from tileImages[1] first; i = 1
						// reads the first half with tileImages[0], so that layer lands on top.
						int offset = 0;
						if (i <= 0)
						{
							offset = TileMap.tileOffsets[0];
						}
						int flags;
						if ((flags = TileMap.tileData[0][tileIndex + offset]) != -1)
						{
							int imgCols;
							if (i == 1)
							{
								imgCols = TileMap.tileSetColumns[0];
							}
							else
							{
								imgCols = TileMap.tileSetColumns[1];
							}

							// Bit 0 of the flags byte is the ninth bit of the index, which allows
							// 512 tiles. Flags 0x41 with byte 5 give 261, which in a 10-column
							// tileset is source (16, 416) before flipping.
							int tileIdx = (TileMap.tileData[0][tileIndex + offset + 1] & 0xFF) + ((flags & 1) << 8);

							TileMap.sourceX = (tileIdx % imgCols) * TileMap.tileWidth;
							TileMap.sourceY = (tileIdx / imgCols) * TileMap.tileHeight;
							if (i > 0)
							{
								if ((flags & 0xc0) == 0)
								{
									graphics.drawImage(TileMap.tileImages[0], x - TileMap.sourceX, y - TileMap.sourceY, 20);
								}
								else
								{
									// flipFlags mirrors sourceX and sourceY as a side effect and
									// runs before the draw arguments are read, so the draw uses
									// the mirrored offset.
									int transform = flipFlags(flags, TileMap.tileImages[0].getWidth(), TileMap.tileImages[0].getHeight());
									dg.drawImage(TileMap.tileImages[0], x - TileMap.sourceX, y - TileMap.sourceY, 20, transform);
								}
							}
							else if ((flags & 0xc0) == 0)
							{
								graphics.drawImage(TileMap.tileImages[1], x - TileMap.sourceX, y - TileMap.sourceY, 20);
							}
							else
							{
								int transform = flipFlags(flags, TileMap.tileImages[1].getWidth(), TileMap.tileImages[1].getHeight());
								dg.drawImage(TileMap.tileImages[1], x - TileMap.sourceX, y - TileMap.sourceY, 20, transform);
							}
						}
					}
				}
				if((x += TileMap.tileWidth) >= TileMap.cacheWidth)
					x -= TileMap.cacheWidth;
			}
			if((y += TileMap.tileHeight) >= TileMap.cacheHeight)
				y -= TileMap.cacheHeight;
		}
	}

	// Turns the flip bits (0x40, 0x80) into a transform and mirrors the source offset to match
	private static int flipFlags(int flags, int imgWidth, int imgHeight)
	{
		int result = 0;
		if ((flags & 0x40) != 0)
		{
			if ((flags & 0x80) != 0)
			{
				result |= rotationEnabled ? DirectGraphics.ROTATE_180 : 3;
				sourceX = imgWidth - sourceX - TileMap.tileWidth;
				sourceY = imgHeight - sourceY - TileMap.tileHeight;
			}
			else
			{
				result |= rotationEnabled ? DirectGraphics.FLIP_HORIZONTAL : 2;
				sourceX = imgWidth - sourceX - TileMap.tileWidth;
			}
		}
		else if ((flags & 0x80) != 0)
		{
			result |= rotationEnabled ? DirectGraphics.FLIP_VERTICAL : 1;
			sourceY = imgHeight - sourceY - TileMap.tileHeight;
		}
		return result;
	}

	/**
	 * Writes the flags byte of cells in the first-half layer, which getTileType reads. Without
	 * singleCell, the 2 by 2 block from (tileX, tileY) gets value; with it, only the top-left does
	 * and the other three get 2, which getTileType reports as 3. There is no bounds check, so
	 * tileX + 1 and tileY + 1 must lie inside the map.
	 */
	public static void setTile(int tileX, int tileY, byte value, boolean singleCell)
	{
		TileMap.tileData[0][tileY * TileMap.mapWidthTiles[0] + tileX << 1] = value;
		if (!singleCell)
		{
			TileMap.tileData[0][tileY * TileMap.mapWidthTiles[0] + tileX + 1 << 1] = value;
			TileMap.tileData[0][(tileY + 1) * TileMap.mapWidthTiles[0] + tileX << 1] = value;
			TileMap.tileData[0][(tileY + 1) * TileMap.mapWidthTiles[0] + tileX + 1 << 1] = value;
		}
		else
		{
			TileMap.tileData[0][tileY * TileMap.mapWidthTiles[0] + tileX + 1 << 1] = 2;
			TileMap.tileData[0][(tileY + 1) * TileMap.mapWidthTiles[0] + tileX << 1] = 2;
			TileMap.tileData[0][(tileY + 1) * TileMap.mapWidthTiles[0] + tileX + 1 << 1] = 2;
		}
	}

	public static byte getTileType(int tileX, int tileY)
	{
		// Any column off the map, or a row past the bottom, returns 1; only rows above the top
		// within the map's columns return 3.
		if (tileX < 0 || tileX >= TileMap.mapWidthTiles[0] || tileY >= TileMap.mapHeightTiles[0])
		{
			return 1;
		}
		if (tileY < 0)
		{
			return 3;
		}
		// Bits 1 to 5 of the flags byte hold the type: flags 0x04 give 2, reported as 1, which
		// Monster.canWalk treats as walkable. Raw types 1, 2, 3 and 5 are remapped below, and the
		// rest pass through.
		byte type = (byte)((TileMap.tileData[0][tileY * TileMap.mapWidthTiles[0] + tileX << 1] & 0x3e) >> 1);
		if (type == 2)
		{
			return 1;
		}
		if (type == 1)
		{
			return 3;
		}
		if (type == 3)
		{
			return 2;
		}
		if (type == 5)
		{
			return 4;
		}
		if (type == 6)
		{
			return 6;
		}
		return type;
	}

	/**
	 * Reads four big-endian shorts (width, height, tile width, tile height) and then both layers.
	 * A 40 by 12 map has 960 bytes per layer, 1920 in all, so the method returns 1928 with the
	 * header. Any exception, including a missing resource whose stream is null, returns -1.
	 */
	public final int loadMap(String path)
	{
		int result = 0;
		try
		{
			InputStream is = getClass().getResourceAsStream(path);
			TileMap.tileData = new byte[1][];
			TileMap.mapWidthTiles = new int[1];
			TileMap.mapHeightTiles = new int[1];
			TileMap.tileOffsets = new int[1];
			for(int layer = 0; layer <= 0; layer++)
			{
				TileMap.mapWidthTiles[0] = TileMap.readShort(is);
				TileMap.mapHeightTiles[0] = TileMap.readShort(is);
				// Replaces the tile size used for drawing; the cache size stays as the constructor
				// computed it.
				TileMap.tileWidth = TileMap.readShort(is);
				TileMap.tileHeight = TileMap.readShort(is);
				int rawSize = TileMap.mapHeightTiles[0] * TileMap.mapWidthTiles[0] << 1;
				TileMap.tileOffsets[0] = rawSize;
				// Two bytes per cell for each of the two layers
				int totalSize = rawSize << 1;
				TileMap.tileData[0] = new byte[totalSize];
				result += TileMap.readBytes(is, TileMap.tileData[0], 0, totalSize) + 8;
			}
			is.close();
			return result;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static int readShort(InputStream is) throws IOException
	{
		// High byte first; at end of stream read returns -1, which & 0xff turns into 255.
		return ((is.read() & 0xff) << 8) | (is.read() & 0xff);
	}

	/**
	 * Reads one byte at a time into the buffer from index 0. A stream that ends early fills the
	 * rest with -1 bytes, which drawTiles treats as empty, and length is still returned.
	 */
	private static int readBytes(InputStream is, byte[] buffer, int offset, int length)
	{
		try
		{
			for (int i = 0; i < length; i++)
			{
				buffer[i] = (byte)is.read();
			}
			return length;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
