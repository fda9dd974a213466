// Stand-in for MPAndroidChart's LineChart, which no reachable registry serves: Protocol only declares fields of it.
package com.github.mikephil.charting.charts;

public class LineChart {
}
