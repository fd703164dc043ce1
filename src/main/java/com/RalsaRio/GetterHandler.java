package com.RalsaRio;

import android.os.Handler;

/**
 * The handler PhotoPlayer posts its slideshow steps and the panels' auto-hide to, on the thread
 * that creates it.
 */
public class GetterHandler extends Handler {
}
