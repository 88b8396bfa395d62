/*
 * Loads the kage_jni native library once when the class initializes and exposes each native entry
 * point through a static wrapper that checks the load result first. Only luma and luminance
 * compute a real value in Java when loading failed; version returns a fixed label, and every other
 * wrapper returns a constant failure value (-3, -1, NaN or null, by return type) without touching
 * its output arrays. Results otherwise come back through caller-supplied arrays whose layout is
 * set by the native side, and the wrappers pass every argument through unchanged.
 */
package local.kage.field;

/** kage_jni ネイティブライブラリの JNI binding。ロードに失敗した時は一部を Java で代替し、他は失敗値を返す。 */
public final class KageCore {
    /**
     * Set once in the static initializer; only UnsatisfiedLinkError is caught, so a missing
     * library still lets the class load and every wrapper then takes its fallback branch.
     */
    private static final boolean LOADED;
    static {
        boolean loaded;
        try { System.loadLibrary("kage_jni"); loaded = true; }
        catch (UnsatisfiedLinkError e) { loaded = false; }
        LOADED = loaded;
    }
    private KageCore() { }

    /**
     * Lets callers check up front whether the native-only operations can return real results.
     */
    public static boolean available() { return LOADED; }
    public static String version() { return LOADED ? nativeVersion() : "java fallback"; }
    /**
     * The fallback weights sum to 1 and are applied directly to the given values without
     * linearization, so r = g = b = 0.5 gives 0.5.
     */
    public static double luma(double r, double g, double b) {
        return LOADED ? nativeLuma(r, g, b) : 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }
    /**
     * The fallback decodes each channel from sRGB to linear light before weighting, so equal
     * inputs of 0.5 give about 0.214 here but 0.5 from luma.
     */
    public static double luminance(double r, double g, double b) {
        return LOADED ? nativeLuminance(r, g, b) : luminanceJava(r, g, b);
    }
    /**
     * Inverse sRGB transfer for values in 0..1: the linear segment below the threshold (0.04
     * becomes about 0.0031), a 2.4 power curve above it.
     */
    private static double linear(double c) { return c <= 0.04045 ? c / 12.92 : Math.pow((0.055 + c) / 1.055, 2.4); }
    private static double luminanceJava(double r, double g, double b) { return 0.2126 * linear(r) + 0.7152 * linear(g) + 0.0722 * linear(b); }

    /** 未ロード時は -3。 */
    public static int sealRect(int anchor, int size, double[] outRect) {
        // -3 is the fallback value; any other result, and what ends up in outRect, comes from the
        // native side.
        return LOADED ? nativeSealRect(anchor, size, outRect) : -3;
    }

    /** 枠線幅を求める。usePx はネイティブへ 1/0 で渡す。未ロード時は -3。 */
    public static int frameBorder(int w, int h, int ratePercent, int fixedPx, boolean usePx, int[] outGeom) {
        // The boolean is converted to 1 or 0 because the native signature takes an int.
        return LOADED ? nativeFrameBorder(w, h, ratePercent, fixedPx, usePx ? 1 : 0, outGeom) : -3;
    }

    /** 未ロード時は -3。 */
    public static int frameRatio(int w, int h, int ratioW, int ratioH, int[] outCrop) {
        return LOADED ? nativeFrameRatio(w, h, ratioW, ratioH, outCrop) : -3;
    }

    /** 未ロード時は -3。 */
    public static int frameClamp(double zoom, int wrapW, int wrapH, int imgW, int imgH,
                                 double offX, double offY, double[] outInSrc) {
        return LOADED ? nativeFrameClamp(zoom, wrapW, wrapH, imgW, imgH, offX, offY, outInSrc) : -3;
    }

    /** 未ロード時は -3。 */
    public static int blend(int mode, double[] base, double[] layer, double opacity, double[] outRgba) {
        // On fallback outRgba is left unchanged, so callers must check the return code before
        // reading it.
        return LOADED ? nativeBlend(mode, base, layer, opacity, outRgba) : -3;
    }

    /** 長時間露光の polar blur を buffer へ適用する。未ロード時は -3。 */
    public static int longExposurePolar(byte[] rgba, int width, int height, double cx, double cy, double strength, int samples) {
        // The pixel array is handed to native code as is; on fallback its contents are left
        // unchanged.
        return LOADED ? nativeLongExposurePolar(rgba, width, height, cx, cy, strength, samples) : -3;
    }

    /** flash falloff を buffer へ適用する。未ロード時は -3。 */
    public static int flashFalloff(byte[] rgba, int width, int height, double cx, double cy, double strength, double radius) {
        return LOADED ? nativeFlashFalloff(rgba, width, height, cx, cy, strength, radius) : -3;
    }

    /** letterbox 合成を buffer へ適用する。未ロード時は -3。 */
    public static int letterboxCompose(byte[] rgba, int width, int height, double bar, int border) {
        return LOADED ? nativeLetterboxCompose(rgba, width, height, bar, border) : -3;
    }

    /** JSON ドキュメントを合成し RGBA16 buffer へ書く。未ロード時は -3。 */
    public static int renderDocument(byte[] docJson,
                                     int maxWidth,
                                     int maxHeight,
                                     int[] assetIds,
                                     byte[][] assetRgba,
                                     int[] assetWidth,
                                     int[] assetHeight,
                                     byte[][] lutIds,
                                     byte[][] lutTexts,
                                     short[] outRgba16) {
        // All ten arguments are forwarded unchanged; on fallback outRgba16 is not written.
        return LOADED
            ? nativeRenderDocument(docJson, maxWidth, maxHeight, assetIds, assetRgba, assetWidth, assetHeight, lutIds, lutTexts, outRgba16)
            : -3;
    }

    /** RGBA16 を PNG16 bytes へ encode する。未ロード時は null。 */
    public static byte[] png16Encode(short[] rgba16, int width, int height) {
        // null is both the unloaded result and possibly a native failure, so callers must
        // null-check before using the bytes.
        return LOADED ? nativePng16Encode(rgba16, width, height) : null;
    }

    /** 署名の配置を求める。未ロード時は -3。 */
    public static int signaturePlace(double frameW, double frameH, double markW, double markH,
                                     int anchor, double marginFrac, double offXFrac, double offYFrac,
                                     double sizePct, double[] outGeom) {
        return LOADED
            ? nativeSignaturePlace(frameW, frameH, markW, markH, anchor, marginFrac, offXFrac, offYFrac, sizePct, outGeom)
            : -3;
    }

    /** フィルム粒子を計算する。未ロード時は -3。 */
    public static int grain(long seed, double strength, double size, double chroma,
                            int pxX, int pxY, double[] outRgb) {
        // outRgb receives the result only when the native side runs; on fallback it is left as it
        // was.
        return LOADED ? nativeGrain(seed, strength, size, chroma, pxX, pxY, outRgb) : -3;
    }

    /** 未ロード時は -3。 */
    public static int passportValidate(byte[] contentJson, double[] outBand) {
        return LOADED ? nativePassportValidate(contentJson, outBand) : -3;
    }

    /** 未ロード時は -3。 */
    public static int passportVerify(byte[] certJson) {
        return LOADED ? nativePassportVerify(certJson) : -3;
    }

    /** .cube を ARGB 配列へ適用する。未ロード時は -3。 */
    public static int lutApply(byte[] cube, int[] argb, int[] sizeOut) {
        // argb and sizeOut are passed to native code as is; on fallback neither is written.
        return LOADED ? nativeLutApply(cube, argb, sizeOut) : -3;
    }

    /** .cube に近い候補をライブラリから文字列で返す。未ロード時は null。 */
    public static String dnaMatchCube(byte[] cube, byte[] library, int limit) {
        return LOADED ? nativeDnaMatchCube(cube, library, limit) : null;
    }

    /** カラーチャート 24 色の値を out へ受け取る。未ロード時は -1。 */
    public static int colorchecker24(double[] out72) {
        // This wrapper returns -1 rather than -3 when unloaded, so callers that test only for -3
        // will not catch the fallback here.
        return LOADED ? nativeColorchecker24(out72) : -1;
    }

    /** CIEDE2000 色差。未ロード時は NaN。 */
    public static double deltaE2000(double[] labA, double[] labB) {
        // NaN compares false with every number, so callers should test with Double.isNaN rather
        // than a threshold.
        return LOADED ? nativeDeltaE2000(labA, labB) : Double.NaN;
    }

    /** 測定値と目標値から .cube テキストを生成する。未ロード時は null。 */
    public static String lutFitCube(double[] measCam, double[] targetLab, int count, int size,
        double smoothness, double prior) {
        // null on fallback; callers must check it before treating the result as .cube text.
        return LOADED ? nativeLutFitCube(measCam, targetLab, count, size, smoothness, prior) : null;
    }

    /** .cube を測定値に当てた時の誤差を評価する。未ロード時は -3。 */
    public static int lutEvalFit(byte[] cube, double[] measRgb, double[] targetLab, int count, double[] out4) {
        // out4 is filled only by the native side; the -3 fallback leaves it untouched.
        return LOADED ? nativeLutEvalFit(cube, measRgb, targetLab, count, out4) : -3;
    }

    /** .cube を指定 RGB 点でサンプリングする。未ロード時は -3。 */
    public static int lutSamplePoints(byte[] cube, double[] rgbList, int count, double[] outLab) {
        return LOADED ? nativeLutSamplePoints(cube, rgbList, count, outLab) : -3;
    }

    /** 3x3 行列と gamma を焼き込んだ .cube を生成する。未ロード時は null。 */
    public static String lutMatrixCube(byte[] srcCube, double[] matrix9, double gamma) {
        return LOADED ? nativeLutMatrixCube(srcCube, matrix9, gamma) : null;
    }

    /** RGB の曲線を焼き込んだ .cube を生成する。未ロード時は null。 */
    public static String lutCurveCube(byte[] srcCube, double[] master, double[] red, double[] green, double[] blue) {
        return LOADED ? nativeLutCurveCube(srcCube, master, red, green, blue) : null;
    }

    /**
     * Resolved against the loaded library when first called; calling one while LOADED is false
     * would throw UnsatisfiedLinkError, which is why each public wrapper checks LOADED first.
     */
    private static native String nativeVersion();
    private static native double nativeLuma(double r, double g, double b);
    private static native double nativeLuminance(double r, double g, double b);
    private static native int nativeLutApply(byte[] cube, int[] argb, int[] sizeOut);
    private static native String nativeDnaMatchCube(byte[] cube, byte[] library, int limit);
    private static native int nativeColorchecker24(double[] out72);
    private static native double nativeDeltaE2000(double[] labA, double[] labB);
    private static native String nativeLutFitCube(double[] measCam, double[] targetLab, int count, int size,
        double smoothness, double prior);
    private static native int nativeLutEvalFit(byte[] cube, double[] measRgb, double[] targetLab, int count, double[] out4);
    private static native int nativeLutSamplePoints(byte[] cube, double[] rgbList, int count, double[] outLab);
    private static native String nativeLutMatrixCube(byte[] srcCube, double[] matrix9, double gamma);
    private static native String nativeLutCurveCube(byte[] srcCube, double[] master, double[] red, double[] green, double[] blue);
    private static native int nativeSealRect(int anchor, int size, double[] outRect);
    /**
     * usePx arrives as the 1 or 0 produced by frameBorder.
     */
    private static native int nativeFrameBorder(int w, int h, int ratePercent, int fixedPx, int usePx, int[] outGeom);
    private static native int nativeFrameRatio(int w, int h, int ratioW, int ratioH, int[] outCrop);
    private static native int nativeFrameClamp(double zoom, int wrapW, int wrapH, int imgW, int imgH, double offX, double offY, double[] outInSrc);
    private static native int nativeBlend(int mode, double[] base, double[] layer, double opacity, double[] outRgba);
    private static native int nativeLongExposurePolar(byte[] rgba, int width, int height, double cx, double cy, double strength, int samples);
    private static native int nativeFlashFalloff(byte[] rgba, int width, int height, double cx, double cy, double strength, double radius);
    private static native int nativeLetterboxCompose(byte[] rgba, int width, int height, double bar, int border);
    private static native int nativeRenderDocument(byte[] docJson,
                                                   int maxWidth,
                                                   int maxHeight,
                                                   int[] assetIds,
                                                   byte[][] assetRgba,
                                                   int[] assetWidth,
                                                   int[] assetHeight,
                                                   byte[][] lutIds,
                                                   byte[][] lutTexts,
                                                   short[] outRgba16);
    private static native byte[] nativePng16Encode(short[] rgba16, int width, int height);
    private static native int nativeSignaturePlace(double frameW, double frameH, double markW, double markH,
                                                   int anchor, double marginFrac, double offXFrac, double offYFrac,
                                                   double sizePct, double[] outGeom);
    private static native int nativeGrain(long seed, double strength, double size, double chroma,
                                          int pxX, int pxY, double[] outRgb);
    private static native int nativePassportValidate(byte[] contentJson, double[] outBand);
    private static native int nativePassportVerify(byte[] certJson);
}
