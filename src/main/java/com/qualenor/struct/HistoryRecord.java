package com.qualenor.struct;

/**
 * One 32-byte history record of the card, as CardDataParser.parseRecord reads it. placeCode is
 * the service provider (device) id and pursePlace the location id; amounts are "%.2f" baht.
 */
public class HistoryRecord {
	public String dateTime;
	public String timeHex;
	public long timestamp;
	public String transTypeCode;
	public String transTypeHex;
	public String transTypeName;
	public String refNo;
	public String refNoHex;
	public String amountHex;
	public String amountRaw;
	public String amount;
	public String balanceHex;
	public String balance;
	public String balanceRaw;
	public String pursePlace;
	public String pursePlaceHex;
	public String placeCode;
	public String placeCodeHex;
}
