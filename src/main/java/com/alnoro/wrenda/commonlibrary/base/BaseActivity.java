/*
 * Base activity that sets up a shared toolbar, tracks whether it is visible, keeps a weak static
 * reference to the newest created or resumed activity, and listens for local broadcasts.
 * setContentView(int) runs the locale manager's language setup before inflating. It then binds the
 * toolbar by a fixed id and forwards system UI visibility changes to onNavBarStateChanged.
 * onResume and onPause set the static BaseApplication.appVisible flag and call the application's
 * resume, pause and transition-timer methods. The locale receiver lives from onCreate to
 * onDestroy, while the promo receiver is only registered when a subclass asks for it; release runs
 * last in onDestroy.
 */
package com.alnoro.wrenda.commonlibrary.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.lang.ref.WeakReference;

/***
 * SuperActivity
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Id the toolbar must have in layouts passed to setContentView(int); if it is missing, the
     * exception from the toolbar setup is caught and logged.
     */
    protected final int TOOLBAR_ID = R.id.actionbar;
    /**
     * Id of the TextView that the single-argument setTitle overrides write to; if a layout lacks
     * it, findViewById returns null and those calls throw a NullPointerException.
     */
    public final int TOOLBAR_TITLE = R.id.home_subtitle;

    protected Toolbar mToolbar;

    /**
     * True from onResume until onPause.
     */
    protected boolean isVisible = false;

    /**
     * Held weakly so a destroyed activity can still be garbage collected; get() can therefore
     * return null.
     */
    private static WeakReference<BaseActivity> lastActivityReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate as well as onResume, so the reference points at a new activity even
        // before it resumes.
        if (shouldBeLastPossibleActivity()) {
            lastActivityReference = new WeakReference<>(this);
        }
        registerLocaleUpdateReceiver();

        // Only created here; it receives nothing until registerPromoOverlayReceiver is called.
        mPromoOverlayReceiver = new PromoOverlayReceiver(this);
    }

    @Override
    public void setContentView(int layoutResID){
        // Skipped when no locale manager is configured; otherwise it runs before the layout is
        // inflated.
        if( AppConfig.getLocaleManager() != null)
            AppConfig.getLocaleManager().initLanguage(this);

        super.setContentView(layoutResID);

        // Any exception in the toolbar setup is caught and logged, so a layout without the toolbar
        // still loads.
        try{
            mToolbar = (Toolbar) findViewById(TOOLBAR_ID);
            setSupportActionBar(mToolbar);
            //不使用SupportActionBar 默认的Title,要加上下面这些代码
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);
            getSupportActionBar().getThemedContext().getTheme().applyStyle(R.style.MyToolbarStyle, true);
        }catch (Exception el){
            Log.e("FBYActivity", "No find Toolbar");
        }

        try {
            if(getWindow() != null && getWindow().getDecorView() != null){
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A set hide-navigation bit means the bar is hidden, so subclasses get
                        // false; any other value gives true.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
                            onNavBarStateChanged(false);
                        else
                            onNavBarStateChanged(true);

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Description : Binds the toolbar with the given id, use after {@link AppCompatActivity#setContentView(View)}
     * @param toolbarId
     * */
    public void setmToolbar(int toolbarId){
        // Unlike setContentView, this applies neither the arrow icon nor the toolbar style; it
        // only clears the title and lets recoverHomeAsUp restore the up button.
        mToolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(mToolbar);
        //不使用SupportActionBar 默认的Title,要加上下面这些代码
        getSupportActionBar().setTitle("");

        recoverHomeAsUp();
    }

    /**
     * Description : Hook for subclasses to recover home as up.
     * */
    public void recoverHomeAsUp() {

    }

    public Toolbar getmToolbar() {
        return mToolbar;
    }

    public void setHomeAsUp(int resImg, boolean isActionMode) {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A mask of DISPLAY_SHOW_HOME with value 0 clears only that bit and leaves the other
            // display options as they are.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actionBar.setHomeAsUpIndicator(resImg);
            }
        }
        TypedValue color = new TypedValue();
        Resources.Theme theme = getTheme();
        // colorPrimary is resolved first and then resolved again by whichever branch runs, so only
        // the branch's attribute decides the color; mToolbar must be set, or setBackgroundColor
        // throws.
        theme.resolveAttribute(R.attr.colorPrimary, color, true);
        if (isActionMode) {
            // toolbar颜色设置
            theme.resolveAttribute(R.attr.actionModeBackground, color, true);
        } else {
            theme.resolveAttribute(R.attr.colorPrimary, color, true);
        }
        int colorPrimary = color.data;
        mToolbar.setBackgroundColor(colorPrimary);
    }

    /**
     * Description : Get defined Toolbar Height
     * */
    public int getmToolbarHeight(){
        return getResources().getDimensionPixelSize(R.dimen.actionBarHeight);
    }

    /**
     * Writes to any TextView by id; the view must be in the current layout.
     */
    public void setTitle(int resViewID, CharSequence title){
        TextView txtTitle = (TextView) findViewById(resViewID);
        txtTitle.setText(title);
    }

    public void setTitle(int resViewID, int resID){
        TextView txtTitle = (TextView) findViewById(resViewID);
        txtTitle.setText(resID);
    }


    /**
     * set activity title on toolbar by resId.  {@link #TOOLBAR_TITLE}
     * */
    @Override
    public void setTitle(int resID){

        // The text goes to the toolbar's own TextView, which is also made visible, because
        // setContentView cleared the action bar's built-in title.
        TextView txtTitle = (TextView) findViewById(TOOLBAR_TITLE);
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(resID);

    }

    /**
     * set activity title on toolbar by CharSequence.  {@link #TOOLBAR_TITLE}
     * */
    @Override
    public void setTitle(CharSequence title){

        TextView txtTitle = (TextView) findViewById(TOOLBAR_TITLE);
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(title);
    }


    /**
     * Subclasses return false to keep this activity out of the static last-activity reference.
     */
    public boolean shouldBeLastPossibleActivity(){
        return true;
    }

    @Override
    protected void onResume(){
        super.onResume();

        isVisible = true;

        if(shouldBeLastPossibleActivity()){
            lastActivityReference = new WeakReference<>(this);
        }


        //后台显示
        BaseApplication.appVisible = false;
        Logger.debug("isBackgroundForNotification", BaseApplication.appVisible+"");
        // The application's timer is stopped here and started again in onPause, so these two calls
        // must stay paired.
        AppConfig.getApplication().activityResumed();
        AppConfig.getApplication().stopActivityTransitionTimer();

    }

    @Override
    protected void onPause() {
        //后台显示
        BaseApplication.appVisible = true;
        Logger.debug("isBackgroundForNotification",BaseApplication.appVisible+"");
        AppConfig.getApplication().startActivityTransitionTimer();
        AppConfig.getApplication().activityPaused();


        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {

        // Exceptions from unregistering are swallowed so that release still runs.
        super.onDestroy();

        try {
            unRegisterLocaleUpdateReceiver();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        release();
    }

    /**释放资源*/
    protected abstract void release();

    /**
     * Returns null if no activity was recorded or the recorded one has been collected.
     */
    public static BaseActivity getLastPossibleActivity() {
        return lastActivityReference != null ? lastActivityReference.get() : null;
    }


    /**
     * 强制重新刷新UI
     *
     */
    public void forceRefreshUI() {
    }

    /**
     * Registered in onCreate and removed only in onDestroy, so it also fires while the activity is
     * paused.
     */
    private final BroadcastReceiver mRefreshLocalUpdateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(CountryLocaleManager.ACTION_LANGUAGE_UPDATE.equals(action)) {
                forceRefreshUI();
            }
        }
    };

    public void registerLocaleUpdateReceiver(){
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshLocalUpdateReceiver,
                new IntentFilter(CountryLocaleManager.ACTION_LANGUAGE_UPDATE));
    }

    public void unRegisterLocaleUpdateReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshLocalUpdateReceiver);
    }

    protected void onNavBarStateChanged(boolean isShow) {

    }


    //region getPromoOverlay
    public static final String ACTION_GET_PROMOOVERLAY = "action.get.promooverlay.success";
    protected PromoOverlayReceiver mPromoOverlayReceiver;
    private final class PromoOverlayReceiver extends BroadcastReceiver {

        private Activity activity;

        public PromoOverlayReceiver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the promo action triggers the hook; the stored activity is not read here.
            if (action.equals(ACTION_GET_PROMOOVERLAY)) {
                onPromoOverlayReceive();
            }
        }
    }

    protected void onPromoOverlayReceive(){

    }


    /**
     * onDestroy does not unregister this receiver, so a subclass that registers it must call
     * unRegisterPromoOverlayReceiver itself.
     */
    public void registerPromoOverlayReceiver() {
        LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mPromoOverlayReceiver,
                new IntentFilter(ACTION_GET_PROMOOVERLAY));
    }

    public void unRegisterPromoOverlayReceiver() {
        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(mPromoOverlayReceiver);
    }
    //endregion
}
