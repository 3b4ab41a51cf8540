package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.fennolor.apps.avatarconnect.Log;

/**
 * A frame layout view that can stretch itself to its parent's height and 1.3 times its parent's width.
 */
public class BackgroundLayout extends FrameLayout {
	private static final String TAG = "AvatarConnect.BackgroundLayout";

	protected static final int ORIENTATION_PORTRAIT = 1;
	protected static final int ORIENTATION_LANDSCAPE = 2;

	public BackgroundLayout(Context context) {
		this(context, null);
	}

	public BackgroundLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BackgroundLayout(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);

		updateOrientation();
	}

	/**
	 * Convenience method for {@link #setTranslationX(translationX)}. Convert a horizontal value in
	 * <b>dip</b> (device independent pixel) to pixel.
	 * 
	 * @param dipX
	 */
	public void setDipX(float dipX) {
		float displayDensitiy = getResources().getDisplayMetrics().density;
		setTranslationX(dipX * displayDensitiy);
	}

	/**
	 * Convenience method for {@link #getTranslationX(translationX)}. Convert a horizontal value in
	 * <b>pixel</b> to <b>dip</b> (device independent pixel).
	 * 
	 * @return How much of a view's actual width this view is translated, in dip.
	 */
	public float getDipX() {
		float displayDensitiy = getResources().getDisplayMetrics().density;
		return getTranslationX()/displayDensitiy;
	}

	/**
	 * Convenience method for {@link #setTranslationY(translationY)}. Convert a vertical value in
	 * <b>dip</b> (device independent pixel) to pixel.
	 * 
	 * @param dipY
	 */
	public void setDipY(float dipY) {
		float displayDensitiy = getResources().getDisplayMetrics().density;
		setTranslationY(dipY * displayDensitiy);
	}

	/**
	 * Convenience method for {@link #getTranslationY(translationY)}. Convert a vertical value in
	 * <b>pixel</b> to <b>dip</b> (device independent pixel).
	 * 
	 * @return How much of a view's actual height this view is translated, in dip.
	 */
	public float getDipY() {
		float displayDensitiy = getResources().getDisplayMetrics().density;
		return getTranslationY()/displayDensitiy;
	}

	/**
	 * Convenience method for {@link #setTranslationX(translationX)}. Set x = x% of the view's actual width.
	 * 
	 * @param percentageX
	 */
	public void setPercentageX(float percentageX) {
		int viewWidth = getWidth();
		if (viewWidth <= 0) {
			viewWidth = 1280;
		}
		setTranslationX(percentageX * viewWidth /100.0f);
	}

	/**
	 * Convenience method for {@link #getTranslationX(translationX)}. Get the distance (in percentage) the view is
	 * translated horizontally along the view's actual width, where 0% means not translate.
	 * 
	 * @return How much of a view's actual width this view is translated, in percentage.
	 */
	public float getPercentageX() {
		int viewWidth = getWidth();
		if (viewWidth <= 0) {
			viewWidth = 1280;
		}

		return getTranslationX()/viewWidth*100.0f;
	}

	/**
	 * Convenience method for {@link #setTranslationY(translationY)}. Set y = y% of the view's actual height.
	 * 
	 * @param percentageY
	 */
	public void setPercentageY(float percentageY) {
		int viewHeight = getHeight();
		if (viewHeight <= 0) {
			viewHeight = 720;
		}
		setTranslationY(percentageY * viewHeight /100.0f);
	}

	/**
	 * Convenience method for {@link #getTranslationY(translationY)}. Get the distance (in percentage) the view is
	 * translated vertically along the view's actual height, where 0% means not translate.
	 * 
	 * @return How much of a view's actual height this view is translated, in percentage.
	 */
	public float getPercentageY() {
		int viewHeight = getHeight();
		if (viewHeight <= 0) {
			viewHeight = 720;
		}

		return getTranslationY()/viewHeight*100.0f;
	}

	/**
	 * Convenience method for {@link #setPivotX(pivotX)}. Set the x coordinate of the pivot point in percentage to the
	 * view's width. During rendering, the frame of the view is rotated about this pivot point.
	 * 
	 * @param px
	 * 		Percentage to the view's width.
	 */
	public void setPivotPercentageX(float px) {
		int viewWidth = getWidth();
		if (viewWidth <= 0) {
			viewWidth = 1280;
		}
		setPivotX(px * viewWidth /100.0f);
	}

	/**
	 * Convenience method for {@link #getPivotX(pivotX)}. Get the x coordinate of the pivot point in percentage to the
	 * view's width. During rendering, the frame of the view is rotated about this pivot point.
	 * 
	 * @return
	 * 		Percentage to the view's width.
	 */
	public float getPivotPercentageX() {
		int viewWidth = getWidth();
		if (viewWidth <= 0) {
			viewWidth = 1280;
		}

		return getPivotX()/viewWidth*100.0f;
	}

	/**
	 * Convenience method for {@link #setPivotY(pivotY)}. Set the y coordinate of the pivot point in percentage to the
	 * view's height. During rendering, the frame of the view is rotated about this pivot point.
	 * 
	 * @param py
	 * 		Percentage to the view's height.
	 */
	public void setPivotPercentageY(float py) {
		int viewHeight = getHeight();
		if (viewHeight <= 0) {
			viewHeight = 720;
		}
		setPivotY(py * viewHeight /100.0f);
	}

	/**
	 * Convenience method for {@link #getPivotY(pivotY)}. Get the y coordinate of the pivot point in percentage to the
	 * view's height. During rendering, the frame of the view is rotated about this pivot point.
	 * 
	 * @return
	 * 		Percentage to the view's height.
	 */
	public float getPivotPercentageY() {
		int viewHeight = getHeight();
		if (viewHeight <= 0) {
			viewHeight = 720;
		}

		return getPivotY()/viewHeight*100.0f;
	}

	private boolean mIsDynamicBackground = false;
	public void setDynamicBackground(boolean isDynamic) {
		mIsDynamicBackground = isDynamic;
	}

	public int mScreenWidth = 0;
	public int mScreenHeight = 0;
	protected int mOrientation = -1;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (mIsDynamicBackground) {
			try {
				View parent = (View)getParent();

				if (parent != null && parent instanceof View && parent.getWidth() > 0) {
					int viewWidth = parent.getWidth();
					int viewHeight = parent.getHeight();

					Log.debug(TAG, "[onLayout] parentWidth "+ viewWidth);

					int newViewWidth = (int) (viewWidth*1.3f);
					if (this.getWidth() != newViewWidth || this.getHeight() != viewHeight) {
						LayoutParams params = new LayoutParams(newViewWidth, viewHeight);
						if (params != null) {
							params.gravity = Gravity.TOP | Gravity.LEFT;
							this.setLayoutParams(params);
							Log.debug(TAG, "[onLayout] newWidth "+ newViewWidth);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    @Override
    protected void onSizeChanged (int w,int h,int oldw,int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mIsDynamicBackground) {
			try {
				View parent = (View)getParent();

				if (parent != null && parent instanceof View && parent.getWidth() > 0) {
					int viewWidth = parent.getWidth();
					int viewHeight = parent.getHeight();

					Log.debug(TAG, "[onSizeChanged] parentWidth "+ viewWidth);

					int newViewWidth = (int) (viewWidth*1.3f);
					if (this.getWidth() != newViewWidth || this.getHeight() != viewHeight) {
						LayoutParams params = new LayoutParams(newViewWidth, viewHeight);
						if (params != null) {
							params.gravity = Gravity.TOP | Gravity.LEFT;
							this.setLayoutParams(params);
							Log.debug(TAG, "[onSizeChanged] newWidth "+ newViewWidth);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Convenience method for {@link #getTranslationX(translationX)}. Get the distance (in percentage) the view is
	 * translated horizontally along the screen's width, where 0% means not translate.
	 * 
	 * @return How much of the screen's width this view is translated, in percentage.
	 */
	public float getScreenPercentageX() {
		int screenWidth = mScreenWidth;
		if (screenWidth <= 0) {
			screenWidth = this.getScreenWidth();
		}
		return getTranslationX()/screenWidth*100.0f;
	}

	/**
	 * Convenience method for {@link #setTranslationX(translationX)}. Set x = x% of the screen's width.
	 * 
	 * @param percentageX
	 */
	public void setScreenPercentageX(float percentageX) {
		int screenWidth = mScreenWidth;
		if (screenWidth <= 0) {
			screenWidth = this.getScreenWidth();
		}
		setTranslationX(percentageX * screenWidth /100.0f);
	}

	/**
	 * Convenience method for {@link #getTranslationY(translationY)}. Get the distance (in percentage) the view is
	 * translated vertically along the screen's height, where 0% means not translate.
	 * 
	 * @return How much of the screen's height this view is translated, in percentage.
	 */
	public float getScreenPercentageY() {
		int screenHeight = mScreenHeight;
		if (screenHeight <= 0) {
			screenHeight = this.getScreenHeight();
		}
		return getTranslationY()/screenHeight*100.0f;
	}

	/**
	 * Convenience method for {@link #setTranslationY(translationY)}. Set y = y% of the screen's height.
	 * 
	 * @param percentageY
	 */
	public void setScreenPercentageY(float percentageY) {
		int screenHeight = mScreenHeight;
		if (screenHeight <= 0) {
			screenHeight = getScreenHeight();
		}
		setTranslationY(percentageY * screenHeight /100.0f);
	}

	protected void updateOrientation() {
		Configuration config = getResources().getConfiguration();

		if (mOrientation == config.orientation) {
			Log.debug(TAG, "[updateOrientation] unchanged.");
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.error(TAG, "[updateOrientation] LANDSCAPE.");
			mOrientation = ORIENTATION_LANDSCAPE;
			mScreenWidth = screenWidth;
			mScreenHeight = screenHeight;
		} else {
			Log.error(TAG, "[updateOrientation] PORTRAIT.");
			mOrientation = ORIENTATION_PORTRAIT;
			mScreenWidth = screenWidth;
			mScreenHeight = screenHeight;
		}

		// Prefer the configuration's dp size, converted to pixels, when available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				mScreenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
				mScreenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);
				Log.debug(TAG, "[updateOrientation] sw"+config.smallestScreenWidthDp+" "+config.screenWidthDp+"x"+config.screenHeightDp);
			}
		}
	}

	/**
	 * Returns the current screen width in pixels.
	 * 
	 * @return The screen width, in pixels.
	 */
	public int getScreenWidth() {
		int width = 0;
		Configuration config = getResources().getConfiguration();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		width = screenWidth;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
				screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);
			}
		}
		return width;
	}

	/**
	 * Returns the current screen height in pixels.
	 * 
	 * @return The screen height, in pixels.
	 */
	public int getScreenHeight() {
		int height = 0;
		Configuration config = getResources().getConfiguration();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		height = screenHeight;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
				height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);
			}
		}
		return height;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.error(TAG, "[onConfigurationChanged]");

		super.onConfigurationChanged(newConfig);

		updateOrientation();

		if (mIsDynamicBackground) {
			try {
				View parent = (View)getParent();

				if (parent != null && parent instanceof View && parent.getWidth() > 0) {
					int viewWidth = parent.getWidth();
					int viewHeight = parent.getHeight();

					Log.debug(TAG, "[onConfigurationChanged] parentWidth "+ viewWidth);

					int newViewWidth = (int) (viewWidth*1.3f);
					if (this.getWidth() != newViewWidth || this.getHeight() != viewHeight) {
						LayoutParams params = new LayoutParams(newViewWidth, viewHeight);
						if (params != null) {
							params.gravity = Gravity.TOP | Gravity.LEFT;
							this.setLayoutParams(params);
							Log.debug(TAG, "[onConfigurationChanged] newWidth "+ newViewWidth);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
