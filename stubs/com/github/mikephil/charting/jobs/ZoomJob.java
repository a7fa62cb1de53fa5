// Stand-in for the unserved MPAndroidChart library: a queued zoom by scaleX/scaleY, after which
// the given x value is moved to the left edge of the content. Pooled in the static field "pool".
package com.github.mikephil.charting.jobs;

import android.graphics.Matrix;
import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ObjectPool;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class ZoomJob extends ObjectPool.Poolable implements Runnable {

    private static ObjectPool<ZoomJob> pool = ObjectPool.create(1, new ZoomJob(null, 0, 0, 0, 0, null, null, null));

    protected ViewPortHandler mViewPortHandler;
    protected float scaleX, scaleY, xValue, yValue;
    protected Transformer mTrans;
    protected YAxis.AxisDependency axisDependency;
    protected View view;

    public ZoomJob(ViewPortHandler viewPortHandler, float scaleX, float scaleY, float xValue, float yValue,
                   Transformer trans, YAxis.AxisDependency axis, View v) {
        set(viewPortHandler, scaleX, scaleY, xValue, yValue, trans, axis, v);
    }

    private void set(ViewPortHandler viewPortHandler, float scaleX, float scaleY, float xValue, float yValue,
                     Transformer trans, YAxis.AxisDependency axis, View v) {
        this.mViewPortHandler = viewPortHandler;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.xValue = xValue;
        this.yValue = yValue;
        this.mTrans = trans;
        this.axisDependency = axis;
        this.view = v;
    }

    public static ZoomJob getInstance(ViewPortHandler viewPortHandler, float scaleX, float scaleY, float xValue, float yValue,
                                      Transformer trans, YAxis.AxisDependency axis, View v) {
        ZoomJob job = pool.get();
        job.set(viewPortHandler, scaleX, scaleY, xValue, yValue, trans, axis, v);
        return job;
    }

    @Override
    public void run() {
        if (mViewPortHandler != null && mTrans != null) {
            Matrix m = new Matrix(mViewPortHandler.getMatrixTouch());
            m.postScale(scaleX, scaleY);
            mViewPortHandler.refresh(m, view, false);
            float[] pts = new float[]{xValue, yValue};
            mTrans.pointValuesToPixel(pts);
            m.postTranslate(mViewPortHandler.contentLeft() - pts[0], 0);
            mViewPortHandler.refresh(m, view, true);
        }
        set(null, 0, 0, 0, 0, null, null, null);
        pool.recycle(this);
    }

    @Override
    protected ObjectPool.Poolable instantiate() {
        return new ZoomJob(null, 0, 0, 0, 0, null, null, null);
    }
}
