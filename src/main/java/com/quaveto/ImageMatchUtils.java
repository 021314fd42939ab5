package com.quaveto;

import android.content.Context;

import java.io.File;

public class ImageMatchUtils {
    /**
     * Fits the source into the preferred box, keeping its aspect ratio and never enlarging it. For
     * a 1000x1000 box and a 4000x2000 source, the ratios are 0.25 and 0.5, so the scale is 0.25
     * and the result is 1000x500.
     */
    public static ScaledSize computeScaledSize(int pPreferWidth, int pPreferHeight, int pW, int pH) {
        ScaledSize critical = new ScaledSize();

        // If the source already fits into the preferred size, we don't scale it
        if (pW <= pPreferWidth && pH <= pPreferHeight) {
            critical.scale = 1;
            critical.width = pW;
            critical.height = pH;
            return critical;
        }

        double mixScale1 = pPreferWidth * 1.0 / pW;
        double mixScale2 = pPreferHeight * 1.0 / pH;

        critical.scale = mixScale1 < mixScale2 ? mixScale1 : mixScale2;
        // Rounds half up. A very small scale can still round to 0, so each side is raised to at
        // least 1 pixel below.
        critical.width = (int) (critical.scale * pW + 0.5);
        critical.height = (int) (critical.scale * pH + 0.5);

        if (critical.width <= 0)
            critical.width = 1;
        if (critical.height <= 0)
            critical.height = 1;

        return critical;
    }

    /**
     * <p>
     *     Get subdir path in cache dir
     * </p>
     * @param subDirName it should be simple dir name like 'image_dir' without any special character
     * @return the absolute path of the subdir, if fail to create and the subdir didn't exist return null
     */
    public static String getCacheSubdir(Context context, String subDirName) {
        File cacheDir = context.getCacheDir();
        if(cacheDir != null) {
            File subdir = new File(cacheDir, subDirName);
            // mkdirs() returns false when the directory already exists, so the existence check
            // covers that case. A plain file with the same name gives null.
            boolean result = subdir.mkdirs() || subdir.exists() && subdir.isDirectory();

            return result ? subdir.getAbsolutePath() : null;
        }

        return null;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling
     * method is not null.
     *
     * @param reference an object reference
     * @throws NullPointerException if {@code reference} is null
     */
    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }


    /**
     * Scale & Size for bitmap.
     */
    public static class ScaledSize {
        public double scale;
        public int width;
        public int height;
    }
}
