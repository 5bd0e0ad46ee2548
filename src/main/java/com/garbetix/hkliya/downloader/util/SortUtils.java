package com.garbetix.hkliya.downloader.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SortUtils {

	public static <T> void sortByChinese(T[] srcArray, Class<T> clazz, String orderByProperty)
			throws NoSuchMethodException {
		// Arrays.asList is fixed-size and cannot be cleared, so the sort runs on an ArrayList copy
		// that is then written back into the array.
		List<T> list = Arrays.asList(srcArray);
		List<T> tmp = new ArrayList<T>(list);
		sortByChinese(tmp, clazz, orderByProperty);

		for (int i = 0; i < tmp.size(); i++) {
			srcArray[i] = tmp.get(i);
		}
	}

	/**
	 * Sorts the list in place by the Chinese order of a String property.
	 * 
	 * @param srcCollection the list to sort
	 * @param clazz the class object from <pre>T.class</pre>
	 * @param orderByProperty the property in <code>T</code>, according to its getter method, to sort by.
	 * @throws NoSuchMethodException if the property has no getter
	 */
	public static <T> void sortByChinese(List<T> srcCollection, Class<T> clazz, String orderByProperty)
			throws NoSuchMethodException {

		// check arguments
		if (srcCollection == null) {
			throw new IllegalArgumentException("Parameter 'srcCollection' must not be null.");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("Parameter 'clazz' must not be null.");
		}
		if (orderByProperty == null || orderByProperty.trim().length() == 0) {
			throw new IllegalArgumentException("Parameter 'orderByProperty' must not be null or blank.");
		}

		// get the getter of the property
		String getterName = "get" + orderByProperty.substring(0, 1).toUpperCase() + orderByProperty.substring(1);
		Method method = null;
		try {
			method = clazz.getMethod(getterName);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new NoSuchMethodException("Cannot find a getter for property '" + orderByProperty + "'.");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Only String getters are allowed, so the cast below holds.
		if (!method.getReturnType().equals(String.class)) {
			throw new IllegalArgumentException("method " + getterName + " in class '" + clazz.getName()
					+ "' must return a String object.");
		}

		// prepare the "map" of the objects
		Map<String, List<T>> map = new HashMap<String, List<T>>();
		for (T obj : srcCollection) {
			try {
				String value = (String) method.invoke(obj);
				if (value == null) {
					value = "null";
				}
				List<T> list = map.get(value);
				if (list == null) {
					list = new ArrayList<T>();
					map.put(value, list);
				}
				list.add(obj);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("method " + getterName + " cannot be called.", e);
			} catch (InvocationTargetException e) {
				// A failing getter stops the sort before the list is cleared, so no element is lost.
				throw new IllegalArgumentException("method " + getterName + " failed.", e.getCause());
			}
		}

		// sort the set according to the Chinese order.
		String[] keys = map.keySet().toArray(new String[0]);
		// Keys are ordered by Chinese-locale collation rules, not by char code.
		Collator collator = Collator.getInstance(Locale.CHINA);
		Arrays.sort(keys, collator);

		// copy the sorted set back to the list
		srcCollection.clear();
		for (int i = 0; i < keys.length; i++) {
			srcCollection.addAll(map.get(keys[i]));
		}
	}

}
