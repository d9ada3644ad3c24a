/*
 * Sorts the alters of a personal network into numbered classes and decides whether a pair of
 * alters counts as a tie, using sets of allowed string values per attribute id. Each of the
 * numClass class definitions maps attribute ids to allowed values, and getClassNumber returns the
 * first class whose every attribute accepts the alter's value, with numClass as the catch-all
 * class. The tie definition is a single map of the same kind, checked against the pair's dyad
 * values.
 */
package bririrel.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class PartitionDefinition {
    private int numClass;
    /**
     * One map per class, indexed by class number; an attribute id with no entry puts no constraint
     * on that class.
     */
    private LinkedList<HashMap<Long, HashSet<String>>> attrValues;
    private HashMap<Long, HashSet<String>> tieAttrValues;
    private String[] labels;

    /*
       The definition consists of a number of class definitions. Each class is defined by the allowed values
       of multiple attributes.
    */
    public PartitionDefinition(int numClass) {
        this.numClass = numClass;
        attrValues = new LinkedList<HashMap<Long, HashSet<String>>>();
        for (int i = 0; i < this.numClass; i++) {
            attrValues.addLast(new HashMap<Long, HashSet<String>>());
        }
        tieAttrValues = new HashMap<Long, HashSet<String>>();
        // One more slot than class definitions so that the catch-all class numClass can carry a
        // label too.
        labels = new String[this.numClass + 1];
    }

    //Total number of classes in this partition
    //(alters matching no class definition belong to the extra class numClass)
    public int getTotalNumberOfClasses() {
        // For example, numClass 3 gives 4 classes, numbered 0 to 3.
        return numClass + 1;
    }

    public void setClassLabel(int classIndex, String label) {
        labels[classIndex] = label;
    }

    public String getClassLabel(int classIndex) {
        return labels[classIndex];
    }

    public void removeClassAttribute(int classIndex, Long attrId) {
        (attrValues.get(classIndex)).remove(attrId);
    }

    public void setAllowedClassAttributeValues(int classIndex, Long attrId, HashSet<String> allowedValues) {
        (attrValues.get(classIndex)).put(attrId, allowedValues);
    }

    public HashSet<String> getAllowedClassAttributeValues(int classIndex, Long attrId) {
        // A missing entry yields a fresh empty set that is never stored, so changing it does not
        // change the definition.
        HashSet<String> allowedValues = (attrValues.get(classIndex)).get(attrId);
        if (allowedValues == null) {
            allowedValues = new HashSet<String>();
        }
        return allowedValues;
    }

    public void removeTieAttribute(Long attrId) {
        tieAttrValues.remove(attrId);
    }

    public void setAllowedTieAttributeValues(Long attrId, HashSet<String> allowedValues) {
        tieAttrValues.put(attrId, allowedValues);
    }

    public HashSet<String> getAllowedTieAttributeValues(Long attrId) {
        HashSet<String> allowedValues = tieAttrValues.get(attrId);
        if (allowedValues == null) {
            allowedValues = new HashSet<String>();
        }
        return allowedValues;
    }

    //First class whose attribute values all match the alter
    //Result between 0 and numClass (numClass if no class matches)
    public int getClassNumber(String alterName, PersonalNetwork net) {
        // Classes are tried in index order and the first match wins; a class with no attributes
        // matches every alter, so later classes are never reached.
        for (int i = 0; i < numClass; i++) {
            HashMap<Long, HashSet<String>> alterPartition = attrValues.get(i);
            boolean allAttributeValuesFound = true;
            for (Long attrId : alterPartition.keySet()) {
                // No early exit: the loop checks all attributes, but any single miss makes the
                // class fail.
                if (!(alterPartition.get(attrId)).contains(net.getAlterValue(attrId, alterName))) {
                    allAttributeValuesFound = false;
                }
            }
            if (allAttributeValuesFound) {
                return i;
            }
        }
        return numClass;
    }

    public boolean isTie(String alterName1, String alterName2, PersonalNetwork net) {
        // With no tie attributes every pair is a tie; a pair with no recorded answers gives null
        // from getDyadValue, which fails unless the set holds null.
        boolean isTie = true;
        for (Long edgeAttr : tieAttrValues.keySet()) {
            if (!tieAttrValues.get(edgeAttr).contains(net.getDyadValue(edgeAttr, alterName1, alterName2))) {
                isTie = false;
            }
        }
        return isTie;

    }

    /**
     * Same test as the name-based version, for a dyad already in hand.
     */
    public boolean isTie(UnorderedDyad dyad, PersonalNetwork net) {
        boolean isTie = true;
        for (Long edgeAttr : tieAttrValues.keySet()) {
            if (!tieAttrValues.get(edgeAttr).contains(net.getDyadValue(edgeAttr, dyad))) {
                isTie = false;
            }
        }
        return isTie;

    }


}
