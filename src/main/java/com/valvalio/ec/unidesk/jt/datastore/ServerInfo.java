/*
 * Server addresses as constants. The login-service URLs are written out in full rather than built
 * from ECS_UA_BASE_URL.
 */
package com.valvalio.ec.unidesk.jt.datastore;

/**
 * 存放服务器相关地址的类
 *
 */
public class ServerInfo {

    /**
     * 登录用户信息服务url
     */
    public static final String ECS_UA_BASE_URL = "http://203.0.113.10/ecs_ua/";
    public static final String SSO_UITICKET_URL = "http://203.0.113.10/ecs_ua/loginController/login.do";
    public static final String SSO_QUERY_AREA_URL = "http://203.0.113.10/ecs_ua/loginController/getArea.do";
    public static final String SSO_VERIFY_CODE_URL = "http://203.0.113.10/ecs_ua/captcha/code.jpg";

    /**
     * 知识搜索工具url
     */
    public static final String KNOWLEDGE_URL = "http://203.0.113.20:8103/MobileKMS/pub-page/loginsso.jsp";

    // 获取图标地址
    public static final String ICON_BASE_URL = Constants.getInstance().baseIconUrl;

    /**
     * ICON_BASE_URL is copied from Constants once, when this class first initializes. It must not
     * be touched before CommonApplication.init() sets baseIconUrl.
     */
    public static final String ICON_URL = ICON_BASE_URL + "funcicon/";

    public static final String ICON_URL_ST2 = ICON_BASE_URL + "funcicon1/";
}
