/*
 * Feeds the desktop ViewPager with one PageView per BaseWordPosts category. All page views are
 * created in the constructor and reused. Each time a page is instantiated, the listener is asked
 * to fill its PageView with that category's layout before the view is attached. The page count is
 * fixed by that first list of views.
 */
package com.valvalio.ec.unidesk.jt.ui2.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageView;

import java.util.ArrayList;

/**
 * 工作界面适配器
 */
public class DeskPagerAdapter extends PagerAdapter {

    private ArrayList<BaseWordPosts> titleList;
    private Context context;
    /**
     * Built once, in the same order as titleList, so position n maps to both lists.
     */
    private ArrayList<PageView> pageViewList;
    private AddCategoryLayoutListener addCategoryLayoutListener;

    public DeskPagerAdapter(Context ctx, ArrayList<BaseWordPosts> titleList,
            AddCategoryLayoutListener listener) {
        context = ctx;
        this.titleList = titleList;
        this.addCategoryLayoutListener = listener;
        pageViewList = new ArrayList<PageView>();
        // Creates one empty page per category. The page count never changes after this, even if
        // titleList does.
        for (BaseWordPosts title : titleList) {
            PageView pageView = new PageView(ctx);
            pageViewList.add(pageView);
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself, so identity is the right match.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cached view is reused, and the listener refills it every time the page is recreated.
        PageView pageView = pageViewList.get(position);

        BaseWordPosts categoryPosts = titleList.get(position);
        if (addCategoryLayoutListener != null) {
            addCategoryLayoutListener.addCategoryLayout(pageView,
                    categoryPosts);
        }
        ((ViewPager) container).addView(pageView);
        return pageView;
    }

    /**
     * Detaches the same cached view, which stays in pageViewList for the next instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView(pageViewList.get(position));
    }

    @Override
    public int getCount() {
        // Counts prebuilt pages, not titles.
        return pageViewList == null ? 0 : pageViewList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String s = "";
        // Any failure, such as a position past the end of titleList, leaves the title empty.
        try {
            s = titleList.get(position).title;
        } catch (Exception e) {

        }
        return s;
    }

    public interface AddCategoryLayoutListener {
        void addCategoryLayout(PageView pageView,
                BaseWordPosts categoryPosts);
    }

}
