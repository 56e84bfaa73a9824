/*
 * Builds a settings screen for a wallpaper whose choices (a background index 0..2, three image
 * indices 0..4 and four radio groups) live in the shared-preferences file named after the package.
 * onCreate picks the preference XMLs and row layout from a purchase flag. onWindowFocusChanged
 * reloads every saved value into fields and calls setres, which shows the previews, checks the
 * radio buttons and writes the image indices back. Button handlers change one index and then call
 * setres, while radio changes go through onCheckedChanged, which rewrites all four radio values.
 * When trialCheck reports the time is up and no purchase is recorded, the defaults are forced and
 * every control is locked.
 */
package uistore.fieldsystem.twinkle_free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.teltetia.billing.BillingPreferencesEdit;

/**
 * The activity is its own radio listener, so all four groups share one onCheckedChanged and are
 * told apart only by the checked button id.
 */
public class Setting extends PreferenceActivity implements RadioGroup.OnCheckedChangeListener{

	/**
	 * Preview drawables indexed by bgnum; the index must stay in 0..2 or setres throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] BGBID = {R.drawable.bg0, R.drawable.bg1, R.drawable.bg2};
	/**
	 * Indexed by rnum, 0..4, which ributton0 to ributton4 set in onbutton.
	 */
	private static final int[] RBID = {R.drawable.r0, R.drawable.r1, R.drawable.r2, R.drawable.r3, R.drawable.r4};
	/**
	 * Indexed by jnum, 0..4, set by heartbutton_a_0 to heartbutton_a_4.
	 */
	private static final int[] JBID = {R.drawable.j0, R.drawable.j1, R.drawable.j2, R.drawable.j3, R.drawable.j4};
	/**
	 * Indexed by hnum, 0..4, set by heartbutton_b_0 to heartbutton_b_4.
	 */
	private static final int[] HBID = {R.drawable.h0, R.drawable.h1, R.drawable.h2, R.drawable.h3, R.drawable.h4};

	/**
	 * Same file the PreferenceManager is pointed at in onCreate; the single editor below is reused
	 * everywhere, and each batch of puts ends with commit().
	 */
	private SharedPreferences mPref;
    private SharedPreferences.Editor prefEditor;
    private int bgnum = 0;//背景の番号
    private int rnum = 0;//流れ星の番号
    private int jnum = 0;//星の番号
    private int hnum = 0;//ハートの番号
    /**
     * Pivot for onbgbutton's shrink animation, half the pressed view's size; onbutton uses locals
     * with the same names instead.
     */
    private int halfWidth;
    private int halfHeight;
    private RadioGroup radioGroupA;
    private RadioGroup radioGroupB;
    private RadioGroup radioGroupK;
    private RadioGroup radioGroupKBG;
    /**
     * These starting values 0, 0, 1, 1 match defo() and the getInt fallbacks in
     * onWindowFocusChanged.
     */
    private int radioB0 = 0;
    private int radioB1 = 0;
    private int radioBk = 1;
    private int radioBkbg = 1;
    private ImageView iv0;
    private ImageView iv1;
    private ImageView iv2;
    private ImageView iv3;
    /**
     * Replaced on every press in onbutton; onbgbutton builds its own local set instead.
     */
    private AnimationSet set;
    /**
     * Set once in onCreate from trialCheck and never changed afterwards.
     */
    private boolean owari = false;
    /**
     * Read once in onCreate; when true every lock check passes whatever owari holds.
     */
    private boolean kakin = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Points the preference XMLs at the same file mPref reads, so keys written by either side
		// are seen by the other.
		getPreferenceManager().setSharedPreferencesName ("uistore.fieldsystem.twinkle_free");
		mPref = this.getSharedPreferences("uistore.fieldsystem.twinkle_free", MODE_PRIVATE);
        prefEditor = mPref.edit();
        set = new AnimationSet(true);
        ListView LV = getListView();
        LV.setDivider(getResources().getDrawable(R.drawable.sen));
        // Both flags are computed first because they decide which XMLs and which row layout are
        // loaded below.
        owari = trialCheck();
        kakin = new BillingPreferencesEdit(this).readProductIdStatus("subscriptions001");
        if(!kakin){
        	// Unpaid order puts the trial link entries first; the paid branch loads link last.
        	this.addPreferencesFromResource(R.xml.link_trial);
        	this.addPreferencesFromResource(R.xml.settings);
            this.addPreferencesFromResource(R.xml.shortcut);
        }else{
            this.addPreferencesFromResource(R.xml.settings);
            this.addPreferencesFromResource(R.xml.shortcut);
            this.addPreferencesFromResource(R.xml.link);
        }
        // Both keys must exist in one of the loaded XMLs; otherwise findPreference returns null
        // and the calls below throw NullPointerException.
        PreferenceScreen ps = (PreferenceScreen) this.findPreference("setting_main_layout");
        // Children are removed and the screen gets a custom row layout instead; the views looked
        // up in onWindowFocusChanged come from that layout, submain when unpaid and main when
        // paid.
        ps.removeAll();
        PreferenceCategory pc = (PreferenceCategory) this.findPreference("setting_main_title");
        if(!kakin){
        	ps.setLayoutResource(R.layout.submain);
        	pc.setTitle(R.string.category_uistore);
        }else{
        	ps.setLayoutResource(R.layout.main);
        	pc.setTitle(R.string.settings_title);
        }
	}

	/**
	 * Reads the start time stored under "key" in a preferences file named "pref" plus this
	 * package's versionCode, e.g. "pref12" for versionCode 12. If the package lookup fails, vCode
	 * stays 0 and "pref0" is used. If nothing is stored, the start time is 0, so the elapsed time
	 * equals the current epoch time and the result is true.
	 */
	private boolean trialCheck(){//過ぎていればtrue
		PackageInfo packageInfo = null;//自身のバージョンコードを取得しないと
		try {
			packageInfo = getPackageManager().getPackageInfo("uistore.fieldsystem.twinkle_free", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}//試供版判定
		int vCode=0;
		if(packageInfo!=null){
			vCode = packageInfo.versionCode;
		}		
		SharedPreferences pref = this.getSharedPreferences("pref"+vCode, MODE_PRIVATE);
		long first = pref.getLong("key", 0);
		long times = System.currentTimeMillis();
		long passed = times - first;
		
		// 172800000 ms is 48 × 3,600,000 ms, i.e. 48 hours; the comparison is strict, so exactly
		// 48 hours still counts as within the trial.
		int endTrial = 172800000;
		boolean ret = false;
		if(passed > endTrial)ret = true;
		return ret;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		iv0 = (ImageView)findViewById(R.id.prevbg);
		iv1 = (ImageView)findViewById(R.id.prevr);
		iv2 = (ImageView)findViewById(R.id.prevj);
		iv3 = (ImageView)findViewById(R.id.prevh);
		radioGroupA = (RadioGroup) findViewById(R.id.radiog0);
		radioGroupB = (RadioGroup) findViewById(R.id.radiog1);
		radioGroupK = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroupKBG = (RadioGroup) findViewById(R.id.radioGroup2);
		bgnum = mPref.getInt("bgvalue", 0);
		rnum = mPref.getInt("rvalue", 0);
		jnum = mPref.getInt("jvalue", 0);
		hnum = mPref.getInt("hvalue", 0);
		radioB0 = mPref.getInt("rb0value", 0);
		radioB1 = mPref.getInt("rb1value", 0);
		radioBk = mPref.getInt("rbkvalue", 1);
		radioBkbg = mPref.getInt("rbbgkvalue", 1);
		// On the first call the listeners are not yet attached, so the check() calls inside setres
		// do not reach onCheckedChanged; on later calls they do if the else branch ran before.
		setres();
		// Locked path: defo() first overwrites every saved value with the defaults, then all image
		// buttons show the kagi drawable. onbutton, onbgbutton and ondefault test the same
		// condition and do nothing.
		if(owari && !kakin){
			defo();
			ImageButton ib0 = (ImageButton)findViewById(R.id.bgbutton0);
			ib0.setImageResource(R.drawable.kagi);
			ImageButton ib1 = (ImageButton)findViewById(R.id.bgbutton1);
			ib1.setImageResource(R.drawable.kagi);
			ImageButton ib2 = (ImageButton)findViewById(R.id.bgbutton2);
			ib2.setImageResource(R.drawable.kagi);
			ImageButton ib3 = (ImageButton)findViewById(R.id.ributton0);
			ib3.setImageResource(R.drawable.kagi);
			ImageButton ib4 = (ImageButton)findViewById(R.id.ributton1);
			ib4.setImageResource(R.drawable.kagi);
			ImageButton ib5 = (ImageButton)findViewById(R.id.ributton2);
			ib5.setImageResource(R.drawable.kagi);
			ImageButton ib6 = (ImageButton)findViewById(R.id.ributton3);
			ib6.setImageResource(R.drawable.kagi);
			ImageButton ib7 = (ImageButton)findViewById(R.id.ributton4);
			ib7.setImageResource(R.drawable.kagi);
			ImageButton ib8 = (ImageButton)findViewById(R.id.heartbutton_a_0);
			ib8.setImageResource(R.drawable.kagi);
			ImageButton ib9 = (ImageButton)findViewById(R.id.heartbutton_a_1);
			ib9.setImageResource(R.drawable.kagi);
			ImageButton iba = (ImageButton)findViewById(R.id.heartbutton_a_2);
			iba.setImageResource(R.drawable.kagi);
			ImageButton ibb = (ImageButton)findViewById(R.id.heartbutton_a_3);
			ibb.setImageResource(R.drawable.kagi);
			ImageButton ibc = (ImageButton)findViewById(R.id.heartbutton_a_4);
			ibc.setImageResource(R.drawable.kagi);
			ImageButton ibd = (ImageButton)findViewById(R.id.heartbutton_b_0);
			ibd.setImageResource(R.drawable.kagi);
			ImageButton ibe = (ImageButton)findViewById(R.id.heartbutton_b_1);
			ibe.setImageResource(R.drawable.kagi);
			ImageButton ibf = (ImageButton)findViewById(R.id.heartbutton_b_2);
			ibf.setImageResource(R.drawable.kagi);
			ImageButton ib00 = (ImageButton)findViewById(R.id.heartbutton_b_3);
			ib00.setImageResource(R.drawable.kagi);
			ImageButton ib01 = (ImageButton)findViewById(R.id.heartbutton_b_4);
			ib01.setImageResource(R.drawable.kagi);
			
			// Radio buttons are made unclickable rather than disabled, and no listener is attached
			// in this branch, so no radio change is saved.
			radioGroupA.getChildAt(0).setClickable(false);
			radioGroupA.getChildAt(1).setClickable(false);
			radioGroupB.getChildAt(0).setClickable(false);
			radioGroupB.getChildAt(1).setClickable(false);
			// Only child 1 of groups A and B is drawn greyed with button_dead; child 0 keeps its
			// normal look.
			RadioButton r0 = ((RadioButton)(radioGroupA.getChildAt(1)));
			r0.setTextColor(Color.LTGRAY);
			r0.setBackgroundResource(R.drawable.button_dead);
			RadioButton r1 = ((RadioButton)(radioGroupB.getChildAt(1)));
			r1.setTextColor(Color.LTGRAY);
			r1.setBackgroundResource(R.drawable.button_dead);
			
			// Groups K and KBG have four children; indices 0, 2 and 3 are greyed, while index 1
			// keeps its look.
			radioGroupK.getChildAt(0).setClickable(false);
			radioGroupK.getChildAt(1).setClickable(false);
			radioGroupK.getChildAt(2).setClickable(false);
			radioGroupK.getChildAt(3).setClickable(false);
			RadioButton r2 = ((RadioButton)(radioGroupK.getChildAt(0)));
			r2.setTextColor(Color.LTGRAY);
			r2.setBackgroundResource(R.drawable.button_dead);
			RadioButton r3 = ((RadioButton)(radioGroupK.getChildAt(2)));
			r3.setTextColor(Color.LTGRAY);
			r3.setBackgroundResource(R.drawable.button_dead);
			RadioButton r4 = ((RadioButton)(radioGroupK.getChildAt(3)));
			r4.setTextColor(Color.LTGRAY);
			r4.setBackgroundResource(R.drawable.button_dead);
			radioGroupKBG.getChildAt(0).setClickable(false);
			radioGroupKBG.getChildAt(1).setClickable(false);
			radioGroupKBG.getChildAt(2).setClickable(false);
			radioGroupKBG.getChildAt(3).setClickable(false);
			RadioButton r5 = ((RadioButton)(radioGroupKBG.getChildAt(0)));
			r5.setTextColor(Color.LTGRAY);
			r5.setBackgroundResource(R.drawable.button_dead);
			RadioButton r6 = ((RadioButton)(radioGroupKBG.getChildAt(2)));
			r6.setTextColor(Color.LTGRAY);
			r6.setBackgroundResource(R.drawable.button_dead);
			RadioButton r7 = ((RadioButton)(radioGroupKBG.getChildAt(3)));
			r7.setTextColor(Color.LTGRAY);
			r7.setBackgroundResource(R.drawable.button_dead);
			
			// The defaults button is made unclickable as well.
			Button btn =(Button)this.findViewById(R.id.defob);
			btn.setClickable(false);
			
		}else{
			// Only in this unlocked path do radio changes reach onCheckedChanged and get saved.
			radioGroupA.setOnCheckedChangeListener(this);
			radioGroupB.setOnCheckedChangeListener(this);
			radioGroupK.setOnCheckedChangeListener(this);
			radioGroupKBG.setOnCheckedChangeListener(this);
		}
	}

    /**
     * Maps one of fifteen image buttons to rnum, jnum or hnum (heartbutton_b_3 sets hnum to 3). It
     * then plays a 100 ms shrink to 20% around the button's centre, and setres shows the new
     * preview and commits rvalue, jvalue and hvalue. Any other id changes no index but still
     * animates and commits.
     */
    public void onbutton(View v){
    	if(!owari || kakin){
		    switch(v.getId()){
		    case R.id.ributton0:
		    	rnum = 0;
		    	break;
		    case R.id.ributton1:
		    	rnum = 1;
		    	break;
		    case R.id.ributton2:
		    	rnum = 2;
		    	break;
		    case R.id.ributton3:
		    	rnum = 3;
		    	break;
		    case R.id.ributton4:
		    	rnum = 4;
		    	break;
		    case R.id.heartbutton_a_0:
		    	jnum = 0;
		    	break;
		    case R.id.heartbutton_a_1:
		    	jnum = 1;
		    	break;
		    case R.id.heartbutton_a_2:
		    	jnum = 2;
		    	break;
		    case R.id.heartbutton_a_3:
		    	jnum = 3;
		    	break;
		    case R.id.heartbutton_a_4:
		    	jnum = 4;
		    	break;
		    case R.id.heartbutton_b_0:
		    	hnum = 0;
		    	break;
		    case R.id.heartbutton_b_1:
		    	hnum = 1;
		    	break;
		    case R.id.heartbutton_b_2:
		    	hnum = 2;
		    	break;
		    case R.id.heartbutton_b_3:
		    	hnum = 3;
		    	break;
		    case R.id.heartbutton_b_4:
		    	hnum = 4;
		    	break;
		    	default:
		    		break;
		    }
		    // With Animation.ABSOLUTE the pivot is in pixels, so a 96×64 button shrinks toward
		    // (48, 32).
		    int halfWidth = v.getWidth()/2;
		    int halfHeight = v.getHeight()/2;
		    set = new AnimationSet(true);
		    ScaleAnimation anime = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f, Animation.ABSOLUTE, halfWidth, Animation.ABSOLUTE, halfHeight);
		    set.addAnimation(anime);
		    set.setInterpolator(this, android.R.anim.accelerate_interpolator);
		    set.setDuration(100);
		    v.startAnimation(set);
		    setres();
    	}
    }
    
    /**
     * Unlike onbutton, any id other than bgbutton1 or bgbutton2 falls to the default and selects
     * background 0. bgvalue is committed here because setres never writes it.
     */
    public void onbgbutton(View v){
    	if(!owari || kakin){
	    switch(v.getId()){
	    case R.id.bgbutton1:
	    	bgnum = 1;
	    	break;
	    case R.id.bgbutton2:
	    	bgnum = 2;
	    	break;
	    	default:
	    		bgnum = 0;
	    		break;
	    }
	    prefEditor.putInt("bgvalue", bgnum);
	    prefEditor.commit();
	    halfWidth = v.getWidth()/2;
	    halfHeight = v.getHeight()/2;
	    AnimationSet set = new AnimationSet(true);
	    ScaleAnimation anime = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f, Animation.ABSOLUTE, halfWidth, Animation.ABSOLUTE, halfHeight);
	    set.addAnimation(anime);
	    set.setInterpolator(this, android.R.anim.accelerate_interpolator);
	    set.setDuration(100);
	    v.startAnimation(set);
	    setres();
    	}
    }
    
    /**
     * Starts Shortcut by explicit class name; that activity sends the launcher broadcast and
     * finishes at once.
     */
    public void makesc(View v){
        Intent intent = new Intent();
        intent.setClassName("uistore.fieldsystem.twinkle_free", "uistore.fieldsystem.twinkle_free.Shortcut");
        startActivity(intent);
    }
    
    /**
     * Needs the views found in onWindowFocusChanged, or it throws NullPointerException. Any
     * non-zero radioB0 or radioB1 selects the second button, and radio values outside 0..3 leave K
     * or KBG unchanged. It writes only the three image indices, not bgvalue or the radio values.
     */
    public void setres(){
	    iv0.setImageResource(BGBID[bgnum]);
	    iv1.setImageResource(RBID[rnum]);
	    iv2.setImageResource(JBID[jnum]);
	    iv3.setImageResource(HBID[hnum]);
	    if(radioB0 == 0){
	    	radioGroupA.check(R.id.ch0a);
	    }else{
	    	radioGroupA.check(R.id.ch1a);
	    }
	    if(radioB1 == 0){
	    	radioGroupB.check(R.id.ch0b);
	    }else{
	    	radioGroupB.check(R.id.ch1b);
	    }
	    if(radioBk == 0){
	    	radioGroupK.check(R.id.kradio0);
	    }else if(radioBk == 1){
	    	radioGroupK.check(R.id.kradio1);
	    }else if(radioBk == 2){
	    	radioGroupK.check(R.id.kradio2);
	    }else if(radioBk == 3){
	    	radioGroupK.check(R.id.kradio3);
	    }
	    if(radioBkbg == 0){
	    	radioGroupKBG.check(R.id.bgkradio0);
	    }else if(radioBkbg == 1){
	    	radioGroupKBG.check(R.id.bgkradio1);
	    }else if(radioBkbg == 2){
	    	radioGroupKBG.check(R.id.bgkradio2);
	    }else if(radioBkbg == 3){
	    	radioGroupKBG.check(R.id.bgkradio3);
	    }
	    prefEditor.putInt("rvalue", rnum);
	    prefEditor.putInt("jvalue", jnum);
	    prefEditor.putInt("hvalue", hnum);
	    prefEditor.commit();
    }
    
    public void ondefault(View v){
    	if(!owari || kakin){
    		defo();
    	}
    }
    
    /**
     * Resets every field to the defaults, commits all eight keys in one commit, then redraws
     * through setres. The check() calls that follow select the same buttons setres has just
     * chosen, since the values are now 0, 0, 1 and 1.
     */
    public void defo(){
    	bgnum = 0;
    	rnum = 0;
	    jnum = 0;
	    hnum = 0;
	    radioB0 = 0;
	    radioB1 = 0;
	    radioBk = 1;
	    radioBkbg = 1;
	    prefEditor.putInt("bgvalue", bgnum);
	    prefEditor.putInt("rvalue", rnum);
	    prefEditor.putInt("jvalue", jnum);
	    prefEditor.putInt("hvalue", hnum);
	    prefEditor.putInt("rb0value", radioB0);
	    prefEditor.putInt("rb1value", radioB1);
	    prefEditor.putInt("rbkvalue", radioBk);
	    prefEditor.putInt("rbbgkvalue", radioBkbg);
	    prefEditor.commit();
	    setres();
	    radioGroupA.check(R.id.ch0a);
	    radioGroupB.check(R.id.ch0b);
	    radioGroupK.check(R.id.kradio1);
	    radioGroupKBG.check(R.id.bgkradio1);
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){
	    case R.id.ch0a:
	    	radioB0 = 0;
	    	break;
	    case R.id.ch1a:
	    	radioB0 = 1;
	    	break;
	    case R.id.ch0b:
	    	radioB1 = 0;
	    	break;
	    case R.id.ch1b:
	    	radioB1 = 1;
	    	break;
	    case R.id.kradio0:
	    	radioBk = 0;
	    	break;
	    case R.id.kradio1:
	    	radioBk = 1;
	    	break;
	    case R.id.kradio2:
	    	radioBk = 2;
	    	break;
	    case R.id.kradio3:
	    	radioBk = 3;
	    	break;
	    case R.id.bgkradio0:
	    	radioBkbg = 0;
	    	break;
	    case R.id.bgkradio1:
	    	radioBkbg = 1;
	    	break;
	    case R.id.bgkradio2:
	    	radioBkbg = 2;
	    	break;
	    case R.id.bgkradio3:
	    	radioBkbg = 3;
	    	break;
	    	default:
	    		break;
	    }
		prefEditor.putInt("rb0value", radioB0);
		prefEditor.putInt("rb1value", radioB1);
	    prefEditor.putInt("rbkvalue", radioBk);
	    prefEditor.putInt("rbbgkvalue", radioBkbg);
	    prefEditor.commit();
	}
	  
	public void onPurchase(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		switch(v.getId())
		{
		case R.id.purchase_am: //googleplay
				uri = Uri.parse("market://details?id=uistore.fieldsystem.twinkle");
			intent.setData(uri);
			break; 
		default: //HP
			uri = Uri.parse(getString(R.string.uistore_trial));
			intent.setData(uri);
			break;             
		}
		startActivity(intent);
	}
	
	/**
	 * Opens R.string.uistore in whatever app handles ACTION_VIEW; startActivity throws
	 * ActivityNotFoundException if no app does.
	 */
	public void onClickUistore(View v)
	{
		Uri uri = Uri.parse(getString(R.string.uistore));
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}
}
