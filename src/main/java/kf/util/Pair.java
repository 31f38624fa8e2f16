/*
 * Holds two references, read through the public final fields.
 */
package kf.util;

/**
 * 2つの値の組
 */
public class Pair<A, B> {

	public final A arg1;
	public final B arg2;

	public Pair(A arg1, B arg2) {

		this.arg1 = arg1;
		this.arg2 = arg2;
	}
}
