package org.welrenia.amazonads;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Singleton bridge between Unity and the ad SDK. Public methods run on the Unity thread and only
 * store settings, then post a Runnable so every view change happens on the Android UI thread.
 */
public class AmazonAdsPlugin 
{
	static String LOGTAG = "AmazonAdsPlugin"; // The tag for warnings etc. written to the Android log
	static int maxFailCount = 5;
	
	private Activity activity = null; // The Android/Unity activity that the ad will appear within
	
	private AdLayout view = null; // The view being used to display the ad
	
	private ViewGroup adViewContainer = null; // The view the ad will be placed in

	private boolean isTesting = false; // True if we're running in test mode
	private boolean isLogging = false; // True if we want verbose logging
	private boolean isFixedSize = false;
	private AdTargetingOptions adOptions = new AdTargetingOptions();
	private AdSize adSize;
	private int gravity;
	private String appKey;
	
	// The plugin is a singleton
	private static final AmazonAdsPlugin instance = new AmazonAdsPlugin();
	
	// BEGIN Android/Unity calls (this stuff gets called from/executed on the Android thread)	
	
	private Runnable doInitialise = 
		new Runnable()
		{
			public void run()
			{
				// Only do this on the Android thread
				_initialise();
			}
		};

	private Runnable doShowBanner = 
		new Runnable()
		{
			public void run()
			{
				// Only do this on the Android thread
				_showBanner();
			}
		};

	private Runnable doRefreshBanner = 
		new Runnable()
		{
			public void run()
			{
				// Only do this on the Android thread
				_refreshBanner();
			}
		};

	private Runnable doHideBanner = 
		new Runnable()
		{
			public void run()
			{
				// Only do this on the Android thread
				_hideBanner();
			}
		};
		
	private Runnable doCleanup = 
		new Runnable()
		{
			public void run()
			{
				// Only do this on the Android thread
				_cleanup();
			}
		};
		
	private Runnable doCollapseAd = 
		new Runnable()
		{
			public void run()
			{
				// Only do this on the Android thread
				_collapseAd();
			}
		};

	private void _cleanup()
	{
		// Clean up whatever we need to
		_hideBanner();
	}
	
	private void _hideBanner()
	{
		if(view != null)
		{
			try
			{
				((ViewGroup) view.getParent()).removeView(view);				
				view.destroy();
				view = null;

				if(isLogging)
					Log.d(LOGTAG, "Banner destroyed");
			}
			catch (Exception ex)
			{
				Log.e(LOGTAG, "Error while hiding ad view: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	private void _initialise()
	{
		AdRegistration.setAppKey(appKey);
		AdRegistration.enableTesting(isTesting);
		AdRegistration.enableLogging(isLogging);
		
		UnityPlayer.UnitySendMessage("EasyAmazonAdsManager", "OnInit", AdRegistration.getVersion());
		
		if(isLogging)
			Log.d(LOGTAG, "Initialised");
	}

	private void _refreshBanner()
	{
		if(view != null)
		{
			// Only refresh when a banner is currently shown
			_hideBanner();
			_showBanner();
		}
	}

	private void _showBanner()
	{
		// Guard keeps at most one banner in the container; repeated show calls are ignored until
		// it is hidden.
		if(view == null)
		{
			try
			{
				view = new AdLayout(activity, adSize);

				FrameLayout.LayoutParams adParams = 
					new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						gravity);
				
				// Fixed sizes override the MATCH_PARENT width with the ad's size in dp, turned into
				// pixels for this screen, e.g. SIZE_320x50 gives 640 by 100 px at density 2.
				if(isFixedSize)
				{
					float density = activity.getResources().getDisplayMetrics().density;
					
					if(adSize == AdSize.SIZE_300x50)
					{
						adParams.width = (int) (300 * density);
						adParams.height = (int) (50 * density);
					}
					else if(adSize == AdSize.SIZE_320x50)
					{
						adParams.width = (int) (320 * density);
						adParams.height = (int) (50 * density);
					}
					else if(adSize == AdSize.SIZE_300x250)
					{
						adParams.width = (int) (300 * density);
						adParams.height = (int) (250 * density);
					}
					else if(adSize == AdSize.SIZE_600x90)
					{
						adParams.width = (int) (600 * density);
						adParams.height = (int) (90 * density);
					}
					else if(adSize == AdSize.SIZE_728x90)
					{
						adParams.width = (int) (728 * density);
						adParams.height = (int) (90 * density);
					}
					else if(adSize == AdSize.SIZE_1024x50)
					{
						adParams.width = (int) (1024 * density);
						adParams.height = (int) (50 * density);
					}
					else
					{
						Log.w(LOGTAG, "Fixed ad sizes cannot be used with the specified banner size");
					}
				}
				
				view.setLayoutParams(adParams);				
				// The listener is attached before loadAd so load callbacks reach Unity.
				view.setListener(listener);
								
				view.loadAd(adOptions);
				
				// Added after the load request; if anything above throws, the catch drops the view
				// so a later show can try again.
				adViewContainer.addView(view);
				
				if(isLogging)
					Log.d(LOGTAG, "Banner requested");
			}
			catch (Exception ex)
			{
				Log.e(LOGTAG, "Error while creating ad request: " + ex.getMessage());
				ex.printStackTrace();
				
				if(view != null)
					view.destroy();
				view = null;
			}			
		}
	}
	
	/**
	 * Every callback forwards to the EasyAmazonAdsManager object in Unity; the method names are
	 * the contract with that script.
	 */
	private AdListener listener = 
		new AdListener() 
		{
		
			@Override
			public void onAdCollapsed(AdLayout adLayout) 
			{
				UnityPlayer.UnitySendMessage("EasyAmazonAdsManager", "OnBannerCollapsed", "");
			}
		
			@Override
			public void onAdExpanded(AdLayout adLayout) 
			{
				UnityPlayer.UnitySendMessage("EasyAmazonAdsManager", "OnBannerExpanded", "");
			}
		
			@Override
			public void onAdFailedToLoad(AdLayout adLayout, AdError adError) 
			{
				Log.w("AdListener.error: ", adError.getMessage());
				UnityPlayer.UnitySendMessage("EasyAmazonAdsManager", "OnBannerFailedToLoad", adError.getCode() + ": " + adError.getMessage());
			}
		
			@Override
			public void onAdLoaded(AdLayout adLayout, AdProperties adProperties) 
			{
				try
				{
					XmlSerializer serialiser = Xml.newSerializer();
					StringWriter out = new StringWriter();
		
					serialiser.setOutput(out);
					serialiser.startDocument("UTF-8", true);
		
					// Result is one XML props element with canExpand, canPlayAudio, canPlayVideo
					// and adType attributes, e.g. an MRAID_2 ad gives adType="2".
					serialiser.startTag("", "props");
					serialiser.attribute("", "canExpand", Boolean.valueOf(adProperties.canExpand()).toString());
					serialiser.attribute("", "canPlayAudio", Boolean.valueOf(adProperties.canPlayAudio()).toString());
					serialiser.attribute("", "canPlayVideo", Boolean.valueOf(adProperties.canPlayVideo()).toString());

					// Ad types not listed below keep 0, the same code as IMAGE_BANNER.
					int value = 0;
					
					switch(adProperties.getAdType())
					{
						case IMAGE_BANNER:
							value = 0;
							break;
						case MRAID_1:
							value = 1;
							break;
						case MRAID_2:
							value = 2;
							break;
					}
					
					serialiser.attribute("", "adType", String.valueOf(value));
					
					serialiser.endTag("", "props");
					serialiser.endDocument();
				
					UnityPlayer.UnitySendMessage("EasyAmazonAdsManager", "OnBannerLoaded", out.toString());
				}
				catch(IllegalArgumentException ex)
				{
					Log.e(LOGTAG, "Error while serialising ad properties: " + ex.getMessage());
					ex.printStackTrace();
				}
				catch(IllegalStateException ex)
				{
					Log.e(LOGTAG, "Error while serialising ad properties: " + ex.getMessage());
					ex.printStackTrace();
				}
				catch (IOException ex)
				{
					Log.e(LOGTAG, "Error while serialising ad properties: " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		};	

	// END Android/Unity calls
	
	// BEGIN Unity calls (this stuff gets called from/executed on the Unity thread)
	
	// Grab an instance of the plugin
	public static AmazonAdsPlugin initialise(String appKey, boolean isTesting, boolean isLogging)
	{
		// Stays null if setup throws, so the Unity side gets null and OnFailedToInit instead of a
		// half-initialised instance.
		AmazonAdsPlugin result = null;
		
		if(isLogging)
			Log.d(LOGTAG, "Initialising");
				
		try
		{
			// Give the instance a view to store the ad view within
			instance.adViewContainer = UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);

			// Initialise the remaining fields
			instance.appKey = appKey;
			instance.isTesting = isTesting;
			instance.isLogging = isLogging;
			
			instance.activity = UnityPlayer.currentActivity;
			// Fields are assigned before this post so _initialise sees the key and flags; the
			// container lookup also runs before it, so a failed lookup stops registration.
			instance.activity.runOnUiThread(instance.doInitialise);
			
			result = instance;
		}
		catch (Exception ex)
		{
			UnityPlayer.UnitySendMessage("EasyAmazonAdsManager", "OnFailedToInit", ex.getMessage());
			Log.e(LOGTAG, "Error while creating ad request: " + ex.getMessage());
			ex.printStackTrace();			
		}		
		
		return result;
    }

	
	/**
	 * Public but touches the view directly; callers on the Unity thread go through collapseAd,
	 * which posts this to the UI thread.
	 */
	public void _collapseAd()
	{
		if(view != null)
		{
			if(isLogging)
				Log.d(LOGTAG, "Collapsing expanded ad");
			
			view.collapseAd();
		}
	}

	/******************************************************************************************************************
	 * Cleans up all resources in use by the plugin.
	 *****************************************************************************************************************/
	public void cleanup()
	{
		// These public calls dereference activity, which only initialise sets, so calling any of
		// them before a successful initialise throws.
		activity.runOnUiThread(doCleanup);
	}
	
	public void collapseAd()
	{
		activity.runOnUiThread(doCollapseAd);
	}
	
	/******************************************************************************************************************
	 * Hides the ad if it is currently visible. 
	 *****************************************************************************************************************/
	public void hideBanner()
	{
		activity.runOnUiThread(doHideBanner);
	}
	
	/******************************************************************************************************************
	 * Refreshes the ad if it is currently visible. If it is not visible, then nothing happens.
	 *****************************************************************************************************************/
	public void refreshBanner()
	{
		activity.runOnUiThread(doRefreshBanner);
	}
	
	/******************************************************************************************************************
	 * Shows the ad using the given options on the main view.
	 * @param size The size of the ad to show
	 * @param placement The location to place the ad
	 * @param gender The intended audience of the ad
	 *****************************************************************************************************************/
	public void showBanner(int size, int placement, boolean enableGeoLocation, int age, int gender, boolean isFixedSize)
	{		
		// Map the requested size, falling back to auto-sizing
		switch(size)
		{
			// These codes are shared with the Unity caller; any unknown code falls back to
			// SIZE_AUTO with a warning.
			case 0: // Auto-sizing banner (default)
				instance.adSize = AdSize.SIZE_AUTO;
				break;
			case 1: // 300x50
				instance.adSize = AdSize.SIZE_300x50;
				break;
			case 2: // 320x50
				instance.adSize = AdSize.SIZE_320x50;
				break;
			case 3: // 300x250
				instance.adSize = AdSize.SIZE_300x250;
				break;
			case 4: // 600x90
				instance.adSize = AdSize.SIZE_600x90;
				break;
			case 5: // 728x90
				instance.adSize = AdSize.SIZE_728x90;
				break;
			case 6: // 1024x50
				instance.adSize = AdSize.SIZE_1024x50;
				break;
			default:
				Log.w(LOGTAG, "Unknown banner size: " + size + "!");
				instance.adSize = AdSize.SIZE_AUTO;
				break;
		}

		// Map the requested placement, falling back to the top of the screen
		switch(placement)
		{
			// Gravity is passed into FrameLayout.LayoutParams, placing the full-width banner at
			// top or bottom, centred horizontally.
			case 0: // Top of screen (default)
				instance.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
			case 1: // Bottom of screen
				instance.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
			default:
				Log.w(LOGTAG, "Unknown placement: " + placement + "!");
				instance.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
		}
		
		switch(gender)
		{
			// Gender codes 0 to 2 are shared with the Unity caller; other values fall back to
			// UNKNOWN.
			case 0: // Female
				instance.adOptions.setGender(AdTargetingOptions.Gender.FEMALE);
				break;
			case 1: // Male
				instance.adOptions.setGender(AdTargetingOptions.Gender.MALE);
				break;
			case 2: // Unknown (default)
				instance.adOptions.setGender(AdTargetingOptions.Gender.UNKNOWN);
				break;
			default:
				Log.w(LOGTAG, "Unknown gender: " + gender + "!");
				instance.adOptions.setGender(AdTargetingOptions.Gender.UNKNOWN);
				break;
		}

		instance.isFixedSize = isFixedSize;
		// adOptions is one object reused across shows, so each setting lasts until the next
		// showBanner call.
		instance.adOptions.setAge(age);
		instance.adOptions.enableGeoLocation(enableGeoLocation);
		
		// If a banner is already shown, _showBanner does nothing, so new settings apply only after
		// a hide or refresh.
		activity.runOnUiThread(doShowBanner);
	}
	
	// END Unity calls
}
