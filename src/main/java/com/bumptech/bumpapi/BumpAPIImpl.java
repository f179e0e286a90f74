/*
 * Wires up one bump session and turns its result into a connection. The constructor only stores
 * the collaborators, and init() must run before release(), confirm(), reject(),
 * getBumpConnection() and fakeBump(), which use its fields without null checks. init() starts
 * location updates, prepares the shared data manager, and makes the state machine the listener for
 * both network and accelerometer events. Location fixes and user choices are written as
 * data-manager records marked for sending. getBumpConnection() reads the records the other side
 * filled in, and release() undoes init().
 */
package com.bumptech.bumpapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Hashtable;

/*
	This is an implementation class and should not be referred to by developers
   
   Sets up the data manager, state machine, network comms and bump detection,
   feeds location updates into the data manager and builds the BumpConnection
   once a bump has been made.
*/
class BumpAPIImpl implements BumpDataManagerListener, LocationListener
{
	/**
	 * Receives the warning text built in recordUpdated().
	 */
	private Handler handler;
	
	private Context context;

	/**
	 * Built in init(); it is the listener for network events and bump events.
	 */
	private StateMachine stateMachine;
	private InternetComms ipComms;
	private AndroidAcceloService acceloService;
	private BumpDataManager dataManager;
	private BumpUIListener uiListener;
	private StateMachineFinishListener stateListener;
	/**
	 * The 'what' code used for warning messages posted to the handler.
	 */
	private int warningMessage;
	/**
	 * Last fix written to the data manager, kept so that repeated fixes can be ignored.
	 */
	private Location location;

	
	/*
	Initialization - nothing happens except for saving passed-in objects here. 
	(The real initialization of the Bump world happens in init())
	*/
	public BumpAPIImpl(Context c, BumpUIListener l, StateMachineFinishListener f, Handler h, int warningM)
	{
		context = c;
		uiListener = l;
		stateListener = f;
		handler = h;
		warningMessage = warningM;
	}

	public void init()
	{
		// set location
		LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			// Both providers report to this object on the main looper, at most every 250 ms and
			// after at least 10 m of movement; a provider that is off at this point is never
			// registered later.
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 250, 10, this, context.getMainLooper());
		}
		if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 250, 10, this, context.getMainLooper());
		}

		// The session records are reset and the listeners replaced before new values are set, so
		// nothing from an earlier session carries over.
		dataManager = BumpDataManager.getInstance();
		dataManager.setHardwareAdapter(new AndroidHardwareAdapter(context));
		
		dataManager.initializeSessionData();
		dataManager.clearRecListeners();
		dataManager.addRecListeners("apiauthresponse", this);
		dataManager.setRecInt("mymodeproposed", 2100);
		dataManager.setRecSendStatus("mymodeproposed", 1);
		
		// set up state machine
		stateMachine = new StateMachine(uiListener);
		stateMachine.setFinishListener(stateListener);
		
		// The comms object is shared, so it is reset for a first connection before the network is
		// switched on.
		ipComms = InternetComms.getInstance();
        ipComms.setInternetCommsListener(stateMachine);
		ipComms.resetForFirstConnection();
		ipComms.networkOn();
		
		acceloService = new AndroidAcceloService(context, 1.5f);
		acceloService.setBumpListener(stateMachine);
	}
	
	public void release() 
	{
		// Teardown runs in reverse: the sensor and network are stopped before their listeners are
		// cleared, and the goodbye and flush are issued while the network is still on.
		acceloService.stopListeningForBumps();
    	acceloService.setBumpListener(null);
		
		ipComms.sayGoodBye();
        ipComms.networkFlush();
        ipComms.networkOff();
    	
        ipComms.setInternetCommsListener(null);
    	
    	stateMachine.setFinishListener(null);

    	dataManager.clearRecListeners();

		LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		locMgr.removeUpdates(this);
	}
	
	public void onResume()
	{
		// Only an idle session owns the sensor here; in any other state onResume and onPause leave
		// bump detection as it is.
		if (stateMachine != null && stateMachine.getState() == StateMachine.StateIndex.IDLE_STATE){
			acceloService.resetSensor();
			acceloService.startListeningForBumps();
		}
	}

	public void onPause()
	{
		if (stateMachine != null && stateMachine.getState() == StateMachine.StateIndex.IDLE_STATE){
			acceloService.stopListeningForBumps();
		}
	}
	
	public BumpConnection getBumpConnection()
	{
		// Parses 'k=v&k=v' metadata; for 'otherbumpid=7&session=ab&x' the pair 'x' has no '=' and
		// is skipped, and keys that are missing come back as null.
		String other_meta = dataManager.getRecString("othermodemeta");
		String[] params = other_meta.split("&");
		Hashtable<String, String> kv_pairs = new Hashtable<String, String>();
		
		for (int n=0; n < params.length; n++){
			String[] kv_pair = params[n].split("=");
			if (kv_pair.length < 2){
				continue;
			}
			kv_pairs.put(kv_pair[0], kv_pair[1]);
		}
		
		String bumpid = dataManager.getRecString("bumpid");
		String apikey = dataManager.getRecString("apikey");
		String other_name = dataManager.getRecString("othername");
		String other_bumpid = kv_pairs.get("otherbumpid");
		String session = kv_pairs.get("session");
		String mailbox_url = kv_pairs.get("mailboxurl");
		
		return new BumpConnection(bumpid, apikey, other_name, other_bumpid, session, mailbox_url);
	}
	
	public void confirm()
	{
		// The choice is marked for sending, then the state machine moves to waiting on a confirm
		// or back to idle on a reject.
		dataManager.setRecInt("iconfirm", 1);
		dataManager.setRecSendStatus("iconfirm", 1);
		stateMachine.setState(StateMachine.StateIndex.WAITING_STATE);
	}
	
	public void reject()
	{
		dataManager.setRecInt("iconfirm", 0);
		dataManager.setRecSendStatus("iconfirm", 1);
		stateMachine.setState(StateMachine.StateIndex.IDLE_STATE);
	}
	
	public boolean recordUpdated(String name)
	{
		// A 'fail' response ends the session with invalid authorization; with no message yet this
		// object listens for 'apiauthmessage' and returns false; otherwise the message goes to the
		// handler.
		if (dataManager.getRecString("apiauthresponse").equals("fail"))
		{
			stateListener.stateMachineFinished(BumpConnectFailedReason.FAIL_INVALID_AUTHORIZATION);
			return true;
		}
		String message = dataManager.getRecString("apiauthmessage");
		if (message.equals(""))
		{
			dataManager.addRecListeners("apiauthmessage", this);
			return false;
		}
		Message msg = handler.obtainMessage(warningMessage, message);
		handler.sendMessage(msg);
		return true;
	}
	
	public void setName(String name)
	{
		// Ignored before init().
		if (dataManager != null) {
			dataManager.setRecString("myname", name);
			dataManager.setRecSendStatus("myname", 1);
		}
	}
	
	/**
	 * The key is marked for sending here, once it is known: the network starts in init(), so a
	 * post can go out before this call, and it must not carry an earlier popup's key. The call is
	 * ignored before init().
	 */
	public void setAPIKey(String key) {
		if (dataManager != null) {
			dataManager.setRecString("apikey", key);
			dataManager.setRecSendStatus("apikey", 1);
		}
	}
	
	public boolean networkAvailable() {
		// False before init().
		return ipComms != null && ipComms.getNetworkAvailable();
	}
	
	public void fakeBump() {
		acceloService.fakeBumpOccured();
	}
	
	public void stopBumpDetection() {
		if (acceloService != null) {
			acceloService.stopListeningForBumps();
		}
	}
	
	public void startBumpDetection() {
		if (acceloService != null) {
			acceloService.startListeningForBumps();
		}
	}

	private boolean locationUpdated(Location newLocation, Location oldLocation) {
		// Equal coordinates and accuracy count as new only when the fix times differ by more than
		// 60000 ms; for example 30 s apart gives false and 61 s gives true.
		return ((newLocation.getLatitude() != oldLocation.getLatitude()) ||
				(newLocation.getLongitude() != oldLocation.getLongitude()) ||
				(newLocation.getAccuracy() != oldLocation.getAccuracy()) ||
				(StrictMath.abs(newLocation.getTime() - oldLocation.getTime()) > 60000));
	}

	// Location Listener
	// if the location is different from the last location, set the appropriate values
	// on the data manager
	public void onLocationChanged(Location loc) {
		if (loc == null)
			return;

		if (location != null && !locationUpdated(loc, location))
			return;

		// Fixes that arrive before init() are dropped and not remembered.
		if (dataManager != null) {
			dataManager.setRecDouble("gpslat", loc.getLatitude());
			dataManager.setRecDouble("gpslong", loc.getLongitude());
			dataManager.setRecDouble("gpsaccuracy", loc.getAccuracy());
			// Fix time is sent in seconds, so 1500 ms becomes 1.5.
			dataManager.setRecDouble("gpstime", loc.getTime()/1000.0);
			dataManager.setRecInt("gpsnew", 1);
			// The 'bumpid' record is marked for sending along with the location records.
			dataManager.setRecSendStatus("bumpid", 1);
			dataManager.setRecSendStatus("gpslat", 1);
			dataManager.setRecSendStatus("gpslong", 1);
			dataManager.setRecSendStatus("gpsaccuracy", 1);
			dataManager.setRecSendStatus("gpstime", 1);
			dataManager.setRecSendStatus("gpsnew", 1);
			location = loc;
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
