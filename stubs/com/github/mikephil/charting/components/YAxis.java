// Stand-in for MPAndroidChart's YAxis, which no reachable registry serves: Protocol only declares fields of it.
package com.github.mikephil.charting.components;

public class YAxis {
}
