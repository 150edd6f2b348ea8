package stubs;

import com.hm.Ipcamera.CActiveMessage;
import com.hm.Ipcamera.CActivityMain;
import com.hm.Ipcamera.CListActivity;
import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Data.TreeBean;
import com.hm.Ipcamera.Manager.JniManager;
import com.hm.Ipcamera.MyApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/**
 * Stand-in (stubs/) for the app's native methods: Robolectric shadows, listed in
 * robolectric.properties, each forwarding to the library stand-in, Library.
 */
public class NativeShadows {

	@Implements(MyApp.class)
	public static class MyAppShadow extends ShadowApplication {
		@Implementation
		public void SaveWifiState(int state) {
			Library.get().wifiState = state;
		}
	}

	@Implements(CActiveMessage.class)
	public static class CActiveMessageShadow extends ShadowActivity {
		@Implementation
		public void CloseSpeex() {
		}

		@Implementation
		public void OnJNIDlgInitOK() {
			Library.get().screenReady();
		}

		@Implementation
		public void OnCancel() {
			Library.get().cancel();
		}

		@Implementation
		public void GotoGroup(int position, int channel) {
			Library.get().gotoGroup(position, channel);
		}

		@Implementation
		public void ConnectDeviceByID(int id, int channel) {
			Library.get().connectDeviceById(id, channel);
		}
	}

	@Implements(CActivityMain.class)
	public static class CActivityMainShadow extends CActiveMessageShadow {
		@Implementation
		public void InitJni() {
			Library.get().initialized = true;
		}

		@Implementation
		public void SetSDCardPath(String path) {
			Library.get().sdPath = path;
		}

		@Implementation
		public void SetVersion(String version) {
			Library.get().version = version;
		}

		@Implementation
		public void login(String user, String password) {
			Library.get().login(user, password);
		}

		@Implementation
		public void OnCheckSpeexEncodeCapacity(byte[] data, int length) {
			Library.get().speexSample = java.util.Arrays.copyOf(data, length);
		}
	}

	@Implements(CListActivity.class)
	public static class CListActivityShadow extends CActiveMessageShadow {
		@Implementation
		public void GetGroupAndDevice(TreeBean[] groups, TreeBean[] devices) {
			Library.get().getGroupAndDevice(groups, devices);
		}
	}

	@Implements(JniManager.class)
	public static class JniManagerShadow {
		@Implementation
		public int GetDevicesCount() {
			return Library.get().devicesCount();
		}

		@Implementation
		@SuppressWarnings("unchecked")
		public void GetDevicesList(Object list) {
			Library.get().devicesList((List<DataManager.DeviceBean>) list);
		}
	}
}
