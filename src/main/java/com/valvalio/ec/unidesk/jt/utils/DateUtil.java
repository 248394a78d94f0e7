/*
 * Formats and reformats dates as text, always using the Chinese locale pattern constants defined
 * here. Each call creates a new SimpleDateFormat, so the helpers can be called from any thread.
 */
package com.valvalio.ec.unidesk.jt.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

	public static final String DAY_FORMAT = "yyyy-MM-dd";

	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前日期(精确到天), 如 2015-06-18
	 */
	public static String getCurDate() {
		return new SimpleDateFormat(DAY_FORMAT, Locale.CHINA).format(new Date());
	}

	/**
	 * 把 yyyy-MM-dd[ HH:mm:ss] 格式的时间截成 MM-dd 显示, 不是这种格式时原样返回
	 */
	public static String getSubFormatDate(String date) {
		if (StringUtils.isEmpty(date)) {
			return "";
		}
		String day = date.trim();
		// For example, "2015-06-18 09:30:00" is cut to its first 10 characters, "2015-06-18",
		// which then formats as "06-18".
		if (day.length() > DAY_FORMAT.length()) {
			day = day.substring(0, DAY_FORMAT.length());
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT, Locale.CHINA);
			// Strict parsing rejects values such as "2015-13-40" instead of rolling them over into
			// the next year.
			format.setLenient(false);
			Date d = format.parse(day);
			return new SimpleDateFormat("MM-dd", Locale.CHINA).format(d);
		} catch (ParseException e) {
			// The original input is returned as given, not the trimmed or shortened copy.
			return date;
		}
	}

}
