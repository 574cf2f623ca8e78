package com.qualenor;

import android.os.Bundle;

/**
 * The Interface RabbitCallback.
 */
public interface RabbitCallback {

    /**
     * On create.
     * 
     * @param savedInstanceState the saved instance state
     */
    public void onCreate2(Bundle savedInstanceState);
    
    /**
     * On start.
     * 
     * @param savedIntanceState the saved intance state
     */
    public void onStart(Bundle savedIntanceState);
    
    /**
     * On resume.
     * 
     * @param savedInstanceState the saved instance state
     */
    public void onResume2(Bundle savedInstanceState);

    /**
     * On session timeout.
     */
    public void onSessionTimeout();
    
    /**
     * On destroy.
     */
    public void onDestroy2();

    /**
     * On save state.
     * 
     * @param outState the out state
     */
    public void onSaveState(Bundle outState);
    
    /**
     * On restore state.
     * 
     * @param savedInstanceState the saved instance state
     */
    public void onRestoreState(Bundle savedInstanceState);
}
