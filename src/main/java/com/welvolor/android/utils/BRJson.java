package com.welvolor.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reflection based conversion between beans and org.json objects. Fields are matched by their
 * declared names, superclass fields included; static and compiler-generated fields are skipped.
 */
public class BRJson {

    private BRJson() {
    }

    /**
     * Instance fields of the class and of every superclass below Object, the class's own fields
     * first.
     */
    public static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * JSON text of a bean, collection, array or map; nested beans become nested objects, null
     * fields are written as null and enums as their names. A plain string, number or boolean comes
     * back as its own text, and null as "null".
     */
    public static String toJson(Object object) {
        try {
            return String.valueOf(toJsonValue(object));
        } catch (IllegalAccessException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object toJsonValue(Object value) throws IllegalAccessException, JSONException {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Character) {
            return String.valueOf(value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        }
        JSONObject object = new JSONObject();
        for (Field field : getAllFields(value.getClass())) {
            field.setAccessible(true);
            object.put(field.getName(), toJsonValue(field.get(value)));
        }
        return object;
    }

    /**
     * Fills the bean from the JSON object and returns the same bean. Only names present in the
     * JSON and not null there are written, so other fields keep their defaults. Nested objects are
     * filled into the field's current value, or into a new instance (no-argument constructor) when
     * it is null; List fields are rebuilt from arrays using their element type.
     */
    public static <T> T toBean(JSONObject json, T bean) throws Exception {
        for (Field field : getAllFields(bean.getClass())) {
            String name = field.getName();
            if (!json.has(name) || json.isNull(name)) {
                continue;
            }
            field.setAccessible(true);
            field.set(bean, convert(json.get(name), field.getType(), field.getGenericType(), field.get(bean)));
        }
        return bean;
    }

    private static Object convert(Object value, Class<?> type, Type genericType, Object current) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class || type == CharSequence.class) {
            return String.valueOf(value);
        }
        if (type.isEnum()) {
            return toEnum(type, String.valueOf(value));
        }
        if (type.isInstance(value)) {
            // Object, JSONObject and JSONArray fields take the parsed value as it is.
            return value;
        }
        if (List.class.isAssignableFrom(type)) {
            Type itemType = Object.class;
            if (genericType instanceof ParameterizedType) {
                itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            }
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i), rawClass(itemType), itemType, null));
            }
            return list;
        }
        Object target = current != null ? current : newInstance(type);
        return toBean((JSONObject) value, target);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toEnum(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Wildcards and type variables are read as plain values.
        return Object.class;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Copies every top-level entry of the JSON object into the map and returns the map. Nested
     * objects and arrays stay org.json values, and JSON null becomes null. Text that is not a JSON
     * object throws JSONException.
     */
    public static BRHashMap toBRMap(String json, BRHashMap map) throws JSONException {
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
