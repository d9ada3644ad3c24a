/*
 * Copies an interview XML file while anonymizing it: names in the alter list are replaced by
 * numeric ids, Index elements under Alters are rewritten with those same ids, and First and Last
 * texts are replaced by a name taken from the output file. A single SAX pass drives a StAX writer.
 * Text is buffered between callbacks and written out when the next tag starts or ends. The
 * name-to-id map is filled while the alter list is read, so that list must come before any Alters
 * element.
 */
package bririrel.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Replace names by ids
 *
 */
public class SubstituteAlterNames extends DefaultHandler {
	private HashMap<String, Integer> alterName2Id;
	private XMLStreamWriter writer;
	private String fakeEgoname;

	private static final String 
		elem_Interview = "Interview",
		elem_Name = "Name",
		elem_AlterList = "AlterList",
		elem_Alters = "Alters",
		elem_Answer = "Answer",
		elem_Index = "Index",
		elem_QuestionId = "QuestionId",
		elem_Answered = "Answered",
		elem_Value = "Value",
		elem_Adjacent = "Adjacent",
		elem_String = "String",
		elem_TimeStamp = "TimeStamp",
		elem_First = "First",
		elem_Last = "Last",
		elem_Complete = "Complete";
	
	private static final String
		attr_StudyName = "StudyName",
		attr_NumAlters = "NumAlters",
		attr_name = "name";

	
    /**
     * Character data collected since the last tag; SAX may deliver one text node in several
     * chunks.
     */
    private StringBuffer curr_pcd;
    boolean withinAlters, withinName, withinAlterList;

	
	public static void main(String[] args) {
		if (args.length < 2){
			System.out.println("usage: java bririrel.anonymize.SubstituteAlterNames <indir> <outfilebase>");
			System.exit(1);
		}
		
		try {
			String [] filenames = new File(args[0]).list();

			// The counter i advances only for matched files, so output names are numbered 0, 1, 2
			// without gaps even when other files are skipped.
			for (int n = 0, i = 0; n < filenames.length; n++) {
				if (filenames[n].toLowerCase().endsWith(".int")) {
					String infilename = new File(args[0], filenames[n]).getPath();
					// For example, with base "out/anon", the third matching file is written to
					// "out/anon2.int".
					String outfilename = args[1] + i + ".int";
					new SubstituteAlterNames(infilename, outfilename);
					i++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SubstituteAlterNames(String infile, String outfile) throws Exception {
		String [] path = outfile.split("/|\\\\");
		// Takes the last path segment, split on either slash, and drops its last four characters:
		// "out/anon2.int" becomes "anon2".
		fakeEgoname = path[path.length - 1].substring(0, path[path.length - 1].length() - 4);
		alterName2Id = new HashMap<String, Integer>();
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		try (FileOutputStream out = new FileOutputStream(outfile)) {
			writer = factory.createXMLStreamWriter(out, "utf-8");
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// do not resolve external entities from the input files
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(this);
			xr.parse(infile);
			writer.flush();
			writer.close();
		}
	}

    public void startDocument(){
    	curr_pcd = new StringBuffer();
    	withinAlters = false;
    	withinName = false;
    	withinAlterList = false;
    	try {
	    	writer.writeStartDocument();
	    	writer.writeCharacters("\n");
    	} catch (Exception e) { 
			e.printStackTrace();
			System.exit(1);
    	}
    }

	public void endDocument(){
    }
    
	public void startElement(String uri,String localName,String qname,Attributes attributes){
		try {
			// Writes pending text before opening the new element, so mixed content keeps its
			// order.
			writer.writeCharacters(curr_pcd.toString());
			curr_pcd = new StringBuffer();
			
	    	if (localName.equals(elem_Name)) withinName = true;
	    	
	    	if (localName.equals(elem_Alters)) withinAlters = true;

	    	if (localName.equals(elem_AlterList)) withinAlterList = true;
	    
	    	if (localName.equals(elem_Index) && withinAlters) {
				/* substitute the alter name with its id
				 * id = alterName2Id.get(alter)
				 * */
	    		writer.writeStartElement(elem_Index); 
				String alter = attributes.getValue(attr_name);
				// A name that was not recorded in the alter list gives null here, the unboxing
				// throws, and the catch block ends the process.
				int id = alterName2Id.get(alter);
				writer.writeAttribute(attr_name, Integer.toString(id));
	    	} else {
				writer.writeStartElement(localName);
				
				// All other elements are copied with every attribute unchanged.
				int n = attributes.getLength();
				for (int k = 0; k < n; k++) {
					String attrValue = attributes.getValue(k);
					String attrName = attributes.getLocalName(k);
					writer.writeAttribute(attrName, attrValue);
				}
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
    }

    public void endElement(String uri,String localName,String qname){
    	try {
	    	if (localName.equals(elem_Alters)) withinAlters = false;

	    	if (localName.equals(elem_AlterList)) withinAlterList = false;
	    	
	    	// The finished name text is registered first, so the lookup on the next line always
	    	// finds it.
	    	if (localName.equals(elem_Name) && withinAlterList) {
	    		withinName = false;
	        	insertAlter(curr_pcd.toString());
			    writer.writeCharacters(alterName2Id.get(curr_pcd.toString()).toString());
	    	}
	    	else if (localName.equals(elem_First)) {
	    		// Both First and Last get the same replacement text, and their original text is
	    		// dropped.
	    		writer.writeCharacters(fakeEgoname);
	    	}
	    	else if (localName.equals(elem_Last)) {
	    		writer.writeCharacters(fakeEgoname);
	    	}
	    	else 
	    		writer.writeCharacters(curr_pcd.toString());
	
	    	// The buffer is cleared before the end tag is written, so this text is not written
	    	// again by the next startElement.
	    	curr_pcd = new StringBuffer();
	    	writer.writeEndElement();
    	} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
    	}
    }

    public void characters(char[] ca,int start,int length){
    	curr_pcd.append(ca, start, length);
    }
    
    private void insertAlter(String currAlter) {
		// The id is the map size before insertion: A, B gives 0 and 1. A repeated name is given
		// the current size again, so A, B, A leaves A mapped to 2.
		alterName2Id.put(currAlter, alterName2Id.size());
    }
}
