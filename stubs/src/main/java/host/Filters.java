// Stand-in host: evaluation of query conditions (QFilter) and of the small expression language
// used by QFilter.of and DataSet.filter.
package host;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class Filters {
    private Filters() {
    }

    /** True when the row (read through the getter) meets the filter and its and/or chain. */
    public static boolean test(QFilter filter, Function<String, Object> getter) {
        boolean result = testOne(filter, getter);
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if ("or".equals(nest.getOp())) {
                result = result || test(nest.getFilter(), getter);
            } else {
                result = result && test(nest.getFilter(), getter);
            }
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, Function<String, Object> getter) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, getter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean testOne(QFilter f, Function<String, Object> getter) {
        String property = f.getProperty() == null ? "" : f.getProperty().trim();
        Object left = property.matches("-?\\d+") ? Long.valueOf(property) : getter.apply(property);
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase();
        Object value = f.getValue();
        switch (cp) {
            case "=":
                return Values.same(left, value);
            case "!=":
            case "<>":
                return !Values.same(left, value);
            case "in":
                return in(left, value);
            case "not in":
                return !in(left, value);
            case "like":
                return like(left, value);
            case "not like":
                return !like(left, value);
            case ">":
                return left != null && Values.compare(left, value) > 0;
            case ">=":
                return left != null && Values.compare(left, value) >= 0;
            case "<":
                return left != null && Values.compare(left, value) < 0;
            case "<=":
                return left != null && Values.compare(left, value) <= 0;
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static boolean in(Object left, Object value) {
        for (Object v : asList(value)) {
            if (Values.same(left, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static boolean like(Object left, Object value) {
        if (left == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Values.normalize(left).toString()).matches();
    }

    // ---- expression language: a = ? and ( b >= TO_DATE('..','fmt') or c like '%x%' ) ----

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\(|\\)|\\?|'(?:[^']|'')*'|>=|<=|<>|!=|=|>|<|,|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?)");

    /** Parses an expression into a filter; each ? takes the next parameter. */
    public static QFilter parse(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String expression, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            Matcher m = TOKEN.matcher(expression);
            int at = 0;
            while (at < expression.length() && m.find(at) && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
            }
            if (!expression.substring(at).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot read filter expression: " + expression);
            }
        }

        QFilter parse() {
            QFilter f = or();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(pos));
            }
            return f;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private String next() {
            return tokens.get(pos++);
        }

        private QFilter or() {
            QFilter first = group(and());
            while ("or".equalsIgnoreCase(peek())) {
                next();
                first.or(and());
            }
            return first;
        }

        private QFilter and() {
            QFilter first = group(primary());
            while ("and".equalsIgnoreCase(peek())) {
                next();
                first.and(primary());
            }
            return first;
        }

        /** Wraps a filter so that and/or added later apply to it as a whole. */
        private QFilter group(QFilter inner) {
            return new QFilter("1", "=", 1).and(inner);
        }

        private QFilter primary() {
            if ("(".equals(peek())) {
                next();
                QFilter inner = or();
                next();
                return inner;
            }
            Object left = operand();
            String cp = next();
            if ("not".equalsIgnoreCase(cp) || "is".equalsIgnoreCase(cp)) {
                cp = cp + " " + next();
                if ("is not".equalsIgnoreCase(cp)) {
                    cp = cp + " " + next();
                }
            }
            Object right = cp.toLowerCase().endsWith("null") ? null : operand();
            String property = left instanceof Name ? ((Name) left).name : String.valueOf(left);
            return new QFilter(property, cp.toLowerCase(), right);
        }

        private Object operand() {
            String t = next();
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            if (t.matches("-?\\d+(\\.\\d+)?")) {
                return t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
            }
            if ("TO_DATE".equalsIgnoreCase(t) && "(".equals(peek())) {
                next();
                String text = (String) operand();
                next();
                String fmt = (String) operand();
                next();
                try {
                    return new java.text.SimpleDateFormat(fmt.replace("mi", "mm")).parse(text);
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("bad date " + text, e);
                }
            }
            return new Name(t);
        }
    }

    private static final class Name {
        final String name;

        Name(String name) {
            this.name = name;
        }
    }

    static boolean isDate(Object o) {
        return o instanceof Date;
    }
}
