/*
 * Parses a JSON string with json-simple and returns it only when the top level is an object. A
 * parse error and a non-object result such as an array or number both surface as IOException.
 */
package kf.util.js;

import java.io.IOException;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSONとJavaオブジェクトの変換を行う
 */
public class JsonUtil {

	/**
	 * JSONオブジェクトの文字列をMapに変換する
	 * @param json JSON文字列
	 * @return Map
	 * @throws IOException JSONオブジェクトでない場合
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> toJavaMap(String json) throws IOException {

		Object parsed;

		try {
			parsed = new JSONParser().parse(json);
		} catch (ParseException e) {
			throw new IOException("illegal json : " + e);
		}

		if (!(parsed instanceof Map)) {
			throw new IOException("not a json object : " + json);
		}

		return (Map<Object, Object>)parsed;
	}
}
