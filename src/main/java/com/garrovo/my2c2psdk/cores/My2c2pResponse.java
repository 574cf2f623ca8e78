/*
 * The card payment's result, handed back under the "Response" extra. Built empty and filled by the
 * form's own outcomes (cancel, failed checks), or from the gateway's JSON reply, whose text is kept
 * as raw so the bill server can settle the payment from it. Status "A" approved, "F" failed,
 * "C" cancelled; response code "00" is the gateway's approval.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class My2c2pResponse implements Parcelable {
	private String status = "";
	private String responseCode = "";
	private String responseDescription = "";
	private String pan = "";
	private String amount = "";
	private String uniqueTransactionCode = "";
	private String approvalCode = "";
	private String raw = "";

	public My2c2pResponse() {
	}

	/** The gateway's reply: status, respCode, failReason, pan, amt, uniqueTransactionCode, approvalCode. */
	public My2c2pResponse(JSONObject reply) {
		status = reply.optString("status");
		responseCode = reply.optString("respCode");
		responseDescription = reply.optString("failReason");
		pan = reply.optString("pan");
		amount = reply.optString("amt");
		uniqueTransactionCode = reply.optString("uniqueTransactionCode");
		approvalCode = reply.optString("approvalCode");
		raw = reply.toString();
	}

	private My2c2pResponse(Parcel in) {
		String[] data = new String[8];
		in.readStringArray(data);
		status = data[0];
		responseCode = data[1];
		responseDescription = data[2];
		pan = data[3];
		amount = data[4];
		uniqueTransactionCode = data[5];
		approvalCode = data[6];
		raw = data[7];
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseDescription() {
		return responseDescription;
	}

	public void setResponseDescription(String responseDescription) {
		this.responseDescription = responseDescription;
	}

	public String getPan() {
		return pan;
	}

	public String getAmount() {
		return amount;
	}

	public String getUniqueTransactionCode() {
		return uniqueTransactionCode;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getRaw() {
		return raw;
	}

	public static final Parcelable.Creator<My2c2pResponse> CREATOR = new Parcelable.Creator<My2c2pResponse>() {
		@Override
		public My2c2pResponse createFromParcel(Parcel in) {
			return new My2c2pResponse(in);
		}

		@Override
		public My2c2pResponse[] newArray(int size) {
			return new My2c2pResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { status, responseCode, responseDescription, pan, amount,
				uniqueTransactionCode, approvalCode, raw });
	}
}
