/*
 * Draws a round-capped 270-degree blue arc inside the bounds, starting at an angle taken from the
 * level and redrawn on each level change, so a rising level spins it.
 */
package jalvirio.galleryvault.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Indeterminate spinner for the progress dialogs: an arc that turns with the level that ProgressBar
 * animates on an indeterminate drawable.
 */
public class ProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ProgressDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8);
        paint.setColor(0xFF1E88E5);
    }

    @Override
    public void draw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        oval.set(getBounds());
        // Insetting by the full 8 px stroke width keeps the stroke, which is centred on the oval's
        // edge, inside the bounds.
        oval.inset(inset, inset);
        // Level spans 0 to 10000, so the start angle is level times 0.036 degrees: level 2500
        // starts the arc at 90.
        canvas.drawArc(oval, getLevel() * 360f / 10000f, 270f, false, paint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
