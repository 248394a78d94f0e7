/*
 * Shows a list of the two desktop styles and switches the app to the one the user taps. initView
 * must run before initData, because initData attaches the adapter to the ListView found there.
 * Tapping the current style only returns RESULT_CODE and closes. Tapping the other style updates
 * the application's styleCode, saves it for the staff member and clears cache and cookies. It then
 * finishes all tracked activities and starts the desktop activity for the new style.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.setting;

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
import com.valvalio.ec.unidesk.jt.ui.activity.UniDeskActivityNew;
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;
import com.valvalio.ec.unidesk.jt.ui2.adapter.StyleAdapter2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 界面风格设置类
 */
public class StyleListActivity2 extends BaseActivity2 {
	/**
	 * The adapter shares this list, so changes to isChoose show only after notifyDataSetChanged.
	 */
	ArrayList<StyleModel> elements = new ArrayList<StyleModel>();
	ListView styleListView;
	StyleAdapter2 adapter;
	/**
	 * Set as the activity result whenever a row is tapped, whether or not the style changed.
	 */
	public static final int RESULT_CODE=10001;
	public static final int UPDATE_STYLE=10002;

	@Override
	public void initView() {
		setContentView(R.layout.style_list);
		styleListView = (ListView) findViewById(R.id.style_list);
		((ImageView) findViewById(R.id.back_img)).setBackgroundResource(R.drawable.comm_top_back);
		((RelativeLayout) findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.title_st2);
		((TextView) findViewById(R.id.title_text)).setTextColor(Color.parseColor("#ffffff"));
		
	}

	@Override
	public void initData() {
		// Two fixed rows, codes 1 and 2. A row starts chosen only if its code equals
		// application.styleCode, so any other stored code leaves no row marked.
		elements.add(new StyleModel(application.staffId, "Metro风格", 1,
				application.styleCode == 1 ? true : false));
		elements.add(new StyleModel(application.staffId, "新闻风格", 2,
				application.styleCode == 2 ? true : false));

		adapter = new StyleAdapter2(ctx, elements);
		styleListView.setAdapter(adapter);
		styleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
					// Switching runs only when the tapped style differs from the active one.
					// Otherwise the else branch just returns the result.
					if (elements.get(pos).styleCode != application.styleCode) {
						application.styleCode = elements.get(pos).styleCode;
						// Clears every flag before setting the tapped one, so exactly one row ends
						// up marked.
						Iterator<StyleModel> iterator = elements.iterator();
						while (iterator.hasNext()) {
							iterator.next().isChoose = false;
						}
						elements.get(pos).isChoose = true;
						adapter.notifyDataSetChanged();
						// The result must be set before finish to reach the caller. finish does
						// not stop this handler, so the steps below still run.
						setResult(RESULT_CODE);
						finish();
						
						// Saves the new code under the staff id. The name and chosen flag are
						// placeholders, since only the code matters here.
						DBManager.getInstance().saveUserStyle(new StyleModel(application.staffId, "", application.styleCode, false));
						
						// 清除缓存和Cookie
						try{
							File file = getCacheDir();
							clearCacheFolder(file, System.currentTimeMillis());
							CookieSyncManager.createInstance(StyleListActivity2.this);
							CookieSyncManager.getInstance().stopSync();
							CookieManager.getInstance().removeAllCookie();
							CookieManager.getInstance().removeSessionCookie();
							CookieSyncManager.getInstance().sync();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 关闭当前所有界面
						for (Activity act : Constants.getInstance().activityList) {
							act.finish();
						}
						// 清空当前所有界面名称
						Constants.getInstance().activityNameList.clear();
						// Picks the desktop for the new code: 1 opens UniDeskActivityNew and 2
						// opens UniDeskActivity2New. Any other code launches nothing after all
						// screens have been finished.
						switch (application.styleCode) {
						case 1:
							CommonUtil.jumpToPage(StyleListActivity2.this, UniDeskActivityNew.class, null,false,0,true);
							break;
						case 2:
							CommonUtil.jumpToPage(StyleListActivity2.this, UniDeskActivity2New.class, null,false,0,true);
							break;
						default:
							break;
					}
				}else{
					setResult(RESULT_CODE);
					finish();
				}

			}

		});
	}

	public void back(View v) {
		onBackPressed();
	}
}
