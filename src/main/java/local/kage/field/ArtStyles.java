/*
 * Turns an Android Bitmap into a stylised copy using one of 22 pixel filters, chosen by a string
 * id. `apply` first scales the source down so its long side is at most 560 pixels, reads it into a
 * packed ARGB int array, and passes that array to the chosen filter along with the width and
 * height. The filter returns a new array of the same size, and `apply` then puts back each pixel's
 * source alpha and scales the result up to the original size. The filters share a few helpers:
 * luminance, clamped packing, box blur, Sobel edges, saturation, Kuwahara smoothing and clamped
 * sampling. Their patterns come from sine functions of position, so a given input always gives the
 * same output.
 */
package local.kage.field;

import android.graphics.Bitmap;

/**
 * 本机艺术风格图像处理：长边缩至不超过 560px 处理，再双线性上采样回原尺寸。
 * 纯算法，无网络、无依赖。
 */
public final class ArtStyles {

    /**
     * Every entry here is also a case label in `apply`'s switch, and IDS[i] is paired with
     * NAMES[i], so both arrays must keep the same order and length (22 each).
     */
    public static final String[] IDS = {
            "oil", "swirl", "neon-curtain", "ir-bloom", "thermal-spectrum", "thermal-rim",
            "brush-smear", "pastel-city", "energy-aura", "orb-scatter", "spectrum-split",
            "dreamscape", "starfield", "watercolor", "pencil", "halftone", "stained-glass",
            "glitch-scan", "mosaic", "relief", "kaleido", "ripple"
    };

    /**
     * Display labels looked up by `name()` through the index of the matching entry in IDS.
     */
    public static final String[] NAMES = {
            "油画 Oil", "油画旋涡 Swirl", "霓虹光幕 Neon", "红外泛光 IR", "热成像谱 Thermal",
            "热感轮廓 Rim", "笔触拖影 Smear", "粉彩街景 Pastel", "能量光晕 Aura", "光球散射 Orbs",
            "光谱分裂 Prism", "梦核彩原 Dream", "星芒星尘 Star", "水彩 Watercolor",
            "素描线稿 Pencil", "半调版画 Halftone", "彩绘玻璃 Glass", "故障扫描 Glitch",
            "马赛克 Mosaic", "浮雕 Relief", "万花筒 Kaleido", "波纹 Ripple"
    };

    /** 处理长边上限。 */
    private static final int MAX = 560;

    private static final int[] PASTEL = {-15852742, -14794870, -12878890, -7550734, -7192, -18487, -33634, -1030790,
            -15069160};

    private ArtStyles() {}

    /**
     * Linear search over IDS. An unknown id is returned unchanged, and so is null, because
     * `equals(null)` is false for every entry.
     */
    public static String name(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i];
        return id;
    }

    /** 生成指定风格的新位图；id 为 null 或未知 id 时返回副本。 */
    public static Bitmap apply(Bitmap src, String id) {
        // A null or recycled source yields null rather than a copy.
        if (src == null || src.isRecycled()) return null;
        int sw = src.getWidth(), sh = src.getHeight();
        // 长边超过上限时先缩小再处理
        float s = Math.min(1f, (float) MAX / Math.max(sw, sh));
        // The floor of 1 keeps extreme aspect ratios from rounding to zero. For example, 5600x4
        // gives s = 0.1, and the short side round(0.4) = 0 becomes 1.
        int w = Math.max(1, Math.round(sw * s)), h = Math.max(1, Math.round(sh * s));
        // When no shrink is needed, `work` is the caller's bitmap itself. That is why the recycle
        // below is guarded by `work != src`: it frees only the temporary scaled copy, after its
        // pixels have been read.
        Bitmap work = (s < 1f) ? Bitmap.createScaledBitmap(src, w, h, true) : src;
        int[] px = new int[w * h];
        work.getPixels(px, 0, w, 0, 0, w, h);
        if (work != src) work.recycle();
        int[] out;
        // A switch on a null String throws NullPointerException, so null is mapped to the empty
        // string, which matches no case and falls through to default.
        switch (id == null ? "" : id) {
            case "oil":              out = oil(px, w, h, 12, 0); break;
            case "swirl":            out = swirlOil(px, w, h); break;
            case "neon-curtain":     out = neonCurtain(px, w, h); break;
            case "ir-bloom":         out = irBloom(px, w, h); break;
            case "thermal-spectrum": out = thermal(px, w, h, 0.55f); break;
            case "thermal-rim":      out = thermalRim(px, w, h); break;
            case "brush-smear":      out = brushSmear(px, w, h); break;
            case "pastel-city":      out = pastelCity(px, w, h); break;
            case "energy-aura":      out = energyAura(px, w, h); break;
            case "orb-scatter":      out = orbScatter(px, w, h); break;
            case "spectrum-split":   out = spectrumSplit(px, w, h); break;
            case "dreamscape":       out = dreamscape(px, w, h); break;
            case "starfield":        out = starfield(px, w, h); break;
            case "watercolor":       out = watercolor(px, w, h); break;
            case "pencil":           out = pencil(px, w, h); break;
            case "halftone":         out = halftone(px, w, h); break;
            case "stained-glass":    out = stainedGlass(px, w, h); break;
            case "glitch-scan":      out = glitchScan(px, w, h); break;
            case "mosaic":           out = mosaic(px, w, h); break;
            case "relief":           out = relief(px, w, h); break;
            case "kaleido":          out = kaleido(px, w, h); break;
            case "ripple":           out = ripple(px, w, h); break;
            // The default copy is made from the full-size source, so unknown ids skip both the
            // filter and the rescale.
            default:                 return src.copy(Bitmap.Config.ARGB_8888, false);
        }
        // 恢复原 alpha
        for (int i = 0; i < out.length; i++) out[i] = (out[i] & 0x00FFFFFF) | (px[i] & 0xFF000000);
        // Filters pack pixels with `rgb()`, which forces opaque alpha. The loop above overwrites
        // that alpha with the source alpha at the same index, even for filters that move colour
        // around.
        Bitmap res = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
        // The dimensions differ only when the image was shrunk. The small result is then upscaled
        // with filtering and recycled once the upscaled copy exists.
        if (w != sw || h != sh) {
            Bitmap up = Bitmap.createScaledBitmap(res, sw, sh, true); // 双线性上采样回原尺寸
            res.recycle();
            res = up;
        }
        return res;
    }

    /* ---------------- 公用小工具 ---------------- */

    private static double lum(int p) {
        // Rec. 709 luma weights, normalised to 0..1; alpha is ignored. For example, pure white
        // gives 1.0 and pure green 0.7152.
        return (((p >> 16) & 0xFF) * 0.2126 + ((p >> 8) & 0xFF) * 0.7152 + (p & 0xFF) * 0.0722) / 255.0;
    }

    private static int clamp(int v) { return v < 0 ? 0 : Math.min(255, v); }

    /**
     * Rounds, clamps each channel to 0..255 and forces alpha to 0xFF, so callers may pass
     * out-of-range sums freely. For example, rgb(300, -5, 127.6) packs 255, 0, 128.
     */
    private static int rgb(double r, double g, double b) {
        return 0xFF000000 | (clamp((int) Math.round(r)) << 16) | (clamp((int) Math.round(g)) << 8)
                | clamp((int) Math.round(b));
    }

    private static int[] clonePixels(int[] px) { return px.clone(); }

    /** 可分离盒式模糊（RGB；需要柔化 alpha 时 blurAlpha=true）。 */
    private static int[] boxBlur(int[] src, int w, int h, int r, boolean blurAlpha) {
        // The radius is kept between 1 and a third of the short side. For example, r = 7 on a
        // 560x420 image stays 7, but on a 20x9 image it drops to 3.
        r = Math.max(1, Math.min(r, Math.min(w, h) / 3));
        int[] tmp = new int[src.length], out = new int[src.length];
        // The divisor counts only the taps inside the image, so pixels within r of an edge
        // average their own neighbours and keep their brightness.
        // 分离 R/G/B/A 四平面，复用同一段卷积
        int[] ar = new int[w * h], ag = new int[w * h], ab = new int[w * h], aa = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int p = src[i];
            ar[i] = (p >> 16) & 0xFF; ag[i] = (p >> 8) & 0xFF; ab[i] = p & 0xFF; aa[i] = (p >>> 24) & 0xFF;
        }
        // The alpha plane is blurred only on request. Otherwise the output loop copies each
        // pixel's source alpha unchanged.
        int[][] chans = blurAlpha ? new int[][]{ar, ag, ab, aa} : new int[][]{ar, ag, ab};
        for (int[] ch : chans) {
            // 水平
            for (int y = 0; y < h; y++) {
                // Primes the running sum with the window centred on x = 0, skipping taps left of
                // the image.
                long sum = 0;
                for (int x = -r; x <= r; x++) if (x >= 0 && x < w) sum += ch[y * w + x];
                for (int x = 0; x < w; x++) {
                    // Sliding window: store the current average, then add the sample entering at
                    // x+r+1 and drop the one leaving at x-r, ready for the next x. Each row costs
                    // O(w) whatever the radius.
                    tmp[y * w + x] = (int) (sum / (Math.min(w - 1, x + r) - Math.max(0, x - r) + 1));
                    int add = x + r + 1, sub = x - r;
                    if (add < w) sum += ch[y * w + add];
                    if (sub >= 0) sum -= ch[y * w + sub];
                }
            }
            // 垂直
            for (int x = 0; x < w; x++) {
                long sum = 0;
                for (int y = -r; y <= r; y++) if (y >= 0 && y < h) sum += tmp[y * w + x];
                for (int y = 0; y < h; y++) {
                    // The vertical pass writes back into the channel plane itself. `tmp` is reused
                    // for every channel, which is safe because each channel finishes both passes
                    // before the next one starts.
                    ch[y * w + x] = (int) (sum / (Math.min(h - 1, y + r) - Math.max(0, y - r) + 1));
                    int add = y + r + 1, sub = y - r;
                    if (add < h) sum += tmp[add * w + x];
                    if (sub >= 0) sum -= tmp[sub * w + x];
                }
            }
        }
        for (int i = 0; i < w * h; i++) {
            int a = blurAlpha ? aa[i] : ((src[i] >>> 24) & 0xFF);
            out[i] = (a << 24) | (clamp(ar[i]) << 16) | (clamp(ag[i]) << 8) | clamp(ab[i]);
        }
        return out;
    }

    /** Sobel 梯度幅值 ∈[0,1]；边界置 0。 */
    private static float[] sobel(int[] px, int w, int h) {
        // Gradients are taken on Rec. 709 luminance in 0..1, not on the colour channels.
        float[] gray = new float[w * h];
        for (int i = 0; i < gray.length; i++) gray[i] = (float) lum(px[i]);
        float[] edge = new float[w * h];
        // Loops start at 1 and stop one short of the far edge, so the outermost rows and columns
        // keep the 0 from array initialisation.
        for (int y = 1; y < h - 1; y++) {
            int r = y * w;
            for (int x = 1; x < w - 1; x++) {
                int i = r + x;
                float gx = -gray[i - w - 1] - 2 * gray[i - 1] - gray[i + w - 1]
                        + gray[i - w + 1] + 2 * gray[i + 1] + gray[i + w + 1];
                float gy = -gray[i - w - 1] - 2 * gray[i - w] - gray[i - w + 1]
                        + gray[i + w - 1] + 2 * gray[i + w] + gray[i + w + 1];
                // Magnitude is boosted by 1.6 and capped at 1. Each Sobel side sums weights 1+2+1
                // = 4, so a luminance step from 0.0 to 0.1 gives gx = 0.4 and an edge of 0.64,
                // while any step above about 0.16 saturates to 1.
                edge[i] = Math.min(1f, (float) Math.hypot(gx, gy) * 1.6f);
            }
        }
        return edge;
    }

    /**
     * Moves each channel away from the pixel's luma (on the 0..255 scale) by factor f: f > 1
     * boosts saturation, f < 1 pulls toward gray. For example, (200,100,100) has luma 121.26, and
     * f = 1.3 gives roughly (224, 94, 94).
     */
    private static int saturate(int p, float f) {
        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
        double l = r * 0.2126 + g * 0.7152 + b * 0.0722;
        return rgb(l + (r - l) * f, l + (g - l) * f, l + (b - l) * f);
    }

    /* ===================================================================
     *  oil — kuwahara 平滑（半径 1-4）+ 饱和 1.3 + 分级量化
     * =================================================================== */
    private static int[] kuwahara(int[] px, int w, int h, int radius) {
        // Radius is held to 1..4. Each pixel reads four windows of (r+1)^2 samples, so r = 4 costs
        // 100 reads per pixel.
        int r = Math.max(1, Math.min(radius, 4));
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double best = Double.MAX_VALUE, br = 0, bg = 0, bb = 0;
                // The quadrants overlap on the centre row and column. q = 0 is top-left, 1
                // top-right, 2 bottom-left and 3 bottom-right.
                for (int q = 0; q < 4; q++) {
                    int x0 = (q == 0 || q == 2) ? -r : 0, x1 = (q == 0 || q == 2) ? 0 : r;
                    int y0 = (q < 2) ? -r : 0, y1 = (q < 2) ? 0 : r;
                    double sr = 0, sg = 0, sb = 0, sl = 0, sl2 = 0; int n = 0;
                    for (int j = y0; j <= y1; j++) {
                        // Coordinates are clamped, so windows at the border repeat edge pixels
                        // instead of shrinking.
                        int yy = Math.max(0, Math.min(h - 1, y + j)), row = yy * w;
                        for (int i = x0; i <= x1; i++) {
                            int xx = Math.max(0, Math.min(w - 1, x + i));
                            int p = px[row + xx];
                            double pr = (p >> 16) & 0xFF, pg = (p >> 8) & 0xFF, pb = p & 0xFF;
                            sr += pr; sg += pg; sb += pb;
                            double l = 0.299 * pr + 0.587 * pg + 0.114 * pb;
                            sl += l; sl2 += l * l; n++;
                        }
                    }
                    if (n == 0) continue;
                    double mean = sl / n, var = sl2 / n - mean * mean;
                    // The pixel takes the mean RGB of the quadrant whose luminance variance
                    // (BT.601 weights) is lowest. Because the test is strict, ties keep the
                    // earlier quadrant. This smooths flat regions while keeping edges sharp.
                    if (var < best) { best = var; br = sr / n; bg = sg / n; bb = sb / n; }
                }
                out[y * w + x] = rgb(br, bg, bb);
            }
        }
        return out;
    }

    /**
     * Rounds to the nearest pixel, then clamps both axes, so displaced lookups past the border
     * repeat edge pixels.
     */
    private static int sampleClamped(int[] px, int w, int h, double fx, double fy) {
        int x = Math.max(0, Math.min(w - 1, (int) Math.round(fx)));
        int y = Math.max(0, Math.min(h - 1, (int) Math.round(fy)));
        return px[y * w + x];
    }

    /** 两次 kuwahara + 饱和 1.3 + 按 levels 级量化。 */
    private static int[] oil(int[] px, int w, int h, int levels, int ignored) {
        // Radius scales with image size within 2..4. For example, a 560x420 work image gives
        // 420/110 = 3 for the first pass and 2 for the second.
        int rad = Math.max(2, Math.min(4, Math.min(w, h) / 110));
        int[] k = kuwahara(px, w, h, rad);
        k = kuwahara(k, w, h, Math.max(1, rad - 1)); // 二次抹平，铺厚涂感
        // 按 levels 级量化每个通道
        double step = 255.0 / levels;
        int[] out = new int[k.length];
        for (int i = 0; i < out.length; i++) {
            // Saturation is boosted before quantising, so the colour steps are taken on the more
            // vivid values.
            int p = saturate(k[i], 1.3f);
            // Each channel snaps to the nearest multiple of 255/levels, giving levels+1 values
            // from 0 to 255. For example, with 12 levels the step is 21.25, and 100 becomes
            // round(4.71)*21.25 = 106.25, stored as 106.
            int r = (int) (Math.round(((p >> 16) & 0xFF) / step) * step);
            int g = (int) (Math.round(((p >> 8) & 0xFF) / step) * step);
            int b = (int) (Math.round((p & 0xFF) / step) * step);
            out[i] = rgb(r, g, b);
        }
        return out;
    }

    /** 旋涡扭曲（逆映射采样）后再进 oil。 */
    private static int[] swirlOil(int[] px, int w, int h) {
        // The swirl covers a disc of radius 0.55 times the short side around the centre; pixels
        // beyond it are copied unchanged.
        double cx = w / 2.0, cy = h / 2.0, radius = Math.min(w, h) * 0.55;
        int[] sw = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx, dy = y - cy, d = Math.hypot(dx, dy);
                // f falls linearly from 1 at the centre to 0 at the disc edge, and squaring it
                // concentrates the twist near the middle. For example, on 560x420 the radius is
                // 231, and a pixel 115.5 px out has f = 0.5 and turns 0.65 rad.
                double f = Math.max(0, 1 - d / radius);
                double ang = f * f * 2.6;
                double ca = Math.cos(ang), sa = Math.sin(ang);
                // Inverse mapping: each output pixel rotates its own offset to find a source
                // pixel. Every output pixel is therefore filled, with no holes.
                int sx = (int) Math.round(cx + dx * ca - dy * sa);
                int sy = (int) Math.round(cy + dx * sa + dy * ca);
                sx = Math.max(0, Math.min(w - 1, sx)); sy = Math.max(0, Math.min(h - 1, sy));
                sw[y * w + x] = px[sy * w + sx];
            }
        }
        // Ten levels gives a coarser step of 25.5 than plain oil's 12 levels.
        return oil(sw, w, h, 10, 0); // 旋涡后再做 10 级油画量化
    }

    /* ===================================================================
     *  neon-curtain — 横向波折 + 竖向拖尾 + 霓虹三色条纹
     * =================================================================== */
    private static int[] neonCurtain(int[] px, int w, int h) {
        int[] out = new int[px.length];
        // Trail length is h/40, at least 2. For example, h = 420 gives 10; with stride 10/4 = 2,
        // rows y, y-2 … y-10 are averaged (6 samples).
        int streak = Math.max(2, h / 40); // 竖向拖尾长度
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // 横向正弦波折
                int sx = (int) Math.round(x + Math.sin(y * 0.018 + x * 0.02) * w * 0.025);
                sx = Math.max(0, Math.min(w - 1, sx));
                // 竖向亮度拖尾采样
                int sr = 0, sg = 0, sb = 0, cnt = 0;
                // Samples come only from the current row and rows above it (clamped to row 0), so
                // bright areas leave trails that run downward.
                for (int k = 0; k <= streak; k += Math.max(1, streak / 4)) {
                    int sy = Math.max(0, y - k);
                    int p = px[sy * w + sx]; sr += (p >> 16) & 0xFF; sg += (p >> 8) & 0xFF; sb += p & 0xFF; cnt++;
                }
                // Luminance of the trail average, which drives the gain k in 0.35..1 and the phase
                // of the colour bands.
                double l = (sr * 0.2126 / cnt + sg * 0.7152 / cnt + sb * 0.0722 / cnt) / 255.0;
                // 线性增益
                double k = Math.min(1, l * 0.9 + 0.35);
                // 玫红-品红-青 三色，按横坐标与亮度做条纹调制
                double band = 0.5 + 0.5 * Math.sin(x * 0.085 + 5 * l);
                // `fold` ranges from 0.1 to 1 and darkens vertical stripes whose spacing drifts
                // slowly down the image. It scales all three channels before 18% of the trail
                // colour is added back.
                double fold = 0.55 + 0.45 * Math.sin(x * 0.05 + Math.sin(y * 0.01) * 1.5);
                double r = (0.18 + 0.95 * k * (0.55 + 0.45 * band)) * 255 * fold;
                double g = (0.06 + 0.50 * k * (0.35 + 0.5 * (1 - band))) * 255 * fold;
                double b = (0.22 + 0.90 * k * (0.5 + 0.5 * Math.cos(x * 0.06))) * 255 * fold;
                // 叠加少量拖尾平均色
                out[y * w + x] = rgb(r + sr / cnt * 0.18, g + sg / cnt * 0.18, b + sb / cnt * 0.18);
            }
        }
        return out;
    }

    /* ===================================================================
     *  ir-bloom — 红外泛光：模糊亮底叠加 + 反相热映射 + 泛白过曝
     * =================================================================== */
    private static int[] irBloom(int[] px, int w, int h) {
        // Blur radius is the short side / 80, at least 2 (5 for a 420 px short side). The blurred
        // luminance feeds only the green channel.
        int[] g = boxBlur(px, w, h, Math.max(2, Math.min(w, h) / 80), false); // 红外扩散：模糊亮底
        int[] out = new int[px.length];
        for (int i = 0; i < out.length; i++) {
            int p = px[i];
            // Inverted luminance drives red and blue, so dark areas come out magenta while green
            // follows brightness.
            double l = lum(p), li = 1 - l;
            // 反相热映射：暗处偏红紫，亮处偏绿
            double r = 40 + 215 * Math.pow(li, 0.55);
            double gg = 20 + 130 * l * (0.4 + 0.6 * lum(g[i]));
            double b = 35 + 220 * Math.pow(li, 1.3);
            // 过曝：最亮处往白提
            if (l > 0.62) { r = Math.min(255, r + 60 * (l - 0.62) * 3); gg = Math.min(255, gg + 90 * (l - 0.62) * 3); b = Math.min(255, b + 40 * (l - 0.62) * 3); }
            out[i] = rgb(r, gg, b);
        }
        return out;
    }

    /* ===================================================================
     *  thermal-spectrum / thermal-rim — 热像伪彩 + 热感轮廓
     * =================================================================== */
    private static int[] heat(double t) {
        // t is clamped to 0..1, then interpolated linearly between the two colour stops that
        // bracket it. Each stop is {position, R, G, B}.
        t = Math.max(0, Math.min(1, t));
        double[][] stops = {
                {0.00, 2, 4, 12}, {0.18, 24, 26, 110}, {0.36, 150, 24, 150},
                {0.55, 244, 42, 80}, {0.72, 255, 120, 24}, {0.86, 255, 210, 60}, {1.00, 255, 255, 240}
        };
        for (int i = 1; i < stops.length; i++) {
            if (t <= stops[i][0]) {
                // The loop returns at the first stop at or beyond t. For example, t = 0.45 lies
                // between 0.36 and 0.55, so f = 0.474 and the colour is (195, 33, 117).
                double f = (t - stops[i - 1][0]) / (stops[i][0] - stops[i - 1][0]);
                return new int[]{
                        (int) Math.round(stops[i - 1][1] + (stops[i][1] - stops[i - 1][1]) * f),
                        (int) Math.round(stops[i - 1][2] + (stops[i][2] - stops[i - 1][2]) * f),
                        (int) Math.round(stops[i - 1][3] + (stops[i][3] - stops[i - 1][3]) * f)
                };
            }
        }
        return new int[]{255, 255, 240};
    }

    private static int[] thermal(int[] px, int w, int h, float glow) {
        // Blur radius is the short side / 60, at least 2. Mixing in 30% blurred luminance smooths
        // the band boundaries so they follow larger shapes.
        int[] b = boxBlur(px, w, h, Math.max(2, Math.min(w, h) / 60), false);
        int bands = 14;
        int[] out = new int[px.length];
        float[] lv = new float[px.length];
        for (int i = 0; i < lv.length; i++) lv[i] = (float) (0.7 * lum(px[i]) + 0.3 * lum(b[i])); // 混入模糊亮度
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x; double l = lv[i];
                // 亮度分 bands 级后映射到热像色
                int[] c = heat(Math.pow(Math.floor(Math.pow(l, 0.72) * bands) / bands, 1.25));
                // 条带边界处压暗成细线
                boolean line = false;
                // Band index is floor(l^0.72 * 14). A pixel becomes a contour line when its right
                // or lower neighbour lies in a different band, so lines are one pixel wide on the
                // near side of each boundary. For example, l = 0.5 falls in band 8.
                if (x + 1 < w) line |= (int) Math.floor(Math.pow(lv[i + 1], 0.72) * bands) != (int) Math.floor(Math.pow(l, 0.72) * bands);
                if (y + 1 < h) line |= (int) Math.floor(Math.pow(lv[i + w], 0.72) * bands) != (int) Math.floor(Math.pow(l, 0.72) * bands);
                // Contour pixels keep the band colour at 65% brightness.
                double d = line ? 0.65 : 1.0;
                out[i] = rgb(c[0] * d, c[1] * d, c[2] * d);
            }
        }
        // Only the sign of `glow` matters here. The softening radius is the short side / 240, at
        // least 1.
        if (glow > 0) out = boxBlur(out, w, h, Math.max(1, Math.min(w, h) / 240), false); // 轻微模糊发光
        return out;
    }

    private static int[] thermalRim(int[] px, int w, int h) {
        float[] e = sobel(px, w, h);
        int[] out = new int[px.length];
        for (int i = 0; i < out.length; i++) {
            double l = lum(px[i]);
            // Edge strength adds directly to luminance, so outlines shift toward the hot end, and
            // `heat` clamps anything above 1. A flat mid-gray (l = 0.5, e = 0) gives t ≈ 0.31,
            // between the second and third stops.
            int[] base = heat(Math.pow(0.55 * l + e[i] * 0.65, 0.9));
            out[i] = rgb(base[0], base[1], base[2]);
        }
        return out;
    }

    /* ===================================================================
     *  brush-smear — 横向刷抹拖影 + 饱和 1.75 + 色块量化
     * =================================================================== */
    private static int[] brushSmear(int[] px, int w, int h) {
        // Stroke half-width is w/55, at least 3. For example, w = 560 gives 10, a 21-pixel
        // horizontal window.
        int r = Math.max(3, w / 55);
        // 横向盒模糊（刷痕）+ 少量原色混合
        int[] tmp = new int[px.length];
        for (int y = 0; y < h; y++) {
            long sr = 0, sg = 0, sb = 0, row = (long) y * w;
            // Unlike `boxBlur`, indices are clamped, so edge pixels repeat and the sum always
            // holds exactly `win` samples.
            for (int x = -r; x <= r; x++) {
                int xx = Math.max(0, Math.min(w - 1, x)); int p = px[(int) (row + xx)];
                sr += (p >> 16) & 0xFF; sg += (p >> 8) & 0xFF; sb += p & 0xFF;
            }
            int win = 2 * r + 1;
            for (int x = 0; x < w; x++) {
                int rr = (int) (sr / win), gg = (int) (sg / win), bb = (int) (sb / win);
                // Clamping the entering and leaving indices keeps the sliding sum consistent with
                // the clamped priming loop.
                int addx = Math.min(w - 1, x + r + 1), subx = Math.max(0, x - r);
                int pa = px[(int) (row + addx)], ps = px[(int) (row + subx)];
                sr += ((pa >> 16) & 0xFF) - ((ps >> 16) & 0xFF);
                sg += ((pa >> 8) & 0xFF) - ((ps >> 8) & 0xFF);
                sb += (pa & 0xFF) - (ps & 0xFF);
                int p = px[(int) (row + x)];
                // Gains of 1.25/1.15/1.25 on the smeared average, plus 25% of the original pixel,
                // exceed unity. `rgb` clips the overflow, which brightens the strokes.
                tmp[(int) (row + x)] = rgb(rr * 1.25 + ((p >> 16) & 0xFF) * 0.25, gg * 1.15 + ((p >> 8) & 0xFF) * 0.25, bb * 1.25 + (p & 0xFF) * 0.25);
            }
        }
        // 饱和 1.75 + 按 48 级距量化
        int[] out = new int[tmp.length];
        for (int i = 0; i < out.length; i++) {
            int q = saturate(tmp[i], 1.75f);
            int r2 = (q >> 16) & 0xFF, g2 = (q >> 8) & 0xFF, b2 = q & 0xFF;
            // Each channel is snapped to the centre of its 48-wide bucket. For example, 100
            // becomes 2*48 + 24 = 120, and 255 becomes 264 before `rgb` clamps it.
            int qr = (r2 / 48) * 48 + 24, qg = (g2 / 48) * 48 + 24, qb = (b2 / 48) * 48 + 24;
            // Unequal gains and offsets give the blocks a warm magenta tint while damping green.
            out[i] = rgb(qr * 1.05 + 12, qg * 0.92 + 8, qb * 1.08 + 16);
        }
        return out;
    }

    /* ===================================================================
     *  pastel-city — 粉彩街景（kuwahara 平涂 + 粉彩曲线 + 深色描边）
     * =================================================================== */
    private static int[] pastelCity(int[] px, int w, int h) {
        // Colour comes from the Kuwahara-smoothed image, but the edge map below uses the
        // unsmoothed pixels.
        int[] soft = kuwahara(px, w, h, 2);
        int[] out = new int[px.length];
        float[] e = sobel(px, w, h);
        for (int i = 0; i < out.length; i++) {
            int p = soft[i];
            double r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            double l = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
            // 粉彩曲线：按亮度重新映射三通道
            double nr = 255 * (0.06 + 0.98 * Math.pow(l, 0.6));
            double ng = 255 * (0.30 + 0.62 * Math.pow(l, 1.15));
            double nb = 255 * (0.48 + 0.48 * Math.pow(l, 1.4));
            // 偏蓝区域改为青蓝色调
            if (b > r + 20 && b > g) { nr = 60 + 80 * l; ng = 130 + 100 * l; nb = 190 + 65 * l; }
            // 边缘压暗成描边
            double d = e[i] > 0.22 ? 0.18 : 1.0;
            // 轻微颗粒
            double grain = 0.95 + 0.05 * Math.sin(i % 7 * 1.7 + (i / w) * 2.3);
            // Pixels whose blue exceeds red by more than 20 and also exceeds green use a fixed
            // cyan-blue ramp. Pixels with a Sobel edge above 0.22 drop to 18% brightness as
            // outlines. The grain factor stays within 0.95..1.0.
            out[i] = rgb(nr * d * grain, ng * d * grain, nb * d * grain);
        }
        return out;
    }

    /* ===================================================================
     *  energy-aura — 能量光晕（径向拉伸 + 亮部发光羽化）
     * =================================================================== */
    private static int[] energyAura(int[] px, int w, int h) {
        // 轻微径向缩放（向中心拉）+ 亮度发光
        int[] zoom = new int[px.length];
        double cx = w / 2.0, cy = h / 2.0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // 逆映射径向缩放：向中心取 5 个采样点平均
                double sr = 0, sg = 0, sb = 0; int n = 0;
                // Five samples at scale factors 1.0, 0.965, 0.93, 0.895 and 0.86 toward the centre
                // are averaged. The smear grows with distance: a pixel 200 px out averages samples
                // spanning 200 to 172 px.
                for (int k = 0; k <= 4; k++) {
                    double f = 1.0 - k * 0.035;
                    int sx = (int) Math.round(cx + (x - cx) * f), sy = (int) Math.round(cy + (y - cy) * f);
                    int p = sampleClamped(px, w, h, sx, sy); sr += (p >> 16) & 0xFF; sg += (p >> 8) & 0xFF; sb += p & 0xFF; n++;
                }
                // The averaged colour is saturated by 1.55 before it is used both as the base and
                // as the glow source.
                int p = saturate(rgb(sr / n, sg / n, sb / n), 1.55f);
                zoom[y * w + x] = p;
            }
        }
        // 发光：提取亮部后模糊外扩
        int[] glow = new int[px.length];
        for (int i = 0; i < zoom.length; i++) {
            // Only luminance above 0.42 feeds the glow, scaled by 2.2. For example, luminance 0.8
            // gives k ≈ 0.84.
            int p = zoom[i]; double k = Math.max(0, lum(p) - 0.42) * 2.2;
            glow[i] = rgb(((p >> 16) & 0xFF) * k, ((p >> 8) & 0xFF) * k, (p & 0xFF) * k);
        }
        // Glow radius is the short side / 45, at least 4 (9 for 420 px).
        glow = boxBlur(glow, w, h, Math.max(4, Math.min(w, h) / 45), false);
        int[] out = new int[px.length];
        for (int i = 0; i < out.length; i++) {
            int p = zoom[i], g = glow[i];
            // The base and the blurred glow are added, so bright areas exceed 255 and `rgb` clips
            // them to white.
            out[i] = rgb(((p >> 16) & 0xFF) * 0.85 + ((g >> 16) & 0xFF) * 0.9,
                    ((p >> 8) & 0xFF) * 0.8 + ((g >> 8) & 0xFF) * 0.8,
                    (p & 0xFF) * 0.9 + (g & 0xFF) * 0.95);
        }
        return out;
    }

    /* ===================================================================
     *  orb-scatter — 光球散射（亮部两层模糊成光球 + 色彩晕染）
     * =================================================================== */
    private static int[] orbScatter(int[] px, int w, int h) {
        // 从亮部提取种子 → 两层模糊叠加成「光球」
        int[] glow = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            // Only luminance above 0.35 seeds the orbs, with blue weighted most and green least.
            double k = Math.max(0, lum(px[i]) - 0.35);
            glow[i] = rgb(((px[i] >> 16) & 0xFF) * k * 1.6, ((px[i] >> 8) & 0xFF) * k * 1.4, (px[i] & 0xFF) * k * 1.8);
        }
        // Two blurs, a wide one (short side / 30, at least 5) and then a narrower one (short side
        // / 60, at least 3), turn the seeds into soft, rounded blobs.
        glow = boxBlur(glow, w, h, Math.max(5, Math.min(w, h) / 30), false);
        glow = boxBlur(glow, w, h, Math.max(3, Math.min(w, h) / 60), false);
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x; int p = saturate(px[i], 1.35f);
                // A diagonal sine wave from 0 to 1 shifts glow weight toward red where it is high,
                // and toward green and blue where it is low.
                double halo = 0.5 + 0.5 * Math.sin(x * 0.03 + y * 0.021);
                int gr = glow[i];
                double r = ((p >> 16) & 0xFF) * 0.55 + ((gr >> 16) & 0xFF) * (0.8 + 0.5 * halo);
                double gg = ((p >> 8) & 0xFF) * 0.55 + ((gr >> 8) & 0xFF) * (0.55 + 0.3 * (1 - halo));
                double b = (p & 0xFF) * 0.65 + (gr & 0xFF) * (0.85 + 0.4 * (1 - halo));
                out[i] = rgb(r, gg, b);
            }
        }
        return out;
    }

    /* ===================================================================
     *  spectrum-split — 光谱分裂（水平 RGB 色散 + 光谱条带）
     * =================================================================== */
    private static int[] spectrumSplit(int[] px, int w, int h) {
        int shift = Math.max(2, w / 90);
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // 红、蓝通道取自水平偏移处
                int pr = px[y * w + Math.max(0, Math.min(w - 1, x - shift))];
                // Red is read `shift` pixels to the left and blue `shift` pixels to the right,
                // both clamped at the row ends. For example, w = 560 gives a shift of 6.
                int pg = px[i];
                int pb = px[y * w + Math.max(0, Math.min(w - 1, x + shift))];
                int r = (pr >> 16) & 0xFF, g = (pg >> 8) & 0xFF, b = pb & 0xFF;
                // 按亮度 + 高度做相位的彩色条带
                double l = (r * 0.2126 + g * 0.7152 + b * 0.0722) / 255.0;
                // The band phase combines luminance and row, so the tint stripes bend with image
                // brightness.
                double band = 0.5 + 0.5 * Math.sin(9 * l + y * 0.02);
                out[i] = rgb(
                        r * (0.75 + 0.45 * band) + 25 * band,
                        g * (0.8 + 0.3 * Math.sin(7 * l + 2)) + 10,
                        b * (0.8 + 0.4 * (1 - band)) + 20);
            }
        }
        return out;
    }

    /* ===================================================================
     *  dreamscape — 彩虹梦境（梯度着色 + 液态变形）
     * =================================================================== */
    private static int[] dreamscape(int[] px, int w, int h) {
        int[] out = new int[px.length];
        // Edges are computed on the unwarped source and applied before the warp, so the darkened
        // outlines move with the image.
        float[] e = sobel(px, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int p = px[i]; double r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                double l = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
                // 梯度着色：原色底叠加随位置与亮度变化的彩虹色
                double hue = x / (double) w * 2.0 + y / (double) h + 1.5 * l;
                // Hue rises along both axes and with brightness. Multiplied by 6.283, one unit of
                // hue is one full palette cycle, so the palette repeats twice across the width.
                // Phases 0, 2.1 and 4.2 are about a third of a cycle apart.
                double pr = 0.5 + 0.5 * Math.sin(hue * 6.283 + 0.0);
                double pg = 0.5 + 0.5 * Math.sin(hue * 6.283 + 2.1);
                double pb = 0.5 + 0.5 * Math.sin(hue * 6.283 + 4.2);
                double k = 0.45 + 0.55 * l; // 暗部也保住一点原色底
                double nr = 40 + k * (r * 0.45 + 255 * pr * 0.75);
                double ng = 25 + k * (g * 0.45 + 255 * pg * 0.75);
                double nb = 40 + k * (b * 0.45 + 255 * pb * 0.75);
                // 轻边压暗保轮廓
                double d = 1 - e[i] * 0.35;
                // Strong edges dim the pixel by up to 35%.
                out[i] = rgb(nr * d, ng * d, nb * d);
            }
        }
        // 液态变形：正弦位移
        int[] wob = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Horizontal offset depends only on the row and vertical offset only on the
                // column, reaching about 2.4% of the width and 1.8% of the height. The already
                // coloured `out` is resampled through these offsets.
                double dx = Math.sin(y * 0.045) * w * 0.018 + Math.sin(y * 0.11) * w * 0.006;
                double dy = Math.cos(x * 0.042) * h * 0.018;
                wob[y * w + x] = sampleClamped(out, w, h, x + dx, y + dy);
            }
        }
        return wob;
    }

    /* ===================================================================
     *  starfield — 黑夜星空（高亮点阈值 → 星点）
     * =================================================================== */
    private static int[] starfield(int[] px, int w, int h) {
        int[] out = new int[px.length];
        for (int i = 0; i < out.length; i++) {
            double l = lum(px[i]);
            // 阈值：高亮点提亮成星，其余压成深蓝黑
            int p = px[i];
            if (l > 0.72) {
                // Pixels above luminance 0.72 are brightened by a ramp from 0 to 1 across the
                // remaining range. For example, luminance 0.86 gives k = 0.5.
                double k = (l - 0.72) / 0.28; // 0..1
                out[i] = rgb((p >> 16 & 0xFF) * 0.6 + 255 * k, (p >> 8 & 0xFF) * 0.6 + 235 * k, (p & 0xFF) * 0.7 + 255 * k);
            } else {
                // Everything else is dimmed and lifted toward a dark blue.
                out[i] = rgb((p >> 16 & 0xFF) * 0.55 + 18, (p >> 8 & 0xFF) * 0.5 + 12, (p & 0xFF) * 0.6 + 34);
            }
        }
        // 单层轻发光叠加
        int[] glow = boxBlur(out, w, h, Math.max(2, Math.min(w, h) / 120), false);
        // The blur radius is the short side / 120, at least 2. Adding 40% (50% on blue) of the
        // blurred result makes stars bleed into their surroundings.
        for (int i = 0; i < out.length; i++) {
            int p = out[i], gg = glow[i];
            out[i] = rgb(((p >> 16) & 0xFF) + ((gg >> 16) & 0xFF) * 0.4, ((p >> 8) & 0xFF) + ((gg >> 8) & 0xFF) * 0.4, (p & 0xFF) + (gg & 0xFF) * 0.5);
        }
        return out;
    }

    /* ===================================================================
     *  水彩 / 素描 / 半调
     * =================================================================== */
    /** 水彩：kuwahara + 柔模糊 + 纸纹颗粒 + 边缘轻压暗。 */
    private static int[] watercolor(int[] px, int w, int h) {
        // Kuwahara at radius 2 flattens regions, and a radius-1 blur then softens the blocky
        // boundaries it leaves.
        int[] soft = boxBlur(kuwahara(px, w, h, 2), w, h, 1, true);
        float[] e = sobel(px, w, h);
        int[] out = new int[soft.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int p = saturate(soft[i], 0.85f); // 轻微去饱和
                // 纸纹颗粒 + 边缘极轻淡描边
                double grain = 0.94 + 0.06 * Math.sin(x * 0.9 + y * 0.7) * Math.sin(y * 0.5);
                // The two-sine grain varies between 0.88 and 1.0, and edges dim by up to 35%. The
                // +10/+10/+14 offsets lift blacks toward a paper tone.
                double d = (1 - e[i] * 0.35) * grain;
                out[i] = rgb(((p >> 16) & 0xFF) * d + 10, ((p >> 8) & 0xFF) * d + 10, (p & 0xFF) * d + 14);
            }
        }
        return out;
    }

    /** 素描：反相模糊 + 颜色减淡生成铅笔线稿，再转灰。 */
    private static int[] pencil(int[] px, int w, int h) {
        int[] inv = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            // Inverted luminance stored as a gray pixel, so any one channel holds the value.
            int g = (int) Math.round((1 - lum(px[i])) * 255);
            inv[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        // Blur radius is the short side / 40, at least 2 (10 for 420 px). A larger radius gives
        // thicker pencil lines.
        int[] blurred = boxBlur(inv, w, h, Math.max(2, Math.min(w, h) / 40), false);
        int[] out = new int[px.length];
        for (int i = 0; i < out.length; i++) {
            double g = lum(px[i]);
            double b = ((blurred[i] >> 16) & 0xFF) / 255.0;
            // Colour dodge: g / (1 - b). In flat areas the blurred inverse roughly equals the
            // inverse, so the result goes to white. For example, mid-gray 0.5 gives 0.5 / 0.498,
            // capped at 1. A thin dark line over a light surround stays dark: 0.1 / 0.9 ≈ 0.11.
            double v = b >= 0.99 ? 1 : Math.min(1, g / Math.max(0.05, 1 - b)); // 颜色减淡融合
            // The 0.05 floor keeps the darkest strokes at 13 rather than pure black.
            int c = (int) Math.round(Math.max(0.05, Math.min(1, v)) * 255);
            out[i] = rgb(c, c - 4, c - 10);
        }
        // Only the red channel is read back, and it is scaled by 0.92, so the warm tint from the
        // previous loop is dropped. Pure white ends as 234.
        for (int i = 0; i < out.length; i++) {
            int c = (out[i] >> 16) & 0xFF; int d = (int) (c * 0.92);
            out[i] = rgb(d, d, d);
        }
        return out;
    }

    /** 半调版画：细网格彩色圆点、保留原色。 */
    private static int[] halftone(int[] px, int w, int h) {
        // Cell size is the short side / 96, at least 3 (4 for 420 px).
        int cell = Math.max(3, Math.min(w, h) / 96); // 细密网格
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Cell centre. In a partial last cell it can lie outside the image, so the
                // luminance sample is clamped.
                int cx = (x / cell) * cell + cell / 2, cy = (y / cell) * cell + cell / 2;
                int sx = Math.min(w - 1, cx), sy = Math.min(h - 1, cy);
                double l = lum(px[sy * w + sx]);
                double dx = x - cx, dy = y - cy, dist = Math.hypot(dx, dy);
                // Dot radius is sqrt(1 - l) * 0.62 * cell. Black gives 0.62 cell (about 2.5 px for
                // a 4 px cell). White gives 0, which still marks the single centre pixel because
                // its distance is 0.
                double radius = Math.sqrt(1 - l) * cell * 0.62; // 暗区大点、亮区小点
                boolean dot = dist <= radius;
                int p = px[y * w + x]; double r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                // Dot pixels take a darkened version of their own colour, not the cell centre's.
                // Paper pixels warm toward yellow as the cell's luminance rises.
                if (dot) out[y * w + x] = rgb(r * 0.85 + 20, g * 0.6 + 20, b * 0.5 + 20); // 深色彩点
                else out[y * w + x] = rgb(250 - 40 * l, 246 - 80 * l, 236 - 140 * l);     // 暖纸底
            }
        }
        return out;
    }

    /* ===================================================================
     *  彩绘玻璃 / 马赛克 / 浮雕 / 万花筒 / 波纹 / 故障扫描
     * =================================================================== */

    /** 彩绘玻璃：晶胞（Worley）分块取平均色，深色铅条沿晶界。 */
    private static int[] stainedGlass(int[] px, int w, int h) {
        // Cell size is the short side / 16, at least 14 (26 for 420 px).
        int cell = Math.max(14, Math.min(w, h) / 16);
        // 生成晶胞种子（按网格确定性散点）
        int gw = w / cell + 3, gh = h / cell + 3;
        // The seed grid has one extra cell before and two after each axis, so pixels on every
        // border have seeds on all sides.
        float[] cx = new float[gw * gh], cy = new float[gw * gh];
        for (int j = 0; j < gh; j++) {
            for (int i = 0; i < gw; i++) {
                int k = j * gw + i;
                // A sine hash: the fractional part of a large-scaled sine acts as a repeatable
                // jitter in [0, 1).
                double hx = Math.sin(i * 12.9898 + j * 78.233) * 43758.5453;
                double hy = Math.sin(i * 39.3467 + j * 11.135) * 24634.6345;
                // Seed (i, j) sits at the centre of grid cell (i-1, j-1), offset by up to ±0.35
                // cell.
                cx[k] = (i - 1) * cell + cell * 0.5f + (float) (hx - Math.floor(hx) - 0.5) * cell * 0.7f;
                cy[k] = (j - 1) * cell + cell * 0.5f + (float) (hy - Math.floor(hy) - 0.5) * cell * 0.7f;
            }
        }
        // 每像素归属最近晶胞 + 按通道累计该胞颜色
        int[] cellSumR = new int[gw * gh], cellSumG = new int[gw * gh], cellSumB = new int[gw * gh];
        int[] cellCnt = new int[gw * gh];
        int[] ids = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The +1 undoes the -1 offset used for seed placement, so (gi, gj) is the seed
                // grid slot of the pixel's own cell.
                int gi = Math.max(0, Math.min(gw - 1, x / cell + 1)), gj = Math.max(0, Math.min(gh - 1, y / cell + 1));
                int best = -1; float bd = Float.MAX_VALUE;
                // 3x3 邻域种子扫描
                for (int dj = -1; dj <= 1; dj++) for (int di = -1; di <= 1; di++) {
                    int jj = gj + dj, ii = gi + di; if (jj < 0 || jj >= gh || ii < 0 || ii >= gw) continue;
                    // Squared distance is enough for picking the nearest seed.
                    int k = jj * gw + ii; float dx = cx[k] - x, dy = cy[k] - y; float d = dx * dx + dy * dy;
                    if (d < bd) { bd = d; best = k; }
                }
                ids[y * w + x] = best;
                if (best >= 0) {
                    int p = px[y * w + x];
                    cellSumR[best] += (p >> 16) & 0xFF; cellSumG[best] += (p >> 8) & 0xFF; cellSumB[best] += p & 0xFF;
                    cellCnt[best]++;
                }
            }
        }
        // 胞平均色
        int[] cellR = new int[gw * gh], cellG = new int[gw * gh], cellB = new int[gw * gh];
        // Seeds that no pixel chose are skipped, leaving their average colour at 0.
        for (int k = 0; k < cellCnt.length; k++) if (cellCnt[k] != 0) {
            int n = cellCnt[k];
            cellR[k] = cellSumR[k] / n; cellG[k] = cellSumG[k] / n; cellB[k] = cellSumB[k] / n;
        }
        int[] out = new int[px.length];
        float[] e = sobel(px, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x; int k = ids[i];
                if (k < 0) { out[i] = px[i]; continue; }
                // 邻域不同胞 → 铅条（深色描边）
                boolean edge = false;
                // Only the right and lower neighbours are checked, so each lead line is one pixel
                // wide and lies on one side of the boundary.
                if (x + 1 < w && ids[i + 1] != k) edge = true;
                if (y + 1 < h && ids[i + w] != k) edge = true;
                int p = saturate(rgb(cellR[k], cellG[k], cellB[k]), 1.45f); // 提饱和 → 彩绘玻璃色
                // Strong image edges (Sobel above 0.34) also become lead, in addition to cell
                // boundaries.
                if (edge || e[i] > 0.34) out[i] = rgb(18, 14, 22);
                else out[i] = p;
            }
        }
        return out;
    }

    /** 马赛克：块状平均取色（cell 约 min(w,h)/42）。 */
    private static int[] mosaic(int[] px, int w, int h) {
        // Block size is the short side / 42, at least 8 (10 for 420 px). Blocks on the right and
        // bottom edges may be narrower.
        int cell = Math.max(8, Math.min(w, h) / 42);
        int[] out = new int[px.length];
        for (int by = 0; by < h; by += cell) {
            for (int bx = 0; bx < w; bx += cell) {
                long sr = 0, sg = 0, sb = 0; int n = 0;
                int x1 = Math.min(w, bx + cell), y1 = Math.min(h, by + cell);
                for (int y = by; y < y1; y++) for (int x = bx; x < x1; x++) {
                    int p = px[y * w + x]; sr += (p >> 16) & 0xFF; sg += (p >> 8) & 0xFF; sb += p & 0xFF; n++;
                }
                if (n == 0) continue;
                // The long sums are divided as integers, then widened to double for `rgb`.
                int q = rgb(sr / n, sg / n, sb / n);
                // 块首行/首列画细黑缝
                for (int y = by; y < y1; y++) for (int x = bx; x < x1; x++) {
                    boolean seam = (x == bx && bx > 0) || (y == by && by > 0);
                    out[y * w + x] = seam ? rgb(16, 14, 18) : q;
                }
            }
        }
        return out;
    }

    /** 浮雕：灰度梯度生成明暗起伏，再混入少量原色。 */
    private static int[] relief(int[] px, int w, int h) {
        // Gray values on the 0..255 scale, so the gradients below fall in -255..255.
        int[] gray = new int[w * h];
        for (int i = 0; i < gray.length; i++) gray[i] = (int) Math.round(lum(px[i]) * 255);
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // 水平 / 垂直中心差分（±1px 取邻差）
                int gx = gray[y * w + Math.min(w - 1, x + 1)] - gray[y * w + Math.max(0, x - 1)];
                int gy = gray[Math.min(h - 1, y + 1) * w + x] - gray[Math.max(0, y - 1) * w + x];
                // Flat areas give 0.5 (mid-gray). Brightness rising to the right or downward
                // lightens the pixel, and falling darkens it. For example, gx = 100 and gy = 0
                // give 0.676, and `rgb` clamps extreme results.
                double shade = 0.5 + (gx * 0.45 + gy * 0.45) / 255.0; // 中性 0.5 + 方向起伏
                int p = px[i]; // 保留少量原色染色
                // 35% original colour plus 65% shading keeps a faint tint.
                double br = ((p >> 16) & 0xFF) * 0.35 + 255 * shade * 0.65;
                double bg = ((p >> 8) & 0xFF) * 0.35 + 255 * shade * 0.65;
                double bb = (p & 0xFF) * 0.35 + 255 * shade * 0.65;
                out[i] = rgb(br, bg, bb);
            }
        }
        return out;
    }

    /** 万花筒：折叠到左上象限再映射（对称镜像）。 */
    private static int[] kaleido(int[] px, int w, int h) {
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // 折叠到左上象限再镜像（菱形万花筒边界）
                int mx = x < w / 2 ? x : w - 1 - x;   // 0..w/2
                int my = y < h / 2 ? y : h - 1 - y;
                if ((mx + my) * 2 > w) { int t = mx; mx = Math.max(0, Math.min(w - 1, w - 1 - my)); my = Math.max(0, Math.min(h - 1, w - 1 - t)); } // 菱形再折
                // 折叠坐标放大 2 倍并偏移后取源点
                int sx = mx * 2 - w / 3, sy = my * 2 - h / 3;
                // Source coordinates are the folded position doubled and shifted by a third of the
                // size, then clamped. For example, at w = 560, mx = 0 reads column 0 after
                // clamping -186, and mx = 279 reads column 372.
                sx = Math.max(0, Math.min(w - 1, sx)); sy = Math.max(0, Math.min(h - 1, sy));
                out[y * w + x] = saturate(px[sy * w + sx], 1.35f);
            }
        }
        return out;
    }

    /** 波纹：横纵双向正弦位移。 */
    private static int[] ripple(int[] px, int w, int h) {
        int[] out = new int[px.length];
        // Amplitude is 3.5% of the short side, about 14.7 px for 420 px.
        double amp = Math.min(w, h) * 0.035;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // 水平位移随行变化、垂直位移随列变化
                double dx = Math.sin(y * 0.06 + Math.sin(y * 0.011) * 2) * amp;
                // Each wave's phase is bent by a slower sine, so the wavelength varies across the
                // image instead of repeating evenly.
                double dy = Math.cos(x * 0.055 + Math.sin(x * 0.013) * 2) * amp;
                // `sampleClamped` rounds the displaced point and repeats edge pixels where the
                // offset runs outside the image.
                int p = sampleClamped(px, w, h, x + dx, y + dy);
                out[y * w + x] = saturate(p, 1.3f);
            }
        }
        return out;
    }

    /** 故障扫描：逐行位移（撕裂）+ RGB 通道错位 + 扫描条纹，数字故障感。 */
    private static int[] glitchScan(int[] px, int w, int h) {
        int[] out = new int[px.length];
        // Band height is h/28, at least 6 rows (15 for 420 px).
        int band = Math.max(6, h / 28); // 故障扫描条带
        for (int y = 0; y < h; y++) {
            // 部分条带按伪随机量做水平偏移（撕裂）
            int band_id = y / band;
            // Only bands 0, 4, 8 … are torn, by up to 6% of the width, with the int cast
            // truncating toward zero. Band 0 gets sin(0) = 0, so it is never shifted.
            int shift = ((band_id % 4) == 0) ? (int) (Math.sin(band_id * 12.9898) * w * 0.06) : 0;
            // Bands whose index mod 5 is 2 split red and blue by w/80, at least 2 px (7 at w =
            // 560).
            int shiftR = ((band_id % 5) == 2) ? Math.max(2, w / 80) : 0;
            for (int x = 0; x < w; x++) {
                // Adding w before the second modulo wraps negative offsets around the row. For
                // example, x = 3 and shift = -10 at w = 560 read column 553.
                int sx = ((x + shift) % w + w) % w;
                int sr = ((sx + shiftR) % w + w) % w, sb = ((sx - shiftR) % w + w) % w;
                int pr = px[y * w + sr], pg = px[y * w + sx], pb = px[y * w + sb];
                int r = (pr >> 16) & 0xFF, g = (pg >> 8) & 0xFF, b = pb & 0xFF; // 各通道取自不同位移
                // 扫描线：隔行压暗
                if ((y & 1) == 0) { r = (int) (r * 0.82); g = (int) (g * 0.82); b = (int) (b * 0.9); }
                // 暗区偏蓝紫着色
                double lum = (r * 0.2126 + g * 0.7152 + b * 0.0722) / 255.0;
                // Even rows have already been dimmed as scan lines. Pixels whose resulting
                // luminance is below 0.28 are pushed toward blue-violet, and the local `lum`
                // variable here hides the `lum()` helper only by name.
                if (lum < 0.28) { r = (int) Math.round(r * 0.65 + 20); g = (int) Math.round(g * 0.5 + 10); b = (int) Math.round(b * 0.7 + 40); }
                // Red and blue get a final 5% boost, and `rgb` clamps it.
                out[y * w + x] = rgb(r * 1.05, g, b * 1.05);
            }
        }
        return out;
    }
}
