/*
 * Draws an endlessly scrolling cloud strip. init loads the bg_clouds drawable into a horizontally
 * repeating shader. onSizeChanged derives the scale that fits the image height to the view and
 * builds a vertical fade mask. onDraw advances a time-based offset, draws the clouds into an
 * offscreen layer and masks them. Each frame requests the next one, so the animation runs for as
 * long as the view draws; without a bitmap nothing is drawn and no frame is ever requested.
 */
package net.telvira.pojavlaunch.cobblemon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plano de fundo dinâmico: uma imagem de nuvens (bg_clouds) rolando sem fim
 * da direita para a esquerda. A imagem é repetida horizontalmente num
 * {@link BitmapShader}; o deslocamento avança com base no tempo, fazendo o
 * céu passar infinitamente.
 *
 * Um degradê vertical aplicado como máscara (DST_IN) esmaece o topo e a base.
 */
public class CloudScrollView extends View {

    // Velocidade da rolagem (px/segundo).
    private float speedPx;

    private final Paint cloudPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fadePaint = new Paint();           // aplica a máscara vertical no layer
    private final Matrix matrix = new Matrix();

    private BitmapShader shader;
    private Bitmap bitmap;

    private float offset = 0f;          // deslocamento horizontal atual (px)
    private float scale = 1f;           // altura da view / altura do bitmap
    private float scaledWidth = 1f;     // largura do bitmap após o escalonamento

    private long lastFrameNs = 0;

    public CloudScrollView(Context context) { super(context); init(context); }
    public CloudScrollView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public CloudScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr); init(context);
    }

    private void init(Context context) {
        // Speed is 18 dp per second converted to pixels, so density 2.0 gives 36 px/s and a 16 ms
        // frame moves the clouds about 0.58 px.
        speedPx = 18f * getResources().getDisplayMetrics().density;

        // Modo de composição usado para "perfurar" o layer com o degradê vertical.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // A missing resource (id 0) or a decode failure leaves bitmap null, which disables drawing
        // entirely instead of crashing the view.
        try {
            int resId = getResources().getIdentifier("bg_clouds", "drawable", context.getPackageName());
            if (resId != 0) {
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
            }
        } catch (Throwable ignore) { }
        if (bitmap != null) {
            // REPEAT tiles the image horizontally for the endless scroll; vertically the scale
            // makes the image exactly as tall as the view, so CLAMP only covers rounding at the
            // edges.
            shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            cloudPaint.setShader(shader);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null && bitmap.getHeight() > 0) {
            // Example: a 600 px tall view with a 1024x300 bitmap gives scale 2 and scaledWidth
            // 2048.
            scale = h / (float) bitmap.getHeight();
            // scaledWidth is the period after which the tiled pattern repeats on screen; onDraw
            // wraps the offset by it.
            scaledWidth = bitmap.getWidth() * scale;
        }
        // Máscara vertical: transparente nas bordas (topo/base), sólida no meio.
        fadePaint.setShader(new LinearGradient(
                0f, 0f, 0f, h,
                new int[]{Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT},
                new float[]{0f, 0.16f, 0.62f, 1f},
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || shader == null) return;
        int w = getWidth();
        int h = getHeight();

        long now = System.nanoTime();
        // The first frame only records the timestamp, so the clouds don't jump by the time elapsed
        // before the view first drew.
        if (lastFrameNs != 0) {
            float dt = (now - lastFrameNs) / 1_000_000_000f;
            offset += speedPx * dt;
            // With scaledWidth 2048 an offset of 2050 becomes 2; the pattern repeats every
            // scaledWidth, so the wrap is invisible and the float keeps its precision.
            if (scaledWidth > 0) offset = offset % scaledWidth; // evita crescer pra sempre
        }
        lastFrameNs = now;

        // Layer offscreen: desenhamos as nuvens e depois aplicamos a máscara vertical.
        int save = canvas.saveLayer(0f, 0f, w, h, null);

        // The tile is scaled to view height first and the translation is post-applied, so the
        // offset stays in screen pixels rather than bitmap pixels.
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-offset, 0f);          // rola pra esquerda
        shader.setLocalMatrix(matrix);
        canvas.drawRect(0f, 0f, w, h, cloudPaint);

        // Mantém das nuvens só o que tiver alpha no gradiente.
        canvas.drawRect(0f, 0f, w, h, fadePaint);

        // Restoring composites the masked layer onto the view; with stops 0, 0.16, 0.62 and 1, a
        // 1000 px tall view fades in over the top 160 px, is opaque down to 620 px and fades out
        // over the last 380 px.
        canvas.restoreToCount(save);

        postInvalidateOnAnimation();                // próximo frame da animação
    }
}
