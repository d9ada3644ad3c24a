/*
 * Checks how a PartitionDefinition sorts alters into classes and decides ties. Also checks how
 * Quotient counts class sizes and the ties between classes for each network, writes them as
 * GraphML, and writes the spread of class shares and tie weights over several networks. Expected
 * values are traced by hand from the two example interviews, whose relations and contact answers
 * are given in the comments.
 */
package bririrel.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class QuotientTest {

    /** One class "family" on the relation question and ties where the contact is often. */
    static PartitionDefinition familyOftenPartition() {
        // One defined class at index 0; index 1 holds every alter that fits no class, so both
        // labels are set.
        PartitionDefinition partDef = new PartitionDefinition(1);
        partDef.setClassLabel(0, "family");
        partDef.setClassLabel(1, "others");
        partDef.setAllowedClassAttributeValues(0, 2L, new HashSet<>(Set.of("family")));
        partDef.setAllowedTieAttributeValues(3L, new HashSet<>(Set.of("often")));
        return partDef;
    }

    @Test
    void exportClusteredNetworksCountsClassesTiesAndAverages(@TempDir Path dir) throws Exception {
        Study study = StudyTest.exampleStudy();
        PartitionDefinition partDef = familyOftenPartition();
        Quotient q1 = new Quotient(study, PersonalNetworkTest.example("ego1.int"), partDef);
        Quotient q2 = new Quotient(study, PersonalNetworkTest.example("ego2.int"), partDef);
        // ego1: Ann family; Bob, Cid others; often: Ann-Bob, Bob-Cid
        assertArrayEquals(new double[] {1, 2}, q1.classSizes());
        // With only one family alter there is no tie inside class 0. Ann-Bob counts once for 0-1
        // and again for 1-0, and Bob-Cid counts inside class 1.
        assertEquals(0, q1.getUnnormalizedTieWeight(0, 0));
        assertEquals(1, q1.getUnnormalizedTieWeight(0, 1));
        assertEquals(1, q1.getUnnormalizedTieWeight(1, 0));
        assertEquals(1, q1.getUnnormalizedTieWeight(1, 1));
        // The normalized weight is 1 divided by the square root of 1·2, the product of the two
        // class sizes.
        assertEquals(1 / Math.sqrt(2), q1.getTieWeight(0, 1), 1e-9);
        // ego2: Dora, Emil family; Finn others; often: Dora-Emil
        assertArrayEquals(new double[] {2, 1}, q2.classSizes());
        // Dora-Emil is the only often tie and lies inside family, so no tie reaches Finn in
        // others.
        assertEquals(1, q2.getUnnormalizedTieWeight(0, 0));
        assertEquals(0, q2.getUnnormalizedTieWeight(0, 1));

        File single = dir.resolve("ego1_clustered.graphml").toFile();
        try (FileOutputStream os = new FileOutputStream(single)) {
            q1.write2GraphML(os);
        }
        // The second node is the others class, and d4 holds its size 2 written as a double.
        Element v1 = (Element) PersonalNetworkTest.graphml(single).getElementsByTagName("node").item(1);
        assertEquals("others", PersonalNetworkTest.data(v1, "d1"));
        assertEquals("2.0", PersonalNetworkTest.data(v1, "d4"));

        LinkedList<Quotient> quotients = new LinkedList<>(java.util.List.of(q1, q2));
        File average = dir.resolve("Average_clustered.graphml").toFile();
        try (FileOutputStream os = new FileOutputStream(average)) {
            // A Quotient built without a network is used only to write the averages of the given
            // ones.
            new Quotient(study, partDef).writeAverages2GraphML(os, quotients);
        }
        NodeList nodes = PersonalNetworkTest.graphml(average).getElementsByTagName("node");
        Element family = (Element) nodes.item(0);
        assertEquals("family", PersonalNetworkTest.data(family, "d1"));
        // The family share of the alters is 1/3 in ego1 and 2/3 in ego2, giving a median and a
        // mean of 0.5 and quartiles at the two values.
        assertEquals(0.5, Double.parseDouble(PersonalNetworkTest.data(family, "d4")), 1e-9); // median
        assertEquals(2 / 3.0, Double.parseDouble(PersonalNetworkTest.data(family, "d5")), 1e-9); // 3rd quartile
        assertEquals(1 / 3.0, Double.parseDouble(PersonalNetworkTest.data(family, "d6")), 1e-9); // 1st quartile
        assertEquals(0.5, Double.parseDouble(PersonalNetworkTest.data(family, "d7")), 1e-9); // mean
        // Both shares lie 1/6 from the mean of 0.5, so the standard deviation is 1/6.
        assertEquals(1 / 6.0, Double.parseDouble(PersonalNetworkTest.data(family, "d8")), 1e-9); // sdev
        assertEquals(0.5 / 1.5, Double.parseDouble(PersonalNetworkTest.data(family, "d12")), 1e-9);
        Element edge = (Element) PersonalNetworkTest.graphml(average).getElementsByTagName("edge").item(0);
        // The family–others weight is 1/√2 in ego1 and 0 in ego2, which averages to 0.5/√2.
        assertEquals(0.5 / Math.sqrt(2), Double.parseDouble(PersonalNetworkTest.data(edge, "d14")), 1e-9);
    }

    @Test
    void classesTakeTheFirstFullMatchAndTiesNeedEveryAttribute() {
        PersonalNetwork net = PersonalNetworkTest.example("ego1.int");
        // Two defined classes; class number 2 takes the rest.
        PartitionDefinition partDef = new PartitionDefinition(2);
        partDef.setAllowedClassAttributeValues(0, 2L, new HashSet<>(Set.of("friend")));
        partDef.setAllowedClassAttributeValues(0, 99L, new HashSet<>(Set.of("x")));
        // Attribute 99 is added and then removed, so class 0 depends on the relation alone.
        partDef.removeClassAttribute(0, 99L);
        partDef.setAllowedClassAttributeValues(1, 2L, new HashSet<>(Set.of("friend", "family")));
        // Bob is a friend and fits both classes but gets 0, the first that matches. Ann, a family
        // alter, fits only class 1.
        assertEquals(0, partDef.getClassNumber("Bob", net));
        assertEquals(1, partDef.getClassNumber("Ann", net));
        partDef.setAllowedClassAttributeValues(1, 2L, new HashSet<>(Set.of("colleague")));
        // With class 1 now asking for colleague, Ann matches no class and falls to 2.
        assertEquals(2, partDef.getClassNumber("Ann", net));

        // With no tie attribute set, any pair of known alters is a tie. Once contact must be
        // often, the rarely pair Ann-Cid no longer is.
        assertTrue(partDef.isTie("Ann", "Cid", net));
        partDef.setAllowedTieAttributeValues(3L, new HashSet<>(Set.of("often")));
        assertFalse(partDef.isTie("Ann", "Cid", net));
        assertTrue(partDef.isTie(new UnorderedDyad("Bob", "Ann"), net));
        assertFalse(partDef.isTie("Ann", "Nobody", net));
        partDef.removeTieAttribute(3L);
        // After removal, the allowed values read as an empty set, not null.
        assertTrue(partDef.getAllowedTieAttributeValues(3L).isEmpty());
    }
}
