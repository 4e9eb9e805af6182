/*
 * Supplies two fixed 11-entry tables of RSSI values, one from getMaxRanges and one from
 * getMinRanges, both written into the same shared array.
 */
package com.elsatec.bikekey;

/**
 * <h>BluetoothDistance</h>
 * This Class provides range points for all 10 levels for rssi
 */
public class BluetoothDistance {
    /**
     * Both getter methods fill and return this one array. A reference kept from one call shows the
     * other method's values once the other method runs.
     */
    int[] ranges;

    public BluetoothDistance()
    {
        // Size 11 matches the loop bounds, indexes 0 to 10, in both methods.
        ranges=new int[11];
    }

    /**
     * This Method provides max values of rssi for Immediate range
     * @return Immediate range max points
     */
    public int[] getMaxRanges()
    {
        // For example, index 0 gets -62 and each step is 3 lower, to -89 at index 9. Index 10 is
        // only 1 lower, at -90.
        for (int i=0;i<11;i++) {
            switch (i) {
                case 0:
                    ranges[i]=-62;
                    break;
                case 1:
                    ranges[i]=-65;
                    break;
                case 2:
                    ranges[i]=-68;
                    break;
                case 3:
                    ranges[i]=-71;
                    break;
                case 4:
                    ranges[i]=-74;
                    break;
                case 5:
                    ranges[i]=-77;
                    break;
                case 6:
                    ranges[i]=-80;
                    break;
                case 7:
                    ranges[i]=-83;
                    break;
                case 8:
                    ranges[i]=-86;
                    break;
                case 9:
                    ranges[i]=-89;
                    break;
                case 10:
                    ranges[i]=-90;
                    break;
            }
        }
        // Returns the field itself, so callers share and can change the stored values.
        return ranges;
    }
/**
     * This Method provides minimum values of rssi for Immediate range
     * @return Immediate range min points
     */
    public int[] getMinRanges()
    {
        // For example, index 0 gets -33 and index 1 gets -35. Each later step is 4 lower, to -67
        // at index 9, and index 10 repeats -67.
        for (int i=0;i<11;i++) {
            switch (i) {
                case 0:ranges[i]=-33;
                    break;
                case 1:ranges[i]=-35;
                    break;
                case 2:ranges[i]=-39;
                    break;
                case 3:ranges[i]=-43;
                    break;
                case 4:ranges[i]=-47;
                    break;
                case 5:ranges[i]=-51;
                    break;
                case 6:ranges[i]=-55;
                    break;
                case 7:ranges[i]=-59;
                    break;
                case 8:ranges[i]=-63;
                    break;
                case 9:ranges[i]=-67;
                    break;
                case 10:ranges[i]=-67;
                    break;
            }
        }

        // This is the same array getMaxRanges returns, now holding these values instead.
        return ranges;
    }
}
