/*
 * Builds and caches the list of print sizes offered for the current country, each as a
 * SizeDescription holding display labels, print dimensions, order limit, product id and free-print
 * promotion data. getSizeTypeDescriptions fills the shared instance's list once, through one of
 * the two createSizeDescription overloads, and findSizeTypeDescription searches that list by key.
 * createSizeDescription picks a label layout by region and then adds an easel or wallet suffix for
 * those key types. The static is...Type predicates classify a size key, either by fixed easel and
 * wallet key lists or by asking the MyDealsProductFactory instance.
 */
package com.zalrolix.screens.mydeals.upsell;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.resources.AppResources;
import java.util.ArrayList;
import java.util.List;

public class SizeTypeController
{
	/**
	 * Created eagerly when the class loads, so sharedController hands out this one object for the
	 * life of the process and all callers share its list.
	 */
	private static final SizeTypeController sharedInstance = new SizeTypeController();
	
	/**
	 * Filled on the first call to getSizeTypeDescriptions with the sizes for the current country,
	 * and stays empty until one of the country branches there matches.
	 */
	private final List<SizeDescription> sizeTypeDescriptions = new ArrayList<SizeDescription>();
	private final List<SizeDescription> cachedDescriptions = new ArrayList<SizeDescription>();
	
	
	/**
	 * Private so the only instance is sharedInstance, reached through sharedController.
	 */
	private SizeTypeController() { }
	
	
	/**
	 * Returns the single controller and, if its size list is still empty, fills it first, so a
	 * later findSizeTypeDescription finds entries without a separate setup call.
	 */
	public static SizeTypeController sharedController()
	{
		if (sharedInstance != null)
		{
			if (sharedInstance.sizeTypeDescriptions.isEmpty())
			{
				sharedInstance.getSizeTypeDescriptions();
			}
		}
		return sharedInstance;
		
	}
	
	
	/**
	 * String overload, used where a dimension label is not a whole number or needs a locale
	 * decimal separator, as for the "7,5" or "7.5" wallet height. It builds every label from the
	 * strings as given, while the float arguments set the stored dimensions and decide label
	 * padding.
	 */
	public static SizeDescription createSizeDescription(
			String sizeKey,
			int productId, 
			String widthIn, 
			String heightIn, 
			float widthInches, 
			float heightInches, 
			int maxPerOrder)
	{
		// override size string depending on region
		SizeDescription sizeDescription = new SizeDescription();
		sizeDescription.sizeKey = sizeKey;
		sizeDescription.productId = productId;
		
		// The region decides the label order (width first, or height first for UK and Ireland),
		// whether the stored floats are divided by 2.5, and the promotion value for the 4x6 key.
		if (RegionUtils.isUS())
		{
			// no metric calculation in US
			sizeDescription.compactLabel = String.format("%s×%s", widthIn, heightIn);
			sizeDescription.stdLabel = String.format("%s \u00D7 %s", widthIn, heightIn);
			sizeDescription.miniLabel = sizeDescription.stdLabel;
			// Dimensions under 10 are padded to a fixed width: a space goes before the width and
			// after the height, so 4 and 6 give " 4 × 6 " while 11 and 14 give "11 × 14". The
			// padding test reads the floats, not the label strings.
			sizeDescription.paddedLabel = String.format("%s \u00D7 %s", 
					widthInches < 10 ? String.format(" %s", widthIn) : String.format("%s", widthIn),
					heightInches < 10 ? String.format("%s ", heightIn) : String.format("%s", heightIn));
			sizeDescription.plainLabel = String.format("%s×%s", widthIn, heightIn);
			sizeDescription.widthInches = widthInches;
			sizeDescription.heightInches = heightInches;
			// Only the "4x6" key is marked for the free print promotion; every other key leaves
			// promoName null and promoValue 0.
			if (sizeKey.equals("4x6"))
			{
				sizeDescription.hasFreePrint = true;
				sizeDescription.promoName = "Free4x6";
				sizeDescription.promoValue = 85;
			}
			else
			{
				sizeDescription.hasFreePrint = false;
			}
		}
		else if (CountryUtils.isFR() || CountryUtils.isDE() ||
				CountryUtils.isIT() || CountryUtils.isES() ||
				CountryUtils.isNL() || CountryUtils.isBE() ||
				CountryUtils.isPL() || CountryUtils.isAT())
		{
			// show metric
			sizeDescription.compactLabel = String.format("%s×%s", widthIn, heightIn);
			sizeDescription.stdLabel = String.format("%s \u00D7 %s", widthIn, heightIn);
			sizeDescription.miniLabel = sizeDescription.stdLabel;
			sizeDescription.paddedLabel = String.format("%s \u00D7 %s",
					widthInches < 10 ? String.format(" %s", widthIn) : String.format("%s", widthIn),
					heightInches < 10 ? String.format("%s ", heightIn) : String.format("%s", heightIn));
			sizeDescription.plainLabel = String.format("%s×%s", widthIn, heightIn);
			// The stored dimensions are the passed values divided by 2.5, so a 10 × 15 entry is
			// stored as 4.0 × 6.0, while the labels keep the passed 10 and 15. Padding above still
			// tests the undivided values.
			sizeDescription.widthInches = widthInches/2.5f;
			sizeDescription.heightInches = heightInches/2.5f;
			if (sizeKey.equals("4x6"))
			{
				sizeDescription.hasFreePrint = true;
				sizeDescription.promoName = "Free4x6";
				sizeDescription.promoValue = 45;
			}
			else
			{
				sizeDescription.hasFreePrint = false;
			}
		}
		else if (RegionUtils.isUK() || RegionUtils.isIE())
		{
			// size names list the height first
			sizeDescription.compactLabel = String.format("%s×%s", heightIn, widthIn);
			sizeDescription.stdLabel = String.format("%s \u00D7 %s", heightIn, widthIn);
			sizeDescription.miniLabel = sizeDescription.stdLabel;
			// Height is printed first, so the "4x6" entry with width 4 and height 6 gives the
			// compact label "6×4" and the padded label " 6 × 4 ". The stored width and height
			// fields are not swapped.
			sizeDescription.paddedLabel = String.format("%s \u00D7 %s",
					heightInches < 10 ? String.format(" %s", heightIn) : String.format("%s", heightIn),
					widthInches < 10 ? String.format("%s ", widthIn) : String.format("%s", widthIn));
			sizeDescription.plainLabel = String.format("%s×%s", heightIn, widthIn);
			sizeDescription.widthInches = widthInches;
			sizeDescription.heightInches = heightInches;
			if (sizeKey.equals("4x6"))
			{
				sizeDescription.hasFreePrint = true;
				sizeDescription.promoName = "Free4x6";
				sizeDescription.promoValue = 45;
			}
			else
			{
				sizeDescription.hasFreePrint = false;
			}
		}
		
		// These are set the same way in every region, so each returned description starts visible
		// and available.
		sizeDescription.maxPerOrder = maxPerOrder;
		sizeDescription.visible = true;
		sizeDescription.available = true;
		
		// An easel key gets a suffix text on every label. miniLabel must be built before
		// compactLabel is changed, because it reads compactLabel without its own suffix; in the
		// other order the short suffix would appear in it as well.
		if (isEaselType(sizeKey))
		{
			sizeDescription.miniLabel = String.format("%s %s", sizeDescription.compactLabel,  LocaleUtils.getString(AppResources.Strings.TXT_EASEL_SIZE_MINI_NAME));
			sizeDescription.compactLabel = String.format("%s %s", sizeDescription.compactLabel,  LocaleUtils.getString(AppResources.Strings.TXT_EASEL_SIZE_SHORT_NAME));
			sizeDescription.stdLabel = String.format("%s %s", sizeDescription.stdLabel,  LocaleUtils.getString(AppResources.Strings.TXT_EASEL_SIZE_STD_NAME));
			sizeDescription.paddedLabel = String.format("%s %s", sizeDescription.paddedLabel,  LocaleUtils.getString(AppResources.Strings.TXT_EASEL_SIZE_STD_NAME));
			// compactLabel has no spaces around the "×", so the first space is the one before the
			// suffix and the newline falls there: "5×7" plus suffix becomes "5×7", a line break,
			// then the suffix.
			sizeDescription.wrappedLabel = sizeDescription.compactLabel.replaceFirst(" ", "\n");
			sizeDescription.productId = productId;
		}
		else if (isWalletType(sizeKey))
		{
			// A wallet key ("2x3") gets a suffix the same way, with the same text on the compact
			// and mini labels and a longer one on the standard and padded labels.
			sizeDescription.miniLabel = String.format("%s %s", sizeDescription.compactLabel,  LocaleUtils.getString(AppResources.Strings.TXT_SIZETYPE_WALLET));
			sizeDescription.compactLabel = String.format("%s %s", sizeDescription.compactLabel,  LocaleUtils.getString(AppResources.Strings.TXT_SIZETYPE_WALLET));
			sizeDescription.stdLabel = String.format("%s %s", sizeDescription.stdLabel,  LocaleUtils.getString(AppResources.Strings.TXT_SIZETYPE_STD_WALLET));
			sizeDescription.paddedLabel = String.format("%s %s", sizeDescription.paddedLabel,  LocaleUtils.getString(AppResources.Strings.TXT_SIZETYPE_STD_WALLET));
			sizeDescription.wrappedLabel = sizeDescription.compactLabel.replaceFirst(" ", "\n");
			sizeDescription.productId = productId;
		}
		else
		{
			// A plain size has no suffix to wrap, so the wrapped label is the compact label
			// itself.
			sizeDescription.wrappedLabel = sizeDescription.compactLabel;
		}
		// Built from miniLabel after any suffix is added, so "4 × 6" becomes "4×6" and a suffixed
		// label loses the spaces inside its suffix too.
		sizeDescription.labelNoSpaces = sizeDescription.miniLabel.replace(" ", "");
		return sizeDescription;
	}
	
	
	/**
	 * Whole-number overload used by most entries: the same steps as the String overload, but the
	 * labels are formatted with %d from the int width and height.
	 */
	public static SizeDescription createSizeDescription(
			String sizeKey,
			int productId, 
			int widthIn, 
			int heightIn, 
			float widthInches, 
			float heightInches, 
			int maxPerOrder)
	{
		// override size string depending on region
		SizeDescription sizeDescription = new SizeDescription();
		sizeDescription.sizeKey = sizeKey;
		sizeDescription.productId = productId;
		
		if (RegionUtils.isUS())
		{
			// no metric calculation in US
			sizeDescription.compactLabel = String.format("%d×%d", widthIn, heightIn);
			sizeDescription.stdLabel = String.format("%d \u00D7 %d", widthIn, heightIn);
			sizeDescription.miniLabel = sizeDescription.stdLabel;
			// As in the String overload, a float below 10 adds a leading space to the width or a
			// trailing space to the height; for the metric 10 × 15 entry the floats are 10.0 and
			// 15.0, so no padding is added.
			sizeDescription.paddedLabel = String.format("%s \u00D7 %s", 
					widthInches < 10 ? String.format(" %d", widthIn) : String.format("%d", widthIn),
					heightInches < 10 ? String.format("%d ", heightIn) : String.format("%d", heightIn));
			sizeDescription.plainLabel = String.format("%d×%d", widthIn, heightIn);
			sizeDescription.widthInches = widthInches;
			sizeDescription.heightInches = heightInches;
			if (sizeKey.equals("4x6"))
			{
				sizeDescription.hasFreePrint = true;
				sizeDescription.promoName = "Free4x6";
				sizeDescription.promoValue = 85;
			}
			else
			{
				sizeDescription.hasFreePrint = false;
			}
		}
		else if (CountryUtils.isFR() || CountryUtils.isDE() ||
				CountryUtils.isIT() || CountryUtils.isES() ||
				CountryUtils.isNL() || CountryUtils.isBE() ||
				CountryUtils.isPL() || CountryUtils.isAT())
		{
			// show metric
			sizeDescription.compactLabel = String.format("%d×%d", widthIn, heightIn);
			sizeDescription.stdLabel = String.format("%d \u00D7 %d", widthIn, heightIn);
			sizeDescription.miniLabel = sizeDescription.stdLabel;
			sizeDescription.paddedLabel = String.format("%s \u00D7 %s",
					widthInches < 10 ? String.format(" %d", widthIn) : String.format("%d", widthIn),
					heightInches < 10 ? String.format("%d ", heightIn) : String.format("%d", heightIn));
			sizeDescription.plainLabel = String.format("%d×%d", widthIn, heightIn);
			// Divided by 2.5 as in the String overload, so 13.0 × 18.0 is stored as 5.2 × 7.2.
			sizeDescription.widthInches = widthInches/2.5f;
			sizeDescription.heightInches = heightInches/2.5f;
			if (sizeKey.equals("4x6"))
			{
				sizeDescription.hasFreePrint = true;
				sizeDescription.promoName = "Free4x6";
				sizeDescription.promoValue = 45;
			}
			else
			{
				sizeDescription.hasFreePrint = false;
			}
		}
		else if (RegionUtils.isUK() || RegionUtils.isIE())
		{
			// size names list the height first
			sizeDescription.compactLabel = String.format("%d×%d", heightIn, widthIn);
			sizeDescription.stdLabel = String.format("%d \u00D7 %d", heightIn, widthIn);
			sizeDescription.miniLabel = sizeDescription.stdLabel;
			// With width 5 and height 7 this gives " 7 × 5 ": the height is tested first and
			// padded in front, the width padded behind.
			sizeDescription.paddedLabel = String.format("%s \u00D7 %s",
					heightInches < 10 ? String.format(" %d", heightIn) : String.format("%d", heightIn),
					widthInches < 10 ? String.format("%d ", widthIn) : String.format("%d", widthIn));
			sizeDescription.plainLabel = String.format("%d×%d", heightIn, widthIn);
			sizeDescription.widthInches = widthInches;
			sizeDescription.heightInches = heightInches;
			if (sizeKey.equals("4x6"))
			{
				sizeDescription.hasFreePrint = true;
				sizeDescription.promoName = "Free4x6";
				sizeDescription.promoValue = 45;
			}
			else
			{
				sizeDescription.hasFreePrint = false;
			}
		}
		
		sizeDescription.maxPerOrder = maxPerOrder;
		sizeDescription.visible = true;
		sizeDescription.available = true;
		
		// Same easel suffix steps as the String overload; miniLabel again reads compactLabel
		// before its suffix is added.
		if (isEaselType(sizeKey))
		{
			sizeDescription.miniLabel = String.format("%s %s", sizeDescription.compactLabel,  LocaleUtils.getString(AppResources.Strings.TXT_EASEL_SIZE_MINI_NAME));
			sizeDescription.compactLabel = String.format("%s %s", sizeDescription.compactLabel,  LocaleUtils.getString(AppResources.Strings.TXT_EASEL_SIZE_SHORT_NAME));
			sizeDescription.stdLabel = String.format("%s %s", sizeDescription.stdLabel,  LocaleUtils.getString(AppResources.Strings.TXT_EASEL_SIZE_STD_NAME));
			sizeDescription.paddedLabel = String.format("%s %s", sizeDescription.paddedLabel,  LocaleUtils.getString(AppResources.Strings.TXT_EASEL_SIZE_STD_NAME));
			sizeDescription.wrappedLabel = sizeDescription.compactLabel.replaceFirst(" ", "\n");
			sizeDescription.productId = productId;
		}
		else if (isWalletType(sizeKey))
		{
			sizeDescription.miniLabel = String.format("%s %s", sizeDescription.compactLabel,  LocaleUtils.getString(AppResources.Strings.TXT_SIZETYPE_WALLET));
			sizeDescription.compactLabel = String.format("%s %s", sizeDescription.compactLabel,  LocaleUtils.getString(AppResources.Strings.TXT_SIZETYPE_WALLET));
			sizeDescription.stdLabel = String.format("%s %s", sizeDescription.stdLabel,  LocaleUtils.getString(AppResources.Strings.TXT_SIZETYPE_STD_WALLET));
			sizeDescription.paddedLabel = String.format("%s %s", sizeDescription.paddedLabel,  LocaleUtils.getString(AppResources.Strings.TXT_SIZETYPE_STD_WALLET));
			sizeDescription.wrappedLabel = sizeDescription.compactLabel.replaceFirst(" ", "\n");
			sizeDescription.productId = productId;
		}
		else
		{
			sizeDescription.wrappedLabel = sizeDescription.compactLabel;
		}
		// Derived last, so it always reflects the final miniLabel of whichever branch ran.
		sizeDescription.labelNoSpaces = sizeDescription.miniLabel.replace(" ", "");
		return sizeDescription;
	}
	
	
	/**
	 * Builds the country's size list on the first call and returns it unchanged on later calls, so
	 * a change of country after that first build does not rebuild it. The result is the
	 * controller's own list, not a copy, so any change a caller makes is seen by every later
	 * lookup.
	 */
	public List<SizeDescription> getSizeTypeDescriptions()
	{
		if (sizeTypeDescriptions.isEmpty())
		{
			// Country is read with CountryUtils here, while createSizeDescription picks its label
			// layout through its own region checks for each entry.
			if (CountryUtils.isUS())
			{
				// In every entry the product id equals the product of the key's two numbers, for
				// example 24 for "4x6" and 1200 for "30x40", and an easel entry shares the id of
				// its plain size.
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("11x14", 154, 11, 14, 11.0f, 14.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("16x20", 320, 16, 20, 16.0f, 20.0f, 105));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("20x30", 600, 20, 30, 20.0f, 30.0f, 100));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("2x3", 6, 2, 3, 1.9734f, 2.9734f, 120));
				// easel size
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("easel_5x5", 25, 5, 5, 5.25f, 5.25f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("easel_5x7", 35, 5, 7, 5.25f, 7.25f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("easel_8x10", 80, 8, 10, 8.0f, 10.0f, 120));
			}
			else if (CountryUtils.isFR() || CountryUtils.isDE() ||
					CountryUtils.isIT() || CountryUtils.isES() ||
					CountryUtils.isNL() || CountryUtils.isBE() ||
					CountryUtils.isPL() || CountryUtils.isAT())
			{
				// sizes in centimeters
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("4x6", 24, 10, 15, 10.0f, 15.0f, 120));
				// Here the int and float arguments are the centimetre values, while the keys stay
				// the same as in the other countries, so "5x5" is labelled 13×13.
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("5x5", 25, 13, 13, 13.0f, 13.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("5x7", 35, 13, 18, 13.0f, 18.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("6x8", 48, 15, 20, 15.0f, 20.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("8x10", 80, 20, 25, 20.0f, 25.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("8x12", 96, 20, 30, 20.0f, 30.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("10x15", 150, 25, 38, 25.0f, 38.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("12x18", 216, 30, 45, 30.0f, 45.0f, 105));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("24x36", 864, 60, 90, 60.0f, 90.0f, 90));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("30x40", 1200, 76, 100, 76.0f, 100.0f, 80));
				// Uses the String overload because the height is not a whole number; Italy and
				// Spain get a decimal comma in the label. The floats are the values used for
				// padding and, after division by 2.5, for the stored size.
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("2x3", 6, "5", isItalianOrSpanish() ? "7,5" : "7.5", 4.9335f, 7.4355f, 120));
				// easel size
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("easel_6x6", 36, 15, 15, 15.0f, 15.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("easel_5x7", 35, 13, 18, 13.0f, 18.0f, 120));
			}
			else if (CountryUtils.isUK() || CountryUtils.isIE())
			{
				// Same integer and float values as the keys, with the longer sizes up to 30x40;
				// createSizeDescription prints these height first.
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("6x8", 48, 6, 8, 6.0f, 8.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("8x12", 96, 8, 12, 8.0f, 12.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("10x15", 150, 10, 15, 10.0f, 15.0f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("24x36", 864, 24, 36, 24.0f, 36.0f, 90));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("30x40", 1200, 30, 40, 30.0f, 40.0f, 80));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("2x3", 6, 2, 3, 1.9734f, 2.9734f, 120));
				// easel size
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("easel_6x6", 36, 6, 6, 6.236f, 6.236f, 120));
				sizeTypeDescriptions.add(SizeTypeController.createSizeDescription("easel_5x7", 35, 5, 7, 5.236f, 7.236f, 120));
			}
		}
		
		// Stays empty when no country branch matched, in which case every later call tries the
		// build again.
		return sizeTypeDescriptions;
	}
	
	
	/**
	 * Only used to choose the decimal separator of the metric wallet label.
	 */
	private boolean isItalianOrSpanish()
	{
		return CountryUtils.isIT() || CountryUtils.isES();
	}
	
	
	/**
	 * Case-insensitive match against the four easel keys; null returns false.
	 */
	public static boolean isEaselType(String sizeKey)
	{
		if (sizeKey == null) return false;
		if (sizeKey.equalsIgnoreCase("easel_5x5") || sizeKey.equalsIgnoreCase("easel_5x7") ||
			sizeKey.equalsIgnoreCase("easel_6x6") || sizeKey.equalsIgnoreCase("easel_8x10") ||
			sizeKey.equalsIgnoreCase("easel_5x5") ||
			sizeKey.equalsIgnoreCase("easel_5x7") ||
			sizeKey.equalsIgnoreCase("easel_6x6") ||
			sizeKey.equalsIgnoreCase("easel_8x10"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Only "2x3", ignoring case, counts as a wallet size; null returns false.
	 */
	public static boolean isWalletType(String sizeKey)
	{
		if (sizeKey == null) return false;
		if (sizeKey.equalsIgnoreCase("2x3"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * This and the predicates below answer by asking the MyDealsProductFactory instance about the
	 * key and return its answer as is.
	 */
	public static boolean isFrameUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isFrameUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isEaselUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isEaselUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	
	public static boolean isGiftBoxUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isGiftBoxUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isCanvasUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isCanvasUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isTShirtUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isTShirtUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isPillowUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isPillowUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isPlateUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isPlateUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isWallFrameUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isWallFrameUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isPosterUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isPosterUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isToteUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isToteUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isMugUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isMugUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isAcrylicUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isAcrylicUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isOrnamentUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isOrnamentUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isWoodenHeartType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isWoodenHeartType(sizeKey))
		{
			return true;
		}
		
		return false;
	}

	
	public static boolean isJournalUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isJournalUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isGroceryUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isGroceryUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isPuzzleUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isPuzzleUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isMagnetUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isMagnetUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isBlanketUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isBlanketUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Like the other upsell checks, it holds no state of its own and reads the factory on every
	 * call.
	 */
	public static boolean isFreeTileUpsellType(String sizeKey)
	{
		MyDealsProductFactory productFactory = MyDealsProductFactory.getInstance();
		
		if (productFactory.isFreeTileUpsellType(sizeKey))
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * The checks run in the order written and stop at the first one that answers true, so only the
	 * key types before the match reach the factory.
	 */
	public static String convertFromResponseSizeKey(String key)
	{
		// every key is returned unchanged, known or not
		if (isEaselType(key)) return key;
		if (isWalletType(key)) return key;
		if (isFrameUpsellType(key)) return key;
		if (isEaselUpsellType(key)) return key;
		if (isGiftBoxUpsellType(key)) return key;
		if (isCanvasUpsellType(key)) return key;
		if (isTShirtUpsellType(key)) return key;
		if (isPillowUpsellType(key)) return key;
		if (isPlateUpsellType(key)) return key;
		if (isWallFrameUpsellType(key)) return key;
		if (isPosterUpsellType(key)) return key;
		if (isToteUpsellType(key)) return key;
		if (isMugUpsellType(key)) return key;
		if (isAcrylicUpsellType(key)) return key;
		if (isOrnamentUpsellType(key)) return key;
		if (isWoodenHeartType(key)) return key;
		if (isJournalUpsellType(key)) return key;
		if (isGroceryUpsellType(key)) return key;
		if (isPuzzleUpsellType(key)) return key;
		if (isMagnetUpsellType(key)) return key;
		if (isBlanketUpsellType(key)) return key;
		if (isFreeTileUpsellType(key)) return key;
		
		return key;
	}
	
	
	/**
	 * Case-insensitive linear search that builds the list first if needed; it returns the first
	 * match, or null for an unknown key, a null key, or an empty list.
	 */
	public SizeDescription findSizeTypeDescription(String sizeKey)
	{
		List<SizeDescription> result = getSizeTypeDescriptions();
		for (int i = 0; i < result.size(); i++)
		{
			SizeDescription desc = result.get(i);
			if (desc.sizeKey.equalsIgnoreCase(sizeKey))
			{
				return desc;
			}
		}
		return null;
	}
	
	
	
	/**
	 * Plain holder with public mutable fields and no constructor; its fields stay null, 0 or false
	 * until createSizeDescription fills them, and the String fields it leaves unset, such as
	 * promoName for keys other than 4x6, stay null.
	 */
	public static class SizeDescription
	{
	    public String sizeKey;
		public String compactLabel;
	    public String wrappedLabel;
		public String stdLabel;
		public String miniLabel;
		public String paddedLabel;
	    public String plainLabel;
		public float widthInches;
		public float heightInches;
		public int maxPerOrder;
		public boolean visible;
		public boolean available;
		public int productId;
		public boolean hasFreePrint; //used in free print promotion
		public String promoName; //free print promotion name
		public int promoValue; //free print promotion value
		/**
		 * Equal to miniLabel with every space removed, set as the last step of
		 * createSizeDescription.
		 */
		public String labelNoSpaces;
	}
}
