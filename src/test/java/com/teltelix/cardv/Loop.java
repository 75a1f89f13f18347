/*
 * Polls the Robolectric main looper with short real sleeps, so callbacks that worker threads post
 * back are run while a test waits.
 */
package com.teltelix.cardv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's requests travel on their own threads. */
public final class Loop {
	private Loop() {
	}

	/** Idles the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait counts as failed.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// A last idle after the deadline runs any callback posted during the final sleep before
		// the condition is read again.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** Runs the main looper, its delayed tasks included, for the given time. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each pass moves the looper's clock on by 10 ms so delayed posts come due; each pass
			// also sleeps at least 10 ms, so the clock advances no further than real time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
