/*
 * Callbacks through which ZoomController gets effects and reports zoom stages.
 */
package com.transsion.aigallery.activities.zoom;

public interface ZoomListener {

    ZoomEffect getZoomEffect(int index);

    void onZoomOutStarted(int index);

    void onZoomOutRequested();

    void onZoomInFinished();
}
