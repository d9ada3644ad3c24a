/*
 * Lets the interview chooser show folders and interview files (.int).
 */
package bririrel.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class InterviewFileFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".int");
	}

	public String getDescription() {
		return "Interview files (*.int)";
	}
}
