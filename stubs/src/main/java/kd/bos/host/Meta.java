// Host stand-in: reads metadata/<id>.json from the classpath (plug-ins, fields, entries, tables).
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public final class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final JSONObject json;
    private final BillEntityType type;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.type = new BillEntityType(id);
        type.setAlias(json.getString("table"));
        type.setAppId(json.getString("app") == null ? "" : json.getString("app"));
        if (json.containsKey("name")) {
            type.setDisplayName(new kd.bos.dataentity.entity.LocaleString(json.getString("name")));
        }
        declare(type, json);
    }

    public static Meta of(String id) {
        return CACHE.computeIfAbsent(id.toLowerCase(), Meta::read);
    }

    private static Meta read(String id) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return new Meta(id, new JSONObject());
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0;) {
                buf.write(chunk, 0, n);
            }
            return new Meta(id, JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }

    private static void declare(EntityType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                type.getProperties().add(field(name, fields.getString(name)));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                EntityType item = new EntityType(name);
                JSONObject entry = entries.getJSONObject(name);
                item.setAlias(entry.getString("table"));
                declare(item, entry);
                type.getProperties().add(new EntryProp(name, item));
            }
        }
    }

    /** A field by its kind: basedata:entity, combo:a,b, decimal, boolean, date, text. */
    private static DynamicProperty field(String name, String spec) {
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String arg = colon < 0 ? "" : spec.substring(colon + 1);
        switch (kind) {
            case "basedata":
                return new BasedataProp(name, arg);
            case "combo":
                return new ComboProp(name, arg.isEmpty() ? new ArrayList<>() : Arrays.asList(arg.split(",")));
            case "decimal":
                return new DecimalProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            default:
                return new TextProp(name);
        }
    }

    public String getId() {
        return id;
    }

    public BillEntityType getType() {
        return type;
    }

    public JSONObject getJson() {
        return json;
    }

    public List<String> getPlugins(String key) {
        JSONArray list = json.getJSONArray(key);
        return list == null ? new ArrayList<>() : list.toJavaList(String.class);
    }
}
