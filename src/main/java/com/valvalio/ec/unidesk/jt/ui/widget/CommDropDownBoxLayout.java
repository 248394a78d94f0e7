/*
 * Shows the chosen option's text in a box; tapping the box toggles a popup list of the options.
 * The state shared by all selection paths is a private copy of the options, selectedPosition and
 * one ItemCallBack. A selection made by position, by a matching value or by tapping a row updates
 * the text and notifies the callback. The popup and its adapter are built on first open, so the
 * option text size and colour, and the box width, must be set before then.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.DropBoxOption;
import com.valvalio.ec.unidesk.jt.ui.adapter.CommOptionsAdapter;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

public class CommDropDownBoxLayout extends LinearLayout implements OnItemClickListener {
	/**
	 * Receives the chosen option on every selection except an unmatched value, which only shows
	 * text.
	 */
	public interface ItemCallBack {
		public void onItemSelected(DropBoxOption item);
	}

	ItemCallBack callback;
	private Context context;
	private TextView spinerBtn;
	private PopupWindow dropBoxPop;
	private CommOptionsAdapter optionsAdapter;
	private ArrayList<DropBoxOption> dataList = new ArrayList<DropBoxOption>();
	/**
	 * -1 means the shown text matches no option.
	 */
	private int selectedPosition;
	private ListView listView = null;
	/**
	 * Read only when the popup is first built.
	 */
	String optionTextColor;
	int optionTextSize;

	public CommDropDownBoxLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.drop_down_box, this, true);
		spinerBtn = (TextView) findViewById(R.id.spiner_btn);
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDropList();
			}
		});
	}

	/**
	 * The width and height go to the inner text view, not to this layout.
	 */
	public CommDropDownBoxLayout(Context context, AttributeSet attrs, int width, int height, ItemCallBack callback) {
		this(context, attrs);
		setSize(width, height);
		this.callback = callback;
	}

	public void setHintText(String text) {
		spinerBtn.setText(text);
	}

	/**
	 * Returns the same displayed text as getText, whether an option's text or a raw unmatched
	 * value.
	 */
	public String getHintText() {
		return spinerBtn.getText().toString();
	}

	public String getText() {
		return spinerBtn.getText().toString();
	}

	public void setCallBack(ItemCallBack callback) {
		this.callback = callback;
	}

	/**
	 * Sizes are in sp. Color.parseColor throws IllegalArgumentException for a colour string it
	 * cannot parse.
	 */
	public void setSize(int textSize, String textColor, int optionTextSize, String optionTextColor) {
		spinerBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		spinerBtn.setTextColor(Color.parseColor(textColor));

		this.optionTextSize = optionTextSize;
		this.optionTextColor = optionTextColor;
	}

	public void setSize(int width, int height) {
		// The cast needs spinerBtn's parent to be a LinearLayout.
		LayoutParams lp = (LayoutParams) spinerBtn.getLayoutParams();
		lp.width = width;
		lp.height = height;
		spinerBtn.setLayoutParams(lp);
	}

	/**
	 * An empty list replaces the options but leaves the old text and selectedPosition. Example:
	 * with 3 options and selectedPosition 5, it resets to 0 and option 0 is selected; with
	 * defaultOptionVal matching option 1, option 1 is selected.
	 */
	public void initDatas(ArrayList<DropBoxOption> dataList, ItemCallBack callback, String defaultOptionVal) {
		this.dataList.clear();
		this.dataList.addAll(dataList);
		this.callback = callback;
		if (dataList.size() > 0) {
			if (selectedPosition < 0 || selectedPosition >= dataList.size()) {
				selectedPosition = 0;
			}
			if (StringUtils.isEmpty(defaultOptionVal)) {
				// selectedPosition is kept from before this call (0 on first use), and is reset to 0
				// when nothing was selected or the new list is too short for it.
				spinerBtn.setText(dataList.get(selectedPosition).optionText);
				// The value lookup takes the first match, so with duplicate optionVal values the
				// selection can land before selectedPosition.
				setSelectedItem(dataList.get(selectedPosition).optionVal);
			} else {
				setSelectedItem(defaultOptionVal);
			}
		}
	}

	/**
	 * The position is not range-checked; the callback fires even if the option was already
	 * selected.
	 */
	public void setSelectedItem(int position) {
		this.selectedPosition = position;
		spinerBtn.setText(dataList.get(selectedPosition).optionText);
		if (this.callback != null) {
			callback.onItemSelected(dataList.get(selectedPosition));
		}
	}

	/**
	 * Linear search returning the first matching index, or -1.
	 */
	private int getItemPositionById(String id) {
		int i = 0;
		for (DropBoxOption model : dataList) {
			if (model.optionVal.equals(id)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public void setSelectedItem(String itemId) {
		int pos = getItemPositionById(itemId);
		if (pos > -1) {
			setSelectedItem(pos);
		} else {
			// An unknown value is shown as raw text, and no option is selected.
			selectedPosition = -1;
			spinerBtn.setText(itemId);
		}
	}

	public DropBoxOption getSelectedItem() {
		// Returns null for an empty list or when no option is selected.
		if (dataList.size() < 1 || selectedPosition < 0) {
			return null;
		}
		return dataList.get(selectedPosition);
	}

	public void showDropList() {
		if (dropBoxPop != null && dropBoxPop.isShowing()) {
			dropBoxPop.dismiss();
		} else {
			initPopWindow();
			// Opens 1 dp below the text view.
			dropBoxPop.showAsDropDown(spinerBtn, 0, DensityUtil.dip2px(context, 1.0F));
		}
	}

	private void initPopWindow() {
		// Built only once: the width is fixed at spinerBtn's width at first open, and the option
		// size and colour are fixed then too.
		if (dropBoxPop == null) { 
			View dropBox = LayoutInflater.from(context).inflate(R.layout.options, null);
			listView = (ListView) dropBox.findViewById(R.id.list);
			dropBoxPop = new PopupWindow(dropBox, spinerBtn.getWidth(), LayoutParams.WRAP_CONTENT, true);
			dropBoxPop.setBackgroundDrawable(new BitmapDrawable());
			dropBoxPop.setFocusable(true);
			dropBoxPop.setTouchable(true);
			optionsAdapter = new CommOptionsAdapter(context, dataList, optionTextSize, optionTextColor);
			listView.setAdapter(optionsAdapter);
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The callback fires even when the already-selected row is tapped again.
		spinerBtn.setText(dataList.get(position).optionText);
		dismiss();
		this.selectedPosition = position;
		if (this.callback != null) {
			callback.onItemSelected(dataList.get(position));
		}
	}

	/**
	 * Does nothing if the popup was never opened.
	 */
	public void dismiss() {
		if (dropBoxPop != null) {
			dropBoxPop.dismiss();
		}
	}
}
