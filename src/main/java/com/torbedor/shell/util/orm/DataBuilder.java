/*
 * Turns cursor rows into objects by reflection: newInstance creates the object, then matches each
 * column of the CursorDataAdapter to a public one-argument setter whose name setterName derives
 * from the column.
 */
package com.torbedor.shell.util.orm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Builds objects from cursor rows: a new instance from the no-argument constructor, then for each
 * column the setter named after it ("app_widget_id" and "_id" go to setAppWidgetId and setId),
 * taking an int, a long or a String. Columns without a setter are skipped.
 */
public class DataBuilder<T> {

	private final Class<T> clazz;

	private DataBuilder(Class<T> clazz) {
		this.clazz = clazz;
	}

	public static <T> DataBuilder<T> createBuilder(Class<T> clazz) {
		return new DataBuilder<T>(clazz);
	}

	/**
	 * For each column, the first public method with the setter's name and one parameter is taken,
	 * inherited ones included; the search stops there even when its type is not int, long or
	 * String, and that column stays unset.
	 */
	public T newInstance(CursorDataAdapter data) throws IllegalAccessException, InvocationTargetException, InstantiationException {
		T object;
		try {
			object = clazz.getDeclaredConstructor().newInstance();
		} catch (NoSuchMethodException e) {
			throw new InstantiationException(clazz + " has no no-argument constructor");
		}
		for (String column : data.getColumnNames()) {
			String setter = setterName(column);
			for (Method method : clazz.getMethods()) {
				if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
					Class<?> type = method.getParameterTypes()[0];
					if (type == int.class) {
						// An int setter gets the long value narrowed, so values outside the int
						// range wrap.
						method.invoke(object, (int) data.getLong(column));
					} else if (type == long.class) {
						method.invoke(object, data.getLong(column));
					} else if (type == String.class) {
						method.invoke(object, data.getString(column));
					}
					break;
				}
			}
		}
		return object;
	}

	/**
	 * Empty parts from leading, trailing or doubled underscores are skipped; e.g. "a__b" splits
	 * into "a", "" and "b", giving "setAB", and an empty column gives just "set".
	 */
	static String setterName(String column) {
		StringBuilder name = new StringBuilder("set");
		for (String part : column.split("_")) {
			if (part.length() > 0) {
				name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return name.toString();
	}
}
