package com.ixvilix.trademaster.qr;

/** A QR code symbol, encoded by the qrcodegen library. */
public final class QrCode {

    public enum Ecc {
        MEDIUM(io.nayuki.qrcodegen.QrCode.Ecc.MEDIUM);

        private final io.nayuki.qrcodegen.QrCode.Ecc level;

        Ecc(io.nayuki.qrcodegen.QrCode.Ecc level) {
            this.level = level;
        }
    }

    public final int version;
    /** Modules per side, without the quiet border. */
    public final int size;
    private final io.nayuki.qrcodegen.QrCode code;

    private QrCode(io.nayuki.qrcodegen.QrCode code) {
        this.code = code;
        this.version = code.version;
        this.size = code.size;
    }

    public static QrCode encode(String text, Ecc ecc) {
        return new QrCode(io.nayuki.qrcodegen.QrCode.encodeText(text, ecc.level));
    }

    /** The modules as a square matrix (true = dark) inside a light border of quiet modules. */
    public boolean[][] toMatrix(int quiet) {
        int q = Math.max(0, quiet);
        boolean[][] m = new boolean[size + 2 * q][size + 2 * q];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                m[y + q][x + q] = code.getModule(x, y);
            }
        }
        return m;
    }
}
