package tw.com.telvavo.u1go;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Context;
import android.os.Looper;

/**
 * For each test: the stand-in servers (stubs/server/StubServer, a class of the default package,
 * reached by reflection) with the app's setting pointed at them, and the app's AsyncTasks held
 * until finishTasks() runs them.
 */
class StandIns extends ExternalResource {

	final Context app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService background = new PausedExecutorService();
	Object stub;

	@Override
	protected void before() throws Exception {
		stub = start(app);
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Override
	protected void after() {
		if (stub != null)
			stop(stub);
	}

	/** Takes the servers away, as when they can't be reached. */
	void stop() {
		stop(stub);
		stub = null;
	}

	/** Runs the held tasks, and those they start in turn, with the main looper's work between. */
	void finishTasks() {
		for (int i = 0; i < 6; i++) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the stand-in servers and points the app at them. */
	static Object start(Context app) throws Exception {
		Class<?> c = Class.forName("StubServer");
		Object stub = c.getMethod("start", int.class, Path.class).invoke(null, 0, Paths.get("stubs/server/stub-data.txt"));
		app.getSharedPreferences(ServerSetting.PREFS, Context.MODE_PRIVATE).edit()
				.putString(ServerSetting.KEY_SERVER, "http://127.0.0.1:" + c.getMethod("port").invoke(stub)).commit();
		return stub;
	}

	static void stop(Object stub) {
		try {
			stub.getClass().getMethod("stop").invoke(stub);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the stand-in kept of what was posted to it: its field of that name (cmsVisits, pushRegIds). */
	static Object kept(Object stub, String field) throws Exception {
		Field f = stub.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(stub);
	}
}
