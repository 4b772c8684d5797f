// Stand-in host: conversion and comparison of stored values, as a database would do them.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Values() {
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        for (String f : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(f).parse(v.toString());
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    /** A stored value as the database hands it back: a date as a timestamp. */
    public static Object read(Object v) {
        return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
    }

    /** A value as the store keeps it: references by their id, texts as strings. */
    public static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
        }
        return false;
    }

    /** Equality across the types a database would coerce (1 = "1", true = "1"). */
    public static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (isEmptyText(a) || isEmptyText(b)) {
            return isEmptyText(a) && isEmptyText(b);
        }
        return compare(a, b) == 0;
    }

    /** An empty text is kept as one blank, so null, "" and " " are the same value. */
    private static boolean isEmptyText(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    /** Orders two values; numbers numerically, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (isNumeric(a) && isNumeric(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                Date da = toDate(a);
                Date db = toDate(b);
                return da.compareTo(db);
            } catch (IllegalArgumentException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
