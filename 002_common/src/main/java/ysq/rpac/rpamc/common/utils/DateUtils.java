package ysq.rpac.rpamc.common.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Every SimpleDateFormat is created per call, because the class is not thread-safe and so is never
 * shared between threads.
 */
public class DateUtils {

	private static Log log = LogFactory.getLog(DateUtils.class);

	/** 文件名时间格式 **/
	public final static String FORMART_yyyyMMdd = "yyyyMMdd";

	/** 文件名时间格式 **/
	public final static String FORMART_yyyyMMddHHmmss = "yyyyMMddHHmmss";

	/** 文件名时间格式 **/
	public final static String FORMART_yyyyMMddHHmmssSSS = "yyyyMMddHHmmssSSS";

	/** 全日期格式化类 **/
	public final static String FORMART_FULL = "yyyy-MM-dd HH:mm:ss";

	/** 日期格式化类 **/
	public final static String FORMART_DATE = "yyyy-MM-dd";

	/** 日期格式化类 **/
	public final static String FORMART_HH = "HH";

	/** 日期格式化类 **/
	public final static String FORMART_TIME = "HH:mm:ss";

	/** UTC日期格式化类 **/
	public final static String FORMART_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** UTC日期格式化类 **/
	public final static String UTC_ZONE_FORMATER = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/** log日志时间格式化 **/
	public static final String LOGTIME_FORMATTER = "yyyy-MM-dd HH:mm:ss,SSS";

	/** 默认区域 **/
	public static final String DEFAULT_LOCAL = "en_US";

	/** 秒 **/
	public final static long SECOND_MIS = 1000;

	/** 分 **/
	public final static long MINUTE_MIS = 60 * SECOND_MIS;

	/** 小时 **/
	public final static long HOUR_MIS = 60 * MINUTE_MIS;

	/** 天 **/
	public final static long DAY_MIS = 24 * HOUR_MIS;

	/**
	 * 日期标准化,格式'yyyy-MM-dd HH:mm:ss'
	 *
	 * @return
	 */
	public static String full() {
		return formatDate(getNow(), FORMART_FULL);
	}

	/**
	 * 获取当前的时间
	 *
	 * @return 当前的时间
	 */
	public static Date getNow() {
		return new Date();
	}

	public static Date parseDate(String dateStr) {
		return parseDate(dateStr, FORMART_FULL);
	}

	public static long dateToTimeStamp(String date) {

		SimpleDateFormat sdf = new SimpleDateFormat(FORMART_FULL);
		Date dateToTimeStamp;
		try {
			dateToTimeStamp = sdf.parse(date);
			return dateToTimeStamp.getTime();
		} catch (ParseException e) {
			log.debug("异常：{}", e.getMessage());
			// Unparseable input returns 0, which callers cannot tell apart from the epoch itself.
			return 0;
		}
	}

	public static long dateToTimeStamp(String date, String format) {

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date dateToTimeStamp;
		try {
			dateToTimeStamp = sdf.parse(date);
			return dateToTimeStamp.getTime();
		} catch (ParseException e) {
			log.debug("异常：{}", e.getMessage());
			return 0;
		}
	}

	public static String engDateToString(String date, String format) {

		// This parses Date.toString() output, e.g. "Mon Jan 01 10:00:00 CST 2024", with English
		// day and month names.
		SimpleDateFormat sdf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat(format);
		Date parse = null;
		try {
			parse = sdf1.parse(date);
			System.out.println(parse);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// If the parse failed, parse is still null and format throws.
		return sdf2.format(parse);
	}

	/**
	 * 获取格式为timestamp的当前时间
	 *
	 * @return
	 */
	public static java.sql.Timestamp getTimestamp() {
		return new java.sql.Timestamp(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * 时间戳转换成日期
	 *
	 * @param timeStamp
	 *            时间戳（毫秒）
	 * @return 格式为'yyyy-MM-dd HH:mm:ss'的日期字符串
	 */
	public static String timeStampToDate(long timeStamp) {
		return timeStampToDate(timeStamp, FORMART_FULL);
	}

	/**
	 * 时间戳转换成日期
	 *
	 * @param timeStamp
	 *            时间戳（毫秒）
	 * @param format
	 *            时间格式
	 * @return 按指定格式的日期字符串
	 */
	public static String timeStampToDate(long timeStamp, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// The String round trip leaves the value unchanged.
		String sd = sdf.format(new Date(Long.parseLong(String.valueOf(timeStamp))));
		return sd;
	}

	/**
	 * 获取时间差时间（起始时间，结束时间）单位是毫秒
	 */
	public static long getInterval(String src, String dest) {
		if (src == null || dest == null) {
			return 0;
		} else {
			Date start = parseDate(src, FORMART_FULL);
			Date end = parseDate(dest, FORMART_FULL);
			if (start == null || end == null) {
				return 0;
			} else {
				long time = end.getTime() - start.getTime();
				// A negative interval, where dest is before src, is clamped to 0.
				if (time <= 0) {
					time = 0;
				}
				return time;
			}
		}
	}

	/**
	 * 格式化日期
	 *
	 * @param dateStr
	 *            String 字符型日期
	 * @param format
	 *            String 格式
	 * @return Date 日期
	 */
	public static Date parseDate(String dateStr, String format) {
		try {
			// Blank or null input returns null instead of throwing.
			if (StringUtils.isBlank(dateStr)) {
				return null;
			}
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.parse(dateStr);
		} catch (ParseException e) {
			log.debug("异常：{}", e.getMessage());
			return null;
		}
	}

	/**
	 * 格式化日期,格式'yyyy-MM-dd HH:mm:ss'
	 *
	 * @param date
	 * @return
	 */
	public static String formatDate(Date date) {
		return formatDate(date, FORMART_FULL);
	}

	/**
	 * 格式化日期
	 *
	 * @param date
	 *            java.util.Date 日期
	 * @param type
	 *            String 格式
	 * @return String 字符型日期
	 */
	public static String formatDate(Date date, String type) {
		if (date == null) {
			return null;
		}

		if (StringUtils.isBlank(type)) {
			return null;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(type);
		return sdf.format(date);
	}

	/**
	 * 获取两个日期相差的秒数
	 *
	 * @param end
	 * @param start
	 */
	public static long getIntervals(Date end, Date start) {
		if (end == null || start == null) {
			return 0;
		}
		Calendar nc = Calendar.getInstance();
		nc.setTime(end);
		Calendar oc = Calendar.getInstance();
		oc.setTime(start);
		// The result is truncated toward zero; for example 1999 ms gives 1, and -1999 ms gives -1.
		return (nc.getTimeInMillis() - oc.getTimeInMillis()) / 1000;
	}

	private DateUtils() {
	}

	/**
	 * Adds a number of seconds to a date returning a new object. The original
	 * date object is unchanged.
	 *
	 * @param date
	 *            The date, not null
	 * @param amount
	 *            The amount to add, may be negative
	 * @return The new date object with the amount added
	 */
	public static Date addSeconds(final Date date, final int amount) {
		return add(date, Calendar.SECOND, amount);
	}

	private static Date add(final Date date, final int calendarField, final int amount) {
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(calendarField, amount);
		return c.getTime();
	}

	/**
	 * 根据传入的date，获得小时区间；
	 *
	 * @param date
	 *            java.util.Date
	 * @return String 字符型时间 数值进行了小时转换
	 */
	public static String getHourInterval(Date date) {
		Calendar calendar = Calendar.getInstance();
		if (null != date) {
			calendar.setTime(date);
		}
		int hourStart = calendar.get(Calendar.HOUR_OF_DAY);
		// At hour 23 this yields "23:00-24:00" and never wraps to 00.
		int hourEnd = hourStart + 1;
		String hourStartStr = hourStart > 9 ? "" + hourStart : "0" + hourStart;
		hourStartStr += ":00";
		String hourEndStr = hourEnd > 9 ? "" + hourEnd : "0" + hourEnd;
		hourEndStr += ":00";
		return hourStartStr + "-" + hourEndStr;
	}

	/**
	 * 将秒转换为时间格式：xx小时xx分xx秒
	 *
	 * @param seconds
	 * @return
	 */
	public static String secondToTime(long seconds) {
		// Hours are not wrapped at 24; for example 90061 seconds gives "25小时01分01秒".
		long hours = seconds / 3600;
		long mm = seconds % 3600;
		long minutes = mm / 60;
		long second = mm % 60;
		String hour = "";
		String minute = "";
		String second1 = "";

		hour = (hours + "").toString().length() < 2 ? "0" + hours + "" : hours + "";
		minute = (minutes + "").toString().length() < 2 ? "0" + minutes + "" : minutes + "";
		second1 = (second + "").toString().length() < 2 ? "0" + second + "" : second + "";
		return hour + "小时" + minute + "分" + second1 + "秒";
	}

	/**
	 * 秒转换为格式：10分钟20秒
	 */
	public static String secondToTimeFormat(long secondTime) {
		StringBuffer sb = new StringBuffer();

		// Zero-valued parts are omitted except seconds; for example 3605 gives "1小时5秒" and 45
		// gives "45秒".
		if (secondTime >= 3600) {
			long hour = secondTime / 3600;
			sb.append(hour + "小时");
			secondTime = secondTime - (hour * 3600);
		}
		if (secondTime >= 60) {
			long minute = secondTime / 60;
			sb.append(minute + "分");
			secondTime = secondTime - (minute * 60);
		}
		return sb.append(secondTime + "秒").toString();
	}

	/**
	 * 获取当前周开始日期
	 */
	public static Date getWeekStartDate() {
		Calendar calendar = Calendar.getInstance();
		// This maps Sunday to 0 and Monday to 1, and Sunday steps back 6 days, so the week starts
		// on Monday.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int num = 0;
		if (dayOfWeek == 1) {
			num = 0;
		} else if (dayOfWeek == 0) {
			num = -6;
		} else {
			num = 1 - dayOfWeek;
		}
		calendar.add(Calendar.DATE, num);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		// Milliseconds are not cleared, so the result keeps the current millisecond.
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTime();
	}

	/**
	 * 获取本周结束日期
	 *
	 * @return
	 */
	public static Date getWeekEnd() {
		Calendar cal = Calendar.getInstance();
		// This moves to Saturday of the Monday-first week and then adds one day, giving the Sunday
		// after it at the current time of day.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK));
		cal.add(Calendar.DAY_OF_WEEK, 1);
		Date time = cal.getTime();
		return time;
	}

	/**
	 * 比较时间
	 *
	 * @param sourceDate
	 *            yyyy-MM-dd HH:mm:ss
	 * @param destDate
	 *            yyyy-MM-dd HH:mm:ss
	 * @return 是否在指定时间前
	 */
	public static boolean dateBefore(String sourceDate, String destDate) {
		return dateBefore(sourceDate, destDate, DateUtils.FORMART_FULL);
	}

	/**
	 * 比较时间
	 *
	 * @param sourceDate
	 * @param destDate
	 * @param format
	 *            日期格式
	 * @return 是否在指定时间前
	 */
	public static boolean dateBefore(String sourceDate, String destDate, String format) {
		try {
			SimpleDateFormat formater = new SimpleDateFormat(format);
			// A null date string throws an exception that is not caught here; only parse errors
			// return false.
			Date source = formater.parse(sourceDate);
			Date dest = formater.parse(destDate);
			return source.before(dest);

		} catch (ParseException e) {
			log.error(" 异常：{}", e.getMessage());
			return false;
		}

	}

	/**
	 * 获取当前日期格式化
	 * 
	 * @return
	 */
	public static String getCurrentDate() {
		return formatDate(getNow(), FORMART_FULL);
	}
}
