/*
 * Acts as the process-wide Application object and keeps user and screen state in public fields. In
 * onCreate, the crash handler is set up first. Then init copies server addresses, timeouts and
 * related strings from resources into the Constants singleton and picks the beta or official
 * desktop address from a stored flag. Only after that does the object publish itself for
 * getInstance. Other code reads and writes the fields directly through getInstance.
 */
package com.valvalio.ec.unidesk.jt.datastore;

import android.app.Application;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.AreaInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.RoleInfo;
import com.valvalio.ec.unidesk.jt.utils.CrashHandler;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 客户端应用上下文
 * <p/>
 * 保存主界面所应用到的数据
 *
 */
public class CommonApplication extends Application {

    public static final String TAG = "CommonApplication";

    /**
     * onCreate sets this to xCells * yCells, which is 4 for the defaults of 2 and 2. It is not
     * recomputed if either count changes later.
     */
    public int cellContent;
    public int xCells;
    public int yCells;
    public String webCookies;
    public ArrayList<BaseWordPosts> editableCategoryPostsList;
    // 在编辑模式删除的分类
    public ArrayList<BaseWordPosts> deletedCategoryList;
    // 不可编辑的应用集合
    public ArrayList<BaseWordPosts> uneditableCategoryList;

    public String versionName;
    public String versionCode;

    /**
     * This is assigned only after init() returns, so getInstance() gives null to any code reached
     * from crashHandler.init or init().
     */
    private static CommonApplication application;
    public int styleCode = 2;
    public String userName;// 用户名称
    public String Uname;// 普通登录用户名称
    public String encodePwd;// 普通登录密码
    /**
     * This field starts as an empty string rather than null, as do loginCookie, imei and ipAddr.
     * Fields such as userName, regionName and orgId start as null.
     */
    public String unameTime = "";

    public String regionName = null;
    public String salesCode = null;
    public String staffNumber;// 子系统使用

    public String staffId;// 内部id号

    public String orgId = null;

    public String loginCookie = "";

    public boolean isLoginPage = true;

    public long pId;// 登录用户pid

    public String detailAreaCode;// 登录用户详细地址编码

    /**
     * This list is created with the object, as are accessAppsMap and roleList. Every caller of
     * getInstance() shares these same instances.
     */
    public ArrayList<AreaInfo> userAreas = new ArrayList<AreaInfo>();// 登录用户行政归属地市

    public String areaCode;// 登录用户归属地市

    //选择器地市切换标志
    public boolean isChangedArea = false;

    // 登录用户已加载应用
    public HashMap<String, BaseWordPosts> accessAppsMap = new HashMap<String, BaseWordPosts>();

    public ArrayList<RoleInfo> roleList = new ArrayList<RoleInfo>();

    public int statusBarHeight;

    //设备imei值
    public String imei = "";

    public String ipAddr = "";

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate start");
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        init();
        application = this;
        xCells = 2;
        yCells = 2;
        cellContent = xCells * yCells;
        Log.d(TAG, "onCreate end");
    }

    private void init() {
        Log.d(TAG, "init start");
        Constants.getInstance().portalYiUrl = getResources().getString(R.string.PORTAL_YIURL);
        // Integer.parseInt throws NumberFormatException if a timeout resource here or on the next
        // line is not an integer, and that would abort onCreate.
        Constants.getInstance().connTimeout = Integer.parseInt(getResources().getString(R.string.CONNECTION_TIMEOUT));
        Constants.getInstance().soTimeout = Integer.parseInt(getResources().getString(R.string.SOCKET_TIMEOUT));
        String vType = SystemPreference.getString(getApplicationContext(), Constants.getInstance().VERSION_TYPE);
        Constants.getInstance().sendLoginVeriCodeUrl = getResources().getString(R.string.sendLoginVeriCode);
        Constants.getInstance().sendLoginVeriCodeByStaffUrl = getResources().getString(R.string.sendSmsVeriCodeByStaff);
        Constants.getInstance().loginByVerCodeUrl = getResources().getString(R.string.loginByVerCodeUrl);
        Constants.getInstance().loginByStaffIdUrl = getResources().getString(R.string.loginByStaffIdUrl);
        Constants.getInstance().getUnameUrl = getResources().getString(R.string.getUname);
        Constants.getInstance().getResetPwdVeriUrl = getResources().getString(R.string.getResetPwdVeri);
        Constants.getInstance().resetPwdUrl = getResources().getString(R.string.resetPwd);
        Constants.getInstance().baseIconUrl = getResources().getString(R.string.baseIconUrl);
        Constants.getInstance().updatePwdUrl = getResources().getString(R.string.updatePwd);
        Constants.getInstance().helpUrl = getResources().getString(R.string.helpUrl);
        Constants.getInstance().decodeUserInfo = getResources().getString(R.string.decodeUserInfo);
        Constants.getInstance().checkIgnoreSmsValid = getResources().getString(R.string.checkIgnoreSmsValid);
        Constants.getInstance().versionExplain = getResources().getString(R.string.versionExplain);
        // Any non-empty flag other than "official" is rewritten as "beta" and gets the test
        // desktop address and packageCd "2002". For example, a stored "test" becomes "beta". An
        // empty flag or "official" becomes "official" with packageCd "2001".
        if (!StringUtils.isEmpty(vType) && !"official".equals(vType)) {
            SystemPreference.setString(getApplicationContext(), Constants.getInstance().VERSION_TYPE, "beta");
            Constants.getInstance().desktopUrl = getResources().getString(R.string.test_desktop_url);
            Constants.getInstance().packageCd = "2002";
        } else {
            SystemPreference.setString(getApplicationContext(), Constants.getInstance().VERSION_TYPE, "official");
            Constants.getInstance().desktopUrl = getResources().getString(R.string.desktop_url);
            Constants.getInstance().packageCd = "2001";
        }
        Log.d(TAG, "init end");
    }

    /**
     * This returns whatever onCreate stored, or null before that.
     */
    public static CommonApplication getInstance() {
        return application;
    }

}
