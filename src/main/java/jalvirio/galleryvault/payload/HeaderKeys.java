/*
 * Produces header and request-parameter names for AppUtils and RequestInfo from stored byte
 * arrays. Each getter builds a new String from its array and passes it through decode. Nothing is
 * cached, so every call repeats the conversion and returns a fresh string.
 */
package jalvirio.galleryvault.payload;

import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.StoragePaths;

public class HeaderKeys {

    // Shifts every character of the encoded text back by four.
    private String decode(String src) {
        try {
            // The char arithmetic is done as int. A code below 4 becomes negative and wraps to a
            // value near the top of the char range when cast.
            char[] arrayOfChar = new char[src.length()];
            for (int i = 0; i < src.length(); i++) {
                arrayOfChar[i] = (char) (src.charAt(i) - 4);
            }
            return String.valueOf(arrayOfChar);
        } catch (Exception e) {
            // A null source throws NullPointerException at src.length(), which is caught here and
            // turned into an empty string.
            Logger.logException(e);
            return "";
        }

    }

    public String getPrimaryKey() {
        return decode(new String(EncodedStrings.encodedPrimaryKey));
    }

    public String getSecondaryKey() {
        return decode(new String(EncodedStrings.encodedSecondaryKey));
    }

    public String getPackageKey() {
        return decode(new String(EncodedStrings.encodedPackageKey));
    }

    public String getTokenKey() {
        return decode(new String(EncodedStrings.encodedTokenKey));
    }

    public String getFlagKey() {
        return decode(new String(EncodedStrings.encodedFlagKey));
    }

    public String getFixedParamKey() {
        return decode(new String(EncodedStrings.encodedFixedParamKey));
    }

    /**
     * The bytes come from StoragePaths rather than EncodedStrings but are decoded the same way.
     */
    public String getFixedParamValue() {
        return decode(new String(StoragePaths.encodedFixedParamValue));
    }

    public String getDeviceIdKey() {
        return decode(new String(EncodedStrings.encodedDeviceIdKey));
    }

    public String getNumericIdKey() {
        return decode(new String(EncodedStrings.encodedNumericIdKey));
    }

    public String getAppNameKey() {
        return decode(new String(EncodedStrings.encodedAppNameKey));
    }

    public String getVersionNameKey() {
        return decode(new String(EncodedStrings.encodedVersionNameKey));
    }

    public String getStoreKey() {
        return decode(new String(EncodedStrings.encodedStoreKey));
    }

    public String getDeviceKey() {
        return decode(new String(EncodedStrings.encodedDeviceKey));
    }

    public String getVersionCodeKey() {
        return decode(new String(EncodedStrings.encodedVersionCodeKey));
    }

    public String getFcmTokenKey() {
        return decode(new String(EncodedStrings.encodedFcmTokenKey));
    }
}
