/*
 * Parses a quote XML stream with an Android pull parser into a list of Quote objects, one per
 * resource element, whose field children fill symbol, name, price, ts and utctime. Parsing
 * descends from the document root to a resources child, then to each resource, and skip discards
 * any element it does not recognise.
 */
package com.lordavia.calculator.provider;

import android.text.Html;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QuoteXmlParser {
  private static final String ns = null;
  /**
   * Must be called with the parser on a resource start tag and returns once its end tag is
   * reached. Field names other than the five handled are ignored, and an empty or non-numeric
   * price or ts makes parsing throw NumberFormatException.
   */
  private Quote readEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
    String tag;
    parser.require(XmlPullParser.START_TAG, ns, "resource");
    Quote quote = new Quote();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) continue;
      tag = parser.getName();
      if (tag.equals("field")){
        String fieldName = parser.getAttributeValue(null, "name");
        String text = readText(parser);

        switch (fieldName){
          case "symbol":
            quote.setSymbol(text);
            break;
          case "name":
            quote.setName(text);
            break;
          case "price":
            quote.setPrice(Double.parseDouble(text));
            break;
          case "ts":
            quote.setTs(Long.parseLong(text));
            break;
          case "utctime":
            quote.setUtctime(text);
            break;
        }
      } else {
        skip(parser);
      }
    }

    return quote;
  }

  /**
   * Must start on a resources start tag; each resource child adds one Quote in document order.
   */
  private List<Quote> readList(XmlPullParser parser) throws IOException, XmlPullParserException {
    String tag;
    List<Quote> quotes = new ArrayList<Quote>();
    parser.require(XmlPullParser.START_TAG, ns, "resources");
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) continue;
      tag = parser.getName();
      if (tag.equals("resource")){
        quotes.add(readEntry(parser));
      } else {
        skip(parser);
      }
    }

    return quotes;
  }

  /**
   * Returns the element's text and moves to its end tag; for an empty element it returns "" with
   * the parser already on the end tag.
   */
  private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    String result = "";
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
      parser.nextTag();
    }
    return result;
  }
  private String readText(XmlPullParser parser, String qualifiedName) throws IOException, XmlPullParserException {
    String result = "";
    parser.require(XmlPullParser.START_TAG, ns, qualifiedName);
    result = readText(parser);
    parser.require(XmlPullParser.END_TAG, ns, qualifiedName);
    return Html.fromHtml(result).toString();
  }

  /**
   * Tracks nesting depth to consume a whole element; for <a><b/></a> starting at a, depth goes 1,
   * 2, 1, 0 and stops after </a>.
   */
  private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
        default:
          break;
      }
    }
  }

  /**
   * The root element's name is not checked: resources is looked for among its direct children, and
   * if several appear only the last list is kept. The stream is closed even when parsing throws.
   */
  public List<Quote> parse(InputStream inputStream) throws IOException, XmlPullParserException {
    String tag;
    List<Quote> items = new ArrayList<Quote>();
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(inputStream, null);
      parser.nextTag();
      while (parser.next() != XmlPullParser.END_TAG){
        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        tag = parser.getName();
        if (tag.equals("resources")){
          items = readList(parser);
        } else {
          skip(parser);
        }
      }

    } finally {
      inputStream.close();
    }

    return items;
  }
}
