/*
 * Shared byte helper plus checks on a tag's technology list, which writeRefusal() combines into a
 * refusal code and a user-facing message for tag kinds that cannot be written.
 */
package app.prirelin.link;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

public final class Ntag21xKt {

    /**
     * Reads a byte as 0-255 instead of sign-extending it: (byte) 0xE1 gives 225, not -31.
     */
    public static final int u(byte value) {
        return value & 0xFF;
    }

    public static final String MIFARE_CLASSIC_TECH = "android.nfc.tech.MifareClassic";
    public static final String ISO_DEP_TECH = "android.nfc.tech.IsoDep";
    public static final String NFC_V_TECH = "android.nfc.tech.NfcV";
    public static final String NFC_A_TECH = "android.nfc.tech.NfcA";
    public static final String NFC_B_TECH = "android.nfc.tech.NfcB";
    public static final String NFC_F_TECH = "android.nfc.tech.NfcF";

    public static final boolean isMifareClassicTech(String[] techList) {
        return ArraysKt.contains(techList, MIFARE_CLASSIC_TECH);
    }

    public static final boolean isType4Tech(String[] techList) {
        return ArraysKt.contains(techList, ISO_DEP_TECH);
    }

    public static final boolean isType5Tech(String[] techList) {
        return ArraysKt.contains(techList, NFC_V_TECH);
    }

    /**
     * True for NfcB or NfcF only when NfcA is absent.
     */
    public static final boolean isOtherRadioTech(String[] techList) {
        return !ArraysKt.contains(techList, NFC_A_TECH)
                && (ArraysKt.contains(techList, NFC_B_TECH) || ArraysKt.contains(techList, NFC_F_TECH));
    }

    /**
     * Checks run in order and the first match wins, so a list with both MifareClassic and IsoDep
     * gets the MIFARE message; null means no refusal applies.
     */
    public static final Pair<String, String> writeRefusal(String[] techList) {
        if (isMifareClassicTech(techList)) {
            return new Pair<>(
                "UNSUPPORTED",
                "This is a MIFARE Classic tag: it can be inspected, but not written."
            );
        }
        if (isType4Tech(techList)) {
            return new Pair<>(
                "UNSUPPORTED_TYPE4",
                "This is an ISO 14443-4 (NFC Forum Type 4) tag, such as NTAG 424 DNA or DESFire: it can be inspected, but not written."
            );
        }
        if (isType5Tech(techList)) {
            return new Pair<>(
                "UNSUPPORTED_TYPE5",
                "This is an ISO 15693 (NFC Forum Type 5) tag, such as ICODE: it can be inspected, but not written."
            );
        }
        if (isOtherRadioTech(techList)) {
            // Shares the UNSUPPORTED code with the MIFARE Classic case, so callers can tell the
            // two apart only by the message.
            return new Pair<>(
                "UNSUPPORTED",
                "This is a FeliCa or ISO 14443-B tag: it can be inspected, but not written."
            );
        }
        return null;
    }
}
