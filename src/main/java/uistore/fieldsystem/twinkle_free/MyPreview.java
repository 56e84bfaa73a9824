/*
 * Preview view that shows the first background drawable center-cropped and overlays three pictures
 * on every draw. Each picture is chosen from its own five-entry table by rnum, jnum or hnum, which
 * stay at 0 here. Each one is decoded, copied at half size through mtr, and drawn at a fixed
 * offset. redraw invalidates the view, which schedules onDraw again.
 */
package uistore.fieldsystem.twinkle_free;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class MyPreview extends ImageView {
	private Paint pp;
	private Resources r;
	private Bitmap rbmp;
	private Bitmap rrbmp;
	private Bitmap jbmp;
	private Bitmap rjbmp;
	private Bitmap hbmp;
	private Bitmap rhbmp;
	private Matrix mtr;
	/**
	 * Only BGID[0] is ever set as the image source.
	 */
	private static final int[] BGID = new int[]{
		R.drawable.bg0,
		R.drawable.bg1,
		R.drawable.bg2,
	};
	private static final int[] RID = new int[]{
		R.drawable.r0,
		R.drawable.r1,
		R.drawable.r2,
		R.drawable.r3,
		R.drawable.r4,
	};
	private static final int[] JID = new int[]{
		R.drawable.j0,
		R.drawable.j1,
		R.drawable.j2,
		R.drawable.j3,
		R.drawable.j4,
	};
	private static final int[] HID = new int[]{
		R.drawable.h0,
		R.drawable.h1,
		R.drawable.h2,
		R.drawable.h3,
		R.drawable.h4,
	};
	/**
	 * These are indices into RID, JID and HID, so each must stay below 5.
	 */
	private int rnum = 0;
	private int jnum = 0;
	private int hnum = 0;

	static final int gazouw = 40;
	static final int gazouh = 40;
	static final int xzure = 10;
	static final int yzure = 60;
	static final int Xhaba = 55;
	static final int Yhaba = 55;

	public MyPreview(Context context) {
		super(context);
	}
	/**
	 * The paint, resources and matrix are set up only in this constructor, and onDraw relies on
	 * them.
	 */
	public MyPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		//初期化
		pp = new Paint();
		pp.setAntiAlias(true);
		r = getResources();
		mtr = new Matrix();

		setFocusable(false);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		setImageResource(BGID[0]);
		// This logs the measured width, which is 0 before the first measure pass.
		Kubo.d("W=",getMeasuredWidth());
	}
	protected void onDraw(Canvas cc){
		super.onDraw(cc);
		// 描画ごとに縮小が重ならないよう倍率を設定し直す
		mtr.setScale(0.5F,0.5F);
		rbmp = BitmapFactory.decodeResource(r,RID[rnum]);
		int w = rbmp.getWidth();
		int h = rbmp.getHeight();
		// createBitmap applies the half scale with filtering, so a 100x80 source becomes a 50x40
		// copy.
		rrbmp = Bitmap.createBitmap(rbmp, 0, 0, w, h, mtr, true);
		// Offsets are canvas pixels from the view's top-left: the r picture at (20,20), j at
		// (90,120), h at (30,180).
		cc.drawBitmap(rrbmp, 20.0F, 20.0F, pp);

		jbmp = BitmapFactory.decodeResource(r,JID[jnum]);
		w = jbmp.getWidth();
		h = jbmp.getHeight();
		rjbmp = Bitmap.createBitmap(jbmp, 0, 0, w, h, mtr, true);
		cc.drawBitmap(rjbmp, 90.0F, 120.0F, pp);

		hbmp = BitmapFactory.decodeResource(r,HID[hnum]);
		w = hbmp.getWidth();
		h = hbmp.getHeight();
		rhbmp = Bitmap.createBitmap(hbmp, 0, 0, w, h, mtr, true);
		cc.drawBitmap(rhbmp, 30.0F, 180.0F, pp);

	}
	/**
	 * Marks the view dirty so onDraw runs again, and logs each call.
	 */
	public  void  redraw()   {
		this.invalidate();
		Log.d("TAG","invalidate() called");
	  }
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
