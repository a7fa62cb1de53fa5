// Stand-in for the unserved MPAndroidChart library: the legend; this project only switches it off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
