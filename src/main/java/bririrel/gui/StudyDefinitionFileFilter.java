/*
 * Lets the study chooser show folders and study definition files (.ego).
 */
package bririrel.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class StudyDefinitionFileFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".ego");
	}

	public String getDescription() {
		return "Study definition files (*.ego)";
	}
}
