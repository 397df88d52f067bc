package ta.namethatcar;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

public class MyScore implements Serializable{
	private static final long serialVersionUID = 6022448395090833654L;

	int difficulty;

	/**
	 * Number of items in the categories played.
	 */
	float numItemsForCats;

	/**
	 * Number of items for all categories in this mode.
	 */
	float numItemsForAllCats;

	private double score = 0;
	private double percentCorrect = 0;
	private double avgTime = 0;
	private int correctCount = 0;
	private ArrayList<Integer> times = new ArrayList<Integer>();

	float k1;
	float k2;
	float k3;
	float k4;

	public MyScore(float k1, float k2, float k3, float k4){
		this.k1 = k1;
		this.k2 = k2;
		this.k3 = k3;
		this.k4 = k4;
	}

	public void setScore(double reportedScore){
		score = reportedScore;
	}

	public void addTime(int time){
		times.add(time);
	}
	public int getNumTimes(){
		return times.size();
	}
	public void addCorrect(boolean correct){
		if (correct) correctCount++;
	}
	public double getScore(){
		//calculated only if it hasn't been set
		if (score == 0){
			score = calcScore();
		}
		return score;
	}

	public double calcScore(){
		double avgTime = getAvgTime();

		//the total correct count adds points too.
		double pc = getPercCorr() / 100.0;
		// The 0.0001 stops truncation from losing one. For example, 10 times at 70% could give
		// 6.9999, which would become 6 instead of 7.
		int numCorrect = (int) (times.size() * (pc + 0.0001));

		//the share of the items of all categories that the played categories cover.
		//the small constant prevents dividing by 0.
		double catRatio = numItemsForCats / (numItemsForAllCats + 0.0001);

		// Difficulty 50 scales the result by 1.5. Longer average times lower the score through the
		// k4 power.
		double numerator = (k1 * getPercCorr() + k2*numCorrect) * (1 + difficulty/100f) * Math.pow(catRatio, k3);
		return numerator / Math.pow(avgTime, k4);
	}

	public String scoreString(){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits( 1 );
		return nf.format(getScore());
	}
	public String getAvgTimeString(){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits( 3 );
		return nf.format(getAvgTime());
	}


	/**
	 * @return the avgTime
	 */
	private double getAvgTime() {
		if (avgTime == 0){
			avgTime = calcAvgTime();
		}
		return avgTime;
	}
	private double calcAvgTime() {
		//longest times first so they can be skipped
		Collections.sort(times);
		Collections.reverse(times);
		//it only takes the best 90% of the times, to avoid random people who minimized the
		//app for hours and then they're "time per round" is meaningless.
		int toSkip = (int) (times.size()*  0.10);

		//we're measuring this time in seconds
		double total = 0;
		for (int i=toSkip; i<times.size(); i++){
			total += times.get(i);
		}
		total = total / 1000.0;
		// Times are in milliseconds. With no times this is 0/0, which gives NaN. NaN is not 0, so
		// it stays cached.
		return total/(times.size() - toSkip);
	}

	private double getPercCorr(){
		if (percentCorrect == 0){
			percentCorrect = calcPercCorr();
		}
		//a percentage like 85.
		return percentCorrect;
	}

	private double calcPercCorr(){
		// Adding 0.0 forces double division. For example, 7 correct out of 10 times gives 70.0.
		return (correctCount * 100 + 0.0) / times.size();
	}

	public String percentCorrectString(){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits( 1 );
		// This formats the cached field, so it shows 0 until getPercCorr has run.
		return nf.format(percentCorrect);
	}

}
