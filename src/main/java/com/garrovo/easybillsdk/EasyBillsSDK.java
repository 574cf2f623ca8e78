/*
 * Carries the caller's request into the SDK activities as a Parcelable under the PARAMS extra. It
 * holds biller and category details, the amount, card details, reference labels and values, the
 * access key and mode flags. The parcel layout is three arrays in fixed order: 31 strings, then 3
 * booleans, then 1 double. writeToParcel writes that layout and the Parcel constructor reads it
 * back, so both must change together. The constructors set different subsets of fields, and the
 * three-argument one fills exactly the fields that the transaction check validates: accessKey,
 * transactionID and ref1.
 */
package com.garrovo.easybillsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class EasyBillsSDK implements Parcelable{
	public static final String PARAMS = "EasyBillsSDK";
	public String billerID;
	public String billerName;
	public String billerIconUrl;
	public String catName;
	public String catIconUrl;
	public String language;
	public String description;
	public double amount;
	public String transactionID;
	public String contactNo;
	public String pan;
	public String panBank;
	public String panCountry;
	public String securityCode;
	public String cardHolderEmail;
	public String cardExpireYear;
	public String cardExpireMonth;
	public String cardHolderName;
	public String lblRef1;
	public String lblRef2;
	public String lblRef3;
	public String lblRef4;
	public String lblRef5;
	public String lblRef6;
	public String ref1;
	public String ref2;
	public String ref3;
	public String ref4;
	public String ref5;
	public String ref6;
	public String accessKey;
	public boolean isSaveStoredCard;
	public boolean isEnableStoreCard;
	public boolean isProductionMode;
	public String storeCardUniqueID;
	
	/**
	 * Not every field gets a default: billerName, the icon URLs, catName, language, panBank,
	 * panCountry, lblRef1 to lblRef6 and ref2 to ref6 stay null.
	 */
	public EasyBillsSDK() {
		billerID = "";
		description = "";
		amount = 0;
		transactionID = "";		
		contactNo = "";
		pan = "";				
		securityCode = "";		
		cardHolderEmail = "";
		cardExpireYear = "";
		cardExpireMonth = "";
		cardHolderName = "";	
		storeCardUniqueID = "";
		ref1 = "";	
		accessKey = "";	
		isSaveStoredCard = false;
		isEnableStoreCard = false;
		isProductionMode = false;
	}	
	
	
	/**
	 * Strings, booleans and the double are read in the order writeToParcel wrote them; for
	 * example, accessKey is slot 0, ref1 is slot 25 and ref6 is slot 30.
	 */
	public EasyBillsSDK(Parcel in) {
		String[] data = new String[31];
		in.readStringArray(data);
		
		accessKey = data[0];
		billerID = data[1];
		billerName = data[2];
		billerIconUrl = data[3];
		catName = data[4];
		catIconUrl = data[5];
		language = data[6];
		description = data[7];
		transactionID = data[8];
		contactNo = data[9];
		pan = data[10];
		panBank = data[11];
		panCountry = data[12];
		securityCode = data[13];
		cardHolderEmail = data[14];
		cardExpireYear = data[15];
		cardExpireMonth = data[16];
		cardHolderName = data[17];
		storeCardUniqueID = data[18];
		lblRef1 = data[19];
		lblRef2 = data[20];
		lblRef3 = data[21];
		lblRef4 = data[22];
		lblRef5 = data[23];
		lblRef6 = data[24];
		ref1 = data[25];
		ref2 = data[26];
		ref3 = data[27];
		ref4 = data[28];
		ref5 = data[29];
		ref6 = data[30];
		
		boolean[] data2 = new boolean[3];
		in.readBooleanArray(data2);
		isSaveStoredCard = data2[0];
		isEnableStoreCard = data2[1];
		isProductionMode = data2[2];
		
		double[] data3 = new double[1];
		in.readDoubleArray(data3);
		amount = data3[0];
		
	}
	
	/**
	 * Chains to the no-argument constructor, so the defaulted strings are "" before these three
	 * values are applied.
	 */
	public EasyBillsSDK(String accessKey,
			String transactionID,
			String ref1) { 
		this();
		this.transactionID = transactionID;	
		this.ref1 = ref1;
		this.accessKey = accessKey;
	}	
	
	/**
	 * Does not call this(), so every string not assigned here is null, including ref1, pan and
	 * contactNo, and the booleans are false.
	 */
	public EasyBillsSDK(String accessKey,
			String billerID,
			String transactionID,
			String description,
			double amount) { 
		this.accessKey = accessKey;
		this.billerID = billerID;		
		this.transactionID = transactionID;		
		this.description = description;
		this.amount = amount;

	}
	
	/**
	 * Also skips the defaults, so unassigned strings are null; it adds the stored-card id and the
	 * pan to the previous set.
	 */
	public EasyBillsSDK(String accessKey,
		String billerID,
		String transactionID,
		String description,
		double amount,
		String storeCardUniqueID,
		String pan) { 
		this.billerID = billerID;		
		this.transactionID = transactionID;		
		this.description = description;
		this.amount = amount;
		this.storeCardUniqueID = storeCardUniqueID;
		this.accessKey = accessKey;
		this.pan = pan;

	}

	/**
	 * EasyBillsSDKCreator is the factory Android uses to rebuild instances from parcels.
	 */
	public static final Parcelable.Creator<EasyBillsSDK> CREATOR = new EasyBillsSDKCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		// The position in this array is the slot index the Parcel constructor reads, so a reorder
		// here must be mirrored there.
		dest.writeStringArray(new String[] { accessKey,
				billerID,
				billerName,
				billerIconUrl,
				catName,
				catIconUrl,
				language,
				description,
				transactionID,
				contactNo,
				pan,	
				panBank,	
				panCountry,
				securityCode,
				cardHolderEmail,
				cardExpireYear,
				cardExpireMonth,
				cardHolderName,	
				storeCardUniqueID,
				lblRef1,
				lblRef2,
				lblRef3,
				lblRef4,
				lblRef5,
				lblRef6,
				ref1,
				ref2,
				ref3,
				ref4,
				ref5,
				ref6
		});
		
		// The booleans travel in a separate 3-slot array, in this order: save stored card, enable
		// store card, production mode.
		dest.writeBooleanArray(new boolean[] { isSaveStoredCard,
				isEnableStoreCard,
				isProductionMode			
		});
		
		// The amount travels alone in a one-element double array, written last and read last.
		dest.writeDoubleArray(new double[] { amount			
		});
				
	}
	
	@Override
	public String toString() {
		// Prints every field, one per line, each value in quotes; the amount appears in its double
		// form, for example 100.0.
		return "\n  billerID = \"" + billerID + "\"" +
		"\n  billerName = \"" + billerName + "\"" +
		"\n  billerIconUrl = \"" + billerIconUrl + "\"" +
		"\n  catName = \"" + catName + "\"" +
		"\n  catIconUrl = \"" + catIconUrl + "\"" +
		"\n  language = \"" + language + "\"" +
		"\n  description = \"" + description + "\"" +
		"\n  amount = \"" + amount + "\"" +
		"\n  transactionID = \"" + transactionID + "\"" +
		"\n  contactNo = \"" + contactNo + "\"" +
		"\n  pan = \"" + pan + "\"" +
		"\n  panBank = \"" + panBank + "\"" +
		"\n  panCountry = \"" + panCountry + "\"" +
		"\n  securityCode = \"" + securityCode + "\"" +
		"\n  cardHolderEmail = \"" + cardHolderEmail + "\"" +
		"\n  cardExpireYear = \"" + cardExpireYear + "\"" +
		"\n  cardExpireMonth = \"" + cardExpireMonth + "\"" +
		"\n  cardHolderName = \"" + cardHolderName + "\"" +		
		"\n  lblRef1 = \"" + lblRef1 + "\"" +
		"\n  lblRef2 = \"" + lblRef2 + "\"" +
		"\n  lblRef3 = \"" + lblRef3 + "\"" +
		"\n  lblRef4 = \"" + lblRef4 + "\"" +
		"\n  lblRef5 = \"" + lblRef5 + "\"" +
		"\n  lblRef6 = \"" + lblRef6 + "\"" +
		"\n  ref1 = \"" + ref1 + "\"" +
		"\n  ref2 = \"" + ref2 + "\"" +
		"\n  ref3 = \"" + ref3 + "\"" +
		"\n  ref4 = \"" + ref4 + "\"" +
		"\n  ref5 = \"" + ref5 + "\"" +
		"\n  ref6 = \"" + ref6 + "\"" +
		"\n  accessKey = \"" + accessKey + "\"" +
		"\n  isSaveStoredCard = \"" + isSaveStoredCard + "\"" +
		"\n  isEnableStoreCard = \"" + isEnableStoreCard + "\"" +
		"\n  isProductionMode = \"" + isProductionMode + "\"" +
		"\n  storeCardUniqueID = \"" + storeCardUniqueID + "\"";
	}	
}
