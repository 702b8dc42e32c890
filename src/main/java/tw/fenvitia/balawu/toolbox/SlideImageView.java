/*
 * A view that pans a scaled bitmap across its area. setImageBitmap stops any pan and clears the
 * scaled copy, so the next onDraw calls initBitmap. initBitmap fits a wide image to the view
 * height or a tall one to its width, picks a random direction along the long axis and works out
 * the step size; onDraw then starts autoShow. A Timer ticks every intervalShowTimes ms into a
 * Handler that moves startX or startY by interPixel and redraws, until the far edge is reached.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class SlideImageView extends View {
    public final static int STATUS_INIT = 1;
    public final static int STATUS_MOVE = 4;

    public final static int DIRECTION_HORIZENTAL_MOVETO_LEFT = 10;
    public final static int DIRECTION_HORIZENTAL_MOVETO_RIGHT = 11;
    public final static int DIRECTION_VERTICAL_MOVETO_UP = 20;
    public final static int DIRECTION_VERTICAL_MOVETO_DOWN = 21;

    private int currentStatus = STATUS_INIT;
    private Matrix matrix = new Matrix();
    private double startX = 0;
    private double startY = 0;
    private double initX = 0;
    /**
     * The resting top offset; vertical pans start or end against this line instead of the view
     * top.
     */
    private double initY = 80;
    private int pictureDirection = DIRECTION_HORIZENTAL_MOVETO_LEFT;
    private Bitmap bmpSource;
    private Bitmap bmpOnShow;
    private boolean pendingAutoShow = false;

    private int viewWidth;
    private int viewHeight;
    int drawWidth;
    int drawHeight;

    private int interPixel = 100;
    private int totalShowTimes = 3000;
    private int intervalShowTimes = 50;
    Timer timer;

    public SlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void autoShow() {
        // TimerTask runs on the timer's own thread, so each tick goes through this Handler. The
        // Handler runs on the thread that called autoShow, which is the UI thread when onDraw
        // starts it, so the view can be moved and redrawn there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (pictureDirection) {
                    case DIRECTION_HORIZENTAL_MOVETO_LEFT -> {
                        // The left pan stops once the image's right edge has moved inside the
                        // view's right edge.
                        if (startX + drawWidth - viewWidth < initX) {
                            cancelTimer();
                            return;
                        }
                        startX -= interPixel;
                    }
                    case DIRECTION_HORIZENTAL_MOVETO_RIGHT -> {
                        if (startX >= initX) {
                            cancelTimer();
                            return;
                        }
                        startX += interPixel;
                    }
                    case DIRECTION_VERTICAL_MOVETO_UP -> {
                        if (startY + drawHeight - viewHeight < initY) {
                            cancelTimer();
                            return;
                        }
                        startY -= interPixel;
                    }
                    case DIRECTION_VERTICAL_MOVETO_DOWN -> {
                        if (startY >= initY) {
                            cancelTimer();
                            return;
                        }
                        startY += interPixel;
                    }
                }
                invalidate();
            }
        };

        if (interPixel > 0) {
            // Any earlier timer is cancelled first so that two timers never step the image at
            // once.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {public void run() {handler.sendEmptyMessage(1);}},0,intervalShowTimes);
        }
    }

    public void setViewStatus(int pStatus) {
        currentStatus = pStatus;
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        bmpSource = bitmap;
        cancelTimer();
        calStartPosition();
        currentStatus = STATUS_INIT;
        invalidate();
        // invalidate only schedules a redraw, so that draw sees STATUS_MOVE. The rescale happens
        // because cancelTimer cleared bmpOnShow, and pendingAutoShow starts the pan afterwards.
        currentStatus = STATUS_MOVE;
        pendingAutoShow = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
        if (changed) {
            viewWidth = getWidth();
            // The bottom 200 px are left out of the area the image is fitted to.
            viewHeight = getHeight() - 200;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentStatus == STATUS_INIT) {
            initBitmap(canvas);
        }
        if (bmpOnShow == null) {
            initBitmap(canvas);
            if (pendingAutoShow && bmpOnShow != null) {
                pendingAutoShow = false;
                autoShow();
            }
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(bmpOnShow);
        canvas.drawBitmap(bmp, (float) startX, (float) startY, null);
    }
    /**
     * 初始化圖片
     */
    private void initBitmap(Canvas canvas) {
        if (bmpSource == null) {
            return;
        }
        matrix.reset();
        int bitmapWidth = bmpSource.getWidth();
        int bitmapHeight = bmpSource.getHeight();
        // direction is 0 or 1, so adding 10 or 20 gives one of the two direction constants for
        // that axis.
        int direction = (int) (Math.random() * 2);
        if (bitmapWidth > bitmapHeight) {    //横向图片处理
            pictureDirection = direction + 10;    //方向水平
            drawHeight = viewHeight;
            drawWidth = drawHeight * bitmapWidth / bitmapHeight;
            // With totalShowTimes 3000 and an interval of 50 there are (3000 - 900) / 50 = 42
            // ticks, so an 840 px overhang moves 840 / 42 + 1 = 21 px per tick. The +1 keeps the
            // step at 1 or more when the overhang is small.
            interPixel = (drawWidth - viewWidth) / ((totalShowTimes - 900)/intervalShowTimes) + 1;
        } else {    //竖向图片处理
            pictureDirection = direction + 20;    //方向垂直
            drawWidth = viewWidth;
            drawHeight = drawWidth * bitmapHeight / bitmapWidth;
            interPixel =  (drawHeight - viewHeight)  / ((totalShowTimes - 900)/intervalShowTimes) + 1;
        }
        bmpOnShow = Bitmap.createScaledBitmap(bmpSource, drawWidth, drawHeight, true);

        calStartPosition();
        canvas.drawBitmap(bmpOnShow, (float) startX, (float) startY, null);
    }

    /**
     * 清算可視範圍起點位置
     */
    public void calStartPosition() {
        startX = initX;
        startY = initY;
        if(bmpSource == null) {
            return;
        }
        // Right and down pans start with the far edge aligned to the view, so the image slides
        // back toward initX or initY.
        if (pictureDirection == DIRECTION_HORIZENTAL_MOVETO_RIGHT) {
            startX = viewWidth - drawWidth;
        } else if (pictureDirection == DIRECTION_VERTICAL_MOVETO_DOWN) {
            startY = viewHeight - drawHeight;
        }
    }

    /**
     * 設定總輪播時間(毫秒)
     */
    public void setTotalShowTimes(int pTotalShowTimes) {
        // The floor keeps (totalShowTimes - 900) / intervalShowTimes at 2 or more with the 50 ms
        // interval, so initBitmap never divides by zero.
        if (pTotalShowTimes < 1000) {
            totalShowTimes = 1000;
        } else {
            totalShowTimes = pTotalShowTimes;
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // Clearing the scaled bitmap makes the next onDraw rescale the image and pick a new
        // direction and step.
        bmpOnShow = null;
    }
}
