/*
 * Searches an int array one element at a time for a key; a null or empty array gives false.
 */
package com.alnoro.wrenda.commonlibrary.tools.support;

public class ArrayUtils {
    public static boolean arrayContains(int[] array, int key) {
        if (array == null || array.length <= 0) {
            return false;
        }

        for (int i=0; i<array.length; i++) {
            if (array[i] == key) {
                return true;
            }
        }
        return false;
    }
}
