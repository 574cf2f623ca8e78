/*
 * Keeps process-wide session state behind a lazily created singleton: the configured profile
 * settings, storage folders, the service cache and the signed-in user's ids, numbers and language.
 * init must run first with a non-null context, since getters that delegate to profileSettings,
 * resources or context throw NullPointerException until it has. init opens the database so the
 * cache DAO's schema callbacks run, clears an old download folder and starts font preloading on a
 * low-priority thread. Each network sync runs on its own new thread and writes its result into the
 * service cache or sends a broadcast. Failures only reach the log, and nothing is returned to the
 * caller.
 */
package th.co.zaltefen.mpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.PushRegistrar;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.Language;
import com.brirotec.util.FilePathResolver;

import java.io.File;
import java.util.List;
import java.util.Locale;

import th.co.zaltefen.mpay.protocol.GetMenus;
import th.co.zaltefen.mpay.protocol.ProtocolException;
import th.co.zaltefen.mpay.protocol.ProtocolResponse;
import th.co.zaltefen.mpay.protocol.SetLanguage;
import th.co.zaltefen.mpay.protocol.UpdateUserServices;
import th.co.zaltefen.mpay.protocol.UserAvatarProtocol;
import th.co.zaltefen.mpay.protocol.UserServicesProtocol;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;
import th.co.zaltefen.mpay.text.ProfileSettings;
import th.co.zaltefen.mpay.text.ServiceConfigFactory;
import th.co.zaltefen.mpay.ui.HomeFragment;

public class SessionManager {
	/**
	 * Created on the first getInstance call; the constructor sets nothing, so every field stays
	 * empty until init runs.
	 */
	private static SessionManager instance;
	private Context context;
	private Resources resources;
	private ProfileSettings profileSettings;
	private String dataDir;
	private String cacheDir;
	/**
	 * The .nomedia folder inside the data directory, which downloadProfileImage writes into.
	 */
	private String nomediaPath;
	private MPayCacheDao serviceDatabase;
	/**
	 * Starts as UNKNOWN, so getLanguage falls back to the language of the current resources until
	 * applyLanguage sets one.
	 */
	private Language language = Language.UNKNOWN;
	private String sessionCustomerId;
	/**
	 * Written by setAnonymous and returned by isAnonymous; clearUserPreferences leaves it
	 * unchanged.
	 */
	private boolean cimbtUser;
	private String sessionMobileNumber;
	private String msisdn;
	private int accountType;
	private PushRegistrar accountHelper;
	public String deviceToken;
	public String languageCode;
	public String agentName;
	public boolean statusFlag;
	public String platformName;
	public String failedPinEndpoint;
	// State of the web screen's personal-id upload and sign-out (WebViewFragment)
	public boolean isUploadingPersonalId;
	public String currentUrl;
	public String personalId;
	public String from;
	public String errorMessage;
	private boolean cimbtUserSelectWallpaper;

	/**
	 * Loads each bundled font file through ActivityUtil.loadTypeface in list order. init runs it
	 * on a background thread, and because it is static it needs no initialized session.
	 */
	public static void preloadFonts (Context context) {
		String[] fontList = {
			"fonts/helvethaica_bold.ttf",
			"fonts/helvethaica_header.ttf",
			"fonts/helvethaica_italic.ttf",
			"fonts/helvethaica.ttf",
			"fonts/samsung_zawyi.ttf",
			"fonts/cloud_zhong_deng_gbk.ttf",
		};

		for (String font : fontList) {
			ActivityUtil.loadTypeface(context, font);
		}
	}

	/**
	 * Removes the download folder at the root of external storage, together with the entries
	 * directly inside it. This happens only while the storage is mounted, and every failure is
	 * silent.
	 */
	private void deleteOldDownloads () {
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			String downloadPath = String.format("%s/mPAY", Environment.getExternalStorageDirectory());

			File downloadFolder = new File(downloadPath);
			if (!downloadFolder.exists()) return;

			File[] downloads = downloadFolder.listFiles();
			// listFiles returns null when the path is not a readable directory, so there is
			// nothing to delete.
			if (downloads == null) return;

			// Delete all downloaded files
			int deleted = 0;
			for (File file : downloads) {
				boolean status = file.delete();
				// Only successful deletes are counted, so the log reports what was actually
				// removed.
				if (status) deleted++;
			}

			// Delete the folder as well
			boolean status = downloadFolder.delete();
			// File.delete refuses a non-empty directory, so the folder delete above succeeds, and
			// this line logs, only when nothing was left inside it.
			if (status) FLog.b("Deleted (%d items inside)", deleted);
		}
	}

	private SessionManager () {
	}

	/**
	 * Creates the single instance on the first call and returns that same object afterwards; init
	 * must still be called once to fill it.
	 */
	public static SessionManager getInstance () {
		if (instance == null) {
			instance = new SessionManager();
		}

		return instance;
	}

	public String getSubscriberId () {
		return profileSettings.getSubscriberId();
	}

	public String getAccountNumber () {
		return profileSettings.getAccountNumber();
	}

	public String getPackageName () {
		return profileSettings.getPackageName();
	}

	public String getChannelName () {
		return profileSettings.getChannelName();
	}

	public String getAppVersion () {
		return profileSettings.getAppVersion();
	}

	public String getOsVersion () {
		return profileSettings.getOsVersion();
	}

	public String getSessionMobileNumber () {
		return sessionMobileNumber;
	}

	public String getNetworkType (Context context) {
		// Any answer other than an active Wi-Fi connection from NetworkUtil is reported as
		// cellular.
		return NetworkUtil.isWifiConnected(context) ? "wifi" : "cellular";
	}

	public String getPciUrl () {
		return profileSettings.getPciUrl();
	}

	public String[] getPciPins () {
		return profileSettings.getPciPins();
	}

	public String[] getPciBackupPins () {
		return profileSettings.getPciBackupPins();
	}

	public String getMsisdn () {
		return msisdn;
	}

	public String getAgent () {
		return profileSettings.getAgent();
	}

	public MPayCacheDao getServiceCatalog () {
		return serviceDatabase;
	}

	public String getEmail () {
		return profileSettings.getEmail();
	}

	public int getAccountType () {
		return accountType;
	}

	public String getAccountName () {
		return profileSettings.getAccountName();
	}

	public String getBrand () {
		return profileSettings.getBrand();
	}

	public String getPlatform () {
		return profileSettings.getPlatform();
	}

	public String[] getPlatformPins () {
		return profileSettings.getPlatformPins();
	}

	/** The web screen's start page (the main menu of the web base URL). */
	public String getStartUrl () {
		return String.format("%s/main_menu?version=2.0", getBaseUrl());
	}

	/** The card partner API address that the web screen hands to the card registration check. */
	public String getRabbitApiUrl () {
		return profileSettings.getRabbitApiUrl();
	}

	/** The host of the web base URL: the web screen keeps its session only on this host. */
	public String getMainHost () {
		String baseUrl = getBaseUrl();
		return baseUrl == null ? null : Uri.parse(baseUrl).getHost();
	}

	// The web screen's other trusted hosts are not in this copy's config (hidden): none is trusted.
	public String getSecondHost () { return null; }
	public String getThirdHost () { return null; }
	public String getFourthHost () { return null; }
	public String getFifthHost () { return null; }
	public String getSixthHost () { return null; }
	public String getSeventhHost () { return null; }
	public String getEighthHost () { return null; }
	public String getNinthHost () { return null; }
	public String getTenthHost () { return null; }
	public String getEleventhHost () { return null; }
	public String getTwelfthHost () { return null; }
	public String getThirteenthHost () { return null; }
	public String getFourteenthHost () { return null; }
	public String getFifteenthHost () { return null; }
	public String getSixteenthHost () { return null; }

	public void setCimbtUserSelectWallpaper (boolean selected) {
		this.cimbtUserSelectWallpaper = selected;
	}

	public String getMsisdnUrl () {
		String url = String.format("http://%s/msisdn?version=2.0", getServerHost());
		return url;
	}

	/**
	 * Fetches the user's service list on a new thread and, on success, saves the returned service
	 * ids as the service order in the cache. A failed result or a ProtocolException is only
	 * logged, so the caller gets no signal either way.
	 */
	public void syncCustomerInfo (final String userId, final String sessionToken) {
		Thread syncThread = new Thread() {
			public void run () {
				FLog.b("ENTER");

				try {
					FLog.b("Requesting..");
					UserServicesProtocol.UserServicesResult result = UserServicesProtocol.getUserServices(context, userId, sessionToken);

					if (result.success) {
						FLog.b("Updating database..");
						serviceDatabase.saveMyServiceOrder(result.serviceIds);
					} else FLog.b("Request failed!");
				} catch (ProtocolException e) {
					FLog.n("Error: %s", e.toString());
				}

				FLog.b("EXIT");
			}
		};

		syncThread.start();
	}

	/**
	 * Initializes the global settings of the current application instance.
	 *
	 * @param context    Current context.
	 */
	public void init (Context context) {
		FLog.j("ENTER (context=%s)", context);

		// A null context skips all setup and leaves the singleton unusable for the getters that
		// read these fields.
		if (context != null) {
			// Persist application settings
			this.context = context.getApplicationContext();
			resources = context.getResources();

			profileSettings = ServiceConfigFactory.getConfig(context);
			dataDir = FilePathResolver.getDataDir(this.context);
			cacheDir = FilePathResolver.getCacheDir(this.context, true);
			nomediaPath = String.format("%s/%s", dataDir, ".nomedia");
			// The avatar and wallpaper files are written into this folder.
			new File(nomediaPath).mkdirs();
			serviceDatabase = new MPayCacheDao();

			DatabaseManager databaseManager = new DatabaseManager(this.context);
			// The DAO is registered before the first open below, so it receives the onCreate or
			// onUpgrade call for its tables.
			databaseManager.addListener(serviceDatabase);

			FLog.j("Open database");
			// The returned handle is not kept; the call forces the file open now, which runs any
			// create or upgrade callbacks on this thread instead of at the first query.
			databaseManager.getDatabase();

			FLog.j("Check deprecated resources");
			deleteOldDownloads();

			accountHelper = new PushRegistrar(context);

			FLog.j("Preload fonts");
			Thread preloaderThread = new Thread() {
				public void run () {
					preloadFonts(context);
				}
			};

			// We first open the database, then trigger font preloading for 3rd party font
			preloaderThread.setPriority(Thread.MIN_PRIORITY);
			preloaderThread.start();
		}

		FLog.j("EXIT");
	}

	public boolean isForceLogin () {
		// Reads a resource flag fixed when the app is built, so it cannot change during a session;
		// this needs init to have set resources.
		return resources.getBoolean(R.bool.force_login);
	}

	public boolean isRabbitDemo() {
		return resources.getBoolean(R.bool.rabbit_demo);
	}

	/**
	 * Calls SetLanguage with the stored context on a new thread and returns at once; protocol
	 * errors are only logged.
	 */
	public void sendLanguage () {
		new Thread() {
			public void run () {
				try {
					SetLanguage.setLanguage(context);
				} catch (ProtocolException e) {
					FLog.n("Error: %s", e.toString());
				}
			}
		}.start();
	}

	/**
	 * Forgets the in-memory customer id and mobile number, and removes the stored name, user-type,
	 * anonymous and dismissal flags plus the cached banner file. msisdn, accountType and the
	 * cimbtUser field keep their values.
	 */
	public void clearUserPreferences () {
		sessionCustomerId = null;
		sessionMobileNumber = null;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// apply writes to disk asynchronously, so the removals may not be persisted yet when this
		// method returns.
		settings.edit()
			.remove("th.co.zaltefen.mpay.pref_customer_firstname")
			.remove("th.co.zaltefen.mpay.pref_customer_lastname")
			.remove("th.co.zaltefen.mpay.pref_is_cimbt_user")
			.remove("th.co.zaltefen.mpay.pref_is_banner_dismissed")
			.remove("th.co.zaltefen.mpay.pref_is_low_balance_dialog_dismissed")
			.remove("th.co.zaltefen.mpay.pref_is_anonymous")
			.apply();

		File bannerInfo = new File(dataDir, "banner_info_cimbt.dat");
		// The result is ignored, so a banner file that is already absent is not an error.
		bannerInfo.delete();
	}

	public void setSessionCustomerId (String customerId) {
		this.sessionCustomerId = customerId;
	}

	public void setAnonymous (boolean anonymous) {
		// Stored in the cimbtUser field, which isAnonymous returns.
		this.cimbtUser = anonymous;
	}

	/**
	 * Restores the saved language only when the user has explicitly chosen one. Without the
	 * selected flag, the saved value is removed and nothing is applied, so the current locale
	 * stays.
	 */
	public void applySavedLanguage (Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		boolean isLanguageSelected = preferences.getBoolean("th.co.zaltefen.mpay.pref_is_language_selected", false);
		String savedLanguage = preferences.getString(context.getString(R.string.pref_language), null);
		if (!isLanguageSelected) {
			savedLanguage = null;
			preferences.edit().remove(context.getString(R.string.pref_language)).apply();
		}

		// An empty or missing value applies nothing; otherwise the value is matched against the
		// TH, MY and ZH_CN summary strings ignoring case, and any other non-empty value falls back
		// to English.
		if (!TextUtils.isEmpty(savedLanguage)) {
			if (savedLanguage.equalsIgnoreCase(context.getString(R.string.pref_language_summary_th))) {
				applyLanguage(activity, Language.TH);
			} else if (savedLanguage.equalsIgnoreCase(context.getString(R.string.pref_language_summary_my))) {
				applyLanguage(activity, Language.MY);
			} else if (savedLanguage.equalsIgnoreCase(context.getString(R.string.pref_language_summary_zhcn))) {
				applyLanguage(activity, Language.ZH_CN);
			} else {
				applyLanguage(activity, Language.EN);
			}
		}
	}

	/**
	 * Sets the process default locale and applies it to the activity's resources, or to the
	 * application's when activity is null. TH and MY map to bare language locales, ZH_CN to
	 * Simplified Chinese, and every other value, UNKNOWN included, to English.
	 */
	public void applyLanguage (Activity activity, Language language) {
		this.language = language;

		Resources resources = (activity != null) ? activity.getResources() : context.getResources();

		Locale locale;
		switch (language) {
			case TH: {
				locale = new Locale("th");
				break;
			}

			case MY: {
				locale = new Locale("my");
				break;
			}

			case ZH_CN: {
				locale = Locale.SIMPLIFIED_CHINESE;
				break;
			}

			default: {
				locale = Locale.ENGLISH;
				break;
			}
		}

		Locale.setDefault(locale);
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}


	public void setSessionMobileNumber (String mobileNumber) {
		this.sessionMobileNumber = mobileNumber;
	}

	public void downloadProfileImage (final String userId, final String accessToken) {
		new Thread() {
			public void run () {
				// The file name comes from HomeFragment.profileFileName, so the home screen can
				// read the same path after the broadcast.
				File file = new File(nomediaPath, HomeFragment.profileFileName(userId));

				try {
					FLog.b("Downloading..");
					// Asks for the avatar at 300 by 300 and writes it straight to the file path
					// given.
					ProtocolResponse response = UserAvatarProtocol.downloadUserAvatar(context, userId, accessToken, file.getPath(), 300, 300);

					// A null response skips both the log line and the broadcast.
					if (response != null) {
						FLog.b("Response: %s", response.desc);

						if (response.success) {
							// Sent only on success so that listeners reload the image from the
							// file just written.
							context.sendBroadcast(new Intent("th.co.zaltefen.mpay.action_profile_image_synced"));
						}
					}
				} catch (Exception ex) {
					FLog.n("Error: %s", ex.toString());
				}
			}
		}.start();
	}

	public void setMsisdn (String msisdn) {
		this.msisdn = msisdn;
	}

	public String getApiKey () {
		return profileSettings.getApiKey();
	}

	public void setAccountTypeCode (int accountType) {
		this.accountType = accountType;
	}

	public String getClientSecret () {
		return profileSettings.getClientSecret();
	}

	/**
	 * Fetches the menu groups on a new thread and saves them only when the request succeeded with
	 * at least one menu. A null or empty list leaves the cached groups as they were instead of
	 * wiping them.
	 */
	public void syncServiceGroups () {
		new Thread() {
			public void run () {
				FLog.b("ENTER");

				try {
					FLog.b("Requesting..");
					GetMenus.GetMenusResult result = GetMenus.getMenus(context);

					if (result.success) {
						if (result.menus == null || result.menus.size() <= 0) {
							FLog.b("No data received!");
						} else {
							FLog.b("Updating database..");
							serviceDatabase.saveServiceGroups(result.menus);
						}
					} else FLog.b("No data received!");
				} catch (ProtocolException e) {
					FLog.n("Error: %s", e.toString());
				}

				FLog.b("EXIT");
			}
		}.start();
	}

	public String getBssUrl () {
		return profileSettings.getBssUrl();
	}

	/**
	 * Writes the list into the cache on the calling thread first, then pushes the same list to the
	 * server on a new thread. The push happens only when that write succeeded and both a customer
	 * id and a mobile number are set; after clearUserPreferences both are null, so changes stay
	 * local.
	 */
	public void syncServices (final List<MPayServiceInfo> services) {
		FLog.b("ENTER");

		boolean result = serviceDatabase.replaceMyServices(services);
		FLog.b("Database is updated: %s", result);

		if (result &&
			(sessionCustomerId != null) && (sessionMobileNumber != null)) {
			new Thread() {
				public void run () {
					try {
						FLog.b("Requesting..");
						ProtocolResponse response = UpdateUserServices.updateUserServices(
							context,
							sessionCustomerId,
							sessionMobileNumber,
							services);

						FLog.b("Response: %s", response.desc);
					} catch (ProtocolException e) {
						FLog.n("Error: %s", e.toString());
					}

					FLog.b("EXIT");
				}
			}.start();
		}
	}

	public String[] getBssPins () {
		return profileSettings.getBssPins();
	}

	public String getBssSecondaryUrl () {
		return profileSettings.getBssSecondaryUrl();
	}

	public String getDeviceToken () {
		return profileSettings.getDeviceToken();
	}

	public Language getLanguage () {
		// Falls back to the language ActivityUtil reads from the current resources and caches it,
		// so later calls return that answer even if the system locale changes.
		if ((language == null) ||
			(language == Language.UNKNOWN)) {
			language = ActivityUtil.getLanguage(context.getResources());
		}

		return language;
	}

	public String getSessionCustomerId () {
		return sessionCustomerId;
	}

	public String getDataDir () {
		return dataDir;
	}

	public String getNomediaPath () {
		return nomediaPath;
	}

	public String getServerHost () {
		return profileSettings.getServerHost();
	}

	public PushRegistrar getAccountHelper () {
		return accountHelper;
	}

	public String getPublicKey () {
		return profileSettings.getPublicKey();
	}

	public String getCustomerId () {
		return profileSettings.getCustomerId();
	}

	public String getSecretKey () {
		return profileSettings.getSecretKey();
	}

	public String getBaseUrl () {
		return profileSettings.getBaseUrl();
	}

	public boolean isAnonymous () {
		return cimbtUser;
	}
}
