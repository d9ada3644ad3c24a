/*
 * Summarizes a personal network at the level of classes: a partition definition assigns each alter
 * a class index, class sizes are counted, and ties between classes are tallied into a symmetric
 * class-by-class count matrix. Tie weights divide those counts by the geometric mean of the two
 * class sizes. The pointwise operations plus, times, sqrt and squared combine several quotients
 * into mean and standard-deviation quotients. Two writers emit GraphML: one for a single quotient,
 * and one that summarizes a sample of quotients with quartiles, means and standard deviations,
 * using the same circular node layout.
 */
package bririrel.gui;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents quotient graphs. Technically it is a slightly
 * modified adjacency matrix. The diagonal entries correspond to the number
 * of loops. Since the researcher may choose whether to count loops when
 * counting edges, classes of size 1 may have tie weights that differ
 * from zero.
 * 
 * Quotient graphs are undirected.
 * 
 */
public class Quotient {
	protected Study study;
	protected PersonalNetwork network;
	protected PartitionDefinition partDef;
    protected String filename;
	protected int numAlters;
	protected int numClasses;
	/**
	 * Kept as doubles rather than counts because the pointwise arithmetic produces fractional
	 * sizes, such as means.
	 */
	protected double[] classSize;
	/**
	 * Symmetric tie counts: B[i][j] and B[j][i] hold the same number of ties between classes i and
	 * j, and B[i][i] counts each intra-class tie once.
	 */
	protected double[][] B;

	/**
	 * To be used to create a 0-th quotient.
	 */
	public Quotient(Study study, PartitionDefinition partDef) {
		this.partDef = partDef;// partDef determines the possible number of classes
		this.study = study; // study determines the possible set of alters
		this.numClasses = partDef.getTotalNumberOfClasses();
		this.numAlters = study.numberOfAlters();
		// Both arrays start at zero, so this quotient acts as the neutral start value when plus is
		// used to accumulate a sum.
		B = new double[numClasses][numClasses];
		classSize = new double[numClasses];
	}

	/**
	 * To be used to create a quotient according to a partition definition and a personal network.
	 */
	public Quotient(Study study, PersonalNetwork network, PartitionDefinition partDef) {
        this.filename = network.filename();
		this.partDef = partDef;// partDef determines the possible number of classes
		this.study = study; // study determines the possible set of alters
		this.network = network;
		this.numClasses = partDef.getTotalNumberOfClasses();
		// Denominator for getRelClassSize; the zero-th constructor takes it from the study
		// instead, so derived quotients divide by the study's alter count.
		this.numAlters = network.numberOfAlters();

		classSize = new double[numClasses];
		Iterator<String> it = network.alters();
		while (it.hasNext()) {
			// Each alter adds one to exactly one class; the index returned by the partition
			// definition must lie in 0..numClasses-1.
			int c = classOf(it.next());
			classSize[c] += 1;
		}
		
		B = new double[numClasses][numClasses];
		Iterator<UnorderedDyad> dy = network.ties(); // iterate over edges rather than vertices
		while (dy.hasNext()) {
			UnorderedDyad d = dy.next();
			// Dyads supplied by the network are filtered again through the partition definition,
			// so a listed tie may still be left out.
			if (adjacent(d)) {
				// A tie between classes 0 and 2 sets B[0][2] and B[2][0] to 1, while a tie inside
				// class 1 adds 1 only to B[1][1]; the inequality test keeps diagonal ties from
				// being counted twice.
				B[classOf(d.a)][classOf(d.b)]++;
				if (classOf(d.a) != classOf(d.b)) {
					B[classOf(d.b)][classOf(d.a)]++;
				}
			}
		}
	}
	
	public String filename() {
        return filename;
    }
    
	public int classOf(String alterID) {
		return partDef.getClassNumber(alterID,network);
	}
	
	public boolean adjacent(String aID, String bID) {
		return partDef.isTie(aID, bID, network);
	}
	
	public boolean adjacent(UnorderedDyad d) {
		return partDef.isTie(d, network);
	}

	public double[] classSizes() {
		// Returns a copy, so callers cannot alter the stored sizes.
		double[] S = new double[numClasses];
		for (int i=0;i<numClasses;i++) S[i]=classSize[i];
		return S;
	}
	
	public double getRelClassSize(int i) {
		// Example: 3 alters in a class of a 12-alter network gives 0.25.
		return classSize[i]/numAlters;
	}
	
	public double getClassSize(int i) {
		return classSize[i];
	}
	
	public double getTieWeight(int classA, int classB) {
		// Example: 6 ties between classes of sizes 4 and 9 give 6/sqrt(36) = 1. On the diagonal
		// this reduces to count divided by class size. An empty class yields 0 instead of a
		// division by zero.
		if (classSize[classA]*classSize[classB]>0) {
			return B[classA][classB]/Math.sqrt(classSize[classA]*classSize[classB]);
		} else {
			return 0;
		}
	}
	
	public double getUnnormalizedTieWeight(int classA, int classB) {
		return B[classA][classB];
	}
	
	/**
	 * Pointwise sum of matrices
	 */
	public Quotient plus(Quotient Q) {
		// The result reuses this quotient's study and partition definition and reads Q's arrays by
		// the same indices, so both operands must have the same number of classes.
		Quotient SUM = new Quotient(study, partDef);
		for (int i=0;i<numClasses;i++) {
			SUM.classSize[i] = classSize[i] + Q.classSize[i];
			for (int j = 0; j < numClasses; j++) {
                SUM.B[i][j] = B[i][j] + Q.B[i][j];
            }
			
		}
		return SUM;
	}

	/**
	 * Pointwise multiplication of matrix by a scalar
	 */
	public Quotient times(double s) {
		// Used with -1 to subtract and with 1/n to average.
		Quotient MUL = new Quotient(study, partDef);
		for (int i=0;i<numClasses;i++) {
			MUL.classSize[i] = s*classSize[i];
			for (int j = 0; j < numClasses; j++) {
                MUL.B[i][j] = s*B[i][j];
            }
		}
		return MUL;
	}
	
	/**
	 * Pointwise application of square root to matrix entries
	 */
	public Quotient sqrt() {
		Quotient S = new Quotient(study, partDef);
		for (int i=0;i<numClasses;i++) {
			S.classSize[i] = Math.sqrt(classSize[i]);
			for (int j = 0; j < numClasses; j++) {
                S.B[i][j] = Math.sqrt(B[i][j]);
            }
		}
		return S;
	}
	
	/**
	 * Pointwise application of square to matrix entries
	 */
	public Quotient squared() {
		Quotient S = new Quotient(study, partDef);
		for (int i=0;i<numClasses;i++) {
			S.classSize[i] = classSize[i] * classSize[i];
			for (int j = 0; j < numClasses; j++) {
                S.B[i][j] = B[i][j] * B[i][j];
			}
		}
		return S;
	}
	
	/**
	 * Writes the quotient graph to a GraphML file. 
	 */

	public void write2GraphML(FileOutputStream file) throws Exception {
		// setDefaultNamespace binds the namespace for the writer, and writeDefaultNamespace then
		// emits the xmlns attribute on the root element.
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		XMLStreamWriter xtw = xof.createXMLStreamWriter(file, "utf-8");
		xtw.writeStartDocument();
		xtw.setDefaultNamespace("http://graphml.graphdrawing.org/xmlns/graphml");
		xtw.writeStartElement("graphml");
		xtw.writeDefaultNamespace("http://graphml.graphdrawing.org/xmlns/graphml");

		// Key ids d1 to d7 describe nodes and d8 and d9 describe edges. writeNode starts at key 1
		// and writeEdge at key 8, so the order of the args arrays must follow these ids.
		Quotient.writeKey("class label", "class label", "string", "node", "d1", xtw);
		Quotient.writeKey("standardized X-coordinate", "X-coord", "double", "node", "d2", xtw);
		Quotient.writeKey("standardized Y-coordinate", "Y-coord", "double", "node", "d3", xtw);
		Quotient.writeKey("number of actors in class", "class size", "double", "node", "d4", xtw);
		Quotient.writeKey("number of actors in class divided by number of actors in network", "relative class size", "double", "node", "d5", xtw);
		Quotient.writeKey("number of intra-class ties", "intra-class tie count", "double", "node", "d6", xtw);
		Quotient.writeKey("number of intra-class ties divided by class size", "intra-class tie weight", "double", "node", "d7", xtw);
		Quotient.writeKey("number of inter-class ties", "inter-class tie count", "double", "edge", "d8", xtw);
		Quotient.writeKey("number of inter-class ties divided by geometric mean of class sizes", "inter-class tie weight", "double", "edge", "d9", xtw);

		xtw.writeStartElement("graph");
		xtw.writeAttribute("id", "G");
		xtw.writeAttribute("edgedefault", "undirected");

		for (int i=0;i<numClasses;i++) {
			String xcoord = "0";
			String ycoord = "0";
			// All classes except the last are spaced evenly on a circle of radius 100 starting at
			// 1.5π, and the last class sits at the origin. With 5 classes, class 0 is at (0,-100),
			// class 1 at (100,0), class 3 at (-100,0) and class 4 at (0,0). A single class is also
			// placed at the origin.
			if (numClasses>1 && i<numClasses-1) {
				double theta = Math.PI*(1.5+2*i/(double)(numClasses-1));
				xcoord = ""+100*Math.cos(theta);
				ycoord = ""+100*Math.sin(theta);
			}
			String[] args = {partDef.getClassLabel(i), xcoord, ycoord, ""+getClassSize(i), ""+getRelClassSize(i), ""+getUnnormalizedTieWeight(i,i), ""+getTieWeight(i,i)};
			writeNode(i, 1, args, xtw);
		}
		for(int i=0;i<numClasses;i++) {
			// Starting j at i+1 writes each unordered class pair once. Pairs with zero ties still
			// get an edge, and diagonal values go on the nodes instead.
			for (int j=i+1;j<numClasses;j++) {
				String[] args = {""+getUnnormalizedTieWeight(i,j), ""+getTieWeight(i,j)};
				writeEdge(i, j, 8, args, xtw);
			}
		}

		xtw.writeEndElement();
		xtw.writeEndElement();

		// Flushes the writer but leaves the stream open; the caller closes the file.
		xtw.flush();
	}



	private static void writeEdge(int a, int b,	int firstKey, String[] args, XMLStreamWriter xtw) throws Exception {
		xtw.writeStartElement("edge");
		xtw.writeAttribute("source", "v"+a);
		xtw.writeAttribute("target", "v"+b);
		// args[i] is written under key "d"+(firstKey+i), so key ids must be consecutive.
		for (int i=0;i<args.length;i++) {
			xtw.writeStartElement("data");
			xtw.writeAttribute("key", "d"+(firstKey+i));
			xtw.writeCharacters(args[i]);
			xtw.writeEndElement();
		}
				
		xtw.writeEndElement();
	}
	

	private static void writeNode(int a, int firstKey, String[] args, XMLStreamWriter xtw) throws Exception {
		xtw.writeStartElement("node");
		xtw.writeAttribute("id", "v"+a);
		
		for (int i=0;i<args.length;i++) {
			xtw.writeStartElement("data");
			xtw.writeAttribute("key", "d"+(firstKey+i));
			xtw.writeCharacters(args[i]);
			xtw.writeEndElement();
		}
				
		xtw.writeEndElement();
	}

	private static void writeKey(String description, String name, String type, String forType, String id, XMLStreamWriter xtw) throws Exception {
		// An empty element still accepts attributes until the next element or text is written.
		xtw.writeEmptyElement("key");
		xtw.writeAttribute("attr.description", description);
		xtw.writeAttribute("attr.name", name);
		xtw.writeAttribute("attr.type", type);
		xtw.writeAttribute("for", forType);
		xtw.writeAttribute("id", id);
	}

	
	
	public void writeAverages2GraphML(FileOutputStream file, LinkedList<Quotient> sampleQ) throws Exception {

		// sampleQ must hold at least one quotient: with none, getQuartiles reads an index before
		// the start of an empty array. Every quotient in the sample must have the same number of
		// classes.
		int cntQuot = sampleQ.size();
		double[][] sampleRCS = new double[numClasses][cntQuot];
		// Only the upper triangle (k >= j) is filled, since tie weights are symmetric.
		double[][][] sampleITW = new double[numClasses][numClasses][cntQuot];
		int i=0;
		for (Quotient q : sampleQ) {
			for (int j=0;j<numClasses;j++) {
				sampleRCS[j][i] = q.getRelClassSize(j);
			}
			for (int j=0;j<numClasses;j++) {
				for (int k=j;k<numClasses;k++) {
					sampleITW[j][k][i] = q.getTieWeight(j, k);
				}
			}
			i++;
		}
		double[] medianRCS = new double[numClasses];
		double[] Q3RCS = new double[numClasses];
		double[] Q1RCS = new double[numClasses];
		for (int j=0;j<numClasses;j++) {
			// getQuartiles sorts its argument in place, so each series is copied out first. It
			// returns the upper quartile, the median and then the lower quartile.
			double[] temp = new double[cntQuot];
			for (int q=0;q<cntQuot;q++) {
				temp[q] = sampleRCS[j][q];
			}
			double[] quart = getQuartiles(temp);
			Q3RCS[j] = quart[0];
			medianRCS[j] = quart[1];
			Q1RCS[j] = quart[2];
		}
		double[][] medianITW = new double[numClasses][numClasses];
		double[][] Q3ITW = new double[numClasses][numClasses];
		double[][] Q1ITW = new double[numClasses][numClasses];
		for (int j=0;j<numClasses;j++) {
			for (int k=j;k<numClasses;k++) {
				double[] temp = new double[cntQuot];
				for (int q=0;q<cntQuot;q++) {
					temp[q] = sampleITW[j][k][q];
				}
				double[] quart = getQuartiles(temp);
				Q3ITW[j][k] = quart[0];
				medianITW[j][k] = quart[1];
				Q1ITW[j][k] = quart[2];
				// Mirrors the statistics into the lower triangle so that lookups work in either
				// order.
				if (j!=k) {
					Q3ITW[k][j] = quart[0];
					medianITW[k][j] = quart[1];
					Q1ITW[k][j] = quart[2];
				}
				
			}
		}
		
		Quotient sum = new Quotient(study, partDef);
		for (Quotient q : sampleQ) {
			sum = sum.plus(q);
		}
		// The mean quotient averages raw sizes and counts. Its tie weight is the mean count
		// divided by the geometric mean of the mean sizes, and its relative size divides by the
		// study's alter count, not by each network's count.
		Quotient mean = sum.times(1/(double)(cntQuot));
		Quotient sumSq = new Quotient(study, partDef);
		for (Quotient q : sampleQ) {
			// Accumulates (q - mean)² pointwise. Dividing by n rather than n-1 gives the
			// population deviation: counts 2 and 4 have mean 3, squares 1 and 1, sum 2, divided by
			// 2 gives 1, and the square root gives 1.
			sumSq = sumSq.plus(q.plus(mean.times(-1)).squared());
		}
		Quotient sdev = sumSq.times(1/(double)cntQuot).sqrt();

		
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		XMLStreamWriter xtw = xof.createXMLStreamWriter(file, "utf-8");
		xtw.writeStartDocument();
		xtw.setDefaultNamespace("http://graphml.graphdrawing.org/xmlns/graphml");
		xtw.writeStartElement("graphml");
		xtw.writeDefaultNamespace("http://graphml.graphdrawing.org/xmlns/graphml");

		Quotient.writeKey("class label", "class label", "string", "node", "d1", xtw);
		Quotient.writeKey("standardized X-coordinate", "X-coord", "double", "node", "d2", xtw);
		Quotient.writeKey("standardized Y-coordinate", "Y-coord", "double", "node", "d3", xtw);
		Quotient.writeKey("median of number of actors in class divided by number of actors in the network", "median relative class size", "double", "node", "d4", xtw);
		Quotient.writeKey("upper quartile of number of actors in class divided by number of actors in the network", "3rd quartile relative class size", "double", "node", "d5", xtw);
		Quotient.writeKey("lower quartile of number of actors in class divided by number of actors in the network", "1st quartile relative class size", "double", "node", "d6", xtw);
		Quotient.writeKey("mean of number of actors in class divided by number of actors in the network", "mean relative class size", "double", "node", "d7", xtw);
		Quotient.writeKey("standard deviation of number of actors in class divided by number of actors in the network", "sdev relative class size", "double", "node", "d8", xtw);
		Quotient.writeKey("median of number of intra-class ties divided by class sizes", "median intra-class tie weight", "double", "node", "d9", xtw);
		Quotient.writeKey("upper quartile of number of intra-class ties divided by class sizes", "3rd quartile intra-class tie weight", "double", "node", "d10", xtw);
		Quotient.writeKey("lower quartile of number of intra-class ties divided by class sizes", "1st quartile intra-class tie weight", "double", "node", "d11", xtw);
		Quotient.writeKey("mean of number of intra-class ties divided by mean of class size", "mean intra-class tie weight", "double", "node", "d12", xtw);
		Quotient.writeKey("standard deviation of number of intra-class ties divided by mean of class size", "sdev intra-class tie weight", "double", "node", "d13", xtw);
		Quotient.writeKey("median of number of inter-class ties divided by geometric mean of class sizes", "median inter-class tie weight", "double", "edge", "d14", xtw);
		Quotient.writeKey("upper quartile of number of inter-class ties divided by geometric mean of class sizes", "3rd quartile inter-class tie weight", "double", "edge", "d15", xtw);
		Quotient.writeKey("lower quartile of number of inter-class ties divided by geometric mean of class sizes", "1st quartile inter-class tie weight", "double", "edge", "d16", xtw);
		Quotient.writeKey("mean of number of inter-class ties divided by geometric mean of mean class sizes", "mean inter-class tie weight", "double", "edge", "d17", xtw);
		Quotient.writeKey("standard deviation of number of inter-class ties divided by geometric mean of mean class sizes", "sdev inter-class tie weight", "double", "edge", "d18", xtw);

		xtw.writeStartElement("graph");
		xtw.writeAttribute("id", "G");
		xtw.writeAttribute("edgedefault", "undirected");

		for (i=0;i<numClasses;i++) {
			String xcoord = "0";
			String ycoord = "0";
			if (numClasses>1 && i<numClasses-1) {
				double theta = Math.PI*(1.5+2*i/(double)(numClasses-1));
				xcoord = ""+100*Math.cos(theta);
				ycoord = ""+100*Math.sin(theta);
			}
			double sdevTW;
			if (mean.getClassSize(i)>0) {
				// The square root of the squared mean size is the mean size itself, so a deviation
				// of 2 in the count with a mean size of 4 gives 0.5.
				sdevTW = sdev.getUnnormalizedTieWeight(i,i)/Math.sqrt(mean.getClassSize(i)*mean.getClassSize(i));
			} else {
				sdevTW = 0;
			}
			// The order must match keys d1 to d13; edge data continue from d14.
			String[] args = {partDef.getClassLabel(i), xcoord, ycoord, ""+medianRCS[i], ""+Q3RCS[i], ""+Q1RCS[i], ""+mean.getRelClassSize(i), ""+sdev.getRelClassSize(i), ""+medianITW[i][i], ""+Q3ITW[i][i], ""+Q1ITW[i][i],""+mean.getTieWeight(i, i),""+sdevTW};
			writeNode(i, 1, args, xtw);
		}
		for(i=0;i<numClasses;i++) {
			for (int j=i+1;j<numClasses;j++) {
				double sdevTW;
				if (mean.getClassSize(i)*mean.getClassSize(j)>0) {
					// Scales the count deviation by the geometric mean of the two mean class
					// sizes, matching the normalization used for the mean tie weight.
					sdevTW = sdev.getUnnormalizedTieWeight(i,j)/Math.sqrt(mean.getClassSize(i)*mean.getClassSize(j));
				} else {
					sdevTW = 0;
				}
				String[] args = {""+medianITW[i][j], ""+Q3ITW[i][j], ""+Q1ITW[i][j],""+mean.getTieWeight(i, j),""+sdevTW};
				writeEdge(i, j, 14, args, xtw);
			}
		}

		xtw.writeEndElement();
		xtw.writeEndElement();

		xtw.flush();


	}

	/**
	 * Sorts a in place and returns {upper quartile, median, lower quartile}. Example with 1..8:
	 * median (4+5)/2 = 4.5, lower (2+3)/2 = 2.5, upper (6+7)/2 = 6.5. Example with 1..5: median 3,
	 * lower 2, upper 4. A single value fills all three slots.
	 */
	private double[] getQuartiles(double[] a) {
		Arrays.sort(a);
		int n = a.length;
		int half, fourth, m3, m1, m2;
		
		double[] res = new double[3];
		half = n / 2;
		if (2*half==n) {
			res[1]  = (a[half-1] + a[half])/2;
		} else {
			res[1] = a[half];
		}

    	fourth=n/4;
    	// When n is divisible by 4, each quartile averages the two values straddling the n/4 or
    	// 3n/4 position. Otherwise the quartiles are single elements, a[n/4] and a[n-n/4-1].
    	if (4*fourth==n) {
    		m2=fourth;
    		m3=n-fourth;
    		res[2]  = (a[m2-1] + a[m2])/2;
    		res[0]  = (a[m3-1] + a[m3])/2;
    	} else {
    		m1=fourth+1;
    		m3=n-fourth;
    		res[2] = a[m1-1];
    		res[0] = a[m3-1];
    	}
 
		return res;
	}

	
}
