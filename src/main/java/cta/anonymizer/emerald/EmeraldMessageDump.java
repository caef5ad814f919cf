/*
 * Writes a readable dump of every message that passes through, to standard output, standard error
 * or a named file. The NodeList constructor picks the stream from "Output" child elements, and the
 * Node constructor runs it first and then applies the "verbose" attribute. process(EmeraldMessage)
 * prints the header and then walks the fields recursively, indenting nested field arrays two more
 * spaces for each level. process(MPSSignal_Finished) flushes, closes the stream only if this
 * object opened a file, and drops it, after which further messages are passed through without
 * output. Every message is returned unchanged, so the dump can sit in the middle of a processing
 * chain.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldCharArray;
import com.sri.emerald.message.EmeraldEtherAddr;
import com.sri.emerald.message.EmeraldIPAddr;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldMessageFieldTypes;
import com.sri.mps.MPSSignal_Finished;
import com.sri.util.Logger;
import com.sri.util.XMLSupport;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * <b>Module Usage:</b><br>
 * Emerald messages can be dumped either to stderr, stdout, or to a
 * user specified filename.<br>
 * XML usage:<br>
 * <br><code><pre>
 * &lt;emsgdump&gt;<br>
 *  &lt;Output&gt;STRING_TAG<br>
 *      STRING can be: "err"  (dump to the error stream),
 *                     "out"  (dump to the standard output stream), or
 *                     a quoted filename.
 *  &lt;/Output&gt;<br>
 * &lt;/emsgdump&gt;
 * </pre></code> <br>
 * <br>
 * The module produces a dump of each message's fields to the selected output.
 *
 */
public class EmeraldMessageDump implements EmeraldMessageFieldTypes
{
    public final static String RCS_id =
        "$Id: EmeraldMessageDump.java,v 1.10 2007/02/08 17:59:27 jdoe Exp $";

    private static final String _STR_MODULE_NAME_ = "emsgdump";
    private static final String _STR_VERBOSE_     = "verbose";
    private static final String _STR_TRUE_        = "true";
    private static final String _STR_FALSE_       = "false";
    private static final String _STR_OUTPUT_TAG_  = "Output";
    private static final String _STR_ERR_         = "err";
    private static final String _STR_OUT_         = "out";

    /**
     * Standard output is the default, so a configuration with no Output element still produces a
     * dump.
     */
    private PrintStream _os = System.out;
    /**
     * Records that _os was opened here, which is the only case in which the finish signal closes
     * it.
     */
    private boolean     _fIsFile = false;
    private boolean     _fIsGood = false;
    /**
     * When false, fields whose isPresent flag is off are left out of the dump; null entries are
     * printed either way.
     */
    private boolean     _fIsVerbose = false;

    protected
    EmeraldMessageDump()
    {
    }

    public
    EmeraldMessageDump(Node node)
    {
        // Runs the Output parsing first, so a bad verbose value below can clear the _fIsGood that
        // it set.
        this(node.getChildNodes());

        String verboseVal =
            ((Element)node).getAttribute(_STR_VERBOSE_);

        // DOM getAttribute returns an empty string for an absent attribute, which keeps the
        // default false without an error; matching is exact, so a value such as "TRUE" is logged
        // as bad and marks the module not good.
        if (verboseVal.equals(_STR_TRUE_))
            _fIsVerbose = true;
        else
            if (verboseVal.equals(_STR_FALSE_))
                _fIsVerbose = false;
            else if (verboseVal.length() > 0) {
                Logger.LogError("emsgdump \"verbose\"" +
                                " has a bad value: \"" + verboseVal +"\"");
                _fIsGood = false;
            }
    }

    protected
    EmeraldMessageDump(NodeList params)
    {
        int errCount = 0;

        // Every child named Output is handled in document order, so when there are several, the
        // last one that opens successfully decides _os.
        for (int i = 0; i < params.getLength(); i++) {
            Node aNode = params.item(i);
            String name = aNode.getNodeName();

            if (name.equals(_STR_OUTPUT_TAG_)) {
                // After trimming, exactly "err" or "out" picks a standard stream; an empty value
                // is an error, and any other text is taken as a file name.
                String value = (XMLSupport.GetStringNodeValue(aNode)).trim();

                if (value.equals(_STR_ERR_)) {
                    _os = System.err;
                } else
                    if (value.equals(_STR_OUT_)) {
                        _os = System.out;
                    } else
                        if (value.equals("")) {
                            Logger.LogError("emsgdump \"Output\" is blank");
                            errCount++;
                        } else {
                            try {
                                // A file that cannot be opened leaves _os at its previous value
                                // and counts as an error.
                                _os = new PrintStream(new FileOutputStream(value));
                                _fIsFile = true;
                            } catch (Exception e) {
                                Logger.LogError
                                    ("emsgdump \"Output\" failed to open" +
                                     " \"" + value + "\"");
                                errCount++;
                            }
                        }
            }
        }

        // Any blank or unopenable Output leaves the module not good.
        if (errCount == 0)
            _fIsGood = true;
    }

    public boolean
    isGood()
    {
        return _fIsGood;
    }

    /**
     * Synchronized so that the lines of one message are not interleaved with those of another
     * message written to the same stream; once the finish signal has set _os to null, messages
     * pass through without output.
     */
    public synchronized
    Object process(EmeraldMessage msg)
    {
        if (_os != null) {
            _os.println(" ");
            _os.println("EmeraldMessage " + msg.headerInfo());
            _printFieldVector(msg.fields, "  ");
        }
        return msg;
    }

    /**
     * Prints one line per field as "[index]: description", followed by a value summary. Values
     * that are arrays print a count line and then one indented line per element. Field arrays
     * recurse with the prefix two spaces longer, so "  " becomes "    " one level down.
     */
    private void
    _printFieldVector(EmeraldMessageField[] fields, String prefix)
    {
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                // A null slot is always printed, even when not verbose, so that index gaps stay
                // visible.
                if (fields[i] == null) {
                    _os.println(prefix + "[" + i + "]: <null>");
                } else {
                    if (!_fIsVerbose && !fields[i].isPresent) {
                        continue;
                    }
                    String fieldString =
                        prefix + "[" + i + "]: " + fields[i].toString(false);

                    if (fields[i].isPresent && fields[i].value != null) {
                        // The contents of a field array may be held either as a Vector or as a
                        // plain EmeraldMessageField array; both are turned into an array so that
                        // the same recursion handles them.
                        if (fields[i].fType == eTypeFieldArray) {
                            // Value may be a Vector - get array from
                            // Vector to allow recursion
                            //
                            Object fieldArray = fields[i].value;
                            EmeraldMessageField[] aFieldArray;
                            if (fieldArray instanceof Vector) {
                                Vector aVector = (Vector)fieldArray;
                                // Passing a zero-length typed array makes toArray return an
                                // EmeraldMessageField[], which the cast needs.
                                aFieldArray = (EmeraldMessageField[]) aVector.toArray(new EmeraldMessageField[0]);
                                _os.println(fieldString + ", values[" + aFieldArray.length + "]:");
                                _printFieldVector(aFieldArray, prefix + "  ");
                            } else {
                                EmeraldMessageField[] subField =
                                    (EmeraldMessageField[]) fields[i].value;
                                _os.println(fieldString +
                                            ", values[" + subField.length + "]:");
                                _printFieldVector(subField, prefix + "  ");
                            }
                        } else {
                            // The instanceof checks run in a fixed order, and the first element
                            // type that matches decides the layout.
                            if (fields[i].value instanceof int[]) {
                                int[] intVec = (int[]) fields[i].value;
                                _os.println(fieldString +
                                            ", values[" + intVec.length + "]:");
                                for (int ii = 0; ii < intVec.length; ++ii) {
                                    _os.println(prefix + "  [" + ii + "]: " + intVec[ii]);
                                }
                            } else {
                                // Every short array prints its decimal values, and only fields
                                // typed eTypeByteArray also get an upper-case hex column: for
                                // example 171 prints as "171\tAB".
                                if (fields[i].value instanceof short[]) {
                                    // Byte array fields also get their
                                    // values printed in hex
                                    //
                                    boolean fIsByteArray = (fields[i].fType == eTypeByteArray);
                                    short[] shortVec = (short[]) fields[i].value;
                                    _os.println(fieldString +
                                                ", values[" + shortVec.length + "]:");
                                    for (int ii = 0; ii < shortVec.length; ++ii) {
                                        _os.print(prefix + "  [" + ii + "]: " + shortVec[ii]);
                                        if (fIsByteArray) {
                                            _os.print("\t" + ((Integer.toString(shortVec[ii], 16)).toUpperCase()));
                                        }
                                        _os.println();
                                    }
                                } else {
                                    if (fields[i].value instanceof long[]) {
                                        long[] longVec = (long[]) fields[i].value;
                                        _os.println(fieldString +
                                                    ", values[" + longVec.length + "]:");
                                        for (int ii = 0; ii < longVec.length; ++ii) {
                                            _os.println(prefix + "  [" + ii + "]: " + longVec[ii]);
                                        }
                                    } else {
                                        if (fields[i].value instanceof String[]) {
                                            String[] strVec = (String[]) fields[i].value;
                                            _os.println(fieldString +
                                                        ", values[" + strVec.length + "]:");
                                            for (int ii = 0; ii < strVec.length; ++ii) {
                                                _os.println(prefix + "  [" + ii + "]: " + strVec[ii]);
                                            }
                                        } else {
                                            if (fields[i].value instanceof EmeraldCharArray[]) {
                                                EmeraldCharArray[] strVec = (EmeraldCharArray[]) fields[i].value;
                                                _os.println(fieldString +
                                                            ", values[" + strVec.length + "]:");
                                                for (int ii = 0; ii < strVec.length; ++ii) {
                                                    _os.println(prefix + "  [" + ii + "]: " + strVec[ii]);
                                                }
                                            } else {
                                                if (fields[i].value instanceof EmeraldIPAddr[]) {
                                                    EmeraldIPAddr[] ipVec = (EmeraldIPAddr[]) fields[i].value;
                                                    _os.println(fieldString +
                                                                ", values[" + ipVec.length + "]:");
                                                    for (int ii = 0; ii < ipVec.length; ++ii) {
                                                        _os.println(prefix + "  [" + ii + "]: " + ipVec[ii]);
                                                    }
                                                } else {
                                                    if (fields[i].value instanceof EmeraldEtherAddr[]) {
                                                        EmeraldEtherAddr[] ethVec = (EmeraldEtherAddr[]) fields[i].value;
                                                        _os.println(fieldString +
                                                                    ", values[" + ethVec.length + "]:");
                                                        for (int ii = 0; ii < ethVec.length; ++ii) {
                                                            _os.println(prefix + "  [" + ii + "]: " + ethVec[ii]);
                                                        }
                                                    } else {
                                                        // A single field stored as the value of a non-array
                                                        // field is printed with an ERROR marker instead of
                                                        // being expanded.
                                                        if (fields[i].value instanceof EmeraldMessageField) {
                                                            _os.println(fieldString + ", (ERROR) value="+fields[i].value);
                                                        } else {
                                                            String addOn = "";
                                                            // Numeric values of field types numbered 4 through 6
                                                            // get a hex suffix only when above 15: 255 prints as
                                                            // "255 (ff)", while 15 or any negative value prints
                                                            // without one.
                                                            if ((fields[i].value instanceof Number) && 
                                                                (fields[i].fType >= 4) && (fields[i].fType <= 6)) { 
                                                                // do hex conversion if long > 15
                                                                long lvalue = ((Number)fields[i].value).longValue();
                                                                if (lvalue > 15) {
                                                                    addOn = " (" + Long.toHexString(lvalue) + ")";
                                                                }
                                                            }
                                                            _os.println(fieldString + ", value=" +
                                                                        fields[i].value + addOn);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when a field is present but has a null value, or when verbose
                        // mode lets an absent field through.
                        _os.println(fieldString + ", no values.");
                    }
                }
            }
        }
    }

    public Object process(MPSSignal_Finished signal)
    {
        _os.flush();

        // Only a file stream is closed; closing System.out or System.err would close that stream
        // for the whole process.
        if (_fIsFile) {
            _os.close();
        }
        // Clearing the stream makes later calls to process(EmeraldMessage) skip output.
        _os = null;
        return null;
    }
} // end of class EmeraldMessageDump
