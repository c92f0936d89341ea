package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The tile map of a level, 16x16-pixel cells. /p<id>.DAT is a number table (ResourceLoader):
// the first row is "width height" in cells; every further row "x y w h tile" fills that
// rectangle of cells. Tile 0 is empty; t >= 1 is solid, drawn from column t-1 of the level's
// "_tile" sheet; t <= -1 is a background cell, not solid, drawn from column -t-1 of "_0_tile".
public final class TileMap {

    /** True while a menu covers the level, so the level is not drawn. */
    public static boolean levelHidden;

    /** The map's size in cells. */
    public static int width;
    public static int height;

    /**
     * Row-major, width cells a row: the cell (x, y) is cells[y * width + x].
     */
    private static int[] cells = new int[0];
    private static Image tiles;
    private static Image backTiles;

    public static void load(String tiles, String backTiles, Object unused) {
        try {
            TileMap.tiles = Image.createImage(tiles);
        } catch (Exception e) {
        }
        try {
            TileMap.backTiles = Image.createImage(backTiles);
        } catch (Exception e) {
        }
    }

    public static void load(String map) {
        int[][] rows = ResourceLoader.loadTable(map);
        width = 0;
        height = 0;
        if (rows.length > 0 && rows[0].length >= 2) {
            width = rows[0][0];
            height = rows[0][1];
        }
        // A missing or short first row gives a 0x0 map with no cells.
        cells = new int[width * height];
        for (int i = 1; i < rows.length; i++) {
            // Rows with fewer than five numbers are skipped. Later rows overwrite earlier ones
            // where they overlap, and cells outside the map are dropped.
            if (rows[i].length < 5) {
                continue;
            }
            for (int y = rows[i][1]; y < rows[i][1] + rows[i][3]; y++) {
                for (int x = rows[i][0]; x < rows[i][0] + rows[i][2]; x++) {
                    if (x >= 0 && x < width && y >= 0 && y < height) {
                        cells[y * width + x] = rows[i][4];
                    }
                }
            }
        }
    }

    /** Drops the tile sheets; the map itself stays for the return from a menu. */
    public static void clear() {
        tiles = null;
        backTiles = null;
    }

    /**
     * Whether the pixel (x, y) of the map is in a solid cell. Outside the map the left and right
     * sides and the floor are solid, the sky above is not.
     */
    public static boolean isSolid(int x, int y) {
        // Shifting by 4 converts between pixels and 16-pixel cells: pixel 35 is in cell 2.
        if (x < 0 || x >= width << 4 || y >= height << 4) {
            return true;
        }
        if (y < 0) {
            return false;
        }
        return cells[(y >> 4) * width + (x >> 4)] > 0;
    }

    /** Draws the part of the map whose top left corner is at (x, y). */
    public static void draw(int x, int y, Graphics g) {
        if (levelHidden) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x1c2a3a);
        g.fillRect(0, 0, 240, 320);
        // Only cells within the 240x320 screen are drawn: with y = 8, rows 0 to 20.
        for (int row = y >> 4; row <= (y + 319) >> 4 && row < height; row++) {
            for (int col = x >> 4; col <= (x + 239) >> 4 && col < width; col++) {
                if (row < 0 || col < 0) {
                    continue;
                }
                int t = cells[row * width + col];
                Image sheet = t > 0 ? tiles : backTiles;
                int n = t > 0 ? t - 1 : -t - 1;
                // Skips empty cells, sheets that failed to load, and tile numbers beyond the
                // sheet's width.
                if (t == 0 || sheet == null || (n + 1) << 4 > sheet.getWidth()) {
                    continue;
                }
                int sx = (col << 4) - x;
                int sy = (row << 4) - y;
                g.setClip(sx, sy, 16, 16);
                // Clipping to one cell shows only column n of the sheet, which is shifted left by
                // n * 16 pixels.
                g.drawImage(sheet, sx - (n << 4), sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 240, 320);
    }
}
