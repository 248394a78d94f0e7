/*
 * Converts an XML document into a JSON string by pull parsing. xml2JSON skips to the first start
 * tag, then readElement recurses once per nested element. Each call consumes events up to the
 * matching end tag, so it returns with the parser positioned on its own end tag.
 */
package com.valvalio.ec.unidesk.jt.tool;

import android.util.Xml;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * XML 转 JSON：根元素名作为唯一的键，子元素转为对象，叶子元素的文本（去掉首尾空白）转为字符串，
 * 同名子元素转为数组。例如 &lt;certificate&gt;&lt;partyName&gt;张三&lt;/partyName&gt;&lt;/certificate&gt;
 * 得到 {"certificate":{"partyName":"张三"}}。
 */
public class Xml2JsonUtil {

	public static String xml2JSON(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml.trim()));
		int eventType = parser.getEventType();
		// Prolog events such as the declaration, comments or whitespace are skipped, and reaching
		// the end with no element at all counts as empty input.
		while (eventType != XmlPullParser.START_TAG) {
			if (eventType == XmlPullParser.END_DOCUMENT) {
				throw new Exception("XML内容为空");
			}
			eventType = parser.next();
		}
		JSONObject root = new JSONObject();
		String rootName = parser.getName();
		root.put(rootName, readElement(parser));
		return root.toString();
	}

	/**
	 * 读取当前元素直到它的结束标签
	 */
	private static Object readElement(XmlPullParser parser) throws Exception {
		JSONObject children = null;
		StringBuilder text = new StringBuilder();
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				Object value = readElement(parser);
				if (children == null) {
					children = new JSONObject();
				}
				// accumulate stores the first value plainly and turns the key into an array on a
				// repeat, so two sibling b elements holding 1 and 2 give {"b":["1","2"]}.
				children.accumulate(name, value);
			} else if (eventType == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				throw new Exception("XML格式错误");
			}
			eventType = parser.next();
		}
		// Once an element has any child element, the text between its children is dropped,
		// including the indentation whitespace. An element with neither children nor text gives
		// "".
		if (children != null) {
			return children;
		}
		return text.toString().trim();
	}
}
