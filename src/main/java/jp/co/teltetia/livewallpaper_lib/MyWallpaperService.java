package jp.co.teltetia.livewallpaper_lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A live wallpaper drawn with OpenGL ES 1: the engine builds a scene of MyContent on a stage that
 * is scaled to the screen's height and scrolled with the home screens.
 */
public abstract class MyWallpaperService extends WallpaperService {

	//試用期間 48時間（設定画面と同じく、超えたら終了）
	private static final long TRIAL_TIME = 172800000L;

	public abstract class MyEngine extends Engine implements GLSurfaceView.Renderer, SharedPreferences.OnSharedPreferenceChangeListener {
		public Context myContext;
		private final MyCommon common = new MyCommon();
		private MyGLView glView;
		private MyContent stage;
		private int width = 1;
		private int height = 1;
		private float stageWidth = 1;
		private float stageHeight = 1;
		private float scroll = 0.5f;
		private float scrollTo = 0.5f;
		private float previewX = 0.5f;
		private boolean offsetsCome = false;
		private int easing = 1;
		private float angle = 0;
		private float[] bgColor = {0, 0, 0, 1};
		private long step = 0;
		private long lastFrame = 0;
		private volatile boolean prefChanged = false;

		/** A GLSurfaceView that draws on the wallpaper's surface. */
		private class MyGLView extends GLSurfaceView {
			MyGLView() {
				super(myContext);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			void destroy() {
				onDetachedFromWindow();
			}
		}

		public MyEngine(Context context) {
			myContext = context;
		}

		/** The preferences file of the settings; a change to it restarts the scene. */
		public abstract String prefName();

		/** Builds the scene; runs whenever the GL surface is made, with images ready. */
		public abstract void startAction();

		/** Runs after each change of the surface's size and of the settings. */
		public abstract void reStartAction(int w, int h);

		/**
		 * Runs every frame before the animations advance and the scene is drawn, with the frame's
		 * number, the frames per second, the screen's rotation in degrees and the scroll position.
		 */
		public abstract void roopAction(long step, long fps, float ang, float scrap);

		/** A touch, with x and y on the stage. */
		public abstract void touchAction(int action, int x, int y);

		/** Runs while the trial is over: when it starts and each time the wallpaper shows. */
		public void trialFunc() {
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			glView = new MyGLView();
			glView.setRenderer(this);
			getSharedPreferences(prefName(), MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			getSharedPreferences(prefName(), MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
			glView.destroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				glView.onResume();
				if (isTrialOver()) trialFunc();
			} else {
				glView.onPause();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			scrollTo = xOffset;
			offsetsCome = true;
		}

		@Override
		public synchronized void onTouchEvent(MotionEvent event) {
			if (stage != null) {
				touchAction(event.getAction(), (int) ((event.getX() + left()) / scale()), (int) (event.getY() / scale()));
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			prefChanged = true;
		}

		@Override
		public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
			stage = new MyContent(new MyContentImages(getResources(), gl), common);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			startAction();
		}

		@Override
		public synchronized void onSurfaceChanged(GL10 gl, int w, int h) {
			width = w;
			height = h;
			angle = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
			gl.glViewport(0, 0, w, h);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0, w, h, 0, -1, 1);
			prefChanged = false;
			reStartAction(w, h);
		}

		@Override
		public synchronized void onDrawFrame(GL10 gl) {
			if (prefChanged) {
				prefChanged = false;
				reStartAction(width, height);
			}
			long now = common.miriTimeFromBoot();
			long fps = now > lastFrame ? 1000 / (now - lastFrame) : 0;
			lastFrame = now;
			scroll += ((isPreview() ? previewX : scrollTo) - scroll) / easing;
			roopAction(step++, fps, angle, scroll);
			stage.update(now);

			gl.glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3]);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glTranslatef(-left(), 0, 0);
			gl.glScalef(scale(), scale(), 1);
			stage.draw(gl, 1);
		}

		private float scale() {
			return height / stageHeight;
		}

		//ステージの画面左端の位置
		private float left() {
			return (stageWidth * scale() - width) * scroll;
		}

		/**
		 * The stage's size; f is the scroll position (0 left .. 1 right) until the home screens'
		 * offsets come.
		 */
		public void setViewSize(int stageW, int stageH, float f) {
			stageWidth = stageW;
			stageHeight = stageH;
			if (!offsetsCome) scroll = scrollTo = f;
		}

		/** The scroll moves 1/n of the way to the home screens' offset each frame. */
		public void setAllEasing(int n) {
			easing = n;
		}

		/** The scroll position in preview, where no offsets come. */
		public void setPreviewX(float x) {
			previewX = x;
		}

		/** The colour behind the stage; flag keeps the colour's alpha, else it is opaque. */
		public void setBgColor(int color, boolean flag) {
			bgColor = new float[] {Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
					flag ? Color.alpha(color) / 255f : 1};
		}

		public MyContent set(String name) {
			return stage.set(name);
		}

		public MyContent get(String name) {
			return stage.get(name);
		}

		public void unsetAll() {
			stage.unsetAll();
		}

		public boolean isTouch(String name, int x, int y) {
			MyContent c = get(name);
			return c != null && c.hit(x, y);
		}

		private SharedPreferences trialPrefs() {
			int vCode = 0;
			try {
				vCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			return getSharedPreferences("pref" + vCode, MODE_PRIVATE);
		}

		private boolean isTrialOver() {
			long first = trialPrefs().getLong("key", common.miriTime());
			return common.miriTime() - first > TRIAL_TIME;
		}

		/** Keeps the first start, then calls trialFunc while the trial is over. */
		public void setTrial() {
			SharedPreferences pref = trialPrefs();
			if (!pref.contains("key")) {
				pref.edit().putLong("key", common.miriTime()).commit();
			}
			if (isTrialOver()) trialFunc();
		}

		/** A status-bar notification that opens url. */
		public void setTaskBarMessage(int icon, String appName, String title, String text, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Notification notification = new Notification.Builder(myContext)
					.setSmallIcon(icon)
					.setTicker(appName)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(PendingIntent.getActivity(myContext, 0, intent, 0))
					.getNotification();
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(icon, notification);
		}
	}
}
