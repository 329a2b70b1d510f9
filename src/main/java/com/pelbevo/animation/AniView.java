/*
 * Plays a frame animation cut from a sprite-sheet drawable on a worker thread and shows it through
 * this image view. startAni loads the sheet and reads the cell size, the frame interval and the
 * segment targets. The first onDraw then builds an off-screen bitmap the size of the view and
 * starts the worker. The worker draws each cell onto that bitmap, requests a redraw and waits
 * until onDraw has copied it. Segments play forward or backward, and the list repeats iRootCount
 * times unless stop() is called.
 */
package com.pelbevo.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.pelbevo.def.LogWriter;
import com.pelbevo.def.def;

// 애니메이션 처리를 위한 View
public class AniView extends ImageView implements def {


    private Context context = null;

    private def.FrameData mfData = null;
    /**
     * The worker sets this flag after drawing a frame, and onDraw clears it after copying the
     * frame, so the worker never overwrites a frame that has not been shown yet.
     */
    private volatile boolean bLock = false;

    private BitmapDrawable spriteSheet = null;      // 이미지 리소스
    private BitmapDrawable offScreenBitmap = null;  // 더블 버퍼링 비트맵
    private Canvas offScreenCanvas = null;
    private Rect offScreenRect = null;


    private Rect src = new Rect();                  // 가져올 영역(이미지 리소스 영역)
    private Rect dst = new Rect();                  // 프레임 한 칸 영역
    /**
     * Each counted entry of mfData.iViewFrame is the cell that one segment plays to.
     */
    private int iAniCount = 0;                      // 재생할 구간 개수
    private int frame = 0;                          // 프레임 간격(ms)
    private int rows = 0;                           // 가로 프레임 개수
    private int cols = 0;                           // 세로 프레임 개수
    private int frameWidth;                         // 프레임 한 칸 크기
    private int frameHeight;
    private long mTime = 0;
    private long mCurTime = 0;
    private volatile boolean bStop = false;         // 종료 여부
    /**
     * A Thread can be started only once, so this flag keeps onDraw from starting th a second time.
     */
    private boolean binit = false;

    private Thread thRun = null;
    Thread th = new Thread() {
        public void run() {
            // An Exception, such as one from a null mfData when startAni has not run, ends
            // playback without a message and goes straight to the finally block.
            try{
                for (int num = 0; num < mfData.iRootCount; num++){
                    if (bStop) break;
                    for (int i = 0; i < iAniCount; i++){
                        if (bStop) break;
                        if (i == 0){
                            animation(mfData.iViewFrame[i], 0);
                        } else {
                            // With iViewFrame {3, 7, 2}, segment 0 plays cells 0 to 3, and segment
                            // 1 plays cells 0 to 7 forward because 3 < 7. Segment 2 plays backward
                            // because 7 > 2.
                            if (mfData.iViewFrame[i-1] > mfData.iViewFrame[i]){
                                animation(mfData.iViewFrame[i], 1);
                            } else {
                                animation(mfData.iViewFrame[i], 0);
                            }
                        }
                    }
                }
            }catch (Exception e){
                // 자원 정리 후 종료
            }catch (Throwable e){
                // Errors still propagate, but only after the finally block has freed the bitmaps.
                throw e;
            }finally {
                // Runs after a normal end, after stop() or after an exception, and frees both
                // bitmaps under the view's lock, so that onDraw never draws one freed here.
                synchronized (AniView.this) {
                try{
                    if (offScreenCanvas != null) offScreenCanvas.setBitmap(null);
                    offScreenCanvas = null;
                    if (offScreenBitmap != null && offScreenBitmap.getBitmap() != null)offScreenBitmap.getBitmap().recycle();
                    offScreenBitmap = null;
                    if (spriteSheet != null && spriteSheet.getBitmap() != null)spriteSheet.getBitmap().recycle();
                    context = null;
                    spriteSheet = null;
                    thRun = null;
                    System.gc();

                }catch (Exception e1){
                    LogWriter.Writer(context, "onPostExecute - " +e1.toString());
                }
                }
            }
        }
    };

    public AniView(Context context) {
        super(context);
        this.context = context;
    }

    public AniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    // 애니메이션 실행
    public void startAni(def.FrameData fData) {
            mfData = fData;
        try{
            rows = mfData.rows;
            cols = mfData.cols;
            iAniCount = 0;
            // For iFrame 20 the interval is 1000 / 20 = 50 ms. A zero iFrame throws
            // ArithmeticException, which the catch below logs, and the sheet is then never loaded.
            frame = 1000 / mfData.iFrame;
            // Counting stops at the first -1, so {3, 7, 2, -1} gives 3. With no -1, every entry
            // counts.
            for (int i = 0; i < mfData.iViewFrame.length; i++){
                if (mfData.iViewFrame[i] == -1) {
                    break;
                } else {
                    iAniCount++;
                }
            }

            // getIdentifier returns 0 when no drawable of that name exists in the fixed package.
            int iResocue = context.getResources().getIdentifier(mfData.fileName, "drawable", "com.pelbevo.mushroomman");

            spriteSheet = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), iResocue));
            // Integer division by rows across and cols down, e.g. a 400 x 200 sheet with rows 4
            // and cols 2 gives 100 x 100 cells.
            frameWidth = spriteSheet.getBitmap().getWidth() / mfData.rows;
            frameHeight = spriteSheet.getBitmap().getHeight() / mfData.cols;
            dst.top = dst.left = 0;
            dst.right  = frameWidth;
            dst.bottom = frameHeight;

        }catch (Exception e){
            LogWriter.Writer(context, "start animation-"+e.toString());
        }
    }
    // 비트맵 애니메이션 처리
    public void animation(int aniCount, int iType) {
        // Runs on the worker thread. iType 0 plays forward from the first cell up to cell
        // aniCount, and any other value plays backward from the end down to it.
        try {
            if(offScreenCanvas == null) LogWriter.Writer(context, "offScreenCanvas is null");
            if(spriteSheet == null) LogWriter.Writer(context, "spriteSheet is null");

            int iAniFrame = 0;
            if (iType == 0) {
                    // i walks down the sheet and j walks across it. A break leaves only the inner
                    // loop, but its test stays true, so each later row breaks at once as well.
                    for (int i = 0; i < cols; i++) {
                        for (int j = 0; j < rows; j++) {
                            if (bStop)break;
                            // Draws cell indices 0 through aniCount, capped at mfData.aniCount
                            // cells, so aniCount 3 draws four frames.
                            if (iAniFrame >= mfData.aniCount)break;
                            if (iAniFrame > aniCount)break;
                            if(spriteSheet == null) break;
                            if(spriteSheet.getBitmap() == null) break;
                            src.left   = j * frameWidth;
                            src.top    = i * frameHeight;
                            src.right  = src.left + frameWidth;
                            src.bottom = src.top + frameHeight;
                            offScreenCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                            // Each cell is stretched over the whole view, because offScreenRect
                            // has the view's size.
                            offScreenCanvas.drawBitmap(spriteSheet.getBitmap(), src, offScreenRect, null);
                            bLock = true;
                            postInvalidate();
                            // Wait until onDraw has copied this frame to the screen (it clears
                            // bLock) and at least frame ms have passed since the last frame, or
                            // until stop(). mTime carries over between calls, so only the remaining
                            // part of the interval is waited.
                            while ((bLock || mCurTime < mTime +frame) && !bStop) {
                                mCurTime = System.currentTimeMillis();
                                try {
                                    Thread.sleep(1);
                                } catch (Exception e) {
                                    Log.d("error", e.toString());
                                }
                            }
                            mTime = mCurTime;
                            iAniFrame++;
                        }
                    }
            } else {

                // Cells are numbered from cols*rows at the last cell downward, one above the cell's
                // index. Numbers above mfData.aniCount are skipped, and drawing stops after cell
                // aniCount, whose number is aniCount + 1.
                int iReverseFrame = cols*rows;
                // Example: with 8 cells, mfData.aniCount 6 and aniCount 2, numbers 8 and 7 are
                // skipped. Numbers 6 down to 3 (cells 5 to 2) are drawn, and number 2 ends the
                // loop.
                for (int i = cols-1; i >= 0; i--) {
                    for (int j = rows-1; j >= 0; j--) {
                        if (bStop)break;
                        if(spriteSheet == null) break;
                        if(spriteSheet.getBitmap() == null) break;
                        if (iReverseFrame > mfData.aniCount){ iReverseFrame--; continue; }
                        if (iReverseFrame <= aniCount)break;

                        src.left   = j * frameWidth;
                        src.top    = i * frameHeight;
                        src.right  = src.left + frameWidth;
                        src.bottom = src.top + frameHeight;
                        offScreenCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        offScreenCanvas.drawBitmap(spriteSheet.getBitmap(), src, offScreenRect, null);
                        bLock = true;
                        postInvalidate();
                        while ((bLock || mCurTime < mTime +frame) && !bStop) {
                            mCurTime = System.currentTimeMillis();
                            try {
                                Thread.sleep(1);
                            } catch (Exception e) {
                                Log.d("error", e.toString());
                            }
                        }
                        mTime = mCurTime;
                        iReverseFrame--;
                    }
                }
            }
        }catch (Exception e){
            LogWriter.Writer(context, "animation - animation"+e.toString());
        }
    }

    public void stop(){
        // This only sets the flag. The worker sees it at its next check, leaves any wait loop, and
        // frees the bitmaps in its finally block.
        bStop = true;
    }
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // After the worker has freed offScreenBitmap, later draws fall into the else branch, where
        // binit stops any second setup.
        if (offScreenBitmap != null) {
            if (offScreenBitmap != null && offScreenBitmap.getBitmap() != null) {
                canvas.drawBitmap(offScreenBitmap.getBitmap(), 0, 0, null);
                bLock = false;
            }
        } else {
            if (!binit) {
                thRun = th;
                // The buffer takes the view's size at the first draw and is never resized.
                offScreenBitmap = new BitmapDrawable(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888));
                offScreenCanvas = new Canvas();
                offScreenCanvas.setBitmap(offScreenBitmap.getBitmap());
                offScreenRect = new Rect(0, 0, getWidth(), getHeight());
                // This is the only place the worker starts, so startAni must have run before this
                // first draw.
                thRun.start();
                binit = true;
            }
        }
    }
}
