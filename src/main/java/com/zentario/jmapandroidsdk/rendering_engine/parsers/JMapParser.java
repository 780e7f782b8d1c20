/*
 * Turns SVG markup into drawable shapes and CSS class styles for a map or an icon, and rewrites
 * icon SVG text with new colors. parseMap and parseIcon first normalise the markup with formatXml,
 * then read the style element into parsedMap.styles. Shapes are built only after that, because
 * each shape's CSS is looked up in that shared map as it is created. For maps, each id-bearing g
 * element is cut out of the text with a regular expression and parsed on a thread pool. The
 * resulting groups are then sorted back into document order. Every shape gets a process-wide id
 * from a static counter, and its default style is registered with DefaultStyleManager under that
 * id.
 */
package com.zentario.jmapandroidsdk.rendering_engine.parsers;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.util.Xml;
import androidx.core.graphics.PathParser;

import com.zentario.jmapandroidsdk.components.Amenity;
import com.zentario.jmapandroidsdk.components.BaseModel;
import com.zentario.jmapandroidsdk.components.PathType;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JShapeDrawable;
import com.zentario.jmapandroidsdk.styles.DefaultStyleManager;
import com.zentario.jmapandroidsdk.styles.JIconStyle;
import com.zentario.jmapandroidsdk.styles.JStyle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance accumulates results in parsedMap: parseIcon appends a group every call, while each
 * style pass replaces the styles map as a whole.
 */
public class JMapParser {
    // We don't use namespaces
    private static final String namespace = null;
    /**
     * Static, so ids are unique across all parser instances and worker threads; getAndIncrement
     * hands out 0, 1, 2 and so on in creation order.
     */
    private static AtomicInteger idCounter = new AtomicInteger();
    /**
     * Written by worker threads during parseMap, so its groups list is a CopyOnWriteArrayList that
     * tolerates concurrent adds.
     */
    public ParsedMap parsedMap = new ParsedMap();


    // region Parser Time
    public void parseMap(String xml) throws XmlPullParserException, IOException, TransformerException, ParserConfigurationException, SAXException {
        // Re-indenting puts each tag on its own line. The group regex below relies on that,
        // because its "." does not cross line ends.
        xml = formatXml(xml);
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))), null);
        // Moves past the XML declaration and whitespace to the root start tag, which
        // parseSvgElements requires to be svg.
        parser.nextTag();

        // Look through the whole SVG for the style definitions
        parseSvg(parser);

        // Set up a map of group IDs to their position to preserve ordering
        final HashMap<String, Integer> idList = new HashMap<>();

        // Get how many threads to spawn
        int processors = Runtime.getRuntime().availableProcessors();
        // Styles are fully parsed before any task is submitted. Every task's applyCssStyle reads
        // parsedMap.styles, so tasks must not start until that map is filled.
        final ExecutorService pool = Executors.newFixedThreadPool(processors);

        // Released once per parsed group so the calling thread can wait for all of them
        final Semaphore poolSemaphore = new Semaphore(0);

        // Regular expression to split up the groups
        Pattern pattern = Pattern.compile("<g.*id=[\"\'](.*?)[\"\'].*>[\\s\\S]+?((?=<g.*id=[\\s\\S]*?>)|<\\/svg>)");
        // Each match runs from a line holding a g tag with an id attribute up to, but not
        // including, the next such tag, or up to and including the closing svg tag. For example,
        // in `<g id="A">…</g>` followed by `<g id="B">…</g>`, the first match captures A and stops
        // where the B tag begins.
        Matcher matcher = pattern.matcher(xml);

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        int threadId = 0;

        // Each match becomes one task, and the index of the match in the text is its position in
        // the final order.
        while (matcher.find()) {
            // Keyed by the id the regex captured; the comparator later looks groups up by the id
            // that parseGroup read from the same tag.
            idList.put(matcher.group(1), threadId);

            // Each task gets its own parser over its own chunk of bytes, because a pull parser
            // keeps its own read position and cannot be shared between threads.
            final XmlPullParser groupParser = parserFactory.newPullParser();
            groupParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            groupParser.setInput(new ByteArrayInputStream(matcher.group(0).getBytes(Charset.forName("UTF-8"))), null);
            // Positions the parser on the chunk's leading g start tag, which parseGroup requires.
            groupParser.nextTag();

            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // parseGroup stops at the leading g element's end tag, so any text that
                        // follows it in the chunk is never read. If parsing throws, that group is
                        // simply absent from the result.
                        parsedMap.groups.add(parseGroup(groupParser));
                    } catch (XmlPullParserException | IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Released in finally so that failed tasks also count. Otherwise the
                        // acquire below would wait forever for a missing permit.
                        poolSemaphore.release();
                    }
                }
            });

            // Counts submitted tasks, which is the number of permits the waiting thread must
            // collect. With no matches it stays 0 and acquire(0) returns at once.
            threadId++;
        }

        try {
            // Make the calling thread wait for all groups to finish parsing
            poolSemaphore.acquire(threadId);

            // Create a comparator based off the IDs and fix the order
            final List groups = Arrays.asList(parsedMap.groups.toArray());
            // Tasks finish in any order, so groups are sorted by their recorded chunk index. For
            // example, if B (index 1) finished before A (index 0), the sort puts A first.
            Collections.sort(groups, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Integer i1 = idList.get(((Group) o1).id);
                    Integer i2 = idList.get(((Group) o2).id);
                    // Indexes are small non-negative counts, so the subtraction cannot overflow.
                    return (i1 - i2);
                }
            });

            // Replace the old with the sorted values
            parsedMap.groups.clear();
            // Clear and re-add through the list's own methods, because the sorted list is a
            // fixed-size view built from a snapshot array.
            parsedMap.groups.addAll(groups);

            // All tasks have released their permits by this point, so stopping the pool interrupts
            // nothing that is still parsing.
            pool.shutdownNow();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Group named after id from every supported shape in the whole SVG, and appends it
     * to parsedMap.groups. No thread pool is used here.
     */
    public void parseIcon(String xml, int id) throws XmlPullParserException, IOException, TransformerException, ParserConfigurationException, SAXException {
        xml = formatXml(xml);
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))), null);
        parser.nextTag();

        // A non-negative id selects the branch that collects shapes; parseSvg passes -1 to read
        // styles only.
        parseSvgElements(parser, id);
    }

    private void parseSvg(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseSvgElements(parser, -1);
    }

    private void parseSvgElements(XmlPullParser parser, int id) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser is on the svg start tag, so callers must
        // call nextTag first.
        parser.require(XmlPullParser.START_TAG, namespace, "svg");
        Group group = null;

        // Icon mode: a single pass reads styles and shapes together, at any nesting depth of g
        // elements.
        if (id >= 0) {
            group = new Group(String.valueOf(id));

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                // Styles first, then the supported shape elements
                if (name.equals("style")) {
                    // Styles are read at the point they appear. A shape that comes before the
                    // style element is styled against whatever map was in place earlier.
                    parsedMap.styles = parseStyles(parser);
                } else if (name.equals("rect") || name.equals("path") || name.equals("polygon") || name.equals("polyline") || name.equals("circle") || name.equals("line") || name.equals("ellipse") || name.equals("g")) {
                    // Every shape lands in the one icon group, whatever g elements enclose it.
                    parseShapeElement(parser, group, id);
                } else {
                    skipElement(parser);
                }
            }

            // Added even when the SVG held no shapes, so each parseIcon call contributes exactly
            // one group.
            parsedMap.groups.add(group);
        } else {
            // Map mode: everything before the first style element is skipped along with its
            // children.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                // Starts by looking for the style tag
                if (name.equals("style")) {
                    parsedMap.styles = parseStyles(parser);
                    // Stops after the first style element; the rest of the document stays unread,
                    // because the groups are parsed separately from the raw text.
                    break;
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Stores a restyled copy of an Amenity's or PathType's SVG on that model. The copy is produced
     * only if the SVG contains a style element among the root's direct children. Every checked
     * exception is printed and swallowed, so on failure the model is left unchanged.
     */
    public void updateStyleSvg(BaseModel baseModel, JIconStyle iconStyle) {
        try {
            String originalSvg = null;

            if (baseModel instanceof Amenity) {
                // Formatting here keeps the rule text searched by applyStyleToRule in the same
                // layout as the text being edited.
                originalSvg = formatXml(((Amenity) baseModel).getSvg());
            } else if (baseModel instanceof PathType) {
                originalSvg = formatXml(((PathType) baseModel).getSvg());
            }

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(originalSvg.getBytes(Charset.forName("UTF-8"))), null);
            parser.nextTag();
            // Only direct children of the root are checked, so a style element nested inside a g
            // is skipped together with that g.
            parser.require(XmlPullParser.START_TAG, namespace, "svg");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                // Only the first style element is used; the method returns right after handling
                // it.
                if (name.equals("style")) {
                    if (baseModel instanceof Amenity) {
                        ((Amenity) baseModel).setStyledSvg(applyIconStyle(originalSvg, parser, iconStyle));
                    } else if (baseModel instanceof PathType) {
                        ((PathType) baseModel).setStyledSvg(applyIconStyle(originalSvg, parser, iconStyle));
                    }

                    return;
                } else {
                    skipElement(parser);
                }
            }
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the foreground, middleground and background CSS rules of originalSvg using the
     * matching JIconStyle parts, and returns the edited text. Rules for other classes are left as
     * they are. If reading the style text fails, the unedited text is returned.
     */
    private String applyIconStyle(String originalSvg, XmlPullParser parser, JIconStyle iconStyle) {
        try {
            String classToReplace;
            JStyle style;
            // readText leaves the parser on the style end tag. "_x002D_" sequences in the style
            // text are turned into hyphens before matching.
            String styleString = readText(parser).replaceAll("_x002D_", "-");

            // Get characters between CSS tags
            Pattern pattern = Pattern.compile("\\..*?\\{.*?\\}");
            // Matches one rule from a leading "." lazily up to its first closing brace, for
            // example ".foreground{fill:#FFF;}". A rule that spans lines does not match, because
            // "." stops at line ends.
            Matcher ruleMatcher = pattern.matcher(styleString);

            while (ruleMatcher.find()) {
                String fullText = ruleMatcher.group(0);
                pattern = Pattern.compile("\\.(.*?)\\{");
                Matcher matcher = pattern.matcher(fullText);

                // Takes the text between the dot and the brace, so ".foreground{" yields
                // "foreground"; a rule with nothing there is skipped.
                classToReplace = (matcher.find()) ? matcher.group(1) : null;

                if ((classToReplace == null) || (classToReplace.isEmpty())) {
                    continue;
                }

                style = new JStyle();

                // The comparison ignores case, so ".Foreground" is also restyled.
                if (classToReplace.equalsIgnoreCase("foreground")) {
                    style = iconStyle.getForegroundStyle();

                    originalSvg = applyStyleToRule(style, originalSvg, fullText);
                } else if (classToReplace.equalsIgnoreCase("middleground")) {
                    style = iconStyle.getMiddlegroundStyle();

                    originalSvg = applyStyleToRule(style, originalSvg, fullText);
                } else if (classToReplace.equalsIgnoreCase("background")) {
                    style = iconStyle.getBackgroundStyle();

                    originalSvg = applyStyleToRule(style, originalSvg, fullText);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }

        return originalSvg;
    }

    /**
     * Rewrites one CSS rule inside originalSvg and returns the new text. The rule is found by its
     * exact text, so if fullText does not occur verbatim the text comes back unchanged. A null
     * style also returns the input unchanged.
     */
    private String applyStyleToRule(JStyle style, String originalSvg, String fullText) {
        String replacedText = fullText;

        if (style == null) {
            return originalSvg;
        }

        // Replace the fill color
        Pattern pattern = Pattern.compile("fill:(.*?);");
        Matcher matcher = pattern.matcher(fullText);

        // Keeps only the low 24 bits of the color, so 0xFF336699 becomes "#336699" and the alpha
        // is dropped. A color of 0 falls back to white.
        String color = style.getColor() != 0 ? String.format("#%06X", (0xFFFFFF & style.getColor())) : "#ffffff";

        if (matcher.find()) {
            replacedText = fullText.replace(matcher.group(0), "fill:" + color + ";");
            originalSvg = originalSvg.replace(fullText, replacedText);
            // fullText must follow each edit, or the next search would look for rule text that no
            // longer exists in originalSvg.
            fullText = replacedText;
        }

        // Replace the stroke color, or append one if the rule has none
        pattern = Pattern.compile("stroke:(.*?);");
        matcher = pattern.matcher(fullText);
        String strokeColor;

        if (style.getStrokeColor() != 0) {
            strokeColor = String.format("#%06X", (0xFFFFFF & style.getStrokeColor()));
        } else {
            strokeColor = "#000000";
        }

        // "stroke:" needs the colon right after the word, so a "stroke-width:" declaration never
        // matches here.
        if (matcher.find()) {
            replacedText = fullText.replace(matcher.group(0), "stroke:" + strokeColor + ";");

            originalSvg = originalSvg.replace(fullText, replacedText);
            fullText = replacedText;
        } else {
            // Appends a stroke only when the rule ends in ";}". Otherwise the replace changes
            // nothing and the edit below becomes a no-op.
            replacedText = fullText.replace(";}", ";stroke:" + strokeColor + ";}");

            if (originalSvg.contains(fullText)) {
                originalSvg = originalSvg.replace(fullText, replacedText);
                fullText = replacedText;

                Log.d("ReplaceSVG", "Else - stroke");
            }
        }

        // Replace the stroke width values
        pattern = Pattern.compile("stroke-width:(.*?);");
        matcher = pattern.matcher(fullText);
        float strokeWidth;

        // Get the current stroke width value if available
        if (style.getStrokeWidth() != 0.0f) {
            strokeWidth = style.getStrokeWidth();
        } else {
            strokeWidth = 1.0f;
        }

        // An existing width keeps its number and only loses non-numeric characters: "2px" becomes
        // "2". The style's own width is used only when the rule has none.
        if (matcher.find()) {
            String widthCleaned = matcher.group(1).replaceAll("[^\\d.]", "");

            originalSvg = originalSvg.replace(fullText, fullText.replace(matcher.group(1), widthCleaned));
        } else {
            // Appends the chosen width, for example "stroke-width:1.0;" when the style width is 0.
            replacedText = fullText.replace(";}", ";stroke-width:" + strokeWidth + ";}");

            if (originalSvg.contains(fullText)) {
                originalSvg = originalSvg.replace(fullText, replacedText);

                Log.d("ReplaceSVG", "Else - stroke width");
            }
        }

        return originalSvg;
    }

    /**
     * Builds a map from CSS class name to CssStyle out of one style element's text. Each
     * declaration is found with a lazy match that ends at ";", so a declaration without a trailing
     * semicolon is not seen. A later rule with the same class name replaces an earlier one.
     */
    private HashMap<String, CssStyle> parseStyles(XmlPullParser parser) {
        HashMap<String, CssStyle> parsedStyles = new HashMap<>();

        try {
            // Leaves the parser on the style element's end tag, which the callers' loops expect.
            String styleString = readText(parser).replaceAll("_x002D_", "-");

            // Get characters between CSS tags
            Pattern pattern = Pattern.compile("\\..*?\\{.*?\\}");
            // Same one-line rule pattern that applyIconStyle uses.
            Matcher ruleMatcher = pattern.matcher(styleString);

            while (ruleMatcher.find()) {
                String fullText = ruleMatcher.group(0);
                pattern = Pattern.compile("\\.(.*?)\\{");
                Matcher matcher = pattern.matcher(fullText);

                String className = (matcher.find()) ? matcher.group(1) : null;

                // Rules without a usable class name are dropped.
                if ((className == null) || (className.isEmpty())) {
                    continue;
                }

                // Match Fill
                pattern = Pattern.compile("fill:(.*?);");
                matcher = pattern.matcher(fullText);
                String fill = (matcher.find()) ? matcher.group(1) : null;

                // Match Fill Opacity
                pattern = Pattern.compile("opacity:(.*?);");
                matcher = pattern.matcher(fullText);
                String fillOpacity = (matcher.find()) ? matcher.group(1) : null;

                // Match Stroke
                pattern = Pattern.compile("stroke:(.*?);");
                matcher = pattern.matcher(fullText);
                String stroke = (matcher.find()) ? matcher.group(1) : null;

                // Match Stroke width
                pattern = Pattern.compile("stroke-width:(.*?);");
                matcher = pattern.matcher(fullText);
                // Non-numeric characters are stripped before parsing, so "1.5px" becomes "1.5".
                String strokeWidth = (matcher.find()) ? matcher.group(1).replaceAll("[^\\d.]", "") : null;

                // Match Stroke Opacity
                pattern = Pattern.compile("stroke-opacity:(.*?);");
                matcher = pattern.matcher(fullText);
                String strokeOpacity = (matcher.find()) ? matcher.group(1) : null;

                // Match Stroke Join
                pattern = Pattern.compile("stroke-linejoin:(.*?);");
                matcher = pattern.matcher(fullText);
                String strokeLineJoin = (matcher.find()) ? matcher.group(1) : null;

                // Match Stroke Miter
                pattern = Pattern.compile("stroke-miterlimit:(.*?);");
                matcher = pattern.matcher(fullText);
                String strokeMiterLimit = (matcher.find()) ? matcher.group(1) : null;

                // Construct the CSS style
                CssStyle cssStyle = new CssStyle(fill);

                // -1 means "not specified", and applyCssStyle tests each value with >= 0. A value
                // that is not a number makes Float.parseFloat throw NumberFormatException, which
                // is not caught here.
                cssStyle.fillOpacity = (fillOpacity != null) ? Float.parseFloat(fillOpacity) : -1.0f;
                cssStyle.stroke = stroke;
                cssStyle.strokeWidth = (strokeWidth != null) ? Float.parseFloat(strokeWidth) : -1.0f;
                cssStyle.strokeOpacity = (strokeOpacity != null) ? Float.parseFloat(strokeOpacity) : -1.0f;
                cssStyle.strokeLineJoin = strokeLineJoin;
                // The limit is parsed as a float and truncated, so "10.5" becomes 10.
                cssStyle.strokeMiterLimit = (strokeMiterLimit != null) ? (int) Float.parseFloat(strokeMiterLimit) : -1;

                // Populate the list of styles
                parsedStyles.put(className, cssStyle);
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }

        // An empty map comes back when the style text is missing or reading it fails.
        return parsedStyles;
    }

    /**
     * The group id comes from the g tag's id attribute. Each start tag directly inside the g is
     * handed to parseShapeElement, which consumes it with all its children. The loop therefore
     * ends on the g's own end tag.
     */
    private Group parseGroup(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Create this group and return it
        Group group = new Group(parser.getAttributeValue(null, "id"));
        parser.require(XmlPullParser.START_TAG, namespace, "g");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Non-start events such as text and whitespace are skipped by the check above, so only
            // elements reach here.
            parseChildElement(parser, group);
        }

        return group;
    }

    private void parseChildElement(XmlPullParser parser, Group group) throws IOException, XmlPullParserException {
        parseShapeElement(parser, group, -1);
    }

    /**
     * Builds at most one shape from the current element and appends it to group.drawables. A
     * nested g is flattened: its shapes go straight into the same group, and nothing is added to
     * group.groups. Unknown elements are skipped with their whole subtree. groupId is passed along
     * but not otherwise read.
     */
    private void parseShapeElement(XmlPullParser parser, Group group, int groupId) throws IOException, XmlPullParserException {
        JShapeDrawable shape = null;
        String name = parser.getName();

        // Starts by looking for the element tag
        if (name.equals("rect")) {
            shape = parseRect(parser);
        } else if (name.equals("path")) {
            shape = parsePath(parser);
        } else if (name.equals("polygon")) {
            shape = parsePolygon(parser);
        } else if (name.equals("polyline")) {
            shape = parsePolyline(parser);
        } else if (name.equals("circle")) {
            shape = parseCircle(parser);
        } else if (name.equals("ellipse")) {
            shape = parseEllipse(parser);
        } else if (name.equals("line")) {
            shape = parseLine(parser);
        } else if (name.equals("g")) {
            // Recurses for each child of the nested g, so shapes at any depth end up in the same
            // flat list.
            parser.require(XmlPullParser.START_TAG, namespace, "g");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // Parse the rest of the drawable if we're inside a group
                parseShapeElement(parser, group, groupId);
            }
        } else {
            // Leaves the parser on the unknown element's end tag, so the caller's loop resumes at
            // its next sibling.
            skipElement(parser);
        }

        // Only the shape branches produce a value; g and skipped elements add nothing. The id is
        // set before the CSS is applied, because applyCssStyle registers default styles by id.
        if (shape != null) {
            // Increment counter to give each object unique id
            shape.setId(idCounter.getAndIncrement());

            // Retrieve and apply any applicable CSS styling
            applyCssStyle(shape);

            // Retrieve and apply attributes
            applyAttributes(shape, parser);

            // Add this object to the group list
            group.drawables.add(shape);
        }
    }

    /**
     * Builds a shape from the d attribute using the androidx PathParser. Its points are samples
     * taken along the curve roughly every 25 units, and are not the control points.
     */
    private JShapeDrawable parsePath(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "path");

        // Stores the points that make up the path
        ArrayList<PointF> pathPoints = new ArrayList<>();

        // Create the android Path object from the path data
        Path path = PathParser.createPathFromPathData(parser.getAttributeValue(namespace, "d"));

        // Sample points along the path at roughly even distances
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        // Sample count is the length divided by 25 and rounded. A length of 100 gives 4 samples at
        // 0, 25, 50 and 75. Below 12.5 the count rounds to 0, so no points are sampled.
        float delta = length / Math.round(measure.getLength() / 25.0f);
        float[] aCoordinates = new float[2];
        float distance = 0.0f;

        // The distance check stops the loop early if float steps pile up past the path's length.
        for (int index = 0; (distance < length) && (index < Math.round(measure.getLength() / 25.0f)); index++, distance += delta) {
            measure.getPosTan(distance, aCoordinates, null);

            pathPoints.add(new PointF(aCoordinates[0], aCoordinates[1]));
        }

        // Compute the bounds of the path
        RectF bounds = new RectF();
        // The exact flag asks for the bounds of the curve itself rather than of its control
        // points.
        path.computeBounds(bounds, true);

        // Finalize the creation of the path and add it to the object
        JShapeDrawable shapeDrawable = new JShapeDrawable(path, pathPoints);

        if (parser.getAttributeValue(namespace, "class") != null) {
            String className = parser.getAttributeValue(namespace, "class");
            shapeDrawable.setClassName(className.replaceAll("_x002D_", "-"));
        }

        // Build the region of the drawable from the path and its bounds
        Region region = new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
        // The region first becomes the integer bounding box, then is clipped to the path's
        // outline. The casts truncate, so bounds of 10.7 become 10.
        shapeDrawable.getPathRegion().set(region);
        shapeDrawable.getPathRegion().setPath(path, region);
        // The shape's bounds come from the region's integer bounds, not from the float bounds.
        shapeDrawable.setBounds(new RectF(shapeDrawable.getPathRegion().getBounds()));
        // Moves to the element's end tag, so the caller's loop continues with the next sibling.
        parser.nextTag();

        return shapeDrawable;
    }

    /**
     * Builds a closed shape from the points attribute. Vertices are separated by single spaces and
     * each one is written "x,y".
     */
    private JShapeDrawable parsePolygon(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "polygon");

        // Storage for points
        ArrayList<PointF> pathPoints = new ArrayList<>();

        // Vertices as space separated "x,y" pairs
        String points = parser.getAttributeValue(namespace, "points");
        // Splitting on single spaces yields empty tokens where spaces repeat; those are skipped
        // below.
        String[] splitValues = points.split(" ");
        boolean setInitialValues = false;

        // Basic init of path data
        Path polygonPath = new Path();
        for (String s : splitValues) {
            // Tabs are removed from each token, so tab-indented point lists still parse.
            if (s.contains("\t")) {
                s = s.replace("\t", "");
            }

            if (!s.isEmpty()) {
                float x1;
                float y1;

                // A token without a comma throws ArrayIndexOutOfBoundsException; a token with a
                // non-number throws NumberFormatException. For "0,0 10,0 10,10" the path is
                // moveTo(0,0), lineTo(10,0), lineTo(10,10), then close.
                x1 = Float.parseFloat(s.split(",")[0]);
                y1 = Float.parseFloat(s.split(",")[1]);
                pathPoints.add(new PointF(x1, y1));

                // Move the path to the first point, then draw lines to the rest
                if (setInitialValues) {
                    polygonPath.lineTo(x1, y1);
                } else {
                    polygonPath.moveTo(x1, y1);
                    setInitialValues = true;
                }
            }
        }

        // Close this path
        polygonPath.close();

        // Compute the bounds of the path
        RectF bounds = new RectF();
        polygonPath.computeBounds(bounds, true);

        // Finalize the creation of the JShapeDrawable and path, add the points
        JShapeDrawable shapeDrawable = new JShapeDrawable(polygonPath, pathPoints);
        // Marks the outline as closed for the drawable, matching the close() on the path.
        shapeDrawable.setClosePath(true);

        if (parser.getAttributeValue(namespace, "class") != null) {
            String className = parser.getAttributeValue(namespace, "class");
            shapeDrawable.setClassName(className.replaceAll("_x002D_", "-"));
        }

        // Build the region of the drawable from the path and its bounds
        shapeDrawable.getPathRegion().setPath(polygonPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        shapeDrawable.setBounds(new RectF(shapeDrawable.getPathRegion().getBounds()));
        parser.nextTag();

        return shapeDrawable;
    }

    /**
     * Builds an open shape from a points list. It works like parsePolygon but does not strip tabs
     * and does not close the path.
     */
    private JShapeDrawable parsePolyline(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "polyline");

        // Storage for points
        ArrayList<PointF> pathPoints = new ArrayList<>();

        // Vertices as space separated "x,y" pairs
        String points = parser.getAttributeValue(namespace, "points");
        // Empty tokens from repeated spaces are skipped, as in parsePolygon.
        String[] splitValues = points.split(" ");
        boolean setInitialValues = false;

        // Basic init of path data
        Path polylinePath = new Path();
        for (String s : splitValues) {
            if (!s.isEmpty()) {
                float x1;
                float y1;

                x1 = Float.parseFloat(s.split(",")[0]);
                y1 = Float.parseFloat(s.split(",")[1]);
                pathPoints.add(new PointF(x1, y1));

                if (setInitialValues) {
                    polylinePath.lineTo(x1, y1);
                } else {
                    polylinePath.moveTo(x1, y1);
                    setInitialValues = true;
                }
            }
        }

        // Compute the bounds of the path
        RectF bounds = new RectF();
        polylinePath.computeBounds(bounds, true);

        // Finalize the creation of the JShapeDrawable and path, add the points
        JShapeDrawable shapeDrawable = new JShapeDrawable(polylinePath, pathPoints);
        // Left open, so the last point is not joined back to the first.
        shapeDrawable.setClosePath(false);

        if (parser.getAttributeValue(namespace, "class") != null) {
            String className = parser.getAttributeValue(namespace, "class");
            shapeDrawable.setClassName(className.replaceAll("_x002D_", "-"));
        }

        shapeDrawable.getPathRegion().setPath(polylinePath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        shapeDrawable.setBounds(new RectF(shapeDrawable.getPathRegion().getBounds()));
        parser.nextTag();

        return shapeDrawable;
    }

    /**
     * Builds a two-point shape from x1, y1, x2 and y2; each of these attributes is required.
     * Having exactly two points is what makes applyCssStyle treat it as a line when widening
     * bounds.
     */
    private JShapeDrawable parseLine(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "line");

        // Storage for points
        ArrayList<PointF> pathPoints = new ArrayList<>();

        // End points of the line
        float x1 = Float.parseFloat(parser.getAttributeValue(namespace, "x1"));
        float x2 = Float.parseFloat(parser.getAttributeValue(namespace, "x2"));
        float y1 = Float.parseFloat(parser.getAttributeValue(namespace, "y1"));
        float y2 = Float.parseFloat(parser.getAttributeValue(namespace, "y2"));

        Path linePath = new Path();
        linePath.moveTo(x1, y1);
        linePath.lineTo(x2, y2);

        pathPoints.add(new PointF(x1, y1));
        pathPoints.add(new PointF(x2, y2));

        // Compute the bounds of the path
        RectF bounds = new RectF();
        linePath.computeBounds(bounds, true);

        // Finalize the creation of the JShapeDrawable and path, add the points
        JShapeDrawable shapeDrawable = new JShapeDrawable(linePath, pathPoints);
        shapeDrawable.setClosePath(false);

        if (parser.getAttributeValue(namespace, "class") != null) {
            String className = parser.getAttributeValue(namespace, "class");
            shapeDrawable.setClassName(className.replaceAll("_x002D_", "-"));
        }

        // Build the region of the drawable from the path and its bounds
        shapeDrawable.getPathRegion().setPath(linePath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        // Uses the float path bounds rather than the region's. A horizontal or vertical line has
        // zero area, so its region would be empty.
        shapeDrawable.setBounds(bounds);
        parser.nextTag();

        return shapeDrawable;
    }

    /**
     * Builds a circle as an oval path inside the square that spans cx plus or minus r and cy plus
     * or minus r. No point list is given to the drawable.
     */
    private JShapeDrawable parseCircle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "circle");

        float cX = Float.parseFloat(parser.getAttributeValue(namespace, "cx"));
        float cY = Float.parseFloat(parser.getAttributeValue(namespace, "cy"));
        float radius = Float.parseFloat(parser.getAttributeValue(namespace, "r"));

        RectF r = new RectF(cX - radius, cY - radius, cX + radius, cY + radius);
        Path circlePath = new Path();
        circlePath.addOval(r, Path.Direction.CW);

        // Compute the bounds of the path
        RectF bounds = new RectF();
        circlePath.computeBounds(bounds, true);

        // Create the shape drawable object and apply various properties to it
        JShapeDrawable shapeDrawable = new JShapeDrawable(circlePath);

        if (parser.getAttributeValue(namespace, "class") != null) {
            String className = parser.getAttributeValue(namespace, "class");
            shapeDrawable.setClassName(className.replaceAll("_x002D_", "-"));
        }

        // x and y hold the centre, not the top-left corner, while width and height hold the
        // diameter.
        shapeDrawable.setX(Float.parseFloat(parser.getAttributeValue(namespace, "cx")));
        shapeDrawable.setY(Float.parseFloat(parser.getAttributeValue(namespace, "cy")));
        shapeDrawable.setWidth(radius * 2f);
        shapeDrawable.setHeight(radius * 2f);

        // Build the region of the drawable from the path and its bounds
        shapeDrawable.getPathRegion().setPath(circlePath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        // The bounds are the float square, not the truncated region bounds.
        shapeDrawable.setBounds(r);
        parser.nextTag();

        return shapeDrawable;
    }

    /**
     * Works like parseCircle, with separate horizontal and vertical radii. For cx=10, cy=10, rx=5
     * and ry=2 the bounds are 5,8 to 15,12.
     */
    private JShapeDrawable parseEllipse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "ellipse");

        float cX = Float.parseFloat(parser.getAttributeValue(namespace, "cx"));
        float cY = Float.parseFloat(parser.getAttributeValue(namespace, "cy"));
        float rX = Float.parseFloat(parser.getAttributeValue(namespace, "rx"));
        float rY = Float.parseFloat(parser.getAttributeValue(namespace, "ry"));

        RectF r = new RectF(cX - rX, cY - rY, cX + rX, cY + rY);
        Path circlePath = new Path();
        circlePath.addOval(r, Path.Direction.CW);

        // Compute the bounds of the path
        RectF bounds = new RectF();
        circlePath.computeBounds(bounds, true);

        // Create the shape drawable object and apply various properties to it
        JShapeDrawable shapeDrawable = new JShapeDrawable(circlePath);

        if (parser.getAttributeValue(namespace, "class") != null) {
            String className = parser.getAttributeValue(namespace, "class");
            shapeDrawable.setClassName(className.replaceAll("_x002D_", "-"));
        }

        shapeDrawable.setX(Float.parseFloat(parser.getAttributeValue(namespace, "cx")));
        shapeDrawable.setY(Float.parseFloat(parser.getAttributeValue(namespace, "cy")));
        shapeDrawable.setWidth(rX * 2f);
        shapeDrawable.setHeight(rY * 2f);

        // Build the region of the drawable from the path and its bounds
        shapeDrawable.getPathRegion().setPath(circlePath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        shapeDrawable.setBounds(r);
        parser.nextTag();

        return shapeDrawable;
    }

    /**
     * Builds a closed rectangle. width and height are required, and x and y default to 0.
     */
    private JShapeDrawable parseRect(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "rect");

        float x = 0;
        float y = 0;

        // Both x and y must be present to be used. If only one is given, the rectangle still
        // starts at 0,0.
        if ((parser.getAttributeValue(namespace, "x") != null) && (parser.getAttributeValue(namespace, "y") != null)) {
            x = Float.parseFloat(parser.getAttributeValue(namespace, "x"));
            y = Float.parseFloat(parser.getAttributeValue(namespace, "y"));
        }

        float width = Float.parseFloat(parser.getAttributeValue(namespace, "width"));
        float height = Float.parseFloat(parser.getAttributeValue(namespace, "height"));

        // Generate the rect path
        Path path = new Path();
        // The outline runs clockwise from the top-left corner, and the four points below follow
        // the same order.
        path.moveTo(x, y);
        path.lineTo(x + width, y);
        path.lineTo(x + width, y + height);
        path.lineTo(x, y + height);
        path.close();

        // Generate the points
        ArrayList<PointF> points = new ArrayList<>();
        points.add(new PointF(x, y));
        points.add(new PointF(x + width, y));
        points.add(new PointF(x + width, y + height));
        points.add(new PointF(x, y + height));

        // Compute the bounds of the path
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        // Create the shape drawable object and apply various properties to it
        JShapeDrawable shapeDrawable = new JShapeDrawable(path, points);

        if (parser.getAttributeValue(namespace, "class") != null) {
            String className = parser.getAttributeValue(namespace, "class");
            shapeDrawable.setClassName(className.replaceAll("_x002D_", "-"));
        }

        // Build the region of the drawable from the path and its bounds
        shapeDrawable.getPathRegion().setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        shapeDrawable.setBounds(new RectF(shapeDrawable.getPathRegion().getBounds()));

        // Same both-or-neither rule as above for the drawable's own x and y.
        if ((parser.getAttributeValue(namespace, "x") != null) && (parser.getAttributeValue(namespace, "y") != null)) {
            shapeDrawable.setX(Float.parseFloat(parser.getAttributeValue(namespace, "x")));
            shapeDrawable.setY(Float.parseFloat(parser.getAttributeValue(namespace, "y")));
        }

        shapeDrawable.setWidth(width);
        shapeDrawable.setHeight(height);
        parser.nextTag();

        return shapeDrawable;
    }

    /**
     * Copies the comma-separated integer attributes into the shape's metadata. A matrix transform
     * is applied to the path, region, bounds and points, so everything after this works in
     * transformed coordinates.
     */
    private void applyAttributes(JShapeDrawable shape, XmlPullParser parser) {
        String dataUnit = parser.getAttributeValue(namespace, "data-unit");
        String waypointUnit = parser.getAttributeValue(namespace, "waypoint-unit");
        String waypointLBox = parser.getAttributeValue(namespace, "waypoint-lbox");
        String dataLBox = parser.getAttributeValue(namespace, "data-lbox");
        String transform = parser.getAttributeValue(namespace, "transform");

        if (dataUnit != null) {
            // Each list is stored as an Integer array; entries that do not parse are dropped.
            shape.setMetaData("data-unit", parseIntList(dataUnit));
        }

        if (waypointUnit != null) {
            shape.setMetaData("waypoint-unit", parseIntList(waypointUnit));
        }

        if (waypointLBox != null) {
            shape.setMetaData("waypoint-lbox", parseIntList(waypointLBox));
        }

        if (dataLBox != null) {
            shape.setMetaData("data-lbox", parseIntList(dataLBox));
        }

        if (transform != null) {
            // The stored value is the Matrix array, or null when the transform is not a six-value
            // matrix.
            shape.setMetaData("transform", parseTransform(transform));

            if (parseTransform(transform) != null) {
                // Apply transformation matrix
                Matrix matrix = parseTransform(transform)[0];

                // Transforms the path in place, so the untransformed path is not kept.
                shape.getPath().transform(matrix);

                // Update the region and bounds to the transformed path
                RectF bounds = new RectF();
                shape.getPath().computeBounds(bounds, true);

                // Region and bounds are rebuilt from the moved path, so bounds set earlier by the
                // shape parser or CSS are replaced.
                shape.getPathRegion().setPath(shape.getPath(), new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
                shape.setBounds(new RectF(shape.getPathRegion().getBounds()));

                // Also update the points that make up the shape drawable
                if (shape.getPathPoints() != null) {
                    // The points are flattened to x0, y0, x1, y1 and so on, because
                    // Matrix.mapPoints works on a flat float array.
                    ArrayList<Float> values = new ArrayList<>();

                    for (PointF point : shape.getPathPoints()) {
                        values.add(point.x);
                        values.add(point.y);
                    }

                    float[] floatValues = new float[values.size()];
                    int index = 0;

                    for (Float f : values) {
                        floatValues[index] = f;
                        index++;
                    }

                    // Maps the array in place; each even index stays an x and the odd index after
                    // it stays its y.
                    matrix.mapPoints(floatValues, floatValues);

                    ArrayList<PointF> transformedPoints = new ArrayList<>();

                    for (int x = 0; x < floatValues.length; x += 2) {
                        float x_point = floatValues[x];
                        float y_point = floatValues[x + 1];

                        transformedPoints.add(new PointF(x_point, y_point));
                    }

                    // Rebuilds PointF objects in the original order.
                    shape.setPathPoints(transformedPoints);
                }
            }
        }
    }

    /**
     * Accepts only the "matrix(a b c d e f)" form with single spaces between values. Other
     * transforms, comma separators or a different value count return null.
     */
    private Matrix[] parseTransform(String transformFormat) {
        if (transformFormat.startsWith("matrix(")) {
            transformFormat = transformFormat.replaceAll("matrix\\(", "");
            transformFormat = transformFormat.replaceAll("\\)", "");

            // Split up the values of the matrix
            String[] values = transformFormat.split(" ");

            // Make sure that there are 6 matrix values
            if (values.length == 6) {
                // The SVG matrix gives 6 values; the last row of the Android matrix is fixed
                Matrix[] matrices = new Matrix[1];
                // SVG matrix(a b c d e f) maps x to a*x + c*y + e and y to b*x + d*y + f.
                // Android's row-major setValues order is therefore a, c, e, b, d, f, then 0, 0, 1.
                // For example, matrix(1 0 0 1 5 10) translates by 5,10.
                Matrix androidMatrix = new Matrix();

                // Set the matrix values in the correct order
                androidMatrix.setValues(new float[]{
                        Float.parseFloat(values[0]),
                        Float.parseFloat(values[2]),
                        Float.parseFloat(values[4]),
                        Float.parseFloat(values[1]),
                        Float.parseFloat(values[3]),
                        Float.parseFloat(values[5]),
                        0,
                        0,
                        1
                });

                matrices[0] = androidMatrix;

                return matrices;
            }
        }

        return null;
    }

    /**
     * Splits on commas and keeps the entries that parse, in order, so "1,2,x,4" gives [1, 2, 4]
     * with a warning for "x".
     */
    private Integer[] parseIntList(String values) {
        String[] split = values.split(",");
        List<Integer> returnValues = new ArrayList<>();

        for (String value : split) {
            try {
                // Integer.parseInt does not trim, so " 2" with a leading space is rejected and
                // logged.
                returnValues.add(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                Log.w("JMap Warning", "Invalid string to parse: " + value);
            }
        }

        return returnValues.toArray(new Integer[returnValues.size()]);
    }

    /**
     * Copies the fill and stroke of the shape's CSS class into its JStyle and alpha, then
     * registers a snapshot as the shape's default style. Values left at -1 or null are not
     * applied.
     */
    private void applyCssStyle(JShapeDrawable shape) {
        CssStyle parsedStyle;

        // A class missing from parsedMap.styles is treated the same as having no class at all.
        if ((shape.getClassName() != null) && parsedMap.styles.containsKey(shape.getClassName())) {
            parsedStyle = parsedMap.styles.get(shape.getClassName());
        } else {
            // If no styling available for this class or if there is no class specified, set to black and hide
            parsedStyle = new CssStyle("#000000");
            // Hidden shapes are still added and styled; only their alpha is 0.
            shape.setAlpha(0);
        }

        // If no fill is specified, fallback on default
        if (parsedStyle.fill == null) {
            // The default is written into the CssStyle object itself. For a shared class entry,
            // later shapes with that class already see "#000000".
            parsedStyle.fill = "#000000";
        }

        if (parsedStyle.fill.equalsIgnoreCase("none")) {
            shape.setAlpha(0);
        } else {
            if (parsedStyle.fillOpacity >= 0) {
                // Opacity is scaled to 0 to 255 and truncated, so 0.5 gives 127.
                shape.setAlpha((int) (parsedStyle.fillOpacity * 255));
            }

            try {
                // Color.parseColor accepts forms such as "#RRGGBB". An invalid value logs an
                // error, becomes black, and that black is also stored back into the CssStyle.
                shape.getStyle().setColor(Color.parseColor(parsedStyle.fill));
            } catch (IllegalArgumentException iae) {
                Log.e("JMap Error", parsedStyle.fill + " is an invalid color, defaulting to Black. Follow format: #FF00FF");
                parsedStyle.fill = "#000000";
                shape.getStyle().setColor(Color.parseColor(parsedStyle.fill));
            }
        }

        // Stroke join, width, miter and opacity are applied only when the class names a stroke
        // color.
        if (parsedStyle.stroke != null) {
            try {
                shape.getStyle().setStrokeColor(Color.parseColor(parsedStyle.stroke));
            } catch (IllegalArgumentException iae) {
                Log.e("JMap Error", parsedStyle.stroke + " is an invalid color, defaulting to Black. Follow format: #FF00FF");
                parsedStyle.stroke = "#000000";
                shape.getStyle().setStrokeColor(Color.parseColor(parsedStyle.stroke));
            }

            if (parsedStyle.strokeLineJoin != null) {
                if ("miter".equals(parsedStyle.strokeLineJoin)) {
                    shape.getStyle().setStrokeJoin(Paint.Join.MITER);
                } else if ("round".equals(parsedStyle.strokeLineJoin)) {
                    shape.getStyle().setStrokeJoin(Paint.Join.ROUND);
                } else if ("bevel".equals(parsedStyle.strokeLineJoin)) {
                    shape.getStyle().setStrokeJoin(Paint.Join.BEVEL);
                }
            }

            // For a two-point shape, its bounds grow by half the stroke width across the line's
            // long axis. A horizontal line at y=10 with width 4 gets top 8 and bottom 12. A shape
            // with equal width and height is left as is.
            if (parsedStyle.strokeWidth >= 0) {
                // If a line, increase the bounds or it will get cut off
                if ((shape.getPathPoints() != null) && (shape.getPathPoints().size() == 2)) {
                    RectF bounds = shape.getBounds();

                    if (bounds.width() > bounds.height()) {
                        // A negative inset expands the rect on both sides.
                        shape.getBounds().inset(0, -(parsedStyle.strokeWidth / 2f));
                    } else if (bounds.width() < bounds.height()) {
                        shape.getBounds().inset(-(parsedStyle.strokeWidth / 2f), 0);
                    }
                }

                // Width 0 is accepted because the test is >= 0.
                shape.getStyle().setStrokeWidth(parsedStyle.strokeWidth);
            }

            if (parsedStyle.strokeMiterLimit >= 0) {
                shape.getStyle().setStrokeMiter(parsedStyle.strokeMiterLimit);
            }

            if (parsedStyle.strokeOpacity >= 0) {
                shape.getStyle().setStrokeAlpha((int) (parsedStyle.strokeOpacity * 255));
            }
        }

        // Set default values for this drawable
        JStyle defaultShapeStyle = new JStyle();
        // The snapshot copies the style and alpha at this moment, before applyAttributes runs.
        defaultShapeStyle.set(shape.getStyle());
        defaultShapeStyle.setAlpha(shape.getAlpha());
        defaultShapeStyle.setStrokeColor(shape.getStyle().getStrokeColor());
        // Id 0, which only the first shape created in the process receives, gets no registered
        // default.
        if (shape.getId() != 0) {
            DefaultStyleManager.getInstance().setShapeDrawableDefaultStyle(shape.getId(), defaultShapeStyle);
        }
    }
    // endregion

    // region Parser Helpers
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns the text of the current element, or "" when it has none. In both cases the
        // parser ends on the element's end tag, so callers' loops continue correctly.
        String result = "";

        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Advances past the text to the end tag.
            parser.nextTag();
        }

        return result;
    }

    /**
     * Must start on a start tag. Counts nested start and end tags until the matching end tag is
     * consumed, so the whole subtree is skipped.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Depth 1 stands for the element already open; each child start adds one and each end
        // removes one.
        int depth = 1;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Parses the markup into a DOM and writes it back out with two-space indentation. Malformed
     * input throws SAXException here, before any pull parsing starts.
     */
    private String formatXml(String xml) throws TransformerException, ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xml));

        Document doc = db.parse(is);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent amount is set through the Apache XSLT output property understood by the
        // platform transformer.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        Source source = new DOMSource(doc);
        transformer.transform(source, result);

        return result.getWriter().toString();
    }
    // endregion

    // region Parser Objects
    public class ParsedMap {
        /**
         * Worker threads in parseMap add to this list concurrently, and it is re-sorted once they
         * all finish.
         */
        public List<Group> groups = new CopyOnWriteArrayList<>();
        /**
         * Replaced as a whole by each style pass, and read by applyCssStyle for every shape.
         */
        public HashMap<String, CssStyle> styles = new HashMap<>();
    }

    /**
     * One parsed group: the id, plus every shape found at any depth beneath it in document order.
     */
    public class Group {
        public final String id;
        public final List<JShapeDrawable> drawables;
        /**
         * Nothing in this class adds to this list; nested groups are flattened into drawables
         * instead.
         */
        public final List<Group> groups;

        private Group(String id) {
            this.id = id;
            this.drawables = new ArrayList<>();
            this.groups = new ArrayList<>();
        }
    }

    /**
     * Values of one CSS class rule. A null string or a negative number means the rule did not set
     * that property.
     */
    public class CssStyle {
        public String fill;
        /**
         * -1 keeps applyCssStyle from overriding alpha; valid opacities run from 0 to 1.
         */
        public float fillOpacity = -1.0f;
        public String stroke = null;
        public float strokeWidth = -1.0f;
        public float strokeOpacity = -1.0f;
        public String strokeLineJoin = null;
        public int strokeMiterLimit = -1;

        public CssStyle(String fill) {
            this.fill = fill;
        }
    }
    // endregion
}
