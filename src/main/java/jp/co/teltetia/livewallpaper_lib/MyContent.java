/*
 * Builds a tree of drawable items on the stage and moves them with timed animations. Each frame
 * the engine calls update with the time; it steps this content through its anim list and then does
 * the same for its children. It then calls draw, which sets the GL matrix for position, rotation
 * and scale and draws the images and then the children under that matrix. hit undoes the same
 * transform to test a touch. Children keep insertion order, so later ones update and draw after
 * earlier ones.
 */
package jp.co.teltetia.livewallpaper_lib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * One thing on the stage: its images drawn at (nowX, nowY), turned and scaled about the base
 * point, with child contents drawn after it and placed relative to it.
 */
public class MyContent {
	public float nowX = 0;
	public float nowY = 0;
	public float nowDegrees = 0;
	public float nowScaleX = 1;
	public float nowScaleY = 1;
	/**
	 * Runs from 0 to 0xff; draw multiplies it into the alpha passed down from the parent.
	 */
	public int nowAlpha = 0xff;
	/**
	 * A hidden content draws neither itself nor its children and is never hit, but update still
	 * advances its anims.
	 */
	public boolean visible = true;
	public boolean animStartFlag = false;

	//テクスチャの0〜1の座標
	private static final FloatBuffer texCoords = ByteBuffer.allocateDirect(4 * 2 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	static {
		// The four corners in triangle-strip order, shared by every content; the position goes
		// back to 0 so GL reads from the start.
		texCoords.put(new float[] {0, 0, 1, 0, 0, 1, 1, 1});
		((Buffer) texCoords).position(0);
	}

	private final MyContentImages images;
	private final MyCommon common;
	private float baseX = 0;
	private float baseY = 0;
	private final ArrayList<Long> imageIDs = new ArrayList<>();
	private final LinkedHashMap<String, MyContent> children = new LinkedHashMap<>();
	private final ArrayList<MyAnim> anims = new ArrayList<>();
	private boolean animLoop;
	private int animIndex;
	private long animStart;
	//再生中のアニメの開始値
	private float fromX, fromY, fromDegrees, fromScaleX, fromScaleY;
	private int fromAlpha;

	MyContent(MyContentImages images, MyCommon common) {
		this.images = images;
		this.common = common;
	}

	public void addImage(int resID) {
		// Images are drawn in the order they are added; the id from MyContentImages is kept so
		// removeAllImage can release it.
		imageIDs.add(images.add(resID, MyContentImages.QUALITY_HIGH, false));
	}

	public void removeAllImage() {
		for (Long id : imageIDs) {
			images.del(id);
		}
		imageIDs.clear();
	}

	public void setBasePoint(float x, float y) {
		baseX = x;
		baseY = y;
	}

	public MyContent set(String name) {
		MyContent c = new MyContent(images, common);
		// A name already in use now maps to the new child, and the old one is no longer reached by
		// get, update or draw.
		children.put(name, c);
		return c;
	}

	public MyContent get(String name) {
		return children.get(name);
	}

	/** Removes every child with its images and textures. */
	void unsetAll() {
		// Depth first: a child's own children are cleared before its images are released; this
		// content's own images stay.
		for (MyContent c : children.values()) {
			c.unsetAll();
			c.removeAllImage();
		}
		children.clear();
	}

	public MyAnim addAnim(long ms) {
		MyAnim anim = new MyAnim(ms);
		anims.add(anim);
		return anim;
	}

	public MyAnim getAnim(int i) {
		return anims.get(i);
	}

	public void removeAnim() {
		anims.clear();
		animStartFlag = false;
	}

	/** Plays the anims one after another from the values now held; loop starts over at the end. */
	public void startAnim(boolean loop) {
		// With no anims nothing changes here, and an anim already playing keeps playing.
		if (anims.isEmpty()) return;
		animLoop = loop;
		animIndex = 0;
		// Time is measured from this start, and the first anim starts from the values held now, so
		// a second startAnim carries on from wherever the content has moved to.
		animStart = common.miriTimeFromBoot();
		keepFrom();
		animStartFlag = true;
	}

	private void keepFrom() {
		fromX = nowX;
		fromY = nowY;
		fromDegrees = nowDegrees;
		fromScaleX = nowScaleX;
		fromScaleY = nowScaleY;
		fromAlpha = nowAlpha;
	}

	private void apply(MyAnim a, long count) {
		nowX = a.getX(fromX, count);
		nowY = a.getY(fromY, count);
		nowDegrees = a.getDegrees(fromDegrees, count);
		nowScaleX = a.getScaleX(fromScaleX, count);
		nowScaleY = a.getScaleY(fromScaleY, count);
		nowAlpha = a.getAlpha(fromAlpha, count);
	}

	/** Advances the playing anim of this content and its children to the time now. */
	void update(long now) {
		// Time left over when an anim ends carries into the next, because animStart moves on by
		// the anim's length, not to now. Example: anims of 100 and 200 ms, 250 ms after the start:
		// the first is applied at 100, animStart moves 100 on, and the second is applied at 150.
		while (animStartFlag) {
			MyAnim a = anims.get(animIndex);
			long count = now - animStart;
			if (count < a.getAnimTime()) {
				apply(a, count);
				break;
			}
			apply(a, a.getAnimTime());
			keepFrom();
			animStart += a.getAnimTime();
			animIndex++;
			if (animIndex >= anims.size()) {
				animIndex = 0;
				// Without loop the flag drops and the values stay at the last anim's end; with
				// loop, play starts again at the first anim from those end values.
				animStartFlag = animLoop;
			}
		}
		for (MyContent c : children.values()) {
			c.update(now);
		}
	}

	/** Whether the stage point (x, y) lies on one of the images as they are placed now. */
	boolean hit(float x, float y) {
		if (!visible) return false;
		// Undoes draw's transform: it removes the position, turns back by the angle about the base
		// point and divides out the scale. Example: base (0,0), nowX 10, scale 2, angle 0: stage x
		// 30 gives dx 20 and lx 10 in the image.
		double rad = Math.toRadians(-nowDegrees);
		float dx = x - nowX - baseX;
		float dy = y - nowY - baseY;
		float lx = (float) (dx * Math.cos(rad) - dy * Math.sin(rad)) / nowScaleX + baseX;
		float ly = (float) (dx * Math.sin(rad) + dy * Math.cos(rad)) / nowScaleY + baseY;
		for (Long id : imageIDs) {
			// Each image spans from (0,0) in local space, with its right and bottom edges left
			// out; one image holding the point is enough.
			if (lx >= 0 && ly >= 0 && lx < images.getWidth(id) && ly < images.getHeight(id)) return true;
		}
		return false;
	}

	void draw(GL10 gl, float alpha) {
		if (!visible) return;
		// Example: a parent at 0x80 under alpha 1 passes about 0.5 down to its children.
		float a = alpha * nowAlpha / 0xff;
		gl.glPushMatrix();
		// Moving to the position plus the base, turning and scaling, and then moving back by the
		// base makes the base point the pivot for both rotation and scale.
		gl.glTranslatef(nowX + baseX, nowY + baseY, 0);
		gl.glRotatef(nowDegrees, 0, 0, 1);
		gl.glScalef(nowScaleX, nowScaleY, 1);
		gl.glTranslatef(-baseX, -baseY, 0);
		// テクスチャはアルファ乗算済みなので色もアルファを掛ける
		gl.glColor4f(a, a, a, a);
		for (Long id : imageIDs) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, images.getOpenGLID(id));
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, images.getTextureBuffer(id));
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
		// Children are drawn before the pop, so they inherit this content's matrix and its faded
		// alpha.
		for (MyContent c : children.values()) {
			c.draw(gl, a);
		}
		gl.glPopMatrix();
	}
}
