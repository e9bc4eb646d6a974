/*
 * Stores and reads values in named private SharedPreferences files, writing strings as they are
 * and any other object as fastjson JSON text.
 */
package com.bradanex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

public class PreUtils {
    /**
     * Returns null when the key is missing or empty, or when the stored text cannot be parsed into
     * clz; parse errors are printed, not thrown.
     */
    public static <T> T readFromCache(Context context, String name, String key, Class<T> clz) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String json = sp.getString(key, "");
        try {
            if (!TextUtils.isEmpty(json)) {
                return JSON.parseObject(json, clz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing key reads as an empty string.
     */
    public static String readFromCache(Context context, String name, String key) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static <T> void writeToCache(Context context, String name, T obj, String key) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (obj instanceof String) {
            editor.putString(key, (String) obj);
        } else {
            editor.putString(key, JSON.toJSONString(obj));
        }
        editor.apply();
        editor.commit();
    }

    /**
     * Clearing writes an empty string rather than removing the key; both readers treat that the
     * same as an absent key.
     */
    public static void clearCache(Context context, String name, String key) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, "");
        editor.apply();
        editor.commit();
    }
}
