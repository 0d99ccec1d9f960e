/*
 * Converts between bytes and standard Base64 text using '+', '/' and '=' padding, through
 * java.util.Base64 when reflection can reach it and a hand-written codec otherwise. The static
 * block resolves encoder and decoder once; encode and decode each fall back to the manual path
 * whenever those methods are null or the reflective call throws.
 */
package com.ixvilix.trademaster.util;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

/**
 * Base64 encoding/decoding via reflection on {@code java.util.Base64},
 * with a hand-written fallback when that class is not available.
 */
public final class Base64Util {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static Method encoder, decoder;
    private static Object encoderInstance, decoderInstance;

    static {
        // If any lookup fails both methods are nulled, so the manual codec is used for every call.
        try {
            Class<?> b64 = Class.forName("java.util.Base64");
            encoderInstance = b64.getMethod("getEncoder").invoke(null);
            decoderInstance = b64.getMethod("getDecoder").invoke(null);
            encoder = encoderInstance.getClass().getMethod("encodeToString", byte[].class);
            decoder = decoderInstance.getClass().getMethod("decode", String.class);
            encoder.setAccessible(true);
            decoder.setAccessible(true);
        } catch (Throwable ignored) {
            encoder = null;
            decoder = null;
        }
    }

    private Base64Util() {
    }

    public static String encode(byte[] data) {
        if (encoder != null) {
            try {
                return (String) encoder.invoke(encoderInstance, data);
            } catch (Throwable ignored) {
            }
        }
        StringBuilder out = new StringBuilder();
        // Each 3-byte group becomes 4 characters; missing trailing bytes are read as 0 and their
        // output characters replaced with '='. Example: 2 remaining bytes give 3 alphabet
        // characters plus one '='.
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = (i + 1 < data.length) ? (data[i + 1] & 0xFF) : 0;
            int b2 = (i + 2 < data.length) ? (data[i + 2] & 0xFF) : 0;
            out.append(ALPHABET.charAt(b0 >>> 2));
            out.append(ALPHABET.charAt(((b0 & 3) << 4) | (b1 >>> 4)));
            out.append(i + 1 < data.length ? ALPHABET.charAt(((b1 & 15) << 2) | (b2 >>> 6)) : '=');
            out.append(i + 2 < data.length ? ALPHABET.charAt(b2 & 63) : '=');
        }
        return out.toString();
    }

    public static byte[] decode(String text) {
        if (decoder != null) {
            try {
                // If the platform decoder throws, for instance on text it rejects, the more
                // lenient manual decoder below is tried instead.
                return (byte[]) decoder.invoke(decoderInstance, text);
            } catch (Throwable ignored) {
            }
        }
        // Drops characters outside the alphabet, then strips trailing '=' before decoding.
        String clean = text.replaceAll("[^A-Za-z0-9+/=]", "");
        while (clean.endsWith("=")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Bits accumulate 6 per character and a byte is emitted whenever 8 are available. Example:
        // 4 characters give 24 bits and 3 bytes; 3 characters give 18 bits, so 2 bytes with 2 bits
        // left over and dropped.
        int buffer = 0, bits = 0;
        for (int i = 0; i < clean.length(); i++) {
            buffer = (buffer << 6) | ALPHABET.indexOf(clean.charAt(i));
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                bos.write((buffer >>> bits) & 0xFF);
            }
        }
        return bos.toByteArray();
    }
}
