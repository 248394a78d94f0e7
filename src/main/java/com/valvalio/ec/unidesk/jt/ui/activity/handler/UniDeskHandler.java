/*
 * Dispatches the replies posted back to the desk screen, choosing the work by msg.what and reading
 * extras such as instId from the data bundle. Count and task-list replies find their tile by
 * instId in the activity's layout maps, write the value and stop its loading spinner. The start-up
 * pair GET_All_POSTS and QUERY_PUSH_POSTS is counted in the activity's initReqCount under one
 * lock. That pair rebuilds the category, tile and group maps, and the workspace is built once both
 * replies are in. Edit-save replies clear the pending change they confirmed, set a done flag and
 * call editOkSucess.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.handler;

import android.graphics.drawable.AnimationDrawable;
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
import com.valvalio.ec.unidesk.jt.models.http.AddCategoryResult;
import com.valvalio.ec.unidesk.jt.models.http.AddPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.CategoryContent;
import com.valvalio.ec.unidesk.jt.models.http.GetAllPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.GetPushPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.PageContent;
import com.valvalio.ec.unidesk.jt.models.http.PostsGroup;
import com.valvalio.ec.unidesk.jt.models.http.PostsInst;
import com.valvalio.ec.unidesk.jt.models.http.QueryTaskListResult;
import com.valvalio.ec.unidesk.jt.models.http.ReturnValue;
import com.valvalio.ec.unidesk.jt.models.http.SearchTemplatesResult;
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.models.http.TaskEle;
import com.valvalio.ec.unidesk.jt.models.http.TemplateTypeResult;
import com.valvalio.ec.unidesk.jt.models.http.UnameResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.UniDeskActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DateUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;

import java.util.ArrayList;

public class UniDeskHandler extends CommonHandler {

    /**
     * Log tag used by the Log.d and Log.e calls in the add, edit-save and drag replies.
     */
    public static final String TAG = "UniDeskHandler";

    /**
     * Desk screen whose views, maps, counters and flags every case reads or changes. The
     * no-argument constructor leaves it null.
     */
    private UniDeskActivity act;

    /**
     * Lock held by the start-up pair and by the edit-save replies. The increment, clear and
     * rebuild of one reply, or the flag update and editOkSucess call, finish before another of
     * these blocks starts.
     */
    private Object syncObject = new Object();

    /**
     * Leaves act null, and the superclass gets its no-argument constructor.
     */
    public UniDeskHandler() {

    }

    /**
     * Hands the activity to CommonHandler and keeps it as act for every case in handleMessage.
     */
    public UniDeskHandler(UniDeskActivity act) {
        super(act);
        this.act = act;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Message.getData creates an empty Bundle when none was set, so b is not null here in
        // practice. The containsKey("instId") checks are what decide whether a tile reply is
        // applied.
        Bundle b = msg.getData();
        switch (msg.what) {
        case 0:
            // Case 0 calls onReceiveData, the same call PULL_GET_ALL_POSTS makes before its
            // rebuild. It then resets initReqCount, so a start-up pair interrupted by this reply
            // starts counting again from zero.
            act.onReceiveData();
            act.initReqCount = 0;
            // When the failed request was a GET_NUM numeric tile query, that tile shows its failure
            // icon in place of a number.
            if (msg.arg1 == 20010 && b != null && b.containsKey("instId")) {
                long instId = b.getLong("instId");
                fillSimpleNumError(instId);
            }
            break;
        case UniDeskActivity.DEL_CATE:
            // DEL_CATE carries the category view to remove in obj, and the activity does the
            // removal.
            act.delCates((View) msg.obj);
            break;
        case UniDeskActivity.DEL_POSTS:
            act.delPosts((View) msg.obj);
            break;
        case UniDeskActivity.QUERY_MAIL_NUM: // 获取集团邮箱
            // The mail count is written only when the reply has a mail part with a non-empty
            // count. Otherwise fillMailNum is not called, and the tile keeps its text and its
            // spinner.
            if (b != null && b.containsKey("instId")) {
                Mails mails = (Mails) msg.obj;
                if (mails != null && mails.mail != null && !StringUtils.isEmpty(mails.mail.count)) {
                    long instId = b.getLong("instId");
                    fillMailNum(mails, instId);
                }
            }
            break;
        case UniDeskActivity.QUERY_WEAGENT_NUM: // 获取待办信息
            // Same rule as the mail tile, keyed on a non-empty taskCount. An empty count leaves
            // the tile loading.
            if (b != null && b.containsKey("instId")) {
                WeAgentTaskNum weAgentTaskNum = (WeAgentTaskNum) msg.obj;
                if (weAgentTaskNum != null && !StringUtils.isEmpty(weAgentTaskNum.taskCount)) {
                    long instId = b.getLong("instId");
                    fillWeNum(weAgentTaskNum, instId);
                }
            }
            break;
        case UniDeskActivity.QUERY_MSG_NUM:
            // Unlike the other counters, the message count is passed on even when ret is null or
            // empty. fillMsgNum then leaves the old text but still stops the spinner.
            if (b != null && b.containsKey("instId")) {
                ReturnValue ret = (ReturnValue) msg.obj;
                long instId = b.getLong("instId");
                fillMsgNum(ret, instId);
            }
            break;
        case UniDeskActivity.QUERY_NT_NUM:
            // Same rule as the mail tile, applied to a non-empty count from GetNtNum.
            if (b != null && b.containsKey("instId")) {
                GetNtNum ntNum = (GetNtNum) msg.obj;
                if (ntNum != null && !StringUtils.isEmpty(ntNum.count)) {
                    long instId = b.getLong("instId");
                    fillNtNum(ntNum, instId);
                }
            }
            break;
        case UniDeskActivity.QUERY_TODO_NUM:
            // Same rule again, applied to a non-empty totalCount. The task result type is shared
            // with the task-list replies below.
            if (b != null && b.containsKey("instId")) {
                QueryTaskListResult todoNum = (QueryTaskListResult) msg.obj;
                if (todoNum != null && !StringUtils.isEmpty(todoNum.totalCount)) {
                    long instId = b.getLong("instId");
                    fillTodoNum(todoNum, instId);
                }
            }
            break;
        case UniDeskActivity.QUERY_TASK_LIST:
            // Task-list tiles on the main desk are handled here. Any non-null result reaches
            // fillTaskList, including one whose taskList is null or empty, and that call still
            // stops the tile's spinner.
            if (b != null && b.containsKey("instId")) {
                QueryTaskListResult taskList = (QueryTaskListResult) msg.obj;
                if (taskList != null) {
                    long instId = b.getLong("instId");
                    fillTaskList(taskList, instId);
                }
            }
            break;
        case 200002:
            // Code 200002 is the same task-list reply for a tile shown inside the expanded group
            // layout. It is looked up in expansLayout's maps, not in the activity's own.
            if (b != null && b.containsKey("instId")) {
                QueryTaskListResult taskList = (QueryTaskListResult) msg.obj;
                if (taskList != null) {
                    long instId = b.getLong("instId");
                    fillTaskListInGroup(taskList, instId);
                }
            }
            break;
        case UniDeskActivity.GET_NUM:
            // GET_NUM tiles take whatever value is returned, with no paramFormat check.
            // fillSimpleNum decides how the number is shown.
            if (b != null && b.containsKey("instId")) {
                ReturnValue simpleNum = (ReturnValue) msg.obj;
                long instId = b.getLong("instId");
                fillSimpleNum(simpleNum, instId);
            }
            break;
        case UniDeskActivity.GET_TEMP_LIST_BY_TEMP_ID: {
            SearchTemplatesResult tempInsttypeResult = (SearchTemplatesResult) msg.obj;
            // The template search replies (GET_TEMP_LIST_BY_TEMP_ID and SEARCH_FUNC_TEMP) only reach
            // the template list when the call succeeded and at least one template came back. An
            // empty result leaves the list as it was.
            if (tempInsttypeResult.sucess) {
                if (tempInsttypeResult.resultObj != null && tempInsttypeResult.resultObj.size() > 0) {
                    if (act.tempListLayout != null) {
                        act.tempListLayout.onSearchTempSuccess(tempInsttypeResult.resultObj);
                    }
                }
            }
            break;
        }
        case UniDeskActivity.SEARCH_FUNC_TEMP: {
            SearchTemplatesResult searchResult = (SearchTemplatesResult) msg.obj;
            if (searchResult.sucess) {
                if (searchResult.resultObj != null && searchResult.resultObj.size() > 0) {
                    if (act.tempListLayout != null) {
                        act.tempListLayout.onSearchTempSuccess(searchResult.resultObj);
                    }
                }
            }
            break;
        }
        case UniDeskActivity.GET_TEMPLATE_LIST: {
            // The template type list goes to initData whenever the call succeeds with a non-null
            // list, even an empty one, unlike the two search replies above. Nothing happens while
            // tempListLayout is null.
            TemplateTypeResult tempTypeResult = (TemplateTypeResult) msg.obj;
            if (tempTypeResult.sucess) {
                if (tempTypeResult.resultObj != null) {
                    if (act.tempListLayout != null) {
                        act.tempListLayout.initData(tempTypeResult);
                    }
                }
            }
            break;
        }
        case UniDeskActivity.FINISH_LOADING_TASK:
            act.finishLoadingTask();
            break;
        case UniDeskActivity.GET_UNAME:
            // arg1 of -1 marks a failed call, and obj then carries the error text. Both failure
            // branches close the progress dialog themselves: neither start-up load is sent on
            // failure, so no reply of the pair will reach the count of 2 that closes it.
            if (msg.arg1 != -1) {
                UnameResult unameResult = (UnameResult) msg.obj;
                if (unameResult != null && !StringUtils.isEmpty(unameResult.Uname)) {
                    act.application.unameTime = DateUtil.getCurDate(); // 取U的时间
                    act.application.Uname = unameResult.Uname; // 更新U

                    // Once the fresh Uname is stored, the two start-up loads run: the
                    // push-category query (QUERY_PUSH_POSTS) and getAllPosts (answered as GET_All_POSTS).
                    // initReqCount waits for both before the workspace is built.
                    ApiClient.queryPushInfo(this, 50006, act.application.staffId,
                            act.application.areaCode, "android",
                            act.getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));
                    act.getAllPosts();
                } else {
                    CommonUtil.closeCommonProgressDialog();
                    CommonUtil.showMessage(act.ctx, "获取鉴权信息失败");
                }
            } else {
                CommonUtil.closeCommonProgressDialog();
                CommonUtil.showMessage(act.ctx, msg.obj.toString());
            }
            break;
        case UniDeskActivity.WEB_GET_UNAME:
            // This follows the same failure convention as GET_UNAME but closes no progress dialog.
            // On success the pending web page opens with the fresh Uname.
            if (msg.arg1 != -1) {
                UnameResult result2 = (UnameResult) msg.obj;
                if (result2 != null && !StringUtils.isEmpty(result2.Uname)) {
                    act.application.unameTime = DateUtil.getCurDate(); // 取U的时间
                    act.application.Uname = result2.Uname; // 更新U

                    // The target url saved earlier in moveToWebBundle is passed through makeUrl
                    // with the new Uname. It is written back under the same "url" key before the
                    // bundle goes to the web screen.
                    String url2 = act.moveToWebBundle.getString("url");
                    url2 = StringUtils.makeUrl(url2, act.application.Uname);
                    act.moveToWebBundle.putString("url", url2);
                    act.jumpToPage(ECWebViewActivity.class, act.moveToWebBundle, false);
                    // Slide-left transition for the web screen that was just requested.
                    act.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    CommonUtil.showMessage(act.ctx, "获取鉴权信息失败");
                }
            } else {
                CommonUtil.showMessage(act.ctx, msg.obj.toString());
            }
            break;
        // After onReceiveData(), PULL_GET_ALL_POSTS deliberately falls through into GET_All_POSTS,
        // so both codes share the same rebuild of the desk data.
        case UniDeskActivity.PULL_GET_ALL_POSTS:
            act.onReceiveData();
            // 继续按 GET_All_POSTS 处理
        case UniDeskActivity.GET_All_POSTS: {
            // arg1 of -1 marks a failed request; obj then carries the error text.
            if (msg.arg1 == -1) {
                CommonUtil.showMessage(act.ctx, msg.obj.toString());
                break;
            }
            // Only a reply with arg1 other than -1 gets here, so obj holds the parsed page result.
            GetAllPostsResult result = (GetAllPostsResult) msg.obj;
            // The lock covers the count, the clears and the possible rebuild together. One reply's
            // count and map work are therefore complete before the other reply of the pair starts.
            synchronized (syncObject) {
                // initReqCount counts the two start-up replies, this one and QUERY_PUSH_POSTS, which can
                // arrive in either order. The workspace is built only when the count reaches 2,
                // and the count is then reset to 0. A reply whose sucess flag is false still
                // counts toward the pair, but that reply never builds the workspace.
                act.initReqCount++;
                if (result.sucess) {
                    if (act.initReqCount == 1) {
                        // Only the first successful reply of the pair clears the group map and the
                        // app map, because both replies add to them. Clearing on the second would
                        // drop what the first added. For example: the push reply comes first
                        // (count 1, clear, adds its groups), then this one (count 2, no clear,
                        // adds more), then the workspace is built from both.
                        act.mGroupListMap.clear();
                        CommonApplication.getInstance().accessAppsMap.clear();
                    }
                    // The desk maps below are filled only by this reply, so they are cleared on
                    // every successful reply before the categories are rebuilt. The pending edit
                    // collections (deletions and position updates) are emptied along with them.
                    act.scrollView.setLastUpdatedText();
                    act.cateContainer.removeAllViews();
                    act.mPostsCate.clear();
                    act.cateLayoutMap.clear();
                    act.mPostsMap.clear();
                    act.postsLayoutMap.clear();
                    act.mGroupLayoutMap.clear();
                    act.mCatesHeightMap.clear();
                    act.delCates.clear();
                    act.updateCatesMap.clear();
                    act.delGroupIdsMap.clear();
                    act.updateGroupIdMapforDel.clear();
                    act.updatePostsForCateMap.clear();
                    act.updatePostsMap.clear();
                    act.delInsts.clear();

                    // A null or empty page list skips the rebuild, but the else branch still lets
                    // the pair complete.
                    if (result.resultObj != null && result.resultObj.size() >= 1) {
                        // Only the first page of the result is read, and any further pages are
                        // ignored.
                        PageContent pageContent = result.resultObj.get(0);
                        CommonApplication.getInstance().pId = pageContent.pId;
                        
                        // The role list is replaced, not merged. It is cleared first and filled
                        // from roleInfos when present, so a page without roles leaves it empty.
                        act.application.roleList.clear();
                        if (pageContent.roleInfos != null) {
                            act.application.roleList.addAll(pageContent.roleInfos);
                        }
                        if (pageContent.categoryList != null) {

                            // Categories are added to mPostsCate in server order. A filtered
                            // category leaves no entry in any map.
                            for (CategoryContent categoryContent : pageContent.categoryList) {
                                // 排序号为负以及默认分类 4、5 不显示
                                if (categoryContent.sortNum < 0
                                        || categoryContent.categoryDefaultId == 4L
                                        || categoryContent.categoryDefaultId == 5L) {
                                    continue;
                                }
                                // iosLocation holds "row,col": "2,3" gives row 2 and col 3. A null
                                // value or one without a comma puts the category at row 0, col 0.
                                // The constructor below takes col before row.
                                String iosLocationCate = categoryContent.iosLocation;
                                int row = 0;
                                int col = 0;
                                if (iosLocationCate != null && iosLocationCate.contains(",")) {
                                    row = Integer.parseInt(iosLocationCate.split(",")[0]);
                                    col = Integer.parseInt(iosLocationCate.split(",")[1]);
                                }
                                BaseWordPosts cate = new BaseWordPosts(0, 1, col, row,
                                        categoryContent.sortNum, "", 0, categoryContent.categoryName,
                                        categoryContent.categoryDesc, categoryContent.categoryId);
                                act.mPostsCate.add(cate);
                                if (categoryContent.groupList != null) {
                                    for (PostsGroup postsGroup : categoryContent.groupList) {
                                        // Groups without instances are skipped, so a category
                                        // whose groups are all empty gets no mPostsMap entry.
                                        if (postsGroup.funcTmpInstList != null
                                                && postsGroup.funcTmpInstList.size() >= 1) {
                                            // One tile list is created per category id on first
                                            // use, so all groups of a category add to the same
                                            // list.
                                            if (!act.mPostsMap.containsKey(categoryContent.categoryId)) {
                                                act.mPostsMap.put(categoryContent.categoryId,
                                                        new ArrayList<BaseWordPosts>());
                                            }
                                            ArrayList<BaseWordPosts> posts = act.mPostsMap
                                                    .get(categoryContent.categoryId);
                                            // instSeq counts the instances within one group. Only
                                            // the first instance (instSeq 0) becomes the tile
                                            // shown in the category, while every instance whose
                                            // time is 4 is also collected under its groupId. For
                                            // example, a group of three instances, all with time
                                            // 4, adds one tile to posts and three members to
                                            // mGroupListMap.
                                            int instSeq = 0;
                                            for (PostsInst links : postsGroup.funcTmpInstList) {
                                                String iosLocationPosts = links.iosLocation;
                                                int row2 = 0;
                                                int col2 = 0;
                                                if (iosLocationPosts != null && iosLocationPosts.contains(",")) {
                                                    row2 = Integer.parseInt(iosLocationPosts.split(",")[0]);
                                                    col2 = Integer.parseInt(iosLocationPosts.split(",")[1]);
                                                }
                                                // The icon name is the function id plus ".png", so
                                                // funcId 12 gives "12.png". funcTmp.showSize fills
                                                // both size arguments. Title, size and service
                                                // fields set here are defaults that instance data
                                                // may overwrite below.
                                                BaseWordPosts postsTmp = new BaseWordPosts(0, 1,
                                                        col2, row2, postsGroup.sortNum, links.sortNum,
                                                        links.funcTmp.bgColor, 0, links.funcTmp.funcName, "",
                                                        links.instId, links.funcTmp.paramFormat,
                                                        links.funcTmp.clickUrl, links.funcTmp.funcId + ".png",
                                                        links.funcTmp.defShowUrl, links.funcTmp.funcId,
                                                        links.funcTmp.showSize, links.funcTmp.showSize, links.serviceCode,
                                                        postsGroup.groupId, null, null, links.funcTmp.clientUri,
                                                        links.funcTmp.funcName, links.funcTmp.bindAccountServiceCode,
                                                        links.funcTmp.appDownloadAddressAndroid, null);
                                                // Title precedence is: funcName from the
                                                // constructor, then a non-empty instName, then a
                                                // non-empty desktopInstType.insttypeName, which wins
                                                // when set. For example, funcName "Mail" with
                                                // instName "My mail" and no inst type gives "My
                                                // mail".
                                                if (!StringUtils.isEmpty(links.instName)) {
                                                    postsTmp.title = links.instName;
                                                }
                                                if (!StringUtils.isEmpty(links.showSize)) {
                                                    postsTmp.showSize = links.showSize;
                                                }
                                                // Each non-empty desktopInstType field replaces the
                                                // value taken from the function template, and an
                                                // empty one keeps it.
                                                if (links.desktopInstType != null) {
                                                    if (!StringUtils.isEmpty(links.desktopInstType.insttypeName)) {
                                                        postsTmp.title = links.desktopInstType.insttypeName;
                                                    }
                                                    if (!StringUtils.isEmpty(links.desktopInstType.serviceCode)) {
                                                        postsTmp.serviceCode = links.desktopInstType.serviceCode;
                                                    }
                                                    if (!StringUtils.isEmpty(links.desktopInstType.clickUrl)) {
                                                        postsTmp.clickUrl = links.desktopInstType.clickUrl;
                                                    }
                                                    if (!StringUtils.isEmpty(links.desktopInstType.insttypeId)) {
                                                        postsTmp.insttypeId = links.desktopInstType.insttypeId;
                                                    }
                                                    if (!StringUtils.isEmpty(links.desktopInstType.serviceParam)) {
                                                        postsTmp.serviceParam = links.desktopInstType.serviceParam;
                                                    }
                                                }
                                                if (instSeq == 0) {
                                                    posts.add(postsTmp);
                                                    // accessAppsMap is keyed by clientUri and keeps the
                                                    // first entry for each uri, so later instances with
                                                    // the same uri never replace it. Tiles without a
                                                    // clientUri are not registered.
                                                    if (!StringUtils.isEmpty(postsTmp.clientUri)
                                                            && !CommonApplication.getInstance().accessAppsMap
                                                                    .containsKey(postsTmp.clientUri)) {
                                                        CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri,
                                                                postsTmp);
                                                    }
                                                }

                                                // Group members are appended in the server's
                                                // instance order, so mGroupListMap keeps that order
                                                // within each group.
                                                if (postsTmp.time == 4) {
                                                    if (!act.mGroupListMap.containsKey(postsGroup.groupId)) {
                                                        act.mGroupListMap
                                                                .put(postsGroup.groupId, new ArrayList<BaseWordPosts>());
                                                    }
                                                    act.mGroupListMap.get(postsGroup.groupId).add(postsTmp);
                                                    if (!StringUtils.isEmpty(postsTmp.clientUri)
                                                            && !CommonApplication.getInstance().accessAppsMap
                                                                    .containsKey(postsTmp.clientUri)) {
                                                        CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri,
                                                                postsTmp);
                                                    }
                                                }

                                                instSeq++;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // This check is reached whether or not the first page has a categoryList.
                        if (act.initReqCount == 2) {
                            CommonUtil.closeCommonProgressDialog();
                            act.initReqCount = 0;
                            act.initWorkspace();
                        }

                    } else { // 后台返回的分类为空时
                        // An empty page list still counts toward the pair. The workspace can then
                        // be built with the desk maps cleared and only what the push reply added.
                        if (act.initReqCount == 2) {
                            CommonUtil.closeCommonProgressDialog();
                            act.initReqCount = 0;
                            act.initWorkspace();
                        }
                    }
                } else if (act.initReqCount == 2) {
                    CommonUtil.closeCommonProgressDialog();
                    act.initReqCount = 0;
                }
            }
            break;
        }
        case UniDeskActivity.ADD_CATEGORY: {
            // The new category takes column 0 and uses its sortNum both as row and as sort number:
            // sortNum 7 gives row 7, col 0. addCateLogic places it, and editOk(null) follows only
            // on success.
            AddCategoryResult addCate = (AddCategoryResult) msg.obj;
            if (addCate.sucess) {
                Log.d(TAG, "添加分类的 sortNum : " + addCate.resultObj.sortNum);
                BaseWordPosts cate = new BaseWordPosts(0, 1, 0, addCate.resultObj.sortNum,
                        addCate.resultObj.sortNum, "", 0, addCate.resultObj.categoryName, addCate.resultObj.categoryDesc,
                        addCate.resultObj.categoryId);
                act.addCateLogic(cate);
                act.editOk(null);
            } else {
                CommonUtil.showMessage(act.ctx, "分类添加失败");
            }
            break;
        }
        case UniDeskActivity.ADD_GROUP_INST: {
            AddPostsResult addPosts = (AddPostsResult) msg.obj;

            if (addPosts.sucess) {
                // The tile being added is the first element of addInsts. The server reply supplies
                // its instance id, category id (as parentId) and group id, and these are set
                // before placement because parentId is passed to the placement calls.
                BaseWordPosts posts = act.addInsts.get(0);
                posts.postsId = addPosts.resultObj.inst.instId;
                posts.parentId = addPosts.resultObj.category.categoryId;
                posts.groupId = addPosts.resultObj.group.groupId;

                // A tile whose time is 4 joins its group's list and is placed through deskLogic's
                // group path; any other tile goes through addPostsLogic. Both paths register its
                // clientUri in accessAppsMap unless that uri is already there.
                if (posts.time == 4) {
                    if (!act.mGroupListMap.containsKey(posts.groupId)) {
                        act.mGroupListMap.put(posts.groupId, new ArrayList<BaseWordPosts>());
                    }
                    act.mGroupListMap.get(posts.groupId).add(posts);

                    act.deskLogic.addPostsGroupLogic(posts, posts.parentId, 0, 0);
                    if (!StringUtils.isEmpty(posts.clientUri)
                            && !CommonApplication.getInstance().accessAppsMap.containsKey(posts.clientUri)) {
                        CommonApplication.getInstance().accessAppsMap.put(posts.clientUri, posts);
                    }
                } else {
                    act.addPostsLogic(posts, posts.parentId, 0, 0);
                    if (!StringUtils.isEmpty(posts.clientUri)
                            && !CommonApplication.getInstance().accessAppsMap.containsKey(posts.clientUri)) {
                        CommonApplication.getInstance().accessAppsMap.put(posts.clientUri, posts);
                    }
                }
                // The edit is closed with editOk(null) only after the tile is placed. A failed add
                // just shows a message.
                act.editOk(null);
            } else {
                CommonUtil.showMessage(act.ctx, "磁贴添加失败");
            }
            break;
        }
        case UniDeskActivity.DEL_CATE_CFG:
            // Each edit-save reply follows one pattern. On success the pending changes it sent are
            // cleared, and on failure they are kept. Either way its done flag is set and
            // editOkSucess is called, so the activity hears back from every reply. This one
            // confirms category deletion from delCates.
            SimpleResult delCateSimple = (SimpleResult) msg.obj;
            synchronized (syncObject) {
                if (delCateSimple.sucess) {
                    act.delCates.clear();
                    Log.d(TAG, "分类删除成功");
                } else {
                    Log.e(TAG, "分类删除失败");
                }
                act.delCateEnd = true;
                act.editOkSucess();
            }
            break;
        case UniDeskActivity.UPDATE_CATE_CFG:
            // Category position updates: updateCatesMap is kept when the save fails.
            SimpleResult updateCatesSimple = (SimpleResult) msg.obj;
            synchronized (syncObject) {
                if (updateCatesSimple.sucess) {
                    act.updateCatesMap.clear();
                    Log.d(TAG, "分类位置更新成功");
                } else {
                    Log.e(TAG, "分类位置更新失败");
                }
                act.updateCateEnd = true;
                act.editOkSucess();
            }
            break;
        case UniDeskActivity.DEL_INST:
            // Tile deletion: delInsts is cleared only on success.
            SimpleResult delInstsSimple = (SimpleResult) msg.obj;
            synchronized (syncObject) {
                if (delInstsSimple.sucess) {
                    act.delInsts.clear();
                    Log.d(TAG, "磁贴删除成功");
                } else {
                    Log.e(TAG, "磁贴删除失败");
                }
                act.delInstEnd = true;
                act.editOkSucess();
            }
            break;
        case UniDeskActivity.UPDATE_INST_INSIDE:
            // Tile position updates within groups: updatePostsMap is cleared only on success.
            SimpleResult updateInstSimple = (SimpleResult) msg.obj;
            synchronized (syncObject) {
                if (updateInstSimple.sucess) {
                    act.updatePostsMap.clear();
                    Log.d(TAG, "磁贴组位置更新成功");
                } else {
                    Log.e(TAG, "磁贴组位置更新失败");
                }
                act.updateInstInEnd = true;
                act.editOkSucess();
            }
            break;
        case UniDeskActivity.UPDATE_INST_OUTSIDE:
            // Tile moves between categories: updatePostsForCateMap is cleared only on success.
            SimpleResult updateInstOutSimple = (SimpleResult) msg.obj;
            synchronized (syncObject) {
                if (updateInstOutSimple.sucess) {
                    act.updatePostsForCateMap.clear();
                    Log.d(TAG, "磁贴分类更新成功");
                } else {
                    Log.e(TAG, "磁贴分类更新失败");
                }
                act.updateInstOutEnd = true;
                act.editOkSucess();
            }
            break;
        case UniDeskActivity.DEL_GROUP_CFG:
            // Group deletion: delGroupIdsMap is cleared only on success.
            SimpleResult updateGroupsSimple = (SimpleResult) msg.obj;
            synchronized (syncObject) {
                if (updateGroupsSimple.sucess) {
                    act.delGroupIdsMap.clear();
                    Log.d(TAG, "磁贴组删除成功");
                } else {
                    Log.e(TAG, "磁贴组删除失败");
                }

                act.delGroupEnd = true;
                act.editOkSucess();
            }
            break;
        case UniDeskActivity.UPDATE_OR_DEL_CFG:
            // Group membership updates: updateGroupIdMapforDel is cleared only on success.
            SimpleResult updateGroupSimple = (SimpleResult) msg.obj;
            synchronized (syncObject) {
                if (updateGroupSimple.sucess) {
                    act.updateGroupIdMapforDel.clear();
                    Log.d(TAG, "磁贴分组更新成功");
                } else {
                    Log.e(TAG, "磁贴分组更新失败");
                }

                act.updateGroupIdMapEnd = true;
                act.editOkSucess();
            }
            break;
        case UniDeskActivity.UPDATE_INST_CFG:
            SimpleResult dragOutSimple = (SimpleResult) msg.obj;
            // On success the activity's fillGroupId runs. A failed drag-out is only logged.
            if (dragOutSimple.sucess) {
                Log.d(TAG, "磁贴拖出分组成功");
                act.fillGroupId();
            } else {
                Log.e(TAG, "磁贴退出分组失败");
            }
            break;
        case UniDeskActivity.UPDATE_INST_CFG_MEM_TO_GRP: {
            SimpleResult dragOutAddSimple = (SimpleResult) msg.obj;
            if (dragOutAddSimple.sucess) {
                Log.d(TAG, "磁贴拖出分组成功");
                // postsGId0 is the tile being moved. A groupId of 0 or less adds it to no group
                // list. Only a positive id appends it to that group's list and places it through
                // the group path. editOk(null) runs in both cases.
                BaseWordPosts posts = act.postsGId0;
                if (posts.groupId > 0L) {
                    if (!act.mGroupListMap.containsKey(posts.groupId)) {
                        act.mGroupListMap.put(posts.groupId, new ArrayList<BaseWordPosts>());
                    }
                    act.mGroupListMap.get(posts.groupId).add(posts);
                    act.deskLogic.addPostsGroupLogic(posts, posts.parentId, 0, 0);
                }
                act.editOk(null);
            } else {
                Log.e(TAG, "磁贴退出分组失败");
            }
            break;
        }
        case UniDeskActivity.UPDATE_GROUP_FOR_DRAG_OUT: {
            SimpleResult dragGroupSimple = (SimpleResult) msg.obj;
            // Unlike the other edit-save replies, this one sets no done flag and calls no
            // editOkSucess. Whatever the outcome, it goes on, still holding the lock, to send the
            // tile update for postsGId0 with its parentObj.
            synchronized (syncObject) {
                if (dragGroupSimple.sucess) {
                    act.updateGroupIdMapforDel.clear();
                    Log.d(TAG, "磁贴分组更新成功");
                } else {
                    Log.e(TAG, "磁贴分组更新失败");
                }
                BaseWordPosts dragObj = act.postsGId0;
                act.sendUpdatePostsRequest(dragObj, dragObj.parentObj);
            }
            break;
        }
        case UniDeskActivity.FILL_GROUP_ID: {
            // arg1 of -1 carries the error text in obj, as in GET_All_POSTS.
            if (msg.arg1 == -1) {
                CommonUtil.showMessage(act.ctx, msg.obj.toString());
                break;
            }
            GetAllPostsResult addToGroupResult = (GetAllPostsResult) msg.obj;
            if (addToGroupResult.sucess) {
                // fillGroupIdEnd gets the whole result first. postsGId0 is then placed by the same
                // groupId > 0 rule as UPDATE_INST_CFG_MEM_TO_GRP. A failed result does nothing,
                // not even a message.
                act.fillGroupIdEnd(addToGroupResult);
                BaseWordPosts posts = act.postsGId0;
                if (posts.groupId > 0L) {
                    if (!act.mGroupListMap.containsKey(posts.groupId)) {
                        act.mGroupListMap.put(posts.groupId, new ArrayList<BaseWordPosts>());
                    }
                    act.mGroupListMap.get(posts.groupId).add(posts);
                    act.deskLogic.addPostsGroupLogic(posts, posts.parentId, 0, 0);
                }
                act.editOk(null);
            }
            break;
        }
        case UniDeskActivity.QUERY_PUSH_POSTS: {
            // obj holds a single push category, not a list of pages.
            GetPushPostsResult result2 = (GetPushPostsResult) msg.obj;
            synchronized (syncObject) {
                // This is the push-category half of the start-up pair counted with GET_All_POSTS. The same
                // rule applies: the first reply clears the shared maps, and reaching a count of 2
                // builds the workspace.
                act.initReqCount++;
                if (result2.sucess) {
                    if (act.initReqCount == 1) {
                        act.mGroupListMap.clear();
                        CommonApplication.getInstance().accessAppsMap.clear();
                    }

                    // The push maps and the pending apply and recommendation-removal collections
                    // are cleared on every successful reply, like the desk maps in GET_All_POSTS.
                    act.mPushPostsCate.clear();
                    act.mPushPostsMap.clear();
                    act.applyPushPostsMap.clear();
                    act.delRecommendInsts.clear();
                    // A null category still counts, so the pair can complete with nothing added to
                    // the push maps.
                    if (result2.resultObj != null) {
                        CategoryContent categoryContent = result2.resultObj;
                        // The same "row,col" parsing as the desk categories: "1,4" gives row 1,
                        // col 4, and anything without a comma gives 0, 0.
                        String iosLocationCate = categoryContent.iosLocation;
                        int row = 0;
                        int col = 0;
                        if (iosLocationCate != null && iosLocationCate.contains(",")) {
                            row = Integer.parseInt(iosLocationCate.split(",")[0]);
                            col = Integer.parseInt(iosLocationCate.split(",")[1]);
                        }
                        // The trailing true marks this category as a push category. Unlike the
                        // categories from GET_All_POSTS, it is not filtered by sortNum or default id.
                        BaseWordPosts cate = new BaseWordPosts(0, 1, col, row,
                                result2.resultObj.sortNum, "", 0, categoryContent.categoryName,
                                categoryContent.categoryDesc, categoryContent.categoryId, true);
                        act.mPushPostsCate.add(cate);
                        if (categoryContent.groupList != null) {
                            for (PostsGroup postsGroup : categoryContent.groupList) {
                                // Push tiles are built like the desk tiles, with the same title
                                // and showSize overrides, first-instance rule and clientUri
                                // registration. They go into mPushPostsMap, and their grouped
                                // members go into the shared mGroupListMap.
                                if (postsGroup.funcTmpInstList != null && postsGroup.funcTmpInstList.size() >= 1) {
                                    if (!act.mPushPostsMap.containsKey(categoryContent.categoryId)) {
                                        act.mPushPostsMap
                                                .put(categoryContent.categoryId, new ArrayList<BaseWordPosts>());
                                    }
                                    ArrayList<BaseWordPosts> posts = act.mPushPostsMap
                                            .get(categoryContent.categoryId);
                                    int instSeq = 0;
                                    for (PostsInst links : postsGroup.funcTmpInstList) {
                                        String iosLocationPosts = links.iosLocation;
                                        int row2 = 0;
                                        int col2 = 0;
                                        if (iosLocationPosts != null && iosLocationPosts.contains(",")) {
                                            row2 = Integer.parseInt(iosLocationPosts.split(",")[0]);
                                            col2 = Integer.parseInt(iosLocationPosts.split(",")[1]);
                                        }
                                        BaseWordPosts postsTmp = new BaseWordPosts(0, 1, col2,
                                                row2, postsGroup.sortNum, links.sortNum, links.funcTmp.bgColor, 0,
                                                links.funcTmp.funcName, "", links.instId, links.funcTmp.paramFormat,
                                                links.funcTmp.clickUrl, links.funcTmp.funcId + ".png",
                                                links.funcTmp.defShowUrl, links.funcTmp.funcId, links.funcTmp.showSize,
                                                links.funcTmp.showSize, links.serviceCode, postsGroup.groupId, null,
                                                null, links.funcTmp.clientUri, links.funcTmp.funcName,
                                                links.funcTmp.bindAccountServiceCode,
                                                links.funcTmp.appDownloadAddressAndroid, null);
                                        if (!StringUtils.isEmpty(links.instName)) {
                                            postsTmp.title = links.instName;
                                        }
                                        if (!StringUtils.isEmpty(links.showSize)) {
                                            postsTmp.showSize = links.showSize;
                                        }
                                        if (links.desktopInstType != null) {
                                            if (!StringUtils.isEmpty(links.desktopInstType.insttypeName)) {
                                                postsTmp.title = links.desktopInstType.insttypeName;
                                            }
                                            if (!StringUtils.isEmpty(links.desktopInstType.serviceCode)) {
                                                postsTmp.serviceCode = links.desktopInstType.serviceCode;
                                            }
                                            if (!StringUtils.isEmpty(links.desktopInstType.clickUrl)) {
                                                postsTmp.clickUrl = links.desktopInstType.clickUrl;
                                            }
                                            if (!StringUtils.isEmpty(links.desktopInstType.insttypeId)) {
                                                postsTmp.insttypeId = links.desktopInstType.insttypeId;
                                            }
                                            if (!StringUtils.isEmpty(links.desktopInstType.serviceParam)) {
                                                postsTmp.serviceParam = links.desktopInstType.serviceParam;
                                            }
                                        }
                                        if (instSeq == 0) {
                                            posts.add(postsTmp);
                                            if (!StringUtils.isEmpty(postsTmp.clientUri)
                                                    && !CommonApplication.getInstance().accessAppsMap
                                                            .containsKey(postsTmp.clientUri)) {
                                                CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
                                            }
                                        }

                                        if (postsTmp.time == 4) {
                                            if (!act.mGroupListMap.containsKey(postsGroup.groupId)) {
                                                act.mGroupListMap.put(postsGroup.groupId,
                                                        new ArrayList<BaseWordPosts>());
                                            }
                                            act.mGroupListMap.get(postsGroup.groupId).add(postsTmp);
                                            if (!StringUtils.isEmpty(postsTmp.clientUri)
                                                    && !CommonApplication.getInstance().accessAppsMap
                                                            .containsKey(postsTmp.clientUri)) {
                                                CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
                                            }
                                        }
                                        instSeq++;
                                    }
                                }
                            }

                        }
                    }
                    // Reaching 2 here means the GET_All_POSTS reply has already been counted,
                    // whether or not it succeeded.
                    if (act.initReqCount == 2) {
                        CommonUtil.closeCommonProgressDialog();
                        act.initReqCount = 0;
                        act.initWorkspace();
                    }
                } else if (act.initReqCount == 2) {
                    CommonUtil.closeCommonProgressDialog();
                    act.initReqCount = 0;
                }
            }
            break;
        }
        case UniDeskActivity.ADD_PUSH_LOG:
            // Push log replies clear delRecommendInsts only on success, so a failed log keeps the
            // pending removals.
            SimpleResult logSimple2 = (SimpleResult) msg.obj;
            if (logSimple2.sucess) {
                act.delRecommendInsts.clear();
            }
            break;
        case 20008: {
            SimpleResult removePostsSimple = (SimpleResult) msg.obj;
            boolean sucess = removePostsSimple.sucess;
            break;
        }
        case 20009: {
            AddPostsResult slipAddResult = (AddPostsResult) msg.obj;
            boolean sucess = slipAddResult.sucess;
            break;
        }
        case UniDeskActivity.APPLY_PUSH:
            // On success the applied push tiles are dropped from applyPushPostsMap and
            // editOk(null) runs. A failure keeps the map and shows nothing.
            SimpleResult applySimple = (SimpleResult) msg.obj;
            if (applySimple.sucess) {
                act.applyPushPostsMap.clear();
                act.editOk(null);
            }
            break;
        case UniDeskActivity.ONLY_ADD_PUSH_LOG:
            // Like ADD_PUSH_LOG, but this case also closes the progress dialog, and it does so
            // only on success.
            SimpleResult logSimple = (SimpleResult) msg.obj;
            if (logSimple.sucess) {
                act.delRecommendInsts.clear();
                CommonUtil.closeCommonProgressDialog();
            }
            break;

        case UniDeskActivity.INIT_POSTS: {
            // The posts list and its category arrive as Serializable extras under "postsList" and
            // "cate" in the data bundle, not in obj.
            ArrayList<BaseWordPosts> moreAppsList = (ArrayList<BaseWordPosts>) b.getSerializable("postsList");
            BaseWordPosts cate = (BaseWordPosts) b.getSerializable("cate");
            act.initEachPosts(moreAppsList, cate);
            break;
        }
        case UniDeskActivity.DEL_GROUP:
            // DEL_GROUP removes the group view through the same delPosts call as DEL_POSTS.
            View view = (View) msg.obj;
            act.delPosts(view);
            break;
        default:
            // Any code not listed above resets initReqCount, the same as case 0.
            act.initReqCount = 0;
            break;
        }
    }

    /**
     * Writes totalCount into the tile registered for instId, but only when that tile's paramFormat
     * is "6". A missing tile or another format leaves the view and its spinner as they were. The
     * other count fillers follow this pattern with their own format: mail "1", message "2", nt "3"
     * and weagent "5".
     */
    private void fillTodoNum(QueryTaskListResult todoNum, long instId) {
        if (act.postsLayoutMap.containsKey(instId)) {
            View view = act.postsLayoutMap.get(instId);
            BaseWordPosts posts = (BaseWordPosts) view.getTag();
            if ("6".equals(posts.paramFormat)) {
                TextView tv = (TextView) view.findViewById(R.id.posts_value);
                tv.setText(todoNum.totalCount);

                ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
                stopLoadingAnimation(loadingImg);
            }
        }
    }

    /**
     * Only a format "3" tile is filled. The caller has already checked that count is non-empty.
     */
    private void fillNtNum(GetNtNum ntNum, long instId) {
        if (act.postsLayoutMap.containsKey(instId)) {
            View view = act.postsLayoutMap.get(instId);
            BaseWordPosts posts = (BaseWordPosts) view.getTag();
            if ("3".equals(posts.paramFormat)) {
                TextView tv = (TextView) view.findViewById(R.id.posts_value);
                tv.setText(ntNum.count);

                ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
                stopLoadingAnimation(loadingImg);
            }
        }
    }

    /**
     * Only a format "2" tile is filled. A null ret or returnValue leaves the old text, but the
     * spinner still stops.
     */
    private void fillMsgNum(ReturnValue ret, long instId) {
        if (act.postsLayoutMap.containsKey(instId)) {
            View view = act.postsLayoutMap.get(instId);
            BaseWordPosts posts = (BaseWordPosts) view.getTag();
            if ("2".equals(posts.paramFormat)) {
                TextView tv = (TextView) view.findViewById(R.id.posts_value);
                if (ret != null && ret.returnValue != null) {
                    tv.setText(ret.returnValue);
                }

                ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
                stopLoadingAnimation(loadingImg);
            }
        }
    }

    /**
     * Only a format "5" tile is filled, with the non-empty taskCount checked by the caller.
     */
    private void fillWeNum(WeAgentTaskNum weAgentTaskNum, long instId) {
        if (act.postsLayoutMap.containsKey(instId)) {
            View view = act.postsLayoutMap.get(instId);
            BaseWordPosts posts = (BaseWordPosts) view.getTag();
            if ("5".equals(posts.paramFormat)) {
                TextView tv = (TextView) view.findViewById(R.id.posts_value);
                tv.setText(weAgentTaskNum.taskCount);

                ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
                stopLoadingAnimation(loadingImg);
            }
        }
    }

    /**
     * Only a format "1" tile is filled. mails.mail is non-null here because the caller checked it.
     */
    private void fillMailNum(Mails mails, long instId) {
        if (act.postsLayoutMap.containsKey(instId)) {
            View view = act.postsLayoutMap.get(instId);
            BaseWordPosts posts = (BaseWordPosts) view.getTag();
            if ("1".equals(posts.paramFormat)) {
                TextView tv = (TextView) view.findViewById(R.id.posts_value);
                tv.setText(mails.mail.count);

                ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
                stopLoadingAnimation(loadingImg);
            }
        }
    }

    /**
     * 填充数字的逻辑
     */
    private void fillSimpleNum(ReturnValue ret, long keyId) {
        // The tile is looked up by keyId with no paramFormat check. A keyId without a registered
        // view changes nothing.
        if (act.postsLayoutMap.containsKey(keyId)) {
            View view = act.postsLayoutMap.get(keyId);
            TextView tv = (TextView) view.findViewById(R.id.posts_value);
            ImageView failImg = (ImageView) view.findViewById(R.id.failed_img);
            if (ret != null && ret.returnValue != null) {
                // Whole numbers sent with a decimal point lose it. "12.0" parses to 12.0 and the
                // int cast gives 12; the difference is 0, so "12" is shown. "12.5" differs by 0.5
                // and is shown as sent. A value past the int range, such as "3000000000.0", is
                // clamped by the cast, so it differs and is also shown unchanged. The rewritten
                // text is stored back into ret.returnValue.
                if (ret.returnValue.contains(".")) {
                    int returnValueInt = (int) Double.parseDouble(ret.returnValue);
                    if (Math.abs(Double.parseDouble(ret.returnValue) - returnValueInt) == 0) {
                        ret.returnValue = String.valueOf(returnValueInt);
                    }
                }

                tv.setText(ret.returnValue);
                // Showing a number also hides the failure icon, which undoes an earlier
                // fillSimpleNumError on the same tile.
                tv.setVisibility(View.VISIBLE);
                if (failImg != null) {
                    failImg.setVisibility(View.GONE);
                }
            }

            // The spinner stops even when ret or its value is null. The tile then keeps its old
            // text and stops loading.
            ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
            stopLoadingAnimation(loadingImg);
        }
    }

    /**
     * 填充数字的逻辑 异常时
     */
    private void fillSimpleNumError(long keyId) {
        // Swaps the number for the failure icon only when both views exist; otherwise only the
        // spinner is stopped. A later fillSimpleNum with a value reverses the swap.
        if (act.postsLayoutMap.containsKey(keyId)) {
            View view = act.postsLayoutMap.get(keyId);
            TextView tv = (TextView) view.findViewById(R.id.posts_value);
            ImageView failImg = (ImageView) view.findViewById(R.id.failed_img);
            if (failImg != null && tv != null) {
                failImg.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
                failImg.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.failed_img));
            }

            ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
            stopLoadingAnimation(loadingImg);
        }
    }

    /**
     * Shows up to the first three tasks in fixed rows 1 to 3 and keeps a full copy of the list in
     * taskListMap under instId. The cached list object is reused: it is cleared and refilled, so a
     * reply with 5 tasks stores all 5 but shows 3. Rows past the list size are neither hidden nor
     * cleared, so with 2 tasks row 3 keeps what it showed before.
     */
    private void fillTaskList(QueryTaskListResult taskList, long instId) {
        if (act.postsLayoutMap.containsKey(instId)) {
            View view = act.postsLayoutMap.get(instId);
            TextView tv1 = (TextView) view.findViewById(R.id.tv1);
            TextView des1 = (TextView) view.findViewById(R.id.des1);
            TextView date1 = (TextView) view.findViewById(R.id.date1);
            TextView tv2 = (TextView) view.findViewById(R.id.tv2);
            TextView des2 = (TextView) view.findViewById(R.id.des2);
            TextView date2 = (TextView) view.findViewById(R.id.date2);
            TextView tv3 = (TextView) view.findViewById(R.id.tv3);
            TextView des3 = (TextView) view.findViewById(R.id.des3);
            TextView date3 = (TextView) view.findViewById(R.id.date3);

            // A null taskList skips both the cache and the rows, and the spinner below still
            // stops.
            if (taskList.taskList != null) {
                if (!act.taskListMap.containsKey(instId)) {
                    ArrayList<TaskEle> list = new ArrayList<TaskEle>();
                    act.taskListMap.put(instId, list);
                }
                act.taskListMap.get(instId).clear();
                act.taskListMap.get(instId).addAll(taskList.taskList);
                if (taskList.taskList.size() > 0) {
                    tv1.setVisibility(View.VISIBLE);
                    tv1.setText(taskList.taskList.get(0).taskTypeName);
                    des1.setText(taskList.taskList.get(0).title);
                    date1.setText(DateUtil.getSubFormatDate(taskList.taskList.get(0).endTime));
                }

                if (taskList.taskList.size() > 1) {
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(taskList.taskList.get(1).taskTypeName);
                    des2.setText(taskList.taskList.get(1).title);
                    date2.setText(DateUtil.getSubFormatDate(taskList.taskList.get(1).endTime));
                }

                if (taskList.taskList.size() > 2) {
                    tv3.setVisibility(View.VISIBLE);
                    tv3.setText(taskList.taskList.get(2).taskTypeName);
                    des3.setText(taskList.taskList.get(2).title);
                    date3.setText(DateUtil.getSubFormatDate(taskList.taskList.get(2).endTime));
                }
            }

            ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
            stopLoadingAnimation(loadingImg);
        }
    }

    /**
     * Uses the same row filling and caching as fillTaskList, against the expanded group layout's
     * own maps. This version does not touch a loading spinner.
     */
    private void fillTaskListInGroup(QueryTaskListResult taskList, long instId) {
        if (act.expansLayout.postsLayoutMap.containsKey(instId)) {
            View view = act.expansLayout.postsLayoutMap.get(instId);
            TextView tv1 = (TextView) view.findViewById(R.id.tv1);
            TextView des1 = (TextView) view.findViewById(R.id.des1);
            TextView date1 = (TextView) view.findViewById(R.id.date1);
            TextView tv2 = (TextView) view.findViewById(R.id.tv2);
            TextView des2 = (TextView) view.findViewById(R.id.des2);
            TextView date2 = (TextView) view.findViewById(R.id.date2);
            TextView tv3 = (TextView) view.findViewById(R.id.tv3);
            TextView des3 = (TextView) view.findViewById(R.id.des3);
            TextView date3 = (TextView) view.findViewById(R.id.date3);
            if (taskList.taskList != null) {
                if (!act.expansLayout.taskListMap.containsKey(instId)) {
                    ArrayList<TaskEle> list = new ArrayList<TaskEle>();
                    act.expansLayout.taskListMap.put(instId, list);
                }
                
                act.expansLayout.taskListMap.get(instId).clear();
                act.expansLayout.taskListMap.get(instId).addAll(taskList.taskList);
                if (taskList.taskList.size() > 0) {
                    tv1.setVisibility(View.VISIBLE);
                    tv1.setText(taskList.taskList.get(0).taskTypeName);
                    des1.setText(taskList.taskList.get(0).title);
                    date1.setText(DateUtil.getSubFormatDate(taskList.taskList.get(0).endTime));
                }

                if (taskList.taskList.size() > 1) {
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(taskList.taskList.get(1).taskTypeName);
                    des2.setText(taskList.taskList.get(1).title);
                    date2.setText(DateUtil.getSubFormatDate(taskList.taskList.get(1).endTime));
                }

                if (taskList.taskList.size() > 2) {
                    tv3.setVisibility(View.VISIBLE);
                    tv3.setText(taskList.taskList.get(2).taskTypeName);
                    des3.setText(taskList.taskList.get(2).title);
                    date3.setText(DateUtil.getSubFormatDate(taskList.taskList.get(2).endTime));
                }
            }
        }
    }

    /**
     * Requires a non-null loadingImg whose background is an AnimationDrawable. The frame animation
     * is stopped, any view animation is cleared and the view is hidden, which together end the
     * tile's loading state.
     */
    private void stopLoadingAnimation(ImageView loadingImg) {
        AnimationDrawable anim = (AnimationDrawable) loadingImg.getBackground();
        anim.stop();
        loadingImg.clearAnimation();
        loadingImg.setVisibility(View.GONE);
    }
}
