package stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The launcher (stubs/): starts the app on the phone (Robolectric), then reads a person's
 * actions from standard input, one a line, and after each prints what the screen shows. It ends
 * at the end of its input. Options: --no-sdcard, a phone without SD card; --platform FILE, the
 * platform's data instead of stubs/platform.txt.
 * The actions (a view by its id name, "android:..." for the platform's):
 *   type ID TEXT | click ID | longpress ID | release ID | tap ID X Y | row POSITION
 *   menu ID | back | menukey | positive | negative | neutral | broadcast ACTION
 *   wait MS | restart (the app's main process ends, and its icon is tapped again)
 *   alarm SN CHANNEL TEXT (a camera raises an alarm at the push server) | notification (a tap on
 *   the newest one in the status bar) | network wifi|mobile|none | call (a call comes in)
 *   files (lists the SD card's files)
 */
public class Launcher {

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++)
			if (args[i].equals("--no-sdcard"))
				System.setProperty("phone.sdcard", "false");
			else if (args[i].equals("--platform"))
				System.setProperty("platform.data", args[++i]);
		Result result = new JUnitCore().run(Session.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(PhoneRunner.class)
	@LazyApplication(LazyApplication.LazyLoad.ON)
	public static class Session {
		@Test
		public void run() throws IOException {
			Phone phone = new Phone();
			phone.start(!"false".equals(System.getProperty("phone.sdcard")));
			System.out.print(phone.screen());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				System.out.println("> " + line);
				try {
					phone.act(line);
				} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
					System.out.println("cannot: " + e.getMessage());
				}
				System.out.print(phone.screen());
				if (line.trim().equals("menukey") && phone.topActivity() != null)
					System.out.print(phone.menuItems());
				else if (line.trim().equals("files"))
					System.out.print(phone.files());
			}
		}
	}
}
