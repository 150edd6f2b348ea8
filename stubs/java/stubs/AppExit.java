package stubs;

/**
 * Part of the phone (stubs/): thrown where the app's code calls System.exit, so that the app's
 * process ends and not the JVM that plays the phone.
 */
public class AppExit extends Error {
	public final int status;

	public AppExit(int status) {
		super("System.exit(" + status + ")");
		this.status = status;
	}
}
