/*
 * Shows three child activities (permissions entry, monitored app list, log list) as swipeable
 * pages of a ViewPager, with matching action bar tabs. Each child is started through the
 * ActivityGroup's LocalActivityManager, and its decor view is stored in pageViews, which the
 * PageAdapter then hands to the pager by position. Swiping runs onPageSelected, which moves the
 * selected tab to the same index and starts the matching child again under the same id. The page
 * order, tab order and the ids "Permission", "App" and "Log" must stay aligned at 0, 1 and 2.
 */
package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.ActivityGroup;
import android.app.FragmentTransaction;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.zenralix.security.miui.R;

public class MainActivity extends ActivityGroup implements ViewPager.OnPageChangeListener
{
    private ActionBar actionBar;
    ViewPager pager;
    private LocalActivityManager activityManager;

    private ActionBar.TabListener tabListener = new TabSelectionListener(this);

    /**
     * Indexed by page position. pageViews must be filled before the adapter is set, because the
     * adapter reads it for every page it shows.
     */
    View[] pageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setTheme(android.R.style.Theme_Holo_Light);

        this.setContentView(R.layout.dashboard);

        activityManager = getLocalActivityManager();
        pageViews = new View[3];

        // 权限Page
        pageViews[0] = activityManager.startActivity("Permission", new Intent(this, PermissionEntry.class))
            .getDecorView();

        // 已安装应用Page
        pageViews[1] = activityManager.startActivity("App", new Intent(this, MonitoredAppList.class)).getDecorView();

        // 日志Page
        pageViews[2] = activityManager.startActivity("Log", new Intent(this, LogList.class)).getDecorView();

        actionBar = this.getActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        pager = (ViewPager) this.findViewById(R.id.dashboard_container);

        pager.setAdapter(new PageAdapter());
        pager.setOnPageChangeListener(this);

        ActionBar.Tab permTab;

        // 权限管理
        permTab = actionBar.newTab();
        permTab.setText(getString(R.string.Dashboard_Perm));
        permTab.setTabListener(tabListener);

        // 应用管理
        ActionBar.Tab appTab = actionBar.newTab();
        appTab.setText(getString(R.string.Dashboard_App));
        appTab.setTabListener(tabListener);

        // 日志
        ActionBar.Tab logTab = actionBar.newTab();
        logTab.setText(getString(R.string.Dashboard_Log));
        logTab.setTabListener(tabListener);

        actionBar.addTab(permTab);
        actionBar.addTab(appTab);
        actionBar.addTab(logTab);

        // Called by hand so that the first tab is selected and the permissions child is started
        // before any swipe. It has to come after the addTab calls, because
        // setSelectedNavigationItem needs the tabs to exist.
        onPageSelected(0);
    }

    private class PageAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            // Fixed at 3 to match the length of pageViews and the three tabs; changing one means
            // changing all of them.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page's key object is its view (instantiateItem returns the view itself), so an
            // identity check is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only removes the view from the pager. pageViews keeps the reference, so
            // instantiateItem can add the same view again later.
            container.removeView(pageViews[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The same decor view is returned as the page key, which is what isViewFromObject
            // relies on.
            container.addView(pageViews[position], 0);
            return pageViews[position];
        }

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {}

    @Override
    public void onPageSelected(int position)
    {
        // Keeps the tab in step with the swipe.
        actionBar.setSelectedNavigationItem(position);

        if (position == 0) {
            // Uses the same id and component as onCreate, so the request goes to the child whose
            // decor view this page shows.
            activityManager.startActivity("Permission", new Intent(this, PermissionEntry.class));
        } else if (position == 1) {
            activityManager.startActivity("App", new Intent(this, MonitoredAppList.class));
        } else if (position == 2) {
            activityManager.startActivity("Log", new Intent(this, LogList.class));
        }
    }

    /** Moves the pager to the tapped tab; onPageSelected then starts that tab's child. */
    static final class TabSelectionListener implements ActionBar.TabListener
    {
        private final MainActivity activity;

        TabSelectionListener(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            activity.pager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
        {}

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
        {}
    }
}
