/*
 * Stand-in for the Android system's part in showing a live wallpaper, which Robolectric doesn't
 * do: it attaches the service's engine as the system does (preview or not, with a surface size),
 * makes it visible, sends touches and home-screen offsets, and calls the engine's GL renderer with
 * FakeGL, since Robolectric runs no GL thread.
 */
package host;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class WallpaperHost {
	public final FakeGL gl = new FakeGL();
	public final WallpaperService service;
	public final WallpaperService.Engine engine;
	private final GLSurfaceView.Renderer renderer;
	private IWallpaperEngine wrapper;

	public WallpaperHost(Class<? extends WallpaperService> serviceClass, boolean preview, int width, int height) throws Exception {
		// The screen is on: the engine counts itself visible only while the display's committed state is.
		DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
		info.committedState = Display.STATE_ON;
		ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
				ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
		// No EGL here: the engine's own GL thread stops at its first EGL call, and the host draws instead.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (!thread.getName().startsWith("GLThread")) e.printStackTrace();
		});
		service = Robolectric.setupService(serviceClass);
		IWallpaperService ws = IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		ws.attach(new IWallpaperConnection.Stub() {
			@Override public void attachEngine(IWallpaperEngine engine, int displayId) { wrapper = engine; }
			@Override public void engineShown(IWallpaperEngine engine) { }
			@Override public ParcelFileDescriptor setWallpaper(String name) { return null; }
			@Override public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int displayId) { }
			@Override public void onLocalWallpaperColorsChanged(android.graphics.RectF area, android.app.WallpaperColors colors, int displayId) { }
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, width, height, new Rect(),
				Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		shadowOf(Looper.getMainLooper()).idle();
		Field field = wrapper.getClass().getDeclaredField("mEngine");
		field.setAccessible(true);
		engine = (WallpaperService.Engine) field.get(wrapper);
		renderer = (GLSurfaceView.Renderer) engine;
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, width, height);
	}

	public void setVisibility(boolean visible) throws Exception {
		wrapper.setVisibility(visible);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws n frames, ms apart. */
	public void frames(int n, long ms) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			renderer.onDrawFrame(gl.gl);
		}
	}

	/** A touch at screen pixels (x, y). */
	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The home screens' offset, 0 on the first screen to 1 on the last. */
	public void scroll(float xOffset) {
		engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
	}

	/** The engine detached, as when the wallpaper is changed or its preview closed. */
	public void destroy() throws Exception {
		wrapper.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The GL context made anew, as after the surface was lost. */
	public void recreateSurface(int width, int height) {
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, width, height);
	}
}
