/*
 * Calls a setParameter(int, int) method on a MediaPlayer through reflection, looking it up on the
 * player's runtime class and forcing access before invoking it. Failures are logged rather than
 * thrown, so the caller carries on whether or not the call took effect.
 */
package com.transsion.movieplayer.portable;

import android.media.MediaPlayer;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("JavaReflectionMemberAccess")
public class MediaPlayerUtils {
    private static boolean parameterSupported;
    /**
     * Cleared when the reflective lookup finds no matching method.
     */
    private static boolean parameterChecked;

    /**
     * 设置 MediaPlayer 参数
     *
     * @param mediaPlayer The MediaPlayer to be set parameter
     * @param key         The key
     * @param value       The value
     */
    public static void setParameter(MediaPlayer mediaPlayer, int key, int value) {

        // A null player is ignored without logging.
        if (mediaPlayer != null) {
            try {
                Class clz = mediaPlayer.getClass();
                // getDeclaredMethod searches only the exact runtime class, not its superclasses,
                // so a subclass that does not declare the method itself ends in
                // NoSuchMethodException.
                Method method = clz.getDeclaredMethod("setParameter", new Class[]{int.class, int.class});
                method.setAccessible(true);
                method.invoke(mediaPlayer, key, value);

            } catch (NoSuchMethodException e) {
                Log.e("VP_MediaPlayerUtils", "<setParameter> method is not found");
                parameterSupported = false;
            } catch (IllegalAccessException e) {
                Log.e("VP_MediaPlayerUtils", "<setParameter> IllegalAccessException : " + e);
            } catch (InvocationTargetException e) {
                Log.e("VP_MediaPlayerUtils", "<setParameter> InvocationTargetException : " + e);
            }
        }
    }
}
