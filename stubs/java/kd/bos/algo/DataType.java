// Stand-in for the host platform's in-memory data set (kd.bos.algo): column types and value conversion.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Maps Java classes to column types and converts values with convert. Numbers go through
 * toDecimal, strings that are not numbers go through parseDate, and blank strings become null for
 * non-string types. For example, BOOLEAN takes "1" or any nonzero number as true, and a Double
 * class maps to BIGDECIMAL.
 */
public enum DataType {
    STRING, LONG, INTEGER, BIGDECIMAL, DATE, BOOLEAN, OBJECT;

    public static DataType of(Class<?> t) {
        if (t == null) return OBJECT;
        if (t == String.class) return STRING;
        if (t == Long.class || t == long.class) return LONG;
        if (t == Integer.class || t == int.class || t == Short.class || t == short.class) return INTEGER;
        if (t == BigDecimal.class || t == Double.class || t == double.class || t == Float.class || t == float.class) return BIGDECIMAL;
        if (Date.class.isAssignableFrom(t)) return DATE;
        if (t == Boolean.class || t == boolean.class) return BOOLEAN;
        return OBJECT;
    }

    /** Converts a value to this type; null and (for non-string types) blank strings give null. */
    public Object convert(Object v) {
        if (v == null || this == OBJECT) return v;
        if (this == STRING) return v.toString();
        if (v instanceof String && ((String) v).trim().isEmpty()) return null;
        switch (this) {
            case LONG: return v instanceof Long ? v : toDecimal(v).longValue();
            case INTEGER: return v instanceof Integer ? v : toDecimal(v).intValue();
            case BIGDECIMAL: return toDecimal(v);
            case BOOLEAN:
                if (v instanceof Boolean) return v;
                if (v instanceof Number) return toDecimal(v).signum() != 0;
                String s = v.toString().trim();
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            case DATE:
                if (v instanceof Date) return v.getClass() == Date.class ? v : new Date(((Date) v).getTime());
                if (v instanceof Number) return new Date(((Number) v).longValue());
                return parseDate(v.toString().trim());
            default: return v;
        }
    }

    static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Date) return BigDecimal.valueOf(((Date) v).getTime());
        try {
            String s = v.toString().trim();
            if (s.endsWith("L") || s.endsWith("l")) s = s.substring(0, s.length() - 1);
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
    }

    private static Date parseDate(String s) {
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try { return new SimpleDateFormat(p).parse(s); } catch (ParseException ignored) { }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }
}
