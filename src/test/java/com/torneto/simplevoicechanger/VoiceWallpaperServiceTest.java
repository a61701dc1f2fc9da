/*
 * Starts the wallpaper service under Robolectric, gives its engine a 360 by 640 surface and makes
 * it visible. It then reads the engine's private bitmap field by reflection to check that the
 * image was scaled to exactly that size from R.drawable.wall. Last, it checks that the package
 * manager resolves the wallpaper service action to this class, which depends on the manifest
 * declaring it.
 */
package com.torneto.simplevoicechanger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VoiceWallpaperServiceTest {

    @Test
    public void engineScalesTheWallpaperToTheSurface() throws Exception {
        WallpaperService.Engine engine = Robolectric.setupService(VoiceWallpaperService.class).onCreateEngine();
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 360, 640);
        engine.onVisibilityChanged(true);

        // getDeclaredField looks only in the engine's own class, so renaming the field or moving
        // it to a superclass makes this throw NoSuchFieldException.
        Field field = engine.getClass().getDeclaredField("bitmap");
        field.setAccessible(true);
        Bitmap bitmap = (Bitmap) field.get(engine);
        assertEquals(360, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());
        // Assumes the scaled bitmap was made from another bitmap that was decoded from a resource;
        // the outer shadow gives that source bitmap, the inner one its resource id.
        assertEquals(R.drawable.wall, shadowOf(shadowOf(bitmap).getCreatedFromBitmap()).getCreatedFromResId());

        Intent offered = new Intent(WallpaperService.SERVICE_INTERFACE);
        assertEquals("the system offers it", VoiceWallpaperService.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveService(offered, 0).serviceInfo.name);
    }
}
