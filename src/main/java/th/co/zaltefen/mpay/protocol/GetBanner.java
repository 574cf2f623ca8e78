/*
 * Fetches banner and notification settings for a customer with a GET request and copies them into
 * a BannerInfo. Every parameter, including the fixed p_id and the locale, goes into the query
 * string. GetBannerResult.parseResponse runs the common status parse itself and fills banner only
 * on success, so a failed reply leaves banner null. getBanner also calls parse first, so the
 * status fields are read twice from the same reply with the same result.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.BannerInfo;

public class GetBanner {
	public static class GetBannerResult extends ProtocolResponse {
		public BannerInfo banner;

		public void parseResponse(JSONObject json) {
			// The status is parsed here so that the success check below works even when a caller
			// runs only parseResponse.
			super.parse(json);
			if(success)
			{
				// Each reply key is copied into the BannerInfo setter paired with it here. A
				// missing string key gives an empty string, and a missing boolean key gives false.
				banner = new BannerInfo();
				banner.setId(json.optString("banner_logo"));
				banner.setTitleEn(json.optString("banner_text_en_us"));
				banner.setActionUrl(json.optString("banner_text_th"));
				banner.setDescriptionEn(json.optString("banner_text_my"));
				banner.setImageUrl(json.optString("banner_text_zh_cn"));
				banner.setTitleTh(json.optString("banner_text_click_here_en_us"));
				banner.setDescriptionTh(json.optString("banner_text_click_here_th"));
				banner.setTitleMy(json.optString("banner_text_click_here_my"));
				banner.setTitleZhCn(json.optString("banner_text_click_here_zh_cn"));
				banner.setLinkType(json.optString("notification_logo"));
				banner.setStartDate(json.optString("notification_name_en_us"));
				banner.setEndDate(json.optString("notification_name_th"));
				banner.setDescriptionMy(json.optString("notification_name_my"));
				banner.setTargetUrl(json.optString("notification_name_zh_cn"));
				banner.setSortOrder(json.optString("url"));
				banner.setActive(json.optBoolean("show_banner"));
				banner.setVisible(json.optBoolean("show_notification"));
				banner.setEnabled(json.optBoolean("check_anonymous"));
			}
		}
	}

	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=get.banner.information.cimbt&version=1.0");
	
	public static GetBannerResult getBanner(Context context,
			String customerId, String mobileNo) throws ProtocolException {
		try {
			// String.format places the values into the URL exactly as given, with no URL encoding.
			String parameter = String.format("%s=%s&%s=%s&%s=%s&%s=%s",
					"p_id", (41031), "customer_id", customerId, "mobile_no", mobileNo, "locale",
					SessionManager.getInstance().getLanguage());
			String getUrl = String.format("%s&%s", url, parameter);
			JSONObject json = HttpClientHelper.getJson(getUrl);
			FLog.l("response: %s", json);
			GetBannerResult result = new GetBannerResult();
			result.parse(json);
			result.parseResponse(json);
			return result;

		} catch (Exception e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException(e.toString());
		}

	}
}
