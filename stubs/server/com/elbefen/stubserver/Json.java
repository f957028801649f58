/*
 * Replacement for the app's back-end (stubs/server): a small JSON reader and writer, JDK only.
 * Objects are LinkedHashMap<String,Object> (key order kept), arrays List<Object>, integral numbers
 * Long, other numbers Double, true/false Boolean, null null.
 */
package com.elbefen.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into plain Java values and writes them back; the parser holds the text and a
 * read position that value() advances as it descends into objects and arrays. Reading is looser
 * than strict JSON: any run of the characters +-0123456789.eE is taken as a number (Long when it
 * has no '.', 'e' or 'E', else Double), and an unknown escape gives its own character. Writing
 * gives a whole Double below 1e15 without a fraction, so 3.0 comes out as 3.
 */
public final class Json {

	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json j = new Json(text);
		j.ws();
		Object v = j.value();
		j.ws();
		if (j.p != j.s.length())
			throw new IllegalArgumentException("trailing text at " + j.p);
		return v;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> obj(String text) {
		return (Map<String, Object>) parse(text);
	}

	@SuppressWarnings("unchecked")
	public static List<Object> arr(String text) {
		return (List<Object>) parse(text);
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p)))
			p++;
	}

	private Object value() {
		if (p >= s.length())
			throw new IllegalArgumentException("unexpected end");
		char c = s.charAt(p);
		if (c == '{') {
			p++;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			ws();
			if (s.charAt(p) == '}') {
				p++;
				return m;
			}
			while (true) {
				ws();
				String k = string();
				ws();
				expect(':');
				ws();
				m.put(k, value());
				ws();
				if (s.charAt(p) == ',') {
					p++;
					continue;
				}
				expect('}');
				return m;
			}
		}
		if (c == '[') {
			p++;
			List<Object> l = new ArrayList<Object>();
			ws();
			if (s.charAt(p) == ']') {
				p++;
				return l;
			}
			while (true) {
				ws();
				l.add(value());
				ws();
				if (s.charAt(p) == ',') {
					p++;
					continue;
				}
				expect(']');
				return l;
			}
		}
		if (c == '"')
			return string();
		if (s.startsWith("true", p)) {
			p += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", p)) {
			p += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", p)) {
			p += 4;
			return null;
		}
		int st = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0)
			p++;
		String num = s.substring(st, p);
		if (num.isEmpty())
			throw new IllegalArgumentException("bad value at " + st);
		if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0)
			return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private void expect(char c) {
		if (p >= s.length() || s.charAt(p) != c)
			throw new IllegalArgumentException("expected " + c + " at " + p);
		p++;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(p++);
			if (c == '"')
				return b.toString();
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(p++);
			switch (e) {
			case 'n': b.append('\n'); break;
			case 'r': b.append('\r'); break;
			case 't': b.append('\t'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u':
				b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
				p += 4;
				break;
			default: b.append(e);
			}
		}
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof String) {
			quote(b, (String) v);
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first)
					b.append(',');
				first = false;
				quote(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first)
					b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				b.append((long) d);
			else
				b.append(d);
		} else {
			b.append(v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
		}
		b.append('"');
	}

	/** A map built from alternating keys and values. */
	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	public static String str(Object o) {
		return o == null ? "" : (o instanceof Double ? write(o) : o.toString());
	}

	public static long num(Object o, long def) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return Long.parseLong(str(o).trim());
		} catch (Exception e) {
			return def;
		}
	}
}
