/*
 * Stand-in for the SDK's hidden-names runtime (not the vendor's code). It keeps each object's
 * field values by id and maps the ids that CCID_Driver passes to the internal CCID_Driver
 * stand-in. Ids are opaque numbers; no name is recovered from them.
 */
package com.allafen.ktmykaddroid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class ReflectionBridge {

	private static final Map<Object, Map<Integer, Object>> FIELDS = new WeakHashMap<>();

	static synchronized void setField(Object target, int fieldId, Object value) {
		Map<Integer, Object> fields = FIELDS.get(target);
		if (fields == null) {
			fields = new HashMap<>();
			FIELDS.put(target, fields);
		}
		fields.put(fieldId, value);
	}

	static synchronized Object getField(Object target, int fieldId) {
		Map<Integer, Object> fields = FIELDS.get(target);
		return fields == null ? null : fields.get(fieldId);
	}

	static Object newInstance(int classId, Object[] args) {
		if (classId == -1106953194) {
			return new com.allafen.ktmykaddroid.internal.CCID_Driver();
		}
		throw new IllegalArgumentException("Unknown class id " + classId);
	}

	@SuppressWarnings("unchecked")
	static Object invokeMethod(Object target, int methodId, Object[] args) {
		com.allafen.ktmykaddroid.internal.CCID_Driver ccid = (com.allafen.ktmykaddroid.internal.CCID_Driver) target;
		try {
			switch (methodId) {
				case -823247849:
					return ccid.unpack((byte[]) args[0], (Byte) args[1]);
				case -1441055728:
					return ccid.pack((Byte) args[0], (List<byte[]>) args[1], (HashMap<String, Object>) args[2]);
				case -172999663:
					return ccid.getSequenceNo();
				default:
					throw new IllegalArgumentException("Unknown method id " + methodId);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
