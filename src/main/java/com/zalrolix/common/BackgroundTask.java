/*
 * Runs a job in three steps: onPreExecute on the calling thread, doInBackground on
 * ThreadDispatcher's urgent thread, then onPostExecute posted to the main thread.
 */
package com.zalrolix.common;

public abstract class BackgroundTask
{

    public BackgroundTask()
    {
    }

    private void dispatchPostExecute()
    {
        ThreadDispatcher.getInstance().postInMainQuery(new Runnable() {

            public void run()
            {
                onPostExecute();
            }

        });
    }

    public final BackgroundTask execute()
    {
        onPreExecute();
        ThreadDispatcher.getInstance().postInUrgentQuery(new Runnable() {

            public void run()
            {
                doInBackground();
                // This is reached only when doInBackground returns normally, so an exception there
                // skips onPostExecute.
                dispatchPostExecute();
            }

        });
        return this;
    }

    protected abstract void doInBackground();

    protected abstract void onPostExecute();

    protected void onPreExecute()
    {
    }
}
