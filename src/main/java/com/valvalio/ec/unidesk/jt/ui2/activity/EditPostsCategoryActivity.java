/*
 * Lets the user rearrange, delete, add and restore tab categories on a grid, keeping pending
 * changes locally until the edit is confirmed. On start it asks the server for previously deleted
 * categories and draws the editable ones from the application's shared list. A long press starts a
 * drag through DragLogic2, which reports drops back to handleInvalidatePostsData; the index
 * changes are recorded in updateCategoryMap, and deletions in tempDeleteCategory. completeEdit
 * then sends those deletes and reorders. Every server reply comes back through the one handler,
 * keyed by the message codes declared below. Restoring a deleted category sends two requests, and
 * the result is applied only once both have answered.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.DragPostsView;
import com.valvalio.ec.unidesk.jt.models.http.AddCategoryResult;
import com.valvalio.ec.unidesk.jt.models.http.CallbackContent;
import com.valvalio.ec.unidesk.jt.models.http.CategoryContent;
import com.valvalio.ec.unidesk.jt.models.http.GetCallbackCategoryResult;
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.models.http.param.AddCategory;
import com.valvalio.ec.unidesk.jt.models.http.param.DelCategory;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui2.adapter.DeletedCategoryPostsAdapter2;
import com.valvalio.ec.unidesk.jt.ui2.logic.DragLogic2;
import com.valvalio.ec.unidesk.jt.ui2.widget.CateViewGroup2;
import com.valvalio.ec.unidesk.jt.ui2.widget.WordPostsItemView;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EditPostsCategoryActivity extends BaseActivity2 implements View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, WordPostsItemView.ClickLongPostsListener, WordPostsItemView.ClickDeletePostsListener, DragLogic2.EndNoramlDragCallback, DeletedCategoryPostsAdapter2.RollbackDataListener {

	/**
	 * Container for the editable category item views; its height is set by hand after every
	 * re-layout.
	 */
	private CateViewGroup2 cateViewGroup;

	/**
	 * Categories shown in the deleted-items grid, filled from the GET_DELETE_CATE reply and
	 * indexed by grid position in onItemClick.
	 */
	public List<BaseWordPosts> deletedCategoryPostsList;
	/**
	 * Every item drawn by initCategroyPostsLayout is appended here.
	 */
	private ArrayList<BaseWordPosts> tempCategoryList;
	/**
	 * Maps each category's postsId to its item view, so drag, delete and animation code can find a
	 * view from its data object.
	 */
	public ConcurrentHashMap<Long, View> tempCategoryMap;
	/**
	 * Pending position changes keyed by postsId; a dragged item's new index is written both here
	 * and into the list entry. It is sent to the server on completeEdit or with a rollback, and
	 * cleared when that succeeds.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> updateCategoryMap;
	/**
	 * Categories deleted locally but not yet confirmed by the server; sent as one request in
	 * completeEdit.
	 */
	public ArrayList<BaseWordPosts> tempDeleteCategory;

	private LinearLayout deletedCateLayout;

	private GridView deletedGridView;

	private DragLogic2 dragLogic;
	/**
	 * The same list object as application.editableCategoryPostsList (see initData), so edits to it
	 * are visible through the application too.
	 */
	private ArrayList<BaseWordPosts> editableCategoryPostsList;
	private DeletedCategoryPostsAdapter2 deletedCategoryAdapter;
	private EditText editNewCategoryName;

	/** 当前Tab的index */
	private int currentTabIndex;

	private ImageView imageAddPostsCategory;

	private LinearLayout editConfirmLayout;

	/**
	 * Message codes, passed to ApiClient as the reply's what value and dispatched in the handler's
	 * switch.
	 */
	public static final int ADD_CATEGORY = 20002;

	public static final int DEL_CATEGORY2 = 20004;

	public static final int UPDATE_CATEGORY2 = 20006;

	/** 取消一个删除 */
	public static final int ADD_DELETE_CATE = 20014;

	/** 查询回退栏目 */
	public static final int GET_DELETE_CATE = 20015;

	/** 更新回退栏目的sortNum */
	public static final int UPDATE_SINGLE_CATEGORY = 20016;

	/** 删除分类、更新分类位置的请求是否已结束 */
	public boolean delCateEnd = true, updateCateEnd = true;
	/**
	 * View currently being dragged, or null when no drag is running; switchMode passes it on every
	 * touch event.
	 */
	private View dragItemView = null;

	/**
	 * Handles every server reply on one handler; each case casts msg.obj to the result type its
	 * request produces. The progress dialog is closed first on every message.
	 */
	private Handler handler = new CommonHandler() {
		private Object syncObject = new Object();

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CommonUtil.closeCommonProgressDialog();

			switch (msg.what) {
			case ADD_CATEGORY:
				// On success a new category is built with the server's sortNum in two of its
				// positional arguments, flagged as newly added, and merged into the editable list.
				AddCategoryResult addCateResult = (AddCategoryResult) msg.obj;

				if (addCateResult.sucess) {
					// 更新编辑界面
					BaseWordPosts newCategoryPosts = new BaseWordPosts(0, 1, 0, addCateResult.resultObj.sortNum, addCateResult.resultObj.sortNum, "", 0, addCateResult.resultObj.categoryName,
							addCateResult.resultObj.categoryDesc, addCateResult.resultObj.categoryId);
					newCategoryPosts.isNewAdd = true;
					addOneNewCategoryPosts(newCategoryPosts);
				} else {
					CommonUtil.showMessage(EditPostsCategoryActivity.this, "分类添加失败");
				}
				break;
			case DEL_CATEGORY2:
				// Either outcome marks the delete request as finished, so tabEditCompleteCallback
				// can close the dialog once the update request is also finished.
				SimpleResult delResult2 = (SimpleResult) msg.obj;
				synchronized (syncObject) {

					if (delResult2.sucess) {
						Log.d("BaseActivity2", "分类删除成功");
						// Like the reorders, a failed delete stays pending and is sent again on
						// the next completeEdit.
						tempDeleteCategory.clear();
					} else {
						Log.e("BaseActivity2", "分类删除失败");
					}
					delCateEnd = true;
					tabEditCompleteCallback();
				}
				break;
			case UPDATE_CATEGORY2:
				// The pending reorders are dropped only on success; on failure they stay in
				// updateCategoryMap for the next sync.
				SimpleResult updateResult2 = (SimpleResult) msg.obj;
				synchronized (syncObject) {

					if (updateResult2.sucess) {
						Log.d("BaseActivity2", "分类位置更新成功");
						updateCategoryMap.clear();
					} else {
						Log.e("BaseActivity2", "分类位置更新失败");
					}
					updateCateEnd = true;
					tabEditCompleteCallback();
				}
				break;
			case GET_DELETE_CATE:
				GetCallbackCategoryResult deletePosts = (GetCallbackCategoryResult) msg.obj;
				synchronized (syncObject) {

					// The deleted list is replaced only when the reply succeeds and carries data;
					// otherwise the grid keeps what it had.
					if (deletePosts.sucess) {
						if (deletePosts.resultObj != null) {
							if (deletedCategoryPostsList == null)
								deletedCategoryPostsList = new ArrayList<BaseWordPosts>();
							else
								deletedCategoryPostsList.clear();
							List<CallbackContent> resultObj = deletePosts.resultObj;

							for (int i = 0; i < resultObj.size(); i++) {
								CallbackContent cateContent = resultObj.get(i);
								int row = 0;
								int col = 0;
								String location = cateContent.iosLocation;
								// The location string holds two comma-separated numbers: "2,3"
								// gives row 2 and col 3. A null value, or one with no comma,
								// leaves both at 0. A non-numeric part throws
								// NumberFormatException.
								if (null != location && location.contains(",")) {
									row = Integer.parseInt(location.split(",")[0]);
									col = Integer.parseInt(location.split(",")[1]);
								}
								deletedCategoryPostsList.add(new BaseWordPosts(0, 1, col, row, cateContent.sortNum, "", 0, cateContent.categoryName, cateContent.categoryDesc,
										cateContent.categoryId));

							}
							showDeletedCategoryPosts(deletedCategoryPostsList);
						}
					}
					break;
				}
			case UPDATE_SINGLE_CATEGORY:
				SimpleResult singleUpdateResult = (SimpleResult) msg.obj;
				synchronized (syncObject) {

					// The flag is set whatever the outcome, so a failed sortNum update does not
					// block the restore; only the ADD_DELETE_CATE result can hold it back.
					if (singleUpdateResult.sucess) {
						Log.d("BaseActivity2", "分类位置更新成功");
					} else {
						Log.e("BaseActivity2", "分类位置更新失败");
					}
					updateRollbackCateSortNumSuccess = true;
					addOneDeletedCategoryPosts();
					break;
				}
			case ADD_DELETE_CATE:
				AddCategoryResult addCategoryResult = (AddCategoryResult) msg.obj;
				// When the rollback request fails, rollbackCateSuccess stays false, so the
				// restored item is never added to the UI.
				if (addCategoryResult.sucess) {
					rollbackCateSuccess = true;
					CategoryContent categoryContent = addCategoryResult.resultObj;
					new BaseWordPosts(0, 1, 0, categoryContent.sortNum, categoryContent.sortNum, "", 0, categoryContent.categoryName, categoryContent.categoryDesc,
							categoryContent.categoryId);
					addOneDeletedCategoryPosts();
				}
				break;
			}
		}

		// Called by both restore replies; it acts only when both flags are true, so it runs once,
		// after the later of the two arrives, whichever order they come in. It then makes
		// addNewCategoryPosts use the list size as sortNum, adds the held item to the deleted
		// grid's adapter and drops the pending reorders that were sent with it.
		public void addOneDeletedCategoryPosts() {
			if (rollbackCateSuccess && updateRollbackCateSortNumSuccess) {
				CommonUtil.closeCommonProgressDialog();

				resetSortNumHaveUpdate = true;
				deletedCategoryAdapter.addDeletedBaseWordPostsToUI(rollbackTempCate);
				updateCategoryMap.clear();
			}
		}

		// An equal element already in the list is replaced in place rather than duplicated. The
		// positions are then recomputed and the whole grid is rebuilt.
		public void addOneNewCategoryPosts(BaseWordPosts newCategoryPosts) {

			// 判断原有的位置有元素
			if (editableCategoryPostsList.contains(newCategoryPosts)) {
				editableCategoryPostsList.set(editableCategoryPostsList.indexOf(newCategoryPosts), newCategoryPosts);
			} else {
				editableCategoryPostsList.add(newCategoryPosts);
			}
			resetCatePosition(editableCategoryPostsList);
			showEditableCategoryPosts(editableCategoryPostsList);
		}

	};

	/**
	 * Once set after a restore, new categories take the list size as sortNum instead of counting
	 * up from maxIndex.
	 */
	private boolean resetSortNumHaveUpdate;

	/**
	 * Highest index seen, taken from the last item at start; addNewCategoryPosts raises it each
	 * time it uses it for a sortNum.
	 */
	private int maxIndex;

	@Override
	public void initView() {
		setContentView(R.layout.edit_posts_category);
		cateViewGroup = (CateViewGroup2) findViewById(R.id.cate_llayout);
		deletedCateLayout = (LinearLayout) findViewById(R.id.deletedCateLayout);
		editConfirmLayout = (LinearLayout) findViewById(R.id.tab_edit_ok_btn);
		deletedGridView = (GridView) findViewById(R.id.gridview);
		imageAddPostsCategory = (ImageView) findViewById(R.id.img_post_add);
	}

	@Override
	public void initData() {
		// The deleted-category query is sent before the local collections are created; its reply
		// is handled later on the handler, which then fills deletedCategoryPostsList.
		CommonUtil.showCommonProgressDialog(this, handler, "加载中...", true);
		ApiClient.queryDeleteCate(handler, GET_DELETE_CATE, application.staffId, application.areaCode, "android", getString(R.string.DESKCFG_ACTION_QUERY_ROLLBACK_CATEGORY));
		dragLogic = new DragLogic2(this, handler, null);
		tempCategoryList = new ArrayList<BaseWordPosts>();
		tempCategoryMap = new ConcurrentHashMap<Long, View>();
		updateCategoryMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		tempDeleteCategory = new ArrayList<BaseWordPosts>();
		deletedCategoryPostsList = new ArrayList<BaseWordPosts>();

		editableCategoryPostsList = application.editableCategoryPostsList;

		int size = editableCategoryPostsList.size();
		if (size > 0) {
			// Only the last item's index is read, so this is the largest index only when the list
			// arrives ordered.
			maxIndex = editableCategoryPostsList.get(size - 1).index;
		}
		showEditableCategoryPosts(editableCategoryPostsList);

		deletedGridView.setOnItemClickListener(this);
		// The grid's minimum height is one edit cell, so an empty deleted list still leaves a
		// visible drop area.
		deletedGridView.setMinimumHeight(cateEditHeight);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Activity.onTouchEvent normally sees only touches no child consumed; calling it here
		// first feeds every event to the drag logic, including moves over the item views.
		onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/** 拖拽移动 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The raw coordinates are copied into DragLogic2 before switchMode, so the drag logic sees
		// the current position when it handles the action.
		eventX = (int) event.getX();
		eventY = (int) event.getY();

		dragLogic.eventX = eventX;
		dragLogic.eventY = eventY;

		switchMode(dragItemView, event);

		return super.onTouchEvent(event);
	}

	/** 点击已删除的分类，将其恢复到可编辑分类的末尾 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseWordPosts deletedCategoryPosts = deletedCategoryPostsList.get(position);
		// The list is sorted so that its last element carries the highest index. The item goes to
		// the next free cell: with 6 items and mCateCol 4, row = 6 / 4 = 1 and col = 6 % 4 = 2,
		// and its index is the last index plus 1.
		Collections.sort(editableCategoryPostsList);
		int size = editableCategoryPostsList.size();
		if (size > 0) {
			int row = size / mCateCol;
			int col = size % mCateCol;
			deletedCategoryPosts.row = row;
			deletedCategoryPosts.col = col;
			deletedCategoryPosts.index = editableCategoryPostsList.get(size - 1).index + 1;
		} else {
			deletedCategoryPosts.row = 0;
			deletedCategoryPosts.col = 0;
			deletedCategoryPosts.index = 0;
		}
		deletedCategoryPosts.isNewAdd = true;
		// Goes to the server-backed restore, not rollbackData; the item appears only after both
		// replies succeed.
		addOneDeletedCategoryPosts(deletedCategoryPosts);

	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		// Only the keyboard's Done action submits; other actions are ignored. Returning false
		// leaves the editor's default handling in place.
		case EditorInfo.IME_ACTION_DONE:
			String newCateName = editNewCategoryName.getText().toString();
			if (StringUtils.isEmpty(newCateName)) {
				CommonUtil.showMessage(ctx, getString(R.string.add_new_cate_hint));
			} else {
				addNewCategoryPosts(newCateName);
			}
			break;
		default:

		}
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Buttons of the add-category dialog; confirm closes the dialog before reading the name,
		// and an empty name only shows a hint.
		case R.id.cancelBtn:
			closeDialog();
			break;
		case R.id.confirmBtn:
			closeDialog();
			String newCateName = editNewCategoryName.getText().toString();
			if (StringUtils.isEmpty(newCateName)) {
				CommonUtil.showMessage(ctx, getString(R.string.add_new_cate_hint));
			} else {
				addNewCategoryPosts(newCateName);
			}
			break;
		}
	}

	/** 长按开始拖拽排序 */
	@Override
	public boolean clickLongPosts(BaseWordPosts baseWordPosts) {

		// The view is found through tempCategoryMap by postsId; if there is none, no drag starts.
		dragItemView = tempCategoryMap.get(baseWordPosts.postsId);
		if (dragItemView != null) {
			// 判断当前分类是否为推荐分类:如果当前分类为推荐分类,则不响应UI效果
			BaseWordPosts categoryPosts = (BaseWordPosts) dragItemView.getTag();
			// Recommended categories cannot be dragged; dragItemView is cleared so later touch
			// events carry no view.
			if (categoryPosts.isRecommend) {
				dragItemView = null;

			} else {
				// 显示删除图标

				changePostsCategoryStatus(View.VISIBLE);

				editConfirmLayout.setVisibility(View.VISIBLE);
				// The old drawing cache is dropped and rebuilt so the snapshot shows the item as
				// it looks now. The bitmap is copied once more before it is handed to the drag
				// logic.
				dragItemView.destroyDrawingCache();
				dragItemView.setDrawingCacheEnabled(true);
				Bitmap sourceBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache(true));
				Bitmap destinationBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
				DragPostsView dragPostsView = new DragPostsView(1001, dragItemView, 0);
				dragLogic.setInDragMode(true);
				dragLogic.startDrag(editableCategoryPostsList, destinationBitmap, dragPostsView);
				// The real item is hidden while its snapshot follows the finger, and the
				// deleted-category area is hidden until completeEdit shows it again.
				dragItemView.setVisibility(View.INVISIBLE);
				if (deletedCateLayout != null) {
					deletedCateLayout.setVisibility(View.GONE);
				}
			}
		}

		return false;

	}

	@Override
	public void clickDeletePosts(final BaseWordPosts categoryPosts) {
		// Recommended categories cannot be deleted; the confirmation dialog is shown only for the
		// others.
		if (!categoryPosts.isRecommend) {
			deleteCategoryPostsDilaog(categoryPosts);
		}

	}

	/**
	 * Deletes locally and queues the server delete for completeEdit. The adapter is created here
	 * if the deleted-category query has not answered yet. The remaining items are then renumbered
	 * from their list position: with mCateCol 4, deleting position 2 of 6 moves the item at
	 * position 4 to index 3, row 0, col 3.
	 */
	private void confirmDeleteCategoryPosts(BaseWordPosts categoryPosts) {
		// 从gridView添加已删除的分类列表
		tempDeleteCategory.add(categoryPosts);
		editableCategoryPostsList.remove(categoryPosts);
		// from gridView
		if (deletedCategoryAdapter == null) {
			deletedCategoryAdapter = new DeletedCategoryPostsAdapter2(EditPostsCategoryActivity.this, deletedCategoryPostsList);
		}
		deletedCategoryAdapter.addDeleteCategoryPosts(categoryPosts);

		// to Drag
		tempCategoryList.remove(categoryPosts);

		cateViewGroup.removeView(tempCategoryMap.remove(categoryPosts.postsId));
		// 重新排列剩余分类的位置
		for (int i = 0; i < editableCategoryPostsList.size(); i++) {
			BaseWordPosts tempCate = editableCategoryPostsList.get(i);
			tempCate.index = i;
			tempCate.col = i % mCateCol;
			tempCate.row = i / mCateCol;
			int oldX = tempCate.startX;
			int oldY = tempCate.startY;

			// Vertical position = status bar + two title heights + 27dp + top padding + row ×
			// (cell height + margin); for example, with a cell height of 100 and a margin of 10,
			// row 2 adds 220 pixels.
			tempCate.startY = statusBarHeight + getResources().getDimensionPixelSize(R.dimen.top_title_height) * 2 + DensityUtil.dip2px(ctx, 27)
					+ getResources().getDimensionPixelSize(R.dimen.work_space_pading_top)
					+ tempCate.row * (cateEditHeight + getResources().getDimensionPixelSize(R.dimen.work_space_margin));

			tempCate.endY = tempCate.startY + cateEditHeight;
			tempCate.startX = getResources().getDimensionPixelSize(R.dimen.drag_lay_pading_left_2)
					+ tempCate.col * (cateEditWidth + getResources().getDimensionPixelSize(R.dimen.work_space_margin));
			tempCate.endX = tempCate.startX + cateEditWidth;

			// 移动动画
			View cateView = tempCategoryMap.get(tempCate.postsId);
			// The old-minus-new offset is passed as the starting delta and 0 as the end, so the
			// view is drawn from where it was and slides to its new cell.
			CommonUtil.moveAnimation(cateView, oldX - tempCate.startX, 0, oldY - tempCate.startY, 0);

		}
		cateViewGroup.requestLayout();
		// The container is resized after 500 ms, to span from the first item's startY to the last
		// item's endY. An empty list leaves the height unchanged.
		cateViewGroup.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (editableCategoryPostsList.size() > 0) {
					RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) cateViewGroup.getLayoutParams();

					lps.height = editableCategoryPostsList.get(editableCategoryPostsList.size() - 1).endY - editableCategoryPostsList.get(0).startY;
					cateViewGroup.setLayoutParams(lps);
				}
			}
		}, 500);

	}

	/**
	 * 点击分类上的删除图标，弹出删除提示框，询问用户是否要删除
	 * 
	 * @param categoryPosts
	 */
	private void deleteCategoryPostsDilaog(final BaseWordPosts categoryPosts) {
		View delInstView = LayoutInflater.from(this).inflate(R.layout.del_category_dialog_st2, null);
		TextView tip = (TextView) delInstView.findViewById(R.id.tip);
		tip.setText(getString(R.string.del_cate_tip));

		// Dialog width is the screen width minus a margin on each side; its height is fixed at
		// 180dp.
		final Dialog dialog = CommonUtil.showDialog(this, delInstView, screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_margin),
				DensityUtil.dip2px(ctx, 180));

		Button confirm = (Button) delInstView.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed only after the delete has been applied.
				confirmDeleteCategoryPosts(categoryPosts);
				if (dialog != null) {
					dialog.dismiss();
				}

			}
		});

		Button cancel = (Button) delInstView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}

			}
		});

	}

	/**
	 * Holds the category being restored until both restore replies have come in.
	 */
	private BaseWordPosts rollbackTempCate;// 回退栏目暂存
	/**
	 * Together these two flags gate the restore; both are reset in addOneDeletedCategoryPosts
	 * before the requests go out.
	 */
	public boolean rollbackCateSuccess;
	public boolean updateRollbackCateSortNumSuccess;

	/** 回退数据 */
	@Override
	public void rollbackData(BaseWordPosts deletedCategoryPosts) {
		if (deletedCategoryPosts != null) {
			Collections.sort(editableCategoryPostsList);
			int size = editableCategoryPostsList.size();
			if (size > 0) {
				int row = size / mCateCol;
				int col = size % mCateCol;
				deletedCategoryPosts.row = row;
				deletedCategoryPosts.col = col;
				deletedCategoryPosts.index = editableCategoryPostsList.get(size - 1).index + 1;
			} else {
				deletedCategoryPosts.row = 0;
				deletedCategoryPosts.col = 0;
				deletedCategoryPosts.index = 0;
			}
			deletedCategoryPosts.isNewAdd = true;
			// 判断原有的位置有元素
			if (editableCategoryPostsList.contains(deletedCategoryPosts)) {
				editableCategoryPostsList.set(editableCategoryPostsList.indexOf(deletedCategoryPosts), deletedCategoryPosts);
			} else {
				editableCategoryPostsList.add(deletedCategoryPosts);
			}
			resetCatePosition(editableCategoryPostsList);
			showEditableCategoryPosts(editableCategoryPostsList);
			deletedGridView.setAdapter(deletedCategoryAdapter);
		}
	}

	/**
	 * Drag callback: mode 2000 applies a drop at (x, y), mode 2003 releases the dragged view, and
	 * other modes do nothing.
	 */
	@Override
	public void handleInvalidatePostsData(int invalidateMode, BaseWordPosts dragPosts, int x, int y) {
		if (invalidateMode == 2000) {
			invalidateCateData(dragPosts, x, y);
		} else if (invalidateMode == 2003) {
			clearDragItemView();
		}

	}

	private void clearDragItemView() {
		if (dragItemView != null) {
			// The cache background is set to transparent and the cache destroyed before the
			// reference is dropped, so the next drag builds a new snapshot.
			dragItemView.setDrawingCacheBackgroundColor(getResources().getColor(R.color.transparent));
			dragItemView.destroyDrawingCache();
			dragItemView = null;
		}

	}

	/**
	 * Hit-tests the centre of the dropped item: with x = 100 and a width of 80, the centre X is
	 * 140. A drop on itself or on a recommended item does not reorder. A centre anywhere in the
	 * last item's row, outside every cell, counts as a drop on the last item. Any drop that does
	 * not reorder animates the item back from the drop point to its own cell.
	 */
	private void invalidateCateData(BaseWordPosts dragObj, int x, int y) {

		int targetCenterX = x + (dragObj.endX - dragObj.startX) / 2;
		int targetCenterY = y + (dragObj.endY - dragObj.startY) / 2;

		boolean isCancelDrag = true;
		boolean isSelf = false;
		Collections.sort(tempCategoryList);
		for (BaseWordPosts cate : editableCategoryPostsList) {
			// 落点X轴落在指定栏目的[startX,endX]之间,Y轴落在[startY,endY]之间
			if (cate.startX < targetCenterX && cate.endX > targetCenterX && cate.startY < targetCenterY && cate.endY > targetCenterY) {
				if (cate.postsId == dragObj.postsId) {
					isSelf = true;
					break;
				}

				if (cate.isRecommend) {
					break;
				}
				invalidateCateInsideData(dragObj, cate, x, y);
				isCancelDrag = false;
				break;
			}
		}
		if (isCancelDrag && !isSelf) {// 落点不在任何分类之内
			// 列表中有数据
			if (editableCategoryPostsList.size() > 0) {
				BaseWordPosts lastCate = editableCategoryPostsList.get(editableCategoryPostsList.size() - 1);// 取出最后一个分类
				if (lastCate.startY < targetCenterY && lastCate.endY > targetCenterY && lastCate.postsId != dragObj.postsId) {// 落点在最后一个分类所在的行
					invalidateCateInsideData(dragObj, lastCate, x, y);
					isCancelDrag = false;
				}
			}
		}

		if (isCancelDrag) {// 落点不在任何分类之内
			CommonUtil.moveAnimation(tempCategoryMap.get(dragObj.postsId), x - dragObj.startX, 0, y - dragObj.startY, 0);
		}
	}

	/**
	 * Rotates the index values between the drag and target positions. It looks items up by their
	 * index field as a list position, so it relies on each index matching its position. Dragging 1
	 * to 3: item 3 gets 2, item 2 gets 1, the dragged item gets 3. Dragging 3 to 1: item 1 gets 2,
	 * item 2 gets 3, the dragged item gets 1. Every item touched is recorded in updateCategoryMap,
	 * and the list is re-sorted afterwards.
	 */
	private void invalidateCateInsideData(BaseWordPosts dragObj, BaseWordPosts targetObj, int onDragX, int onDragY) {
		int dragIndex = dragObj.index;
		int targetIndex = targetObj.index;

		if (dragIndex < targetIndex) {
			int tmpIndex = editableCategoryPostsList.get(targetIndex).index;
			for (int i = targetIndex; i >= dragIndex; i--) {
				BaseWordPosts tmpPosts = editableCategoryPostsList.get(i);
				if (i == dragIndex) {
					tmpPosts.index = tmpIndex;
				} else {
					tmpPosts.index = editableCategoryPostsList.get(i - 1).index;
				}

				// 标注更新
				if (updateCategoryMap.containsKey(tmpPosts.postsId)) {
					updateCategoryMap.get(tmpPosts.postsId).index = tmpPosts.index;
				} else {
					updateCategoryMap.put(tmpPosts.postsId, tmpPosts);
				}
			}
			reFillCateContainer(dragObj, onDragX, onDragY);
		} else {
			int tmpIndex = editableCategoryPostsList.get(targetIndex).index;
			for (int i = targetIndex; i <= dragIndex; i++) {
				BaseWordPosts tmpPosts = editableCategoryPostsList.get(i);
				if (i == dragIndex) {
					tmpPosts.index = tmpIndex;
				} else {
					tmpPosts.index = editableCategoryPostsList.get(i + 1).index;
				}

				// 标注更新
				if (updateCategoryMap.containsKey(tmpPosts.postsId)) {
					updateCategoryMap.get(tmpPosts.postsId).index = tmpPosts.index;
				} else {
					updateCategoryMap.put(tmpPosts.postsId, tmpPosts);
				}
			}
			reFillCateContainer(dragObj, onDragX, onDragY);
		}

		Collections.sort(editableCategoryPostsList);
		// Called with null, so it only requests a new layout.
		invalidateCateViewEnd(null);
	}

	/**
	 * 重置分类固定窗口的大小和位置
	 * 
	 * @param removeObj
	 */
	public void invalidateCateViewEnd(BaseWordPosts removeObj) {
		// With a non-null item, it removes that item from the view group, the map and both lists.
		// It then sets the height from the last item's row: cateHeight plus maxRow × (postsHeight
		// + margin).
		if (cateViewGroup != null) {
			if (removeObj != null) {
				cateViewGroup.removeView(tempCategoryMap.get(removeObj.postsId));
				tempCategoryMap.remove(removeObj.postsId);
				tempCategoryList.remove(removeObj);
				editableCategoryPostsList.remove(removeObj);

				int maxRow = 0;
				for (int i = 0; i < editableCategoryPostsList.size(); i++) {
					BaseWordPosts tempPosts = editableCategoryPostsList.get(i);
					if (i == (editableCategoryPostsList.size() - 1)) {
						maxRow = tempPosts.row;
					}
				}

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cateViewGroup.getLayoutParams();
				lp.height = cateHeight + (postsHeight + getResources().getDimensionPixelSize(R.dimen.work_space_margin)) * maxRow;
				cateViewGroup.setLayoutParams(lp);

				Collections.sort(editableCategoryPostsList);
			}

			cateViewGroup.requestLayout();
		}
	}

	/**
	 * Re-sorts the list and then sets each item's row, col and pixel bounds from its list
	 * position. The dragged item animates from the drop point (onDragX, onDragY), every other item
	 * from its old cell. Returns the row of the item at position tempCategoryList.size() - 1, or 0
	 * when no position matches.
	 */
	public int reFillCateContainer(BaseWordPosts dragObj, int onDragX, int onDragY) {
		Collections.sort(editableCategoryPostsList);
		int maxRow = 0;
		for (int i = 0; i < editableCategoryPostsList.size(); i++) {
			BaseWordPosts posts = editableCategoryPostsList.get(i);

			int oldstartX = posts.startX;
			int oldstartY = posts.startY;

			if (dragObj.postsId == posts.postsId) {
				oldstartX = onDragX;
				oldstartY = onDragY;
			}

			// Position i maps to col i % mCateCol and row i / mCateCol; with 4 columns, position 5
			// gives row 1 and col 1.
			posts.col = i % mCateCol;
			posts.row = i / mCateCol;

			posts.startY = statusBarHeight + getResources().getDimensionPixelSize(R.dimen.top_title_height) * 2 + DensityUtil.dip2px(ctx, 27)
					+ getResources().getDimensionPixelSize(R.dimen.work_space_pading_top)
					+ posts.row * (cateEditHeight + getResources().getDimensionPixelSize(R.dimen.work_space_margin));

			if (i == (tempCategoryList.size() - 1)) {
				maxRow = posts.row;
			}
			posts.endY = posts.startY + cateEditHeight;
			posts.startX = getResources().getDimensionPixelSize(R.dimen.drag_lay_pading_left_2)
					+ posts.col * (cateEditWidth + getResources().getDimensionPixelSize(R.dimen.work_space_margin));
			posts.endX = posts.startX + cateEditWidth;

			View cateView = tempCategoryMap.get(posts.postsId);

			// 移动动画
			CommonUtil.moveAnimation(cateView, oldstartX - posts.startX, 0, oldstartY - posts.startY, 0);
		}
		return maxRow;
	}

	/** 显示可编辑的分类 */
	private void showEditableCategoryPosts(ArrayList<BaseWordPosts> editableCategoryPostsList) {
		cateViewGroup.setCateWidth(cateEditWidth);
		cateViewGroup.setCateHeight(cateEditHeight);

		// All views are removed before rebuilding; each rebuilt item is registered again in
		// tempCategoryMap under its postsId.
		cateViewGroup.removeAllViews();
		for (BaseWordPosts sortPosts : editableCategoryPostsList) {
			initCategroyPostsLayout(sortPosts);
		}

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cateViewGroup.getLayoutParams();

		if (editableCategoryPostsList.size() > 0) {
			// The height spans from the first item's top to the last item's bottom, using bounds
			// already stored on the items; an empty list gives height 0.
			layoutParams.height = editableCategoryPostsList.get(editableCategoryPostsList.size() - 1).endY - editableCategoryPostsList.get(0).startY;
		} else {
			layoutParams.height = 0;
		}

		cateViewGroup.setLayoutParams(layoutParams);

	}

	private void showDeletedCategoryPosts(List<BaseWordPosts> deletedCategoryPostsList) {
		// The field is replaced by the list passed in; an existing adapter is reused and given the
		// new list, and the rollback listener is attached each time.
		this.deletedCategoryPostsList = deletedCategoryPostsList;
		if (deletedCategoryAdapter == null) {
			deletedCategoryAdapter = new DeletedCategoryPostsAdapter2(EditPostsCategoryActivity.this, deletedCategoryPostsList);
		} else {
			deletedCategoryAdapter.setDeletedCategoryPostsList(deletedCategoryPostsList);
		}
		deletedCategoryAdapter.setRollbackDataListener(this);
		deletedGridView.setAdapter(deletedCategoryAdapter);
	}

	/**
	 * dragItemView is null unless a long press started a drag, so DragLogic2 receives null for
	 * ordinary touches.
	 */
	private void switchMode(View dragItemView, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dragLogic.actionDown(event, dragItemView, null, null);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			dragLogic.actionMove(event, dragItemView, null, null);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			dragLogic.actionUp(dragItemView, null, null, null, this, null);
		}
	}

	/**
	 * 改变非推荐分类上删除图标的显示状态
	 * 
	 * @param status
	 *            VISIBLE | GONE
	 */
	private void changePostsCategoryStatus(int status) {
		// Relies on each item view's tag holding its BaseWordPosts; recommended categories keep
		// their delete icon unchanged.
		for (Map.Entry<Long, View> entry : tempCategoryMap.entrySet()) {
			View cateView = entry.getValue();
			BaseWordPosts cateBaseWordPosts = (BaseWordPosts) cateView.getTag();
			if (!cateBaseWordPosts.isRecommend) {
				cateView.findViewById(R.id.ic_del).setVisibility(status);
			}
		}
	}

	/**
	 * Starts a restore with two requests: a rollback of the category, and a sortNum update. The
	 * update sends every pending reorder in updateCategoryMap, with this category added. The
	 * handler adds the item to the UI only after both replies are in and the rollback has
	 * succeeded.
	 */
	public void addOneDeletedCategoryPosts(BaseWordPosts deletedCategoryPosts) {
		CommonUtil.showCommonProgressDialog(this, handler, "添加中...", true);
		rollbackTempCate = deletedCategoryPosts;
		rollbackCateSuccess = false;
		ApiClient.addOneDeleteCate(handler, ADD_DELETE_CATE, application.staffId, application.areaCode, "android", getString(R.string.DESKCFG_ACTION_ROLLBACK_CATEGORY),
				deletedCategoryPosts.postsId);

		updateRollbackCateSortNumSuccess = false;
		// 更新回退的栏目的sortNum
		updateCategoryMap.put(deletedCategoryPosts.postsId, deletedCategoryPosts);
		Gson gson = new GsonBuilder().create();
		ArrayList<CategoryContent> arrCategoryForUpdate = new ArrayList<CategoryContent>();
		Set<Long> keys = ((AbstractMap) updateCategoryMap).keySet();
		for (Iterator<Long> i = keys.iterator(); i.hasNext();) {
			long key = i.next();
			// Each entry is sent as postsId, title and its current index.
			arrCategoryForUpdate.add(new CategoryContent(updateCategoryMap.get(key).postsId, updateCategoryMap.get(key).title, updateCategoryMap.get(key).index));
		}
		ApiClient.updateOrDelCFG(handler, UPDATE_SINGLE_CATEGORY, application.staffId, application.areaCode, "android", null, gson.toJson(arrCategoryForUpdate), null, null, null, null,
				getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
	}

	/** 返回按钮的回调 */
	public void handBackMenu(View view) {
		// Writes the edited list back to the application and returns the current tab index;
		// currentTabIndex is set only in tabEditCompleteCallback and is otherwise 0.
		application.editableCategoryPostsList = editableCategoryPostsList;
		Bundle bundle = new Bundle();
		bundle.putInt("currentTabIndex", currentTabIndex);
		Intent backIntent = new Intent();
		backIntent.putExtras(bundle);
		setResult(RESULT_OK, backIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		application.editableCategoryPostsList = editableCategoryPostsList;
		Bundle bundle = new Bundle();
		bundle.putInt("currentTabIndex", currentTabIndex);
		Intent backIntent = new Intent();
		backIntent.putExtras(bundle);
		setResult(RESULT_OK, backIntent);
		finish();
	}

	public void addNewCategoryPosts(View view) {
		View addCateView = LayoutInflater.from(ctx).inflate(R.layout.add_category_dialog_2, null);
		// The dialog is kept in the inherited dialog field. Pressing Done on the keyboard and the
		// confirm button both lead to addNewCategoryPosts(String).
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(addCateView, new ViewGroup.LayoutParams(screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_margin), DensityUtil.dip2px(ctx, 120)));
		dialog.setCanceledOnTouchOutside(true);

		editNewCategoryName = (EditText) addCateView.findViewById(R.id.edit_cate_name);

		editNewCategoryName.setOnEditorActionListener(this);
		editNewCategoryName.setSelection(0);

		Button cancel = (Button) addCateView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(this);

		Button okBtn = (Button) addCateView.findViewById(R.id.confirmBtn);
		okBtn.setOnClickListener(this);

		dialog.show();
	}

	/** 完成编辑按钮的回调 */
	public void completeEdit(View view) {
		imageAddPostsCategory.setVisibility(View.VISIBLE);
		editConfirmLayout.setVisibility(View.GONE);
		changePostsCategoryStatus(View.GONE);
		Collections.sort(editableCategoryPostsList);

		if (deletedCateLayout != null) {
			deletedCateLayout.setVisibility(View.VISIBLE);
		}
		if (tempDeleteCategory.size() > 0 || updateCategoryMap.size() > 0) {
			CommonUtil.showCommonProgressDialog(this, handler, "同步数据", true);
			int size = tempDeleteCategory.size();
			Gson gson = new GsonBuilder().create();
			if (size > 0) {
				ArrayList<DelCategory> arrCategoryForDelete = new ArrayList<DelCategory>();
				for (BaseWordPosts delCate : tempDeleteCategory) {
					arrCategoryForDelete.add(new DelCategory(delCate.postsId));
					// Deleted categories are removed from the pending reorders, so they are never
					// also sent as position updates.
					if (updateCategoryMap.containsKey(delCate.postsId)) {
						updateCategoryMap.remove(delCate.postsId);
					}
				}
				// Each end flag is cleared only for a request actually sent; the unsent one stays
				// true, so tabEditCompleteCallback does not wait for it.
				delCateEnd = false;
				ApiClient.updateOrDelCFG(handler, DEL_CATEGORY2, application.staffId, application.areaCode, "android", gson.toJson(arrCategoryForDelete), null, null, null, null, null,
						getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
			}
			if (updateCategoryMap.size() > 0) {
				ArrayList<CategoryContent> arrCategoryForUpdate = new ArrayList<CategoryContent>();
				Set<Long> keys = ((AbstractMap) updateCategoryMap).keySet();
				for (Iterator<Long> i = keys.iterator(); i.hasNext();) {
					long key = i.next();
					arrCategoryForUpdate.add(new CategoryContent(updateCategoryMap.get(key).postsId, updateCategoryMap.get(key).title, updateCategoryMap.get(key).index));
				}
				updateCateEnd = false;
				ApiClient.updateOrDelCFG(handler, UPDATE_CATEGORY2, application.staffId, application.areaCode, "android", null, gson.toJson(arrCategoryForUpdate), null, null, null, null,
						getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
			}
		}
	}

	/**
	 * Builds the add request from the next free cell. With 5 items and mCateCol 4, the location is
	 * "1,1". Before any restore, sortNum is maxIndex + 1 and maxIndex is raised to it, so maxIndex
	 * 7 gives 8. After a restore, sortNum is the list size, 5. An empty list sends location "0,0"
	 * with sortNum 0.
	 */
	private void addNewCategoryPosts(String title) {
		CommonUtil.showCommonProgressDialog(this, handler, "添加分类", false);
		String strCategory = null;

		Gson gson = new GsonBuilder().create();
		int size = editableCategoryPostsList.size();
		if (size > 0) {
			int row = size / mCateCol;
			int col = size % mCateCol;
			int sortNum = size;
			if (!resetSortNumHaveUpdate) {
				sortNum = maxIndex + 1;
				maxIndex = sortNum;
			}
			strCategory = gson.toJson(new AddCategory(title, row + "," + col, sortNum));
		} else {
			strCategory = gson.toJson(new AddCategory(title, "0,0", 0));
		}
		ApiClient.addCategory(handler, ADD_CATEGORY, application.staffId, application.areaCode, "android", strCategory, getString(R.string.DESKCFG_ACTION_ADD_CATEGORY));
	}

	public void tabEditCompleteCallback() {
		// The progress dialog is closed only after both the delete and the update responses have
		// come in; each handler clears its own pending changes on success. Each flag is reset only
		// when its request is actually sent.
		if (delCateEnd && updateCateEnd) {
			CommonUtil.closeCommonProgressDialog();
		}

		// The index of the item flagged isFocusTab becomes currentTabIndex, which the back
		// handlers return to the caller; if several items are flagged, the last one wins.
		for (int i = 0; i < editableCategoryPostsList.size(); i++) {
			BaseWordPosts sortCate = editableCategoryPostsList.get(i);
			if (sortCate.isFocusTab) {
				currentTabIndex = sortCate.index;
			}
			System.out.println("line 842:index=" + sortCate.index + "," + sortCate.funcName + "," + sortCate.isFocusTab);
		}
	}

	/** 初始化分类视图 */
	private void initCategroyPostsLayout(BaseWordPosts sortPosts) {
		// Each item view receives this activity as its long-press and delete listener and is
		// registered under its postsId, which the drag, delete and icon code use to find it.
		WordPostsItemView wordPostsItemView = new WordPostsItemView(EditPostsCategoryActivity.this, sortPosts, 10000, handler);
		View itemView = wordPostsItemView.loadPostsCateStyle(cateEditWidth, cateEditHeight);
		cateViewGroup.addView(itemView);
		tempCategoryList.add(sortPosts);
		tempCategoryMap.put(sortPosts.postsId, itemView);
		wordPostsItemView.setClickLongPostsListener(this);
		wordPostsItemView.setClickDeletePostsListener(this);
	}
	

}
