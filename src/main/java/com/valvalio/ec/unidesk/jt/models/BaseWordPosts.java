/*
 * Holds one desktop entry, either a category or a tile, as a mutable record whose public fields
 * callers read and write directly, with no validation. The tile constructor sends showSize through
 * setShowSize, so the size multiples and time come from that string rather than being passed in.
 * Ordering looks only at the two sort positions, while equals and hashCode look only at postsId. A
 * list can therefore be sorted by layout and searched or de-duplicated by id separately.
 */
package com.valvalio.ec.unidesk.jt.models;

import java.io.Serializable;
import java.util.ArrayList;

import com.valvalio.ec.unidesk.jt.models.http.ReInstType;

/**
 * 磁贴(工单)与分类的公共实体类
 * <p>
 * 分类(category)用10/11个参数的构造方法, 磁贴(inst)用27个参数的构造方法.
 * showSize 两位数字: 第一位为宽度倍数(widthTime), 第二位为高度倍数(heightTime), 如 "41" 宽4高1.
 * time 取 heightTime: 1 单行, 2 双行, 4 分组磁贴; 没有 showSize 时保留构造时传入的值.
 * 排序先按 index, 同一组内再按 postsIndex. postsId 相同即视为同一个磁贴.
 */
public class BaseWordPosts implements Serializable, Comparable<BaseWordPosts> {

	/**
	 * Fixed at 1, so stored serialized objects still deserialize after compatible field additions.
	 */
	private static final long serialVersionUID = 1L;

	/** 类型, 构造时传入 */
	public int type;
	/** 高度倍数标记: 1 单行, 2 双行, 4 分组 */
	public int time;
	/** 宽度倍数 */
	public int widthTime;
	/** 高度倍数 */
	public int heightTime;

	/** 列 */
	public int col;
	/** 行 */
	public int row;
	/** 排序(分类的sortNum, 磁贴所在组的sortNum) */
	public int index;
	/** 组内排序 */
	public int postsIndex;
	/** 所在屏 */
	public int screenIndex;

	public int startX;
	public int startY;
	public int endX;
	public int endY;

	/** 待办数 */
	public int undoCount;

	/** 分类id或实例id */
	public long postsId;
	/** 所在分类id */
	public long parentId;
	/** 所在组id */
	public long groupId;
	/** 分类默认id */
	public long categoryDefaultId;

	public String bgColor;
	public String title;
	public String description;
	public String paramFormat;
	public String clickUrl;
	public String iconName;
	public String defShowUrl;
	public int funcId;
	public String funcName;
	/** 显示尺寸 */
	public String showSize;
	/** 服务端原始尺寸 */
	public String realShowSize;
	public String serviceCode;
	public String serviceParam;
	public String insttypeId;
	public String clientUri;
	public String bindAccountServiceCode;
	public String appDownloadAddress;
	/** "1" 可重复添加 */
	public String isRepeat;

	public boolean isFocusTab;
	public boolean isNewAdd;
	/** 推荐 */
	public boolean isRecommend;
	public boolean isEditable;
	public boolean is4G;
	public boolean isNewTemplate;

	/** 所在分类 */
	public BaseWordPosts parentObj;
	/** 磁贴可选的实例类型 */
	public ArrayList<ReInstType> reInstType;

	/**
	 * Leaves every field at 0, null or false, and setShowSize is the only step that derives the
	 * size multiples.
	 */
	public BaseWordPosts() {
	}

	/**
	 * 分类
	 */
	public BaseWordPosts(int type, int time, int col, int row, int index, String bgColor, int undoCount,
			String title, String description, long postsId) {
		this.type = type;
		this.time = time;
		this.col = col;
		this.row = row;
		this.index = index;
		this.bgColor = bgColor;
		this.undoCount = undoCount;
		this.title = title;
		this.description = description;
		this.postsId = postsId;
	}

	/**
	 * 分类(推荐分类 isRecommend 为 true)
	 */
	public BaseWordPosts(int type, int time, int col, int row, int index, String bgColor, int undoCount,
			String title, String description, long postsId, boolean isRecommend) {
		// Delegates first so that all category fields are set before isRecommend; postsIndex stays
		// 0, so categories sort by index alone.
		this(type, time, col, row, index, bgColor, undoCount, title, description, postsId);
		this.isRecommend = isRecommend;
	}

	/**
	 * 磁贴
	 */
	public BaseWordPosts(int type, int time, int col, int row, int index, int postsIndex, String bgColor,
			int undoCount, String title, String description, long postsId, String paramFormat, String clickUrl,
			String iconName, String defShowUrl, int funcId, String showSize, String realShowSize,
			String serviceCode, long groupId, String serviceParam, String insttypeId, String clientUri,
			String funcName, String bindAccountServiceCode, String appDownloadAddress, String isRepeat) {
		this.type = type;
		this.time = time;
		this.col = col;
		this.row = row;
		this.index = index;
		this.postsIndex = postsIndex;
		this.bgColor = bgColor;
		this.undoCount = undoCount;
		this.title = title;
		this.description = description;
		this.postsId = postsId;
		this.paramFormat = paramFormat;
		this.clickUrl = clickUrl;
		this.iconName = iconName;
		this.defShowUrl = defShowUrl;
		this.funcId = funcId;
		// realShowSize is kept as given and never parsed; only showSize feeds the multiples.
		this.realShowSize = realShowSize;
		this.serviceCode = serviceCode;
		this.groupId = groupId;
		this.serviceParam = serviceParam;
		this.insttypeId = insttypeId;
		this.clientUri = clientUri;
		this.funcName = funcName;
		this.bindAccountServiceCode = bindAccountServiceCode;
		this.appDownloadAddress = appDownloadAddress;
		this.isRepeat = isRepeat;
		// Runs last so that a parsable showSize overrides the time argument: a time of 2 with "41"
		// ends as 1.
		setShowSize(showSize);
	}

	/**
	 * 设置尺寸, 同时算出 widthTime, heightTime 和 time
	 */
	public void setShowSize(String showSize) {
		this.showSize = showSize;
		// Anything but exactly two digits, such as null, "4" or "4x", leaves widthTime, heightTime
		// and time unchanged, while showSize is still stored.
		if (showSize != null && showSize.length() == 2 && Character.isDigit(showSize.charAt(0))
				&& Character.isDigit(showSize.charAt(1))) {
			// Subtracting '0' turns a digit character into its value, so "41" gives 4 and 1.
			widthTime = showSize.charAt(0) - '0';
			heightTime = showSize.charAt(1) - '0';
			time = heightTime;
		}
	}

	@Override
	public int compareTo(BaseWordPosts another) {
		if (index != another.index) {
			// Compares rather than subtracts, so large or negative positions cannot overflow into
			// the wrong sign; index 3 against 7 gives -1.
			return index < another.index ? -1 : 1;
		}
		if (postsIndex != another.postsIndex) {
			return postsIndex < another.postsIndex ? -1 : 1;
		}
		// Ties on both keys return 0 even when postsId differs, so this ordering does not agree
		// with equals, and a sorted set or map would keep only one of two such entries.
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof BaseWordPosts))
			return false;
		// Only postsId counts, so a category and a tile that share an id are equal, and moving an
		// entry never changes its equality.
		return postsId == ((BaseWordPosts) o).postsId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the same way Long.hashCode does, which keeps it
		// consistent with equals.
		return (int) (postsId ^ (postsId >>> 32));
	}

}
