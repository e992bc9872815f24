/*
 * Turns an HTML string into styled Android text by passing a tag callback to
 * HtmlParser.buildSpannedText. Opening span, p, h1–h6 and li tags push the current output length
 * and their style attribute onto per-tag stacks. The closing tag pops both and covers the text in
 * between with color, size, background and alignment spans. List tags keep a nesting record and a
 * counter that prefix items with bullets or numbers, and s/strike add a strikethrough. The stacks
 * and counters are fields, so they persist across calls on one instance.
 */
package com.alnoro.wrenda.commonlibrary.tools.html;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;

import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;

import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class HtmlSpanParser {
    /**
     * Keyed by tag name; each stack holds the style attribute of every open element of that tag,
     * innermost on top, and is popped in step with startStacks.
     */
    HashMap<String, Stack<String>> styleStacks = new HashMap<>();
    /**
     * Output offsets where the open elements of each tag began; s and strike both use the "strike"
     * key, so an s may be closed by strike.
     */
    HashMap<String, Stack<Integer>> startStacks = new HashMap<>();
    /**
     * Open ul, ol and dd tags in the order they opened: the last one picks the li marker and the
     * count sets the indent depth of numbered items.
     */
    private Vector<String> listTags = new Vector<>();
    /**
     * Number given to the most recent ol item of the innermost list, 0 before its first item.
     */
    private int listIndex = 0;
    /**
     * Saved counters of the enclosing lists, restored as each inner list closes.
     */
    private Stack<Integer> listIndexStack = new Stack<>();

    /**
     * The callback returns false for each tag, handled or not. NumberFormatException escapes from
     * a font-size style with no digits, since extractNumber then yields "" and Integer.valueOf("")
     * throws.
     */
    public Spanned handlerHtmlContent(final Context content, String htmlString) throws NumberFormatException {
        return HtmlParser.buildSpannedText(htmlString, new HtmlParser.TagHandler() {

            @Override
            public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
                // A close tag of span, p, h1–h6, li or strike expects an earlier open of the same
                // tag, because the matching start and style are popped from its stacks.
                if (tag.equals("span")) {
                    if (opening) {
                        HtmlSpanParser.this.pushStart(tag, output.length());
                        HtmlSpanParser.this.pushStyle(tag, HtmlParser.getValue(attributes, "style"));
                    } else {
                        HtmlSpanParser.this.applyStyleSpans(output, tag, content);
                    }
                } else if (tag.equals("p") || tag.equals("h1") || tag.equals("h2") || tag.equals("h3") || tag.equals("h4") || tag.equals("h5") || tag.equals("h6")) {
                    if (opening) {
                        HtmlSpanParser.this.pushStart(tag, output.length());
                        HtmlSpanParser.this.pushStyle(tag, HtmlParser.getValue(attributes, "style"));
                    } else {
                        HtmlSpanParser.this.applyStyleSpans(output, tag, content);
                    }
                } else if (tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) {
                    // The counter is reset when any list opens and restored when it closes, so
                    // numbering restarts in each list and an outer list continues after a nested one.
                    if (opening) {
                        HtmlSpanParser.this.listTags.add(tag);
                        HtmlSpanParser.this.listIndexStack.push(HtmlSpanParser.this.listIndex);
                        HtmlSpanParser.this.listIndex = 0;
                    } else {
                        HtmlSpanParser.this.listTags.remove(tag);
                        HtmlSpanParser.this.listIndex = HtmlSpanParser.this.listIndexStack.isEmpty() ? 0 : HtmlSpanParser.this.listIndexStack.pop();
                    }
                } else if (tag.equals("li")) {
                    if (opening) {
                        HtmlSpanParser.this.pushStart(tag, output.length());
                        HtmlSpanParser.this.pushStyle(tag, HtmlParser.getValue(attributes, "style"));
                    } else {
                        // The marker goes in first so that the end offset that applyStyleSpans
                        // reads already includes its added newline and any "n. " prefix.
                        HtmlSpanParser.this.applyListMarker(output);
                        HtmlSpanParser.this.applyStyleSpans(output, tag, content);
                    }
                } else if (tag.equals("s") || tag.equals("strike")) {
                    if (opening) {
                        HtmlSpanParser.this.pushStart("strike", output.length());
                    } else {
                        HtmlSpanParser.this.applyStrikethrough(output, "strike");
                    }
                }
                return false;
            }
        });
    }

    private void pushStyle(String tag, String styleStr) {
        Stack<String> styleStack = this.styleStacks.get(tag);
        if (styleStack == null) {
            styleStack = new Stack<>();
            this.styleStacks.put(tag, styleStack);
        }
        styleStack.push(styleStr);
    }

    private void pushStart(String tag, int len) {
        Stack<Integer> startStack = this.startStacks.get(tag);
        if (startStack == null) {
            startStack = new Stack<>();
            this.startStacks.put(tag, startStack);
        }
        startStack.push(Integer.valueOf(len));
    }

    private int popStart(String tag) {
        return this.startStacks.get(tag).pop().intValue();
    }

    private String popStyle(String tag) {
        return this.styleStacks.get(tag).pop();
    }

    /**
     * Returns the first run of digits, so "14px" gives "14", "1.5em" gives "1", and "large" gives
     * "".
     */
    private static String extractNumber(String input) {
        Matcher m = Pattern.compile("\\d+").matcher(input);
        if (!m.find()) {
            return "";
        }
        return m.group(0);
    }

    /**
     * Appends a newline to end the item and marks its last line: for "ul" a 15 dp margin and a
     * bullet, for "ol" a bumped counter and a "n. " prefix indented 15 dp per open list. A dd gets
     * no marker.
     */
    private void applyListMarker(Editable output) {
        if (this.listTags.isEmpty()) {
            return;
        }
        if (this.listTags.lastElement().equals("ul")) {
            output.append("\n");
            String[] split = output.toString().split("\n");
            // For output "Intro\nApple" the appended newline makes the length 12, split drops the
            // trailing empty string and leaves "Apple" last, so start = 12 - 5 - 1 = 6, the index
            // of "A".
            int start = output.length() - split[split.length - 1].length() - 1;
            output.setSpan(new LeadingMarginSpan.Standard(DeviceUtils.dp2px(15.0f)), start, output.length(), 0);
            output.setSpan(new BulletSpan(DeviceUtils.dp2px(15.0f)), start, output.length(), 0);
        } else if (this.listTags.lastElement().equals("ol")) {
            this.listIndex++;
            output.append("\n");
            String[] split2 = output.toString().split("\n");
            int start2 = output.length() - split2[split2.length - 1].length() - 1;
            // With listIndex 1 this turns "Apple\n" into "1. Apple\n"; the span set next reads
            // output.length() afterwards, so it covers the prefix too.
            output.insert(start2, this.listIndex + ". ");
            output.setSpan(new LeadingMarginSpan.Standard(DeviceUtils.dp2px(15.0f) * this.listTags.size()), start2, output.length(), 0);
        }
    }

    /**
     * "center" maps to ALIGN_CENTER, "right" to ALIGN_OPPOSITE, and "left" or any other value to
     * ALIGN_NORMAL. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted later at either
     * edge is not covered.
     */
    private void applyAlignment(Editable output, int start, int end, String alignmentStyle) {
        AlignmentSpan.Standard alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        if (alignmentStyle.equals("center")) {
            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        } else if (alignmentStyle.equals("right")) {
            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        } else if (alignmentStyle.equals("left")) {
            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        }
        output.setSpan(alignmentSpan, start, end, 33);
    }

    /**
     * Pops the style and start even when the style is empty, keeping both stacks level; every span
     * runs from the recorded start to the current end of the output.
     */
    private void applyStyleSpans(Editable editable, String tag, Context context) {
        String styleSpan = popStyle(tag);
        int start = popStart(tag);
        int end = editable.length();
        if (!TextUtils.isEmpty(styleSpan)) {
            // This expects "name:value" pairs separated by ';', such as "color:#ff0000;
            // font-size:14px". A color value Color.parseColor does not know is skipped.
            for (String s : styleSpan.split(";")) {
                String[] item = s.split(":");
                if (item != null && item.length > 0) {
                    if ("font-size".equals(item[0].trim())) {
                        // Only the digits of the value count and they are read as sp:
                        // "font-size:14px" becomes sp2px(14), and the unit is ignored.
                        editable.setSpan(new AbsoluteSizeSpan(sp2px(context, (float) Integer.valueOf(extractNumber(item[1].trim())).intValue())), start, end, 33);
                    } else if ("background-color".equals(item[0].trim())) {
                        try {
                            editable.setSpan(new BackgroundColorSpan(Color.parseColor(item[1].trim())), start, end, 33);
                        } catch (IllegalArgumentException e) {
                        }
                    } else if ("color".equals(item[0].trim())) {
                        editable.toString();
                        try {
                            editable.setSpan(new ForegroundColorSpan(Color.parseColor(item[1].trim())), start, end, 33);
                        } catch (IllegalArgumentException e) {
                        }
                    } else if ("text-align".equals(item[0].trim())) {
                        applyAlignment(editable, start, end, item[1].trim());
                    }
                }
            }
        }
    }

    private void applyStrikethrough(Editable output, String tag) {
        // The start is popped for any tag, but a span is set only for "strike", the one key the
        // callback uses.
        int start = popStart(tag);
        int end = output.length();
        if ("strike".equals(tag)) {
            output.setSpan(new StrikethroughSpan(), start, end, 33);
        }
    }

    /**
     * Rounds to the nearest pixel: 14 sp at a scaledDensity of 2.75 gives 38.5 + 0.5 = 39 px.
     */
    public static int sp2px(Context context, float spValue) {
        return (int) ((spValue * context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }
}
