/*
 * Live wallpaper that paints one scaled drawable at the surface's top-left corner. A surface size
 * change stores the size and, if no bitmap is held, decodes one at that size and draws it. The
 * bitmap is shown again each time the wallpaper becomes visible. The lock keeps a decode and a
 * draw from overlapping on the bitmap field.
 */
package com.torneto.simplevoicechanger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class VoiceWallpaperService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new  WallpaperEngine();
	}
	
	private class WallpaperEngine extends Engine {
		private Paint paint = new Paint();
		private Bitmap bitmap;
		private int width, height;
		private Object lock = new Object();
		private int bitmapRequest;
		
		public WallpaperEngine() {
			super();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(10f);
		}
		
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				drawFrame();
			}
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Dropping the bitmap makes the next onSurfaceChanged decode it again at the new size.
			bitmap = null;
			System.gc();
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			this.width = width;
			this.height = height;

			// A bitmap already held is kept, so a size change without a surface destroy still
			// draws the image scaled for the old size.
			if (bitmap == null) {
				loadBitmap(bitmapRequest);
			}

			super.onSurfaceChanged(holder, format, width, height);
		}
		
		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				// lockCanvas can return null, for example while no surface exists; the finally
				// block posts only a canvas it really got.
				c = holder.lockCanvas();

				synchronized (lock) {
					if (c != null && bitmap != null) {
						c.drawBitmap(bitmap, 0, 0, paint);
					}
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
		}
		
		private void loadBitmap(int request) {
			synchronized (lock) {
				DebugLog.log("Loading bitmap w="+width+" h="+height);
				// Decoded for the drawable wall at the current surface width and height.
				bitmap = FileResolver.decodeScaledBitmap(getResources(), R.drawable.wall, width, height);
			}
			drawFrame();
		}
	}
}
