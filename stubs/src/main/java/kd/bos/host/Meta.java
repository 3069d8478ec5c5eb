// Host stand-in: reads metadata/<id>.json from the classpath (plug-ins, fields, entries, tables).
//
// Keys read here and by the metadata helpers (other keys belong to the form host):
//   "name": the entity's display name; "table": its table (also each entry's "table"); "app": its app id;
//   "fields": {key: declaration}; "entries": {key: {"table": ..., "fields": {...}, "entries": {...}}};
//   "items": {key: {"name", "visible" (states, comma separated; blank = never visible), "hidden", "parent",
//            "html"}}: form controls (FormMetadata.getItems: a column per entry field, which an item of the same
//            key adjusts, then the other items; an item with "html" is an HtmlAp); an item whose value is a list of
//            keys is a container (a panel) holding those controls (FormView.getControl, Container.getItems);
//   "operationNames": {operation key: name} (FormMetadataCache.getFormOperation);
//   "dataOf": another entity whose stored objects this one reads and writes (two forms of one table; Store);
//   "entryOf": "<bill>.<entry>": an entry entity, whose objects are the stored rows of that entry (Store).
// A field declaration is a kind, or an object {"type": kind, "name": display name, "mustInput": true,
// "precision": 23, "scale": 10, "min"/"max"/"minm"/"maxm": decimal bounds, "maxLength": 255, "default": the value
// of a new form's header field ("currentorg": the request context's org; "defaultbilltype": the form's default
// bill type)}. Kinds:
//   text, mltext (multi-language text: values kept as OrmLocaleValue), boolean, date, datetime,
//   decimal, amount, price (decimal kinds), basedata:<entity>, assistant[:<entity>] (bos_assistantdata_detail),
//   currency[:<entity>] (bd_currency), org[:<entity>] (bos_org), flex[:<entity>] (base-data kinds),
//   combo:<items>, items comma separated, each "value" or "value=name" (combo:A,B or combo:A=Pause,B=End; the
//   first item is the default). An undeclared kind is text.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MultiLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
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
            type.setDisplayName(new LocaleString(json.getString("name")));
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
                JSONObject spec = spec(fields.get(name));
                DynamicProperty prop = field(name, spec.getString("type"));
                if (spec.containsKey("name")) {
                    prop.setDisplayName(new LocaleString(spec.getString("name")));
                }
                type.getProperties().add(prop);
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

    /** A field's declaration as an object: a plain kind string becomes {"type": kind}. */
    private static JSONObject spec(Object declared) {
        if (declared instanceof JSONObject) {
            return (JSONObject) declared;
        }
        JSONObject spec = new JSONObject();
        spec.put("type", String.valueOf(declared));
        return spec;
    }

    /** A field by its kind (see the header). */
    private static DynamicProperty field(String name, String kind) {
        int colon = kind.indexOf(':');
        String arg = colon < 0 ? "" : kind.substring(colon + 1);
        switch (colon < 0 ? kind : kind.substring(0, colon)) {
            case "basedata":
                return new BasedataProp(name, arg);
            case "assistant":
                return new AssistantProp(name, arg.isEmpty() ? "bos_assistantdata_detail" : arg);
            case "currency":
                return new CurrencyProp(name, arg.isEmpty() ? "bd_currency" : arg);
            case "org":
                return new OrgProp(name, arg.isEmpty() ? "bos_org" : arg);
            case "flex":
                return new FlexProp(name, arg);
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : arg.isEmpty() ? new String[0] : arg.split(",")) {
                    String[] valueName = item.split("=", 2);
                    items.add(new ValueMapItem(valueName[0].trim(), valueName[valueName.length - 1].trim()));
                }
                return new ComboProp(name, items);
            case "decimal":
                return new DecimalProp(name);
            case "amount":
                return new AmountProp(name);
            case "price":
                return new PriceProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "mltext":
                return new MultiLangTextProp(name);
            default:
                return new TextProp(name);
        }
    }

    /** The declaration of a field of the header or of any entry, as an object; null if undeclared. */
    public JSONObject fieldSpec(String name) {
        return fieldSpec(json, name);
    }

    private static JSONObject fieldSpec(JSONObject json, String name) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null && fields.containsKey(name)) {
            return spec(fields.get(name));
        }
        JSONObject entries = json.getJSONObject("entries");
        for (String entry : entries == null ? new ArrayList<String>() : entries.keySet()) {
            JSONObject found = fieldSpec(entries.getJSONObject(entry), name);
            if (found != null) {
                return found;
            }
        }
        return null;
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
