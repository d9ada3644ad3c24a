/*
 * Checks that Study sorts the example questions into ego, alter and tie maps and reads the alter
 * count. Also checks that broken or missing files are reported rather than thrown.
 */
package bririrel.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudyTest {

    /**
     * A relative path resolved against the working directory, so tests must run from the folder
     * that holds examples.
     */
    static final File EXAMPLES = new File("examples");

    static Study exampleStudy() {
        return new Study(new File(EXAMPLES, "study.ego"));
    }

    @Test
    void openStudyGivesQuestionsByTypeAndNumberOfAlters() {
        Study study = exampleStudy();
        assertEquals(3, study.numberOfAlters());
        assertEquals(Set.of(1L), study.getEgoQuestions().keySet());
        assertEquals(Set.of(2L), study.getAlterQuestions().keySet());
        assertEquals(Set.of(3L), study.getTieQuestions().keySet());
        Question age = study.getQuestion(1);
        assertEquals(1, age.type());
        assertEquals(1, age.answerType());
        assertEquals("age", age.title());
        assertEquals("How old are you?", age.text());
        assertEquals("relation", study.getQuestion(2L).title());
    }

    @Test
    void brokenStudyFileIsReportedNotThrown(@TempDir Path dir) throws Exception {
        // NumAlters is read when the Study element starts, before the parse fails. The unclosed
        // Question never ends, so no question is stored.
        Path broken = Files.writeString(dir.resolve("broken.ego"), "<Study NumAlters=\"2\"><Question>");
        Study study = new Study(broken.toFile());
        assertEquals(2, study.numberOfAlters());
        assertTrue(study.getAlterQuestions().isEmpty());
        // A missing file fails on open, but the maps already exist, so they come back empty.
        Study missing = new Study(dir.resolve("missing.ego").toFile());
        assertTrue(missing.getEgoQuestions().isEmpty());
    }
}
