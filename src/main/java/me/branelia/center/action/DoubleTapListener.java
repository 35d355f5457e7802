/*
 * Empty subclass of GestureDetector.SimpleOnGestureListener that callers extend to override
 * gesture callbacks.
 */
package me.branelia.center.action;

import android.view.GestureDetector;

public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener{
   
}
