package net.taldatec.wet.easyapartment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 在GridView上面画表格线
 */
public class CustomTableView extends View {

    private int width;
    private int height;
    private int numColumns;
    private int count;
    private Paint paint;

    public CustomTableView(Context context, int width, int height, int numColumns, int count) {
        super(context);
        this.width = width;
        this.height = height;
        this.numColumns = numColumns;
        this.count = count;
        paint = new Paint();
        paint.setColor(Color.parseColor("#dddddd"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes only from the constructor. The parent's measure specs are ignored.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (numColumns <= 0 || count <= 0) {
            return;
        }
        // Ceiling division: 7 items in 3 columns give 3 rows.
        int rows = (count + numColumns - 1) / numColumns;
        float cellWidth = (float) width / numColumns;
        float cellHeight = (float) height / rows;
        // Only count cells are outlined, so a partial last row has no empty boxes.
        for (int i = 0; i < count; i++) {
            float left = (i % numColumns) * cellWidth;
            float top = (i / numColumns) * cellHeight;
            // Clamped to width - 1 and height - 1 so the right and bottom edges of the outer cells
            // stay inside the view.
            float right = Math.min(left + cellWidth, width - 1);
            float bottom = Math.min(top + cellHeight, height - 1);
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
