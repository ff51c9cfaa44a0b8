// Stand-in for the platform (not part of the module): a mutable holder for a value handed to inner classes.
package com.meldaria.util;

public class FinalWrapper<T> {
	private T referencia;

	public FinalWrapper() {
	}

	public FinalWrapper(T referencia) {
		this.referencia = referencia;
	}

	public T getWrapperReference() {
		return referencia;
	}

	public void setWrapperReference(T referencia) {
		this.referencia = referencia;
	}
}
