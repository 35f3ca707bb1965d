package org.fenvavia.ngn.utils;

/**
 * A test on one object, used to pick sessions or history events.
 */
public interface NgnPredicate<T> {
	boolean apply(T object);
}
