/*
 * Makes SurfaceView drawable under Robolectric. Every SurfaceView gets a DrawingHolder whose
 * surface turns valid only after emitSurfaceChanged gives it a size. Each lockCanvas blocks for
 * about one frame and returns a fresh bitmap canvas of that size. unlockCanvasAndPost keeps the
 * canvas so the test thread can read what the app's draw thread drew.
 */
package com.torneto.simplevoicechanger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView whose holder acts as a device's: its Surface is valid once it has a size, and each
 * lockCanvas waits for the next display frame and gives a Canvas on a bitmap of that size. The last
 * posted frame is kept for tests to read.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {

    private final DrawingHolder holder = new DrawingHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        // The app and tests get the same holder, so the size a test emits is the one the draw
        // thread sees.
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    public static class DrawingHolder extends FakeSurfaceHolder {
        /**
         * Volatile, because the test thread sets these and the app's draw thread reads them.
         */
        private volatile int width, height;
        private volatile Canvas lastFrame;
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                // A surface with no size yet reports itself invalid, which keeps the draw thread
                // from locking a canvas of width 0.
                return width > 0;
            }
        };

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            this.width = width;
            this.height = height;
            super.emitSurfaceChanged(format, width, height);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            try {
                // A 16 ms pause paces the draw loop near a 60 Hz display, so it doesn't spin while
                // the test polls.
                Thread.sleep(16);
            } catch (InterruptedException e) {
            }
            // A new bitmap every time means each posted frame holds only what was drawn in that
            // pass.
            return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = canvas;
        }

        public Canvas getLastFrame() {
            return lastFrame;
        }
    }
}
