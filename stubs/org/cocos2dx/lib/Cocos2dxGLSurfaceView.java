/*
 * Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib.Cocos2dxGLSurfaceView). No renderer
 * runs here: the view fills the screen with one colour and queueEvent runs the event at once, where
 * the engine would run it on its GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * A plain View here; the engine's class extends GLSurfaceView.
 */
public class Cocos2dxGLSurfaceView extends View {

	private static Cocos2dxGLSurfaceView sInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(16, 40, 72));
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	public void queueEvent(Runnable event) {
		event.run();
	}
}
