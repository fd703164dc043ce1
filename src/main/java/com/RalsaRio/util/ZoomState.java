/*
 * Observable zoom value; setZoom only marks a real change, and callers must call notifyObservers
 * to deliver it.
 */
package com.RalsaRio.util;

import java.util.Observable;

public class ZoomState extends Observable {
    private float mZoom = 0;

    public void setZoom(float zoom) {
        if (zoom != mZoom) {
            mZoom = zoom;
            setChanged();
        }
    }

}
