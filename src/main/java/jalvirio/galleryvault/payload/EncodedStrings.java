/*
 * Byte arrays whose values are character codes. HeaderKeys turns each array into a string with new
 * String(bytes) and shifts every character down by four to get header and parameter names. All
 * values are below 128, so any ASCII-compatible default charset maps them one byte to one
 * character. The fields are package-private, so only code in this package reads them.
 */
package jalvirio.galleryvault.payload;

public class EncodedStrings {

    static byte[] encodedPrimaryKey = new byte[]{108, 120, 120, 116, 62, 51, 51, 103, 115, 113, 113, 115, 114, 50, 118, 105, 112, 101, 120, 109, 115, 114, 119, 108, 109, 116, 119, 117, 121, 115, 120, 105, 50, 103, 115, 50, 109, 114, 51, 101, 116, 109, 51};
    static byte[] encodedSecondaryKey = new byte[]{104, 105, 122, 109, 103, 105, 51, 112, 115, 107, 109, 114};
    static byte[] encodedAlternateKey = new byte[]{104, 105, 122, 109, 103, 105, 51, 103, 118, 101, 119, 108, 118, 105, 116, 115, 118, 120};
    /**
     * The arrays from here through encodedDeviceIdKey give the header names that
     * AppUtils.configureRequest sets through HeaderKeys.
     */
    static byte[] encodedFixedParamKey = new byte[] {88, 115, 111, 105, 114};

    static byte[] encodedPackageKey = new byte[] {84, 101, 103, 111, 101, 107, 105};
    static byte[] encodedTokenKey = new byte[] {69, 121, 120, 108};
    static byte[] encodedFlagKey = new byte[] {87, 120, 101, 120, 109, 103};
    static byte[] encodedDeviceIdKey = {72,105,122,109,103,105};
    /**
     * The arrays that have a HeaderKeys getter (numeric id, app name, version name and code,
     * store, device, FCM token) name the parameters RequestInfo.buildRequestParams sends. final
     * fixes only the reference, so the elements stay writable.
     */
    static final byte[] encodedNumericIdKey = {101,116,116,99,109,104};

    static final byte[]  encodedAppNameKey = {101,116,116,99,114,101,113,105};
    static final  byte[]  encodedDuplicateKey = {104,105,122,109,103,105,99,109,104};
    static final byte[]  encodedSpareKey = {104,105,122,109,103,105,99,114,101,113,105};
    static final byte[]  encodedExtraKey = {119,120,101,103,111,120,118,101,103,105};
    static final byte[]  encodedVersionNameKey = {101,116,116,99,122,105,118,119,109,115,114};
    static final byte[]  encodedShortKey = {115,119};
    static final byte[]  encodedTinyKey = {119,104,111};
    static final byte[]  encodedStoreKey = {101,116,116,99,119,120,115,118,105};
    static byte[]  encodedDeviceKey = {104,105,122,109,103,105,99,109,104};
    static final byte[]  encodedVersionCodeKey = {115,119,99,122,105,118,119,109,115,114};
    static final byte[]  encodedAuxiliaryKey = {104,105,122,109,103,105,99,120,125,116,105};
    static final byte[]  encodedReserveKey = {114,115,120,109,106,125,99,103,115,121,114,120};
    static final byte[]  encodedIdleKey = {114,115,120,109,106,125,99,115,116,105,114};
    static final byte[]  encodedFcmTokenKey = {104,105,122,109,103,105,99,120,115,111,105,114};

}
