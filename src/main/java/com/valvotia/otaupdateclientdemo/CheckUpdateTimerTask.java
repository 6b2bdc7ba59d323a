/*
 * Timer task that, on each scheduled run, asks the given main activity to check for updates on the
 * timer's own thread.
 */
package com.valvotia.otaupdateclientdemo;

import java.util.TimerTask;

public class CheckUpdateTimerTask extends TimerTask
{
    private final MainActivity mainActivity;

    public CheckUpdateTimerTask(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run()
    {
        mainActivity.checkForUpdates();
    }
}
