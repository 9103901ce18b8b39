// Stand-in of the Kingdee platform (kd.bos): the plug-in registry reader (what form metadata would say), from kd-host/registry.json.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Registry {

    private static JSONObject registry;

    private Registry() {
    }

    private static synchronized JSONObject registry() {
        if (registry == null) {
            try (InputStream in = Registry.class.getResourceAsStream("/kd-host/registry.json")) {
                registry = in == null ? new JSONObject() : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    /**
     * Class names registered for a kind ("form", "list", "operation", "task", "print", "report", "convert",
     * "mq", "service", "setting") and a key (form id, "entity.opKey", job id, ...).
     */
    public static List<String> names(String kind, String key) {
        JSONObject section = registry().getJSONObject(kind);
        if (section == null || !section.containsKey(key)) {
            return Collections.emptyList();
        }
        Object value = section.get(key);
        List<String> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object o : (JSONArray) value) {
                list.add(o.toString());
            }
        } else {
            list.add(value.toString());
        }
        return list;
    }

    public static JSONObject section(String kind) {
        JSONObject section = registry().getJSONObject(kind);
        return section == null ? new JSONObject() : section;
    }

    /** New instances of the classes registered for a kind and key, in their order. */
    public static List<Object> instances(String kind, String key) {
        List<Object> list = new ArrayList<>();
        for (String name : names(kind, key)) {
            list.add(newInstance(name));
        }
        return list;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className + ": " + e, e);
        }
    }
}
