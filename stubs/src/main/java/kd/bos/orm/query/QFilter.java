// Stand-in for the host platform: a query condition (property, operator, value), combined with
// and/or; the stand-in's store evaluates it for real (host.Filters).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import host.Filters;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    /** Builds a filter from an expression such as "a = ? and ( b = ? or b = ? )". */
    public static QFilter of(String expression, Object... params) {
        return Filters.parse(expression, params);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean withAll) {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.append(" ").append(nest.getOp()).append(" (").append(nest.getFilter()).append(")");
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
