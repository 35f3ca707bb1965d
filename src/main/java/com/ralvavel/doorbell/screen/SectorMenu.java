/*
 * A full-screen FrameLayout that fans three image buttons out along a quarter circle from a point
 * near the top-right corner, and pulls them back. Construction measures the screen first, then
 * inflates the item layout and moves its three ImageViews into this layout with the caller's click
 * listener. showSectorMenu and closeSectorMenu work out each item's point on the arc from the
 * shared angle step and radius, then pass start and end points to animTranslate. The isShow flag
 * is shared state. It is read when each animation is built and again when it ends, so both methods
 * flip it only after all animations have started.
 */
package com.ralvavel.doorbell.screen;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvetro.call.R;

import java.util.ArrayList;

/**
 * 扇形菜单主函数
   */
public class SectorMenu extends FrameLayout {
    // 日志标签
    private static final String TAG = "SectorMenu";
    /**
     * Gates only the initView log; the show and close logs are written regardless.
     */
    private static final boolean DEBUG = true;


    /**
     * The only values setLocation accepts; it ignores any other value.
     */
    public static final int MENU_LOCATION_UPPER_LEFT = 135;
    public static final int MENU_LOCATION_LOWER_LEFT = 45;
    public static final int MENU_LOCATION_UPPER_RIGHT = 225;
    public static final int MENU_LOCATION_LOWER_RIGHT = 315;


    /**
     * Radius in pixels, used whenever sectorMenu_R is not positive.
     */
    public static final int DEFAULT_R = 150;
    /**
     * Used whenever interval_time is not positive.
     */
    private static final int DEFAULT_INTERVAL = 50; // 动画默认的间隔时间

    private Context context = null;
    private View handleView = null; // 处理触摸监听的事件源

    /**
     * Items in fan order: index 0 ends up nearest the vertical below the anchor, the last nearest
     * the horizontal to its left.
     */
    private ArrayList<ImageView> setorMenuItems = null;

    private boolean isShow = false; // 菜单是否弹出

    private int sectorMenu_R = 0;
    private int interval_time = 0;
    /**
     * Angular step in radians between neighbouring items, set in initView from the item count.
     */
    private float angle = 0;

    private DisplayMetrics metrics = null;
    private int metricsH = 0;
    private int metricsW = 0;
    private int location = 0; // 菜单弹出位置

    private LayoutInflater inflater = null;
    private OnClickListener click = null;

    /**
     * Scratch reference that the show and close loops reuse, cleared after each item.
     */
    private ImageView mImageView = null;
    private RelativeLayout.LayoutParams params = null;

    public ImageView community_expand_menu_store = null;
    public ImageView community_expand_menu_share = null;
    public ImageView community_expand_menu_download = null;



    /**
     * This constructor leaves click null, so the items get a null listener. getDisplayMetrics must
     * run before initView because initView and the animations read metricsW.
     */
    public SectorMenu(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        getDisplayMetrics();
        initView();
    }
    public SectorMenu(Context context, View handleView, OnClickListener click){
        super(context);
        this.context = context;
        this.handleView = handleView;
        this.click = click;
        inflater = LayoutInflater.from(context);
        getDisplayMetrics();
        initView();
    }
    /**
     * Returns MENU_LOCATION_UPPER_RIGHT until setLocation stores an accepted value, since 0 marks
     * the location as unset.
     */
    public int getLocation() {
        return location == 0 ? MENU_LOCATION_UPPER_RIGHT : location;
    }
    public void setLocation(int location) {
        if (location == MENU_LOCATION_UPPER_LEFT
                || location == MENU_LOCATION_LOWER_LEFT
                || location == MENU_LOCATION_UPPER_RIGHT
                || location == MENU_LOCATION_LOWER_RIGHT) {
            this.location = location;
        }
    }
    /**
     * 获取手机屏幕尺寸
     */
    private void getDisplayMetrics() {
        // metricsW becomes the x coordinate the items fan out from. On a 1080-pixel-wide screen it
        // is 1030, which is 50 pixels in from the right edge.
        metrics = getResources().getDisplayMetrics();
        metricsW = metrics.widthPixels;
        metricsW -= 50;
        metricsH = metrics.heightPixels + 50;
    }
    public View getHandleView() {
        return handleView;
    }
    public void setHandleView(View handleView) {
        this.handleView = null;
        this.handleView = handleView;
    }

    public int getSectorMenu_R() {
        return sectorMenu_R;
    }

    /**
     * A value of 0 or less makes both animations fall back to DEFAULT_R.
     */
    public void setSectorMenu_R(int sectorMenu_R) {
        this.sectorMenu_R = sectorMenu_R;
    }

    public int getInterval_time() {
        return interval_time;
    }
    public void setInterval_time(int interval_time) {
        this.interval_time = interval_time;
    }
    private void initView(){
              FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		   	  mLayoutParams.rightMargin = 0;
		   	  mLayoutParams.topMargin = 0;
		   	  setLayoutParams(mLayoutParams);
              if(DEBUG) Log.i(TAG, "initView");
                // Inflated without a parent so that its items can be detached and added to this
                // layout.
                View view= inflater.inflate(R.layout.menu_item,null);
                RelativeLayout viewGroupRelativeLayout = (RelativeLayout) view.findViewById(R.id.viewGroupRelativeLayout);
                community_expand_menu_store = (ImageView) view.findViewById(R.id.community_expand_menu_store);
                community_expand_menu_share = (ImageView) view.findViewById(R.id.community_expand_menu_share);
                community_expand_menu_download=(ImageView) view.findViewById(R.id.community_expand_menu_download);

                // click is set only by the two-argument constructor before initView runs.
                community_expand_menu_store.setOnClickListener(click);
            	community_expand_menu_share.setOnClickListener(click);
            	community_expand_menu_download.setOnClickListener(click);

                params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                setorMenuItems = new ArrayList<ImageView>();


                params.leftMargin = (int)metricsW;//right
                params.topMargin = 0;

                setorMenuItems.add(community_expand_menu_store);
                // A view can have only one parent, so each item is removed from the inflated
                // RelativeLayout first; otherwise addView would throw IllegalStateException.
                viewGroupRelativeLayout.removeView(community_expand_menu_store);
                addView(community_expand_menu_store);
                
                setorMenuItems.add(community_expand_menu_share);
                viewGroupRelativeLayout.removeView(community_expand_menu_share);
                addView(community_expand_menu_share);
                
                setorMenuItems.add(community_expand_menu_download);
                viewGroupRelativeLayout.removeView(community_expand_menu_download);
                addView(community_expand_menu_download);

            // Divides the quarter circle into item count plus one half, so the last item stops
            // short of horizontal. With three items the step is (π/2)/3.5 ≈ 0.449 rad, placing the
            // items at about 25.7°, 51.4° and 77.1°.
            angle = (float) (Math.PI / 2) / (setorMenuItems.size() + 0.5F);
    }

    public void closeSectorMenu(){
        if(setorMenuItems != null) {
            float xLenth = 0;
            float yLenth = 0;
            int r = sectorMenu_R > 0 ? sectorMenu_R : DEFAULT_R;
            int interval = interval_time > 0 ? interval_time : DEFAULT_INTERVAL;
            for(int g = 0; g < setorMenuItems.size(); g++) {
                // Recomputes the same arc point as showSectorMenu, so each item travels from its
                // open position (metricsW − x, y) back to the anchor (metricsW, 0).
                xLenth = (float) (Math.sin((g + 1) * angle) * r);
                yLenth = (float) (Math.cos((g + 1) * angle) * r);
                mImageView = setorMenuItems.get(g);
                // g * interval gives 0, 50 and 100 ms by default. animTranslate applies it only
                // while isShow is false, and isShow stays true here until the loop ends.
                mImageView.startAnimation(animTranslate((float) (metricsW - xLenth), (float) metricsW,yLenth,0,mImageView,g * interval));		
                mImageView = null;
            }
            isShow = false;
        	Log.i(TAG, "showSectorMenu close");
        }else
        	Log.i(TAG, "setorMenuItems == null closeSectorMenu ");
    }
    public void showSectorMenu(){ 
        if(setorMenuItems != null) {
            float xLenth = 0;
            float yLenth = 0;
            int r = sectorMenu_R > 0 ? sectorMenu_R : DEFAULT_R;
            int interval = interval_time > 0 ? interval_time : DEFAULT_INTERVAL;
            for(int j = 0; j < setorMenuItems.size(); j++) {
                // With r = 150 and three items, the x offsets are about 65, 117 and 146 and the y
                // offsets about 135, 94 and 33.
                xLenth = (float) (Math.sin((j + 1) * angle) * r);
                yLenth = (float) (Math.cos((j + 1) * angle) * r);
                mImageView = setorMenuItems.get(j);
                // (j + 1) * interval gives 50, 100 and 150 ms by default, so items further along
                // the fan take longer to arrive.
                mImageView.startAnimation(animTranslate((float) metricsW, (float) (metricsW - xLenth),0,yLenth,mImageView,(j + 1) * interval));
                mImageView = null;
            }
            // Set only after the loop, so animTranslate still sees false and applies the
            // durations, while onAnimationEnd later sees true and leaves the items visible.
            isShow = true;
        	Log.i(TAG, "showSectorMenu open");
        }else
        	Log.i(TAG, "setorMenuItems == null showSectorMenu");
    }
    public boolean isShow(){
        return isShow;
    }
    /**
     * Takes absolute target coordinates in this layout and turns them into the offsets
     * TranslateAnimation expects, which are relative to the view's current left and top.
     */
    private Animation animTranslate(float fromXDelta,float toXDelta,float fromYDelta,float toYDelta, final ImageView view, int duration){
        float left = view.getLeft();
        float top = view.getTop();
        // Example: an item laid out at left 1030, top 0, opening toward (965, 135), gets x from 0
        // to −65 and y from 0 to 135.
        Animation animation = new TranslateAnimation(fromXDelta - left, toXDelta - left, fromYDelta - top, toYDelta - top);
        if(!isShow) animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // On finish, the item is actually moved by margins equal to the target point, and
                // the animation is cleared so the view is drawn only at its new layout position.
                FrameLayout.LayoutParams rll = new FrameLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                // Reads isShow at end time, when it holds the state set by the show or close call.
                if(isShow)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.INVISIBLE);
                rll.leftMargin = (int) toXDelta;
                rll.topMargin = (int) toYDelta;
                Log.i(TAG, "toXDelta == " +toXDelta+", toYDelta == "+toYDelta);
                view.setLayoutParams(rll);
                view.clearAnimation();
            }
        });
        return animation;
    }
}
