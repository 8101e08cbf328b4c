/*
 * Draws a rounded, mostly opaque black panel behind a LinearLayout's children. Before the children
 * are drawn, dispatchDraw fills the measured bounds with innerPaint and then strokes the same
 * rectangle with borderPaint. Either paint can be swapped through its setter.
 */
package amo.castie.roku;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout {
	private Paint innerPaint, borderPaint ;

    public TransparentPanel(Context context, AttributeSet attrs) {    
          super(context, attrs);
          initPaints();
    }

    public TransparentPanel(Context context) {    
          super(context);
          initPaints();
    }
    
    private void initPaints(){
          innerPaint = new Paint();
          // Alpha 225 of 255 keeps roughly 88% opacity, so content behind the panel shows through
          // faintly.
          innerPaint.setARGB(225, 0, 0, 0); // mostly opaque black
          innerPaint.setAntiAlias(true);
    
          borderPaint = new Paint();
          borderPaint.setARGB(255, 0, 0, 0);
          borderPaint.setAntiAlias(true);
          borderPaint.setStyle(Paint.Style.STROKE);
          // A 2-pixel stroke is centred on the rectangle edge, so about half of it falls outside
          // the view bounds and may be clipped.
          borderPaint.setStrokeWidth(2);
    }

    public void setInnerPaint(Paint p) {this.innerPaint = p;}
    public void setBorderPaint(Paint p) {this.borderPaint = p;}
    
    @Override
	protected void dispatchDraw(Canvas canvas) {  

		RectF rect = new RectF();   
		rect.set(0,0,getMeasuredWidth(),getMeasuredHeight());
		// Both shapes use a 5-pixel corner radius; the fill is drawn first so the border stays on
		// top of it.
		canvas.drawRoundRect(rect, 5, 5, innerPaint);
		canvas.drawRoundRect(rect, 5, 5, borderPaint);

		// Called last so the child views are drawn over the panel background.
		super.dispatchDraw(canvas);  
	} 
}
