// Stand-in for the maker's notice template helper: "{entity$path}" placeholders found and filled from a bill.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PdsNoticeTplUtil {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}$]+)\\$([^{}]*)\\}");

    /** The entities named in the template's placeholders, e.g. "{sou_quote$billno}" gives sou_quote. */
    public static Set<String> getEntityKeySetByTpl(String template) {
        Set<String> keys = new LinkedHashSet<>();
        if (template != null) {
            Matcher m = PLACEHOLDER.matcher(template);
            while (m.find()) {
                keys.add(m.group(1));
            }
        }
        return keys;
    }

    /**
     * The template with the placeholders of the bill's entity filled: a table row holding placeholders of an entry
     * ("{bill$entry.field}") is repeated once per entry row; other paths read the header (references by name,
     * entries outside a row give their values joined by ","). Placeholders of other entities become "".
     */
    public static String fillTemplate(String template, DynamicObject bill) {
        if (template == null || template.isEmpty() || bill == null) {
            return template == null ? "" : template;
        }
        String entity = bill.getDataEntityType().getName();
        Document doc = Jsoup.parseBodyFragment(template);
        doc.outputSettings().prettyPrint(false);
        for (Element tr : doc.select("tr")) {
            String entry = rowEntry(tr, entity, bill);
            if (entry == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                tr.before(fill(tr.outerHtml(), entity, entry, row));
            }
            tr.remove();
        }
        return fill(doc.body().html(), entity, null, bill);
    }

    /** The entry a table row (holding no other row) repeats: the first segment of one of its paths that is an entry. */
    private static String rowEntry(Element tr, String entity, DynamicObject bill) {
        if (tr.select("tr").size() > 1) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(tr.outerHtml());
        while (m.find()) {
            String first = m.group(2).split("\\.")[0];
            if (entity.equals(m.group(1)) && bill.get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    /** Fills the placeholders of html: paths of the entry read the row, others (entry null) the object. */
    private static String fill(String html, String entity, String entry, DynamicObject obj) {
        Matcher m = PLACEHOLDER.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String path = m.group(2);
            String val;
            if (entry != null) {
                val = entity.equals(m.group(1)) && path.startsWith(entry + ".")
                        ? text(obj, path.substring(entry.length() + 1)) : m.group();
            } else {
                val = entity.equals(m.group(1)) ? text(obj, path) : "";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(val));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String text(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.get(name);
        if (v instanceof DynamicObjectCollection) {
            List<String> vals = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                vals.add(dot < 0 ? "" : text(row, path.substring(dot + 1)));
            }
            return String.join(",", vals);
        }
        if (dot >= 0) {
            DynamicObject ref = obj.getDynamicObject(name);
            return ref == null ? "" : text(ref, path.substring(dot + 1));
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("name");
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v.toString();
    }
}
