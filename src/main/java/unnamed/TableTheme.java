package unnamed;

import android.graphics.Color;

/**
 * Colours and sizes (px) that table rows are drawn with.
 */
public class TableTheme {

    public int cellPadding = 16;
    public int borderWidth = 2;
    public int borderColor = Color.parseColor("#E0E0E0");
    public int headerBackgroundColor = Color.parseColor("#F2F2F2");
    public int stripeBackgroundColor = Color.parseColor("#FAFAFA");
}
