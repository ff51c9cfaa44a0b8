/*
 * Empty interface that declares no methods or constants.
 */
package br.com.meldaria.msd.model.util;

public interface JobsLock {
}
