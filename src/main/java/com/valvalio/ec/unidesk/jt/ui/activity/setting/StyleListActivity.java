/*
 * Lets the user pick one of two desktop styles and, when the choice changes, restarts the desktop
 * in that style. initView sets up the list and title bar. initData then builds a two-row list
 * whose isChoose flags follow application.styleCode and binds it to a StyleAdapter. Tapping the
 * current style only returns RESULT_CODE and closes. Tapping the other style updates styleCode,
 * saves it for the staff member, clears the cache folder and WebView cookies, finishes every
 * activity in Constants' activityList and opens the desktop for the new code.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.StyleModel;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.UniDeskActivityNew;
import com.valvalio.ec.unidesk.jt.ui.adapter.StyleAdapter;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;

public class StyleListActivity extends BaseActivity {

    public static final int RESULT_CODE = 10001;
    public static final int UPDATE_STYLE = 10002;
    ListView styleListView;
    /**
     * Rows shared with the adapter; the click handler changes isChoose on these same objects, so
     * notifyDataSetChanged redraws the tick in its new place.
     */
    ArrayList<StyleModel> elements = new ArrayList<StyleModel>();

    StyleAdapter adapter;

    @Override
    public void initView() {
        this.setContentView(R.layout.style_list);

        styleListView = (ListView) findViewById(R.id.style_list);
        ImageView backImg = (ImageView) findViewById(R.id.back_img);
        backImg.setBackgroundResource(R.drawable.back_button);
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        titleLayout.setBackgroundResource(R.drawable.posts_topbar);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setTextColor(Color.parseColor("#494949"));
    }


    @Override
    public void initData() {
        // Codes 1 and 2 are the values the later switch maps to a desktop activity. A row starts
        // chosen only when its code equals application.styleCode, so at most one row is ticked,
        // and none if styleCode is neither.
        elements.add(new StyleModel(application.staffId, "Metro风格", 1, application.styleCode == 1));
        elements.add(new StyleModel(application.staffId, "新闻风格", 2, application.styleCode == 2));

        adapter = new StyleAdapter(ctx, elements);
        // styleListView must already be set, so initView has to run before this.
        styleListView.setAdapter(adapter);
        styleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (elements.get(position).styleCode != application.styleCode) {
                    application.styleCode = elements.get(position).styleCode;
                    // Clearing every flag before setting the tapped row's flag leaves exactly one
                    // tick.
                    for (StyleModel style : elements) {
                        style.isChoose = false;
                    }
                    elements.get(position).isChoose = true;
                    adapter.notifyDataSetChanged();
                    StyleListActivity.this.setResult(RESULT_CODE);
                    StyleListActivity.this.finish();
                    // Only the staff id and new code matter here; the name and isChoose passed are
                    // blanks.
                    DBManager.getInstance().saveUserStyle(new StyleModel(application.staffId, "", application.styleCode, false));
                    try {

                        File deskCacheDir = StyleListActivity.this.getCacheDir();
                        long nowTime = System.currentTimeMillis();
                        clearCacheFolder(deskCacheDir,nowTime);
                        // createInstance must come before CookieSyncManager.getInstance, which
                        // otherwise throws. Any exception in this block is printed and skipped, so
                        // the desktop still restarts.
                        CookieSyncManager.createInstance(StyleListActivity.this);
                        CookieSyncManager.getInstance().stopSync();
                        CookieManager.getInstance().removeAllCookie();
                        CookieManager.getInstance().removeSessionCookie();
                        CookieSyncManager.getInstance().sync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Finishing every tracked activity closes screens built in the old style
                    // before the new desktop opens.
                    for (Activity act : Constants.getInstance().activityList) {
                        act.finish();
                    }
                    Constants.getInstance().activityNameList.clear();

                    // Code 1 opens UniDeskActivityNew and 2 opens UniDeskActivity2New; any other
                    // value launches nothing.
                    switch (application.styleCode) {
                        case 1:
                            CommonUtil.jumpToPage(StyleListActivity.this, UniDeskActivityNew.class, null, false, 0, true);
                            break;
                        case 2:
                            CommonUtil.jumpToPage(StyleListActivity.this,UniDeskActivity2New.class,null,false,0,true);
                            break;
                    }
                } else {
                    StyleListActivity.this.setResult(RESULT_CODE);
                    StyleListActivity.this.finish();
                }
            }
        });
    }


    public void back(View v) {
        onBackPressed();
    }
}
