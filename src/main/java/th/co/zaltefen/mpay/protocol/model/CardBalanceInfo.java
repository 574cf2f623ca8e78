/*
 * Holds card details from a JSON reply as strings. parseJson reads each key with optString and
 * reformats the balance for display when it parses as a number.
 */
package th.co.zaltefen.mpay.protocol.model;

import java.text.DecimalFormat;

import org.json.JSONObject;

import th.co.zaltefen.mpay.protocol.ProtocolResponse;

public class CardBalanceInfo extends ProtocolResponse {

    public String balance;
    public String cardStatus;
    public String cardNumber;
    public String cardExpiry;
    public String cardCvv;
    public String cardName;

    public void parseJson(JSONObject jsonObject) {
        balance = jsonObject.optString("balance");

        try {
            // Example: "1234.5" becomes "1,234.50 THB". A missing balance reads as "", parseFloat
            // throws, and "" is kept. Grouping and decimal symbols follow the default locale.
            float _balance = Float.parseFloat(balance);
            DecimalFormat formatter = new DecimalFormat("#,###,##0.00 THB");
            balance = formatter.format(_balance);
        } catch (Exception e) {
            // Keep the raw value when it is not a number
        }

        cardStatus = jsonObject.optString("card_status");
        cardName = jsonObject.optString("card_name");
        cardNumber = jsonObject.optString("card_number");
        cardExpiry = jsonObject.optString("card_expire");
        cardCvv = jsonObject.optString("card_cvv");
    }
}
