/*
 * Shows a camera's live video and turns taps into commands. The renderer pulls each encoded
 * picture from native GetVedio, decodes it and draws it over the whole surface. Depending on where
 * a tap lands and on CPlayActivity.actor, it becomes a message to CPlayActivity.hander (close the
 * popup, show the popup, no permission) or a direct native pan/tilt call. The native library is
 * loaded in the static initializer before any native method runs. Drawing happens on the GL
 * thread, while touches arrive on the UI thread.
 */
package com.hm.Ipcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.hm.huamai110.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

class PlayView extends GLSurfaceView {

	private int m_width;
	private int m_height;
	private int m_event_x;
	private int m_event_y;
	Rect m_src_rect;
	Rect m_dst_rect;
	MyRenderer mRenderer;

	public native int GetVedio(byte[] audio);
	public native void ReleaseVedio();
	public native void PTZLEFT();
	public native void PTZRIGHT();
	public native void PTZUP();
	public native void PTZDOWN();
	public static native void ZoomIn();
	public static native void ZoomOut();

	public PlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("android", "gl:play view create!!");
		// The renderer must be set exactly once, before the surface is created, so it is created
		// and attached here in the constructor.
		mRenderer = new MyRenderer();
		setRenderer(mRenderer);
		Toast.makeText(context, context.getString(R.string.could), Toast.LENGTH_LONG).show();
	}

	/**
	 * postInvalidate may be called from a thread other than the UI thread.
	 */
	public void Flash() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			// While the popup is open, a tap only closes it and sends no pan/tilt command.
			if (CPlayActivity.popMenu != null
					&& CPlayActivity.popMenu.isShowing()) {
				Message msg = new Message();
				msg.what = MessageDefine.MSG_CLOSE_POPMENU;
				CPlayActivity.hander.sendMessage(msg);
			} else {
				m_event_x = (int) event.getX();
				m_event_y = (int) event.getY();
				
				m_width = this.getWidth();
				m_height = this.getHeight();
				
				// 点击画面中央区域弹出菜单，四周区域控制云台
				if (m_event_x > (m_width/3 + 5) && m_event_x < (2*m_width/3 - 5)
						&& m_event_y > (m_height/3 + 5) && m_event_y < (2*m_height/3 - 5)) {
					Message msg = new Message();
					msg.what = MessageDefine.MSG_SHOW_POPMENU;
					CPlayActivity.hander.sendMessage(msg);
				} else {
					// An actor of 0 or 1 gets the no-permission message instead of any camera
					// movement.
					if(CPlayActivity.actor != 1 && CPlayActivity.actor != 0) {
						// The vertical and horizontal tests are separate. With 900×600, a tap at
						// (100, 100) calls both PTZUP and PTZLEFT.
						if(m_event_y < (m_height/3) ) {
							PTZUP();
						}else if(m_event_y > (m_height - m_height/3)) {
							PTZDOWN();
						}
						
						if(m_event_x < (m_width/3)) {
							PTZLEFT();
						}else if(m_event_x > (m_width - m_width/3)) {
							PTZRIGHT();
						}
					}else {
						Message msg = new Message();
						msg.what = MessageDefine.MSG_NO_PERMISSION;
						CPlayActivity.hander.sendMessage(msg);
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP){
			Log.e("key","key up");
		}
		
		// Returning true consumes the whole gesture, which is why ACTION_UP also arrives here.
		return true;
	}

	static {
		System.loadLibrary("ipcamera");

	}

	/**
	 * Draws the newest picture that GetVedio hands over (bytes that BitmapFactory decodes),
	 * stretched over the whole view.
	 */
	class MyRenderer implements GLSurfaceView.Renderer {
		/**
		 * A single 1,048,576-byte buffer is reused for every frame. GetVedio returns how many
		 * bytes of it are valid.
		 */
		private final byte[] m_frame = new byte[1024 * 1024];
		private final int[] m_texture = new int[1];
		private int m_view_width;
		private int m_view_height;

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// One texture is generated and stays bound, so every texImage2D in onDrawFrame uploads
			// into it.
			gl.glGenTextures(1, m_texture, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, m_texture[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			m_view_width = width;
			// The size is kept because the draw call stretches each picture to the full view.
			m_view_height = height;
		}

		public void onDrawFrame(GL10 gl) {
			int len = GetVedio(m_frame);
			// When there are no bytes or decoding fails, nothing is drawn on this pass.
			Bitmap bmp = len > 0 ? BitmapFactory.decodeByteArray(m_frame, 0, len) : null;
			if (bmp == null)
				return;
			// Uploads the picture into the bound texture. The crop rectangle then starts at the
			// bottom row with a negative height, which flips the image vertically; a 640×480 frame
			// gives {0, 480, 640, -480}. glDrawTexiOES draws it at (0,0), stretched to the view
			// size.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
					new int[] { 0, bmp.getHeight(), bmp.getWidth(), -bmp.getHeight() }, 0);
			((GL11Ext) gl).glDrawTexiOES(0, 0, 0, m_view_width, m_view_height);
			// The texture already holds a copy of the pixels, so the bitmap's memory is freed once
			// per frame.
			bmp.recycle();
		}
	}
}
