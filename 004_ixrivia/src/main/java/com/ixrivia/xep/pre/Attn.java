/*
 * Builds and holds the registry of FO properties, in which each property is one instance of a
 * parser subclass that carries its name, initial value, inheritance flag and processing turn.
 * init() runs the group builders from writingMode() to margins() in a fixed order. Each builder
 * registers through add(), which files the instance in the name table and, by reflection, in the
 * matching static $ field. After the build, init() checks by reflection that every $ field was
 * filled. Lookups go through byName() for names from a document and oldName() for names the
 * program uses; both find nothing until init() has run, and the $ fields stay null until then.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.pre.att.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * An FO property: its name, its initial value, whether it is inherited, the turn in which the
 * parser processes it on an element, and the parser of its values (the subclasses in pre.att).
 * There is exactly one instance per name, so instances are compared by identity; the table of all
 * of them is built by {@link #init} and each one is also held by the static field named after it,
 * with '-', '.' and ':' turned into '_' ("keep-together.within-column" is
 * <code>$keep_together_within_column</code>).
 */
public abstract class Attn {

    /**
     * The key under which add() files the instance and the source of the static field name it
     * derives, so it is fixed at construction.
     */
    public final String name;

    /** The initial value, returned when an element neither specifies nor inherits the property. */
    public Attr defaultValue = null;

    /**
     * The turn in which the property is processed on an element (AttributeSieve); -1 for internal
     * properties that no document may set.
     */
    public int turn = -1;

    /** Whether the value passes from an element to its children. */
    public boolean inherited = false;

    /**
     * turn and inherited keep -1 and false here; add() overwrites both when the instance is
     * registered.
     */
    protected Attn(String name) {
        this.name = name;
    }

    /** Parses the value and records the resulting values in the context. */
    public abstract void process(String value, ParserContext pc) throws ParserException;

    /**
     * Messages that print an Attn therefore show only the property name, such as "font-size".
     */
    public String toString() {
        return name;
    }

    /**
     * The properties that attribute lists hold and the shorthands that the parsers call by field;
     * set by {@link #init}.
     */
    public static Attn $absolute_position, $alignment_adjust, $alignment_baseline,
        $background_attachment, $background_color, $background_content_type, $background_image,
        $background_position, $background_position_horizontal, $background_position_vertical,
        $background_repeat, $baseline_shift, $blank_or_not_blank,
        $block_progression_dimension_maximum, $block_progression_dimension_minimum,
        $block_progression_dimension_optimum, $border_after_color, $border_after_style,
        $border_after_width_collapsed, $border_after_width_conditionality,
        $border_after_width_length, $border_before_color, $border_before_style,
        $border_before_width_collapsed, $border_before_width_conditionality,
        $border_before_width_length, $border_end_color, $border_end_style,
        $border_end_width_conditionality, $border_end_width_length,
        $border_separation_block_progression_direction,
        $border_separation_inline_progression_direction, $border_start_color, $border_start_style,
        $border_start_width_conditionality, $border_start_width_length, $bottom, $break_after,
        $break_before, $caption_side, $change_bar_class, $change_bar_color, $change_bar_offset,
        $change_bar_placement, $change_bar_style, $change_bar_width, $clear, $color, $column_count,
        $column_gap, $column_number, $column_width_fixed, $column_width_proportional,
        $content_height, $content_type, $content_width, $country, $direction, $display_align,
        $document_content_type, $dominant_baseline, $end_indent, $ends_row, $extent,
        $external_destination, $float, $flow_name, $font_family, $font_size, $font_size_adjust,
        $font_stretch, $font_style, $font_variant, $font_weight, $footnote_column_count,
        $footnote_column_gap, $force_page_count, $format, $grouping_separator, $grouping_size,
        $hyphenate, $hyphenation_character, $hyphenation_push_character_count,
        $hyphenation_remain_character_count, $id, $image_base_url, $initial_destination,
        $initial_page_number, $inline_progression_dimension_maximum,
        $inline_progression_dimension_minimum, $inline_progression_dimension_optimum,
        $internal_destination, $intrusion_displace, $justify_columns, $keep_together_within_column,
        $keep_together_within_line, $keep_together_within_page, $keep_with_next_within_column,
        $keep_with_next_within_line, $keep_with_next_within_page, $keep_with_previous_within_column,
        $keep_with_previous_within_line, $keep_with_previous_within_page, $key, $language,
        $last_line_end_indent, $leader_dot, $leader_length_maximum, $leader_length_minimum,
        $leader_length_optimum, $leader_pattern, $leader_pattern_width, $left,
        $letter_spacing_maximum, $letter_spacing_minimum, $letter_spacing_optimum, $line_height,
        $line_height_maximum, $line_height_minimum, $line_height_optimum, $linefeed_treatment,
        $link_back, $list_separator, $margin_after, $margin_before, $margin_end, $margin_start,
        $marker_class_name, $master_name, $master_reference, $maximum_repeats,
        $merge_subsequent_page_numbers, $name, $number_columns_repeated, $number_columns_spanned,
        $number_rows_spanned, $odd_or_even, $orphans, $overflow, $padding_after_conditionality,
        $padding_after_length, $padding_before_conditionality, $padding_before_length,
        $padding_end_conditionality, $padding_end_length, $padding_start_conditionality,
        $padding_start_length, $page_height, $page_position, $page_width, $precedence,
        $provisional_distance_between_starts, $provisional_label_separation, $range_separator,
        $ref_id, $ref_key, $reference_orientation, $region_name, $relative_align,
        $relative_position, $retrieve_boundary, $retrieve_class_name, $retrieve_position, $right,
        $rule_style, $rule_thickness, $scaling, $show_destination, $space_after_conditionality,
        $space_after_maximum, $space_after_minimum, $space_after_optimum, $space_after_precedence,
        $space_before_conditionality, $space_before_maximum, $space_before_minimum,
        $space_before_optimum, $space_before_precedence, $space_end_conditionality,
        $space_end_maximum, $space_end_minimum, $space_end_optimum, $space_end_precedence,
        $space_start_conditionality, $space_start_maximum, $space_start_minimum,
        $space_start_optimum, $space_start_precedence, $span, $src, $start_indent, $starting_state,
        $starts_row, $table_display_header_before, $table_layout, $table_omit_footer_at_break,
        $table_omit_header_at_break, $table_omit_initial_header, $TEXT, $text_align,
        $text_align_last, $text_altitude, $text_decoration, $text_depth, $text_indent,
        $text_transform, $top, $value, $white_space_collapse, $white_space_treatment, $widows,
        $word_spacing_maximum, $word_spacing_minimum, $word_spacing_optimum, $wrap_option,
        $writing_mode, $xpath, $z_index;

    /**
     * Maps each property name to its one instance; add() is the only writer, and init() empties it
     * before building.
     */
    private static final Hashtable table = new Hashtable();

    /**
     * Set only after both the build and the field check succeed, so an init() that threw leaves it
     * false and a later call builds again.
     */
    private static boolean initialized = false;

    /** Returns the property of that name; an unknown name is an error of the document. */
    public static Attn byName(String name) throws ParserException {
        // The same table serves oldName(); only the exception differs, and ParserException here
        // reports a wrong name in the document being parsed.
        Attn a = (Attn) table.get(name);
        if (a == null)
            throw new ParserException("Unrecognized attribute name: " + name);
        return a;
    }

    /** Returns the property of a name the program itself uses; an unknown one is a fault. */
    public static Attn oldName(String name) {
        // Used for names written into the program itself, so a miss is raised as an unchecked
        // InternalException instead of a parse error.
        Attn a = (Attn) table.get(name);
        if (a == null)
            throw new InternalException("no attribute named '" + name + "'");
        return a;
    }

    // Turns, in the order the parser takes them. Writing mode, font size and color come first,
    // since the sides, the em lengths and the border colors of the other properties depend on
    // them. Shorthands come before their parts, so that a part given as well overrides them (the
    // four-side border shorthands before the one-side ones, height and width before their minima
    // and maxima), and absolute sides before relative ones, so that the relative property wins.
    // Margins come last: a margin yields to an indent or space specified on the same element
    // (MarginSide).
    private static final int MODE = 0, FONT = 1, FONT_SIZE = 2, COLOR = 3, SHORTHAND = 4,
        FOUR_SIDES = 5, SIDES = 6, ABSOLUTE = 7, MIN_MAX = 8, COMPOUND = 9, PLAIN = 10,
        MARGINS = 11, MARGIN_SIDE = 12, MARGIN = 13, INTERNAL = -1;

    /**
     * Readable values for the inherited argument of the builders below; NO means the value does
     * not pass to children.
     */
    private static final boolean INH = true, NO = false;

    /**
     * Type masks handed to Typed; LP ORs LENGTH and PERCENTAGE so a property takes either, and
     * masks such as LP | Typed.STRING for the indents are built the same way.
     */
    private static final int LEN = Typed.LENGTH, LP = Typed.LENGTH | Typed.PERCENTAGE,
        INT = Typed.INTEGER, REAL = Typed.REALNUMBER;

    /**
     * Keyword list that lets "auto" stand beside typed values, as for glyph-orientation-vertical,
     * the absolute offsets and treat-as-word-space.
     */
    private static final String[] AUTO = { "auto" };
    /**
     * Shared by the four border-*-style properties and by change-bar-style.
     */
    private static final String[] BORDER_STYLES = { "none", "hidden", "dotted", "dashed", "solid",
        "double", "groove", "ridge", "inset", "outset" };
    /**
     * Keywords of every .conditionality component, for spaces, border widths and paddings.
     */
    private static final String[] CONDITIONALITY = { "discard", "retain" };
    /**
     * The order matters: margins() pairs these by index with its indents array, so margin-before
     * goes with space-before.optimum and margin-end with end-indent.
     */
    private static final String[] SIDES_REL = { "before", "after", "start", "end" };
    /**
     * Must match SIDE_CODES index by index, since absoluteSides() and caption-side pair
     * SIDES_ABS[i] with SIDE_CODES[i].
     */
    private static final String[] SIDES_ABS = { "top", "bottom", "left", "right" };
    /** The relative sides by their codes in WritingMode. */
    private static final String[] RELATIVE = { "start", "end", "before", "after" };
    /**
     * Codes of top, bottom, left and right in WritingMode, in SIDES_ABS order; caption-side
     * indexes pc.activeMode.sides with them.
     */
    private static final int[] SIDE_CODES = { WritingMode.TOP, WritingMode.BOTTOM, WritingMode.LEFT,
        WritingMode.RIGHT };

    /**
     * Builds the table once; components are registered before the shorthands and aliases whose
     * constructors look them up.
     */
    public static synchronized void init() {
        // Repeated calls return at once; the method is synchronized, so two threads cannot build
        // the table together.
        if (initialized)
            return;
        // Clears entries left by an earlier attempt that threw before initialized was set.
        table.clear();
        // Group order counts: margins() runs after spaces(), which registers the space and indent
        // components that its MarginSide entries are given by name.
        try {
            writingMode();
            fonts();
            borders();
            spaces();
            dimensions();
            text();
            pagination();
            tables();
            others();
            margins();
        } catch (ParserException e) {
            // A ParserException here comes from the program's own table, such as an initial value
            // its parser rejects, so it is raised as an internal error and not as a document
            // error.
            throw new InternalException("bad attribute table: " + e.getMessage());
        }
        // Collects the name of each $ field still null, each preceded by a space, so the message
        // lists all of them at once.
        StringBuffer missing = new StringBuffer();
        // getDeclaredFields also returns the private and instance fields of Attn; the name test
        // below selects the $ ones.
        Field[] fields = Attn.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                // The name test comes first, so get(null), which needs a static field, is reached
                // only for $ fields, all of which are declared static; for example,
                // $keep_together_within_column is null here unless keep("keep-together") ran.
                if (fields[i].getName().startsWith("$") && fields[i].get(null) == null)
                    missing.append(' ').append(fields[i].getName());
            } catch (IllegalAccessException e) {
                throw new InternalException(e.toString());
            }
        }
        // A $ field with no matching add() call stays null and stops init() here, with initialized
        // still false.
        if (missing.length() > 0)
            throw new InternalException("attributes missing from the table:" + missing);
        // Reached only when every $ field holds an instance.
        initialized = true;
    }

    /** Registers a property and sets the static field named after it, if there is one. */
    private static Attn add(Attn a, int turn, boolean inherited) {
        // Overwrites the constructor defaults, so the builder's turn and inheritance are what the
        // parser sees.
        a.turn = turn;
        a.inherited = inherited;
        // Filed under the exact name, dots and colons included, which is the form byName()
        // expects.
        table.put(a.name, a);
        // "border-before-width.length" gives "$border_before_width_length", and "xml:lang" gives
        // "$xml_lang", which is not declared and so takes the NoSuchFieldException branch.
        String field = "$" + a.name.replace('-', '_').replace('.', '_').replace(':', '_');
        try {
            // getDeclaredField looks only at fields declared in Attn itself, not in its
            // subclasses.
            Field f = Attn.class.getDeclaredField(field);
            // Only static fields are set, so set(null, a) never meets an instance field.
            if (Modifier.isStatic(f.getModifiers()))
                f.set(null, a);
        } catch (NoSuchFieldException e) {
            // a property that the program never names
        } catch (IllegalAccessException e) {
            // All $ fields are public, so this is not expected; it is rethrown as unchecked so
            // that init() stops.
            throw new InternalException(e.toString());
        }
        // Returned so that callers can chain it into aliases() or cast it back, as dimensions()
        // does with ProgressionDimension.
        return a;
    }

    /**
     * Without keywords: the value must be of one of the types in the mask.
     */
    private static Attn typed(String name, String def, int types, int turn, boolean inherited)
        throws ParserException {
        return add(new Typed(name, def, types), turn, inherited);
    }

    /**
     * A null kws falls back to the keyword-less constructor; space() passes null for the space-*
     * and line-height parts.
     */
    private static Attn typed(String name, String def, int types, String[] kws, int turn,
        boolean inherited) throws ParserException {
        return add(kws == null ? new Typed(name, def, types) : new Typed(name, def, types, kws),
            turn, inherited);
    }

    /**
     * The value must be one of kws; def is the initial value.
     */
    private static Attn enumerated(String name, String def, String[] kws, int turn,
        boolean inherited) throws ParserException {
        return add(new Enumerated(name, def, kws), turn, inherited);
    }

    /**
     * Registers a Bool with only its initial value; treat-as-word-space needs the "auto" keyword
     * and builds its Bool directly.
     */
    private static Attn bool(String name, String def, int turn, boolean inherited)
        throws ParserException {
        return add(new Bool(name, def), turn, inherited);
    }

    /**
     * A null def uses the one-argument constructor, as for id, flow-name and master-name, which
     * have no initial value here.
     */
    private static Attn literal(String name, String def, int turn, boolean inherited)
        throws ParserException {
        return add(def == null ? new Literal(name) : new Literal(name, def), turn, inherited);
    }

    /** Adds aliases, given as pairs of value and replacement; an initial value follows. */
    private static void aliases(Attn a, String[] pairs) throws ParserException {
        // pairs must have an even length, or pairs[i + 1] runs past the end; a must be a Parsed,
        // or the cast throws. For font-weight, "bold" gets the replacement "700".
        for (int i = 0; i < pairs.length; i += 2)
            ((Parsed) a).addAlias(pairs[i], pairs[i + 1]);
    }

    /**
     * A property of type space: .minimum, .optimum, .maximum, .precedence and .conditionality
     * (line-height's lengths are LineHeight, the others Typed).
     */
    private static void space(String name, String def, int types, String[] kws, String precedence,
        String conditionality, boolean inherited) throws ParserException {
        // line-height parts use LineHeight and ignore types and kws; the other spaces use typed()
        // with them.
        String[] parts = { ".minimum", ".optimum", ".maximum" };
        for (int i = 0; i < parts.length; i++) {
            if (name.equals("line-height"))
                add(new LineHeight(name + parts[i], def), PLAIN, inherited);
            else
                typed(name + parts[i], def, types, kws, PLAIN, inherited);
        }
        // Precedence is an integer or "force"; for example, space-before passes "0" and
        // line-height passes "force" as the initial value.
        typed(name + ".precedence", precedence, INT, new String[] { "force" }, PLAIN, inherited);
        enumerated(name + ".conditionality", conditionality, CONDITIONALITY,
            PLAIN, inherited);
        // The compound is registered at turn COMPOUND (9), before its PLAIN (10) parts, so a part
        // given on the same element is processed after it; for example, space-before.minimum="4pt"
        // is processed after space-before="6pt".
        add(new MinOptMax(name), COMPOUND, inherited);
    }

    /** A keep: .within-line, .within-column and .within-page. */
    private static void keep(String name, boolean inherited) throws ParserException {
        // Each keep component is an integer or one of these words, with "auto" as its initial
        // value.
        String[] kws = { "auto", "always" };
        typed(name + ".within-line", "auto", INT, kws, PLAIN, inherited);
        typed(name + ".within-column", "auto", INT, kws, PLAIN, inherited);
        typed(name + ".within-page", "auto", INT, kws, PLAIN, inherited);
        add(new KeepSpec(name), COMPOUND, inherited);
    }

    /** The four absolute sides of the pattern, each an alias of a relative one. */
    private static void absoluteSides(String pattern, String relative, int turn)
        throws ParserException {
        // The pattern must contain '*', or substring(0, -1) throws; for "border-*-width", the loop
        // yields border-top-width, border-bottom-width, border-left-width and border-right-width.
        int star = pattern.indexOf('*');
        for (int i = 0; i < SIDES_ABS.length; i++) {
            String name = pattern.substring(0, star) + SIDES_ABS[i] + pattern.substring(star + 1);
            // relative is passed with its '*' unchanged, together with the side code; absolute
            // sides are never inherited.
            add(new AbsoluteSide(name, SIDE_CODES[i], relative), turn, NO);
        }
    }

    private static void writingMode() throws ParserException {
        // Turn MODE (0) runs first, since the absolute sides that later properties map to depend
        // on the writing mode.
        add(new WritingModeSpec("writing-mode", "lr-tb"), MODE, INH);
        add(new ReferenceOrientation("reference-orientation"), MODE, NO);
        add(new Direction("direction", "ltr"), MODE, INH);
        add(new UnicodeBidi("unicode-bidi", "normal"), MODE, NO);
        // An angle with initial value "0deg"; the vertical variant below also accepts "auto".
        typed("glyph-orientation-horizontal", "0deg", Typed.ANGLE, PLAIN, INH);
        typed("glyph-orientation-vertical", "auto", Typed.ANGLE, AUTO, PLAIN, INH);
    }

    private static void fonts() throws ParserException {
        // At turn FONT_SIZE (2), after the font shorthand at FONT (1), so an explicit font-size is
        // processed after the size that font sets.
        add(new FontSize("font-size", "medium"), FONT_SIZE, INH);
        add(new FontFamily("font-family", "Times"), PLAIN, INH);
        enumerated("font-selection-strategy", "auto", new String[] { "auto",
            "character-by-character" }, PLAIN, INH);
        add(new FontStretch("font-stretch", "normal"), PLAIN, INH);
        typed("font-size-adjust", "none", REAL, new String[] { "none" }, PLAIN, INH);
        enumerated("font-style", "normal", new String[] { "normal", "italic", "oblique",
            "backslant" }, PLAIN, INH);
        enumerated("font-variant", "normal", new String[] { "normal", "small-caps" }, PLAIN, INH);
        // bolder and lighter are expressions on the parent weight: for a parent of 400, bolder
        // gives min(700, 900) = 700 and lighter gives max(100, 100) = 100; for a parent of 700,
        // bolder gives 900.
        aliases(typed("font-weight", "normal", INT, PLAIN, INH), new String[] { "normal", "400",
            "bold", "700", "bolder", "min(from-parent() + 300, 900)", "lighter",
            "max(from-parent() - 300, 100)" });
        // Types 0 and no keywords, since space() uses LineHeight for line-height parts; precedence
        // starts as "force" and conditionality as "retain".
        space("line-height", "normal", 0, null, "force", "retain", INH);
        // Turn COLOR (3) comes before the border colors, whose initial value "black" is read at
        // PLAIN.
        add(new ColorProperty("color", "black"), COLOR, INH);
        add(new FontSpec("font"), FONT, INH);
    }

    private static void borders() throws ParserException {
        // For each relative side, the components come before the Synonym and BorderStyle that name
        // them, such as border-before-width.length before border-before-width.
        for (int i = 0; i < SIDES_REL.length; i++) {
            String b = "border-" + SIDES_REL[i];
            add(new ColorSpec(b + "-color", "black"), PLAIN, NO);
            add(new BorderWidth(b + "-width.length", "0pt"), PLAIN, NO);
            enumerated(b + "-width.conditionality", "discard", CONDITIONALITY,
                PLAIN, NO);
            add(new Synonym(b + "-width", b + "-width.length"), COMPOUND, NO);
            // INTERNAL turn (-1), so no document can set the collapsed width.
            typed(b + "-width.collapsed", "0pt", LEN, INTERNAL, NO);
            add(new BorderStyle(b + "-style", "none", BORDER_STYLES, b + "-color",
                b + "-width.length"), PLAIN, NO);
            typed(b + "-precedence", "0", INT, new String[] { "force" }, PLAIN, NO);
            String p = "padding-" + SIDES_REL[i];
            typed(p + ".length", "0pt", LP, PLAIN, NO);
            enumerated(p + ".conditionality", "discard", CONDITIONALITY, PLAIN,
                NO);
            add(new Synonym(p, p + ".length"), COMPOUND, NO);
        }
        // Absolute border and padding sides alias the relative ones; width and padding alias the
        // .length component, so for example border-top-width maps to border-*-width.length.
        absoluteSides("border-*-color", "border-*-color", ABSOLUTE);
        absoluteSides("border-*-style", "border-*-style", ABSOLUTE);
        absoluteSides("border-*-width", "border-*-width.length", ABSOLUTE);
        absoluteSides("padding-*", "padding-*.length", ABSOLUTE);
        // BorderSide at SIDES (6), before the ABSOLUTE (7) single-property sides, so
        // border-top-color given beside border-top is processed later.
        for (int i = 0; i < SIDES_ABS.length; i++)
            add(new BorderSide("border-" + SIDES_ABS[i]), SIDES, NO);
        // The four-side border shorthands take FOUR_SIDES (5), after border and padding at
        // SHORTHAND (4).
        add(new FourSides("border-color", "border-*-color"), FOUR_SIDES, NO);
        add(new FourSides("border-style", "border-*-style"), FOUR_SIDES, NO);
        add(new FourSides("border-width", "border-*-width"), FOUR_SIDES, NO);
        add(new Border("border"), SHORTHAND, NO);
        add(new FourSides("padding", "padding-*"), SHORTHAND, NO);
        // Eight radius properties, x and y for each corner, which border-radius below is
        // registered after.
        String[] corners = { "top-left", "top-right", "bottom-right", "bottom-left" };
        for (int i = 0; i < corners.length; i++) {
            typed("border-" + corners[i] + "-x-radius", "0pt", LP, PLAIN, NO);
            typed("border-" + corners[i] + "-y-radius", "0pt", LP, PLAIN, NO);
        }
        add(new BorderRadius("border-radius"), SHORTHAND, NO);

        add(new ColorSpec("background-color", "transparent"), PLAIN, NO);
        // Internal; background-image names it and is registered after it, as the existing comment
        // on init() requires.
        add(new ContentType("background-content-type", "auto"), INTERNAL, NO);
        literal("image-base-url", null, INTERNAL, NO);
        add(new ImageURL("background-image", "background-content-type"), PLAIN, NO);
        enumerated("background-repeat", "repeat", new String[] { "repeat", "repeat-x", "repeat-y",
            "no-repeat" }, PLAIN, NO);
        enumerated("background-attachment", "scroll", new String[] { "scroll", "fixed" }, PLAIN,
            NO);
        // Keywords are aliases of percentages: "left" becomes "0%", "center" "50%" and "right"
        // "100%"; the vertical one maps top, center and bottom the same way.
        aliases(typed("background-position-horizontal", "0%", LP, PLAIN, NO), new String[] {
            "left", "0%", "center", "50%", "right", "100%" });
        aliases(typed("background-position-vertical", "0%", LP, PLAIN, NO), new String[] {
            "top", "0%", "center", "50%", "bottom", "100%" });
        // At SIDES (6), after the background shorthand at SHORTHAND (4).
        add(new BackgroundPosition("background-position"), SIDES, NO);
        add(new Background("background"), SHORTHAND, NO);
    }

    private static void spaces() throws ParserException {
        // body-start() and label-end() evaluate to words that Item resolves against the list
        typed("start-indent", "0pt", LP | Typed.STRING, PLAIN, INH);
        // Like start-indent, this accepts a string beside a length or percentage.
        typed("end-indent", "0pt", LP | Typed.STRING, PLAIN, INH);
        // Neither text-indent nor last-line-end-indent takes the STRING type.
        typed("text-indent", "0pt", LP, PLAIN, INH);
        typed("last-line-end-indent", "0pt", LP, PLAIN, INH);
        // Each space-* gets its five components plus the compound, with "0" precedence and
        // "discard" conditionality; unlike letter-spacing and word-spacing, they are not
        // inherited.
        for (int i = 0; i < SIDES_REL.length; i++)
            space("space-" + SIDES_REL[i], "0pt", LP, null, "0", "discard", NO);
        String[] normal = { "normal" };
        // Only lengths or "normal" are accepted; no percentages.
        space("letter-spacing", "normal", LEN, normal, "force", "discard", INH);
        space("word-spacing", "normal", LEN, normal, "force", "discard", INH);
        enumerated("relative-position", "static", new String[] { "static", "relative" }, PLAIN, NO);
        enumerated("absolute-position", "auto", new String[] { "auto", "absolute", "fixed" }, PLAIN,
            NO);
        // The position shorthand at SHORTHAND, before relative-position and absolute-position at
        // PLAIN.
        add(new Position("position"), SHORTHAND, NO);
        // top, bottom, left and right take a length, a percentage or "auto".
        for (int i = 0; i < SIDES_ABS.length; i++)
            typed(SIDES_ABS[i], "auto", LP, AUTO, PLAIN, NO);
    }

    private static void dimensions() throws ParserException {
        String[] parts = { ".minimum", ".optimum", ".maximum" };
        // Kept in arrays so that each block part can be linked to the inline part of the same
        // index.
        ProgressionDimension[] bpd = new ProgressionDimension[3];
        ProgressionDimension[] ipd = new ProgressionDimension[3];
        for (int i = 0; i < parts.length; i++) {
            bpd[i] = (ProgressionDimension) add(new ProgressionDimension(
                "block-progression-dimension" + parts[i], "auto"), PLAIN, NO);
            ipd[i] = (ProgressionDimension) add(new ProgressionDimension(
                "inline-progression-dimension" + parts[i], "auto"), PLAIN, NO);
            // The links are mutual: the minimum of one dimension points to the minimum of the
            // other, and so on for optimum and maximum.
            bpd[i].perpendicular = ipd[i];
            ipd[i].perpendicular = bpd[i];
        }
        // no maximum ("none" of max-height and max-width) is auto, as the readers take it
        aliases(bpd[2], new String[] { "none", "auto" });
        // Index 2 is ".maximum", so "none" given for max-height or max-width becomes "auto".
        aliases(ipd[2], new String[] { "none", "auto" });
        add(new MinOptMax("block-progression-dimension"), COMPOUND, NO);
        add(new MinOptMax("inline-progression-dimension"), COMPOUND, NO);
        String bp = "block-progression-dimension", ip = "inline-progression-dimension";
        // height and width are at ABSOLUTE (7), and their minima and maxima at MIN_MAX (8), so
        // min-height beside height is processed after it.
        add(new HeightWidth("height", bp, ip), ABSOLUTE, NO);
        add(new HeightWidth("width", ip, bp), ABSOLUTE, NO);
        add(new HeightWidth("min-height", bp + ".minimum", ip + ".minimum"), MIN_MAX, NO);
        add(new HeightWidth("max-height", bp + ".maximum", ip + ".maximum"), MIN_MAX, NO);
        add(new HeightWidth("min-width", ip + ".minimum", bp + ".minimum"), MIN_MAX, NO);
        add(new HeightWidth("max-width", ip + ".maximum", bp + ".maximum"), MIN_MAX, NO);
        // The fit keywords are shared by content-height and content-width, beside lengths and
        // percentages.
        String[] fit = { "auto", "scale-to-fit", "scale-down-to-fit", "scale-up-to-fit" };
        typed("content-height", "auto", LP, fit, PLAIN, NO);
        typed("content-width", "auto", LP, fit, PLAIN, NO);
        enumerated("scaling", "uniform", new String[] { "uniform", "non-uniform" }, PLAIN, NO);
        enumerated("scaling-method", "auto", new String[] { "auto", "integer-pixels",
            "resample-any-method" }, PLAIN, NO);
        // Both scale properties are inherited, with "any" as their initial value.
        add(new AllowedScale("allowed-height-scale", "any"), PLAIN, INH);
        add(new AllowedScale("allowed-width-scale", "any"), PLAIN, INH);
        add(new Clip("clip", "auto"), PLAIN, NO);
        enumerated("overflow", "auto", new String[] { "visible", "hidden", "scroll",
            "error-if-overflow", "repeat", "auto" }, PLAIN, NO);
        // Shared by alignment-adjust, which also takes lengths, and alignment-baseline.
        String[] baselines = { "auto", "baseline", "before-edge", "text-before-edge", "middle",
            "central", "after-edge", "text-after-edge", "ideographic", "alphabetic", "hanging",
            "mathematical" };
        typed("alignment-adjust", "auto", LP, baselines, PLAIN, NO);
        enumerated("alignment-baseline", "auto", baselines, PLAIN, NO);
        typed("baseline-shift", "baseline", LP, new String[] { "baseline", "sub", "super" }, PLAIN,
            NO);
        enumerated("dominant-baseline", "auto", new String[] { "auto", "use-script", "no-change",
            "reset-size", "ideographic", "alphabetic", "hanging", "mathematical", "central",
            "middle", "text-after-edge", "text-before-edge" }, PLAIN, NO);
        // Registered after alignment-adjust, alignment-baseline, baseline-shift and
        // dominant-baseline, which it sets.
        add(new VerticalAlign("vertical-align"), SHORTHAND, NO);
        enumerated("display-align", "auto", new String[] { "auto", "before", "center", "after" },
            PLAIN, INH);
        enumerated("relative-align", "before", new String[] { "before", "baseline" }, PLAIN, INH);
        add(new AscenderDescender("text-altitude", "use-font-metrics"), PLAIN, NO);
        add(new AscenderDescender("text-depth", "use-font-metrics"), PLAIN, NO);
    }

    private static void text() throws ParserException {
        literal("country", "none", PLAIN, INH);
        literal("language", "none", PLAIN, INH);
        literal("script", "auto", PLAIN, INH);
        // At SHORTHAND, before country, language and script at PLAIN; "xml:lang" has no $ field.
        add(new LangSpec("xml:lang"), SHORTHAND, INH);
        bool("hyphenate", "false", PLAIN, INH);
        // The initial value is U+2010, the Unicode hyphen.
        literal("hyphenation-character", "\u2010", PLAIN, INH);
        typed("hyphenation-push-character-count", "2", INT, PLAIN, INH);
        typed("hyphenation-remain-character-count", "2", INT, PLAIN, INH);
        enumerated("hyphenation-keep", "auto", new String[] { "auto", "column", "page" }, PLAIN,
            INH);
        typed("hyphenation-ladder-count", "no-limit", INT, new String[] { "no-limit" }, PLAIN, INH);
        enumerated("line-height-shift-adjustment", "consider-shifts", new String[] {
            "consider-shifts", "disregard-shifts" }, PLAIN, INH);
        enumerated("line-stacking-strategy", "max-height", new String[] { "line-height",
            "font-height", "max-height" }, PLAIN, INH);
        enumerated("linefeed-treatment", "treat-as-space", new String[] { "ignore", "preserve",
            "treat-as-space", "treat-as-zero-width-space" }, PLAIN, INH);
        enumerated("white-space-treatment", "ignore-if-surrounding-linefeed", new String[] {
            "ignore", "preserve", "ignore-if-before-linefeed", "ignore-if-after-linefeed",
            "ignore-if-surrounding-linefeed" }, PLAIN, INH);
        bool("white-space-collapse", "true", PLAIN, INH);
        enumerated("wrap-option", "wrap", new String[] { "no-wrap", "wrap" }, PLAIN, INH);
        // After the three properties it sets, at SHORTHAND so that they are processed later.
        add(new WhiteSpace("white-space"), SHORTHAND, INH);
        String[] align = { "start", "center", "end", "justify", "inside", "outside", "left",
            "right" };
        enumerated("text-align", "start", align, PLAIN, INH);
        // Copies the eight text-align keywords and appends "relative", so text-align-last has
        // nine.
        String[] alignLast = new String[align.length + 1];
        System.arraycopy(align, 0, alignLast, 0, align.length);
        alignLast[align.length] = "relative";
        enumerated("text-align-last", "relative", alignLast, PLAIN, INH);
        literal("character", null, PLAIN, NO);
        enumerated("suppress-at-line-break", "auto", new String[] { "auto", "suppress", "retain" },
            PLAIN, NO);
        // inherited, so that the text of a decorated element carries it (TextDecoration adds to the parent's)
        add(new TextDecoration("text-decoration", "none"), PLAIN, INH);
        // Kept as a literal string with "none" as its initial value.
        literal("text-shadow", "none", PLAIN, NO);
        enumerated("text-transform", "none", new String[] { "capitalize", "uppercase", "lowercase",
            "none" }, PLAIN, INH);
        // Built directly, since bool() has no keyword argument and this property needs "auto".
        add(new Bool("treat-as-word-space", "auto", AUTO), PLAIN, NO);
        enumerated("visibility", "visible", new String[] { "visible", "hidden", "collapse" },
            PLAIN, INH);
        bool("score-spaces", "true", PLAIN, INH);
        enumerated("leader-alignment", "none", new String[] { "none", "reference-area", "page" },
            PLAIN, INH);
        enumerated("leader-pattern", "space", new String[] { "space", "rule", "dots",
            "use-content" }, PLAIN, INH);
        typed("leader-pattern-width", "use-font-metrics", LP, new String[] { "use-font-metrics" },
            PLAIN, INH);
        typed("leader-length.minimum", "0pt", LP, PLAIN, INH);
        typed("leader-length.optimum", "12pt", LP, PLAIN, INH);
        typed("leader-length.maximum", "100%", LP, PLAIN, INH);
        add(new MinOptMax("leader-length"), COMPOUND, INH);
        literal("leader-dot", ".", PLAIN, INH);
        enumerated("rule-style", "solid", new String[] { "none", "dotted", "dashed", "solid",
            "double", "groove", "ridge" }, PLAIN, INH);
        typed("rule-thickness", "1pt", LEN, PLAIN, INH);
        // orphans and widows are integers, with 2 as their initial value.
        add(new WidOrph("orphans", "2", INT), PLAIN, INH);
        add(new WidOrph("widows", "2", INT), PLAIN, INH);
        // INTERNAL turn, so no document can set it; its field is $TEXT.
        literal("TEXT", null, INTERNAL, NO);
    }

    private static void pagination() throws ParserException {
        // The same keywords are used for break-after and break-before.
        String[] breaks = { "auto", "column", "page", "even-page", "odd-page" };
        enumerated("break-after", "auto", breaks, PLAIN, NO);
        enumerated("break-before", "auto", breaks, PLAIN, NO);
        // Only keep-together is inherited; keep-with-next and keep-with-previous are not.
        keep("keep-together", INH);
        keep("keep-with-next", NO);
        keep("keep-with-previous", NO);
        // Each page-break shorthand is given the break and keep properties it sets, by name.
        add(new PageBreak("page-break-after", "break-after", "keep-with-next"), SHORTHAND, NO);
        add(new PageBreak("page-break-before", "break-before", "keep-with-previous"), SHORTHAND,
            NO);
        add(new PageBreakInside("page-break-inside"), SHORTHAND, NO);
        enumerated("span", "none", new String[] { "none", "all" }, PLAIN, NO);
        enumerated("clear", "none", new String[] { "start", "end", "left", "right", "inside",
            "outside", "both", "none" }, PLAIN, NO);
        enumerated("float", "none", new String[] { "before", "start", "end", "left", "right",
            "inside", "outside", "none" }, PLAIN, NO);
        enumerated("intrusion-displace", "auto", new String[] { "auto", "none", "line", "indent",
            "block" }, PLAIN, INH);

        enumerated("blank-or-not-blank", "any", new String[] { "blank", "not-blank", "any" }, PLAIN,
            NO);
        typed("column-count", "1", INT, PLAIN, NO);
        typed("column-gap", "12pt", LP, PLAIN, NO);
        typed("extent", "0pt", LP, PLAIN, NO);
        literal("flow-name", null, PLAIN, NO);
        enumerated("force-page-count", "auto", new String[] { "auto", "even", "odd", "end-on-even",
            "end-on-odd", "no-force" }, PLAIN, NO);
        typed("initial-page-number", "auto", INT, new String[] { "auto", "auto-odd", "auto-even" },
            PLAIN, NO);
        literal("master-name", null, PLAIN, NO);
        literal("master-reference", null, PLAIN, NO);
        // "no-limit" becomes "-1", the integer the readers get.
        aliases(typed("maximum-repeats", "no-limit", INT, PLAIN, NO), new String[] { "no-limit",
            "-1" });
        enumerated("media-usage", "auto", new String[] { "auto", "paginate",
            "bounded-in-one-dimension", "unbounded" }, PLAIN, NO);
        enumerated("odd-or-even", "any", new String[] { "odd", "even", "any" }, PLAIN, NO);
        enumerated("page-position", "any", new String[] { "first", "last", "rest", "only", "any" },
            PLAIN, NO);
        // Page sizes take a length or one of these words; percentages are not accepted.
        String[] pageSize = { "auto", "indefinite" };
        typed("page-height", "auto", LEN, pageSize, PLAIN, NO);
        typed("page-width", "auto", LEN, pageSize, PLAIN, NO);
        // size at SHORTHAND sets page-height and page-width, which are registered just before it.
        add(new PageSize("size"), SHORTHAND, NO);
        bool("precedence", "false", PLAIN, NO);
        literal("region-name", null, PLAIN, NO);
        typed("footnote-column-count", "1", INT, PLAIN, NO);
        typed("footnote-column-gap", "12pt", LP, PLAIN, NO);
        enumerated("justify-columns", "none", new String[] { "none", "all" }, PLAIN, NO);
        literal("format", "1", PLAIN, NO);
        literal("grouping-separator", "", PLAIN, NO);
        typed("grouping-size", "0", INT, PLAIN, NO);
        enumerated("letter-value", "auto", new String[] { "auto", "alphabetic", "traditional" },
            PLAIN, NO);
        literal("marker-class-name", null, PLAIN, NO);
        literal("retrieve-class-name", null, PLAIN, NO);
        enumerated("retrieve-position", "first-starting-within-page", new String[] {
            "first-starting-within-page", "first-including-carryover", "last-starting-within-page",
            "last-ending-within-page" }, PLAIN, NO);
        enumerated("retrieve-boundary", "page-sequence", new String[] { "page", "page-sequence",
            "document" }, PLAIN, NO);
    }

    private static void tables() throws ParserException {
        // Three keywords, with "collapse" as the initial value.
        enumerated("border-collapse", "collapse", new String[] { "collapse",
            "collapse-with-precedence", "separate" }, PLAIN, INH);
        typed("border-separation.block-progression-direction", "0pt", LEN, PLAIN, INH);
        typed("border-separation.inline-progression-direction", "0pt", LEN, PLAIN, INH);
        // The compound comes after its two direction components, and border-spacing after that.
        add(new BpIp("border-separation"), COMPOUND, INH);
        add(new BorderSpacing("border-spacing"), SHORTHAND, INH);
        // An anonymous subclass, so caption-side also accepts the absolute words.
        add(new Enumerated("caption-side", "before", new String[] { "before", "after", "start",
            "end" }) {
            // top, bottom, left and right are the relative sides they stand for in the writing mode
            public void process(Attr value, ParserContext pc) throws ParserException {
                // The value is evaluated first, so that an expression yields a word before the
                // comparisons.
                Attr v = value.evaluate(pc, this);
                // Compared by identity with the result of Attr.newWord; a match is replaced by the
                // relative word at the side's code, so if the mode maps TOP to code 2, "top"
                // becomes RELATIVE[2], "before".
                for (int i = 0; i < SIDES_ABS.length; i++)
                    if (v == Attr.newWord(SIDES_ABS[i]))
                        v = Attr.newWord(RELATIVE[pc.activeMode.sides[SIDE_CODES[i]]]);
                // The parent Enumerated then checks the replaced word against its four keywords.
                super.process(v, pc);
            }
        }, PLAIN, INH);
        typed("column-number", "1", INT, PLAIN, NO);
        // Both column-width parts are INTERNAL; only ColumnWidth at COMPOUND, registered last, is
        // open to documents.
        typed("column-width-fixed", "auto", LP, AUTO, INTERNAL, NO);
        typed("column-width-proportional", "auto", REAL, AUTO, INTERNAL, NO);
        add(new ColumnWidth("column-width"), COMPOUND, NO);
        enumerated("empty-cells", "show", new String[] { "show", "hide" }, PLAIN, INH);
        bool("ends-row", "false", PLAIN, NO);
        bool("starts-row", "false", PLAIN, NO);
        typed("number-columns-repeated", "1", INT, PLAIN, NO);
        typed("number-columns-spanned", "1", INT, PLAIN, NO);
        typed("number-rows-spanned", "1", INT, PLAIN, NO);
        enumerated("table-layout", "auto", new String[] { "auto", "fixed" }, PLAIN, NO);
        bool("table-omit-footer-at-break", "false", PLAIN, NO);
        bool("table-omit-header-at-break", "false", PLAIN, NO);
        bool("table-omit-initial-header", "false", PLAIN, NO);
        enumerated("table-display-header-before", "page", new String[] { "none", "page",
            "odd-page", "even-page", "column" }, PLAIN, NO);
        typed("provisional-distance-between-starts", "24pt", LP, PLAIN, INH);
        typed("provisional-label-separation", "6pt", LP, PLAIN, INH);
    }

    private static void others() throws ParserException {
        // id and ref-id have no initial value.
        literal("id", null, PLAIN, NO);
        literal("ref-id", null, PLAIN, NO);
        literal("key", null, PLAIN, NO);
        literal("ref-key", null, PLAIN, NO);
        literal("list-separator", ", ", PLAIN, INH);
        literal("range-separator", "\u2013", PLAIN, INH);
        bool("merge-subsequent-page-numbers", "false", PLAIN, INH);
        bool("link-back", "false", PLAIN, INH);
        literal("initial-destination", null, PLAIN, NO);
        literal("name", null, PLAIN, NO);
        literal("value", null, PLAIN, NO);
        // inherited, so that text items, which hold inherited values only, carry their element's
        literal("xpath", null, PLAIN, INH);
        literal("source-document", "none", PLAIN, NO);
        literal("role", "none", PLAIN, NO);
        // content-type is registered before src, whose ImageURL names it, as background-image does
        // with background-content-type.
        add(new ContentType("content-type", "auto"), PLAIN, NO);
        // INTERNAL, so no document can set it.
        add(new ContentType("document-content-type", "auto"), INTERNAL, NO);
        add(new ImageURL("src", "content-type"), PLAIN, NO);
        add(new ZIndex("z-index", "auto"), PLAIN, NO);
        add(new ColorSpec("change-bar-color", "black"), PLAIN, INH);
        typed("change-bar-offset", "6pt", LEN, PLAIN, INH);
        enumerated("change-bar-placement", "start", new String[] { "start", "end", "left", "right",
            "inside", "outside", "alternate" }, PLAIN, INH);
        enumerated("change-bar-style", "none", BORDER_STYLES, PLAIN, INH);
        add(new BorderWidth("change-bar-width", "medium"), PLAIN, INH);
        literal("change-bar-class", null, PLAIN, NO);
        literal("color-profile-name", null, PLAIN, NO);
        enumerated("rendering-intent", "auto", new String[] { "auto", "perceptual",
            "relative-colorimetric", "saturation", "absolute-colorimetric" }, PLAIN, NO);

        literal("internal-destination", null, PLAIN, NO);
        // A LinkURL parser with no initial value.
        add(new LinkURL("external-destination"), PLAIN, NO);
        typed("destination-placement-offset", "0pt", LEN, PLAIN, NO);
        bool("indicate-destination", "false", PLAIN, NO);
        // The "new" value is what a backend checks to open a new window.
        enumerated("show-destination", "replace", new String[] { "replace", "new" }, PLAIN, NO);
        enumerated("active-state", "link", new String[] { "link", "visited", "active", "hover",
            "focus" }, PLAIN, NO);
        bool("auto-restore", "false", PLAIN, INH);
        literal("case-name", null, PLAIN, NO);
        literal("case-title", null, PLAIN, NO);
        enumerated("starting-state", "show", new String[] { "show", "hide" }, PLAIN, NO);
        literal("switch-to", "xsl-any", PLAIN, NO);
        literal("target-presentation-context", "use-target-processing-context", PLAIN, NO);
        literal("target-processing-context", "document-root", PLAIN, NO);
        literal("target-stylesheet", "use-normal-stylesheet", PLAIN, NO);

        // Aural properties are accepted and dropped.
        String[] aural = { "azimuth", "cue-after", "cue-before", "cue", "elevation", "pause-after",
            "pause-before", "pause", "pitch", "pitch-range", "play-during", "richness", "speak",
            "speak-header", "speak-numeral", "speak-punctuation", "speech-rate", "stress",
            "voice-family", "volume" };
        // Each aural name gets a NoOp at PLAIN, so it passes byName() without error.
        for (int i = 0; i < aural.length; i++)
            add(new NoOp(aural[i]), PLAIN, NO);
    }

    private static void margins() throws ParserException {
        // Index-aligned with SIDES_REL: margin-before goes with space-before.optimum, margin-after
        // with space-after.optimum, margin-start with start-indent and margin-end with end-indent.
        String[] indents = { "space-before.optimum", "space-after.optimum", "start-indent",
            "end-indent" };
        for (int i = 0; i < SIDES_REL.length; i++)
            add(new MarginSide("margin-" + SIDES_REL[i], "0pt", indents[i]), MARGIN, NO);
        // Turns run from MARGINS (11) for the margin shorthand, to MARGIN_SIDE (12) for margin-top
        // and the other absolute sides, to MARGIN (13) for the relative ones, so margin-before is
        // processed last.
        absoluteSides("margin-*", "margin-*", MARGIN_SIDE);
        add(new FourSides("margin", "margin-*"), MARGINS, NO);
    }
}
