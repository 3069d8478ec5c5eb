// Stand-in for the maker's JSON helpers (written with fastjson).
package kd.scm.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JacksonJsonUtil {

    public static <T> T fromJSON(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static String toJSON(Object value) {
        return JSON.toJSONString(value);
    }
}
