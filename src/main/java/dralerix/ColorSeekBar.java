/*
 * A SeekBar whose track is drawn from a caller-supplied bitmap: setBitmap stores it, and
 * onSizeChanged scales it to the view's size and calls init to build the progress drawable. That
 * drawable stacks a white base under the bitmap, then an orange fill clipped from the left under
 * the bitmap again.
 */
package dralerix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

public class ColorSeekBar extends SeekBar {


    private Drawable background;
    private int width;
    private int height;
    private Bitmap bitmap;

    public ColorSeekBar(Context context) {
        this(context,null,0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }




    /**
     * Needs background set first. Progress changes set the level on this drawable, and the nested
     * layers pass it down to the ClipDrawable, so the fill's visible width follows progress.
     */
    public void init(){
        ShapeDrawable shape =  new ShapeDrawable();
        shape.getPaint().setStyle(Paint.Style.FILL);
        shape.getPaint().setColor(Color.WHITE);

        ShapeDrawable mShapeDrawable = new ShapeDrawable();
        mShapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        mShapeDrawable.getPaint().setColor(Color.parseColor("#e9a13f"));
        // progress fill, clipped horizontally from the left
        ClipDrawable d = new ClipDrawable(mShapeDrawable,Gravity.LEFT,ClipDrawable.HORIZONTAL);

        // The same background drawable sits in both stacks, so the bitmap is drawn over the white
        // base and over the fill alike.
        Drawable[] allDrawables ={shape,background};
        LayerDrawable layerDrawable = new LayerDrawable(allDrawables);
        Drawable[] pre = {d,background};
        Drawable[] layers = new Drawable[2];
        layers[0] = layerDrawable;
        layers[1] = new LayerDrawable(pre);

        LayerDrawable layerDrawable2 = new LayerDrawable(layers);
        setProgressDrawable(layerDrawable2);
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no bitmap given, nothing is rebuilt and the current progress drawable stays.
        if(bitmap!=null){
            width = w;
            height = h;
            // Scaling to exactly w by h, for example 600 by 40, makes the bitmap span the whole
            // track; passing false turns off filtering when scaling.
            background = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap,width,height,false));
            init();
        }



    }

    public void setBitmap(Bitmap b){
        bitmap = b;
        // Calling init is left to the next size change, which also replaces this unscaled
        // drawable.
        background = new BitmapDrawable(getResources(),bitmap);
    }
}
