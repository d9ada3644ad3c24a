/*
 * Drives the EgoNet2GraphML window through its menu items on a real frame. Its study, network and
 * output choosers are swapped for stubs that approve at once and return fixed files. Each test
 * opens study and interview files from the examples folder, then checks the shared log text, which
 * items are enabled and which files land in the temporary folder. Opening networks starts disabled
 * and becomes enabled once a study is open. Export becomes enabled only after networks are opened,
 * and removing them disables it again.
 */
package bririrel.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the window's menu items as a user picks them; the choosers answer with the given files. */
class EgoNet2GraphMLTest {

    /**
     * Fresh for each test, so the files listed after an export or a name replacement are only
     * those that test produced.
     */
    @TempDir
    Path dir;
    JFrame frame;
    EgoNet2GraphML window;

    @BeforeEach
    void start() {
        // Skips every test when no display exists, rather than failing it, since the window needs
        // a real frame.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, e.g. xvfb-run");
        frame = new JFrame("EgoNet2GraphML");
        window = new EgoNet2GraphML(frame);
    }

    @AfterEach
    void close() {
        // frame stays null when the assumption in start stopped the test before the frame was
        // built.
        if (frame != null) {
            frame.dispose();
        }
    }

    /**
     * Returns a chooser whose open dialog answers APPROVE_OPTION without showing anything.
     * getSelectedFile gives the first of the files, so at least one must be passed, and
     * getSelectedFiles gives them all.
     */
    static JFileChooser choosing(File... files) {
        return new JFileChooser() {
            public int showOpenDialog(Component parent) {
                return APPROVE_OPTION;
            }

            public File getSelectedFile() {
                return files[0];
            }

            public File[] getSelectedFiles() {
                return files;
            }
        };
    }

    /**
     * Picking the examples folder itself as the network source makes the window open each
     * interview in it, two in all, as the export test checks.
     */
    void openExamples() {
        window.studyfileChooser = choosing(new File(StudyTest.EXAMPLES, "study.ego"));
        window.openStudyItem.doClick();
        window.networkfileChooser = choosing(StudyTest.EXAMPLES);
        window.openNetworkItem.doClick();
    }

    @Test
    void startShowsTheMenusWithOnlyOpenStudyExitAndReplaceNamesEnabled() {
        assertEquals(window.menuBar, frame.getJMenuBar());
        assertEquals("file", window.fileMenu.getText());
        assertEquals("interviews", window.interviewsMenu.getText());
        for (JMenuItem item : new JMenuItem[] {window.openNetworkItem, window.removeNetworksItem,
                window.exportNetworksItem, window.exportClusteredNetworksItem}) {
            assertFalse(item.isEnabled(), item.getText());
        }
        assertTrue(window.openStudyItem.isEnabled());
        assertTrue(window.exitItem.isEnabled());
        assertTrue(window.replaceNamesItem.isEnabled());
        // Directory selection must be on for the folder picks that openExamples and the
        // name-replacement test make.
        assertTrue(window.networkfileChooser.isDirectorySelectionEnabled());
    }

    @Test
    void openStudyAndNetworksLogsAndEnablesExport() {
        window.studyfileChooser = choosing(new File(StudyTest.EXAMPLES, "study.ego"));
        window.openStudyItem.doClick();
        assertTrue(window.log.getText().contains("*** Opened study definition file: study.ego." + "\n"));
        assertTrue(window.openNetworkItem.isEnabled());
        assertFalse(window.exportNetworksItem.isEnabled());

        // study.ego is passed along with ego1.int. The file without the .int ending is logged and
        // skipped while the other still opens, so the total is 1.
        window.networkfileChooser = choosing(new File(StudyTest.EXAMPLES, "study.ego"), new File(StudyTest.EXAMPLES, "ego1.int"));
        window.openNetworkItem.doClick();
        assertTrue(window.log.getText().contains("file study.ego does not end with .int."));
        assertTrue(window.log.getText().contains("ego1.int"));
        assertTrue(window.log.getText().endsWith("In total opened 1 personal networks.\n"));
        assertTrue(window.exportNetworksItem.isEnabled());
        assertTrue(window.exportClusteredNetworksItem.isEnabled());
    }

    @Test
    void exportNetworksWritesAGraphmlFilePerNetwork() throws Exception {
        openExamples();
        assertTrue(window.log.getText().contains("In total opened 2 personal networks."));
        window.outdirectoryChooser = choosing(dir.toFile());
        window.exportNetworksItem.doClick();
        // The order of list() is not fixed, so the names are sorted before comparing.
        String[] written = dir.toFile().list();
        Arrays.sort(written);
        assertArrayEquals(new String[] {"ego1.graphml", "ego2.graphml"}, written);
        // ego2 has three alters, so its GraphML holds three nodes.
        assertEquals(3, PersonalNetworkTest.graphml(dir.resolve("ego2.graphml").toFile()).getElementsByTagName("node").getLength());
        assertTrue(window.log.getText().endsWith("done!\n"));
    }

    @Test
    void removeNetworksDropsThemAndDisablesExport() {
        openExamples();
        window.removeNetworksItem.doClick();
        assertTrue(window.log.getText().endsWith("*** Removed all networks from list.\n"));
        assertFalse(window.removeNetworksItem.isEnabled());
        assertFalse(window.exportNetworksItem.isEnabled());
        assertFalse(window.exportClusteredNetworksItem.isEnabled());
        window.networkfileChooser = choosing(new File(StudyTest.EXAMPLES, "ego2.int"));
        window.openNetworkItem.doClick();
        // After removal the count starts again from zero, so opening one interview reports 1, not
        // 3.
        assertTrue(window.log.getText().endsWith("In total opened 1 personal networks.\n"));
    }

    @Test
    void replaceNamesCopiesEachInterviewToTheNumberedBaseOrIntoTheChosenFolder() throws Exception {
        // The single file plus the two interviews found in the examples folder give three copies,
        // numbered 0 to 2.
        window.networkfileChooser = choosing(new File(StudyTest.EXAMPLES, "ego1.int"), StudyTest.EXAMPLES);
        // anon does not exist yet, so its name is taken as a base. The copies go beside it as
        // anon0.int, anon1.int and anon2.int, and the ego of the first is named anon0.
        window.outdirectoryChooser = choosing(dir.resolve("anon").toFile());
        window.replaceNamesItem.doClick();
        String[] written = dir.toFile().list();
        Arrays.sort(written);
        assertArrayEquals(new String[] {"anon0.int", "anon1.int", "anon2.int"}, written);
        assertTrue(Files.readString(dir.resolve("anon0.int")).contains("<First>anon0</First>"));
        assertTrue(window.log.getText().endsWith("Replaced names in 3 interviews.\n"));
        // When an existing folder is chosen instead, the copies go inside it and are named by
        // number alone.
        File folder = Files.createDirectory(dir.resolve("out")).toFile();
        window.outdirectoryChooser = choosing(folder);
        window.replaceNamesItem.doClick();
        written = folder.list();
        Arrays.sort(written);
        assertArrayEquals(new String[] {"0.int", "1.int", "2.int"}, written);
    }
}
