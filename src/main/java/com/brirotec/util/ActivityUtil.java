package com.brirotec.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brirotec.mpay.R;
import com.github.sahasbhop.flog.FLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Font, language and threading helpers shared by the screens. Thai and English text use the
 * Helvethaica fonts, Myanmar text the Zawgyi font and Chinese text its own font (assets/fonts).
 * Several callers name the same operation differently; those names delegate to one method each.
 */
public class ActivityUtil {

    /** The app's languages; the name (e.g. "TH") is what the protocols send as locale=. */
    public enum Language {
        UNKNOWN, TH, MY, ZH_CN, EN
    }

    public enum FontStyle {
        NORMAL, BOLD, HEADER
    }

    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /** Loads a font from the assets once and keeps it; null when the asset cannot be read. */
    public static Typeface loadTypeface(Context context, String path) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(path);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                    typefaces.put(path, typeface);
                } catch (RuntimeException e) {
                    FLog.n("Error: %s", e.toString());
                }
            }
            return typeface;
        }
    }

    public static Typeface getTypeface(Context context, FontStyle style, Language language) {
        String path;
        if (language == Language.MY) {
            path = "fonts/samsung_zawyi.ttf";
        } else if (language == Language.ZH_CN) {
            path = "fonts/cloud_zhong_deng_gbk.ttf";
        } else if (style == FontStyle.BOLD) {
            path = "fonts/helvethaica_bold.ttf";
        } else if (style == FontStyle.HEADER) {
            path = "fonts/helvethaica_header.ttf";
        } else {
            path = "fonts/helvethaica.ttf";
        }
        return loadTypeface(context, path);
    }

    /** Extra sp for styled text: the Helvethaica fonts (Thai, English) draw small. */
    public static float getSizeOffset(FontStyle style, Language language) {
        if (language == Language.MY || language == Language.ZH_CN) {
            return 0f;
        }
        return style == FontStyle.HEADER ? 6f : 4f;
    }

    public static float pxToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float spToPx(float sp, Context context) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    // ---- fonts on views ----

    /** Sets the font of the given language and style on a view (its size is left as it is). */
    public static void setFontForLanguage(Context context, TextView view, FontStyle style, Language language) {
        if (context == null || view == null) return;
        Typeface typeface = getTypeface(context, style, language);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public static void setCustomFontForLanguage(Context context, TextView view, FontStyle style, Language language) {
        setFontForLanguage(context, view, style, language);
    }

    /** Sets the font of the current language and the given style on a view. */
    public static void setFont(Context context, TextView view, FontStyle style) {
        if (context == null) return;
        setFontForLanguage(context, view, style, getLanguage(context.getResources()));
    }

    public static void applyFont(Context context, TextView view, FontStyle style) {
        setFont(context, view, style);
    }

    public static void applyFontStyle(Context context, TextView view, FontStyle style) {
        setFont(context, view, style);
    }

    public static void setFontStyle(Context context, TextView view, FontStyle style) {
        setFont(context, view, style);
    }

    public static void setCustomFont(Context context, TextView view, FontStyle style) {
        setFont(context, view, style);
    }

    // ---- styled text (titles) ----

    /** The text with the current language's font and size over its whole length. */
    public static SpannableString getStyledText(Context context, FontStyle style, String text) {
        SpannableString styled = new SpannableString(text == null ? "" : text);
        styled.setSpan(new CustomFontSpan(context, style), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    public static SpannableString createStyledText(Context context, FontStyle style, String text) {
        return getStyledText(context, style, text);
    }

    public static SpannableString applyFontStyle(Context context, FontStyle style, String text) {
        return getStyledText(context, style, text);
    }

    public static SpannableString styleText(Context context, FontStyle style, String text) {
        return getStyledText(context, style, text);
    }

    // ---- languages ----

    /** The language of the resources' locale; a language the app lacks counts as English. */
    public static Language getLanguage(Resources resources) {
        Locale locale = resources.getConfiguration().locale;
        return locale == null ? Language.EN : parseLanguage(locale.getLanguage(), Language.EN);
    }

    public static Language getCurrentLanguage(Resources resources) {
        return getLanguage(resources);
    }

    /**
     * Reads a language back from a locale value: the Language name the app sends ("TH", "ZH_CN")
     * or a locale code ("th", "en_US", "zh-CN", "my"); anything else gives UNKNOWN.
     */
    public static Language parseLanguage(String value) {
        return parseLanguage(value, Language.UNKNOWN);
    }

    private static Language parseLanguage(String value, Language otherwise) {
        String code = value == null ? "" : value.trim().toLowerCase(Locale.US);
        if (code.startsWith("th")) return Language.TH;
        if (code.startsWith("my")) return Language.MY;
        if (code.startsWith("zh")) return Language.ZH_CN;
        if (code.startsWith("en")) return Language.EN;
        return otherwise;
    }

    /** The label of a language as the language preference stores it (pref_language_summary_*). */
    public static String getLanguageName(Resources resources, Language language) {
        if (language == Language.TH) return resources.getString(R.string.pref_language_summary_th);
        if (language == Language.MY) return resources.getString(R.string.pref_language_summary_my);
        if (language == Language.ZH_CN) return resources.getString(R.string.pref_language_summary_zhcn);
        return resources.getString(R.string.pref_language_summary_en);
    }

    public static String getLanguageValue(Resources resources, Language language) {
        return getLanguageName(resources, language);
    }

    // ---- threads and views ----

    /** Runs on the activity's UI thread; nothing runs once the activity is gone or finishing. */
    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }

    /** Runs on the UI thread while the fragment is attached; nothing runs after it is detached. */
    public static void runOnUiThread(Fragment fragment, Runnable runnable) {
        if (fragment != null && fragment.isAdded()) {
            runOnUiThread(fragment.getActivity(), runnable);
        }
    }

    public static void runOnUiThread(Activity activity, Fragment fragment, Runnable runnable) {
        if (fragment != null && fragment.isAdded()) {
            runOnUiThread(activity, runnable);
        }
    }

    public static void runOnFragmentUiThread(Activity activity, Fragment fragment, Runnable runnable) {
        runOnUiThread(activity, fragment, runnable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }
}
