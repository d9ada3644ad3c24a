/*
 * Loads a study definition XML file (.ego) into memory by a SAX parse run from the constructor:
 * the number of alters each ego is asked to name and the questions of the study. Every question
 * can be found by its id, and the ego, alter and tie questions are also kept in maps of their own
 * for the GraphML keys and the clustering dialogs. A failed parse leaves a partly filled object.
 */
package bririrel.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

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
 Study                                         .
 Study.NumAlters                               Integer                 >=0
 Study.Question                                .
 Study.Question.Id                             Integer                 >=0
 Study.Question.QuestionType                   Integer                 1 ego, 2 alter prompt, 3 alter, 4 tie
 Study.Question.AnswerType                     Integer                 1 numeric, other text
 Study.Question.Title                          String
 Study.Question.Text                           String

 */

public class Study extends DefaultHandler {

    private int numberOfAlters;
    private HashMap<Long, Question> questions;
    private HashMap<Long, Question> egoQuestions;
    private HashMap<Long, Question> alterQuestions;
    private HashMap<Long, Question> tieQuestions;

    /*
     -Access of instance data
     ......................................
    
     */
    public int numberOfAlters() {
        return numberOfAlters;
    }

    public Question getQuestion(long id) {
        return questions.get(id);
    }

    public HashMap<Long, Question> getEgoQuestions() {
        return egoQuestions;
    }

    public HashMap<Long, Question> getAlterQuestions() {
        return alterQuestions;
    }

    public HashMap<Long, Question> getTieQuestions() {
        return tieQuestions;
    }

    /*
     -XML constants
     ......................................
    
     */
    //tags
    private static final String elem_Study = "Study";
    private static final String elem_Question = "Question";
    private static final String elem_Id = "Id";
    private static final String elem_QuestionType = "QuestionType";
    private static final String elem_AnswerType = "AnswerType";
    private static final String elem_Title = "Title";
    private static final String elem_Text = "Text";
    //Attributes
    private static final String attr_NumAlters = "NumAlters";

    /*
     -Instance constructor
     ......................................
     */
    public Study(File file) {

        questions = new HashMap<Long, Question>();
        egoQuestions = new HashMap<Long, Question>();
        alterQuestions = new HashMap<Long, Question>();
        tieQuestions = new HashMap<Long, Question>();

        try {
            XMLReader xr = XMLReaderFactory.createXMLReader();
            PersonalNetwork.disableExternalEntities(xr);
            xr.setContentHandler(this);
            try (FileInputStream in = new FileInputStream(file)) {
                xr.parse(new InputSource(in));
            }

        } catch (SAXException | IOException e) {
            System.err.println("parsing of study definition file " + file.getAbsolutePath() + " failed");
            System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    /*
     -SAX methods
     ......................................
    
     */
    //state variables
    private StringBuffer curr_pcd;
    private long curr_id;
    private int curr_type, curr_answerType;
    private String curr_title, curr_text;

    @Override
    public void startElement(String namespaceURI, String simpleName, String qualifiedName, Attributes attrs) {
        curr_pcd = new StringBuffer();
        if (simpleName.equals(elem_Study)) {
            numberOfAlters = Integer.parseInt(attrs.getValue(attr_NumAlters));
        }
    }

    @Override
    public void endElement(String namespaceURI, String simpleName, String qualifiedName) {
        String s = curr_pcd.toString().trim();
        if (simpleName.equals(elem_Id)) {
            curr_id = Long.parseLong(s);
        }
        if (simpleName.equals(elem_QuestionType)) {
            curr_type = Integer.parseInt(s);
        }
        if (simpleName.equals(elem_AnswerType)) {
            curr_answerType = Integer.parseInt(s);
        }
        if (simpleName.equals(elem_Title)) {
            curr_title = s;
        }
        if (simpleName.equals(elem_Text)) {
            curr_text = s;
        }
        if (simpleName.equals(elem_Question)) {
            insertQuestion(new Question(curr_id, curr_type, curr_answerType, curr_title, curr_text));
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) {
        curr_pcd.append(chars, start, length);
    }

    //Question types: 1 ego, 3 alter, 4 tie; type 2 is found by id only
    private void insertQuestion(Question question) {
        questions.put(question.id(), question);
        if (question.type() == 1) {
            egoQuestions.put(question.id(), question);
        }
        if (question.type() == 3) {
            alterQuestions.put(question.id(), question);
        }
        if (question.type() == 4) {
            tieQuestions.put(question.id(), question);
        }
    }
}
