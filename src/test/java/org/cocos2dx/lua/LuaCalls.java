/*
 * Records each value that the engine bridge sends to a Lua function id, as "id:value" in arrival
 * order, from registration in the constructor until stop.
 */
package org.cocos2dx.lua;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.util.ArrayList;
import java.util.List;

/** What the game's Java side hands to Lua through the engine's bridge, as "id:value". */
class LuaCalls implements Cocos2dxLuaJavaBridge.LuaListener {
	final List<String> calls = new ArrayList<String>();

	LuaCalls() {
		Cocos2dxLuaJavaBridge.addListener(this);
	}

	@Override
	public void onLuaCall(int luaFunctionId, String value) {
		synchronized (calls) {
			calls.add(luaFunctionId + ":" + value);
		}
	}

	/**
	 * Tests call this in tearDown; otherwise the listener would stay registered with the bridge
	 * and keep recording in later tests.
	 */
	void stop() {
		Cocos2dxLuaJavaBridge.removeListener(this);
	}
}
