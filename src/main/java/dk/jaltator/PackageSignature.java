/*
 * Builds a comma-separated list of lowercase hex SHA-1 digests of a package's signing
 * certificates, as reported by the package manager. getSignatures picks the certificate source by
 * API level. getSignaturesAsCommaSeparatedString then hashes each certificate through
 * getSignatureAsString, skipping null entries and entries whose digest is null or empty. The
 * result is null when the package info or its signing data is missing, and an empty string when
 * the package is not found.
 */
package dk.jaltator;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageSignature {
    private static String getSignatureAsString(Signature signature) {
        byte[] signatureBytes = signature.toByteArray();
        try {
            // A 20-byte SHA-1 digest encodes to 40 lowercase hex characters; if the algorithm is
            // unavailable the exception is swallowed and null is returned, which the joiner skips.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] digest = messageDigest.digest(signatureBytes);
            BaseEncoding baseEncoding = BaseEncoding.base16();
            String s = baseEncoding.lowerCase().encode(digest);
            return s;
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public static String getSignatures(PackageManager packageManager, String packageName) {
        Signature[] signatures;
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                @SuppressLint("WrongConstant") PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);

                if (packageInfo == null || packageInfo.signingInfo == null) {
                    return null;
                }

                SigningInfo signingInfo = packageInfo.signingInfo;
                // With several signers the current content signers are listed; with a single
                // signer the certificate history is used, which also holds certificates replaced
                // by key rotation.
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }

                return getSignaturesAsCommaSeparatedString(signatures);
            } else {
                @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0 || packageInfo.signatures[0] == null) {
                    return null;
                }

                return getSignaturesAsCommaSeparatedString(packageInfo.signatures);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty string, while missing signing data yields null,
            // so callers receive two different results for these cases.
            return "";
        }

    }

    private static String getSignaturesAsCommaSeparatedString(Signature[] signatures) {
        String signaturesString = "";
        for (Signature signature : signatures) {
            if (signature == null) {
                continue;
            }
            String signatureString = getSignatureAsString(signature);
            if (signatureString == null || signatureString.isEmpty()) {
                continue;
            }
            // The comma goes only between accepted digests, so accepted digests d1 and d2 give
            // "d1,d2" and an array where every entry is skipped gives an empty string.
            if (!signaturesString.isEmpty()) {
                signaturesString += ",";
            }
            signaturesString += signatureString;
        }
        return signaturesString;
    }
}
