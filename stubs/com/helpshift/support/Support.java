/*
 * Stand-in for the Helpshift support SDK. Its screens are not rebuilt: each one asked for is kept,
 * as its name and argument, in the order asked.
 */
package com.helpshift.support;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Support {
	private static final List<String> sOpened = new ArrayList<String>();

	public static void showConversation(Activity activity, Map<String, Object> config) {
		sOpened.add("conversation " + config);
	}

	public static void showFAQs(Activity activity) {
		sOpened.add("faqs");
	}

	public static void showSingleFAQ(Activity activity, String questionId) {
		sOpened.add("faq " + questionId);
	}

	public static void showFAQSection(Activity activity, String sectionId) {
		sOpened.add("faq-section " + sectionId);
	}

	public static List<String> getOpened() {
		return sOpened;
	}
}
