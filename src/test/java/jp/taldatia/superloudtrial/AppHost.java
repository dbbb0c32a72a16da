package jp.taldatia.superloudtrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that Android does for the app and Robolectric does not: external storage mounted
 * with the sample music, the MediaStore stand-in, an ANDROID_ID, the permissions the manifest asks
 * for, the licence stand-in; activities the app starts are launched and finished ones destroyed,
 * services the app starts or binds are created and their binders handed to the binding.
 */
public class AppHost {
	static final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<ComponentName, ServiceController<? extends Service>>();

	/** Boots the device: storage and music, MediaStore, ANDROID_ID, permissions, licence server. */
	public static void setUp() throws Exception {
		activities.clear();
		services.clear();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		copyMusic(Paths.get("stubs/music"), new File(Environment.getExternalStorageDirectory(), "Music").toPath());
		Robolectric.setupContentProvider(stubs.MediaStoreProvider.class, "media");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		stubs.LicenceServer.start();
		ComponentName player = new ComponentName(app, PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(player, new HostBinder(player));
	}

	static void copyMusic(Path from, Path to) throws Exception {
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			Path d = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) Files.createDirectories(d);
			else Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Opens the launcher activity as the home screen would. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts an activity from the given intent (as when the app or the system starts it) and returns it. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		ActivityController<? extends Activity> top = top();
		if (top != null) top.pause().stop();
		ActivityController<? extends Activity> c;
		try {
			c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		activities.add(c);
		c.setup().windowFocusChanged(true);
		idle(200);
		return c.get();
	}

	/** The activity on top, or null when every screen has closed. */
	public static Activity current() {
		ActivityController<? extends Activity> c = top();
		return c == null ? null : c.get();
	}

	static ActivityController<? extends Activity> top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	/** Runs the main looper for about ms milliseconds while the app's threads post to it. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (serve()) continue;
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Does what the system would for the requests the app made since the last call. */
	static boolean serve() {
		ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
		boolean acted = false;
		Intent i;
		// starts and binds (both recorded here) first: they were made before any stop seen now
		while ((i = sa.getNextStartedService()) != null) {
			service(i.getComponent()).withIntent(i).startCommand(0, 0);
			acted = true;
		}
		while ((i = sa.getNextStoppedService()) != null) {
			ServiceController<? extends Service> s = services.remove(i.getComponent());
			if (s != null) s.destroy();
			acted = true;
		}
		for (ServiceController<? extends Service> s : new ArrayList<ServiceController<? extends Service>>(services.values())) {
			if (shadowOf(s.get()).isStoppedBySelf()) {
				services.values().remove(s);
				s.destroy();
			}
		}
		while ((i = sa.getNextStartedActivity()) != null) {
			launch(i);
			acted = true;
		}
		ActivityController<? extends Activity> top = top();
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			if (c != top && c.get().isFinishing()) { // finished under the top: already stopped
				activities.remove(c);
				c.destroy();
				acted = true;
			}
		}
		if (top != null && top.get().isFinishing()) {
			activities.remove(top);
			top.pause().stop().destroy();
			ActivityController<? extends Activity> under = top();
			if (under != null && !under.get().isFinishing()) under.restart().resume().windowFocusChanged(true);
			acted = true;
		}
		return acted;
	}

	/** The running service of a component, created as Android creates it on the first start or bind. */
	@SuppressWarnings("unchecked")
	static ServiceController<? extends Service> service(ComponentName cn) {
		ServiceController<? extends Service> s = services.get(cn);
		if (s == null) {
			try {
				s = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName())).create();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			services.put(cn, s);
		}
		return s;
	}

	/** What a binding gets: the binder of the service, created if it is not running yet. */
	static class HostBinder extends Binder {
		final ComponentName cn;
		HostBinder(ComponentName cn) { this.cn = cn; }
		@Override public IInterface queryLocalInterface(String descriptor) {
			return service(cn).get().onBind(new Intent().setComponent(cn)).queryLocalInterface(descriptor);
		}
	}

	/** Saves a PNG of the activity's window to target/screens/NAME.png. */
	public static File screenshot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
