/*
 * Runs the ads plugin against a Robolectric activity and checks two things: the messages it sends
 * to the engine, and the banner views it adds to the activity's content frame. Each test starts
 * from a freshly initialised plugin, and setUp has already taken its OnInit message, so a test's
 * take() sees only what that test triggers. tearDown cleans up and drains whatever is left.
 */
package org.welrenia.amazonads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdLayout;
import com.unity3d.player.EngineMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AmazonAdsPluginTest {
	/**
	 * The text the engine receives when a banner loads; every test that checks a load expects
	 * exactly this, whatever arguments the banner was shown with.
	 */
	private static final String LOADED = "EasyAmazonAdsManager.OnBannerLoaded: "
			+ "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
			+ "<props canExpand=\"true\" canPlayAudio=\"false\" canPlayVideo=\"false\" adType=\"0\" />";

	/**
	 * A JUnit rule, set up for each test; the tests rely on each take() returning only the
	 * messages sent since the previous one.
	 */
	@Rule
	public EngineMessages mEngine = new EngineMessages();

	private Activity mActivity;
	private ViewGroup mContent;
	private AmazonAdsPlugin mPlugin;

	@Before
	public void setUp() {
		// setup() drives the activity through creation to resumed, so its content frame exists
		// before the plugin adds banners to it.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The plugin finds its activity here; initialiseWithoutActivityFails clears it to make
		// initialise return null.
		UnityPlayer.currentActivity = mActivity;
		mContent = mActivity.findViewById(android.R.id.content);
		mPlugin = AmazonAdsPlugin.initialise("app-key", true, false);
		assertEquals(asList("EasyAmazonAdsManager.OnInit: ads-stand-in-1.0"), mEngine.take());
	}

	@After
	public void tearDown() {
		// Runs even after a test that already called cleanup, such as cleanupTakesTheBannerOut, so
		// a second cleanup must not fail.
		mPlugin.cleanup();
		mEngine.take();
	}

	@Test
	public void initialiseWithoutActivityFails() {
		UnityPlayer.currentActivity = null;
		assertNull(AmazonAdsPlugin.initialise("app-key", true, false));
		// Exactly one message is sent on failure; its text is not checked.
		assertEquals(1, mEngine.take().size());
		// Restores the activity for tearDown and for the tests that follow.
		UnityPlayer.currentActivity = mActivity;
	}

	@Test
	public void showBannerAtTheBottom() {
		mPlugin.showBanner(0, 1, true, 30, 0, false);
		assertEquals(asList(LOADED), mEngine.take());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner().getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
		// Gravity is a bit mask: BOTTOM (0x50) ORed with CENTER_HORIZONTAL (0x01) centres the
		// banner along the bottom edge.
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fixedSizeIsInDp() {
		mPlugin.showBanner(3, 0, false, 30, 1, true);
		mEngine.take();
		ViewGroup.LayoutParams params = banner().getLayoutParams();
		// At xhdpi one dp is two pixels, so 600 by 500 pixels means these arguments ask for a 300
		// by 250 dp banner.
		assertEquals(600, params.width);
		assertEquals(500, params.height);
	}

	@Test
	public void unknownCodesFallBack() {
		// Arguments that no other test uses still load a banner, placed full width and
		// top-centred.
		mPlugin.showBanner(9, 7, false, 30, 5, true);
		assertEquals(asList(LOADED), mEngine.take());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner().getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
	}

	@Test
	public void bannerWithoutAppKeyFailsToLoad() {
		// Re-initialising with an empty key also affects the existing mPlugin, so the key is
		// shared state rather than held only by the returned object; the next line discards the
		// new OnInit message.
		AmazonAdsPlugin.initialise("", false, true);
		mEngine.take();
		mPlugin.showBanner(0, 0, false, 30, 2, false);
		assertEquals(asList("EasyAmazonAdsManager.OnBannerFailedToLoad: REQUEST_ERROR: No app key registered"),
				mEngine.take());
	}

	@Test
	public void secondShowIsIgnoredWhileABannerIsUp() {
		mPlugin.showBanner(0, 0, false, 30, 2, false);
		mPlugin.showBanner(2, 1, false, 30, 2, false);
		assertEquals(asList(LOADED), mEngine.take());
		// The content frame starts empty, so its single child is the first banner; the second call
		// added no view and sent no second loaded message.
		assertEquals(1, mContent.getChildCount());
	}

	@Test
	public void hideBannerTakesItOut() {
		mPlugin.showBanner(0, 0, false, 30, 2, false);
		mPlugin.hideBanner();
		// Showing and then hiding together produce no message at all, not even the loaded one.
		assertEquals(asList(), mEngine.take());
		assertNull(banner());
	}

	@Test
	public void refreshBannerLoadsANewOne() {
		// With no banner up, refresh sends nothing and adds no view.
		mPlugin.refreshBanner();
		assertEquals(asList(), mEngine.take());
		assertNull(banner());

		mPlugin.showBanner(0, 0, false, 30, 2, false);
		mEngine.take();
		AdLayout first = banner();
		mPlugin.refreshBanner();
		assertEquals(asList(LOADED), mEngine.take());
		// Refresh replaces the view instead of reloading the same one, and the new view goes into
		// the same content frame.
		assertNotSame(first, banner());
		assertSame(mContent, banner().getParent());
	}

	@Test
	public void clickExpandsAndCollapseAdCollapses() {
		// Collapsing with no banner up sends nothing, which is why the assertion after the click
		// sees only the expand message.
		mPlugin.collapseAd();
		mPlugin.showBanner(0, 0, false, 30, 2, false);
		mEngine.take();
		banner().performClick();
		assertEquals(asList("EasyAmazonAdsManager.OnBannerExpanded: "), mEngine.take());
		mPlugin.collapseAd();
		// The second collapse does nothing, so only one OnBannerCollapsed comes through.
		mPlugin.collapseAd();
		assertEquals(asList("EasyAmazonAdsManager.OnBannerCollapsed: "), mEngine.take());
	}

	@Test
	public void cleanupTakesTheBannerOut() {
		mPlugin.showBanner(0, 0, false, 30, 2, false);
		mEngine.take();
		mPlugin.cleanup();
		mEngine.take();
		assertNull(banner());
	}

	/**
	 * Gives the first AdLayout child of the content frame, or null when there is none, which lets
	 * tests check that a banner was removed.
	 */
	private AdLayout banner() {
		for (int i = 0; i < mContent.getChildCount(); i++) {
			View child = mContent.getChildAt(i);
			if (child instanceof AdLayout)
				return (AdLayout) child;
		}
		return null;
	}
}
