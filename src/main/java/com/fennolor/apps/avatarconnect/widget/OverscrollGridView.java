/*
 * A GridView that drags past its ends with damping and shows no edge glow. Each constructor calls
 * initOverscrollGridView. That method turns the dp limits into pixels, then uses reflection to
 * blank AbsListView's private glow objects and to write larger overscroll and overfling distances
 * into its private fields. Last, it forces OVER_SCROLL_ALWAYS. overScrollBy then shapes each
 * scroll step. ENABLE_OVERSCROLL is static, so one reflection failure turns the effect off for
 * every instance of this class from then on.
 */
package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.GridView;

import com.fennolor.apps.avatarconnect.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OverscrollGridView extends GridView {
	private final static String TAG = "AvatarConnect.OverscrollGridView";
	/**
	 * Shared by all instances and starts true. It is only ever cleared, by the catch blocks in
	 * addOverscroll and removeEdgeEffect. Once cleared, init and overScrollBy fall back to plain
	 * GridView behaviour.
	 */
	protected static boolean ENABLE_OVERSCROLL = true;
	/**
	 * Drag limit here and fling limit below, both in dp; each instance converts them to pixels in
	 * initOverscrollGridView.
	 */
	protected static int MAX_OVERSCROLL_DISTANCE = 200;
	protected static int MAX_OVERFLING_DISTANCE = 50;
	
	/**
	 * Pixel forms of the dp limits for this view's display density. They are set before any
	 * reflection runs, so addOverscroll and overScrollBy can read them.
	 */
	protected int mMaxOverscrollDistance;
	protected int mMaxOverflingDistance;
	
	public OverscrollGridView(Context context) {
        super(context);
        initOverscrollGridView();
    }
	
	public OverscrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initOverscrollGridView();
	}
	
	public OverscrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initOverscrollGridView();
	}
	
	/**
	 * Writes the pixel limits into AbsListView's private mOverscrollDistance and
	 * mOverflingDistance. For an instance of this class, two superclass hops (GridView, then
	 * AbsListView) reach the class that declares them. getDeclaredField searches only that one
	 * class.
	 */
	protected void addOverscroll() {
		try {
			// Add overscroll for AbsListView.
			Class c = this.getClass().getSuperclass().getSuperclass();
			Field field = c.getDeclaredField("mOverscrollDistance");
			
			field.setAccessible(true);
			field.set(this, mMaxOverscrollDistance);
			
			// Add overfling for AbsListView.
			field = c.getDeclaredField("mOverflingDistance");
			
			field.setAccessible(true);
			field.set(this, mMaxOverflingDistance);
		}
		catch (Throwable tr) {
			ENABLE_OVERSCROLL = false;
			Log.error(TAG, "[addOverscroll] exception.");
		}
	}
	
	protected void initOverscrollGridView() {
		// Example: at density 2.0, 200 dp gives 400 px and 50 dp gives 100 px; the int cast drops
		// any fraction.
		mMaxOverscrollDistance = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_OVERSCROLL_DISTANCE, getResources().getDisplayMetrics());
		mMaxOverflingDistance = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_OVERFLING_DISTANCE, getResources().getDisplayMetrics());
		
		// Each step re-checks the flag because a failing earlier step clears it. The mode is
		// forced only if neither reflection step cleared it.
		if (ENABLE_OVERSCROLL) {
			// Hide the edge glow effects of AbsListView.
			removeEdgeEffect();
		}
		
		if (ENABLE_OVERSCROLL) {
			// Enlarge the overscroll and overfling distances of AbsListView.
			addOverscroll();
		}
		
		if (ENABLE_OVERSCROLL) {
			// Set the OVER_SCROLL_ALWAYS to always enable over-scroll.
			setOverScrollMode(GridView.OVER_SCROLL_ALWAYS);
		}
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
	
	/**
	 * Touch drags: deltaY is quartered, so a 40 px finger move scrolls 10 px, and the vertical
	 * limit becomes mMaxOverscrollDistance. Other scrolls: while already past an edge, the limit
	 * is three quarters of the current offset. Because it shrinks each frame, the content is
	 * pulled back. With the flag off, every argument passes through unchanged.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
            int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		boolean result;
		
		if (ENABLE_OVERSCROLL) {
			if (isTouchEvent) {
				result = super.overScrollBy(deltaX, deltaY / 4, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxOverscrollDistance, isTouchEvent);
			}
			else {
				// Example: scrollY -120 gives a limit of 90. Integer math turns an offset of 1
				// into 0, so tiny offsets also take the caller's limit below.
				int limitY = Math.abs(scrollY) * 3 / 4;
				
				if (limitY > 0) {
					result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, limitY, isTouchEvent);
				}
				else {
					result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
				}
			}
		}
		else {
			result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
		}
		
		return result;
	}
	
	/**
	 * Makes both edge glows invisible through AbsListView's private mEdgeGlowTop and
	 * mEdgeGlowBottom. From Lollipop, the glow's setColor gets TRANSPARENT, and its private Paint
	 * gets color 0 with a DST transfer mode, which leaves the pixels under it as they are. From
	 * Honeycomb up to Lollipop, its mEdge and mGlow drawables are replaced with transparent
	 * ColorDrawables. Older versions are not touched.
	 */
	protected void removeEdgeEffect() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Class c = this.getClass().getSuperclass().getSuperclass();
				Field field = c.getDeclaredField("mEdgeGlowTop");
				
				field.setAccessible(true);
			
				Object edgeGlowTop = field.get(this);
				// A null top glow is skipped, and the bottom glow is still handled.
				if(edgeGlowTop != null) {
					Class edgeGlowTopClass = edgeGlowTop.getClass();
					
					// Clear the color.
			        Method setColorMethod = edgeGlowTopClass.getMethod("setColor", new Class[] { int.class });
		            setColorMethod.invoke(edgeGlowTop, Color.TRANSPARENT);
		            
		            field = edgeGlowTopClass.getDeclaredField("mPaint");
		            field.setAccessible(true);
		            
		            Object paint = field.get(edgeGlowTop);
		            if (paint != null && paint instanceof Paint) {
		            	Paint p = (Paint)paint;
		            	
		            	// Reset first so no earlier Paint setting, such as a shader, is left in
		            	// place before color and mode are set.
		            	p.reset();
		            	p.setColor(0);
		            	p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
		            }
				}
				
				field = c.getDeclaredField("mEdgeGlowBottom");
				field.setAccessible(true);
			
				edgeGlowTop = field.get(this);
				if(edgeGlowTop != null) {
					Class edgeGlowTopClass = edgeGlowTop.getClass();
					
					// Clear the color.
			        Method setColorMethod = edgeGlowTopClass.getMethod("setColor", new Class[] { int.class });
		            setColorMethod.invoke(edgeGlowTop, Color.TRANSPARENT);
		            
		            field = edgeGlowTopClass.getDeclaredField("mPaint");
		            field.setAccessible(true);
		            
		            Object paint = field.get(edgeGlowTop);
		            if (paint != null && paint instanceof Paint) {
		            	Paint p = (Paint)paint;
		            	
		            	p.reset();
		            	p.setColor(0);
		            	p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
		            }
				}
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Class c = this.getClass().getSuperclass().getSuperclass();
				Field field = c.getDeclaredField("mEdgeGlowTop");
				
				field.setAccessible(true);
			
				Object edgeGlowTop = field.get(this);
				if(edgeGlowTop != null) {
					Class edgeGlowTopClass = edgeGlowTop.getClass();
					
					Field edgeField = edgeGlowTopClass.getDeclaredField("mEdge");
			        edgeField.setAccessible(true);
			        edgeField.set(edgeGlowTop, new ColorDrawable(0));
			        
			        Field glowField = edgeGlowTopClass.getDeclaredField("mGlow");
			        glowField.setAccessible(true);
			        glowField.set(edgeGlowTop, new ColorDrawable(0));
			        
					// Writes the same object back; its drawables were already replaced in place.
					field.set(this, edgeGlowTop);
				}
				
				c = this.getClass().getSuperclass().getSuperclass();
				field = c.getDeclaredField("mEdgeGlowBottom");
				
				field.setAccessible(true);
			
				Object edgeGlowBottom = field.get(this);
				if(edgeGlowBottom != null) {
					Class edgeGlowBottomClass = edgeGlowBottom.getClass();
					
					Field edgeField = edgeGlowBottomClass.getDeclaredField("mEdge");
			        edgeField.setAccessible(true);
			        edgeField.set(edgeGlowBottom, new ColorDrawable(0));
			        
			        Field glowField = edgeGlowBottomClass.getDeclaredField("mGlow");
			        glowField.setAccessible(true);
			        glowField.set(edgeGlowBottom, new ColorDrawable(0));
			        
					field.set(this, edgeGlowBottom);
				}
			}
		}
		catch (Throwable tr) {
			// Any failure in either branch clears the shared flag, even after the top glow was
			// already changed. Init then skips addOverscroll and the forced mode.
			ENABLE_OVERSCROLL = false;
			Log.error(TAG, "[removeEdgeEffect] exception.");
		}
	}
}
