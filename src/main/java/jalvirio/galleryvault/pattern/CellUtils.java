package jalvirio.galleryvault.pattern;

import com.android.patternview.cells.Cell;
import com.android.patternview.cells.CellManager;

import java.util.ArrayList;
import java.util.List;

public class CellUtils {
    /**
     * Throws IllegalArgumentException when either argument is negative. The messages report the
     * range as 0 to row minus one.
     */
    public static void checkRowColumn(int row, int column) {
        int last = row - 1;
        if (row < 0) {
            throw new IllegalArgumentException("row must be in range 0-" + last);
        }

        if (column < 0) {
            throw new IllegalArgumentException("column must be in range 0-" + last);
        }
    }

    // Reads the array as consecutive (row, column) pairs.
    public static List<Cell> buildCells(int[] rowsAndColumns, CellManager cellManager) {
        List<Cell> cells = new ArrayList<Cell>();
        if (rowsAndColumns.length == 0) {
            return cells;
        } else {
            int length = rowsAndColumns.length;
            for (int i = 0; i < length; i += 2) {
                Cell cell = cellManager.get(rowsAndColumns[i], rowsAndColumns[i + 1]);
                cells.add(cell);
            }

            return cells;
        }
    }
}
