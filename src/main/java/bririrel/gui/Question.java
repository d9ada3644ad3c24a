/*
 * Holds one question of a study definition as the Study reads it: its id, its type (1 ego,
 * 2 alter prompt, 3 alter, 4 tie), its answer type (1 is numeric) and the title and text shown
 * for it.
 */
package bririrel.gui;

public class Question {
	private long id;
	private int type;
	private int answerType;
	private String title;
	private String text;

	public Question(long id, int type, int answerType, String title, String text) {
		this.id = id;
		this.type = type;
		this.answerType = answerType;
		this.title = title;
		this.text = text;
	}

	public long id() {
		return id;
	}

	public int type() {
		return type;
	}

	public int answerType() {
		return answerType;
	}

	public String title() {
		return title;
	}

	public String text() {
		return text;
	}
}
