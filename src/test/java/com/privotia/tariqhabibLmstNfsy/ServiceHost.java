package com.privotia.tariqhabibLmstNfsy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app's services under Robolectric, which neither creates
 * started services nor binds them by itself: each started service is created once and handed its
 * intents, and each bindService gets the real service's binder.
 */
public class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	public ServiceHost() {
		bindable(AudioCacheService.class, "com.privotia.tariqhabibLmstNfsy.AudioCache.action.", "START", "SAVE_CACHE");
		bindable(AudioService.class, "com.privotia.tariqhabibLmstNfsy.audio.action.", "START", "PLAY", "PAUSE", "STOP", "NEXT", "PREVIOUS");
	}

	/** Robolectric matches a bind by the intent's action and component: each action a screen binds with gets the binder. */
	private void bindable(Class<? extends Service> type, String prefix, String... actions) {
		Service service = service(type);
		ComponentName component = new ComponentName(app, type);
		for (String action : actions) {
			Intent intent = new Intent(prefix + action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		return (T) services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create().get());
	}

	/** Hands every started-service intent to its service; returns how many were delivered. */
	public int deliver() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			count++;
		}
		return count;
	}

	/** Delivers started services and runs the main looper (10 ms of clock a step) until the condition holds. */
	public void runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMillis + " ms");
		}
	}

	/** Lets services, background threads and the main looper run for about the given time. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) step();
	}

	private void step() {
		deliver();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
