/*
 * Holds one inbound message while it is queued for forwarding: the SMS receiver fills the sender
 * and text, and the MMS path fills the sender, UDH and a hex body, leaving the other fields null.
 */
package com.torlelor.nowsmsmodem;

public class ReceivedMessage {
	/**
	 * Stays 0 until setId assigns it; neither receiver sets it.
	 */
	private int id;
	private String from;
	private String text;
	private String udh;
	private String body;
	private String receiptMessageId;
	private String receiptMessageStatus;

	public ReceivedMessage() {}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	public String getFrom() {
		return this.from;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}
	
	public void setUdh(String udh) {
		this.udh = udh;
	}
	
	public String getUdh() {
		return this.udh;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public String getBody() {
		return this.body;
	}
	
	public void setReceiptMessageId(String receiptMessageId) {
		this.receiptMessageId = receiptMessageId;
	}
	
	public String getReceiptMessageId() {
		return this.receiptMessageId;
	}
	
	public void setReceiptMessageStatus(String receiptMessageStatus) {
		this.receiptMessageStatus = receiptMessageStatus;
	}
	
	public String getReceiptMessageStatus() {
		return this.receiptMessageStatus;
	}

	/**
	 * Builds a one-line dump of every field for logging; unset fields print as null.
	 */
	@Override
	public String toString() {
		return "Rmsg [id=" + this.id + ", from=" + this.from + ", text=" + this.text + ", udh=" + this.udh + ", body=" + this.body + ", receiptMessageId=" + this.receiptMessageId + ", receiptMessageStatus=" + this.receiptMessageStatus + "]";
	}
}
