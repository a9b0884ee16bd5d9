package app.jalvalio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one array of texture ids per colour set. Every slot of a set gets the texture of the
 * drawable named like the set in lower case, so millimeterPaper uses R.drawable.millimeterpaper.
 * A set without such a drawable keeps id 0 in every slot.
 */
public class TextureManager {
    // Eight slots, as SphereModel's builders use texture slots 0 to 7.
    static HashMap<String, int[]> textureIds = new HashMap<String, int[]>();
    Context context;

    public TextureManager(Context context) {
        this.context = context;
    }

    /**
     * Called by Scene.loadConfig before any GL context exists. The array is the same for a name
     * every time, and loadTextures fills it in place.
     */
    public static int[] getTextureIds(String colourSet) {
        if (!textureIds.containsKey(colourSet)) {
            textureIds.put(colourSet, new int[8]);
        }
        return textureIds.get(colourSet);
    }

    /**
     * Runs on the GL thread at every surface change, since textures belong to the GL context.
     */
    public void loadTextures() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unscaled, the images keep their power-of-two size, which GLES 2 needs for repeat wrapping.
        options.inScaled = false;
        for (Map.Entry<String, int[]> set : textureIds.entrySet()) {
            int drawable = context.getResources().getIdentifier(set.getKey().toLowerCase(), "drawable", context.getPackageName());
            if (drawable == 0) continue;
            int[] id = new int[1];
            GLES20.glGenTextures(1, id, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
            // Without mipmaps the default minifying filter leaves the texture incomplete.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable, options);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            Arrays.fill(set.getValue(), id[0]);
        }
    }
}
