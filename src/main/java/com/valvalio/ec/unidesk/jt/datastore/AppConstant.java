/*
 * Gathers the client's fixed values, grouped by topic into nested enums that only act as
 * namespaces: header names and values, result codes, paging keys and defaults, and upload,
 * location and map codes. The String and primitive static finals are compile-time constants, which
 * other classes copy in when they are compiled, so changing one means rebuilding every class that
 * uses it. The Integer ones are boxed when this class loads. A few plain static fields are mutable
 * state shared by the whole process.
 */
package com.valvalio.ec.unidesk.jt.datastore;

/**
 * Only static members are declared. PageIdentifier and PaginationIdentifier both use "page" for
 * the current page, but they name the page size "rows" and "size", so the two groups cannot stand
 * in for each other.
 */
public class AppConstant
{
	/**
	 * 不同的用户id代表不同的身份
	 */
	public static enum UserRole
	{
		,;
		/**
		 * 店长
		 */
		public static final int SHOP_MANAGER = 1;
		/**
		 * 店员
		 */
		public static final int STORE_MANAGER = 2;
		/**
		 * 代理商接入经理
		 */
		public static final int CHANNEL_MANAGER = 3;
	}

	// 网络 head 参数
	public static String UserAgent = "Android_Mobile";

	/**
	 * This field is not final. It starts at -1 and any code in the process may reassign it, so a
	 * reader has to allow for -1 until something sets it.
	 */
	public static int NET_MODEL = -1;
	
	/**
	 * This field and the next are non-final static Strings, so readers get their current value at
	 * run time rather than a copy inlined at compile time. A reassignment anywhere changes the key
	 * for every later reader.
	 */
	public static String TIMELY_INDICATOR_TYPE = "timelyIndicatorType";
	
	public static String TIMELY_INDICATOR_TYPE_NAME = "timelyIndicatorTypeName";

	/**
	 * The lone comma before the semicolon is a legal empty constant list, so the enum has no
	 * values and only groups the static fields below. Every nested enum here uses this same
	 * pattern.
	 */
	public static enum HeaderIdentifier
	{
		,;
		/**
		 * 用户唯一标示
		 */
		public static final String USER_AGENT = "User-Agent";
		/**
		 * 客户端平台标志
		 */
		public static final String PLATFORM = "Platform";
	}

	// 服务器接口使用
	public static enum Platform
	{
		,;
		/**
		 * Platform 值
		 */
		public static final String ANDROID = "Android";
		/**
		 * 客户端类型值
		 */
		public static final Integer CLIENT_TYPE = 2;
	}

	// 返回状态码
	public static enum BaseResultCode
	{
		,;
		/**
		 * 请求成功
		 */
		public static final String SUCCESS = "0";
		/**
		 * 请求失败
		 */
		public static final String FAILURE = "1";
	}

	// 门店预警类型
	public static enum StoreWarningType
	{
		,;
		/**
		 * e 卡和终端
		 */
		public static final Integer E_SURFING = 1;
		/**
		 * ADSL
		 */
		public static final Integer ADSL = 2;
		/**
		 * 终端
		 */
		public static final Integer TERMINAL = 3;
	}

	// 子服务包名
	public static enum AppNavPackage
	{
		,;
		/**
		 * 跳转门店子服务包名
		 */
		public static final String STORE = "storeinfo";
		/**
		 * 地图工具子服务包名
		 */
		public static final String MAP = "map";
		/**
		 * 库存盘点子服务包名
		 */
		public static final String WORK = "work";
		/**
		 * 业务操作返档
		 */
		public static final String BIZ = "bizdev";
	}

	/**
	 * 门店大小图标标志
	 */
	public static enum ImageSize
	{
		,;
		/**
		 * 小图标
		 */
		public static final Integer SMALL = 0;
		/**
		 * 大图标
		 */

		public static final Integer LARGE = 1;
	}

	/**
	 * 分页标志
	 */
	public static enum PageIdentifier
	{
		,;
		/**
		 * 页面大小
		 */
		public static final String PAGE_SIZE = "rows";
		/**
		 * 当前页
		 */
		public static final String CURRENT_PAGE = "page";
	}

	/**
	 * 默认页数与页码值
	 */
	public static enum DefaultPage
	{
		,;
		/**
		 * 默认页数
		 */
		public static final int DEFAULT_SIZE = 20;
		/**
		 * 默认页码
		 */
		public static final int DEFAULT_PAGE = 1;
	}

	/**
	 * 用户组织机构树中节点类型
	 */
	public static enum ManagerOrgNodeType
	{
		,;
		/**
		 * 分支节点 值 'N'
		 */
		public static final String BRANCH_NODE = "N";
		/**
		 * 叶子节点 值 'Y'
		 */
		public static final String LEAF_NODE = "Y";
	}

	/**
	 * 业务详情页面中数据来源标示
	 */
	public static enum BizDetailSourceIdentifier
	{
		,;
		/**
		 * 业务详情页面数据来源标志
		 */
		public static final String SOURCE = "source_activity_group";
		/**
		 * 从库存盘点功能进入到业务详情中的传递的对象
		 */
		public static final String QUERY_STORE = "selected_store";
	}

	/**
	 * 业务详情页面中数据来源值
	 */
	public static enum BizDetailSourceValue
	{
		,;
		/**
		 * 当前为业务详情页面
		 */
		public static final String BIZ_INFO = "BIZ";
		/**
		 * 当前为门店信息页面
		 */
		public static final String STORE_INFO = "STORE";
	}

	/**
	 * 业务详情页面中，记录信息标示
	 */
	public static enum BizDetailRecordIdentifier
	{
		,;
		/**
		 * 详情数据类型标志
		 */
		public static final String SUMMARY_RECORD_DETAIL_TYPE = "summaryRecordDetailType";
		/**
		 * 某条记录被选中的标志
		 */
		public static final String SUMMARY_RECORD_KEY = "summaryRecordKey";
	}

	// 文件上传类型
	public static enum FileUploadType
	{
		,;
		/**
		 * 上传图片
		 */
		public static final Integer IMAGE = 1;
		/**
		 * 上传文本文件
		 */
		public static final Integer FILE = 2;
	}

	// 文件下载，缓存标志
	public static enum FileDownloadIdentifier
	{
		,;
		/**
		 * 文件uuId
		 */
		public static final String UUID = "uuId";
		/**
		 * 标示大小
		 */
		public static final String FILE_TYPE = "isBigImage";
	}

	/**
	 * 屏幕尺寸
	 */
	public static enum DeviceScreen
	{
		,;
		/**
		 * 屏幕宽度
		 */
		public static int WIDTH = 1280;
		/**
		 * 屏幕高度
		 */
		public static int HEIGHT = 800;
	}

	/**
	 * 定位模块参数标志
	 */
	public static enum GetLocationParam
	{
		,;
		/**
		 * 定位类型
		 */
		public static final String COORDINATE_TYPE = "coordinateType";
		/**
		 * 请求定位的源activity
		 */
		public static final String SOURCE_ID = "sourceActivity";
		/**
		 * GPS定位，返回值id
		 */
		public static final String GPS_RETURN_ID = "gpsLocation";
		/**
		 * 国标局定位，返回值id
		 */
		public static final String GCJ02_RETURN_ID = "gcj02Location";
		/**
		 * 百度定位，返回值id
		 */
		public static final String BAIDU_RETURN_ID = "baiduLocation";
	}

	/**
	 * GPS坐标类型
	 */
	public static enum CoordinateType
	{
		,;
		/**
		 * GPS坐标
		 */
		public static final int GPS = 0;
		/**
		 * 国标局坐标
		 */
		public static final int GCJ = 1;
		/**
		 * 百度坐标
		 */
		public static final int BAI_DU = 2;
	}

	/**
	 * 地图中无坐标门店类型
	 */
	public static enum HaveCoordinateType
	{
		,;
		/**
		 * 无坐标门店
		 */
		public static final int NO_COORDINATE_STORE = 0;
		/**
		 * 拥有坐标门店
		 */
		public static final int HAVE_COORDINATE_STORE = 1;
		/**
		 * 所有门店
		 */
		public static final int ALL_STORE = 2;
	}

	/**
	 * 坐标录入或逆转结果
	 */
	public static enum CoordinateStatus
	{
		,;
		/**
		 * 未验证
		 */
		public static final String NON_VALIDATED = "0";
		/**
		 * 不正确
		 */
		public static final String UN_AUTHENTICATED = "1";
		/**
		 * 正确
		 */
		public static final String AUTHENTICATED = "2";
	}

	/**
	 * 图片的文件后缀
	 */
	public static enum ImageFileExtension
	{
		,;
		/**
		 * 文件格式 gif
		 */
		public static final String GIF = ".gif";
		/**
		 * 文件格式 jpg
		 */
		public static final String JPG = ".jpg";
		/**
		 * 文件格式 png
		 */
		public static final String PNG = ".png";
	}

	/**
	 * 地图默认坐标值
	 */
	public static enum DefaultMapCoordinate
	{
		,;
		/**
		 * 默认位置定位在南京
		 */
		public static final double INIT_LATITUDE = 32.02900314331055;
		/**
		 * This value is read together with INIT_LATITUDE as one latitude and longitude pair.
		 */
		public static final double INIT_LONGITUDE = 118.78642272949219;
	}

	/**
	 * 业务详情类型
	 */
	public static enum BizDevDetailType
	{
		,;
		/**
		 * 正常详情
		 */
		public static final Integer NORMAL_DETAIL = 1;
		/**
		 * 数据分组详情
		 */
		public static final Integer GROUP_DETAIL = 2;
	}

	/**
	 * 请求体分页参数ID
	 */
	public static enum PaginationIdentifier
	{
		,;
		/**
		 * 页面大小
		 */
		public static final String PAGE_SIZE = "size";
		/**
		 * 当前页
		 */
		public static final String CURRENT_PAGE = "page";
	}

	/**
	 * This field starts as null and is not final, so every reader must handle null until some code
	 * assigns it.
	 */
	public static String serverIp = null;

	/**
	 * Because it is a primitive static final, 7 is inlined into each reading class and a change
	 * takes effect only after those classes are recompiled.
	 */
	public static final int ESQ_TABLE_MAX_ROW = 7;
}
