/*
 * Models interactive PDF form fields as Widget annotations and writes their dictionary entries in
 * PDF syntax. Each concrete nested class supplies a field type, an option hook and its own entries
 * through writeAcroField. The shared writeAnnotBody calls these in a fixed order after the common
 * entries. writeSubObjects then writes the objects the dictionary refers to. Conversion
 * constructors take an existing AcroField and keep its name, object id and rectangle, and they
 * copy its JavaScript actions.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

/**
 * Concrete subclasses supply getFieldType, addOption and writeAcroField. writeAnnotBody calls
 * getFieldType and writeAcroField inside a fixed sequence of shared writers.
 */
public abstract class AcroField
    extends Annot {

  /**
   * A field with no type-specific output: addOption and writeAcroField do nothing, and
   * getFieldType returns null.
   */
  public static class Fake
      extends AcroField {

    Fake(String name, IndirectObject o, float ll_x, float ll_y, float ur_x,
         float ur_y) {
      super(name, o, ll_x, ll_y, ur_x, ur_y);
    }

    String getFieldType() {
      return null;
    }

    void addOption(String s, boolean selected) {

    }

    void writeAcroField(PDFOutputStream pdf_stream) {

    }
  }

  /**
   * Common base for radio groups, checkboxes and pushbuttons, all of which report the "Btn" field
   * type.
   */
  public abstract static class Button
      extends AcroField {

    Button(String name, IndirectObject o, float ll_x, float ll_y, float ur_x,
           float ur_y) {
      super(name, o, ll_x, ll_y, ur_x, ur_y);
    }

    String getFieldType() {
      return "Btn";
    }

    /**
     * The parent of a set of Radio widgets. Its type stays ACROFIELD_NONE, so writeAnnotBody
     * writes /FT, /Ff and /T for the group rather than for its kids.
     */
    public static class RadioGroup
        extends Button {

      /**
       * Only Radio objects may be stored here, because writeAcroField and writeSubObjects cast
       * every element to Radio. Insertion order becomes the /Kids order.
       */
      public List buttons = new List();

      /**
       * Unlike the Choice, Text and Radio conversions, this one leaves annot_properties uncopied.
       */
      RadioGroup(AcroField source) {
        this(source.name, source.getID(), source.rect[0], source.rect[1],
             source.rect[2], source.rect[3]);
        cloneAdditionalActions(source);
      }

      RadioGroup(String name, IndirectObject o, float ll_x, float ll_y,
                 float ur_x, float ur_y) {
        super(name, o, ll_x, ll_y, ur_x, ur_y);
      }

      void addOption(String s, boolean selected) {

      }

      /**
       * For each kid it scans the appearance streams for the first one that is initially selected
       * and not "Off". The break only leaves the inner loop, so a later kid overwrites an earlier
       * match. For example, if kid A has only "Off" and kid B has "Off" plus "Yes" selected, the
       * output is /V/Yes /DV/Yes. With no match, both keys are omitted.
       */
      void writeAcroField(PDFOutputStream pdf_stream) {
        String selected = null;

        pdf_stream.print(" /Kids [");

        for (Enumeration e = buttons.elements(); e.hasMoreElements(); ) {
          Radio b = (Radio) e.nextElement();
          pdf_stream.print(b.getID().toStringR() + " ");
          for (Enumeration ee = b.appearanceStreams.elements();
               ee.hasMoreElements(); ) {
            AppearanceStream as = (AppearanceStream) ee.nextElement();
            if (as.initiallySelected && !offStateName.equals(as.streamName)) {
              selected = as.streamName;
              break;
            }
          }
        }

        pdf_stream.print("]");

        if (selected != null) {
          pdf_stream.print(" /V/" + selected);
          pdf_stream.print(" /DV/" + selected);
        }
      }

      /**
       * Replaces the base method without calling it, so the Radio kids are written instead of the
       * group's own appearance streams.
       */
      void writeSubObjects(PDFOutputStream pdf_stream) {
        for (Enumeration e = buttons.elements(); e.hasMoreElements(); )
          ( (Radio) e.nextElement()).write(pdf_stream);
      }
    }

    public static class Checkbox
        extends Button {

      /**
       * annot_properties of the source are not carried over here.
       */
      Checkbox(AcroField source) {
        this(source.name, source.getID(), source.rect[0], source.rect[1],
             source.rect[2], source.rect[3]);
        cloneAdditionalActions(source);
      }

      Checkbox(String name, IndirectObject o, float ll_x, float ll_y,
               float ur_x, float ur_y) {
        super(name, o, ll_x, ll_y, ur_x, ur_y);
        type = ACROFIELD_CHECKBOX;
      }

      void addOption(String s, boolean selected) {

      }

      /**
       * Unlike the base writeMKDict, this always writes /MK with a /CA caption, even when no
       * colours are set. Each colour component is printed space-separated inside its array.
       */
      protected void writeMKDict(PDFOutputStream pdf_stream) {
        pdf_stream.print(" /MK<</CA");
        pdf_stream.printStringPDFEncoding(caption);
        if (background_color != null) {
          pdf_stream.print(" /BG[");
          for (int i = 0; i < background_color.length; i++)
            pdf_stream.print(" " + background_color[i]);
          pdf_stream.print("]");
        }
        if (border_color != null) {
          pdf_stream.print(" /BC[");
          for (int i = 0; i < border_color.length; i++)
            pdf_stream.print(" " + border_color[i]);
          pdf_stream.print("]");
        }
        pdf_stream.print(">>");
      }

      /**
       * /AS, /V and /DV all receive the same state name. It is the first appearance stream flagged
       * initiallySelected, or "Off" when none is flagged. For example, streams "Off" and "Yes"
       * (selected) give /AS /Yes /V /Yes /DV /Yes. "/AS /" is printed before the loop, so the
       * chosen name follows it directly.
       */
      void writeAcroField(PDFOutputStream pdf_stream) {

        String initially_selected = offStateName;

        pdf_stream.print(" /AS /");

        for (Enumeration e = appearanceStreams.elements(); e.hasMoreElements(); ) {
          AppearanceStream as = (AppearanceStream) e.nextElement();
          if (as.initiallySelected) {
            initially_selected = as.streamName;
            break;
          }
        }

        pdf_stream.print(initially_selected);

        pdf_stream.print(" /V /" + initially_selected);
        pdf_stream.print(" /DV /" + initially_selected);

      }
    }

    public abstract static class Pushbutton
        extends Button {
      /**
       * Field names for the /Fields array of the action. A null or empty list produces no /Fields
       * entry.
       */
      private final List fields;

      Pushbutton(String name, IndirectObject o, float ll_x, float ll_y,
                 float ur_x, float ur_y, List fields) {
        super(name, o, ll_x, ll_y, ur_x, ur_y);
        this.fields = fields;
      }

      /**
       * Always emits /MK with the caption, like Checkbox, rather than the base version that
       * depends on colours.
       */
      protected void writeMKDict(PDFOutputStream pdf_stream) {
        pdf_stream.print(" /MK<</CA");
        pdf_stream.printStringPDFEncoding(caption);
        if (background_color != null) {
          pdf_stream.print(" /BG[");
          for (int i = 0; i < background_color.length; i++)
            pdf_stream.print(" " + background_color[i]);
          pdf_stream.print("]");
        }
        if (border_color != null) {
          pdf_stream.print(" /BC[");
          for (int i = 0; i < border_color.length; i++)
            pdf_stream.print(" " + border_color[i]);
          pdf_stream.print("]");
        }
        pdf_stream.print(">>");
      }

      void addOption(String s, boolean selected) {

      }

      /**
       * Each name is printed through print_annotation inside one bracketed /Fields array.
       */
      protected void print_fields(PDFOutputStream pdf_stream) {
        if (fields != null && !fields.isEmpty()) {
          pdf_stream.print(" /Fields [");

          for (Enumeration e = fields.elements(); e.hasMoreElements(); )
            pdf_stream.print_annotation( (String) e.nextElement());

          pdf_stream.print("]");
        }

      }

      public static class Reset
          extends Pushbutton {

        Reset(AcroField source, List fields) {
          this(source.name, source.getID(), source.rect[0], source.rect[1],
               source.rect[2], source.rect[3], fields);
          cloneAdditionalActions(source);
        }

        Reset(String name, IndirectObject o, float ll_x, float ll_y, float ur_x,
              float ur_y, List fields) {
          super(name, o, ll_x, ll_y, ur_x, ur_y, fields);
          type = ACROFIELD_RESET;
        }

        /**
         * Writes an /A action dictionary of subtype ResetForm, adding /Fields only when names were
         * given.
         */
        void writeAcroField(PDFOutputStream pdf_stream) {
          pdf_stream.print(" /A <</S /ResetForm");
          print_fields(pdf_stream);
          pdf_stream.print(">>");
        }
      }

      public static class Submit
          extends Pushbutton {
        private final String url;
        /**
         * Accumulated SA_* bits, starting at 0.
         */
        private int action_flags;

        Submit(AcroField source, List fields, String url) {
          this(source.name, source.getID(), source.rect[0], source.rect[1],
               source.rect[2], source.rect[3], fields, url);
          cloneAdditionalActions(source);
        }

        Submit(String name, IndirectObject o, float ll_x, float ll_y, float ur_x,
               float ur_y, List fields, String url) {
          super(name, o, ll_x, ll_y, ur_x, ur_y, fields);
          this.url = url;
          type = ACROFIELD_SUBMIT;
        }

        /**
         * Bits are ORed in, so they can be added but never cleared. For example, SA_INCLUDE then
         * SA_GET_METHOD gives 0x1 | 0x8 = 9.
         */
        void setSubmitActionFlags(int flags) {
          action_flags |= flags;
        }

        /**
         * Writes a SubmitForm action: /F with the URL, optional /Fields, then /Flags as the
         * decimal value of action_flags, such as 9.
         */
        void writeAcroField(PDFOutputStream pdf_stream) {
          pdf_stream.print(" /A <</S /SubmitForm /F ");
          pdf_stream.printStringPDFEncoding(url);
          print_fields(pdf_stream);
          pdf_stream.print(" /Flags " + action_flags);
          pdf_stream.print(">>");
        }
      }
    }
  }

  /**
   * Combo or list box field of type "Ch". Its type code is left at ACROFIELD_NONE by these
   * constructors.
   */
  public static class Choice
      extends AcroField {
    private final boolean multiSelect;
    /**
     * Each entry is a small List built by addOption. car yields the option text, and last yields
     * its Boolean selected flag.
     */
    private List options;
    /**
     * Set once any selected option is added, and never reset. It gates /V, /DV and /I.
     */
    private boolean hasSelected;

    Choice(AcroField source, boolean multiSelect) {
      this(source.name, source.getID(), source.rect[0], source.rect[1],
           source.rect[2], source.rect[3], multiSelect);
      annot_properties = source.annot_properties;
      cloneAdditionalActions(source);
    }

    Choice(String name, IndirectObject o, float ll_x, float ll_y, float ur_x,
           float ur_y, boolean multi_select) {
      super(name, o, ll_x, ll_y, ur_x, ur_y);
      this.multiSelect = multi_select;
      options = new List();
      this.hasSelected = false;
    }

    String getFieldType() {
      return "Ch";
    }

    /**
     * Options keep insertion order, which fixes both the /Opt order and the /I indices.
     */
    void addOption(String s, boolean selected) {
      List o = new List();
      options.snoc(o.append(s).append(new Boolean(selected)));
      if (selected)
        hasSelected = true;
    }

    /**
     * Writes nothing when no option is selected. Multi-select writes a bracketed array of every
     * selected option. Single-select writes only the first selected option, and the once flag
     * suppresses later ones. For example, with a(selected), b, c(selected): multi gives key [a c],
     * single gives key a.
     */
    private void writeValue(String key, PDFOutputStream pdf_stream) {
      boolean once = false;
      if (hasSelected) {
        pdf_stream.print(" " + key);
        pdf_stream.print(multiSelect ? "[" : "");
        for (Enumeration e = options.elements(); e.hasMoreElements(); ) {
          List opt = (List) e.nextElement();
          if ( ( (Boolean) opt.last()).booleanValue()) {
            if (multiSelect || once == false) {
              pdf_stream.print_annotation( (String) opt.car());
            }
            once = true;
          }
        }
        pdf_stream.print(multiSelect ? "]" : "");
      }
    }

    /**
     * /V and /DV are identical, and /Opt lists every option text in order. For multi-select with a
     * selection, /I lists the zero-based positions of the selected options. For example,
     * a(selected), b, c(selected) gives /I [0 2 ].
     */
    void writeAcroField(PDFOutputStream pdf_stream) {
      writeValue("/V", pdf_stream);
      writeValue("/DV", pdf_stream);
      pdf_stream.print(" /Opt[");
      for (Enumeration e = options.elements(); e.hasMoreElements(); )
        pdf_stream.print_annotation(
            (String) ( (List) e.nextElement()).car());
      pdf_stream.print("]");

      if (multiSelect && hasSelected) {
        // The index advances for every option, selected or not, so it matches the position in
        // /Opt.
        int index = 0;
        pdf_stream.print(" /I [");
        for (Enumeration e = options.elements(); e.hasMoreElements(); ) {
          if ( ( (Boolean) ( (List) e.nextElement()).last()).booleanValue()) {
            pdf_stream.print("" + index + " ");
          }
          index++;
        }
        pdf_stream.print("]");
      }
    }
  }

  /**
   * Text field of type "Tx" that carries one fixed string as both value and default value.
   */
  public static class Text
      extends AcroField {
    /**
     * A negative value means no /MaxLen entry is written.
     */
    private final int maxlen;
    private final String text;

    /**
     * The delegated constructor takes the text before the name, unlike the other field
     * constructors.
     */
    Text(AcroField source, String text, int maxlen) {
      this(text, source.name, source.getID(), source.rect[0], source.rect[1],
           source.rect[2], source.rect[3], maxlen);
      annot_properties = source.annot_properties;
      cloneAdditionalActions(source);
    }

    Text(String text, String name, IndirectObject o, float ll_x, float ll_y,
         float ur_x, float ur_y, int maxlen) {
      super(name, o, ll_x, ll_y, ur_x, ur_y);
      this.text = text;
      this.maxlen = maxlen;
      type = ACROFIELD_TEXT;
    }

    String getFieldType() {
      return "Tx";
    }

    void addOption(String s, boolean selected) {

    }

    /**
     * The same text is written as /V and as /DV. /MaxLen appears for any maxlen of 0 or more, so 0
     * is written too.
     */
    void writeAcroField(PDFOutputStream pdf_stream) {
      pdf_stream.print(" /V ");
      pdf_stream.print_annotation(text);
      pdf_stream.print(" /DV ");
      pdf_stream.print_annotation(text);
      if (maxlen > -1)
        pdf_stream.print(" /MaxLen " + maxlen);
    }
  }

  /**
   * A kid widget of a RadioGroup. Its ACROFIELD_RADIO type makes writeAnnotBody skip /FT, /Ff and
   * /T.
   */
  public static class Radio
      extends AcroField {
    /**
     * Must be set before writing, since writeAcroField prints its id as /Parent.
     */
    public Button.RadioGroup parent;

    Radio(AcroField source, Button.RadioGroup parent) {
      this(source.name, source.getID(), source.rect[0], source.rect[1],
           source.rect[2], source.rect[3], parent);
      annot_properties = source.annot_properties;
      cloneAdditionalActions(source);
    }

    Radio(String name, IndirectObject o, float ll_x, float ll_y, float ur_x,
          float ur_y, Button.RadioGroup parent) {
      super(name, o, ll_x, ll_y, ur_x, ur_y);
      this.parent = parent;
      type = ACROFIELD_RADIO;
    }

    protected void writeMKDict(PDFOutputStream pdf_stream) {
      pdf_stream.print(" /MK<</CA");
      pdf_stream.printStringPDFEncoding(caption);
      if (background_color != null) {
        pdf_stream.print(" /BG[");
        for (int i = 0; i < background_color.length; i++)
          pdf_stream.print(" " + background_color[i]);
        pdf_stream.print("]");
      }
      if (border_color != null) {
        pdf_stream.print(" /BC[");
        for (int i = 0; i < border_color.length; i++)
          pdf_stream.print(" " + border_color[i]);
        pdf_stream.print("]");
      }
      pdf_stream.print(">>");
    }

    /**
     * This null never reaches the output, because writeAnnotBody skips /FT for radio widgets.
     */
    String getFieldType() {
      return null;
    }

    void addOption(String s, boolean selected) {
    }

    /**
     * /AS gets the first initially selected stream name, or "Off". Unlike Checkbox, no /V or /DV
     * is written here; the group writes those. /Parent links back to the group's object.
     */
    void writeAcroField(PDFOutputStream pdf_stream) {

      String initially_selected = offStateName;

      pdf_stream.print(" /AS /");

      for (Enumeration e = appearanceStreams.elements(); e.hasMoreElements(); ) {
        AppearanceStream as = (AppearanceStream) e.nextElement();
        if (as.initiallySelected) {
          initially_selected = as.streamName;
          break;
        }
      }

      pdf_stream.print(initially_selected);
      pdf_stream.print(" /Parent " + parent.getID().toStringR());

    }
  }

  /**
   * Signature field of type "Sig" with no type-specific entries.
   */
  public static class Signature
      extends AcroField {
    private final String tooltip;

    /**
     * Converts without a tooltip (null).
     */
    Signature(AcroField s) {
      this(s, null);
    }

    Signature(AcroField s, String tooltip) {
      this(tooltip, s.name, s.getID(), s.rect[0], s.rect[1], s.rect[2],
           s.rect[3]);
      this.annot_properties = s.annot_properties;
      cloneAdditionalActions(s);
    }

    Signature(String tooltip, String name, IndirectObject o, float ll_x,
              float ll_y, float ur_x, float ur_y) {
      super(name, o, ll_x, ll_y, ur_x, ur_y);
      this.tooltip = tooltip;
      type = ACROFIELD_SIGNATURE;
    }

    String getFieldType() {
      return "Sig";
    }

    void addOption(String s, boolean selected) {
    }

    void writeAcroField(PDFOutputStream pdf_stream) {
    }
  }

  /**
   * Written as /T for every field except radio widgets.
   */
  private final String name;
  /**
   * Field-flag bitmask built from the READ_ONLY to COMB constants and written as /Ff.
   */
  private int properties;
  /**
   * -1 until setFieldNo is called.
   */
  private int fieldno = -1;
  /**
   * Maps a font key to the font text placed in /DA. The keys are also looked up in the catalog's
   * acroFormFonts map to build /DR.
   */
  private Hashtable fonts = new Hashtable();
  /**
   * Colour operator strings appended to /DA after the fonts. They are only written when at least
   * one font exists.
   */
  private List colors = new List();

  /**
   * Named appearance streams. They are referenced under /AP /N, written as sub-objects, and their
   * names and initiallySelected flags choose /AS and the button values.
   */
  List appearanceStreams = new List();

  /**
   * Only writeAnnotBody inspects it, to tell radio widgets apart. The Text, Radio, Checkbox,
   * Reset, Submit and Signature constructors set it.
   */
  short type = ACROFIELD_NONE;
  String caption = null;
  float[] current_color = {0.0f};
  /**
   * null omits /BG; otherwise each component is printed as a number.
   */
  float[] background_color = null;
  float[] border_color = null;

  String js_keystroke = null;
  String js_format = null;
  String js_validate = null;
  String js_calculate = null;
  String js_blur = null;
  String js_focus = null;
  String js_mousedown = null;
  String js_mouseup = null;
  String js_mouseenter = null;
  String js_mouseexit = null;

  public static final short ACROFIELD_NONE = 0;
  public static final short ACROFIELD_TEXT = 1;
  public static final short ACROFIELD_RADIO = 2;
  public static final short ACROFIELD_CHECKBOX = 3;
  public static final short ACROFIELD_COMBOBOX = 4;
  public static final short ACROFIELD_LISTBOX = 5;
  public static final short ACROFIELD_RESET = 6;
  public static final short ACROFIELD_SUBMIT = 7;
  public static final short ACROFIELD_SIGNATURE = 8;

  /**
   * Field-flag bits for setProperties. For example, READ_ONLY | REQUIRED = 3, and MULTILINE = 1 <<
   * 12 = 4096.
   */
  static final int READ_ONLY = 0x1;
  static final int REQUIRED = 0x2;
  static final int NO_EXPORT = 0x4;
  static final int MULTILINE = 1 << 12;
  static final int PASSWORD = 1 << 13;
  static final int NO_TOGGLE_TO_OFF = 1 << 14;
  static final int RADIO = 1 << 15;
  static final int PUSHBUTTON = 1 << 16;
  static final int COMBO = 1 << 17;
  static final int EDIT = 1 << 18;
  static final int SORT = 1 << 19;
  static final int FILE_SELECT = 1 << 20;
  static final int MULTI_SELECT = 1 << 21;
  static final int DO_NOT_SPELL_CHECK = 1 << 22;
  static final int DO_NOT_SCROLL = 1 << 23;
  static final int COMB = 1 << 24;

  /**
   * Submit-action bits ORed into Submit.action_flags and written as /Flags.
   */
  static final int SA_INCLUDE = 0x1;
  static final int SA_INCLUDE_NO_VALUE_FIELDS = 0x2;
  static final int SA_EXPORT_FORMAT = 0x4;
  static final int SA_GET_METHOD = 0x8;
  static final int SA_SUBMIT_COORDINATES = 0x10;
  static final int SA_XFDF = 0x20;
  static final int SA_INCLUDE_APPEND_SAVES = 0x40;
  static final int SA_INCLUDE_ANNOTATIONS = 0x80;
  static final int SA_SUBMIT_PDF = 0x100;
  static final int SA_CANONICAL_FORMAT = 0x200;
  static final int SA_EXCL_NON_USER_ANNOTS = 0x400;
  static final int SA_EXCL_F_KEY = 0x800;
  static final int SA_EMBED_FORM = 0x2000;

  /**
   * Format and method codes overlap in value (FDF and POST are 0, HTML and GET are 1), so the
   * lookup key, not the code, tells which kind a code is.
   */
  static final short O_SUBMIT_FORMAT_FDF = 0;
  static final short O_SUBMIT_FORMAT_HTML = 1;
  static final short O_SUBMIT_FORMAT_XFDF = 2;
  static final short O_SUBMIT_FORMAT_PDF = 3;
  static final short O_SUBMIT_METHOD_POST = 0;
  static final short O_SUBMIT_METHOD_GET = 1;

  /**
   * Selectors for setAdditionalAction, one per JavaScript trigger field.
   */
  static final short JS_KEYSTROKE = 0;
  static final short JS_FORMAT = 1;
  static final short JS_VALIDATE = 2;
  static final short JS_CALCULATE = 3;
  static final short JS_BLUR = 4;
  static final short JS_FOCUS = 5;
  static final short JS_MOUSEDOWN = 6;
  static final short JS_MOUSEUP = 7;
  static final short JS_MOUSEENTER = 8;
  static final short JS_MOUSEEXIT = 9;

  /**
   * Maps the names "FDF", "HTML", "XFDF", "PDF", "POST" and "GET" to their codes.
   */
  static final Hashtable submitActions = new Hashtable();

  static {
    submitActions.put("FDF", new Short(O_SUBMIT_FORMAT_FDF));
    submitActions.put("HTML", new Short(O_SUBMIT_FORMAT_HTML));
    submitActions.put("XFDF", new Short(O_SUBMIT_FORMAT_XFDF));
    submitActions.put("PDF", new Short(O_SUBMIT_FORMAT_PDF));
    submitActions.put("POST", new Short(O_SUBMIT_METHOD_POST));
    submitActions.put("GET", new Short(O_SUBMIT_METHOD_GET));
  }

  static final String DEFAULT_SUBMIT_FORMAT = "FDF";
  static final String DEFAULT_SUBMIT_METHOD = "POST";

  /**
   * State name meaning unselected. It is the fallback for /AS and is excluded when RadioGroup
   * picks its value.
   */
  static final String offStateName = "Off";

  static final float[] transparent_color = {0f, 0f, 0f};

  abstract String getFieldType();

  abstract void addOption(String s, boolean selected);

  /**
   * Flags accumulate by OR and cannot be cleared here. For example, READ_ONLY then REQUIRED leaves
   * 3, and passing 0 changes nothing.
   */
  public void setProperties(int properties) {
    this.properties |= properties;
  }

  public int getProperties() {
    return properties;
  }

  /**
   * Border width starts at 0, so write_border_style emits only /W 0 until the width is changed.
   */
  AcroField(String name, IndirectObject o, float ll_x, float ll_y,
            float ur_x, float ur_y) {
    super(o, ll_x, ll_y, ur_x, ur_y);
    this.name = name;
    this.properties = 0;
    this.border_width = 0;
  }

  abstract void writeAcroField(PDFOutputStream pdf_stream);

  public void setFieldNo(int no) {
    fieldno = no;
  }

  public int getFieldNo() {
    return fieldno;
  }

  public String getName() {
    return name;
  }

  /**
   * The first value for a key wins; later calls with the same key are ignored.
   */
  public void addFont(String key, String value) {
    if (!fonts.containsKey(key))
      fonts.put(key, value);
  }

  public void addColor(String color) {
    colors.append(color);
  }

  /**
   * Copies all ten action strings, null ones included, overwriting whatever this field held.
   */
  public void cloneAdditionalActions(AcroField source) {
    js_keystroke = source.js_keystroke;
    js_format = source.js_format;
    js_validate = source.js_validate;
    js_calculate = source.js_calculate;
    js_blur = source.js_blur;
    js_focus = source.js_focus;
    js_mousedown = source.js_mousedown;
    js_mouseup = source.js_mouseup;
    js_mouseenter = source.js_mouseenter;
    js_mouseexit = source.js_mouseexit;
  }

  String getSubType() {
    return "Widget";
  }

  /**
   * Style and dash entries appear only for a non-zero width. Style 0 omits /S, and style 1 also
   * adds a /D array built from border_dash1 and border_dash2.
   */
  void write_border_style(PDFOutputStream pdf_stream) {
    pdf_stream.print(" /BS<<");
    pdf_stream.print("/W " + PDFOutputStream.pdf_float(border_width));
    if (border_width != 0) {
      if (border_style != 0)
        pdf_stream.print("/S /" + border_style_names[border_style]);

      if (border_style == 1)
        pdf_stream.print("/D [" + PDFOutputStream.pdf_float(border_dash1) + " " +
                         PDFOutputStream.pdf_float(border_dash2) + "]");
    }

    pdf_stream.print(">>");
  }

  /**
   * Writes no /AP when there are no streams. A single stream gives /AP <</N ref>>. Several streams
   * give a name-keyed dictionary, for example /AP <</N << /Yes ref /Off ref>> >>.
   */
  private void writeAppearanceStream(PDFOutputStream pdf_stream) {
    if (appearanceStreams.length() > 0) {
      pdf_stream.print(" /AP <</N");

      boolean print_brackets = appearanceStreams.length() > 1;

      if (print_brackets)
        pdf_stream.print(" <<");

      Enumeration e = appearanceStreams.elements();
      while (e.hasMoreElements()) {
        AppearanceStream as = (AppearanceStream) e.nextElement();
        if (print_brackets)
          pdf_stream.print(" /" + as.streamName);
        pdf_stream.print(" " + as.getID().toStringR());
      }

      if (print_brackets)
        pdf_stream.print(">> ");

      pdf_stream.print(">>");
    }
  }

  /**
   * Writes /MK only when a background or border colour is set, and never includes a caption. The
   * button and radio classes override this.
   */
  protected void writeMKDict(PDFOutputStream pdf_stream) {
    if (background_color != null || border_color != null) {
      pdf_stream.print(" /MK<<");
      if (background_color != null) {
        pdf_stream.print("/BG [");
        for (int i = 0; i < background_color.length; i++)
          pdf_stream.print(" " + background_color[i]);
        pdf_stream.print("]");
      }
      if (border_color != null) {
        pdf_stream.print("/BC [");
        for (int i = 0; i < border_color.length; i++)
          pdf_stream.print(" " + border_color[i]);
        pdf_stream.print("]");
      }
      pdf_stream.print(">>");
    }
  }

  /**
   * A null action clears that trigger. Any code other than JS_KEYSTROKE to JS_MOUSEEXIT throws a
   * RuntimeException.
   */
  protected void setAdditionalAction(short code, String action) {
    switch (code) {
      case JS_KEYSTROKE:
        js_keystroke = action;
        break;
      case JS_FORMAT:
        js_format = action;
        break;
      case JS_VALIDATE:
        js_validate = action;
        break;
      case JS_CALCULATE:
        js_calculate = action;
        break;
      case JS_BLUR:
        js_blur = action;
        break;
      case JS_FOCUS:
        js_focus = action;
        break;
      case JS_MOUSEDOWN:
        js_mousedown = action;
        break;
      case JS_MOUSEUP:
        js_mouseup = action;
        break;
      case JS_MOUSEENTER:
        js_mouseenter = action;
        break;
      case JS_MOUSEEXIT:
        js_mouseexit = action;
        break;
      default:
        throw new RuntimeException("unsupported Additional Action:" + code);
    }
  }

  /**
   * /AA is omitted entirely when all ten actions are null. Otherwise each present action becomes a
   * JavaScript action keyed K, F, V, C, Bl, Fo, D, U, E, X, in that fixed order.
   */
  protected void writeAdditionalActions(PDFOutputStream pdf_stream) {
    if (js_keystroke == null &&
        js_format == null &&
        js_validate == null &&
        js_calculate == null &&
        js_blur == null &&
        js_focus == null &&
        js_mousedown == null &&
        js_mouseup == null &&
        js_mouseenter == null &&
        js_mouseexit == null)
      return;

    pdf_stream.print(" /AA<<");

    if (js_keystroke != null) {
      pdf_stream.print("/K <</JS");
      pdf_stream.printStringPDFEncoding(js_keystroke);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_format != null) {
      pdf_stream.print("/F <</JS");
      pdf_stream.printStringPDFEncoding(js_format);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_validate != null) {
      pdf_stream.print("/V <</JS");
      pdf_stream.printStringPDFEncoding(js_validate);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_calculate != null) {
      pdf_stream.print("/C <</JS");
      pdf_stream.printStringPDFEncoding(js_calculate);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_blur != null) {
      pdf_stream.print("/Bl <</JS");
      pdf_stream.printStringPDFEncoding(js_blur);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_focus != null) {
      pdf_stream.print("/Fo <</JS");
      pdf_stream.printStringPDFEncoding(js_focus);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_mousedown != null) {
      pdf_stream.print("/D <</JS");
      pdf_stream.printStringPDFEncoding(js_mousedown);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_mouseup != null) {
      pdf_stream.print("/U <</JS");
      pdf_stream.printStringPDFEncoding(js_mouseup);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_mouseenter != null) {
      pdf_stream.print("/E <</JS");
      pdf_stream.printStringPDFEncoding(js_mouseenter);
      pdf_stream.print("/S/JavaScript>>");
    }

    if (js_mouseexit != null) {
      pdf_stream.print("/X <</JS");
      pdf_stream.printStringPDFEncoding(js_mouseexit);
      pdf_stream.print("/S/JavaScript>>");
    }

    pdf_stream.print(">>");
  }

  /**
   * Writes nothing unless at least one font was added; colours alone produce no /DA. /DA joins the
   * font values and then the colours in one string. /DR holds the catalog's acroFormFonts entry
   * for each font key.
   */
  protected void writeResourceDict(PDFOutputStream pdf_stream) {
    if (!fonts.isEmpty()) {
      pdf_stream.print(" /DA(");
      for (Enumeration e = fonts.elements(); e.hasMoreElements(); )
        pdf_stream.print(" " + (String) e.nextElement());

      for (Enumeration e = colors.elements(); e.hasMoreElements(); )
        pdf_stream.print(" " + (String) e.nextElement());

      pdf_stream.print(")");
      pdf_stream.print(" /DR<</Font<<");

      for (Enumeration e = fonts.keys(); e.hasMoreElements(); )
        pdf_stream.print(" " +
                         pdf_stream.trailer.catalog.acroFormFonts.get(e.
            nextElement()));

      pdf_stream.print(">>>>");
    }
  }

  /**
   * Entries are written in order: type, flags and name (skipped for radio widgets), /MK, /DA and
   * /DR, /AP, subclass entries, then /AA. Each piece starts with its own space, so they join
   * directly.
   */
  void writeAnnotBody(PDFOutputStream pdf_stream) {
    if (type != ACROFIELD_RADIO) {
      pdf_stream.print(" /FT/" + getFieldType());
      pdf_stream.print(" /Ff " + properties);
      pdf_stream.print(" /T");
      pdf_stream.printStringPDFEncoding(name);
    }

    writeMKDict(pdf_stream);
    writeResourceDict(pdf_stream);
    writeAppearanceStream(pdf_stream);
    writeAcroField(pdf_stream);
    writeAdditionalActions(pdf_stream);

  }

  /**
   * Writes each appearance stream that writeAppearanceStream referenced, so those references
   * resolve.
   */
  void writeSubObjects(PDFOutputStream pdf_stream) {
    for (Enumeration e = appearanceStreams.elements(); e.hasMoreElements(); ) {
      AppearanceStream as = (AppearanceStream) e.nextElement();
      as.write(pdf_stream);
    }
  }
}
