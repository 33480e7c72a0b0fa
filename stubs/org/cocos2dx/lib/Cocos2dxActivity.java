/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity). The engine is
 * not rebuilt here: this activity only puts the engine's view on screen so that the game's Java
 * side can run.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads no native library, unlike the engine's activity.
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
