/*
 * Adds positioning and touch controls to a LinearLayout. Translation and pivot can be read or set
 * in dp, as a percent of the view's own size, or as a percent of the screen size. Flags can
 * swallow all touches or keep ancestors from intercepting them. updateOrientation fills the
 * mScreenWidth/mScreenHeight cache from the constructor and after each configuration change. The
 * screen-percentage methods read that cache and query getScreenWidth/getScreenHeight only when a
 * cached value is zero or less. Own-size percentages use a 1280x720 base while the view has no
 * laid-out size yet.
 */
package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.fennolor.apps.avatarconnect.Log;

public class FragmentLinearLayout
extends LinearLayout
{
    // Constants -----------------------------------------------------------------------------------
    private static final String TAG = "AvatarConnect.FragmentLinearLayout";

    /**
     * These values equal Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE, so
     * mOrientation compares directly with Configuration.orientation.
     */
    protected static final int ORIENTATION_PORTRAIT = 1;
    protected static final int ORIENTATION_LANDSCAPE = 2;

    // Data members --------------------------------------------------------------------------------
    protected int mOrientation = -1;
    /**
     * When false, onInterceptTouchEvent claims every event and onTouchEvent consumes it, so
     * children and the base class handling get no touches.
     */
    protected boolean mIsTouchEnabled = true;
    /**
     * When false, each intercept pass asks the parent to stop intercepting the current gesture.
     */
    protected boolean mIsParentInterceptTouchEnabled = true;
    /**
     * Screen size in pixels, written by updateOrientation. It is public, so callers can overwrite
     * it, and a value of zero or less makes the screen-percentage methods use a live lookup.
     */
    public int mScreenWidth;
    public int mScreenHeight;

    // Constructors --------------------------------------------------------------------------------
    public FragmentLinearLayout(Context context)
    {
        this(context, null);
    }

    public FragmentLinearLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain here, so the screen-size cache is filled before any caller can
     * read it.
     */
    public FragmentLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        updateOrientation();
    }

    // Public --------------------------------------------------------------------------------------
    public float
    getDipX()
    {
        // Divides the pixel translation by density, e.g. 300 px at density 2.0 gives 150 dp.
        return getTranslationX() / getResources().getDisplayMetrics().density;
    }

    public float
    getDipY()
    {
        return getTranslationY() / getResources().getDisplayMetrics().density;
    }

    public float
    getPercentageX()
    {
        int width = getWidth();

        // getWidth() is 0 before the first layout pass, so a fixed 1280 px base avoids a division
        // by zero.
        if (width <= 0) {
            width = 1280; // default
        }

        // Example: a translation of 320 px on a 640 px wide view gives 50.
        return (getTranslationX() / (float) width) * 100;
    }

    public float
    getPercentageY()
    {
        int height = getHeight();

        if (height <= 0) {
            height = 720; // default
        }

        return (getTranslationY() / (float) height) * 100;
    }

    public float
    getPivotPercentageX()
    {
        int width = getWidth();

        if (width <= 0) {
            width = 1280; // default
        }

        // The pivot is measured against the view's own width, e.g. a pivot of 160 px on a 640 px
        // view gives 25.
        return (getPivotX() / (float) width) * 100;
    }

    public float
    getPivotPercentageY()
    {
        int height = getHeight();

        if (height <= 0) {
            height = 720; // default
        }

        return (getPivotY() / (float) height) * 100;
    }

    public int
    getScreenHeight()
    {
        // Starts from the DisplayMetrics pixel size. On API 13 or later, when the configuration
        // reports positive dp sizes, it swaps in the dp size converted to pixels.
        final Configuration c = getResources().getConfiguration();
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Since SDK_INT 13, use the configuration's screen size in dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && c.screenWidthDp > 0 && c.screenHeightDp > 0) {
            width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                     c.screenWidthDp,
                                                     displayMetrics) + 0.5f);
            // applyDimension with DIP multiplies by density, and the added 0.5 makes the int cast
            // round to nearest, e.g. 731 dp at 2.625 gives 1918.875, returned as 1919.
            height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                      c.screenHeightDp,
                                                      displayMetrics) + 0.5f);
        }

        return height;
    }

    public float
    getScreenPercentageX()
    {
        int screenWidth = mScreenWidth;

        // A non-positive cache, such as one a caller wrote, falls back to a live lookup instead of
        // dividing by zero.
        if (screenWidth <= 0) {
            screenWidth = getScreenWidth();
        }

        // The base is the screen width, not the view width, e.g. a translation of 540 px on a 1080
        // px screen gives 50.
        return (getTranslationX() / (float) screenWidth) * 100;
    }

    public float
    getScreenPercentageY()
    {
        int screenHeight = mScreenHeight;

        if (screenHeight <= 0) {
            screenHeight = getScreenHeight();
        }

        return (getTranslationY() / (float) screenHeight) * 100;
    }

    public int
    getScreenWidth()
    {
        // Same steps as getScreenHeight but returns the width, e.g. 411 dp at density 2.625 gives
        // 1078.875, rounded to 1079.
        final Configuration c = getResources().getConfiguration();
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Since SDK_INT 13, use the configuration's screen size in dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && c.screenWidthDp > 0 && c.screenHeightDp > 0) {
            width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                     c.screenWidthDp,
                                                     displayMetrics) + 0.5f);
            height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                      c.screenHeightDp,
                                                      displayMetrics) + 0.5f);
        }

        return width;
    }

    @Override
    public void
    onConfigurationChanged(Configuration newConfig)
    {
        Log.error(TAG, "[onConfigurationChanged]");

        super.onConfigurationChanged(newConfig);

        // Runs after super so the cache tracks the new configuration; updateOrientation reads
        // getResources() rather than newConfig.
        updateOrientation();
    }

    @Override
    public boolean
    onInterceptTouchEvent(MotionEvent ev)
    {
        // Starts as true so that, with touch disabled, every event is intercepted and sent to this
        // view's onTouchEvent instead of to children.
        boolean result = true;

        // Keep the parent from intercepting touches if
        // mIsParentInterceptTouchEnabled is set to false.
        if (mIsParentInterceptTouchEnabled == false) {
            // Sent for every event that reaches this method, so the request is renewed for each
            // new gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (mIsTouchEnabled) {
            result = super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    @Override
    public boolean
    onTouchEvent(MotionEvent ev)
    {
        if (mIsTouchEnabled) {
            return super.onTouchEvent(ev);
        }
        else {
            // Returning true consumes the event, so while touch is disabled it never bubbles to
            // the parent's onTouchEvent.
            return true;
        }
    }

    public void
    setDipX(float dp)
    {
        // The inverse of getDipX, e.g. 150 dp at density 2.0 gives a translation of 300 px.
        setTranslationX(dp * getResources().getDisplayMetrics().density);
    }

    public void
    setDipY(float dp)
    {
        setTranslationY(dp * getResources().getDisplayMetrics().density);
    }

    public void
    setParentInterceptTouchEnabled(boolean enabled)
    {
        mIsParentInterceptTouchEnabled = enabled;
    }

    public void
    setPercentageX(float percentage)
    {
        int width = getWidth();

        // Uses the same 1280 px fallback as getPercentageX. A value set before layout, e.g. 25, is
        // stored as 320 px and does not rescale once the real width is known.
        if (width <= 0) {
            width = 1280; // default
        }

        setTranslationX((width * percentage) / 100f);
    }

    public void
    setPercentageY(float percentage)
    {
        int height = getHeight();

        if (height <= 0) {
            height = 720; // default
        }

        setTranslationY((height * percentage) / 100f);
    }

    public void
    setPivotPercentageX(float percentage)
    {
        int width = getWidth();

        if (width <= 0) {
            width = 1280; // default
        }

        // Example: 50 on a 640 px view puts the pivot at 320 px.
        setPivotX((width * percentage) / 100f);
    }

    public void
    setPivotPercentageY(float percentage)
    {
        int height = getHeight();

        if (height <= 0) {
            height = 720; // default
        }

        setPivotY((height * percentage) / 100f);
    }

    public void
    setScreenPercentageX(float percentage)
    {
        int screenWidth = mScreenWidth;

        // Zero or less falls back to the live screen width, as in getScreenPercentageX.
        if (screenWidth <= 0) {
            screenWidth = getScreenWidth();
        }

        // Example: 10 percent of a 1080 px screen gives a translation of 108 px.
        setTranslationX((screenWidth * percentage) / 100f);
    }

    public void
    setScreenPercentageY(float percentage)
    {
        int screenHeight = mScreenHeight;

        if (screenHeight <= 0) {
            screenHeight = getScreenHeight();
        }

        setTranslationY((screenHeight * percentage) / 100f);
    }

    public void
    setTouchEnabled(boolean enabled)
    {
        // Only the flag is stored; it applies from the next event delivered to this layout.
        mIsTouchEnabled = enabled;
    }

    // Protected -----------------------------------------------------------------------------------
    protected void
    updateOrientation()
    {
        // Reads the configuration currently held by the resources, so it needs no argument.
        final Configuration c = getResources().getConfiguration();

        // Check if the layout orientation is changed.
        if (mOrientation == c.orientation) {
            // A match is only logged, and the recomputation below still runs on every call.
            Log.debug(TAG, "[updateOrientation] unchanged.");
        }

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Any orientation other than landscape, including undefined, is recorded as portrait.
        if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.error(TAG, "[updateOrientation] LANDSCAPE.");
            mOrientation = ORIENTATION_LANDSCAPE;
            // The DisplayMetrics pixel size is only a starting value; the dp-based size below
            // replaces it when available.
            mScreenWidth = width;
            mScreenHeight = height;
        }
        else {
            Log.error(TAG, "[updateOrientation] PORTRAIT.");
            mOrientation = ORIENTATION_PORTRAIT;
            mScreenWidth = width;
            mScreenHeight = height;
        }

        // Since SDK_INT 13, use the configuration's screen size in dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && c.screenWidthDp > 0 && c.screenHeightDp > 0) {
                // Uses the same dp-to-pixel rounding as getScreenWidth/getScreenHeight, so cached
                // and live values match for one configuration.
                mScreenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                c.screenWidthDp,
                                                                displayMetrics) + 0.5f);
                mScreenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                 c.screenHeightDp,
                                                                 displayMetrics) + 0.5f);

                Log.debug(TAG, "[updateOrientation] sw" + c.smallestScreenWidthDp +
                               " " + c.screenWidthDp + "x" + c.screenHeightDp);
        }
    }
}
