// Stand-in for the host platform's query filter: evaluated in memory against stored rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim();
        this.value = value;
    }

    /** Parses "a > ? and b <= ?", one parameter a "?". */
    public static QFilter of(String expression, Object... params) {
        QFilter first = null;
        int i = 0;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            String[] words = part.trim().split("\\s+");
            QFilter f = new QFilter(words[0], words[1], params[i++]);
            if (first == null) {
                first = f;
            } else {
                first.and(f);
            }
        }
        return first;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean match(DynamicObject row) {
        Object actual = row.get(property);
        boolean ok;
        if (value == null || actual == null) {
            ok = "=".equals(cp) ? value == actual : ("!=".equals(cp) || "<>".equals(cp)) && value != actual;
        } else {
            int c = compare(actual, value);
            switch (cp) {
                case "=": ok = c == 0; break;
                case "!=": case "<>": ok = c != 0; break;
                case ">": ok = c > 0; break;
                case ">=": ok = c >= 0; break;
                case "<": ok = c < 0; break;
                case "<=": ok = c <= 0; break;
                // Only the six operators above are evaluated here; any other operator, such as in
                // or like, throws in this stub, whereas the platform's QFilter accepts them.
                default: throw new IllegalArgumentException("unsupported compare " + cp);
            }
        }
        return ok && ands.stream().allMatch(f -> f.match(row));
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Numbers as numbers, dates as dates, else text; a reference by its pk; null first. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Date || o instanceof Boolean) {
            return null;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
