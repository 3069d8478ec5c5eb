// Host stand-in: reads the filter expressions that QFilter.tryConvertToAlgoExpression writes, e.g.
// ((a = 'x') and (b in (1, 2))) or (c is null), with literals 'text', numbers, true, false, null and
// to_date('yyyy-MM-dd HH:mm:ss.SSS'), and tests data-set rows with them.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Query;

final class AlgoExpression {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<>|!=|>=|<=|=|>|<|\\(|\\)|,))");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private AlgoExpression(String expression) {
        Matcher m = TOKEN.matcher(expression);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group().trim());
            end = m.end();
        }
        if (!expression.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("expression " + expression);
        }
    }

    static Predicate<Map<String, Object>> parse(String expression) {
        AlgoExpression parser = new AlgoExpression(expression);
        Predicate<Map<String, Object>> test = parser.or();
        if (parser.pos != parser.tokens.size()) {
            throw new IllegalArgumentException("expression " + expression);
        }
        return test;
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> test = and();
        while (accept("or")) {
            test = test.or(and());
        }
        return test;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> test = unary();
        while (accept("and")) {
            test = test.and(unary());
        }
        return test;
    }

    private Predicate<Map<String, Object>> unary() {
        if (accept("(")) {
            Predicate<Map<String, Object>> test = or();
            expect(")");
            return test;
        }
        String field = tokens.get(pos++);
        String cp;
        Object value = null;
        if (accept("is")) {
            cp = accept("not") ? "is not null" : "is null";
            expect("null");
        } else if (accept("not")) {
            expect("in");
            cp = "not in";
            value = list();
        } else if (accept("in")) {
            cp = "in";
            value = list();
        } else {
            cp = tokens.get(pos++).toLowerCase();
            value = literal();
        }
        String op = cp;
        Object v = value;
        return row -> Query.compare(row.get(field), op, v);
    }

    private List<Object> list() {
        List<Object> values = new ArrayList<>();
        expect("(");
        while (!accept(")")) {
            accept(",");
            values.add(literal());
        }
        return values;
    }

    private Object literal() {
        String t = tokens.get(pos++);
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
            return new BigDecimal(t);
        }
        switch (t.toLowerCase()) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "null":
                return null;
            case "to_date":
                expect("(");
                String text = (String) literal();
                expect(")");
                try {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("date " + text, e);
                }
            default:
                throw new IllegalArgumentException("literal " + t);
        }
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("expected " + token + " at " + pos + " in " + tokens);
        }
    }
}
