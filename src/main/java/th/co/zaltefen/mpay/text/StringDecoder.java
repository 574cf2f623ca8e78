/*
 * Implements ProfileSettings by passing an empty byte array to decode in every single-value
 * setting, so decode's empty-input check makes each of them return null. The array-valued settings
 * differ: settingsG fills two slots the same way, while settingsO, settingsU and settingsY return
 * zero-length arrays. Calls change no state, so they can come in any order.
 */
package th.co.zaltefen.mpay.text;

import java.nio.charset.Charset;

public class StringDecoder implements ProfileSettings {

    public String tag = StringDecoder.class.getSimpleName();

    @Override
    public String baseSetting() {
        // An empty array fails the length check in decode, so this returns null rather than an
        // empty string.
        return decode(new byte[]{});
    }

    // Decodes UTF-8 bytes; null or empty input yields null.
    public String decode(byte[] data) {
        if (data != null && data.length != 0){
            // The String constructor replaces malformed UTF-8 sequences with the replacement
            // character instead of throwing.
            return new String(data, Charset.forName("UTF-8"));
        }

        return null;

    }

    @Override
    public String settingA() {
        return decode(new byte[]{});
    }

    @Override
    public String settingB() {
        return decode(new byte[]{});
    }

    @Override
    public String settingC() {
        return decode(new byte[]{});
    }

    @Override
    public String settingD() {
        return decode(new byte[]{});
    }

    @Override
    public String settingE() {
        return decode(new byte[]{});
    }

    @Override
    public String settingF() {
        return decode(new byte[]{});
    }

    @Override
    public String[] settingsG() {
        // Both slots come from empty arrays, so the result has length 2 and holds two nulls.
        String[] data = new String[2];
        data[0] = decode(new byte[]{});
        data[1] = decode(new byte[]{});
        return data;
    }

    @Override
    public String settingH() {
        return decode(new byte[]{});
    }

    @Override
    public String settingI() {
        return decode(new byte[]{});
    }

    @Override
    public String settingJ() {
        return decode(new byte[]{});
    }

    @Override
    public String settingK() {
        return decode(new byte[]{});
    }

    @Override
    public String settingL() {
        return decode(new byte[]{});
    }

    @Override
    public String settingM() {
        return decode(new byte[]{});
    }

    @Override
    public String settingN() {
        return decode(new byte[]{});
    }

    @Override
    public String[] settingsO() {
        // A zero-length array rather than null, so callers can loop over it without a null check.
        return new String[]{};
    }

    @Override
    public String settingP() {
        return decode(new byte[]{});
    }

    @Override
    public String settingQ() {
        return decode(new byte[]{});
    }

    @Override
    public String settingR() {
        return decode(new byte[]{});
    }

    @Override
    public String settingS() {
        return decode(new byte[]{});
    }

    @Override
    public String settingT() {
        return decode(new byte[]{});
    }

    @Override
    public String[] settingsU() {
        return new String[]{};
    }

    @Override
    public String settingV() {
        return decode(new byte[]{});
    }

    @Override
    public String settingW() {
        return decode(new byte[]{});
    }

    @Override
    public String settingX() {
        return decode(new byte[]{});
    }

    @Override
    public String[] settingsY() {
        return new String[]{};
    }

    @Override
    public String settingZ() {
        // Like the other single-value settings, this yields null through decode's empty-input
        // branch.
        return decode(new byte[]{});
    }


}
