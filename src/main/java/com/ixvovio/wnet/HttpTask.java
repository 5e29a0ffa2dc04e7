/*
 * Sends one binary POST and keeps its reply: execute opens the connection, writes head then body,
 * reads the reply and splits it back into head and body, and closes in every case. Failures go
 * through abort, which stores a cause code and moves the state to ABORT (0). FINISHED (1) ends a
 * run, and states above 1 count as active. setState stamps timing and informs the listener on each
 * real change.
 */
package com.ixvovio.wnet;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import com.ixvovio.util.ByteUtil;

public abstract class HttpTask implements TaskListener
{
    protected int state;
    private int pendingState;

    protected String url;
    
    protected byte[] head;
    protected byte[] body;

    private TaskListener listener;
    public long startTime;
    public long elapsed;
    

    protected HttpConnection connection;
    protected OutputStream outputStream;
    protected InputStream inputStream;

    /**
     * Performs the HTTP request.
     */
    protected void execute()
    {
	try
	{
	    int status = -1;
	    // Each IOException from sending or from reading the status uses up one retry. After three
	    // failures status stays -1, and the check below aborts with cause 3, as it does for any
	    // reply other than 200.
	    int retries = 3;
	    try
	    {
		connection = openConnection();
	    }
	    catch(IOException e)
	    {
		abort(1);	// connection could not be opened
		return;
	    }
	    
	    while(retries > 0)
	    {
		try
		{
		    outputStream = sendRequest(connection);
		    status = connection.getResponseCode();
		    break;
		}
		catch(IOException e)
		{
		    retries--;
		}
	    }

	    if(HttpConnection.HTTP_OK != status)
	    {
		abort(3);	// no successful response
		return;
	    }

	    try
	    {
		inputStream = ((InputConnection)connection).openInputStream();
		// getLength returns -1 when the reply has no Content-Length, which sends readResponse into
		// its length-from-prefix path.
		readResponse(inputStream, ((ContentConnection)connection).getLength());
	    }
	    catch(IOException e)
	    {
		abort(2);	// reading the response failed
	    }
	}
	finally
	{
	    close();
	}
    }
    
    /**
     * The worker's call before execute stamps startTime, and setState calls this on each real
     * change, so elapsed holds the time from start to the latest change; 0 means not started.
     */
    protected void recordTiming(){
	if(0==startTime){
	    startTime = System.currentTimeMillis();
	}else{
	    elapsed = System.currentTimeMillis()-startTime;
	}
    }
    
    protected void receive(byte[] data, int length)
    {
	storeResponse(data, 0, length);
	setState(FINISHED);
    }


    /**
     * The request's head and body fields are reused for the reply. A 10-byte reply gives a 6-byte
     * head and a 4-byte body; exactly 6 bytes leaves body null; fewer or null aborts with cause 4
     * and leaves both null.
     */
    protected void storeResponse( byte []data, int offset, int length )
    {
	final int predata = 6;
	// Release any stored response date that has been passed through
	body = null;
	head = null;
	
	if(data == null || length < predata){
	    abort(4);	// response too short
	}else{
	    head = new byte[predata];
	    System.arraycopy(data, offset, head, 0, predata);
	    if(length>predata){
		body = new byte[length-predata];
		System.arraycopy(data, offset+predata, body, 0, length-predata);
	    }
	}
    }
    
    protected static final int FINISHED	= 1;
    protected static final int ABORT	= 0;
    
    /**
     * Sets the state for this task.
     *
     * @param state the new state
     */
    protected boolean setState(int state)
    {
	    // Once the state is ABORT or FINISHED, only ABORT is accepted, so a later
	    // setState(FINISHED) leaves an aborted task as ABORT and returns false.
	    if(ABORT != state && this.state <= FINISHED){
		return false;
	    }
	    if(this.state != state)
	    {
		this.state = state;
		recordTiming();
		if(null != listener)
		{
		    // Sends onStateChanged
		    if(FINISHED >= state){
			listener.onStateChanged(this);
		    }else{
			listener.onStateChanged(this, state);
		    }
		}
	    }
	    // Also true when the task was already in that state, in which case no timing or callback
	    // runs.
	    return this.state == state;
    }
    
    protected boolean abort(int cause)
    {
	// The cause code is kept before the switch: 1 open failed, 2 read failed, 3 no 200 reply, 4
	// reply too short.
	pendingState = cause;
	return setState(ABORT);
    }
        
    public void close()
    {
	// Each field is cleared before its close so a second call finds nothing to close; close errors
	// are ignored.
	OutputStream oStream = outputStream;
	outputStream = null;
	
	if(null != oStream)
	{
	    try
	    {
		oStream.close();
	    }
	    catch(IOException ignored)
	    {}	    	    
	}
	
	InputStream iStream = inputStream;
	inputStream = null;
	
	if(null != iStream)
	{
	    try
	    {
		iStream.close();
	    }
	    catch(IOException ignored)
	    {}
	}
	
	Connection connection = this.connection;
	this.connection = null;
	
	if(null != connection)
	{
	    try
	    {
		connection.close();
	    }
	    catch(IOException ignored)
	    {}	    
	}
	
	System.gc();
    }
    
    public boolean isActive(){
	return FINISHED<state;
    }
    
    /**
     * Called when one or more tasks have a new state.
     *
     * @param first a task that contains the new state
     */
    public synchronized void onStateChanged(HttpTask first)
    {
	// The task can be its own listener: a change wakes one thread waiting on this task's monitor,
	// and a change from any other task throws IllegalStateException.
	if(this != first)
	{
	    throw new IllegalStateException();
	}
	notify();
    }
    
    public void onStateChanged(HttpTask first, int state){
    }

    public void onEvent(int id, Object context){
    }
    
    

    
    /**
     * Opens a task HTTP connection.
     *
     * @return an HTTP connection that is ready for a request
     * @throws IOException if the connection cannot be opened
     */
    protected HttpConnection openConnection() throws IOException
    {
	HttpConnection connection = null;

	try {
	    connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
	    connection.setRequestMethod(HttpConnection.POST);
	    connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
	    connection.setRequestProperty("Content-Type", "application/octet-stream");
	    connection.setRequestProperty("Cache-Control", "private");
	    connection.setRequestProperty("Pragma", "no-cache");
	}finally{
	    // Stored even when a request property call throws, so close can still release a
	    // half-set-up connection.
	    this.connection = connection;
	}
	return connection;
    }


    /**
     * Sends the request.
     *
     * @throws IOException if the request cannot be written
     */
    protected OutputStream sendRequest(HttpConnection connection) throws IOException
    {
	OutputStream stream = null;

        try {
	    
	    // Head and body are buffered and written in one call, then the stream is closed and
	    // nulled. On success outputStream ends null; if writing fails it keeps the open stream, so
	    // close can release it.
	    stream = ((OutputConnection)connection).openOutputStream();
	    ByteArrayOutputStream aos = new ByteArrayOutputStream();
	    
	    if( head != null )
	    {
		aos.write(head);
	    }

	    if( body != null )
	    {
		aos.write(body);	//payload
	    }


	    stream.write(aos.toByteArray());
	    
	    stream.close();
	    stream = null;
        } finally {
            outputStream = stream;
        }
        return stream;
    }


    /**
     * Reads the response.
     *
     * @throws IOException if the response cannot be read
     */
    protected void readResponse(InputStream stream, long length) throws IOException
    {
        byte[] data;
	int count;

        if (length > 0) {
            data = new byte[(int)length];
            count = readFully(data, 0, (int)length, stream);
        } else {
            // Without a known length, the first six bytes carry the size: bytes 2-3 as an unsigned
            // big-endian count, plus twice byte 1, less the six already read. For example, a count
            // of 32 and byte 1 = 2 give lgt 30 and a 36-byte buffer; lgt <= 0 delivers just the
            // six bytes.
            data = new byte[6];
            if ((count = readFully(data, 0, 6, stream)) == 6) {
                length = ByteUtil.readUnsignedShort(data, 2);
                int lgt = (int)(length + ((int)data[1] << 1) - 6);
                if (lgt > 0) {
                    byte[] nw = new byte[lgt + 6];
                    System.arraycopy(data, 0, nw, 0, 6);
                    data = nw;
                    count += readFully(data, 6, lgt, stream);
                }
            }
        }
        receive(data, count);
    }


  private static int readFully(byte[] data, int offset, int count, InputStream inputStream) throws IOException
  {
      // Returns only after all count bytes arrive, so the result always equals the request; a
      // stream that ends early throws EOFException instead.
      int tot = count;
      while (count > 0) {
          int read = inputStream.read(data, offset, count);
          if (read < 0) {
              throw new EOFException();
          }
          offset += read;
          count -= read;
      }
      return (tot - count);
  }


}
