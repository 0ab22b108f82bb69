/*
 * Stand-in for jp.wasabeef.glide.transformations.BlurTransformation, which the registry serves
 * only for Glide 4: the same transformation for Glide 3, blurring the bitmap with a box blur
 * (a horizontal and a vertical pass over each colour channel).
 */
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class BlurTransformation extends BitmapTransformation {
    private static final int RADIUS = 25;

    public BlurTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        int[] pixels = new int[width * height];
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = blur(blur(pixels, width, height, 1, width), height, width, width, 1);
        Bitmap blurred = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (blurred == null)
            blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    // averages each pixel with its neighbours within RADIUS along one direction (step), line by line
    private static int[] blur(int[] in, int length, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - RADIUS), to = Math.min(length - 1, i + RADIUS);
                int[] sum = new int[4];
                for (int j = from; j <= to; j++) {
                    int pixel = in[line * lineStep + j * step];
                    for (int c = 0; c < 4; c++)
                        sum[c] += (pixel >>> (c * 8)) & 0xff;
                }
                int pixel = 0;
                for (int c = 0; c < 4; c++)
                    pixel |= (sum[c] / (to - from + 1)) << (c * 8);
                out[line * lineStep + i * step] = pixel;
            }
        }
        return out;
    }

    @Override
    public String getId() {
        return "BlurTransformation(radius=" + RADIUS + ")";
    }
}
