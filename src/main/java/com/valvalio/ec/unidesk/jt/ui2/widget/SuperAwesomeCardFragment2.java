/*
 * A ViewPager page fragment that carries a position and a BaseWordPosts in its arguments and
 * returns a PageView filled by UniDeskActivity2.addCategoryLayout. newInstance stores the activity
 * in a static field only when none is held yet, so every instance uses the first activity given
 * until release clears it. onCreate reads position and obj back from the arguments, which keeps
 * them when the system recreates the fragment.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2;
import com.valvalio.ec.unidesk.jt.utils.Log;

public class SuperAwesomeCardFragment2 extends Fragment {

	private BaseWordPosts obj;
	public static final String ARG_POSITION = "position";
	public static final String ARG_OBJ = "obj";
	private static final String ARG_ACTIVITY = "activity";
	private int position;

	/**
	 * Static and shared by all instances; release must run to drop the reference.
	 */
	private static UniDeskActivity2 activity;

	/**
	 * Overwritten by onCreate, which reloads obj from the arguments.
	 */
	public void setObj(BaseWordPosts obj) {
		this.obj = obj;
	}

	/**
	 * Overwritten by onCreate, which reloads position from the arguments.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public static SuperAwesomeCardFragment2 newInstance(int position, BaseWordPosts obj, UniDeskActivity2 act) {
		SuperAwesomeCardFragment2 f = new SuperAwesomeCardFragment2();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putSerializable(ARG_OBJ, obj);
		f.setArguments(b);
		// Later calls that pass a different activity are ignored until release clears the field.
		if (null == activity) {
			activity = act;
		}

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt(ARG_POSITION);
		obj = (BaseWordPosts) getArguments().getSerializable(ARG_OBJ);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("SuperAwesomeCardFragment2", " ARG_POSITION = " + position);
		// The arguments must hold a non-null BaseWordPosts, since its title is read here.
		Log.e("SuperAwesomeCardFragment2", " obj  = " + obj.title);

		PageView view = new PageView(getActivity());
		// With no activity held, the PageView is returned empty.
		if (null != activity) {
			activity.addCategoryLayout(view, obj);
		}
		return view;
	}

	/**
	 * 释放资源
	 */
	public static void release() {
		activity = null;
	}

}
