/*
 * Pans and zooms the image by rebuilding its matrix from the current one and handing it to
 * applyMatrix. applyMatrix switches to MATRIX scale type and copies the result into one shared
 * matrix. Touches go to ImageView as usual until fitToSize or setImageReady marks the image ready,
 * and while editable is true.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image the user moves with one finger and zooms with two, once the image is
 * ready (placed by fitToSize or marked with setImageReady) and while editable. The zoom stays
 * between minScale and maxScale, the image matrix's own scale.
 */
public class YoMoveImage extends ImageView
{
    public boolean editable = true;
    public boolean imageReady;
    public float minScale = 1f;
    public float maxScale = 4f;

    /**
     * The matrix applied last, which getImageMatrix gives: the image's own, laid out or not.
     */
    public final Matrix imageMatrix = new Matrix();

    public ScaleGestureDetector scaleDetector;
    public float lastX;
    public float lastY;

    public YoMoveImage(Context context)
    {
        this(context, null);
    }

    public YoMoveImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The shared matrix is copied first, so the one on display is changed only through
                // applyMatrix.
                Matrix matrix = new Matrix(getImageMatrix());
                float[] values = new float[9];
                matrix.getValues(values);
                float scale = values[Matrix.MSCALE_X];
                // The new scale is clamped and then applied as a ratio around the fingers' focus.
                // From a scale of 2 with a factor of 3, the target 6 is clamped to 4, and the
                // matrix is post-scaled by 2.
                float target = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix(matrix);
                return true;
            }
        });
    }

    /**
     * Marks whether the image shown is the loaded one; only a ready image moves and zooms.
     */
    public void setImageReady(boolean ready)
    {
        imageReady = ready;
    }

    /**
     * Shows the image through the given matrix from now on.
     */
    public void applyMatrix(Matrix matrix)
    {
        // Without MATRIX scale type, ImageView would not apply the matrix that is set.
        setScaleType(ScaleType.MATRIX);
        imageMatrix.set(matrix);
        setImageMatrix(imageMatrix);
        invalidate();
    }

    /**
     * Once a matrix is applied, that matrix itself, which ImageCropPage changes in place and
     * applies again; ImageView gives a new identity matrix in its place until the view is laid
     * out.
     */
    @Override
    public Matrix getImageMatrix()
    {
        return getScaleType() == ScaleType.MATRIX ? imageMatrix : super.getImageMatrix();
    }

    /**
     * Scales the image to fit inside width x height, centred there when center is set, and marks
     * it ready.
     */
    public void fitToSize(boolean center, int width, int height)
    {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
        {
            return;
        }
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio keeps the whole image inside the box. 200x100 into 400x400 gives
        // min(2, 4) = 2, so the image is 400x200.
        float scale = Math.min((float) width / imageWidth, (float) height / imageHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        if (center)
        {
            // Splits the leftover space evenly. In that example the offsets are (0, 100).
            matrix.postTranslate((width - imageWidth * scale) / 2, (height - imageHeight * scale) / 2);
        }
        applyMatrix(matrix);
        imageReady = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!editable || !imageReady || getDrawable() == null)
        {
            // Not ready, not editable or no image: ImageView's own handling applies.
            return super.onTouchEvent(event);
        }
        // The detector sees every event before the pan logic, so isInProgress is current below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // A pan moves by the finger's change since the last event and runs only with one
            // finger and no zoom in progress.
            if (event.getPointerCount() == 1 && !scaleDetector.isInProgress())
            {
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                applyMatrix(matrix);
            }
            // The last position is updated even while zooming, so a pan after the zoom does not
            // jump.
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The finger left down moves the image on from where it is.
            int index = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(index);
            lastY = event.getY(index);
            break;
        }
        // The whole gesture is consumed, so moves and pointer events keep coming.
        return true;
    }
}
