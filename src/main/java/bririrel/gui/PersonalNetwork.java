/*
 * Loads one interview XML file into memory by a SAX parse run from the constructor, then serves
 * ego, alter and dyad answers and can write the network as GraphML. The parser callbacks share
 * state fields (the text buffer, the current answer and the alter names taken from Alters) and
 * fill alterName, alterAttributes, egoAttributes and dyadAttributes. An answer is filed only when
 * its Answer end tag arrives, so its child elements must come first within it. write2GraphML reads
 * the same maps together with the study's question definitions to emit keys, graph data, nodes and
 * edges. A failed parse leaves a partly filled object with complete set to false.
 */
package bririrel.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/* -Code Data type description
 ========================================================================================
 Data type code                                Allowed values          Meaning
 ---------------------------------------------------------------------------------------
 Interview                                     .
 Interview.StudyName                           String
 Interview.NumAlters                           Integer                 >=0
 Interview.Name                                .
 Interview.Name.First                          String
 Interview.Name.Last                           String
 Interview.Answers                             .
 Interview.Answers.Answer                      .
 Interview.Answers.Answer.QuestionId           Integer                 >=0
 Interview.Answers.Answer.Answered             true/false
 Interview.Answers.Answer.Value                Integer
 Interview.Answers.Answer.String               String
 Interview.Answers.Answer.Index                Integer                 >=0
 Interview.Answers.Answer.Alters               .
 Interview.Answers.Answer.Alters.Index         Integer                 >=0
 Interview.Answers.Answer.TimeStamp            EnglishTimeStamp        month day year hour minute second             
 Interview.AlterList                           .
 Interview.AlterList.Alter                     .
 Interview.AlterList.Alter.Index               Integer                 >=0
 Interview.AlterList.Alter.Name                String                  .
 
 */

public class PersonalNetwork extends DefaultHandler {

    private Study study;
    /**
     * Starts true before parsing and is cleared by a parse exception, a false Complete element or
     * the alter count check; it is never set back to true.
     */
    private boolean complete;//are the demanded attributes set and is NumAlters correct
    /**
     * Counts timestamps that do not split into exactly six tokens.
     */
    private int numberOfIncompleteTimestamps;
    private String filename;
    private File file;
    private String egoFirstName, egoLastName;
    private int numAlters;//NumAlters of the Interview element
    private HashSet<String> alterName;
    private HashMap<Long, Answer> egoAttributes;
    /**
     * Each listed alter gets an empty map in insertAlter, so alter answers must name an alter
     * listed earlier in the file.
     */
    private HashMap<String, HashMap<Long, Answer>> alterAttributes;
    /**
     * Only pairs with at least one tie answer get an entry, keyed by the UnorderedDyad built from
     * the answer's two alter names.
     */
    private HashMap<UnorderedDyad, HashMap<Long, Answer>> dyadAttributes;

    /*
     -Methods of dyads
     ................................................
    
     */
    public Iterator<String> alters() {
        return alterName.iterator();
    }

    public Iterator<UnorderedDyad> ties() {
        // Yields only dyads that have some tie answer, not every pair of alters.
        return dyadAttributes.keySet().iterator();
    }

    //Returned string is null if the question has no answer.
    public String getEgoValue(Long egoAttrId) {
        Answer ans = egoAttributes.get(egoAttrId);
        return ans == null ? null : ans.textValue();
    }

    public String getAlterValue(Long alterAttrId, String alterName) {
        Answer ans = (alterAttributes.get(alterName)).get(alterAttrId);
        return ans == null ? null : ans.textValue();
    }

    //Returned string is null if no entry is found for the dyad or it has no answer to the question.
    public String getDyadValue(Long dyadAttrId, String alterName1, String alterName2) {
        UnorderedDyad dyad = new UnorderedDyad(alterName1, alterName2);
        HashMap<Long, Answer> dyadAns = dyadAttributes.get(dyad);
        if (dyadAns == null) {
            return null;
        }
        Answer ans = dyadAns.get(dyadAttrId);
        return ans == null ? null : ans.textValue();
    }

    public String getDyadValue(Long dyadAttrId, UnorderedDyad e) {
        HashMap<Long, Answer> dyadAns = dyadAttributes.get(e);
        if (dyadAns == null) {
            return null;
        }
        Answer ans = dyadAns.get(dyadAttrId);
        return ans == null ? null : ans.textValue();
    }

    /*
     -Access of instance data
     ......................................
    
     */
    public int numberOfAlters() {
        return alterName.size();
    }

    public boolean complete() {
        return complete;
    }

    public int numberOfIncompleteTimestamps() {
        return numberOfIncompleteTimestamps;
    }

    public String filename() {
        return filename;
    }

    public File file() {
        return file;
    }

    public String egoFirstName() {
        return egoFirstName;
    }

    public String egoLastName() {
        return egoLastName;
    }

    /*
     -XML constants
     ......................................
    
     */
    //tags
    private static final String elem_Interview = "Interview";
    private static final String elem_Name = "Name";
    private static final String elem_AlterList = "AlterList";
    private static final String elem_Alters = "Alters";
    private static final String elem_Answer = "Answer";
    private static final String elem_Index = "Index";
    private static final String elem_QuestionId = "QuestionId";
    private static final String elem_Answered = "Answered";
    private static final String elem_Value = "Value";
    private static final String elem_Adjacent = "Adjacent";
    private static final String elem_String = "String";
    private static final String elem_TimeStamp = "TimeStamp";
    private static final String elem_First = "First";
    private static final String elem_Last = "Last";
    private static final String elem_Complete = "Complete";
    //Attributes
    private static final String attr_StudyName = "StudyName";
    private static final String attr_NumAlters = "NumAlters";
    private static final String attr_name = "name";
    /*
     -Instance constructor
     ......................................
     */
    public PersonalNetwork(Study study, File file) {

        this.study = study;
        alterName = new HashSet<String>();
        egoAttributes = new HashMap<Long, Answer>();
        alterAttributes = new HashMap<String, HashMap<Long, Answer>>();
        dyadAttributes = new HashMap<UnorderedDyad, HashMap<Long, Answer>>();

        try {

            this.file = file;
            String name = file.getName();
            // Drops the last four characters, so "ego12.xml" becomes "ego12".
            filename = name.substring(0, name.length() - 4);//ignoring ".xml" ending
            // Set before parsing because the handlers and catch blocks may clear it.
            complete = true; //so far

            XMLReader xr = XMLReaderFactory.createXMLReader();
            // Must come before parse for the features to apply.
            disableExternalEntities(xr);
            // The parse runs synchronously with this object as handler, so every map is filled
            // when the constructor returns.
            xr.setContentHandler(this);
            try (FileInputStream in = new FileInputStream(file)) {
                xr.parse(new InputSource(in));
            }

        } catch (SAXException se) {
            complete = false;
            System.err.println("parsing of interview file " + file.getAbsolutePath() + " failed");
            System.err.println("SAXException: " + se.getMessage());
            se.printStackTrace(System.err);
        } catch (IOException ie) {
            complete = false;
            System.err.println("parsing of interview file " + file.getAbsolutePath() + " failed");
            System.err.println("IOException: " + ie.getMessage());
            ie.printStackTrace(System.err);
        }
    }

    //Keeps the parser from resolving external entities and DTDs; features the parser does not know are skipped
    static void disableExternalEntities(XMLReader xr) {
        // Feature URIs the reader does not know or support raise SAXException subclasses, which
        // the loop skips.
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                xr.setFeature(feature, false);
            } catch (SAXException ignored) {
            }
        }
    }

    /*
     -Write GraphML
     .................................
     */
    public void write2GraphML(FileOutputStream fos) throws Exception {
        //Create writer
        XMLStreamWriter writer = (XMLOutputFactory.newInstance()).createXMLStreamWriter(fos, "utf-8");
        // GraphML needs every key element before the graph element, so all three key groups are
        // written first.
        writer.writeStartDocument();
        writer.setDefaultNamespace("http://graphml.graphdrawing.org/xmlns/graphml");
        writer.writeStartElement("graphml");
        writer.writeDefaultNamespace("http://graphml.graphdrawing.org/xmlns/graphml");

        //Write the GraphML attribute definitions and remember the associated keyword
        HashMap<Long, String> questionid2keyid = new HashMap<Long, String>();
        // Key ids run d1, d2 and onward across all levels: ego names take d1 and d2, two ego
        // questions take d3 and d4, and the alter name then takes d5.
        int nl = 1;//Next label number.
        //graph-level
        String d_name_ego_first = "d" + (nl++);
        writeKey("ego first name", "ego first name", "string", "graph", d_name_ego_first, writer);
        String d_name_ego_last = "d" + (nl++);
        writeKey("ego last name", "ego last name", "string", "graph", d_name_ego_last, writer);
        HashMap<Long, Question> EgoDefinition = study.getEgoQuestions();
        Question egoque;
        for (Long egoquestionid : EgoDefinition.keySet()) {
            egoque = EgoDefinition.get(egoquestionid);
            String typeS = "string";
            // Answer type 1 is declared as double; every other type as string.
            if (egoque.answerType() == 1) { //numeric answer
                typeS = "double";
            }
            String s = "d" + (nl++);
            writeKey(egoque.text(), egoque.title(), typeS, "graph", s, writer);
            // One map serves all three levels, so the data elements below look up their key id by
            // question id alone.
            questionid2keyid.put(egoque.id(), s);
        }
        //node-level
        String d_name_alter = "d" + (nl++);
        writeKey("alter name chosen by ego", "alter name", "string", "node", d_name_alter, writer);
        HashMap<Long, Question> AlterDefinition = study.getAlterQuestions();
        Question alterque;
        for (Long alterquestionid : AlterDefinition.keySet()) {
            alterque = AlterDefinition.get(alterquestionid);
            String typeS = "string";
            if (alterque.answerType() == 1) { //numeric answer
                typeS = "double";
            }
            String s = "d" + (nl++);
            writeKey(alterque.text(), alterque.title(), typeS, "node", s, writer);
            questionid2keyid.put(alterque.id(), s);
        }
        //edge-level
        HashMap<Long, Question> TieDefinition = study.getTieQuestions();
        Question tieque;
        for (Long tiequestionid : TieDefinition.keySet()) {
            tieque = TieDefinition.get(tiequestionid);
            String typeS = "string";
            if (tieque.answerType() == 1) { //numeric answer
                typeS = "double";
            }
            String s = "d" + (nl++);
            writeKey(tieque.text(), tieque.title(), typeS, "edge", s, writer);
            questionid2keyid.put(tieque.id(), s);
        }

        //Write the content
        writer.writeStartElement("graph");
        writer.writeAttribute("id", "G");
        // Edges carry no direction, matching the unordered dyads they come from.
        writer.writeAttribute("edgedefault", "undirected");

        /*
         -Graph attributes
         ==============
         */
        //write name
        writer.writeStartElement("data");
        writer.writeAttribute("key", d_name_ego_first);
        writer.writeCharacters(this.egoFirstName());
        writer.writeEndElement();
        writer.writeStartElement("data");
        writer.writeAttribute("key", d_name_ego_last);
        writer.writeCharacters(this.egoLastName());
        writer.writeEndElement();
        //other attributes
        for (Long egoquestionid : EgoDefinition.keySet()) {
            writer.writeStartElement("data");
            writer.writeAttribute("key", questionid2keyid.get(egoquestionid));
            // A question without an answer gives an empty data element.
            writer.writeCharacters(this.getEgoValue(egoquestionid));
            writer.writeEndElement();
        }

        /*
         -Nodes-
         =============
         */
        String[] allalters = alterName.toArray(new String[]{});
        
            //hash map for reverse-resolution of alters ids
            HashMap<String, Integer> alter2number = new HashMap<String, Integer>();
            for (int i = 0; i < allalters.length; i++) {
                alter2number.put(allalters[i], i);
            }
            
            
            for (int i = 0; i < allalters.length; i++) {
            writer.writeStartElement("node");
            writer.writeAttribute("id", "v" + i);
            //name
            writer.writeStartElement("data");
            writer.writeAttribute("key", d_name_alter);
            writer.writeCharacters(allalters[i]);
            writer.writeEndElement();
            //other attributes
            for (Long alterquestionid : AlterDefinition.keySet()) {
                writer.writeStartElement("data");
                writer.writeAttribute("key", questionid2keyid.get(alterquestionid));
                writer.writeCharacters(this.getAlterValue(alterquestionid, allalters[i]));//writeCharacters() automatically translates XML coded stuff.
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        /*
         -Edges-
         =============
         */
        for (Iterator<UnorderedDyad> itt = this.ties(); itt.hasNext();) {
            UnorderedDyad dyad = itt.next();
            writer.writeStartElement("edge");
            // Both dyad members must be listed alters, or the id becomes "vnull".
            writer.writeAttribute("source", "v" + alter2number.get(dyad.a));
            writer.writeAttribute("target", "v" + alter2number.get(dyad.b));

            //other attributes
            for (Long tiequestionid : TieDefinition.keySet()) {
                writer.writeStartElement("data");
                writer.writeAttribute("key", questionid2keyid.get(tiequestionid));
                writer.writeCharacters(this.getDyadValue(tiequestionid, dyad));//writeCharacters() automatically translates XML coded stuff.
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }

        // Closes graph; the next end tag closes graphml.
        writer.writeEndElement();  //graph

        //Finalize writer   
        writer.writeEndElement();
        // Flushes into fos; the stream stays open and belongs to the caller.
        writer.flush();
        
    }

    //Support method for setting up a GraphML key element 
    private static void writeKey(String attr_description, String attr_name, String attr_type, String for_what, String id, XMLStreamWriter writer) throws Exception {
        // An empty element, so the attributes written next attach to this key.
        writer.writeEmptyElement("key");
        writer.writeAttribute("attr.description", attr_description);
        writer.writeAttribute("attr.name", attr_name);
        writer.writeAttribute("attr.type", attr_type);
        writer.writeAttribute("for", for_what);
        writer.writeAttribute("id", id);
    }

    /*
     -SAX methods
     ......................................
    
     */
    //state variables
    private StringBuffer curr_pcd;//buffer of the "parsable character data", which is not necessarily complete...
    /**
     * Switches the meaning of Index: inside Alters it names an alter through its name attribute,
     * outside it holds the answer's numeric index.
     */
    boolean withinAlters;
    /**
     * Only a Name inside AlterList names an alter; the ego's Name holds First and Last.
     */
    boolean withinAlterList;

    Answer curr_answer;
    String curr_alter1, curr_alter2;
    /**
     * The first Index inside Alters fills curr_alter1 and any later one fills curr_alter2.
     */
    boolean curr_first_alter_is_specified;

    @Override
    public void startDocument() {
        withinAlters = false;
        withinAlterList = false;
    }

    @Override
    public void startElement(String namespaceURI, String simpleName, String qualifiedName, Attributes attrs) {

        // Text from earlier elements must not leak into this one.
        curr_pcd = new StringBuffer();

        if (simpleName.equals(elem_Interview)) {
            startInterviewElement(attrs);
        }

        if (simpleName.equals(elem_Alters)) {
            withinAlters = true;
        }

        if (simpleName.equals(elem_AlterList)) {
            withinAlterList = true;
        }


        if (simpleName.equals(elem_Answer)) {

            curr_answer = new Answer();
            // Each answer starts by expecting its first alter again.
            curr_first_alter_is_specified = false;

        }
        //Index elements within Alters name the first and second alter of the answer
        if (simpleName.equals(elem_Index) && withinAlters) {
            if (!curr_first_alter_is_specified) {
                // The alter is taken from the name attribute, not from the element text.
                curr_alter1 = attrs.getValue(attr_name);
                curr_first_alter_is_specified = true;
            } else {
                curr_alter2 = attrs.getValue(attr_name);
            }
        }

    }

    @Override
    public void endElement(String namespaceURI, String simpleName, String qualifiedName) {

        if (simpleName.equals(elem_Name) && withinAlterList) {
            // Every Name end tag within AlterList adds its text as an alter; a repeated name keeps
            // one set entry but gets a new, empty answer map.
            insertAlter(curr_pcd.toString());
        }

        if (simpleName.equals(elem_AlterList)) {
            withinAlterList = false;
            if (alterName.size() != numAlters) {
                System.out.println("WARNING: wrong number of alters in " + this.filename);
                complete = false;
            }
        }

        if (simpleName.equals(elem_Alters)) {
            withinAlters = false;
        }

        // Filing happens here because only now are the question, value and alters of the answer
        // known.
        if (simpleName.equals(elem_Answer)) {
            insertCurrentAnswer();
        }
        if (simpleName.equals(elem_QuestionId)) {
            // A non-numeric id throws NumberFormatException, which the constructor does not catch.
            curr_answer.setQuestion(study.getQuestion(Long.parseLong(curr_pcd.toString())));
        }
        if (simpleName.equals(elem_Answered)) {
            // parseBoolean gives true only for "true" in any letter case; any other text gives
            // false.
            curr_answer.setAnswered(Boolean.parseBoolean(curr_pcd.toString()));
        }
        if (simpleName.equals(elem_Value)) {
            curr_answer.setValue(Integer.parseInt(curr_pcd.toString()));
        }
        // Outside Alters, Index is the answer's own numeric value.
        if (simpleName.equals(elem_Index) && !withinAlters) {
            curr_answer.setIndex(Integer.parseInt(curr_pcd.toString()));
        }
        if (simpleName.equals(elem_Adjacent)) {
            curr_answer.setAdjacent(Boolean.parseBoolean(curr_pcd.toString()));
        }
        if (simpleName.equals(elem_String)) {
            curr_answer.setTextValue(curr_pcd.toString());
        }
        if (simpleName.equals(elem_TimeStamp)) {
            insertTimeStampIntoCurrentAnswer(curr_pcd.toString());
        }
        if (simpleName.equals(elem_First)) {
            egoFirstName = curr_pcd.toString();
        }
        if (simpleName.equals(elem_Last)) {
            egoLastName = curr_pcd.toString();
        }
        if (simpleName.equals(elem_Complete)) {
            // A true Complete leaves the flag as it was; only false changes it.
            if (!(Boolean.parseBoolean(curr_pcd.toString()))) {
                complete = false;
            }
        }

    }

    @Override
    public void characters(char[] chars, int start, int length) {
        // SAX may split one text node over several calls, so chunks are appended rather than
        // assigned.
        curr_pcd.append(chars, start, length);

    }

    @Override
    public void endDocument() {
    }
    /*
     -SAX support routines
     -----------------------------------------------
     */

    private void insertAlter(String name) {
        alterName.add(name);
        alterAttributes.put(name, new HashMap<Long, Answer>());
    }

    private void startInterviewElement(Attributes attrs) {
        numAlters = Integer.parseInt(attrs.getValue(attr_NumAlters));
    }

    //Question types: 1 ego, 3 alter, 4 tie
    private void insertCurrentAnswer() {
        if (curr_answer.questionType() == 1) {
            egoAttributes.put(curr_answer.questionId(), curr_answer);
        }
        if (curr_answer.questionType() == 3) {
            (alterAttributes.get(curr_alter1)).put(curr_answer.questionId(), curr_answer);
        }
        if (curr_answer.questionType() == 4) {
            UnorderedDyad e = new UnorderedDyad(curr_alter1, curr_alter2);
            HashMap<Long, Answer> al = dyadAttributes.get(e);
            if (al == null) {
                al = new HashMap<Long, Answer>();
                dyadAttributes.put(e, al);
            }
            // A later answer to the same question for the same pair replaces the earlier one.
            al.put(curr_answer.questionId(), curr_answer);
        }

        // Cleared so that a later answer cannot reuse this one's alters.
        curr_answer = null;
        curr_alter1 = null;
        curr_alter2 = null;
    }

    private void insertTimeStampIntoCurrentAnswer(String ts) {

        //question type 2 carries no timestamp
        if (curr_answer.questionType() != 2) {

            // The text is split on single whitespace characters, so "1 2 3 4 5 6" gives month 1,
            // day 2, year 3, hour 4, minute 5, second 6, while a doubled space yields empty tokens
            // and a count other than six.
            String[] tokens = ts.trim().split("\\s");
            if (tokens.length == 6) {
                // A non-numeric token throws NumberFormatException, which the constructor does not
                // catch.
                int month = Integer.parseInt(tokens[0]);
                int day = Integer.parseInt(tokens[1]);
                int year = Integer.parseInt(tokens[2]);
                int hour = Integer.parseInt(tokens[3]);
                int minute = Integer.parseInt(tokens[4]);
                int second = Integer.parseInt(tokens[5]);
                curr_answer.setDate(new GregorianCalendar(year, month, day, hour, minute, second));
            } else {
                // Malformed stamps are counted and the answer gets a null date rather than failing
                // the parse.
                numberOfIncompleteTimestamps++;
                curr_answer.setDate(null);
            }
        }
    }
    /*
     ========================================================================================
     -End
     ========================================================================================
     */
}
