/*
 * Stand-in for the SlidingMenu library, which no registry serves. A small working side menu: the
 * menu layout is inflated into a panel on the left or right of the activity's content, leaving
 * behindOffset pixels of the content visible beside it under a shade. Tapping the shade closes
 * the menu. Swiping, the touch modes and the scroll scale are not stood in for.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The panel is laid over the content instead of sliding the content aside. showMenu and
 * showContent switch it at once, with no animation, unlike the library, which scrolls the menu
 * open and shut.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    public interface OnCloseListener {
        void onClose();
    }

    private final View shade;
    private final View shadow;
    private final FrameLayout menuFrame;
    private int mode = LEFT;
    private int behindOffset = 0;
    private int shadowWidth = 0;
    private float fadeDegree = 0f;
    private boolean fadeEnabled = false;
    private OnCloseListener onCloseListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        shade = new View(activity);
        shade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadow = new View(activity);
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        menuFrame = new FrameLayout(activity);
        menuFrame.setBackgroundColor(Color.WHITE);
        menuFrame.setClickable(true);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    public SlidingMenu(Activity activity, int slideStyle) {
        this(activity);
        attachToActivity(activity, slideStyle);
    }

    /**
     * slideStyle is ignored, so the panel goes on top of android.R.id.content in every style,
     * where the library moves the content into the menu for SLIDING_CONTENT.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
    }

    public void setShadowDrawable(int drawableResId) {
        shadow.setBackgroundResource(drawableResId);
    }

    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    public void setBehindScrollScale(float scrollScale) {
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void showMenu() {
        // Half of the fade degree in black over the content strip that stays visible.
        shade.setBackgroundColor(fadeEnabled ? Color.argb(Math.round(fadeDegree * 127), 0, 0, 0) : Color.TRANSPARENT);
        bringToFront();
        setVisibility(VISIBLE);
    }

    public void showContent() {
        if (isMenuShowing()) {
            setVisibility(GONE);
            if (onCloseListener != null) {
                onCloseListener.onClose();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        int side = (mode == RIGHT) ? Gravity.RIGHT : Gravity.LEFT;
        LayoutParams menuParams = (LayoutParams) menuFrame.getLayoutParams();
        menuParams.width = menuWidth;
        menuParams.gravity = side;
        LayoutParams shadowParams = (LayoutParams) shadow.getLayoutParams();
        shadowParams.width = shadowWidth;
        shadowParams.gravity = side;
        shadowParams.leftMargin = (mode == RIGHT) ? 0 : menuWidth;
        shadowParams.rightMargin = (mode == RIGHT) ? menuWidth : 0;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
