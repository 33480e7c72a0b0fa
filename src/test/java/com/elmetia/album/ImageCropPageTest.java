/*
 * Drives the avatar and banner pickers end to end under Robolectric with native graphics, so the
 * album's JPEG files are really decoded and re-encoded. Each test starts a fresh SdkServer and
 * seeds the album through GameWindow.Photos. It then logs in a registered player, opens the
 * profile tab with myProfile, and uses pick to go through AlbumPage to ImageCropPage. Confirming
 * the crop sends a file that uploaded reads back from the server's recorded calls, and the test
 * decodes it to check its shape and colour. tearDown resets GameWindow before it stops the server,
 * the reverse of setUp's order.
 */
package com.elmetia.album;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.shows;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.login.LoginManager;
import com.elmetia.open.GameWindow;
import com.elmetia.profile.settings.ProfileController;
import com.elmetia.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import standin.SdkServer;

/** Under the start's graphics (README), where bitmaps are decoded from their files natively. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropPageTest {
	/**
	 * Opaque ARGB blue, the colour of the newest seeded photo, checked on the crop page, in the
	 * upload and on the profile card.
	 */
	private static final int BLUE = 0xff0000ff;

	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		GameWindow.reset();
		server.stop();
	}

	/** The image the SDK last uploaded under the name, or null. */
	private byte[] uploaded(String name) {
		// Every recorded call is scanned and the variable is overwritten on each match, so the
		// latest upload under the name wins; with no match it stays null, which the tests' waitFor
		// polls on.
		byte[] file = null;
		for (SdkServer.Call call : server.calls()) {
			if (call.files.containsKey(name)) {
				file = call.files.get(name);
			}
		}
		return file;
	}

	/** Opens the me tab of the logged-in player and waits for its profile. */
	private static ProfileController myProfile() throws Exception {
		// Polling until contentView is visible keeps callers from looking up views in a profile
		// that is still loading.
		final ProfileController profile = showTab(open(), 4, ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return profile.contentView.getVisibility() == View.VISIBLE;
			}
		});
		return profile;
	}

	/**
	 * Taps the view that picks a photo, picks the album's newest of its photos and waits for the
	 * crop page to show it.
	 */
	private static ImageCropPage pick(View picker, final int photos) throws Exception {
		click(picker);
		final AlbumPage album = awaitPage(AlbumPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting for the exact count keeps child 0 from being clicked while the grid is
				// only partly filled, when it could be a different photo.
				return album.gridView.getChildCount() == photos;
			}
		});
		// the newest photo first
		click(album.gridView.getChildAt(0).findViewById(R.id.lanvotec_imageview_thumbnail));
		final ImageCropPage crop = awaitPage(ImageCropPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The crop page counts as ready only once its image shows blue, the colour of the
				// photo every test adds last.
				return shows((ImageView) crop.getRootView().findViewById(R.id.kt_image), BLUE);
			}
		});
		return crop;
	}

	@Test
	public void aPhotoPickedForTheAvatarIsDecodedCroppedAndUploaded() throws Exception {
		startGame();
		// Green goes in first and blue second; with the newest first, pick's child 0 is blue, so a
		// green result would mean the wrong photo was cropped.
		GameWindow.Photos.add("green.jpg", 0xff00ff00);
		GameWindow.Photos.add("blue.jpg", BLUE);
		LoginManager.loginUser = register("ann");
		final ProfileController profile = myProfile();
		ImageCropPage crop = pick(profile.getRootView().findViewById(R.id.kt_item_avatar), 2);
		// the photo, decoded from its file
		assertTrue(shows((ImageView) crop.getRootView().findViewById(R.id.kt_image), BLUE));

		// The confirm control is the first child of the title bar's add-button group.
		click(((ViewGroup) crop.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return uploaded("headdata") != null;
			}
		});
		// The avatar goes up under the form name headdata; the banner test reads the name banner.
		byte[] jpeg = uploaded("headdata");
		assertNotNull(jpeg);
		Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// the circle's square, cut from the photo
		assertEquals(avatar.getWidth(), avatar.getHeight());
		int centre = avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
		// Loose bounds absorb JPEG's lossy colour shifts: a pure blue source still decodes near
		// 0,0,255 at its centre.
		assertTrue(Color.blue(centre) > 200 && Color.red(centre) < 50 && Color.green(centre) < 50);

		// the player's new avatar, on the profile's card
		final ImageView card = (ImageView) profile.headerView.findViewById(R.id.kt_item_avatar);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(card, BLUE);
			}
		});
		assertTrue(shows(card, BLUE));
		// The login user's headUrl now points at the SdkServer's address, so the user was updated
		// from the upload's answer.
		assertTrue(LoginManager.getLoginUser().headUrl.startsWith(server.address()));
	}

	@Test
	public void aBannerPickedOnTheProfileIsCroppedUploadedAndShown() throws Exception {
		startGame();
		GameWindow.Photos.add("blue.jpg", BLUE);
		LoginManager.loginUser = register("ann");
		ProfileController profile = myProfile();
		ImageCropPage crop = pick(profile.headerView.findViewById(R.id.kt_banner), 1);
		click(((ViewGroup) crop.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		final ImageView banner = (ImageView) profile.headerView.findViewById(R.id.kt_banner);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(banner, BLUE);
			}
		});
		byte[] jpeg = uploaded("banner");
		// A ratio within 0.05 of 3 passes; for example 600 by 200 gives 3.0, and 600 by 205 gives
		// about 2.93, which fails.
		Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// cut to the banner's 3:1
		assertEquals(3.0, uploaded.getWidth() / (double) uploaded.getHeight(), 0.05);
		assertTrue(shows(banner, BLUE));
	}
}
