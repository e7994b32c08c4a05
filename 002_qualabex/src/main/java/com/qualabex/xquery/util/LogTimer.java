/*
 * Measures nested elapsed times and writes them to the timing logger. start pushes a timer onto a
 * shared static stack, interrupt logs the lap since the top timer's start or last interrupt, and
 * stop pops the top timer and logs its total time. Calls must nest, since stop and interrupt
 * always act on the most recently started timer. Every method returns at once when the timing
 * logger is not loggable at its level.
 */
package com.qualabex.xquery.util;

import java.util.ArrayList;

public class LogTimer
{
    private static Logger logger   = LogManager.getInstance().comEllefenXqueryTiming;
    private static ArrayList allTimer = new ArrayList();
    
    private static class Timer
    {
        Timer(long time, String msg)
        {
            this.time      = time;
            // interrupt starts equal to time so that stop can tell whether interrupt was ever
            // called on this timer.
            this.interrupt = time;
            this.msg       = msg;
        }
        private long time;
        private long interrupt;
        private String msg;
    }
    
    public static void start(String msg)
    {
        if (logger.isLoggable() == false)
            return;

        long  time = System.currentTimeMillis();
        Timer timer = new Timer(time, msg);
        
        allTimer.add(timer);
    }

    public static void stop()
    {
        if (logger.isLoggable() == false)
            return;

        stop(null);
    }

    public static void stop(String interruptMsg)
    {
        if (logger.isLoggable() == false)
            return;

        // get timer of yourself and delete it from list
        
        assert allTimer.isEmpty() == false;
        
        int    index     = allTimer.size() - 1;
        Timer timer     = (Timer)allTimer.remove(index);
        long   time      = timer.time;
        long   interrupt = timer.interrupt;
        long   stop      = System.currentTimeMillis();
        String msg       = timer.msg;
        
        if (interruptMsg != null)
            msg += " -> " + interruptMsg;
        
        // Only after an interrupt does stop also log the lap since it; e.g. start at 100,
        // interrupt at 150 and stop at 180 log 30 and then 80 milliseconds.
        if (interrupt != time)
            logger.log("TIMER -> " + msg + " -> Time = " + (stop - interrupt) + " milliseconds");
        
        // The total line uses the plain start message, without the suffix from stop.
        msg = timer.msg;
        
        logger.log("TIMER -> " + msg + " -> Time = " + (stop - time) + " milliseconds");
    }
    
    public static void interrupt(String interruptMsg)
    {
        if (logger.isLoggable() == false)
            return;

        // interrupt timer of yourself only
        
        assert allTimer.isEmpty() == false;
        
        int    index     = allTimer.size() - 1;
        Timer timer     = (Timer)allTimer.get(index);
        long   interrupt = timer.interrupt;
        long   stop      = System.currentTimeMillis();
        String msg       = timer.msg;
        
        timer.interrupt  = stop;
        
        if (interruptMsg != null)
            msg += " -> " + interruptMsg;
        
        logger.log("TIMER -> " + msg + " -> Time = " + (stop - interrupt) + " milliseconds");
    }
}
