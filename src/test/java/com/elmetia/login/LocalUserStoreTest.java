package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elmetia.model.SsoUser;
import com.elmetia.model.User;
import com.elmetia.open.GameWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalUserStoreTest {

	@Before
	public void setUp() {
		// The store's work that earlier tests queued has run, and the accounts they left in its
		// memory are not taken into this test's store file.
		GameWindow.forgetSavedAccounts();
	}

	@After
	public void tearDown() {
		GameWindow.forgetSavedAccounts();
	}

	private static User user(String id, String nickname) {
		User user = new User();
		user.userId = id;
		user.nickname = nickname;
		user.platformLoginCode = "code" + id;
		return user;
	}

	/**
	 * Waits for the store's background writes, then reads the store file again: it holds count
	 * accounts (valid ones only when validOnly), the first one named first. The store's memory is
	 * only forgotten once no write is left, as a queued write adds to what is in memory.
	 */
	private static ArrayList<SsoUser> stored(Context context, boolean validOnly, int count, String first)
			throws Exception {
		GameWindow.forgetSavedAccounts();
		ArrayList<SsoUser> accounts = LocalUserStore.loadAccounts(context, validOnly);
		assertTrue("stored: " + accounts,
				accounts != null && accounts.size() == count && first.equals(accounts.get(0).user.nickname));
		return accounts;
	}

	@Test
	public void keepsSavedAccountsEncryptedAndReadsThemBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LocalUserStore.addAccount(context, user("1", "Ann"));
		stored(context, false, 1, "Ann");
		LocalUserStore.addAccount(context, user("2", "Bo"));
		// The last saved account comes first.
		ArrayList<SsoUser> accounts = stored(context, false, 2, "Bo");
		assertEquals("code1", accounts.get(1).user.platformLoginCode);

		File dir = new File(LocalUserStore.getSsoFilePath(context));
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		byte[] data = new byte[(int) files[0].length()];
		FileInputStream in = new FileInputStream(files[0]);
		in.read(data);
		in.close();
		String content = new String(data, "ISO-8859-1");
		// In quotes, as the plain JSON would hold them: the Base64 text may hold Ann by chance,
		// never a quote.
		assertFalse(content.contains("\"Ann\""));
		assertFalse(content.contains("\"code1\""));

		// A game user and a user without a platform login code are not kept; saving an account
		// again moves it to the front.
		User gameUser = user("3", "Cy");
		gameUser.loginUserId = "g3";
		LocalUserStore.addAccount(context, gameUser);
		LocalUserStore.addAccount(context, user("4", "Di"));
		User plain = user("5", "Ed");
		plain.platformLoginCode = null;
		LocalUserStore.addAccount(context, plain);
		LocalUserStore.addAccount(context, user("1", "Ann2"));
		accounts = stored(context, false, 3, "Ann2");
		assertEquals("Di", accounts.get(1).user.nickname);
		assertEquals("Bo", accounts.get(2).user.nickname);

		// A disabled account is left out of the valid ones until its day has passed.
		accounts.get(0).disable(context, true);
		ArrayList<SsoUser> valid = stored(context, true, 2, "Di");
		assertEquals("Bo", valid.get(1).user.nickname);
		// Reading the valid ones first leaves the disabled account kept.
		assertEquals(3, LocalUserStore.loadAccounts(context, false).size());
		assertTrue(LocalUserStore.hasValidAccounts(context));
	}
}
