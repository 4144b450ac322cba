/*
 * Converts JSON text to plain Java collections and back. getObject runs a private
 * recursive-descent Parser with a single cursor, pos, that moves through the string. readValue
 * looks at the next character and hands off to readObject, readArray, readString, a literal or
 * readNumber, and the containers call readValue again for each member. Malformed input surfaces as
 * an exception from charAt, a number parser or expect, and getObject turns each of these into
 * null. getString goes the other way: write recurses over maps, lists and arrays, and quote
 * escapes text.
 */
package com.zoho.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON text into Hashtable (objects), ArrayList (arrays), String, Boolean and Integer, Long
 * or Double values, and back. A JSON null inside an object is left out, since a Hashtable cannot
 * hold it. Text that is not JSON gives null; getObject never throws.
 */
public class HttpDataWraper {

    public static Object getObject(String json) {
        if (json == null) {
            return null;
        }
        // An empty or blank string makes charAt throw and so yields null. A top-level JSON null
        // also yields null, the same result as bad text.
        try {
            Parser parser = new Parser(json);
            parser.skipSpace();
            Object value = parser.readValue();
            parser.skipSpace();
            // The whole text must be one value. For "{} x" the parser stops at 3 of 4 characters,
            // so null is returned.
            if (parser.pos != json.length()) {
                return null;
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getString(Object obj) {
        if (obj == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        write(sb, obj);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object obj) {
        if (obj == null) {
            sb.append("null");
        } else if (obj instanceof Map) {
            sb.append('{');
            boolean first = true;
            // Keys go through String.valueOf, so an Integer key 5 is written as the name "5".
            // Order follows the map's own iteration.
            for (Object entry : ((Map) obj).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (obj instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List) obj) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else if (obj instanceof Object[]) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object item : (Object[]) obj) {
                list.add(item);
            }
            write(sb, list);
        } else if (obj instanceof Number || obj instanceof Boolean) {
            sb.append(obj.toString());
        } else {
            quote(sb, obj.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static class Parser {
        private final String s;
        private int pos = 0;

        Parser(String s) {
            this.s = s;
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Literals are matched by prefix, so "trueish" reads true and leaves "ish", which the
         * caller then rejects. Anything that does not open a container or string is tried as a
         * number.
         */
        Object readValue() {
            skipSpace();
            char c = s.charAt(pos);
            if (c == '{') {
                return readObject();
            } else if (c == '[') {
                return readArray();
            } else if (c == '"') {
                return readString();
            } else if (s.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            return readNumber();
        }

        Hashtable<String, Object> readObject() {
            Hashtable<String, Object> table = new Hashtable<String, Object>();
            // Steps over the brace that readValue saw. The empty case is checked first because
            // readString would reject a closing brace.
            pos++;
            skipSpace();
            if (s.charAt(pos) == '}') {
                pos++;
                return table;
            }
            while (true) {
                skipSpace();
                // Keys must be quoted strings. A repeated key keeps its last value, since put
                // replaces the earlier one.
                String key = readString();
                skipSpace();
                expect(':');
                Object value = readValue();
                if (value != null) {
                    table.put(key, value);
                }
                skipSpace();
                // The separator is consumed before the check, so after a comma the loop starts at
                // the next key. Any other character, or the end of the text, throws.
                char c = s.charAt(pos++);
                if (c == '}') {
                    return table;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("bad object at " + pos);
                }
            }
        }

        ArrayList<Object> readArray() {
            ArrayList<Object> list = new ArrayList<Object>();
            pos++;
            skipSpace();
            if (s.charAt(pos) == ']') {
                pos++;
                return list;
            }
            while (true) {
                // Arrays keep JSON nulls, so [1,null] gives a two-element list.
                list.add(readValue());
                skipSpace();
                char c = s.charAt(pos++);
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("bad array at " + pos);
                }
            }
        }

        String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        Object readNumber() {
            int start = pos;
            // Takes the longest run of number characters without checking their order.
            // Double.valueOf or Long.parseLong then reject bad forms by throwing.
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            String num = s.substring(start, pos);
            if (num.length() == 0) {
                throw new IllegalArgumentException("unexpected text at " + pos);
            }
            // A dot or exponent gives a Double, so 1e3 gives 1000.0. Otherwise 42 becomes Integer
            // 42, 3000000000 becomes Long, and a value beyond the long range throws.
            if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
                return Double.valueOf(num);
            }
            long value = Long.parseLong(num);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return Integer.valueOf((int) value);
            }
            return Long.valueOf(value);
        }

        void expect(char c) {
            if (s.charAt(pos) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }
    }
}
