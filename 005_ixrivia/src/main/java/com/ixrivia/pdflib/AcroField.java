/*
 * Models PDF interactive form fields as widget annotations and writes each field's dictionary
 * entries to a PDFOutputStream. writeAnnotBody emits the entries common to all fields in a fixed
 * order: type, flags and name, then the /MK, /DA and /DR, and /AP entries, then the subclass's
 * writeAcroField hook, then the /AA actions and /TU. Concrete fields are usually built from an
 * existing AcroField, copying its name, description, structure parent, object ID, rectangle and
 * JavaScript actions. A RadioGroup holds Radio kids that point back to it through /Parent; the
 * group writes /Kids and the shared value and writes its kids as its sub-objects. The fonts,
 * colors, appearanceStreams and js_* fields are filled before writing and read only during output.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;

import java.util.Enumeration;

/**
* Base class for PDF Acrobat field.
* Sublcasses correspond to different kinds of form fields.
* Virtual methods implemented by subclasses are package protected.
* 
*/
public abstract class AcroField extends Annot {
		// form fields
		public static final short ACROFIELD_NONE        = 0;
		/**
		 * Codes kept in the type field; they select how writeAnnotBody treats a field, such as
		 * leaving out /FT, /Ff and /T for ACROFIELD_RADIO.
		 */
		public static final short ACROFIELD_TEXT        = 1;
		public static final short ACROFIELD_RADIO       = 2;
		public static final short ACROFIELD_CHECKBOX    = 3;
		public static final short ACROFIELD_COMBOBOX    = 4;
		public static final short ACROFIELD_LISTBOX     = 5;
		public static final short ACROFIELD_RESET       = 6;
		public static final short ACROFIELD_SUBMIT      = 7;
		public static final short ACROFIELD_SIGNATURE   = 8;

		// Form field flags.
		static final int READ_ONLY              = 1;
		/**
		 * Subtraction binds tighter than shift, so each value is 1 << (n - 1) for bit position n
		 * counted from 1: REQUIRED is 1 << 1 = 2 and MULTILINE is 1 << 12 = 4096.
		 */
		static final int REQUIRED               = 1 << 2 - 1;
		static final int NO_EXPORT              = 1 << 3 - 1;
		static final int MULTILINE              = 1 << 13 - 1;
		static final int PASSWORD               = 1 << 14 - 1;
		static final int NO_TOGGLE_TO_OFF       = 1 << 15 - 1;
		static final int RADIO                  = 1 << 16 - 1;
		static final int PUSHBUTTON             = 1 << 17 - 1;
		static final int COMBO                  = 1 << 18 - 1;
		static final int EDIT                   = 1 << 19 - 1;
		static final int SORT                   = 1 << 20 - 1;
		static final int FILE_SELECT            = 1 << 21 - 1;
		static final int MULTI_SELECT           = 1 << 22 - 1;
		static final int DO_NOT_SPELL_CHECK     = 1 << 23 - 1;
		static final int DO_NOT_SCROLL          = 1 << 24 - 1;
		static final int COMB                   = 1 << 25 - 1;

		// submit action flags
		static final int SA_INCLUDE                     = 1 << 1-1;
		/**
		 * Same bit-position scheme as the field flags: SA_INCLUDE_NO_VALUE_FIELDS is 1 << 1 = 2
		 * and SA_EMBED_FORM is 1 << 13 = 8192; position 13 has no constant here.
		 */
		static final int SA_INCLUDE_NO_VALUE_FIELDS     = 1 << 2-1;
		static final int SA_EXPORT_FORMAT                       = 1 << 3-1;
		static final int SA_GET_METHOD                          = 1 << 4-1;
		static final int SA_SUBMIT_COORDINATES          = 1 << 5-1;
		static final int SA_XFDF                                        = 1 << 6-1;
		static final int SA_INCLUDE_APPEND_SAVES        = 1 << 7-1;
		static final int SA_INCLUDE_ANNOTATIONS         = 1 << 8-1;
		static final int SA_SUBMIT_PDF                          = 1 << 9-1;
		static final int SA_CANONICAL_FORMAT            = 1 << 10-1;
		static final int SA_EXCL_NON_USER_ANNOTS        = 1 << 11-1;
		static final int SA_EXCL_F_KEY                          = 1 << 12-1;
		static final int SA_EMBED_FORM                          = 1 << 14-1;

		/**
		 * Format codes and method codes overlap in value (FDF and POST are both 0), so a caller
		 * must already know which kind of name it looked up.
		 */
		static final short O_SUBMIT_FORMAT_FDF          = 0;
		static final short O_SUBMIT_FORMAT_HTML         = 1;
		static final short O_SUBMIT_FORMAT_XFDF         = 2;
		static final short O_SUBMIT_FORMAT_PDF          = 3;

		static final short O_SUBMIT_METHOD_POST         = 0;
		static final short O_SUBMIT_METHOD_GET          = 1;

		/**
		 * Maps submit format names and method names to their short codes; both kinds share this
		 * one table and are filled by the static block below.
		 */
		static final Hashtable submitActions = new Hashtable();




		// javascript actions
		static final short JS_KEYSTROKE = 0;
		/**
		 * Indexes accepted by setAdditionalAction, one per js_* field; any other value makes it
		 * throw.
		 */
		static final short JS_FORMAT = 1;
		static final short JS_VALIDATE = 2;
		static final short JS_CALCULATE = 3;
		static final short JS_BLUR = 4;
		static final short JS_FOCUS = 5;
		static final short JS_MOUSEDOWN = 6;
		static final short JS_MOUSEUP = 7;
		static final short JS_MOUSEENTER = 8;
		static final short JS_MOUSEEXIT = 9;




		static {
				// Codes are stored boxed as Short, so a lookup result has to be cast to Short and
				// unboxed.
				submitActions.put("FDF", new Short(O_SUBMIT_FORMAT_FDF));
				submitActions.put("HTML", new Short(O_SUBMIT_FORMAT_HTML));
				submitActions.put("XFDF", new Short(O_SUBMIT_FORMAT_XFDF));
				submitActions.put("PDF", new Short(O_SUBMIT_FORMAT_PDF));

				submitActions.put("POST", new Short(O_SUBMIT_METHOD_POST));
				submitActions.put("GET", new Short(O_SUBMIT_METHOD_GET));
		}

		/**
		 * Both defaults are keys in submitActions, so a lookup with either of them finds a code.
		 */
		static final String DEFAULT_SUBMIT_FORMAT = "FDF";
		static final String DEFAULT_SUBMIT_METHOD = "POST";


		/**
		 * Appearance stream name used as the state when no stream is marked initially selected;
		 * RadioGroup skips streams with this name when it picks the group value.
		 */
		static final String offStateName = "Off";

		static final float transparent_color[] = {0, 0, 0};


		/**
		 * Written as /T, except for radio kids, which leave out /T.
		 */
		private final String name;
		private final String alt_description;
		private int   properties;
		/**
		 * Stays -1 until setFieldNo is called.
		 */
		private int fieldno = -1;

		/**
		 * Maps a font resource key to the text written into /DA; the keys are also looked up in
		 * the catalog's acroFormFonts to build /DR.
		 */
		private Hashtable fonts = new Hashtable();
		/**
		 * Color strings appended to /DA after the font entries, in the order they were added.
		 */
		private List colors = new List();

		/**
		 * AppearanceStream objects written under /AP, in list order, and then written as separate
		 * objects by writeSubObjects.
		 */
		List appearanceStreams = new List();
        
        // field type numbers
		short type = ACROFIELD_NONE;

		/**
		 * Written as /CA by the writeMKDict overrides of Checkbox, Pushbutton and Radio; the base
		 * writeMKDict ignores it.
		 */
		String caption = null;

		float current_color[] = {0};
		/**
		 * Either array, when non-null, makes writeMKDict emit /BG or /BC with one number per
		 * component.
		 */
		float background_color[] = null;
		float border_color[] = null;


		// javascript actions
		String js_keystroke = null; // K
		/**
		 * Each non-null script is written by writeAdditionalActions under the key noted beside it.
		 */
		String js_format = null; // F
		String js_validate = null; // V
		String js_calculate = null; // C
		String js_blur = null; //  Bl
		String js_focus = null; // Fo 
		String js_mousedown = null; // D
		String js_mouseup = null; // U
		String js_mouseenter = null; //  E
		String js_mouseexit = null; // X


		/**
		 * Delegates to the seven-argument constructor and then records the structure parent; the
		 * concrete field classes use this form.
		 */
		AcroField(String name, String alt_description, int struct_parent, IndirectObject ob, float llx, float lly, float urx, float ury)
		{
				this(name, alt_description, ob, llx, lly, urx, ury);
				this.struct_parent = struct_parent;
		}

		/**
		 * Clears the field flags and sets the border width inherited from Annot to 0, so
		 * write_border_style writes only /W 0 unless the width is changed later.
		 */
		AcroField(String name, String alt_description, IndirectObject ob, float llx, float lly, float urx, float ury)
		{
				super(ob, llx, lly, urx, ury);
				this.name = name;
				this.alt_description = alt_description;
				properties = 0;
				border_width = 0.0f;
		}
		/**
		 * Hooks filled in by each concrete field: getFieldType gives the /FT name, writeAcroField
		 * writes the type-specific entries, and addOption does something only for Choice.
		 */
		abstract String getFieldType();
		abstract void writeAcroField(PDFOutputStream ostream);
		abstract void addOption(String name, boolean selected);
		
		
		



		/**
		 * ORs the bits into the existing flags, so repeated calls add up and no call can clear a
		 * bit; setProperties(REQUIRED) then setProperties(READ_ONLY) leaves 3.
		 */
		public void  setProperties(int value)
		{
				properties |= value;
		}

		public int getProperties()
		{
				return(  properties );
		}

		public void setFieldNo(int no)
		{
				fieldno = no;
		}

		public int getFieldNo()
		{
				return( fieldno );
		}

		public String  getName()
		{
				return( name );
		}

		public String  getAltDescription()
		{
				return( alt_description );
		}

		/**
		 * The first name registered for a resource key wins; a later call with the same key is
		 * ignored.
		 */
		public void addFont(String res,String name)
		{
				if( !fonts.containsKey( res ))
						fonts.put( res,name );
		}


		/**
		 * No duplicate check, so adding the same color twice writes it twice into /DA.
		 */
		public void addColor(String c)
		{
				colors.append(c);
		}

		/**
		 * Copies the ten script references from the given field, so a concrete field built from a
		 * generic one keeps the actions set on it.
		 */
		public void cloneAdditionalActions(AcroField a)
		{
				this.js_keystroke = a.js_keystroke;
				this.js_format = a.js_format;
				this.js_validate = a.js_validate;
				this.js_calculate = a.js_calculate;
				this.js_blur = a.js_blur;
				this.js_focus = a.js_focus;
				this.js_mousedown = a.js_mousedown;
				this.js_mouseup = a.js_mouseup;
				this.js_mouseenter = a.js_mouseenter;
				this.js_mouseexit = a.js_mouseexit;
		}

		/**
		 * Every AcroField is written as a Widget annotation.
		 */
		String getSubType()
		{
				return( "Widget" );
		}

		/**
		 * Writes a /BS dictionary that always has /W; style and dash entries follow only for a
		 * non-zero width.
		 */
		void write_border_style(PDFOutputStream ostream)
		{
				ostream.print(" /BS<<");
				ostream.print( "/W " + PDFOutputStream.pdf_float( border_width ));

				if( border_width != 0 )
				{
						// Style 0 writes no /S at all, and style 1 also adds a /D dash array built
						// from border_dash1 and border_dash2, both fields inherited from Annot.
						if( border_style != 0 )
								ostream.print( "/S /" + border_style_names[border_style] );

						// dashed border
						if( border_style ==  1 )
								ostream.print( "/D [" + PDFOutputStream.pdf_float( border_dash1 ) +
												" " + PDFOutputStream.pdf_float( border_dash2 ) + "]");
				}
				ostream.print(">>");
		}

		/**
		 * Writes nothing when there are no appearance streams.
		 */
		private void writeAppearanceStream(PDFOutputStream ostream)
		{
				if( appearanceStreams.length() > 0 )
				{
						ostream.print(" /AP <</N");

						// With one stream, /N is that stream's reference; with two or more, /N
						// becomes a dictionary that maps each stream name to its reference, in
						// list order.
						boolean streamNames = appearanceStreams.length() > 1;
						if( streamNames ) ostream.print(" <<");

						for( Enumeration way = appearanceStreams.elements(); way.hasMoreElements(); )
						{
								AppearanceStream as = (AppearanceStream)way.nextElement();
								
								if( streamNames ) ostream.print( " /" + as.streamName );
								ostream.print( " " + as.getID().toStringR());

						}
								
						if( streamNames ) ostream.print(">> ");

						ostream.print(">>");
				}
		}

		/**
		 * Emits /MK only when a background or border color is set, and only those two entries;
		 * fields that need /CA override this method.
		 */
		protected void writeMKDict( PDFOutputStream ostream )
		{
				if( background_color != null || border_color != null )
				{

						ostream.print( " /MK<<" );
						if( background_color != null )
						{
								ostream.print( "/BG [" );
								for( int r  = 0 ; r <  background_color.length ; ++r )
										ostream.print(" " + background_color[r]);
								ostream.print( "]" );

						}

						if( border_color != null )
						{
								ostream.print( "/BC [" );
								for( int r  = 0 ; r <  border_color.length ; ++r )
										ostream.print(" " + border_color[r]);
								ostream.print( "]" );
						}
						ostream.print( ">>" );
				}

		}

		/**
		 * Stores the script in the js_* field chosen by idx, replacing any earlier script for that
		 * event; a null script clears it.
		 */
		protected void setAdditionalAction(short idx, String script)
		{
				switch( idx )
				{
						case JS_KEYSTROKE:
								this.js_keystroke = script; break;
						case JS_FORMAT:
								this.js_format = script; break;
						case JS_VALIDATE:
								this.js_validate = script; break;
						case JS_CALCULATE:
								this.js_calculate = script; break;
						case JS_BLUR:
								this.js_blur = script; break;
						case JS_FOCUS:
								this.js_focus = script; break;
						case JS_MOUSEDOWN:
								this.js_mousedown = script; break;
						case JS_MOUSEUP:
								this.js_mouseup = script; break;
						case JS_MOUSEENTER:
								this.js_mouseenter = script; break;
						case JS_MOUSEEXIT:
								this.js_mouseexit = script; break;
						// Any index outside JS_KEYSTROKE to JS_MOUSEEXIT fails at once, rather
						// than leaving the action unstored.
						default: throw new RuntimeException( "unsupported Additional Action:" + idx );
				}
		}

		/**
		 * Writes an /AA dictionary holding one JavaScript action per non-null script, in the fixed
		 * order K, F, V, C, Bl, Fo, D, U, E, X.
		 */
		protected void writeAdditionalActions( PDFOutputStream ostream )
		{
                // Skips /AA entirely when all ten scripts are null, so no empty dictionary is
                // written.
                if( js_keystroke != null || js_format != null || js_validate != null ||
                    js_calculate != null || js_blur != null || js_focus != null ||
                    js_mousedown != null || js_mouseup != null || js_mouseenter != null ||
                    js_mouseexit != null)
                {
                    ostream.print( " /AA<<" );

                    if( js_keystroke != null )
                    {
                        ostream.print( "/K <</JS" );
                        // Put script as PDF string object and apply PDF encoding for that string
                        ostream.printStringPDFEncoding(js_keystroke);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_format != null )
                    {
                        ostream.print( "/F <</JS" );
                        ostream.printStringPDFEncoding(js_format);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_validate != null )
                    {
                        ostream.print( "/V <</JS" );
                        ostream.printStringPDFEncoding(js_validate);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_calculate != null )
                    {
                        ostream.print( "/C <</JS" );
                        ostream.printStringPDFEncoding(js_calculate);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_blur != null )
                    {
                        ostream.print( "/Bl <</JS" );
                        ostream.printStringPDFEncoding(js_blur);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_focus != null )
                    {
                        ostream.print( "/Fo <</JS" );
                        ostream.printStringPDFEncoding(js_focus);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_mousedown != null )
                    {
                        ostream.print( "/D <</JS" );
                        ostream.printStringPDFEncoding(js_mousedown);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_mouseup != null )
                    {
                        ostream.print( "/U <</JS" );
                        ostream.printStringPDFEncoding(js_mouseup);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_mouseenter != null )
                    {
                        ostream.print( "/E <</JS" );
                        ostream.printStringPDFEncoding(js_mouseenter);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    if( js_mouseexit != null )
                    {
                        ostream.print( "/X <</JS" );
                        ostream.printStringPDFEncoding(js_mouseexit);
                        ostream.print( "/S/JavaScript>>" );
                    }
                    ostream.print( ">>" );
                }
		}

		/**
		 * Writes /DA and /DR only when at least one font was added; colors alone produce nothing.
		 */
		protected void writeResourceDict( PDFOutputStream ostream )
		{
				if( !fonts.isEmpty() )
				{
						ostream.print( " /DA" );

						StringBuilder buffer = new StringBuilder();

						// /DA is one string: every font value, then every color, each with a
						// leading space, written through print_annotation.
						Enumeration e = fonts.elements();
						while( e.hasMoreElements() )
								buffer.append( " " + e.nextElement() );

						e = colors.elements();
						while( e.hasMoreElements() )
								buffer.append( " " + e.nextElement() );

						ostream.print_annotation( buffer.toString() );

						// Each font key is looked up in the catalog's acroFormFonts and the result
						// is written inside /DR /Font, so every key needs a matching entry there.
						ostream.print( " /DR<</Font<<" );

						for( e = fonts.keys(); e.hasMoreElements(); )
						{
								String key = (String)e.nextElement();
								ostream.print(  " " + ostream.trailer.catalog.acroFormFonts.get( key ));
						}
						ostream.print( ">>>>" );

				}
		}



		/**
		 * Writes the field-specific part of the widget dictionary; the order is kept so that
		 * subclass entries from writeAcroField land between /AP and /AA.
		 */
		void writeAnnotBody (PDFOutputStream ostream)
		{
				// Radio kids leave out /FT, /Ff and /T and reach their group through /Parent; a
				// RadioGroup created with deselectableRadio set leaves out only /Ff. RadioGroup
				// never changes type from ACROFIELD_NONE, so the group itself takes this branch.
				if( type != ACROFIELD_RADIO )
				{
						// field type (required)
						ostream.print(" /FT/" + getFieldType() );
						// /Ff (field flags)
						if( !(this instanceof Button.RadioGroup &&
								((Button.RadioGroup)this).deselectableRadio ))
								ostream.print(" /Ff "+properties);
						// field name
						ostream.print( " /T" );
						ostream.printStringPDFEncoding(name);
				}

				// Dispatches to the override, so checkboxes, pushbuttons and radio kids always get
				// an /MK with /CA here.
				writeMKDict( ostream );

				writeResourceDict( ostream );

				writeAppearanceStream( ostream );
				// let child classes do the rest
				writeAcroField( ostream );

				// Actions are written after the subclass entries, so a writeAcroField override
				// must not close the dictionary itself.
				writeAdditionalActions(ostream);

				// /TU is written only when an alternate description was given.
				if( alt_description != null )
				{
						ostream.print(" /TU");
						ostream.printStringPDFEncoding(alt_description);
				}
		}

		/**
		 * Writes each appearance stream as its own object after the annotation; RadioGroup
		 * replaces this to write its radio kids instead.
		 */
		void writeSubObjects(PDFOutputStream ostream)
		{
				for( Enumeration way = appearanceStreams.elements(); way.hasMoreElements(); )
				{
						AppearanceStream ext_stream = (AppearanceStream)way.nextElement();
						ext_stream.write(ostream);
				}
		}

		/**
		 * Every button type reports /FT Btn; the subclasses differ in their /MK, state and action
		 * entries.
		 */
		public abstract static class Button extends AcroField
		{
				Button(String name,String alt_description,int struct_parent,IndirectObject ob, float llx,float lly,float urx,float ury)
				{
						super(name,alt_description,struct_parent,ob,llx,lly,urx,ury);
				}
				String getFieldType()
				{
						return "Btn";
				}

				public static class Checkbox extends Button
				{
						/**
						 * Copies identity, geometry and scripts from the given field and marks the
						 * type as checkbox; the field's flags and annot_properties are not copied.
						 */
						Checkbox(AcroField field)
						{
								super(field.name,field.alt_description,field.struct_parent,field.getID(),field.rect[0],field.rect[1],field.rect[2],field.rect[3]);
								type = ACROFIELD_CHECKBOX;
								cloneAdditionalActions(field);
						}
						void addOption(String name,boolean selected) {}

					   	/**
					   	 * Always writes /MK with the caption as /CA, even when no colors are set,
					   	 * then adds /BG and /BC with a space before each.
					   	 */
					   	protected void writeMKDict( PDFOutputStream ostream )
					   	{
								ostream.print( " /MK<</CA" );
								ostream.printStringPDFEncoding(caption);
								if( background_color != null )
								{
										ostream.print( " /BG[" );
										for( int r  = 0 ; r <  background_color.length ; ++r )
												ostream.print(" " + background_color[r]);
										ostream.print( "]" );

								}
								
								if( border_color != null )
								{
										ostream.print( " /BC[" );
										for( int r  = 0 ; r <  border_color.length ; ++r )
												ostream.print(" " + border_color[r]);
										ostream.print( "]" );
								}
								ostream.print( ">>" );

						}

						/**
						 * /AS, /V and /DV all get the name of the first appearance stream marked
						 * initially selected, or Off when none is.
						 */
						void writeAcroField(PDFOutputStream ostream)
						{
								String on_state = offStateName;
								ostream.print(" /AS /");
								for( Enumeration e = appearanceStreams.elements(); e.hasMoreElements(); )
								{
										AppearanceStream as = (AppearanceStream)e.nextElement();
										// Only the first selected stream counts; with streams Yes
										// (selected) and Off, all three entries become Yes.
										if( as.initiallySelected )
										{
												on_state =as.streamName;
												break;
										}
								}
								ostream.print(on_state);
								ostream.print(" /V /"+on_state);
								ostream.print(" /DV /"+on_state);
						}
				}
				/**
				 * A radio group field whose kids are the Radio widgets in buttons; it writes the
				 * shared value, and each kid writes its own appearance state.
				 */
				public static class RadioGroup extends Button
				{
						/**
						 * When true, writeAnnotBody leaves out /Ff for this group.
						 */
						private boolean deselectableRadio = false;
						public List    buttons;

						/**
						 * Builds a group from a generic field with deselectableRadio false, then
						 * copies that field's scripts.
						 */
						RadioGroup(AcroField field)
						{
								this(field.name, field.alt_description, field.struct_parent, field.getID(), field.rect[0],field.rect[1],field.rect[2],field.rect[3], false);
								cloneAdditionalActions(field);
						}
						
						/**
						 * Starts with an empty buttons list; callers must append the Radio kids
						 * before writing.
						 */
						RadioGroup(String name, String alt_description, int struct_parent, IndirectObject ob, float llx,float lly,float urx,float ury, boolean deselectableRadio)
						{
								super(name,alt_description,struct_parent,ob,llx,lly,urx,ury);
								buttons = new List();
								this.deselectableRadio = deselectableRadio;
						}
						void addOption(String name,boolean selected) {}


						/**
						 * Writes one reference per kid in /Kids and picks the group value from the
						 * kids' selected appearance streams.
						 */
						void writeAcroField(PDFOutputStream ostream)
						{

						// "kids" list
						ostream.print( " /Kids [" );
						String on_state = null;
						for(Enumeration e = buttons.elements(); e.hasMoreElements();)
						{

								AcroField.Radio r_button = (AcroField.Radio)e.nextElement();
								ostream.print(r_button.getID().toStringR()+" ");

								// The break leaves only this kid's stream loop, so the outer loop
								// keeps going: if kids a and b both have a selected non-Off
								// stream, the value is b's stream name.
								for(Enumeration z = r_button.appearanceStreams.elements(); z.hasMoreElements();)
								{
										AppearanceStream as = (AppearanceStream)z.nextElement();
										if( as.initiallySelected && !offStateName.equals( as.streamName ) )
										{
												on_state = as.streamName;
												break;
										}
								}
						}

						ostream.print( "]" );

						// With no kid selected, /V and /DV are left out.
						if( on_state != null )
						{
								ostream.print(" /V/"+on_state);
								ostream.print(" /DV/"+on_state);
						}
						}

						/**
						 * Writes each kid by calling its write method, in buttons order; every
						 * element must be a Radio or the cast fails.
						 */
						void writeSubObjects(PDFOutputStream ostream)
						{

								for(Enumeration e = buttons.elements(); e.hasMoreElements();)
										((Radio)e.nextElement()).write(ostream);
						}

				}
				/**
				 * Shared base of Reset and Submit; it holds the list of field names that its
				 * action applies to.
				 */
				public abstract static class Pushbutton extends Button
				{
						private final List fields;
				
						Pushbutton(String name,String alt_description,int struct_parent,IndirectObject ob, float llx,float lly,float urx,float ury, List fields)
						{
								super(name,alt_description,struct_parent,ob,llx,lly,urx,ury);
								this.fields = fields;
						}
						void addOption(String name,boolean selected) {}


				   /**
				    * Like the Checkbox version, always writes /MK with /CA and adds colors only
				    * when set.
				    */
				   protected void writeMKDict( PDFOutputStream ostream )
				   {
				   		ostream.print( " /MK<</CA" );
						ostream.printStringPDFEncoding(caption);
				   		if( background_color != null )
						{
								ostream.print( " /BG[" );
								for( int r  = 0 ; r <  background_color.length ; ++r )
										ostream.print(" " + background_color[r]);
								ostream.print( "]" );

						}
						if( border_color != null )
						{
								ostream.print( " /BC[" );
								for( int r  = 0 ; r <  border_color.length ; ++r )
										ostream.print(" " + border_color[r]);
								ostream.print( "]" );
						}
						ostream.print( ">>" );

				   }

					/**
					 * Writes /Fields only for a non-null, non-empty list; each element must be a
					 * String and is written through print_annotation. Without /Fields the action
					 * carries no field list.
					 */
					protected void print_fields(PDFOutputStream ostream)
					{   
                        if( fields != null && !fields.isEmpty() )
                            {
                                ostream.print( " /Fields [" );
                                for( Enumeration e = fields.elements(); e.hasMoreElements(); )
                                    	ostream.print_annotation((String)e.nextElement());

                                ostream.print( "]" );
                            }
                    }

					/**
					 * Push button whose action dictionary is a ResetForm action over the given
					 * field names.
					 */
					public static class Reset extends Pushbutton
					{
							Reset(AcroField field, List fields)
							{
									super(field.name,field.alt_description,field.struct_parent,field.getID(),field.rect[0],field.rect[1],field.rect[2],field.rect[3],
													fields);
									type = ACROFIELD_RESET;
									cloneAdditionalActions(field);
							}
							/**
							 * The whole /A dictionary comes from this method; /Fields is omitted
							 * when the list is null or empty.
							 */
							void writeAcroField(PDFOutputStream ostream)
							{
									ostream.print(" /A <</S /ResetForm");
									print_fields(ostream);
									ostream.print(">>");
							}
					}
					/**
					 * Push button whose action submits the form to the given URL, with flags
					 * gathered from setSubmitActionFlags.
					 */
					public static class Submit extends Pushbutton
					{
							private final String url;
							/**
							 * Starts at 0 and only ever gains bits, so /Flags 0 is written when no
							 * flags were set.
							 */
							private int action_flags;

							Submit(AcroField field, List fields,String url)
							{
									super(field.name,field.alt_description,field.struct_parent,field.getID(),field.rect[0],field.rect[1],field.rect[2],field.rect[3],
													fields);
								
									this.url            = url;
									type = ACROFIELD_SUBMIT;
									cloneAdditionalActions(field);
							}
							/**
							 * ORs in the bits, so SA_EXPORT_FORMAT then SA_GET_METHOD gives 4 | 8
							 * = 12.
							 */
							void setSubmitActionFlags(int v)
							{
									action_flags |= v;
							}

							/**
							 * /F holds the URL as a PDF string, then the optional /Fields, then
							 * /Flags with the combined bits.
							 */
							void writeAcroField(PDFOutputStream ostream)
							{
									ostream.print(" /A <</S /SubmitForm /F ");
									ostream.printStringPDFEncoding(url);
									print_fields(ostream);
									ostream.print(" /Flags " + action_flags);
									ostream.print(">>");
							}
					}
					
				}

		}


		/**
		 * Combo or list box field; options keep insertion order and each remembers whether it
		 * starts selected.
		 */
		public static class Choice extends AcroField
		{
				private final boolean  multiSelect;
				private List  options;
				/**
				 * Set once any option is added as selected and never cleared; it gates /V, /DV and
				 * /I.
				 */
				private boolean hasSelected;

				Choice(AcroField field,boolean multi)
				{
						super(field.name,field.alt_description,field.struct_parent,field.getID(),field.rect[0],field.rect[1],field.rect[2],field.rect[3]);
						multiSelect          = multi;
						options                     = new List();
						hasSelected = false;
						
						annot_properties = field.annot_properties;
						cloneAdditionalActions(field);
				}
				String getFieldType()
				{
						return "Ch";
				}

				/**
				 * Each option is a two-element List of name and Boolean; car gives the name and
				 * last gives the flag when writing.
				 */
				void addOption(String name,boolean selected)
				{
						List option = new List();
						option.append(name).append(new Boolean(selected));
						options.snoc(option);
						if( selected ) hasSelected = true;
				}

				/**
				 * Writes the value under the given key: an array of every selected name for
				 * multi-select, or only the first selected name otherwise.
				 */
				private void writeValue(  String name, PDFOutputStream ostream )
				{
				     boolean closing_brackets = false;
				 
						// With no selected option, the key is omitted.
						if( hasSelected )
						{
								ostream.print( " " + name );
								ostream.print( multiSelect ? "[" : "" );
								for( Enumeration e = options.elements(); e.hasMoreElements(); )
								{
										List option = (List)e.nextElement();
										if( ((Boolean)option.last()).booleanValue() )
										{
												// closing_brackets becomes true after the first
												// selected option, which stops single-select from
												// writing more names; with A, B (selected), C
												// (selected) single-select writes only B and
												// multi-select writes [B C].
												if( multiSelect || !closing_brackets )
														ostream.print_annotation((String)option.car());
												closing_brackets = true;
										}
								}
								ostream.print( multiSelect ? "]" : "" );
						}
				}

				/**
				 * /V and /DV carry the same selection; /Opt then lists every option name in
				 * insertion order, selected or not.
				 */
				void writeAcroField(PDFOutputStream ostream)
				{
						writeValue("/V", ostream );
						writeValue("/DV", ostream );
				 		// options list
						ostream.print(" /Opt[");
						for(Enumeration e = options.elements(); e.hasMoreElements();)
						{
								List option = (List)e.nextElement();
								ostream.print_annotation((String)option.car());
						}
						ostream.print("]");

						// 'I' entry: indices of the selected options, written for multiple selection only
						if( multiSelect && hasSelected )
						{
								// idx advances once per option, so with A, B (selected), C
								// (selected) this writes /I [1 2 ].
								int idx = 0;
								ostream.print(" /I [");
								for(Enumeration e = options.elements(); e.hasMoreElements();++idx)
										if( ((Boolean)((List)e.nextElement()).last()).booleanValue() )
												ostream.print(""+idx+" ");

								ostream.print("]");
						}
				}
		}

		/**
		 * Text field holding the initial text, the maximum length and the quadding value.
		 */
		public static class Text extends AcroField
		{
				private final int  maxlen;
				private final String text;
				private short align = 0;


				/**
				 * jtype becomes /Q; the flags set on the source field are not copied, unlike
				 * annot_properties.
				 */
				Text(AcroField field,String text,int maxlen,short jtype)
				{
						super(field.name,field.alt_description,field.struct_parent,field.getID(),field.rect[0],field.rect[1],field.rect[2],field.rect[3]);
						this.text           = text;
						this.maxlen         = maxlen;
						this.align = jtype;
						type = ACROFIELD_TEXT;
						annot_properties = field.annot_properties;
						cloneAdditionalActions(field);

				}
				String getFieldType()
				{
						return "Tx";
				}

				void addOption(String name,boolean selected) {}

				/**
				 * /Q is written only for a non-zero alignment, and /MaxLen only when maxlen is 0
				 * or more, so -1 means no limit.
				 */
				void writeAcroField(PDFOutputStream ostream)
				{
						if( this.align != 0 ) ostream.print("/Q "+this.align);

						// An empty text leaves out /V, but /DV below is always written, as an
						// empty string when the text is empty.
						if( this.text.length() > 0 )
						{
								 ostream.print(" /V ");
								 ostream.print_annotation(this.text);
						}

						 ostream.print(" /DV ");
					  	 ostream.print_annotation(this.text);

						if( this.maxlen > -1 ) ostream.print(" /MaxLen "+this.maxlen);
				}
		}
		/**
		 * Signature field: only /FT Sig and the common entries are written.
		 */
		public static class Signature extends AcroField
		{
				Signature(AcroField field)
				{
						super(field.name,field.alt_description,field.struct_parent,field.getID(),field.rect[0],field.rect[1],field.rect[2],field.rect[3]);
						type = ACROFIELD_SIGNATURE;
						
						annot_properties = field.annot_properties;
						cloneAdditionalActions(field);
				}
				String getFieldType()
				{
						return "Sig";
				}

				void addOption(String name,boolean selected){}

				/**
				 * No type-specific entries.
				 */
				void writeAcroField(PDFOutputStream ostream){}
		}

		/**
		 * One widget of a radio group; it writes its appearance state and a reference to its
		 * group, and relies on the group for the field name and value.
		 */
		public static class Radio extends AcroField
		{

				public Button.RadioGroup parent;

				/**
				 * Copies identity, geometry, annot_properties and scripts from the given field and
				 * links the kid to its group; the group must also list this kid in its buttons for
				 * /Kids to include it.
				 */
				Radio(AcroField field,Button.RadioGroup parent)
				{
						super(field.name,field.alt_description,field.struct_parent,field.getID(),field.rect[0],field.rect[1],field.rect[2],field.rect[3]);
						this.parent = parent;
						type = ACROFIELD_RADIO;
						annot_properties = field.annot_properties;
						cloneAdditionalActions(field);
				}

				void addOption(String name,boolean selected) {}

			   	protected void writeMKDict( PDFOutputStream ostream )
				{
						ostream.print( " /MK<</CA" );
						ostream.printStringPDFEncoding(caption);
						if( background_color != null )
						{

								ostream.print( " /BG[" );
								for( int r  = 0 ; r <  background_color.length ; ++r )
										ostream.print(" "+background_color[r]);
								ostream.print( "]" );

						}
						if( border_color != null )
						{
								ostream.print( " /BC[" );
								for( int r  = 0 ; r <  border_color.length ; ++r )
										ostream.print(" "+border_color[r]);
								ostream.print( "]" );
						}
						ostream.print( ">>" );

				}
				/**
				 * /AS is the first initially selected stream's name, or Off; the group's /V comes
				 * from the same streams but ignores a stream named Off.
				 */
				void writeAcroField(PDFOutputStream ostream)
				{
						String on_state = offStateName;
						ostream.print(" /AS /");
						for( Enumeration e = appearanceStreams.elements(); e.hasMoreElements(); )
						{
								AppearanceStream as = (AppearanceStream)e.nextElement();
								if( as.initiallySelected )
								{
										on_state = as.streamName;
										break;
								}
						}
						ostream.print(on_state);
						// Needs a non-null parent, since the group's ID is read here.
						ostream.print(" /Parent " + this.parent.getID().toStringR());
				}
				/**
				 * Never used for output, since writeAnnotBody skips /FT for radio kids.
				 */
				String getFieldType()
				{
						return null;
				}
		}



		/**
		 * Placeholder field built with the constructor that takes no structure parent; it has no
		 * field type and writes no type-specific entries.
		 */
		public static class Fake extends AcroField
		{
				Fake(String name, String alt_description, IndirectObject ob, float llx, float lly, float urx, float ury)
				{
						super(name,alt_description,ob,llx,lly,urx,ury);
				}
				String getFieldType()
				{
						return null;
				}
				void writeAcroField(PDFOutputStream ostream) {}
				void addOption(String name,boolean selected){}
		}
		
		
		

}
