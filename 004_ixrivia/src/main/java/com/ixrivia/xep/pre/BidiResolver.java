/*
 * Sits in front of another element handler and passes element events through to it, turning each
 * text run into a pseudo element 0 that carries the text as its $TEXT attribute. Text is shaped
 * according to its direction and its context's direction; a run whose direction differs from the
 * context and isn't neutral is wrapped in element 22. When the delayed flag is set, events are
 * stored as records in the queue instead of being forwarded; calling play on each record later
 * replays it to the wrapped handler.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.util.List;
import com.ixrivia.xep.lib.Session;

/**
    This class resolves the bidi direction of text.
*/

public class BidiResolver implements ElementHandler, PIHandler{
    private final Session session;
    private final ElementHandler handler;
    public BidiResolver(ElementHandler handler, Session session){
        this.handler = handler;
        this.session = session;
    }

    /**
     * Empties the record queue without replaying it; the delayed flag keeps its value.
     */
    public void reset(){
        queue.clear();
    }

    /**
     * While true, start, end and text events are appended to the queue in arrival order rather
     * than forwarded.
     */
    private boolean delayed = false;
    private final List queue = new List();

    public void startElement(short element, AttList attributes) throws CompilerException{
        if (delayed){
            queue.append(new StartRecord(element, attributes));
        }else{
            handler.startElement(element, attributes);
        }
    }

    public void endElement(short element) throws CompilerException{
        if (delayed){
            queue.append(new EndRecord(element));
        }else{
            handler.endElement(element);
        }
    }

    /**
     * Processing instructions are never queued: they go straight through when the wrapped handler
     * also accepts them, and are dropped otherwise.
     */
    public void processingInstruction(String target, String data) throws CompilerException{
        if (handler instanceof PIHandler){
            ((PIHandler)handler).processingInstruction(target, data);
        }
    }

    public void characters(String text, AttList attributes, Attr direction, ParserContext context){
        try{
            // With context LEFTTORIGHT and direction RIGHTTOLEFT this is true; a NEUTRAL run never
            // changes direction.
            boolean changeDirection = direction != context.direction && direction != Bidi.NEUTRAL;
            // With context RIGHTTOLEFT and direction NEUTRAL, mirrored is true while
            // changeDirection stays false.
            boolean mirrored = direction == Bidi.RIGHTTOLEFT || context.direction == Bidi.RIGHTTOLEFT && direction == Bidi.NEUTRAL;
            text = Bidi.shape(text, mirrored);         
            // Text whose direction differs from the context is wrapped in element 22 carrying the new direction
            if (changeDirection){
                // The copy receives the new direction, so the caller's list, later used for the
                // text itself, keeps no $direction entry.
                AttList dirlist = (AttList)attributes.clone();
                dirlist.put(Attn.$direction, direction);
                startElement((short)22, dirlist);
            }
            if (delayed){
                queue.append(new TextRecord(text, attributes));
            }else{
                // The caller's attribute list is modified in place here.
                attributes.put(Attn.$TEXT, Attr.Word.createUncached(text));
                startElement((short)0, attributes);
                endElement((short)0);
            }
            if (changeDirection){
                endElement((short)22);
            }
        }catch(CompilerException ce){
            // Errors are reported to the session instead of thrown, so a failing text node doesn't
            // stop later events.
            this.session.error("Error while processing text node: "+ce);
        }
    }
    interface Record{
        /** Play record into the element handler */
        public void play() throws CompilerException;
    }
    public class StartRecord implements Record{
        public short element;
        public AttList attributes;
        public StartRecord(short element, AttList attributes){
            this.element = element;
            this.attributes = attributes;
        }
        public void play() throws CompilerException{
            handler.startElement(element, attributes);
        }
    }
    public class EndRecord implements Record{
        public short element;
        public EndRecord(short element){
            this.element = element;
        }
        public void play() throws CompilerException{
            handler.endElement(element);
        }
    }
    public class TextRecord implements Record{
        public String text;
        public AttList attributes;
        public TextRecord(String text, AttList attributes){
            this.text = text;
            this.attributes = attributes;
        }
        public void play() throws CompilerException{
            // Like the direct path, this writes $TEXT into the stored attribute list and emits
            // element 0 through the outer startElement and endElement.
            attributes.put(Attn.$TEXT, Attr.Word.createUncached(text));
            startElement((short)0, attributes);
            endElement((short)0);
        }
    }
}
