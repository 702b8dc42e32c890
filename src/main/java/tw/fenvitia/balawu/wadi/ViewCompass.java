/*
 * Draws a square compass dial: tick marks and labels every curDegree degrees, optional concentric
 * rings, and a needle style turned by the declination angle. onMeasure squares the view and fixes
 * the dial radius and label band, and onDraw reads them. onDraw draws each tick at the top of the
 * canvas, then rotates the canvas about the center before the next tick. Each label goes through
 * drawText and each needle arrow through drawIndicater. changeStyle, setDensity and setDeclination
 * only store fields that onDraw reads, and changeStyle also requests a redraw.
 */
package tw.fenvitia.balawu.wadi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewCompass extends View {

    // 容器外配的尺寸
    private int mWidth;
    /**
     * Both are set to the smaller of the two measured sizes, so the dial is always square and
     * mWidth equals mHeigth after onMeasure.
     */
    private int mHeigth;

    // 指針樣式常數
    static final String INDICATER_STYLE_SIMPLE = "SIMPLE";
    static final String INDICATER_STYLE_STANDARD = "STANDARD";
    /**
     * curStyle is compared against these with equals and a string switch, so a value that is none
     * of the three skips the needle switch and uses the fallback tick lengths.
     */
    static final String INDICATER_STYLE_NO_INDICATER = "NO_INDICATER";
    // 刻度量測尺度
    static final int DEGREE_STYLE_01 = 1;
    static final int DEGREE_STYLE_05 = 5;
    static final int DEGREE_STYLE_15 = 15;
    static final int DEGREE_STYLE_45 = 45;
    static final int DEGREE_STYLE_90 = 90;
    /**
     * Used as the loop step in onDraw, and the rings drawn depend on it. DEGREE_STYLE_360 draws no
     * ticks at all.
     */
    static final int DEGREE_STYLE_360 = 360;

    private String curStyle = INDICATER_STYLE_STANDARD;
    private int curDegree = DEGREE_STYLE_01;
    private boolean isShowCircle = true;
    private int northLineColor = Color.RED;

    /**
     * Divides the pixel width before onDraw compares it with the text-size thresholds. It stays at
     * 1 until setDensity is called.
     */
    private float mDensity = 1f;

    private Paint paintLine;
    private Paint paintCircle;
    private Paint paintText;
    private Paint paintText2;
    private Paint paintIndicaterStroke;
    private Paint paintIndicaterFill;

    private Context context;

    private int gap = 1;

    private float radioRate = 0.4f;//表盤半徑長度佔寬度比例
    private int textSpace = 60;//文字上下置中時，距離表盤頂端似的距離

    /**
     * Extra rotation in degrees, applied after the ticks and before the needle. Only the needle
     * turns, not the scale.
     */
    float declination = 0f;//磁偏角

    public ViewCompass(Context context) {
        this(context, null);
    }

    public ViewCompass(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds all paints once so onDraw does not allocate them. onDraw later changes their text
     * size, color and stroke width in place.
     */
    public ViewCompass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        paintLine = new Paint();
        paintLine.setDither(true);
        paintLine.setAntiAlias(true);
        paintLine.setColor(Color.GRAY);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(getResources().getDimension(R.dimen.dp_1));
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setStrokeJoin(Paint.Join.ROUND);

        paintText = new Paint();
        paintText.setDither(true);
        paintText.setAntiAlias(true);
        paintText.setColor(Color.BLACK);
        paintText.setTextSize(getResources().getDimension(R.dimen.sp_12));

        paintText2 = new Paint();
        paintText2.setDither(true);
        paintText2.setAntiAlias(true);
        paintText2.setColor(Color.RED);
        paintText2.setTextSize(getResources().getDimension(R.dimen.sp_16));

        paintCircle = new Paint();
        paintCircle.setDither(true);
        paintCircle.setAntiAlias(true);
        paintCircle.setColor(Color.GRAY);
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setStrokeWidth(getResources().getDimension(R.dimen.dp_3));

        paintIndicaterStroke = new Paint();
        paintIndicaterStroke.setDither(true);
        paintIndicaterStroke.setAntiAlias(true);
        paintIndicaterStroke.setColor(Color.BLACK);
        paintIndicaterStroke.setStyle(Paint.Style.STROKE);
        paintIndicaterStroke.setStrokeWidth(getResources().getDimension(R.dimen.dp_1));

        paintIndicaterFill = new Paint();
        paintIndicaterFill.setDither(true);
        paintIndicaterFill.setAntiAlias(true);
        paintIndicaterFill.setColor(Color.BLACK);
        paintIndicaterFill.setStyle(Paint.Style.FILL);
        paintIndicaterFill.setStrokeWidth(getResources().getDimension(R.dimen.dp_1));
    }

    /**
     * Stores all four style values together and then calls invalidate. The new style shows on the
     * next onDraw.
     */
    public void changeStyle(String paramIndicateStyle, int paramDegreeStyle, boolean paramShowCircle, int paramLineColor) {
        this.curStyle = paramIndicateStyle;
        this.curDegree = paramDegreeStyle;
        this.isShowCircle = paramShowCircle;
        this.northLineColor = paramLineColor;

        invalidate();//重新繪圖
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 1000 and height 800 both become 800.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeigth = MeasureSpec.getSize(heightMeasureSpec);
        if (mWidth > mHeigth) {
            mWidth = mHeigth;
        }
        if (mHeigth > mWidth) {
            mHeigth = mWidth;
        }
        setMeasuredDimension(mWidth, mHeigth);

        // The label band is the space between the dial edge and the view edge, less 8 px. For 800
        // px this gives 800*(0.5-0.4)-8 = 72.
        textSpace = (int) (mWidth * (0.5 - radioRate));
        textSpace = textSpace - 8;
        //文字距離容器前端至少50px，才可置中
        if (textSpace < 50) {
            textSpace = 50;
            // Example: at 400 px the band would be 40-8 = 32, so it is clamped to 50 and radioRate
            // becomes (200-58)/400 = 0.355. The field keeps this lower value, so later
            // measurements start from it.
            radioRate = (mWidth * 0.5f - 50 - 8) / mWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //進行文字放大
        int mmWidth = (int) (mWidth / mDensity);
        // When the scaled width is between 320 and 430, no branch runs. The paints keep the sizes
        // from the last draw, or the constructor sizes sp_16 and sp_12.
        if (mmWidth < 240) {
            paintText2.setTextSize(getResources().getDimension(R.dimen.sp_10));
            paintText.setTextSize(getResources().getDimension(R.dimen.sp_6));
        } else if (mmWidth < 290) {
            paintText2.setTextSize(getResources().getDimension(R.dimen.sp_12));
            paintText.setTextSize(getResources().getDimension(R.dimen.sp_8));
        } else if (mmWidth < 320) {
            paintText2.setTextSize(getResources().getDimension(R.dimen.sp_14));
            paintText.setTextSize(getResources().getDimension(R.dimen.sp_10));
        } else if (mmWidth > 430) {
            paintText2.setTextSize(getResources().getDimension(R.dimen.sp_24));
            paintText.setTextSize(getResources().getDimension(R.dimen.sp_18));
        }

        // Indexed by i/90, so 0, 90, 180 and 270 map to indexes 0 to 3.
        String arr[] = {"北", "東", "南", "西"};
        int tempWidth = mWidth / 2;
        int tempHeight = mHeigth / 2;

        //表盤半徑
        int rawLength = (int) (mWidth * radioRate);
        // Example: at 800 px with rate 0.4, rawLength is 320 and circleGap is 24. The rings are
        // then 296, 248 and 176, and northLine is 400-320 = 80.
        int circleGap = (int) (rawLength * 0.075);
        int circleLength1 = rawLength - circleGap;
        int circleLength2 = rawLength - circleGap * 3;
        int circleLength3 = rawLength - circleGap * 6;
        //北線起點==南線終端
        int northLine = tempHeight - rawLength;

        //方向刻度旋轉
        canvas.save();

        // 繪製表盤圓圈
        if (isShowCircle) {
            canvas.drawCircle(tempWidth, tempHeight, rawLength, paintCircle);
            // Finer steps draw more rings. Step 1 gets all three, step 5 gets two, step 15 gets
            // one, and steps 45, 90 and 360 get only the outer circle.
            if (curDegree < DEGREE_STYLE_05) {
                canvas.drawCircle(tempWidth, tempHeight, circleLength1, paintCircle);
            }
            if (curDegree < DEGREE_STYLE_15) {
                canvas.drawCircle(tempWidth, tempHeight, circleLength2, paintCircle);
            }
            if (curDegree < DEGREE_STYLE_45) {
                canvas.drawCircle(tempWidth, tempHeight, circleLength3, paintCircle);
            }
        }

        // 繪製刻度
        paintLine.setStrokeWidth(getResources().getDimension(R.dimen.dp_1));

        // 360度樣式不繪製刻度
        int degValue = 0;
        // Starting at 360 makes the loop condition false at once, so no tick or label is drawn.
        if (curDegree == DEGREE_STYLE_360) {
            degValue = 360;
        }

        // curDegree must be positive for i to advance. For steps that divide 360, the total
        // rotation is a full turn, so the canvas is back upright before the declination rotation.
        for (int i = degValue; i < 360; i = i + curDegree) {
            int rando90 = i % 90;
            int rando45 = i % 45;
            int rando15 = i % 15;
            int rando5 = i % 5;

            String iStr = "" + i;
            if (rando90 == 0) {
                // Multiples of 90 are tested first, so a cardinal angle gets a red line and the
                // larger paintText2 label.
                String target = arr[i / 90];
                // 顯示北東南西文字
                paintLine.setColor(Color.RED);
                drawText(target, canvas, paintText2);
                // 顯示表盤上的東西南北刻線
                if (curStyle.equals(INDICATER_STYLE_STANDARD)) {
                    // The red line runs from the dial edge inward. It stops at ring 3 for
                    // STANDARD, 24 px from the center for SIMPLE, and 48 px from the center
                    // otherwise, where the 48 px center circle of NO_INDICATER sits.
                    canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight - circleLength3, paintLine);
                } else if (curStyle.equals(INDICATER_STYLE_SIMPLE)) {
                    canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight - 24, paintLine);
                } else {
                    canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight - 48, paintLine);
                }
            } else if (rando45 == 0) {
                // 顯示刻度
                paintLine.setColor(Color.BLACK);
                drawText(iStr, canvas, paintText);
                // 顯示表盤上的45刻線
                if (curStyle.equals(INDICATER_STYLE_NO_INDICATER)) {
                    canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight - 48, paintLine);
                } else {
                    // Lines at 45 degrees reach the center, except in NO_INDICATER, where they
                    // stop at the 48 px center circle.
                    canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight, paintLine);
                }
            } else if (rando15 == 0) {
                // 顯示刻度
                paintLine.setColor(Color.BLACK);
                drawText(iStr, canvas, paintText);
                canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight - circleLength3, paintLine);
            } else if (rando5 == 0) {
                paintLine.setColor(Color.BLACK);
                canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight - circleLength2, paintLine);
            }else {
                paintLine.setColor(Color.GRAY);
                canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight - circleLength1, paintLine);
            }

            // Only the canvas turns, so each next tick and label is drawn at the same top position
            // but shows at its own angle.
            canvas.rotate(curDegree, tempWidth, tempHeight);
        }

        //磁偏角指引
        canvas.rotate(declination, tempWidth, tempHeight);

        // The needle is drawn on the canvas after the declination rotation, so it tilts by
        // declination while the scale stays put.
        switch (curStyle) {
            case INDICATER_STYLE_STANDARD:
                drawIndicater(canvas, "N", tempWidth, tempHeight, circleLength2, 24);
                drawIndicater(canvas, "E", tempWidth, tempHeight, circleLength3, 24);
                drawIndicater(canvas, "S", tempWidth, tempHeight, circleLength2, 24);
                drawIndicater(canvas, "W", tempWidth, tempHeight, circleLength3, 24);
                break;
            case INDICATER_STYLE_SIMPLE:
                drawIndicater(canvas, "N", tempWidth, tempHeight, circleLength2, 24);
                drawIndicater(canvas, "S", tempWidth, tempHeight, circleLength2, 24);
                break;
            case INDICATER_STYLE_NO_INDICATER:
                // 繪製中心圓
                canvas.drawCircle(tempWidth, tempHeight, 48, paintCircle);
                // 繪製單一指標
                paintLine.setColor(northLineColor);
                // The width is set back to dp_1 after the pointer lines because paintLine is
                // shared with the next draw.
                paintLine.setStrokeWidth(getResources().getDimension(R.dimen.dp_3));
                //中心指北線
                canvas.drawLine(tempWidth, northLine, tempWidth, tempHeight - 48, paintLine);
                //北指小三角形
                canvas.drawLine(tempWidth, northLine, tempWidth - 24, northLine + 24, paintLine);
                canvas.drawLine(tempWidth, northLine, tempWidth + 24, northLine + 24, paintLine);
                paintLine.setStrokeWidth(getResources().getDimension(R.dimen.dp_1));
                break;
        }

        canvas.restore();
    }

    // 繪製方向指標
    public void drawIndicater(Canvas canvas, String target, int centerWidth, int centerHeight, int baseLength, int wingSpan) {
        // Draws one arrow from the center toward target as two triangles that share the
        // center-to-tip edge. One side is outlined and the other filled. The fill color is reset
        // to black because a north call leaves it red.
        int targetLength = baseLength;
        paintIndicaterFill.setColor(Color.BLACK);

        // 底部左右兩點
        int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        // 頂部指標
        int tx = 0, ty = 0;
        // For E, the tip lies baseLength to the right of the center, and the wing points sit
        // wingSpan right of the center, above and below it.
        if (target.equals("E")) {
            tx = centerWidth + targetLength;
            ty = centerHeight;
            x1 = centerWidth + wingSpan;
            y1 = centerHeight - wingSpan;
            x2 = x1;
            y2 = centerHeight + wingSpan;
        } else if (target.equals("S")) {
            tx = centerWidth;
            ty = centerHeight + targetLength;
            x1 = centerWidth + wingSpan;
            y1 = centerHeight + wingSpan;
            x2 = centerWidth - wingSpan;
            y2 = y1;
        } else if (target.equals("W")) {
            tx = centerWidth - targetLength;
            ty = centerHeight;
            x1 = centerWidth - wingSpan;
            y1 = centerHeight + wingSpan;
            x2 = x1;
            y2 = centerHeight - wingSpan;
        } else {
            // 其餘皆視為向北
            tx = centerWidth;
            // Example: center 400 with baseLength 248 puts the tip at y = 152, with wings at
            // (376,376) and (424,376).
            ty = centerWidth - targetLength;
            x1 = centerWidth - wingSpan;
            y1 = centerHeight - wingSpan;
            x2 = centerWidth + wingSpan;
            y2 = y1;
            //填滿向北
            paintIndicaterFill.setColor(Color.RED);
        }

        // SIMPLE moves both wing points to the center's height. This flattens the base of the
        // north and south arrows that this style draws.
        if (curStyle.equals(INDICATER_STYLE_SIMPLE)) {
            y2 = centerHeight;
            y1 = y2;
        }

        // The first triangle uses the x1,y1 wing and is only stroked.
        Path path = new Path();
        path.moveTo(centerWidth, centerHeight); // 此点为多边形的起点
        path.lineTo(tx, ty);
        path.lineTo(x1, y1);
        path.close(); // 使这些点构成封闭的多边形
        canvas.drawPath(path, paintIndicaterStroke);

        // The second triangle uses the x2,y2 wing and is filled. For north it is filled red.
        Path path2 = new Path();
        path2.moveTo(centerWidth, centerHeight); // 此点为多边形的起点
        path2.lineTo(tx, ty);
        path2.lineTo(x2, y2);
        path2.close(); // 使这些点构成封闭的多边形
        canvas.drawPath(path2, paintIndicaterFill);
    }

    // 加入方向文字
    public void drawText(String text, Canvas canvas, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        // Centers the text horizontally on the view width. The label is drawn in the top band, and
        // the current canvas rotation places it beside its tick.
        int x = (getWidth() / 2) - rect.width() / 2;
        int y = rect.height();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // top is negative, so this offset moves the baseline down so that the glyph box is
        // centered on textSpace minus half the text height.
        int baseline = (metrics.bottom - metrics.top) / 2 - metrics.bottom;
        canvas.drawText(text, x, textSpace - y / 2 + baseline, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * The density should match the pixel scale of the display, so that the text thresholds in
     * onDraw compare against a scaled width.
     */
    public void setDensity(float density) {
        this.mDensity = density;
    }

    /**
     * The new angle is used on the next onDraw. This setter does not call invalidate itself.
     */
    public void setDeclination(float declination) {
        this.declination = declination;
    }
}
