/*
 * Lets the user pick an area. initData rebuilds application.userAreas from the region id stored
 * under commonRegionId, looking it up in the local region table. Tapping an area that differs from
 * the application's current area code switches to it, saves it for the current staff id and closes
 * with result code 10001. The back button image swaps between pressed and normal drawables as it
 * is touched.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.login;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.desktop.AreaInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.CommonRegion;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.adapter.AreaAdapter;
import com.valvalio.ec.unidesk.jt.utils.LoginPreference;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;

import java.util.ArrayList;

public class AreaListActivity extends BaseActivity {

	ListView areaListView;
	ArrayList<AreaInfo> elements = new ArrayList<AreaInfo>();
	public static final int RESULT_CODE = 10001;

	AreaAdapter adapter;

	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void initView() {
		setContentView(R.layout.area_list);

		areaListView = (ListView) findViewById(R.id.area_list);

		final LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
		final ImageView backImg = (ImageView) findViewById(R.id.back_img);
		// Returning false leaves the touch unconsumed, so the layout still gets its normal click
		// handling.
		backLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					backImg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.back_button_press));
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// During a move, the normal image comes back only once the layout no longer
					// reports itself pressed.
					if (!backLayout.isPressed()) {
						backImg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.back_button));
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					backImg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.back_button));
					break;
				}
				}
				return false;
			}
		});
	}

	@Override
	public void initData() {
		// userAreas is replaced each time, so after this method it holds exactly the one area
		// built here, marked as chosen.
		application.userAreas = new ArrayList<AreaInfo>();
		AreaInfo getArea = new AreaInfo();
		long regionId = SystemPreference.getLong(ctx, "commonRegionId");
		CommonRegion commonRegion = DBManager.getInstance().queryRegionByRegionId(regionId);
		getArea.areaCode = commonRegion.regionCode;
		getArea.areaName = commonRegion.regionName;

		getArea.isChoose = true;
		application.userAreas.add(getArea);

		elements.addAll(application.userAreas);
		adapter = new AreaAdapter(ctx, elements);
		areaListView.setAdapter(adapter);
		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				// Tapping the area that is already current skips the save and the isChangedArea
				// flag, but the screen still returns the result and closes.
				if (!elements.get(index).areaCode
						.equals(application.areaCode)) {
					application.areaCode = elements.get(index).areaCode;
					LoginPreference.saveAreaCode(ctx, application.staffId,
							application.areaCode);
					application.isChangedArea = true;
					// Every mark is cleared before the tapped one is set, so saveUserArea stores
					// the list with a single chosen area.
					for (AreaInfo a : elements) {
						a.isChoose = false;
					}
					elements.get(index).isChoose = true;
					LoginPreference.saveUserArea(ctx, application.staffId,
							elements);
					adapter.notifyDataSetChanged();
				}
				setResult(RESULT_CODE);
				finish();
			}

		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
