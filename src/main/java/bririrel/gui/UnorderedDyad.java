/*
 * Pair of strings whose equality ignores order, so (x, y) equals (y, x).
 */
package bririrel.gui;

class UnorderedDyad {
	public String a;
	public String b;
	
	public UnorderedDyad(String a, String b) {
		this.a = a;
		this.b = b;
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof UnorderedDyad)) return false;
		UnorderedDyad y = (UnorderedDyad) o;
		return a.equals(y.a) && b.equals(y.b) || a.equals(y.b) && b.equals(y.a);
	}
	
	public int hashCode() {
		// Addition is symmetric, so swapped pairs hash alike.
		return a.hashCode() + b.hashCode();
	}
}
