/*
 * buildSpannedText puts an empty inject tag in front of the html. Html.fromHtml does not know that
 * tag, so it calls handleTag with its XMLReader, and handleTag swaps this object in as the
 * reader's ContentHandler, keeping the platform's in wrapped. From then on startElement and
 * endElement ask the custom TagHandler first and keep a flag per element on handledStack. All
 * other SAX events go straight to wrapped, which still writes text and spans into the Editable the
 * custom handler receives.
 */
package com.alnoro.wrenda.commonlibrary.tools.html;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Html.fromHtml with a tag handler that also sees each tag's attributes. An unknown leading tag
 * hands the parser to this class, which then offers every element to the handler first and passes
 * the ones it leaves to the platform's own handling.
 */
public class HtmlParser implements Html.TagHandler, ContentHandler {

    public interface TagHandler {
        /**
         * Returns true when the tag is fully handled and the platform should not see it.
         * attributes is null for closing tags.
         */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    private static final String INJECT_TAG = "inject";

    private final TagHandler handler;
    private ContentHandler wrapped;
    private Editable text;
    /**
     * One flag per open element since the takeover: true when the custom handler took the opening
     * tag, so its closing tag is kept from wrapped as well.
     */
    private final ArrayDeque<Boolean> handledStack = new ArrayDeque<>();

    private HtmlParser(TagHandler handler) {
        this.handler = handler;
    }

    public static Spanned buildSpannedText(String html, TagHandler handler) {
        return Html.fromHtml("<" + INJECT_TAG + "/>" + html, null, new HtmlParser(handler));
    }

    /**
     * Matches on local name and returns the first hit; null attributes, as passed for closing
     * tags, give null.
     */
    public static String getValue(Attributes attributes, String name) {
        if (attributes == null) {
            return null;
        }
        for (int i = 0, n = attributes.getLength(); i < n; i++) {
            if (name.equals(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Later calls come from wrapped for tags it does not know, and are ignored once wrapped is
        // set.
        if (wrapped == null) {
            // First unknown tag (the injected one): take over the parser's content handler.
            text = output;
            wrapped = xmlReader.getContentHandler();
            xmlReader.setContentHandler(this);
            // Its closing tag comes to endElement next and must go on to the platform.
            handledStack.addLast(Boolean.FALSE);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        boolean handled = handler.handleTag(true, localName, text, atts);
        handledStack.addLast(handled);
        // Unhandled tags get the platform treatment, so <b> still turns bold unless the handler
        // returns true for it.
        if (!handled) {
            wrapped.startElement(uri, localName, qName, atts);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The html and body elements opened before the takeover, so their ends find no entry.
        Boolean handled = handledStack.pollLast();
        // No entry and false both mean the platform saw the opening tag, so it gets the closing
        // one too.
        if (handled == null || !handled) {
            wrapped.endElement(uri, localName, qName);
        }
        // The handler hears every closing tag, after the platform, even for tags it left alone
        // when they opened.
        handler.handleTag(false, localName, text, null);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        wrapped.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        wrapped.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        wrapped.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        wrapped.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        wrapped.endPrefixMapping(prefix);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        wrapped.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        wrapped.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        wrapped.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        wrapped.skippedEntity(name);
    }
}
