/*
 * Declares an HttpTask subclass whose static process method returns without using its worker.
 */
package com.ixvovio.wnet.transport;

import com.ixvovio.wnet.HttpTask;
import com.ixvovio.wnet.TaskWorker;

public class Transport extends HttpTask {

    public static void process(TaskWorker worker){
    }
}
