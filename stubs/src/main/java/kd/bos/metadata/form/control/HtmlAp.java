// Stand-in for the host platform's HTML control metadata: its HTML content.
package kd.bos.metadata.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp<HtmlAp> {
    private final String htmlContent;

    public HtmlAp(String key, JSONObject declared) {
        super(key, declared.getString("parent"), new LocaleString(key), declared);
        this.htmlContent = declared.getString("html");
    }

    public String getHtmlContent() {
        return htmlContent;
    }
}
