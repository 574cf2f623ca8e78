/*
 * Spinner adapter that draws each language option in the font of the language it names, so every
 * choice appears in its own script. getView lets ArrayAdapter build the row, then matches the
 * row's text against the four language summary strings and passes a match to applyFont. Any other
 * text gets the font of the current session language.
 */
package th.co.zaltefen.mpay.ui.services;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.brirotec.util.ActivityUtil.Language;

import th.co.zaltefen.mpay.SessionManager;

public class LanguageAdapter extends ArrayAdapter<String> {
	private Context context;
	private Resources resources;

	public LanguageAdapter(Context context, int textViewResourceId,
			String[] spinnerValues) {
		super(context, textViewResourceId, spinnerValues);
		this.context = context;
		this.resources = context.getResources();
	}

	/**
	 * Acts only on TextViews whose text equals position. The R.id.tag tag records the language
	 * last applied, so a row already styled for that language is left alone, and recycled rows
	 * skip repeated font work. A row that switches from one language to another is restyled
	 * because the tag no longer matches.
	 */
	private void applyFont(View v, String position, Language language) {

		if (!(v instanceof TextView)) {
			return;
		}

		Object language_tag = v.getTag(R.id.tag);
		TextView textview = (TextView) v;
		if (textview.getText().toString().equals(position)) {

			if (language_tag != null && language_tag == language) {
				return;
			}

			textview.setTextSize(0);
			ActivityUtil.setFontForLanguage(context, textview, FontStyle.NORMAL, language);
			v.setTag(R.id.tag, language);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (!(v instanceof TextView)) {
			return v;
		}

		TextView textview = (TextView) v;
		String text = textview.getText().toString();
		if (text.equals(resources.getString(R.string.pref_language_summary_my))) {
			applyFont(v, resources.getString(R.string.pref_language_summary_my),
					Language.MY);
		} else if (text.equals(resources
				.getString(R.string.pref_language_summary_zhcn))) {
			applyFont(v,
					resources.getString(R.string.pref_language_summary_zhcn),
					Language.ZH_CN);
		} else if (text.equals(resources
				.getString(R.string.pref_language_summary_th))) {
			applyFont(v,
					resources.getString(R.string.pref_language_summary_th),
					Language.TH);
		} else if (text.equals(resources
				.getString(R.string.pref_language_summary_en))) {
			applyFont(v,
					resources.getString(R.string.pref_language_summary_en),
					Language.EN);
		} else {
			// Unmatched text is restyled on every call, because this branch never sets the tag.
			Language lang = SessionManager.getInstance().getLanguage();
			textview.setTextSize(0);
			ActivityUtil.setFontForLanguage(context, textview, FontStyle.NORMAL, lang);
		}
		return v;
	}

}
