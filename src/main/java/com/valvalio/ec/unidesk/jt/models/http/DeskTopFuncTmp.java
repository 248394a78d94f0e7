/*
 * Template that a tile can be created from. With no constructor, all fields start null or 0 and
 * are filled by assignment; reInstType lists the instance types that such a tile may take.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.io.Serializable;
import java.util.List;

/**
 * 桌面功能模板
 */
public class DeskTopFuncTmp implements Serializable {

	private static final long serialVersionUID = 1L;

	public int funcId;
	public String funcName;
	public String funcDesc;
	/** "1" 新模板 */
	public String funcCode;
	public String clientUri;
	public String defShowUrl;
	public String bgColor;
	public String showSize;
	public String clickUrl;
	public String appDownloadAddressAndroid;
	public String bindAccountServiceCode;
	public String paramFormat;
	/** "1" 可重复添加 */
	public String isRepeat;
	public List<ReInstType> reInstType;

}
