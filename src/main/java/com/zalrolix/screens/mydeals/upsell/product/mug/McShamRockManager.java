/*
 * A lazily created singleton holding an optional McShamRockParam. isMcShamRock reports true only
 * when McMenuManager's shamrock flag is on and the held param exists with its from flag set.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug;

import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;

public class McShamRockManager {
    private static McShamRockManager instance;
    private McShamRockParam mcShamRockParam = null;
    private McShamRockManager(){

    }

    public static McShamRockManager getInstance() {
        // The instance is created on the first call, with the class lock guarding creation.
        if (instance == null) {
            synchronized (McShamRockManager.class) {
                if (instance == null) {
                    instance = new McShamRockManager();
                }
            }
        }
        return instance;
    }


    public McShamRockParam getMcShamRockParam() {
        return mcShamRockParam;
    }

    public boolean hasFrom(){
        // A null param counts as false.
        return mcShamRockParam != null && mcShamRockParam.isHasFrom();
    }

    public boolean isMcShamRock(){
        if (McMenuManager.isShamrock() && hasFrom()){
            return true;
        }
        return false;
    }


}
