/*
 * Draws each overlay element in code onto a new transparent ARGB_8888 square bitmap: 512px for the
 * gradient glows and 256px for the path shapes. encode turns each one into a PNG data-URI string.
 * byKind maps a short string id to one of these methods, so callers can ask for an element by
 * name. All coordinates are fractions of the bitmap side, and no randomness is used, so each
 * method returns the same image on every call.
 */
package local.kage.field;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Generates overlay elements (soft glows and paper textures) as raster PNG
 * data URIs.
 */
public final class ElementFactory {

  private ElementFactory() {}

  /** Seven soft out-of-focus discs on transparency. */
  public static String bokeh() {
    int s = 512;
    Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    float[][] spots = {
      // cx, cy (0..1 frac), r (frac), alpha (0..1)
      {0.18f, 0.3f, 0.2f, 0.55f}, {0.72f, 0.18f, 0.14f, 0.45f}, {0.55f, 0.62f, 0.26f, 0.4f},
      {0.84f, 0.72f, 0.18f, 0.5f}, {0.3f, 0.8f, 0.12f, 0.35f}, {0.48f, 0.38f, 0.1f, 0.6f},
      {0.08f, 0.66f, 0.09f, 0.3f},
    };
    for (float[] sp : spots) {
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      float cx = sp[0] * s, cy = sp[1] * s;
      float r = sp[2] * s;
      float a = sp[3];
      // The three stops fade from alpha a at the centre to 0.55*a at 55% of the radius, then to
      // transparent at the rim. For a=0.55, the integer alphas are 140 and 77. The circle radius
      // matches the gradient radius, so each disc ends fully transparent.
      p.setShader(new RadialGradient(cx, cy, r,
          new int[] {Color.argb((int) (a * 255f), 255, 255, 255),
              Color.argb((int) (255f * (0.55f * a)), 255, 255, 255),
              Color.argb(0, 255, 255, 255)},
          new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
      c.drawCircle(cx, cy, r, p);
    }
    return encode(b);
  }

  /** Orange/red bleed, flaring from one corner. */
  public static String lightLeak() {
    int s = 512;
    Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    // flare from the top-right, bled inward
    float cx = s * 0.78f, cy = s * 0.22f;
    // The radius is 0.72*s, about 369px, around (399,113), so the disc runs past the top and right
    // edges and is clipped to the bitmap.
    p.setShader(new RadialGradient(cx, cy, s * 0.72f,
        new int[] {Color.argb(140, 255, 184, 97),
            Color.argb(71, 255, 115, 89),
            Color.argb(0, 255, 115, 89)},
        new float[] {0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
    c.drawCircle(cx, cy, s * 0.72f, p);
    return encode(b);
  }

  /** Haze: a centred warm bloom. */
  public static String haze() {
    int s = 512;
    Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The centre sits slightly below the middle of the bitmap, and the circle's radius matches the
    // gradient's.
    float cx = s * 0.5f, cy = s * 0.52f;
    p.setShader(new RadialGradient(cx, cy, s * 0.68f,
        new int[] {Color.argb(107, 255, 235, 224),
            Color.argb(51, 242, 199, 194),
            Color.argb(0, 230, 209, 230)},
        new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    c.drawCircle(cx, cy, s * 0.68f, p);
    return encode(b);
  }

  /** Cobalt sampling-block: a translucent blue quadrilateral. */
  public static String cobaltBlock() {
    int s = 256;
    Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Path path = new Path();
    // Each corner is a fraction of the 256px side, giving a slightly skewed four-sided shape
    // rather than an upright square.
    path.moveTo(s * 0.10f, s * 0.16f);
    path.lineTo(s * 0.88f, s * 0.10f);
    path.lineTo(s * 0.93f, s * 0.82f);
    path.lineTo(s * 0.22f, s * 0.90f);
    path.close();
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.argb(217, 20, 46, 209));
    c.drawPath(path, p);
    return encode(b);
  }

  /** Light torn-paper rectangle with jagged top and bottom edges. */
  public static String tornPaper() {
    int s = 256;
    Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Path path = new Path();
    // jagged top + bottom, straight right/left
    path.moveTo(0, s * 0.14f);
    float step = s / 14f;
    // The top edge steps s/14 (about 18.3px), with y between 0.10 and 0.132 of s. At x≈73.1,
    // (int)x*37 = 2701, 2701 % 9 = 1, and y = 256*0.104 ≈ 26.6.
    for (float x = 0; x < s; x += step) {
      float pseudo = ((int) x * 37 % 9) * 0.004f + 0.10f;
      float y = s * pseudo;
      path.lineTo(x, y);
    }
    path.lineTo(s, s * 0.86f);
    // The bottom edge runs right to left in steps of s/12, with y between 0.92 and 0.938 of s. At
    // x=256, 13568 % 7 = 2, so y = 256*0.926 ≈ 237.1; close() then joins back to the start point
    // on the left edge.
    for (float x = s; x > 0; x -= s / 12f) {
      float pseudo = ((int) x * 53 % 7) * 0.003f + 0.92f;
      path.lineTo(x, s * pseudo);
    }
    path.close();
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.argb(224, 255, 255, 255));
    c.drawPath(path, p);
    return encode(b);
  }

  /** Element data URI for a kind id; null for unknown kinds. */
  public static String byKind(String kind) {
    // A null kind throws NullPointerException from the string switch rather than returning null.
    switch (kind) {
      case "bokeh": return bokeh();
      case "leak": return lightLeak();
      case "haze": return haze();
      case "cobalt": return cobaltBlock();
      case "paper": return tornPaper();
      default: return null;
    }
  }

  static String encode(Bitmap b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument of 100 has no effect on the output.
    b.compress(Bitmap.CompressFormat.PNG, 100, out);
    // NO_WRAP keeps the Base64 text free of line breaks, so the whole data URI stays on one line.
    return "data:image/png;base64,"
        + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }
}
