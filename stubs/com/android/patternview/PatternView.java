// Replaces the pattern-lock library's PatternView: a 3x3 grid of dots that the user joins by touch.
package com.android.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.patternview.cells.Cell;
import com.android.patternview.cells.CellManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatternView extends View {
    private static final int SIZE = 3;

    public interface OnPatternDetectedListener {
        // Called when the finger is lifted after at least one dot was joined.
        void onPatternDetected();
    }

    private final CellManager cells = new CellManager();
    private final List<Cell> pattern = new ArrayList<Cell>();
    private final boolean[][] used = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;
    private boolean drawing;
    private float fingerX;
    private float fingerY;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setColor(0xFFB0B0B0);
        selectedPaint.setColor(0xFF2196F3);
        linePaint.setColor(0xFF2196F3);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(6 * density);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public List<Cell> getPattern() {
        return new ArrayList<Cell>(pattern);
    }

    // One digit per dot (row * 3 + column) in drawn order, so the same pattern gives the same text.
    public String getPatternString() {
        StringBuilder text = new StringBuilder();
        for (Cell cell : pattern) {
            text.append(cell.getRow() * SIZE + cell.getColumn());
        }
        return text.toString();
    }

    // Clears the pattern.
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : used) {
            Arrays.fill(row, false);
        }
        drawing = false;
        invalidate();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    /**
     * Centre of the dot at (row, column):
     * x = paddingLeft + (column + 0.5) * cellW, y = paddingTop + (row + 0.5) * cellH, where
     * cellW = (width - paddingLeft - paddingRight) / 3 and cellH = (height - paddingTop - paddingBottom) / 3.
     */
    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    // A dot joins when the point is within its touch radius (a third of the smaller cell side)
    // and it is not in the pattern yet.
    private void addCellAt(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                if (!used[row][column]
                        && Math.hypot(x - centerX(column), y - centerY(row)) <= radius) {
                    used[row][column] = true;
                    pattern.add(cells.get(row, column));
                    return;
                }
            }
        }
    }

    private void track(MotionEvent event) {
        for (int i = 0; i < event.getHistorySize(); i++) {
            addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
        }
        addCellAt(event.getX(), event.getY());
        fingerX = event.getX();
        fingerY = event.getY();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                track(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                track(event);
                return true;
            case MotionEvent.ACTION_UP:
                track(event);
                drawing = false;
                if (listener != null && !pattern.isEmpty()) {
                    listener.onPatternDetected();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                    centerX(to.getColumn()), centerY(to.getRow()), linePaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), fingerX, fingerY, linePaint);
        }
        float dotRadius = Math.min(cellWidth(), cellHeight()) / 10f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean on = used[row][column];
                canvas.drawCircle(centerX(column), centerY(row), on ? dotRadius * 1.5f : dotRadius,
                        on ? selectedPaint : dotPaint);
            }
        }
    }
}
