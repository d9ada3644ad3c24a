/*
 * Checks PersonalNetwork against the example study: reading an interview's alters, ego names and
 * answers, the completeness rules for faulty interview files, and GraphML export of nodes, edges
 * and empty values. Faulty inputs are made by editing the text of ego1.int and writing it to a
 * temporary folder, so the example files stay as they are. The graphml and data helpers are shared
 * with the other tests: one parses any written XML to a DOM, the other picks out a data value by
 * key.
 */
package bririrel.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PersonalNetworkTest {

    /**
     * Reads an interview from the examples folder against a newly parsed example study.
     */
    static PersonalNetwork example(String name) {
        return new PersonalNetwork(StudyTest.exampleStudy(), new File(StudyTest.EXAMPLES, name));
    }

    /**
     * alters() yields an iterator; draining it into a set lets tests compare names without caring
     * about order.
     */
    static Set<String> alters(PersonalNetwork net) {
        Set<String> alters = new HashSet<>();
        net.alters().forEachRemaining(alters::add);
        return alters;
    }

    @Test
    void openNetworkReadsAltersAnswersAndEgo() {
        PersonalNetwork net = example("ego1.int");
        assertTrue(net.complete());
        assertEquals("ego1", net.filename());
        assertEquals(Set.of("Ann", "Bob", "Cid"), alters(net));
        assertEquals("Eve", net.egoFirstName());
        assertEquals("Ego", net.egoLastName());
        assertEquals("34", net.getEgoValue(1L));
        assertEquals("family", net.getAlterValue(2L, "Ann"));
        // Tie answers are found in either order of the pair, whether given as two names or as an
        // UnorderedDyad. A pair with an unknown alter gives null.
        assertEquals("often", net.getDyadValue(3L, "Bob", "Ann"));
        assertEquals("rarely", net.getDyadValue(3L, new UnorderedDyad("Cid", "Ann")));
        assertNull(net.getDyadValue(3L, "Ann", "Nobody"));
        assertEquals(0, net.numberOfIncompleteTimestamps());
    }

    @Test
    void wrongNumAltersOrIncompleteInterviewIsNotComplete(@TempDir Path dir) throws Exception {
        String text = Files.readString(new File(StudyTest.EXAMPLES, "ego1.int").toPath());
        // Only the declared count changes, to 4, while three alters stay listed. The interview is
        // then not complete, yet numberOfAlters still counts the three listed.
        Path wrong = Files.writeString(dir.resolve("wrong.int"), text.replace("NumAlters=\"3\"", "NumAlters=\"4\""));
        PersonalNetwork net = new PersonalNetwork(StudyTest.exampleStudy(), wrong.toFile());
        assertFalse(net.complete());
        assertEquals(3, net.numberOfAlters());
        // Setting Complete to false and shortening one timestamp yields exactly one incomplete
        // timestamp.
        Path flagged = Files.writeString(dir.resolve("flagged.int"),
                text.replace("<Complete>true", "<Complete>false").replace("5 12 2026 10 15 0", "5 12 2026"));
        net = new PersonalNetwork(StudyTest.exampleStudy(), flagged.toFile());
        assertFalse(net.complete());
        assertEquals(1, net.numberOfIncompleteTimestamps());
        // The text is cut before </AlterList>, so the XML is truncated; the constructor must not
        // throw, and the network reports itself not complete.
        Path cut = Files.writeString(dir.resolve("cut.int"), text.substring(0, text.indexOf("</AlterList>")));
        assertFalse(new PersonalNetwork(StudyTest.exampleStudy(), cut.toFile()).complete());
    }

    /**
     * Parses any XML file into a DOM; other tests also use it to read .int files.
     */
    static Document graphml(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /** The text of the data element with the given key within the element. */
    static String data(Element element, String key) {
        // getElementsByTagName searches all descendants, so on a graph element it also sees node
        // and edge data. The first match in document order wins, and null means no data element
        // has that key.
        NodeList data = element.getElementsByTagName("data");
        for (int i = 0; i < data.getLength(); i++) {
            Element d = (Element) data.item(i);
            if (d.getAttribute("key").equals(key)) {
                return d.getTextContent();
            }
        }
        return null;
    }

    @Test
    void exportNetworkWritesNodePerAlterAndEdgePerAnsweredPair(@TempDir Path dir) throws Exception {
        File out = dir.resolve("ego1.graphml").toFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            example("ego1.int").write2GraphML(os);
        }
        Document doc = graphml(out);
        NodeList keys = doc.getElementsByTagName("key");
        // Keys are checked by position: the third is the numeric ego question age, typed double
        // and attached to the graph.
        assertEquals(6, keys.getLength());
        Element ageKey = (Element) keys.item(2);
        assertEquals("age", ageKey.getAttribute("attr.name"));
        assertEquals("double", ageKey.getAttribute("attr.type"));
        assertEquals("graph", ageKey.getAttribute("for"));
        Element graph = (Element) doc.getElementsByTagName("graph").item(0);
        // d1 holds the ego's first name and d3 the age answer. On nodes, d4 is the alter name and
        // d5 the relation; on edges, d6 is the contact answer.
        assertEquals("Eve", data(graph, "d1"));
        assertEquals("34", data(graph, "d3"));
        NodeList nodes = doc.getElementsByTagName("node");
        assertEquals(3, nodes.getLength());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            names.add(data(node, "d4") + ":" + data(node, "d5"));
        }
        assertEquals(Set.of("Ann:family", "Bob:friend", "Cid:friend"), names);
        NodeList edges = doc.getElementsByTagName("edge");
        // The three edges come from the three alter pairs that have a contact answer, and none
        // joins an alter to itself.
        assertEquals(3, edges.getLength());
        Set<String> contacts = new HashSet<>();
        for (int i = 0; i < edges.getLength(); i++) {
            Element edge = (Element) edges.item(i);
            assertFalse(edge.getAttribute("source").equals(edge.getAttribute("target")));
            contacts.add(data(edge, "d6"));
        }
        assertEquals(Set.of("often", "rarely"), contacts);
    }

    @Test
    void exportNetworkLeavesUnansweredQuestionsEmpty(@TempDir Path dir) throws Exception {
        String study = Files.readString(new File(StudyTest.EXAMPLES, "study.ego").toPath());
        // Adds a numeric tie question 4 and a text alter question 5 that ego1.int never answers.
        Path ego = Files.writeString(dir.resolve("study.ego"), study.replace("</Study>",
                "<Question><Id>4</Id><QuestionType>4</QuestionType><AnswerType>1</AnswerType><Title>years</Title><Text>?</Text></Question>"
                + "<Question><Id>5</Id><QuestionType>3</QuestionType><AnswerType>0</AnswerType><Title>met</Title><Text>?</Text></Question></Study>"));
        String text = Files.readString(new File(StudyTest.EXAMPLES, "ego1.int").toPath());
        // (?s) lets .*? span lines, and the reluctant match stops at the first </Answer>, so only
        // the ego's answer to question 1 is removed.
        Path noEgo = Files.writeString(dir.resolve("noego.int"), text.replaceFirst("(?s)<Answer>\\s*<QuestionId>1</QuestionId>.*?</Answer>", ""));
        PersonalNetwork net = new PersonalNetwork(new Study(ego.toFile()), noEgo.toFile());
        assertNull(net.getEgoValue(1L));
        assertNull(net.getAlterValue(5L, "Ann"));
        assertNull(net.getDyadValue(4L, "Ann", "Bob"));
        File out = dir.resolve("noego.graphml").toFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            net.write2GraphML(os);
        }
        Document doc = graphml(out);
        // The three pairs answered for question 3 still give three edges even though tie question
        // 4 is unanswered.
        assertEquals(3, doc.getElementsByTagName("edge").getLength());
        NodeList data = doc.getElementsByTagName("data");
        int empty = 0;
        for (int i = 0; i < data.getLength(); i++) {
            empty += data.item(i).getTextContent().isEmpty() ? 1 : 0;
        }
        // One empty age on the graph, three empty met values on the nodes and three empty years
        // values on the edges.
        assertEquals(1 + 3 + 3, empty);
    }
}
