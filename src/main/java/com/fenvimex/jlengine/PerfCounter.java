/*
 * Logs wall-clock timings through DebugTrace.Error. The constructor marks the start, each Update
 * logs the time since the previous mark, and End logs the total since construction.
 */
package com.fenvimex.jlengine;

public class PerfCounter {
    private String m_str;
    private long   m_startTime;
    private long   m_prevTime;
    
    public PerfCounter( String str ) {
        m_str = str;
        m_startTime = System.currentTimeMillis();
        m_prevTime = m_startTime;        
        DebugTrace.Error( "---------------------- Begin : " + str + " ------------------ " );
    }
    /**
     * Moves the previous mark forward, so consecutive Updates measure separate intervals.
     */
    public void Update( String str ) {
    	long curTime = System.currentTimeMillis();
        long erapsedTime = curTime - m_prevTime;
        DebugTrace.Error( "---------------------- " + str + " : " + m_str + " " + erapsedTime +  " ms  ------------------ " );
        m_prevTime = curTime;
    }
    /**
     * Start at 0, Update at 40 and End at 100 logs "100 ms (60ms)"; with no Update, or one in the
     * same millisecond as the start, only the total is logged.
     */
    public void End() {
        long endTime = System.currentTimeMillis();
        long erapsedTime = endTime - m_startTime;
        long finalPart   = endTime - m_prevTime;
        if( m_startTime == m_prevTime ) {
            DebugTrace.Error( "---------------------- End   : " + m_str + " " + erapsedTime + " ms  ------------------ " );            
        } else {
            DebugTrace.Error( "---------------------- End   : " + m_str + " " + erapsedTime + " ms (" + finalPart + "ms) ------------------ " );
        }
    }
}
