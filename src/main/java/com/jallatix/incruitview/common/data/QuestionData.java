/*
 * Mutable holder of three string fields, qsst_seq, qst_conts and qst_time, each exposed through a
 * plain getter and setter with no validation or parsing.
 */
package com.jallatix.incruitview.common.data;

public class QuestionData {
	String qsst_seq;
	String qst_conts;
	String qst_time;

	public String getQsst_seq() {
		return qsst_seq;
	}

	public void setQsst_seq(String qsst_seq) {
		this.qsst_seq = qsst_seq;
	}

	public String getQst_conts() {
		return qst_conts;
	}

	public void setQst_conts(String qst_conts) {
		this.qst_conts = qst_conts;
	}

	public String getQst_time() {
		return qst_time;
	}

	public void setQst_time(String qst_time) {
		this.qst_time = qst_time;
	}

}
