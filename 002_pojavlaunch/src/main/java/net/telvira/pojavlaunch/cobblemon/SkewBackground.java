/*
 * Draws a slanted parallelogram background with a solid drop shadow for buttons and chips. Each
 * draw rebuilds the shape from the current bounds: the shape is shrunk by offset on the right and
 * bottom, and the shadow is the same path shifted by offset, so together they span the bounds.
 * Pressing is tracked through drawable state and only swaps the shadow color and invalidates. The
 * static factories fix colors, stroke, offset and angle for each variant, scaled by screen
 * density.
 */
package net.telvira.pojavlaunch.cobblemon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Fundo em forma de paralelogramo inclinado (skew: topo deslocado pra direita, base pra
 * esquerda), com preenchimento, borda opcional e sombra deslocada pra baixo-direita.
 * Ao pressionar, a sombra troca de cor.
 *
 * Técnica: a forma é desenhada recuada de {@code offset} no tamanho; a sombra é a mesma
 * forma deslocada de {@code offset} pra baixo-direita, ocupando o espaço reservado.
 */
@SuppressWarnings("deprecation")
public class SkewBackground extends Drawable {

    private final boolean outline;      // variante com contorno
    private final boolean hasStroke;    // desenha a borda?
    /**
     * Stored as the tangent of the angle so that multiplying by height gives the horizontal shift;
     * tan(11°) is about 0.194.
     */
    private final float skew;           // inclinação horizontal por px de altura (tan do ângulo)
    private final float offset;         // recuo do desenho — deslocamento da sombra

    private final int shadowNormal;     // cor da sombra em repouso
    private final int shadowPressed;    // cor da sombra ao pressionar

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);       // cor do preenchimento
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);     // cor da borda
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);     // cor da sombra
    private final Path path = new Path();
    private final Path shadowPath = new Path();

    /**
     * This is the last pressed state seen, so onStateChange reports a change only when it flips.
     */
    private boolean pressed;

    public SkewBackground(int fillColor, int strokeColor, float strokeWidthPx,
                          int shadowNormal, int shadowPressed,
                          float offsetPx, float skewDeg, boolean outline) {
        this.outline = outline;
        // A zero or negative width disables the border; the stroke paint is still configured but
        // never drawn.
        this.hasStroke = strokeWidthPx > 0f;
        this.skew = (float) Math.tan(Math.toRadians(skewDeg));
        this.offset = offsetPx;
        this.shadowNormal = shadowNormal;
        this.shadowPressed = shadowPressed;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidthPx);
        strokePaint.setStrokeJoin(Paint.Join.MITER);

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(shadowNormal);
    }

    /**
     * Returning false when both shadow colors match means onStateChange only runs for variants
     * with a distinct pressed color.
     */
    @Override
    public boolean isStateful() {
        // Só acompanha estados se a sombra muda ao pressionar.
        return shadowPressed != shadowNormal;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Pressed is true when state_pressed appears anywhere in the set; returning true only on a
        // change tells the owner a redraw is needed.
        boolean nowPressed = false;
        for (int s : stateSet) {
            if (s == android.R.attr.state_pressed) { nowPressed = true; break; }
        }
        if (nowPressed != pressed) {
            pressed = nowPressed;
            shadowPaint.setColor(nowPressed ? shadowPressed : shadowNormal);
            invalidateSelf();
            return true;
        }
        return false;
    }

    private void buildPaths() {
        Rect b = getBounds();
        float drawW = b.width() - offset;
        float drawH = b.height() - offset;
        // Returns early when either drawable dimension is 1 px or less, such as bounds no bigger
        // than offset plus one pixel.
        if (drawW <= 1f || drawH <= 1f) return;

        // Example: bounds 200x60 with offset 6 and skew 11° give drawW 194, drawH 54 and
        // skewAmount about 10.5, so the corners are (10.5,0), (194,0), (183.5,54) and (0,54).
        float skewAmount = skew * drawH;

        // Paralelogramo skew: canto sup-esquerdo = (skew, 0), sup-direito = (w, 0),
        // inf-direito = (w - skew, h), inf-esquerdo = (0, h).
        path.reset();
        path.moveTo(skewAmount, 0f);
        path.lineTo(drawW, 0f);
        path.lineTo(drawW - skewAmount, drawH);
        path.lineTo(0f, drawH);
        path.close();

        // Shifted by (6,6) in that example, the shadow reaches (200,60) and fills the space the
        // shape left free.
        shadowPath.set(path);
        shadowPath.offset(offset, offset);
    }

    @Override
    public void draw(Canvas canvas) {
        buildPaths();
        canvas.drawPath(shadowPath, shadowPaint);   // sombra primeiro (fica atrás)
        canvas.drawPath(path, fillPaint);
        // The stroke is centred on the path, so half its width extends beyond the fill edge.
        if (hasStroke) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /**
     * Botão com contorno: fill escuro translúcido, borda laranja, sombra preta translúcida;
     * ao pressionar a sombra fica âmbar.
     */
    public static SkewBackground outline(float density) {
        int fill   = 0x4D0E1828;              // azul-escuro ~30%
        int stroke = 0xFFFF7A1A;              // laranja sólido
        int shadow = 0x66000000;              // preto 40%
        int shadowPressed = 0xCCFFD23C;       // âmbar 80% ao pressionar
        float strokeWidth = 2f * density;
        // The offset is in dp converted by density while the angle is in degrees; the last
        // argument marks the bordered variants.
        return new SkewBackground(fill, stroke, strokeWidth, shadow, shadowPressed, 5f * density, 11f, true);
    }

    /**
     * Botão preenchido: fill laranja opaco, sem borda, sombra preta; ao pressionar a
     * sombra fica âmbar.
     */
    public static SkewBackground solid(float density) {
        int fill = 0xFFF06D00;          // laranja opaco
        int stroke = 0x00000000;        // sem borda
        int shadow = 0x8C000000;        // preto 55%
        int shadowPressed = 0xE6FFD23C; // âmbar 90% ao pressionar
        float strokeWidth = 0f;
        // A zero stroke width makes hasStroke false, so the transparent stroke color is never
        // used.
        return new SkewBackground(fill, stroke, strokeWidth, shadow, shadowPressed, 6f * density, 11f, false);
    }

    /** Chip: fill escuro translúcido, borda laranja fina, sombra preta; ao pressionar a sombra fica laranja. */
    public static SkewBackground chip(float density) {
        int fill = 0x6B0E1828;          // azul-escuro ~42%
        int accent = 0xD9FF7A1A;        // laranja 85%
        float strokeWidth = 1.5f * density;
        int shadow = 0x59000000;        // preto 35%
        int shadowPressed = 0xB3FF7A1A; // laranja 70% ao pressionar
        return new SkewBackground(fill, accent, strokeWidth, shadow, shadowPressed, 3f * density, 10f, true);
    }

    /** Botão cancelar: fill escuro translúcido, borda vermelha fina, sombra preta; ao pressionar a sombra fica vermelha. */
    public static SkewBackground cancel(float density) {
        int fill = 0x4D0E1828;          // azul-escuro ~30%
        int border = 0xCCFF5555;        // vermelho 80%
        int shadow = 0x59000000;        // preto 35%
        int shadowPressed = 0xB3FF5555; // vermelho 70% ao pressionar
        float strokeWidth = 1.5f * density;
        // chip and cancel share a 3 dp offset, a 10° angle and a 1.5 dp stroke, differing only in
        // border and pressed colors.
        return new SkewBackground(fill, border, strokeWidth, shadow, shadowPressed, 3f * density, 10f, true);
    }

    /**
     * Ignores a null view; otherwise it replaces the view's background.
     */
    public static void apply(View view, SkewBackground background) {
        if (view != null) {
            view.setBackground(background);
        }
    }

}
