package net.lordedex.atmos.freight;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs and checks waybills, and works out how their custody changes.
 *
 * The seal is an HMAC-SHA256 over the bound facts and the serial, under a per-world key kept on the
 * server. Without the key no one can produce a signature that verifies.
 */
public final class WaybillSeal {
    /** Custody states of a waybill in the ledger. */
    public static final int ISSUED = 0;
    /**
     * These values are saved in the ledger as ints, so renumbering them changes the meaning of
     * saved entries.
     */
    public static final int RECEIVED = 1;
    public static final int BROKEN = 2;
    public static final int SPENT = 3;
    /** Filed and settled, chest not yet taken from. */
    public static final int FILED = 4;
    /** Filed, then emptied by a hand that is not a receiver. */
    public static final int EMPTIED = 5;
    /** No ledger entry for the serial. */
    public static final int UNKNOWN = -1;

    private static final String ALGORITHM = "HmacSHA256";

    private WaybillSeal() {
    }

    /** The signed facts joined by '|', with the term id upper-cased. */
    public static String payload(String termId, String itemId, int count, String dimension,
                                 int x, int y, int z, long serial, long issuedAt) {
        // The term id is upper-cased, so ids differing only in case sign the same.
        return String.join("|",
                termId.toUpperCase(Locale.ROOT),
                itemId,
                String.valueOf(count),
                dimension,
                String.valueOf(x), String.valueOf(y), String.valueOf(z),
                String.valueOf(serial),
                String.valueOf(issuedAt));
    }

    public static String sign(byte[] key, String payload) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            // Produces 64 lower-case hex characters.
            return HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException broken) {
            throw new IllegalStateException("the JVM cannot seal a waybill", broken);
        }
    }

    /** Constant-time check; the given signature is compared case-insensitively. */
    public static boolean sealed(byte[] key, String payload, String signature) {
        if (signature == null) {
            return false;
        }
        byte[] expected = sign(key, payload).getBytes(StandardCharsets.UTF_8);
        // The input is lower-cased to match HexFormat's output. MessageDigest.isEqual does not
        // stop early at the first differing byte.
        byte[] given = signature.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, given);
    }

    /** The custody reported when a waybill is filed, from its seal and the ledger's state. */
    public static int custody(boolean sealed, int kept) {
        // An unsealed waybill is BROKEN. SPENT, FILED or EMPTIED are BROKEN because the waybill
        // was already filed. BROKEN becomes SPENT, and ISSUED, RECEIVED or UNKNOWN become ISSUED.
        if (!sealed) {
            return BROKEN;
        }
        if (kept == SPENT || kept == FILED || kept == EMPTIED) {
            return BROKEN;
        }
        return kept == BROKEN ? SPENT : ISSUED;
    }

    /** The custody after goods are taken from the chest, by a receiver or by someone else. */
    public static int afterTaken(int kept, boolean receiver) {
        // RECEIVED, BROKEN, SPENT, EMPTIED and UNKNOWN pass through unchanged.
        if (kept == ISSUED) {
            return receiver ? RECEIVED : BROKEN;
        }
        if (kept == FILED) {
            return receiver ? SPENT : EMPTIED;
        }
        return kept;
    }

    /** The custody after filing: FILED when settled and not already received, else SPENT. */
    public static int afterFiling(int kept, boolean settled) {
        // For example, ISSUED and settled becomes FILED, RECEIVED and settled becomes SPENT, and
        // anything unsettled becomes SPENT.
        return settled && kept != RECEIVED ? FILED : SPENT;
    }

    /** True when this change emptied a filed chest. */
    public static boolean emptied(int kept, int after) {
        return kept == FILED && after == EMPTIED;
    }
}
