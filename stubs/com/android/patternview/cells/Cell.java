// Replaces the pattern-lock library's Cell: one dot of the pattern grid, given by row and column.
package com.android.patternview.cells;

public class Cell {
    private final int row;
    private final int column;

    Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
