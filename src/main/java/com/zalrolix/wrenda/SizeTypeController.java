/*
 * Builds, caches and queries locale-dependent catalogues of print size descriptions. Each
 * description holds a size key, several display titles, stored dimensions, a resolution and
 * free-offer data. One eagerly created instance is reached through sharedController, and its main
 * list is filled on first access by getSizeTypeDescriptions, which picks one branch of
 * CountryLocale checks; most lookups then scan that list in order and return the first match or
 * null. Two factories turn numeric or textual dimensions into title variants, put sizeY first for
 * the UK and Ireland, divide stored dimensions by 2.5 in the metric branch, and append easel or
 * wallet names from string resources. A second list is refilled on each call for one group number,
 * and two static helpers store or remove a single preference entry holding a size key.
 */
package com.zalrolix.wrenda;

import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the main catalogue and a per-request group list and answers queries over them. The
 * constructor is private and the only instance sits in a static field, so code outside the class
 * reaches it through sharedController.
 */
public class SizeTypeController
{

  /**
   * Returns the single instance after filling the main list if it is empty. The emptiness check
   * runs on every call, so a locale that matches no branch leaves the list empty and each later
   * call tries the fill again.
   */
  public static SizeTypeController sharedController()
  {
    if (sharedInstance.sizeTypeDescriptions.isEmpty())
      sharedInstance.getSizeTypeDescriptions();
    return sharedInstance;
  }

  /**
   * Only creates the two empty lists. Filling is left to getSizeTypeDescriptions, so no locale
   * check runs while the static instance is being built.
   */
  private SizeTypeController()
  {
    sizeTypeDescriptions = new ArrayList<>();
    groupSizeTypeDescriptions = new ArrayList<>();
  }

  /**
   * Returns the free count of the first free entry: 85 in the US branch, 45 in the metric and
   * UK/Ireland branches, and 25 for India. The result of getFreeSizeTypeDescription is
   * dereferenced without a null check, so the main list must already hold a free entry.
   */
  public int getDefaultFreeNum()
  {
    SizeTypeDescription freeSizeTypeDesc = getFreeSizeTypeDescription();
    return freeSizeTypeDesc.freeCount;
  }

  /**
   * Returns the key of the free entry, which both factories only ever assign to "4x6". Like
   * getDefaultFreeNum, it needs a free entry to exist.
   */
  public String getFreeSizeType()
  {
    SizeTypeDescription freeSizeTypeDesc = getFreeSizeTypeDescription();
    return freeSizeTypeDesc.sizeType;
  }

  /**
   * Scans the main list in order and returns the first entry flagged free, or null when none is
   * flagged or the list is empty. It reads the field directly and does not start the lazy fill.
   */
  public SizeTypeDescription getFreeSizeTypeDescription()
  {
    for (int i = 0; i < sizeTypeDescriptions.size(); i++)
    {
      SizeTypeDescription sizeTypeDesc = sizeTypeDescriptions.get(i);
      if (sizeTypeDesc.free)
        return sizeTypeDesc;
    }
    return null;
  }

  /**
   * Returns the key of the first entry whose stored width equals its stored height, or null if
   * there is none. With the catalogues built here the answer is "5x5" in every branch. In the
   * metric branch, 13 / 2.5 gives 5.2 on both sides. Exact float equality holds because both sides
   * come from the same input through the same division.
   */
  public String getSquareSizeType()
  {
    String squareSizeType = null;

    SizeTypeDescription squareSizeTypeDesc = null;
    for (int i = 0; i < sizeTypeDescriptions.size(); i++)
    {
      SizeTypeDescription sizeTypeDesc = sizeTypeDescriptions.get(i);
      if (sizeTypeDesc.width == sizeTypeDesc.height)
      {
        squareSizeTypeDesc = sizeTypeDesc;
        break;
      }
    }
    if (squareSizeTypeDesc != null)
    {
      squareSizeType = squareSizeTypeDesc.sizeType;
    }
    return squareSizeType;
  }

  /**
   * Returns a fresh list of keys for the current locale, built independently of the cached
   * descriptions. Unlike the other locale switches in the class, the UK and Ireland share the
   * European branch here and get all seven keys, including "6x8" and "8x12". India gets four keys
   * and no "2x3", and a locale that matches no branch gets an empty list.
   */
  public List<String> getSmallSizeTypes()
  {
    List<String> smallSizeTypes = new ArrayList<>();
    if (CountryLocale.isUS())
    {
      smallSizeTypes.add("2x3");
      smallSizeTypes.add("4x6");
      smallSizeTypes.add("5x5");
      smallSizeTypes.add("5x7");
      smallSizeTypes.add("8x10");
    }
    else if (CountryLocale.isFR() ||
        CountryLocale.isUK() ||
        CountryLocale.isIE() ||
        CountryLocale.isDE() ||
        CountryLocale.isIT() ||
        CountryLocale.isES() ||
        CountryLocale.isNL() ||
        CountryLocale.isBE() ||
        CountryLocale.isPL() ||
        CountryLocale.isAT())
    {
      smallSizeTypes.add("2x3");
      smallSizeTypes.add("4x6");
      smallSizeTypes.add("5x5");
      smallSizeTypes.add("5x7");
      smallSizeTypes.add("6x8");
      smallSizeTypes.add("8x10");
      smallSizeTypes.add("8x12");
    }
    else if (CountryLocale.isIN())
    {
      smallSizeTypes.add("4x6");
      smallSizeTypes.add("5x5");
      smallSizeTypes.add("5x7");
      smallSizeTypes.add("8x10");
    }

    return smallSizeTypes;
  }

  /**
   * Public factory for dimensions that need text, such as the metric wallet's "7.5". Titles print
   * sizeX and sizeY exactly as given, while the float width and height decide padding and become
   * the stored dimensions. It repeats the branch logic of createSizeDescriptionFromDims line for
   * line, with %s in place of %d. Example from the metric wallet: "5", "7.5", 4.9335 and 7.4355
   * give paddedTitle " 5 × 7.5 " before the wallet word is appended, and store width about 1.9734
   * and height about 2.9742.
   */
  public static SizeTypeDescription createSizeDescription(String sizeType, int area, String sizeX, String sizeY, float width, float height, int resolution)
  {
    SizeTypeDescription sizeTypeDesc = new SizeTypeDescription();
    sizeTypeDesc.sizeType = sizeType;
    sizeTypeDesc.area = area;
    // Every locale branch fills the same title fields. The branches differ only in the order of
    // the two numbers, the stored dimensions and the free count.
    if (CountryLocale.isUS())
    {
      sizeTypeDesc.shortTitle = String.format("%s\u00D7%s", sizeX, sizeY);
      sizeTypeDesc.standardTitle = String.format("%s \u00D7 %s", sizeX, sizeY);
      sizeTypeDesc.listTitle = sizeTypeDesc.standardTitle;
      // Adds one space on the outer side of each number whose float dimension is below 10: left of
      // the first number, right of the second. A width of 4 and a height of 6 give " 4 × 6 ". A
      // width of 11 and a height of 14 give "11 × 14" with no padding.
      sizeTypeDesc.paddedTitle = String.format("%s \u00D7 %s",
          width < 10 ? String.format(" %s", sizeX) : String.format("%s", sizeX),
          height < 10 ? String.format("%s ", sizeY) : String.format("%s", sizeY));
      sizeTypeDesc.sizeLabel = String.format("%s\u00D7%s", sizeX, sizeY); // same as shortTitle, without easel or wallet suffix
      sizeTypeDesc.width = width;
      sizeTypeDesc.height = height;

      // free or premium
      if (sizeType.equals("4x6"))
      {
        // Only the "4x6" key is marked free. Every other key keeps freeLabel null and freeCount 0,
        // their default field values.
        sizeTypeDesc.free = true;
        sizeTypeDesc.freeLabel = "Free4x6";
        sizeTypeDesc.freeCount = 85;
      }
      else
      {
        sizeTypeDesc.free = false;
      }

    }
    else if (CountryLocale.isFR() ||
        CountryLocale.isDE() ||
        CountryLocale.isIT() ||
        CountryLocale.isES() ||
        CountryLocale.isNL() ||
        CountryLocale.isBE() ||
        CountryLocale.isPL() ||
        CountryLocale.isAT())
    {
      // metric
      sizeTypeDesc.shortTitle = String.format("%s\u00D7%s", sizeX, sizeY);
      sizeTypeDesc.standardTitle = String.format("%s \u00D7 %s", sizeX, sizeY);
      sizeTypeDesc.listTitle = sizeTypeDesc.standardTitle;
      sizeTypeDesc.paddedTitle = String.format("%s \u00D7 %s",
          width < 10 ? String.format(" %s", sizeX) : String.format("%s", sizeX),
          height < 10 ? String.format("%s ", sizeY) : String.format("%s", sizeY));
      sizeTypeDesc.sizeLabel = String.format("%s\u00D7%s", sizeX, sizeY); // same as shortTitle, without easel or wallet suffix
      // Stored dimensions are divided by 2.5 while the titles keep the passed text. The metric
      // wallet therefore prints "5×7.5" but stores roughly 1.97 by 2.97.
      sizeTypeDesc.width = width / 2.5f;
      sizeTypeDesc.height = height / 2.5f;

      // free or premium
      if (sizeType.equals("4x6"))
      {
        sizeTypeDesc.free = true;
        sizeTypeDesc.freeLabel = "Free4x6";
        sizeTypeDesc.freeCount = 45;
      }
      else
      {
        sizeTypeDesc.free = false;
      }
    }
    else if (CountryLocale.isUK() || CountryLocale.isIE())
    {
      // The UK and Ireland branch prints sizeY first, so 4 by 6 reads "6×4" and "6 × 4". Stored
      // width and height keep their original roles. paddedTitle pads the first printed number
      // according to height and the second according to width.
      sizeTypeDesc.shortTitle = String.format("%s\u00D7%s", sizeY, sizeX);
      sizeTypeDesc.standardTitle = String.format("%s \u00D7 %s", sizeY, sizeX);
      sizeTypeDesc.listTitle = sizeTypeDesc.standardTitle;
      sizeTypeDesc.paddedTitle = String.format("%s \u00D7 %s",
          height < 10 ? String.format(" %s", sizeY) : String.format("%s", sizeY),
          width < 10 ? String.format("%s ", sizeX) : String.format("%s", sizeX));
      sizeTypeDesc.sizeLabel = String.format("%s\u00D7%s", sizeY, sizeX); // same as shortTitle, without easel or wallet suffix
      sizeTypeDesc.width = width;
      sizeTypeDesc.height = height;

      // free or premium
      if (sizeType.equals("4x6"))
      {
        sizeTypeDesc.free = true;
        sizeTypeDesc.freeLabel = "Free4x6";
        sizeTypeDesc.freeCount = 45;
      }
      else
      {
        sizeTypeDesc.free = false;
      }
    }
    else if (CountryLocale.isIN())
    {
      sizeTypeDesc.shortTitle = String.format("%s\u00D7%s", sizeX, sizeY);
      sizeTypeDesc.standardTitle = String.format("%s \u00D7 %s", sizeX, sizeY);
      sizeTypeDesc.listTitle = sizeTypeDesc.standardTitle;
      sizeTypeDesc.paddedTitle = String.format("%s \u00D7 %s",
          width < 10 ? String.format(" %s", sizeX) : String.format("%s", sizeX),
          height < 10 ? String.format("%s ", sizeY) : String.format("%s", sizeY));
      sizeTypeDesc.sizeLabel = String.format("%s\u00D7%s", sizeX, sizeY); // same as shortTitle, without easel or wallet suffix
      sizeTypeDesc.width = width;
      sizeTypeDesc.height = height;

      // free or premium
      if (sizeType.equals("4x6"))
      {
        sizeTypeDesc.free = true;
        sizeTypeDesc.freeLabel = "Free4x6";
        sizeTypeDesc.freeCount = 25;
      }
      else
      {
        sizeTypeDesc.free = false;
      }
    }
    // Resolution and the two flags below are set the same way whatever locale branch ran.
    sizeTypeDesc.resolution = resolution;

    // Both flags start true for every description built by either factory.
    sizeTypeDesc.visible = true;
    sizeTypeDesc.enabled = true;

    // easel sizes get the easel names appended
    if (isEaselType(sizeType))
    {
      // listTitle is built from shortTitle before shortTitle itself is extended, so listTitle
      // carries only the mini name. Swapping these two statements would give listTitle both the
      // short and the mini names.
      sizeTypeDesc.listTitle = String.format("%s %s", sizeTypeDesc.shortTitle, // already contains units
          CountryLocale.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
      sizeTypeDesc.shortTitle = String.format("%s %s", sizeTypeDesc.shortTitle, // already contains units
          CountryLocale.getString(R.string.TXT_EASEL_SIZE_SHORT_NAME));
      sizeTypeDesc.standardTitle = String.format("%s %s", sizeTypeDesc.standardTitle, // already contains units
          CountryLocale.getString(R.string.TXT_EASEL_SIZE_STD_NAME));
      sizeTypeDesc.paddedTitle = String.format("%s %s", sizeTypeDesc.paddedTitle, // already contains units
          CountryLocale.getString(R.string.TXT_EASEL_SIZE_STD_NAME));
      // Before its suffix, shortTitle contains no spaces. The first space replaced by a newline is
      // therefore the one just inserted, which moves the easel name onto its own line below the
      // size.
      sizeTypeDesc.wrappedTitle = sizeTypeDesc.shortTitle.replaceFirst(" ", "\n");
      sizeTypeDesc.area = area;
    }
    else if (isWalletType(sizeType))
    {
      // append word Wallet to all the size titles
      sizeTypeDesc.listTitle = String.format("%s %s", sizeTypeDesc.shortTitle, // already contains units
          CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
      // Wallet entries add the same wallet word to all four titles. listTitle is again derived
      // from shortTitle before shortTitle is extended, so the two end up identical.
      sizeTypeDesc.shortTitle = String.format("%s %s", sizeTypeDesc.shortTitle, // already contains units
          CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
      sizeTypeDesc.standardTitle = String.format("%s %s", sizeTypeDesc.standardTitle, // already contains units
          CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
      sizeTypeDesc.paddedTitle = String.format("%s %s", sizeTypeDesc.paddedTitle, // already contains units
          CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
      sizeTypeDesc.wrappedTitle = sizeTypeDesc.shortTitle.replaceFirst(" ", "\n");
      sizeTypeDesc.area = area;
    }
    else
    {
      // Plain sizes get no line break, so wrappedTitle is simply shortTitle.
      sizeTypeDesc.wrappedTitle = sizeTypeDesc.shortTitle;
    }
    // Strips every space from the final listTitle. "4 × 6" becomes "4×6", and an easel title also
    // loses the space before its name and any spaces inside the name.
    sizeTypeDesc.compactTitle = sizeTypeDesc.listTitle.replace(" ", "");
    return sizeTypeDesc;
  }

  /**
   * Private counterpart of createSizeDescription that takes integer dimensions; every catalogue
   * entry except the metric wallet is built with it. Titles come from %d formatting of sizeX and
   * sizeY, while the float width and height decide padding and are what gets stored. The US "4x6"
   * call with 4, 6, 4, 6 gives shortTitle "4×6", standardTitle "4 × 6", paddedTitle " 4 × 6 ",
   * free true and freeCount 85.
   */
  private SizeTypeDescription createSizeDescriptionFromDims(String sizeType, int area, int sizeX, int sizeY, float width, float height, int resolution)
  {
    SizeTypeDescription sizeTypeDesc = new SizeTypeDescription();
    sizeTypeDesc.sizeType = sizeType;
    sizeTypeDesc.area = area;
    if (CountryLocale.isUS())
    {
      sizeTypeDesc.shortTitle = String.format("%d\u00D7%d", sizeX, sizeY);
      sizeTypeDesc.standardTitle = String.format("%d \u00D7 %d", sizeX, sizeY);
      sizeTypeDesc.listTitle = sizeTypeDesc.standardTitle;
      // Padding follows the float dimension, not the printed integer. The US easel 5x7 passes 5.25
      // and 7.25, both below 10, and gets " 5 × 7 " before the easel name is added. The metric 13
      // by 18 entry gets "13 × 18" with no padding.
      sizeTypeDesc.paddedTitle = String.format("%s \u00D7 %s",
          width < 10 ? String.format(" %d", sizeX) : String.format("%d", sizeX),
          height < 10 ? String.format("%d ", sizeY) : String.format("%d", sizeY));
      sizeTypeDesc.sizeLabel = String.format("%d\u00D7%d", sizeX, sizeY); // same as shortTitle, without easel or wallet suffix
      sizeTypeDesc.width = width;
      sizeTypeDesc.height = height;

      // free or premium
      if (sizeType.equals("4x6"))
      {
        sizeTypeDesc.free = true;
        sizeTypeDesc.freeLabel = "Free4x6";
        sizeTypeDesc.freeCount = 85;
      }
      else
      {
        sizeTypeDesc.free = false;
      }

    }
    else if (CountryLocale.isFR() ||
        CountryLocale.isDE() ||
        CountryLocale.isIT() ||
        CountryLocale.isES() ||
        CountryLocale.isNL() ||
        CountryLocale.isBE() ||
        CountryLocale.isPL() ||
        CountryLocale.isAT())
    {
      // metric
      sizeTypeDesc.shortTitle = String.format("%d\u00D7%d", sizeX, sizeY);
      sizeTypeDesc.standardTitle = String.format("%d \u00D7 %d", sizeX, sizeY);
      sizeTypeDesc.listTitle = sizeTypeDesc.standardTitle;
      sizeTypeDesc.paddedTitle = String.format("%s \u00D7 %s",
          width < 10 ? String.format(" %d", sizeX) : String.format("%d", sizeX),
          height < 10 ? String.format("%d ", sizeY) : String.format("%d", sizeY));
      sizeTypeDesc.sizeLabel = String.format("%d\u00D7%d", sizeX, sizeY); // same as shortTitle, without easel or wallet suffix
      // The metric catalogue passes printed numbers as width and height, so the stored size is the
      // printed size divided by 2.5. 10 by 15 stores 4.0 by 6.0, 60 by 90 stores 24 by 36, and 76
      // by 100 stores 30.4 by 40.
      sizeTypeDesc.width = width / 2.5f;
      sizeTypeDesc.height = height / 2.5f;

      // free or premium
      if (sizeType.equals("4x6"))
      {
        sizeTypeDesc.free = true;
        sizeTypeDesc.freeLabel = "Free4x6";
        sizeTypeDesc.freeCount = 45;
      }
      else
      {
        sizeTypeDesc.free = false;
      }
    }
    else if (CountryLocale.isUK() || CountryLocale.isIE())
    {
      // Same swap as in the text factory. The UK "8x10" entry shows "10×8", and its padded form is
      // "10 × 8 " because the height 10 is not below 10 while the width 8 is.
      sizeTypeDesc.shortTitle = String.format("%d\u00D7%d", sizeY, sizeX);
      sizeTypeDesc.standardTitle = String.format("%d \u00D7 %d", sizeY, sizeX);
      sizeTypeDesc.listTitle = sizeTypeDesc.standardTitle;
      sizeTypeDesc.paddedTitle = String.format("%s \u00D7 %s",
          height < 10 ? String.format(" %d", sizeY) : String.format("%d", sizeY),
          width < 10 ? String.format("%d ", sizeX) : String.format("%d", sizeX));
      sizeTypeDesc.sizeLabel = String.format("%d\u00D7%d", sizeY, sizeX); // same as shortTitle, without easel or wallet suffix
      sizeTypeDesc.width = width;
      sizeTypeDesc.height = height;

      // free or premium
      if (sizeType.equals("4x6"))
      {
        sizeTypeDesc.free = true;
        sizeTypeDesc.freeLabel = "Free4x6";
        sizeTypeDesc.freeCount = 45;
      }
      else
      {
        sizeTypeDesc.free = false;
      }
    }
    else if (CountryLocale.isIN())
    {
      sizeTypeDesc.shortTitle = String.format("%d\u00D7%d", sizeX, sizeY);
      sizeTypeDesc.standardTitle = String.format("%d \u00D7 %d", sizeX, sizeY);
      sizeTypeDesc.listTitle = sizeTypeDesc.standardTitle;
      sizeTypeDesc.paddedTitle = String.format("%s \u00D7 %s",
          width < 10 ? String.format(" %d", sizeX) : String.format("%d", sizeX),
          height < 10 ? String.format("%d ", sizeY) : String.format("%d", sizeY));
      sizeTypeDesc.sizeLabel = String.format("%d\u00D7%d", sizeX, sizeY); // same as shortTitle, without easel or wallet suffix
      sizeTypeDesc.width = width;
      sizeTypeDesc.height = height;

      // free or premium
      if (sizeType.equals("4x6"))
      {
        sizeTypeDesc.free = true;
        sizeTypeDesc.freeLabel = "Free4x6";
        sizeTypeDesc.freeCount = 25;
      }
      else
      {
        sizeTypeDesc.free = false;
      }
    }
    sizeTypeDesc.resolution = resolution;

    sizeTypeDesc.visible = true;
    sizeTypeDesc.enabled = true;

    // easel sizes get the easel names appended
    if (isEaselType(sizeType))
    {
      sizeTypeDesc.listTitle = String.format("%s %s", sizeTypeDesc.shortTitle, // already contains units
          CountryLocale.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
      sizeTypeDesc.shortTitle = String.format("%s %s", sizeTypeDesc.shortTitle, // already contains units
          CountryLocale.getString(R.string.TXT_EASEL_SIZE_SHORT_NAME));
      sizeTypeDesc.standardTitle = String.format("%s %s", sizeTypeDesc.standardTitle, // already contains units
          CountryLocale.getString(R.string.TXT_EASEL_SIZE_STD_NAME));
      sizeTypeDesc.paddedTitle = String.format("%s %s", sizeTypeDesc.paddedTitle, // already contains units
          CountryLocale.getString(R.string.TXT_EASEL_SIZE_STD_NAME));
      sizeTypeDesc.wrappedTitle = sizeTypeDesc.shortTitle.replaceFirst(" ", "\n");
      sizeTypeDesc.area = area;
    }
    else if (isWalletType(sizeType))
    {
      // append word Wallet to all the size titles
      sizeTypeDesc.listTitle = String.format("%s %s", sizeTypeDesc.shortTitle, // already contains units
          CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
      sizeTypeDesc.shortTitle = String.format("%s %s", sizeTypeDesc.shortTitle, // already contains units
          CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
      sizeTypeDesc.standardTitle = String.format("%s %s", sizeTypeDesc.standardTitle, // already contains units
          CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
      sizeTypeDesc.paddedTitle = String.format("%s %s", sizeTypeDesc.paddedTitle, // already contains units
          CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
      sizeTypeDesc.wrappedTitle = sizeTypeDesc.shortTitle.replaceFirst(" ", "\n");
      sizeTypeDesc.area = area;
    }
    else
    {
      sizeTypeDesc.wrappedTitle = sizeTypeDesc.shortTitle;
    }
    sizeTypeDesc.compactTitle = sizeTypeDesc.listTitle.replace(" ", "");
    return sizeTypeDesc;
  }

  /**
   * Fills the main list once, while it is empty, and returns the field itself rather than a copy.
   * Any addition or removal by a caller therefore changes what every later lookup sees. Fill order
   * matters because getSquareSizeType and getFreeSizeTypeDescription return the first match.
   * Nothing in the class clears this list, so a later change of locale does not rebuild it.
   */
  public List<SizeTypeDescription> getSizeTypeDescriptions()
  {
    if (sizeTypeDescriptions.isEmpty())
    {
      if (CountryLocale.isUS())
      {
        // Arguments are: key, area, printed sizeX and sizeY, stored width and height, and
        // resolution. Area is the product of the key's two numbers, for example 4 * 6 = 24.
        SizeTypeDescription SizeTypeDescription_4x6 = createSizeDescriptionFromDims("4x6", 4 * 6, 4, 6, 4, 6, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_4x6);
        SizeTypeDescription SizeTypeDescription_5x5 = createSizeDescriptionFromDims("5x5", 5 * 5, 5, 5, 5, 5, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_5x5);
        SizeTypeDescription SizeTypeDescription_5x7 = createSizeDescriptionFromDims("5x7", 5 * 7, 5, 7, 5, 7, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_5x7);
        SizeTypeDescription SizeTypeDescription_8x10 = createSizeDescriptionFromDims("8x10", 8 * 10, 8, 10, 8, 10, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_8x10);
        SizeTypeDescription SizeTypeDescription_11x14 = createSizeDescriptionFromDims("11x14", 11 * 14, 11, 14, 11, 14, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_11x14);
        SizeTypeDescription SizeTypeDescription_12x18 = createSizeDescriptionFromDims("12x18", 12 * 18, 12, 18, 12, 18, 105);
        sizeTypeDescriptions.add(SizeTypeDescription_12x18);
        SizeTypeDescription SizeTypeDescription_16x20 = createSizeDescriptionFromDims("16x20", 16 * 20, 16, 20, 16, 20, 105);
        sizeTypeDescriptions.add(SizeTypeDescription_16x20);
        SizeTypeDescription SizeTypeDescription_20x30 = createSizeDescriptionFromDims("20x30", 20 * 30, 20, 30, 20, 30, 100);
        sizeTypeDescriptions.add(SizeTypeDescription_20x30);

        // wallet size
        SizeTypeDescription SizeTypeDescription_2x3 = createSizeDescriptionFromDims("2x3", 2 * 3, 2, 3, 1.9734f, 2.9734f, 120);
        // The US wallet prints as 2 by 3 but stores 1.9734 by 2.9734, so its stored size differs
        // slightly from its label.
        sizeTypeDescriptions.add(SizeTypeDescription_2x3);

        // easel sizes
        SizeTypeDescription sizeTypeDesc_easel_5x5 = createSizeDescriptionFromDims("easel_5x5", 5 * 5, 5, 5, 5.25f, 5.25f, 120);
        // easel_5x5 stores 5.25 on both sides, which the visibility filter treats as square: 5.25
        // * 100 truncates to 525 for each side.
        sizeTypeDescriptions.add(sizeTypeDesc_easel_5x5);

        SizeTypeDescription sizeTypeDesc_easel_5x7 = createSizeDescriptionFromDims("easel_5x7", 5 * 7, 5, 7, 5.25f, 7.25f, 120);
        sizeTypeDescriptions.add(sizeTypeDesc_easel_5x7);
      }
      else if (CountryLocale.isFR() ||
          CountryLocale.isDE() ||
          CountryLocale.isIT() ||
          CountryLocale.isES() ||
          CountryLocale.isNL() ||
          CountryLocale.isBE() ||
          CountryLocale.isPL() ||
          CountryLocale.isAT())
      {
        // Metric entries keep the same keys and areas as the other branches while printing
        // different numbers. Key "4x6" with area 24 prints "10×15" and stores 4.0 by 6.0, so key
        // lookups such as findSizeTypeDescription("4x6") still find it.
        SizeTypeDescription SizeTypeDescription_10x15 = createSizeDescriptionFromDims("4x6", 4 * 6, 10, 15, 10, 15, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_10x15);
        SizeTypeDescription SizeTypeDescription_13x13 = createSizeDescriptionFromDims("5x5", 5 * 5, 13, 13, 13, 13, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_13x13);
        SizeTypeDescription SizeTypeDescription_13x18 = createSizeDescriptionFromDims("5x7", 5 * 7, 13, 18, 13, 18, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_13x18);
        SizeTypeDescription SizeTypeDescription_15x20 = createSizeDescriptionFromDims("6x8", 6 * 8, 15, 20, 15, 20, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_15x20);
        SizeTypeDescription SizeTypeDescription_20x25 = createSizeDescriptionFromDims("8x10", 8 * 10, 20, 25, 20, 25, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_20x25);
        SizeTypeDescription SizeTypeDescription_20x30 = createSizeDescriptionFromDims("8x12", 8 * 12, 20, 30, 20, 30, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_20x30);
        SizeTypeDescription SizeTypeDescription_25x38 = createSizeDescriptionFromDims("10x15", 10 * 15, 25, 38, 25, 38, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_25x38);
        SizeTypeDescription SizeTypeDescription_30x45 = createSizeDescriptionFromDims("12x18", 12 * 18, 30, 45, 30, 45, 105);
        sizeTypeDescriptions.add(SizeTypeDescription_30x45);
        // Key "24x36" prints as 60 by 90 and stores 24 by 36, matching its key. Key "30x40" prints
        // as 76 by 100 and stores 30.4 by 40.
        SizeTypeDescription SizeTypeDescription_40x60 = createSizeDescriptionFromDims("24x36", 24 * 36, 60, 90, 60, 90, 90);
        sizeTypeDescriptions.add(SizeTypeDescription_40x60);
        SizeTypeDescription SizeTypeDescription_40x60b = createSizeDescriptionFromDims("30x40", 30 * 40, 76, 100, 76, 100, 80);
        sizeTypeDescriptions.add(SizeTypeDescription_40x60b);

        // wallet size
        SizeTypeDescription SizeTypeDescription_2x3 = createSizeDescription("2x3", 2 * 3, "5", "7.5", 4.9335f, 7.4355f, 120);
        // The wallet goes through the text factory because its printed height "7.5" cannot come
        // from %d formatting of an int.
        sizeTypeDescriptions.add(SizeTypeDescription_2x3);

        // easel sizes
        SizeTypeDescription sizeTypeDesc_easel_5x5 = createSizeDescriptionFromDims("easel_6x6", 6 * 6, 15, 15, 15, 15, 120);
        // Metric easel_6x6 stores 15 / 2.5 = 6.0 on both sides and counts as square. The easel_5x7
        // entry below stores 5.2 by 7.2 and does not.
        sizeTypeDescriptions.add(sizeTypeDesc_easel_5x5);

        SizeTypeDescription sizeTypeDesc_easel_5x7 = createSizeDescriptionFromDims("easel_5x7", 5 * 7, 13, 18, 13, 18, 120);
        sizeTypeDescriptions.add(sizeTypeDesc_easel_5x7);
      }
      else if (CountryLocale.isUK() || CountryLocale.isIE())
      {
        SizeTypeDescription SizeTypeDescription_4x6 = createSizeDescriptionFromDims("4x6", 4 * 6, 4, 6, 4, 6, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_4x6);
        SizeTypeDescription SizeTypeDescription_5x5 = createSizeDescriptionFromDims("5x5", 5 * 5, 5, 5, 5, 5, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_5x5);
        SizeTypeDescription SizeTypeDescription_5x7 = createSizeDescriptionFromDims("5x7", 5 * 7, 5, 7, 5, 7, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_5x7);
        SizeTypeDescription SizeTypeDescription_6x8 = createSizeDescriptionFromDims("6x8", 6 * 8, 6, 8, 6, 8, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_6x8);
        SizeTypeDescription SizeTypeDescription_8x10 = createSizeDescriptionFromDims("8x10", 8 * 10, 8, 10, 8, 10, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_8x10);
        SizeTypeDescription SizeTypeDescription_8x12 = createSizeDescriptionFromDims("8x12", 8 * 12, 8, 12, 8, 12, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_8x12);
        SizeTypeDescription SizeTypeDescription_10x15 = createSizeDescriptionFromDims("10x15", 10 * 15, 10, 15, 10, 15, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_10x15);
        SizeTypeDescription SizeTypeDescription_12x18 = createSizeDescriptionFromDims("12x18", 12 * 18, 12, 18, 12, 18, 105);
        sizeTypeDescriptions.add(SizeTypeDescription_12x18);
        SizeTypeDescription SizeTypeDescription_24x36 = createSizeDescriptionFromDims("24x36", 24 * 36, 24, 36, 24, 36, 90);
        sizeTypeDescriptions.add(SizeTypeDescription_24x36);
        SizeTypeDescription SizeTypeDescription_30x40 = createSizeDescriptionFromDims("30x40", 30 * 40, 30, 40, 30, 40, 80);
        sizeTypeDescriptions.add(SizeTypeDescription_30x40);

        // wallet size
        SizeTypeDescription SizeTypeDescription_2x3 = createSizeDescriptionFromDims("2x3", 2 * 3, 2, 3, 1.9734f, 2.9734f, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_2x3);

        // easel sizes
        SizeTypeDescription sizeTypeDesc_easel_6x6 = createSizeDescriptionFromDims("easel_6x6", 6 * 6, 6, 6, 6.236f, 6.236f, 120);
        // UK easel sizes store 6.236, 5.236 and 7.236. The visibility filter truncates these to
        // 623, 523 and 723 after multiplying by 100.
        sizeTypeDescriptions.add(sizeTypeDesc_easel_6x6);

        SizeTypeDescription sizeTypeDesc_easel_5x7 = createSizeDescriptionFromDims("easel_5x7", 5 * 7, 5, 7, 5.236f, 7.236f, 120);
        sizeTypeDescriptions.add(sizeTypeDesc_easel_5x7);
      }
      else if (CountryLocale.isIN())
      {
        // India's catalogue holds only four plain sizes, with no wallet or easel entries.
        SizeTypeDescription SizeTypeDescription_4x6 = createSizeDescriptionFromDims("4x6", 4 * 6, 4, 6, 4, 6, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_4x6);
        SizeTypeDescription SizeTypeDescription_5x5 = createSizeDescriptionFromDims("5x5", 5 * 5, 5, 5, 5, 5, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_5x5);
        SizeTypeDescription SizeTypeDescription_5x7 = createSizeDescriptionFromDims("5x7", 5 * 7, 5, 7, 5, 7, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_5x7);
        SizeTypeDescription SizeTypeDescription_8x10 = createSizeDescriptionFromDims("8x10", 8 * 10, 8, 10, 8, 10, 120);
        sizeTypeDescriptions.add(SizeTypeDescription_8x10);
      }
    }

    return sizeTypeDescriptions;
  }

  /**
   * Case-insensitive match against the easel keys easel_5x5, easel_5x7 and easel_6x6. sizeType
   * must be non-null because equalsIgnoreCase is called on it, unlike isWalletType, which answers
   * false for null.
   */
  public static boolean isEaselType(String sizeType)
  {
    if (sizeType.equalsIgnoreCase("easel_5x5") ||
        sizeType.equalsIgnoreCase("easel_5x7") ||
        sizeType.equalsIgnoreCase("easel_6x6") ||
        sizeType.equalsIgnoreCase("easel_5x5") ||
        sizeType.equalsIgnoreCase("easel_5x7") ||
        sizeType.equalsIgnoreCase("easel_6x6"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * True only for the key "2x3", ignoring case. A null key gives false instead of failing.
   */
  public static boolean isWalletType(String sizeType)
  {
    if (sizeType == null)
    {
      return false;
    }

    if (sizeType.equalsIgnoreCase("2x3"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Turns a response key into a size key. Easel keys pass through whole, keeping their easel_
   * prefix; any other key loses everything up to and including its first underscore. "print_4x6"
   * becomes "4x6", while a key without an underscore comes back unchanged because indexOf gives -1
   * and substring(0) is the whole string. The key must be non-null.
   */
  public static String convertFromResponseSizeKey(String sizekey)
  {
    if (SizeTypeController.isEaselType(sizekey))
    {
      return sizekey;
    }
    else
    {
      return sizekey.substring(sizekey.indexOf("_") + 1);
    }
  }

  /**
   * Builds a new list from the main catalogue that keeps every non-easel entry and only the easel
   * entries whose shape matches bSquare. Width and height are multiplied by 100 and truncated to
   * int before being compared. US easel_5x5 (525 and 525) passes only when bSquare is true, and
   * easel_5x7 (525 and 725) only when it is false. Calling getSizeTypeDescriptions here also
   * starts the lazy fill.
   */
  public List<SizeTypeDescription> getVisibleSizeTypeDescriptions(boolean bSquare)
  {
    List<SizeTypeDescription> visibleSizeTypeDescriptions = new ArrayList<>();
    List<SizeTypeDescription> allDesc = getSizeTypeDescriptions();
    for (SizeTypeDescription visibleSizeTypeDesc : allDesc)
    {
      if ("4x6".equals(visibleSizeTypeDesc.sizeType) ||
          !isEaselType(visibleSizeTypeDesc.sizeType))
        visibleSizeTypeDescriptions.add(visibleSizeTypeDesc);
      else if (!bSquare && (int) (visibleSizeTypeDesc.width * 100) != (int) (visibleSizeTypeDesc.height * 100))
        visibleSizeTypeDescriptions.add(visibleSizeTypeDesc);
      else if (bSquare && (int) (visibleSizeTypeDesc.width * 100) == (int) (visibleSizeTypeDesc.height * 100))
        visibleSizeTypeDescriptions.add(visibleSizeTypeDesc);
    }
    return visibleSizeTypeDescriptions;
  }

  /**
   * Collects keys in catalogue order straight from the field. It returns an empty list if the lazy
   * fill has not yet run, which sharedController normally ensures it has.
   */
  public List<String> getSupportedSizeTypes()
  {
    List<String> supportedSizeTypes = new ArrayList<>();
    for (int i = 0; i < sizeTypeDescriptions.size(); i++)
    {
      supportedSizeTypes.add(sizeTypeDescriptions.get(i).sizeType);
    }
    return supportedSizeTypes;
  }

  /**
   * Case-insensitive linear search by key, returning the first match or null. A null argument
   * matches nothing, because equalsIgnoreCase(null) returns false.
   */
  public SizeTypeDescription findSizeTypeDescription(String sizeType)
  {
    for (int i = 0; i < sizeTypeDescriptions.size(); i++)
    {
      SizeTypeDescription sizeTypeDesc = sizeTypeDescriptions.get(i);
      if (sizeTypeDesc.sizeType.equalsIgnoreCase(sizeType))
        return sizeTypeDesc;
    }
    return null;
  }

  /**
   * Projects the filtered descriptions onto their keys, keeping their order.
   * getVisibleSizeTypeStandardTitles walks the same filtered list, so for equal bSquare the two
   * results line up index by index.
   */
  public List<String> getVisibleSizeTypes(boolean bSquare)
  {
    List<SizeTypeDescription> visibleSizeTypeDescriptions = getVisibleSizeTypeDescriptions(bSquare);
    List<String> visibleSizeTypes = new ArrayList<>();
    for (int i = 0; i < visibleSizeTypeDescriptions.size(); i++)
    {
      visibleSizeTypes.add(visibleSizeTypeDescriptions.get(i).sizeType);
    }
    return visibleSizeTypes;
  }

  /**
   * Index i here names the same entry as index i of getVisibleSizeTypes for the same bSquare.
   */
  public List<String> getVisibleSizeTypeStandardTitles(boolean bSquare)
  {
    List<SizeTypeDescription> visibleSizeTypeDescriptions = getVisibleSizeTypeDescriptions(bSquare);
    List<String> visibleSizeTypeTitles = new ArrayList<>();
    for (int i = 0; i < visibleSizeTypeDescriptions.size(); i++)
    {
      visibleSizeTypeTitles.add(visibleSizeTypeDescriptions.get(i).standardTitle);
    }
    return visibleSizeTypeTitles;
  }

  /**
   * Returns standardTitle, which includes any easel or wallet suffix and, for the UK and Ireland,
   * the swapped number order. The key must exist in the main list, because the lookup result is
   * used without a null check.
   */
  public String getSizeTypeStandardTitle(String sizeType)
  {
    SizeTypeDescription sizeTypeDesc = findSizeTypeDescription(sizeType);
    return sizeTypeDesc.standardTitle;
  }

  /**
   * Same lookup, returning shortTitle. For easel entries this is the size followed by the short
   * easel name rather than the standard one.
   */
  public String getSizeTypeShortTitle(String sizeType)
  {
    SizeTypeDescription sizeTypeDesc = findSizeTypeDescription(sizeType);
    return sizeTypeDesc.shortTitle;
  }

  /**
   * Matches the whole standardTitle ignoring case, so the title must be written exactly as this
   * locale builds it. Under the UK branch that means "6 × 4" rather than "4 × 6", with spaces
   * around the multiplication sign and any suffix included.
   */
  public SizeTypeDescription findSizeTypeDescriptionByStandardTitle(String title)
  {
    for (int i = 0; i < sizeTypeDescriptions.size(); i++)
    {
      SizeTypeDescription sizeTypeDesc = sizeTypeDescriptions.get(i);
      if (sizeTypeDesc.standardTitle.equalsIgnoreCase(title))
        return sizeTypeDesc;
    }
    return null;
  }

  /**
   * Reverse of getSizeTypeStandardTitle. The lookup result is dereferenced directly, so the title
   * must come from this catalogue.
   */
  public String getSizeTypeByStandardTitle(String title)
  {
    SizeTypeDescription sizeTypeDesc = findSizeTypeDescriptionByStandardTitle(title);
    return sizeTypeDesc.sizeType;
  }

  /**
   * Returns sizeLabel, the form without any suffix. For the US wallet entry it is "2×3", while
   * shortTitle also carries the wallet word.
   */
  public String getSizeTypeSizeDescription(String sizeType)
  {
    SizeTypeDescription sizeTypeDesc = findSizeTypeDescription(sizeType);
    return sizeTypeDesc.sizeLabel;
  }

  /**
   * Builds the subset for one group number: 0 holds the smaller plain sizes, 1 the larger ones and
   * 2 the easel sizes. Any other number, and group 2 for India, gives an empty list, and no group
   * includes the wallet entry. Each call refills the shared group list with new objects and
   * returns that same list, so a reference from an earlier call sees the new contents. The entries
   * are never the same objects as those in the main list.
   */
  public List<SizeTypeDescription> getSizeTypeDescriptions_ByGroupType(int groupType)
  {
    groupSizeTypeDescriptions.clear();
    if (groupSizeTypeDescriptions.isEmpty())
    {
      if (CountryLocale.isUS())
      {
        if (groupType == 0)
        {
          SizeTypeDescription SizeTypeDescription_4x6 = createSizeDescriptionFromDims("4x6", 4 * 6, 4, 6, 4, 6, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_4x6);
          SizeTypeDescription SizeTypeDescription_5x5 = createSizeDescriptionFromDims("5x5", 5 * 5, 5, 5, 5, 5, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_5x5);
          SizeTypeDescription SizeTypeDescription_5x7 = createSizeDescriptionFromDims("5x7", 5 * 7, 5, 7, 5, 7, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_5x7);
          SizeTypeDescription SizeTypeDescription_8x10 = createSizeDescriptionFromDims("8x10", 8 * 10, 8, 10, 8, 10, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_8x10);
        }
        else if (groupType == 1)
        {
          SizeTypeDescription SizeTypeDescription_11x14 = createSizeDescriptionFromDims("11x14", 11 * 14, 11, 14, 11, 14, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_11x14);
          SizeTypeDescription SizeTypeDescription_12x18 = createSizeDescriptionFromDims("12x18", 12 * 18, 12, 18, 12, 18, 105);
          groupSizeTypeDescriptions.add(SizeTypeDescription_12x18);
          SizeTypeDescription SizeTypeDescription_16x20 = createSizeDescriptionFromDims("16x20", 16 * 20, 16, 20, 16, 20, 105);
          groupSizeTypeDescriptions.add(SizeTypeDescription_16x20);
          SizeTypeDescription SizeTypeDescription_20x30 = createSizeDescriptionFromDims("20x30", 20 * 30, 20, 30, 20, 30, 100);
          groupSizeTypeDescriptions.add(SizeTypeDescription_20x30);
        }
        else if (groupType == 2)
        {
          // easel sizes
          SizeTypeDescription sizeTypeDesc_easel_5x5 = createSizeDescriptionFromDims("easel_5x5", 5 * 5, 5, 5, 5.25f, 5.25f, 120);
          groupSizeTypeDescriptions.add(sizeTypeDesc_easel_5x5);

          SizeTypeDescription sizeTypeDesc_easel_5x7 = createSizeDescriptionFromDims("easel_5x7", 5 * 7, 5, 7, 5.25f, 7.25f, 120);
          groupSizeTypeDescriptions.add(sizeTypeDesc_easel_5x7);
        }
      }
      else if (CountryLocale.isFR() ||
          CountryLocale.isDE() ||
          CountryLocale.isIT() ||
          CountryLocale.isES() ||
          CountryLocale.isNL() ||
          CountryLocale.isBE() ||
          CountryLocale.isPL() ||
          CountryLocale.isAT())
      {
        if (groupType == 0)
        {
          // Group entries repeat the main-catalogue arguments exactly. A change to a size's
          // dimensions, area or resolution must therefore be made both here and in
          // getSizeTypeDescriptions.
          SizeTypeDescription SizeTypeDescription_10x15 = createSizeDescriptionFromDims("4x6", 4 * 6, 10, 15, 10, 15, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_10x15);
          SizeTypeDescription SizeTypeDescription_13x13 = createSizeDescriptionFromDims("5x5", 5 * 5, 13, 13, 13, 13, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_13x13);
          SizeTypeDescription SizeTypeDescription_13x18 = createSizeDescriptionFromDims("5x7", 5 * 7, 13, 18, 13, 18, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_13x18);
          SizeTypeDescription SizeTypeDescription_15x20 = createSizeDescriptionFromDims("6x8", 6 * 8, 15, 20, 15, 20, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_15x20);
          SizeTypeDescription SizeTypeDescription_20x25 = createSizeDescriptionFromDims("8x10", 8 * 10, 20, 25, 20, 25, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_20x25);
        }
        else if (groupType == 1)
        {
          SizeTypeDescription SizeTypeDescription_20x30 = createSizeDescriptionFromDims("8x12", 8 * 12, 20, 30, 20, 30, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_20x30);
          SizeTypeDescription SizeTypeDescription_25x38 = createSizeDescriptionFromDims("10x15", 10 * 15, 25, 38, 25, 38, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_25x38);
          SizeTypeDescription SizeTypeDescription_30x45 = createSizeDescriptionFromDims("12x18", 12 * 18, 30, 45, 30, 45, 105);
          groupSizeTypeDescriptions.add(SizeTypeDescription_30x45);
          SizeTypeDescription SizeTypeDescription_40x60 = createSizeDescriptionFromDims("24x36", 24 * 36, 60, 90, 60, 90, 90);
          groupSizeTypeDescriptions.add(SizeTypeDescription_40x60);
          SizeTypeDescription SizeTypeDescription_40x60b = createSizeDescriptionFromDims("30x40", 30 * 40, 76, 100, 76, 100, 80);
          groupSizeTypeDescriptions.add(SizeTypeDescription_40x60b);
        }
        else if (groupType == 2)
        {
          // easel sizes
          SizeTypeDescription sizeTypeDesc_easel_5x5 = createSizeDescriptionFromDims("easel_6x6", 6 * 6, 15, 15, 15, 15, 120);
          groupSizeTypeDescriptions.add(sizeTypeDesc_easel_5x5);

          SizeTypeDescription sizeTypeDesc_easel_5x7 = createSizeDescriptionFromDims("easel_5x7", 5 * 7, 13, 18, 13, 18, 120);
          groupSizeTypeDescriptions.add(sizeTypeDesc_easel_5x7);
        }
      }
      else if (CountryLocale.isUK() || CountryLocale.isIE())
      {
        if (groupType == 0)
        {
          SizeTypeDescription SizeTypeDescription_4x6 = createSizeDescriptionFromDims("4x6", 4 * 6, 4, 6, 4, 6, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_4x6);
          SizeTypeDescription SizeTypeDescription_5x5 = createSizeDescriptionFromDims("5x5", 5 * 5, 5, 5, 5, 5, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_5x5);
          SizeTypeDescription SizeTypeDescription_5x7 = createSizeDescriptionFromDims("5x7", 5 * 7, 5, 7, 5, 7, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_5x7);
          SizeTypeDescription SizeTypeDescription_6x8 = createSizeDescriptionFromDims("6x8", 6 * 8, 6, 8, 6, 8, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_6x8);
          SizeTypeDescription SizeTypeDescription_8x10 = createSizeDescriptionFromDims("8x10", 8 * 10, 8, 10, 8, 10, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_8x10);
        }
        else if (groupType == 1)
        {
          SizeTypeDescription SizeTypeDescription_8x12 = createSizeDescriptionFromDims("8x12", 8 * 12, 8, 12, 8, 12, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_8x12);
          SizeTypeDescription SizeTypeDescription_10x15 = createSizeDescriptionFromDims("10x15", 10 * 15, 10, 15, 10, 15, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_10x15);
          SizeTypeDescription SizeTypeDescription_12x18 = createSizeDescriptionFromDims("12x18", 12 * 18, 12, 18, 12, 18, 105);
          groupSizeTypeDescriptions.add(SizeTypeDescription_12x18);
          SizeTypeDescription SizeTypeDescription_24x36 = createSizeDescriptionFromDims("24x36", 24 * 36, 24, 36, 24, 36, 90);
          groupSizeTypeDescriptions.add(SizeTypeDescription_24x36);
          SizeTypeDescription SizeTypeDescription_30x40 = createSizeDescriptionFromDims("30x40", 30 * 40, 30, 40, 30, 40, 80);
          groupSizeTypeDescriptions.add(SizeTypeDescription_30x40);
        }
        else if (groupType == 2)
        {
          // easel sizes
          SizeTypeDescription sizeTypeDesc_easel_6x6 = createSizeDescriptionFromDims("easel_6x6", 6 * 6, 6, 6, 6.236f, 6.236f, 120);
          groupSizeTypeDescriptions.add(sizeTypeDesc_easel_6x6);

          SizeTypeDescription sizeTypeDesc_easel_5x7 = createSizeDescriptionFromDims("easel_5x7", 5 * 7, 5, 7, 5.236f, 7.236f, 120);
          groupSizeTypeDescriptions.add(sizeTypeDesc_easel_5x7);
        }
      }
      else if (CountryLocale.isIN())
      {
        if (groupType == 0)
        {
          SizeTypeDescription SizeTypeDescription_4x6 = createSizeDescriptionFromDims("4x6", 4 * 6, 4, 6, 4, 6, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_4x6);
          SizeTypeDescription SizeTypeDescription_5x5 = createSizeDescriptionFromDims("5x5", 5 * 5, 5, 5, 5, 5, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_5x5);
          SizeTypeDescription SizeTypeDescription_5x7 = createSizeDescriptionFromDims("5x7", 5 * 7, 5, 7, 5, 7, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_5x7);
          SizeTypeDescription SizeTypeDescription_8x10 = createSizeDescriptionFromDims("8x10", 8 * 10, 8, 10, 8, 10, 120);
          groupSizeTypeDescriptions.add(SizeTypeDescription_8x10);
        }
        else if (groupType == 1)
        {
          // These three sizes appear only in India's group list, not in its main catalogue, so key
          // lookups against the main list return null for them.
          SizeTypeDescription SizeTypeDescription_12x18 = createSizeDescriptionFromDims("12x18", 12 * 18, 12, 18, 12, 18, 105);
          groupSizeTypeDescriptions.add(SizeTypeDescription_12x18);
          SizeTypeDescription SizeTypeDescription_16x20 = createSizeDescriptionFromDims("16x20", 16 * 20, 16, 20, 16, 20, 105);
          groupSizeTypeDescriptions.add(SizeTypeDescription_16x20);
          SizeTypeDescription SizeTypeDescription_20x30 = createSizeDescriptionFromDims("20x30", 20 * 30, 20, 30, 20, 30, 100);
          groupSizeTypeDescriptions.add(SizeTypeDescription_20x30);
        }
      }
    }
    return groupSizeTypeDescriptions;
  }

  /**
   * Builds a new list from the group just rebuilt, reading entries through the
   * groupSizeTypeDescriptions field, which is the very list getSizeTypeDescriptions_ByGroupType
   * returned.
   */
  public List<SizeTypeDescription> getVisibleSizeTypeDescriptions_ByGroupType(int groupType, boolean bSquare)
  {
    List<SizeTypeDescription> visibleSizeTypeDescriptions = new ArrayList<>();
    List<SizeTypeDescription> allDesc = getSizeTypeDescriptions_ByGroupType(groupType);
    for (int i = 0; i < allDesc.size(); i++)
    {
      SizeTypeDescription visibleSizeTypeDesc = groupSizeTypeDescriptions.get(i);
      if ("4x6".equals(visibleSizeTypeDesc.sizeType) ||
          !isEaselType(visibleSizeTypeDesc.sizeType))
        visibleSizeTypeDescriptions.add(visibleSizeTypeDesc);
      else
        visibleSizeTypeDescriptions.add(visibleSizeTypeDesc);
    }
    return visibleSizeTypeDescriptions;
  }

  /**
   * Keys of the group's entries, in order. The standard-title variant below walks the same list,
   * so the two results align by index for equal arguments.
   */
  public List<String> getVisibleSizeTypes_ByGroupType(int groupType, boolean bSquare)
  {
    List<SizeTypeDescription> visibleSizeTypeDescriptions = getVisibleSizeTypeDescriptions_ByGroupType(groupType, bSquare);
    List<String> visibleSizeTypes = new ArrayList<>();
    for (int i = 0; i < visibleSizeTypeDescriptions.size(); i++)
    {
      visibleSizeTypes.add(visibleSizeTypeDescriptions.get(i).sizeType);
    }
    return visibleSizeTypes;
  }

  /**
   * Standard titles for the same group entries, in the same order as
   * getVisibleSizeTypes_ByGroupType.
   */
  public List<String> getVisibleSizeTypeStandardTitles_ByGroupType(int groupType, boolean bSquare)
  {
    List<SizeTypeDescription> visibleSizeTypeDescriptions = getVisibleSizeTypeDescriptions_ByGroupType(groupType, bSquare);
    List<String> visibleSizeTypeTitles = new ArrayList<>();
    for (int i = 0; i < visibleSizeTypeDescriptions.size(); i++)
    {
      visibleSizeTypeTitles.add(visibleSizeTypeDescriptions.get(i).standardTitle);
    }
    return visibleSizeTypeTitles;
  }

  /**
   * Maps a size key to a value that is then divided by 300. The four smallest keys ("4x6" through
   * "6x8") and any unmatched key use 90, giving 0.3. Larger keys rise step by step to 600 for
   * "30x40", giving 2.0; for example, "8x10" gives 120 / 300 = 0.4 and "12x18" gives 0.8. Easel
   * and wallet keys fall into the default. Matching is case-sensitive, and the key must be
   * non-null.
   */
  public float getPhotoFrameThickness(String currentSizeType)
  {
    float bw = 0;
    if (currentSizeType.equals("4x6"))
    {
      bw = 90.0f;
    }
    else if (currentSizeType.equals("5x5"))
    {
      bw = 90.0f;
    }
    else if (currentSizeType.equals("5x7"))
    {
      bw = 90.0f;
    }
    else if (currentSizeType.equals("6x8"))
    {
      bw = 90.0f;
    }
    else if (currentSizeType.equals("8x10"))
    {
      bw = 120.0f;
    }
    else if (currentSizeType.equals("8x12"))
    {
      bw = 120.0f;
    }
    else if (currentSizeType.equals("10x15"))
    {
      bw = 200.0f;
    }
    else if (currentSizeType.equals("11x14"))
    {
      bw = 220.0f;
    }
    else if (currentSizeType.equals("12x18"))
    {
      bw = 240.0f;
    }
    else if (currentSizeType.equals("16x20"))
    {
      bw = 320.0f;
    }
    else if (currentSizeType.equals("20x30"))
    {
      bw = 400.0f;
    }
    else if (currentSizeType.equals("24x36"))
    {
      bw = 480.0f;
    }
    else if (currentSizeType.equals("30x40"))
    {
      bw = 600.0f;
    }
    else
    {
      bw = 90.0f;
    }
    return bw / 300.0f;  // inch
  }

  /**
   * Created once when the class is initialised. Its lists stay empty until sharedController or
   * getSizeTypeDescriptions fills the main one.
   */
  private static final SizeTypeController sharedInstance = new SizeTypeController();

  /**
   * Main catalogue for the current locale: filled once while empty, then read by every lookup and
   * filter except the group methods.
   */
  private final List<SizeTypeDescription> sizeTypeDescriptions;
  /**
   * Scratch list reused by getSizeTypeDescriptions_ByGroupType; its contents last only until the
   * next group request.
   */
  private final List<SizeTypeDescription> groupSizeTypeDescriptions;

  /**
   * Mutable record for one size. When a locale branch matches, both factories set every field;
   * freeLabel and freeCount are filled only for the free "4x6" key.
   */
  public static class SizeTypeDescription
  {

    /**
     * Product of the key's two numbers, not of the printed or stored dimensions. The metric "4x6"
     * entry has area 24 although it prints 10×15.
     */
    public int area;
    /**
     * Stored dimension: the passed width in the US, UK/Ireland and India branches, and the passed
     * width divided by 2.5 in the metric branch. height follows the same rule.
     */
    public float width;
    public float height;
    /**
     * Value passed in by the catalogue: 120 for most sizes and 105, 100, 90 or 80 for the largest
     * ones.
     */
    public int resolution;
    /**
     * Lookup key, compared ignoring case by findSizeTypeDescription but exactly by
     * getPhotoFrameThickness and by the factories' free check.
     */
    public String sizeType;
    /**
     * For easel entries this carries the mini name, while standardTitle and paddedTitle carry the
     * standard name and shortTitle the short name.
     */
    public String listTitle;
    public String standardTitle;
    public String paddedTitle;
    /**
     * shortTitle with its first space turned into a newline for easel and wallet entries; for
     * other sizes it equals shortTitle.
     */
    public String wrappedTitle;
    public String shortTitle;
    public String compactTitle;
    public String sizeLabel;
    /**
     * Set true only when a factory builds the "4x6" key, and only then are freeLabel and freeCount
     * filled.
     */
    public boolean free;
    public String freeLabel;
    public int freeCount;
    public boolean enabled;
    public boolean visible;
  }

  /**
   * Writes sizeType to a single preference key for just two combinations, with the key compared
   * ignoring case: "4x6" at position 1 on level 2, or "5x7" at position 0 on level 1. Any other
   * call removes the stored entry, including a matching key at another position. For example,
   * ("4x6", 1, 2) stores "4x6", while ("4x6", 0, 2) clears it. The value is stored exactly as
   * passed, so "4X6" is saved in upper case.
   */
  public static void saveSizeHistory(String sizeType, int position, int level_no)
  {
    boolean save = false;
    if ("4x6".equalsIgnoreCase(sizeType))
    {
      if (position == 1 && level_no == 2)
      {
        save = true;
      }
    }
    else if ("5x7".equalsIgnoreCase(sizeType))
    {
      if (position == 0 && level_no == 1)
      {
        save = true;
      }
    }

    if(save)
    {
      SecurePreferenceManager.instance().putString("sizeHistoryMainKey", sizeType);
    }
    else
    {
      clearSizeHistory();
    }
  }

  /**
   * Removes the entry saveSizeHistory writes. Both methods spell out the same key string, so
   * renaming it in one place requires renaming it in the other.
   */
  public static void clearSizeHistory()
  {
    SecurePreferenceManager.instance().remove("sizeHistoryMainKey");
  }
}
