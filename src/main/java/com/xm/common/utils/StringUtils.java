package com.xm.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public final static String EMPTY = "";

	public final static String REGEX_SCRIPT = "<script[^>]*?>[\\s\\S]*?<\\/script>";

	public final static String REGEX_STYLE = "<style[^>]*?>[\\s\\S]*?<\\/style>";

	public final static String REGEX_HTML = "<[^>]+>";

	public final static String REGEX_SPACE = "\\s+|\t|\r|\n";// 定义空格回车换行符

	/**
	 * Checks toString(), so any object whose text is empty counts as empty, not only null.
	 */
	public static boolean isEmpty(Object str) {
		return (str == null) ? true : str.toString().length() == 0;
	}

	public static boolean isNotEmpty(Object str) {
		return (str == null) ? false : str.toString().length() > 0;
	}

	/**
	 * 过滤超文本中标签内容
	 */
	public static String replaceHtmlTag(String htmlStr_) {
		// Null or "" returns EMPTY, never null.
		if (isEmpty(htmlStr_)) {
			return EMPTY;
		}
		Pattern pScript = Pattern.compile(REGEX_SCRIPT, Pattern.CASE_INSENSITIVE);
		String str = pScript.matcher(htmlStr_).replaceAll(EMPTY);

		Pattern pStyle = Pattern.compile(REGEX_STYLE, Pattern.CASE_INSENSITIVE);
		str = pStyle.matcher(str).replaceAll(EMPTY);

		// Runs after the block removals; run first, it would strip only the script tags and leave
		// the script body as text.
		Pattern pHtml = Pattern.compile(REGEX_HTML, Pattern.CASE_INSENSITIVE);
		str = pHtml.matcher(str).replaceAll(EMPTY);

		Pattern pSpace = Pattern.compile(REGEX_SPACE, Pattern.CASE_INSENSITIVE);
		// Turns each whitespace run into one space, e.g. "a \n\t b" becomes "a b", and trim then
		// drops the edge spaces.
		str = pSpace.matcher(str).replaceAll(" ");

		return str.trim(); // 返回文本字符串
	}

	public static JSONObject toJSONObject(String str) {
		// Bad JSON prints a stack trace and gives an empty JSONObject instead of an exception.
		try {
			return JSONObject.parseObject(str);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new JSONObject();
	}

	public static <T> T toJavaObject(String str, Class<T> clazz) {
		try {
			return JSONObject.toJavaObject(toJSONObject(str), clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when conversion throws.
		return null;
	}

	public static JSONArray toJSONArray(String str) {
		try {
			return JSONArray.parseArray(str);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new JSONArray();
	}

	/**
	 * 将\\u4E0D?\\u5B58\\u5728 转换为对应中文字符串
	 */
	public static String fromUnicode(String str) {
		Pattern pattern_from = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
		Matcher matcher = pattern_from.matcher(str);
		while (matcher.find()) {
			char ch = (char) Integer.parseInt(matcher.group(2), 16);
			str = str.replace(matcher.group(1), ch + EMPTY);
		}

		return str;
	}

	/**
	 * 将字符串逐字符转换为\\uXXXX 形式
	 */
	public static String toUnicode(String str) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			// toHexString gives no leading zeros, so 'A' yields "41", which is padded to "0041".
			String code = Integer.toHexString(ch);
			sb.append("\\u");
			sb.append(genNumberDigits(code, 4));
		}

		return sb.toString();
	}

	/**
	 * 将\\xHH 形式的转义转化成对应字符
	 */
	public static String fromAscii(String str) {
		Pattern pattern_from = Pattern.compile("(\\\\x(\\p{XDigit}{2}))");
		Matcher matcher = pattern_from.matcher(str);
		while (matcher.find()) {
			char ch = (char) Integer.parseInt(matcher.group(2), 16);
			str = str.replace(matcher.group(1), ch + EMPTY);
		}

		return str;
	}

	/**
	 * 为指定字符串补数字
	 */
	public static String genNumberDigits(String number, int digits) {
		StringBuffer sb = new StringBuffer();
		int len = number.length();
		// A number already at least digits long is returned unchanged, never cut.
		if (digits > len) {
			for (int i = len; i < digits; i++) {
				sb.append(0);
			}
		}

		return sb.append(number).toString();
	}

	public static String escapeParameterKey(String key) {
		// e.g. "a.b" becomes "a_b".
		return key.replaceAll("\\.", "_");
	}

	public static String genUUID() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	public static String randomNumberStringByLength(int len) {
		return randomStringByLength("0123456789", len);
	}

	public static String randomStringByLength(int len) {
		return randomStringByLength("abcdefghijklmnopqrstuvwxyz0123456789", len);
	}

	public static String randomStringByLength(String base, int len) {
		Random random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			// An empty base makes nextInt throw; len of zero or less gives "".
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}

		return sb.toString();
	}

}
