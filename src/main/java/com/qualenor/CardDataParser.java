/*
 * Decodes hex strings read from a card into CardInfo and HistoryRecord objects, all through static
 * methods. extractChunkData joins the payloads of C8-tagged chunks, parseCardId turns an ID field
 * into a decimal string, and splitIntoChunks cuts a string into fixed-size pieces. parseRecords
 * skips all-zero entries and hands each other entry to parseRecord, which slices fixed hex and bit
 * offsets into date, type, reference, amount, balance and place fields, naming the type via
 * getTransactionType. Every method catches its own exceptions, logs them through FLog and returns
 * whatever it had built so far.
 */
package com.qualenor;

import android.annotation.SuppressLint;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.struct.CardInfo;
import com.qualenor.struct.HistoryRecord;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class CardDataParser {
	private static CardDataParser instance = null;

	private CardDataParser() {
		instance = this;
	}

	/**
	 * Sets success and value only when the chunks consume the input exactly, and empty input
	 * succeeds with an empty value. A missing C8 tag, or a length running past the end, returns
	 * the CardInfo without setting either field.
	 */
	public static CardInfo extractChunkData(String dataInput) {
		CardInfo listObj = new CardInfo();
		try {
			boolean isSuccess = false;
			String chunkData = "";
			// Each chunk: "C8", one length byte, then the payload whose first (status) byte is dropped
			while (true) {
				if (dataInput.equals("")) {
					isSuccess = true;
					break;
				}

				String rightmost = StringUtil.left(dataInput, 2);
				if (!rightmost.equals("C8"))
					break;

				String lengthStr = dataInput.substring(2, 4);
				// The length byte counts hex pairs including the dropped leading byte, so
				// "C803AABBCC" yields "BBCC".
				int countRead = CryptoUtil.hexToInt(lengthStr);

				dataInput = StringUtil.right(dataInput, dataInput.length() - 4);
				String hexData = StringUtil.left(dataInput, countRead * 2);

				hexData = StringUtil.right(hexData, hexData.length() - 2);
				chunkData += hexData;

				// n is what follows this chunk; a negative n means the length byte claimed more
				// than remained, so the loop stops without success.
				int n = dataInput.length() - countRead * 2;
				if (n < 0)
					break;
				if (n == 0) {
					isSuccess = true;
					break;
				} else {
					dataInput = StringUtil.right(dataInput, n);
				}
			}

			if (!isSuccess)
				return listObj;

			listObj.success = true;
			listObj.value = chunkData;
		} catch (Exception err) {
			FLog.m("Error", err);
		}

		return listObj;
	}

	/**
	 * Maps a decimal type code string to a label. Unlisted codes, and text that is not a decimal
	 * integer (the NumberFormatException is caught), give "Unknown". parseRecord passes the
	 * decimal form of the hex type byte, so hex 1F arrives as "31" and yields "Add Value".
	 */
	public static String getTransactionType(String transType) {
		String result = "Unknown";
		try {
			switch (Integer.parseInt(transType)) {
				case 14:
					result = "STP Issue ";
					break;
				case 23:
					result = "STP Entry";
					break;
				case 43:
					result = "STP Exit";
					break;
				case 31:
					result = "Add Value";
					break;
				case 21:
					result = "Purse Entry ";
					break;
				case 41:
					result = "Purse Exit ";
					break;
				case 45:
					result = "Upgrade";
					break;
				case 91:
					result = "Reverse Add Value";
					break;
				case 92:
					result = "Reverse Deduct Value";
					break;
			}
		} catch (Exception err) {
			FLog.m("Error", err);
		}

		return result;
	}

	@SuppressLint("SimpleDateFormat")
	public static HistoryRecord parseRecord(String data) {
		HistoryRecord obj = new HistoryRecord();
		try {
			data = data.toUpperCase().trim().replace(" ", "");

			String binaryData = CryptoUtil.hexToBinary(data);
			int iLength = CryptoUtil.mod(binaryData.length(), 4);
			binaryData = CryptoUtil.padLeft(binaryData,
					binaryData.length() + iLength, true);

			String binary = binaryData.substring(112, 137);
			String hex = new BigInteger(binaryData.substring(0, 32), 2)
					.toString(16);
			String bitsBi = binaryData.substring(0, 32);

			String timeHexStrBi = data.substring(0, 8);
			String timeHexStr = SimCardHelper.reverseHexPairs(timeHexStrBi);
			long timeHexStrValue = new BigInteger(timeHexStr, 16).longValue();
			// The four-byte field, after reverseHexPairs, is read as seconds; multiplying gives
			// the milliseconds that Date expects.
			long value = timeHexStrValue * (long) 1000;
			// shift back by 7 hours
			value = value - (long) 25200000;

			// With no time zone set, SimpleDateFormat renders the shifted instant in the device's
			// default zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.ENGLISH);
			Date date = new Date(value);

			obj.dateTime = sdf.format(date);
			obj.timeHex = timeHexStrBi;
			obj.timestamp = value;

			String transType = data.substring(8, 10);
			// The type byte becomes a decimal string; for example, hex 2B gives "43", which
			// getTransactionType reads as "STP Exit".
			obj.transTypeCode = new BigInteger(transType, 16).toString(10);
			obj.transTypeHex = transType;
			obj.transTypeName = getTransactionType(obj.transTypeCode);

			obj.refNo = SimCardHelper.reverseHexPairs(CryptoUtil
					.normalizeHex(data.substring(10, 14)));
			obj.refNoHex = obj.refNo;

			// refNoHex keeps the reordered hex, while refNo is overwritten with its decimal value.
			obj.refNo = new BigInteger(obj.refNo, 16).toString(10);

			obj.amountHex = SimCardHelper.reverseHexPairs(data.substring(22, 28));
			obj.amountRaw = new BigInteger(obj.amountHex, 16).toString(10);
			obj.amount = obj.amountRaw;

			// Amounts are stored in hundredths, so raw 12345 formats as "123.45"; String.format
			// uses the default locale, so the decimal separator can differ.
			obj.amount = String.format("%.2f",
					Long.parseLong(obj.amountRaw) / (float) 100.0);

			String remainValue = SimCardHelper.reverseHexPairs(data.substring(
					28, 34));

			// a set top bit marks a negative balance
			if (StringUtil.left(CryptoUtil.padLeft(CryptoUtil.hexToBinary(data.substring(34, 36)), 8, true),
					1).equals("1")) {
				// Sign-extends the three balance bytes to 32 bits: "FFFF9C" becomes "FFFFFF9C",
				// whose intValue is -100, so balance reads "-1.00".
				remainValue = "FF" + remainValue;
			} else {
				// A positive balance is padded to eight digits, so "000064" gives 100 and then
				// "1.00".
				remainValue = CryptoUtil.padLeft(remainValue, 8, true);
			}

			obj.balanceHex = remainValue;
			obj.balance = "" + new BigInteger(remainValue, 16).intValue();
			obj.balanceRaw = obj.balance;

			obj.balance = String.format("%.2f",
					Long.parseLong(obj.balance) / (float) 100.0);

			// From character 28 on, a 64-digit record leaves 36 hex digits, or 144 bits. Padding
			// restores the leading zeros that BigInteger.toString(2) drops, so the fixed bit
			// offsets below line up.
			String tnxInfo = data.substring(28, data.length());
			tnxInfo = new BigInteger(tnxInfo, 16).toString(2);
			tnxInfo = CryptoUtil.padLeft(tnxInfo, 144, true);

			// Consecutive fields of 25, 16, 12, 12, 32, 12 and 12 bits are cut from the front;
			// only bBin05Hex and bBin06Hex feed the record.
			String bHex00 = StringUtil.left(tnxInfo, 25);
			tnxInfo = StringUtil.right(tnxInfo, tnxInfo.length() - bHex00.length());

			String bBin04 = StringUtil.left(tnxInfo, 16);
			tnxInfo = StringUtil.right(tnxInfo, tnxInfo.length() - bBin04.length());

			String bBin05Hex = StringUtil.left(tnxInfo, 12);
			tnxInfo = StringUtil.right(tnxInfo, tnxInfo.length() - bBin05Hex.length());

			String bBin06Hex = StringUtil.left(tnxInfo, 12);
			tnxInfo = StringUtil.right(tnxInfo, tnxInfo.length() - bBin06Hex.length());

			String bHex07 = StringUtil.left(tnxInfo, 32);
			tnxInfo = StringUtil.right(tnxInfo, tnxInfo.length() - bHex07.length());

			String bBin08Hex = StringUtil.left(tnxInfo, 12);
			tnxInfo = StringUtil.right(tnxInfo, tnxInfo.length() - bBin08Hex.length());

			String bBin09Hex = StringUtil.left(tnxInfo, 12);
			tnxInfo = StringUtil.right(tnxInfo, tnxInfo.length() - bBin09Hex.length());

			StringUtil.left(tnxInfo, 12);

			// Each 12-bit field splits into 8 and 4 bits, each written as two hex digits:
			// "000000010011" gives "01" and "03", so "0103" goes through reverseHexPairs before
			// conversion to decimal.
			String pursePlace = StringUtil.left(bBin06Hex, 8);
			String pursePlaceHex1Temp = StringUtil.right(bBin06Hex,
					bBin06Hex.length() - pursePlace.length());
			String pursePlaceHex = SimCardHelper.reverseHexPairs(CryptoUtil.padLeft(
					new BigInteger(pursePlace, 2).toString(16), 2, true)
					+ CryptoUtil.padLeft(new BigInteger(pursePlaceHex1Temp, 2)
					.toString(16), 2, true));

			obj.pursePlace = "" + new BigInteger(pursePlaceHex, 16).toString(10);
			obj.pursePlaceHex = "" + pursePlaceHex;

			// placeCode is built the same way from the other 12-bit field.
			String pursePlaceHex1 = StringUtil.left(bBin05Hex, 8);
			String pursePlaceHex1Temp2 = StringUtil.right(bBin05Hex,
					bBin05Hex.length() - pursePlaceHex1.length());

			pursePlaceHex1 = CryptoUtil.padLeft(
					new BigInteger(pursePlaceHex1, 2).toString(16), 2, true)
					+ CryptoUtil.padLeft(new BigInteger(pursePlaceHex1Temp2, 2)
					.toString(16), 2, true);

			pursePlaceHex1 = SimCardHelper.reverseHexPairs(pursePlaceHex1);
			obj.placeCode = "" + new BigInteger(pursePlaceHex1, 16).toString(10);
			obj.placeCodeHex = "" + pursePlaceHex1;
		} catch (Exception err) {
			FLog.m("Error", err);
		}

		return obj;
	}

	/**
	 * Produces one HistoryRecord per entry, in list order, and skips entries that are exactly 64
	 * zeros. A failing entry, such as null, is logged and skipped without stopping the loop.
	 */
	public static ArrayList<HistoryRecord> parseRecords(
			ArrayList<String> listHistorySplit, boolean in) {
		ArrayList<HistoryRecord> listRecord = new ArrayList<>();
		try {
			for (int i = 0; i < listHistorySplit.size(); i++) {
				try {
					String data = listHistorySplit.get(i);
					if (data
							.equals("0000000000000000000000000000000000000000000000000000000000000000")) {
						continue;
					}

					HistoryRecord obj = null;
					obj = new HistoryRecord();
					obj = parseRecord(data);
					listRecord.add(obj);
				} catch (Exception err) {
					FLog.m("Error", err);
				}
			}
		} catch (Exception err2) {
			FLog.m("Error", err2);
		}

		return listRecord;
	}

	/**
	 * Creates the shared instance on the first call; the constructor also stores itself in
	 * instance.
	 */
	public static CardDataParser getInstance() {
		if (instance == null) {
			instance = new CardDataParser();
		}

		return instance;
	}


	/**
	 * raw always gets everything after the first six characters, but value is set only when
	 * characters 4–5 are "00" and the input has at least 21 characters. A null argument becomes
	 * the text "null" through concatenation instead of failing at once.
	 */
	public static CardInfo parseCardId(String atr1) {
		CardInfo listObj = new CardInfo();
		try {
			atr1 = "" + atr1;
			atr1 = atr1.replace(" ", "").toUpperCase();

			String ccAtr = atr1;
			ccAtr = StringUtil.right(ccAtr, ccAtr.length() - 6);
			listObj.raw = ccAtr;

			if (!atr1.substring(4, 6).equals("00")) {
				FLog.n("Value is not Correct for Convert!!!");
				return listObj;
			}

			if (atr1.length() < 21) {
				FLog.n("Value is not enough cut [21] digit!!!");
				return listObj;
			}

			int len = 10;
			// Ten hex digits (five bytes) starting at character 11 hold the ID; after
			// reverseHexPairs they are read as a number.
			ccAtr = atr1.substring(11, 11 + len);
			ccAtr = SimCardHelper.reverseHexPairs(ccAtr);
			ccAtr = "" + CryptoUtil.hexToLong(ccAtr);

			// An odd digit count gets a leading zero, so 12345 becomes "012345".
			if (CryptoUtil.mod(ccAtr.length(), 2) == 1) {
				ccAtr = "0" + ccAtr;
			}

			FLog.b("Card ID: %s", ccAtr);
			listObj.value = ccAtr;
		} catch (Exception err) {
			FLog.m("Error", err);
		}

		return listObj;
	}

	/**
	 * Cuts str into pieces of iPer characters in order and keeps a shorter last piece. For
	 * example, "ABCDEFG" with 3 gives ABC, DEF and G; empty input gives an empty list.
	 */
	public static ArrayList<String> splitIntoChunks(String str, int iPer, boolean iStrict) {
		ArrayList<String> listStr = new ArrayList<>();
		try {
			while (true) {
				String rest;
				if (str.length() < iPer) {
					// the shorter tail is the last chunk
					rest = "";
				} else {
					String sub = StringUtil.left(str, iPer);
					rest = StringUtil.right(str, str.length() - iPer);
					str = sub;
				}

				if (str.equals(""))
					break;

				listStr.add(str);
				str = rest;
			}
		} catch (Exception err) {
			try {
				FLog.m("Error", err);
			} catch (Exception err2) {
				FLog.m("Error", err2);
			}
		}

		return listStr;
	}
}
