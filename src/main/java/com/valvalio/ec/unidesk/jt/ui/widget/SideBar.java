/*
 * Vertical letter index. onDraw divides the view height evenly among the 27 LETTERS and draws each
 * letter centred in its slot. dispatchTouchEvent maps the touch y to a slot, stores it in choose
 * and invalidates, so the next draw highlights that slot. Drawing and touch share only choose. The
 * listener and the optional TextView are null-checked before each use, so either may be left
 * unset.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;

/**
 * 通讯录右侧的字母索引条：A-Z 和 #，按下或滑过某个字母时通知监听者，并在 setTextView 给出的
 * TextView 中放大显示该字母，抬起后隐藏。
 */
public class SideBar extends View {

	/** 索引字母，顺序与通讯录排序一致，"#" 在最后 */
	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/** 触摸字母变化的回调 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	/** 当前按住的字母下标，-1 表示未按下 */
	private int choose = -1;

	private Paint paint = new Paint();

	/** 显示当前字母的浮层 */
	private TextView mTextDialog;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// 每个字母占的高度
		float singleHeight = (float) height / LETTERS.length;
		// Text is 80% of a slot but never larger than 12sp. Example: a 540px view gives 20px
		// slots, so the text is 16px unless 12sp is smaller.
		float textSize = Math.min(singleHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity);

		for (int i = 0; i < LETTERS.length; i++) {
			// The paint is reset at the end of every pass, so colour, typeface, anti-alias and
			// size must all be set again here.
			paint.setColor(Color.parseColor("#494949"));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			// 按住的字母高亮
			if (i == choose) {
				paint.setColor(Color.parseColor("#21c593"));
				paint.setFakeBoldText(true);
			}
			// 字母在格子里水平居中，基线放在格子中部偏下
			float xPos = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// The baseline sits half a text size below the slot centre. Example: slot 0 with a
			// 20px slot and 16px text gives 10 + 8 = 18.
			float yPos = singleHeight * i + singleHeight / 2f + textSize / 2f;
			canvas.drawText(LETTERS[i], xPos, yPos, paint);
			// Clears the fake bold set for the highlighted letter so it does not carry over to the
			// next letter.
			paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		// 按触摸点的高度比例换算出字母下标
		final int c = (int) (y / getHeight() * LETTERS.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The pressed background and the highlight last only while the finger is down.
			setBackgroundDrawable(null);
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			// Every down or move event shows the pressed background, even when it lands outside
			// the letter range.
			setBackgroundResource(R.drawable.sidebar_background);
			// 只有换到另一个字母时才通知，滑出上下边界的点不算
			if (oldChoose != c && c >= 0 && c < LETTERS.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(LETTERS[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = c;
				invalidate();
			}
			break;
		}
		// The sidebar always consumes the event, so it keeps receiving the whole gesture through
		// ACTION_UP or ACTION_CANCEL.
		return true;
	}
}
