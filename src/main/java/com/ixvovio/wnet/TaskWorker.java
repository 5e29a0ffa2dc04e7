/*
 * Runs HttpTask jobs on a pool of threads and fires timed events from five fixed slots. The public
 * constructor builds the parent: it owns the Vector queue and starts overflow child workers whose
 * run loops pull jobs through parent.takeJob. It also prepares an 18-byte header, a random token
 * and an 8-byte checksum from ByteUtil.buildKeyBytes. Between jobs, a child's wait first fires
 * slots due within 10 ms and then sleeps until the next deadline. reset stops the children and
 * empties the queue.
 */
package com.ixvovio.wnet;

import java.util.Vector;

import com.ixvovio.util.ByteUtil;
import com.ixvovio.util.RecordStoreUtil;
import com.ixvovio.wnet.transport.Transport;

public class TaskWorker implements Runnable
{
    private volatile int	token;	
    private byte[] header;
    private byte[] checksum;
    private String url;

    private TaskWorker [] pool;
    private Thread thread;
    private volatile Vector queue;
    private TaskWorker parent;
    
    private int [] ids;
    private Object [] contexts;
    private long [] deadlines;
    private TaskListener [] listeners;
    private int count;
    
    private static StringBuffer buffer = null;

    private static long startTime = System.currentTimeMillis();
    
    private TaskWorker( TaskWorker parent, Vector queue )
    {
	this.parent = parent;
	this.queue = queue;
    }

    public TaskWorker( int overflow,
		       byte expType,byte rankLo,byte rankHi,int senderPort,
		       byte year,
		       int day,
		       String kh,String dstURL )
    {
	allocateSlots(5);
	queue = new Vector();
	pool = new TaskWorker[overflow];
	// Each child's thread field is set before start, so the identity check in its run loop passes
	// on the first pass.
	for(int index=pool.length-1;index>=0;index--){
	    pool[index] = new TaskWorker(this, null);
	    (pool[index].thread = new Thread(pool[index])).start();
	}
        token = RecordStoreUtil.randomBelow( Integer.MAX_VALUE );

	// Byte 0 is 1 and bytes 4-7 hold expType, rankLo, rankHi and year. Bytes 8-9 hold senderPort
	// and bytes 10-11 hold day, big-endian and truncated to 16 bits; the rest stay zero.
	header = new byte[18];
	header[0] = 1;
	header[4] = expType;
	header[5] = rankLo;
	header[6] = rankHi;
	header[7] = year;
	ByteUtil.writeBigEndian(senderPort, 2, header, 8);
	ByteUtil.writeBigEndian(day, 2, header, 10);
	header[17] = 0x00;
	checksum = ByteUtil.buildKeyBytes(senderPort, year, expType, rankLo, day, rankHi, kh );

	url = dstURL;

    }
    
    /**
     * Nulling each child's thread ends its loop at the next check. Nulling the queue before
     * notifyAll lets blocked children wake, see queue != q in takeJob and get null.
     */
    public void reset(){//aborts everything being done for this TaskWorker
	Vector queue;
        TaskWorker [] pool;
	count = 0;
        pool = this.pool;
        this.pool = null;
	if(pool!=null){
	    for(int index=pool.length-1;index>=0;index--){
		pool[index].thread = null;
	    }
	}
	queue = this.queue;
        this.queue = null;
        if( queue != null ) {
            synchronized( queue ) {
                queue.removeAllElements();
                queue.notifyAll();
            }
        }
	Transport.process(this);
    }
    
    private HttpTask takeJob(boolean longWait)
    {
	HttpTask job;
	Vector q = queue;

        if( q != null ) {

            // A long wait fires due events and then waits until the next deadline. fireExpired
            // returns 0 when none is pending, and wait(0) waits until notified; a short wait uses
            // -1 and never blocks.
            long timeout = longWait ? fireExpired() : -1L;

            synchronized( q ) {

                if( ( queue == q ) && q.isEmpty() && (timeout >= 0L) ) {
                    try { q.wait( timeout );
                    } catch( InterruptedException ex ) {
                    }
                }

                if( ( queue == q ) && !q.isEmpty() ) {
                    job = (HttpTask) q.firstElement();
                    q.removeElementAt(0);
                    return job;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Used to dispatch task execution to the worker threads.
     */
    public void run()
    {
	try
	{
	    while( Thread.currentThread() == thread )
	    {
		HttpTask task = parent.takeJob(true);
	    

		if(null == task || !task.isActive())
		    continue;
		try
		{
		    task.recordTiming();
		    task.execute();
		}
		finally
		{
		    // An aborted task stays ABORT here, since setState refuses to leave ABORT. An
		    // exception escaping the loop ends this thread.
		    task.setState(HttpTask.FINISHED);
		    task = null;
		}
		
	    }
	    
	}
	catch(Exception e)
	{}
	finally
	{
	    thread = null;
	} 	
    }



    private void allocateSlots(int length)
    {
	length = 5;// the slot count is always fixed
	ids = new int[length];
	contexts = new Object[length];
	deadlines = new long[length];
	listeners = new TaskListener[length];
	count = 0;
    }
    
    private long fireExpired()
    {
	long now = System.currentTimeMillis();
	long earliest = 0;
	int id = -1;
	int eventCount = 0;
	Object context = null;
	TaskListener listener = null;
	
	synchronized(ids)
	{

	    // Slots with deadline -1 are spent. For example, with now at 1000 and deadlines 1005, 1500
	    // and 1200, slot 0 is within 10 ms, so it fires and becomes -1, and earliest becomes 200.
	    for(int index=count-1;index>=0;index--)
	    {
		if(0 <= deadlines[index])
		{
		    long diff = deadlines[index] - now;
		    
		    if(10 > diff)
		    {
			id = ids[index];
			context = contexts[index];
			listener = listeners[index];
			eventCount++;
			deadlines[index] = -1L;
		    }
		    else if(0 == earliest || diff < earliest)
		    {
			earliest = diff;//will be this smallest diff...which is the earliest to expire
		    }
		}
	    }
	}

	if( null != listener )
	{
	    listener.onEvent(id, context);
	}
	return earliest;
    }
    

}
