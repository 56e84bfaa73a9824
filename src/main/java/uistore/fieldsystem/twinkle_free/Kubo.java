/*
 * Picks random positions, angles and lifetimes for sparkle images. CalcKiraXY draws one rectangle
 * from a fixed table and a point inside it, then shifts that point up and left by halfSize. The
 * results land in the public fields nx, ny, nd and nt for the caller to read. The static d helpers
 * log name=value pairs.
 */
package uistore.fieldsystem.twinkle_free;

import android.util.Log;

import java.util.Random;

public class Kubo {

	/* 座標変数 ( X & Y ) */
	public int nx, ny;

	/**
	 * This is subtracted from both coordinates, so the random point becomes the image centre
	 * rather than its top-left corner.
	 */
	private static final int halfSize = 64;
	
	/* キラキラの動きに影響する変数 (回転角度) */
    public int nd;

    //キラキラの存在時間
    public int nt;

    //スポーン範囲
    private static final int[][] spawnAreas =
    	new int[][]{
            		{587,494,602,509},
            		{841,508,857,524},
            		{901,422,927,448},
            		{732,345,750,363},
            		{209,431,233,455},
            		{941,875,960,894},
            		{692,785,713,806},
            		{178,803,202,827},
            		{433,809,468,844},
            		{331,736,377,798},
            		{408,718,448,758},
            		{350,608,373,631},
            		{482,597,498,613},
            		{525,656,535,681},
            		{549,710,565,726},
            		{662,689,676,703},
            		{744,666,759,681},
            		{937,649,956,668},
            		{775,583,796,604},
            		{615,551,642,578},
            		{494,466,525,482},
            		{155,316,196,340},
            		{432,307,473,333},
            		{660,241,677,258},
            		{697,117,722,142},
            		{372,201,389,218},
            		{555,86,581,112},
            		{157,148,181,172}
            	};
    
    
    /**
     * index and range are scratch values that only the latest CalcKiraXY call uses.
     */
    private int index;
    
    private int len;
    private int range;
    
    //キラキラの乱数オブジェクト
    private Random rnd = new Random();
    

    /*
     * キラキラオブジェクト初期化
     */
    public Kubo(){
    	// The area count is fixed at construction and is the exclusive bound for choosing a row.
    	len = spawnAreas.length;
    }
    
    
    
    
    /*
     * キラキラ座標、角度、継続時間計算
     */
    public void CalcKiraXY(){

    	//スポーンエリアを選択
    	index = rnd.nextInt(len);
    	//スポーンエリアからランダムでスポーン
    	range = spawnAreas[index][2] - spawnAreas[index][0];
    	// Rows are read as minX, minY, maxX, maxY, with the max excluded. Row {587,494,602,509}
    	// gives nx 587..601 and ny 494..508, which become 523..537 and 430..444 after the shift.
    	// Every row's max exceeds its min, so nextInt always gets a positive bound.
    	nx = spawnAreas[index][0] + rnd.nextInt(range);
    	range = spawnAreas[index][3] - spawnAreas[index][1];
        ny = spawnAreas[index][1] + rnd.nextInt(range);

        //半画像位置ずらし
        nx -= halfSize;
        // The angle and lifetime that follow don't depend on the area: nd is 0 to 44, and nt is
        // 300 to 1200 in steps of 100.
        ny -= halfSize;

        //角度は0〜44の乱数
        nd = rnd.nextInt(45);

        //継続時間
        nt = (rnd.nextInt(10) * 100) + 300;
    }
    
    // Ｌｏｇ出力
    static void d(String tag, String value) {
    	// Every overload logs under the fixed tag TAG and puts its own tag argument into the
    	// message as tag=value.
    	Log.d("TAG",tag + "=" + value);
    }
    static void d(String tag, double value) {
    	Log.d("TAG",tag + "=" + value);
    }
    static void d(String tag, float value) {
    	Log.d("TAG",tag + "=" + value);
    }
    static void d(String tag, int value) {
    	Log.d("TAG",tag + "=" + value);
    }

}
