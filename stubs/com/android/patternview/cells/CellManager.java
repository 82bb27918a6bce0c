// Replaces the pattern-lock library's cell grid: hands out one shared Cell per 3x3 grid position.
package com.android.patternview.cells;

import jalvirio.galleryvault.pattern.CellUtils;

public class CellManager {
    private final Cell[][] cells = new Cell[3][3];

    public CellManager() {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                cells[row][column] = new Cell(row, column);
            }
        }
    }

    public Cell get(int row, int column) {
        CellUtils.checkRowColumn(row, column);
        return cells[row][column];
    }
}
