// Stand-in for the host platform's form metadata cache: an operation named by metadata/<formId>.json
// ("operationNames": {key: name}; the key itself when undeclared).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.operate.FormOperate;
import kd.bos.host.Meta;

public class FormMetadataCache {

    public static FormOperate getFormOperation(String formId, String operateKey) {
        JSONObject names = Meta.of(formId).getJson().getJSONObject("operationNames");
        String name = names != null && names.containsKey(operateKey) ? names.getString(operateKey) : operateKey;
        return new FormOperate(operateKey, name, null);
    }
}
