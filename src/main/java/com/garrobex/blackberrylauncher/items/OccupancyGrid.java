/*
 * Tracks which cells of a rows-by-columns grid are taken and picks a free cell near the center.
 * markRegion sets or clears a rectangle clipped to the grid, and findFreeCell tries rows and
 * columns outward from the center, alternating sides.
 */
package com.garrobex.blackberrylauncher.items;

public class OccupancyGrid {
    private final int rows;
    private final int cols;

    public final boolean[][] cells;

    public OccupancyGrid(int rows, int columns) {
        this.rows = rows;
        this.cols = columns;
        cells = new boolean[rows][columns];
    }

    public void markRegion(int row, int col, int rowSpan, int colSpan, boolean value) {
        // A negative origin ignores the whole call; spans past the bottom or right edge are
        // clipped.
        if (row < 0 || col < 0)
            return;

        for (int r = row; r < row + rowSpan && r < rows; r++) {
            for (int c = col; c < col + colSpan && c < cols; c++) {
                cells[r][c] = value;
            }
        }
    }

    /**
     * Searches outward from the center, alternating sides, for a free cell.
     * Returns {-1, -1} when none is found.
     */
    public int[] findFreeCell() {
        int[] index = { -1, -1 };
        // Example for 4 rows and 5 columns: rows are tried in the order 1, 2, 0, 3, and within
        // each row columns 2, 3, 1, 4, 0; the first free cell wins.
        int spiralRow = (rows - 1) / 2;
        int centerCol = (cols -  1) / 2;
        int rowStep = 1;
        int rowDirection = 1;

        // if center is free, jump out early
        while (spiralRow >= 0 && spiralRow < rows) {
            int colStep = 1;
            int colDirection = 1;
            int spiralCol = centerCol;
            while (spiralCol >= 0 && spiralCol < cols) {
                if (cells[spiralRow][spiralCol] == false) {
                    index[0] = spiralRow;
                    index[1] = spiralCol;
                    return index;
                }
                spiralCol += colStep * colDirection;
                colStep++;
                colDirection *= -1;
            }

            spiralRow += rowStep * rowDirection;
            rowStep++;
            rowDirection *= -1;
        }

        // Reached only when every cell is taken, because the alternating steps visit each row and
        // each column before leaving the grid.
        return index;
    }
}
