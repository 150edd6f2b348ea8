/*
 * Robolectric shadows that replace the app's native methods on its activities, play view, audio
 * classes and JniManager. Each @Implementation forwards its arguments to the one object that
 * Library.get() returns, or returns what that object gives. Shadows of every screen therefore read
 * and write one shared state, which the phone resets with Library.reset(). The four PTZ moves and
 * two zooms become ptz(x, y, zoom) calls, each with one axis set to 1 or -1.
 */
package stubs;

import com.hm.Ipcamera.CActiveMessage;
import com.hm.Ipcamera.CActivityMain;
import com.hm.Ipcamera.CAudioPlay;
import com.hm.Ipcamera.CAudioRecord;
import com.hm.Ipcamera.CListActivity;
import com.hm.Ipcamera.CPlayActivity;
import com.hm.Ipcamera.CUpdateInfo;
import com.hm.Ipcamera.Data.AppData;
import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Data.TreeBean;
import com.hm.Ipcamera.Manager.JniManager;
import com.hm.Ipcamera.MyApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowGLSurfaceView;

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

		@Implementation
		public int SaveDeviceToken(AppData.SettingConfig config) {
			return Library.get().saveDeviceToken(config);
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
		public int CheckUpdate(CUpdateInfo info) {
			return Library.get().checkUpdate(info);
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
		public int SaveDeviceToken(String request) {
			return Library.get().saveDeviceToken(request);
		}

		@Implementation
		public String GetTokenServer() {
			return Library.get().tokenServer();
		}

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

	@Implements(CPlayActivity.class)
	public static class CPlayActivityShadow extends CActiveMessageShadow {
		@Implementation
		public String GetCurDeviceSn() {
			return Library.get().curDeviceSn();
		}

		@Implementation
		public int GetActor() {
			return Library.get().actor();
		}

		@Implementation
		public void StartAudio() {
			Library.get().startAudio();
		}

		@Implementation
		public void AudioCancel() {
			Library.get().audioCancel();
		}

		@Implementation
		public void StartTalk() {
			Library.get().startTalk();
		}

		@Implementation
		public void StopTalk() {
			Library.get().stopTalk();
		}

		@Implementation
		public boolean IsSupportTalk() {
			return Library.get().supports("talk");
		}

		@Implementation
		public boolean IsSupportAudio() {
			return Library.get().supports("audio");
		}

		@Implementation
		public int GetArmorStatus() {
			return Library.get().isArmed() ? 7 : 6;
		}

		@Implementation
		public boolean GetArmorSupport() {
			return Library.get().supports("arm");
		}

		@Implementation
		public void VideoOpenArmor() {
			Library.get().arm(true);
		}

		@Implementation
		public void VideoCloseArmor() {
			Library.get().arm(false);
		}

		@Implementation
		public void SwitchVideoStream(int stream) {
			Library.get().switchStream(stream);
		}

		@Implementation
		public byte[] GetBitmapData() {
			return Library.get().bitmapData();
		}
	}

	@Implements(className = "com.hm.Ipcamera.PlayView")
	public static class PlayViewShadow extends ShadowGLSurfaceView {
		@Implementation
		public int GetVedio(byte[] buffer) {
			return Library.get().getVideo(buffer);
		}

		@Implementation
		public void PTZLEFT() {
			Library.get().ptz(-1, 0, 0);
		}

		@Implementation
		public void PTZRIGHT() {
			Library.get().ptz(1, 0, 0);
		}

		@Implementation
		public void PTZUP() {
			Library.get().ptz(0, 1, 0);
		}

		@Implementation
		public void PTZDOWN() {
			Library.get().ptz(0, -1, 0);
		}

		/** Zooms out: its only caller is the zoom-out button ("Zoom out"). */
		@Implementation
		public static void ZoomIn() {
			Library.get().ptz(0, 0, -1);
		}

		/** Zooms in: its only caller is the zoom-in button ("Zoom in"). */
		@Implementation
		public static void ZoomOut() {
			Library.get().ptz(0, 0, 1);
		}
	}

	@Implements(CAudioPlay.class)
	public static class CAudioPlayShadow {
		@Implementation
		public boolean GetAudioData(short[] buffer, int length) {
			return Library.get().audioData(buffer, length);
		}
	}

	@Implements(CAudioRecord.class)
	public static class CAudioRecordShadow {
		@Implementation
		public void AudioEncodeAndSend(short[] data, int length) {
			Library.get().talkData(data, length);
		}
	}
}
