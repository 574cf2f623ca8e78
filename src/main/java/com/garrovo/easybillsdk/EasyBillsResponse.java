/*
 * Holds the result that the SDK activities hand back to the caller under the RESPONSE extra. It
 * can be built empty with every field set to "", from a My2c2pResponse, from a server JSON object,
 * or from a Parcel. writeToParcel and the Parcel constructor share one fixed 18-slot string order,
 * so adding a field means changing both and the array size together. Only some fields have
 * setters; the rest are filled only through the constructors.
 */
package com.garrovo.easybillsdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrovo.my2c2psdk.cores.My2c2pResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyBillsResponse implements Parcelable {

	/**
	 * Intent extra key under which finishWithResult stores the response.
	 */
	public static final String RESPONSE = "Response";

	private String resCode;
	private String resDesc;
	private String resDescTh;
	private String pan;
	private String totalAmount;
	private String uniqueTransactionCode;
	private String approvalCode;
	private String status;
	private String storeCardUniqueID;
	
	private String statusCode;
	private String statusDesc;	
	private String ref1;
	private String transactionId;
	private String billerRef1;
	private String billerRef2;
	private String billerRef3;
	private String billAmount;
	private String convenienceFee;

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getBillAmount() {
		return billAmount;
	}

	public String getBillerRef1() {
		return billerRef1;
	}

	public String getBillerRef2() {
		return billerRef2;
	}

	public String getBillerRef3() {
		return billerRef3;
	}

	public String getConvenienceFee() {
		return convenienceFee;
	}

	public String getPan() {
		return pan;
	}

	public String getRef1() {
		return ref1;
	}

	public String getResCode() {
		return resCode;
	}

	public String getResDesc() {
		return resDesc;
	}

	public String getResDescTh() {
		return resDescTh;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusDesc() {
		return statusDesc;
	}
	
	public String getStoreCardUniqueID() {
		return storeCardUniqueID;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getUniqueTransactionCode() {
		return uniqueTransactionCode;
	}

	public final void setBillAmount(String billAmount) {
		this.billAmount = billAmount;
	}

	public final void setConvenienceFee(String convenienceFee) {
		this.convenienceFee = convenienceFee;
	}

	public final void setPan(String pan) {
		this.pan = pan;
	}

	public final void setRef1(String ref1) {
		this.ref1 = ref1;
	}

	public final void setResCode(String resCode) {
		this.resCode = resCode;
	}

	public final void setResDesc(String resDesc) {
		this.resDesc = resDesc;
	}

	public final void setResDescTh(String resDescTh) {
		this.resDescTh = resDescTh;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public final void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Every field starts as "", so the getters return non-null unless a later source supplies
	 * null.
	 */
	public EasyBillsResponse() {
		resCode = "";
		resDesc = "";
		resDescTh = "";
		pan = "";
		totalAmount = "";
		uniqueTransactionCode = "";
		approvalCode = "";
		status = "";
		storeCardUniqueID = "";
		statusCode = "";
		statusDesc = "";	
		ref1 = "";
		transactionId = "";
		billerRef1 = "";
		billerRef2 = "";
		billerRef3 = "";
		billAmount = "";
		convenienceFee = "";
		
	}

	/**
	 * Copies the card-payment result and turns code "00" into "000"; any other code passes through
	 * unchanged. ref1, transactionId, statusCode, statusDesc and the biller fields stay "".
	 */
	public static EasyBillsResponse fromMy2c2pResponse(My2c2pResponse r) {
		EasyBillsResponse response = new EasyBillsResponse();
		response.resCode = r.getResponseCode();		
		if(r.getResponseCode().equals("00"))
			response.resCode = "000";
		
		response.pan = r.getPan();
		response.totalAmount = r.getAmount();
		response.uniqueTransactionCode = r.getUniqueTransactionCode();
		response.approvalCode = r.getApprovalCode();
		response.status = r.getStatus();
		response.resDesc = r.getResponseDescription();

		return response;
	}

	/**
	 * Slot order must match writeToParcel: resCode is slot 0, resDesc 7, resDescTh 15 and
	 * convenienceFee 17. The array length of 18 must equal the number of strings that were
	 * written.
	 */
	public EasyBillsResponse(Parcel in) {
		String[] data = new String[18];
		in.readStringArray(data);

		resCode = data[0];
		pan = data[1];
		totalAmount = data[2];
		uniqueTransactionCode = data[3];
		approvalCode = data[4];
		status = data[5];
		storeCardUniqueID = data[6];
		resDesc = data[7];
		statusCode = data[8];
		statusDesc = data[9];
		ref1 = data[10];
		transactionId = data[11];
		billerRef1 = data[12];
		billerRef2 = data[13];
		billerRef3 = data[14];
		resDescTh = data[15];
		billAmount = data[16];
		convenienceFee = data[17];

	}

	/**
	 * Starts from the all-empty defaults and copies only the keys that are present, so absent keys
	 * stay "". The key storedCardId fills storeCardUniqueID and the key referenceNo fills
	 * uniqueTransactionCode.
	 */
	public EasyBillsResponse(JSONObject resObject) throws JSONException {
		this();

		if (resObject.has("pan"))
			pan = resObject.getString("pan");

		if (resObject.has("totalAmount"))
			totalAmount = resObject.getString("totalAmount");

		if (resObject.has("billAmount"))
			billAmount = resObject.getString("billAmount");

		if (resObject.has("convenienceFee"))
			convenienceFee = resObject.getString("convenienceFee");

		if (resObject.has("approvalCode"))
			approvalCode = resObject.getString("approvalCode");

		if (resObject.has("status"))
			status = resObject.getString("status");

		if (resObject.has("resCode"))
			resCode = resObject.getString("resCode");

		// Without resDesc, the status text is used as the description; for example, {"status":"A"}
		// gives resDesc "A".
		if (resObject.has("resDesc")) {
			resDesc = resObject.getString("resDesc");
		} else if(resObject.has("status")){
			resDesc = resObject.getString("status");
		}

		if (resObject.has("resDescTh"))
			resDescTh = resObject.getString("resDescTh");
		
		if (resObject.has("statusCode")) {
			statusCode = resObject.getString("statusCode");
		} 
		if (resObject.has("statusDesc")) {
			statusDesc = resObject.getString("statusDesc");
		} 
		if (resObject.has("ref1")) 
			ref1 = resObject.getString("ref1");		
		if (resObject.has("transactionId")) 
			transactionId = resObject.getString("transactionId");
		if (resObject.has("storedCardId")) 
			storeCardUniqueID = resObject.getString("storedCardId");
		if (resObject.has("billerRef1")) 
			billerRef1 = resObject.getString("billerRef1");
		if (resObject.has("billerRef2")) 
			billerRef2 = resObject.getString("billerRef2");
		if (resObject.has("billerRef3")) 
			billerRef3 = resObject.getString("billerRef3");
		
		if (resObject.has("referenceNo")) 
			uniqueTransactionCode = resObject.getString("referenceNo");

	}

	/**
	 * EasyBillsResponseCreator is the factory Android uses to rebuild instances from parcels.
	 */
	public static final Parcelable.Creator<EasyBillsResponse> CREATOR = new EasyBillsResponseCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of this array sets the slot indices that the Parcel constructor reads back.
		dest.writeStringArray(new String[] { resCode, pan, totalAmount, uniqueTransactionCode,
				approvalCode, status, storeCardUniqueID, resDesc, statusCode, statusDesc, ref1,
				transactionId, billerRef1, billerRef2, billerRef3, resDescTh, billAmount,
				convenienceFee });

	}

	@Override
	public String toString() {
		// Prints all eighteen fields, one per line, each value in quotes.
		return "\n  resCode = \"" + resCode + "\"" + "\n  resDesc = \"" + resDesc + "\"" + "\n  resDescTh = \"" + resDescTh + "\"" + "\n  pan = \"" + pan
				+ "\"" + "\n  totalAmount = \"" + totalAmount + "\"" + "\n  billAmount = \""
				+ billAmount + "\"" + "\n  convenienceFee = \"" + convenienceFee + "\""
				+ "\n  uniqueTransactionCode = \"" + uniqueTransactionCode + "\""
				+ "\n  approvalCode = \"" + approvalCode + "\"" + "\n  status = \"" + status + "\""
				+ "\n  storeCardUniqueID = \"" + storeCardUniqueID + "\"" + "\n  statusCode = \"" + statusCode
				+ "\"" + "\n  statusDesc = \"" + statusDesc + "\"" + "\n  ref1 = \"" + ref1
				+ "\"" + "\n  transactionId = \"" + transactionId + "\"" + "\n  billerRef1 = \""
				+ billerRef1 + "\"" + "\n  billerRef2 = \"" + billerRef2 + "\""
				+ "\n  billerRef3 = \"" + billerRef3 + "\"" ;
	}

}
