/*
 * Bundles shared helpers: a reusable clock object in the device time zone, two millisecond clocks,
 * a random number source and public battery fields that callers fill in.
 */
package jp.co.teltetia.livewallpaper_lib;

import android.os.SystemClock;
import android.text.format.Time;

import java.util.Random;
import java.util.TimeZone;

public class MyCommon {
	public int batteryStatus=0;
	public int batteryValue=0;
	private Time myTime;
	private Random r;

	public MyCommon(){
		myTime = new Time(TimeZone.getDefault().getID());
  		r = new Random() ; 
	}

	/**
	 * Call after the device time zone changes, since the Time object keeps the zone it was built
	 * with.
	 */
	public void resetTimeZone() {
		myTime.switchTimezone(TimeZone.getDefault().getID());
	}
	
	/**
	 * Returns the same instance on every call, refreshed in place, so a held reference changes on
	 * the next call.
	 */
	public Time time() {
		myTime.setToNow();	//現在の時間を取得
		return myTime;
	}
	public long miriTimeFromBoot(){			//マシンの起動からの経過時間をミリ秒数で返す。
    	return(SystemClock.uptimeMillis());
	}
	public long miriTime(){					//現在時刻をミリ秒数で返す。
    	return(System.currentTimeMillis());
	}
	/**
	 * Both bounds are inclusive: min 1, max 6 gives nextInt(6)+1, a value from 1 to 6.
	 */
	public int getRandom(int min,int max) {
		return r.nextInt(max - min +1 ) + min;
	}
}
