package net.taldatec.wet.easyapartment.util;

import java.security.MessageDigest;

public class SecurityUtil {

    // 小写十六进制的 MD5
    public static String getMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Each byte is masked to 0..255 and padded to two digits, so the result is always
                // 32 characters.
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
