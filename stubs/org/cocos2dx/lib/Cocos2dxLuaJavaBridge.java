/*
 * Stand-in for the Cocos2d-x engine's Lua-Java bridge (org.cocos2dx.lib.Cocos2dxLuaJavaBridge).
 * There is no Lua here: a call to a Lua function hands its callback id (or a global function's
 * name) and value to whoever listens (the start prints them, tests read them).
 */
package org.cocos2dx.lib;

import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {

	public interface LuaListener {
		void onLuaCall(int luaFunctionId, String value);

		default void onLuaGlobalCall(String luaFunctionName, String value) {
		}
	}

	private static final CopyOnWriteArrayList<LuaListener> sListeners = new CopyOnWriteArrayList<LuaListener>();

	public static void addListener(LuaListener listener) {
		sListeners.add(listener);
	}

	public static void removeListener(LuaListener listener) {
		sListeners.remove(listener);
	}

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		for (LuaListener listener : sListeners) {
			listener.onLuaCall(luaFunctionId, value);
		}
		// Always 0 whatever the listeners do; the engine's call is native and runs the Lua
		// function.
		return 0;
	}

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		for (LuaListener listener : sListeners) {
			listener.onLuaGlobalCall(luaFunctionName, value);
		}
		return 0;
	}
}
