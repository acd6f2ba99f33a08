// Stand-in of the platform's QFilter: a condition on field paths, evaluated in Java against loaded records.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.host.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every field path this filter and its nested filters name. */
    public List<String> paths() {
        List<String> list = new ArrayList<>();
        if (!isLiteral()) {
            list.add(property);
        }
        for (Object[] nest : nests) {
            list.addAll(((QFilter) nest[1]).paths());
        }
        return list;
    }

    /** Evaluates the filter; and/or are applied left to right as they were added. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(isLiteral() ? Long.valueOf(property) : resolver.apply(property));
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.test(resolver) : result || other.test(resolver);
        }
        return result;
    }

    /** A number in place of the field (as in "1 = 1", all rows) stands for itself. */
    private boolean isLiteral() {
        return property.matches("\\d+");
    }

    private boolean testSelf(Object actual) {
        switch (cp) {
            case "=":
                return value == null ? actual == null : actual != null && Values.compare(actual, value) == 0;
            // Here a null field passes !=, <>, not in and not like, while in SQL, which the
            // platform's filters become, a comparison with NULL is never true.
            case "!=":
            case "<>":
                return value == null ? actual != null : actual == null || Values.compare(actual, value) != 0;
            case ">":
                return actual != null && Values.compare(actual, value) > 0;
            case ">=":
                return actual != null && Values.compare(actual, value) >= 0;
            case "<":
                return actual != null && Values.compare(actual, value) < 0;
            case "<=":
                return actual != null && Values.compare(actual, value) <= 0;
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "like":
                return actual != null && like(String.valueOf(actual));
            case "not like":
                return actual == null || !like(String.valueOf(actual));
            case "is null":
                return actual == null || "".equals(String.valueOf(actual).trim());
            case "is not null":
                return actual != null && !"".equals(String.valueOf(actual).trim());
            default:
                throw new IllegalArgumentException("Unknown operator " + cp);
        }
    }

    private boolean contains(Object actual) {
        for (Object item : items(value)) {
            if (actual != null && item != null && Values.compare(actual, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private boolean like(String actual) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
