package sat.terrafin.chartview;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * The chart screens' drawer layout. While every drawer is closed it takes no touches away from
 * its children, so a drag on the chart (even from the screen's edge) pans the chart or moves the
 * cursor and never pulls the drawer out; the drawer opens from its button and the menu key
 * (openDrawer). While a drawer is open or moving it behaves as a plain DrawerLayout (a tap on
 * the dimmed chart or a drag closes it). Multi-touch errors of the drag helper are swallowed.
 */
public class CustomDrawerLayout extends DrawerLayout {

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** True when some drawer child is open or partly on screen. */
    public boolean isAnyDrawerVisible() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerChild(child) && isDrawerVisible(child)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDrawerChild(View child) {
        if (!(child.getLayoutParams() instanceof DrawerLayout.LayoutParams)) {
            return false;
        }
        int gravity = ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity;
        return (gravity & (Gravity.START | Gravity.END | Gravity.LEFT | Gravity.RIGHT)) != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isAnyDrawerVisible()) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
