package com.sysato.radar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import radarserver.RadarServer;

/**
 * What the device does for the app under Robolectric: the radar server stand-in at the address
 * GlobalConfig reads, mounted storage, and the services that the app starts.
 */
public class Host {

	public static RadarServer startServer(File frames) throws IOException {
		RadarServer server = new RadarServer(frames, 0);
		System.setProperty("radar.server", "http://localhost:" + server.getPort());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	/**
	 * Hands each intent that the app started a service with to that service, as the host does (one
	 * instance per service, each intent in turn on the service's own thread), and waits until each
	 * service has stopped itself and its results have reached the main thread.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		final Map<Service, Integer> lastIds = new HashMap<>();
		Map<String, ServiceController<? extends Service>> running = new HashMap<>();
		Intent intent;
		for (int id = 1; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; id++) {
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
			}
			lastIds.put(running.get(name).withIntent(intent).startCommand(0, id).get(), id);
		}
		waitUntil(() -> {
			for (Map.Entry<Service, Integer> service : lastIds.entrySet()) {
				if (shadowOf(service.getKey()).getStopSelfId() != service.getValue()) {
					return false;
				}
			}
			return true;
		});
		ShadowLooper.idleMainLooper();
	}

	/** Puts a frame image for the radar server stand-in into its folder. */
	public static void frame(File root, int land, String kind, String stamp) throws IOException {
		File file = new File(root, land + "/" + kind + "/" + stamp + ".png");
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/radar-frames/1/real/202612161200.png").toPath(), file.toPath());
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}
}
