/*
 * Wraps a nonzero native object address and frees that native object through n_delete when the
 * wrapper is finalized.
 */
package org.opencv.core;

public abstract class CleanableMat {
	
	public final long a_2;
	
	public CleanableMat(long addr) {
		if (addr == 0) {
			throw new UnsupportedOperationException("Native object address is NULL");
		}
		a_2 = addr;
	}

	@Override
	public final void finalize() throws Throwable {
		n_delete(a_2);
		super.finalize();
	}
	private static native void n_delete(long nativeObj);
	
}
