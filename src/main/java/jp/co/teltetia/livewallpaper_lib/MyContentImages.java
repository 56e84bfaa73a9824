/*
 * Keeps one OpenGL ES texture per image key, with a use count, so that repeated adds of the same
 * image share one texture. Each add stores the source bitmap or drawable in an imageData entry and
 * calls createTexture. createTexture draws the source into a power-of-two bitmap sized by
 * getGLHeight, uploads it, and then the add drops the source reference. del releases the GL
 * texture when the last use is removed. The images and imageCounter maps are updated together, and
 * every GL call goes through the GL10 passed to the constructor, so calls belong where that
 * context is current.
 */
package jp.co.teltetia.livewallpaper_lib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MyContentImages {

	static final int QUALITY_HIGH = 0;
	private static final int QUALITY_NOMAL = 1;
	private static final int QUALITY_LOW = 2;

	/**
	 * Per-key entry. bitmap or drawable is set only while createTexture runs, while width and
	 * height keep the source size that the vertex buffer uses.
	 */
	private class imageData
	{
		public Bitmap bitmap = null;
		public Drawable drawable = null;

		public int width = 0;
		public int height = 0;

		public FloatBuffer textureBaseBuffer;

		public Integer openGLID = null;
	}

	/**
	 * Both maps use the same keys: bitmap entries use bitmapID shifted left by 16, and resource
	 * entries use the plain resource ID.
	 */
	private LinkedHashMap<Long, imageData> images = new LinkedHashMap<>();
	private LinkedHashMap<Long, Integer> imageCounter = new LinkedHashMap<>();

	private Resources res = null;
	private GL10 gl = null;

	public MyContentImages(Resources res, GL10 gl) {
		this.res = res;
		this.gl = gl;
	}

	/**
	 * Keys a caller-supplied bitmap as bitmapID << 16, so ID 5 gives 327680. A repeat add only
	 * raises the count and ignores the new bitmap and quality arguments.
	 */
	public Long add(Bitmap bitmap, int bitmapID, int quality, boolean qualityLow) {
		Long resID=(long)bitmapID<<16;
		if (images.containsKey(resID)) {
			int c = imageCounter.get(resID).intValue();
			imageCounter.put(resID, c + 1);
		} else {
			imageData tmp = new imageData();
			tmp.bitmap = bitmap;
			tmp.width = tmp.bitmap.getWidth();
			tmp.height = tmp.bitmap.getHeight();
			images.put(resID, tmp);

			imageCounter.put(resID, 1);
			createTexture(resID, quality, qualityLow);
			// The bitmap reference is dropped once it is uploaded; createTexture reads it, so this
			// must stay after that call.
			tmp.bitmap = null;
		}
		return resID;
	}


	/**
	 * Loads only resources whose type name is drawable. Any other type stores nothing and returns
	 * null, so callers must check the result.
	 */
	public Long add(int resID, int quality, boolean qualityLow) {
		Long useResID = null;

		if (images.containsKey((long)resID)) {
			int c = imageCounter.get((long)resID).intValue();
			imageCounter.put((long)resID, c + 1);
			useResID = (long)resID;
		} else {
			String type = res.getResourceTypeName(resID);
			if (type.equals("drawable")) {
				imageData tmp = new imageData();
				tmp.drawable = res.getDrawable(resID);
				tmp.width = tmp.drawable.getIntrinsicWidth();
				tmp.height = tmp.drawable.getIntrinsicHeight();
				images.put((long)resID, tmp);

				imageCounter.put((long)resID, 1);
				createTexture(resID, quality, qualityLow);
				tmp.drawable = null;
				useResID = (long)resID;
			}
		}
		return useResID;
	}

	/**
	 * An unknown key throws NullPointerException when the count is unboxed. At a count of 1 the
	 * texture and both map entries are removed; otherwise the count drops by one.
	 */
	public void del(long useResID) {
		Integer c = imageCounter.get(useResID);
		if (c.intValue() <= 1) {
			deleteTexture(useResID);
			images.remove(useResID);
			imageCounter.remove(useResID);
		} else {
			imageCounter.put(useResID, c - 1);
		}

	}

	public int getWidth(long useResID) {
		return images.get(useResID).width;
	}

	public int getHeight(long useResID) {
		return images.get(useResID).height;
	}

	public int getOpenGLID(long useResID) {
		return images.get(useResID).openGLID;
	}

	public FloatBuffer getTextureBuffer(long useResID) {
		return images.get(useResID).textureBaseBuffer;
	}

	public int getCounter(long useResID) {
		return imageCounter.get(useResID).intValue();
	}

	/**
	 * Lowers the count without releasing the texture or the entry, unlike del.
	 */
	public void decCounter(long useResID) {
		Integer c = imageCounter.get(useResID);
		imageCounter.put(useResID, c - 1);
	}

	/**
	 * Needs an entry already in images with bitmap or drawable set; the drawable path is taken
	 * whenever bitmap is null.
	 */
	public void createTexture(long useResID, int quality, boolean qualityLow) {
		imageData ii = images.get(useResID);
		int[] textures = new int[1];

		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);

		// For example, a 300x100 source at QUALITY_HIGH becomes a 512x128 texture, and the image
		// is stretched to fill it.
		int glW = getGLWidth(ii.width, quality);
		int glH = getGLHeight(ii.height, quality);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		Bitmap bnew=null;

		// RGB_565 drops alpha and uses half the memory of ARGB_8888.
		if(qualityLow){
			bnew = Bitmap.createBitmap(glW, glH, Bitmap.Config.RGB_565);
		}else{
			bnew = Bitmap.createBitmap(glW, glH, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bnew);

		if (ii.bitmap == null) {
			ii.drawable.setBounds(0, 0, glW, glH);
			ii.drawable.draw(canvas);
		} else {
			canvas.drawBitmap(ii.bitmap, new Rect(0, 0, ii.width, ii.height) , new Rect(0, 0, glW, glH) , paint);
		}

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bnew, 0);
		// texImage2D copies the pixels into GL, so the temporary bitmap can be recycled right
		// away.
		bnew.recycle();

		ii.openGLID = textures[0];

		// Four vertices of three floats at four bytes each gives 48 bytes, in native byte order as
		// GL expects for direct buffers.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(4 * 4 * 3);
		byteBuf.order(ByteOrder.nativeOrder());
		ii.textureBaseBuffer = byteBuf.asFloatBuffer();

		// Corners are in source pixels, not texture size: (0,0), (w,0), (0,h), (w,h).
		float vlist[] = new float[] {
			0, 0, 0,
			ii.width, 0, 0,
			0, ii.height, 0,
			ii.width, ii.height, 0, 
		};

		ii.textureBaseBuffer.put(vlist);
		ii.textureBaseBuffer.position(0);
	}

	private void deleteTexture(long useResID) {
		imageData ii = images.get(useResID);
		int[] textures = new int[]{ii.openGLID};

		gl.glDeleteTextures(1, textures, 0);
	}

	/**
	 * Width uses the same table as height.
	 */
	private int getGLWidth(int w, int quality) {
		return getGLHeight(w, quality);
	}

	/**
	 * Maps a source size to a power of two. Every case assigns a value, so the initial 2 is never
	 * returned. For 300, HIGH or any unknown quality gives 512, NOMAL gives 256 and LOW gives 256.
	 * For 20, HIGH gives 32 and LOW gives 16.
	 */
	private int getGLHeight(int h, int quality) {
		int gl_h = 2;
		switch (quality) {
			// NOMAL matches HIGH up to 256, then goes one step smaller: 257 to 512 gives 256, and
			// 513 to 1024 gives 512.
			case QUALITY_NOMAL: {
				if (h <= 16)
					gl_h = 16;
				else if (h <= 32)
					gl_h = 32;
				else if (h <= 64)
					gl_h = 64;
				else if (h <= 128)
					gl_h = 128;
				else if (h <= 256)
					gl_h = 256;
				else if (h <= 512)
					gl_h = 256;
				else if (h <= 1024)
					gl_h = 512;
				else
					gl_h = 1024;
			}
			break;

			case QUALITY_HIGH:
			default: {
				if (h <= 16)
					gl_h = 16;
				else if (h <= 32)
					gl_h = 32;
				else if (h <= 64)
					gl_h = 64;
				else if (h <= 128)
					gl_h = 128;
				else if (h <= 256)
					gl_h = 256;
				else if (h <= 512)
					gl_h = 512;
				else
					gl_h = 1024;
			}
			break;

			// LOW gives roughly half the HIGH size, never below 16 and capped at 512.
			case QUALITY_LOW: {
				if (h <= 32)
					gl_h = 16;
				else if (h <= 64)
					gl_h = 32;
				else if (h <= 128)
					gl_h = 64;
				else if (h <= 256)
					gl_h = 128;
				else if (h <= 512)
					gl_h = 256;
				else if (h <= 1024)
					gl_h = 512;
				else
					gl_h = 512;
			}
			break;
		}
		return gl_h;
	}

}
