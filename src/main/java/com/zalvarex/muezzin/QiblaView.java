/*
 * Draws a qibla compass as a custom View. The tick marks and four direction letters are rotated by
 * minus azimuth, so the face turns against the device heading. A needle ending in a Kaaba square
 * points at qibla minus azimuth, and a fixed red triangle at the top marks the heading. Callers
 * set the public azimuth and qibla fields, and onDraw reads them only when it runs, so a change
 * shows on the next draw.
 */
package com.zalvarex.muezzin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * بوصلة قبلة: وجه مدرّج يدور عكس اتجاه الجهاز
 * مع إبرة ملوّنة باتجاه القبلة وعلامة 🕋.
 */
public class QiblaView extends View {

    /**
     * One Paint is reused for every shape, and its settings carry over between steps. For example,
     * the round stroke cap set for the needle stays set for anything drawn later.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float azimuth = 0f; // اتجاه الجهاز بالنسبة للشمال (درجات)
    public double qibla = 136; // زاوية القبلة من الشمال

    public QiblaView(Context c) { super(c); }

    @Override
    protected void onDraw(Canvas cv) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius keeps a 24 px margin inside the smaller half-dimension of the view.
        float r = Math.min(cx, cy) - 24f;

        // وجه البوصلة الأبيض
        p.setStyle(Paint.Style.FILL); p.setColor(Color.WHITE); cv.drawCircle(cx, cy, r, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6f); p.setColor(0xFF0E6B4F); cv.drawCircle(cx, cy, r, p);
        p.setTextAlign(Paint.Align.CENTER);

        // تدرّج درجات دقيق (كل 5°)
        String[] dirs = {"ش", "ق", "ج", "غ"}; // شمال، شرق، جنوب، غرب
        for (int deg = 0; deg < 360; deg += 5) {
            // Angles run clockwise from screen up. x uses sin, and y subtracts cos because screen
            // y grows downward. For example, deg 90 with azimuth 0 places the tick straight to the
            // right.
            double angle = Math.toRadians(deg - azimuth);
            boolean major = (deg % 90 == 0);
            boolean mid = (deg % 30 == 0);
            // Ticks are 34 px long at each 90°, 24 px at the other multiples of 30° and 14 px
            // otherwise. All of them end 6 px inside the rim.
            float inner = r - (major ? 34 : (mid ? 24 : 14));
            p.setStrokeWidth(major ? 5f : 2f);
            p.setColor(major ? 0xFF0E6B4F : 0xFFB9CFC4);
            cv.drawLine(cx + (float) Math.sin(angle) * inner, cy - (float) Math.cos(angle) * inner,
                    cx + (float) Math.sin(angle) * (r - 6), cy - (float) Math.cos(angle) * (r - 6), p);
        }
        // حروف الجهات الأربع تدور مع الوجه
        p.setStyle(Paint.Style.FILL); p.setTextSize(44f); p.setFakeBoldText(true);
        for (int i = 0; i < 4; i++) {
            double angle = Math.toRadians(i * 90 - azimuth);
            // The first letter, north, is red and the other three are dark.
            p.setColor(i == 0 ? 0xFFC0392B : 0xFF12291F);
            // The extra 15 px lowers the text baseline so the glyphs sit near the tick radius
            // rather than above it.
            cv.drawText(dirs[i],
                    cx + (float) Math.sin(angle) * (r - 64),
                    cy - (float) Math.cos(angle) * (r - 64) + 15, p);
        }

        // إبرة القبلة: من المركز باتجاه القبلة
        double beam = Math.toRadians(qibla - azimuth);
        // The tip sits r−110 from the center. For example, qibla 136 with azimuth 136 gives beam 0
        // and a tip straight up.
        float tipX = cx + (float) Math.sin(beam) * (r - 110);
        float tipY = cy - (float) Math.cos(beam) * (r - 110);
        p.setStrokeWidth(14f); p.setColor(0xFF0E6B4F); p.setStrokeCap(Paint.Cap.ROUND);
        cv.drawLine(cx, cy, tipX, tipY, p);
        p.setStyle(Paint.Style.FILL); p.setColor(0xFF12291F);
        cv.save();
        // Rotating by beam in degrees aligns the square and its stripe with the needle. save and
        // restore keep this transform off the later drawing.
        cv.translate(tipX, tipY); cv.rotate((float) Math.toDegrees(beam));
        cv.drawRect(-26, -26, 26, 26, p); // مكعب الكعبة
        p.setColor(0xFFB8E356); cv.drawRect(-26, -14, 26, -4, p); // شريط الكسوة
        cv.restore();
        // مركز البوصلة
        p.setColor(0xFFB8E356); cv.drawCircle(cx, cy, 18, p);
        p.setColor(0xFF0E6B4F); cv.drawCircle(cx, cy, 10, p);

        // مؤشّر علوي ثابت (رأس الجهاز)
        p.setColor(0xFFC0392B);
        Path tri = new Path();
        // The triangle is drawn in screen coordinates and never rotated, pointing down from the
        // top edge.
        tri.moveTo(cx - 16, 2); tri.lineTo(cx + 16, 2); tri.lineTo(cx, 30); tri.close();
        cv.drawPath(tri, p);
    }
}
