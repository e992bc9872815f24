/*
 * Serializable holder of sweepstakes display settings: banner, animation and icon strings, their
 * matching path strings, default resource ids, an item list, and show and all-downloaded flags.
 * Every member is a plain accessor with no validation or derived state, so callers must keep
 * related fields consistent themselves.
 */
package com.zalrolix.wrenda.info;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape. Adding or changing
 * fields makes older serialized instances unreadable, and the item list's elements must themselves
 * be Serializable for writing to succeed.
 */
public class SweepStake implements Serializable {
   /**
    * The setter stores the given list and the getter returns that same object, so later changes by
    * either side are shared. It stays null until set.
    */
   private List<SweepStakeItem> sweepStakeItemList;
   /**
    * Banner, animation, download icon and installed icon each have a plain String field and a
    * separate Path field. Nothing here links a pair, so each one must be set on its own.
    */
   private String sweepstakesBanner;
   private String sweepstakesBannerAnimation;
   /**
    * Starts false; only setShowSweepstakes changes it.
    */
   private boolean isShowSweepstakes = false;

   private String sweepstakesDownloadIcon;
   private String sweepstakesInstalledIcon;

   /**
    * Both ids stay 0 until set, and 0 is never a valid Android resource id.
    */
   private int sweepstakesDownloadIconDefault;   //the default resource id
   private int sweepstakesInstalledIconDefault;

   private String sweepstakesBannerPath;
   private String sweepstakesBannerAnimationPath;

   private String sweepstakesDownloadIconPath;
   private String sweepstakesInstalledIconPath;

   /**
    * Starts false and changes only through setAllFileDownload; filling the path fields does not
    * update it.
    */
   private boolean isAllFileDownload = false;
   private int defaultSweepstakesBannerRes;
   private String defaultSweepstakesBannerAnimation;
   private String sweepstakesInfoPo;  // the po file name for info

   public String getSweepstakesInfoPo() {
      return sweepstakesInfoPo;
   }

   public void setSweepstakesInfoPo(String sweepstakesInfoPo) {
      this.sweepstakesInfoPo = sweepstakesInfoPo;
   }

   public String getSweepstakesDownloadIcon() {
      return sweepstakesDownloadIcon;
   }

   public String getSweepstakesDownloadIconPath() {
      return sweepstakesDownloadIconPath;
   }

   public void setSweepstakesDownloadIconPath(String sweepstakesDownloadIconPath) {
      this.sweepstakesDownloadIconPath = sweepstakesDownloadIconPath;
   }

   public String getSweepstakesInstalledIconPath() {
      return sweepstakesInstalledIconPath;
   }

   public void setSweepstakesInstalledIconPath(String sweepstakesInstalledIconPath) {
      this.sweepstakesInstalledIconPath = sweepstakesInstalledIconPath;
   }

   public void setSweepstakesDownloadIcon(String sweepstakesDownloadIcon) {
      this.sweepstakesDownloadIcon = sweepstakesDownloadIcon;
   }

   public String getSweepstakesInstalledIcon() {
      return sweepstakesInstalledIcon;
   }

   public void setSweepstakesInstalledIcon(String sweepstakesInstalledIcon) {
      this.sweepstakesInstalledIcon = sweepstakesInstalledIcon;
   }

   public int getSweepstakesDownloadIconDefault() {
      return sweepstakesDownloadIconDefault;
   }

   public void setSweepstakesDownloadIconDefault(int sweepstakesDownloadIconDefault) {
      this.sweepstakesDownloadIconDefault = sweepstakesDownloadIconDefault;
   }

   public int getSweepstakesInstalledIconDefault() {
      return sweepstakesInstalledIconDefault;
   }

   public void setSweepstakesInstalledIconDefault(int sweepstakesInstalledIconDefault) {
      this.sweepstakesInstalledIconDefault = sweepstakesInstalledIconDefault;
   }

   public String getSweepstakesBannerPath() {
      return sweepstakesBannerPath;
   }

   public void setSweepstakesBannerPath(String sweepstakesBannerPath) {
      this.sweepstakesBannerPath = sweepstakesBannerPath;
   }

   public String getSweepstakesBannerAnimationPath() {
      return sweepstakesBannerAnimationPath;
   }

   public void setSweepstakesBannerAnimationPath(String sweepstakesBannerAnimationPath) {
      this.sweepstakesBannerAnimationPath = sweepstakesBannerAnimationPath;
   }

   public boolean isAllFileDownload() {
      return isAllFileDownload;
   }

   public int getDefaultSweepstakesBannerRes() {
      return defaultSweepstakesBannerRes;
   }

   public void setDefaultSweepstakesBannerRes(int defaultSweepstakesBannerRes) {
      this.defaultSweepstakesBannerRes = defaultSweepstakesBannerRes;
   }

   public String getDefaultSweepstakesBannerAnimation() {
      return defaultSweepstakesBannerAnimation;
   }

   public void setDefaultSweepstakesBannerAnimation(String defaultSweepstakesBannerAnimation) {
      this.defaultSweepstakesBannerAnimation = defaultSweepstakesBannerAnimation;
   }

   /**
    * The setter's name drops the "is" prefix that the field and getter use.
    */
   public void setAllFileDownload(boolean allFileDownload) {
      isAllFileDownload = allFileDownload;
   }

   public String getSweepstakesBanner() {
      return sweepstakesBanner;
   }

   public void setSweepstakesBanner(String sweepstakesBanner) {
      this.sweepstakesBanner = sweepstakesBanner;
   }

   public String getSweepstakesBannerAnimation() {
      return sweepstakesBannerAnimation;
   }

   public void setSweepstakesBannerAnimation(String sweepstakesBannerAnimation) {
      this.sweepstakesBannerAnimation = sweepstakesBannerAnimation;
   }

   /**
    * Returns the stored list itself, or null if it was never set.
    */
   public List<SweepStakeItem> getSweepStakeItemList() {
      return sweepStakeItemList;
   }

   public void setSweepStakeItemList(List<SweepStakeItem> sweepStakeItemList) {
      this.sweepStakeItemList = sweepStakeItemList;
   }

   public boolean isShowSweepstakes() {
      return isShowSweepstakes;
   }

   /**
    * Sets the flag read by isShowSweepstakes.
    */
   public void setShowSweepstakes(boolean show) {
      this.isShowSweepstakes = show;
   }
}
