package com.ksyun.player.now.utils;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between the socket's org.json payloads and the live beans, through fastjson.
 */
public class JsonParse {

    /**
     * Fills a bean of the given class from the payload; the bean's property names match the
     * payload's keys.
     */
    public static <T> T jsonObjToBean(Class<T> clz, JSONObject jsonObject) {
        return JSON.parseObject(jsonObject.toString(), clz);
    }

    /**
     * The bean as a JSON object with one key per getter, or null when its text cannot be read
     * back (the error is printed).
     */
    public static JSONObject BeanToJsonObj(Object bean) {
        try {
            return new JSONObject(JSON.toJSONString(bean));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
