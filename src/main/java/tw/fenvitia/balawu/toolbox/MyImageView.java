/*
 * Draws one bitmap through a Matrix, fitting it to the view, then letting the user pinch-zoom
 * between the fitted scale and four times it and drag it with one finger. onTouchEvent only
 * updates shared fields (currentStatus, totalRatio, zoomRatio, the pinch center, movedDistance)
 * and calls invalidate. onDraw then picks initBitmap, zoom or move from currentStatus, and each of
 * these rebuilds the matrix and writes the new offset and drawn size back for the next step. A
 * bitmap is refitted only when a draw happens while the status is STATUS_INIT; setImageBitmap
 * alone keeps the current scale and offset. Quick single-finger flicks and long presses are
 * reported to the OnSlipListener given to setmListener.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** to view bitmap, handles various image actions*/
public class MyImageView extends View {
    /**
     * A flick counts only if the time from the gesture's first down to the up is under 200 ms.
     */
    private static final int MAX_SLIP_TIMES = 200; // 計算手指滑動圖片時判斷為滑動事件的毫秒數臨界點
    /**
     * The flick must also travel more than 150 px along its dominant axis.
     */
    private static final int MIN_SLIP_PIXEL = 150; // 計算手指滑動圖片時判斷為滑動事件的畫素臨界點
    public static final int STATUS_INIT = 1;     // 圖片初始化狀態
    public static final int STATUS_ZOOM_OUT = 2;  // 圖片放大狀態
    public static final int STATUS_ZOOM_IN = 3;   // 圖片縮小狀態
    public static final int STATUS_MOVE = 4;      // 圖片拖曳狀態
    /**
     * The limit is relative to the fitted scale, so the zoom tops out at 4 × initRatio, not at
     * four times the bitmap's own size.
     */
    private int MAX_ZOOM_TIMES = 4;       // 圖片縮放倍數臨界值
    private float mLastTouchX;  // 記錄手指按下時的座標
    private float mLastTouchY;
    /**
     * Matrix translation of the bitmap's top-left corner, as last applied; positive while a
     * smaller image is centered, zero or negative once it covers the view.
     */
    private float totalTranslateX; // 圖片從預設位置算直接至目前移動的距離
    private float totalTranslateY;
    /**
     * Current scale applied to the source bitmap; equal to initRatio while the image is not
     * zoomed.
     */
    private float totalRatio;
    private float centerPointX, centerPointY;
    private float currentBitmapWidth, currentBitmapHeight; // 圖片目前的實際寬高
    private int layoutWidth, layoutHeight; // View實際的寬高

    private Matrix matrix = new Matrix();
    private Bitmap sourceBitmap;  // 原圖
    private int currentStatus = STATUS_INIT; // 記錄當前的圖片狀態
    /**
     * Set when the second finger lands and updated only after an applied zoom step, so each step's
     * ratio is measured from the last applied distance.
     */
    private double lastFingerDis; // 計算用戶多點觸控時一個手指與另一個手指的距離
    private float zoomRatio; // 兩指距離變化所得的縮放倍率
    private float initRatio; // 圖片初始化初始縮放比,依圖片原解析長或寬而不同
    private float movedDistanceX, movedDistanceY; // 圖片實際移動的距離
    /**
     * -1 marks that no previous move point exists yet, so the next move takes its own position as
     * the start and moves nothing.
     */
    private float lastMoveX = -1, lastMoveY = -1; // 記錄手指移動時的上一個座標

    // 以下為手勢偵測相關參數
    private OnSlipListener mListener; // 外部傳入的手勢事件監聽器
    private boolean isSingleFingerDown = false; //記錄是否用戶按住螢幕一支手指的狀態
    /**
     * -1 here marks that no single-finger start is recorded for the current gesture.
     */
    private float downX = -1, downY = -1; // 記錄用戶單一手指按住的座標值
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private boolean mHasPerformedLongPress;
    /**
     * Posted on each down; it reports a long click at most once per press and only while
     * isPressed() is still true when it runs.
     */
    private final Runnable mLongClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPressed() && !mHasPerformedLongPress) {
                mHasPerformedLongPress = true;
                if (mListener != null) {
                    mListener.longClick();
                }
            }
        }
    };

    public MyImageView(Context context) {
        super(context);
    }
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewStatus(int status) {
        currentStatus = status;
        invalidate();
    }

    /**
     * Zeroes all scale and offset state; a later initBitmap pass, which runs only when the status
     * is STATUS_INIT, computes it again.
     */
    public void initRatio() {
        totalRatio = 0;
        initRatio = 0;
        zoomRatio = 0;
        currentBitmapWidth = 0;
        currentBitmapHeight = 0;
        movedDistanceX = 0;
        movedDistanceY = 0;
        totalTranslateX = 0;
        totalTranslateY = 0;
    }

    public void setImageBitmap(Bitmap bitmap) {
        sourceBitmap=bitmap;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout size is refreshed only when the bounds change; initBitmap centers and fits
        // against these values.
        if (changed) {
            // 取得圖片控制項的高度與寬度
            layoutWidth = getWidth();
            layoutHeight = getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sourceBitmap == null) {	// 若資源為空時,則不再執行
            return true;
        }
        // Only at the fitted scale may an enclosing container take over the gesture; once zoomed,
        // the view keeps every touch for itself.
        if (initRatio == totalRatio) {	// 未縮放時,允許父容器攔截手勢事件
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 紀錄按在螢幕上的手指的x-座標與y-座標值
                mLastTouchX = x;
                mLastTouchY = y;
                //移交至長按事件處理
                mHasPerformedLongPress = false;
                // Cancelled later by moving past the touch slop, lifting the finger, a cancel, or
                // any state where isSingleFingerDown is false.
                postDelayed(mLongClickRunnable, LONG_PRESS_TIMEOUT);

                if (event.getPointerCount() == 1) {
                    // Only the first down of a gesture is recorded, since later downs find downX
                    // already set.
                    if (downX == -1 && downY == -1) {
                        downX = x;
                        downY = y;
                        isSingleFingerDown = true;
                    }
                } else if (event.getPointerCount() == 2) {
                    isSingleFingerDown = false;
                    downX = -1;
                    downY = -1;
                }
                break;
            // Falls through to ACTION_MOVE on purpose, so the cancel position is handled as a last
            // move before the reset below.
            case MotionEvent.ACTION_CANCEL:
                // 清除長按作業後,沿用移動事件的處理
                removeCallbacks(mLongClickRunnable);
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    if (lastMoveX == -1 && lastMoveY == -1) {
                        lastMoveX = x;
                        lastMoveY = y;
                    }
                    currentStatus = STATUS_MOVE;
                    movedDistanceX = x - lastMoveX;
                    movedDistanceY = y - lastMoveY;
                    // 預防形圖片過度移動
                    if (totalTranslateX + movedDistanceX > 0) {
                        movedDistanceX = 0;
                    } else if (layoutWidth - (totalTranslateX + movedDistanceX) > currentBitmapWidth) {
                        movedDistanceX = 0;
                    }
                    if (totalTranslateY + movedDistanceY > 0) {
                        movedDistanceY = 0;
                    } else if (layoutHeight - (totalTranslateY + movedDistanceY) > currentBitmapHeight) {
                        movedDistanceY = 0;
                    }
                    invalidate();
                    lastMoveX = x;
                    lastMoveY = y;

                    //手指移動超過觸控容差時,清除長按事件在佇列內的作業
                    if (Math.abs(x - mLastTouchX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                            || Math.abs(y - mLastTouchY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    ) {
                        removeCallbacks(mLongClickRunnable);
                    }
                } else if (event.getPointerCount() == 2) {
                    // 有兩個手指按於螢幕上,不啟動滑動手勢偵測
                    isSingleFingerDown = false;
                    // 計算用戶兩支手指的中心點與倍縮比
                    centerPointBetweenFingers(event);
                    // Growing spread sets STATUS_ZOOM_OUT (larger image) and shrinking or equal
                    // spread sets STATUS_ZOOM_IN, reversing the usual meaning of the names.
                    double fingerDis = distanceBetweenFingers(event);
                    if (fingerDis > lastFingerDis) {
                        // 第2支手指與第1支手指的距離變遠,為放大
                        currentStatus = STATUS_ZOOM_OUT;
                    } else {
                        currentStatus = STATUS_ZOOM_IN;
                    }
                    // 進行縮放倍數檢查,最大僅可至初倍數的倍率
                    if ((currentStatus == STATUS_ZOOM_OUT) && totalRatio < (MAX_ZOOM_TIMES * initRatio)
                            || (currentStatus == STATUS_ZOOM_IN) && (totalRatio > initRatio)) {
                        // The raw ratio is applied, totalRatio is clamped, and zoomRatio is then
                        // recomputed as the step actually taken, so zoom() shifts by the clamped
                        // amount. Example: initRatio 0.5 and totalRatio 1.8 with fingers going
                        // from 200 to 250 gives 2.25, clamped to 2.0, so zoomRatio = 2.0 / 1.8 ≈
                        // 1.11.
                        zoomRatio = (float) (fingerDis / lastFingerDis);
                        float previousRatio = totalRatio;
                        totalRatio = totalRatio * zoomRatio;

                        if (totalRatio > MAX_ZOOM_TIMES * initRatio) {
                            totalRatio = MAX_ZOOM_TIMES * initRatio;
                        }
                        if (totalRatio < initRatio) {
                            totalRatio = initRatio;
                        }
                        zoomRatio = totalRatio / previousRatio;
                        invalidate();
                        lastFingerDis = fingerDis;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongClickRunnable);
                lastMoveX = -1;
                lastMoveY = -1;

                //處理單指手勢
                if (isSingleFingerDown) {
                    float point1X = event.getX();
                    float point1Y = event.getY();
                    // Measured from the first down of the whole gesture, not from this finger's
                    // down.
                    long t = event.getEventTime() - event.getDownTime();
                    if (t < MAX_SLIP_TIMES) {
                        //限定動作為滑動,而非按壓
                        if (Math.abs(point1Y - downY) > Math.abs(point1X - downX)) {
                            //用戶滑動為y方向,非x方向
                            if (downY - point1Y > MIN_SLIP_PIXEL) {
                                if (mListener != null) {
                                    mListener.slip2Top();  // 向上滑动
                                }
                            } else if (downY - point1Y < -MIN_SLIP_PIXEL) {
                                if (mListener != null) {
                                    mListener.slip2Bottom(); // 向下滑动
                                }
                            }
                        } else {
                            if (downX - point1X > MIN_SLIP_PIXEL) {
                                if (mListener != null) {
                                    mListener.slip2Left(); // 向左滑动
                                }
                            } else if (downX - point1X < -MIN_SLIP_PIXEL) {
                                if (mListener != null) {
                                    mListener.slip2Right(); // 向右滑动
                                }
                            }
                        }
                    }
                }
                //清除單指事件控制資值
                downX = -1;
                downY = -1;
                isSingleFingerDown = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The count already includes the finger that just landed, so 2 means this is the
                // second finger.
                if (event.getPointerCount() == 2) {
                    // 当有兩個手指按在螢幕上時,計算兩手指之間的距離
                    lastFingerDis = distanceBetweenFingers(event);
                    //禁止滑動手勢偵測
                    isSingleFingerDown = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the lifting finger, so 2 means one finger remains;
                // clearing the last move point keeps that finger's first move from jumping by the
                // distance between the two fingers.
                if (event.getPointerCount() == 2) {
                    isSingleFingerDown = false;
                    lastMoveX = -1;
                    lastMoveY = -1;
                }
                break;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            lastMoveX = -1;
            lastMoveY = -1;
            downX = -1;
            downY = -1;
            isSingleFingerDown = false;
        }
        //若非滑動使用,一點觸手指發動超過一定時間,即判斷為長按動作
        if (!isSingleFingerDown) {
            removeCallbacks(mLongClickRunnable);
        }
        // Whether later events of this gesture arrive depends on the superclass returning true for
        // ACTION_DOWN.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zoom and move states draw with their own matrix and return; an unknown status value
        // skips both and redraws with the existing matrix.
        if (currentStatus == STATUS_ZOOM_OUT || currentStatus == STATUS_ZOOM_IN) {
            if (sourceBitmap != null) {
                zoom(canvas);
            }
            return;
        } else if (currentStatus == STATUS_MOVE) {
            if (sourceBitmap != null) {
                move(canvas);
            }
            return;
        } else if (currentStatus == STATUS_INIT) {
            initBitmap(canvas);
        }
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, matrix, null);
        }
    }

    /**
     * 對圖片進行縮放处理。 執行手勢縮放事件時.
     */
    private void zoom(Canvas canvas) {
        matrix.reset();
        matrix.postScale(totalRatio, totalRatio);

        float scaledWidth = sourceBitmap.getWidth() * totalRatio;
        float scaledHeight = sourceBitmap.getHeight() * totalRatio;
        float translateX = 0f;
        float translateY = 0f;
        // 计算实际移动的距离, 圖片已被放大
        if (currentBitmapWidth < layoutWidth) {
            translateX = (layoutWidth - scaledWidth) / 2f;
        } else {
            translateX = totalTranslateX * zoomRatio + centerPointX * (1 - zoomRatio);
            if (translateX > 0) {
                translateX = 0;
            } else if (layoutWidth - translateX > scaledWidth) {
                translateX = layoutWidth - scaledWidth;
            }
        }

        // 計算實際移動距離，圖片疊遮至螢幕邊
        if (currentBitmapHeight < layoutHeight) {
            translateY = (layoutHeight - scaledHeight) / 2f;
        } else {
            translateY = totalTranslateY * zoomRatio + centerPointY * (1 - zoomRatio);
            if (translateY > 0) {
                translateY = 0;
            } else if (layoutHeight - translateY > scaledHeight) {
                translateY = layoutHeight - scaledHeight;
            }
        }
        // 調整圖片縮放及移動後的新座標
        matrix.postTranslate(translateX, translateY);
        // Saved so the next move or zoom step builds on this offset and size.
        totalTranslateX = translateX;
        totalTranslateY = translateY;
        currentBitmapWidth = scaledWidth;
        currentBitmapHeight = scaledHeight;
        canvas.drawBitmap(sourceBitmap, matrix, null);
    }

    private void move(Canvas canvas) {
        matrix.reset();
        // 获取移动后的新坐标
        float translateX = totalTranslateX + movedDistanceX;
        float translateY = totalTranslateY + movedDistanceY;
        //元件初始化的縮放比例
        matrix.postScale(totalRatio, totalRatio);
        matrix.postTranslate(translateX, translateY);
        totalTranslateX = translateX;
        totalTranslateY = translateY;
        movedDistanceX = 0;
        movedDistanceY = 0;
        canvas.drawBitmap(sourceBitmap, matrix, null);
    }

    /** 初始化圖片資訊， 執行初次進入圖片時 */
    private void initBitmap(Canvas canvas) {
        if (sourceBitmap != null) {
            matrix.reset();
            int bitmapWidth = sourceBitmap.getWidth();
            int bitmapHeight = sourceBitmap.getHeight();
            // An image that fits is drawn 1:1 and centered, with initRatio 1, so it can zoom up to
            // 4×. Example: 800x600 in 1080x1920 gives an offset of 140, 660.
            if (bitmapWidth <= layoutWidth && bitmapHeight <= layoutHeight) {
                float translateX = (layoutWidth - sourceBitmap.getWidth()) / 2f;
                float translateY = (layoutHeight - sourceBitmap.getHeight()) / 2f;
                matrix.postTranslate(translateX, translateY);
                totalTranslateX = translateX;
                totalTranslateY = translateY;
                initRatio = 1f;
                totalRatio = 1f;
                currentBitmapWidth = bitmapWidth;
                currentBitmapHeight = bitmapHeight;
            } else {
                // Fits to the side that overflows the view by the larger factor: 4000x3000 in 1080x1920
                // gives ratio 0.27, height 810, translateY (1920 - 810) / 2 = 555.
                if (bitmapWidth / (float) layoutWidth > bitmapHeight / (float) layoutHeight) {
                    float ratio = layoutWidth / (bitmapWidth * 1.0f);
                    matrix.postScale(ratio, ratio);
                    float translateY = (layoutHeight - (bitmapHeight * ratio)) / 2f;
                    matrix.postTranslate(0, translateY);
                    totalTranslateX = 0;
                    totalTranslateY = translateY;
                    initRatio = ratio;
                    totalRatio = ratio;
                } else {
                    // Height-limited case: the image fills the view height and is centered
                    // horizontally.
                    float ratio = layoutHeight / (bitmapHeight * 1.0f);
                    matrix.postScale(ratio, ratio);
                    float translateX = (layoutWidth - (bitmapWidth * ratio)) / 2f;
                    matrix.postTranslate(translateX, 0);
                    totalTranslateX = translateX;
                    totalTranslateY = 0;
                    initRatio = ratio;
                    totalRatio = ratio;
                }
                currentBitmapWidth = bitmapWidth * initRatio;
                currentBitmapHeight = bitmapHeight * initRatio;
            }
            canvas.drawBitmap(sourceBitmap, matrix, null);
        }
    }

    /** 傳回兩支手指觸控螢幕時的距離。*/
    private double distanceBetweenFingers(MotionEvent event) {
        // Straight-line distance between pointer indexes 0 and 1, which are the first two fingers
        // in the event.
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }

    /** 計算兩支手指之間的中心點座標  */
    private void centerPointBetweenFingers(MotionEvent event) {
        float xPoint0 = event.getX(0);
        float yPoint0 = event.getY(0);
        float xPoint1 = event.getX(1);
        float yPoint1 = event.getY(1);
        centerPointX = (xPoint0 + xPoint1) / 2;
        centerPointY = (yPoint0 + yPoint1) / 2;
    }

    /**外部註冊手勢事件觸發作業的監聽器*/
    public void setmListener(OnSlipListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks for the four flick directions and the long press, called on the UI thread from
     * touch handling or the posted runnable.
     */
    public interface OnSlipListener{
        void slip2Left();
        void slip2Right();
        void slip2Top();
        void slip2Bottom();
        void longClick();
    }
}
