// Stand-in for the support library's android.support.design.widget.TabLayout (served only as an
// AAR): the members the app calls, one tab per page of a ViewPager.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.FragmentPagerAdapterCompat;

/**
 * A row of tabs; a tap on a tab shows its page, and the shown page's tab is selected and
 * underlined.
 */
public class TabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {

    public class Tab {
        public View customView = null;
        public FrameLayout view;
        public int position;

        public Tab(final int position, CharSequence text) {
            this.position = position;
            view = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            title.setText(text);
            title.setGravity(Gravity.CENTER);
            view.addView(title);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
        }

        /** Shows the given view in place of the title. */
        public Tab setCustomView(View customView) {
            this.customView = customView;
            view.removeAllViews();
            if (customView != null)
                view.addView(customView);
            return ( this );
        }

        public View getCustomView() {
            return ( customView );
        }
    }

    public ArrayList<Tab> tabs = new ArrayList<>();
    public ViewPager viewPager = null;
    public Paint indicator = new Paint();

    public TabLayout(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library's TabLayout, which extends HorizontalScrollView and reads tab styling
     * from attrs, this one is a plain LinearLayout: tabs share the width equally, never scroll,
     * and the indicator colour is fixed.
     */
    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicator.setColor(0xFF33B5E5);
    }

    /**
     * A null pager throws here, whereas the library accepts null to detach; the tabs are also not
     * rebuilt when the adapter's data changes.
     */
    public void setupWithViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllViews();
        tabs.clear();
        pager.addOnPageChangeListener(this);
        FragmentPagerAdapterCompat adapter = pager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Tab tab = new Tab(i, adapter.getPageTitle(i));
            tabs.add(tab);
            addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        onPageSelected(pager.getCurrentItem());
    }

    public int getTabCount() {
        return ( tabs.size() );
    }

    public Tab getTabAt(int index) {
        return ( index >= 0 && index < tabs.size() ? tabs.get(index) : null );
    }

    @Override
    public void onPageSelected(int position) {
        for (Tab tab : tabs)
            tab.view.setSelected(tab.position == position);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Tab tab = viewPager != null ? getTabAt(viewPager.getCurrentItem()) : null;
        if (tab != null) {
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.view.getLeft(), getHeight() - height, tab.view.getRight(), getHeight(), indicator);
        }
    }
}
