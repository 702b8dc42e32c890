/*
 * Text view whose glyphs are painted with a horizontal gradient (blue, transparent, blue by
 * default) that slides to the right across the text, giving a shimmer. The gradient is rebuilt
 * from the measured width on each size or color change, and each draw shifts it and schedules the
 * next redraw.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ViewBlinkText extends AppCompatTextView {
	public ViewBlinkText(Context context) {
		super(context);
	}

	public ViewBlinkText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewBlinkText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private int[] mTextColor = {Color.BLUE,Color.TRANSPARENT,Color.BLUE};
	private Paint mPaint;
	private int mViewWidth;
	private Matrix mGradientMatrix;
	private int mTranslate;
	private long mDelayMilliseconds = 100;
	private LinearGradient mLinearGradient;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		changeColor();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mGradientMatrix != null) {
			// Moves a third of the width per frame and wraps past twice the width: with width 300
			// it steps 100, 200, ..., 600, then 700 resets to -300. Redraws repeat only once a
			// gradient exists.
			mTranslate += mViewWidth / 3;
			if(mTranslate > 2 * mViewWidth) {
				mTranslate = -mViewWidth;
			}
			mGradientMatrix.setTranslate(mTranslate, 0);
			mLinearGradient.setLocalMatrix(mGradientMatrix);
			postInvalidateDelayed(mDelayMilliseconds);
		}
	}
	
	public void changeColor() {
		mViewWidth = getMeasuredWidth();
		if(mViewWidth > 0) {
			mPaint = getPaint();
			// Null positions spread the colors evenly over the width, CLAMP holds the end colors
			// beyond it, and the array needs at least two colors.
			mLinearGradient = new LinearGradient(0, 0, mViewWidth, 0, mTextColor, null,
					Shader.TileMode.CLAMP);
			mPaint.setShader(mLinearGradient);
			mGradientMatrix = new Matrix();
		}
	}

	public void setColor(int[] textColor) {
		this.mTextColor = textColor;
		changeColor();
	}

	public void setDelayMilliseconds(long delayMilliseconds) {
		this.mDelayMilliseconds = delayMilliseconds;
	}

}
