/*
 * Static factories for empty mutable collections, letting the type arguments be inferred from the
 * assignment instead of written out.
 */
package com.torbedor.util;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

public final class CollectionFactory {

	private CollectionFactory() {
	}

	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

	public static <E> HashSet<E> newHashSet() {
		return new HashSet<E>();
	}

	public static <E> LinkedList<E> newLinkedList() {
		return new LinkedList<E>();
	}

	/**
	 * Elements must be Comparable, or adding the first one throws ClassCastException.
	 */
	public static <E> TreeSet<E> newTreeSet() {
		return new TreeSet<E>();
	}

	public static <V> SparseArray<V> newSparseArray() {
		return new SparseArray<V>();
	}
}
