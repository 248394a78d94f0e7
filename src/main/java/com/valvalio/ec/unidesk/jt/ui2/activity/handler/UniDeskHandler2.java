/*
 * Applies the replies of the desktop's network requests to the shared state of UniDeskActivity2:
 * it rebuilds the category, tile and group maps, writes live counts and task rows into tile views,
 * and moves multi-step edits on to their next request. Startup runs as a batch: GET_UNAME stores
 * the user name, sets maxInitReqCount to 2 and sends the requests, and the GET_All_POSTS and
 * QUERY_PUSH_POSTS replies each increment initReqCount under syncObject. Whichever of those two
 * replies is counted last closes the progress dialog and calls initWorkspace. Edit replies set a
 * per-request End flag under the same lock and call editCompleted, while the group-move cases
 * chain the next request from the reply to the previous one. The fill methods find a tile's view
 * by instance ID in postsLayoutMap, or in expansLayout for tiles inside an open group, and then
 * stop that tile's loading animation.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.handler;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.GetNtNum;
import com.valvalio.ec.unidesk.jt.models.desktop.Mails;
import com.valvalio.ec.unidesk.jt.models.desktop.WeAgentTaskNum;
import com.valvalio.ec.unidesk.jt.models.http.AddPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.CategoryContent;
import com.valvalio.ec.unidesk.jt.models.http.GetAllPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.GetPushPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.Horizonline4GResult;
import com.valvalio.ec.unidesk.jt.models.http.PageContent;
import com.valvalio.ec.unidesk.jt.models.http.PostsGroup;
import com.valvalio.ec.unidesk.jt.models.http.PostsInst;
import com.valvalio.ec.unidesk.jt.models.http.QueryTaskListResult;
import com.valvalio.ec.unidesk.jt.models.http.ReturnValue;
import com.valvalio.ec.unidesk.jt.models.http.SearchTemplatesResult;
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.models.http.TaskEle;
import com.valvalio.ec.unidesk.jt.models.http.TemplateType;
import com.valvalio.ec.unidesk.jt.models.http.TemplateTypeResult;
import com.valvalio.ec.unidesk.jt.models.http.UnameResult;
import com.valvalio.ec.unidesk.jt.models.http.Verline4GResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DateUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A handler that reads and writes the activity's public maps, flags and views directly, so the
 * cases depend on the activity having prepared those fields before the matching request was sent.
 */
public class UniDeskHandler2 extends CommonHandler2 {
	/**
	 * Tag passed to Log.d and Log.e for the success and failure lines of the edit replies.
	 */
	public static final String TAG = "UniDeskHandler2";
	/**
	 * The activity whose collections and views the cases change; the one-argument constructor sets
	 * it.
	 */
	private UniDeskActivity2 act;
	/**
	 * Lock shared by the init responses (GET_All_POSTS, QUERY_PUSH_POSTS) and the edit-completion responses.
	 * initReqCount and the per-request "End" flags are only changed while holding it, so each
	 * editCompleted call sees a consistent set of flags.
	 */
	private Object syncObject = new Object();
	
	/**
	 * Leaves act unset; the cases that touch the activity need the other constructor.
	 */
	public UniDeskHandler2() {

	}

	/**
	 * Hands the activity to CommonHandler2 and keeps a typed reference so the cases can reach
	 * UniDeskActivity2's own fields.
	 */
	public UniDeskHandler2(UniDeskActivity2 act) {
		super(act);
		this.act = act;
	}

	@Override
	public void handleMessage(Message msg) {
		// The base handler sees every message before the switch runs.
		super.handleMessage(msg);
		// Message.getData returns an empty Bundle when none was attached, so it is the
		// containsKey("instId") checks below that skip replies without a tile ID.
		Bundle data = msg.getData();
		switch (msg.what) {
		// Generic failure reply: onReceiveData ends the refresh state first, then the text under
		// "errorMsg" is shown to the user.
		case 0:
			act.onReceiveData();

			CommonUtil.showMessage(act ,
					data.getString("errorMsg"));
			break;
		// obj is the tile view that the bottom menu removes.
		case UniDeskActivity2.DEL_POSTS:
			act.mBottomMenuView.deletePosts((View) msg.obj);
			break;
		case UniDeskActivity2.GET_All_POSTS:
			// This early exit comes before initReqCount is incremented, so a reply failing this
			// way is not counted toward the startup batch of two.
			if(msg.arg1 == -1) {
				CommonUtil.showMessage(act, msg.obj.toString());
				break;
			}
			GetAllPostsResult allPostsResult = (GetAllPostsResult)msg
					.obj;
			synchronized (syncObject) {
				// Counts responses to the startup batch, which GET_UNAME sets to maxInitReqCount = 2:
				// this request plus the push query QUERY_PUSH_POSTS. The counter is incremented even when
				// sucess is false. A failed response therefore still counts toward the total, but
				// the workspace is only built on a successful one.
				act.initReqCount++;
				if(allPostsResult.sucess) {
					// Only the first response of a batch clears the shared group and access maps.
					// QUERY_PUSH_POSTS fills the same maps, so clearing them on the second response would
					// wipe what the first one added.
					if (act.initReqCount == 1)
					{
						act.mGroupListMap.clear();
						CommonApplication.getInstance().accessAppsMap.clear();
					}
					
					// Refreshes the "last updated" text of the current page's pull-to-refresh
					// view, if a page is showing.
					if(act.currentPageScroll != null) {
						act.currentPageScroll.setLastUpdatedText();
					}
					
					// Every layout map and every queue of pending edits is emptied before
					// rebuilding, so edits still queued in delInsts, updatePostsMap and the other
					// maps are dropped by a reload.
					act.mPostsCate.clear();
					act.uneditableCates.clear();
					act.cateLayoutMap.clear();
					act.mPostsMap.clear();
					act.postsLayoutMap.clear();
					act.mGroupLayoutMap.clear();
					act.batchChoosePostsViewMap.clear();
					act.delGroupIdsMap.clear(); 
					act.updateGroupIdMapforDel.clear();
					act.updatePostsForCateMap.clear();
					act.updatePostsMap.clear();
					act.delInsts.clear();
					
					// An empty page still counts toward the batch; if it is the last reply, the
					// workspace is built with no categories.
					if(allPostsResult.resultObj == null || allPostsResult.resultObj.size() < 1) {
						if (act.initReqCount >= act.maxInitReqCount)
						{
							CommonUtil.closeCommonProgressDialog();
							act.initReqCount=0;
							act.initWorkspace();
						}
						break;
					}
					
					// Only the first PageContent of the list is used; any further pages in
					// resultObj are ignored.
					PageContent pContent = allPostsResult.resultObj.get(0);	
					
					// The page ID is kept on the application singleton, where code outside this
					// handler can read it.
					CommonApplication.getInstance().pId = pContent.pId;
					
					// The role list is replaced as a whole, and a null roleInfos leaves it empty.
					act.application.roleList.clear();
					if(pContent.roleInfos != null) {
						act.application.roleList.addAll(pContent.roleInfos);
					}
					
					if(pContent.categoryList != null) {
						for(CategoryContent cateContent : pContent.categoryList) {
							// A category with a negative sortNum is skipped together with all of
							// its groups and tiles.
							if(cateContent.sortNum < 0)
								continue;
							
							// iosLocation has the form "row,col": "2,3" gives rowIndex 2 and
							// colIndex 3, a null value or one without a comma keeps 0,0, and a
							// non-numeric part makes parseInt throw NumberFormatException.
							int rowIndex = 0;
							int colIndex = 0;
							String location = cateContent.iosLocation;								
							if(location != null && location.contains(",")) {
								rowIndex = Integer.parseInt(location.split(",")[0]);
								colIndex = Integer.parseInt(location.split(",")[1]);
							}
							
							//Cate
							BaseWordPosts cate = 
								new BaseWordPosts(0, 1, colIndex,
									  rowIndex, cateContent.sortNum ,"", 0, cateContent.categoryName, 
									  cateContent.categoryDesc,cateContent.categoryId);
							// categoryDefaultId is set after construction because the constructor
							// call does not take it.
							cate.categoryDefaultId = cateContent.categoryDefaultId;
							cate.isEditable = true;
							act.mPostsCate.add(cate);
							
							if(cateContent.groupList != null) {
								for(PostsGroup group : cateContent.groupList) {
									// A group without tiles adds nothing, and the category's key
									// in mPostsMap is only created when some group has tiles, so
									// mPostsMap.get returns null for a category that has none.
									if(group.funcTmpInstList == null || group.funcTmpInstList.size() < 1)
										continue;
									
									//Posts
									if(!act.mPostsMap.containsKey(cateContent.categoryId)) {
										act.mPostsMap.put(cateContent.categoryId, new ArrayList<BaseWordPosts>());
									}
									
									ArrayList<BaseWordPosts> postsList = act.mPostsMap.get(cateContent.categoryId);
									
									// instIndex numbers the tiles within one group; only the tile
									// at index 0 enters the category's list, so a group shows on
									// the page through its first tile.
									int instIndex = 0;
									for(PostsInst inst : group.funcTmpInstList) {
										int rowIndex2 = 0;
										int colIndex2 = 0;														
										String location2 = inst.iosLocation;								
										if(location2 != null && location2.contains(",")) {
											rowIndex2 = Integer.parseInt(location2.split(",")[0]);
											colIndex2 = Integer.parseInt(location2.split(",")[1]);
										}
										// The server's size is saved before it is rewritten. Note
										// that the rewrite changes funcTmp inside the reply object
										// itself.
										String realShowSize = inst.funcTmp.showSize; 
										//尺寸22按41显示，原尺寸保留在realShowSize中
										if("22".equals(inst.funcTmp.showSize)) {
											inst.funcTmp.showSize = "41";
										}
										
										// The tile is built from the parsed position, the group
										// and instance sort numbers, and the template fields, with
										// the icon name formed as funcId + ".png"; the blocks
										// below then overwrite some of these fields.
										BaseWordPosts postsTmp =
											new BaseWordPosts(0, 1, colIndex2,
												rowIndex2, group.sortNum, inst.sortNum, inst.funcTmp.bgColor,
												0, inst.funcTmp.funcName, "", inst.instId,
												inst.funcTmp.paramFormat, inst.funcTmp.clickUrl, inst.funcTmp.funcId + ".png",
												inst.funcTmp.defShowUrl, inst.funcTmp.funcId,inst.funcTmp.showSize,realShowSize, 
												inst.serviceCode,group.groupId, null, null,
												inst.funcTmp.clientUri,inst.funcTmp.funcName, inst.funcTmp.bindAccountServiceCode,inst.funcTmp.appDownloadAddressAndroid,null);
										
										// Title precedence: funcName from the constructor, then
										// instName if it is non-empty, then
										// desktopInstType.insttypeName if that is non-empty; the
										// last non-empty value wins.
										if(!StringUtils.isEmpty(inst.instName)){
											postsTmp.title = inst.instName;
										}
										// An instance-level size overrides the template's size
										// with the same mapping: inst.showSize "22" gives showSize
										// "41" and realShowSize "22", while "12" would give "12"
										// for both.
										if(!StringUtils.isEmpty(inst.showSize)){
											realShowSize = inst.showSize;
											if("22".equals(inst.showSize)) {
												inst.showSize = "41";
											}
											postsTmp.showSize = inst.showSize;
											postsTmp.realShowSize = realShowSize;
										}
										// Each non-empty field of desktopInstType replaces the
										// value set earlier, and empty or null fields keep it.
										if (inst.desktopInstType!=null){
											if(!StringUtils.isEmpty(inst.desktopInstType.insttypeName)){
												postsTmp.title = inst.desktopInstType.insttypeName;
											}
											
											if(!StringUtils.isEmpty(inst.desktopInstType.serviceCode)){
												postsTmp.serviceCode = inst.desktopInstType.serviceCode;
											}
											if(!StringUtils.isEmpty(inst.desktopInstType.clickUrl)){
												postsTmp.clickUrl = inst.desktopInstType.clickUrl;
											}
											if(!StringUtils.isEmpty(inst.desktopInstType.insttypeId)){
												postsTmp.insttypeId = inst.desktopInstType.insttypeId;
											}
											if(!StringUtils.isEmpty(inst.desktopInstType.serviceParam)){
												postsTmp.serviceParam = inst.desktopInstType.serviceParam;
											}
											
										}
										// For a group's first tile, the accessAppsMap entry is
										// keyed by clientUri and is only added when
										// bindAccountServiceCode is non-empty and the key is new,
										// so the first tile seen for a clientUri keeps the entry.
										if (instIndex == 0){
											postsList.add(postsTmp);
											if(!StringUtils.isEmpty(postsTmp.bindAccountServiceCode) && !CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.clientUri)){
												CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
											}
										}
										
										// Tiles whose time equals 4 are also collected per groupId
										// in mGroupListMap, in the order the server sent them, and
										// that includes the first tile, which is in the category
										// list as well.
										if(postsTmp.time == 4){
											
											if(!act.mGroupListMap.containsKey(group.groupId)){
												act.mGroupListMap.put(group.groupId, new ArrayList<BaseWordPosts>());
											}
											
											act.mGroupListMap.get(group.groupId).add(postsTmp);
											// Only tiles with a non-empty clientUri are registered
											// here.
											if(!StringUtils.isEmpty(postsTmp.clientUri)){
												if(!CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.bindAccountServiceCode)){
													CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
												}
											}
											
										}
										++instIndex;
									}
								}
							}
						}
						
						// After all categories are built, the non-editable ones are copied to
						// uneditableCates, and mPostsCate is then sorted by BaseWordPosts' natural
						// order before the workspace is built.
						for(BaseWordPosts post : act.mPostsCate) {
							if(!post.isEditable) {
								act.uneditableCates.add(post);
							}
						}
						
						//排序
						Collections.sort(act.mPostsCate);
						
						// The last response of the batch closes the dialog, resets the counter for
						// the next batch and builds the workspace. Whichever of GET_All_POSTS or QUERY_PUSH_POSTS
						// arrives second does this.
						if (act.initReqCount >= act.maxInitReqCount)
						{
							//请求结束关闭遮罩层
							CommonUtil.closeCommonProgressDialog();
							act.initReqCount=0;
							act.initWorkspace();
						}
					}
				} else if (act.initReqCount >= act.maxInitReqCount) {
					CommonUtil.closeCommonProgressDialog();
					act.initReqCount=0;
				}
			}
			break;
		case UniDeskActivity2.QUERY_TODO_NUM:
			// The bundle's instId names the tile that asked. An empty totalCount skips the update,
			// so that tile's loading animation keeps running.
			if(data != null && data.containsKey("instId")) {
				QueryTaskListResult taskListResult = (QueryTaskListResult)msg.obj;
				if(taskListResult != null && !StringUtils.isEmpty(taskListResult.totalCount)) {
					long instId = data.getLong("instId");
					fillTodoNum(taskListResult, instId);
				}
			}			
			
			break;
			
		case UniDeskActivity2.QUERY_NT_NUM:
			// Same pattern for the count reply: the tile is updated only when count is non-empty.
			if (data != null && data.containsKey("instId")){				
				GetNtNum result_ntnum = (GetNtNum) msg.obj;
				if(result_ntnum != null && !StringUtils.isEmpty(result_ntnum.count)) {
					long _instId = data.getLong("instId");
					fillNtNum(result_ntnum, _instId);					
				}
			}
			break;
		case UniDeskActivity2.QUERY_MSG_NUM:
			// No emptiness check here, because fillMsgNum itself skips a null result or a null
			// returnValue.
			if (data != null && data.containsKey("instId")){				
				ReturnValue resultValue = (ReturnValue) msg.obj;
				long _instId = data.getLong("instId");
				fillMsgNum(resultValue, _instId);					
			}	
			break;
		case UniDeskActivity2.DEL_INST:
			// delInsts is emptied only on success, so failed deletions stay queued. delInstEnd is
			// set in both cases, so editCompleted can tell that this request has returned.
			SimpleResult deleteInstResult = (SimpleResult) msg.obj;
			synchronized (syncObject) {
				if(deleteInstResult.sucess) {
					act.delInsts.clear();
					Log.d(TAG, "磁贴删除成功");
				}
				else {
					Log.e(TAG, "磁贴删除失败");
				}
				act.delInstEnd = true;
				act.editCompleted();
			}
			break;
		case UniDeskActivity2.UPDATE_INST_INSIDE:
			// On success the queued position changes in updatePostsMap are dropped, because the
			// server has stored them; on failure they stay queued.
			SimpleResult updateInstInsideResult = (SimpleResult) msg.obj;
			synchronized (syncObject) {
				if(updateInstInsideResult.sucess) {
					act.updatePostsMap.clear();
					Log.d(TAG, "磁贴组位置更新成功");
				}
				else {
					Log.e(TAG, "磁贴组位置更新失败");
				}
				act.updateInstInEnd = true;
				act.editCompleted();
			}
			break;
		case UniDeskActivity2.ADD_GROUP_INST:
			// The new tile is taken as the first entry of addInsts, and the IDs assigned by the
			// server for the instance, category and group are copied onto it before it is placed.
			AddPostsResult addResult = (AddPostsResult) msg.obj;
			if(addResult.sucess) {
				BaseWordPosts newPosts = act.addInsts.get(0);						
				newPosts.postsId = addResult.resultObj.inst.instId;						
				newPosts.parentId = addResult.resultObj.category.categoryId;
				newPosts.groupId = addResult.resultObj.group.groupId;
				// A tile with time 4 joins its group list and is placed through the group logic,
				// and any other tile is placed directly in its category; in both branches the
				// first tile for a clientUri is registered in accessAppsMap.
				if(newPosts.time == 4) {

					if(!act.mGroupListMap.containsKey(newPosts.groupId))
						act.mGroupListMap.put(newPosts.groupId, new ArrayList<BaseWordPosts>());
					
					act.mGroupListMap.get(newPosts.groupId).add(newPosts);
					
					act.deskLogic.addPostsGroupLogic(newPosts, newPosts.parentId, 0, 0);
					if (!StringUtils.isEmpty(newPosts.clientUri)) {
						if(!CommonApplication.getInstance().accessAppsMap.containsKey(newPosts.clientUri)){
							CommonApplication.getInstance().accessAppsMap.put(newPosts.clientUri, newPosts);
						}
					}
				}
				else {
					act.addPostsLogic(newPosts, newPosts.parentId, 0, 0);
					if (!StringUtils.isEmpty(newPosts.clientUri)) {
						if(!CommonApplication.getInstance().accessAppsMap.containsKey(newPosts.clientUri)){
							CommonApplication.getInstance().accessAppsMap.put(newPosts.clientUri, newPosts);
						}
					}
				}
				
				// editOk runs only after a successful add. On failure only a message is shown and
				// addInsts is left as it was.
				act.editOk(null);
			}
			else {
				CommonUtil.showMessage(act.ctx, "磁贴添加失败");
			}
			break;
		case UniDeskActivity2.ADD_GROUP_INST_2:
			boolean sucess = ((AddPostsResult) msg.obj).sucess;
			break;
		case UniDeskActivity2.GET_NUM:
			// Reply with a plain numeric value; fillSimpleNum writes it whatever the tile's
			// paramFormat is.
			if (data != null && data.containsKey("instId")) {
				ReturnValue resultValue = (ReturnValue) msg.obj;
				long _instId = data.getLong("instId");
				fillSimpleNum(resultValue, _instId);
			}
			break;
		case UniDeskActivity2.QUERY_WEAGENT_NUM:
			// Reply with a task count; the tile is updated only when taskCount is non-empty.
			if (data != null && data.containsKey("instId")){				
				WeAgentTaskNum weTaskNum = (WeAgentTaskNum) msg.obj;
				if(weTaskNum != null && !StringUtils.isEmpty(weTaskNum.taskCount)) {
					long _instId = data.getLong("instId");
					fillWeNum(weTaskNum, _instId);					
				}
			}
			break;
		case UniDeskActivity2.QUERY_MAIL_NUM:
			// mails.mail is dereferenced here, so a reply must carry a mail object whenever mails
			// itself is non-null.
			if (data != null && data.containsKey("instId")){				
				Mails mails = (Mails) msg.obj;
				if(mails != null && !StringUtils.isEmpty(mails.mail.count)) {
					long _instId = data.getLong("instId");
					fillMailNum(mails, _instId);					
				}
			}
			break;
		case UniDeskActivity2.UPDATE_INST_OUTSIDE:
			// Clears the queued category moves on success; updateInstOutEnd is set either way
			// before editCompleted runs.
			SimpleResult updateInstOutsideResult = (SimpleResult) msg.obj;	
			synchronized (syncObject) {
				if(updateInstOutsideResult.sucess) {
					act.updatePostsForCateMap.clear();
					Log.d(TAG, "磁贴分类更新成功");
				}
				else {
					Log.e(TAG, "磁贴分类更新失败");
				}
				act.updateInstOutEnd = true;
				act.editCompleted();
			}
			break;
		case UniDeskActivity2.DEL_INST_2:
			SimpleResult deleteInst2Result = (SimpleResult) msg.obj;
			if(deleteInst2Result.sucess) {
				
			}
			break;
		case UniDeskActivity2.UPDATE_OR_DEL_CFG:
			// Clears the queued group-ID updates on success and sets updateGroupIdMapEnd whatever
			// the result was.
			SimpleResult updateOrDeleteCFGResult = (SimpleResult) msg.obj;
			synchronized (syncObject) {
				if(updateOrDeleteCFGResult.sucess) {
					act.updateGroupIdMapforDel.clear();
					Log.d(TAG, "磁贴分组更新成功");
				}
				else {
					Log.e(TAG, "磁贴分组更新失败");
				}
				act.updateGroupIdMapEnd = true;
				act.editCompleted();
			}
			break;
		case UniDeskActivity2.DEL_GROUP_CFG:
			// Clears the queued group deletions on success; as in the other edit replies, flag and
			// editCompleted stay inside the lock.
			SimpleResult deleteGroupCFGResult = (SimpleResult) msg.obj;
			synchronized (syncObject) {
				if(deleteGroupCFGResult.sucess) {
					act.delGroupIdsMap.clear();
					Log.d(TAG, "磁贴组删除成功");
				}
				else {
					Log.e(TAG, "磁贴组删除失败");
				}
				act.delGroupEnd = true;
				act.editCompleted();
			}
			break;
		case UniDeskActivity2.UPDATE_INST_CFG:
			SimpleResult updateInstCFGResult = (SimpleResult) msg.obj;
			// On failure only an error is logged; neither fillGroupId nor editOk runs.
			if(updateInstCFGResult.sucess) {
				Log.d(TAG, "磁贴拖出分组成功");
				// After a tile leaves its group, the page is reloaded (answered as FILL_GROUP_ID) so the
				// tile's new group ID can be filled in before editOk.
				act.fillGroupId(50004);
				act.editOk(null);
			}
			else {
				Log.e(TAG, "磁贴退出分组失败");
			}
			break;
		case UniDeskActivity2.MERGER_BEFORE_SPLIT:
			SimpleResult mergerBeforeSplitResult = (SimpleResult) msg.obj;
			synchronized (syncObject) {
				// Clears the same map as UPDATE_OR_DEL_CFG, but sets no End flag and does not call
				// editCompleted.
				if(mergerBeforeSplitResult.sucess) {
					act.updateGroupIdMapforDel.clear();
					Log.d(TAG, "磁贴分组更新成功");
				}
				else {
					Log.e(TAG, "磁贴分组更新失败");
				}
				
				// Merging is a two-step operation. Once the group update returns, the move for
				// postsGId0 is sent and answered as UPDATE_INST_CFG, whatever the update's result was.
				BaseWordPosts dragObj = act.postsGId0;
				act.dragLogic.updatePostsRequest(50003, dragObj.parentObj, dragObj, act);
				
			}
			break;
		case UniDeskActivity2.UPDATE_INST_CFG_FROM_GRP:	//拖出组后
			SimpleResult updateInstCFGFromGRPResult = (SimpleResult) msg.obj;
			if(updateInstCFGFromGRPResult.sucess) {
				Log.d(TAG, "磁贴拖出分组成功");
				// Step one of moving several tiles out of groups: reload to learn the new group
				// ID, answered as FILL_GROUP_ID_FROM_GRP.
				act.fillGroupId(60011);		
			}
			else {
				Log.e(TAG, "磁贴退出分组失败");
			}
			
			break;
		case UniDeskActivity2.FILL_GROUP_ID:
			// fillGroupIdEnd receives the reloaded page with the same code that started the
			// reload. A positive groupId for postsGId0 then puts the tile into its group list and
			// view, while a groupId of zero or less skips that step but still ends with editOk.
			GetAllPostsResult allPostsResult4Group = (GetAllPostsResult)msg.obj;
			// On a failed reload nothing is done, and editOk is not called.
			if(allPostsResult4Group.sucess) {
				act.fillGroupIdEnd(allPostsResult4Group, 50004);
				if(act.postsGId0.groupId > 0) {
					if(!act.mGroupListMap.containsKey(act.postsGId0.groupId)) {
						act.mGroupListMap.put(act.postsGId0.groupId, new ArrayList<BaseWordPosts>());
					}
					
					act.mGroupListMap.get(act.postsGId0.groupId).add(act.postsGId0);
					act.deskLogic.addPostsGroupLogic(act.postsGId0, act.postsGId0.parentId, 0, 0);
				}
				
				act.editOk(null);
			}
			break;
			
		case UniDeskActivity2.GET_TEMPLATE_LIST0:
			// haveNewTemplate becomes true as soon as one type has a non-empty newFuncTempNum. It
			// is never set back to false here, so it stays true after a later reply without new
			// templates.
			TemplateTypeResult typeResult = (TemplateTypeResult) msg.obj;
			if (typeResult.sucess) {
				if (typeResult.resultObj != null) {
					int tempSize = typeResult.resultObj.size();
					for (int i = 0; i < tempSize; i++) {
						TemplateType templateType = typeResult.resultObj.get(i);
						if(!StringUtils.isEmpty(templateType.newFuncTempNum)) {
							act.haveNewTemplate = true;
							break;
						}
					}
				}
			}
			// The template sign is refreshed whatever the reply's result was.
			act.showTemplateSign();
			break;
		case UniDeskActivity2.GET_TEMPLATE_LIST:
			// The list is handed to the template layout only if that layout exists and the reply
			// succeeded with data.
			TemplateTypeResult typeTResult = (TemplateTypeResult)msg.obj;
			if(typeTResult.sucess) {
				if (typeTResult.resultObj != null && act.tempListLayout != null) {
					act.tempListLayout.initData(typeTResult);
				}
			}
			break;
		case UniDeskActivity2.FINISH_LOADING_TASK:
			act.finishLoadingTask();
			break;
			
		case UniDeskActivity2.QUERY_4G_VER_AND_STAT_LINE_DAY:
			// In the three 4G cases the reply only updates the page's refresh time and calls
			// pickup on the page's refresh view.
			Verline4GResult obj_vertical = (Verline4GResult)msg.obj;
			
			if(act.currentPageScroll != null) {
				act.currentPageScroll.setLastUpdatedText();
				act.currentPageScroll.pickup();
			}
			break;
			
		case UniDeskActivity2.QUERY_4G_VER_AND_STAT_LINE_MONTH:
			Verline4GResult obj_verticalr = (Verline4GResult)msg.obj;
			
			if(act.currentPageScroll != null) {
				act.currentPageScroll.setLastUpdatedText();
				act.currentPageScroll.pickup();
			}
			break;
			
		case UniDeskActivity2.QUERY_4G_HORIZON_LINE:
			Horizonline4GResult obj_horizontal = (Horizonline4GResult)msg.obj;
			
			if(act.currentPageScroll != null) {
				act.currentPageScroll.setLastUpdatedText();
				act.currentPageScroll.pickup();
			}
			break;
			
		// Task-list reply for a tile inside an expanded group; fillTaskListInGroup uses
		// expansLayout's maps rather than the activity's.
		case 200002:
			if(data != null && data.containsKey("instId")) {
				QueryTaskListResult taskListResult = (QueryTaskListResult)msg.obj;
				if(taskListResult != null) {
					long instId = data.getLong("instId");
					fillTaskListInGroup(taskListResult, instId);
				}
			}
			break;
			
		case UniDeskActivity2.QUERY_TASK_LIST:
			// Task-list reply for a tile on the page itself, found through the activity's
			// postsLayoutMap.
			if(data != null && data.containsKey("instId")) {
				QueryTaskListResult taskListResult = (QueryTaskListResult)msg.obj;
				if(taskListResult != null) {
					long instId = data.getLong("instId");
					fillTaskList(taskListResult, instId);
				}
			}
			break;
			
		case UniDeskActivity2.GET_UNAME:  //获取鉴权信息后初始化桌面数据
			// arg1 of -1 marks a failed request, and obj then holds the error text.
			if(msg.arg1 != -1) {
				UnameResult  obj_uname = (UnameResult)msg.obj;
				
				// The user name and the time it was fetched are stored on the application before
				// any desktop request is sent.
				if (obj_uname != null  && !StringUtils.isEmpty(obj_uname.Uname)) {
					act.application.unameTime = DateUtil.getCurDate();
					act.application.Uname = obj_uname.Uname;
					//在这初始化
					act.maxInitReqCount =2;
					// maxInitReqCount is set before the requests are sent. Only the two cases that
					// increment initReqCount count toward it; the replies listed beside
					// USER_LOGIN_LOG are passed over, while the default case resets the counter.
					ApiClient.queryPushInfo(this, 50006, act.application.staffId , act.application.areaCode, "android", act.getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));
					act.getAllPosts(20001);//初始化数据
					ApiClient.queryDeleteCate(this, 20015, act.application.staffId, act.application.areaCode, "android", act.getString(R.string.DESKCFG_ACTION_QUERY_ROLLBACK_CATEGORY));
					ApiClient.userLoginLog(this, 30001, act.application.staffId, act.application.areaCode, "android", Build.VERSION.RELEASE, act.application.versionCode, act.application.versionName, Build.MODEL, act.getString(R.string.UNIDESK_ACTION_USER_LOGIN_LOG), act.application.imei, act.application.ipAddr);

				} else {
					// No batch was started, so the dialog is closed here instead of by a batch
					// reply.
					CommonUtil.closeCommonProgressDialog();
					CommonUtil.showMessage(act.ctx ,
						"获取鉴权信息失败");
				}
				
			
			} else {
				CommonUtil.showMessage(act.ctx ,
						msg.obj.toString());
			}
			break;
			
		case UniDeskActivity2.INIT_POSTS:		//查询每个磁贴的数据
			// The bundle carries a serialized list of tiles and their category, which
			// initEachPosts uses to ask for each tile's data.
			ArrayList<BaseWordPosts> eachPostsList= (ArrayList<BaseWordPosts>) data.getSerializable("postsList");	
			BaseWordPosts eachCate =  (BaseWordPosts) data.getSerializable("cate");

			act.initEachPosts(eachPostsList, eachCate);
		
			break;
		case UniDeskActivity2.ADD_PUSH_LOG:
			// Clears the queued removed recommendations once their log is stored; on failure they
			// stay queued.
			SimpleResult logResult = (SimpleResult)msg.obj;

			if (logResult.sucess) {
				act.delRecommendInsts.clear();
			}
			break;
			
		case UniDeskActivity2.ONLY_ADD_PUSH_LOG:
			SimpleResult logResult_postcfg = (SimpleResult)msg.obj;

			// Same as ADD_PUSH_LOG, but this case also closes the progress dialog, and only on
			// success.
			if (logResult_postcfg.sucess) {
				act.delRecommendInsts.clear();
				CommonUtil.closeCommonProgressDialog();
			}
			break;
			
		case UniDeskActivity2.APPLY_PUSH:
			// On success the accepted push tiles are dropped from applyPushPostsMap and the edit
			// is closed with editOk.
			SimpleResult applyResult = (SimpleResult) msg.obj;
			if(applyResult.sucess) {
				
				act.applyPushPostsMap.clear();
				act.editOk(null);
				
			}
			break;
		case UniDeskActivity2.QUERY_PUSH_POSTS:
			// Unlike GET_All_POSTS, there is no arg1 check here; the reply is cast and counted
			// directly.
			GetPushPostsResult pushResult = (GetPushPostsResult)msg.obj;
			synchronized (syncObject) {
				act.initReqCount++;
				if(pushResult.sucess) {
					
					// Same first-response rule as in GET_All_POSTS, because the two responses share
					// mGroupListMap and accessAppsMap.
					if (act.initReqCount == 1)
					{
						act.mGroupListMap.clear();
						CommonApplication.getInstance().accessAppsMap.clear();
					}
					
					// Only push-side state is reset here. The page maps cleared by GET_All_POSTS
					// are left as they are.
					act.mPushPostsCate.clear();
					act.mPushPostsMap.clear();
					act.applyPushPostsMap.clear();						
					act.delRecommendInsts.clear();		//推荐
					
					if(pushResult.resultObj !=null){
					
						// The reply holds one category, and its tiles go into mPushPostsMap rather
						// than mPostsMap. They still share mGroupListMap and accessAppsMap with
						// the page.
						CategoryContent cateContent = pushResult.resultObj;
						int rowIndex = 0;
						int colIndex = 0;
						String location = cateContent.iosLocation;								
						if(location != null && location.contains(",")) {
							rowIndex = Integer.parseInt(location.split(",")[0]);
							colIndex = Integer.parseInt(location.split(",")[1]);
						}
						// The push result is a single category, built with the extra true flag
						// that distinguishes it from the categories built in GET_All_POSTS.
						act.mPushPostsCate.add(new BaseWordPosts(0, 1, colIndex,
								  rowIndex, pushResult.resultObj.sortNum ,"", 0, cateContent.categoryName, 
								  cateContent.categoryDesc,cateContent.categoryId,true));
						
						if(cateContent.groupList != null) {
							for(PostsGroup group : cateContent.groupList) {
								if(group.funcTmpInstList == null || group.funcTmpInstList.size() < 1)
									continue;
								
								//Posts
								if(!act.mPushPostsMap.containsKey(cateContent.categoryId)) {
									act.mPushPostsMap.put(cateContent.categoryId, new ArrayList<BaseWordPosts>());
								}
								
								ArrayList<BaseWordPosts> postsList = act.mPushPostsMap.get(cateContent.categoryId);
								
								int instIndex = 0;
								for(PostsInst inst : group.funcTmpInstList) {
									int rowIndex2 = 0;
									int colIndex2 = 0;														
									String location2 = inst.iosLocation;								
									if(location2 != null && location2.contains(",")) {
										rowIndex2 = Integer.parseInt(location2.split(",")[0]);
										colIndex2 = Integer.parseInt(location2.split(",")[1]);
									}			
									String realShowSize = inst.funcTmp.showSize; 
									//尺寸22按41显示，原尺寸保留在realShowSize中
									if("22".equals(inst.funcTmp.showSize)) {
										inst.funcTmp.showSize = "41";
									}
									BaseWordPosts postsTmp =
										new BaseWordPosts(0, 1, colIndex2,
											rowIndex2, group.sortNum, inst.sortNum, inst.funcTmp.bgColor,
											0, inst.funcTmp.funcName, "", inst.instId,
											inst.funcTmp.paramFormat, inst.funcTmp.clickUrl, inst.funcTmp.funcId + ".png",
											inst.funcTmp.defShowUrl, inst.funcTmp.funcId,inst.funcTmp.showSize,realShowSize, 
											inst.serviceCode,group.groupId, null, null,
											inst.funcTmp.clientUri,inst.funcTmp.funcName, inst.funcTmp.bindAccountServiceCode,inst.funcTmp.appDownloadAddressAndroid,null);
									
									if(!StringUtils.isEmpty(inst.instName)){
										postsTmp.title = inst.instName;
									}
									if(!StringUtils.isEmpty(inst.showSize)){
										realShowSize = inst.showSize;
										if("22".equals(inst.showSize)) {
											inst.showSize = "41";
										}
										postsTmp.showSize = inst.showSize;
										postsTmp.realShowSize = realShowSize;
									}
									if (inst.desktopInstType!=null){
										if(!StringUtils.isEmpty(inst.desktopInstType.insttypeName)){
											postsTmp.title = inst.desktopInstType.insttypeName;
										}
										if(!StringUtils.isEmpty(inst.desktopInstType.serviceCode)){
											postsTmp.serviceCode = inst.desktopInstType.serviceCode;
										}
										if(!StringUtils.isEmpty(inst.desktopInstType.clickUrl)){
											postsTmp.clickUrl = inst.desktopInstType.clickUrl;
										}
										if(!StringUtils.isEmpty(inst.desktopInstType.insttypeId)){
											postsTmp.insttypeId = inst.desktopInstType.insttypeId;
										}
										if(!StringUtils.isEmpty(inst.desktopInstType.serviceParam)){
											postsTmp.serviceParam = inst.desktopInstType.serviceParam;
										}
									}
									// Here a first tile is registered under a non-empty clientUri
									// without the bindAccountServiceCode check used in
									// GET_All_POSTS.
									if (instIndex == 0){
										postsList.add(postsTmp);
										if(!StringUtils.isEmpty(postsTmp.clientUri) && !CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.clientUri)){
											CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
										}
									}
									if(postsTmp.time == 4){
										
										if(!act.mGroupListMap.containsKey(group.groupId)){
											act.mGroupListMap.put(group.groupId, new ArrayList<BaseWordPosts>());
										}
										
										act.mGroupListMap.get(group.groupId).add(postsTmp);
										if(!StringUtils.isEmpty(postsTmp.clientUri) && !CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.clientUri)){
											CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
										}
										
									}
									++instIndex;
								}
							}
						}
					}
								
					// As in GET_All_POSTS, the reply counted last closes the dialog, resets the
					// counter and builds the workspace.
					if (act.initReqCount >= act.maxInitReqCount)
					{
						//请求结束关闭遮罩层
						CommonUtil.closeCommonProgressDialog();
						act.initReqCount=0;
						act.initWorkspace();
					}
				} else if (act.initReqCount >= act.maxInitReqCount) {
					CommonUtil.closeCommonProgressDialog();
					act.initReqCount=0;
				}
			}
			break;
			
		//返回磁贴分类
		case UniDeskActivity2.PULL_GEY_CATE_POSTS:
			// onReceiveData runs before the failure check, so the refresh state ends even when the
			// request failed.
			act.onReceiveData();
			// As in GET_All_POSTS: arg1 of -1 marks a failure, and obj then carries the error text.
			if(msg.arg1 == -1) {
				CommonUtil.showMessage(act, msg.obj.toString());
				break;
			}
			GetAllPostsResult getAllPostsResult = (GetAllPostsResult)msg.obj;
			
			if(getAllPostsResult.sucess) {
				// cateId in the bundle names the one category whose tiles this reply refills.
				long cateId = data.getLong("cateId");
				
				if(act.currentPageScroll != null) {
					act.currentPageScroll.setLastUpdatedText();
				}
				// The existing list is refilled in place, so the same ArrayList object stays in
				// mPostsMap. If the category has no list yet, nothing is rebuilt and refreshCate
				// is not called.
				final ArrayList<BaseWordPosts>  postsList =  act.mPostsMap.get(cateId);
		
				if(postsList != null) {
					// The group lists of the old tiles are emptied first, because the loop below
					// appends the fresh group members to them again.
					for (BaseWordPosts posts: postsList){
						if ( act.mGroupListMap.containsKey(posts.groupId)){
							act.mGroupListMap.get(posts.groupId).clear();
						}
					}
					postsList.clear();
					
					if(getAllPostsResult.resultObj != null && getAllPostsResult.resultObj.size() >= 1) {
						PageContent pContent = getAllPostsResult.resultObj.get(0);							
														
						if(pContent.categoryList != null) {
							for(CategoryContent cateContent : pContent.categoryList) {
								if(cateContent.sortNum < 0)
									continue;
								
								// Only the category with the requested ID is rebuilt; other
								// categories in the reply are ignored.
								if(cateContent.categoryId == cateId && cateContent.groupList != null) {
								
									for(PostsGroup group : cateContent.groupList) {
										if(group.funcTmpInstList == null || group.funcTmpInstList.size() < 1)
											continue;

										int instIndex = 0;
										for(PostsInst inst : group.funcTmpInstList) {												
											String realShowSize = inst.funcTmp.showSize; 
											//尺寸22按41显示，原尺寸保留在realShowSize中
											if("22".equals(inst.funcTmp.showSize)) {
												inst.funcTmp.showSize = "41";
											}
											// Tiles built by a single-category refresh get row and
											// column 0, because iosLocation is not parsed in this
											// case.
											BaseWordPosts postsTmp =
												new BaseWordPosts(0, 1, 0,
													0, group.sortNum, inst.sortNum, inst.funcTmp.bgColor,
													0, inst.funcTmp.funcName, "", inst.instId,
													inst.funcTmp.paramFormat, inst.funcTmp.clickUrl, inst.funcTmp.funcId + ".png",
													inst.funcTmp.defShowUrl, inst.funcTmp.funcId,inst.funcTmp.showSize,realShowSize, 
													inst.serviceCode,group.groupId, null, null,
													inst.funcTmp.clientUri,inst.funcTmp.funcName,inst.funcTmp.bindAccountServiceCode,inst.funcTmp.appDownloadAddressAndroid,null);
											
											if(!StringUtils.isEmpty(inst.instName)){
												postsTmp.title = inst.instName;
											}
											if(!StringUtils.isEmpty(inst.showSize)){
												realShowSize = inst.showSize;
												if("22".equals(inst.showSize)) {
													inst.showSize = "41";
												}
												postsTmp.showSize = inst.showSize;
												postsTmp.realShowSize = realShowSize;
											}
											if (inst.desktopInstType!=null){
												if(!StringUtils.isEmpty(inst.desktopInstType.insttypeName)){
													postsTmp.title = inst.desktopInstType.insttypeName;
												}
												
												if(!StringUtils.isEmpty(inst.desktopInstType.serviceCode)){
													postsTmp.serviceCode = inst.desktopInstType.serviceCode;
												}
												if(!StringUtils.isEmpty(inst.desktopInstType.clickUrl)){
													postsTmp.clickUrl = inst.desktopInstType.clickUrl;
												}
												if(!StringUtils.isEmpty(inst.desktopInstType.insttypeId)){
													postsTmp.insttypeId = inst.desktopInstType.insttypeId;
												}
												if(!StringUtils.isEmpty(inst.desktopInstType.serviceParam)){
													postsTmp.serviceParam = inst.desktopInstType.serviceParam;
												}
												
											}
											// As in the other builders, only a group's first tile
											// enters the category list.
											if (instIndex == 0){

												postsList.add(postsTmp);
												if(!StringUtils.isEmpty(postsTmp.clientUri) && !CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.clientUri)){
													CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
												}
												
											}
											
											if(postsTmp.time == 4){
												
												if(!act.mGroupListMap.containsKey(group.groupId)){
													act.mGroupListMap.put(group.groupId, new ArrayList<BaseWordPosts>());
												}
												
												act.mGroupListMap.get(group.groupId).add(postsTmp);
												if(!StringUtils.isEmpty(postsTmp.clientUri)){
													if(!CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.clientUri)){
														CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
													}
												}
											}
											++instIndex;
										}
									}
								}
							}
							// refreshCate runs only when the reply had a categoryList, even if no
							// category in it matched cateId.
							act.refreshCate();
						}
					}
				}
			}
			break;
		//调整组
		case UniDeskActivity2.UPDATE_INST_CFG_MEM_TO_GRP:	//拖出组后
			SimpleResult updateInstCFG_MEM_TO_GRPResult = (SimpleResult) msg.obj;
			// The group ID of postsGId0 is already known here, so no reload is requested: the tile
			// is added to its group and the edit closes.
			if(updateInstCFG_MEM_TO_GRPResult.sucess) {
				Log.d(TAG, "磁贴拖出分组成功");
				if(act.postsGId0.groupId > 0) {
					if(!act.mGroupListMap.containsKey(act.postsGId0.groupId))
						act.mGroupListMap.put(act.postsGId0.groupId, new ArrayList<BaseWordPosts>());
					
					act.mGroupListMap.get(act.postsGId0.groupId).add(act.postsGId0);
					act.deskLogic.addPostsGroupLogic(act.postsGId0, act.postsGId0.parentId, 0, 0);
				}
				
				act.editOk(null);
			}
			else {
				Log.e(TAG, "磁贴退出分组失败");
			}
			
			break;
		case UniDeskActivity2.FILL_GROUP_ID_FROM_GRP:
			GetAllPostsResult allPostsResult4Group2 = (GetAllPostsResult)msg.obj;
			if(allPostsResult4Group2.sucess) {
				act.fillGroupIdEnd(allPostsResult4Group2, 60011);
				// Continues the batch move started in UPDATE_INST_CFG_FROM_GRP. postsGId0Map must contain
				// postsIdGId0, otherwise this throws NullPointerException.
				if(act.postsGId0Map.get(act.postsIdGId0).groupId > 0) {
					if(!act.mGroupListMap.containsKey(act.postsGId0Map.get(act.postsIdGId0).groupId))
						act.mGroupListMap.put(act.postsGId0Map.get(act.postsIdGId0).groupId, new ArrayList<BaseWordPosts>());
					
					act.mGroupListMap.get(act.postsGId0Map.get(act.postsIdGId0).groupId).add(act.postsGId0Map.get(act.postsIdGId0));
					act.deskLogic.addPostsGroupLogic(act.postsGId0Map.get(act.postsIdGId0), act.postsGId0Map.get(act.postsIdGId0).parentId, 0, 0);
					
					//继续处理剩余的拖出分组磁贴
					act.memDragFromGrpToCateMap.remove(act.postsIdGId0);
					if(act.memDragFromGrpToCateMap.size() <  1){
						act.editOk(null);
					}
					else{
						Iterator<Long> it =act.memDragFromGrpToCateMap.keySet().iterator();
						Iterator cate09= act.mPostsCate.iterator();
						while(cate09.hasNext()) {
							BaseWordPosts cateTmp = (BaseWordPosts) cate09.next();	
							if(cateTmp.postsId == act.postsGId0Map.get(act.postsIdGId0).parentId) {
								break;
							}
						}
						
						// The next pending tile, in whatever order the map's key iterator gives,
						// moves into the category of the tile just placed with groupId 0 and is
						// sent with code 60010, which continues the chain.
						if (it.hasNext()){
							BaseWordPosts dragObj = act.memDragFromGrpToCateMap.get(it.next());
							dragObj.parentId = act.postsGId0Map.get(act.postsIdGId0).parentId;
							dragObj.groupId = 0;
							act.dragLogic.updatePostsRequest(60010, dragObj.parentObj, dragObj, act);
						}
					}
					
				}
			}
			break;
		
		//获取鉴权信息后打开网页
		case UniDeskActivity2.WEB_GET_UNAME:	
			// return has the same effect as break here, since nothing follows the switch.
			if(msg.arg1 == -1) {
				CommonUtil.showMessage(act.ctx ,
						msg.obj.toString());
				return;
			}
			UnameResult obj_uname = (UnameResult)msg.obj;
			
			// moveToWebBundle must already hold "url". The URL is rebuilt by StringUtils.makeUrl
			// with the new user name before ECWebViewActivity opens with a slide-left transition.
			if (obj_uname != null && !StringUtils.isEmpty(obj_uname.Uname)) {
				act.application.unameTime = DateUtil.getCurDate();
				act.application.Uname = obj_uname.Uname;
				String url = act.moveToWebBundle.getString("url");
				act.moveToWebBundle.putString("url", StringUtils.makeUrl(url, act.application.Uname));
				CommonUtil.jumpToPage(act, ECWebViewActivity.class, act.moveToWebBundle, false,
						0, false);
				act.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else {
				CommonUtil.showMessage(act.ctx ,
						"获取鉴权信息失败");
				return;
			}
			break;		
			
		case UniDeskActivity2.GET_TEMP_LIST_BY_TEMP_ID:
			// Same handling as SEARCH_FUNC_TEMP. An empty result never reaches
			// onSearchTempSuccess, so the layout gets no call for zero hits.
			SearchTemplatesResult tempSearchResult =  (SearchTemplatesResult)msg.obj;
			if(tempSearchResult.sucess) {
				if(tempSearchResult.resultObj != null && tempSearchResult.resultObj.size() > 0 && act.tempListLayout != null) {
					act.tempListLayout.onSearchTempSuccess(tempSearchResult.resultObj);
				}
			}
			break;	
			
		
		case UniDeskActivity2.SEARCH_FUNC_TEMP:

			// Search results reach the template layout only when the search succeeded, returned at
			// least one template and the layout exists.
			SearchTemplatesResult searchResult = (SearchTemplatesResult)msg.obj;
			if(searchResult.sucess) {
				if(searchResult.resultObj != null && searchResult.resultObj.size() > 0 && act.tempListLayout != null) {
					act.tempListLayout.onSearchTempSuccess(searchResult.resultObj);
				}
			}
			break;	
			
		case UniDeskActivity2.DEL_GROUP:
			// Like DEL_POSTS, obj is the view that the bottom menu deletes.
			act.mBottomMenuView.deletePosts((View) msg.obj);
			break;
			
		//右滑刷新推荐分类
		case UniDeskActivity2.PULL_QUERY_PUSH_POSTS:
			// Refills the first entry of mPostsCate from the push reply. It returns at once when
			// there are no categories.
			act.onReceiveData();
			GetPushPostsResult  PushPostsResult = (GetPushPostsResult)msg.obj;
			
			if(PushPostsResult.sucess) {
				
				if(act.currentPageScroll != null) {
					act.currentPageScroll.setLastUpdatedText();
				}
				
				if(act.mPostsCate.size() < 1)
					return;
				
				// mPushPostsMap is rebuilt while mPushPostsCate is left as it was.
				act.mPushPostsMap.clear();
				BaseWordPosts postsCate = act.mPostsCate.get(0);
				
				// Push tiles are put into two places: mPushPostsMap under the reply's categoryId,
				// and the first category's list in mPostsMap under that category's postsId. If
				// that list does not exist, nothing is rebuilt.
				final ArrayList<BaseWordPosts>  postsList = act.mPostsMap.get(postsCate.postsId);
				
				if(postsList != null) {
					for (BaseWordPosts posts: postsList){
						if ( act.mGroupListMap.containsKey(posts.groupId))
						{
							act.mGroupListMap.get(posts.groupId).clear();
						}
					}
									
					postsList.clear();
					
					if(PushPostsResult.resultObj != null) {
						
						CategoryContent cateContent = PushPostsResult.resultObj;
						int rowIndex = 0;
						int colIndex = 0;
						String location = cateContent.iosLocation;								
						if(location != null && location.contains(",")) {
							rowIndex = Integer.parseInt(location.split(",")[0]);
							colIndex = Integer.parseInt(location.split(",")[1]);
						}									
						
						if(cateContent.groupList != null) {
							for(PostsGroup group : cateContent.groupList) {
								if(group.funcTmpInstList == null || group.funcTmpInstList.size() < 1)
									continue;
								
								//Posts
								if(!act.mPushPostsMap.containsKey(cateContent.categoryId)) {
									act.mPushPostsMap.put(cateContent.categoryId, new ArrayList<BaseWordPosts>());
								}
								
								ArrayList<BaseWordPosts> postsList2 = act.mPushPostsMap.get(cateContent.categoryId);
								
								int instIndex = 0;
								for(PostsInst inst : group.funcTmpInstList) {
									int rowIndex2 = 0;
									int colIndex2 = 0;														
									String location2 = inst.iosLocation;								
									if(location2 != null && location2.contains(",")) {
										rowIndex2 = Integer.parseInt(location2.split(",")[0]);
										colIndex2 = Integer.parseInt(location2.split(",")[1]);
									}											
									String realShowSize = inst.funcTmp.showSize;
									//尺寸22按41显示，原尺寸保留在realShowSize中
									if("22".equals(inst.funcTmp.showSize)) {
										inst.funcTmp.showSize = "41";
									}
									BaseWordPosts postsTmp =
										new BaseWordPosts(0, 1, colIndex2,
											rowIndex2, group.sortNum, inst.sortNum, inst.funcTmp.bgColor,
											0, inst.funcTmp.funcName, "", inst.instId,
											inst.funcTmp.paramFormat, inst.funcTmp.clickUrl, inst.funcTmp.funcId + ".png",
											inst.funcTmp.defShowUrl, inst.funcTmp.funcId,inst.funcTmp.showSize,realShowSize, 
											inst.serviceCode,group.groupId, null, null,
											inst.funcTmp.clientUri,inst.funcTmp.funcName,inst.funcTmp.bindAccountServiceCode,inst.funcTmp.appDownloadAddressAndroid,null);
									
									if(!StringUtils.isEmpty(inst.instName)){
										postsTmp.title = inst.instName;
									}
									if(!StringUtils.isEmpty(inst.showSize)){
										realShowSize = inst.showSize;
										if("22".equals(inst.showSize)) {
											inst.showSize = "41";
										}
										postsTmp.showSize = inst.showSize;
										postsTmp.realShowSize = realShowSize;
									}
									if (inst.desktopInstType!=null){
										if(!StringUtils.isEmpty(inst.desktopInstType.insttypeName)){
											postsTmp.title = inst.desktopInstType.insttypeName;
										}
										
										if(!StringUtils.isEmpty(inst.desktopInstType.serviceCode)){
											postsTmp.serviceCode = inst.desktopInstType.serviceCode;
										}
										if(!StringUtils.isEmpty(inst.desktopInstType.clickUrl)){
											postsTmp.clickUrl = inst.desktopInstType.clickUrl;
										}
										if(!StringUtils.isEmpty(inst.desktopInstType.insttypeId)){
											postsTmp.insttypeId = inst.desktopInstType.insttypeId;
										}
										if(!StringUtils.isEmpty(inst.desktopInstType.serviceParam)){
											postsTmp.serviceParam = inst.desktopInstType.serviceParam;
										}
									}
									if (instIndex == 0){
										postsList2.add(postsTmp);
										// The same tile object goes into both lists, so a change
										// made to it through one list is seen through the other.
										postsList.add(postsTmp);
										if(!StringUtils.isEmpty(postsTmp.clientUri) && !CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.clientUri)){
											CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
										}
									}
									if(postsTmp.time == 4){
										
										if(!act.mGroupListMap.containsKey(group.groupId)){
											act.mGroupListMap.put(group.groupId, new ArrayList<BaseWordPosts>());
										}
										
										act.mGroupListMap.get(group.groupId).add(postsTmp);
										
										if(!StringUtils.isEmpty(postsTmp.clientUri)){
											if(!CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.clientUri)){
												CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
											}
										}
										
									}
									++instIndex;
								}
							}
						}
					}									
					// refreshCate runs once the first category's list has been refilled, even when
					// the reply carried no category.
					act.refreshCate();
				}
			}
			break;
			
		case UniDeskActivity2.USER_LOGIN_LOG:
		case UniDeskActivity2.GET_DELETE_CATE:
		case UniDeskActivity2.ADD_FUNC_TEMP_LOG:
			// 登录日志、模板查看日志等回复无需处理，不计入初始化请求
			break;
		default:
			// Any message code not matched above resets initReqCount to zero. An unlisted reply
			// that arrives between the two startup replies therefore restarts the count, and the
			// second reply is then counted as the first.
			act.initReqCount = 0;
			break;
		}
	}

	/**
	 * Tiles that are not laid out are skipped. The view's tag holds its BaseWordPosts, and the
	 * undo count on the parent category's tab is updated for any paramFormat; only a format "6"
	 * tile shows the number and stops its animation.
	 */
	private void fillTodoNum(QueryTaskListResult result, long instId) {
		if(act.postsLayoutMap.containsKey(instId)) {
			View postsView = act.postsLayoutMap.get(instId);			
			BaseWordPosts posts = (BaseWordPosts)postsView.getTag();
			act.changeTabPostsUndoCount(posts.parentId, result.totalCount);
			if("6".equals(posts.paramFormat)) {				
				TextView text = (TextView)postsView.findViewById(R.id.posts_value);								
				text.setText(result.totalCount);
				ImageView loadingImg = (ImageView)postsView.findViewById(R.id.loading_img);
				stopLoadingAnimation(loadingImg);
			}
		}
	
	}
	
	/**
	 * Writes the count only into a tile whose paramFormat is "3"; for other formats the loading
	 * animation keeps running.
	 */
	private void fillNtNum(GetNtNum result, long instId) {
		if(act.postsLayoutMap.containsKey(instId)) {
			View postsView = act.postsLayoutMap.get(instId);
			BaseWordPosts posts = (BaseWordPosts)postsView.getTag();
			if("3".equals(posts.paramFormat)) {
				
				TextView text = (TextView)postsView.findViewById(R.id.posts_value);								
				text.setText(result.count);
				ImageView loadingImg = (ImageView)postsView.findViewById(R.id.loading_img);
				stopLoadingAnimation(loadingImg);				
			}
		}
	
	}
	
	/**
	 * For a format "2" tile the animation is stopped even when the result or its value is null,
	 * and the text is then left as it was.
	 */
	private void fillMsgNum(ReturnValue result, long instId) {
		if(act.postsLayoutMap.containsKey(instId)) {
			View postsView = act.postsLayoutMap.get(instId);
			BaseWordPosts posts = (BaseWordPosts)postsView.getTag();
			if("2".equals(posts.paramFormat)) {
				
				TextView text = (TextView)postsView.findViewById(R.id.posts_value);	
				if(null != result && null != result.returnValue)
					text.setText(result.returnValue);
				ImageView loadingImg = (ImageView)postsView.findViewById(R.id.loading_img);
				stopLoadingAnimation(loadingImg);				
			}
		}
	
	}
	
	/**
	 * Writes the task count only into a tile whose paramFormat is "5".
	 */
	private void fillWeNum(WeAgentTaskNum result, long instId) {
		if(act.postsLayoutMap.containsKey(instId)) {
			View postsView = act.postsLayoutMap.get(instId);
			BaseWordPosts posts = (BaseWordPosts)postsView.getTag();
			if("5".equals(posts.paramFormat)) {
				
				TextView text = (TextView)postsView.findViewById(R.id.posts_value);								
				text.setText(result.taskCount);
				ImageView loadingImg = (ImageView)postsView.findViewById(R.id.loading_img);
				stopLoadingAnimation(loadingImg);				
			}
		}
	
	}
	
	/**
	 * Writes the mail count only into a tile whose paramFormat is "1".
	 */
	private void fillMailNum(Mails result, long instId) {
		if(act.postsLayoutMap.containsKey(instId)) {
			View postsView = act.postsLayoutMap.get(instId);
			BaseWordPosts posts = (BaseWordPosts)postsView.getTag();
			if("1".equals(posts.paramFormat)) {
				
				TextView text = (TextView)postsView.findViewById(R.id.posts_value);								
				text.setText(result.mail.count);
				ImageView loadingImg = (ImageView)postsView.findViewById(R.id.loading_img);
				stopLoadingAnimation(loadingImg);				
			}
		}
	
	}
	
	/**
	 * Writes the value into any laid-out tile, whatever its paramFormat, and always stops its
	 * animation.
	 */
	private void fillSimpleNum(ReturnValue result, long instId) {
		if(act.postsLayoutMap.containsKey(instId)) {
			View postsView = act.postsLayoutMap.get(instId);
			BaseWordPosts tag = (BaseWordPosts)postsView.getTag();
			TextView text = (TextView)postsView.findViewById(R.id.posts_value);
			if(null != result &&  null != result.returnValue){
				//整数值去掉小数部分
				if(result.returnValue.contains(".")){
					int reValue = (int) Double.parseDouble(result.returnValue);
					if(Math.abs(Double.parseDouble(result.returnValue)-reValue) == 0){
						result.returnValue = String.valueOf(reValue);
					}
				}
				text.setText(result.returnValue);
			}
			ImageView loadingImg = (ImageView)postsView.findViewById(R.id.loading_img);
			stopLoadingAnimation(loadingImg);					
		}
	}

	/**
	 * Fills the three fixed task rows of a tile from the start of the list. The full list is
	 * stored in taskListMap, and the same ArrayList is cleared and refilled so holders of it see
	 * the new tasks.
	 */
	private void fillTaskList(QueryTaskListResult result, long instId) {
		if(act.postsLayoutMap.containsKey(instId)) {
			
			
			View view = act.postsLayoutMap.get(instId);
			TextView tv1 = (TextView)view.findViewById(R.id.tv1);
			TextView des1 = (TextView)view.findViewById(R.id.des1);
			TextView date1 = (TextView)view.findViewById(R.id.date1);
			
			TextView tv2 = (TextView)view.findViewById(R.id.tv2);
			TextView des2 = (TextView)view.findViewById(R.id.des2);
			TextView date2 = (TextView)view.findViewById(R.id.date2);
			
			TextView tv3 = (TextView)view.findViewById(R.id.tv3);
			TextView des3 = (TextView)view.findViewById(R.id.des3);
			TextView date3 = (TextView)view.findViewById(R.id.date3);
			
			if(result.taskList != null) {
				
				if(!act.taskListMap.containsKey(instId)) {
					ArrayList<TaskEle> taskList = new ArrayList<TaskEle>();
					
					act.taskListMap.put(instId, taskList);
				}
				
				act.taskListMap.get(instId).clear();
				act.taskListMap.get(instId).addAll(result.taskList);
				
				// Rows are only made visible and filled; with two tasks the third row keeps
				// whatever visibility and text it had before.
				if(result.taskList.size() > 0) {
					tv1.setVisibility(View.VISIBLE);
					tv1.setText(result.taskList.get(0).taskTypeName);
					des1.setText(result.taskList.get(0).title);
					date1.setText(DateUtil.getSubFormatDate(result.taskList.get(0).endTime));				
				}
				
				if(result.taskList.size() > 1) {
					tv2.setVisibility(View.VISIBLE);
					tv2.setText(result.taskList.get(1).taskTypeName);
					des2.setText(result.taskList.get(1).title);
					date2.setText(DateUtil.getSubFormatDate(result.taskList.get(1).endTime));					
				}
				
				if(result.taskList.size() > 2) {
					tv3.setVisibility(View.VISIBLE);
					tv3.setText(result.taskList.get(2).taskTypeName);
					des3.setText(result.taskList.get(2).title);
					date3.setText(DateUtil.getSubFormatDate(result.taskList.get(2).endTime));					
				}				
			}			
			
			// The animation stops even when the reply had no task list.
			ImageView loadingImg = (ImageView)view.findViewById(R.id.loading_img);
			stopLoadingAnimation(loadingImg);
		}
	}
	
	/**
	 * Same three-row fill as fillTaskList, but it uses the views and task map of expansLayout and
	 * does not stop any loading animation.
	 */
	private void fillTaskListInGroup(QueryTaskListResult result, long instId) {
		if(act.expansLayout.postsLayoutMap.containsKey(instId)) {
			
			
			View view = act.expansLayout.postsLayoutMap.get(instId);
			TextView tv1 = (TextView)view.findViewById(R.id.tv1);
			TextView des1 = (TextView)view.findViewById(R.id.des1);
			TextView date1 = (TextView)view.findViewById(R.id.date1);
			
			TextView tv2 = (TextView)view.findViewById(R.id.tv2);
			TextView des2 = (TextView)view.findViewById(R.id.des2);
			TextView date2 = (TextView)view.findViewById(R.id.date2);
			
			TextView tv3 = (TextView)view.findViewById(R.id.tv3);
			TextView des3 = (TextView)view.findViewById(R.id.des3);
			TextView date3 = (TextView)view.findViewById(R.id.date3);
			
			if(result.taskList != null) {
				
				if(!act.expansLayout.taskListMap.containsKey(instId)) {
					ArrayList<TaskEle> taskList = new ArrayList<TaskEle>();
					
					act.expansLayout.taskListMap.put(instId, taskList);
				}
				
				act.expansLayout.taskListMap.get(instId).clear();
				act.expansLayout.taskListMap.get(instId).addAll(result.taskList);
				
				if(result.taskList.size() > 0) {
					tv1.setVisibility(View.VISIBLE);
					tv1.setText(result.taskList.get(0).taskTypeName);
					des1.setText(result.taskList.get(0).title);
					date1.setText(DateUtil.getSubFormatDate(result.taskList.get(0).endTime));				
				}
				
				if(result.taskList.size() > 1) {
					tv2.setVisibility(View.VISIBLE);
					tv2.setText(result.taskList.get(1).taskTypeName);
					des2.setText(result.taskList.get(1).title);
					date2.setText(DateUtil.getSubFormatDate(result.taskList.get(1).endTime));					
				}
				
				if(result.taskList.size() > 2) {
					tv3.setVisibility(View.VISIBLE);
					tv3.setText(result.taskList.get(2).taskTypeName);
					des3.setText(result.taskList.get(2).title);
					date3.setText(DateUtil.getSubFormatDate(result.taskList.get(2).endTime));					
				}				
			}						
		}
	}

	/**
	 * The image's background must be an AnimationDrawable, otherwise the cast throws
	 * ClassCastException. Setting the view to GONE also removes it from the layout, not only from
	 * sight.
	 */
	private void stopLoadingAnimation(ImageView loadingImg){
		AnimationDrawable animationDrawable =(AnimationDrawable)loadingImg.getBackground();
		
		animationDrawable.stop();
		loadingImg.clearAnimation();
		loadingImg.setVisibility(View.GONE);
		
	}
}
