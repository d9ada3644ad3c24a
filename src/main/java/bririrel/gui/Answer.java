/*
 * Holds one recorded answer to a Question: the setters fill in the answer's own fields, and the
 * read methods either return those fields or pass straight through to the attached Question for
 * its id, type, answer type, title and text. The pass-through methods dereference the question
 * field, so setQuestion must be called before any of them, or they throw a NullPointerException.
 */
package bririrel.gui;

import java.util.Calendar;

public class Answer {
	private Question question;
	private boolean answered;  // flag that answer was given
	private int value;
	private int index;
	private boolean adjacent;
	private String textValue; // String representing value of answer
	private Calendar date;
	
	public void setQuestion(Question question){
		this.question=question;
	}
	
	public void setAnswered(boolean answered){
		this.answered=answered;
	}
		
	public void setValue(int value){
		this.value=value;
	}
	
	public void setIndex(int index){
		this.index=index;
	}
	
	public void setAdjacent(boolean adjacent){
		this.adjacent=adjacent;
	}
	
	public void setTextValue(String textValue){
		this.textValue=textValue;
	}
	
	public void setDate(Calendar date){
		this.date=date;
	}
	
	
	public boolean answered(){
		return answered;
	}
	
	public String textValue(){
		return textValue;
	}
	
	public Calendar date(){
		return date;
	}
	
    public long questionId(){
    	return question.id();
    }
    
    public int questionType(){
    	return question.type();
    }
    
    public int answerType(){
    	return question.answerType();
    }
    
    public String questionTitle(){
    	return question.title();
    }
    
    public String questionText(){
    	return question.text();
    }
}
