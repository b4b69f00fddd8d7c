// Stand-in for MPAndroidChart's chart description (com.github.mikephil.charting.components.Description);
// the stand-in chart has no description text to draw.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
