/*
 * Rounds a float to the nearest int, with halves going away from zero.
 */
package com.alnoro.wrenda.commonlibrary.tools.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {
    public static int mathRound2Int (float value) {
        int result = 0;
        try {
            BigDecimal bigDecimal = new BigDecimal(value);
            // For example, 2.5f gives 3 and -2.5f gives -3; NaN or infinity throw inside the try,
            // so 0 is returned.
            result = bigDecimal.setScale(0, RoundingMode.HALF_UP).intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
