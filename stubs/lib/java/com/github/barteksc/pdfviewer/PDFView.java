// Stand-in for the PDF viewer widget of android-pdf-viewer (com.github.barteksc.pdfviewer.PDFView),
// which renders with native pdfium. It keeps the document it is given and draws a plain white page.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PDFView extends View {

    private final Paint pagePaint = new Paint();
    private byte[] document;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
        setBackgroundColor(Color.LTGRAY);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    /** The document last loaded, or null (stand-in only, for tests). */
    public byte[] getDocumentBytes() {
        return document;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null) {
            return;
        }
        // One A4-shaped page, centred, with a margin.
        float margin = 16 * getResources().getDisplayMetrics().density;
        float width = getWidth() - 2 * margin;
        float height = width * 297f / 210f;
        if (height > getHeight() - 2 * margin) {
            height = getHeight() - 2 * margin;
            width = height * 210f / 297f;
        }
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        canvas.drawRect(left, top, left + width, top + height, pagePaint);
    }

    public class Configurator {

        private final byte[] bytes;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public void load() {
            document = bytes;
            invalidate();
        }
    }
}
