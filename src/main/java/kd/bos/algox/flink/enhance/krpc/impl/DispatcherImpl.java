package kd.bos.algox.flink.enhance.krpc.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Dispatcher实现
 */
public class DispatcherImpl {
    public final static Log log = LogFactory.getLog("DispatcherImpl");
}
