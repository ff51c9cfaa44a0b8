// Stand-in for the platform (not part of the module): named locks shared by the threads of this process.
package com.meldaria.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLock {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	public static class LockHandle {
		private final ReentrantLock lock;
		private boolean liberado;

		private LockHandle(ReentrantLock lock) {
			this.lock = lock;
		}

		/** Releases the lock (once; only the thread that took it can). */
		public synchronized void release() {
			if (!liberado && lock.isHeldByCurrentThread()) {
				lock.unlock();
				liberado = true;
			}
		}
	}

	/** Waits up to timeoutMs for the lock named nome; TimeoutException past it. */
	public static LockHandle getLock(String nome, long timeoutMs) throws InterruptedException, TimeoutException {
		ReentrantLock lock = LOCKS.computeIfAbsent(nome, k -> new ReentrantLock());
		if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS))
			throw new TimeoutException("Tempo esgotado (" + timeoutMs + " ms) aguardando o recurso '" + nome + "', em uso por outro processo.");
		return new LockHandle(lock);
	}
}
