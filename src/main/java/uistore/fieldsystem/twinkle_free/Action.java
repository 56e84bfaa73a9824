/*
 * Runs a live wallpaper scene of named MyContent objects through the MyWallpaperService hooks.
 * startAction builds every object once, including a pool of touch sparkles and a set of background
 * sparkles, and creates the analytics object. reStartAction relies on those objects: it reads the
 * saved choices from shared preferences, or forces defaults for an unpaid trial, and swaps in the
 * chosen images. roopAction advances both sparkle sets each frame, and touchAction spawns sparkles
 * and starts swing animations. A STATUS_CODE broadcast loads a banner page into an
 * application-wide WebView and opens a banner activity once loading finishes without error.
 */
package uistore.fieldsystem.twinkle_free;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Random;

import jp.co.teltetia.analytics.MyAnalytics;
import jp.co.teltetia.analytics.MyAnalyticsWallpaper;
import jp.co.teltetia.billing.BillingPreferencesEdit;
import jp.co.teltetia.billing.CheckSubscriptionsStatus;
import jp.co.teltetia.livewallpaper_lib.MyContent;
import jp.co.teltetia.livewallpaper_lib.MyWallpaperService;

public class Action extends MyWallpaperService {
	public static final String SHARED_PREFS_NAME = "uistore.fieldsystem.twinkle_free";
	/**
	 * Virtual stage size passed to setViewSize.
	 */
	private static final int stageWidth = 1024;
	private static final int stageHeight = 1024;
	/**
	 * Size of the touch sparkle pool, which setKira reuses round-robin.
	 */
	private static final int KNUM = 200;
	private static final int bgarray[] = {R.drawable.bg0, R.drawable.bg1, R.drawable.bg2};
	/**
	 * Rows are {drawable, nowX, nowY}; SRnum must equal the row count.
	 */
	private static final int SRarray[][] = {{R.drawable.sr0, 285, 42}, {R.drawable.sr1, 867, 107}, {R.drawable.sr2, 614, 372}, {R.drawable.sr3, 48, 587}, {R.drawable.sr4, 879, 657}, {R.drawable.sr5, 531, 811}};
	private static final int SRnum = 6;
	/**
	 * Harray, Jarray and Rarray have five entries, so the hvalue, jvalue and rvalue preferences
	 * must be 0 to 4; bgarray needs bgvalue 0 to 2.
	 */
	private static final int Rarray[] = {R.drawable.r0, R.drawable.r1, R.drawable.r2, R.drawable.r3, R.drawable.r4};
	private static final int Jarray[] = {R.drawable.j0, R.drawable.j1, R.drawable.j2, R.drawable.j3, R.drawable.j4};
	private static final int Harray[] = {R.drawable.h0, R.drawable.h1, R.drawable.h2, R.drawable.h3, R.drawable.h4};
	private static SharedPreferences sp;

	@Override
	public Engine onCreateEngine() {
		return new ActionEngine(getApplicationContext()); 
	}

	class ActionEngine extends MyEngine {
		public MyAnalytics analytics;

		/**
		 * Queues twelve rotation steps that swing to 35, -30, 20, -15, 10 and -5 degrees,
		 * returning to 0 after each, which gives a decaying wobble. The getAnim indices follow the
		 * addAnim order.
		 */
		public void RotAniset(MyContent myc) {
			myc.addAnim(100);
			myc.addAnim(150);
			myc.addAnim(200);
			myc.addAnim(200);
			myc.addAnim(200);
			myc.addAnim(200);
			myc.addAnim(200);
			myc.addAnim(200);
			myc.addAnim(200);
			myc.addAnim(250);
			myc.addAnim(300);
			myc.addAnim(300);
			myc.getAnim(0).toRotate(35);
			myc.getAnim(1).toRotate(0);
			myc.getAnim(2).toRotate(-30);
			myc.getAnim(3).toRotate(0);
			myc.getAnim(4).toRotate(20);
			myc.getAnim(5).toRotate(0);
			myc.getAnim(6).toRotate(-15);
			myc.getAnim(7).toRotate(0);
			myc.getAnim(8).toRotate(10);
			myc.getAnim(9).toRotate(0);
			myc.getAnim(10).toRotate(-5);
			myc.getAnim(11).toRotate(0);
		}

		/**
		 * Settings loaded from preferences. rb0num and rb1num use 0 for on, and rbknum is the
		 * number of sparkles per touch event.
		 */
		private int bnum;
		private int rnum;
		private int jnum;
		private int hnum;
		private int rb0num;
		private int rb1num;
		private int rbknum;

		/**
		 * Next kiraarr slot that setKira will overwrite.
		 */
		private int kiraIndex;
		private Kubo kiraCoords = new Kubo();

		// 背景キラキラの数
		private int bgknum = 40;

		private Random rnd = new Random();

		/**
		 * Holds the inner kirakira child of each kira object, which is the one that moves and
		 * scales; visibility is toggled on the parent.
		 */
		private MyContent [] kiraarr = new MyContent[KNUM];
		/**
		 * Sized from bgknum's initial 40 because field initialisers run in order. Later changes to
		 * bgknum do not resize it, and roopAction loops up to bgknum, so bgknum must stay at most
		 * 40.
		 */
		private MyContent [] fixkiraarr = new MyContent[bgknum];

		private boolean isAlert = false;
		/**
		 * Set by trialFunc when no subscription is found; together with kakin being false, it
		 * makes reStartAction ignore saved settings.
		 */
		private boolean m2day_flag = false;

		private boolean kakin=false;

		public ActionEngine(Context cont){
			super(cont);
		}

		
		@Override
		public String prefName(){
			return SHARED_PREFS_NAME;
		}
		
		
		@Override
		public void startAction() {
			unsetAll();

			// STATUS_CODE REGISTER
			IntentFilter filterSC = new IntentFilter(getPackageName() + ".STATUS_CODE");
			registerReceiver(ReceiverSC, filterSC);

			// PREVIEW X
			setPreviewX(0.5F);

			// BG COLOR
			setBgColor(Color.BLACK, false);

			setAllEasing(5);

			set("bg");
			for(int i = 0; i < SRnum; i++){
				set("sr" + i);
				get("sr" + i).addImage(SRarray[i][0]);
				get("sr" + i).nowX = SRarray[i][1];
				get("sr" + i).nowY = SRarray[i][2];
				get("sr" + i).setBasePoint(67, 57);
				RotAniset(get("sr" + i));
			}

			set("hh");
			get("hh").nowX = 297;
			get("hh").nowY = 690;
			get("hh").setBasePoint(95, 74);
			RotAniset(get("hh"));

			set("dia");
			get("dia").addImage(R.drawable.dia);
			get("dia").nowX = 401;
			get("dia").nowY = 773;

			set("jj");
			get("jj").nowX = 541;
			get("jj").nowY = 511;
			get("jj").setBasePoint(87, 55);
			RotAniset(get("jj"));

			set("rr");
			get("rr").nowX = 287;
			get("rr").nowY = 189;
			get("rr").setBasePoint(164, 128);
			RotAniset(get("rr"));

			// Background sparkles start hidden. fixKira gives each one a position and a running
			// shrink animation, and roopAction later reveals them at random.
			for(int i = 0; i < fixkiraarr.length; i++){
				set("fixkira" + i);
				get("fixkira" + i).addImage(R.drawable.kira);
				get("fixkira" + i).visible = false;
				fixkiraarr[i] = get("fixkira" + i);
				fixKira(i);
			}

			// Each touch sparkle is a parent holding one kirakira child; roopAction and setKira
			// move the child but show or hide the parent.
			for(int i = 0; i < KNUM; i++){
				set("kira" + i);
				get("kira" + i).set("kirakira");
				get("kira" + i).get("kirakira").addImage(R.drawable.kira);
				get("kira" + i).visible = false;
				kiraarr[i] = get("kira" + i).get("kirakira");
			}


			setTrial();


			CheckSubscriptionsStatus mHa = new CheckSubscriptionsStatus(myContext);
			mHa.checkHAStatus();


			analytics=new MyAnalyticsWallpaper(myContext,this);
			analytics.startAnalytics();
		}


		@Override
		public void trialFunc(){
			// Reads the purchase state of subscriptions001; only unpaid users get the notice and
			// start the check service.
			BillingPreferencesEdit bfe=new BillingPreferencesEdit(myContext);
			kakin=bfe.readProductIdStatus("subscriptions001");
			if(kakin==false){
				int icon=R.drawable.icon;
				String appName=getResources().getString(R.string.app_name);
				String title=getResources().getString(R.string.trial_title);
				String text=getResources().getString(R.string.trial_message);
				String url=getResources().getString(R.string.trial_url);
				
				m2day_flag = true;
				setTaskBarMessage(icon, appName, title, text, url);
				// Outside preview, an earlier alert is cleared with a 1-in-10 chance per call. So
				// the check service starts on the first unpaid call and then on about one call in
				// ten; in preview it starts only once.
				if(!isPreview() && isAlert){
					if(rnd.nextInt(10) == 0){
						isAlert = false;
					}
				}	
				if(isAlert == false){
					isAlert = true;
					Intent checkIntent = new Intent(getApplicationContext(), MyHTTPCheckIntentService.class);
					getApplicationContext().startService(checkIntent);
				}
			}else{
				m2day_flag = false;
			}
		}

		/**
		 * The cast requires the application class to be MyFreeVerWebView. Its wv field lives on
		 * the application object, so every engine sees the same WebView.
		 */
		public MyFreeVerWebView WV = (MyFreeVerWebView)getApplication();
		public BroadcastReceiver ReceiverSC = new BroadcastReceiver(){
			@Override public void onReceive(Context context, Intent intent){
				// Builds a WebView only when none exists; onReceivedError resets it to null so
				// that a later broadcast retries.
				if(WV.wv == null){
					WV.wv = new WebView(getApplicationContext());
					FreeVerBannerWV();

				}
			}

		};

		public void FreeVerBannerWV(){
			WV.wv.getSettings().setJavaScriptEnabled(true);
			JsObj jso = new JsObj();
			WV.wv.addJavascriptInterface(jso, "JsObject");
			WV.wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			WV.wv.setWebViewClient(new WebViewClient(){
				// Set on a load error so that a later onPageFinished does not open the banner.
				boolean wvFlag = false;

				@Override
				public void onPageFinished(WebView view, String url) {
					if (wvFlag == false) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClassName(getApplicationContext(), getPackageName() + ".FreeVerBanner");

						try {
							// A missing activity is ignored, and no banner is shown.
							startActivity(intent);
						} catch (ActivityNotFoundException e) { }
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					WV.wv = null;
					wvFlag = true;
				}
			});
			String lang = getResources().getConfiguration().locale.getLanguage();
			// The query carries the package name and the device language code.
			String queryParamStr = "https://banner.wallpaper-app.example/index.php?packagename=" + Action.this.getPackageName() + "&lang=" + lang;
			WV.wv.loadUrl(queryParamStr);
		}

		@Override
		public void reStartAction(int w, int h) {
			System.gc();
			setViewSize(stageWidth, stageHeight, 0.5F);
			BillingPreferencesEdit bfe=new BillingPreferencesEdit(myContext);
			kakin=bfe.readProductIdStatus("subscriptions001");

			sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			kiraIndex = 0;
			// Unpaid trial: every image reverts to index 0, with two sparkles per touch and 20
			// background sparkles, whatever was saved.
			if (m2day_flag && kakin==false) {
				bnum = 0;
				rnum = 0;
				jnum = 0;
				hnum = 0;
				rb0num = 0;
				rb1num = 0;
				rbknum = 2;
				bgknum = 20;
			}
			else {
				bnum = sp.getInt("bgvalue", 0);         // BG
				rnum = sp.getInt("rvalue", 0);          // R
				jnum = sp.getInt("jvalue", 0);          // J
				hnum = sp.getInt("hvalue", 0);          // H

				rb0num = sp.getInt("rb0value", 0);      // タッチアニメーションON・OFF
				rb1num = sp.getInt("rb1value", 0);      // タッチキラキラON・OFF

				// The saved defaults of 1 give rbknum 2 and bgknum 20.
				rbknum = sp.getInt("rbkvalue", 1);      // タッチキラキラ個数
				bgknum = sp.getInt("rbbgkvalue", 1);    // 背景キラキラ個数

				// rbbgkvalue 0 to 3 maps to 10, 20, 30 or 40; anything above 3 exceeds the 40
				// slots of fixkiraarr.
				bgknum = bgknum * 10 + 10;

				// Values 0 to 3 become 1 to 4 sparkles per touch; any other value is kept
				// unchanged.
				if (rbknum == 0) {
					rbknum = 1;
				}
				else if (rbknum == 1) {
					rbknum = 2;
				}
				else if (rbknum == 2) {
					rbknum = 3;
				}
				else if (rbknum == 3) {
					rbknum = 4;
				}
			}

			// 背景
			get("bg").removeAllImage();
			get("bg").addImage(bgarray[bnum]);

			// 文字
			get("hh").removeAllImage();
			get("jj").removeAllImage();
			get("rr").removeAllImage();

			get("hh").addImage(Harray[hnum]);
			get("jj").addImage(Jarray[jnum]);
			get("rr").addImage(Rarray[rnum]);

			// kirakira visible=false
			for(int i = 0; i < fixkiraarr.length; i++){
				get("fixkira" + i).visible = false;
			}

			System.gc();
			analytics.checkEvent();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			analytics.stopAnalytics();
			// Matches the registerReceiver in startAction; analytics and the receiver exist only
			// after startAction has run.
			unregisterReceiver(ReceiverSC);
		}

		@Override
		public void roopAction(long step, long fps, float ang, float scrap)
		{
			// z is an extra fall speed: every third sparkle adds 3, and the rest add 1.
			int  z=0;
			for(int i = 0; i < KNUM; i++){
				if(get("kira" + i).visible){
					z = 1;
					if(i % 3 == 0)	z = 3;
					// So sparkle 3 falls 3 to 6 units per frame, while sparkle 4 falls 1 to 4.
					kiraarr[i].nowY += rnd.nextInt(4) + (1.0F * z);
					// Alpha flickers randomly between 156 and 255.
					kiraarr[i].nowAlpha = rnd.nextInt(100) + 156;
					if(kiraarr[i].nowScaleX > 0.2F){
						// Shrinks by 0.02 on about half the frames. From scale 1.0 that takes 40
						// shrinks, roughly 80 frames, before the check below hides the sparkle.
						if(rnd.nextInt(2) == 0){
							kiraarr[i].nowScaleX = kiraarr[i].nowScaleY = kiraarr[i].nowScaleX - 0.02F;
						}
					}
					if(kiraarr[i].nowScaleX <= 0.2F){
						get("kira" + i).visible = false;
					}
				}
			}

			for(int i = 0; i < bgknum; i++){
				// Holds while animStartFlag is set or the scale is above 0.2. Once the shrink has
				// ended at 0.2 or less, the else branch applies.
				if(!(!fixkiraarr[i].animStartFlag && fixkiraarr[i].nowScaleX <= 0.2F)){
					if(!fixkiraarr[i].visible){
						// A hidden sparkle appears with a 1-in-10 chance per frame and restarts
						// its shrink at a new spot.
						if(rnd.nextInt(10) == 0){
							fixkiraarr[i].visible = true;
							fixKira(i);
						}
					} 
				}else{
					// A finished sparkle restarts at a new spot with a 2-in-3 chance per frame and
					// stays visible.
					if(rnd.nextInt(3) != 0){
						fixKira(i);
					}
				}
			}
		}


		@Override
		public void touchAction(int j, int x, int y)	{
			if (j == MotionEvent.ACTION_DOWN){

				// Zero means touch sparkles are on; each press spawns rbknum of them.
				if(rb1num == 0){
					for(int i = 0; i < rbknum; i++){
						setKira(x,y);
					}
				}
				if(rb0num == 0){	// on
					if(isTouch("hh", x, y)){
						get("hh").startAnim(false);
					}
					if(isTouch("jj", x, y)){
						get("jj").startAnim(false);
					}
					if(isTouch("rr", x, y)){
						get("rr").startAnim(false);
					}
					for(int i = 0; i < SRnum; i++){
						if(isTouch("sr" + i, x, y)){
							get("sr" + i).startAnim(false);
						}
					}
				}
			} else if (j == MotionEvent.ACTION_UP){
				// The release also spawns sparkles, but only when x or y is even, which covers
				// roughly three positions in four.
				if(rb1num == 0){
					// ACTION_UP
					if(x % 2 == 0 || y % 2 == 0){
						for(int i = 0; i < rbknum; i++){
							setKira(x, y);
						}
					}
				}
			}
		}

		/**
		 * Takes fresh values from kiraCoords after CalcKiraXY and resets the scale to 1. It then
		 * replaces all animations with a single step scaling to 0.1 and starts it.
		 */
		public void fixKira(int n){
			kiraCoords.CalcKiraXY();
			fixkiraarr[n].nowX = kiraCoords.nx;
			fixkiraarr[n].nowY = kiraCoords.ny;
			fixkiraarr[n].nowDegrees = kiraCoords.nd;
			fixkiraarr[n].nowScaleX = fixkiraarr[n].nowScaleY = 1;
			fixkiraarr[n].removeAnim();
			fixkiraarr[n].addAnim(kiraCoords.nt);
			fixkiraarr[n].getAnim(0).toScale(0.1F, 0.1F);
			fixkiraarr[n].startAnim(false);
		}

		/**
		 * Reuses the oldest pool slot. Scale is (1+a)*b with a and b in [0,1), so it falls in
		 * [0,2): a=0.5 and b=0.4 give 0.6. A result at or below 0.2 is hidden on the next
		 * roopAction frame.
		 */
		public void setKira(int xx, int yy){
			// Sparkles land within 100 units of a point shifted up and left: x runs from xx-50 to
			// xx+49, and y from yy-60 to yy+39.
			int offsetX = 50;
			int offsetY = 60;
			get("kira" + kiraIndex).get("kirakira").nowX = rnd.nextInt(100) + xx - offsetX;
			get("kira" + kiraIndex).get("kirakira").nowY = rnd.nextInt(100) + yy - offsetY;
			get("kira" + kiraIndex).get("kirakira").nowDegrees = rnd.nextInt(45);
			get("kira" + kiraIndex).get("kirakira").nowAlpha = 255;
			get("kira" + kiraIndex).get("kirakira").nowScaleX = get("kira" + kiraIndex).get("kirakira").nowScaleY = (1 + rnd.nextFloat()) * rnd.nextFloat();
			get("kira" + kiraIndex).visible = true;
			kiraIndex++;
			// Wraps around, so the 201st sparkle overwrites slot 0.
			if(kiraIndex >= KNUM)	kiraIndex = 0;
		}

		/**
		 * Returns base minus 0 to 3.
		 */
		public int getalp(int base){
			return base - rnd.nextInt(4);
		}

		/**
		 * Exposed to the banner page's JavaScript as JsObject. Each method only broadcasts an
		 * action prefixed with the package name, and BillingOpen passes its argument as the
		 * itemkey extra.
		 */
		public class JsObj{
			public void ActivityClose(){
				Intent intent = new Intent(getPackageName() + ".BANNER_CLOSE");
				sendBroadcast(intent);
			}
			public void SettingOpen(){
				Intent intent = new Intent(getPackageName() + ".SETTING_OPEN");
				sendBroadcast(intent);
			}
			public void BillingOpen(String str){
				Intent intent = new Intent(getPackageName() + ".BILLING_OPEN");
				intent.putExtra("itemkey", str);
				sendBroadcast(intent);
			}
		}
	}
}
