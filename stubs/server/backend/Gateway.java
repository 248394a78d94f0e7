/*
 * Stand-in for the desk gateway of the app's back end (Constants.desktopUrl): the JSONRequest envelope
 * {"sessionId","channelId","actionCode","param":{...}} in, {"resultParam":{"resultCode","result":"<JSON text>"}}
 * out. Dispatches on actionCode (the R.string action values, which are their own names, or a tile's
 * serviceCode / bindAccountServiceCode) and computes each answer from data.json and the param; the edit
 * actions change the staff's desk in memory so later reads show them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Gateway {
    /**
     * A request the gateway refuses: the envelope resultCode and the message. A refused business request
     * (unknown staff, wrong area, bad or stale Uname, missing or malformed param) is answered with resultCode
     * "0" and a result with sucess false, resultMsg and resultState.errorMessage (what the screens show); an
     * unknown action with resultCode "9".
     */
    static class Refused extends Exception {
        final String code;

        Refused(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final BackEnd b;
    /** sid issued by the OA login check → OA account name */
    final Map<String, String> oaSids = new LinkedHashMap<>();
    /** group ids that existed once and are gone (emptied or deleted): deleting them again is no error */
    final Set<Long> goneGroups = new HashSet<>();

    Gateway(BackEnd b) {
        this.b = b;
    }

    // ------------------------------------------------------------------ envelope

    static JsonObject envelope(String resultCode, JsonElement result) {
        JsonObject rp = new JsonObject();
        rp.addProperty("resultCode", resultCode);
        rp.addProperty("result", result == null || result.isJsonNull() ? "" : result.toString());
        JsonObject o = new JsonObject();
        o.add("resultParam", rp);
        return o;
    }

    /** The business answer of a desk action that failed: sucess false, with the message in both forms the models read. */
    static JsonObject failed(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("sucess", false);
        o.addProperty("resultCode", "1");
        o.addProperty("resultMsg", msg);
        JsonObject st = new JsonObject();
        st.addProperty("errorCode", "1");
        st.addProperty("errorMessage", msg);
        st.addProperty("resultCode", "1");
        o.add("resultState", st);
        return o;
    }

    static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("sucess", true);
        o.addProperty("resultCode", "0");
        o.addProperty("resultMsg", msg);
        return o;
    }

    static JsonObject okWith(JsonElement resultObj) {
        JsonObject o = ok("成功");
        o.add("resultObj", resultObj == null ? JsonNull.INSTANCE : resultObj);
        return o;
    }

    JsonObject handle(BackEnd.Req req) {
        JsonObject env;
        try {
            // a POST carries the envelope as its body; a GET (formRequest(true, url)) as the query field "param"
            String text = req.body.length > 0 ? new String(req.body, StandardCharsets.UTF_8) : req.form.get("param");
            env = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return envelope("1", failed("请求格式错误"));
        }
        String action = BackEnd.str(env, "actionCode");
        JsonObject p = env.has("param") && env.get("param").isJsonObject() ? env.getAsJsonObject("param") : new JsonObject();
        BackEnd.log("gateway " + action + " " + p);
        if (action == null || action.isEmpty()) return envelope("1", failed("缺少actionCode"));
        try {
            return dispatch(action, p);
        } catch (Refused r) {
            BackEnd.log("refused " + action + ": " + r.getMessage());
            return envelope(r.code, failed(r.getMessage()));
        }
    }

    JsonObject dispatch(String action, JsonObject p) throws Refused {
        switch (action) {
            // desk configuration
            case "DESKCFG_ACTION_QUERY_PAGE_CONFIG": return envelope("0", queryPageConfig(p));
            case "DESKCFG_ACTION_QUERY_PUSH_INFO": return envelope("0", queryPushInfo(p));
            case "DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE": return envelope("0", queryTempTypes(p));
            case "DESKCFG_ACTION_QUERY_TEMP_WITH_INST_TYPE": return envelope("0", queryTempsOfType(p));
            case "DESKCFG_ACTION_SEARCH_FUNC_TEMP": return envelope("0", searchTemps(p));
            case "DESKCFG_ACTION_ADD_FUNC_TEMP_LOGS": return envelope("0", addFuncTempLogs(p));
            case "DESKCFG_ACTION_ADD_GROUP_INST": return envelope("0", addGroupInst(p));
            case "DESKCFG_ACTION_DELETE_AND_UPDATE": return envelope("0", deleteAndUpdate(p));
            case "DESKCFG_ACTION_APPLY_PUSH_INFO": return envelope("0", applyPush(p));
            case "DESKCFG_ACTION_ADD_PUSH_LOG": return envelope("0", addPushLog(p));
            case "DESKCFG_ACTION_QUERY_ROLLBACK_CATEGORY": return envelope("0", queryDeletedCategories(p));
            case "DESKCFG_ACTION_ROLLBACK_CATEGORY": return envelope("0", rollbackCategory(p));
            case "DESKCFG_ACTION_ADD_CATEGORY": return envelope("0", addCategory(p));
            // logs
            case "UNIDESK_ACTION_USER_LOGIN_LOG":
            case "UNIDESK_ACTION_USER_VISIT_TEMPLATE_LOG":
            case "UNIDESK_ACTION_ERROR_LOG": return envelope("0", keepLog(action, p));
            // badges
            case "UNIDESK_ACTION_GET_NO_READ_SUM": return envelope("0", unreadMessages(p));
            case "UNIDESK_ACTION_GET_NT_NUM": return envelope("0", noticeCount(p));
            case "UNIDESK_GET_TASK_COUNT_BY_USERID": return envelope("0", weAgentTaskCount(p));
            case "UNIDESK_ACTION_QUERY_TASK_LIST_BY_PARAMS": return envelope("0", taskList(p));
            // mail
            case "UNIDESK_ACTION_GET_MAIL_LIST": return envelope("0", mailList(p, true));
            case "UNIDESK_ACTION_GET_MAIL_NUM": return envelope("0", mailList(p, false));
            // accounts
            case "PORTAL_LOGIN_VERIFY": return envelope("0", portalLoginVerify(p));
            case "UNIDESK_ACTION_WE_AGENT_BIND": return envelope("0", weAgentBind(p));
            case "UNIDESK_ACTION_CHECK_LOGIN_WORK_NUMBER": return emVerify(p);
            // settings
            case "UNIDESK_ACTION_UPGRADE": return envelope("0", upgrade(p));
            case "UNIDESK_ACTION_FEED_BACK": return feedback(p);
            case "UNIDESK_ACTION_SMS_SEND": return envelope("0", sendSms(p));
            default:
                if (b.data.getAsJsonObject("bindAccounts").has(action)) return envelope("0", bindAcct(action, p));
                if (b.data.getAsJsonObject("services").has(action)) return envelope("0", serviceNum(action, p));
                if (isTaskListService(action)) return envelope("0", taskList(p));
                throw new Refused("9", "未知的服务：" + action);
        }
    }

    // ------------------------------------------------------------------ param helpers

    /** The first of the names the param holds as a non-empty value. */
    static String arg(JsonObject p, String... names) {
        for (String n : names) {
            if (p.has(n) && !p.get(n).isJsonNull()) {
                JsonElement e = p.get(n);
                String v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
                if (!v.isEmpty()) return v;
            }
        }
        return null;
    }

    static String need(JsonObject p, String what, String... names) throws Refused {
        String v = arg(p, names);
        if (v == null) throw new Refused("0", "缺少参数" + what);
        return v;
    }

    /** A slot that holds JSON as text (what the app's gson.toJson puts in) or as JSON itself. */
    static JsonElement jsonArg(JsonObject p, String... names) throws Refused {
        for (String n : names) {
            if (!p.has(n) || p.get(n).isJsonNull()) continue;
            JsonElement e = p.get(n);
            if (e.isJsonPrimitive()) {
                String s = e.getAsString().trim();
                if (s.isEmpty() || "null".equals(s)) continue;
                try {
                    return JsonParser.parseString(s);
                } catch (Exception ex) {
                    throw new Refused("0", "参数" + n + "格式错误");
                }
            }
            return e;
        }
        return null;
    }

    static long lng(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return 0;
        String s = o.get(k).getAsString().trim();
        if (s.isEmpty()) return 0;
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The staff a desk call names: by staffId or by staffNumber (the desks send either as userId). */
    JsonObject staff(JsonObject p) throws Refused {
        String id = need(p, "staffId", "staffId", "userId");
        JsonObject s = b.staffBy("staffId", id);
        if (s == null) s = b.staffBy("staffNumber", id);
        if (s == null) throw new Refused("0", "工号不存在");
        String area = arg(p, "areaCode", "cityCode");
        if (area != null && !b.areaMatches(s, area)) throw new Refused("0", "工号与地区不符");
        return s;
    }

    /** The staff of a Uname token; a bad or stale token is refused. */
    JsonObject staffOfToken(JsonObject p) throws Refused {
        String u = arg(p, "uname", "Uname");
        if (u == null) throw new Refused("0", "缺少鉴权信息");
        JsonObject s = b.staffOfUname(u);
        if (s == null) throw new Refused("0", b.unameStale(u) ? "鉴权信息已过期，请重新获取" : "鉴权信息无效");
        return s;
    }

    // ------------------------------------------------------------------ desk model

    JsonObject template(long funcId) {
        for (JsonElement e : b.data.getAsJsonArray("templates")) {
            if (lng(e.getAsJsonObject(), "funcId") == funcId) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject instType(JsonObject tmp, String insttypeId) {
        JsonArray types = tmp.getAsJsonArray("reInstType");
        if (types == null) return null;
        if (insttypeId != null && !insttypeId.isEmpty() && !"-1".equals(insttypeId)) {
            for (JsonElement e : types) {
                if (insttypeId.equals(BackEnd.str(e.getAsJsonObject(), "insttypeId"))) return e.getAsJsonObject();
            }
            return null;
        }
        return types.size() == 1 ? types.get(0).getAsJsonObject() : null;
    }

    static JsonObject copy(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) r.add(k, o.has(k) ? o.get(k).deepCopy() : JsonNull.INSTANCE);
        return r;
    }

    static final String[] FUNC_TMP = {"funcId", "funcName", "clientUri", "defShowUrl", "bgColor", "showSize", "clickUrl",
            "appDownloadAddressAndroid", "bindAccountServiceCode", "paramFormat"};
    static final String[] DESK_FUNC_TMP = {"funcId", "funcName", "funcDesc", "funcCode", "clientUri", "defShowUrl", "bgColor",
            "showSize", "clickUrl", "appDownloadAddressAndroid", "bindAccountServiceCode", "paramFormat", "isRepeat", "reInstType"};
    static final String[] INST_TYPE = {"insttypeId", "insttypeName", "insttypeDesc", "serviceCode", "serviceParam", "clickUrl",
            "countIntervalTime"};

    static JsonArray sorted(JsonArray a) {
        List<JsonElement> l = new ArrayList<>();
        a.forEach(l::add);
        l.sort(Comparator.comparingLong(e -> lng(e.getAsJsonObject(), "sortNum")));
        JsonArray r = new JsonArray();
        l.forEach(r::add);
        return r;
    }

    /** PostsInst as the desks parse it. */
    JsonObject postsInst(JsonObject inst, JsonObject group, long categoryId) {
        JsonObject tmp = template(lng(inst, "funcId"));
        JsonObject r = new JsonObject();
        r.addProperty("instId", lng(inst, "instId"));
        r.add("instName", inst.has("instName") ? inst.get("instName") : JsonNull.INSTANCE);
        r.add("showSize", inst.has("showSize") ? inst.get("showSize") : JsonNull.INSTANCE);
        JsonObject type = tmp == null ? null : instType(tmp, BackEnd.str(inst, "insttypeId"));
        r.add("serviceCode", type == null ? JsonNull.INSTANCE : type.get("serviceCode"));
        r.addProperty("sortNum", lng(inst, "sortNum"));
        r.add("iosLocation", inst.has("iosLocation") ? inst.get("iosLocation") : JsonNull.INSTANCE);
        r.add("androidLocation", inst.has("iosLocation") ? inst.get("iosLocation") : JsonNull.INSTANCE);
        r.addProperty("groupId", lng(group, "groupId"));
        r.addProperty("categoryId", categoryId);
        JsonObject funcTmp = tmp == null ? null : copy(tmp, FUNC_TMP);
        // the desks build a tile's size (and whether it is a group tile, "44") from funcTmp.showSize: an instance's own size goes there too
        if (funcTmp != null && inst.has("showSize") && !inst.get("showSize").isJsonNull()) funcTmp.add("showSize", inst.get("showSize"));
        r.add("funcTmp", funcTmp == null ? JsonNull.INSTANCE : funcTmp);
        r.add("desktopInstType", type == null ? JsonNull.INSTANCE : copy(type, INST_TYPE));
        return r;
    }

    JsonObject postsGroup(JsonObject g, long categoryId) {
        JsonObject r = new JsonObject();
        r.addProperty("groupId", lng(g, "groupId"));
        r.addProperty("groupDefaultId", lng(g, "groupDefaultId"));
        r.addProperty("categoryId", categoryId);
        r.addProperty("groupName", BackEnd.str(g, "groupName"));
        r.addProperty("groupDesc", BackEnd.str(g, "groupDesc"));
        r.addProperty("sortNum", lng(g, "sortNum"));
        r.add("iosLocation", g.has("iosLocation") ? g.get("iosLocation") : JsonNull.INSTANCE);
        JsonArray insts = new JsonArray();
        for (JsonElement e : sorted(g.getAsJsonArray("insts"))) insts.add(postsInst(e.getAsJsonObject(), g, categoryId));
        r.add("funcTmpInstList", insts);
        return r;
    }

    JsonObject categoryContent(JsonObject c, boolean withGroups) {
        JsonObject r = new JsonObject();
        long id = lng(c, "categoryId");
        r.addProperty("categoryId", id);
        r.addProperty("categoryDefaultId", lng(c, "categoryDefaultId"));
        r.addProperty("categoryName", BackEnd.str(c, "categoryName"));
        r.addProperty("categoryDesc", BackEnd.str(c, "categoryDesc"));
        r.addProperty("sortNum", lng(c, "sortNum"));
        r.add("iosLocation", c.has("iosLocation") ? c.get("iosLocation") : JsonNull.INSTANCE);
        r.add("androidLocation", c.has("iosLocation") ? c.get("iosLocation") : JsonNull.INSTANCE);
        if (withGroups) {
            JsonArray groups = new JsonArray();
            for (JsonElement e : sorted(c.getAsJsonArray("groups"))) groups.add(postsGroup(e.getAsJsonObject(), id));
            r.add("groupList", groups);
        }
        return r;
    }

    static JsonObject desk(JsonObject s) {
        return s.getAsJsonObject("desk");
    }

    static JsonArray categories(JsonObject desk) {
        return desk.getAsJsonArray("categories");
    }

    static JsonObject find(JsonArray a, String key, long id) {
        if (a == null) return null;
        for (JsonElement e : a) if (lng(e.getAsJsonObject(), key) == id) return e.getAsJsonObject();
        return null;
    }

    static void remove(JsonArray a, JsonObject o) {
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) == o) {
                a.remove(i);
                return;
            }
        }
    }

    /** [category, group] holding a group id, or null. */
    static JsonObject[] groupAt(JsonObject desk, long groupId) {
        for (JsonElement c : categories(desk)) {
            JsonObject g = find(c.getAsJsonObject().getAsJsonArray("groups"), "groupId", groupId);
            if (g != null) return new JsonObject[]{c.getAsJsonObject(), g};
        }
        return null;
    }

    /** [category, group, inst] holding an instance id, or null. */
    static JsonObject[] instAt(JsonObject desk, long instId) {
        for (JsonElement c : categories(desk)) {
            for (JsonElement g : c.getAsJsonObject().getAsJsonArray("groups")) {
                JsonObject i = find(g.getAsJsonObject().getAsJsonArray("insts"), "instId", instId);
                if (i != null) return new JsonObject[]{c.getAsJsonObject(), g.getAsJsonObject(), i};
            }
        }
        return null;
    }

    static boolean hasFunc(JsonObject desk, long funcId) {
        for (JsonElement c : categories(desk)) {
            for (JsonElement g : c.getAsJsonObject().getAsJsonArray("groups")) {
                for (JsonElement i : g.getAsJsonObject().getAsJsonArray("insts")) {
                    if (lng(i.getAsJsonObject(), "funcId") == funcId) return true;
                }
            }
        }
        return false;
    }

    JsonObject newGroup(JsonObject category, long groupId, long sortNum) {
        JsonObject g = new JsonObject();
        g.addProperty("groupId", groupId);
        g.addProperty("groupName", "");
        g.addProperty("groupDesc", "");
        g.addProperty("sortNum", sortNum);
        g.add("insts", new JsonArray());
        category.getAsJsonArray("groups").add(g);
        return g;
    }

    /** Drops the groups an edit left empty (their ids are remembered as gone). */
    void dropEmptyGroups(JsonObject desk) {
        for (JsonElement c : categories(desk)) {
            JsonArray groups = c.getAsJsonObject().getAsJsonArray("groups");
            for (int i = groups.size() - 1; i >= 0; i--) {
                JsonObject g = groups.get(i).getAsJsonObject();
                if (g.getAsJsonArray("insts").size() == 0) {
                    goneGroups.add(lng(g, "groupId"));
                    groups.remove(i);
                }
            }
        }
    }

    // ------------------------------------------------------------------ page config

    JsonObject queryPageConfig(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonObject desk = desk(s);
        JsonObject page = new JsonObject();
        page.addProperty("pId", lng(desk, "pId"));
        page.addProperty("styleType", BackEnd.str(desk, "styleType"));
        page.add("roleInfos", s.getAsJsonArray("roleInfos").deepCopy());
        JsonArray cats = new JsonArray();
        for (JsonElement c : sorted(categories(desk))) cats.add(categoryContent(c.getAsJsonObject(), true));
        page.add("categoryList", cats);
        JsonArray pages = new JsonArray();
        pages.add(page);
        JsonObject r = okWith(pages);
        r.addProperty("hasNewConfigure", false);
        r.addProperty("page", "1");
        r.add("clientCallbackInfo", JsonNull.INSTANCE);
        JsonObject st = new JsonObject();
        st.addProperty("errorCode", "0");
        st.addProperty("errorMessage", "");
        st.addProperty("resultCode", "0");
        r.add("resultState", st);
        return r;
    }

    // ------------------------------------------------------------------ recommendations

    /** The staff's recommendation state: {"categoryId", "groups": {funcId: [groupId, instId]}, "dismissed": [funcId]}. */
    JsonObject pushState(JsonObject s) {
        if (!s.has("push")) {
            JsonObject st = new JsonObject();
            st.addProperty("categoryId", b.nextId());
            st.add("groups", new JsonObject());
            st.add("dismissed", new JsonArray());
            s.add("push", st);
        }
        return s.getAsJsonObject("push");
    }

    JsonObject recommendRule(JsonObject s) {
        for (JsonElement e : b.data.getAsJsonArray("recommend")) {
            if (b.areaMatches(s, BackEnd.str(e.getAsJsonObject(), "areaCode"))) return e.getAsJsonObject();
        }
        return null;
    }

    static boolean contains(JsonArray a, long v) {
        for (JsonElement e : a) if (e.getAsLong() == v) return true;
        return false;
    }

    JsonObject queryPushInfo(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonObject rule = recommendRule(s);
        if (rule == null) return okWith(null);
        JsonObject st = pushState(s);
        JsonObject cat = new JsonObject();
        long catId = lng(st, "categoryId");
        cat.addProperty("categoryId", catId);
        cat.addProperty("categoryDefaultId", 0);
        cat.addProperty("categoryName", BackEnd.str(rule, "categoryName"));
        cat.addProperty("categoryDesc", "");
        cat.addProperty("sortNum", 0);
        cat.addProperty("iosLocation", "0,0");
        JsonArray groups = new JsonArray();
        int n = 0;
        for (JsonElement f : rule.getAsJsonArray("funcIds")) {
            long funcId = f.getAsLong();
            if (hasFunc(desk(s), funcId) || contains(st.getAsJsonArray("dismissed"), funcId) || template(funcId) == null) continue;
            JsonObject ids = st.getAsJsonObject("groups");
            if (!ids.has(String.valueOf(funcId))) {
                JsonArray pair = new JsonArray();
                pair.add(b.nextId());
                pair.add(b.nextId());
                ids.add(String.valueOf(funcId), pair);
            }
            JsonArray pair = ids.getAsJsonArray(String.valueOf(funcId));
            JsonObject g = new JsonObject();
            g.addProperty("groupId", pair.get(0).getAsLong());
            g.addProperty("sortNum", n);
            JsonArray insts = new JsonArray();
            JsonObject inst = new JsonObject();
            inst.addProperty("instId", pair.get(1).getAsLong());
            inst.addProperty("funcId", funcId);
            inst.addProperty("sortNum", 0);
            inst.addProperty("iosLocation", "0," + n);
            insts.add(inst);
            g.add("insts", insts);
            groups.add(postsGroup(g, catId));
            n++;
        }
        if (n == 0) return okWith(null);
        cat.add("groupList", groups);
        return okWith(cat);
    }

    /** Takes recommended tiles into the staff's categories (the ids stay those the recommendation had). */
    JsonObject applyPush(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonElement arr = jsonArg(p, "arrGroup");
        if (arr == null || !arr.isJsonArray()) throw new Refused("0", "缺少参数arrGroup");
        JsonObject st = pushState(s);
        JsonObject work = desk(s).deepCopy();
        for (JsonElement e : arr.getAsJsonArray()) {
            JsonObject gp = e.getAsJsonObject();
            JsonObject cat = find(categories(work), "categoryId", lng(gp, "categoryId"));
            if (cat == null) return failed("目标分类不存在");
            JsonArray list = gp.getAsJsonArray("funcTmpInstList");
            if (list == null || list.size() == 0) return failed("缺少磁贴");
            for (JsonElement ie : list) {
                JsonObject fi = ie.getAsJsonObject();
                long funcId = lng(fi, "funcId");
                JsonArray pair = st.getAsJsonObject("groups").getAsJsonArray(String.valueOf(funcId));
                long instId = lng(fi, "instId") > 0 ? lng(fi, "instId") : lng(gp, "instId");
                if (pair == null || pair.get(1).getAsLong() != instId) return failed("推荐磁贴不存在");
                if (hasFunc(work, funcId) && !"1".equals(BackEnd.str(template(funcId), "isRepeat"))) return failed("磁贴已在桌面");
                long groupId = lng(gp, "groupId") > 0 ? lng(gp, "groupId") : pair.get(0).getAsLong();
                JsonObject[] at = groupAt(work, groupId);
                JsonObject g = at != null ? at[1] : newGroup(cat, groupId, lng(fi, "sortNum"));
                JsonObject inst = new JsonObject();
                inst.addProperty("instId", instId);
                inst.addProperty("funcId", funcId);
                String typeId = BackEnd.str(fi, "insttypeId");
                if (typeId != null && !"-1".equals(typeId)) inst.addProperty("insttypeId", typeId);
                inst.addProperty("sortNum", g.getAsJsonArray("insts").size());
                g.getAsJsonArray("insts").add(inst);
            }
        }
        s.add("desk", work);
        return ok("推荐磁贴已添加");
    }

    JsonObject addPushLog(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonElement arr = jsonArg(p, "arrPushLog");
        if (arr == null || !arr.isJsonArray()) throw new Refused("0", "缺少参数arrPushLog");
        JsonArray dismissed = pushState(s).getAsJsonArray("dismissed");
        for (JsonElement e : arr.getAsJsonArray()) {
            JsonObject l = e.getAsJsonObject();
            long funcId = lng(l, "funcId");
            if (template(funcId) == null) return failed("模板不存在：" + funcId);
            if ("2".equals(BackEnd.str(l, "operType")) && !contains(dismissed, funcId)) dismissed.add(funcId);
        }
        b.keep("pushLog", p);
        return ok("记录成功");
    }

    // ------------------------------------------------------------------ templates

    JsonArray seen(JsonObject s) {
        if (!s.has("seenTemplates")) s.add("seenTemplates", new JsonArray());
        return s.getAsJsonArray("seenTemplates");
    }

    JsonObject deskFuncTmp(JsonObject t, boolean markNew) {
        JsonObject r = copy(t, DESK_FUNC_TMP);
        if (markNew) r.addProperty("funcCode", "1");
        return r;
    }

    JsonObject queryTempTypes(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonArray seen = seen(s);
        JsonArray types = new JsonArray();
        for (JsonElement te : b.data.getAsJsonArray("templateTypes")) {
            JsonObject t = te.getAsJsonObject();
            long typeId = lng(t, "tempTypeId");
            JsonObject r = copy(t, "tempTypeId", "tempTypeName", "tempTypeDesc");
            JsonArray list = new JsonArray();
            JsonArray fresh = new JsonArray();
            for (JsonElement fe : b.data.getAsJsonArray("templates")) {
                JsonObject f = fe.getAsJsonObject();
                if (lng(f, "tempTypeId") != typeId) continue;
                boolean isNew = "1".equals(BackEnd.str(f, "funcCode")) && !contains(seen, lng(f, "funcId"));
                list.add(deskFuncTmp(f, isNew));
                if (isNew) fresh.add(lng(f, "funcId"));
            }
            r.add("newFuncTempNum", fresh.size() == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(String.valueOf(fresh.size())));
            r.add("deskTopFuncTmpList", list);
            r.add("funcIdsForNew", fresh);
            types.add(r);
        }
        return okWith(types);
    }

    JsonObject queryTempsOfType(JsonObject p) throws Refused {
        staff(p);
        long typeId = lng(p, "tempTypeId");
        if (find(b.data.getAsJsonArray("templateTypes"), "tempTypeId", typeId) == null) return failed("模板类型不存在");
        JsonElement ids = jsonArg(p, "funcIds");
        Set<Long> fresh = new HashSet<>();
        if (ids != null && ids.isJsonArray()) for (JsonElement e : ids.getAsJsonArray()) fresh.add(e.getAsLong());
        else if (ids != null && ids.isJsonPrimitive()) for (String x : ids.getAsString().split(",")) if (!x.trim().isEmpty()) fresh.add(Long.parseLong(x.trim()));
        JsonArray list = new JsonArray();
        for (JsonElement fe : b.data.getAsJsonArray("templates")) {
            JsonObject f = fe.getAsJsonObject();
            if (lng(f, "tempTypeId") == typeId) list.add(deskFuncTmp(f, fresh.contains(lng(f, "funcId"))));
        }
        return okWith(list);
    }

    JsonObject searchTemps(JsonObject p) throws Refused {
        staff(p);
        String key = arg(p, "keyWord");
        if (key == null || key.trim().isEmpty()) return failed("请输入搜索关键字");
        key = key.trim().toLowerCase();
        JsonArray list = new JsonArray();
        for (JsonElement fe : b.data.getAsJsonArray("templates")) {
            JsonObject f = fe.getAsJsonObject();
            String text = (BackEnd.str(f, "funcName") + " " + BackEnd.str(f, "funcDesc")).toLowerCase();
            if (text.contains(key)) list.add(deskFuncTmp(f, false));
        }
        return okWith(list);
    }

    JsonObject addFuncTempLogs(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonElement arr = jsonArg(p, "arrFuncTempLog");
        if (arr == null || !arr.isJsonArray()) throw new Refused("0", "缺少参数arrFuncTempLog");
        JsonArray seen = seen(s);
        for (JsonElement e : arr.getAsJsonArray()) {
            long funcId = lng(e.getAsJsonObject(), "funcId");
            if (template(funcId) == null) return failed("模板不存在：" + funcId);
            if (!contains(seen, funcId)) seen.add(funcId);
        }
        return ok("记录成功");
    }

    // ------------------------------------------------------------------ desk edits

    JsonObject addGroupInst(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonElement ce = jsonArg(p, "category");
        JsonElement ie = jsonArg(p, "inst");
        if (ce == null || !ce.isJsonObject() || ie == null || !ie.isJsonObject()) throw new Refused("0", "缺少参数category/inst");
        JsonObject desk = desk(s);
        JsonObject cat = find(categories(desk), "categoryId", lng(ce.getAsJsonObject(), "categoryId"));
        if (cat == null) return failed("分类不存在");
        if ("lock".equals(BackEnd.str(cat, "categoryDesc"))) return failed("该分类不可编辑");
        JsonObject si = ie.getAsJsonObject();
        long funcId = lng(si, "funcId");
        JsonObject tmp = template(funcId);
        if (tmp == null) return failed("模板不存在");
        if (!"1".equals(BackEnd.str(tmp, "isRepeat")) && hasFunc(desk, funcId)) return failed("该磁贴已在桌面，不能重复添加");
        String typeId = BackEnd.str(si, "insttypeId");
        JsonArray types = tmp.getAsJsonArray("reInstType");
        if (typeId != null && !typeId.isEmpty() && !"-1".equals(typeId) && instType(tmp, typeId) == null) return failed("实例类型不存在");
        if ((typeId == null || typeId.isEmpty() || "-1".equals(typeId)) && types != null && types.size() > 1) return failed("请选择实例类型");
        JsonElement ge = jsonArg(p, "group");
        JsonObject g = newGroup(cat, b.nextId(), lng(si, "sortNum"));
        if (ge != null && ge.isJsonObject()) {
            String name = BackEnd.str(ge.getAsJsonObject(), "groupName");
            if (name != null) g.addProperty("groupName", name);
        }
        JsonObject inst = new JsonObject();
        inst.addProperty("instId", b.nextId());
        inst.addProperty("funcId", funcId);
        if (typeId != null && !typeId.isEmpty() && !"-1".equals(typeId)) inst.addProperty("insttypeId", typeId);
        String name = BackEnd.str(si, "instName");
        if (name != null && !name.isEmpty()) inst.addProperty("instName", name);
        String size = BackEnd.str(si, "showSize");
        if (size != null && !size.isEmpty() && !size.equals(BackEnd.str(tmp, "showSize"))) inst.addProperty("showSize", size);
        inst.addProperty("sortNum", 0);
        String loc = BackEnd.str(si, "iosLocation");
        if (loc != null && loc.contains(",")) inst.addProperty("iosLocation", loc);
        g.getAsJsonArray("insts").add(inst);
        JsonObject res = new JsonObject();
        long catId = lng(cat, "categoryId");
        res.add("inst", postsInst(inst, g, catId));
        res.add("group", postsGroup(g, catId));
        res.add("category", categoryContent(cat, false));
        return okWith(res);
    }

    /**
     * The six slots of updateOrDelCFG, applied in order on a copy of the desk, which replaces the desk
     * only when every item was valid: categories to delete / update, groups to delete, tiles to move
     * (group placement: groupId 0 = a new group, sortNum = the group's place), tiles to delete, tiles to
     * regroup (sortNum = the tile's place inside its group).
     */
    JsonObject deleteAndUpdate(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonElement delCats = jsonArg(p, "arrCategoryForDelete");
        JsonElement updCats = jsonArg(p, "arrCategoryForUpdate");
        JsonElement delGroups = jsonArg(p, "arrGroupForDelete");
        JsonElement updInsts = jsonArg(p, "arrGroupForUpdate");
        JsonElement delInsts = jsonArg(p, "arrInstForDelete");
        JsonElement regroup = jsonArg(p, "arrInstForUpdate");
        if (delCats == null && updCats == null && delGroups == null && updInsts == null && delInsts == null && regroup == null) {
            throw new Refused("0", "没有需要更新的内容");
        }
        JsonObject desk = desk(s).deepCopy();
        JsonArray deleted = desk.getAsJsonArray("deletedCategories");
        int changes = 0;
        for (JsonElement e : items(delCats)) {
            JsonObject cat = find(categories(desk), "categoryId", lng(e.getAsJsonObject(), "categoryId"));
            if (cat == null) return failed("分类不存在");
            if ("lock".equals(BackEnd.str(cat, "categoryDesc"))) return failed("该分类不可删除");
            remove(categories(desk), cat);
            deleted.add(cat);
            changes++;
        }
        for (JsonElement e : items(updCats)) {
            JsonObject u = e.getAsJsonObject();
            long id = lng(u, "categoryId");
            JsonObject cat = find(categories(desk), "categoryId", id);
            if (cat == null) cat = find(deleted, "categoryId", id);
            if (cat == null) return failed("分类不存在");
            String name = BackEnd.str(u, "categoryName");
            if (name != null && !name.trim().isEmpty()) cat.addProperty("categoryName", name.trim());
            if (u.has("sortNum")) cat.addProperty("sortNum", lng(u, "sortNum"));
            changes++;
        }
        for (JsonElement e : items(delGroups)) {
            long id = lng(e.getAsJsonObject(), "groupId");
            JsonObject[] at = groupAt(desk, id);
            if (at == null) {
                if (goneGroups.contains(id)) continue;
                return failed("分组不存在");
            }
            remove(at[0].getAsJsonArray("groups"), at[1]);
            goneGroups.add(id);
            changes++;
        }
        for (JsonElement e : items(updInsts)) {
            String wrong = moveInst(desk, e.getAsJsonObject(), false);
            if (wrong != null) return failed(wrong);
            changes++;
        }
        for (JsonElement e : items(delInsts)) {
            JsonObject[] at = instAt(desk, lng(e.getAsJsonObject(), "instId"));
            if (at == null) return failed("磁贴不存在");
            remove(at[1].getAsJsonArray("insts"), at[2]);
            changes++;
        }
        for (JsonElement e : items(regroup)) {
            String wrong = moveInst(desk, e.getAsJsonObject(), true);
            if (wrong != null) return failed(wrong);
            changes++;
        }
        dropEmptyGroups(desk);
        s.add("desk", desk);
        return ok("更新成功（" + changes + "项）");
    }

    static JsonArray items(JsonElement e) throws Refused {
        if (e == null) return new JsonArray();
        if (e.isJsonObject()) {
            JsonArray a = new JsonArray();
            a.add(e);
            return a;
        }
        if (!e.isJsonArray()) throw new Refused("0", "参数格式错误");
        return e.getAsJsonArray();
    }

    /** One PostsInst(instId, groupId, sortNum, categoryId) of the tile slots; null when done, else the message. */
    String moveInst(JsonObject desk, JsonObject u, boolean insideGroup) {
        JsonObject[] at = instAt(desk, lng(u, "instId"));
        if (at == null) return "磁贴不存在";
        long catId = lng(u, "categoryId");
        JsonObject cat = catId > 0 ? find(categories(desk), "categoryId", catId) : at[0];
        if (cat == null) return "分类不存在";
        long groupId = lng(u, "groupId");
        long sortNum = lng(u, "sortNum");
        JsonObject target;
        if (groupId <= 0) {
            target = newGroup(cat, b.nextId(), insideGroup ? lng(at[1], "sortNum") : sortNum);
        } else {
            JsonObject[] g = groupAt(desk, groupId);
            if (g == null) return "分组不存在";
            target = g[1];
            if (g[0] != cat) {
                remove(g[0].getAsJsonArray("groups"), target);
                cat.getAsJsonArray("groups").add(target);
            }
        }
        if (target != at[1]) {
            remove(at[1].getAsJsonArray("insts"), at[2]);
            target.getAsJsonArray("insts").add(at[2]);
            at[2].addProperty("sortNum", insideGroup ? sortNum : target.getAsJsonArray("insts").size() - 1);
            if (!insideGroup && groupId <= 0) target.addProperty("sortNum", sortNum);
        } else if (insideGroup) {
            at[2].addProperty("sortNum", sortNum);
        } else {
            target.addProperty("sortNum", sortNum);
        }
        return null;
    }

    JsonObject queryDeletedCategories(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonArray list = new JsonArray();
        for (JsonElement c : sorted(desk(s).getAsJsonArray("deletedCategories"))) list.add(categoryContent(c.getAsJsonObject(), false));
        return okWith(list);
    }

    JsonObject rollbackCategory(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        long id = lng(p, "categoryId");
        if (id <= 0) throw new Refused("0", "缺少参数categoryId");
        JsonObject desk = desk(s);
        JsonObject cat = find(desk.getAsJsonArray("deletedCategories"), "categoryId", id);
        if (cat == null) return failed("该分类不在已删除列表中");
        remove(desk.getAsJsonArray("deletedCategories"), cat);
        categories(desk).add(cat);
        return okWith(categoryContent(cat, true));
    }

    JsonObject addCategory(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        JsonElement ce = jsonArg(p, "category");
        if (ce == null || !ce.isJsonObject()) throw new Refused("0", "缺少参数category");
        JsonObject a = ce.getAsJsonObject();
        String name = BackEnd.str(a, "categoryName");
        if (name == null || name.trim().isEmpty()) return failed("分类名称不能为空");
        JsonObject desk = desk(s);
        for (JsonElement c : categories(desk)) {
            if (name.trim().equals(BackEnd.str(c.getAsJsonObject(), "categoryName"))) return failed("分类名称已存在");
        }
        JsonObject cat = new JsonObject();
        cat.addProperty("categoryId", b.nextId());
        cat.addProperty("categoryDefaultId", 0);
        cat.addProperty("categoryName", name.trim());
        cat.addProperty("categoryDesc", "");
        cat.addProperty("sortNum", lng(a, "sortNum"));
        String loc = BackEnd.str(a, "iosLocation");
        cat.addProperty("iosLocation", loc != null && loc.contains(",") ? loc : "0," + lng(a, "sortNum"));
        cat.add("groups", new JsonArray());
        categories(desk).add(cat);
        return okWith(categoryContent(cat, true));
    }

    // ------------------------------------------------------------------ logs

    JsonObject keepLog(String action, JsonObject p) throws Refused {
        if (!"UNIDESK_ACTION_ERROR_LOG".equals(action)) staff(p);
        b.keep(action, p);
        return ok("记录成功");
    }

    // ------------------------------------------------------------------ badges

    static JsonObject value(String v) {
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", "0");
        o.addProperty("resultMsg", "成功");
        o.addProperty("returnValue", v);
        return o;
    }

    /** simpleGetNum: the tile's serviceCode names a record kind; its serviceParam (k=v&...) filters them. */
    JsonObject serviceNum(String serviceCode, JsonObject p) throws Refused {
        JsonObject s = staffOfToken(p);
        JsonObject svc = b.data.getAsJsonObject("services").getAsJsonObject(serviceCode);
        Map<String, String> filter = new LinkedHashMap<>();
        JsonElement spe = p.get("serviceParam");
        if (spe != null && spe.isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : spe.getAsJsonObject().entrySet()) filter.put(f.getKey(), f.getValue().getAsString());
        } else if (spe != null && spe.isJsonPrimitive() && !spe.getAsString().isEmpty()) {
            BackEnd.parseForm(spe.getAsString(), filter);
            for (String k : filter.keySet()) if (k.isEmpty()) throw new Refused("0", "serviceParam格式错误");
        }
        String sum = BackEnd.str(svc, "sumField");
        double total = 0;
        for (JsonElement e : b.data.getAsJsonArray("records")) {
            JsonObject r = e.getAsJsonObject();
            if (!BackEnd.str(s, "staffId").equals(BackEnd.str(r, "staffId")) || !BackEnd.str(svc, "kind").equals(BackEnd.str(r, "kind"))) continue;
            boolean match = true;
            for (Map.Entry<String, String> f : filter.entrySet()) match &= f.getValue().equals(BackEnd.str(r, f.getKey()));
            if (match) total += sum == null ? 1 : r.get(sum).getAsDouble();
        }
        return value(total == Math.rint(total) ? String.valueOf((long) total) : String.valueOf(total));
    }

    JsonObject unreadMessages(JsonObject p) throws Refused {
        JsonObject s = staffOfToken(p);
        int n = 0;
        for (JsonElement e : b.data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (BackEnd.str(s, "staffId").equals(BackEnd.str(m, "staffId")) && !m.get("read").getAsBoolean()) n++;
        }
        return value(String.valueOf(n));
    }

    JsonObject noticeCount(JsonObject p) throws Refused {
        JsonObject s = staff(p);
        int n = 0;
        for (JsonElement e : b.data.getAsJsonArray("notices")) {
            if (b.areaMatches(s, BackEnd.str(e.getAsJsonObject(), "areaCode"))) n++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", "0");
        o.addProperty("resultMsg", "成功");
        o.addProperty("count", String.valueOf(n));
        return o;
    }

    JsonObject weAgentTaskCount(JsonObject p) throws Refused {
        String name = need(p, "userId", "userId", "userName");
        for (JsonElement e : b.data.getAsJsonArray("weAgentAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (!name.equals(BackEnd.str(a, "userName"))) continue;
            int n = 0;
            for (JsonElement t : a.getAsJsonArray("tasks")) if (!t.getAsJsonObject().get("done").getAsBoolean()) n++;
            JsonObject o = new JsonObject();
            o.addProperty("resultCode", "0");
            o.addProperty("resultMsg", "成功");
            o.addProperty("taskCount", String.valueOf(n));
            return o;
        }
        throw new Refused("0", "翼桶金账号不存在");
    }

    /** A tile serviceCode that lists tasks (defShowUrl "3" tiles) rather than counting records. */
    boolean isTaskListService(String code) {
        for (JsonElement e : b.data.getAsJsonArray("templates")) {
            JsonArray types = e.getAsJsonObject().getAsJsonArray("reInstType");
            if (!"3".equals(BackEnd.str(e.getAsJsonObject(), "defShowUrl")) || types == null) continue;
            for (JsonElement t : types) if (code.equals(BackEnd.str(t.getAsJsonObject(), "serviceCode"))) return true;
        }
        return false;
    }

    /** The staff's tasks whose status is in the list (e.g. "0,1"), soonest deadline first, at most pageSize of them. */
    JsonObject taskList(JsonObject p) throws Refused {
        JsonObject s = staffOfToken(p);
        String status = arg(p, "status", "taskStatus", "state");
        Set<String> states = new HashSet<>();
        if (status != null) for (String x : status.split(",")) if (!x.trim().isEmpty()) states.add(x.trim());
        String type = arg(p, "taskType", "taskTypeId");
        String size = arg(p, "rows", "pageSize");
        int pageSize;
        try {
            pageSize = size == null ? 10 : Integer.parseInt(size);
        } catch (NumberFormatException e) {
            throw new Refused("0", "pageSize格式错误");
        }
        if (pageSize < 0) throw new Refused("0", "pageSize格式错误");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : b.data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (!BackEnd.str(s, "staffId").equals(BackEnd.str(t, "staffId"))) continue;
            if (!states.isEmpty() && !states.contains(BackEnd.str(t, "status"))) continue;
            if (type != null && !type.equals(BackEnd.str(t, "taskTypeId"))) continue;
            hits.add(t);
        }
        hits.sort(Comparator.comparing((JsonObject t) -> BackEnd.str(t, "endTime")));
        JsonArray list = new JsonArray();
        for (int i = 0; i < hits.size() && i < pageSize; i++) {
            JsonObject t = hits.get(i).deepCopy();
            t.remove("staffId");
            list.add(t);
        }
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", "0");
        o.addProperty("resultMessage", "成功");
        o.addProperty("totalCount", String.valueOf(hits.size()));
        o.add("taskList", list);
        return o;
    }

    // ------------------------------------------------------------------ mail

    JsonObject oaAccount(String acctName) {
        for (JsonElement e : b.data.getAsJsonArray("oaAccounts")) {
            if (acctName.equals(BackEnd.str(e.getAsJsonObject(), "acctName"))) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject mailList(JsonObject p, boolean withData) throws Refused {
        String sid = need(p, "sid", "sid");
        String acct = oaSids.get(sid);
        if (acct == null) throw new Refused("0", "OA登录已失效，请重新绑定OA账号");
        JsonObject a = oaAccount(acct);
        int unread = 0;
        List<JsonObject> mails = new ArrayList<>();
        for (JsonElement e : a.getAsJsonArray("mails")) {
            JsonObject m = e.getAsJsonObject();
            if (!m.get("read").getAsBoolean()) unread++;
            mails.add(m);
        }
        mails.sort(Comparator.comparing((JsonObject m) -> BackEnd.str(m, "createTime")).reversed());
        JsonObject mail = new JsonObject();
        mail.addProperty("url", "http://127.0.0.1:" + b.port + "/web/mail.html?sid=" + sid);
        mail.addProperty("count", String.valueOf(unread));
        if (withData) {
            String size = arg(p, "pageSize");
            int n;
            try {
                n = size == null ? mails.size() : Integer.parseInt(size);
            } catch (NumberFormatException e) {
                throw new Refused("0", "pageSize格式错误");
            }
            JsonArray data = new JsonArray();
            for (int i = 0; i < mails.size() && i < n; i++) data.add(copy(mails.get(i), "title", "creater", "body", "createTime"));
            mail.add("data", data);
        }
        JsonObject o = new JsonObject();
        o.addProperty("loginname", acct);
        o.add("mail", mail);
        return o;
    }

    // ------------------------------------------------------------------ accounts

    JsonObject portalLoginVerify(JsonObject p) throws Refused {
        String name = need(p, "userName", "userName");
        String pwd = need(p, "password", "password");
        JsonObject a = oaAccount(name);
        JsonObject o = new JsonObject();
        if (a == null || !pwd.equals(BackEnd.str(a, "acctPwd"))) {
            o.addProperty("status", "1");
            o.addProperty("message", "OA账号或密码错误");
            o.addProperty("sid", "");
            return o;
        }
        String sid = b.token();
        oaSids.put(sid, name);
        o.addProperty("status", "0");
        o.addProperty("message", "登录成功");
        o.addProperty("sid", sid);
        return o;
    }

    /** WeAgent bind: resultCode 1 is a bound account (what the account screens test), 2 a wrong one. */
    JsonObject weAgentBind(JsonObject p) throws Refused {
        String name = need(p, "userName", "userName");
        String pwd = need(p, "userPassword", "userPassword");
        JsonObject o = new JsonObject();
        for (JsonElement e : b.data.getAsJsonArray("weAgentAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (name.equals(BackEnd.str(a, "userName")) && pwd.equals(BackEnd.str(a, "userPassword"))) {
                o.addProperty("resultCode", 1);
                o.addProperty("resultMsg", "绑定成功");
                return o;
            }
        }
        o.addProperty("resultCode", 2);
        o.addProperty("resultMsg", "翼桶金账号或密码错误");
        return o;
    }

    /** EM work-number check: result "000" for a right account of that city, otherwise another code. */
    JsonObject emVerify(JsonObject p) throws Refused {
        String acct = need(p, "account", "account");
        String pwd = need(p, "password", "password");
        String city = arg(p, "cityCode", "areaCode");
        JsonObject o = new JsonObject();
        o.addProperty("timeStamp", String.valueOf(System.currentTimeMillis()));
        o.addProperty("serialNumber", b.token().substring(0, 16));
        o.addProperty("interfaceId", "CHECK_LOGIN_WORK_NUMBER");
        for (JsonElement e : b.data.getAsJsonArray("emAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (!acct.equals(BackEnd.str(a, "account"))) continue;
            if (!pwd.equals(BackEnd.str(a, "password"))) break;
            if (city != null && !BackEnd.areaCodesMatch(BackEnd.str(a, "cityCode"), city)) {
                o.addProperty("result", "002");
                o.addProperty("description", "工号不属于该地市");
                return envelope("0", o);
            }
            o.addProperty("result", "000");
            o.addProperty("description", "校验通过");
            return envelope("0", o);
        }
        o.addProperty("result", "001");
        o.addProperty("description", "工号或密码错误");
        return envelope("0", o);
    }

    /** Generic account binding (action = the tile's bindAccountServiceCode): the account's BindingAcctResult list, empty when wrong. */
    JsonArray bindAcct(String serviceCode, JsonObject p) throws Refused {
        String staffId = need(p, "staffId", "staffId");
        String name = need(p, "acctName", "acctName");
        String pwd = need(p, "acctPwd", "acctPwd");
        String area = arg(p, "areaCode");
        JsonObject s = b.staffBy("staffId", BackEnd.urlDecode(staffId));
        if (s == null) throw new Refused("0", "工号不存在");
        name = BackEnd.urlDecode(name);
        pwd = BackEnd.urlDecode(pwd);
        JsonArray list = new JsonArray();
        for (JsonElement e : b.data.getAsJsonObject("bindAccounts").getAsJsonArray(serviceCode)) {
            JsonObject a = e.getAsJsonObject();
            if (!name.equals(BackEnd.str(a, "acctName")) || !pwd.equals(BackEnd.str(a, "acctPwd"))) continue;
            if (area != null && !BackEnd.areaCodesMatch(BackEnd.str(a, "areaID"), BackEnd.urlDecode(area))) continue;
            JsonObject r = copy(a, "ifContract", "areaID", "areaName", "managerTypeName", "managerID", "staffCode", "staffName",
                    "managerTypeID", "areaTypeId", "sumAreaId", "salesManagerType", "latnId");
            r.addProperty("SID", b.token());
            r.addProperty("staffID", BackEnd.str(s, "staffId"));
            r.addProperty("passWord", "");
            list.add(r);
        }
        if (list.size() > 0) b.keep("bind:" + serviceCode, p);
        return list;
    }

    // ------------------------------------------------------------------ settings

    /** The newest package of the code asked for when it is newer than the caller's version code; JSON null otherwise. */
    JsonElement upgrade(JsonObject p) throws Refused {
        String cd = need(p, "packageCd", "packageCd");
        String vc = need(p, "versionCode", "versionCode");
        long have;
        try {
            have = Long.parseLong(vc.trim());
        } catch (NumberFormatException e) {
            throw new Refused("0", "versionCode格式错误");
        }
        JsonObject best = null;
        for (JsonElement e : b.data.getAsJsonArray("upgrade")) {
            JsonObject u = e.getAsJsonObject();
            if (!cd.equals(BackEnd.str(u, "packageCd"))) continue;
            if (lng(u, "softVersoinCode") > have && (best == null || lng(u, "softVersoinCode") > lng(best, "softVersoinCode"))) best = u;
        }
        if (best == null) return JsonNull.INSTANCE;
        JsonObject r = copy(best, "softVersion", "softVersoinCode", "packageName", "contentDesc", "forceUpdate", "deviceCode");
        r.addProperty("upgradeUrl", "http://127.0.0.1:" + b.port + "/download/unidesk_" + BackEnd.str(best, "softVersion") + ".apk");
        return r;
    }

    /** Feedback: the result text is the ResultStr the screen reads, resultCode "1" when the feedback is kept. */
    JsonObject feedback(JsonObject p) throws Refused {
        String content = arg(p, "content");
        String staffId = arg(p, "staffId");
        JsonObject r = new JsonObject();
        if (content == null || content.trim().isEmpty()) {
            r.addProperty("resultCode", "0");
            r.addProperty("result", "反馈内容不能为空");
        } else if (staffId == null || (b.staffBy("staffId", staffId) == null && b.staffBy("staffNumber", staffId) == null)) {
            r.addProperty("resultCode", "0");
            r.addProperty("result", "工号不存在");
        } else {
            b.keep("feedback", p);
            r.addProperty("resultCode", "1");
            r.addProperty("result", "感谢您的反馈，我们会尽快处理（第" + b.count("feedback") + "条）");
        }
        return envelope("0", r);
    }

    /** Share by SMS: the numbers that are no mobile numbers come back in failAccNbrs. */
    JsonObject sendSms(JsonObject p) throws Refused {
        JsonObject sp = p;
        JsonElement nbrs = sp.get("accNbrs");
        String content = BackEnd.str(sp, "content");
        if (nbrs == null || !nbrs.isJsonArray() || nbrs.getAsJsonArray().size() == 0) throw new Refused("0", "缺少号码");
        if (content == null || content.trim().isEmpty()) throw new Refused("0", "短信内容不能为空");
        JsonArray failed = new JsonArray();
        for (JsonElement e : nbrs.getAsJsonArray()) {
            String n = e.getAsString();
            if (n.matches("1[3-9]\\d{9}")) {
                BackEnd.log("SMS to " + n + ": " + content);
            } else {
                failed.add(n);
            }
        }
        b.keep("sms", sp);
        JsonObject o = new JsonObject();
        o.add("failAccNbrs", failed);
        return o;
    }
}
