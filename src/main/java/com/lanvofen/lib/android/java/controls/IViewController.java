package com.lanvofen.lib.android.java.controls;

/**
 * A host of a ViewController stack.
 */
public interface IViewController {
	void pushViewController(ViewController c, boolean animated);

	void popViewController(boolean animated);
}
