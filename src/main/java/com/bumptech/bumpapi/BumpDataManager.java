package com.bumptech.bumpapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Holds every named BumpDataRecord and fans out each record change to the listeners registered
 * under that record's name. It is itself each record's updateListener.
 */
class BumpDataManager implements BumpDataManagerListener {

	private static final double COMMSTIMEOUT_DEFAULT = 45.0;
	private static final double SOLOBUMPTIMEOUT_DEFAULT = 7.0;
	private static final double NETWORKBUSYTIMEOUT_DEFAULT = 7.0;

	private static String BUMPVERSION; //storing the API version

	/* Table mapping record names to records */
	private Hashtable <String, BumpDataRecord> bump_records = new Hashtable <String, BumpDataRecord>();

	/* Table mapping record names to queues of listeners, callbacks triggered
	 * when the BumpDataRecord of the same name is updated */
	private Hashtable <String, Vector <BumpDataManagerListener>> record_listeners =
		new Hashtable <String, Vector <BumpDataManagerListener>>();

	/* Pointer to the hardware adapter that the data manager inquires about Bump session information */
	private AndroidHardwareAdapter hardwareAdapter;

	/* Constructor that creates all the BumpDataRecords and stores them in a hashmap */
	public BumpDataManager() {
		createBumpData();
	}    

	/* Returns the singleton instance of the BumpDataManager */
		private static BumpDataManager _instance;
	/**
	 * Lazily creates the shared instance on first use. Later calls return that same object until
	 * getFreshInstance replaces it.
	 */
	public static BumpDataManager getInstance() {
		if(_instance == null) _instance = new BumpDataManager();
		return _instance;
	}

	/* Replaces the singleton instance with a newly created BumpDataManager */
	public static BumpDataManager getFreshInstance() {
		// Callers still holding the previous instance keep its records and listeners. Nothing is
		// carried over to the new one.
		_instance = new BumpDataManager();
		return _instance;
	}
		
	/**
	 * @param record_name: Name of the BumpDataRecord that the listener would want to listen
	 * to callback from
	 * @param listener: One of the entities that would want to be notified when a field is modified
	 */
	public void addRecListeners(String record_name, BumpDataManagerListener listener) {
		// Duplicates are not filtered: a listener added twice for one name is called twice per
		// update.
		Vector<BumpDataManagerListener> listeners = record_listeners.get(record_name);
		if(listeners == null) {
			listeners = new Vector<BumpDataManagerListener>();
			listeners.add(listener);
			record_listeners.put(record_name, listeners);
		} else {
			listeners.add(listener);
		}
	}


	/**
	 * @param recname: Name of the BumpDataRecord that the listener would no longer be listening to callbacks from
	 * @param listener: The listener to be removed listening to the BumpDataRecord with the name recname
	 */
	public void removeRecListener(String recname, BumpDataManagerListener listener) {
		// Precondition: at least one listener was added for recname before. Otherwise get returns
		// null and this throws NullPointerException.
		record_listeners.get(recname).remove(listener);
	}

	/**
	 * Clears all the BumpDataRecord listener vectors in the Hashtable
	 */
	public void clearRecListeners() {
		record_listeners.clear();
	}


	/**
	 * @param name: Name of the record to be added to the hashmap of records
	 * @param type: Type of BumpDataRecord: string, double/integer, binary data
	 * @param isPerSession: Stores whether the BumpDataRecord persists between sessions of Bump
	 */
	private void addBumpRec(String name, int type, int isPerSession) {
		// updateListener must be set before the data setters below, because each of them calls
		// updateListener.recordUpdated.
		BumpDataRecord newRec = new BumpDataRecord();
		newRec.updateListener = this;
		newRec.setRecName(name);
		newRec.setSendstatus(BumpDataRecord.BT_NONE);
		newRec.setGetstatus(BumpDataRecord.BT_NONE);
		newRec.setBin_data(null);
		newRec.setImage_data(null);
		newRec.setString_data("");
		newRec.setNum(0);
		newRec.setNumint(0);
		newRec.setBType(type);
		// hasdata 0 means "no stored value". initializeSessionData uses this to decide where to
		// apply defaults.
		newRec.setHasdata(BumpDataRecord.BT_NONE);
		newRec.setPersistent(isPerSession);

		bump_records.put(name,newRec);
	}

	/**
	 *  Creates all the BumpDataRecords with their types. Fields are either
	 *  per-session or persistent between sessions (Many of the prefs are
	 *  persistent so the user does not lose settings such as his name,
	 *  the accelerometer thresholds, etc)
	 */
	private void createBumpData() {
		// The third argument is the persistence flag: 1 keeps the value between sessions, 0 is per
		// session.
		addBumpRec("error", BumpDataRecord.BT_STRING, 0);

		addBumpRec("bumpid", BumpDataRecord.BT_STRING, 0);  //via POST
		addBumpRec("bumpversion", BumpDataRecord.BT_STRING, 0); //via POST
		addBumpRec("handsettime", BumpDataRecord.BT_DOUBLE, 0); //via POST
		addBumpRec("starttime", BumpDataRecord.BT_DOUBLE, 0);

		addBumpRec("iconfirm", BumpDataRecord.BT_INT, 0);

		addBumpRec("myname", BumpDataRecord.BT_STRING, 1);
		addBumpRec("othername", BumpDataRecord.BT_STRING, 0);
		addBumpRec("hardwareid", BumpDataRecord.BT_STRING, 0);
		addBumpRec("osid", BumpDataRecord.BT_STRING, 0);
		addBumpRec("minoffset", BumpDataRecord.BT_DOUBLE, 0);
		addBumpRec("maxoffset", BumpDataRecord.BT_DOUBLE, 0);
		addBumpRec("servertime", BumpDataRecord.BT_DOUBLE, 0);

		addBumpRec("bumpstamp", BumpDataRecord.BT_STRING, 0);
		addBumpRec("bumpstreamreq", BumpDataRecord.BT_INT, 0);
		addBumpRec("bumpstream", BumpDataRecord.BT_STRING, 0);
		addBumpRec("bumptimes", BumpDataRecord.BT_STRING, 0);
		addBumpRec("bumpdetail", BumpDataRecord.BT_STRING, 0);

		addBumpRec("iphandset", BumpDataRecord.BT_STRING, 0);

		addBumpRec("servername", BumpDataRecord.BT_STRING, 0);
		addBumpRec("servernameka", BumpDataRecord.BT_STRING, 0);

		addBumpRec("gpslong", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("gpslat", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("gpsaccuracy", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("gpstime", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("gpsnew", BumpDataRecord.BT_INT, 0);

		addBumpRec("serverretryidle", BumpDataRecord.BT_DOUBLE, 1); //retry setting of the server
		addBumpRec("serverretryactive", BumpDataRecord.BT_DOUBLE, 1); //retry setting of the server

		addBumpRec("commstimeout", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("solobumptimeout", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("networkbusytimeout", BumpDataRecord.BT_DOUBLE, 1);

		addBumpRec("accelpretime", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("accelprethresh", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("accelbumpthresh1", BumpDataRecord.BT_DOUBLE, 1);
		addBumpRec("accelbumpthresh2", BumpDataRecord.BT_DOUBLE, 1);


		addBumpRec("hello", BumpDataRecord.BT_INT, 0);
		addBumpRec("firsthello", BumpDataRecord.BT_INT, 0);
		addBumpRec("goodbye", BumpDataRecord.BT_INT, 0);

		addBumpRec("appstatus", BumpDataRecord.BT_INT, 0);
		addBumpRec("bumpmatched", BumpDataRecord.BT_INT, 0);

		addBumpRec("bt_bumpmatched", BumpDataRecord.BT_INT, 0);
		addBumpRec("againmessage", BumpDataRecord.BT_STRING, 0);

		addBumpRec("bt_againmessage", BumpDataRecord.BT_STRING, 0);

		addBumpRec("otheruserconfirms", BumpDataRecord.BT_INT, 0);

		addBumpRec("mydatadone", BumpDataRecord.BT_INT, 0);
		addBumpRec("otherdatadone", BumpDataRecord.BT_INT, 0);

		addBumpRec("servermessage", BumpDataRecord.BT_STRING, 0);
		addBumpRec("requestdata", BumpDataRecord.BT_STRING, 0);
		addBumpRec("serverretryonce", BumpDataRecord.BT_DOUBLE, 0);
		addBumpRec("smsrequest", BumpDataRecord.BT_STRING, 0);

		addBumpRec("mymodeproposed", BumpDataRecord.BT_INT, 0);
		addBumpRec("mymode", BumpDataRecord.BT_INT, 0);
		addBumpRec("mymodemeta", BumpDataRecord.BT_STRING, 0);
		addBumpRec("othermode", BumpDataRecord.BT_INT, 0);
		addBumpRec("othermodemeta", BumpDataRecord.BT_STRING, 0);

		//used for authentication
		addBumpRec("apikey", BumpDataRecord.BT_STRING, 0);
		addBumpRec("apiauthresponse", BumpDataRecord.BT_STRING, 0);
		addBumpRec("apiauthmessage", BumpDataRecord.BT_STRING, 0);

		addBumpRec("bumpsensitivity", BumpDataRecord.BT_DOUBLE, 0);
	}
	
	/**
	 * Does nothing until setHardwareAdapter has run, which also sets BUMPVERSION for the
	 * bumpversion record.
	 */
	public void initializeSessionData() {
		
		if(this.hardwareAdapter == null) return;

		this.setRecString("hardwareid", this.hardwareAdapter.getHardwareID());
		this.setRecString("bumpversion", BUMPVERSION);
		this.setRecString("osid", this.hardwareAdapter.getOSName() + "," + this.hardwareAdapter.getOSVersion());

		this.setRecInt("gpsnew", 0);
		// -1 means "no answer yet". ConfirmState treats only 0 as a cancel.
		this.setRecInt("otheruserconfirms", -1);

		//clear out data left over from a previous session
		this.clearRecData("goodbye");
		setRecString("againmessage","");
		clearRecData("servername"); 

		// myname is the one default here that also sets hasdata. setRecString and setRecDouble
		// leave hasdata untouched, so the other defaults below reapply on each call unless hasdata
		// was set elsewhere.
		if(getRecHasData("myname") == 0) {
			setRecHasData("myname",1);
			this.setRecString("myname", "Nobody");
		}		
		if(getRecHasData("bumpid") == 0)
			setRecString("bumpid", this.hardwareAdapter.getDeviceUID());
		if(getRecHasData("bumpstreamreq") == 0)
			this.setRecInt("bumpstreamreq", 0);
		if(getRecHasData("iphandset") == 0)
			this.setRecString("iphandset", "unknown");
		
		//set up the server connect retry timing in the case that there
		//are issues with communications
		if(getRecHasData("serverretryactive") == 0 || getRecDouble("serverretryactive") > 15)
			setRecDouble("serverretryactive",0.8);
		// Retry delays above 15 fall back to the defaults of 0.8 for active and 1.2 for idle.
		if(getRecHasData("serverretryidle") == 0 || getRecDouble("serverretryidle") > 15)
			setRecDouble("serverretryidle",1.2);
		// commstimeout must stay within 8 to 90. For example, 5 or 120 is replaced by 45.
		if(getRecHasData("commstimeout") == 0 || getRecDouble("commstimeout") > 90 
				|| getRecDouble("commstimeout") < 8)
			setRecDouble("commstimeout",COMMSTIMEOUT_DEFAULT);
		// Both timeouts below 3 fall back to 7.
		if(getRecHasData("solobumptimeout") == 0 || getRecDouble("solobumptimeout") < 3)
			setRecDouble("solobumptimeout",SOLOBUMPTIMEOUT_DEFAULT);
		if(getRecHasData("networkbusytimeout") == 0 || getRecDouble("networkbusytimeout") < 3)
			setRecDouble("networkbusytimeout",NETWORKBUSYTIMEOUT_DEFAULT);
		
		if(getRecHasData("accelpretime") == 0)
			setRecDouble("accelpretime",0.2);
		if(getRecHasData("accelprethresh") == 0)
			setRecDouble("accelprethresh",0.07);
		if(getRecHasData("accelbumpthresh1") == 0)
			setRecDouble("accelbumpthresh1",1.0);
		if(getRecHasData("accelbumpthresh2") == 0)
			setRecDouble("accelbumpthresh2",1.6);
	}

	/**
	 * When a BumpDataRecord is modified it must notify each listener associated with the record
	 * of changes.
	 * @param recname: The record by the specific name
	 */
	public boolean recordUpdated(String recname) {
		// The index loop re-reads size on every pass, so a listener that removes itself during its
		// callback (as in ConnectingState) does not raise ConcurrentModificationException. Always
		// returns true.
		Vector <BumpDataManagerListener> lx = record_listeners.get(recname);

		if(lx != null) {
			for(int i = 0; i < lx.size(); i++) {
				lx.get(i).recordUpdated(recname);
			}
		}

		return true;
	}

	/**
	 * @return The hardwareAdapter of the BumpDataManager instance
	 */
	public AndroidHardwareAdapter getHardwareAdapter() {
		return this.hardwareAdapter;
	}

	/**
	 * @param ba : AndroidHardwareAdapter instance being set as the HardwareAdapter
	 */
	public void setHardwareAdapter(AndroidHardwareAdapter ba) {
		// ba must be non-null. BUMPVERSION is static, so it is shared by every instance, including
		// ones made later by getFreshInstance.
		this.hardwareAdapter = ba;
		BUMPVERSION = ba.getBuildVersion();
	}

	/**
	 *  @param recname: The record by the specific name
	 *  @param status: 
	 */
	public void setRecSendStatus(String recname, int status) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setSendstatus(status);
		}
	}

	/**
	 * @param recname: The record by the specific name
	 * @param status: Constant value
	 */
	public void setRecGetStatus(String recname, int status) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setGetstatus(status);
		}		
	}
	
	/**
	 * @param recname: Record by the specific name
	 * @return Constant value of data that has been sent where attached (sendstatus field of BumpDataRecord)
	 */
	public int getRecSendStatus(String recname) {
		// Unknown record names yield -1 here and in the other int and double getters. getRecBType
		// yields 0, getRecString yields "", and the byte getters yield null.
		int val = -1;
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			val = br.getSendstatus();
		}		
		return val;
	}

	/**
	 * @param recname
	 * @return Constant value of the getstatus field of the BumpDataRecord
	 */
	public int getRecGetStatus(String recname) {
		int val = -1;
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			val = br.getGetstatus();
		}
		return val;
	}

	/**
	 * @param recname: Name of the BumpDataRecord
	 * @param num: double value to put into the num field of the BumpDataRecord
	 */
	public void setRecDouble(String recname, double num) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setNum(num);
		}
	}
	
	/**
	 * @param recname: Name of the BumpDataRecord
	 * @return The double value associated with the double field of the BumpDataRecord
	 */
	public double getRecDouble(String recname) {
		double val = -1;
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			val = br.getNum();
		}		
		return val;
	}

	/**
	 * @param recname: Name of the BumpDataRecord
	 * @param numint: integer value to put into the numint field of the BumpDataRecord
	 */
	public void setRecInt(String recname, int numint) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setNumint(numint);
		}
	}
	
	
	/**
	 * @param recname
	 * @return Integer value associated with the BumpDataRecord
	 */
	public int getRecInt(String recname) {
		int val = -1;
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			val = br.getNumint();
		}
		return val;
	}
	
	/**
	 * @param recname
	 * @param string
	 */
	public void setRecString(String recname, String string) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setString_data(string);
		}
	}

	/**
	 *  
	 * @param recname
	 * @return String value associated with the BumpDataRecord, string_data field
	 */
	public String getRecString(String recname) {
		// This can still return null for a known record after clearData.
		String val = "";
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			val = br.getString_data();
		}		
		return val;
	}

	/**
	 * @param recname
	 * @param image_data
	 */
	public void setRecImage(String recname, byte[] image_data) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setImage_data(image_data);
		}
	}

	/** 
	 * @param recname
	 * @return Byte array of the image_data field of the BumpDataRecord
	 */
	public byte[] getRecImage(String recname) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			return br.getImage_data();
		}
		return null;
	}

	public void removeRecImage(String recname) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setImage_data(null);
		}
	}

	/**
	 * @param recname
	 * @param bin_data
	 */
	public void setRecData(String recname, byte[] bin_data) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setBin_data(bin_data);
		}		
	}

	/** 
	 * @param recname
	 * @return Byte array of the bin_data field of the BumpDataRecord
	 */
	public byte[] getRecData(String recname) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			return br.getBin_data();
		}
		return null;
	}

	/** 
	 * @param recname
	 */
	public void removeRecData(String recname) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setBin_data(null);
		}
	}

	/**
	 * @param recname
	 * @param Constant value
	 */
	public void setRecHasData(String recname, int hasdata) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setHasdata(hasdata);
		}		
	}

	/** 
	 * @param recname
	 * @return The constant value of whether or not the BumpDataRecord contains data or not
	 */
	public int getRecHasData(String recname) {
		int p = -1;
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			p = br.getHasdata();
		}		
		return p;
	}

	/**
	 * @param recname
	 * @param Constant value
	 */
	public void setRecPersistant(String recname, int persistent) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setPersistent(persistent);
		}		
	}

	/**
	 * @param recname
	 * @return The constant value of whether or not the BumpDataRecord persists between sessions
	 */
	public int getRecPersistant(String recname) {
		int p = -1;
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			p = br.getPersistent();
		}		
		return p;
	}

	/**
	 * @param recname
	 * @param bType
	 */
	public void setRecBType(String recname, int bType) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.setBType(bType);
		}		
	}

	/**
	 * @param recname
	 * @return The bType field of the BumpDataRecord
	 */
	public int getRecBType(String recname) {
		int bType = 0;
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			bType = br.getBType();
		}
		return bType;
	}

	/**
	 * @param recname
	 */
	public void clearRecData(String recname) {
		BumpDataRecord br = bump_records.get(recname);

		if(br != null) {
			br.clearData();
		}		
	}

	/**
	 * Builds multipart/form-data parts for records whose sendstatus is 1 (BT_INT, used as "pending
	 * send"). bumpid, bumpversion and handsettime are always included. Hashtable key order is
	 * unspecified, so the order of the parts varies.
	 */
	public byte[] createPostPayloadFromRecords(boolean cleanupdata) {

		ByteArrayOutputStream datastr = new ByteArrayOutputStream();
		String postboundary = "B879ah3wiuh"; //must be a unique string

		Set<String> keys = bump_records.keySet(); // get set-view of keys
		Iterator<String> itr = keys.iterator();
		String str;
		BumpDataRecord brec;
		byte me[];
		while (itr.hasNext()) {
			str = itr.next();
			brec = bump_records.get(str);

			me = null;

			// The error record is flagged here whenever it holds text, then written below.
			if(brec.recName.equals("error")) {
				if(brec.hasdata != 0)
					brec.sendstatus = BumpDataRecord.BT_INT;
			}
			if(brec.sendstatus == BumpDataRecord.BT_INT || brec.recName.equals("bumpid") 
					|| brec.recName.equals("bumpversion") || brec.recName.equals("handsettime") ) { //send the data

				// bType holds a single value, so at most one of these branches sets me.
				if(brec.bType == BumpDataRecord.BT_INT) {

					try {
						me = Integer.toString(brec.numint).getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				if(brec.bType == BumpDataRecord.BT_DOUBLE) {
					try {
						me = StringUtil.format(brec.num).getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}    

				// string_data may be null after clearData, and then nothing is sent for the
				// record.
				if(brec.bType == BumpDataRecord.BT_STRING && brec.string_data != null) {
					try {
						me = brec.string_data.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				if(brec.bType == BumpDataRecord.BT_IMAGE ) {
					me = brec.image_data;
				}

				if(brec.bType == BumpDataRecord.BT_DATA) {
					me = brec.bin_data;
				}

				// Null or empty values are skipped entirely. For example, bumpid "abc" adds
				// "\r\n--B879ah3wiuh\r\nContent-Disposition: form-data;
				// name=\"bumpid\"\r\n\r\nabc".
				if(me != null && me.length > 0) {
					String postBoundStr = "\r\n--" + postboundary + "\r\n";
					String contDispStr = "Content-Disposition: form-data; name=\"" + brec.recName +"\"\r\n\r\n";

					try {
						datastr.write(postBoundStr.getBytes("UTF-8"));
						datastr.write(contDispStr.getBytes("UTF-8"));
						datastr.write(me);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}


				}
			}

			// With cleanupdata set, every record's pending flag is reset, whether or not it
			// produced a part.
			if(cleanupdata) {
				brec.setSendstatus(BumpDataRecord.BT_NONE);
			}
		}

		// The error text is dropped after every payload build.
		this.clearRecData("error");


		return datastr.toByteArray();
	}


	/**
	 * @param fieldname
	 * @return The BumpDataRecord associated with the name fieldname
	 */
	public BumpDataRecord getRecordForName(String fieldname) {
		// Returns the live record rather than a copy, or null for an unknown name.
		return bump_records.get(fieldname);
	}


	/**
	 * setClientError function puts together error information to upload for debugging
	 * @param customInfo
	 */
	public void setClientError(String customInfo) {
		// Packs version, OS and hardware id with the caller's text as key=value pairs joined by
		// "&". customInfo is appended as is.
		StringBuffer outbuff = new StringBuffer();
		outbuff.append("bumpversion=");
		outbuff.append(this.getRecString("bumpversion"));
		outbuff.append("&");
		outbuff.append("osid=");
		outbuff.append(this.getRecString("osid"));
		outbuff.append("&");
		outbuff.append("hardwareid="); 
		outbuff.append(this.getRecString("hardwareid"));
		outbuff.append("&");
		outbuff.append("err=");
		outbuff.append(customInfo);
		this.setRecString("error", outbuff.toString()); 
		// sendstatus 1 and hasdata 1 mark the error for pickup by createPostPayloadFromRecords.
		this.setRecSendStatus("error",1);
		this.setRecHasData("error",1);
	}
}
