/*
 * Declares the three steps of an analytics session: start, event check, stop.
 */
package jp.co.teltetia.analytics;

public interface MyAnalytics {
	//アナリティクス開始
	public void startAnalytics();
	//条件確認・EVENT送信処理
	public void checkEvent();
	//アナリティクス終了
	public void stopAnalytics();

}
