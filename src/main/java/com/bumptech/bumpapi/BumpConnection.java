/*
 * Carries one established bump link to the other device and moves byte chunks through its mailbox
 * URL using multipart posts on the shared async HTTP queue. The link fields travel through a
 * Parcel, and the Parcel constructor rebuilds the fixed post header and fetches the queue.
 * setListener() starts a long poll, and each response goes to asyncSuccessForUrl(), which parses
 * the framed fields, hands payloads to the listener through its handler and then polls again.
 * send() posts with a different tag, so its responses are ignored. disconnect() and the other
 * side's goodbye or timeout stop the polling, and after disconnect() the next poll shuts the queue
 * down.
 */
package com.bumptech.bumpapi;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.bumptech.bumpapi.http.AsyncHttpJob;
import com.bumptech.bumpapi.http.AsyncHttpQueue;
import com.bumptech.bumpapi.http.HttpJob;
import com.bumptech.bumpapi.http.HttpJobCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BumpConnection implements Parcelable, HttpJobCallback
{
	private String bumpid;
	private String apikey;
	private String otherUserName;
	private String otherBumpID;
	private String session;
	private String mailboxurl;
	
	private BumpAPIListener listener;
	private Handler listener_handler;
	
	/**
	 * Set by disconnect(), and read by startLongPoll() to stop instead of polling again.
	 */
	private boolean closed;
	
	/**
	 * Sent as an ordinary payload by disconnect(), and compared against every received
	 * 'otherpayload' to detect the other side quitting.
	 */
	private static final String GOODBYE_CHUNK = "=+++_>BUMP-GOODBYE-BUMP<_+++=";

	
	private AsyncHttpQueue httpQueue;
	
	public BumpConnection(String id, String key, String userName, String other, String sess, String mailbox)
	{
		bumpid 		  = id;
		apikey 		  = key;
		otherUserName = userName;
		otherBumpID   = other;
		session 	  = sess;
		mailboxurl	  = mailbox;
	}
	
	private BumpConnection(Parcel in)
	{
		// Fields are read in the order writeToParcel writes them; both must change together.
		bumpid		  = in.readString();
		apikey		  = in.readString();
		otherUserName = in.readString();
		otherBumpID   = in.readString();
		session		  = in.readString();
		mailboxurl	  = in.readString();
		
		closed = false;
		httpQueue = AsyncHttpQueue.getInstance();
		updatePostHeader();
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(bumpid);
		out.writeString(apikey);
		out.writeString(otherUserName);
		out.writeString(otherBumpID);
		out.writeString(session);
		out.writeString(mailboxurl);
	}
	
	public static final Parcelable.Creator<BumpConnection> CREATOR = 
		new Parcelable.Creator<BumpConnection>()
		{
			public BumpConnection createFromParcel(Parcel in)
			{
				return new BumpConnection(in);
			}

			public BumpConnection[] newArray(int size)
			{
				return new BumpConnection[size];
			}
		};
		
	/**
	 * The boundary text must match the one passed to setPostBoundary().
	 */
	private final String postboundary = "\r\n--B879ah3wiuh\r\n";
	private byte[] postheader;
	
	private byte[] getPostString(String name, byte[] data)
	{
		// Each part is CRLF, the boundary line, a form-data header naming the field, a blank line,
		// then the raw bytes.
		ByteArrayOutputStream rval = new ByteArrayOutputStream();
		
		String contentdisp = "Content-Disposition: form-data; name=\""+name+"\"\r\n\r\n";
		
		try{
			rval.write(postboundary.getBytes("UTF-8"));
			rval.write( contentdisp.getBytes("UTF-8") );
			rval.write( data );
		}
		
		catch(Exception e){
			e.printStackTrace();
		}
		
		return rval.toByteArray();
	}
	
	private void updatePostHeader()
	{
		// Identifies this link in every post. If any field is null, the exception is caught and
		// the header keeps only the parts written before it.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		
		try
		{
			header.write( getPostString( "bumpid", bumpid.getBytes("UTF-8") ) );
			header.write( getPostString( "otherbumpid", otherBumpID.getBytes("UTF-8") ) );
			header.write( getPostString( "apikey", apikey.getBytes("UTF-8") ) );
			header.write( getPostString( "apisession", session.getBytes("UTF-8") ) );
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		postheader = header.toByteArray();
	}
	
	private void startLongPoll() 
	{
		if (closed) {
			httpQueue.shutDown();
			return;
		}
		
		// Built with the same arguments as send(), but tagged as a poll so its response is parsed.
		AsyncHttpJob apipost = new AsyncHttpJob(mailboxurl, 60000, false, this);
		
		apipost.setJobTag("api_long_poll");

		apipost.setRequestBody(postheader);
		apipost.setPostBoundary("B879ah3wiuh");
		
		httpQueue.submitJob(apipost);
	}
	
	public void setListener(BumpAPIListener bumpListener) {
		setListener(bumpListener, new Handler());
	}
	
	public void setListener(BumpAPIListener bumpListener, Handler handler)
	{
		listener = bumpListener;
		listener_handler = handler;
		
		startLongPoll();
	}
	
	public String getOtherUserName()
	{
		return otherUserName;
	}
	
	public void send(byte[] chunk)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		
		try
		{
			payload.write( postheader );
			payload.write( getPostString( "mypayload", chunk ) );
			// The payload goes after the common header parts, followed by a 'nopoll' field set to
			// '1'.
			payload.write( getPostString( "nopoll", "1".getBytes("UTF-8") ) );
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("BumpAPI", "Failed to send chunk");
		}
		
		AsyncHttpJob apipost = new AsyncHttpJob(mailboxurl, 60000, false, this);
		apipost.setJobTag("api_post_data");
		apipost.setRequestBody(payload.toByteArray());
		apipost.setPostBoundary("B879ah3wiuh");
		
		AsyncHttpQueue.getInstance().submitJob(apipost);
	}
	
	public void disconnect()
	{
		try {
			send(GOODBYE_CHUNK.getBytes("ASCII"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// The local listener is told at once, and closed stops the long poll on its next turn.
		if (listener != null) {
			listener.bumpDisconnect(BumpDisconnectReason.END_USER_QUIT);
		}
		closed = true;
	}

	private byte[] readFromStream(final InputStream in, final int size)
	{
		// Reads exactly size bytes in chunks of at most 8192, so 20000 takes at least three reads;
		// an exception or early end of stream returns an empty array.
		if (size <= 0)
		{
			return new byte[0];
		}

		// buffer grows only as data actually arrives from the stream
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buffer = new byte[Math.min(size, 8192)];
		int remaining = size;

		do
		{
			int read;
			try
			{
				read = in.read(buffer, 0, Math.min(remaining, buffer.length));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return new byte[0];
			}
			// stream ended before the requested size was read
			if (read < 0)
			{
				return new byte[0];
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
		while(remaining > 0);

		return out.toByteArray();
	}
	
	public void asyncSuccessForUrl(HttpJob job, InputStream inputStream) {
		// Responses to send() carry nothing to parse.
		if (job.getJobTag() == "api_post_data") {
			return;
		}
		
		// Frame: 'AA', an 8-digit decimal length L, one byte, L-1 bytes of 'name,size;...' header
		// text, one byte, then the field bodies in order. For L=15 the header 'otherpayload,5' is
		// followed by 5 payload bytes.
		String headertag = new String( readFromStream(inputStream, 2) );
		
		if( !headertag.equals("AA") ) {
			return;
		}
		
		byte[] buf = readFromStream(inputStream, 8);
		
		int headerLenVal;
		
		try
		{
			headerLenVal = Integer.parseInt( new String( buf, "UTF-8" ) );
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		
		// skip the separator byte
		try
		{
			inputStream.skip(1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		String header = new String( readFromStream(inputStream, headerLenVal-1));
		
		String[] headerfields = StringUtil.split(header, ";");
		
		// No field: nothing to handle, poll again.
		if (headerfields == null || header.length() == 0){
			startLongPoll();
			return;
		}
		
		try
		{
			inputStream.skip(1);
		}
		catch(Exception e)
		{
			
		}
		
		// A malformed header field ends handling without a new poll.
		for(int recordIdx = 0; recordIdx < headerfields.length; recordIdx++)
		{
			String[] fieldsplit = StringUtil.split(headerfields[recordIdx], ",");
			if (fieldsplit == null || fieldsplit.length < 2) {
				return;
			}
			String field = fieldsplit[0];
			
			int fieldsize;
			try
			{
				fieldsize = Integer.parseInt(fieldsplit[1]);
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
				return;
			}
			if (fieldsize < 0) {
				return;
			}
			
			buf = readFromStream( inputStream, fieldsize );
			// A field cut short is not data: skip the rest, and the next poll finds out whether
			// the network is still there.
			if (buf.length != fieldsize) {
				break;
			}
			
			// A goodbye or 'othertimedout' is posted to the listener's handler and returns without
			// polling again; other payloads go to the handler, or to the listener directly when
			// there is no handler.
			if( field.equals("otherpayload") )
			{
				// check for goodbye chunk
				try {
					String chunk = new String(buf, "ASCII");
					if ( chunk.equals( GOODBYE_CHUNK ) ) {
						listener_handler.post( new Runnable() {
							public void run(){
								if (listener != null) {
									listener.bumpDisconnect( BumpDisconnectReason.END_OTHER_USER_QUIT );
								}
							}
						});
						return;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				final byte[] fbuf = buf;
				if (listener_handler != null) {
					listener_handler.post( new Runnable() {
						public void run() {
							if (listener != null) {
								listener.bumpDataReceived(fbuf);
							}
						}
					});
				} else if (listener != null) {
					listener.bumpDataReceived(buf);
				}
			}
			else if( field.equals("othertimedout") )
			{
				listener_handler.post( new Runnable() {
					public void run(){
						if (listener != null) {
							listener.bumpDisconnect( BumpDisconnectReason.END_OTHER_USER_LOST );
						}
					}
				});
				return;
			}
		}

		// Every field was handled, so the next long poll is queued.
		startLongPoll();
	}

	public void asyncFailureForUrl(HttpJob job, Exception e) {
		e.printStackTrace();
		// The listener is called directly here rather than through its handler, and the shared
		// queue is shut down.
		if (listener != null) {
			listener.bumpDisconnect(BumpDisconnectReason.END_LOST_NET);
		}
		httpQueue.shutDown();
	}
}
