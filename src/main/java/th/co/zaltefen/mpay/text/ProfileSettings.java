package th.co.zaltefen.mpay.text;

/**
 * The app's server settings: addresses, public-key pins and keys (their values are hidden in this
 * copy). What each getter carries is known from its callers: getPlatform is the platform base URL,
 * getBaseUrl the web base URL, getServerHost the host of the msisdn page, getPciUrl the PCI form
 * address, getBssUrl the card (BSS) server and getBssSecondaryUrl its recovery address,
 * getRabbitApiUrl the card partner API; getPlatformPins, getPciPins + getPciBackupPins and
 * getBssPins are the pins of the platform, PCI and BSS.
 *
 * The three implementations come from three versions and name the same 27 settings, in the same
 * order, three ways: StringDecoder (baseSetting, settingA..Z), TestServiceConfig (a, A, b..z) and
 * Utf8TextSource (text0..26). Each get... reads its setting under those names in turn, so each
 * implementation supplies it under its own name.
 */
public interface ProfileSettings {
    default String getSubscriberId() { return text0(); }
    default String getAccountNumber() { return text1(); }
    default String getPackageName() { return text2(); }
    default String getChannelName() { return text3(); }
    default String getRabbitApiUrl() { return text4(); }
    default String getAppVersion() { return text5(); }
    default String getOsVersion() { return text6(); }
    default String[] getPciPins() { return texts7(); }
    default String getPciUrl() { return text8(); }
    default String getAgent() { return text9(); }
    default String getEmail() { return text10(); }
    default String getAccountName() { return text11(); }
    default String getBrand() { return text12(); }
    default String getPlatform() { return text13(); }
    default String getApiKey() { return text14(); }
    default String[] getPciBackupPins() { return texts15(); }
    default String getClientSecret() { return text16(); }
    default String getBssUrl() { return text17(); }
    default String getBssSecondaryUrl() { return text18(); }
    default String getDeviceToken() { return text19(); }
    default String getServerHost() { return text20(); }
    default String[] getPlatformPins() { return texts21(); }
    default String getPublicKey() { return text22(); }
    default String getCustomerId() { return text23(); }
    default String getSecretKey() { return text24(); }
    default String[] getBssPins() { return texts25(); }
    default String getBaseUrl() { return text26(); }

    // Utf8TextSource's names; otherwise the TestServiceConfig name of the same setting
    default String text0() { return a(); }
    default String text1() { return A(); }
    default String text2() { return b(); }
    default String text3() { return c(); }
    default String text4() { return d(); }
    default String text5() { return e(); }
    default String text6() { return f(); }
    default String[] texts7() { return g(); }
    default String text8() { return h(); }
    default String text9() { return i(); }
    default String text10() { return j(); }
    default String text11() { return k(); }
    default String text12() { return l(); }
    default String text13() { return m(); }
    default String text14() { return n(); }
    default String[] texts15() { return o(); }
    default String text16() { return p(); }
    default String text17() { return q(); }
    default String text18() { return r(); }
    default String text19() { return s(); }
    default String text20() { return t(); }
    default String[] texts21() { return u(); }
    default String text22() { return v(); }
    default String text23() { return w(); }
    default String text24() { return x(); }
    default String[] texts25() { return y(); }
    default String text26() { return z(); }

    // TestServiceConfig's names; otherwise the StringDecoder name of the same setting
    default String a() { return baseSetting(); }
    default String A() { return settingA(); }
    default String b() { return settingB(); }
    default String c() { return settingC(); }
    default String d() { return settingD(); }
    default String e() { return settingE(); }
    default String f() { return settingF(); }
    default String[] g() { return settingsG(); }
    default String h() { return settingH(); }
    default String i() { return settingI(); }
    default String j() { return settingJ(); }
    default String k() { return settingK(); }
    default String l() { return settingL(); }
    default String m() { return settingM(); }
    default String n() { return settingN(); }
    default String[] o() { return settingsO(); }
    default String p() { return settingP(); }
    default String q() { return settingQ(); }
    default String r() { return settingR(); }
    default String s() { return settingS(); }
    default String t() { return settingT(); }
    default String[] u() { return settingsU(); }
    default String v() { return settingV(); }
    default String w() { return settingW(); }
    default String x() { return settingX(); }
    default String[] y() { return settingsY(); }
    default String z() { return settingZ(); }

    // StringDecoder's names; an implementation that has none of the three names gives null
    default String baseSetting() { return null; }
    default String settingA() { return null; }
    default String settingB() { return null; }
    default String settingC() { return null; }
    default String settingD() { return null; }
    default String settingE() { return null; }
    default String settingF() { return null; }
    default String[] settingsG() { return null; }
    default String settingH() { return null; }
    default String settingI() { return null; }
    default String settingJ() { return null; }
    default String settingK() { return null; }
    default String settingL() { return null; }
    default String settingM() { return null; }
    default String settingN() { return null; }
    default String[] settingsO() { return null; }
    default String settingP() { return null; }
    default String settingQ() { return null; }
    default String settingR() { return null; }
    default String settingS() { return null; }
    default String settingT() { return null; }
    default String[] settingsU() { return null; }
    default String settingV() { return null; }
    default String settingW() { return null; }
    default String settingX() { return null; }
    default String[] settingsY() { return null; }
    default String settingZ() { return null; }
}
