// Stand-in for the host platform's decimal field metadata: precision, scale and the editor's declared bounds.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class DecimalField extends Field<DecimalField> {
    private final int precision;
    private final int scale;
    private final Map<String, Object> editor = new HashMap<>();

    /** precision (default 23), scale (default 10) and bounds min, max, minm, maxm ("[", "(", "]", ")"). */
    public DecimalField(JSONObject spec) {
        precision = spec.containsKey("precision") ? spec.getIntValue("precision") : 23;
        scale = spec.containsKey("scale") ? spec.getIntValue("scale") : 10;
        for (String key : new String[] { "min", "max", "minm", "maxm" }) {
            if (spec.containsKey(key)) {
                editor.put(key, spec.get(key));
            }
        }
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    /** The editor settings: the declared bounds; null when the field declares none. */
    public Map<String, Object> createEditor() {
        return editor.isEmpty() ? null : new HashMap<>(editor);
    }
}
