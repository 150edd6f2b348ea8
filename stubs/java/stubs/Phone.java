/*
 * Phone drives the app under Robolectric. Boot reruns the app classes' static initializers through
 * newProcess, starts the servers and creates the application. Every action from act goes through
 * run: the step runs, then settle repeats a loop until no app thread is busy and the main looper
 * is idle, or 3000 ms pass. Each pass idles the main looper, fires due alarms, and turns the
 * instrumentation's queues of started activities and services into Screens and ServiceControllers.
 * The screens list is the back stack, and each Screen's paused and stopped flags keep lifecycle
 * calls from repeating. An AppExit or uncaught exception records exitStatus or crash, and the main
 * process is ended after the step.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The phone (stubs/), played by Robolectric: it starts the app from its manifest and, between a
 * person's actions, does what Android does: runs the main looper, waits for the app's threads,
 * opens, resumes and finishes the activities the app starts or finishes (single-top and
 * FLAG_ACTIVITY_CLEAR_TOP as Android treats them, results back to the caller), starts and stops
 * its services, fires its alarms when due and reports the running task. The app's main process
 * ends on System.exit or an uncaught exception (its screens go; PushService, in a process of its
 * own, runs on), and starts again for a tap on a notification, a broadcast to the app's manifest
 * receivers or the app's icon. It also plays the platform's side: its servers start with the
 * phone. screen() tells what the screen shows.
 */
public class Phone {

	/** The app's own code, whose classes start again from their static initializers in a new process. */
	private static final String APP_PACKAGE = "com.hm.Ipcamera";
	private static final long THREAD_WAIT_MS = 3000;

	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity activity;
		final int requestCode;
		final Intent requestIntent;
		boolean paused;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller, int requestCode, Intent requestIntent) {
			this.controller = controller;
			this.activity = controller.get();
			this.requestCode = requestCode;
			this.requestIntent = requestIntent;
		}
	}

	private final List<Screen> screens = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private int startId;
	private int toastsSeen;
	private Set<Thread> knownThreads = new HashSet<>();

	/** The phone that is on. */
	private static Phone last;

	public Application app;
	/** A screen of another app (settings, installer) that the last action opened, else null. */
	public Intent outside;
	/** The app's main process runs. */
	private boolean running;
	/** The exit status with which the app's main process last called System.exit, while it is ended, else null. */
	public Integer exitStatus;
	/** The uncaught exception that last ended the app's main process, while it is ended, else null. */
	public volatile Throwable crash;

	/** The phone's own last handler of uncaught exceptions: the app has stopped. */
	private final Thread.UncaughtExceptionHandler stopped = (thread, e) -> {
		if (crash == null)
			crash = e;
	};

	/** Starts the app's process and its launcher activity; without sdcard the phone has no SD card. */
	public void start(boolean sdcard) {
		boot(sdcard);
		launch();
	}

	/** Turns the phone on, its clock set to this machine's: the SD card in or out, the app's process and application started. */
	public void boot(boolean sdcard) {
		last = this;
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowEnvironment.setExternalStorageState(sdcard ? Environment.MEDIA_MOUNTED
				: Environment.MEDIA_REMOVED);
		newProcess();
		Library.reset();
		Servers.start();
		ShadowAlarmManager.setAutoSchedule(false);
		running = true;
		app = RuntimeEnvironment.getApplication();
	}

	/** The app's services stop, and the processes of their own end. */
	private void stopServices() {
		for (Map.Entry<String, ServiceController<? extends Service>> e : services.entrySet()) {
			try {
				stopService(e.getValue(), new ComponentName(app, e.getKey()));
			} catch (AppExit ended) {
				// the main process ends as well
			}
		}
		services.clear();
	}

	/** The phone that is on is turned off: the app's services and their processes end. */
	public static void turnOff() {
		if (last != null)
			last.stopServices();
		last = null;
		Library.reset();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** The app's main process ends (its screens with it), then its icon is tapped again. */
	public void restart() {
		if (running)
			endMainProcess();
		run(() -> {
			startMainProcess();
			open(launchIntent(), -1);
		});
	}

	/** A tap on the app's icon: its launcher activity opens. */
	public void launch() {
		run(() -> open(launchIntent(), -1));
	}

	private Intent launchIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** The app's main process starts anew, without a screen: its classes, the library and MyApp.onCreate. */
	private void startMainProcess() {
		newProcess();
		Library.reset();
		exitStatus = null;
		crash = null;
		running = true;
		app.onCreate();
	}

	/** The app's main process ends: its screens go, and what it left for the main thread with them. */
	private void endMainProcess() {
		// The app's own threads are not stopped here, unlike on Android, where the process's death
		// ends them all. They run on, and newProcess later resets the statics they use.
		running = false;
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				close(screens.get(i));
			} catch (RuntimeException | Error e) {
				// the process has ended: what its code does now goes nowhere
			}
		}
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException | Error e) {
			// the same
		}
		Library.reset();
		updateTasks();
	}

	/** The app's classes start over from their static initializers, as in a new process with only the phone's handler of uncaught exceptions. */
	private void newProcess() {
		Thread.setDefaultUncaughtExceptionHandler(stopped);
		ClassLoader loader = Phone.class.getClassLoader();
		List<String> names = new ArrayList<>();
		try {
			for (URL dir : Collections.list(loader.getResources(APP_PACKAGE.replace('.', '/'))))
				collectClasses(new File(dir.getPath()), APP_PACKAGE, names);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (String name : names) {
			try {
				Method init = Class.forName(name, false, loader).getDeclaredMethod("__staticInitializer__");
				init.setAccessible(true);
				init.invoke(null);
			} catch (NoSuchMethodException e) {
				// no static state
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(name, e);
			}
		}
	}

	private static void collectClasses(File dir, String pkg, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collectClasses(f, pkg + "." + f.getName(), names);
			else if (f.getName().endsWith(".class"))
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
		}
	}

	// ---- the person's actions ----

	/** Runs one line of the launcher's input; unknown views and actions throw IllegalArgumentException. */
	public void act(String line) {
		String[] w = line.trim().split("\\s+", 3);
		switch (w[0]) {
		case "type":
			type(w[1], w.length > 2 ? w[2] : "");
			break;
		case "click":
			click(w[1]);
			break;
		case "longpress":
			longPress(w[1]);
			break;
		case "release":
			release(w[1]);
			break;
		case "row":
			row(Integer.parseInt(w[1]));
			break;
		case "tap": {
			String[] xy = w[2].split("\\s+");
			tap(w[1], Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			break;
		}
		case "menu":
			menu(w[1]);
			break;
		case "restart":
			restart();
			break;
		case "back":
			key(KeyEvent.KEYCODE_BACK);
			break;
		case "menukey":
			key(KeyEvent.KEYCODE_MENU);
			break;
		case "positive":
			button(-1);
			break;
		case "negative":
			button(-2);
			break;
		case "neutral":
			button(-3);
			break;
		case "broadcast":
			broadcast(new Intent(w[1]));
			break;
		case "wait":
			waitMs(Long.parseLong(w[1]));
			break;
		case "alarm":
			alarm(w[1], w[2].split("\\s+", 2)[0], w[2].split("\\s+", 2)[1]);
			break;
		case "notification":
			notification();
			break;
		case "network":
			network(w[1]);
			break;
		case "call":
			call();
			break;
		case "files":
			break; // the launcher prints files()
		default:
			throw new IllegalArgumentException("unknown action: " + w[0]);
		}
	}

	public void type(String id, String text) {
		View v = view(id);
		run(() -> {
			if (v instanceof TimePicker) {
				String[] hm = text.split(":");
				((TimePicker) v).setHour(Integer.parseInt(hm[0]));
				((TimePicker) v).setMinute(Integer.parseInt(hm[1]));
			} else {
				((TextView) v).setText(text);
			}
		});
	}

	public void click(String id) {
		View v = view(id);
		run(() -> v.performClick());
	}

	/** Presses a view and holds it for the long-press time. */
	public void longPress(String id) {
		View v = view(id);
		run(() -> {
			v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f));
			shadowOf(Looper.getMainLooper()).idleFor(
					Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
		});
	}

	public void release(String id) {
		View v = view(id);
		run(() -> v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f)));
	}

	public void tap(String id, float x, float y) {
		View v = view(id);
		run(() -> {
			v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
			v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		});
	}

	/** Taps the row at a position of the list in front. */
	public void row(int position) {
		AdapterView<?> list = null;
		for (View root : windows())
			if (list == null)
				list = find(root, AdapterView.class);
		if (list == null)
			throw new IllegalArgumentException("no list on the screen");
		AdapterView<?> l = list;
		if (position < 0 || position >= l.getCount())
			throw new IllegalArgumentException("no row " + position);
		View shown = l.getChildAt(position - l.getFirstVisiblePosition());
		if (shown == null)
			throw new IllegalArgumentException("row " + position + " is not shown");
		run(() -> l.performItemClick(shown, position, l.getAdapter().getItemId(position)));
	}

	/** Chooses an item of the options menu, as the menu key shows it. */
	public void menu(String id) {
		Activity a = front().activity;
		Menu menu = optionsMenu(a);
		MenuItem item = menu == null ? null : menu.findItem(idOf(id));
		if (item == null || !item.isVisible())
			throw new IllegalArgumentException("no menu item " + id);
		run(() -> a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
	}

	/** A key goes to the front window that takes focus: a dialog, not a pop-up menu. */
	public void key(int keyCode) {
		front();
		View focused = null;
		for (View root : windows())
			if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags
					& WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
				focused = root;
		View target = focused;
		run(() -> {
			KeyEvent down = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					KeyEvent.ACTION_DOWN, keyCode, 0);
			if (target == top().activity.getWindow().getDecorView()) {
				top().activity.dispatchKeyEvent(down);
				top().activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
			} else {
				target.dispatchKeyEvent(down);
				target.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
			}
		});
	}

	/** Clicks a button of the dialog in front: -1 positive, -2 negative, -3 neutral. */
	public void button(int which) {
		View v = view("android:button" + (-which));
		run(() -> v.performClick());
	}

	/** A system broadcast; one for the app's manifest receivers starts its main process when it has ended. */
	public void broadcast(Intent intent) {
		run(() -> {
			if (!running && !app.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
				startMainProcess();
			app.sendBroadcast(intent);
		});
	}

	/** The phone's network becomes Wi-Fi, mobile data or none, and the phone says so in a broadcast. */
	public void network(String type) {
		if (!type.matches("wifi|mobile|none"))
			throw new IllegalArgumentException("network wifi|mobile|none");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			boolean on = type.equals(t == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile");
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(null, t, 0, true,
					on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** A call comes in: the phone rings, then the call state is idle again, each with its broadcast. */
	public void call() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE }) {
			// Only EXTRA_STATE goes into these broadcasts. On Android the ringing broadcast can
			// also carry EXTRA_INCOMING_NUMBER, but here the number set below reaches only the
			// TelephonyManager shadow.
			shadowOf(tm).setCallState(state, "10086");
			broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
					state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
							: TelephonyManager.EXTRA_STATE_IDLE));
		}
	}

	/** The files on the SD card, one a line: its path under the card and its size. */
	public String files() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return "no SD card\n";
		File card = Environment.getExternalStorageDirectory();
		StringBuilder sb = new StringBuilder();
		try (Stream<Path> all = Files.walk(card.toPath())) {
			all.filter(Files::isRegularFile).sorted().forEach(f -> sb.append("sdcard: ")
					.append(card.toPath().relativize(f)).append(" (").append(f.toFile().length()).append(" bytes)\n"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** The person waits: time passes for the app and the devices. */
	public void waitMs(long ms) {
		run(() -> {
			for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
				tick();
		});
	}

	/** Ten milliseconds pass for the app's threads and its main looper; alarms that are due go off. */
	private void tick() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (crashed())
			endMainProcess();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		fireAlarms();
	}

	/** An uncaught exception has stopped the app, and its main process is still to end. */
	private boolean crashed() {
		return running && crash != null;
	}

	/** The alarms that are due go off; a broadcast's starts the app's main process when it has ended. */
	private void fireAlarms() {
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Alarms go off only at the ticks inside settle or waitMs, so between actions none fires,
		// whereas Android fires an alarm when it comes due.
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			// the phone's clocks are one here: elapsed real time is the wall clock
			if (a.triggerAtTime > SystemClock.elapsedRealtime())
				continue;
			if (!running && a.operation != null && a.operation.isBroadcast())
				startMainProcess();
			am.fireAlarm(a);
		}
	}

	/** A camera raises an alarm at the push server; the phone gives the app a moment to take it. */
	public void alarm(String sn, String channel, String text) {
		int seq = Servers.push.alarm(sn, channel, text);
		for (int i = 0; i < 250 && seq > 0 && !Servers.push.acks.containsKey(seq); i++)
			waitMs(20);
		waitMs(200);
	}

	/** A tap on the newest notification in the status bar. */
	public void notification() {
		StatusBarNotification[] shown = notifications().getActiveNotifications();
		if (shown.length == 0)
			throw new IllegalArgumentException("no notification");
		run(() -> {
			if (!running)
				startMainProcess();
			try {
				shown[shown.length - 1].getNotification().contentIntent.send();
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Runs a step of the phone's own, then does what Android does until the app is idle. An
	 * exception that leaves the app's code on the main thread goes to the thread's handler of
	 * uncaught exceptions, as one on the app's own threads does; either ends the main process.
	 */
	public void run(Runnable step) {
		knownThreads = Thread.getAllStackTraces().keySet();
		outside = null;
		try {
			step.run();
			settle();
		} catch (AppExit e) {
			exitStatus = e.status;
			startActivities();
		} catch (RuntimeException | Error e) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		}
		if (crashed() || running && exitStatus != null)
			endMainProcess();
	}

	// ---- what Android does between actions ----

	private void settle() {
		long start = System.currentTimeMillis();
		while (!crashed()) {
			// sampled first: what the threads did before they ended is then seen below
			boolean busy = appThreadsBusy();
			shadowOf(Looper.getMainLooper()).idle();
			fireAlarms();
			boolean changed = startActivities() | finishActivities() | runServices();
			if (changed) {
				updateTasks();
				continue;
			}
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()
					|| System.currentTimeMillis() - start > THREAD_WAIT_MS)
				break;
			tick();
		}
	}

	/** The activity manager's running task: the activity in front. */
	private void updateTasks() {
		// Only topActivity is set. baseActivity, numActivities and the other fields keep their
		// defaults, and the list holds at most one task, while Android reports the task's real
		// base activity and count.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top() == null ? null : top().activity.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(top() == null ? Collections.emptyList() : Collections.singletonList(task));
	}

	/** True while a thread that the app started during this action runs. */
	private boolean appThreadsBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			if (t == Thread.currentThread() || knownThreads.contains(t))
				continue;
			if (t.getClass().getName().startsWith(APP_PACKAGE))
				return true;
			boolean starting = true; // nothing but Thread's own frames yet: its Runnable is still to come
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith(APP_PACKAGE))
					return true;
				starting &= frame.getClassName().equals(Thread.class.getName());
			}
			if (starting)
				return true;
		}
		return false;
	}

	private boolean startActivities() {
		ShadowInstrumentation si = Shadow.extract(ActivityThread.currentActivityThread().getInstrumentation());
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		while ((next = call(si, "getNextStartedActivityForResult")) != null) {
			call(si, "getNextStartedActivity");
			started.add(next);
		}
		Collections.reverse(started);
		for (ShadowActivity.IntentForResult s : started)
			open(s.intent, s.requestCode);
		return !started.isEmpty();
	}

	@SuppressWarnings("unchecked")
	private static <T> T call(Object target, String method) {
		try {
			Method m = target.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			return (T) m.invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void open(Intent intent, int requestCode) {
		PackageManager pm = app.getPackageManager();
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = pm.resolveActivity(intent, 0);
			if (ri == null) {
				outside = intent; // another app's screen (settings, installer)
				return;
			}
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		ActivityInfo info;
		try {
			info = pm.getActivityInfo(cn, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("not in the manifest: " + cn);
		}
		// Only single-top is taken from the launch mode. An activity declared singleTask or
		// singleInstance gets a new Screen here, where Android would bring its existing instance
		// forward and finish those above it.
		boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		int at = -1;
		for (int i = 0; i < screens.size(); i++)
			if (screens.get(i).activity.getClass().getName().equals(cn.getClassName()))
				at = i;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && at >= 0) {
			while (screens.size() > at + 1)
				close(top());
			if (!singleTop)
				close(top());
		}
		Screen top = top();
		if (top != null && singleTop && top.activity.getClass().getName().equals(cn.getClassName())) {
			resume(top);
			top.controller.newIntent(intent);
			return;
		}
		if (top != null && !top.paused) {
			top.controller.pause();
			top.paused = true;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Screen s = new Screen(Robolectric.buildActivity(cls, intent), requestCode, intent);
		screens.add(s);
		s.controller.setup();
		if (top != null && !top.stopped) {
			top.controller.stop();
			top.stopped = true;
		}
	}

	private boolean finishActivities() {
		boolean changed = false;
		for (Screen s : new ArrayList<>(screens)) {
			if (!s.activity.isFinishing())
				continue;
			int i = screens.indexOf(s);
			Screen caller = i > 0 ? screens.get(i - 1) : null;
			close(s);
			if (caller != null && s.requestCode >= 0) {
				ShadowActivity result = shadowOf(s.activity);
				shadowOf(caller.activity).receiveResult(s.requestIntent, result.getResultCode(),
						result.getResultIntent());
			}
			changed = true;
		}
		if (changed && top() != null)
			resume(top());
		return changed;
	}

	private void close(Screen s) {
		screens.remove(s);
		if (!s.paused)
			s.controller.pause();
		if (!s.stopped)
			s.controller.stop();
		s.controller.destroy();
	}

	private void resume(Screen s) {
		if (s.stopped)
			s.controller.restart();
		if (s.paused || s.stopped)
			s.controller.resume();
		s.paused = false;
		s.stopped = false;
	}

	private boolean runServices() {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				try {
					c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, c);
				c.create();
			}
			c.withIntent(intent).startCommand(0, ++startId);
			changed = true;
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
			if (c != null) {
				stopService(c, intent.getComponent());
				changed = true;
			}
		}
		return changed;
	}

	/** A service in a process of its own that calls System.exit as it stops ends that process; the app goes on. */
	private void stopService(ServiceController<? extends Service> c, ComponentName cn) {
		boolean ownProcess;
		try {
			String process = app.getPackageManager().getServiceInfo(cn, 0).processName;
			ownProcess = process != null && !process.equals(app.getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		try {
			c.destroy();
		} catch (AppExit e) {
			// Android kills the service's process. Here its threads are only interrupted, so one
			// that catches or ignores the interrupt keeps running, and threads whose frames never
			// enter the service class are left alone.
			if (!ownProcess)
				throw e;
			// the service's process ends, and its threads with it
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement frame : t.getValue())
					if (frame.getClassName().startsWith(cn.getClassName()))
						t.getKey().interrupt();
		}
	}

	// ---- what the screen shows ----

	public Activity topActivity() {
		return top() == null ? null : top().activity;
	}

	private Screen top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/** The screen in front, for an action that needs one. */
	private Screen front() {
		if (top() == null)
			throw new IllegalArgumentException("no screen of the app is shown");
		return top();
	}

	/** The top activity's window and the dialogs and pop-ups over it, bottom first. */
	private List<View> windows() {
		List<View> roots = new ArrayList<>();
		Screen top = top();
		WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
		for (String name : wmg.getViewRootNames()) {
			View root = wmg.getRootView(name);
			if (top != null && root != null && root.isShown()
					&& (root == top.activity.getWindow().getDecorView() || activityOf(root.getContext()) == top.activity))
				roots.add(root);
		}
		return roots;
	}

	private static Context activityOf(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		return c;
	}

	public int idOf(String name) {
		boolean android = name.startsWith("android:");
		String bare = android ? name.substring(8) : name;
		return app.getResources().getIdentifier(bare, "id", android ? "android" : app.getPackageName());
	}

	/** A shown view by id name ("android:..." for the platform's), in the front window first. */
	public View view(String name) {
		int id = idOf(name);
		List<View> roots = windows();
		for (int i = roots.size() - 1; id != 0 && i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && v.isShown())
				return v;
		}
		throw new IllegalArgumentException("no view " + name + " on the screen");
	}

	private static <T> T find(View v, Class<T> type) {
		if (!v.isShown())
			return null;
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	private static Menu optionsMenu(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		return a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
				&& a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu) ? menu : null;
	}

	/** What the screen shows: the activity in front, its windows' texts by id name, the newest toast. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (outside != null)
			sb.append("another app: ").append(outside.getAction()).append(' ').append(outside.getDataString())
					.append(' ').append(outside.getType()).append('\n');
		if (crash != null)
			sb.append("the app has stopped: ").append(crash).append('\n');
		else if (exitStatus != null)
			sb.append("the app has ended (exit ").append(exitStatus).append(")\n");
		Screen top = top();
		if (running)
			sb.append("screen: ").append(top == null ? "none" : top.activity.getClass().getSimpleName()).append('\n');
		for (View root : windows()) {
			if (top == null || root != top.activity.getWindow().getDecorView())
				sb.append(root.getClass().getSimpleName().contains("Popup") ? "popup:\n" : "dialog:\n");
			render(root, sb);
		}
		for (StatusBarNotification n : notifications().getActiveNotifications())
			sb.append("status bar: ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" - ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	/** The options menu's items, as the menu key shows them. */
	public String menuItems() {
		Menu menu = top() == null ? null : optionsMenu(top().activity);
		StringBuilder sb = new StringBuilder("menu:");
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				sb.append(' ').append(name(menu.getItem(i).getItemId())).append('=').append(menu.getItem(i).getTitle());
		return sb.append('\n').toString();
	}

	private String name(int id) {
		if (id == View.NO_ID)
			return "-";
		if (id >>> 24 == 0)
			return "#" + id;
		try {
			String pkg = app.getResources().getResourcePackageName(id);
			String entry = app.getResources().getResourceEntryName(id);
			if (!pkg.equals("android"))
				return entry;
			switch (entry) {
			case "button1":
				return "positive";
			case "button2":
				return "negative";
			case "button3":
				return "neutral";
			default:
				return "android:" + entry;
			}
		} catch (RuntimeException e) {
			return "#" + id;
		}
	}

	private void render(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			// the rows it has laid out: looking at them moves nothing in the app's adapter
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				render(list.getChildAt(i), row);
				sb.append("row ").append(list.getFirstVisiblePosition() + i).append(":\n")
						.append(row.toString().replaceAll("(?m)^", "  "));
			}
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t.getText();
			if ((t.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
				text = "*".repeat(text.length());
			if (v instanceof CompoundButton)
				text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
			if (text.length() > 0 || v.getId() != View.NO_ID)
				sb.append(name(v.getId())).append(": ").append(text).append('\n');
		} else if (v instanceof ImageView && v.getId() != View.NO_ID) {
			Drawable d = ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground();
			int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
			sb.append(name(v.getId())).append(": [").append(res > 0 ? name(res) : "image").append(v.isEnabled() ? "" : ", disabled").append("]\n");
		} else if (v instanceof GLSurfaceView && v.getId() != View.NO_ID) {
			sb.append(name(v.getId())).append(": [video: ").append(Library.get().caption()).append(", ")
					.append(Library.get().frames).append(" frames]\n");
		} else if (v instanceof TimePicker) {
			TimePicker p = (TimePicker) v;
			sb.append(name(v.getId())).append(": ").append(String.format("%02d:%02d", p.getHour(), p.getMinute())).append('\n');
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				render(((ViewGroup) v).getChildAt(i), sb);
	}

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}
}
