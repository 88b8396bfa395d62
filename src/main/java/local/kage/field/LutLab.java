/*
 * Builds a colour probe sheet of the 24 chart colours followed by a 10x10x10 RGB grid, reads back
 * a rendered copy of that sheet, and hands the input/target pairs to the native core to fit a 3D
 * cube LUT. The same core then measures the fit and layers matrix and tone-curve adjustments onto
 * the cube text. Data moves from probeInputs through probeBitmap or probeDataUrl to an outside
 * render, then through sampleTargets, fit and report. The 1024-entry order of probeInputs is the
 * contract that ties these together: sheet cell i, target triple i and input triple i all describe
 * the same colour. Cube LUTs travel as text and are turned into UTF-8 bytes before each native
 * call. The chart colours are cached once under the class lock, and selfCheck runs the whole chain
 * plus several catalog checks, recording the first failure in the single static lastError slot.
 */
package local.kage.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Core helpers for the LUT Lab: probe sheet generation, target sampling, fitting,
 *  verification and cube composition. */
public final class LutLab {
    /**
     * The sheet is COLS x ROWS = 1681 cells of CELL pixels, so 41 * 20 = 820 = CANVAS. Only the
     * first 1024 cells carry colours: the 24 CHART patches plus GRID cubed = 1000 grid points.
     */
    public static final int CHART = 24, GRID = 10, CUSTOM_MATRIX = 5, COLS = 41, ROWS = 41, CELL = 20, CANVAS = 820;
    /**
     * Indexed in the same order as chartColors, so CHART_NAMES[i] labels chart patch i in report.
     */
    public static final String[] CHART_NAMES = {
        "dark skin", "light skin", "blue sky", "foliage", "blue flower", "bluish green",
        "orange", "purplish blue", "moderate red", "purple", "yellow green", "orange yellow",
        "blue", "green", "red", "yellow", "magenta", "cyan", "white 9.5", "neutral 8",
        "neutral 6.5", "neutral 5", "neutral 3.5", "black 2"
    };
    public static final String[] MATRIX_NAMES = {"IDENTITY", "WARM", "COOL", "SEPIA", "MONO", "CUSTOM"};
    /**
     * Each row is a flattened 3x3 matrix. There are five rows against six MATRIX_NAMES because
     * CUSTOM is handled separately in matrixValues. In the MONO row all three rows are identical,
     * so every output channel gets the same weighted sum, and selfCheck relies on that to expect a
     * neutral result.
     */
    public static final double[][] MATRIX_VALUES = {
        {1,0,0, 0,1,0, 0,0,1},
        {1.06,0.02,0, 0.01,1,0, 0,0,0.94},
        {0.94,0,0.02, 0,1,0.01, 0.01,0.02,1.07},
        {.393,.769,.189, .349,.686,.168, .272,.534,.131},
        {.2126,.7152,.0722, .2126,.7152,.0722, .2126,.7152,.0722}
    };

    /**
     * One chart patch in a Report, pairing the sampled target with the cube's output for the same
     * input, plus their CIEDE2000 difference.
     */
    public static final class Patch {
        public final int id;
        public final String name;
        public final double[] target, fitted;
        public final double de2000;
        Patch(int id, String name, double[] target, double[] fitted, double de2000) {
            this.id = id; this.name = name; this.target = target; this.fitted = fitted; this.de2000 = de2000;
        }
    }

    /**
     * Fit statistics from the native evaluation. fittedSize is the size passed to report, not a
     * value parsed from the cube. patches is empty unless the chart was requested and the full
     * 1024-pair probe was used.
     */
    public static final class Report {
        public final double meanDE2000, maxDE2000, meanDE76, maxDE76;
        public final int fittedSize, pairs;
        public final List<Patch> patches;
        Report(double meanDE2000, double maxDE2000, double meanDE76, double maxDE76,
               int fittedSize, int pairs, List<Patch> patches) {
            this.meanDE2000 = meanDE2000; this.maxDE2000 = maxDE2000;
            this.meanDE76 = meanDE76; this.maxDE76 = maxDE76;
            this.fittedSize = fittedSize; this.pairs = pairs; this.patches = patches;
        }
    }

    /** One row of a fit comparison; {@code cubeText} holds the row's fitted cube. */
    public static final class CompareRow {
        public final String id, name, group, cubeText;
        public final double meanDE2000, maxDE2000;
        public CompareRow(String id, String name, String group, String cubeText,
                          double meanDE2000, double maxDE2000) {
            this.id = id; this.name = name; this.group = group; this.cubeText = cubeText;
            this.meanDE2000 = meanDE2000; this.maxDE2000 = maxDE2000;
        }
    }

    /**
     * Guarded by the LutLab.class lock. The same array instance is handed to every caller.
     */
    private static double[][] cachedChart;
    /**
     * Overwritten at the start of each selfCheck run, so it only describes the most recent run.
     */
    public static String lastError = "";

    private LutLab() {}

    /** The 24 ColorChecker patch colors (cached), or null if the core does not supply them. */
    public static double[][] chartColors() {
        synchronized (LutLab.class) {
            // A failed core lookup is not cached, so the next call asks the core again.
            if (cachedChart != null) return cachedChart;
            double[] flat = new double[72];
            // The core must report exactly 24 patches; its flat 72-value buffer is then split into
            // RGB triples.
            if (KageCore.colorchecker24(flat) != CHART) return null;
            double[][] out = new double[CHART][3];
            for (int i = 0; i < CHART; i++) {
                out[i][0] = flat[i * 3];
                out[i][1] = flat[i * 3 + 1];
                out[i][2] = flat[i * 3 + 2];
            }
            return cachedChart = out;
        }
    }

    /** The probe's input colors in [0,1]: the 24 chart patches followed by a 10x10x10
     *  grid, 3072 values. */
    public static double[] probeInputs() {
        double[][] chart = chartColors();
        if (chart == null) return null;
        double[] out = new double[3072];
        // The first 72 values are the chart patches; the remaining 3000 are grid points.
        int k = 0;
        for (int i = 0; i < CHART; i++) {
            out[k++] = chart[i][0]; out[k++] = chart[i][1]; out[k++] = chart[i][2];
        }
        // r varies fastest, then g, then b, so grid point (r, g, b) lands in cell 24 + r + 10g +
        // 100b. For example, (1, 0, 0) is cell 25 with input (1/9, 0, 0).
        for (int b = 0; b < GRID; b++)
            for (int g = 0; g < GRID; g++)
                for (int r = 0; r < GRID; r++) {
                    out[k++] = r / 9.0; out[k++] = g / 9.0; out[k++] = b / 9.0;
                }
        return out;
    }

    public static Bitmap probeBitmap() {
        double[] inputs = probeInputs();
        if (inputs == null) return null;
        int[] px = new int[CANVAS * CANVAS];
        // Cells are laid out left to right, then top to bottom. Cell 41, for example, starts at x
        // 0, y 20.
        for (int cell = 0; cell < COLS * ROWS; cell++) {
            int c;
            if (cell < 1024) {
                // Inputs are clamped to [0,1] and rounded to 8 bits, so 1/9 becomes round(28.33) =
                // 28. The sheet therefore shows slightly quantised versions of the exact inputs
                // that probeInputs still returns.
                int r = (int) Math.round(Math.min(1, Math.max(0, inputs[cell * 3])) * 255);
                int g = (int) Math.round(Math.min(1, Math.max(0, inputs[cell * 3 + 1])) * 255);
                int b = (int) Math.round(Math.min(1, Math.max(0, inputs[cell * 3 + 2])) * 255);
                c = 0xff000000 | (r << 16) | (g << 8) | b;
            } else {
                // The 657 cells after the probe stay opaque black and are never sampled.
                c = 0xff000000;
            }
            int cx = (cell % COLS) * CELL, cy = (cell / COLS) * CELL;
            for (int y = cy; y < cy + CELL; y++)
                Arrays.fill(px, y * CANVAS + cx, y * CANVAS + cx + CELL, c);
        }
        return Bitmap.createBitmap(px, CANVAS, CANVAS, Bitmap.Config.ARGB_8888);
    }

    public static String probeDataUrl() {
        Bitmap bmp = probeBitmap();
        if (bmp == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. The bitmap is recycled once
        // compressed, because only the encoded bytes are needed afterwards.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        bmp.recycle();
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Samples the interior of each probe cell (rim trimmed) from a 16-bit RGBA render
     *  and returns the per-channel median in [0,1]. */
    public static double[] sampleTargets(short[] rgba16, int canvas) {
        // The layout only works for the fixed 820-pixel sheet with four shorts per pixel. Anything
        // else yields null rather than a misaligned read.
        if (rgba16 == null || canvas != CANVAS || rgba16.length < canvas * canvas * 4) return null;
        // Skipping 4 pixels on each side keeps filtering or blur from neighbouring cells out of
        // the samples, leaving a 12x12 interior of 144 values per channel.
        int trim = 4;
        int side = CELL - 2 * trim;
        // These buffers are reused for every cell. k refills all 144 slots each time, so no values
        // carry over between cells.
        double[] rv = new double[side * side], gv = new double[side * side], bv = new double[side * side];
        double[] out = new double[3072];
        for (int cell = 0; cell < 1024; cell++) {
            int cx = (cell % COLS) * CELL, cy = (cell / COLS) * CELL, k = 0;
            for (int y = cy + trim; y < cy + CELL - trim; y++)
                for (int x = cx + trim; x < cx + CELL - trim; x++) {
                    int i = (y * canvas + x) * 4;
                    // Masking with 0xffff reads the signed short as an unsigned 16-bit value. The
                    // fourth (alpha) component is never read.
                    rv[k] = (rgba16[i] & 0xffff) / 65535.0;
                    gv[k] = (rgba16[i + 1] & 0xffff) / 65535.0;
                    bv[k] = (rgba16[i + 2] & 0xffff) / 65535.0;
                    k++;
                }
            // Sorting each channel independently gives a per-channel median that ignores outlier
            // pixels. Index 72 of 144 is the upper of the two middle values.
            Arrays.sort(rv); Arrays.sort(gv); Arrays.sort(bv);
            out[cell * 3] = rv[side * side / 2];
            out[cell * 3 + 1] = gv[side * side / 2];
            out[cell * 3 + 2] = bv[side * side / 2];
        }
        return out;
    }

    public static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The cube comes back as text. selfCheck treats null as failure and checks that the text
     * starts with the LUT_3D_SIZE header.
     */
    public static String fit(double[] inputs, double[] targets, int pairs,
                             int size, double smoothness, double prior) {
        return KageCore.lutFitCube(inputs, targets, pairs, size, smoothness, prior);
    }

    /** Evaluates the fitted cube through the native core; with the full probe, also
     *  reports the 24 chart patches. */
    public static Report report(String cubeText, double[] inputs, double[] targets, int pairs,
                                int size, double smoothness, boolean includeChart) {
        // Any missing array or a non-positive pair count returns null before touching the core.
        if (cubeText == null || inputs == null || targets == null || pairs <= 0) return null;
        byte[] cube = utf8(cubeText);
        double[] stats = new double[4];
        // The core must return 0 here. stats is filled, in order, with mean and max CIEDE2000,
        // then mean and max CIE76.
        if (KageCore.lutEvalFit(cube, inputs, targets, pairs, stats) != 0) return null;
        double[] outs = new double[pairs * 3];
        // Runs the same inputs through the cube to get each fitted output, which the chart patches
        // compare with their targets.
        if (KageCore.lutSamplePoints(cube, inputs, pairs, outs) != 0) return null;
        List<Patch> patches = new ArrayList<>();
        // The chart patches occupy pairs 0 to 23 only in the full probe order, so other pair
        // counts skip them.
        if (includeChart && pairs == 1024) {
            for (int i = 0; i < CHART; i++) {
                double[] tgt = {targets[i * 3], targets[i * 3 + 1], targets[i * 3 + 2]};
                double[] fit = {outs[i * 3], outs[i * 3 + 1], outs[i * 3 + 2]};
                patches.add(new Patch(i, CHART_NAMES[i], tgt, fit, KageCore.deltaE2000(fit, tgt)));
            }
        }
        return new Report(stats[0], stats[1], stats[2], stats[3], size, pairs, patches);
    }

    public static double[] defaultMatrix() { return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}; }

    public static double[] matrixValues(int preset, double[] custom) {
        // CUSTOM returns the caller's own array when it has at least 9 values. Otherwise it falls
        // back to identity.
        if (preset == CUSTOM_MATRIX) return custom == null || custom.length < 9 ? defaultMatrix() : custom;
        // Out-of-range presets are clamped: 7 selects MONO (row 4) and -1 selects IDENTITY.
        return MATRIX_VALUES[Math.max(0, Math.min(MATRIX_VALUES.length - 1, preset))];
    }

    public static String matrixCube(String cubeText, double[] matrix9, double gamma) {
        if (cubeText == null) return null;
        return KageCore.lutMatrixCube(utf8(cubeText), matrix9, gamma);
    }

    public static String presetName(int preset) {
        // Clamps across all six names, so 5 maps to CUSTOM and larger values also map to CUSTOM.
        return MATRIX_NAMES[Math.max(0, Math.min(MATRIX_NAMES.length - 1, preset))];
    }

    public static double[] defaultCurve() { return new double[]{0, 0, 1, 1}; }

    /**
     * pts holds flattened (x, y) pairs. The curve counts as identity when every pair lies on y = x
     * within 1e-9. null or empty counts as identity, and a trailing odd value is ignored.
     */
    public static boolean isIdentityCurve(double[] pts) {
        if (pts == null) return true;
        for (int i = 0; i + 1 < pts.length; i += 2)
            if (Math.abs(pts[i] - pts[i + 1]) > 1e-9) return false;
        return true;
    }

    /** Composes master and per-channel curves after the cube, through the native core. */
    public static String curveCube(String cubeText, double[] master,
                                   double[] red, double[] green, double[] blue) {
        if (cubeText == null) return null;
        return KageCore.lutCurveCube(utf8(cubeText), master, red, green, blue);
    }

    /** The LUT_3D_SIZE declared in a cube's header without a full parse, or -1 for
     *  anything else (no usable header, a 1D LUT, unparseable). */
    public static int cubeSize(String cubeText) {
        // Lines are scanned in order and the first decisive header wins. A LUT_3D_SIZE with a
        // missing value or a size below 2 is skipped and the scan continues, while a non-numeric
        // size stops with -1. trim also removes a trailing carriage return, so CRLF text parses:
        // "LUT_3D_SIZE 33\r" gives 33.
        if (cubeText == null) return -1;
        for (String raw : cubeText.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("LUT_1D_SIZE")) return -1; // 1D cubes are refused outright
            if (line.startsWith("LUT_3D_SIZE")) {
                String[] parts = line.split("[ \t]+");
                if (parts.length >= 2) {
                    int n;
                    try { n = Integer.parseInt(parts[1].trim()); }
                    catch (NumberFormatException ignore) { return -1; }
                    if (n >= 2) return n;
                }
            }
        }
        return -1; // no usable header
    }

    /** Monotone cubic evaluation (Fritsch-Carlson slopes), clamped to [0,1] in and out. */
    public static double curveEval(double[] pts, double x) {
        // Fewer than one point acts as the identity curve, and a single point gives a constant
        // output.
        if (pts == null || pts.length < 2) return clamp01(x);
        int n = pts.length / 2;
        if (n == 1) return clamp01(pts[1]);
        // The points are copied before sorting, so the caller's array keeps its order.
        double[] px = new double[n], py = new double[n];
        for (int i = 0; i < n; i++) { px[i] = pts[i * 2]; py[i] = pts[i * 2 + 1]; }
        for (int i = 1; i < n; i++) { // insertion sort by x
            double kx = px[i], ky = py[i];
            int j = i - 1;
            while (j >= 0 && px[j] > kx) { px[j + 1] = px[j]; py[j + 1] = py[j]; j--; }
            px[j + 1] = kx; py[j + 1] = ky;
        }
        x = clamp01(x);
        // Outside the outermost points the curve is flat at the end y values rather than
        // extrapolated.
        if (x <= px[0]) return clamp01(py[0]);
        if (x >= px[n - 1]) return clamp01(py[n - 1]);
        double[] h = new double[n - 1], d = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            // The gap is floored at 1e-12 so two points with the same x cannot cause a division by
            // zero.
            h[i] = Math.max(1e-12, px[i + 1] - px[i]);
            d[i] = (py[i + 1] - py[i]) / h[i];
        }
        double[] m = new double[n];
        // With two points both slopes equal the secant, so the Hermite form is exactly linear. For
        // {0,0,1,1}, x = 0.3 gives 0.147 + 0.216 - 0.063 = 0.3.
        if (n == 2) {
            m[0] = d[0]; m[1] = d[0];
        } else {
            for (int i = 1; i < n - 1; i++) {
                // A sign change or a flat neighbour means a local extremum, and a zero slope there
                // keeps the curve from overshooting. Otherwise the weighted harmonic mean of the
                // two secants keeps each segment monotone.
                if (d[i - 1] * d[i] <= 0.0) { m[i] = 0.0; continue; }
                double w1 = 2.0 * h[i] + h[i - 1], w2 = h[i] + 2.0 * h[i - 1];
                m[i] = (w1 + w2) / (w1 / d[i - 1] + w2 / d[i]);
            }
            m[0] = endSlope(h[0], h[1], d[0], d[1]);
            // With three points this uses h[1] with h[0], so the end slope still sees both
            // segments.
            m[n - 1] = endSlope(h[n - 2], h[n - 3], d[n - 2], d[n - 3]);
        }
        int i = 0;
        while (i < n - 2 && x > px[i + 1]) i++;
        double hi = h[i], t = (x - px[i]) / hi;
        double t2 = t * t, t3 = t2 * t;
        // Cubic Hermite basis on t in [0,1]: at t = 0 it gives py[i] and at t = 1 it gives
        // py[i+1], so the curve passes through every point.
        double y = py[i] * (2 * t3 - 3 * t2 + 1) + hi * m[i] * (t3 - 2 * t2 + t)
            + py[i + 1] * (-2 * t3 + 3 * t2) + hi * m[i + 1] * (t3 - t2);
        return clamp01(y);
    }

    // Shape-preserving one-sided endpoint slope (Fritsch's scheme).
    private static double endSlope(double h0, double h1, double d0, double d1) {
        // This is the three-point end estimate. It is zeroed when its sign disagrees with the
        // first secant, and capped at three times that secant when the data turns.
        double s = ((2.0 * h0 + h1) * d0 - h0 * d1) / (h0 + h1);
        if (s * d0 < 0.0) return 0.0;
        if (d0 * d1 < 0.0 && Math.abs(s) > 3.0 * Math.abs(d0)) return 3.0 * d0;
        return s;
    }

    private static double clamp01(double v) { return Math.min(1, Math.max(0, v)); }

    /** Resamples an image to side x side and returns its pixels as RGB triples in [0,1]. */
    public static double[] sampleGridBitmap(Bitmap img, int side) {
        if (img == null || side <= 0) return null;
        Bitmap small = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(small);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The whole image is stretched to a square with bitmap filtering, so the aspect ratio is
        // not kept and each output pixel averages a region of the source.
        c.drawBitmap(img, null, new Rect(0, 0, side, side), p);
        int[] px = new int[side * side];
        small.getPixels(px, 0, side, 0, 0, side, side);
        small.recycle();
        double[] out = new double[side * side * 3];
        for (int i = 0; i < px.length; i++) {
            // Output is row-major RGB. Alpha is dropped, so transparent pixels contribute whatever
            // colour bits they hold.
            out[i * 3] = ((px[i] >> 16) & 0xff) / 255.0;
            out[i * 3 + 1] = ((px[i] >> 8) & 0xff) / 255.0;
            out[i * 3 + 2] = (px[i] & 0xff) / 255.0;
        }
        return out;
    }

    /**
     * Each channel is clamped and rounded to 8 bits, so {1, 0.5, 0} becomes "#ff8000" (127.5
     * rounds to 128). Locale.US keeps the digits ASCII.
     */
    public static String hex(double[] rgb) {
        return String.format(Locale.US, "#%02x%02x%02x",
            (int) Math.round(Math.min(1, Math.max(0, rgb[0])) * 255),
            (int) Math.round(Math.min(1, Math.max(0, rgb[1])) * 255),
            (int) Math.round(Math.min(1, Math.max(0, rgb[2])) * 255));
    }

    /** End-to-end self-test: the probe sheet is rendered through a recipe, fitted and
     *  verified, then matrix, gamma, curve, cube-size, catalog and material-extraction
     *  checks run. The reason for a failure is left in {@link #lastError}. */
    public static boolean selfCheck(Context ctx) {
        // Each step either returns true at the end or records a short reason and returns false at
        // the first failure.
        lastError = "";
        if (!KageCore.available()) { lastError = "core unavailable"; return false; }
        try {
            if (chartColors() == null) { lastError = "colorchecker 24"; return false; }
            RecipeLibrary.Manifest manifest = RecipeLibrary.load(ctx);
            // Prefers the "winter-cold" recipe and otherwise falls back to the first recipe in the
            // manifest.
            RecipeLibrary.Recipe recipe = manifest == null ? null : manifest.byId("winter-cold");
            if (recipe == null && manifest != null && !manifest.recipes.isEmpty())
                recipe = manifest.recipes.get(0);
            if (recipe == null) { lastError = "recipe manifest"; return false; }

            String probeUrl = probeDataUrl();
            if (probeUrl == null) { lastError = "probe image"; return false; }
            ProjectRender.Rendered rendered = ProjectRender.render(ctx,
                RecipeLibrary.projectJson(recipe, probeUrl, 1.0f, true));
            double[] inputs = probeInputs();
            double[] targets = sampleTargets(rendered.rgba16, CANVAS);
            if (targets == null) { lastError = "probe sampling"; return false; }

            // Fits a 17-point cube. The header check confirms that the core honoured the requested
            // size.
            String cube = fit(inputs, targets, 1024, 17, 0.05, 0.001);
            if (cube == null || !cube.startsWith("LUT_3D_SIZE 17")) { lastError = "fit failed"; return false; }
            // A mean CIEDE2000 above 6, or a non-finite mean, counts as a poor fit.
            Report report = report(cube, inputs, targets, 1024, 17, 0.05, true);
            if (report == null || report.patches.size() != CHART
                || !Double.isFinite(report.meanDE2000) || report.meanDE2000 > 6.0) {
                lastError = report == null ? "report"
                    : String.format(Locale.US, "fit too far %.2f", report.meanDE2000);
                return false;
            }
            // Don't mistake the identity cube for a fit.
            double moved = 0.0;
            // For each chart patch this takes the largest channel change between input and fitted
            // output. An average below 0.005 means the cube barely alters colours.
            for (Patch patch : report.patches) {
                int i = patch.id * 3;
                moved += Math.max(Math.abs(patch.fitted[0] - inputs[i]),
                    Math.max(Math.abs(patch.fitted[1] - inputs[i + 1]), Math.abs(patch.fitted[2] - inputs[i + 2])));
            }
            if (moved / CHART < 0.005) { lastError = "fit close to identity"; return false; }

            String mono = matrixCube(cube, MATRIX_VALUES[4], 1.0);
            if (mono == null) { lastError = "matrix mono"; return false; }
            double[] probe = {0.2, 0.4, 0.6}, out = new double[3];
            // Mono output must be neutral: the three channels of (0.2, 0.4, 0.6) may differ by at
            // most 1e-4.
            if (KageCore.lutSamplePoints(utf8(mono), probe, 1, out) != 0
                || Math.abs(out[0] - out[1]) > 1e-4 || Math.abs(out[1] - out[2]) > 1e-4)
                { lastError = "mono not neutral"; return false; }

            // Gamma 2 may not brighten mid-grey by 0.02 or more compared with gamma 1.
            String gammaOne = matrixCube(cube, MATRIX_VALUES[0], 1.0);
            String gammaTwo = matrixCube(cube, MATRIX_VALUES[0], 2.0);
            double[] grey = {0.5, 0.5, 0.5}, oneOut = new double[3], twoOut = new double[3];
            // Only the green channel of mid-grey is compared between gamma 1 and gamma 2.
            if (gammaOne == null || gammaTwo == null
                || KageCore.lutSamplePoints(utf8(gammaOne), grey, 1, oneOut) != 0
                || KageCore.lutSamplePoints(utf8(gammaTwo), grey, 1, twoOut) != 0
                || !(twoOut[1] < oneOut[1] + 0.02)) { lastError = "gamma 2 not darker"; return false; }

            // ---- Curves composition: identity is a true no-op, a lift brightens ----
            double[] identity = defaultCurve();
            // The lift curve maps 0.5 to 0.62 while fixing the ends, so mid-tones should rise.
            double[] lifted = {0.0, 0.0, 0.5, 0.62, 1.0, 1.0};
            String same = curveCube(cube, identity, null, null, null);
            String brighter = curveCube(cube, lifted, null, null, null);
            double[] sampleIn = {0.3, 0.45, 0.6};
            double[] base = new double[3], sameOut = new double[3], upOut = new double[3];
            if (same == null || brighter == null
                || KageCore.lutSamplePoints(utf8(cube), sampleIn, 1, base) != 0
                || KageCore.lutSamplePoints(utf8(same), sampleIn, 1, sameOut) != 0
                || KageCore.lutSamplePoints(utf8(brighter), sampleIn, 1, upOut) != 0)
                { lastError = "curve compose"; return false; }
            double noOp = 0.0;
            boolean lifts = false;
            for (int i = 0; i < 3; i++) {
                // The identity curve may move no channel by more than 1e-4, and at least one
                // channel of the lift must rise by more than 0.002.
                noOp = Math.max(noOp, Math.abs(base[i] - sameOut[i]));
                if (upOut[i] > base[i] + 0.002) lifts = true;
            }
            if (noOp > 1e-4) { lastError = "identity curve moved cube"; return false; }
            if (!lifts) { lastError = "lift curve did not brighten"; return false; }

            // ---- cubeSize parse ----
            if (cubeSize("LUT_3D_SIZE 33\n") != 33 || cubeSize("LUT_1D_SIZE 64\n") != -1)
                { lastError = "cubeSize parse"; return false; }

            // ---- Look catalog: manifest present and swatches of the first cube ----
            LookCatalog.Manifest looks = LookCatalog.load(ctx);
            // The catalog needs at least 39 looks and at least one brand. The first look's cube
            // must then produce exactly 24 swatch values.
            if (looks == null || looks.luts.size() < 39 || looks.brands.isEmpty())
                { lastError = "look catalog"; return false; }
            double[] patches = LookCatalog.swatches(LookCatalog.cubeText(ctx, looks.luts.get(0)));
            if (patches == null || patches.length != 24)
                { lastError = "look swatches"; return false; }

            // ---- Passport catalog: every built-in entry must read and validate ----
            List<PassportCatalog.Item> passports = PassportCatalog.load(ctx);
            // Every built-in passport must load as text and validate with return code 0. The
            // failing item's id is kept in the error.
            if (passports == null || passports.size() < 3) { lastError = "passport catalog"; return false; }
            for (PassportCatalog.Item item : passports) {
                String text = PassportCatalog.text(ctx, item);
                if (text == null || PassportEngine.read(utf8(text)).validateRc != 0)
                    { lastError = "passport invalid " + item.id; return false; }
            }

            // ---- Signature catalog, then material extraction on a synthetic image ----
            SignatureAssets.Manifest signatures = SignatureAssets.load(ctx);
            if (signatures == null || signatures.signatures.size() < 15)
                { lastError = "signature catalog"; return false; }
            // A 20x20 light-grey image with an opaque red square spanning pixels 7 to 12.
            // Extraction should make the corner transparent and keep the centre opaque with red
            // above 180.
            Bitmap jpg = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            for (int sy = 0; sy < 20; sy++)
                for (int sx = 0; sx < 20; sx++)
                    jpg.setPixel(sx, sy, (sx >= 7 && sx <= 12 && sy >= 7 && sy <= 12) ? 0xffe02020 : 0xfff0f0f0);
            Bitmap extracted = MaterialExtractor.extract(jpg, new RectF(0, 0, 20, 20), true, 30);
            boolean ok = extracted != null && extracted.getWidth() == 20
                && (extracted.getPixel(0, 0) >>> 24) == 0 && (extracted.getPixel(10, 10) >>> 24) == 255
                && ((extracted.getPixel(10, 10) >> 16) & 0xff) > 180;
            if (extracted != null) extracted.recycle();
            jpg.recycle();
            if (!ok) { lastError = "material extract"; return false; }
            return true;
        } catch (Exception e) {
            // Any exception becomes the failure reason, made of its message (or its string form
            // when there is no message) and the top stack frame.
            StackTraceElement[] st = e.getStackTrace();
            lastError = (e.getMessage() == null ? e.toString() : e.getMessage())
                + (st.length > 0 ? " @ " + st[0] : "");
            return false;
        }
    }
}
