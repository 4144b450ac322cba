package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs a copy of each bitmap with the RenderScript blur intrinsic.
 */
public class BlurTransformation implements Transformation{
    RenderScript rs;
    public BlurTransformation(Context context){
        super();
        rs = RenderScript.create(context);
    }
    @Override
    public Bitmap transform(Bitmap bitmap) {
        // Create another bitmap that will hold the results of the filter.
        Bitmap blurredBitmap;
        // The copy is mutable ARGB_8888, so its four 8-bit channels match the U8_4 element the
        // blur runs on, and the result can be copied back into it.
        blurredBitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true);

        // Allocate memory for Renderscript to work with
        Allocation input = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? Allocation.createFromBitmap(rs, blurredBitmap) : Allocation.createFromBitmap(rs, blurredBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation output = Allocation.createTyped(rs, input.getType());

        // Load up an instance of the specific script that we want to use.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);

        // Set the blur radius
        script.setRadius(10);
        script.forEach(output);

        // Copy script result into bitmap
        output.copyTo(blurredBitmap);

        // Picasso requires the source bitmap to be recycled when a different bitmap is returned.
        // The caller must not touch the input after this.
        bitmap.recycle();
        return blurredBitmap;
    }
    @Override public String key(){
        // Every instance returns the same key, so Picasso caches all results of this radius-10
        // blur under it.
        return "blur";
    };
}
