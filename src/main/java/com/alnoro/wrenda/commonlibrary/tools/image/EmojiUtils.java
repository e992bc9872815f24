package com.alnoro.wrenda.commonlibrary.tools.image;

import android.app.Application;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.CommonResources;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {
    private static final Pattern emojiPattern = Pattern.compile(
            "[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]"); // Emoticons

    private static final Pattern emojiPatternExceptPolish = Pattern.compile(
            "[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee&&[^\\u0104-\\u0107^\\u0118-\\u0119^\\u0141-\\u0144^\\u00d3^\\u00f3^\\u015a\\u015b^\\u0179-\\u017c]]"); // Emoticons

    private static final Pattern nonLatinPattern = Pattern.compile( "[^\\u0001-\\u00FF]");// minus ASCII
    private static final Pattern nonLatinPatternExceptPolish = Pattern.compile( "[^\\u0001-\\u00FF^\\u0104-\\u0107^\\u0118-\\u0119^\\u0141-\\u0144^\\u00d3^\\u00f3^\\u015a\\u015b^\\u0179-\\u017c]");// minus ASCII
    private static volatile ArrayList<String> emojiList = new ArrayList<String>();
    private static volatile boolean initialized = false;

    private static final Pattern variationSelectorPattern = Pattern.compile( "[\\ufe00-\\ufe0f\\u200d]");

    /**
     * Remove all emoji
     * @param source
     * @return
     */
    public static String removeEmoji(String source) {
        if(source==null) return null;
        Matcher emojiMatcher = null;
        if(RegionUtils.isPL()){
            emojiMatcher = emojiPatternExceptPolish.matcher(source);
        }else{
            emojiMatcher = emojiPattern.matcher(source);
        }
        source = emojiMatcher.replaceAll("");
        return source;
    }

    /**
     * Remove all non-latin  and non-polish unicode
     * @param source
     * @return
     */
    public static String removeIllegalCharactor(String source) {
        if(source==null) return null;
        Matcher nonLatinMatcher = null;
        if(RegionUtils.isPL()){
            nonLatinMatcher = nonLatinPatternExceptPolish.matcher(source);
        }else{
            nonLatinMatcher = nonLatinPattern.matcher(source);
        }
        source = nonLatinMatcher.replaceAll("");
        return source;
    }

    public static void init(final Application application) {
        if (initialized) return;
        initialized = true;

        // Load the emoji list asynchronously
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                loadEmojiList(application);
            }
        });
    }

    private static void loadEmojiList(Application application) {
        InputStream is = application.getResources().openRawResource(CommonResources.Font.emoji);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        try {
            String line = br.readLine();
            while (line != null) {
                if (!TextUtils.isEmpty(line)) {
                    emojiList.add(line);
                }
                line = br.readLine();
            }
            Logger.info("EmojiUtils", "mEmojiList size:" + emojiList.size());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static String stringToUnicode(String glyph) {
        Matcher matcher = variationSelectorPattern.matcher(glyph);
        glyph = matcher.replaceAll("");
        StringBuilder ustring = new StringBuilder();
        for (char c : glyph.toCharArray()) {
            ustring.append("\\\\u" + String.format("%04X", (int) c).toLowerCase());
        }
        return ustring.toString();
    }

    private static boolean isEmojiInList(String content) {
        boolean ret = false;

        try {
            // check cached list
            if (emojiList.isEmpty()) {
                loadEmojiList(AppConfig.getApplication());
            }

            String oneGlyph = content;
            if (content.codePointCount(0, content.length()) > 1) {
                // More than one glyph
                oneGlyph = new String(new int[]{content.codePointAt(0)}, 0, 1);
            }

            String emoji = stringToUnicode(oneGlyph);
            ret = emojiList.contains(emoji);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * 对于非拉丁字母列表，先判定如果是emoji，则不过虑
     * @param source
     * @param exceptPolish
     * @return
     */
    public static String removeIllegalCharactorEmoji(String source,boolean exceptPolish) {
        if(source==null) return null;
        Matcher nonLatinMatcher = null;
        if(exceptPolish){
            nonLatinMatcher = nonLatinPatternExceptPolish.matcher(source);
        }else{
            nonLatinMatcher = nonLatinPattern.matcher(source);
        }
        while (nonLatinMatcher.find()){
            String nonLatinText =   nonLatinMatcher.group();
            if(isEmojiString(nonLatinText)){//如果是emoji，跳过
                continue;
            }else{
                source = source.replaceAll(nonLatinText, "");
                nonLatinMatcher.reset();
            }
            nonLatinMatcher = (exceptPolish ? nonLatinPatternExceptPolish : nonLatinPattern).matcher(source);
        }
        return source;
    }


    public static boolean isEmojiString(String str){
        return isOldEmojiString(str) || isEmojiInList(str) ;
    }

    public static boolean isOldEmojiString(String source) {
        if(TextUtils.isEmpty(source))
            return false;
        char one = source.charAt(0);
        try{
            Logger.debug("Emoji 1:",String.valueOf((int)one) );
            if(source.length()>=2){
                char two = source.charAt(1);
                Logger.debug("Emoji 2:",String.valueOf((int)two));
            }
        }catch (Exception e){
        }

        boolean result = false;
        switch ((int)one){
            // keycap: '#', '*' or a digit followed by a variation selector or the keycap mark
            case 0x0023  :
            case 0x002A  :
            case 0x0030  :
            case 0x0031  :
            case 0x0032  :
            case 0x0033  :
            case 0x0034  :
            case 0x0035  :
            case 0x0036  :
            case 0x0037  :
            case 0x0038  :
            case 0x0039  :
                result = source.length() > 1 && ((int)source.charAt(1) == 0xfe0f || (int)source.charAt(1) == 0x20e3 );
                break;
            // symbols that count as emoji only when standing alone
            case 0x00A9  :
            case 0x00AE  :
            case 0x203C  :
            case 0x2049  :
            case 0x2122  :
            case 0x2139  :
            case 0x21A9  :
            case 0x21AA  :
            case 0x2328  :
            case 0x2B07  :
            case 0x2B1B  :
            case 0x2B1C  :
            case 0x3030  :
            case 0x303D  :
            case 0x3297  :
            case 0x3299  :
            case 0x2194  :
            case 0x2195  :
            case 0x2196  :
            case 0x2197  :
            case 0x2198  :
            case 0x2199  :
            case 0x231A  :
            case 0x231B  :
            case 0x23CF  :
            case 0x23E9  :
            case 0x23EA  :
            case 0x23EB  :
            case 0x23EC  :
            case 0x23ED  :
            case 0x23EE  :
            case 0x23EF  :
            case 0x23F0  :
            case 0x23F1  :
            case 0x23F2  :
            case 0x23F3  :
            case 0x23F8  :
            case 0x23F9  :
            case 0x23FA  :
            case 0x24C2  :
            case 0x25AA  :
            case 0x25AB  :
            case 0x25B6  :
            case 0x25C0  :
            case 0x25FB  :
            case 0x25FC  :
            case 0x25FD  :
            case 0x25FE  :
            case 0x2600  :
            case 0x2601  :
            case 0x2602  :
            case 0x2603  :
            case 0x2604  :
            case 0x260E  :
            case 0x2611  :
            case 0x2614  :
            case 0x2615  :
            case 0x2618  :
            case 0x261D  :
            case 0x2620  :
            case 0x2622  :
            case 0x2623  :
            case 0x2626  :
            case 0x262A  :
            case 0x262E  :
            case 0x262F  :
            case 0x2638  :
            case 0x2639  :
            case 0x263A  :
            case 0x2648  :
            case 0x2649  :
            case 0x264A  :
            case 0x264B  :
            case 0x264C  :
            case 0x264D  :
            case 0x264E  :
            case 0x264F  :
            case 0x2650  :
            case 0x2651  :
            case 0x2652  :
            case 0x2653  :
            case 0x2660  :
            case 0x2663  :
            case 0x2665  :
            case 0x2666  :
            case 0x2668  :
            case 0x267B  :
            case 0x267F  :
            case 0x2692  :
            case 0x2693  :
            case 0x2694  :
            case 0x2696  :
            case 0x2697  :
            case 0x2699  :
            case 0x269B  :
            case 0x269C  :
            case 0x26A0  :
            case 0x26A1  :
            case 0x26AA  :
            case 0x26AB  :
            case 0x26B0  :
            case 0x26B1  :
            case 0x26BD  :
            case 0x26BE  :
            case 0x26C4  :
            case 0x26C5  :
            case 0x26C8  :
            case 0x26CE  :
            case 0x26CF  :
            case 0x26D1  :
            case 0x26D3  :
            case 0x26D4  :
            case 0x26E9  :
            case 0x26EA  :
            case 0x26F0  :
            case 0x26F1  :
            case 0x26F2  :
            case 0x26F3  :
            case 0x26F4  :
            case 0x26F5  :
            case 0x26F7  :
            case 0x26F8  :
            case 0x26F9  :
            case 0x26FA  :
            case 0x26FD  :
            case 0x2702  :
            case 0x2705  :
            case 0x2708  :
            case 0x2709  :
            case 0x270F  :
            case 0x2712  :
            case 0x2714  :
            case 0x2716  :
            case 0x271D  :
            case 0x2721  :
            case 0x2728  :
            case 0x2733  :
            case 0x2734  :
            case 0x2744  :
            case 0x2747  :
            case 0x274C  :
            case 0x274E  :
            case 0x2753  :
            case 0x2754  :
            case 0x2755  :
            case 0x2757  :
            case 0x2763  :
            case 0x2764  :
            case 0x2795  :
            case 0x2796  :
            case 0x2797  :
            case 0x27A1  :
            case 0x27B0  :
            case 0x27BF  :
            case 0x2934  :
            case 0x2935  :
            case 0x2B05  :
            case 0x2B06  :
            case 0x2B50  :
            case 0x2B55  :
                result = source.length() == 1;
                break;
            // standing alone, or followed by the keycap mark, a variation selector or a high surrogate
            case 0x270A  :
            case 0x270B  :
            case 0x270C  :
            case 0x270D  :
                result = source.length() == 1 || (int)source.charAt(1) == 0x20e3 || (int)source.charAt(1) == 0xfe0f || (int)source.charAt(1) == 0xd83c;
                break;
            case 0x26FE  :
                result = source.length() > 1 && ((int)source.charAt(1) == 0x20e3 || (int)source.charAt(1) == 0xfe0f || (int)source.charAt(1) == 0xd83c);
                break;
            case 0xd83c:
                if( source.length() > 1 && ((int)source.charAt(1) == 0xdc04 || (int)source.charAt(1) == 0xdccf || (int)source.charAt(1) == 0xdd70 || (int)source.charAt(1) == 0xdd71
                        || (int)source.charAt(1) == 0xdd7e || (int)source.charAt(1) == 0xdd7f || (int)source.charAt(1) == 0xdd8e
                        || (0xdd91 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdd9a)
                        ||  (0xdde6 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xde02)
                        || (int)source.charAt(1) == 0xde1a
                        || (int)source.charAt(1) == 0xde2f || (0xde32 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xde3a)
                        || ((int)source.charAt(1) == 0xde50 || (int)source.charAt(1) == 0xde51)
                        || (0xdf00 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdf21) || (0xdf24 <= (int)source.charAt(1) && (int)source.charAt(1) < 0xdfff)))
                    result = true;
                break;
            case 0xd83d:
                if( source.length() > 1 &&
                        (
                                (0xdc00 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdd3d)   /* [0xdc00,0xdd3d] */
                                        || ((0xdd49 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdd7a)
                                        ? !((int)source.charAt(1) == 0xdd4f || (int)source.charAt(1) == 0xdd68 || (int)source.charAt(1) == 0xdd69 || (int)source.charAt(1) == 0xdd6a
                                        || (int)source.charAt(1) == 0xdd6b || (int)source.charAt(1) == 0xdd6c || (int)source.charAt(1) == 0xdd6d || (int)source.charAt(1) == 0xdd6e
                                        || (int)source.charAt(1) == 0xdd71 || (int)source.charAt(1) == 0xdd72)/* [0xdd49,0xdd7a]*/
                                        : ((int)source.charAt(1) == 0xdd87 || (int)source.charAt(1) == 0xdd8a
                                        || (int)source.charAt(1) == 0xdd8b || (int)source.charAt(1) == 0xdd8c
                                        || (int)source.charAt(1) == 0xdd8d || (int)source.charAt(1) == 0xdd90 || (int)source.charAt(1) == 0xdd95 || (int)source.charAt(1) == 0xdd96
                                        || (int)source.charAt(1) == 0xdda4 || (int)source.charAt(1) == 0xdda5 || (int)source.charAt(1) == 0xdda8
                                        || (int)source.charAt(1) == 0xddb1 || (int)source.charAt(1) == 0xddb2
                                        || (int)source.charAt(1) == 0xddbc || (int)source.charAt(1) == 0xddc2 || (int)source.charAt(1) == 0xddc3
                                        || (int)source.charAt(1) == 0xddc4 || (int)source.charAt(1) == 0xddd1 || (int)source.charAt(1) == 0xddd2 || (int)source.charAt(1) == 0xddd3
                                        || (int)source.charAt(1) == 0xdddc || (int)source.charAt(1) == 0xdddd || (int)source.charAt(1) == 0xddde || (int)source.charAt(1) == 0xdde1
                                        || (int)source.charAt(1) == 0xdde3 || (int)source.charAt(1) == 0xdde8 || (int)source.charAt(1) == 0xddef || (int)source.charAt(1) == 0xddf3
                                        || (0xddfa <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xde4f) || (0xde80 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xded2)
                                        || (0xdee0 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdee9) || (int)source.charAt(1) == 0xdeeb
                                        || (int)source.charAt(1) == 0xdeec  || (int)source.charAt(1) == 0xdef0  || (int)source.charAt(1) == 0xdef3
                                        || (int)source.charAt(1) == 0xdef4   || (int)source.charAt(1) == 0xdef5 || (int)source.charAt(1) == 0xdef6
                                        || (int)source.charAt(1) == 0xdef7 || (int)source.charAt(1) == 0xdef8

                        ))))
                    result = true;
                break;
            case 0xd83e:
                if( source.length() > 1 && ((0xdd10 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdd5e)
                        ? !((int)source.charAt(1) == 0xdd3b || (int)source.charAt(1) == 0xdd3f
                        || (int)source.charAt(1) == 0xdd4d || (int)source.charAt(1) == 0xdd4e || (int)source.charAt(1) == 0xdd4f)
                        : (0xdd80 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdd97)
                        || (int)source.charAt(1) == 0xddc0
                        || (0xdd5f <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdd6b) || (0xddd0 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdde6)
                ))
                    result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Remove illegal emoji for SAMSUNG
     * @param source
     * @return
     */
    public static String removeIllegalCharactorEmojiFromSamsung(String source) {
        if(source==null) return null;
        if(isIllegalEmojiFromSamsung(source)){
            source = source.replace(source, "");
        }
        return source;
    }
    public static boolean isIllegalEmojiFromSamsung(String source) {
        if(TextUtils.isEmpty(source))
            return false;

        char one = source.charAt(0);
        try{
            if(source.length()>=2){
                char two = source.charAt(1);
            }
        }catch (Exception e){
        }

        if((int)one == 0xd83c ){
            if( source.length() > 1 && (int)source.charAt(1) == 0xdf23 )
                return true;
        }else if((int)one == 0xd83d  ){
            if( source.length() > 1 ){
                switch ((int)source.charAt(1)){
                    case 0xdd6d :
                    case 0xdd40 :
                    case 0xdd41 :
                    case 0xdd42 :
                    case 0xdd43 :
                    case 0xdd44 :
                    case 0xdd46 :
                    case 0xdd47 :
                    case 0xdd68 :
                    case 0xdd69 :
                    case 0xdd6a :
                    case 0xdd8e :
                    case 0xdd91 :
                    case 0xdd92 :
                    case 0xdd93 :
                    case 0xdde2 :
                    case 0xdec6 :
                    case 0xdec7 :
                        return true;
                }
            }
        }else if((int)one == 0xd835 ){ // U+1D400 - U+1D7FF
            if( source.length() > 1 && (0xdc00 <= (int)source.charAt(1) && (int)source.charAt(1) <= 0xdfff))
                return true;
        }else if((0x0590 <= (int)one && (int)one <= 0x05ff)  // U+0590 - U+05FF
                || ( 0xfb1d <= (int)one && (int)one <= 0xfb4f) // U+FB1D - U+FB4F
                || ( 0x0600 <= (int)one && (int)one <= 0x06ff) // U+0600 - U+06FF
                || ( 0x0750 <= (int)one && (int)one <= 0x077f) // U+0750 - U+077F
                || ( 0x08a0 <= (int)one && (int)one <= 0x08ff) // U+08A0 - U+08FF
                || ( 0xfb50 <= (int)one && (int)one <= 0xfdff) // U+FB50 - U+FDFF
                || ( 0xfe70 <= (int)one && (int)one <= 0xfeff)){ // U+FE70 - U+FEFF
            return true;
        }else if((int)one == 0xd803 ){
            if( source.length() > 1 && ((int)source.charAt(1) >= 0xde60 && (int)source.charAt(1) <= 0xde7f))
                return true;
        }else if((int)one == 0xd83b ){
            if( source.length() > 1 && ((int)source.charAt(1) >= 0xde00 && (int)source.charAt(1) <= 0xdeff))
                return true;
        }else{
            switch ((int)one){
                case 0x2605:
                case 0x2607:
                case 0x2608:
                case 0x2609:
                case 0x260a:
                case 0x260b:
                case 0x260c:
                case 0x260d:
                case 0x260f:
                case 0x2610:
                case 0x2612:
                case 0x2616:
                case 0x2617:
                case 0x2619:
                case 0x261a:
                case 0x261b:
                case 0x261c:
                case 0x261e:
                case 0x261f:
                case 0x2621:
                case 0x2624:
                case 0x2625:
                case 0x2627:
                case 0x2628:
                case 0x2629:
                case 0x262b:
                case 0x262c:
                case 0x262d:
                case 0x2630:
                case 0x2631:
                case 0x2632:
                case 0x2633:
                case 0x2634:
                case 0x2635:
                case 0x2636:
                case 0x2637:
                case 0x263b:
                case 0x263c:
                case 0x263d:
                case 0x263e:
                case 0x263f:
                case 0x2641:
                case 0x2643:
                case 0x2644:
                case 0x2645:
                case 0x2646:
                case 0x2647:
                case 0x2654:
                case 0x2655:
                case 0x2656:
                case 0x2657:
                case 0x2658:
                case 0x2659:
                case 0x265a:
                case 0x265b:
                case 0x265c:
                case 0x265d:
                case 0x265e:
                case 0x2669:
                case 0x266a:
                case 0x266b:
                case 0x266c:
                case 0x266d:
                case 0x266e:
                case 0x266f:
                case 0x2670:
                case 0x2671:
                case 0x2672:
                case 0x2673:
                case 0x2674:
                case 0x2675:
                case 0x2676:
                case 0x2677:
                case 0x2678:
                case 0x2679:
                case 0x267a:
                case 0x267c:
                case 0x267d:
                case 0x2680:
                case 0x2681:
                case 0x2682:
                case 0x2683:
                case 0x2684:
                case 0x2685:
                case 0x2686:
                case 0x2687:
                case 0x2688:
                case 0x2689:
                case 0x268a:
                case 0x268b:
                case 0x268c:
                case 0x268d:
                case 0x268e:
                case 0x268f:
                case 0x2690:
                case 0x2691:
                case 0x2698:
                case 0x269a:
                case 0x269d:
                case 0x269e:
                case 0x269f:
                case 0x26a2:
                case 0x26a3:
                case 0x26a4:
                case 0x26a5:
                case 0x26a6:
                case 0x26a7:
                case 0x26a8:
                case 0x26a9:
                case 0x26ac:
                case 0x26ad:
                case 0x26ae:
                case 0x26af:
                case 0x26b2:
                case 0x26b3:
                case 0x26b4:
                case 0x26b5:
                case 0x26b6:
                case 0x26b7:
                case 0x26b8:
                case 0x26b9:
                case 0x26ba:
                case 0x26bb:
                case 0x26bc:
                case 0x26bf:
                case 0x26c0:
                case 0x26c1:
                case 0x26c2:
                case 0x26c3:
                case 0x26c6:
                case 0x26c7:
                case 0x26c9:
                case 0x26ca:
                case 0x26cb:
                case 0x26cc:
                case 0x26cd:
                case 0x26d0:
                case 0x26d2:
                case 0x26d5:
                case 0x26d6:
                case 0x26d7:
                case 0x26d8:
                case 0x26d9:
                case 0x26da:
                case 0x26db:
                case 0x26dc:
                case 0x26dd:
                case 0x26de:
                case 0x26df:
                case 0x26e0:
                case 0x26e1:
                case 0x26e2:
                case 0x26e3:
                case 0x26e4:
                case 0x26e5:
                case 0x26e6:
                case 0x26e7:
                case 0x26e8:
                case 0x26eb:
                case 0x26ec:
                case 0x26ed:
                case 0x26ee:
                case 0x26ef:
                case 0x26f6:
                case 0x26fb:
                case 0x26fc:
                case 0x26fe:
                case 0x26ff:
                    return true;
            }
        }

        return false;
    }


    /**
     * Keep only the emoji and white-listed code points of content, between prefix and backfix
     * @param prefix the prefix to keep before the filtered string
     * @param backfix the postfix to keep after the filtered string
     * @param content to match
     * @param whiteList a list of code point ranges ("start", "end") to allow
     * @return
     */
    public static String filterBaseOnCodePoint(String prefix, String backfix, String content, ArrayList<HashMap<String, Integer>> whiteList) {
            String result = "";
            try{
                if(content ==null  || content.isEmpty())
                    return prefix + backfix;

                String bareContent = variationSelectorPattern.matcher(content).replaceAll("");
                if(isEmojiString(content) && bareContent.codePointCount(0, bareContent.length()) == 1){
                    return prefix + content + backfix;
                }

                if(whiteList ==null||whiteList.size()==0)
                    return prefix + content + backfix;

                int codePointCount = content.codePointCount(0, content.length());
                for (int i=0; i<codePointCount; i++) {

                    int index = content.offsetByCodePoints(0, i);
                    int codePoint = content.codePointAt(index);
                    String unicodeEntry = new String(Character.toChars(codePoint));

                    if(isEmojiString(unicodeEntry)){
                        result += unicodeEntry;
                    }else{
                        Iterator<HashMap<String, Integer>> it = whiteList.iterator();
                        while (it.hasNext() ){
                            HashMap<String, Integer> stringIntegerHashMap = it.next();
                            int start = stringIntegerHashMap.get("start");
                            int end = stringIntegerHashMap.get("end");
                            if(codePoint<=end &&  codePoint>= start) {
                                result += unicodeEntry;
                                break;
                            }
                        }

                    }
                }
            }catch (Exception e){ e.printStackTrace(); }
            return prefix + result + backfix;
    }

}
