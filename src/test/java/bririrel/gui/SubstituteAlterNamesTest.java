/*
 * Checks that SubstituteAlterNames copies an interview with the ego named after the output file's
 * base name and the alters numbered from 0. The copy must still read as the same network with the
 * same answers. main is checked on a folder, where only the .int files are copied, under numbered
 * names built from the given base path.
 */
package bririrel.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SubstituteAlterNamesTest {

    @Test
    void replaceNamesNumbersAltersAndNamesEgoAfterTheCopy(@TempDir Path dir) throws Exception {
        File out = dir.resolve("anon0.int").toFile();
        // Input and output are given as path strings; the output name anon0 becomes both the ego's
        // first and last name.
        new SubstituteAlterNames(new File(StudyTest.EXAMPLES, "ego1.int").getPath(), out.getPath());
        Document doc = PersonalNetworkTest.graphml(out);
        Element ego = (Element) doc.getDocumentElement().getElementsByTagName("Name").item(0);
        // The text content of Name joins its First and Last children.
        assertEquals("anon0anon0", ego.getTextContent());
        assertEquals("anon0", ego.getElementsByTagName("First").item(0).getTextContent());
        assertEquals("anon0", ego.getElementsByTagName("Last").item(0).getTextContent());
        NodeList alters = ((Element) doc.getElementsByTagName("AlterList").item(0)).getElementsByTagName("Name");
        assertEquals(3, alters.getLength());
        for (int i = 0; i < 3; i++) {
            // Alters are renamed 0, 1, 2 in list order, and the Index names match them.
            assertEquals(Integer.toString(i), alters.item(i).getTextContent());
        }
        Set<String> indexNames = new HashSet<>();
        NodeList indexes = doc.getElementsByTagName("Index");
        for (int i = 0; i < indexes.getLength(); i++) {
            indexNames.add(((Element) indexes.item(i)).getAttribute("name"));
        }
        assertEquals(Set.of("0", "1", "2"), indexNames);
        assertEquals("3", doc.getDocumentElement().getAttribute("NumAlters"));

        // Reading the copy back gives the original answers under the new names: Ann became 0, and
        // Bob and Cid became 1 and 2.
        PersonalNetwork net = new PersonalNetwork(StudyTest.exampleStudy(), out);
        assertTrue(net.complete());
        assertEquals(Set.of("0", "1", "2"), PersonalNetworkTest.alters(net));
        assertEquals("family", net.getAlterValue(2L, "0"));
        assertEquals("often", net.getDyadValue(3L, "1", "2"));
    }

    @Test
    void mainAnonymizesEveryInterviewOfTheFolder(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectory(dir.resolve("in"));
        for (String name : new String[] {"ego1.int", "ego2.int", "study.ego"}) {
            Files.copy(new File(StudyTest.EXAMPLES, name).toPath(), in.resolve(name));
        }
        Path out = Files.createDirectory(dir.resolve("out"));
        // study.ego lies in the folder but is skipped, so only x0.int and x1.int are written.
        SubstituteAlterNames.main(new String[] {in.toString(), out.resolve("x").toString()});
        String[] written = out.toFile().list();
        java.util.Arrays.sort(written);
        assertArrayEquals(new String[] {"x0.int", "x1.int"}, written);
        Set<String> egos = new HashSet<>();
        for (String name : written) {
            egos.add(PersonalNetworkTest.alters(new PersonalNetwork(StudyTest.exampleStudy(), out.resolve(name).toFile())).toString());
        }
        // Both interviews have three alters, so each anonymized copy lists 0, 1, 2 and the set
        // holds a single entry.
        assertEquals(Set.of("[0, 1, 2]"), egos);
    }
}
