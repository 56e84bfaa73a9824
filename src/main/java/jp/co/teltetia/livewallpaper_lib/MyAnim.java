/*
 * Interpolates a sprite's position, scale, rotation and alpha toward targets set by the to* calls,
 * over a duration fixed at construction. Each getter takes the caller's start value and the
 * elapsed count, turns them into a progress fraction, reshapes it with an easing curve, snaps it
 * to a step grid, then blends toward the target. A property that was never given a target comes
 * back unchanged.
 */
package jp.co.teltetia.livewallpaper_lib;

public class MyAnim {
	private boolean moveFlag =false;
	private boolean bezierFlag =false;
	private boolean scaleFlag=false;
	private boolean rotateFlag=false;
	private boolean alphaFlag=false;
	/**
	 * Number of steps each property's progress is snapped to; defaults to the duration value, so a
	 * 1000 ms animation advances in steps of 1/1000.
	 */
	private long moveCt=0;
	private long scaleCt=0;
	private long rotateCt=0;
	private long alphaCt=0;	
	private int moveSpeed=0;
	private int scaleSpeed=0;
	private int rotateSpeed=0;
	private int alphaSpeed=0;		
	private float toX=0,toY=0;
	private float bezierX1=0,bezierY1=0,bezierX2=0,bezierY2=0;	//XY座標ベジエアニメ用
	private float toScaleX=1,toScaleY=1;
	private float toDegrees=1;
	private int toAlpha=0xff;
	private long animTime=0;
	static public final int SPEED_NOMAL = 0;		//通常速度
	static public final int SPEED_SLOW_TO_FAST = 1;
	static public final int SPEED_FAST_TO_SLOW = 2;
	static public final int SPEED_SLOW_TO_SLOW = 3;
	
	/**
	 * ms is both the divisor that turns an elapsed count into progress and the default step count
	 * for every property.
	 */
	public MyAnim(long ms) {
		animTime = ms;
		moveCt=animTime;			//何度動かすか？
		scaleCt=animTime;
		rotateCt=animTime;
		alphaCt=animTime;
	}
	
	public void toMove(float x,float y) {
		toMove(x, y, 0);
	}
	public void toMove(float x,float y,int moveSpeed) {
		toMove(x, y, moveSpeed, animTime);
	}
	/**
	 * Sets the move target and enables movement, linear or as the Bezier end point if setBezier
	 * was also called; moveCt sets how many discrete steps the motion is snapped to.
	 */
	public void toMove(float x,float y,int moveSpeed,long moveCt) {
		toX = x;
		toY = y;
		moveFlag = true;
		this.moveSpeed = moveSpeed;
		this.moveCt = moveCt;
	}
	/**
	 * The control points are shared by getX and getY; without toMove the curve ends where it
	 * started.
	 */
	public void setBezier(float bx1,float by1,float bx2,float by2) {
		bezierX1 = bx1;
		bezierY1 = by1;
		bezierX2 = bx2;
		bezierY2 = by2;
		bezierFlag = true;
	}
	public void toScale(float x,float y) {
		toScale(x, y, 0);
	}
	public void toScale(float x,float y,int scaleSpeed) {
		toScale(x, y, scaleSpeed, animTime);
	}
	public void toScale(float x,float y,int scaleSpeed,long scaleCt) {
		toScaleX = x;
		toScaleY = y;
		scaleFlag=true;
		this.scaleSpeed = scaleSpeed;
		this.scaleCt = scaleCt;
	}
	public void toRotate(float x) {
		toRotate(x, 0);
	}
	public void toRotate(float x,int rotateSpeed) {
		toRotate(x, rotateSpeed, animTime);
	}	
	public void toRotate(float x,int rotateSpeed,long rotateCt) {
		toDegrees=x;
		rotateFlag=true;
		this.rotateSpeed=rotateSpeed;
		this.rotateCt = rotateCt;
	}
	public void toAlpha(int x) {
		toAlpha(x, 0);
	}
	public void toAlpha(int x,int alphaSpeed) {
		toAlpha(x, alphaSpeed, animTime);
	}
	public void toAlpha(int x,int alphaSpeed,long alphaCt) {
		toAlpha=x;
		alphaFlag=true;
		this.alphaSpeed=alphaSpeed;
		this.alphaCt=alphaCt;
	}	
	/**
	 * x is the start value, not the current one: the result is recomputed from it on every call,
	 * so callers pass the same start each frame.
	 */
	public float getX(float x,long count) {
		if (moveFlag == false && bezierFlag == false) return x;
		// Progress is not clamped, so count is expected to run from 0 to animTime; count 250 of
		// 1000 gives 0.25.
		float count2 = (float)count / animTime;
		count2 = calcSpeed(count2, moveSpeed);
		count2 = calcCt(count2, moveCt);
		if (bezierFlag == true) {
			if (moveFlag == true) {
				x = calcBezier(count2, x, bezierX1, bezierX2, toX);
			} else {
				// With no move target the end point equals the start, so the curve leaves x and
				// returns to it through the control points.
				x = calcBezier(count2, x, bezierX1, bezierX2, x);
			}
		} else {
			// Linear blend: start 100, target 300, progress 0.25 gives 150.
			x += (toX - x ) * count2;			
		}
		return x;
	}
	public float getY(float y,long count) {
		if (moveFlag == false && bezierFlag == false) return y;
		float count2 = (float)count / animTime;
		count2 = calcSpeed(count2, moveSpeed);
		count2 = calcCt(count2, moveCt);
		if (bezierFlag == true) {
			if (moveFlag == true) {
				y = calcBezier(count2, y, bezierY1, bezierY2, toY);
			} else {
				y = calcBezier(count2, y, bezierY1, bezierY2, y);
			}
		} else {
			y += (toY - y ) * count2;			
		}
		return y;
	}	
	public float getScaleX(float x,long count) {
		if (scaleFlag==false) return x;
		float count2 = (float)count / animTime;
		count2 = calcSpeed(count2, scaleSpeed);
		count2 = calcCt(count2, scaleCt);
		float sub = (toScaleX - x);
		x += sub * count2;
		return x;
	}
	public float getScaleY(float x,long count) {
		if (scaleFlag==false) return x;
		float count2 = (float)count / animTime;
		count2 = calcSpeed(count2, scaleSpeed);
		count2 = calcCt(count2, scaleCt);
		float sub = (toScaleY - x);
		x += sub * count2;
		return x;
	}
	public float getDegrees(float x,long count) {
		if (rotateFlag==false) return x;
		float count2 = (float)count / animTime;
		count2 = calcSpeed(count2, rotateSpeed);
		count2 = calcCt(count2, rotateCt);
		float sub = (toDegrees - x);
		x += sub * count2;
		return x;
	}
	public int getAlpha(int x,long count) {
		if (alphaFlag==false) return x;
		float count2 = (float)count / animTime;
		count2 = calcSpeed(count2, alphaSpeed);
		count2 = calcCt(count2, alphaCt);
		int sub = (toAlpha - x);
		// Rounded to the nearest int: start 255, target 0, progress 0.5 gives 127.5, which rounds
		// to 128.
		x = Math.round(sub * count2 + x);
		return x;
	}
	public long getAnimTime() {
		return animTime;
	}
	
	private float calcSpeed(float count ,int speed) {	//count(0~1)を元にスピード効果公式にて計算（加速・減速効果の再現）
		// 1.57 approximates pi/2, so each curve maps 0 to 0 and 1 to about 1; SPEED_NOMAL and any
		// unknown value leave progress linear.
		switch (speed) {
			case SPEED_FAST_TO_SLOW:
				count = (float)Math.sin(count*1.57);
				break;
			case SPEED_SLOW_TO_FAST:
				count = 1.0f - (float)Math.cos(count*1.57);
				break;
			case SPEED_SLOW_TO_SLOW:
				// Eases both ends: 0 gives 0, 0.5 gives 0.5, 1 gives about 1, with the steepest
				// change in the middle.
				count = (float)(Math.sin((count*2-1)*1.57)+1.0)/2.0f;
				break;
		}
		return (count);
	}
	/**
	 * Floors progress to a multiple of 1/ctMax: with 20 steps, 0.37 becomes 0.35, so values
	 * advance in jumps rather than smoothly.
	 */
	private float calcCt(float count,float ctMax) {
		float stp = 1.0f/ctMax;	//ステップ20だった場合1ステップは1/20。
		int ct = (int)(count / stp);	//現在の位置からステップ換算。
		return(ct * stp);
	}
	
	//3次ベジエ補間をＸＹ軸個別に
	private float calcBezier(float count, float v0,float v1,float v2,float v3) {
		// Cubic Bernstein form with v0 as start, v1 and v2 as control points and v3 as end; count
		// 0 returns v0 and count 1 returns v3.
		return ((float)(
				 Math.pow(1 - count, 3) * v0
				+3 * Math.pow(1.0f-count, 2) *count*v1
				+3 * (1-count) * Math.pow(count,2) *v2
				+Math.pow(count,3)*v3));
	}
}
