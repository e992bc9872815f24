/*
 * A plain holder with public fields and no checks, so both the server fields and the app-set
 * fields are only as complete as the code that writes them.
 */
package com.zalrolix.wrenda.info;

import java.io.Serializable;

/**
 * One product row of the sweepstakes drawer: name, image and link come from the server's
 * "sweepstakes" list (read with Gson); title, subtitle, default icon and the cached image path are
 * filled in by the app.
 */
public class SweepStakeItem implements Serializable {
   public String name;
   public String img;
   public String link;
   /**
    * 1 while the product's app is not installed, so the download icon shows.
    */
   public int need_show;

   public String appName;
   public String subTitle;
   public boolean showSubTitle;
   /**
    * An int field, so it reads 0 until the app sets a resource id.
    */
   public int localRes;
   public String imgFilePath;
}
