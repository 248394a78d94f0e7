/*
 * Shows a translucent floating copy of a dragged tile in a WindowManager overlay, moves it with
 * the finger, and on release works out where the tile landed and which server update to send.
 * startDrag must run first: it records the drag mode, the tile view and the overlay's start
 * position, then adds the overlay. actionDown, actionMove and actionUp are fed from a touch
 * handler, and actionUp routes to endGroupDrag, endTempalateDrag or endNormalDrag depending on
 * dragMode and the endDragModeGroup flag. Drop results go back through the callback interfaces,
 * and replies to network requests arrive on the shared Handler under the message codes declared
 * here. Pending group edits live in two maps owned by ITransferData, which are read and written
 * back on each update.
 */
package com.valvalio.ec.unidesk.jt.ui2.logic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.DragPostsView;
import com.valvalio.ec.unidesk.jt.models.http.PostsInst;
import com.valvalio.ec.unidesk.jt.models.http.param.StrInst;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui2.activity.InstTypeListActivity2;
import com.valvalio.ec.unidesk.jt.ui2.widget.CustomViewPager;
import com.valvalio.ec.unidesk.jt.ui2.widget.ElasticScrollView2;
import com.valvalio.ec.unidesk.jt.ui2.widget.ExpansGroupLayout2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.ViewSize;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DragLogic2 {

    public static final String TAG = "DragLogic2";

    /**
     * The DRAG_MODE_* values choose how startDrag offsets the overlay and which end-of-drag path
     * actionUp takes; DRAG_MODE_DEFAULT matches none of those branches.
     */
    public static final int DRAG_MODE_DEFAULT = 0;

    public static final int DRAG_MODE_NORMAL = 1000;

    public static final int DRAG_MODE_CATEGORY = 1001;

    public static final int DRAG_MODE_TEMPLATE = 1002;

    public static final int DRAG_MODE_GROUP = 1003;

    /**
     * ADD_GROUP_INST and the codes below are passed to ApiClient as the Handler message code, so
     * the reply for each request type can be told apart.
     */
    public static final int ADD_GROUP_INST = 20007;

    public static final int UPDATE_INST_CFG = 50003;

    public static final int UPDATE_INST_CFG_FROM_GRP = 60010;

    public static final int UPDATE_INST_CFG_MEM_TO_GRP = 60012;

    public static final int MERGER_BEFORE_SPLIT = 60013;

    /**
     * Request code used when InstTypeListActivity2 is opened for a result from addTemplatePosts.
     */
    static final int INST_TYPE_REQUEST_CODE = 20;

    /**
     * Local reference to ITransferData's map of posts with a pending group change, keyed by
     * postsId; refetched and written back in updatePostsRequest.
     */
    private ConcurrentHashMap<Long, BaseWordPosts> updateGroupIdforDeleteMap;

    /**
     * Local reference to ITransferData's map from postsId to a remembered group id; a dragged
     * posts found here is put back into that group when it leaves an expanded group.
     */
    private ConcurrentHashMap<Long, Long> memoryDragToGroupMap;

    /**
     * Recorded by actionDown; eventX and eventY are set by the caller, and actionMove reads them
     * instead of the MotionEvent, so they must be updated before each actionMove.
     */
    public float touchStartX;

    public float touchStartY;
    public float eventX;
    public float eventY;
    /**
     * Set in actionMove when a group drag crosses the group's edge; it sends actionUp through
     * endGroupDrag and triggers dragOutFromExpansGroup, which clears it again.
     */
    private boolean endDragModeGroup;

    private Activity activity;

    private Context context;

    private CommonApplication application;

    private String staffId;

    private String areaCode;

    private Handler handler;

    private ITransferData transferData;

    private int dragMode = 0;

    /**
     * The tile being dragged; its tag must be a BaseWordPosts. Each action method and both
     * endGroupDrag overloads overwrite it.
     */
    private View dragItemView;

    /**
     * Non-null only between loadDragImageView and an end-of-drag method, which removes it from the
     * window.
     */
    private ImageView dragImageView;

    private WindowManager windowManager;
    /**
     * One LayoutParams instance is reused for every drag; its x and y hold the overlay's current
     * position, which the end methods read to find the drop point.
     */
    private WindowManager.LayoutParams windowParams;

    private int statusBarHeight;
    private int screenHeight;
    /**
     * Pixel sizes copied from ViewSize once in the constructor.
     */
    private int postsHeight;

    private Resources resources;

    /**
     * Categories given to startDrag; indexed by transferData.getCurrentTabIndex() and searched by
     * postsId.
     */
    private ArrayList<BaseWordPosts> postsCategoryList;

    /**
     * True from loadDragImageView until an end method; the end methods report a drop only while it
     * is set.
     */
    private boolean inDragMode;
    /**
     * eventY seen by the previous actionMove, compared with the current one to tell the drag
     * direction for auto-scrolling.
     */
    private int lastY;

    private ViewSize viewSize;

    /**
     * Overlay origin in window coordinates computed by startDrag; updateViewPosition adds the
     * finger's displacement to it.
     */
    private int startX;

    private int startY;


    /**
     * UP is sent when the finger lifts in template mode, ADD just before the add request, and
     * CLEAR with null at the end of every endTempalateDrag that has a drag view.
     */
    public interface EndTemplateDragCallback {

        int END_TEMPLATE_DRAG_UP = 3000;

        int END_TEMPLATE_DRAG_ADD = 3001;

        int END_TEMPLATE_CLEAR = 3002;

        void handleEndTemplateDrag(int what, BaseWordPosts postsObj);

    }


    /**
     * IN reports a drop inside the group (first endGroupDrag overload), OUT follows every
     * updatePostsRequest, and CLEAR ends each endGroupDrag that has a drag view.
     */
    public interface EndGroupDragCallback {

        int END_GROUP_DRAG_IN = 2000;

        int END_GROUP_DRAG_OUT = 2001;

        int END_GROUP_CLEAR = 2003;

        void handleEndGroupDrag(int what, WindowManager.LayoutParams windowParams, BaseWordPosts realPosts);
    }

    /**
     * x and y are the drop point with the status bar offset undone (and the page scroll added for
     * tiles with a parent); CLEAR is always sent last with 0, 0.
     */
    public interface EndNoramlDragCallback {

        int INVALIDATE_CATEGORY = 2000;

        int INVALIDATE_TIME_4 = 2001;

        int INVALIDATE_NORMAL = 2002;

        int INVALIDATE_CLEAR = 2003;

        int INVALIDATE_1X1 = 2004;

        void handleInvalidatePostsData(int what, BaseWordPosts dragPosts, int x, int y);
    }

    /**
     * staffId and areaCode are copied here once; only the UPDATE_INST_CFG_FROM_GRP branch reads
     * them from the application at request time. The application context creates the overlay
     * ImageView and supplies resources.
     */
    public DragLogic2(Activity activity, Handler handler, ITransferData transferData) {

        this.handler = handler;

        this.activity = activity;

        this.context = activity.getApplicationContext();

        this.application = CommonApplication.getInstance();

        this.staffId = application.staffId;

        this.areaCode = application.areaCode;

        this.transferData = transferData;

        this.viewSize = ViewSize.getInstance(activity);

        this.statusBarHeight = viewSize.statusBarHeight;

        this.screenHeight = viewSize.screenHeight;

        this.postsHeight = viewSize.postsHeight;

        this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        this.windowParams = new WindowManager.LayoutParams();

        this.resources = context.getResources();
    }


    /**
     * Converts the tile's stored startX/startY to window coordinates for the overlay. Group mode
     * subtracts only the view's scroll; template and category modes subtract only the status bar;
     * normal mode subtracts both. Example: normal mode, startY 500, status bar 60, scrollY 200
     * gives an overlay y of 240. With any other mode startY keeps its value from the previous
     * drag.
     */
    public void startDrag(ArrayList<BaseWordPosts> postsCategoryList, Bitmap dragBitmap, DragPostsView dragPostsView) {

        this.postsCategoryList = postsCategoryList;

        this.dragItemView = dragPostsView.getDragItemView();

        this.dragMode = dragPostsView.getDragMode();

        BaseWordPosts dragPosts = (BaseWordPosts) dragItemView.getTag();

        startX = dragPosts.startX;

        if (dragMode == DRAG_MODE_GROUP) {

            // Tiles inside a group are shifted right by the group's left padding.
            startX = startX + resources.getDimensionPixelSize(R.dimen.drag_lay_pading_left_2);

            startY = dragPosts.startY - dragPostsView.getScrollY();

        } else if (dragMode == DRAG_MODE_TEMPLATE) {

            startX = addTemplateStartX(startX);

            startY = dragPosts.startY - statusBarHeight;

        } else if (dragMode == DRAG_MODE_CATEGORY) {

            startY = dragPosts.startY - statusBarHeight;

        } else if (dragMode == DRAG_MODE_NORMAL) {

            startY = dragPosts.startY - statusBarHeight - dragPostsView.getScrollY();
        }

        System.out.println("我是被拖拽:" + dragPosts.funcName + ",startX:" + startX + ",startY:" + startY);

        loadDragImageView(dragBitmap);
    }


    /**
     * TOP|LEFT gravity makes x and y offsets from the window's top-left corner. A new ImageView is
     * created on every call, and inDragMode is set only after the overlay is added.
     */
    public void loadDragImageView(Bitmap dragBitmap) {

        windowParams.gravity = Gravity.TOP | Gravity.LEFT;

        windowParams.x = startX;

        windowParams.y = startY;

        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

        // 0.8 alpha keeps the copy translucent, and the TRANSPARENT format keeps the bitmap's own
        // transparency.
        windowParams.alpha = 0.8f;

        windowParams.format = PixelFormat.TRANSPARENT;

        dragImageView = new ImageView(context);

        dragImageView.setImageBitmap(dragBitmap);

        windowManager.addView(dragImageView, windowParams);

        setInDragMode(true);
    }


    /**
     * Moves the overlay by the finger's displacement since the touch began. Example: startX 100,
     * touch began at x 40 and is now at 70, so the overlay x becomes 130.
     */
    public void updateViewPosition(float nowEventX, float nowEventY, float nowTouchStartX, float nowTouchStartY) {

        windowParams.x = (int) (startX + nowEventX - nowTouchStartX);

        windowParams.y = (int) (startY + nowEventY - nowTouchStartY);

        windowManager.updateViewLayout(dragImageView, windowParams);

    }

    /**
     * Template tiles are offset by both the drag-layout left padding and the content margin.
     */
    private int addTemplateStartX(int startX) {

        int left = resources.getDimensionPixelSize(R.dimen.drag_lay_pading_left_2);

        int startPadding = resources.getDimensionPixelSize(R.dimen.posts_content_margin_left_top);

        return startX + left + startPadding;
    }

    /**
     * Removes the overlay, makes the tile visible again and, if a drag was active, reports IN with
     * the overlay position or performs the drag-out; CLEAR follows whenever a view is given.
     * actionUp uses the other overload.
     */
    public void endGroupDrag(int dragMode, int scrollY, View dragItemView, EndGroupDragCallback endGroupDragCallback) {

        // The overlay is removed first, so it disappears even when no drag view is given.
        if (dragImageView != null) {

            windowManager.removeView(dragImageView);

            dragImageView = null;
        }

        if (dragItemView != null) {

            dragItemView.setVisibility(View.VISIBLE);

            BaseWordPosts dragPosts = (BaseWordPosts) dragItemView.getTag();

            if (inDragMode) {

                if (dragMode == DRAG_MODE_GROUP) {

                    endGroupDragCallback.handleEndGroupDrag(EndGroupDragCallback.END_GROUP_DRAG_IN, windowParams, dragPosts);

                } else if (endDragModeGroup) {

                    setEndDragModeGroup(false);

                    dragOutFromExpansGroup(dragPosts, endGroupDragCallback);
                }
            }

            endGroupDragCallback.handleEndGroupDrag(EndGroupDragCallback.END_GROUP_CLEAR, windowParams, dragPosts);
        }

        this.dragItemView = dragItemView;

        setInDragMode(false);
    }


    /**
     * For a drop inside the group, invalidatePosts receives a y in group content coordinates: the
     * overlay y plus the group's scroll. Example: overlay y 300 and group scrollY 150 give 450.
     */
    public void endGroupDrag(int dragMode, ExpansGroupLayout2 expansGroupLayout2,
                             View dragItemView, EndGroupDragCallback endGroupDragCallback) {

        if (dragImageView != null) {

            windowManager.removeView(dragImageView);

            dragImageView = null;
        }

        if (dragItemView != null) {

            dragItemView.setVisibility(View.VISIBLE);

            BaseWordPosts dragPosts = (BaseWordPosts) dragItemView.getTag();

            if (inDragMode) {

                if (dragMode == DRAG_MODE_GROUP) {

                    expansGroupLayout2.invalidatePosts(dragPosts, windowParams.x,
                            windowParams.y + expansGroupLayout2.scrollView.getScrollY());

                } else if (endDragModeGroup) {

                    setEndDragModeGroup(false);

                    dragOutFromExpansGroup(dragPosts, endGroupDragCallback);
                }
            }

            endGroupDragCallback.handleEndGroupDrag(EndGroupDragCallback.END_GROUP_CLEAR, windowParams, dragPosts);
        }

        this.dragItemView = dragItemView;

        setInDragMode(false);
    }


    /**
     * If a drag is active, the dragged template tile is offered to the current tab's category
     * through addTemplatePosts; CLEAR is reported whenever a drag view exists.
     */
    public void endTempalateDrag(BaseWordPosts categoryPosts, int scrollY, EndTemplateDragCallback endTemplateDragCallback) {

        if (dragImageView != null) {

            windowManager.removeView(dragImageView);

            dragImageView = null;
        }

        if (dragItemView != null) {

            if (inDragMode) {

                BaseWordPosts dragPosts = (BaseWordPosts) dragItemView.getTag();

                addTemplatePosts(endTemplateDragCallback, categoryPosts, dragPosts);
            }

            endTemplateDragCallback.handleEndTemplateDrag(EndTemplateDragCallback.END_TEMPLATE_CLEAR, null);
        }

        setInDragMode(false);
    }


    /**
     * Reverses startDrag's offset: the drop y is the overlay y plus the status bar, plus the page
     * scroll for tiles that have a parent. Example: overlay y 240, status bar 60, scroll 200 gives
     * 500, the startY from the startDrag example. Tiles with showSize "11" take INVALIDATE_1X1,
     * time 4 takes INVALIDATE_TIME_4, other parented tiles take INVALIDATE_NORMAL, and parentId <=
     * 0 takes INVALIDATE_CATEGORY with no scroll added.
     */
    public void endNormalDrag(EndNoramlDragCallback endNoramlDragCallback, int scrollY) {

        if (dragImageView != null) {

            windowManager.removeView(dragImageView);

            dragImageView = null;
        }

        if (dragItemView != null) {

            // groupScrollY equals scrollY only for time-4 tiles and is read only in that branch.
            int groupScrollY = 0;

            BaseWordPosts dragPosts = (BaseWordPosts) dragItemView.getTag();

            if (dragPosts.time == 4) {

                groupScrollY = scrollY;
            }

            // The tile is shown again before any callback, whether or not a drop is reported.
            dragItemView.setVisibility(View.VISIBLE);

            if (inDragMode) {

                if (dragPosts.parentId > 0) {

                    if ("11".equals(dragPosts.showSize)) {

                        int x = windowParams.x;

                        int y = windowParams.y + statusBarHeight + scrollY;

                        endNoramlDragCallback.handleInvalidatePostsData(EndNoramlDragCallback.INVALIDATE_1X1, dragPosts, x, y);

                    } else if (dragPosts.time == 4) {

                        int x = windowParams.x;

                        int y = windowParams.y + statusBarHeight + groupScrollY;

                        endNoramlDragCallback.handleInvalidatePostsData(EndNoramlDragCallback.INVALIDATE_TIME_4, dragPosts, x, y);

                    } else {

                        int x = windowParams.x;

                        int y = windowParams.y + statusBarHeight + scrollY;

                        endNoramlDragCallback.handleInvalidatePostsData(EndNoramlDragCallback.INVALIDATE_NORMAL, dragPosts, x, y);
                    }

                } else {

                    int x = windowParams.x;

                    int y = windowParams.y + statusBarHeight;

                    endNoramlDragCallback.handleInvalidatePostsData(EndNoramlDragCallback.INVALIDATE_CATEGORY, dragPosts, x, y);
                }
            }

            endNoramlDragCallback.handleInvalidatePostsData(EndNoramlDragCallback.INVALIDATE_CLEAR, dragPosts, 0, 0);
        }

        setInDragMode(false);
    }


    /**
     * Resets the tile's grid position to zero, then works on the current tab's category; recommend
     * categories and a null entry get no request. With several instance types the choice goes to
     * InstTypeListActivity2 with the tile and category in the bundle; otherwise the add request
     * goes out directly.
     */
    private void addTemplatePosts(EndTemplateDragCallback endTemplateDragCallback, BaseWordPosts categoryPosts, BaseWordPosts dragPosts) {

        dragPosts.col = 0;
        dragPosts.row = 0;
        dragPosts.index = 0;

        // get throws if the current tab index is outside the list.
        final BaseWordPosts parentCate = postsCategoryList.get(transferData.getCurrentTabIndex());
        if (parentCate != null && !parentCate.isRecommend) {

            // Several instance types: let the user pick one first
            if (dragPosts.reInstType != null && dragPosts.reInstType.size() > 1) {

                Bundle bundle = new Bundle();

                bundle.putSerializable("new_posts", dragPosts);

                bundle.putSerializable("posts_cate", parentCate);

                CommonUtil.jumpToPage(activity, InstTypeListActivity2.class, bundle, true, INST_TYPE_REQUEST_CODE, false);

            } else {

                sendAddPostsRequest(endTemplateDragCallback, dragPosts, parentCate);
            }
        }
    }

    /**
     * Reports ADD first, then shows a progress dialog and sends the add request; the reply arrives
     * on the handler as ADD_GROUP_INST.
     */
    private void sendAddPostsRequest(EndTemplateDragCallback endTemplateDragCallback, BaseWordPosts dragPosts, BaseWordPosts parentCate) {

        endTemplateDragCallback.handleEndTemplateDrag(EndTemplateDragCallback.END_TEMPLATE_DRAG_ADD, dragPosts);

        CommonUtil.showCommonProgressDialog(activity, handler, "添加磁贴", true);

        Gson gson = new GsonBuilder().create();

        // The category JSON is built by hand from id, index and title.
        String strCategory = "{\"categoryId\"" + ":" + parentCate.postsId + "," +
                "\"sortNum\":" + parentCate.index +
                ",\"categoryName\":\"" + parentCate.title + "\"}";

        // The instance fields are serialized with Gson; the two empty strings fill positional
        // constructor arguments.
        StrInst inst = new StrInst(dragPosts.realShowSize, dragPosts.clickUrl, dragPosts.serviceCode,
                dragPosts.bgColor, dragPosts.funcId, "", "", dragPosts.index, dragPosts.defShowUrl,
                dragPosts.insttypeId, dragPosts.clientUri, dragPosts.bindAccountServiceCode,
                dragPosts.appDownloadAddress);

        // A fixed group object whose fields are all empty strings.
        String strGroup = "{\"\":\"" + "\"" + "," + "\"sortNum\":\"" + "\"" + "," + "\"groupDesc\":\"" + "\"" + "," + "\"groupName\"" + ":" + "\"" + "\"" + "}";

        ApiClient.addGroupInst(handler, ADD_GROUP_INST, staffId, "android", areaCode, strCategory, gson.toJson(inst), strGroup,
                context.getString(R.string.DESKCFG_ACTION_ADD_GROUP_INST));

    }

    /**
     * Resets the tile's position and finds its category by parentId. If none is found or it is a
     * recommend category, no request and no OUT callback follow. Otherwise a remembered group id
     * makes it MEM_TO_GRP, any pending group changes make it MERGER_BEFORE_SPLIT, and else a plain
     * update with groupId 0.
     */
    private void dragOutFromExpansGroup(BaseWordPosts dragPosts, EndGroupDragCallback endGroupDragCallback) {

        dragPosts.col = 0;
        dragPosts.row = 0;
        dragPosts.index = 0;
        dragPosts.postsIndex = 0;

        BaseWordPosts parentCate = null;

        for (BaseWordPosts categoryPosts : postsCategoryList) {

            if (categoryPosts.postsId == dragPosts.parentId) {

                if (!categoryPosts.isRecommend) {

                    parentCate = categoryPosts;
                }

                // The loop stops at the first matching id even for a recommend category, leaving
                // parentCate null.
                break;
            }
        }


        if (parentCate != null) {

            memoryDragToGroupMap = transferData.getMemoryDragToGroupMap();

            updateGroupIdforDeleteMap = transferData.getUpdateGroupIdMapforDelete();

            if (memoryDragToGroupMap.containsKey(dragPosts.postsId)) {

                dragPosts.parentId = parentCate.postsId;

                dragPosts.groupId = memoryDragToGroupMap.get(dragPosts.postsId);

                updatePostsRequest(UPDATE_INST_CFG_MEM_TO_GRP, parentCate, dragPosts, endGroupDragCallback);

            } else if (updateGroupIdforDeleteMap.size() > 0) {

                dragPosts.parentId = parentCate.postsId;

                dragPosts.groupId = 0;

                dragPosts.parentObj = parentCate;

                updatePostsRequest(MERGER_BEFORE_SPLIT, parentCate, dragPosts, endGroupDragCallback);

            } else {

                dragPosts.parentId = parentCate.postsId;

                dragPosts.groupId = 0;

                updatePostsRequest(UPDATE_INST_CFG, parentCate, dragPosts, endGroupDragCallback);
            }
        }

    }


    /**
     * Removes the dragged tile from the pending map first, then sends a request whose reply code
     * equals updateType. Each type places its JSON list in a different argument of updateOrDelCFG.
     * An unknown type sends nothing, but the dialog, the map write-back and OUT still happen.
     */
    public void updatePostsRequest(int updateType, BaseWordPosts parentCate, BaseWordPosts dragPosts, EndGroupDragCallback endGroupDragCallback) {

        memoryDragToGroupMap = transferData.getMemoryDragToGroupMap();

        updateGroupIdforDeleteMap = transferData.getUpdateGroupIdMapforDelete();

        updateGroupIdforDeleteMap.remove(dragPosts.postsId);

        CommonUtil.showCommonProgressDialog(activity, handler, "更新磁贴", false);

        Gson gson = new GsonBuilder().create();

        ArrayList<PostsInst> postsInstList = new ArrayList<PostsInst>();

        if (updateType == UPDATE_INST_CFG_MEM_TO_GRP) {

            postsInstList.add(new PostsInst(dragPosts.postsId, dragPosts.groupId, 0, dragPosts.parentId));

            ApiClient.updateOrDelCFG(handler, UPDATE_INST_CFG_MEM_TO_GRP, staffId, areaCode, "android",
                    null, null, null, gson.toJson(postsInstList), null, null, context.getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));

            // The remembered group applies once; the whole map is emptied after use.
            memoryDragToGroupMap.clear();

        } else if (updateType == MERGER_BEFORE_SPLIT) {

            // Sends every entry still pending, each with its own postsIndex; the dragged tile was
            // removed earlier and is not in this list.
            Set<Long> keys = updateGroupIdforDeleteMap.keySet();

            for (Iterator<Long> it = keys.iterator(); it.hasNext(); ) {

                long key = it.next();

                postsInstList.add(new PostsInst(updateGroupIdforDeleteMap.get(key).postsId,
                        updateGroupIdforDeleteMap.get(key).groupId,
                        updateGroupIdforDeleteMap.get(key).postsIndex,
                        updateGroupIdforDeleteMap.get(key).parentId)
                );
            }

            ApiClient.updateOrDelCFG(handler, MERGER_BEFORE_SPLIT, staffId, areaCode, "android", null, null, null,
                    null, null, gson.toJson(postsInstList),
                    context.getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));

        } else if (updateType == UPDATE_INST_CFG) {

            postsInstList.add(new PostsInst(dragPosts.postsId, dragPosts.groupId, 0, dragPosts.parentId));

            ApiClient.updateOrDelCFG(handler, UPDATE_INST_CFG, staffId, areaCode, "android", null, null, null,
                    gson.toJson(postsInstList), null, null, context.getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));

        } else if (updateType == UPDATE_INST_CFG_FROM_GRP) {

            postsInstList.add(new PostsInst(dragPosts.postsId, dragPosts.groupId, 0, dragPosts.parentId));

            // Reads staffId and areaCode from the application at call time instead of the copies
            // made in the constructor.
            ApiClient.updateOrDelCFG(handler, UPDATE_INST_CFG_FROM_GRP, application.staffId,
                    application.areaCode, "android", null, null, null,
                    gson.toJson(postsInstList), null, null, context.getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
        }

        // Writes both maps back so ITransferData holds the state changed above.
        transferData.setMemoryDragToGroupMap(memoryDragToGroupMap);

        transferData.setUpdateGroupIdMapforDelete(updateGroupIdforDeleteMap);

        endGroupDragCallback.handleEndGroupDrag(EndGroupDragCallback.END_GROUP_DRAG_OUT, windowParams, dragPosts);
    }


    /**
     * Records where the touch began and stops the page scroll view, the view pager (time-4 tiles
     * only) and, in group mode, the group's scroll view from intercepting later moves. In group
     * mode expansGroupLayout2 must not be null.
     */
    public void actionDown(MotionEvent event, View dragItemView, ElasticScrollView2 currentPageScroll, ExpansGroupLayout2 expansGroupLayout2) {

        this.touchStartX = event.getX();

        this.touchStartY = event.getY();

        this.dragItemView = dragItemView;

        if (Build.VERSION.SDK_INT >= 11) {

            if (currentPageScroll != null) {

                currentPageScroll.requestDisallowInterceptTouchEvent(true);
            }

            requestDisPagerScroll(true, transferData != null ? transferData.getCustomViewPager() : null);

            if (dragMode == DRAG_MODE_GROUP) {

                expansGroupLayout2.scrollView.requestDisallowInterceptTouchEvent(true);
            }
        }

    }


    /**
     * Does nothing until startDrag has created the overlay; uses the eventX/eventY fields rather
     * than the event.
     */
    public void actionMove(MotionEvent event, View dragItemView, ElasticScrollView2 currentPageScroll, ExpansGroupLayout2 expansGroupLayout2) {

        this.dragItemView = dragItemView;

        if (dragImageView != null) {

            if (dragMode == DRAG_MODE_GROUP) {

                expansGroupLayout2.scrollView.requestDisallowInterceptTouchEvent(true);

                // Auto-scroll the group when dragging near its bottom or top edge
                if (lastY > screenHeight - DensityUtil.dip2px(context, 120) - DensityUtil.dip2px(context, 100)
                        && eventY > lastY) {
                    expansGroupLayout2.scrollView.scrollBy(0, 50);

                } else if (lastY < DensityUtil.dip2px(context, 120) + DensityUtil.dip2px(context, 100)
                        && eventY < lastY) {
                    expansGroupLayout2.scrollView.scrollBy(0, -50);
                }

                final int dimenY = DensityUtil.dip2px(context, 50);

                // Dragged beyond the group bounds: take the posts out of the group
                if (windowParams.y < dimenY ||
                        windowParams.y + postsHeight * 2 > screenHeight - dimenY) {

                    expansGroupLayout2.delPosts(dragItemView);

                    expansGroupLayout2.callback.exitExpansGroup(expansGroupLayout2.groupInsData);

                    setEndDragModeGroup(true);
                }

            } else {

                if (currentPageScroll != null) {

                    currentPageScroll.requestDisallowInterceptTouchEvent(true);
                }

                requestDisPagerScroll(true, transferData != null ? transferData.getCustomViewPager() : null);
            }

            // Updated after the checks so the next move compares against this one.
            lastY = (int) eventY;

            updateViewPosition(eventX, eventY, touchStartX, touchStartY);
        }

    }

    /**
     * Releases the pager lock, then ends the drag: the group path if in group mode or the tile
     * left a group, the template path (mode reset to NORMAL and UP reported first), or the normal
     * path. A null page scroll counts as scroll 0; a null view leaves every field and the overlay
     * unchanged.
     */
    public void actionUp(View dragItemView, ElasticScrollView2 currentPageScroll, ExpansGroupLayout2 expansGroupLayout2,
                         EndGroupDragCallback endGroupDragCallback, EndNoramlDragCallback endNoramlDragCallback,
                         EndTemplateDragCallback endTemplateDragCallback) {

        this.dragItemView = dragItemView;

        if (dragItemView != null) {

            if (currentPageScroll != null) {

                currentPageScroll.setVerticalFadingEdgeEnabled(false);
            }

            requestDisPagerScroll(false, transferData != null ? transferData.getCustomViewPager() : null);

            if (dragMode == DRAG_MODE_GROUP || endDragModeGroup) {

                if (dragMode == DRAG_MODE_GROUP) {

                    expansGroupLayout2.scrollView.setVerticalFadingEdgeEnabled(false);
                }

                endGroupDrag(dragMode, expansGroupLayout2, dragItemView, endGroupDragCallback);

            } else {

                if (dragMode == DRAG_MODE_TEMPLATE) {

                    dragMode = DRAG_MODE_NORMAL;

                    endTemplateDragCallback.handleEndTemplateDrag(EndTemplateDragCallback.END_TEMPLATE_DRAG_UP, null);

                    BaseWordPosts categoryPosts = postsCategoryList.get(transferData.getCurrentTabIndex());

                    endTempalateDrag(categoryPosts, currentPageScroll == null ? 0 : currentPageScroll.getScrollY(), endTemplateDragCallback);

                } else {

                    endNormalDrag(endNoramlDragCallback, currentPageScroll == null ? 0 : currentPageScroll.getScrollY());
                }
            }
        }
    }

    /**
     * Only tiles with time == 4 lock or unlock the pager; nothing happens without a drag view and
     * a pager.
     */
    private void requestDisPagerScroll(boolean disScroll, CustomViewPager customViewPager) {

        if (dragItemView != null && customViewPager != null) {

            BaseWordPosts dragPosts = (BaseWordPosts) dragItemView.getTag();

            if (dragPosts.time == 4 && customViewPager != null) {

                customViewPager.disScroll(disScroll);
            }
        }
    }


    /**
     * Read and written by the callers to check or reset the drag state between gestures.
     */
    public boolean isInDragMode() {
        return inDragMode;
    }

    public void setInDragMode(boolean inDragMode) {
        this.inDragMode = inDragMode;
    }

    public boolean isEndDragModeGroup() {
        return endDragModeGroup;
    }

    public void setEndDragModeGroup(boolean endDragModeGroup) {
        this.endDragModeGroup = endDragModeGroup;
    }

    public int getDragMode() {
        return dragMode;
    }

    public void setDragMode(int dragMode) {
        this.dragMode = dragMode;
    }
}
