/*
 * Adds only the Serializable marker and a no-argument constructor to SparseArray; its int-keyed
 * storage is unchanged.
 */
package com.selderia.playlist.utils;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * A SparseArray that can be put in a Bundle.
 */
public class CustomSparseFragmentsArray<E> extends SparseArray<E> implements Serializable {
	private static final long serialVersionUID = 6217950343702452867L;

	public CustomSparseFragmentsArray() {
		super();
	}
}
