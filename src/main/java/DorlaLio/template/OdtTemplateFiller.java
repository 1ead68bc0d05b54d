/*
 * Fills an ODT template whose content.xml and styles.xml come from documentConverter.
 * [[START_x]]…[[END_x]] blocks are repeated for each child row, [COLUMN] placeholders take the
 * row's values, numbered [NAME_n] placeholders take rendered sub-template files from the
 * template's folder, and [IMAGE,width,COLUMN] placeholders become picture frames. Styles and font
 * faces used by sub-template bodies are renamed, gathered in static fields and injected before
 * createDocument builds the result. The static state is shared by all instances and cleared at the
 * start of each fillTemplate, so fills must not overlap.
 */
package DorlaLio.template;

import DorlaLio.DataRow.DataRowGroup;
import DorlaLio.converter.DocumentConverter;
import DorneRel.DorneRel;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A {@link DocumentFiller} specialized on .odt-files
 * 
 * 
 */
public class OdtTemplateFiller extends DorneRel implements DocumentFiller {
  /**
   * Root row; it must be set before fillTemplate, which reads its columns and child rows.
   */
  public DataRowGroup dataRow;
  /**
   * Reads entries of .odt packages and assembles the output; it must be set before fillTemplate.
   */
  public DocumentConverter documentConverter;

  /**
   * Keyed by attribute name plus package file name, or by "image_sit"; each value maps a quoted
   * old style attribute to {quoted new attribute, renamed style element XML}.
   */
  private static HashMap stylesByName = new HashMap();
  /**
   * Font-face elements copied from sub-templates; it may hold duplicates, which injectFontFaces
   * filters out.
   */
  private static Vector fontFaceDecls = new Vector();
  /**
   * Styled body per sub-template file name, so each file is read and its styles renamed only once
   * per fill.
   */
  private static HashMap renderedContent = new HashMap();
  /**
   * Maps each picture name used under Pictures/ to its source file's absolute path; its size also
   * numbers the next image.
   */
  private static HashMap imagePaths = new HashMap();
  /**
   * Source of the PP<n> style names; fillTemplate does not reset it, so the numbering carries on
   * across fills.
   */
  private static int styleCounter = 0;

  /**
   * Handles three forms of the upper-cased name: [NAME] is replaced everywhere, [NAME|suffix]
   * becomes value plus suffix, and [prefix|NAME] becomes prefix plus value, the conditional forms
   * vanishing for an empty value. After one form it calls itself on the result, stopping when
   * nothing changed or when the value contains the name. Any exception returns the input
   * unchanged.
   */
  private String replacePlaceholder(String document, String placeholder, String insertText) {
    try {
      String xmlNameWithoutBrackets = placeholder.toUpperCase().replace("[", "").replace("]", "");
      if (document.contains("[" + xmlNameWithoutBrackets + "]") || document.contains("[" + xmlNameWithoutBrackets + "|") || document.contains("|" + xmlNameWithoutBrackets
          + "]")) {
        // Null and the text NULL in any case both count as empty, so the conditional forms drop
        // out.
        if (insertText == null || insertText.equalsIgnoreCase("NULL")) {
          insertText = "";
        }
        // Newlines become ODF line breaks; the escape that follows touches only &, so these tags
        // survive and values already escaped by escapeValue are not escaped twice.
        Matcher linebreakMatcher = Pattern.compile("\\n").matcher(insertText);
        insertText = linebreakMatcher.replaceAll("<text:line-break/>");
        // escape each & that does not already start an entity (rendered sub-templates come escaped)
        insertText = insertText.replaceAll("&(?!(amp|lt|gt|quot|apos|#x?[0-9a-fA-F]+);)", "&amp;");
        String content = "";
        if (document.contains("[" + xmlNameWithoutBrackets + "]")) {
          content = document.replace("[" + xmlNameWithoutBrackets + "]", insertText);
          // Referenzen auf dynamischen Text werden als Zahl interpretiert, daher ein Abgleich ob es sich um eine Zahl handelt und die Berechnung korrigieren.
          String formulaName = placeholder.replace("[", "(").replace("]", ")");
          // Fields that compute with this column carry a float value of 0; formulaName turns
          // [Total] into (Total), in the placeholder's original case.
          String formula = "text:formula=\"ooow:" + formulaName + "\" office:value-type=\"float\" office:value=\"0\"";
          Matcher integerMatcher = Pattern.compile("^[-+]?\\d+$").matcher(insertText);
          Matcher floatMatcher = Pattern.compile("^[-+]?(\\d+\\.)?+\\d+,\\d{2}$").matcher(insertText);
          // Example: 1.234,56 gives formulaValue 1234.56 and formulaText 1234,56, and the 0,00
          // shown in the field's XML up to </text:variable-set> becomes 1.234,56.
          if (integerMatcher.matches() || floatMatcher.matches()) {
            String formulaValue = insertText.replace(".", "").replace(",", ".");
            String formulaText = insertText.replace(".", "");
            String end = "</text:variable-set>";
            // Each pass rewrites the attribute so it no longer matches formula, which lets the
            // loop end.
            while (content.contains(formula)) {
              int start = content.indexOf(formula);
              int stop = content.indexOf(end, start);
              String oldXml = content.substring(start + formula.length(), stop + end.length());
              String newXml = oldXml.replace("0,00", insertText);
              content = content.replace(formula + oldXml, "text:formula=\"ooow:" + formulaText + "\" office:value-type=\"float\" office:value=\"" + formulaValue + "\"" + newXml);
            }
          }
        } else if (document.contains("[" + xmlNameWithoutBrackets + "|")) {
          // Example: [QTY| pcs] with value 12 becomes "12 pcs"; with an empty value the whole
          // bracket is removed.
          int start = document.indexOf("[" + xmlNameWithoutBrackets + "|");
          String oldXml = document.substring(start, document.indexOf("]", start) + 1);
          String[] splitInfo = oldXml.split("\\|");
          String newXml = "";
          if (!insertText.equals("")) {
            newXml = insertText + splitInfo[1].substring(0, splitInfo[1].length() - 1);
          }
          content = document.replace(oldXml, newXml);
        } else if (document.contains("|" + xmlNameWithoutBrackets + "]")) {
          String end = "|" + xmlNameWithoutBrackets + "]";
          // Walks back from the | to the nearest [, so [Dear |NAME] with value X becomes "Dear X";
          // with no [ before it the index goes negative and the exception path returns the input.
          int stop = document.indexOf(end);
          int start = stop;
          do {
            start--;
          } while (!document.substring(start, stop).startsWith("["));
          String oldXml = document.substring(start, stop + end.length());
          String[] splitInfo = oldXml.split("\\|");
          String newXml = "";
          if (!insertText.equals("")) {
            newXml = splitInfo[0].substring(1) + insertText;
          }
          content = document.replace(oldXml, newXml);
        }
        // the column may stand in other forms too, or in several conditional ones
        return content.equals(document) || insertText.contains(xmlNameWithoutBrackets) ? content : replacePlaceholder(content, placeholder, insertText);
      }
      return document;
    } catch (Exception ex) {
      ex.printStackTrace();
      return document;
    }
  }

  // a column's value as XML text
  private static String escapeValue(String value) {
    // Escapes &, <, > and " for XML text; null stays null, which replacePlaceholder treats as
    // empty.
    return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Repeats the body of the first [[START_key]]…[[END_key]] block once per child row from
   * getDataRows(key). Nested blocks in each copy are expanded with the child row before its
   * columns are filled, so inner placeholders get the grandchild's values. A bare [[START]] marker
   * has no matching end, so the document comes back unchanged.
   */
  private String expandRowBlock(DataRowGroup dataSchemaRow, String document) {
    try {
      int start, stop;
      if ((start = document.indexOf("[[START")) == -1) {
        return document;
      }

      // The key is the text between [[START_ and ]]; an empty key leaves the document as it is.
      String prefix = document.substring(start, document.indexOf("]]", start)).replace("[[START_", "");
      if (prefix.equals("")) {
        return document;
      }

      if ((stop = document.indexOf("[[END_" + prefix + "]]", start)) == -1) {
        return document;
      }
      String oldXml = document.substring(start, stop);
      int correction = 0;
      // Widens the cut to whole <text:p> paragraphs so the marker paragraphs go too; running past
      // the start of the text throws, and the unchanged document is returned.
      while (!oldXml.startsWith("<text:p ")) {
        correction++;
        oldXml = document.substring(start - correction, stop + 7);
      }
      int endCorrection = 0;
      while (!oldXml.endsWith("</text:p>")) {
        endCorrection++;
        oldXml = document.substring(start - correction, stop + 7 + endCorrection);
      }
      // Drops the first paragraph, which holds the start marker, and the last, which holds the end
      // marker, leaving the body to repeat.
      String newXml = oldXml.substring(oldXml.indexOf("</text:p>") + "</text:p>".length());
      newXml = newXml.substring(0, newXml.lastIndexOf("<text:p "));
      String finalXml = "";
      for (DataRowGroup row : dataSchemaRow.getDataRows(prefix)) {
        String currentXml = newXml;
        currentXml = expandRowBlock(row, currentXml);
        HashMap columns = row.getColumns();
        for (Object columnName : columns.keySet()) {
          String columnValue = escapeValue((String) columns.get(columnName));
          currentXml = replacePlaceholder(currentXml, "[" + columnName + "]", columnValue);
        }
        finalXml += currentXml;
      }

      // With no child rows finalXml is empty, and the whole block, markers included, disappears.
      document = document.replace(oldXml, finalXml);

      // Further blocks at the same level are each handled in their own call, all with the same
      // row.
      if ((start = document.indexOf("[[START")) != -1) {
        document = expandRowBlock(dataSchemaRow, document);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return document;
  }

  /**
   * Renames style attributes in a sub-template body using the maps that collectStyles stored for
   * that package; an exception gives an empty string.
   */
  private String applyStyles(String document, String packageName) {
    try {
      String newXml;
      HashMap map;
      newXml = document;
      for (String key : (Set<String>) stylesByName.keySet()) {
        if (key.contains(packageName)) {
          map = (HashMap) stylesByName.get(key);
          for (Object styleName : map.keySet()) {
            newXml = newXml.replace((String) styleName, ((String[]) map.get(styleName))[0]);
          }
        }
      }
      return newXml;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * Renders a sub-template once per row and concatenates the copies, so an empty array gives an
   * empty string. Each row can fill [NAME_n] placeholders from files named after this one plus _n,
   * recursing as deep as such files exist.
   */
  private String renderRows(DataRowGroup[] dataRows, String packageName, String path) {
    try {
      String result = "";
      String content = "";
      String insertText = "";
      String all;

      if (renderedContent.containsKey(packageName)) {
        content = (String) renderedContent.get(packageName);
      } else {
        content = renderContent(packageName, path);
        renderedContent.put(packageName, content);
      }

      for (DataRowGroup dataRow : dataRows) {
        // A fresh copy is appended to everything rendered so far; placeholders in earlier copies
        // that matched a column were replaced in their own pass.
        all = result + content;
        HashMap columns = dataRow.getColumns();
        for (Object columnName : columns.keySet()) {
          String columnValue = escapeValue((String) columns.get(columnName));
          all = replacePlaceholder(all, "[" + columnName + "]", columnValue);
        }
        int rowCounter = 1;
        // For Part_1.odt the placeholders are [PART_1_1], [PART_1_2] and so on, filled from
        // Part_1_1.odt with the row's children under key "1"; the first missing number stops the
        // loop.
        while (all.contains("[" + packageName.replace(".odt", "").toUpperCase() + "_" + rowCounter + "]")) {
          insertText = renderRows(dataRow.getDataRows(String.valueOf(rowCounter)), packageName.replace(".odt", "") + "_" + rowCounter + ".odt", path);
          // The rendered text is whole paragraphs, so the paragraph that holds the placeholder is
          // closed before it and reopened after it.
          all = replacePlaceholder(all, "[" + packageName.replace(".odt", "").toUpperCase() + "_" + rowCounter + "]", "</text:p>" + insertText + "<text:p>");
          rowCounter++;
        }
        all = replaceImages(all, dataRow);
        result = all;
      }
      return result;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * Returns the paragraphs between the [[START]] and [[END]] marker paragraphs of the
   * sub-template's content.xml, with their styles renamed; if either marker is missing, it returns
   * the whole content.xml and collects no styles or fonts.
   */
  private String renderContent(String packageName, String path) {
    try {
      String document = documentConverter.readEntry(new File(path + "/" + packageName), "content.xml");
      String appended;
      int from, stop;

      if ((from = document.indexOf("[[START]]")) == -1) {
        return document;
      }
      if ((stop = document.indexOf("[[END]]", from)) == -1) {
        return document;
      }
      appended = document.substring(from, stop);
      int correction = 0;
      while (!appended.startsWith("<text:p ")) {
        correction++;
        appended = document.substring(from - correction, stop + 7);
      }
      int endCorrection = 0;
      while (!appended.endsWith("</text:p>")) {
        endCorrection++;
        appended = document.substring(from - correction, stop + 7 + endCorrection);
      }
      appended = appended.substring(appended.indexOf("</text:p>") + "</text:p>".length());
      appended = appended.substring(0, appended.lastIndexOf("<text:p "));
      // Collection must precede applyStyles, which renames only from the entries stored here;
      // references are searched in the body, definitions in the full document.
      collectStyles("text:style-name=", document, appended, packageName);
      collectStyles("table:style-name=", document, appended, packageName);
      collectFontFaces(document, packageName);
      return applyStyles(appended, packageName);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * Copies each self-closing <style:font-face …/> inside <office:font-face-decls>; without that
   * section the substring throws and nothing is added.
   */
  private void collectFontFaces(String document, String packageName) {
    try {
      int start, stop;
      String decls, oldXml;
      String from = "<office:font-face-decls>";
      String to = "</office:font-face-decls>";
      decls = document.substring(document.indexOf(from) + from.length(), document.indexOf(to));
      from = "<style:font-face";
      to = "/>";
      while (decls.contains(from)) {
        start = decls.indexOf(from);
        stop = decls.indexOf(to) + to.length();
        oldXml = decls.substring(start, stop);
        fontFaceDecls.add(oldXml);
        decls = decls.substring(stop);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * name is an attribute prefix such as text:style-name=, xml the full content.xml and document
   * the body. Each referenced style defined as a <style:style> in xml is copied under a new PP<n>
   * name and stored under name plus packageName, replacing any earlier map with that key.
   */
  private void collectStyles(String name, String xml, String document, String packageName) {
    try {
      int from, stop;
      HashMap tempStyles;
      String end, oldXml, newXml;
      from = 0;
      Vector styleNames = new Vector();
      // Takes the quoted value after each attribute occurrence, so a name used twice is listed
      // twice.
      while (document.indexOf(name, from) != -1) {
        stop = document.indexOf(name, from);
        from = stop + 1;
        styleNames.add(document.substring(stop + name.length() + 1, document.indexOf("\"", stop + name.length() + 1)));
      }
      tempStyles = new HashMap();
      from = 0;
      String initSearch = "<style:style style:name=";
      // Ends when every listed name is matched or no <style:style> is left; a name with no such
      // element gets no mapping and keeps its old name.
      while (xml.indexOf(initSearch, from) != -1 && styleNames.size() > 0) {
        stop = xml.indexOf(initSearch, from);
        from = stop + 1;
        String styleName = xml.substring(stop + initSearch.length() + 1, xml.indexOf("\"", stop + initSearch.length() + 1));
        oldXml = "";
        if (styleNames.contains(styleName)) {
          end = "</style:style>";
          oldXml = xml.substring(stop, xml.indexOf(end, stop) + end.length());
          styleNames.remove(styleName);
          // Example: with styleCounter at 4, P1 becomes PP5, stored as text:style-name="P1" mapped
          // to text:style-name="PP5", which keeps styles of different sub-templates apart in one
          // document.
          String newName = "PP" + (++styleCounter);
          newXml = oldXml.replace("<style:style style:name=\"" + styleName + "\"", "<style:style style:name=\"" + newName + "\"");
          if (!tempStyles.containsKey(name + "\"" + styleName + "\""))
            tempStyles.put(name + "\"" + styleName + "\"", new String[]{name + "\"" + newName + "\"", newXml});
        }
      }
      stylesByName.put(name + packageName, tempStyles);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Inserts every collected style element, the image style included, right after
   * <office:automatic-styles>, first opening up a self-closing tag to get that spot; an exception
   * returns the input.
   */
  private String injectAutomaticStyles(String document) {
    try {
      String from, to;
      int start;
      String oldXml, newXml;
      String addon;
      HashMap records;

      from = "<office:automatic-styles>";
      to = "</office:automatic-styles>";
      String emptyStyle = "<office:automatic-styles/>";
      if (document.indexOf(emptyStyle) != -1) {
        document = document.replace(emptyStyle, from + to);
      }
      start = document.indexOf(from) + from.length();
      oldXml = document.substring(0, start);
      newXml = document.substring(start);
      addon = "";
      for (Object key : stylesByName.keySet()) {
        records = (HashMap) stylesByName.get(key);
        for (Object styleName : records.keySet()) {
          String styleValue = ((String[]) records.get(styleName))[1];
          addon += styleValue;
        }
      }
      return oldXml + addon + newXml;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return document;
  }

  /**
   * Appends each collected font face that is not already present verbatim at the end of
   * <office:font-face-decls>; a document without that section comes back unchanged.
   */
  private String injectFontFaces(String document) {
    try {
      int start, stop;
      String decls, oldXml, newXml;
      String from = "<office:font-face-decls>";
      String to = "</office:font-face-decls>";
      start = document.indexOf(from) + from.length();
      stop = document.indexOf(to);
      decls = document.substring(start, stop);
      for (String fontFaceDecl : (Vector<String>) fontFaceDecls) {
        // Each added element becomes part of decls, so duplicates in the collected list are added
        // only once.
        if (!decls.contains(fontFaceDecl))
          decls += fontFaceDecl;
      }
      oldXml = document.substring(0, start);
      newXml = document.substring(stop);
      document = oldXml + decls + newXml;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return document;
  }

  /**
   * Turns each [IMAGE,width,COLUMN] placeholder into a draw:frame of the given width in cm whose
   * height follows the picture's aspect ratio, and records the picture under a numbered name. A
   * missing or unreadable file leaves a text notice instead. Each pass replaces the first
   * placeholder left.
   */
  private String replaceImages(String document, DataRowGroup dataRow) {
    try {
      int start, stop;
      String from, to, oldXml, newXml;
      String[] info;
      String imgName;
      String imgPath="";
      String imageStyleName;
      String imgSize;
      double imgWidthPixels;
      String[] styleInfos;
      
      if(!document.contains("[IMAGE,"))
        return document;
      // fixed style name for all images
      imageStyleName = "image_sit";
      // add fixed style declaration
      styleInfos = new String[] { "", "<style:style style:name=\"image_sit\" style:family=\"graphic\" style:parent-style-name=\"Graphics\"><style:graphic-properties style:vertical-pos=\"top\" style:vertical-rel=\"paragraph\" style:horizontal-pos=\"center\" style:horizontal-rel=\"paragraph\" style:mirror=\"none\" fo:clip=\"rect(0cm, 0cm, 0cm, 0cm)\" draw:luminance=\"0%\" draw:contrast=\"0%\" draw:red=\"0%\" draw:green=\"0%\" draw:blue=\"0%\" draw:gamma=\"100%\" draw:color-inversion=\"false\" draw:image-opacity=\"100%\" draw:color-mode=\"standard\"/></style:style>" };
      HashMap tmp = new HashMap();
      tmp.put("image_sit", styleInfos);
      // Registered here so injectAutomaticStyles writes the frame style; fillTemplate runs this
      // method before that injection.
      stylesByName.put(imageStyleName, tmp);
      // declare content replacemnet constants
      from = "<draw:frame draw:style-name=\"image_sit\" draw:name=\"Grafik1\" text:anchor-type=\"paragraph\" svg:width=\"";
      to = "cm\" svg:height=\"";
      String frameTagEnd = "cm\" draw:z-index=\"0\">";
      newXml = "<draw:image xlink:href=\"Pictures/";
      String end = "\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"/></draw:frame>";
      // numbered on from the images of earlier rows, whose files may have the same names
      int imageCounter = imagePaths.size() + 1;
      // block replacement for every occuring image in this iteration
      while (document.contains("[IMAGE,")) {
        start = document.indexOf("[IMAGE,");
        stop = document.indexOf("]", start);
        // define the source string, which is to cut out of the document
        oldXml = document.substring(start, stop + 1);
        // replacePlaceholder looks for the placeholder in capitals
        document = document.replace(oldXml, oldXml.toUpperCase());
        // information is suposed to be available within the given 'oldXml'
        // separate them
        info = oldXml.split(",");
        // [0] = command name (not necessary)
        // [1] = image width (in cm)
        // [2] = column name
        String imgWidthCm = info[1];
        // The column name keeps the placeholder's original case and must equal a column key
        // exactly; with no match the path stays empty, which is not a file.
        imgName = info[2].replace("]", "");
        imgPath = "";
        // extract the real image path from the column with the given name
        HashMap columns = dataRow.getColumns();
        for (Object columnName : columns.keySet()) {
          if (columnName.equals(imgName)) {
            imgPath = (String) columns.get(columnName);
            break;
          }
        }
        File imgFile = new File(imgPath);
        if (!imgFile.isFile()) {
          // no such file: put a notice in place of the placeholder
          document = replacePlaceholder(document, oldXml, "IMAGE NOT FOUND");
        } else {
          // treat the image-file to extract the image information required to calculate the image height
          BufferedImage img = null;
          // ImageIO.read returns null when no reader accepts the file; requireNonNull turns that
          // into an exception like a read error, so both cases get the notice.
          try {
            // could it be a real image?
            img = Objects.requireNonNull(ImageIO.read(imgFile));
          } catch (Exception ex) {
            // unreadable image: put a notice in place of the placeholder
            document = replacePlaceholder(document, oldXml, "NO VALID IMAGE FILE GIVEN");
            continue;
          }
          // extract image width
          imgWidthPixels = img.getWidth();
          // calculate target-width in pixels (2.54 converts inches to cm)
          double targetWidthPixels = Math.round(Double.parseDouble(imgWidthCm) * (Toolkit.getDefaultToolkit().getScreenResolution() / 2.54));
          // factor to magnify current image width to target width in pixels
          double magnificationFactor = targetWidthPixels / imgWidthPixels;
          // calculate image height (multiply current height with factor of (in pixels) current width divided by target-width)
          // convert back to cm (2.54 converts inches to cm)
          imgSize = String.valueOf(Math.round(img.getHeight() * magnificationFactor) / (Toolkit.getDefaultToolkit().getScreenResolution() / 2.54));
          // Example at 96 dpi (37.795 px per cm), width 5 and a 400×300 picture: target 189 px,
          // factor 0.4725, height 142 px, 3.757084… cm, cut to 3.7570.
          if (imgSize.length() > 6)
            imgSize = imgSize.substring(0, 6);
          // The counter prefix keeps same-named files from different rows or folders apart under
          // Pictures/.
          String targetName = "image_" + imageCounter + "_" + imgFile.getName();
          document = replacePlaceholder(document, oldXml, from + imgWidthCm + to + imgSize + frameTagEnd + newXml + targetName + end);
          imagePaths.put(targetName, imgFile.getAbsolutePath());
          imageCounter++;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return document;
  }

  /**
   * With higherQuality it halves each side step by step from the source size, never going below
   * the target and redrawing each time; otherwise it draws once at the target size. Example:
   * 800×600 to 100×100 goes 400×300, 200×150, 100×100. The do-while always redraws at least once,
   * so the result is TYPE_INT_RGB and any alpha is dropped.
   */
  private BufferedImage scaleImage(BufferedImage img, int targetWidth, int targetHeight, Object hint, boolean higherQuality) {
    int type = BufferedImage.TYPE_INT_RGB;
    BufferedImage ret = img;
    int w, h;
    if (higherQuality) {
      w = img.getWidth();
      h = img.getHeight();
    } else {
      w = targetWidth;
      h = targetHeight;
    }
    do {
      if (higherQuality && w > targetWidth) {
        w /= 2;
        if (w < targetWidth) {
          w = targetWidth;
        }
      }
      if (higherQuality && h > targetHeight) {
        h /= 2;
        if (h < targetHeight) {
          h = targetHeight;
        }
      }
      BufferedImage scratchImage = new BufferedImage(w, h, type);
      Graphics2D g2 = scratchImage.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
      g2.drawImage(ret, 0, 0, w, h, null);
      g2.dispose();
      ret = scratchImage;
    } while (w != targetWidth || h != targetHeight);
    return ret;
  }

  /**
   * Blocks are expanded first, so their placeholders get child-row values before the root row's
   * columns fill the rest; root columns go into both content.xml and styles.xml.
   */
  @Override
  public File fillTemplate(File template) {
    // Static variable reset
    imagePaths.clear();
    renderedContent.clear();
    stylesByName.clear();
    fontFaceDecls.clear();
    String content, styles, all;
    content = documentConverter.readEntry(template, "content.xml");
    styles = documentConverter.readEntry(template, "styles.xml");
    // Empty content.xml means there is nothing to fill, and null is returned.
    if (content.equals("")) {
      return null;
    }

    content = expandRowBlock(dataRow, content);
    HashMap columns = dataRow.getColumns();
    for (Object columnName : columns.keySet()) {
      String columnValue = escapeValue((String) columns.get(columnName));
      content = replacePlaceholder(content, "[" + columnName + "]", columnValue);
      styles = replacePlaceholder(styles, "[" + columnName + "]", columnValue);
    }

    int rowCounter = 1;
    // For Letter.odt it looks for [LETTER_1], [LETTER_2] and so on, rendering Letter_1.odt,
    // Letter_2.odt from the same folder with child rows under keys "1", "2"; the first missing
    // number ends the loop.
    while (content.contains("[" + template.getName().replace(".odt", "").toUpperCase() + "_" + rowCounter + "]")) {
      all = renderRows(dataRow.getDataRows(String.valueOf(rowCounter)), template.getName().replace(".odt", "") + "_" + rowCounter + ".odt", template.getParent());
      content = replacePlaceholder(content, "[" + template.getName().replace(".odt", "").toUpperCase() + "_" + rowCounter + "]", "</text:p>" + all + "<text:p>");
      rowCounter++;
    }

    // Images go first because replaceImages registers the frame style that injectAutomaticStyles
    // then writes, along with the sub-template styles and fonts gathered above.
    content = injectFontFaces(injectAutomaticStyles(replaceImages(content, dataRow)));
    return documentConverter.createDocument(styles, content, template, imagePaths);
  }

}
