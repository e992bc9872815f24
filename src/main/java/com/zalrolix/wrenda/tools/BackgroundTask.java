/*
 * Runs a job in three phases. execute calls onPreExecute on the calling thread, queues
 * doInBackground on the app's urgent queue, and after it returns queues onPostExecute on the main
 * queue. publishProgress also routes each value to onProgressUpdate through the main queue.
 */
package com.zalrolix.wrenda.tools;

import com.zalrolix.wrenda.PurpleRainApp;

public abstract class BackgroundTask {

    protected void onPreExecute(){}

    protected abstract void doInBackground();

    protected void onProgressUpdate(Object value){}

    protected abstract void onPostExecute();

    public final BackgroundTask execute(){
        onPreExecute();
        PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                notifyPostExecute();
            }
        });
        // Returns the same instance so the call can be chained after construction.
        return this;
    }

    private void notifyPostExecute(){
        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                onPostExecute();
            }
        });
    }

    protected final void publishProgress(final Object value){
        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(value);
            }
        });
    }
}
