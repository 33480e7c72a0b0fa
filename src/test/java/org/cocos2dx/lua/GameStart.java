/*
 * Starts the game once and reports what it does. A bridge listener prints every value that Java
 * hands to Lua; the SDK server is started before the activity is built; then the main looper is
 * idled until GameConfig reports it is initialized. The calls from the calls property then run in
 * order through invoke, each followed by an idle. Last, the decor view, with any dialog that is
 * showing drawn on top, is rendered to a bitmap and written as a PNG before the server stops.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elmetia.model.GameConfig;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

import standin.SdkServer;

/**
 * The program's start (README): AppActivity under Robolectric, with the stand-in server started
 * and the SDK's configuration loaded from it. Calls the Lua-callable statics
 * named in -Dcalls (space-separated, e.g. "BMGFacebook.login(7) BMGWrapper.getVersion") as the
 * game's Lua scripts would, prints what they return and what the engine's bridge hands to Lua, and
 * saves the screen (with the community window when it is open) to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {

	@Test
	public void start() throws Exception {
		// Added before the activity is built, so values sent during start-up are printed too.
		Cocos2dxLuaJavaBridge.addListener(new Cocos2dxLuaJavaBridge.LuaListener() {
			@Override
			public void onLuaCall(int luaFunctionId, String value) {
				System.out.println("Lua function " + luaFunctionId + " <- " + value);
			}

			@Override
			public void onLuaGlobalCall(String luaFunctionName, String value) {
				System.out.println("Lua function " + luaFunctionName + " <- " + value);
			}
		});
		SdkServer server = SdkServer.start();
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Granted so that code writing to external storage is not refused during the run.
		Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Waits up to 1000 rounds of idle plus 10 ms, about 10 s in all, for the configuration;
		// after that the run goes on without it.
		for (int i = 0; i < 1000 && !GameConfig.isInitialized(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		String calls = System.getProperty("calls", "").trim();
		// An empty property gives no calls; otherwise the text is split on runs of whitespace, so
		// "A.b(1) C.d" gives two calls.
		for (String call : calls.isEmpty() ? new String[0] : calls.split("\\s+")) {
			System.out.println(call + " -> " + invoke(call));
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		// createBitmap throws if the view has zero width or height, so the activity must have been
		// laid out by now.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog window = ShadowDialog.getLatestDialog();
		// The dialog has its own window, so its decor view is drawn onto the same canvas over the
		// screen, starting at the canvas origin.
		if (window != null && window.isShowing()) {
			window.getWindow().getDecorView().draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/screen.png");
		server.stop();
	}

	/** Calls "Class.method" or "Class.method(arg,arg)" of org.cocos2dx.lua. */
	private static Object invoke(String call) throws Exception {
		// Example: "BMGFacebook.login(7)" gives the name "BMGFacebook.login" and args ["7"], then
		// class org.cocos2dx.lua.BMGFacebook and method login with one int parameter.
		int paren = call.indexOf('(');
		String name = paren < 0 ? call : call.substring(0, paren);
		// The text between '(' and the last character is split with limit -1, so empty arguments
		// are kept: "f(a,)" gives ["a", ""], and "f()" gives one empty argument, so a call with no
		// arguments must be written without parentheses.
		String[] args = paren < 0 ? new String[0] : call.substring(paren + 1, call.length() - 1).split(",", -1);
		int dot = name.lastIndexOf('.');
		for (Method m : Class.forName("org.cocos2dx.lua." + name.substring(0, dot)).getMethods()) {
			// The first public method with this name and argument count is used; overloads with
			// the same count are not told apart by type.
			if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					Class<?> type = m.getParameterTypes()[i];
					// Only int, float and boolean parameters are converted; any other parameter
					// gets the raw string, so it must accept a String.
					values[i] = type == int.class ? Integer.valueOf(args[i])
							: type == float.class ? Float.valueOf(args[i])
							: type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
				}
				// The receiver is null, so only static methods can be called this way.
				return m.invoke(null, values);
			}
		}
		throw new NoSuchMethodException(call);
	}
}
