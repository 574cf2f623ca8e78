/*
 * Supplies the ProfileSettings values by decoding byte arrays as UTF-8 through the shared decode
 * helper. Each single-string method builds an empty array, so decode hands back null. Each
 * array-valued method passes a null array and wraps the null result in a one-element array. Calls
 * share no state and need no particular order.
 */
package th.co.zaltefen.mpay.text;

import java.nio.charset.Charset;

public class Utf8TextSource implements ProfileSettings {
	/**
	 * Public and non-final, so callers can reassign it; it starts as "Utf8TextSource".
	 */
	public String tag = Utf8TextSource.class.getSimpleName();

	@Override
	public String text0() {
		// An empty array takes decode's null branch, so this returns null.
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}


	// Returns null for a null or empty array
	public String decode(byte[] bytes) {

		// The null check must come first so that bytes.length cannot throw a NullPointerException.
		if (bytes != null && bytes.length != 0) {
			// The charset is looked up by name on each call; the String constructor replaces
			// malformed UTF-8 sequences rather than throwing.
			return new String(bytes, Charset.forName("UTF-8"));
		}
		return null;
	}

	@Override
	public String text1() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text2() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text3() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text4() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text5() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text6() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String[] texts7() {
		byte[] bytes = null;
		// decode(null) gives null, so the result has length 1 and its only entry is null; it is
		// not an empty array.
		String[] shortNames = new String[]{decode(bytes)};
		return shortNames;
	}

	@Override
	public String text8() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text9() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text10() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text11() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text12() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text13() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text14() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String[] texts15() {
		byte[] bytes = null;
		String[] shortNames = new String[]{decode(bytes)};
		return shortNames;
	}

	@Override
	public String text16() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text17() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text18() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text19() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text20() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String[] texts21() {
		byte[] bytes = null;
		String[] shortNames = new String[]{decode(bytes)};
		return shortNames;
	}

	@Override
	public String text22() {
		// new byte[0] is an empty array just like byte[]{}, so this also returns null.
		byte[] bytes = new byte[0];
		return decode(bytes);
	}

	@Override
	public String text23() {
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}

	@Override
	public String text24() {
		byte[] bytes = new byte[]{};
		return decode(bytes) ;
	}

	@Override
	public String[] texts25() {
		// Same as texts7: a one-element array holding null.
		byte[] bytes = null;
		String[] shortNames = new String[]{decode(bytes)};
		return shortNames;
	}

	@Override
	public String text26() {
		// Empty array, so the result is null.
		byte[] bytes = new byte[]{};
		return decode(bytes);
	}
}
