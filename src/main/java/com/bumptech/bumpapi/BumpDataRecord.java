/*
 * Holds one named value of the Bump data store, with slots for binary, image, string, double and
 * int data, status flags and a BT_ type code. Each value setter stores its argument and then calls
 * updateListener.recordUpdated with the record's name, so updateListener must be assigned before
 * any value setter runs. The type, hasdata and persistent setters and clearData change fields
 * without notifying anyone.
 */
package com.bumptech.bumpapi;

import java.util.Hashtable;

class BumpDataRecord {
	//types for send and get arrays
	public static final int BT_NONE = 0;
	public static final int BT_INT = 1;
	public static final int BT_DOUBLE = 2;
	public static final int BT_STRING = 3;
	public static final int BT_DATA = 4;
	public static final int BT_IMAGE = 5;

	private static Hashtable<Integer, String> bTypeMap = new Hashtable<Integer, String>();

	public String recName;
	/**
	 * The BT_ codes double as flags here. BumpDataManager puts a record in its POST payload when
	 * this equals BT_INT (1), and resets it to BT_NONE when the payload is built with cleanup.
	 */
	public int sendstatus; //sent via HTTP POST

	public int getstatus;
	public byte[] bin_data;
	public byte[] image_data;
	public String string_data;
	public double num; //number;
	public int numint; //integer number
	public int bType;
	public int hasdata;
	public int persistent;

	// The observer to notify when the record changes
	public BumpDataManagerListener updateListener;

	static {
		bTypeMap.put(0, "BT_NONE");
		bTypeMap.put(1, "BT_INT");
		bTypeMap.put(2, "BT_DOUBLE");
		bTypeMap.put(3, "BT_STRING");
		bTypeMap.put(4, "BT_DATA");
		bTypeMap.put(5, "BT_IMAGE");
	}

	public BumpDataRecord() {

	}

	public String getRecName() {
		return recName;
	}

	public void setRecName(String recName) {
		this.recName = recName;
	}

	public int getSendstatus() {
		return sendstatus;
	}

	public void setSendstatus(int sendstatus) {
		this.sendstatus = sendstatus;
	}

	public int getGetstatus() {
		return getstatus;
	}

	public void setGetstatus(int getstatus) {
		this.getstatus = getstatus;
	}

	public byte[] getBin_data() {
		return bin_data;
	}

	public void setBin_data(byte[] bin_data) {
		this.bin_data = bin_data;

		// Fires after the field is written, so a listener that reads the record back sees the new
		// value. This throws NullPointerException if updateListener was never set.
		updateListener.recordUpdated(recName);
	}

	public byte[] getImage_data() {
		return image_data;
	}

	public void setImage_data(byte[] image_data) {
		this.image_data = image_data;

		updateListener.recordUpdated(recName);
	}

	public String getString_data() {
		return string_data;
	}

	public void setString_data(String string_data) {
		this.string_data = string_data;

		updateListener.recordUpdated(recName);
	}

	public double getNum() {
		return num;
	}

	public void setNum(double num) {
		this.num = num;

		updateListener.recordUpdated(recName);
	}

	public int getNumint() {
		return numint;
	}

	public void setNumint(int numint) {
		this.numint = numint;

		updateListener.recordUpdated(recName);
	}

	public int getBType() {
		return this.bType;
	}

	public void setBType(int myType) {
		this.bType = myType;
	}

	public int getHasdata() {
		return hasdata;
	}

	public void setHasdata(int hasdata) {
		this.hasdata = hasdata;
	}

	public int getPersistent() {
		return persistent;
	}

	public void setPersistent(int persistent) {
		this.persistent = persistent;
	}

	/**
	 * Resets the flags and the byte and string slots without notifying listeners. num and numint
	 * keep their values, so a cleared numeric record still reads its old number.
	 */
	public void clearData() {
		hasdata = BumpDataRecord.BT_NONE;
		getstatus = BumpDataRecord.BT_NONE;
		sendstatus = BumpDataRecord.BT_NONE;
		bin_data = null;
		image_data = null;
		string_data = null;
	}

}
