/*
 * Color picker view: a hue disc drawn with a sweep gradient and, to its right, a vertical bar
 * shading from black through the current color to white. Touch points are converted to coordinates
 * around the view's center. The control a press starts in is the one a drag updates, hue by angle
 * on the disc or shade by height on the bar. Each pick sets newColor, notifies the listener and
 * redraws, and while the disc is dragged the bar's middle color follows the pick.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewColorPicker extends View {
	private final boolean debug = true;
	private final String TAG = "ViewColorPicker";

	private Paint mCirclePaint;
	private Paint mRectPaint;
	private Paint mLinePaint;
	private int[] mCircleColors;
	private int[] mRectColors;

	private int mWidth;
	private int mHeight;
	private int oldColor = Color.RED;
	public int newColor = Color.RED;
	private float circleStrokeWidth = 120f;
	private float circleStrokeWidthHalf = circleStrokeWidth/2;
	private float rectLeft;
	private float rectTop;
	private float rectRight;
	private float rectBottom;
	private boolean downInCircle = true;
	private boolean downInRect = false;
	private boolean inCircle = true;
	private boolean inRect = false;
	private Shader rectShader;
	private OnColorChangedListener mListener;

	public interface OnColorChangedListener{
		void colorChanged(int color);
	}

	public ViewColorPicker(Context context) {
		super(context);
	}

	/**
	 * Of the two constructors, only this one sets a size and builds the paints.
	 */
	public ViewColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSize(680, 500);
		initView(Color.RED,true);
	}

	public void setSize(int width, int height){
		mHeight = height;
		mWidth = width;
		setMinimumHeight(height);
		setMinimumWidth(width);
	}

	/**
	 * applyAll rebuilds the bar gradient around the new color; otherwise an existing bar gradient
	 * is kept.
	 */
	public void setColor(int color, boolean applyAll) {
		this.oldColor = color;
		this.newColor = color;
		if (mRectColors == null || applyAll){
			mRectColors = new int[] {Color.BLACK, color, Color.WHITE};
		}
		invalidate();
	}

	/**
	 * Center offsets used by touch handling; they are 0 until the first onDraw sets them from the
	 * stored size.
	 */
	int cx0 = mWidth/2;
	int cy0 = mHeight/2;

	public void initView(int color, boolean applyAll) {
		this.oldColor = color;
		this.newColor = color;
		mCircleColors = new int[] {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
				0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
		Shader mCircleShader = new SweepGradient(0, 0, mCircleColors, null);
		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setShader(mCircleShader);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		// Example at 680×500: 500/2-6 = 244; the oval is drawn at radius 122 with a 244 stroke, so
		// the ring covers radius 0 to 244, the same disc that inColorCircle tests.
		circleStrokeWidth = Math.min(mWidth, mHeight)/2-6;
		circleStrokeWidthHalf = circleStrokeWidth/2;
		mCirclePaint.setStrokeWidth(circleStrokeWidth);

		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(Color.parseColor("#72A1D1"));
		mLinePaint.setStrokeWidth(4f);

		if (mRectColors == null || applyAll){
			mRectColors = new int[] {Color.BLACK, newColor, Color.WHITE};
		}
		mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRectPaint.setStrokeWidth(5f);
		float margin = mLinePaint.getStrokeWidth();
		// The bar sits right of the disc: at 680×500, left 278, right 328, top -240, bottom 240 in
		// center coordinates. Top and bottom are symmetric, which interpRectColor relies on.
		rectLeft = circleStrokeWidth + margin + 30;
		rectRight = circleStrokeWidth + margin + 30 + 50;
		rectTop = -circleStrokeWidth +margin;
		rectBottom = circleStrokeWidth - margin;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		cx0 = mWidth/2;
		cy0 = mHeight/2;
		canvas.translate(cx0, cy0);
		float r = circleStrokeWidthHalf;
		canvas.drawOval(new RectF(-r, -r, r, r), mCirclePaint);
		// While a drag that began on the disc is not over the bar, the bar's middle color tracks
		// the picked hue; a pick on the bar leaves the gradient as it is.
		if(downInCircle && !inRect) {
			mRectColors[1] = newColor;
		}
		rectShader = new LinearGradient(0, rectTop, 0, rectBottom, mRectColors, null,
				Shader.TileMode.MIRROR);
		mRectPaint.setShader(rectShader);
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mRectPaint);
		// Four lines frame the bar, each offset by half the line width.
		float margin = mLinePaint.getStrokeWidth()/2;
		canvas.drawLine(rectLeft - margin, rectTop - margin * 2, rectLeft - margin,
				rectBottom + margin * 2, mLinePaint);
		canvas.drawLine(rectLeft - margin * 2, rectTop - margin, rectRight + margin * 2,
				rectTop - margin, mLinePaint);
		canvas.drawLine(rectRight + margin, rectTop - margin * 2, rectRight + margin,
				rectBottom + margin * 2, mLinePaint);
		canvas.drawLine(rectLeft - margin * 2, rectBottom + margin, rectRight + margin * 2,
				rectBottom + margin, mLinePaint);

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(changed){
			setSize(getWidth(), getHeight());
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX()-cx0;
		float y = event.getY()-cy0;
		inCircle = inColorCircle(x, y, circleStrokeWidth, 0);
		inRect = inRect(x, y);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// There is no break here, so a press also picks a color at once through the move
				// branch.
				downInCircle = inCircle;
				downInRect = inRect;
			case MotionEvent.ACTION_MOVE:
				if(downInCircle && inCircle) {
					newColor = interpCircleColor(mCircleColors, x, y);
					fireColorChange();
				} else if(downInRect && inRect){
					newColor = interpRectColor(mRectColors, y);
					fireColorChange();
				}
				break;
			case MotionEvent.ACTION_UP:
				// After release neither control is active, so the bar's middle color stops
				// following newColor.
				downInCircle = downInRect = false;
				invalidate();
				break;
		}
		// Returning true keeps the move and up events of this gesture coming to this view.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(mWidth, mHeight);
	}
	private boolean inRect(float x, float y) {
		return x <= rectRight && x >= rectLeft && y <= rectBottom && y >= rectTop;
	}

	private int interpCircleColor(int[] colors, float x, float y) {
		// Example: the point (0, 100), below the center, gives angle π/2 and unit 0.25; p = 0.25×6
		// = 1.5 blends colors[1] and colors[2] halfway, giving ARGB(255, 128, 0, 255).
		double value = Math.atan2(y, x);

		float unit = (float) (value / (2 * Math.PI));
		if (unit < 0) {
			unit += 1;
		}

		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}

		float p = unit * (colors.length - 1);
		int i = (int) p;
		p -= i;
		int c0 = colors[i];
		int c1 = colors[i+1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		return Color.argb(a, r, g, b);
	}

	// upper half blends from the first to the middle color, lower half from the middle to the last
	private int interpRectColor(int colors[], float y) {
		int c0;
		int c1;
		float unit;
		// With rectBottom 240: y = -240 gives unit 0 (black), y = -120 halfway to the middle
		// color, y = 0 the middle color, and y = 240 white.
		if (y < 0){
			c0 = colors[0];
			c1 = colors[1];
			unit = (y + rectBottom) / rectBottom;
		}else{
			c0 = colors[1];
			c1 = colors[2];
			unit = y / rectBottom;
		}
		int a = ave(Color.alpha(c0), Color.alpha(c1), unit);
		int r = ave(Color.red(c0), Color.red(c1), unit);
		int g = ave(Color.green(c0), Color.green(c1), unit);
		int b = ave(Color.blue(c0), Color.blue(c1), unit);
		return Color.argb(a, r, g, b);
	}

	/**
	 * Linear blend, rounded: s 255, d 0, p 0.5 gives 255 + round(-127.5) = 128.
	 */
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	/**
	 * The redraw that follows the listener call lets onDraw update the bar's middle color.
	 */
	public void fireColorChange() {
		if(mListener != null) {
			mListener.colorChanged(newColor);
		}
		invalidate();
	}

	public OnColorChangedListener getmListener() {
		return mListener;
	}

	public void setmListener(OnColorChangedListener mListener) {
		this.mListener = mListener;
	}

	// true when the point lies between the inner and the outer circle (compared by area)
	private boolean inColorCircle(float x, float y, float outerRadius, float innerRadius) {
		double outer = outerRadius;
		double inner = innerRadius;
		// Comparing areas is the same as comparing x²+y² with the squared radii: with outer 244,
		// the point (100, 100) gives 20000 < 59536, so it is inside.
		double d = (x*x + y*y) * Math.PI;
		double outside = outer*Math.PI*outer;
		double inside = inner*Math.PI*inner;
		return  d < outside && d > inside;
	}
}
