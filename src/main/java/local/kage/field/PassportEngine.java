/*
 * Reads a passport, {"version":1,"id":..,"name":..,"look":<look id>,"band":[lo,hi]}, through the
 * native validator, which also returns the band.
 */
package local.kage.field;

/** Passport validation through KageCore.passportValidate. */
public final class PassportEngine {

    /**
     * validateRc: 0 valid, -1 not a JSON object, -2 version is not 1, -4 empty id or name, -5 band
     * is not [lo, hi] with 0 <= lo <= hi <= 100, -3 core not loaded. bandLow and bandHigh are the
     * band, set only when valid (0 otherwise).
     */
    public static final class Passport {
        public final int validateRc;
        public final double bandLow, bandHigh;
        Passport(int validateRc, double bandLow, double bandHigh) {
            this.validateRc = validateRc; this.bandLow = bandLow; this.bandHigh = bandHigh;
        }
    }

    private PassportEngine() {}

    public static Passport read(byte[] json) {
        double[] band = new double[2];
        int rc = KageCore.passportValidate(json, band);
        return new Passport(rc, band[0], band[1]);
    }
}
