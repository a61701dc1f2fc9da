/*
 * A piece of text positioned by its visible top-left corner instead of its baseline. The
 * constructor shrinks the size until the text fits, then stores x and y as drawing coordinates
 * offset by the measured bounds, which setX, setY and draw then use.
 */
package com.torneto.simplevoicechanger;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;

public class TextLabel {

    public int x, y;
    public String text;
    public int textSize;
    
    public Rect bounds;
    public int color;

    /**
     * The size drops by one per step until measureText fits within maxW. With bounds.top = -20 and
     * y = 100, the stored baseline is 120, so the glyph tops sit at 100.
     */
    public TextLabel(String text, int x, int y, int maxW, TextPaint paint, int textSize, int color) {
        bounds = new Rect();
        paint.setTextSize(textSize);
        while (paint.measureText(text) > maxW) {
            textSize--;
            paint.setTextSize(textSize);
        }
        this.textSize = textSize;
        this.text = text;
        paint.getTextBounds(this.text, 0, text.length(), bounds);
        this.x = x - bounds.left;
        this.y = y - bounds.top;
        this.color = color;
    }

    /**
     * Must run again after text or textSize changes, because setX, setY and the getters read the
     * cached bounds.
     */
    public void measureBounds(TextPaint paint) {
        paint.setTextSize(textSize);
        paint.getTextBounds(this.text, 0, text.length(), bounds);
    }

    public void centerHorizontally(int width) {
        // For a width of 300 and a text width of 100, the left edge goes to 100.
        setX((width - getWidth()) / 2);
    }

    public void setX(int px) {
        this.x = px - bounds.left;
    }

    public void setY(int py) {
        this.y = py - bounds.top;
    }


    public void draw(Canvas c, TextPaint paint) {
        paint.setTextSize(textSize);
        paint.setColor(color);
        c.drawText(text, x, y, paint);
    }

    public int getHeight() {
        return bounds.height();
    }

    public int getWidth() {
        return bounds.width();
    }
}
