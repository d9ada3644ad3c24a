/*
 * Swing panel that turns interview files into GraphML files. Opening a study definition builds a
 * Study, and opening interview files builds one PersonalNetwork per file, stored in a map keyed by
 * file. Export either writes each network as it is, or first runs a dialog sequence that builds a
 * PartitionDefinition and then writes one Quotient per network plus one file of averages. The menu
 * enforces the order: network loading is enabled only after a study is opened, and removal and
 * export are enabled only once a matching interview file has been loaded. A separate menu path
 * rewrites interview files through SubstituteAlterNames and needs no study.
 */
package bririrel.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * One listener object serves every menu item, button and checkbox, and each handler tells them
 * apart by comparing the event source against the stored component references.
 */
public class EgoNet2GraphML extends JPanel implements ActionListener, ItemListener{
	
	JMenuBar menuBar;
	JMenu fileMenu;
	JMenu interviewsMenu;
	JMenuItem openStudyItem;
	JMenuItem openNetworkItem;
	JMenuItem removeNetworksItem;
	JMenuItem exitItem;
	JMenuItem exportNetworksItem;
	JMenuItem exportClusteredNetworksItem;
	JMenuItem replaceNamesItem;
	
	JButton doExportButton;
	JButton cancelExportButton;
	JButton setActorValuesButton;
	JButton setTieValuesButton;
	JButton cancelSetValuesButton;
	
	JTextArea log;
	JFileChooser studyfileChooser;
	JFileChooser networkfileChooser;
	JFileChooser outdirectoryChooser;
	
	JList valueList;
	
	JDialog classDefDialog;
	JDialog valueDialog;
	
	/**
	 * Holds only the checkboxes on the per-class tabs, mapping each to its class index;
	 * itemStateChanged treats any checkbox missing from this map as a tie checkbox.
	 */
	HashMap<JCheckBox,Integer> checkBox2ClassId;
	/**
	 * Maps every checkbox, class or tie, to the id of the question it stands for; both maps are
	 * replaced each time a clustered export is started.
	 */
	HashMap<JCheckBox,Long> checkBox2QuestionId;
	
	JFrame frame;
	private final static String newline = "\n";
	private final static String interviewfileEnding = ".int";
	
	/**
	 * Remains null until a study file is opened; a new Study replaces the previous one and clears
	 * networks.
	 */
	private Study study;
	private HashMap<File,PersonalNetwork> networks;
	/**
	 * Built fresh, together with numClasses, every time a clustered export is started; the
	 * checkbox and value dialogs then fill it in before the export runs.
	 */
	private PartitionDefinition partDef;
	private int numClasses;
	
	/**
	 * These three remember which class and question the currently open value dialog belongs to,
	 * because the Done buttons read them later in a separate event.
	 */
	private Long curr_class_qid;
	private Integer curr_class_id;
	private Long curr_tie_qid;

	/**
	 * Builds the menus, the log area, the three file choosers and the dialog buttons. Only "open
	 * study", "exit" and "replace names" start enabled. The buttons are created once and reused in
	 * every dialog, so their identity can be tested in actionPerformed.
	 */
	public EgoNet2GraphML(JFrame frame){
		super(new BorderLayout());
	
		this.frame=frame;
		
		//Create menu bar
		menuBar = new JMenuBar();
		
		//Add a menus to menu bar
		fileMenu = new JMenu("file");
		menuBar.add(fileMenu);
		openStudyItem=new JMenuItem("open study");
		openStudyItem.addActionListener(this);
		fileMenu.add(openStudyItem);
		openNetworkItem=new JMenuItem("open networks");
		openNetworkItem.addActionListener(this);
		openNetworkItem.setEnabled(false);
		fileMenu.add(openNetworkItem);
		
		fileMenu.addSeparator();
		removeNetworksItem=new JMenuItem("remove networks");
		removeNetworksItem.addActionListener(this);
		removeNetworksItem.setEnabled(false);
		fileMenu.add(removeNetworksItem);
		
		fileMenu.addSeparator();
		exportNetworksItem=new JMenuItem("export networks");
		exportNetworksItem.addActionListener(this);
		exportNetworksItem.setEnabled(false);
		fileMenu.add(exportNetworksItem);
		exportClusteredNetworksItem=new JMenuItem("export clustered networks");
		exportClusteredNetworksItem.addActionListener(this);
		exportClusteredNetworksItem.setEnabled(false);
		fileMenu.add(exportClusteredNetworksItem);
		
		fileMenu.addSeparator();
		exitItem=new JMenuItem("exit");
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);

		interviewsMenu = new JMenu("interviews");
		menuBar.add(interviewsMenu);
		replaceNamesItem=new JMenuItem("replace names");
		replaceNamesItem.addActionListener(this);
		interviewsMenu.add(replaceNamesItem);

		//Add a menu bar to frame
		this.frame.setJMenuBar(menuBar);

		//Create the log
		log = new JTextArea(15, 40);
		log.setMargin(new Insets(5,5,5,5));
		log.setEditable(false);
		JScrollPane pane = new JScrollPane(log);
		
		// Create a file chooser for study definition files
		studyfileChooser = new JFileChooser();
		studyfileChooser.addChoosableFileFilter(
				new StudyDefinitionFileFilter());
		studyfileChooser.setDialogTitle("Select study definition file");
		
		// Create a file chooser for interview files
		networkfileChooser = new JFileChooser();
		networkfileChooser.addChoosableFileFilter(
				new InterviewFileFilter());
		networkfileChooser.setDialogTitle("Select interview file(s)");
		networkfileChooser.setMultiSelectionEnabled(true);
		networkfileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		
		// Create a directory chooser for exporting networks
		outdirectoryChooser = new JFileChooser();
		outdirectoryChooser.setDialogTitle("Select directory to save files");
		outdirectoryChooser.setApproveButtonText("Export!");
	    outdirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	
	    
	    doExportButton=new JButton("All done!");
	    doExportButton.addActionListener(this);
	    
	    cancelExportButton=new JButton("Cancel");
	    cancelExportButton.addActionListener(this);
	    
	    setActorValuesButton=new JButton("Done!");
	    setActorValuesButton.addActionListener(this);
	    
	    setTieValuesButton=new JButton("Done!");
	    setTieValuesButton.addActionListener(this);
	    
	    cancelSetValuesButton=new JButton("Cancel");
	    cancelSetValuesButton.addActionListener(this);
	     
		//Add the scroll pane to this panel
		add(pane,BorderLayout.CENTER);

	}
	
	/**
	 * Each branch is a separate if test on the event source, so only the branch whose component
	 * fired actually runs.
	 */
	public void actionPerformed(ActionEvent event){
		if (event.getSource()==doExportButton){
			// export clustered networks
			classDefDialog.setVisible(false);
			exportClusteredNetworks();
		}
		
		if (event.getSource()==cancelExportButton){
			// cancel exporting clustered networks
			classDefDialog.setVisible(false);
			log.append("export canceled\n");
			log.setCaretPosition(log.getDocument().getLength());
		}

		// Reads the entries selected in the list that itemStateChanged built and stores them as
		// strings under curr_class_id and curr_class_qid. For example, choosing "a" and "b" logs "
		// a, b," and stores the set {a, b}. If nothing is selected, an empty set is stored.
		if (event.getSource()==setActorValuesButton){
			// set allowed values for question
			valueDialog.setVisible(false);
			Object[] values=valueList.getSelectedValues();
			HashSet set=new HashSet();
			log.append("Class \""+partDef.getClassLabel(curr_class_id)+"\": attribute \""+(study.getQuestion(curr_class_qid)).title()+"\" must assume one of the values:");
			for (int i=0;i<values.length;i++){
				log.append(" "+values[i].toString()+",");
				set.add(values[i].toString());
			}
			log.append("\n");
			partDef.setAllowedClassAttributeValues(curr_class_id,curr_class_qid,set);
		}
		
		// Works like the class case, but the chosen values are stored as the allowed values for
		// the tie question remembered in curr_tie_qid.
		if (event.getSource()==setTieValuesButton){
			// set allowed values for question
			valueDialog.setVisible(false);
			Object[] values=valueList.getSelectedValues();
			log.append("Tie attribute \""+(study.getQuestion(curr_tie_qid)).title()+"\" must assume one of the values:");
			HashSet set=new HashSet();
			for (int i=0;i<values.length;i++){
				log.append(" "+values[i].toString()+",");
				set.add(values[i].toString());
			}
			log.append("\n");
			partDef.setAllowedTieAttributeValues(curr_tie_qid,set);
		}
	
		// Cancelling only hides the dialog, so nothing is recorded in partDef for the question
		// whose checkbox was just ticked.
		if (event.getSource()==cancelSetValuesButton){
			// cancel set allowed values for question
			valueDialog.setVisible(false);
		}
		
		if (event.getSource()==exportNetworksItem){
			// export networks
			exportNetworks();
		}
		
		// Gathers the partition definition step by step: the number of classes, a label for each
		// class, then a dialog of checkboxes for choosing class and tie attributes. The export
		// itself waits until "All done!" is pressed.
		if (event.getSource()==exportClusteredNetworksItem){
			// cluster networks and export to graphml
			log.append("cluster all networks and export to GraphML files"+newline);
			log.setCaretPosition(log.getDocument().getLength());
			
			// set number of classes
			try {
				numClasses=Integer.parseInt(JOptionPane.showInputDialog(null,"Type in the number of classes (except default class)","Input Number of Classes",JOptionPane.PLAIN_MESSAGE));
			}
			catch (NumberFormatException e) {
				log.append("no number of classes given: nothing exported"+newline);
				return;
			}
			log.append("set number of classes (except default class) to "+numClasses+newline);
			log.setCaretPosition(log.getDocument().getLength());
			// The default class is extra: with numClasses = 2 the user labels classes 0 and 1, and
			// the default label is stored at index 2.
			partDef=new PartitionDefinition(numClasses);
			
			// set class labels
			String label;
			for (int i=0;i<numClasses;i++){
				label=JOptionPane.showInputDialog(null,"Assign label for class "+i,"Assign Class Labels",JOptionPane.PLAIN_MESSAGE);
				partDef.setClassLabel(i,label);
				log.append("class "+i+": "+label+newline);
			}
			label=JOptionPane.showInputDialog(null,"Assign label for the default class","Assign Class Labels",JOptionPane.PLAIN_MESSAGE);
			partDef.setClassLabel(numClasses,label);
			log.append("default class: "+label+newline);
			log.setCaretPosition(log.getDocument().getLength());

			// New maps are created so that only the checkboxes in the dialog being built are
			// recognised.
			checkBox2ClassId=new HashMap<JCheckBox,Integer>();
			checkBox2QuestionId=new HashMap<JCheckBox,Long>();
			
		    HashMap alterQuestions=study.getAlterQuestions();
			JCheckBox cb;
			long qid;
		    classDefDialog=new JDialog(frame,"Specify cluster definitions");
		    JPanel listpanel;
		    JPanel dialogPanel=new JPanel(new BorderLayout());
	        JTabbedPane tabbedPane=new JTabbedPane();      
		    // Each user class gets its own tab, with its own checkbox for every alter question, so
		    // the same question can define several classes. For example, 2 classes and 3 alter
		    // questions give 6 class checkboxes. The default class gets no tab.
		    for (int i=0;i<numClasses;i++){
		    	// create tab for specifying cluster definition 
		    
		    	// assemble checkboxes and panel and add tabbed pane to dialogPanel
		    	listpanel=new JPanel(new GridLayout(0,1));
		        Iterator it=alterQuestions.keySet().iterator();
			    while (it.hasNext()){
			    	qid=(Long)it.next();
			    	Question question=(Question)alterQuestions.get(qid);
			    	cb= new JCheckBox(question.title());
			    	cb.addItemListener(this);
			    	listpanel.add(cb);
			    	// associate checkbox with class attribute
			    	checkBox2ClassId.put(cb,i);
			    	checkBox2QuestionId.put(cb,qid);
			    }
			    
			    JScrollPane scrollPane1 = new JScrollPane(listpanel);
			    scrollPane1.setPreferredSize(new Dimension(360,120));
			    tabbedPane.addTab("Attributes defining class: "+partDef.getClassLabel(i),null,scrollPane1,"select attributes defining class "+partDef.getClassLabel(i));
		    }
		    
		    // create tab for specifying tie attributes
			HashMap tieQuestions=study.getTieQuestions();
			listpanel=new JPanel(new GridLayout(0,1));
		    Iterator it=tieQuestions.keySet().iterator();
		    while (it.hasNext()){
		    	qid=(Long)it.next();
		    	Question question=(Question)tieQuestions.get(qid);
		    	cb= new JCheckBox(question.title());
		    	cb.addItemListener(this);
		    	listpanel.add(cb);
		    	// associate checkbox with tie attribute
		    	checkBox2QuestionId.put(cb,qid);
		    }
		   	 
		    JScrollPane scrollPane=new JScrollPane(listpanel);
		    scrollPane.setPreferredSize(new Dimension(360,120));
		    tabbedPane.addTab("Tie defining attributes ",null,scrollPane,"select attributes defining ties ");
		   
		    dialogPanel.add(tabbedPane,BorderLayout.CENTER);
		    
		    // The same two button objects are placed in each new dialog; adding a Swing component
		    // to a container takes it out of its previous parent.
		    JPanel buttonPanel=new JPanel();
		    buttonPanel.add(doExportButton);
		    buttonPanel.add(cancelExportButton);
		    
		    dialogPanel.add(buttonPanel,BorderLayout.PAGE_END);
		    classDefDialog.getContentPane().add(dialogPanel);
		    classDefDialog.pack();
		    // JDialog(frame, title) is modeless, so this handler returns at once and the export
		    // runs later, from the doExportButton branch.
		    classDefDialog.setVisible(true);
			
		    log.setCaretPosition(log.getDocument().getLength());
		}
		
		// Drops every loaded network and disables the actions that need one, but keeps the current
		// study.
		if (event.getSource()==removeNetworksItem){
			networks=new HashMap<File,PersonalNetwork>();
			removeNetworksItem.setEnabled(false);
			exportNetworksItem.setEnabled(false);
			exportClusteredNetworksItem.setEnabled(false);
			log.append("*** Removed all networks from list."+newline);
			log.setCaretPosition(log.getDocument().getLength());
		}
		
		if (event.getSource()==exitItem){
			System.exit(0);
		}
		
		// On approval, all three choosers move to the study's folder, the Study is parsed from the
		// file, and the network map is emptied, because the loaded networks were read against the
		// previous study.
		if (event.getSource()==openStudyItem) {
			//Handle open button action for study definition
			int returnVal = studyfileChooser.showOpenDialog(EgoNet2GraphML.this);
			 
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				openNetworkItem.setEnabled(true);
				File study_file = studyfileChooser.getSelectedFile();
				log.append("*** Opened study definition file: " + study_file.getName());
				// set current directory of file choosers for directories 
				studyfileChooser.setCurrentDirectory(study_file.getParentFile());
				networkfileChooser.setCurrentDirectory(study_file.getParentFile());
				outdirectoryChooser.setCurrentDirectory(study_file.getParentFile());

				 // create new study
				study=new Study(study_file);
				// The period that ends the log line is appended only after the Study constructor
				// has returned.
				log.append("."+newline);
				
				// delete all networks from hashmap
				networks=new HashMap<File,PersonalNetwork>();
				
			} 
			
			log.setCaretPosition(log.getDocument().getLength());
		}
		
		if (event.getSource()==openNetworkItem) {
			//Handle open button action for network.
			if (study==null){
				log.append("Please select first a study definition (.ego) file."+newline);
				log.setCaretPosition(log.getDocument().getLength());
			}
			else{
				int returnVal = networkfileChooser.showOpenDialog(EgoNet2GraphML.this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// Each selected entry can be a file or a folder. A file is loaded only if its
					// lowercased name ends in ".int". A folder is scanned one level deep through
					// listFiles, without recursion, and the export items are enabled only when
					// some matching file is actually loaded.
					File[] files=networkfileChooser.getSelectedFiles();
					
					for (int i=0;i<files.length;i++){
						File file=files[i];
						// set current directory of file choosers for directories 
						networkfileChooser.setCurrentDirectory(file.getParentFile());
						outdirectoryChooser.setCurrentDirectory(file.getParentFile());
						
						if (file.isFile()){
							if (file.getName().toLowerCase().endsWith(interviewfileEnding)){
								removeNetworksItem.setEnabled(true);
								exportNetworksItem.setEnabled(true);
								exportClusteredNetworksItem.setEnabled(true);

								openNetworkFile(file);
							}
							else
								log.append("file "+file.getName()+" does not end with "+interviewfileEnding+"."+newline);
						}
						else {
							if (file.isDirectory()){
								log.append("*** Opening all interview files in directory "+file.getAbsolutePath()+newline);

								// get all files
								File[] dirfiles=file.listFiles();
								
								for (int j=0;j<dirfiles.length;j++){
									if (dirfiles[j].isFile() && dirfiles[j].getName().toLowerCase().endsWith(interviewfileEnding)){
										removeNetworksItem.setEnabled(true);
										exportNetworksItem.setEnabled(true);
										exportClusteredNetworksItem.setEnabled(true);

										openNetworkFile(dirfiles[j]);
										log.setCaretPosition(log.getDocument().getLength());
									}
								}
							}
						}
					}
					// The total comes from the network map, so it also counts networks loaded
					// earlier and not yet removed.
					log.append("In total opened "+networks.size()+" personal networks."+newline);
				} 
			}
			log.setCaretPosition(log.getDocument().getLength());
		}
		
		// Asks for interview files and then an output folder, and writes a copy of each matching
		// file through SubstituteAlterNames. Files and folders are matched the same way as when
		// loading networks.
		if (event.getSource()==replaceNamesItem){
			//Handle open button action: replace names of alters in interviews
			int returnVal = networkfileChooser.showOpenDialog(EgoNet2GraphML.this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File[] files=networkfileChooser.getSelectedFiles();
				int count=0;
				
				String base=""; 
				if (files.length>0){
					// set current directory of file choosers for directories 
					networkfileChooser.setCurrentDirectory(files[0].getParentFile());
					outdirectoryChooser.setCurrentDirectory(files[0].getParentFile());
				}
				int returnVal1 = outdirectoryChooser.showOpenDialog(EgoNet2GraphML.this);
				if (returnVal1 == JFileChooser.APPROVE_OPTION) {
					base=outdirectoryChooser.getSelectedFile().getAbsolutePath();
					// a chosen folder takes the copies inside it; any other name is the base of their names
					if (outdirectoryChooser.getSelectedFile().isDirectory()) base+=File.separator;

					// count rises after each matching file, even when the conversion throws, so
					// every file gets its own number in its output name and in the final total.
					for (int i=0;i<files.length;i++){
						File file=files[i];
						// set current directory of file choosers for directories 
						networkfileChooser.setCurrentDirectory(file.getParentFile());
						
						if (file.isFile()){
							if (file.getName().toLowerCase().endsWith(interviewfileEnding)){
								String newFileName=base+count+interviewfileEnding;
								log.append("Replacing names in "+file.getAbsolutePath()+"; saving in "+newFileName+newline);
								try {
									new SubstituteAlterNames(file.getAbsolutePath(),newFileName);
								} 
								catch (Exception e) {
									// A failure on one file goes to the standard error stream, not
									// the log, and the loop goes on to the next file.
									e.printStackTrace();
								}
								count++;
								log.setCaretPosition(log.getDocument().getLength());
							}
							else
								log.append("file "+file.getName()+" does not end with "+interviewfileEnding+"."+newline);
						}
						else {
							if (file.isDirectory()){
								// get all files
								File[] dirfiles=file.listFiles();
								
								for (int j=0;j<dirfiles.length;j++){
									if (dirfiles[j].isFile() && dirfiles[j].getName().toLowerCase().endsWith(interviewfileEnding)){
										String newFileName=base+count+interviewfileEnding;
										try {
											new SubstituteAlterNames(dirfiles[j].getAbsolutePath(),newFileName);
										} 
										catch (Exception e) {
											e.printStackTrace();
										}
										count++;
										log.setCaretPosition(log.getDocument().getLength());
									}
								}
							}
						}
					}
					log.append("Replaced names in "+count+" interviews."+newline);
				}
			}
			log.setCaretPosition(log.getDocument().getLength());
		}
	}
		
	/**
	 * Checkboxes from the class tabs and the tie tab share this handler and are told apart by
	 * checkBox2ClassId. Unticking removes the restriction from partDef at once. Ticking records
	 * the question in the curr_ fields and opens a list of the values found in the loaded
	 * networks, and the choice is stored later by a Done button.
	 */
	public void itemStateChanged(ItemEvent e) {
		ItemSelectable item = e.getItemSelectable();
		if (item instanceof JCheckBox){
            // a checkbox was clicked
			JCheckBox clickedCB=(JCheckBox)item;
			if (checkBox2ClassId.containsKey(clickedCB)){
				// clicked checkbox is associated with an actor attribute
				int class_id=checkBox2ClassId.get(clickedCB);
				Long quest_id=checkBox2QuestionId.get(clickedCB);
					
            	if (e.getStateChange() == ItemEvent.DESELECTED){
            		// remove attribute from its class definition
            		partDef.removeClassAttribute(class_id,quest_id);
            		log.append("Class \""+partDef.getClassLabel(class_id)+"\": attribute \""+(study.getQuestion(quest_id)).title()+"\" (removed any restriction)."+newline);
            	}
            		
            	if (e.getStateChange() == ItemEvent.SELECTED) {
            		curr_class_qid=quest_id;
            		curr_class_id=class_id;
            		// collect all values for this attribute over all networks 
            		// and let user select values
            		HashSet values=new HashSet();
            		Iterator it1=networks.keySet().iterator();
            		while (it1.hasNext()){
            			PersonalNetwork network=networks.get(it1.next());
            			
            			Iterator it2=network.alters();
            			while (it2.hasNext()){
            				String alterName=(String)it2.next();
            				values.add(network.getAlterValue(quest_id,alterName));
            			}
            		}
            		String[] arrvalues=(String[])values.toArray(new String[0]);
            		valueList=new JList(arrvalues);
            		valueList.setVisibleRowCount(-1);
            		JScrollPane scrollPane1 = new JScrollPane(valueList);
            		scrollPane1.setPreferredSize(new Dimension(360,120));
            	    valueDialog=new JDialog(frame,"Specify attribute values");
            	    JPanel dialogPanel=new JPanel(new BorderLayout());
            	    
            	    JTextArea description=new JTextArea("Actors in class \""+partDef.getClassLabel(class_id)+"\" must have one of the following values for the attribute \""+(study.getQuestion(quest_id)).title()+"\". (please select)"+newline);
            	    description.setEditable(false);
            	    description.setLineWrap(true);
            	    description.setWrapStyleWord(true);
            	    description.setBackground(Color.LIGHT_GRAY);
            	    
            	    dialogPanel.add(description,BorderLayout.PAGE_START);
            		dialogPanel.add(scrollPane1,BorderLayout.CENTER);
            	    
            	    JPanel buttonPanel=new JPanel();
            	    // setActorValuesButton is placed here, not setTieValuesButton, so that the
            	    // class branch of actionPerformed stores the selection.
            	    buttonPanel.add(setActorValuesButton);
            	    buttonPanel.add(cancelSetValuesButton);
            	    dialogPanel.add(buttonPanel,BorderLayout.PAGE_END);
            	    valueDialog.getContentPane().add(dialogPanel);
            	    valueDialog.pack();
            	    valueDialog.setVisible(true);
            	}
			}
			else{
				// clicked checkbox is associated with a tie attribute
				Long quest_id=checkBox2QuestionId.get(clickedCB);
						
	            if (e.getStateChange() == ItemEvent.DESELECTED){
	            	// remove attribute from being used for the definition of ties
	            	partDef.removeTieAttribute(quest_id);
	               	log.append("Tie attribute \""+(study.getQuestion(quest_id)).title()+"\" (removed any restriction)."+newline);
	            }
	                    
	            if (e.getStateChange() == ItemEvent.SELECTED) {
	            	curr_tie_qid=quest_id;
	            	// collect all values for this attribute over all networks 
	            	// and let user select values
	            	HashSet values=new HashSet();
	            	Iterator it1=networks.keySet().iterator();
	            	while (it1.hasNext()){
	            		PersonalNetwork network=networks.get(it1.next());
	            		
	            		Iterator it2=network.ties();
	            		while (it2.hasNext()){
	            			UnorderedDyad dyad=(UnorderedDyad)it2.next();
	            			values.add(network.getDyadValue(quest_id,dyad));
	            		}
	            	}
	            	String[] arrvalues=(String[])values.toArray(new String[0]);
	            	valueList=new JList(arrvalues);
	            	valueList.setVisibleRowCount(-1);
	            	JScrollPane scrollPane1 = new JScrollPane(valueList);
	            	scrollPane1.setPreferredSize(new Dimension(360,120));
	            	valueDialog=new JDialog(frame,"Specify attribute values");
	            	JPanel dialogPanel=new JPanel(new BorderLayout());
	            	    
	            	JTextArea description=new JTextArea("Actor-pairs connected by ties must have one of the following values for the attribute \""+(study.getQuestion(quest_id)).title()+"\". (please select)"+newline);
	            	description.setEditable(false);
	            	description.setLineWrap(true);
	            	description.setWrapStyleWord(true);
	            	description.setBackground(Color.LIGHT_GRAY);
	            	    
	            	dialogPanel.add(description,BorderLayout.PAGE_START);
	            	dialogPanel.add(scrollPane1,BorderLayout.CENTER);
	            	    
	            	JPanel buttonPanel=new JPanel();
	            	// setTieValuesButton routes the selection to setAllowedTieAttributeValues
	            	// through curr_tie_qid.
	            	buttonPanel.add(setTieValuesButton);
	            	buttonPanel.add(cancelSetValuesButton);
	            	dialogPanel.add(buttonPanel,BorderLayout.PAGE_END);
	            	valueDialog.getContentPane().add(dialogPanel);
	            	valueDialog.pack();
	            	valueDialog.setVisible(true);
	            }
			}
		}
	}
    
    /**
     * Runs after the class definition dialog closes with "All done!". It first builds a Quotient
     * for every network from the same study and partDef, then writes each one, then writes their
     * average. All quotients are built first because the average needs the complete list. For
     * example, two networks produce two "_clustered.graphml" files plus Average_clustered.graphml.
     */
    private void exportClusteredNetworks(){
		int returnVal = outdirectoryChooser.showOpenDialog(EgoNet2GraphML.this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File destdir=outdirectoryChooser.getSelectedFile();
			// set current directory to directory selected
			outdirectoryChooser.setCurrentDirectory(destdir);

			File outputfile;
			
			log.append("Saving files in directory "+destdir.getAbsolutePath()+" ");
			log.append("...");
			
			Iterator it=networks.keySet().iterator();
			File file;
			PersonalNetwork network;
			LinkedList quotients=new LinkedList();
			while (it.hasNext()){
				file=(File)it.next();
				network=networks.get(file);
				quotients.add(new Quotient(study,network,partDef)); 
			}
			
			// save quotients to GraphML
			Iterator it1=quotients.iterator();
			Quotient quotient;
			while (it1.hasNext()){
		    	try{
			    	quotient=(Quotient)it1.next();
			    	outputfile=new File(destdir,quotient.filename()+"_clustered.graphml");
			    	FileOutputStream os=new FileOutputStream(outputfile);
			    	quotient.write2GraphML(os);
			    	os.close();	    		
		    	}
		    	catch (Exception e){
		    		log.append(e.getMessage()+newline+e.getStackTrace()+newline);
		    	}
		    }
			
			// save average of quotients to GraphML
	    	try{
		    	outputfile=new File(destdir,"Average_clustered.graphml");
		    	FileOutputStream os=new FileOutputStream(outputfile);
		    	// This Quotient is made without a network and serves only to write the averages
		    	// over the list built above.
		    	new Quotient(study,partDef).writeAverages2GraphML(os,quotients);
		    	os.close();	    		
	    	}
	    	catch (Exception e){
	    		log.append(e.getMessage()+newline+e.getStackTrace()+newline);
	    	}
			
			log.append("done!"+newline);
			log.setCaretPosition(log.getDocument().getLength());
		}
    }
    
    /**
     * Writes each loaded network as-is to its own file, named from filename() plus ".graphml" in
     * the chosen folder; a failure on one network is logged and the rest are still written.
     */
    private void exportNetworks(){
		int returnVal = outdirectoryChooser.showOpenDialog(EgoNet2GraphML.this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File destdir=outdirectoryChooser.getSelectedFile();
			// set current directory to directory selected
			outdirectoryChooser.setCurrentDirectory(destdir);

			File outputfile;
			
			log.append("Saving files in directory "+destdir.getAbsolutePath()+" ");
			log.append("...");
			
			Iterator it=networks.keySet().iterator();
			File file;
			PersonalNetwork network;
			while (it.hasNext()){
				file=(File)it.next();
				network=networks.get(file);
		    	try{
			    	outputfile=new File(destdir,network.filename()+".graphml");
			    	FileOutputStream os=new FileOutputStream(outputfile);
			    	network.write2GraphML(os);
			    	os.close();	    		
		    	}
		    	catch (Exception e){
		    		log.append(e.getMessage()+newline+e.getStackTrace()+newline);
		    	}
			}
			
			log.append("done!"+newline);
			log.setCaretPosition(log.getDocument().getLength());
		}
    }
   
    /**
     * Parses the interview against the current study and stores it under network.file(); an equal
     * key replaces the earlier entry, so loading the same file twice keeps one network.
     */
    private void openNetworkFile(File file){
		log.append("Opening interview file: "+file.getAbsolutePath());
		PersonalNetwork network = new PersonalNetwork(study,file);
		log.append(newline);
		networks.put(network.file(),network);
    }
	
	/**
	 * Create the GUI and show it. For thread safety,
	 * this method should be invoked from the
	 * event-dispatching thread.
	 */
	private static void createAndShowGUI() {
		// Create and set up the window.
		JFrame frame=new JFrame("EgoNet2GraphML");
		// Closing the window ends the program, just like the exit menu item.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Create and set up the content pane.
		JComponent contentPane=new EgoNet2GraphML(frame);
		
		frame.add(contentPane);
		
		// Display the window
		frame.pack();
		frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		// Schedule a job for the event-dispatching thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {	
		   		// Turns off the bold fonts that the Metal look and feel uses by default, before
		   		// any component is created.
		   		UIManager.put("swing.boldMetal", Boolean.FALSE);
				createAndShowGUI();
			}
		});
	}	
}
